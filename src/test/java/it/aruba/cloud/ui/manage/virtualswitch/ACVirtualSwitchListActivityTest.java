/*
 * Exercises the virtual switch list on Manage tab 1 under Robolectric. After login, tests check
 * that rows pair each switch with its count of connected servers and that an empty datacenter
 * shows the empty view. They also check retries after a refused list request, and the purchase
 * dialog, whose name field reverts characters that break its pattern and flags an emptied name.
 * The last test covers logout when the session cannot be renewed.
 */
package it.aruba.cloud.ui.manage.virtualswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

import com.welreza.phonegap.R;

import it.aruba.cloud.StandIn;
import it.aruba.cloud.ui.manage.ManageTestBase;

public class ACVirtualSwitchListActivityTest extends ManageTestBase {

    private ACVirtualSwitchListActivity openList() {
        Intent intent = manageTabIntent(1);
        // Guards the tab mapping: index 1 of the Manage tab intent must lead to the switch list.
        assertEquals(ACVirtualSwitchListActivity.class.getName(), intent.getComponent().getClassName());
        ACVirtualSwitchListActivity list = launch(ACVirtualSwitchListActivity.class, intent).get();
        waitForList(list);
        return list;
    }

    /**
     * Finds the name field inside the dialog the fragment shows; it is valid only while that
     * dialog is on screen.
     */
    private static EditText nameField(DialogFragment dialog) {
        return dialog.getDialog().findViewById(R.id.virtualSwitchName);
    }

    @Test
    public void listsTheSwitchesWithTheirConnectedServers() {
        login(1);
        ACVirtualSwitchListActivity list = openList();

        // Each switch gives two strings, its name and the count of servers connected to it.
        assertEquals(Arrays.asList("backend", "Connected servers: 2", "dmz", "Connected servers: 0"), rowTexts(list));
    }

    @Test
    public void aRefusedSwitchListIsAskedForAgainAfterANewLogin() throws Exception {
        login(1);
        StandIn.failNext("GetPurchasedVlans", 1);
        ACVirtualSwitchListActivity list = openList();

        assertEquals("backend", rowTexts(list).get(0));
        // One refusal, then a new login and a successful retry: two list calls and two token calls
        // in all.
        assertEquals(2, requestsTo("/GetPurchasedVlans/").size());
        assertEquals(2, requestsTo("/GetUserAuthenticationToken/").size());
    }

    @Test
    public void aSwitchListRefusedAgainAfterTheNewLoginShowsTheServiceError() {
        login(1);
        // Here the retry made after the new login must also be refused, otherwise no error dialog
        // would appear.
        StandIn.failNext("GetPurchasedVlans", 6, 2);
        // Launched directly because waitForList in openList would wait for rows that never come.
        ACVirtualSwitchListActivity list = launch(ACVirtualSwitchListActivity.class, manageTabIntent(1)).get();

        assertEquals("The resource was not found.", message(waitForDialog(list, "errorDialog")));
    }

    @Test
    public void anEmptyListShowsTheEmptyMessage() {
        // Must run before login so that the first load already returns no switches.
        StandIn.empty(1, "VLans");
        login(1);
        ACVirtualSwitchListActivity list = openList();

        assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
        assertEquals(list.getString(R.string.virtualswitch_list_empty), ((TextView) list.findViewById(android.R.id.empty)).getText().toString());
        assertEquals(View.GONE, list.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void buyingASwitchWithANameAddsItToTheList() throws Exception {
        login(1);
        ACVirtualSwitchListActivity list = openList();

        shadowOf(list).clickMenuItem(R.id.action_add);
        DialogFragment nameDialog = waitForDialog(list, "addVirtualSwitchDialog");
        EditText name = nameField(nameDialog);
        name.setText("front end");
        // A full setText that breaks the name pattern is reverted as a whole, which leaves the
        // previous valid text and no error.
        name.setText("front end!");
        assertEquals("a keystroke that breaks the pattern is reverted", "front end", name.getText().toString());
        assertNull(name.getError());
        clickOk(nameDialog);
        DialogFragment done = waitForDialog(list, "commandExecutedDialog");
        assertEquals(list.getString(R.string.virtualswitch_command_executed), message(done));
        clickOk(done);

        // Six strings means three switches, the two from before plus the new one.
        waitUntil("the reload", () -> rowTexts(list).size() == 6);
        // The new switch is expected last, with no servers connected.
        assertEquals(Arrays.asList("front end", "Connected servers: 0"), rowTexts(list).subList(4, 6));
        assertEquals(1, requestsTo("/SetPurchaseVlan/call/demo/").size());
    }

    @Test
    public void anEmptiedNameShowsTheErrorAndTheRefusalIsReported() {
        login(1);
        ACVirtualSwitchListActivity list = openList();

        shadowOf(list).clickMenuItem(R.id.action_add);
        DialogFragment nameDialog = waitForDialog(list, "addVirtualSwitchDialog");
        EditText name = nameField(nameDialog);
        name.setText("x");
        // Only emptying a name that had text raises the error; the same resource string as the
        // server-creation name check is used.
        name.setText("");
        assertEquals(list.getString(R.string.create_server_name_empty), String.valueOf(name.getError()));
        // The empty-name error does not block OK; the request is still sent, and the service's
        // refusal comes back as the command error dialog.
        clickOk(nameDialog);

        DialogFragment error = waitForDialog(list, "commandErrorDialog");
        assertEquals("Invalid parameters.", message(error));
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        login(1);
        expireSessionForGood();
        // Launched directly, since no list ever loads once the session cannot be renewed.
        ACVirtualSwitchListActivity list = launch(ACVirtualSwitchListActivity.class, manageTabIntent(1)).get();

        DialogFragment error = waitForDialog(list, "errorDialog");
        assertEquals("Your session has expired. Please log in again.", message(error));
        clickOk(error);
        waitForLogout();
    }
}
