/*
 * Starts the splash screen after an earlier login and checks both outcomes of replaying the saved
 * credentials. On success the home screen opens on the saved datacenter. On refusal a
 * session-expired dialog shows, one disconnect request is sent, the credentials are cleared and
 * the login screen opens. previousRunLoggedIn logs in and then reloads the session with
 * ACSession.init, so the splash works only from what the app stored.
 */
package it.aruba.cloud.ui.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

public class SavedCredentialsStartTest extends AppTestBase {

    /** A previous run logged in on the datacenter; this start reads only what it saved. */
    private static void previousRunLoggedIn(int datacenterId) {
        acceptPrivacy();
        login(datacenterId);
        // Re-reading the session from app storage makes this start depend on the persisted
        // credentials rather than on what login left in memory.
        ACSession.init(app());
    }

    @Test
    public void aStartWithSavedCredentialsLogsInAndOpensTheHomeScreen() throws Exception {
        previousRunLoggedIn(2);
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();

        waitUntil("the home screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACTabHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Two token requests are expected: index 0 comes from login in previousRunLoggedIn, and
        // index 1 is the splash replaying the saved password against the saved datacenter's host.
        assertEquals(2, requestsTo("GetUserAuthenticationToken").size());
        assertTrue(requestsTo("GetUserAuthenticationToken").get(1).getString("query").contains("password=" + PASSWORD));
        assertEquals("dc2.nimbushost.example", requestsTo("GetUserAuthenticationToken").get(1).getString("host"));
        assertEquals(2, ACSession.getInstance().getDatacenter().getId());
    }

    @Test
    public void refusedSavedCredentialsDisconnectAndEndOnTheLoginScreen() throws Exception {
        previousRunLoggedIn(1);
        // Changing the password after the login leaves the saved one stale, so the splash's replay
        // is refused.
        StandIn.setPassword("changed-elsewhere-1");
        ACSplashScreenActivity splash = launch(ACSplashScreenActivity.class, new Intent()).get();

        waitUntil("the login error", () -> dialog(splash, "loginErrorDialog") != null);
        assertEquals("Your session has expired. Please log in again.", dialogMessage(splash, "loginErrorDialog"));
        dialog(splash, "loginErrorDialog").dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The refusal notifies the service of the disconnect exactly once and also clears the
        // stored credentials.
        assertEquals(1, requestsTo("SetDeviceDisconnected").size());
        assertFalse(ACSession.getInstance().hasCredentials());
    }
}
