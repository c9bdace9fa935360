/*
 * Checks that ACApplication.logout, after a login on datacenter 1, opens the login screen, reports
 * the device as disconnected with the old token, and leaves the session with no credentials and an
 * empty token.
 */
package com.welreza.phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class LogoutTest extends AppTestBase {

    @Test
    public void logoutDisconnectsClearsTheSessionAndOpensTheLoginScreen() throws Exception {
        login(1);
        // Read before logout, since logout empties the session's token and the disconnect path
        // carries this one.
        String token = ACSession.getInstance().getAuthToken();

        ACApplication.logout();

        // Runs the main looper until an activity start is recorded; nextStarted then reads that
        // intent.
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, requestsTo("SetDeviceDisconnected/callback/demo/" + token).size());
        assertFalse(standInState().getJSONObject("Tokens").has(token));
        assertFalse(ACSession.getInstance().hasCredentials());
        assertEquals("", ACSession.getInstance().getAuthToken());
    }
}
