/*
 * Drives the IP address detail screen under Robolectric through the paths a user or a push
 * notification takes to reach it. Most tests log in, open the IP list on the Manage tab, tap a row
 * and launch the detail with the intent that tap produced. Others build the intent directly from a
 * datacenter id and a resource id. The tests then check the fields shown, the delete and price
 * actions, recovery from a refused delete, state kept across recreation, an address removed while
 * the screen was away, and logout when the session cannot be renewed.
 */
package it.aruba.cloud.ui.manage.ipaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.welreza.phonegap.R;

import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;
import it.aruba.cloud.ui.manage.ManageTestBase;

public class ACIpAddressDetailActivityTest extends ManageTestBase {

    /** Opens the IP list from the Manage tab, taps a row and starts the detail screen with the intent it sends. */
    private ACIpAddressDetailActivity openFromList(int row) {
        // Tab index 2 of the Manage tab intent leads to the IP list, as the list test's openList
        // also asserts.
        ACIpAddressListActivity list = launch(ACIpAddressListActivity.class, manageTabIntent(2)).get();
        waitForList(list);
        ListView rows = list.findViewById(android.R.id.list);
        // Robolectric creates no row views until the adapter is populated, so getChildAt(row)
        // would return null without this step.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        // The tap only records the intent the list tried to start; the detail is launched by hand
        // below with that same intent, so its extras are what is under test.
        Intent intent = nextStarted();
        assertEquals(ACIpAddressDetailActivity.class.getName(), intent.getComponent().getClassName());
        return launch(ACIpAddressDetailActivity.class, intent).get();
    }

    /**
     * Works only for view ids that are TextViews; any other view type makes the cast fail.
     */
    private static String text(ACIpAddressDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void anAttachedAddressShowsItsServerAndOffersNoDelete() {
        login(1);
        ACIpAddressDetailActivity detail = openFromList(0);

        assertEquals("95.110.160.10", detail.getSupportActionBar().getTitle().toString());
        assertEquals("255.255.255.0", text(detail, R.id.ipAddressNetmaskTextView));
        assertEquals("95.110.160.1", text(detail, R.id.ipAddressGatewayTextView));
        assertEquals("web-01", text(detail, R.id.ipAddressNameTextView));
        assertEquals("On", text(detail, R.id.ipAddressStatusTextView));
        // An address still attached to a server cannot be deleted from here, so the button
        // container is hidden and an instruction is shown in its place.
        assertEquals(View.GONE, detail.findViewById(R.id.deleteButtonContainer).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ipAddressDeleteInstructionTextView).getVisibility());
    }

