/*
 * Exercises ACCloudServerDetailsActivity for servers 1001, 1002 and 1003 in datacenter 1, and for
 * one server reached through a push message in datacenter 2. The tests cover what the screen
 * shows, the commands offered and run through its confirm dialogs, snapshots, disk export, IP
 * reconnection, the edit and price screens, and dialogs that survive recreation. Each test opens
 * the screen, waits until the details are loaded, taps a button, and confirms through dialogs
 * found by fragment tag. Outcomes are read back from the StandIn state: server fields through
 * server(), queued jobs through jobs(), and requests through requestsTo. StandIn.failNext makes
 * chosen requests fail to reach the error paths.
 */
package it.aruba.cloud.ui.manage.cloudserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.welreza.phonegap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.fcm.ACFcmListenerService;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;
import it.aruba.cloud.ui.manage.cloudserver.manage.edit.ACCloudServerEditActivity;

public class ACCloudServerDetailsActivityTest extends AppTestBase {

    /**
     * Builds the same extras the server list sends: id, name and hypervisor type.
     */
    private static Intent detailsOf(int serverId, String name, int hypervisorType) {
        return new Intent(app(), ACCloudServerDetailsActivity.class).putExtra("serverId", serverId)
                .putExtra("serverName", name).putExtra("hypervisorType", hypervisorType);
    }

    /** Opens the details screen as the list does and waits until they are shown. */
    private static ACCloudServerDetailsActivity open(int serverId, String name, int hypervisorType) {
        return loaded(launch(ACCloudServerDetailsActivity.class, detailsOf(serverId, name, hypervisorType)).get());
    }

    /** Taps a row of the server list and opens the details screen with the intent it sends. */
    private static ACCloudServerDetailsActivity fromList(int row) {
        // Robolectric does not start the next activity itself, so after the row tap the test
        // launches the intent that the list recorded.
        ListView list = ACCloudServersListActivityTest.loadedList(launch(ACCloudServersListActivity.class, new Intent()).get());
        list.performItemClick(list.getChildAt(row), row, row);
        return loaded(launch(ACCloudServerDetailsActivity.class, nextStarted()).get());
    }

