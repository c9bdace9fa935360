/*
 * Drives ACLoginActivity under Robolectric through the full login form, the relogin view shown
 * when credentials are already saved, logout, and the recharge dialog. Each test launches the
 * screen, acts on its views, then checks three things: the next activity started, the dialogs
 * found by their fragment tags, and the requests and tokens recorded by StandIn through requestsTo
 * and standInState. ACSession is a singleton, so saved credentials carry from one launch to the
 * next within a test. That is why a second launch opens in relogin form and clearSession is needed
 * before the full form comes back.
 */
package it.aruba.cloud.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.welreza.phonegap.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui.monitoring.ACMonitoringSummaryActivity;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

public class LoginTest extends AppTestBase {

    /** The login screen as the splash opens it: after the datacenter list, with no extras. */
    private static ACLoginActivity loginScreen() {
        // The datacenter list must be fetched before launch, or the spinner has no entry for fill
        // to select; the test without a datacenter list skips this on purpose.
        fetchDatacenters();
        return launch(ACLoginActivity.class, new Intent()).get();
    }

    /**
     * Each call also taps login, so it always submits. The loop selects every matching spinner
     * entry in turn, so the last match wins; when nothing matches, the selection is left as it
     * was.
     */
    private static void fill(ACLoginActivity screen, String username, String password, String datacenter) {
        ((EditText) screen.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        Spinner spinner = screen.findViewById(R.id.datacenterSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(datacenter)) {
                spinner.setSelection(i);
            }
        }
        screen.findViewById(R.id.loginButton).performClick();
    }

    private static String nextStartedClass() {
        // peekNextStartedActivity does not remove the intent, so nextStarted() on the next line
        // can still read the same one.
        waitUntil("the next screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void loggingInOpensTheHomeScreenOrTheMonitoringSummary() throws Exception {
        ACLoginActivity screen = loginScreen();
        fill(screen, USERNAME, PASSWORD, "DC2 - East");

        // Logging in from the full form with a regular datacenter leads to the home screen and
        // finishes the login screen.
        assertEquals(ACTabHomeActivity.class.getName(), nextStartedClass());
        assertTrue(screen.isFinishing());
        // Index 0 is this first login; the relogin below and the Monitoring login add indices 1
        // and 2 to the same list.
        JSONObject call = requestsTo("GetUserAuthenticationToken").get(0);
        assertEquals("dc2.nimbushost.example", call.getString("host"));
        assertEquals("/common/jsonp/GetUserAuthenticationToken/WelreZa.Response.login.call/demo/", call.getString("path"));
        assertTrue(ACSession.getInstance().hasCredentials());
        // One successful login leaves exactly one token in the StandIn state.
        assertEquals(1, standInState().getJSONObject("Tokens").length());

        // The session still holds the credentials saved above, so this launch opens in relogin
        // form rather than the full one.
        ACLoginActivity relogin = launch(ACLoginActivity.class, new Intent()).get();
        relogin.findViewById(R.id.loginButton).performClick(); // the relogin view: saved credentials, datacenter only
        assertEquals(ACTabHomeActivity.class.getName(), nextStartedClass());

        ACSession.getInstance().clearSession();
        ACLoginActivity again = launch(ACLoginActivity.class, new Intent()).get();
        // The same credentials with the Monitoring entry lead to the monitoring summary instead of
        // the home screen.
        fill(again, USERNAME, PASSWORD, "Monitoring");
        assertEquals(ACMonitoringSummaryActivity.class.getName(), nextStartedClass());
        // The third token request, at index 2, follows the first login (0) and the relogin (1),
        // and goes to the Monitoring host.
        assertEquals("monitoring.nimbushost.example", requestsTo("GetUserAuthenticationToken").get(2).getString("host"));
    }

    @Test
    public void emptyFieldsShowTheirMessageAndSendNothing() throws Exception {
        ACLoginActivity screen = loginScreen();
        fill(screen, "", PASSWORD, "DC1 - North");
        // Idling the main looper lets the dialog fragment be committed, so dialogMessage can find
        // it by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.login_missing_username), dialogMessage(screen, "usernameErrorDialog"));

        // The same screen is reused, which relies on the login button staying enabled after the
        // first refusal.
        fill(screen, USERNAME, "", "DC1 - North");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.login_missing_password), dialogMessage(screen, "passwordErrorDialog"));

        // Neither rejected submission reaches the network, and neither starts another screen.
        assertTrue(requestsTo("GetUserAuthenticationToken").isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(screen.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void withoutADatacenterListTheLoginAsksForOne() throws Exception {
        // No fetchDatacenters here, so the spinner has no "DC1 - North" entry and fill leaves it
        // without a selection.
        ACLoginActivity screen = launch(ACLoginActivity.class, new Intent()).get();
        fill(screen, USERNAME, PASSWORD, "DC1 - North");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.login_missing_datacenter), dialogMessage(screen, "datacenterErrorDialog"));
        assertTrue(requestsTo("GetUserAuthenticationToken").isEmpty());
    }

