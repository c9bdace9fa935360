/*
 * Drives the cloud server edit screen end to end under Robolectric: each test logs in, opens a
 * server's details, taps Edit, and then works the action list, the rename, resource, disk and
 * networking pages. Results are checked both on screen and in the backend state that
 * standInState() and server() expose, including the jobs a save leaves behind. Shared static
 * helpers keep the launched controller in the edit field so later steps can stop, restart or
 * recreate that same screen. Most waits poll through waitUntil, while tap, alert and press idle
 * the main looper so that posted UI work has run before anything is asserted.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.tasks.EditServerNameTask;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.ui.manage.cloudserver.ACCloudServerDetailsActivity;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;

public class ACCloudServerEditActivityTest extends AppTestBase {

    /**
     * Controller of the most recently launched edit screen; every openEdit call overwrites it, so
     * stopDuring and the recreate tests always act on the last screen opened.
     */
    private static ActivityController<ACCloudServerEditActivity> edit;

    /** Opens the server's details as the list does, taps Edit, and starts the edit screen with that intent. */
    private static ACCloudServerEditActivity openEdit(int serverId, int hypervisorType) {
        // The details screen gets the server id, an empty name and the hypervisor type, the same
        // extras the test code expects the server list to pass.
        ACCloudServerDetailsActivity details = launch(ACCloudServerDetailsActivity.class,
                new Intent(app(), ACCloudServerDetailsActivity.class).putExtra("serverId", serverId)
                        .putExtra("serverName", "").putExtra("hypervisorType", hypervisorType)).get();
        // The Edit button is only clicked once it is enabled, which the helper treats as the point
        // where the details have loaded.
        waitUntil("the details", () -> details.findViewById(R.id.serverEditButton).isEnabled());
        details.findViewById(R.id.serverEditButton).performClick();
        // As the system delivers it: the extras go through a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the started intent into a parcel and reading it back makes any extra that cannot
        // be parcelled fail here, as it would when the system delivers the intent on a device.
        nextStarted().writeToParcel(parcel, 0);
        // The read must start at the beginning of the written data, or createFromParcel would read
        // past it.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // launch stores the controller in the static field so later helpers can pause, stop,
        // restart or recreate this instance.
        edit = launch(ACCloudServerEditActivity.class, intent);
        return edit.get();
    }

    /**
     * The action list lives in the ListFragment placed in the page container; populateItems lays
     * out its rows so that getChildAt returns real views.
     */
    private static ListView actions(ACCloudServerEditActivity activity) {
        ListView list = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.page_fragment_container)).getListView();
        shadowOf(list).populateItems();
        return list;
    }

    private static void tap(ListView list, int row) {
        // Uses the row index as both the position and the id, then idles the main looper so the
        // click's posted work, such as a toast or a page change, has run before the caller
        // asserts.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A row counts as greyed when its title is drawn in the disabled label colour; any other
     * colour, including the normal one, reads as enabled.
     */
    private static boolean greyed(ACCloudServerEditActivity activity, ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleTextView)).getCurrentTextColor()
                == activity.getResources().getColor(R.color.ac_info_bubble_disabled_label);
    }

    private static AlertDialog alert(ACCloudServerEditActivity activity, String tag) {
        // Idling first lets a dialog fragment that was just committed attach, so a missing dialog
        // fails with its tag in the message rather than a null pointer.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no dialog " + tag, dialog(activity, tag));
        return (AlertDialog) dialog(activity, tag).getDialog();
    }

    private static void press(ACCloudServerEditActivity activity, String tag, int button) {
        alert(activity, tag).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for either the expected dialog or the error dialog so that a failed save ends the wait
     * at once; the final assertion then tells the two apart, and when doneTag is errorDialog both
     * conditions are the same.
     */
    private static void save(ACCloudServerEditActivity activity, String doneTag) {
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());
        activity.findViewById(R.id.nextButton).performClick();
        waitUntil("the save", () -> dialog(activity, doneTag) != null || dialog(activity, "errorDialog") != null);
        assertNotNull(dialog(activity, doneTag));
    }

    /** Dismissing the done message opens the jobs list. */
    private static void dismissOpensJobs(ACCloudServerEditActivity activity, String doneTag) {
        dialog(activity, doneTag).dismiss();
        // The jobs screen is started asynchronously after the dismissal, so the check waits until
        // some activity has been started before reading its class.
        waitUntil("the jobs list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACJobsListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The running jobs the stand-in recorded for a server (the commands sent since the reset). */
    private static List<String> newJobs(int datacenter, int serverId) throws Exception {
        // Scans only the datacenter asked for and keeps jobs of this server whose Status is 2 and
        // Progress is 10, in the order they are stored.
        JSONArray dcs = standInState().getJSONArray("Datacenters");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < dcs.length(); i++) {
            if (dcs.getJSONObject(i).getInt("DatacenterId") != datacenter) continue;
            JSONArray all = dcs.getJSONObject(i).getJSONArray("Jobs");
            // optInt gives 0 for a job without a ServerId, so such jobs never match the positive
            // server ids used here.
            for (int k = 0; k < all.length(); k++)
                if (all.getJSONObject(k).optInt("ServerId") == serverId && all.getJSONObject(k).getInt("Status") == 2
                        && all.getJSONObject(k).getInt("Progress") == 10)
                    out.add(all.getJSONObject(k).getString("OperationName"));
        }
        return out;
    }

    /**
     * Builds "type:size" pairs separated by spaces in disk order; for example, a type 3 disk of
     * 100 followed by a type 4 disk of 50 gives "3:100 4:50".
     */
    private static String disks(JSONObject server) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray disks = server.getJSONArray("VirtualDisks");
        for (int i = 0; i < disks.length(); i++)
            out.append(disks.getJSONObject(i).getInt("ResourceType")).append(':').append(disks.getJSONObject(i).getInt("Size")).append(' ');
        return out.toString().trim();
    }

    private static SeekBar seekBar(ACCloudServerEditActivity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    @Test
    public void theProActionListGreysWhatARunningBusyServerForbids() {
        // Server 1001 with hypervisor type 2 exposes four actions; only the first is enabled, and
        // the warning text names both the CPU and RAM limit and the networking limit.
        login(1);
        ACCloudServerEditActivity activity = openEdit(1001, 2);
        ListView list = actions(activity);

        assertEquals(4, list.getCount());
        assertFalse(greyed(activity, list, 0));
        assertTrue(greyed(activity, list, 1));
        assertTrue(greyed(activity, list, 2));
        assertTrue(greyed(activity, list, 3));
        String warning = ((TextView) activity.findViewById(R.id.warningMessageTextView)).getText().toString();
        assertTrue(warning, warning.contains(activity.getString(R.string.edit_server_cpu_ram_warning)));
        assertTrue(warning, warning.contains(activity.getString(R.string.edit_server_networking_warning)));

        // Tapping a greyed row shows the invalid-state toast and the action list stays visible, so
        // no page is opened.
        tap(list, 2);
        assertEquals(activity.getString(R.string.cloud_invalid_state_for_operation), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isShown());
    }

    @Test
    public void theSmartActionListGreysThePackageOfARunningServer() {
        login(1);
        ACCloudServerEditActivity activity = openEdit(1003, 4);
        ListView list = actions(activity);

        assertEquals(2, list.getCount());
        assertFalse(greyed(activity, list, 0));
        assertTrue(greyed(activity, list, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warningBox).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.warningMessageTextView)).getText().toString()
                .contains(activity.getString(R.string.edit_server_cpu_ram_hd_warning)));

        tap(list, 1);
        assertEquals(activity.getString(R.string.cloud_invalid_state_for_operation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesTheServerAndRevertsABadName() throws Exception {
        login(1);
        ACCloudServerEditActivity activity = openEdit(1001, 2);
        tap(actions(activity), 0);

        EditText name = activity.findViewById(R.id.cloudserverNameEditText);
        // An empty name disables Next; entering "web renamed!" after a valid name leaves the
        // previous valid text in place, so the space and the exclamation mark are rejected as they
        // are typed.
        name.setText("");
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
        name.setText("web-renamed");
        name.setText("web renamed!");
        assertEquals("web-renamed", name.getText().toString());
        activity.findViewById(R.id.nextButton).performClick();
        // A successful rename finishes the screen; the check then reads the saved name and a
        // single RenameVirtualMachine job.
        waitUntil("the rename", activity::isFinishing);

        assertEquals("web-renamed", server(1, 1001).getString("Name"));
        assertEquals(Arrays.asList("RenameVirtualMachine"), newJobs(1, 1001));
    }

    @Test
    public void aNameSetElsewhereThatBreaksThePatternIsShownUntilMended() throws Exception {
        login(1);
        ServerDetails renamed = new ServerDetails();
        renamed.setId(1001);
        renamed.setName("web 01"); // the control panel allows spaces
        // The rename goes straight through the task, bypassing the screen's input check, so the
        // server holds a name with a space before the edit screen opens.
        assertTrue(new EditServerNameTask().requestRename(renamed));
        ACCloudServerEditActivity activity = openEdit(1001, 2);
        tap(actions(activity), 0);

        EditText name = activity.findViewById(R.id.cloudserverNameEditText);
        // The stored name is shown unchanged, but Next stays disabled until the text matches the
        // accepted pattern, as "web-01" does.
        assertEquals("web 01", name.getText().toString());
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
        name.setText("web-01");
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void aFailedOrStoppedSaveGivesSaveAndBackBack() throws Exception {
        login(1);
        ACCloudServerEditActivity activity = openEdit(1001, 2);
        tap(actions(activity), 0);
        ((EditText) activity.findViewById(R.id.cloudserverNameEditText)).setText("web-renamed");
        // failNext with code 4 makes the next SetRenameServer call fail, so the save ends on
        // errorDialog with both Next and Back usable again.
        StandIn.failNext("SetRenameServer", 4);
        save(activity, "errorDialog");
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());
        assertTrue(activity.findViewById(R.id.backButton).isEnabled());
        dialog(activity, "errorDialog").dismiss();

        // The second save is stopped while its task is still queued; after restart both buttons
        // must be enabled, so the screen is not left locked waiting for a result that never
        // arrives.
        stopDuring(() -> activity.findViewById(R.id.nextButton).performClick());
        assertTrue(activity.findViewById(R.id.backButton).isEnabled());
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());
        activity.findViewById(R.id.nextButton).performClick();
        waitUntil("the rename", activity::isFinishing);
        assertEquals("web-renamed", server(1, 1001).getString("Name"));

        // a network change stopped the same way
        login(2);
        ACCloudServerEditActivity networking = openNetworking(1101, 2);
        networking.findViewById(R.id.connectivityEth1Button).performClick();
        // On the address type dialog the positive button starts the add flow; row 0 is chosen and
        // the confirmation is then stopped mid-way like the rename.
        press(networking, "ipAddressesEditTypeEth1Dialog", DialogInterface.BUTTON_POSITIVE);
        AlertDialog list = alert(networking, "ipAddressEditingEth1Dialog");
        shadowOf(list.getListView()).populateItems();
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        press(networking, "ipAddressEditingEth1Dialog", DialogInterface.BUTTON_POSITIVE);
        stopDuring(() -> press(networking, "ipAddressDeassociatingEth1Dialog", DialogInterface.BUTTON_POSITIVE));
        assertTrue(networking.findViewById(R.id.backButton).isEnabled());
    }

    /** The screen is stopped while the task the action starts is still queued, then started again. */
    private static void stopDuring(Runnable action) {
        // An executor that discards every task keeps the AsyncTask started by the action from ever
        // running, so the stop happens while it is pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        action.run();
        edit.pause().stop();
        // The default executor is restored before the restart, so tasks started after resume run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        edit.restart().resume();
    }

    @Test
    public void changesCpuAndRamOfAStoppedServerAndRestartsIt() throws Exception {
        login(1);
        // Finishing all pending jobs first leaves server 1002 with no running job, so the CPU and
        // RAM row is enabled.
        StandIn.completeJobs();
        ACCloudServerEditActivity activity = openEdit(1002, 1);
        ListView list = actions(activity);
        assertFalse(greyed(activity, list, 1));
        tap(list, 1);
        waitUntil("the template", () -> seekBar(activity, R.id.cpuSeekBar).isEnabled());

        // The CPU bar shows progress 3 for four CPUs, so each step is one CPU plus one: progress 5
        // sends 6 CPUs and RAM progress 15 sends 16, with the restart flag last in the path.
        assertEquals(3, seekBar(activity, R.id.cpuSeekBar).getProgress());
        seekBar(activity, R.id.cpuSeekBar).setProgress(5);
        seekBar(activity, R.id.ramSeekBar).setProgress(15);
        activity.findViewById(R.id.restartServerCompoundButton).performClick();
        save(activity, "updateDoneDialog");

        assertTrue(requestsTo("SetEnqueueHardwareUpdate").get(0).getString("path").endsWith("/1002/6/16/true"));
        JSONObject db = server(1, 1002);
        assertEquals(6, db.getInt("CPUQuantity"));
        assertEquals(16, db.getInt("RAMQuantity"));
        // After the update with restart the server reports status 3 and one UpdateVirtualMachine
        // job is recorded.
        assertEquals(3, db.getInt("ServerStatus"));
        assertEquals(Arrays.asList("UpdateVirtualMachine"), newJobs(1, 1002));
        dismissOpensJobs(activity, "updateDoneDialog");
    }

    @Test
    public void growsAddsAndRemovesDisksButNeverShrinksOne() throws Exception {
        login(1);
        StandIn.completeJobs();
        ACCloudServerEditActivity activity = openEdit(1002, 1);
        tap(actions(activity), 2);
        waitUntil("the template", () -> seekBar(activity, R.id.hdSeekBar).isEnabled());

        // The primary disk starts at progress 8, and a move to 5 snaps back to 8, so a disk cannot
        // shrink; progress 10 gives size 100 and the extra disk at 5 gives size 50.
        seekBar(activity, R.id.hdSeekBar).setProgress(5);
        assertEquals(8, seekBar(activity, R.id.hdSeekBar).getProgress());
        seekBar(activity, R.id.hdSeekBar).setProgress(10);
        seekBar(activity, R.id.hd1SeekBar).setProgress(5);
        save(activity, "updateDoneDialog");

        JSONObject body = new JSONObject(requestsTo("SetEnqueueServerUpdate").get(0).getString("body"));
        // Both the grown disk and the new disk go in one SetEnqueueServerUpdate body.
        assertEquals(2, body.getJSONObject("Server").getJSONArray("VirtualDisks").length());
        assertEquals(Arrays.asList("UpdateVirtualMachine"), newJobs(1, 1002));
        assertEquals("3:100 4:50", disks(server(1, 1002)));

        // Jobs are completed again so the second edit is not blocked by the update just queued.
        StandIn.completeJobs();
        ACCloudServerEditActivity again = openEdit(1002, 1);
        tap(actions(again), 2);
        waitUntil("the template", () -> seekBar(again, R.id.hd1SeekBar).isEnabled());
        assertEquals(5, seekBar(again, R.id.hd1SeekBar).getProgress());
        // Dropping the extra disk to 2 shows the disabled label, and the save turns it into a
        // Delete update in the second request, leaving only "3:100".
        seekBar(again, R.id.hd1SeekBar).setProgress(2);
        assertEquals(again.getString(R.string.create_hd_disabled),
                ((TextView) again.findViewById(R.id.hd1CountTextView)).getText().toString());
        save(again, "updateDoneDialog");

        JSONObject removal = new JSONObject(requestsTo("SetEnqueueServerUpdate").get(1).getString("body"))
                .getJSONObject("Server").getJSONArray("VirtualDisks").getJSONObject(0);
        assertEquals(AppConstants.DiskOperation.Delete.getValue(), removal.getInt("VirtualDiskUpdateType"));
        assertEquals("3:100", disks(server(1, 1002)));
        assertEquals(Arrays.asList("UpdateVirtualMachine"), newJobs(1, 1002));
    }

    @Test
    public void aDiskSaveWithAnExpiredTokenLogsInAgainAndSendsTheNewToken() throws Exception {
        login(1);
        StandIn.completeJobs();
        ACCloudServerEditActivity activity = openEdit(1002, 1);
        tap(actions(activity), 2);
        waitUntil("the template", () -> seekBar(activity, R.id.hdSeekBar).isEnabled());
        seekBar(activity, R.id.hdSeekBar).setProgress(10);
        // With tokens expired the first SetEnqueueServerUpdate fails; the second request is the
        // retry after logging in again, and its Password must be the session's new token.
        StandIn.expireTokens();
        save(activity, "updateDoneDialog");

        assertEquals("3:100", disks(server(1, 1002)));
        JSONObject retry = new JSONObject(requestsTo("SetEnqueueServerUpdate").get(1).getString("body"));
        assertEquals(ACSession.getInstance().getAuthToken(), retry.getString("Password"));
    }

    @Test
    public void aRotatedDiskPageStillGoesBackAndSendsItsChange() throws Exception {
        login(1);
        StandIn.completeJobs();
        ACCloudServerEditActivity activity = openEdit(1002, 1);
        tap(actions(activity), 2);
        waitUntil("the template", () -> seekBar(activity, R.id.hd1SeekBar).isEnabled());
        seekBar(activity, R.id.hd1SeekBar).setProgress(5);

        // Recreating keeps the extra disk at progress 5; going back and reopening the disk page
        // must keep it too, while the untouched primary disk stays at size 80.
        edit.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ACCloudServerEditActivity turned = edit.get();
        assertEquals(5, seekBar(turned, R.id.hd1SeekBar).getProgress());
        turned.findViewById(R.id.backButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(actions(turned), 2);
        waitUntil("the disks", () -> seekBar(turned, R.id.hd1SeekBar).isEnabled());
        save(turned, "updateDoneDialog");
        assertEquals("3:80 4:50", disks(server(1, 1002)));
    }

    @Test
    public void aStoppedSmartServerGetsOnlyABiggerPackage() throws Exception {
        login(1);
        // Server 1003 with hypervisor type 4 is shut down through ServerCommandTask, waiting up to
        // ten seconds, so that its package row becomes enabled.
        ServerOperation stop = new ServerOperation();
        stop.setId(1003);
        stop.setCommand(AppConstants.ServerCommand.ServerShutdown);
        assertNotNull(new ServerCommandTask().execute(stop).get(10, TimeUnit.SECONDS));
        StandIn.completeJobs();
        ACCloudServerEditActivity activity = openEdit(1003, 4);
        tap(actions(activity), 1);
        SeekBar packages = seekBar(activity, R.id.seekbar);
        waitUntil("the packages", packages::isEnabled);

        // The package bar starts at 1 and refuses 0, so only bigger packages can be chosen;
        // progress 2 is sent as package id 3, and the bar is disabled once the save is done.
        assertEquals(1, packages.getProgress());
        packages.setProgress(0);
        assertEquals(1, packages.getProgress());
        packages.setProgress(2);
        save(activity, "updateDoneDialog");
        assertFalse(seekBar(activity, R.id.seekbar).isEnabled());

        JSONObject body = new JSONObject(requestsTo("SetEnqueueServerUpdate").get(0).getString("body"));
        assertEquals(3, body.getJSONObject("Server").getInt("SmartVMWarePackageID"));
        JSONObject smart = server(1, 1003);
        assertEquals(3, smart.getInt("EasyCloudPackageID"));
        assertEquals(2, smart.getInt("CPUQuantity"));
        assertEquals(Arrays.asList("UpdateVirtualMachine"), newJobs(1, 1003));
    }

    /**
     * Throws an AssertionError naming the adapter when none matches, so a test fails with that
     * message instead of a null pointer.
     */
    private static JSONObject adapter(int datacenter, int serverId, int adapterId) throws Exception {
        JSONArray adapters = server(datacenter, serverId).getJSONArray("NetworkAdapters");
        for (int i = 0; i < adapters.length(); i++)
            if (adapters.getJSONObject(i).getInt("Id") == adapterId) return adapters.getJSONObject(i);
        throw new AssertionError("no adapter " + adapterId);
    }

    /**
     * Looks up an address by resource id across the chosen datacenter only and fails with a
     * message when it is absent.
     */
    private static JSONObject ip(int datacenter, int resourceId) throws Exception {
        JSONArray dcs = standInState().getJSONArray("Datacenters");
        for (int i = 0; i < dcs.length(); i++) {
            if (dcs.getJSONObject(i).getInt("DatacenterId") != datacenter) continue;
            JSONArray ips = dcs.getJSONObject(i).getJSONArray("IpAddresses");
            for (int k = 0; k < ips.length(); k++)
                if (ips.getJSONObject(k).getInt("ResourceId") == resourceId) return ips.getJSONObject(k);
        }
        throw new AssertionError("no address " + resourceId);
    }

    /** The networking page of a server, once its addresses and switches are loaded. */
    private static ACCloudServerEditActivity openNetworking(int serverId, int hypervisorType) {
        ACCloudServerEditActivity activity = openEdit(serverId, hypervisorType);
        // Action row 3 opens networking; the eth1 button is only enabled once addresses and
        // switches have loaded.
        tap(actions(activity), 3);
        waitUntil("the networking data", () -> activity.findViewById(R.id.connectivityEth1Button).isEnabled());
        return activity;
    }

    /** Taps a row of an address list dialog and saves it; then confirms the change. */
    private static void toggleAndConfirm(ACCloudServerEditActivity activity, String listTag, int row) {
        AlertDialog list = alert(activity, listTag);
        shadowOf(list.getListView()).populateItems();
        list.getListView().performItemClick(list.getListView().getChildAt(row), row, row);
        press(activity, listTag, DialogInterface.BUTTON_POSITIVE);
        // Both adding and removing an address are confirmed through the dialog with the same tag,
        // so one helper serves both flows; it then waits for the executed dialog or the error
        // dialog.
        press(activity, "ipAddressDeassociatingEth1Dialog", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the association", () -> dialog(activity, "commandExecutedDialog") != null
                || dialog(activity, "errorDialog") != null);
    }

    @Test
    public void addsAndRemovesPublicAddressesOfAnInterface() throws Exception {
        login(2);
        ACCloudServerEditActivity activity = openNetworking(1101, 2);
        // Interface eth1 starts out showing the address it already holds.
        assertEquals("95.110.170.20", ((TextView) activity.findViewById(R.id.connectivityEth1StateTextView)).getText().toString());

        activity.findViewById(R.id.connectivityEth1Button).performClick();
        // The positive button on the type dialog adds an address: row 0 becomes address 2102,
        // bound to server 1101 on adapter 5101.
        press(activity, "ipAddressesEditTypeEth1Dialog", DialogInterface.BUTTON_POSITIVE);
        toggleAndConfirm(activity, "ipAddressEditingEth1Dialog", 0);
        assertEquals(1101, ip(2, 2102).getInt("ServerId"));
        assertEquals(5101, ip(2, 2102).getInt("NetworkAdapterId"));
        dismissOpensJobs(activity, "commandExecutedDialog");

        activity.findViewById(R.id.connectivityEth1Button).performClick();
        // The neutral button removes an address: row 0 this time is 2101, whose ServerId becomes
        // null, and the two jobs appear in the order the commands were sent.
        press(activity, "ipAddressesEditTypeEth1Dialog", DialogInterface.BUTTON_NEUTRAL);
        toggleAndConfirm(activity, "ipAddressEditingEth1Dialog", 0);
        assertTrue(ip(2, 2101).isNull("ServerId"));
        assertEquals(Arrays.asList("AssociateIpAddress", "DeassociateIpAddress"), newJobs(2, 1101));
    }

    @Test
    public void connectsAVirtualSwitchWithAPrivateAddressThenDisconnectsIt() throws Exception {
        login(2);
        ACCloudServerEditActivity activity = openNetworking(1101, 2);

        activity.findViewById(R.id.connectivityEth2Button).performClick();
        // The positive button on eth2's type dialog opens the virtual switch dialog; its checkbox
        // reveals the private address fields.
        press(activity, "interfaceTypeEth2Dialog", DialogInterface.BUTTON_POSITIVE);
        AlertDialog choice = alert(activity, "virtualSwitchEditingEth2Dialog");
        View checkbox = choice.findViewById(R.id.extraControlCompoundButton);
        assertTrue(checkbox.isShown());
        checkbox.performClick();
        ((EditText) choice.findViewById(R.id.privateIpEditText)).setText("10.0.0.300");
        ((EditText) choice.findViewById(R.id.privateIpEditText)).setText("10.0.0.5");
        // With a private address but no mask, the positive button leaves the dialog showing and
        // marks the mask field with the netmask error instead of sending anything.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(choice.isShowing());
        assertEquals(activity.getString(R.string.networking_invalid_netmask_error),
                String.valueOf(((EditText) choice.findViewById(R.id.subnetMaskEditText)).getError()));
        ((EditText) choice.findViewById(R.id.subnetMaskEditText)).setText("255.255.255.0");
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the association", () -> dialog(activity, "commandExecutedDialog") != null);

        assertEquals(Arrays.asList("AssociateVLan"), newJobs(2, 1101));
        JSONObject eth2 = adapter(2, 1101, 5102);
        // The association binds adapter 5102 to switch resource 3101 with the entered address and
        // mask.
        assertEquals(3101, eth2.getInt("VLanResourceId"));
        assertEquals("10.0.0.5", eth2.getString("PrivateIp"));
        assertEquals("255.255.255.0", eth2.getString("PrivateSubNetMask"));

        StandIn.completeJobs();
        ACCloudServerEditActivity again = openNetworking(1101, 2);
        // Once a switch is connected the interface reads "internal", and its button goes straight
        // to the disconnect confirmation.
        assertEquals("internal", ((TextView) again.findViewById(R.id.connectivityEth2StateTextView)).getText().toString());
        again.findViewById(R.id.connectivityEth2Button).performClick();
        press(again, "virtualSwitchDeassociatingEth2Dialog", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the disconnection", () -> dialog(again, "commandExecutedDialog") != null);

        assertTrue(adapter(2, 1101, 5102).isNull("VLanResourceId"));
        assertEquals(Arrays.asList("DeassociateVLan"), newJobs(2, 1101));
    }

    @Test
    public void theNetworkingDialogsComeBackWorkingWhenTheScreenIsRecreated() throws Exception {
        login(2);
        openNetworking(1101, 2).findViewById(R.id.connectivityEth2Button).performClick();
        // Each recreate replaces the activity, so edit.get() is read again after every one to
        // reach the restored dialogs.
        edit.recreate();
        press(edit.get(), "interfaceTypeEth2Dialog", DialogInterface.BUTTON_POSITIVE);
        edit.recreate();
        AlertDialog choice = alert(edit.get(), "virtualSwitchEditingEth2Dialog");
        choice.findViewById(R.id.extraControlCompoundButton).performClick();
        ((EditText) choice.findViewById(R.id.privateIpEditText)).setText("10.0.0.6");
        ((EditText) choice.findViewById(R.id.subnetMaskEditText)).setText("255.255.255.0");
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the association", () -> dialog(edit.get(), "commandExecutedDialog") != null);
        // The association made after two recreations must still carry the address typed into the
        // restored dialog.
        assertEquals("10.0.0.6", adapter(2, 1101, 5102).getString("PrivateIp"));
    }

    @Test
    public void aFailedSaveShowsTheErrorAndAnExpiredSessionLogsOut() throws Exception {
        login(1);
        StandIn.completeJobs();
        ACCloudServerEditActivity activity = openEdit(1002, 1);
        tap(actions(activity), 1);
        waitUntil("the template", () -> seekBar(activity, R.id.cpuSeekBar).isEnabled());
        seekBar(activity, R.id.cpuSeekBar).setProgress(5);
        // Code 4 makes the hardware update fail with the credit message; Back stays usable and the
        // CPU count keeps its old value of 4.
        StandIn.failNext("SetEnqueueHardwareUpdate", 4);
        save(activity, "errorDialog");
        assertEquals("Your credit is not enough for this operation.",
                shadowOf(alert(activity, "errorDialog")).getMessage().toString());
        assertTrue(activity.findViewById(R.id.backButton).isEnabled());
        assertEquals(4, server(1, 1002).getInt("CPUQuantity"));

        login(2);
        ACCloudServerEditActivity networking = openNetworking(1101, 2);
        // With the session expired for good the association ends on errorDialog, and dismissing it
        // opens the login screen while address 2102 stays unassigned.
        expireSessionForGood();
        networking.findViewById(R.id.connectivityEth1Button).performClick();
        press(networking, "ipAddressesEditTypeEth1Dialog", DialogInterface.BUTTON_POSITIVE);
        toggleAndConfirm(networking, "ipAddressEditingEth1Dialog", 0);
        dialog(networking, "errorDialog").dismiss();
        waitUntil("the logout", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("it.aruba.cloud.ui.login.ACLoginActivity", nextStarted().getComponent().getClassName());
        assertTrue(ip(2, 2102).isNull("ServerId"));
    }
}
