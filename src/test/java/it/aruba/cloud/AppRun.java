package it.aruba.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welreza.phonegap.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.ui.splashscreen.ACSplashScreenActivity;

/**
 * The README's start, not a test (surefire excludes it; run it with -Dtest=AppRun): the app from
 * its launcher on a fresh device, against the stand-in, printing each screen it reaches.
 */
public class AppRun extends AppTestBase {

    private static void print(String screen, android.view.View root) {
        System.out.println("== " + screen + "\n   " + String.join(" | ", texts(root)));
    }

    /** Waits for the screen the current one starts, and opens it with the app's own intent. */
    private static Activity next() throws Exception {
        waitUntil("the next screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = nextStarted();
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }

    @Test
    public void run() throws Exception {
        Activity splash = launch(ACSplashScreenActivity.class, new Intent()).get();
        print("ACSplashScreenActivity", splash.getWindow().getDecorView());
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("privacy consent", consent.getWindow().getDecorView());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity login = next();
        print(login.getClass().getSimpleName(), login.getWindow().getDecorView());
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(USERNAME);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();

        Activity home = next();
        TextView active = home.findViewById(R.id.activeCloudServersTextView);
        waitUntil("the dashboard", () -> !active.getText().toString().equals("-"));
        print(home.getClass().getSimpleName(), home.getWindow().getDecorView());
    }
}
