/*
 * Lists every virtual switch in the current datacenter and allows adding new ones. Each start
 * reloads the list through VirtualSwitchListAsyncTask and shows either the list or its empty view.
 * The add action opens a name dialog whose name becomes a purchase command run by
 * ServerCommandTask. Dismissing the success message reloads the list. Dismissing an error message
 * logs out when the stored code is the session-expired code. Tapping a row opens
 * ACVirtualSwitchDetailActivity with the chosen switch as a parcel. The busy flag, set by
 * showLoading and hideLoading, keeps the menu empty while a task runs.
 */
package it.aruba.cloud.ui.manage.virtualswitch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.tasks.VirtualSwitchListAsyncTask;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.dialog.VirtualSwitchNameDialog;

import java.util.ArrayList;

import org.mivaza.microutils.util.ViewUtils;

public class ACVirtualSwitchListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ServerCommandTask.CommandListener, VirtualSwitchListAsyncTask.Callback, MessageDialog.DismissListener, VirtualSwitchNameDialog.NameListener {
    private VirtualSwitchListAsyncTask loadTask;
    private ServerCommandTask commandTask;
    /**
     * Holds the last loaded list, replaced as a whole on each successful load.
     */
    private ArrayList<VirtualSwitch> virtualSwitches;
    private boolean busy;
    /**
     * Code from the most recent failure of either task, checked when an error dialog is dismissed.
     */
    private int errorCode;

    /**
     * A load still in flight is cancelled first, so only the newest task's result fills the list.
     */
    private void reloadVirtualSwitches() {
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
        if (dialog.getTag() == null) return;

        if (dialog.getTag().equals("commandExecutedDialog")) {
            // Reloading after success makes the newly purchased switch appear.
            reloadVirtualSwitches();
        }

        // Logout happens only when the stored error code equals AppConstants.getSessionExpiredCode(), and
        // only for the two error dialogs.
        if (dialog.getTag().equals("errorDialog") || dialog.getTag().equals("commandErrorDialog")) {
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }
    }

    @Override
    public void onNameConfirmed(DialogFragment dialog, String name) {
        // Unlike the detail screen, no buttons are disabled here; the empty menu while busy blocks
        // a second add.
        showLoading();

        ServerOperation operation = new ServerOperation();
        // A purchase needs only a name; no resource id is set because the switch does not exist
        // yet.
        operation.setCommand(AppConstants.ServerCommand.VirtualSwitchPurchase);
        operation.setResourceName(name);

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

        new MessageDialog(getString(R.string.virtualswitch_command_executed)).show(getSupportFragmentManager(), "commandExecutedDialog");
    }

    // VirtualSwitchListAsyncTask

    @Override
    public void onVirtualSwitchesLoaded(ArrayList<VirtualSwitch> virtualSwitches) {
        this.virtualSwitches = virtualSwitches;
        loadTask = null;

        hideLoading();

        // An empty result clears the adapter and shows the empty text set in onCreate instead of
        // the list.
        if (this.virtualSwitches.size() == 0) {
            ListView listView = (ListView) findViewById(android.R.id.list);
            listView.setAdapter(null);

            ViewUtils.hideView(this, android.R.id.list);
            ViewUtils.setViewVisible(this, android.R.id.empty);

            return;
        }

        VirtualSwitchAdapter adapter = new VirtualSwitchAdapter(this, this.virtualSwitches);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        ViewUtils.setViewVisible(this, android.R.id.list);
        ViewUtils.hideView(this, android.R.id.empty);
    }

    // A loading operation has started
    public void showLoading() {
        busy = true;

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

        busy = false;

        // Starts non-null and empty until the first load replaces it.
        virtualSwitches = new ArrayList<VirtualSwitch>();

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_listview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.virtualswitch_activity_title));

        if (savedInstanceState == null) {
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);

            if (datacenterId > -1) {
                // Sets the session datacenter only on first creation; a recreated activity keeps
                // the session as it is.
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
            }
        }

        ListView listView = (ListView) findViewById(android.R.id.list);

        listView.setOnItemClickListener(this);

        TextView emptyTextView = (TextView) findViewById(android.R.id.empty);
        emptyTextView.setText(getString(R.string.virtualswitch_list_empty));

        // Both views start hidden, so neither shows before the first load completes.
        ViewUtils.hideView(this, android.R.id.list);
        ViewUtils.hideView(this, android.R.id.empty);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!busy) {
            getMenuInflater().inflate(R.menu.ac_virtualswitch_list_activity, menu);

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Rows come from VirtualSwitchAdapter, so the cast holds. Only the parcel is sent, with no
        // resourceId, so the detail screen shows this copy without reloading it.
        VirtualSwitch virtualSwitch = (VirtualSwitch) l.getItemAtPosition(position);

        Intent intent = new Intent(this, ACVirtualSwitchDetailActivity.class);
        intent.putExtra("virtualSwitch", virtualSwitch);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }

        // Dialog is in add mode with no initial name; the result arrives in onNameConfirmed.
        VirtualSwitchNameDialog dialog = new VirtualSwitchNameDialog(VirtualSwitchNameDialog.NameDialogMode.Add, null);
        dialog.show(getSupportFragmentManager(), "addVirtualSwitchDialog");

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning from the detail screen after a rename or delete shows
        // current data.
        reloadVirtualSwitches();
    }

    @Override
    public void onStop() {
        super.onStop();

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
