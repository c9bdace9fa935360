/*
 * Shows a single virtual switch with its name as the title, the servers connected to it, and
 * buttons to rename or delete it. The switch comes from the launching intent or saved state; when
 * a resourceId is set, the whole list is fetched again on every start and the entry with that id
 * replaces it. Rename and delete go through dialogs, then build a ServerOperation that one
 * ServerCommandTask runs at a time. Outcomes appear in MessageDialogs whose tags decide what
 * dismissal does: close the screen, re-enable the buttons, or log out on an expired session. The
 * busy flag, set by showLoading and hideLoading, hides the options menu while a task runs.
 */
package it.aruba.cloud.ui.manage.virtualswitch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.model.Server;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.tasks.VirtualSwitchListAsyncTask;
import it.aruba.cloud.dialog.ConfirmActionDialog;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.dialog.VirtualSwitchNameDialog;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;

import java.util.ArrayList;

import org.mivaza.microutils.util.ViewUtils;

public class ACVirtualSwitchDetailActivity extends BaseActivity implements ServerCommandTask.CommandListener, VirtualSwitchListAsyncTask.Callback, ConfirmActionDialog.ActionConfirmListener, MessageDialog.DismissListener, VirtualSwitchNameDialog.NameListener {
    VirtualSwitch virtualSwitch;
    /**
     * Id used to find the switch in a reloaded list. A value of -1 means no id was given, and
     * onStart then skips the reload.
     */
    int resourceId;

    private VirtualSwitchListAsyncTask loadTask;
    private ServerCommandTask commandTask;

    private boolean busy;
    /**
     * Code from the most recent failure of either task, read when an error dialog is dismissed.
     */
    private int errorCode;

    private View.OnClickListener renameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The edit button is visible only when updateViews found a switch, so virtualSwitch is
            // set when this runs.
            VirtualSwitchNameDialog dialog = new VirtualSwitchNameDialog(VirtualSwitchNameDialog.NameDialogMode.Rename, virtualSwitch.getName());
            dialog.show(getSupportFragmentManager(), "renameVirtualSwitchDialog");
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // No request is sent yet: the operation is passed to the confirm dialog and runs only
            // from onActionConfirmed.
            final ServerOperation serverOperation = new ServerOperation();

            serverOperation.setResourceId(virtualSwitch.getResourceId());
            serverOperation.setCommand(AppConstants.ServerCommand.VirtualSwitchRemove);