    private static List<String> items(AlertDialog dialog) {
        // Dialog items are CharSequences; String.valueOf turns each into a String, so the lists
        // compare by text.
        return Arrays.asList(shadowOf(dialog).getItems()).stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static ACCloudServerDetailsActivity loaded(ACCloudServerDetailsActivity activity) {
        // The price button becomes enabled once the details have arrived, so it serves as the
        // loaded signal, both at open and after a reload.
        waitUntil("the details", () -> activity.findViewById(R.id.serverPriceButton).isEnabled());
        return activity;
    }

    private static String text(ACCloudServerDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert(ACCloudServerDetailsActivity activity, String tag) {
        // Idling first commits any pending dialog fragment; the assertion then fails with the
        // tag's name instead of a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no dialog " + tag, dialog(activity, tag));
        return (AlertDialog) dialog(activity, tag).getDialog();
    }

    /** The stand-in's jobs of datacenter 1 for a server, by operation name. */
    private static List<String> jobs(int serverId) throws Exception {
        JSONArray dcs = standInState().getJSONArray("Datacenters");
        JSONArray all = dcs.getJSONObject(0).getJSONArray("Jobs");
        List<String> out = new ArrayList<>();
        // Keeps only jobs for this server whose Status is 2 and Progress is 10, in array order.
        // optInt gives 0 when ServerId is missing, so such jobs never match a real id.
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optInt("ServerId") == serverId && all.getJSONObject(i).getInt("Status") == 2
                    && all.getJSONObject(i).getInt("Progress") == 10)
                out.add(all.getJSONObject(i).getString("OperationName"));
        return out;
    }

    /** Confirms the ConfirmActionDialog and waits for the command's answer. */
    private static void confirm(ACCloudServerDetailsActivity activity) {
        alert(activity, "askToExecuteCommandDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns on either the success or the error dialog, so the same helper serves commands
        // that succeed and commands that are refused.
        waitUntil("the command", () -> dialog(activity, "commandExecutedDialog") != null
                || dialog(activity, "commandErrorDialog") != null);
    }

    @Test
    public void showsTheServersDetailsAndAnInterfacesAddresses() {
        login(1);
        ACCloudServerDetailsActivity activity = open(1001, "web-01", 2);

        assertEquals("web-01", text(activity, R.id.serverNameTextView));
        assertEquals("On", text(activity, R.id.serverStatusTextView));
        assertFalse(text(activity, R.id.serverTemplateTextView).isEmpty());
        assertEquals("2 CPU", text(activity, R.id.serverCpuTextView));
        assertEquals("4 GB", text(activity, R.id.serverRamTextView));
        assertTrue(text(activity, R.id.serverDisksTextView).contains("40 GB"));
        assertTrue(text(activity, R.id.serverDisksTextView).contains("100 GB"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverSnapshotDatesContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.serverPackageContainer).getVisibility());

        LinearLayout eth = activity.findViewById(R.id.serverEthernetContainer);
        List<String> shown = texts(eth);
        assertTrue(shown.toString(), shown.contains("95.110.160.10"));
        assertTrue(shown.toString(), shown.contains("backend"));
        EthernetView first = null;
        // Only the first EthernetView is kept; the first == null check stops later ones from
        // replacing it.
        for (int i = 0; i < eth.getChildCount(); i++)
            if (eth.getChildAt(i) instanceof EthernetView && first == null) first = (EthernetView) eth.getChildAt(i);
        first.performClick();
        // Tapping that interface lists its addresses, here a single one.
        assertEquals(Arrays.asList("95.110.160.10"), items(alert(activity, "ethernetListDialog")));
    }

    @Test
    public void aSmartServersDetailsShowItsPackage() {
        login(1);
        ACCloudServerDetailsActivity activity = open(1003, "smart-01", 4);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverPackageContainer).getVisibility());
        assertEquals("Medium", text(activity, R.id.serverPackageTextView));
    }

    @Test
    public void aRunningServerIsShutDownAfterConfirmation() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = open(1001, "web-01", 2);

        activity.findViewById(R.id.serverCommandsButton).performClick();
        AlertDialog commands = alert(activity, "commandListDialog");
        // A running server is offered these three commands; item 0 is Shut down.
        assertEquals(Arrays.asList("Shut down", "Force shutdown", "Reset"), items(commands));
        shadowOf(commands).clickOnItem(0);
        confirm(activity);

