/*
 * Drives the virtual switch detail screen under Robolectric, reached either by tapping a row in
 * the switch list on Manage tab 1 or by a push intent carrying a datacenter id and a resource id.
 * Tests check the connected servers shown, the input filter and encoding of a rename, the delete
 * of an empty switch, recovery after a refused rename, the price screen, and reload after
 * recreation. They also cover a switch removed while the screen was stopped, including a rename
 * dialog left open across that removal, and logout when the session cannot be renewed. Results are
 * confirmed both on screen and in requests and state kept by StandIn.
 */
package it.aruba.cloud.ui.manage.virtualswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.welreza.phonegap.R;

import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;
import it.aruba.cloud.ui.manage.ManageTestBase;

public class ACVirtualSwitchDetailActivityTest extends ManageTestBase {

    /** Opens the switch list from the Manage tab, taps a row and starts the detail with the intent it sends. */
    private ACVirtualSwitchDetailActivity openFromList(int row) {
        ACVirtualSwitchListActivity list = launch(ACVirtualSwitchListActivity.class, manageTabIntent(1)).get();
        waitForList(list);
        ListView rows = list.findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        // Row children exist only after populateItems, so the click passes a real row view, its
        // position and its adapter id.
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        Intent intent = nextStarted();
        assertEquals(ACVirtualSwitchDetailActivity.class.getName(), intent.getComponent().getClassName());
        return launch(ACVirtualSwitchDetailActivity.class, intent).get();
    }

    private static JSONArray vlans() throws Exception {
        // Reads the switches of the first datacenter from StandIn's stored state, so tests can
        // check that a rename or delete changed the stored data.
        return standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("VLans");
    }

