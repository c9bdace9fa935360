/*
 * Shows one server's details and runs commands on it. Each onStart starts a
 * ServerDetailsAsyncTask; its result becomes the server field, and showLoading and hideLoading
 * flip the loading flag, each calling updateViews to rebuild every text and every button's enabled
 * state. Buttons open dialogs whose callbacks (onActionConfirmed, onConfirmed, onItemSelected) all
 * end in one ServerCommandTask, and a successful command triggers a reload. The error callbacks
 * store errorCode, which onMessageDismissed reads once the error dialog closes. onStop cancels
 * both tasks and clears the loading state.
 */
package it.aruba.cloud.ui.manage.cloudserver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.dialog.CheckboxConfirmDialog;
import it.aruba.cloud.dialog.ChoiceDialog;
import it.aruba.cloud.dialog.CommandListDialog;
import it.aruba.cloud.dialog.ConfirmActionDialog;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.model.CloudPackage;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.tasks.ServerDetailsAsyncTask;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;
import it.aruba.cloud.ui.manage.cloudserver.manage.edit.ACCloudServerEditActivity;
import it.aruba.cloud.ui2.BaseActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

/**
 * Details of one cloud server: status, template, resources, network adapters, snapshot and (for
 * smart servers) the package. From here the power commands and the snapshot commands are run, a
 * disk is exported, a smart server's public IP is reconnected, and the edit and price screens are
 * opened. The details are reloaded on every start.
 */
