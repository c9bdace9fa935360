/*
 * Exercises the IP address list screen reached from Manage tab 2 under Robolectric. Each test logs
 * in, can prime StandIn to return an empty list, refuse a named call or expire tokens, and then
 * checks the rows, the empty view, the purchase flow with its confirmation and result dialogs,
 * retries after a new login, and the logout when the session cannot be renewed. Requests sent and
 * StandIn's stored state are read back to confirm what reached the service.
 */
package it.aruba.cloud.ui.manage.ipaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import com.welreza.phonegap.R;

import it.aruba.cloud.StandIn;
import it.aruba.cloud.ui.manage.ManageTestBase;

public class ACIpAddressListActivityTest extends ManageTestBase {

    private ACIpAddressListActivity openList() {
        Intent intent = manageTabIntent(2);
        // Guards the tab mapping: if the Manage tab's index 2 stopped pointing at the IP list,
        // every test here would fail at this line.
        assertEquals(ACIpAddressListActivity.class.getName(), intent.getComponent().getClassName());
        ACIpAddressListActivity list = launch(ACIpAddressListActivity.class, intent).get();
        waitForList(list);
        return list;
    }

    @Test
    public void listsTheAddressesWithTheServerEachIsAttachedTo() {
        login(1);
        ACIpAddressListActivity list = openList();

        // Each row gives two texts, the address and its assignment, so five addresses yield ten
        // strings in list order.
        assertEquals(Arrays.asList(
                "95.110.160.10", "Assigned to web-01",
                "95.110.160.11", "Assigned to db-01",
                "95.110.160.12", "Assigned to smart-01",
                "95.110.160.13", "Not assigned",
                "95.110.160.14", "Not assigned"), rowTexts(list));
        assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void anEmptyListShowsTheEmptyMessage() {
        // Must run before login and before the list opens, so that the first load already sees no
        // addresses.
        StandIn.empty(1, "IpAddresses");
        login(1);
        ACIpAddressListActivity list = openList();

        assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
        assertEquals(list.getString(R.string.ipaddress_list_empty), ((TextView) list.findViewById(android.R.id.empty)).getText().toString());
        assertEquals(View.GONE, list.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void buyingAnAddressAddsItToTheList() throws Exception {
        login(1);
        ACIpAddressListActivity list = openList();

        shadowOf(list).clickMenuItem(R.id.action_add);
        DialogFragment confirm = waitForDialog(list, "addIpAddressDialog");
        assertEquals(list.getString(R.string.ipaddress_command_purchase), message(confirm));
        clickOk(confirm);
        DialogFragment done = waitForDialog(list, "commandExecutedDialog");
        assertEquals(1, requestsTo("/SetPurchaseIpAddress/").size());

        // The count is taken before OK is clicked, so the reload it triggers shows up as an
        // increase.
        int before = requestsTo("/GetPurchasedIpAddresses/").size();
        clickOk(done);
        waitUntil("the reload", () -> {
            try {
                // 12 strings means 6 addresses, the 5 from before plus the one just bought.
                return requestsTo("/GetPurchasedIpAddresses/").size() > before && rowTexts(list).size() == 12;
            } catch (Exception e) {
                // The lambda cannot throw the checked exception rowTexts may raise, so it is
                // rethrown as an assertion failure.
                throw new AssertionError(e);
            }
        });
        List<String> rows = rowTexts(list);
        // The new address is expected last, at strings 10 and 11.
        assertEquals(Arrays.asList("95.110.160.100", "Not assigned"), rows.subList(10, 12));
        JSONArray ips = standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("IpAddresses");
        // StandIn's stored state must hold the purchase too, not just the screen.
        assertEquals(6, ips.length());
    }

    @Test
    public void aPurchaseWithAnExpiredTokenLogsInAgainAndSucceeds() throws Exception {
        login(1);
        ACIpAddressListActivity list = openList();
        // Tokens expire after the list has loaded, so only the purchase meets the rejection.
        StandIn.expireTokens();

        shadowOf(list).clickMenuItem(R.id.action_add);
        clickOk(waitForDialog(list, "addIpAddressDialog"));
        waitForDialog(list, "commandExecutedDialog");
        // Two purchase calls and two token calls: the refused first attempt, one fresh login, then
        // the successful retry.
        assertEquals(2, requestsTo("/SetPurchaseIpAddress/").size());
        assertEquals(2, requestsTo("/GetUserAuthenticationToken/").size());
    }

    @Test
    public void aRefusedServerListIsAskedForAgainAfterANewLogin() throws Exception {
        login(1);
        // Only one refusal, so the retry after the new login returns the servers and the rows can
        // show which server each address belongs to.
        StandIn.failNext("GetServers", 1);
        ACIpAddressListActivity list = openList();

        assertEquals("Assigned to web-01", rowTexts(list).get(1));
        assertEquals(2, requestsTo("/GetServers/").size());
        assertEquals(2, requestsTo("/GetUserAuthenticationToken/").size());
    }

    @Test
    public void aRefusedAddressListShowsTheServiceError() {
        login(1);
        StandIn.failNext("GetPurchasedIpAddresses", 6);
        // Launched directly rather than through openList, because waitForList would wait for rows
        // that never arrive.
        ACIpAddressListActivity list = launch(ACIpAddressListActivity.class, manageTabIntent(2)).get();

        assertEquals("The resource was not found.", message(waitForDialog(list, "errorDialog")));
    }

    @Test
    public void aFailedPurchaseShowsTheErrorAndKeepsTheSession() throws Exception {
        login(1);
        ACIpAddressListActivity list = openList();
        StandIn.failNext("SetPurchaseIpAddress", 4);

        shadowOf(list).clickMenuItem(R.id.action_add);
        clickOk(waitForDialog(list, "addIpAddressDialog"));
        DialogFragment error = waitForDialog(list, "commandErrorDialog");
        assertEquals("Your credit is not enough for this operation.", message(error));
        clickOk(error);

        // A refused purchase is a service error, not a session error, so no disconnect call is
        // made and the token is kept.
        assertTrue(requestsTo("SetDeviceDisconnected").isEmpty());
        assertFalse(ACSessionToken().isEmpty());
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        login(1);
        expireSessionForGood();
        ACIpAddressListActivity list = launch(ACIpAddressListActivity.class, manageTabIntent(2)).get();

        DialogFragment error = waitForDialog(list, "errorDialog");
        assertEquals("Your session has expired. Please log in again.", message(error));
        clickOk(error);
        waitForLogout();
    }

    /**
     * Reads the token from the session singleton; an empty value would mean the app had logged
     * out.
     */
    private static String ACSessionToken() {
        return it.aruba.cloud.api.ACSession.getInstance().getAuthToken();
    }
}