    @Test
    public void aSwitchWithServersListsThemAndOffersNoDelete() {
        login(1);
        ACVirtualSwitchDetailActivity detail = openFromList(0);

        assertEquals("backend", detail.getSupportActionBar().getTitle().toString());
        // The detail's rows alternate server name and status, here two servers, so the switch has
        // servers attached and cannot be deleted.
        assertEquals(Arrays.asList("web-01", "On", "db-01", "Off"), rowTexts(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.virtualSwitchDeleteButton).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.virtualSwitchDeleteInstructionTextView).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.virtualSwitchEditButton).getVisibility());
    }

    @Test
    public void renamingASwitchChangesItsName() throws Exception {
        login(1);
        // Row 1 is the switch with no connected servers, so both delete and rename are offered.
        ACVirtualSwitchDetailActivity detail = openFromList(1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.virtualSwitchDeleteButton).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.virtualSwitchDeleteInstructionTextView).getVisibility());

        detail.findViewById(R.id.virtualSwitchEditButton).performClick();
        DialogFragment nameDialog = waitForDialog(detail, "renameVirtualSwitchDialog");
        EditText name = nameDialog.getDialog().findViewById(R.id.virtualSwitchName);
        assertEquals("dmz", name.getText().toString());
        // The name field's input rules reject the character, so the text stays as it was.
        name.append("!");
        assertEquals("a refused character keeps the name", "dmz", name.getText().toString());
        // Unlike the exclamation mark, a space is accepted by the name rules.
        name.setText("dmz 2");
        clickOk(nameDialog);
        clickOk(waitForDialog(detail, "commandExecutedDialog"));

        assertTrue(detail.isFinishing());
        // The new name goes in the request path after the switch id 3002, so the space is sent
        // percent-encoded as %20.
        assertTrue(requestsTo("/SetRenameVlan/").get(0).getString("path").endsWith("/3002/dmz%202"));
        // The renamed switch is the second entry in the stored array, matching row 1 in the list.
        assertEquals("dmz 2", vlans().getJSONObject(1).getString("Name"));
    }

    @Test
    public void deletingASwitchWithoutServersRemovesIt() throws Exception {
        login(1);
        ACVirtualSwitchDetailActivity detail = openFromList(1);

        detail.findViewById(R.id.virtualSwitchDeleteButton).performClick();
        DialogFragment confirm = waitForDialog(detail, "deleteVirtualSwitchDialog");
        assertEquals(detail.getString(R.string.virtualswitch_command_remove), message(confirm));
        clickOk(confirm);
        clickOk(waitForDialog(detail, "commandExecutedDialog"));

        assertTrue(detail.isFinishing());
        assertTrue(requestsTo("/SetRemoveVlan/").get(0).getString("path").endsWith("/3002"));
        // Of the two switches only one remains, and the list reloaded below must show just that
        // one with its two servers.
        assertEquals(1, vlans().length());
        ACVirtualSwitchListActivity list = launch(ACVirtualSwitchListActivity.class, manageTabIntent(1)).get();
        waitForList(list);
        assertEquals(Arrays.asList("backend", "Connected servers: 2"), rowTexts(list));
    }

    @Test
    public void aRefusedRenameShowsTheErrorAndEnablesTheButtonsAgain() {
        login(1);
        ACVirtualSwitchDetailActivity detail = openFromList(1);
        // Set after the screen has loaded, so only the rename request is refused.
        StandIn.failNext("SetRenameVlan", 6);

        detail.findViewById(R.id.virtualSwitchEditButton).performClick();
        DialogFragment nameDialog = waitForDialog(detail, "renameVirtualSwitchDialog");
        ((EditText) nameDialog.getDialog().findViewById(R.id.virtualSwitchName)).setText("other");
        clickOk(nameDialog);
        DialogFragment error = waitForDialog(detail, "commandErrorDialog");
        assertEquals("The resource was not found.", message(error));
        // While the error is shown the edit button stays disabled; after OK, both edit and delete
        // are enabled again.
        assertFalse(detail.findViewById(R.id.virtualSwitchEditButton).isEnabled());
        clickOk(error);

        assertTrue(detail.findViewById(R.id.virtualSwitchEditButton).isEnabled());
        assertTrue(detail.findViewById(R.id.virtualSwitchDeleteButton).isEnabled());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void thePriceItemOpensThePriceScreenForASwitch() {
        login(1);
        ACVirtualSwitchDetailActivity detail = openFromList(0);

        shadowOf(detail).clickMenuItem(R.id.action_cloud_price);
        Intent price = nextStarted();
        assertEquals(ACCloudServerPriceActivity.class.getName(), price.getComponent().getClassName());
        assertEquals("backend", price.getStringExtra("resourceName"));
        // The switch name and the VirtualSwitch type are passed to the price screen as extras.
        assertEquals(ACCloudServerPriceActivity.ResourceType.VirtualSwitch, price.getSerializableExtra("resourceType"));
    }

    @Test
    public void aPushIntentWithAResourceIdFindsThatSwitch() {
        login(1);
        Intent push = new Intent(app(), ACVirtualSwitchDetailActivity.class)
                .putExtra("datacenterId", 1).putExtra("resourceId", 3001);
        ACVirtualSwitchDetailActivity detail = launch(ACVirtualSwitchDetailActivity.class, push).get();

        // The push path loads the switch by id 3001 itself, and it must show the same servers and
        // hidden delete as when opened from the list.
        waitUntil("the switch", () -> "backend".equals(String.valueOf(detail.getSupportActionBar().getTitle())));
        assertEquals(Arrays.asList("web-01", "On", "db-01", "Off"), rowTexts(detail));
        assertEquals(View.GONE, detail.findViewById(R.id.virtualSwitchDeleteButton).getVisibility());
    }

    @Test
    public void aRecreatedScreenKeepsTheSwitchAndReloadsItById() {
        login(1);
        Intent push = new Intent(app(), ACVirtualSwitchDetailActivity.class)
                .putExtra("datacenterId", 1).putExtra("resourceId", 3001);
        ActivityController<ACVirtualSwitchDetailActivity> controller = launch(ACVirtualSwitchDetailActivity.class, push);
        waitUntil("the switch", () -> "backend".equals(String.valueOf(controller.get().getSupportActionBar().getTitle())));

        // The new activity instance must show the switch from saved state at once and then refresh
        // it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("backend", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("web-01", "On", "db-01", "Off"), rowTexts(controller.get()));
        // Three pieces after the split means two switch-list requests, the first load plus one
        // reload after recreation.
        waitUntil("the reload", () -> StandIn.requests().split("/GetPurchasedVlans/").length == 3);
    }

    @Test
    public void aSwitchRemovedElsewhereLeavesNothingToRenameOrPriceOnReturn() throws Exception {
        login(1);
        Intent push = new Intent(app(), ACVirtualSwitchDetailActivity.class)
                .putExtra("datacenterId", 1).putExtra("resourceId", 3002);
        ActivityController<ACVirtualSwitchDetailActivity> controller = launch(ACVirtualSwitchDetailActivity.class, push);
        ACVirtualSwitchDetailActivity detail = controller.get();
        waitUntil("the switch", () -> detail.virtualSwitch != null);
        // The rename dialog is opened before the removal, so its OK is pressed later against a
        // switch that no longer exists.
        detail.findViewById(R.id.virtualSwitchEditButton).performClick();
        DialogFragment nameDialog = waitForDialog(detail, "renameVirtualSwitchDialog");
        ServerOperation remove = new ServerOperation();
        // The switch remove command is built with setResourceId, whereas the IP remove command in
        // the IP detail test uses setId.
        remove.setResourceId(3002);
        remove.setCommand(AppConstants.ServerCommand.VirtualSwitchRemove);
        new ServerCommandTask().runCommand(remove);
        // Stopping and restarting the screen triggers a reload by id, which clears virtualSwitch
        // once the switch is gone.
        controller.pause().stop().restart().resume();
        waitUntil("the reload", () -> detail.virtualSwitch == null);

        // Pressing OK on the stale dialog must send no rename request, since the switch it named
        // is gone.
        clickOk(nameDialog);
        assertTrue(requestsTo("/SetRenameVlan/").isEmpty());
        shadowOf(detail).clickMenuItem(R.id.action_cloud_price);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        // With no switch left the screen shows its empty view, and the price item starts nothing.
        assertEquals(View.VISIBLE, detail.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        login(1);
        expireSessionForGood();
        Intent push = new Intent(app(), ACVirtualSwitchDetailActivity.class)
                .putExtra("datacenterId", 1).putExtra("resourceId", 3001);
        ACVirtualSwitchDetailActivity detail = launch(ACVirtualSwitchDetailActivity.class, push).get();

        // The renewal fails too, so the session-expired message is shown, and confirming it must
        // log the user out.
        DialogFragment error = waitForDialog(detail, "errorDialog");
        assertEquals("Your session has expired. Please log in again.", message(error));
        clickOk(error);
        waitForLogout();
    }
}
