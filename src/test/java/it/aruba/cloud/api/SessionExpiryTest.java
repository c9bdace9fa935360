/*
 * Checks that a dashboard load with an expired token still succeeds: the first
 * GetVirtualDatacenter call is refused, the session gets a new token, and the call is repeated
 * once with it.
 */
package it.aruba.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.TextView;

import com.welreza.phonegap.R;

import org.junit.Test;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

public class SessionExpiryTest extends AppTestBase {

    @Test
    public void anExpiredSessionLogsInAgainAndRetriesOnce() throws Exception {
        login(1);
        String oldToken = ACSession.getInstance().getAuthToken();
        // Expired after login, so the session holds a token the service now refuses with
        // ResultCode 2.
        StandIn.expireTokens();

        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()).get();
        TextView active = home.findViewById(R.id.activeCloudServersTextView);
        waitUntil("the dashboard", () -> !active.getText().toString().equals("-"));

        assertEquals("3", active.getText().toString());
        // Two dashboard calls: the refused one and the single retry.
        assertEquals(2, requestsTo("GetVirtualDatacenter/").size());
        // Two token requests: the login's and the renewal.
        assertEquals(2, requestsTo("GetUserAuthenticationToken").size());
        assertNotEquals(oldToken, ACSession.getInstance().getAuthToken());
        // Exactly one call carries the new token, so the retry was not repeated.
        assertEquals(1, requestsTo("GetVirtualDatacenter/NimbusHost.Response.dashboard.call/demo/"
                + ACSession.getInstance().getAuthToken()).size());
    }
}
