/*
 * Shows one IP address with its netmask, gateway and attached cloud server, and offers deletion
 * when no server is attached. The address comes as a parcel or as a resource id; with an id,
 * onStart runs IpAddressListTask and onIpAddressesLoaded picks the matching entry from the full
 * list. Deletion goes through ConfirmActionDialog to ServerCommandTask, and each result opens a
 * MessageDialog whose tag tells onMessageDismissed to finish, re-enable the button or log out.
 * showLoading and hideLoading bracket every task and rebuild the options menu, and onStop cancels
 * any task still running.
 */
package it.aruba.cloud.ui.manage.ipaddress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.Server;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.IpAddressListTask;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.dialog.ConfirmActionDialog;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;

import java.util.ArrayList;

import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

/**
 * Activity containing the IP address details screen.
 * The IP address is either passed to the activity as a parcel,
 * or loaded by its resource id; a datacenter id may be passed too.
 */
public class ACIpAddressDetailActivity extends BaseActivity implements
            ServerCommandTask.CommandListener,
            IpAddressListTask.IpAddressListListener,
            ConfirmActionDialog.ActionConfirmListener,
            MessageDialog.DismissListener {

    /**
     * At most one task of each kind is kept: starting one cancels the previous, its callbacks
     * clear the field, and onStop cancels and clears both.
     */
    private IpAddressListTask loadTask;
    private ServerCommandTask commandTask;

    /**
     * Null until a parcel supplies it or a load finds resourceId; every load resets it before
     * searching.
     */
    NetworkAddress ipAddress;
    /**
     * -1 means no id was given, so onStart never reloads and the screen shows only what the parcel
     * held.
     */
    int resourceId;
    /**
     * Read by onCreateOptionsMenu, which builds no menu while a task runs.
     */
    private boolean loading;
    /**
     * Holds the last failure from either task, so the session check on dismissal covers load and
     * command errors alike.
     */
    private int errorCode;

    /**
     * Does nothing when ipAddress is null, so a reload that finds no match leaves the views as
     * they were. With a server attached the delete button is hidden and the instruction text
     * shown; without one the reverse.
     */
    private void updateViews() {
        if (ipAddress != null) {
            getSupportActionBar().setTitle(ipAddress.getValue());
            TextViewUtils.setText(this, ipAddress.getSubnetMask(), R.id.ipAddressNetmaskTextView);
            TextViewUtils.setText(this, ipAddress.getGateway(), R.id.ipAddressGatewayTextView);
            Server cloudServer = ipAddress.getCloudServer();
            if (cloudServer != null) {
                TextViewUtils.setText(this, cloudServer.getName(), R.id.ipAddressNameTextView);
                TextViewUtils.setText(this, ErrorMessages.getStatusLabel(cloudServer.getStatus()), R.id.ipAddressStatusTextView);
                TextViewUtils.setTextColor(this, ErrorMessages.getStatusColor(this, cloudServer.getStatus()), R.id.ipAddressStatusTextView);
                ViewUtils.hideView(this, R.id.deleteButtonContainer);
                ViewUtils.setViewVisible(this, R.id.ipAddressDeleteInstructionTextView);
            } else {
                ViewUtils.setViewVisible(this, R.id.deleteButtonContainer);
                ViewUtils.hideView(this, R.id.ipAddressDeleteInstructionTextView);
            }
        }
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A reload that no longer finds the address leaves this button shown.
            if (ipAddress == null)
                return;
            // Only the id and the IpAddressRemove command are set before the confirmation dialog
            // is shown.
            ServerOperation ipAddressOperation = new ServerOperation();
            ipAddressOperation.setId(ipAddress.getId());
            ipAddressOperation.setCommand(AppConstants.ServerCommand.IpAddressRemove);
            new ConfirmActionDialog(ipAddressOperation).show(getSupportFragmentManager(), "deleteIpAddressDialog");
        }
    };

    private void loadIpAddress() {
        // The task takes no id and fetches the whole list; matching on resourceId happens in
        // onIpAddressesLoaded.
        showLoading();
        if (loadTask != null)
            loadTask.cancelTask();
        loadTask = new IpAddressListTask();
        loadTask.setListener(this);
        loadTask.execute();
    }

    @Override
    public void onMessageDismissed(DialogFragment alertDialog) {
        // Untagged dialogs are ignored. The success dialog closes the screen; dismissing any other
        // tagged dialog, errors included, re-enables the delete button disabled in
        // onActionConfirmed.
        if (alertDialog.getTag() == null)
            return;

        if (alertDialog.getTag().equals("commandExecutedDialog"))
            finish();
        else
            ViewUtils.enableView(this, R.id.deleteButton);

        boolean isErrorDialog = alertDialog.getTag().equals("errorDialog") || alertDialog.getTag().equals("commandErrorDialog");
        // An error whose code equals AppConstants.getSessionExpiredCode() ends the session.
        if (isErrorDialog && errorCode == AppConstants.getSessionExpiredCode()) {
            ACApplication.logout();
        }
    }

    @Override
    public void onActionConfirmed(DialogFragment alertDialog, ServerOperation operation) {
        showLoading();
        // Disabling the button stops a second delete from being confirmed while this one runs; it
        // comes back only when a non-success dialog is dismissed.
        ViewUtils.disableView(this, R.id.deleteButton);
        if (commandTask != null)
            commandTask.cancelRequest();
        commandTask = new ServerCommandTask();
        commandTask.setListener(this);
        commandTask.execute(operation);
    }

    @Override
    public void onSuccess(ServerOperation operation) {
        commandTask = null;
        hideLoading();
        // This tag makes onMessageDismissed finish the activity.
        new MessageDialog(getString(R.string.ipaddress_command_executed)).show(getSupportFragmentManager(), "commandExecutedDialog");
    }

    @Override
    public void onIpAddressesLoaded(ArrayList<NetworkAddress> ipAddresses) {
        loadTask = null;
        hideLoading();
        // Reset first, so a list without resourceId leaves ipAddress null; the loop keeps the
        // first entry whose id matches.
        ipAddress = null;

        for (NetworkAddress ip : ipAddresses) {
            if (ip.getId() == resourceId) {
                ipAddress = ip;
                break;
            }
        };
        updateViews();
    }

    @Override
    public void onError(int reason) {
        // The commandErrorDialog tag makes its dismissal re-enable delete and test errorCode for
        // an expired session.
        errorCode = reason;
        commandTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(reason)).show(getSupportFragmentManager(), "commandErrorDialog");
    }

    @Override
    public void onIpAddressesLoadFailed(int reason) {
        errorCode = reason;
        loadTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(reason)).show(getSupportFragmentManager(), "errorDialog");
    }

    public void showLoading() {
        loading = true;
        // supportInvalidateOptionsMenu makes onCreateOptionsMenu run again with the new loading
        // value, hiding the menu while busy.
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();
    }

    public void hideLoading() {
        loading = false;
        setSupportProgressBarIndeterminateVisibility(false);
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ipAddress = null;
        resourceId = -1;
        loading = false;

        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_ac_ipaddress_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.ipaddress_activity_title));

        if (savedInstanceState == null) {
            // Only on first creation; the default -1 leaves the session datacenter unchanged.
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);
            if (datacenterId > -1)
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));

            ipAddress = getIntent().getParcelableExtra("ipAddress");
            resourceId = getIntent().getIntExtra("resourceId", -1);
        } else {
            // On recreation the address and the id saved in onSaveInstanceState are read back, so
            // an address given by id is reloaded by onStart.
            ipAddress = savedInstanceState.getParcelable("ipAddress");
            resourceId = savedInstanceState.getInt("resourceId", -1);
        }
        findViewById(R.id.deleteButton).setOnClickListener(deleteClickListener);

        // Fills the views from a parcelled address at once; an address given only by id stays
        // blank until the load in onStart finishes.
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ipAddress", ipAddress);
        outState.putInt("resourceId", resourceId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While loading no menu is inflated, so the price action is unavailable until hideLoading
        // rebuilds the menu.
        if (!loading) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.ac_ipaddress_detail_activity, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_cloud_price:
                // No address was found for the id: there is nothing to price.
                if (ipAddress == null)
                    return true;
                Intent cloudPriceIntent = new Intent(this, ACCloudServerPriceActivity.class);
                // The price screen receives the address text as resource name and the IpAddress
                // resource type.
                cloudPriceIntent.putExtra("resourceName", ipAddress.getValue());
                cloudPriceIntent.putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.IpAddress);
                startActivity(cloudPriceIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen refreshes an address given by id.
        if (resourceId != -1) {
            loadIpAddress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unfinished tasks are cancelled and dropped; the next onStart loads again if resourceId
        // is set.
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