public class ACCloudServerDetailsActivity extends BaseActivity implements
        ServerDetailsAsyncTask.Listener,
        ServerCommandTask.CommandListener,
        ConfirmActionDialog.ActionConfirmListener,
        MessageDialog.DismissListener,
        ChoiceDialog.ChoiceListener,
        CheckboxConfirmDialog.ConfirmListener,
        View.OnClickListener {

    /**
     * onCreate makes this activity the click listener of each of these buttons; onClick tells them
     * apart by id and updateViews sets their enabled state.
     */
    private static final int[] BUTTON_IDS = {R.id.serverCommandsButton, R.id.serverSnapshotCreateButton,
            R.id.serverSnapshotRestoreButton, R.id.serverSnapshotDeleteButton, R.id.serverExportButton,
            R.id.serverReconnectButton, R.id.serverEditButton, R.id.serverPriceButton};
    /**
     * Index-aligned with the disk types and labels in updateViews: position i pairs HD, HD1, HD2
     * or HD3 with its export type, so reordering one array breaks the pairing.
     */
    private static final AppConstants.ExportDiskType[] EXPORT_TYPES = {AppConstants.ExportDiskType.ExportHD,
            AppConstants.ExportDiskType.ExportHD1, AppConstants.ExportDiskType.ExportHD2, AppConstants.ExportDiskType.ExportHD3};

    private ServerDetailsAsyncTask loadTask;
    private ServerCommandTask commandTask;

    /**
     * Null until the first load succeeds; updateViews disables every button and onClick ignores
     * taps while it is null.
     */
    private ServerDetails server;
    private int serverId;
    private int datacenterId;
    private String serverName;
    /**
     * Passed to the load task as its second parameter and raised to the smart value by
     * onServerDetailsLoaded when needed.
     */
    private int hypervisorType;
    /**
     * True from showLoading to hideLoading; it disables the buttons and makes onClick ignore taps.
     */
    private boolean loading;
    /**
     * Kept from the last failure so onMessageDismissed can still check it after the error dialog
     * closes.
     */
    private int errorCode;
    /** The server's disks as the screen lists them: labels and export types. */
    private final ArrayList<String> diskNames = new ArrayList<String>();
    /**
     * Parallel to diskNames: the same index is the same disk, so a chooser index can be looked up
     * in both.
     */
    private final ArrayList<AppConstants.ExportDiskType> diskExports = new ArrayList<AppConstants.ExportDiskType>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_cloudserver_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The datacenter is switched only on first creation (a push message carries it).
        datacenterId = getIntent().getIntExtra("datacenterId", -1);
        if (savedInstanceState == null) {
            if (datacenterId > -1)
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
        }

        serverId = getIntent().getIntExtra("serverId", 0);
        serverName = getIntent().getStringExtra("serverName");
        // A push message sends no hypervisor type; onServerDetailsLoaded reloads a smart server.
        hypervisorType = getIntent().getIntExtra("hypervisorType", AppConstants.HypervisorType.UnknownType.getValue());
        getSupportActionBar().setTitle(StringUtils.isEmpty(serverName) ? getString(R.string.app_name) : serverName);

        for (int id : BUTTON_IDS)
            findViewById(id).setOnClickListener(this);

        // With server still null this only disables the buttons and returns early.
        updateViews();
    }

    @Override
    public void onAttachFragment(android.support.v4.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        // A reconnect dialog restored with the activity (e.g. after a rotation) reports here again.
        if (fragment instanceof CheckboxConfirmDialog)
            ((CheckboxConfirmDialog) fragment).setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on each start also shows changes made on the edit or price screens after
        // returning.
        loadDetails();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both fields are nulled so the next onStart starts fresh, and hideLoading clears the flag
        // so the buttons are not left disabled.
        if (loadTask != null) {
            loadTask.cancelAndDetach();
            loadTask = null;
        }
        if (commandTask != null) {
            commandTask.cancelRequest();
            commandTask = null;
        }
        hideLoading();
    }

    private void loadDetails() {
        showLoading();
        // A load still running is cancelled first, so the field only ever refers to the newest
        // task.
        if (loadTask != null)
            loadTask.cancelAndDetach();
        loadTask = new ServerDetailsAsyncTask();
        loadTask.setListener(this);
        // The task casts its parameters to Integer[], so a typed array is passed.
        loadTask.execute(new Integer[]{serverId, hypervisorType});
    }

    private void updateViews() {
        boolean loaded = server != null;
        AppConstants.ServerStatus status = loaded ? server.getServerStatus() : null;
        // For example, with status Busy every button but the price one is disabled; the price
        // button needs only loaded details and no load or command in progress.
        boolean ready = loaded && !loading && status != AppConstants.ServerStatus.ServerStatusBusy;

        ViewUtils.setViewEnabled(this, R.id.serverCommandsButton, ready
                && (status == AppConstants.ServerStatus.ServerStatusOn || status == AppConstants.ServerStatus.ServerStatusOff));
        // Create is offered only without a snapshot, while restore and delete need one.
        ViewUtils.setViewEnabled(this, R.id.serverSnapshotCreateButton, ready && !server.hasSnapshot());
        ViewUtils.setViewEnabled(this, R.id.serverSnapshotRestoreButton, ready && server.hasSnapshot());
        ViewUtils.setViewEnabled(this, R.id.serverSnapshotDeleteButton, ready && server.hasSnapshot());
        ViewUtils.setViewEnabled(this, R.id.serverExportButton, ready);
        ViewUtils.setViewEnabled(this, R.id.serverReconnectButton, ready);
        ViewUtils.setViewEnabled(this, R.id.serverEditButton, ready);
        ViewUtils.setViewEnabled(this, R.id.serverPriceButton, loaded && !loading);

        if (!loaded)
            return;

        getSupportActionBar().setTitle(server.getName());
        TextViewUtils.setText(this, server.getName(), R.id.serverNameTextView);
        TextViewUtils.setText(this, ErrorMessages.getStatusLabel(status), R.id.serverStatusTextView);
        TextViewUtils.setTextColor(this, ErrorMessages.getStatusColor(this, status), R.id.serverStatusTextView);
        TextViewUtils.setText(this, server.getTemplateDescription(), R.id.serverTemplateTextView);
        TextViewUtils.setText(this, String.format(getString(R.string.cores), server.getCpuCount()), R.id.serverCpuTextView);
        TextViewUtils.setText(this, String.format(getString(R.string.gbs), server.getRamCount()), R.id.serverRamTextView);

        // One line per disk, main disk first (HD, HD1, HD2, HD3).
        StringBuilder disks = new StringBuilder();
        // updateViews runs on every showLoading and hideLoading, so the disk lists are rebuilt
        // from scratch instead of growing.
        diskNames.clear();
        diskExports.clear();
        AppConstants.ResourceType[] diskTypes = {AppConstants.ResourceType.HD, AppConstants.ResourceType.HD1,
                AppConstants.ResourceType.HD2, AppConstants.ResourceType.HD3};
        int[] diskLabels = {R.string.label_hd_main, R.string.label_hd1, R.string.label_hd2, R.string.label_hd3};
        // Disks missing from getHdCounts are skipped without leaving a gap. For example, with only
        // HD and HD2 present, diskNames holds the main and HD2 labels and diskExports holds
        // ExportHD and ExportHD2, so chooser index 1 exports HD2.
        for (int i = 0; i < diskTypes.length; i++) {
            Integer size = server.getHdCounts().get(diskTypes[i]);
            if (size == null)
                continue;
            if (disks.length() > 0)
                disks.append('\n');
            String label = getString(diskLabels[i]);
            diskNames.add(label);
            diskExports.add(EXPORT_TYPES[i]);
            disks.append(label).append(": ").append(String.format(getString(R.string.gbs), size));
        }
        TextViewUtils.setText(this, disks.length() > 0 ? disks.toString() : getString(R.string.empty_value), R.id.serverDisksTextView);

        // One EthernetView per adapter; a tap lists all the adapter's addresses.
        LinearLayout container = (LinearLayout) findViewById(R.id.serverEthernetContainer);
        // Cleared for the same reason as the disk lists: otherwise each update would append
        // another set of adapter rows.
        container.removeAllViews();
        ArrayList<ServerDetails.EthernetInterface> adapters = server.getEthernetConfiguration();
        for (int i = 0; i < adapters.size(); i++) {
            ServerDetails.EthernetInterface eth = adapters.get(i);
            ArrayList<String> addresses = new ArrayList<String>();
            // Public addresses take precedence over a virtual switch; an adapter with neither gets
            // an empty address list.
            if (eth.hasPublicIps()) {
                for (NetworkAddress address : eth.getAddresses())
                    addresses.add(address.getValue());
            } else if (eth.hasVirtualSwitch()) {
                addresses.add(eth.getVirtualSwitch().getName());
            }
            TextView label = new TextView(this);
            // The label numbers adapters from 1, while setEthId gets the 0-based position.
            label.setText(String.format(getString(R.string.cloud_connectivity_ethx), i + 1));
            container.addView(label);
            EthernetView row = new EthernetView(this);
            row.setEthId(i);
            row.setAddresses(addresses);
            container.addView(row);
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Exactly one of the dates container and the no-snapshot text is visible; a missing date
        // shows the empty value.
        if (server.hasSnapshot()) {
            TextViewUtils.setText(this, formatDate(dateFormat, server.getSnapshotCreationDate()), R.id.serverSnapshotCreationTextView);
            TextViewUtils.setText(this, formatDate(dateFormat, server.getSnapshotExpirationDate()), R.id.serverSnapshotExpirationTextView);
            ViewUtils.setViewVisible(this, R.id.serverSnapshotDatesContainer);
            ViewUtils.hideView(this, R.id.serverNoSnapshotTextView);
        } else {
            ViewUtils.hideView(this, R.id.serverSnapshotDatesContainer);
            ViewUtils.setViewVisible(this, R.id.serverNoSnapshotTextView);
        }

        CloudPackage smartPackage = server.getEasyCloudPackage();
        // The package and the reconnect button appear only for smart servers; on other servers the
        // reconnect button is hidden even though its enabled state is still set from ready.
        if (server.getHypervisorType() == AppConstants.HypervisorType.VMWareSmart) {
            TextViewUtils.setText(this, smartPackage != null ? packageName(smartPackage) : getString(R.string.empty_value), R.id.serverPackageTextView);
            ViewUtils.setViewVisible(this, R.id.serverPackageContainer);
            ViewUtils.setViewVisible(this, R.id.serverReconnectButton);
        } else {
            ViewUtils.hideView(this, R.id.serverPackageContainer);
            ViewUtils.hideView(this, R.id.serverReconnectButton);
        }
    }

    private String formatDate(DateFormat format, Date date) {
        return date == null ? getString(R.string.empty_value) : format.format(date);
    }

    /** The package description in the device language, else English, else any. */
    private String packageName(CloudPackage smartPackage) {
        // For example, with language "it" and texts keyed "it" or "en", getLocalizedText("it") is
        // returned; if neither key exists, or the language code is shorter than two letters, the
        // first stored text is used, and an empty map gives the empty value.
        String language = Locale.getDefault().getLanguage();
        if (language.length() >= 2 && (smartPackage.getLocalizedTexts().containsKey(language.substring(0, 2))
                || smartPackage.getLocalizedTexts().containsKey("en")))
            return smartPackage.getLocalizedText(language);
        if (!smartPackage.getLocalizedTexts().isEmpty())
            return smartPackage.getLocalizedTexts().values().iterator().next().getText();
        return getString(R.string.empty_value);
    }

    /**
     * Reads server.getName(), so it may only run once details are loaded; onClick's guard ensures
     * that for the click paths.
     */
    private ServerOperation newOperation(AppConstants.ServerCommand command) {
        ServerOperation operation = new ServerOperation();
        operation.setId(serverId);
        operation.setResourceName(server.getName());
        if (command != null)
            operation.setCommand(command);
        return operation;
    }

    @Override
    public void onClick(View v) {
        // Repeats the enabled-state rule for taps that arrive before the views are updated.
        if (server == null || loading)
            return;
        int id = v.getId();
        if (id == R.id.serverCommandsButton) {
            // The dialog fills in the chosen command and opens ConfirmActionDialog itself.
            new CommandListDialog(server.getServerStatus(), newOperation(null)).show(getSupportFragmentManager(), "commandListDialog");
        } else if (id == R.id.serverSnapshotCreateButton) {
            new ConfirmActionDialog(newOperation(AppConstants.ServerCommand.ServerSnapshotCreate)).show(getSupportFragmentManager(), "askToExecuteCommandDialog");
        } else if (id == R.id.serverSnapshotRestoreButton) {
            new ConfirmActionDialog(newOperation(AppConstants.ServerCommand.ServerSnapshotRestore)).show(getSupportFragmentManager(), "askToExecuteCommandDialog");
        } else if (id == R.id.serverSnapshotDeleteButton) {
            new ConfirmActionDialog(newOperation(AppConstants.ServerCommand.ServerSnapshotDelete)).show(getSupportFragmentManager(), "askToExecuteCommandDialog");
        } else if (id == R.id.serverExportButton) {
            // With one disk the chooser is skipped and index 0 is used; otherwise the chooser
            // lists a copy of diskNames in the same order, so its index still matches diskExports
            // and later rebuilds do not change the shown list.
            if (diskNames.size() == 1)
                confirmExport(0);
            else
                new ChoiceDialog(getString(R.string.cloud_details_export), new ArrayList<String>(diskNames)).show(getSupportFragmentManager(), "exportDiskDialog");
        } else if (id == R.id.serverReconnectButton) {
            // The listener is set here for the fresh dialog; onAttachFragment sets it again on a
            // restored one.
            CheckboxConfirmDialog dialog = new CheckboxConfirmDialog(true);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "reconnectDialog");
        } else if (id == R.id.serverEditButton) {
            Intent intent = new Intent(this, ACCloudServerEditActivity.class);
            intent.putExtra("server", server);
            intent.putExtra("eActivityState", server.getHypervisorType() == AppConstants.HypervisorType.VMWareSmart
                    ? ACCloudServerEditActivity.ScreenState.ActionListSmart : ACCloudServerEditActivity.ScreenState.ActionList);
            startActivity(intent);
        } else if (id == R.id.serverPriceButton) {
            Intent intent = new Intent(this, ACCloudServerPriceActivity.class);
            intent.putExtra("datacenterId", datacenterId);
            intent.putExtra("serverId", serverId);
            intent.putExtra("resourceName", server.getName());
            intent.putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.CloudServer);
            // An empty list is passed instead of null when the server has no licenses.
            intent.putParcelableArrayListExtra("licenses", server.getLicenses() != null
                    ? server.getLicenses() : new ArrayList<ServerDetails.License>());
            startActivity(intent);
        }
    }

    private void confirmExport(int disk) {
        ServerOperation operation = newOperation(AppConstants.ServerCommand.ServerExportVirtualDisk);
        // The operation's resource name becomes the disk label, replacing the server name set by
        // newOperation.
        operation.setExportHD(diskExports.get(disk));
        operation.setResourceName(diskNames.get(disk));
        new ConfirmActionDialog(operation).show(getSupportFragmentManager(), "askToExecuteCommandDialog");
    }

    /**
     * The selected index refers to the diskNames order at the time the chooser opened.
     */
    @Override
    public void onItemSelected(DialogFragment dialog, int selectedIndex, String selectedItem) {
        // The adapters' address lists are ChoiceDialogs too; only the disk choice leads on.
        if ("exportDiskDialog".equals(dialog.getTag()))
            confirmExport(selectedIndex);
    }

    /**
     * The reconnect dialog's checkbox state becomes the operation's extra-control flag; the
     * command then runs like any other confirmed action.
     */
    @Override
    public void onConfirmed(DialogFragment dialog, boolean extraControlState) {
        ServerOperation operation = newOperation(AppConstants.ServerCommand.Reconnect);
        operation.setUseExtraControl(extraControlState);
        onActionConfirmed(dialog, operation);
    }

    /**
     * Each confirmed action cancels any command still running, so only one ServerCommandTask is
     * kept at a time.
     */
    @Override
    public void onActionConfirmed(DialogFragment dialog, ServerOperation operation) {
        showLoading();
        if (commandTask != null)
            commandTask.cancelRequest();
        commandTask = new ServerCommandTask();
        commandTask.setListener(this);
        commandTask.execute(operation);
    }

    /**
     * For example, when the intent gave the unknown type and the details report a smart server,
     * the type is raised and a second load runs; that load returns the same type and ends the
     * loop. loading stays true in between because hideLoading is not called.
     */
    @Override
    public void onServerDetailsLoaded(ServerDetails serverDetails) {
        loadTask = null;
        // Without the smart type the task skips the package: load again with it.
        if (serverDetails.getHypervisorType() == AppConstants.HypervisorType.VMWareSmart
                && hypervisorType != AppConstants.HypervisorType.VMWareSmart.getValue()) {
            hypervisorType = AppConstants.HypervisorType.VMWareSmart.getValue();
            loadDetails();
            return;
        }
        server = serverDetails;
        hideLoading();
    }

    @Override
    public void onServerDetailsError(int code) {
        // Saved before the dialog is shown so the dismiss handler can see it; any details already
        // shown are left unchanged.
        errorCode = code;
        loadTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public void onSuccess(ServerOperation operation) {
        // The success message is shown and a reload starts right away, so the new status appears
        // once the server reports it.
        commandTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getCommandName(operation.getCommand()), getString(R.string.cloud_command_executing))
                .show(getSupportFragmentManager(), "commandExecutedDialog");
        loadDetails();
    }

    @Override
    public void onError(int code) {
        errorCode = code;
        commandTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "commandErrorDialog");
    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {
        String tag = dialog.getTag();
        // A dialog shown without a tag cannot be an error dialog, so it is ignored.
        if (tag == null)
            return;
        // An error whose code equals AppConstants.getSessionExpiredCode() ends the session.
        if ((tag.equals("errorDialog") || tag.equals("commandErrorDialog")) && errorCode == AppConstants.getSessionExpiredCode())
            ACApplication.logout();
    }

    /**
     * Invalidating the options menu lets it reflect the new loading state, and updateViews
     * re-applies the button rules.
     */
    public void showLoading() {
        loading = true;
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();
        updateViews();
    }

    /**
     * Also called from onStop, so the screen is never left in the loading state when it returns.
     */
    public void hideLoading() {
        loading = false;
        setSupportProgressBarIndeterminateVisibility(false);
        supportInvalidateOptionsMenu();
        updateViews();
    }
}