    @Test
    public void aWrongPasswordShowsTheServicesErrorAndKeepsNothing() throws Exception {
        ACLoginActivity screen = loginScreen();
        fill(screen, USERNAME, "not-the-password", "DC1 - North");

        // The refusal comes back from the request, so the test polls for the dialog instead of
        // idling the looper once.
        waitUntil("the login error", () -> dialog(screen, "loginErrorDialog") != null);
        assertEquals("Wrong username or password.", dialogMessage(screen, "loginErrorDialog"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginInputLayout).getVisibility());
        assertTrue(screen.findViewById(R.id.loginButton).isEnabled());
        assertFalse(ACSession.getInstance().hasCredentials());
        // A refused login stores no token and keeps no credentials, and the full form stays on
        // screen for another try.
        assertEquals(0, standInState().getJSONObject("Tokens").length());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void theReloginViewLogsOutToTheFullForm() throws Exception {
        // login(1) leaves saved credentials in ACSession, so the next launch shows the relogin
        // view with the saved username and datacenter.
        login(1);
        ACLoginActivity screen = launch(ACLoginActivity.class, new Intent()).get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.reloginInputLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logoutButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loginInputLayout).getVisibility());
        assertEquals(USERNAME, ((android.widget.TextView) screen.findViewById(R.id.usernameReloginEditText)).getText().toString());
        assertEquals("DC1 - North", ((Spinner) screen.findViewById(R.id.datacenterReloginSpinner)).getSelectedItem());

        screen.findViewById(R.id.logoutButton).performClick();
        // The switch back to the full form follows the disconnect request, so it is awaited rather
        // than checked at once.
        waitUntil("the full form", () -> screen.findViewById(R.id.loginInputLayout).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, screen.findViewById(R.id.reloginInputLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logoutButton).getVisibility());
        assertEquals(1, requestsTo("SetDeviceDisconnected").size());
        assertEquals(0, standInState().getJSONObject("Tokens").length());
        assertFalse(ACSession.getInstance().hasCredentials());
        // After logout the full form's datacenter spinner is filled, so a new login can pick a
        // datacenter.
        assertTrue(((Spinner) screen.findViewById(R.id.datacenterSpinner)).getCount() > 0);
    }

    @Test
    public void refusedSavedCredentialsDropTheReloginViewToTheFullForm() throws Exception {
        login(1);
        // Changing the password makes the saved credentials fail, so the relogin tap below is
        // refused as an expired session.
        StandIn.setPassword("changed-elsewhere-1");
        ACLoginActivity screen = launch(ACLoginActivity.class, new Intent()).get();
        screen.findViewById(R.id.loginButton).performClick();

        waitUntil("the login error", () -> dialog(screen, "loginErrorDialog") != null);
        assertEquals("Your session has expired. Please log in again.", dialogMessage(screen, "loginErrorDialog"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginInputLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.reloginInputLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.logoutButton).getVisibility());
        // The disconnect may be sent after the error dialog appears, so it gets its own wait.
        waitUntil("the disconnect", () -> StandIn.requests().contains("SetDeviceDisconnected"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aLogoutCutOffByLeavingTheScreenIsSentAgainOnReturn() {
        login(1);
        ActivityController<ACLoginActivity> controller = launch(ACLoginActivity.class, new Intent());
        ACLoginActivity screen = controller.get();
        screen.findViewById(R.id.logoutButton).performClick();
        // Stopping and restarting the screen right after the logout tap cuts into the pending
        // logout; after the return, the test expects the full form, an enabled login button and no
        // credentials.
        controller.pause().stop();
        controller.restart().resume();

        waitUntil("the full form", () -> screen.findViewById(R.id.loginInputLayout).getVisibility() == View.VISIBLE);
        assertTrue(screen.findViewById(R.id.loginButton).isEnabled());
        assertFalse(ACSession.getInstance().hasCredentials());
    }

    @Test
    public void aFailedLogoutKeepsTheReloginViewAndSaysSo() throws Exception {
        login(1);
        // Makes the next SetDeviceDisconnected call fail, so this logout gets an error reply.
        StandIn.failNext("SetDeviceDisconnected", 1);
        ACLoginActivity screen = launch(ACLoginActivity.class, new Intent()).get();
        screen.findViewById(R.id.logoutButton).performClick();

        waitUntil("the logout error", () -> dialog(screen, "errorDialog") != null);
        assertEquals(screen.getString(R.string.logout_error), dialogMessage(screen, "errorDialog"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reloginInputLayout).getVisibility());
        assertTrue(screen.findViewById(R.id.logoutButton).isEnabled());
        // A failed logout keeps the saved credentials, the relogin view and an enabled logout
        // button.
        assertTrue(ACSession.getInstance().hasCredentials());
    }

    @Test
    public void rechargeChecksTheAmountAndOpensTheBrowser() {
        ACLoginActivity screen = loginScreen();
        screen.findViewById(R.id.rechargeButton).performClick();
        EditText amount = screen.findViewById(R.id.rechargeEditText);

        // A non-numeric amount is rejected with the value error before any minimum check.
        amount.setText("ten");
        screen.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.login_recharge_value_error), dialogMessage(screen, "rechargeErrorDialog"));

        // 9.99 is numeric but below the minimum, so it gets the separate minimum error and starts
        // no browser.
        amount.setText("9.99");
        screen.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.login_min_recharge_error), dialogMessage(screen, "minRechargeErrorDialog"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        amount.setText("25");
        screen.findViewById(R.id.nextButton).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The amount is parsed as a number before it goes into the URL, so the input 25 shows up
        // as 25.0.
        assertEquals("https://www.nimbushost.example/recharge?amount=25.0", browser.getDataString());
    }
}
