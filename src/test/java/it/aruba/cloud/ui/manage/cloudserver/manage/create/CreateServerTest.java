/*
 * Robolectric tests that drive the create-server wizard from start to end. start logs in and loads
 * the catalog, and helpers move through the steps: chooseType, then the name page, then
 * toResources, then toSummary with password. The resulting server, network adapters and IP
 * assignments are then read back from standInState. The shared wizard controller lets rotate and
 * stopDuring recreate, stop and restart the same activity. Other tests check the rules for name,
 * password and network fields, catalog requests made with the session token, and error dialogs for
 * a refused creation or an expired session.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.welreza.phonegap.R;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.manage.cloudserver.ACCloudServersListActivity;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerNameFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerResourcesFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.ResourcesFragment;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;

public class CreateServerTest extends AppTestBase {

    /**
     * Set by start and used by rotate and stopDuring, so any test that uses those two helpers must
     * call start first. A test that loops replaces it with each new wizard.
     */
    private ActivityController<ACCloudServerCreateActivity> wizard;

    /** The wizard as the server list's add item opens it, with the catalog loaded. */
    private ACCloudServerCreateActivity start(int datacenterId) {
        login(datacenterId);
        wizard = launch(ACCloudServerCreateActivity.class, new Intent(app(), ACCloudServerCreateActivity.class));
        ACCloudServerCreateActivity activity = wizard.get();
        waitUntil("the catalog", () -> ACSession.getInstance().getServiceInfo() != null);
        return activity;
    }

    /**
     * The fragment held in page_fragment_container is the wizard's current step; the helpers
     * identify steps by its class.
     */
    private static Fragment page(ACCloudServerCreateActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
    }

    /** Row 0 is the smart server, row 1 the pro server. */
    private static void chooseType(ACCloudServerCreateActivity activity, int row) {
        ListView list = (ListView) page(activity).getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        waitUntil("the intro page", () -> page(activity) instanceof CloudServerNameFragment);
    }

    /**
     * Matches spinner items by their toString text. If no item matches, it throws an
     * AssertionError that names the label, so a missing catalog entry fails clearly.
     */
    private static void select(ACCloudServerCreateActivity activity, int spinnerId, String label) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                waitUntil("the selection of " + label, () -> true);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    private static Button next(ACCloudServerCreateActivity activity) {
        return (Button) activity.findViewById(R.id.nextButton);
    }

    private static EditText field(ACCloudServerCreateActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String text(ACCloudServerCreateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void seek(ACCloudServerCreateActivity activity, int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    /**
     * Waits for the DialogFragment and also for its Dialog, because getDialog stays null until the
     * fragment has created it.
     */
    private static AlertDialog alert(ACCloudServerCreateActivity activity, String tag) {
        waitUntil("the dialog " + tag, () -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null);
        return (AlertDialog) dialog(activity, tag).getDialog();
    }

    private static String message(ACCloudServerCreateActivity activity, String tag) {
        return shadowOf(alert(activity, tag)).getMessage().toString();
    }

    /**
     * After the name step, a smart server reaches ResourcesFragment, which is ready once its
     * seekbar is enabled. A pro server reaches CloudServerResourcesFragment, which is ready once
     * the eth1 button is enabled.
     */
    private static void toResources(ACCloudServerCreateActivity activity, boolean smart, String name) {
        chooseType(activity, smart ? 0 : 1);
        field(activity, R.id.cloudserverNameEditText).setText(name);
        next(activity).performClick();
        if (smart) {
            waitUntil("the packages", () -> page(activity) instanceof ResourcesFragment
                    && activity.findViewById(R.id.seekbar).isEnabled());
        } else {
            waitUntil("the network data", () -> page(activity) instanceof CloudServerResourcesFragment
                    && activity.findViewById(R.id.connectivityEth1Button).isEnabled());
        }
    }

    /**
     * Accepts either the password page or the summary page. It waits until the monthly cost no
     * longer shows the empty_value placeholder.
     */
    private static void toSummary(ACCloudServerCreateActivity activity) {
        next(activity).performClick();
        waitUntil("the summary with its cost", () -> (page(activity) instanceof CreatePasswordFragment
                || page(activity) instanceof ManageSummaryFragment)
                && !text(activity, R.id.monthlyCostTextView).equals(activity.getString(R.string.empty_value)));
    }

    /**
     * Both fields get the same text, so the repeat check passes and only the password rules apply.
     */
    private static void password(ACCloudServerCreateActivity activity, String password) {
        field(activity, R.id.passwordEditText).setText(password);
        field(activity, R.id.passwordRepeatEditText).setText(password);
    }

    /**
     * datacenterIndex is a position in the JSON array; in these tests index 0 holds the servers of
     * datacenter 1. The new server is expected to be the last entry of that array.
     */
    private static JSONObject lastServer(int datacenterIndex) throws Exception {
        JSONArray servers = standInState().getJSONArray("Datacenters").getJSONObject(datacenterIndex).getJSONArray("Servers");
        return servers.getJSONObject(servers.length() - 1);
    }

    @Test
    public void theServerListsAddItemOpensTheWizard() {
        login(1);
        ACCloudServersListActivity list = launch(ACCloudServersListActivity.class, new Intent()).get();
        // Waits only for an adapter, not for the rows, because the test needs just the menu item.
        waitUntil("the list", () -> ((ListView) list.findViewById(android.R.id.list)).getAdapter() != null);
        shadowOf(list).clickMenuItem(R.id.action_add);
        assertEquals(ACCloudServerCreateActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void smartServerIsCreatedWithTheChosenPackage() throws Exception {
        ACCloudServerCreateActivity activity = start(1);
        chooseType(activity, 0);
        field(activity, R.id.cloudserverNameEditText).setText("smart-new");
        select(activity, R.id.osSpinner, "Linux");
        select(activity, R.id.templateSpinner, "Debian 11 (Smart)");
        next(activity).performClick();
        waitUntil("the packages", () -> page(activity) instanceof ResourcesFragment
                && activity.findViewById(R.id.seekbar).isEnabled());
        // In this flow, progress 2 shows a CPU count of 2. The summary then shows Large with 80,
        // and the created server gets EasyCloudPackageID 3.
        seek(activity, R.id.seekbar, 2);
        assertEquals("2", text(activity, R.id.cpuCountTextView));
        toSummary(activity);

        assertEquals("Large", text(activity, R.id.cloudSizeTextView));
        assertEquals("80", text(activity, R.id.cloudHdTextView));
        // Also waits until the price list has replaced the "-" placeholder before the cost is
        // read.
        waitUntil("the price list", () -> !"-".equals(text(activity, R.id.monthlyCostTextView)));
        assertEquals("9.99", text(activity, R.id.monthlyCostTextView));
        password(activity, "Secret123");
        assertTrue(next(activity).isEnabled());
        next(activity).performClick();

        waitUntil("the done message", () -> dialog(activity, "createDoneDialog") != null);
        JSONObject created = lastServer(0);
        assertEquals("smart-new", created.getString("Name"));
        assertEquals(41, created.getInt("OSTemplateId"));
        assertEquals(3, created.getInt("EasyCloudPackageID"));
        assertEquals("Secret123", created.getString("AdministratorPassword"));
        // the automatic address was bought and given to the new server
        assertEquals(1, requestsTo("SetPurchaseIpAddress").size());
        JSONArray ips = standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("IpAddresses");
        assertEquals(created.getInt("ServerId"), ips.getJSONObject(ips.length() - 1).getInt("ServerId"));

        // Dismissing the done dialog leads to the jobs list.
        dialog(activity, "createDoneDialog").dismiss();
        waitUntil("the jobs list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACJobsListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void proServerIsCreatedWithItsResourcesAddressAndSwitch() throws Exception {
        ACCloudServerCreateActivity activity = start(1);
        chooseType(activity, 1);
        field(activity, R.id.cloudserverNameEditText).setText("pro-new");
        select(activity, R.id.hypervisorSpinner, "Hyper-V");
        select(activity, R.id.osSpinner, "Windows");
        select(activity, R.id.templateSpinner, "Windows Server 2019 Standard");
        next(activity).performClick();
        waitUntil("the network data", () -> page(activity) instanceof CloudServerResourcesFragment
                && activity.findViewById(R.id.connectivityEth1Button).isEnabled());

        // Worked values from the asserts below: cpu progress 1 gives 2 CPU, ram progress 3 gives
        // RAMQuantity 4, hd progress 8 gives an 80 GB main disk, and hd1 progress 5 gives a 50 GB
        // second disk.
        seek(activity, R.id.cpuSeekBar, 1);
        seek(activity, R.id.ramSeekBar, 3);
        seek(activity, R.id.hdSeekBar, 8);
        seek(activity, R.id.hd1SeekBar, 5);
        assertEquals("2 CPU", text(activity, R.id.cpuCountTextView));
        seek(activity, R.id.hdSeekBar, 1); // below the template's 40 GB: snaps back
        assertEquals("40 GB", text(activity, R.id.hdCountTextView));
        // Back to 8, so the summary and the created disk show 80 again.
        seek(activity, R.id.hdSeekBar, 8);

        // eth1: one of the free public addresses
        activity.findViewById(R.id.connectivityEth1Button).performClick();
        // The choice dialog lists the datacenter's two free addresses. Tapping the first opens a
        // detail dialog, and confirming the detail and then the list adds that address to eth1.
        AlertDialog ips = alert(activity, "ipAddressChoiceDialog");
        ListView ipList = ips.getListView();
        shadowOf(ipList).populateItems();
        assertEquals(2, ipList.getCount());
        assertEquals("95.110.160.13", ((NetworkAddress) ipList.getItemAtPosition(0)).getValue());
        ipList.performItemClick(ipList.getChildAt(0), 0, 0);
        alert(activity, "ipAddressDetailDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The detail dialog sits over the list, so its dismissal is awaited before the list's
        // button is pressed.
        waitUntil("the detail closed", () -> dialog(activity, "ipAddressDetailDialog") == null);
        ips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the list closed", () -> dialog(activity, "ipAddressChoiceDialog") == null);
        assertEquals("2 IP addresses", text(activity, R.id.connectivityEth1StateTextView));

        // eth2: a virtual switch with a private address
        activity.findViewById(R.id.connectivityEth2Button).performClick();
        AlertDialog vlan = alert(activity, "virtualSwitch1ChoiceDialog");
        // Uses the dialog overload, which looks in the dialog's virtualSwitchSpinner and does not
        // wait.
        select(vlan, "dmz");
        ((EditText) vlan.findViewById(R.id.privateIpEditText)).setText("192.168.20.5");
        ((EditText) vlan.findViewById(R.id.subnetMaskEditText)).setText("255.255.255.0");
        vlan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the switch connected", () -> text(activity, R.id.connectivityEth2StateTextView).equals("dmz"));
        toSummary(activity);

        // The summary page must show every chosen value among its texts; order does not matter
        // because containsAll is used.
        assertTrue(texts(page(activity).getView()).containsAll(java.util.Arrays.asList(
                "pro-new", "Hyper-V", "Windows Server 2019 Standard", "80", "50", "2 IP addresses", "dmz",
                "SQL Server 2019 Web")));
        // The two costs agree with 720 hours a month: 0.128 × 720 = 92.16.
        assertEquals("0.128", text(activity, R.id.hourlyCostTextView));
        assertEquals("92.16", text(activity, R.id.monthlyCostTextView));
        password(activity, "Secret123");
        next(activity).performClick();

        waitUntil("the done message", () -> dialog(activity, "createDoneDialog") != null);
        JSONObject created = lastServer(0);
        assertEquals("pro-new", created.getString("Name"));
        assertEquals(21, created.getInt("OSTemplateId"));
        assertEquals(2, created.getInt("CPUQuantity"));
        assertEquals(4, created.getInt("RAMQuantity"));
        JSONArray disks = created.getJSONArray("VirtualDisks");
        // Disk sizes are keyed by ResourceType, so the order of VirtualDisks does not matter. A
        // HashMap with the Integer keys 3 and 4 lists them in ascending order, so the toString is
        // stable.
        java.util.Map<Integer, Integer> sizes = new java.util.HashMap<>();
        for (int i = 0; i < disks.length(); i++) {
            sizes.put(disks.getJSONObject(i).getInt("ResourceType"), disks.getJSONObject(i).getInt("Size"));
        }
        assertEquals("{3=80, 4=50}", sizes.toString()); // main disk and disk 2
        // Adapter index 1 is eth2; it must carry the dmz switch's resource id and the private
        // address and mask typed in the dialog.
        JSONObject eth2 = created.getJSONArray("NetworkAdapters").getJSONObject(1);
        assertEquals(3002, eth2.getInt("VLanResourceId"));
        assertEquals("192.168.20.5", eth2.getString("PrivateIp"));
        assertEquals("255.255.255.0", eth2.getString("PrivateSubNetMask"));
        // The test expects the IpAddresses entry at index 3, resource 2004, to now carry the new
        // server's id.
        JSONObject chosenIp = standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("IpAddresses").getJSONObject(3);
        assertEquals(2004, chosenIp.getInt("ResourceId"));
        assertEquals(created.getInt("ServerId"), chosenIp.getInt("ServerId"));
    }

    @Test
    public void aBadNameKeystrokeIsRevertedAndAnEmptiedNameDisablesNext() {
        ACCloudServerCreateActivity activity = start(1);
        chooseType(activity, 1);
        EditText name = field(activity, R.id.cloudserverNameEditText);
        // Next starts disabled because the name is empty.
        assertFalse("a new server has no name yet", next(activity).isEnabled());
        name.setText("web-1");
        assertTrue(next(activity).isEnabled());
        // A keystroke with "!" is undone without setting an error, while emptying the field sets
        // create_server_name_empty and disables Next.
        name.append("!");
        assertEquals("web-1", name.getText().toString());
        assertNull(name.getError());
        name.setText("");
        assertEquals(app().getString(R.string.create_server_name_empty), name.getError().toString());
        assertFalse(next(activity).isEnabled());
    }

    @Test
    public void passwordMessagesAndADifferingRepeatKeepCreateDisabled() {
        // Runs once for each kind; each pass starts a new wizard and finishes it at the end, so
        // the passes do not share screens.
        for (boolean smart : new boolean[] {true, false}) {
            ACCloudServerCreateActivity activity = start(1);
            toResources(activity, smart, "pw-check");
            toSummary(activity);
            EditText password = field(activity, R.id.passwordEditText);
            EditText repeat = field(activity, R.id.passwordRepeatEditText);
            // Cases: 5 characters (too short), 21 characters (too long), and 8 letters with no
            // digit (invalid).
            String[][] cases = {
                    {"abc12", app().getString(R.string.create_server_password_too_short)},
                    {"abcdefghij1234567890x", app().getString(R.string.create_server_password_too_long)},
                    {"abcdefgh", app().getString(R.string.create_server_password_invalid)}};
            for (String[] c : cases) {
                // The password error appears when the field loses focus, so focus is put on the
                // password first and then moved to the repeat field.
                password.requestFocus();
                password.setText(c[0]);
                repeat.setText(c[0]);
                repeat.requestFocus(); // the password field loses the focus
                // The password text is used as the assert message, so a failure names its case.
                assertEquals(c[0], c[1], String.valueOf(password.getError()));
                assertFalse(c[0], next(activity).isEnabled());
            }
            password.setText("Secret123");
            repeat.setText("Secret124");
            // The mismatch error shows on the repeat field right away, with no change of focus.
            assertEquals(app().getString(R.string.create_server_invalid_repeat_password), String.valueOf(repeat.getError()));
            assertFalse(next(activity).isEnabled());
            repeat.setText("Secret123");
            assertTrue(next(activity).isEnabled());
            activity.finish();
        }
    }

    /** Another client of the account releases an address (the app's own command task, as the IP screens send it). */
    private static void removeIp(int resourceId) {
        ServerOperation op = new ServerOperation();
        op.setCommand(AppConstants.ServerCommand.IpAddressRemove);
        op.setId(resourceId);
        assertTrue(new ServerCommandTask().runCommand(op).getResult());
    }

    @Test
    public void networkChecks() {
        login(2);
        // Needs the session from login(2) because the task uses it; start(2) then logs in again
        // before opening the wizard.
        removeIp(2102); // datacenter 2 then has no free address, and it has one switch
        ACCloudServerCreateActivity activity = start(2);
        toResources(activity, false, "net-check");

        activity.findViewById(R.id.connectivityEth1Button).performClick();
        // With no free public address, the eth1 button shows a message dialog instead of a list.
        assertEquals(app().getString(R.string.networking_no_public_ip_available_message), message(activity, "noPublicIPAvailableDialog"));
        alert(activity, "noPublicIPAvailableDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.connectivityEth2Button).performClick();
        AlertDialog vlan = alert(activity, "virtualSwitch1ChoiceDialog");
        EditText ip = (EditText) vlan.findViewById(R.id.privateIpEditText);
        EditText mask = (EditText) vlan.findViewById(R.id.subnetMaskEditText);
        // The append of "x" is undone. "10.0.0" and "255.255" are still incomplete, so pressing OK
        // sets both errors and leaves the dialog open.
        ip.setText("10.0.0");
        ip.append("x");
        assertEquals("10.0.0", ip.getText().toString());
        mask.setText("255.255");
        vlan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app().getString(R.string.networking_invalid_ipaddress_error), String.valueOf(ip.getError()));
        assertEquals(app().getString(R.string.networking_invalid_netmask_error), String.valueOf(mask.getError()));
        assertNotNull("the dialog stays open", dialog(activity, "virtualSwitch1ChoiceDialog"));
        ip.setText("10.0.0.5");
        mask.setText("255.255.255.0");
        vlan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the switch connected", () -> text(activity, R.id.connectivityEth2StateTextView).equals("internal"));

        // With the datacenter's single switch already used by eth2, the eth3 button finds none
        // left.
        activity.findViewById(R.id.connectivityEth3Button).performClick();
        assertEquals(app().getString(R.string.networking_no_virtual_switch_available_message),
                message(activity, "noVirtualSwitchAvailableDialog"));
    }

    @Test
    public void theCatalogAndThePriceListAreAskedWithTheSessionTokenNotThePassword() throws Exception {
        ACCloudServerCreateActivity activity = start(1);
        toResources(activity, true, "token-check");
        toSummary(activity);

        // The request path must end with the username and the session's auth token.
        String credentials = "/" + USERNAME + "/" + ACSession.getInstance().getAuthToken();
        assertTrue(requestsTo("/GetHypervisors/").get(0).getString("path").endsWith(credentials));
        assertTrue(requestsTo("/GetPriceList/").get(0).getString("path").endsWith(credentials));
    }

    /** The wizard is recreated, as a rotation does; returns the new activity. */
    private ACCloudServerCreateActivity rotate() {
        wizard.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard.get();
    }

    @Test
    public void anAddressPickedInDialogsRestoredByARotationIsAdded() {
        ACCloudServerCreateActivity activity = start(1);
        toResources(activity, false, "turned");
        activity.findViewById(R.id.connectivityEth1Button).performClick();
        ListView ipList = alert(activity, "ipAddressChoiceDialog").getListView();
        shadowOf(ipList).populateItems();
        ipList.performItemClick(ipList.getChildAt(0), 0, 0);
        // The rotation happens after an address is tapped but before its detail is confirmed. The
        // restored detail dialog must show the same address, and confirming both dialogs must
        // still add it.
        ACCloudServerCreateActivity turned = rotate();
        AlertDialog detail = alert(turned, "ipAddressDetailDialog");
        assertEquals("95.110.160.13", ((TextView) detail.findViewById(R.id.publicIpTextView)).getText().toString());
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert(turned, "ipAddressChoiceDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the list closed", () -> dialog(turned, "ipAddressChoiceDialog") == null);
        assertEquals("2 IP addresses", text(turned, R.id.connectivityEth1StateTextView));
    }

    @Test
    public void aRotationKeepsTheKindThePageAndNext() {
        for (boolean smart : new boolean[] {true, false}) {
            ACCloudServerCreateActivity activity = start(1);
            chooseType(activity, smart ? 0 : 1);
            field(activity, R.id.cloudserverNameEditText).setText("turned");
            ACCloudServerCreateActivity turned = rotate();
            assertTrue(page(turned) instanceof CloudServerNameFragment);
            // The hypervisor spinner is shown only for a pro server.
            assertEquals(smart ? View.GONE : View.VISIBLE, turned.findViewById(R.id.hypervisorSpinner).getVisibility());
            waitUntil("Next", () -> next(turned).isEnabled());
            next(turned).performClick();
            Class<?> resources = smart ? ResourcesFragment.class : CloudServerResourcesFragment.class;
            waitUntil("the resources", () -> resources.isInstance(page(turned)) && next(turned).isEnabled());
            // A second rotation on the resources page must keep that page and let Next become
            // enabled again.
            ACCloudServerCreateActivity again = rotate();
            assertTrue(resources.isInstance(page(again)));
            waitUntil("Next after the rotation", () -> next(again).isEnabled());
            again.finish();
        }
    }

    /** The wizard is stopped while the task its action starts is still queued, then started again. */
    private void stopDuring(Runnable action) {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        action.run();
        wizard.pause().stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        wizard.restart().resume();
    }

    @Test
    public void aStopLoadsTheNetworkAgainAndFreesACancelledCreation() {
        ACCloudServerCreateActivity activity = start(1);
        chooseType(activity, 1);
        field(activity, R.id.cloudserverNameEditText).setText("stopped");
        stopDuring(() -> next(activity).performClick());
        // The dropped network load must be started again after the resume.
        waitUntil("the network data", () -> activity.findViewById(R.id.connectivityEth1Button).isEnabled());

        toSummary(activity);
        password(activity, "Secret123");
        // This time the creation request is dropped; afterwards Back and Next must be usable
        // again.
        stopDuring(() -> next(activity).performClick());
        assertTrue(activity.findViewById(R.id.backButton).isEnabled());
        assertTrue(next(activity).isEnabled());
    }

    /**
     * Brings a smart server to the summary with a valid password, one click before creation.
     */
    private ACCloudServerCreateActivity readyToCreate() {
        ACCloudServerCreateActivity activity = start(1);
        toResources(activity, true, "will-fail");
        toSummary(activity);
        password(activity, "Secret123");
        return activity;
    }

    @Test
    public void aRefusedCreationShowsTheErrorAndCloses() throws Exception {
        ACCloudServerCreateActivity activity = readyToCreate();
        // StandIn.failNext makes the next SetEnqueueServerCreation fail with code 4. The test
        // expects the credit message, the server count still at four, and the wizard to close once
        // OK is pressed.
        StandIn.failNext("SetEnqueueServerCreation", 4);
        next(activity).performClick();
        assertEquals("Your credit is not enough for this operation.", message(activity, "createErrorDialog"));
        assertEquals(4, standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("Servers").length());
        alert(activity, "createErrorDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the wizard closed", activity::isFinishing);
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        ACCloudServerCreateActivity activity = readyToCreate();
        // The session expires only after the summary is reached, so the creation request is the
        // one that meets it.
        expireSessionForGood();
        next(activity).performClick();
        assertEquals("Your session has expired. Please log in again.", message(activity, "createErrorDialog"));
        alert(activity, "createErrorDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the logout the session's auth token must be empty.
        assertTrue(org.mivaza.microutils.util.StringUtils.isEmpty(ACSession.getInstance().getAuthToken()));
    }

    /**
     * Like the activity overload, but it searches the dialog's virtualSwitchSpinner and returns
     * without waiting.
     */
    private static void select(AlertDialog dialog, String label) {
        Spinner spinner = (Spinner) dialog.findViewById(R.id.virtualSwitchSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }
}