            ConfirmActionDialog dialog = new ConfirmActionDialog(serverOperation);
            dialog.show(getSupportFragmentManager(), "deleteVirtualSwitchDialog");
        }
    };

    /**
     * Picks one of three layouts. A switch with servers shows the list and the delete hint and
     * hides delete. A switch with no servers shows the delete button and the empty view. No switch
     * hides all buttons and shows the empty view.
     */
    private void updateViews() {
        if (virtualSwitch != null) {
            getSupportActionBar().setTitle(virtualSwitch.getName());

            ArrayList<Server> servers = virtualSwitch.getCloudServers();

            if (servers != null && servers.size() > 0) {
                ConnectedServerAdapter adapter = new ConnectedServerAdapter(this, servers);
                ListView listView = (ListView) findViewById(android.R.id.list);
                listView.setAdapter(adapter);

                ViewUtils.setViewVisible(this, R.id.virtualSwitchDeleteInstructionTextView);
                ViewUtils.setViewVisible(this, R.id.virtualSwitchEditButton);
                ViewUtils.hideView(this, R.id.virtualSwitchDeleteButton);
                ViewUtils.setViewVisible(this, R.id.virtualSwitchConnectedServerHeader);
                ViewUtils.setViewVisible(this, android.R.id.list);
                ViewUtils.hideView(this, android.R.id.empty);

                // The return skips the shared tail below, which would hide the list just filled.
                return;
            } else {
                ListView listView = (ListView) findViewById(android.R.id.list);
                listView.setAdapter(null);

                ViewUtils.hideView(this, R.id.virtualSwitchDeleteInstructionTextView);
                ViewUtils.setViewVisible(this, R.id.virtualSwitchEditButton);
                ViewUtils.setViewVisible(this, R.id.virtualSwitchDeleteButton);
            }
        } else {
            ListView listView = (ListView) findViewById(android.R.id.list);
            listView.setAdapter(null);

            ViewUtils.hideView(this, R.id.virtualSwitchDeleteInstructionTextView);
            ViewUtils.hideView(this, R.id.virtualSwitchEditButton);
            ViewUtils.hideView(this, R.id.virtualSwitchDeleteButton);
        }

        ViewUtils.hideView(this, R.id.virtualSwitchConnectedServerHeader);
        ViewUtils.hideView(this, android.R.id.list);
        ViewUtils.setViewVisible(this, android.R.id.empty);
    }

    /**
     * A load already running is cancelled first, so only the newest task can deliver a result.
     */
    private void loadVirtualSwitch() {
        showLoading();

        if (loadTask != null) {
            loadTask.cancelTask();
        }

        loadTask = new VirtualSwitchListAsyncTask();
        loadTask.setListener(this);
        loadTask.execute();
    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {
        // If dialog.getTag() is null nothing below runs, so buttons disabled by a pending command stay
        // disabled.
        if (dialog.getTag() == null) return;

        // After a successful rename or delete the screen closes instead of showing stale data.
        if (dialog.getTag().equals("commandExecutedDialog")) {
            finish();
        } else {
            ViewUtils.enableView(this, R.id.virtualSwitchEditButton);
            ViewUtils.enableView(this, R.id.virtualSwitchDeleteButton);
        }

        if (dialog.getTag().equals("errorDialog") || dialog.getTag().equals("commandErrorDialog")) {
            // Logout happens only when the last stored error code equals
            // AppConstants.getSessionExpiredCode().
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }
    }

    @Override
    public void onActionConfirmed(DialogFragment dialog, ServerOperation serverOperation) {
        // The command runs the operation built by the delete listener, which carries the resource
        // id and the remove command.
        showLoading();

        // Edit and delete stay disabled until a dialog is dismissed in onMessageDismissed, so a
        // second command cannot be queued meanwhile.
        ViewUtils.disableView(this, R.id.virtualSwitchEditButton);
        ViewUtils.disableView(this, R.id.virtualSwitchDeleteButton);

        if (commandTask != null) {
            commandTask.cancelRequest();
        }

        commandTask = new ServerCommandTask();
        commandTask.setListener(this);
        commandTask.execute(serverOperation);
    }

    @Override
    public void onNameConfirmed(DialogFragment dialog, String name) {
        // A reload while the dialog was open may no longer have found the switch.
        if (virtualSwitch == null) {
            return;
        }

        showLoading();

        ViewUtils.disableView(this, R.id.virtualSwitchEditButton);
        ViewUtils.disableView(this, R.id.virtualSwitchDeleteButton);

        // The rename request carries the switch id and the new name.
        ServerOperation operation = new ServerOperation();
        operation.setResourceId(virtualSwitch.getResourceId());
        operation.setResourceName(name);
        operation.setCommand(AppConstants.ServerCommand.VirtualSwitchRename);

        if (commandTask != null) {
            commandTask.cancelRequest();
        }

        commandTask = new ServerCommandTask();
        commandTask.setListener(this);
        commandTask.execute(operation);
    }

    // CommandListener interface

    @Override
    public void onSuccess(ServerOperation operation) {
        commandTask = null;

        hideLoading();

        // Dismissing this dialog calls finish() in onMessageDismissed.
        new MessageDialog(getString(R.string.virtualswitch_command_executed)).show(getSupportFragmentManager(), "commandExecutedDialog");
    }

    // VirtualSwitchListAsyncTask

    @Override
    public void onVirtualSwitchesLoaded(ArrayList<VirtualSwitch> virtualSwitches) {
        loadTask = null;

        hideLoading();

        // Cleared before searching, so an id missing from the new list leaves the switch null. For
        // example, with resourceId 42 and loaded ids 7 and 42, the loop stops at the second entry;
        // with ids 7 and 9 the switch stays null.
        virtualSwitch = null;

        for (VirtualSwitch crs : virtualSwitches) {
            if (crs.getResourceId() == resourceId) {
                virtualSwitch = crs;
                break;
            }
        }

        updateViews();
    }

    // A loading operation has started
    public void showLoading() {
        busy = true;

        // Invalidating the menu makes onCreateOptionsMenu run again and see the new busy value.
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();
    }

    // Loading operation has stopped
    public void hideLoading() {
        busy = false;

        setSupportProgressBarIndeterminateVisibility(false);
        supportInvalidateOptionsMenu();
    }

    // CommandListener interface

    @Override
    public void onError(int code) {
        errorCode = code;

        commandTask = null;

        hideLoading();

        // Uses its own tag so dismissal re-enables the edit and delete buttons disabled before the
        // command.
        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "commandErrorDialog");
    }

    // VirtualSwitchListAsyncTask

    @Override
    public void onLoadError(int code) {
        errorCode = code;

        loadTask = null;

        hideLoading();

        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        virtualSwitch = null;
        resourceId = -1;

        busy = false;

        // Window features must be requested before setContentView, so this order is required.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_virtualswitch_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.virtualswitch_activity_title));

        // Intent extras are read only on first creation. After a restore the switch and resourceId
        // come from the saved state, so a switch given by id is reloaded by onStart.
        if (savedInstanceState == null) {
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);

            if (datacenterId > -1) {
                // Switching the session datacenter affects every later request that goes through
                // ACSession.
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
            }

            virtualSwitch = getIntent().getParcelableExtra("virtualSwitch");
            // The list activity passes only the parcel, so resourceId stays -1 and no reload
            // happens on start in that case.
            resourceId = getIntent().getIntExtra("resourceId", -1);
        } else {
            virtualSwitch = savedInstanceState.getParcelable("virtualSwitch");
            resourceId = savedInstanceState.getInt("resourceId", -1);
        }

        findViewById(R.id.virtualSwitchEditButton).setOnClickListener(renameClickListener);
        findViewById(R.id.virtualSwitchDeleteButton).setOnClickListener(deleteClickListener);

        // Draws the intent or saved switch at once; a later reload from onStart can replace it.
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("virtualSwitch", virtualSwitch);
        outState.putInt("resourceId", resourceId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While busy the menu stays empty, which hides the price action until hideLoading rebuilds
        // it.
        if (!busy) {
            getMenuInflater().inflate(R.menu.ac_virtualswitch_detail_activity, menu);

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_cloud_price) {
            return super.onOptionsItemSelected(item);
        }

        // No switch was found for the id: there is nothing to price.
        if (virtualSwitch == null) {
            return true;
        }

        Intent intent = new Intent(this, ACCloudServerPriceActivity.class);
        intent.putExtra("resourceName", virtualSwitch.getName());
        intent.putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.VirtualSwitch);
        startActivity(intent);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on each start so server changes made elsewhere show up when returning to this
        // screen.
        if (resourceId != -1) {
            loadVirtualSwitch();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both tasks are cancelled and their references cleared, so the next start or action
        // begins fresh ones.
        if (loadTask != null) {
            loadTask.cancelTask();
            loadTask = null;
        }

        if (commandTask != null) {
            commandTask.cancelRequest();
            commandTask = null;
        }
    }
}