        assertEquals(activity.getString(R.string.cloud_command_executing),
                shadowOf(alert(activity, "commandExecutedDialog")).getMessage().toString());
        // Confirming changes the stored status at once and queues one StopVirtualMachine job; the
        // screen shows Off only after its reload, so that is awaited.
        assertEquals(2, server(1, 1001).getInt("ServerStatus"));
        assertEquals(Arrays.asList("StopVirtualMachine"), jobs(1001));
        waitUntil("the reload", () -> text(activity, R.id.serverStatusTextView).equals("Off"));
    }

    @Test
    public void aStoppedServerOffersOnlyTurnOnAndCancellingSendsNothing() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = open(1002, "db-01", 1);

        activity.findViewById(R.id.serverCommandsButton).performClick();
        AlertDialog commands = alert(activity, "commandListDialog");
        // A stopped server offers one command only.
        assertEquals(1, shadowOf(commands).getItems().length);
        assertEquals("Turn on", String.valueOf(shadowOf(commands).getItems()[0]));
        shadowOf(commands).clickOnItem(0);
        // The negative button cancels, so no start request is sent and the stored status stays 2.
        alert(activity, "askToExecuteCommandDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(requestsTo("SetEnqueueServerStart").isEmpty());
        assertEquals(2, server(1, 1002).getInt("ServerStatus"));

        activity.findViewById(R.id.serverCommandsButton).performClick();
        shadowOf(alert(activity, "commandListDialog")).clickOnItem(0);
        // The second attempt confirms, which changes the stored status to 3 and queues
        // StartVirtualMachine.
        confirm(activity);
        assertEquals(3, server(1, 1002).getInt("ServerStatus"));
        assertEquals(Arrays.asList("StartVirtualMachine"), jobs(1002));
    }

    @Test
    public void aSnapshotIsCreated() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = open(1002, "db-01", 1);
        // db-01 starts without a snapshot, so restore is disabled until one is created.
        assertFalse(activity.findViewById(R.id.serverSnapshotRestoreButton).isEnabled());

        activity.findViewById(R.id.serverSnapshotCreateButton).performClick();
        confirm(activity);

        assertFalse(server(1, 1002).isNull("Snapshot"));
        assertEquals(Arrays.asList("CreateSnapshot"), jobs(1002));
        waitUntil("the snapshot shown",
                () -> activity.findViewById(R.id.serverSnapshotDatesContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theSnapshotIsRestoredThenDeleted() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = open(1001, "web-01", 2);

        activity.findViewById(R.id.serverSnapshotRestoreButton).performClick();
        confirm(activity);
        assertEquals(Arrays.asList("RestoreSnapshot"), jobs(1001));
        assertFalse(server(1, 1001).isNull("Snapshot"));

        // Dismissing the result dialog and waiting for loaded again lets the reloaded screen
        // enable delete before it is tapped.
        dialog(activity, "commandExecutedDialog").dismiss();
        loaded(activity);
        activity.findViewById(R.id.serverSnapshotDeleteButton).performClick();
        confirm(activity);
        // jobs() keeps array order, so the restore job stays first and delete is appended after
        // it.
        assertEquals(Arrays.asList("RestoreSnapshot", "DeleteSnapshot"), jobs(1001));
        assertTrue(server(1, 1001).isNull("Snapshot"));
        waitUntil("no snapshot shown",
                () -> activity.findViewById(R.id.serverNoSnapshotTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theChosenDiskIsExportedAndARefusedExportShowsTheError() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = fromList(0);
        // The server in row 0 offers no reconnect button.
        assertEquals(View.GONE, activity.findViewById(R.id.serverReconnectButton).getVisibility());

        StandIn.failNext("SetEnqueueVirtualDiskExport", 4);
        // The first attempt gets the failure set above, with no job queued; the second succeeds.
        // Both go through the same disk picker.
        for (int attempt = 0; attempt < 2; attempt++) {
            activity.findViewById(R.id.serverExportButton).performClick();
            AlertDialog disks = alert(activity, "exportDiskDialog");
            assertEquals(Arrays.asList("Main disk", "Disk 2"), items(disks));
            // Item 1 is "Disk 2"; the confirm message names it through the cloud_hd_export_message
            // format.
            shadowOf(disks).clickOnItem(1);
            assertEquals(String.format(activity.getString(R.string.cloud_hd_export_message), "Disk 2"),
                    shadowOf(alert(activity, "askToExecuteCommandDialog")).getMessage().toString());
            confirm(activity);
            if (attempt == 0) {
                assertEquals("Your credit is not enough for this operation.",
                        shadowOf(alert(activity, "commandErrorDialog")).getMessage().toString());
                assertTrue(jobs(1001).isEmpty());
                dialog(activity, "commandErrorDialog").dismiss();
            }
        }
        assertNotNull(dialog(activity, "commandExecutedDialog"));
        assertEquals(Arrays.asList("ExportVirtualDisk"), jobs(1001));
        JSONArray all = standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("Jobs");
        // The second disk picked, at index 1, is stored as HD1, so the resource value counts disks
        // from zero.
        assertEquals("HD1", all.getJSONObject(all.length() - 1).getString("ResourceValue"));
    }

    @Test
    public void aSmartServersPublicIpIsReconnectedWithTheBoxTicked() throws Exception {
        login(1);
        // Row 2 of the list is server 1003, as the request path below shows.
        ACCloudServerDetailsActivity activity = fromList(2);

        activity.findViewById(R.id.serverReconnectButton).performClick();
        AlertDialog ask = alert(activity, "reconnectDialog");
        // Ticking the box in the reconnect dialog makes the last path segment true.
        ask.findViewById(R.id.extraControlCompoundButton).performClick();
        assertTrue(((CheckBox) ask.findViewById(R.id.extraControlCompoundButton)).isChecked());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the command", () -> dialog(activity, "commandExecutedDialog") != null);

        List<JSONObject> calls = requestsTo("SetEnqueueAssociateIpAddressSmart");
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).getString("path"), calls.get(0).getString("path").endsWith("/1003/true"));
        assertEquals(Arrays.asList("AssociateIpAddress"), jobs(1003));
    }

    private static ACCloudServerDetailsActivity recreate(ActivityController<ACCloudServerDetailsActivity> screen) {
        // After recreate, screen.get() returns the new activity, so the wait for loaded runs
        // against the new instance.
        screen.recreate();
        return loaded(screen.get());
    }

    @Test
    public void itsDialogsComeBackWorkingWhenTheScreenIsRecreated() throws Exception {
        login(1);
        ActivityController<ACCloudServerDetailsActivity> screen = launch(ACCloudServerDetailsActivity.class, detailsOf(1003, "smart-01", 4));
        loaded(screen.get()).findViewById(R.id.serverCommandsButton).performClick();
        // The command list opened before recreation is restored on the new activity and still
        // offers the same items.
        AlertDialog commands = alert(recreate(screen), "commandListDialog");
        assertEquals(Arrays.asList("Shut down", "Force shutdown", "Reset"), items(commands));
        shadowOf(commands).clickOnItem(0);
        // Recreating after the item tap shows the confirm dialog with the generic proceed message,
        // and it still works.
        ACCloudServerDetailsActivity activity = recreate(screen);
        assertEquals(activity.getString(R.string.dialog_action_proceed_with),
                shadowOf(alert(activity, "askToExecuteCommandDialog")).getMessage().toString());
        confirm(activity);
        assertEquals(Arrays.asList("StopVirtualMachine"), jobs(1003));
        // The result dialog also survives recreation, and its OK button still works on the new
        // instance.
        AlertDialog done = alert(recreate(screen), "commandExecutedDialog");
        assertEquals(activity.getString(R.string.cloud_command_executing), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        loaded(screen.get()).findViewById(R.id.serverReconnectButton).performClick();
        AlertDialog ask = alert(recreate(screen), "reconnectDialog");
        ask.findViewById(R.id.extraControlCompoundButton).performClick();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // screen.get() is read inside the wait, so it always checks the current instance.
        waitUntil("the reconnection", () -> dialog(screen.get(), "commandExecutedDialog") != null);
        assertTrue(requestsTo("SetEnqueueAssociateIpAddressSmart").get(0).getString("path").endsWith("/1003/true"));
    }

    @Test
    public void opensTheEditScreenAndThePriceScreen() {
        login(1);
        ACCloudServerDetailsActivity activity = open(1002, "db-01", 1);

        activity.findViewById(R.id.serverEditButton).performClick();
        Intent edit = nextStarted();
        assertEquals(ACCloudServerEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the whole server as a parcel and starts in the ActionList state.
        ServerDetails parcel = edit.getParcelableExtra("server");
        assertEquals(1002, parcel.getId());
        assertEquals(ACCloudServerEditActivity.ScreenState.ActionList, edit.getSerializableExtra("eActivityState"));

        activity.findViewById(R.id.serverPriceButton).performClick();
        Intent price = nextStarted();
        assertEquals(ACCloudServerPriceActivity.class.getName(), price.getComponent().getClassName());
        assertEquals(1002, price.getIntExtra("serverId", 0));
        assertEquals(ACCloudServerPriceActivity.ResourceType.CloudServer, price.getSerializableExtra("resourceType"));
        ArrayList<ServerDetails.License> licences = price.getParcelableArrayListExtra("licenses");
        // The price screen gets the server id, the CloudServer type and both licences of db-01.
        assertEquals(2, licences.size());
    }

    @Test
    public void aSmartServerOpensTheSmartEditList() {
        login(1);
        ACCloudServerDetailsActivity activity = open(1003, "smart-01", 4);

        activity.findViewById(R.id.serverEditButton).performClick();
        // Server 1003 opens the edit screen in the ActionListSmart state instead.
        assertEquals(ACCloudServerEditActivity.ScreenState.ActionListSmart, nextStarted().getSerializableExtra("eActivityState"));
    }

    @Test
    public void aPushMessageOpensTheServerInItsDatacenter() {
        login(1);
        // The service is built directly and fed a RemoteMessage, so the notification is made
        // without a real push.
        ACFcmListenerService service = Robolectric.buildService(ACFcmListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("text", "Server app-cz started");
        data.putString("dc", "2");
        data.putString("pid", "2");
        data.putString("cid", "1101");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> stack = Arrays.asList(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents());
        // The notification's PendingIntent holds a stack of intents; the last one opens the
        // details screen.
        Intent push = stack.get(stack.size() - 1);
        assertEquals("", push.getStringExtra("serverName"));

        ACCloudServerDetailsActivity activity = loaded(launch(ACCloudServerDetailsActivity.class, push).get());
        // Opening the pushed intent switches the session to the datacenter from the dc field.
        assertEquals(2, ACSession.getInstance().getDatacenter().getId());
        // The name shown comes from the loaded details, not from the intent's serverName extra.
        assertEquals("app-cz", text(activity, R.id.serverNameTextView));
    }

    @Test
    public void failedCommandsAndLoadsShowTheError() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = open(1002, "db-01", 1);

        // Makes the next snapshot request fail, so confirming ends in the error dialog and no
        // snapshot is stored.
        StandIn.failNext("SetEnqueueServerSnapshot", 4);
        activity.findViewById(R.id.serverSnapshotCreateButton).performClick();
        confirm(activity);
        assertNotNull(dialog(activity, "commandErrorDialog"));
        assertEquals("Your credit is not enough for this operation.",
                shadowOf(alert(activity, "commandErrorDialog")).getMessage().toString());
        assertTrue(server(1, 1002).isNull("Snapshot"));

        StandIn.failNext("GetServerDetails", 6);
        ACCloudServerDetailsActivity other = launch(ACCloudServerDetailsActivity.class, detailsOf(1001, "web-01", 2)).get();
        // open() cannot be used here: it waits for loaded details, which never arrive once
        // GetServerDetails fails.
        waitUntil("the error", () -> dialog(other, "errorDialog") != null);
        // After a failed load the commands button stays disabled.
        assertFalse(other.findViewById(R.id.serverCommandsButton).isEnabled());
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() throws Exception {
        login(1);
        ACCloudServerDetailsActivity activity = open(1001, "web-01", 2);
        // The session is expired only after the first load, so opening the screen still succeeds.
        expireSessionForGood();

        activity.findViewById(R.id.serverSnapshotDeleteButton).performClick();
        confirm(activity);
        // Dismissing the error dialog is what leads to the login screen being started.
        dialog(activity, "commandErrorDialog").dismiss();
        waitUntil("the logout", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("it.aruba.cloud.ui.login.ACLoginActivity", nextStarted().getComponent().getClassName());
        // The refused delete leaves the stored snapshot in place.
        assertFalse(server(1, 1001).isNull("Snapshot"));
    }
}