    @Test
    public void deletingAnUnattachedAddressRemovesItFromTheList() throws Exception {
        login(1);
        // Row 3 is the fourth address, the first one the list shows as not assigned, so the delete
        // button is offered.
        ACIpAddressDetailActivity detail = openFromList(3);
        assertEquals("95.110.160.13", detail.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.deleteButtonContainer).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ipAddressDeleteInstructionTextView).getVisibility());

        detail.findViewById(R.id.deleteButton).performClick();
        DialogFragment confirm = waitForDialog(detail, "deleteIpAddressDialog");
        assertEquals(detail.getString(R.string.ipaddress_command_remove), message(confirm));
        clickOk(confirm);
        // Two dialogs in turn, the confirmation and then the "executed" notice, and the screen
        // finishes only after the second is dismissed.
        clickOk(waitForDialog(detail, "commandExecutedDialog"));

        assertTrue(detail.isFinishing());
        assertEquals(1, requestsTo("/SetRemoveIpAddress/call/demo/").size());
        // The removal is sent by resource id, so this row's address has id 2004 in the StandIn
        // data, the same id the later push tests use.
        assertTrue(requestsTo("/SetRemoveIpAddress/").get(0).getString("path").endsWith("/2004"));
        ACIpAddressListActivity list = launch(ACIpAddressListActivity.class, manageTabIntent(2)).get();
        waitForList(list);
        assertFalse(rowTexts(list).contains("95.110.160.13"));
        // Row texts alternate address and assignment, so the 5 addresses listed before the delete
        // (10 strings) drop to 4 addresses (8 strings).
        assertEquals(8, rowTexts(list).size());
    }

    @Test
    public void aRefusedDeleteShowsTheErrorAndEnablesDeleteAgain() {
        login(1);
        ACIpAddressDetailActivity detail = openFromList(4);
        // Set before the click, so only the removal request is refused and the screen load is
        // unaffected; the asserted dialog text is what this refusal is expected to show.
        StandIn.failNext("SetRemoveIpAddress", 5);

        detail.findViewById(R.id.deleteButton).performClick();
        clickOk(waitForDialog(detail, "deleteIpAddressDialog"));
        DialogFragment error = waitForDialog(detail, "commandErrorDialog");
        assertEquals("The resource is in use.", message(error));
        // While the error dialog is open the delete button stays disabled, so a second request
        // cannot start until the user acknowledges the failure.
        assertFalse(detail.findViewById(R.id.deleteButton).isEnabled());
        clickOk(error);

        assertTrue(detail.findViewById(R.id.deleteButton).isEnabled());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void thePriceItemOpensThePriceScreenForAnIp() {
        login(1);
        ACIpAddressDetailActivity detail = openFromList(4);

        shadowOf(detail).clickMenuItem(R.id.action_cloud_price);
        Intent price = nextStarted();
        assertEquals(ACCloudServerPriceActivity.class.getName(), price.getComponent().getClassName());
        assertEquals("95.110.160.14", price.getStringExtra("resourceName"));
        // The price screen gets the address as its resource name together with the resource type,
        // so it can tell an IP from a server or a switch.
        assertEquals(ACCloudServerPriceActivity.ResourceType.IpAddress, price.getSerializableExtra("resourceType"));
    }

    @Test
    public void aPushIntentWithAResourceIdFindsThatAddress() throws Exception {
        login(1);
        // A push carries only the datacenter id and the resource id, so the screen has to fetch
        // the purchased addresses itself and pick the one with id 2101.
        Intent push = new Intent(app(), ACIpAddressDetailActivity.class)
                .putExtra("datacenterId", 2).putExtra("resourceId", 2101);
        ACIpAddressDetailActivity detail = launch(ACIpAddressDetailActivity.class, push).get();

        waitUntil("the address", () -> "95.110.170.20".equals(String.valueOf(detail.getSupportActionBar().getTitle())));
        assertEquals("app-cz", text(detail, R.id.ipAddressNameTextView));
        assertEquals("95.110.170.1", text(detail, R.id.ipAddressGatewayTextView));
        // The fetch for datacenter 2 must go to that datacenter's own host, not to the host of
        // datacenter 1 used at login.
        assertEquals("dc2.nimbushost.example", requestsTo("/GetPurchasedIpAddresses/").get(0).getString("host"));
    }

    @Test
    public void aRecreatedScreenKeepsTheAddressAndReloadsItById() {
        login(1);
        Intent push = new Intent(app(), ACIpAddressDetailActivity.class)
                .putExtra("datacenterId", 2).putExtra("resourceId", 2101);
        ActivityController<ACIpAddressDetailActivity> controller = launch(ACIpAddressDetailActivity.class, push);
        waitUntil("the address", () -> "95.110.170.20".equals(String.valueOf(controller.get().getSupportActionBar().getTitle())));

        // Recreation destroys the activity and builds a new one from the saved state;
        // controller.get() returns the new instance from here on.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Title and name are checked right after one idle pass, so they must come from saved state
        // and not from a fresh response.
        assertEquals("95.110.170.20", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals("app-cz", text(controller.get(), R.id.ipAddressNameTextView));
        // Splitting the request log on the path gives 3 pieces when it occurs twice, that is, the
        // first load plus one reload by id after recreation.
        waitUntil("the reload", () -> StandIn.requests().split("/GetPurchasedIpAddresses/").length == 3);
    }

    @Test
    public void anAddressRemovedElsewhereLeavesNothingToDeleteOrPriceOnReturn() {
        login(1);
        Intent push = new Intent(app(), ACIpAddressDetailActivity.class)
                .putExtra("datacenterId", 1).putExtra("resourceId", 2004);
        ActivityController<ACIpAddressDetailActivity> controller = launch(ACIpAddressDetailActivity.class, push);
        ACIpAddressDetailActivity detail = controller.get();
        // Reads the activity's ipAddress field directly; it becomes non-null once the address with
        // id 2004 has been found.
        waitUntil("the address", () -> detail.ipAddress != null);
        ServerOperation remove = new ServerOperation();
        remove.setId(2004);
        remove.setCommand(AppConstants.ServerCommand.IpAddressRemove);
        // Runs the remove command outside the screen, as another part of the app would, so the
        // detail still holds the old address.
        new ServerCommandTask().runCommand(remove);
        // Walking the lifecycle through restart and resume makes the screen reload, and the
        // address it held no longer exists.
        controller.pause().stop().restart().resume();
        waitUntil("the reload", () -> detail.ipAddress == null);

        detail.findViewById(R.id.deleteButton).performClick();
        shadowOf(detail).clickMenuItem(R.id.action_cloud_price);
        shadowOf(Looper.getMainLooper()).idle();
        // With ipAddress null, neither the delete button nor the price item may act: no
        // confirmation dialog appears and no activity is started.
        assertNull(dialog(detail, "deleteIpAddressDialog"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        login(1);
        expireSessionForGood();
        Intent push = new Intent(app(), ACIpAddressDetailActivity.class)
                .putExtra("datacenterId", 1).putExtra("resourceId", 2004);
        ACIpAddressDetailActivity detail = launch(ACIpAddressDetailActivity.class, push).get();

        // The renewal fails as well, so the screen shows the session-expired message, and
        // confirming it must end in a logout.
        DialogFragment error = waitForDialog(detail, "errorDialog");
        assertEquals("Your session has expired. Please log in again.", message(error));
        clickOk(error);
        waitForLogout();
    }
}
