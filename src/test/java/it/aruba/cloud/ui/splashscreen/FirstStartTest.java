/*
 * Drives the splash screen through a first start under Robolectric and checks each path. The
 * privacy consent dialog is answered, refused or already given, and the datacenter list is made to
 * load slowly or fail. Each test then checks which screen starts next, whether the splash
 * finishes, what the "privacy2" preference holds and how many datacenter-list requests were made.
 * Outcomes that arrive asynchronously are polled with waitUntil before any assertion. The tests
 * that start with acceptPrivacy begin from a user who has already consented.
 */
package it.aruba.cloud.ui.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class FirstStartTest extends AppTestBase {

    @Test
    public void acceptingThePrivacyConsentGoesOnToTheLoginScreen() {
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();
        // getLatestDialog returns the most recent dialog Robolectric recorded; the test relies on
        // it being the consent dialog, and the cast expects an android.app.AlertDialog.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // peekNextStartedActivity leaves the intent queued, so nextStarted on the next line can
        // still take it. Polling is needed because the next screen starts asynchronously after the
        // click.
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Accepting must persist the consent, because a later start reads "privacy2" to skip the
        // dialog, as aLaterStartSkipsTheConsent shows.
        assertTrue(app().getSharedPreferences("it.aruba.cloud_pref", Context.MODE_PRIVATE).getBoolean("privacy2", false));
    }

    @Test
    public void refusingThePrivacyConsentClosesTheApp() throws Exception {
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted, so finishing and the absence of a
        // started activity are checked after they have happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(app().getSharedPreferences("it.aruba.cloud_pref", Context.MODE_PRIVATE).getBoolean("privacy2", false));
        // Refusing leads to no datacenter-list request, so the list is loaded only once consent is
        // given.
        assertTrue(requestsTo("getdatacenterconfigurations").isEmpty());
    }

    @Test
    public void aLaterStartSkipsTheConsent() throws Exception {
        acceptPrivacy();
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();

        // A null latest dialog shows that no consent dialog was built on this start.
        assertNull(ShadowAlertDialog.getLatestDialog());
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Exactly one request shows that a consented start loads the list once.
        assertEquals(1, requestsTo("getdatacenterconfigurations").size());
    }

    @Test
    public void leavingWhileTheDatacentersLoadFetchesThemAgainOnReturn() {
        acceptPrivacy();
        // Built without a first frame, so the list can't answer before the stop.
        ActivityController<ACSplashScreenActivity> splash =
                Robolectric.buildActivity(ACSplashScreenActivity.class).create().start().resume();
        // Stopping before the list can answer and then restarting tests that the load is issued
        // again on return. If it were not, no login screen would start and waitUntil would fail.
        splash.pause().stop();
        splash.restart().resume();

        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aDatacenterListErrorShowsItsMessageAndClosesTheApp() {
        acceptPrivacy();
        // Makes the next datacenter-list call fail, so the splash takes its error path.
        StandIn.failNext("getdatacenterconfigurations", 1);
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();

        waitUntil("the error dialog", () -> dialog(splash, "datacenterErrorDialog") != null);
        assertEquals(splash.getString(com.welreza.phonegap.R.string.splashscreen_error_message),
                dialogMessage(splash, "datacenterErrorDialog"));
        // Dismissing the error dialog is what finishes the splash. The looper is idled so the
        // finish has run before it is checked, and no next activity may have been started.
        dialog(splash, "datacenterErrorDialog").dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
