package it.aruba.cloud.ui.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class FirstStartTest extends AppTestBase {

    @Test
    public void acceptingThePrivacyConsentGoesOnToTheLoginScreen() {
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(app().getSharedPreferences("it.aruba.cloud_pref", Context.MODE_PRIVATE).getBoolean("privacy2", false));
    }
}
