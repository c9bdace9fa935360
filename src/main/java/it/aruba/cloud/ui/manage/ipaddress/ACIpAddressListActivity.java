/*
 * Lists every IP address returned by IpAddressListTask and lets the user buy a new one or open one
 * in the detail screen. onStart reloads on each start, onIpAddressesLoaded installs a new adapter
 * or the empty view, and a purchase goes from the add action through ConfirmActionDialog to
 * ServerCommandTask. Dismissing the success dialog loads the list again, and dismissing an error
 * dialog logs out on the session-expired code. The loading flag set by showLoading and cleared by
 * hideLoading decides whether the options menu is built.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.IpAddressListTask;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.dialog.ConfirmActionDialog;
import it.aruba.cloud.dialog.MessageDialog;

import java.util.ArrayList;

import org.mivaza.microutils.util.ViewUtils;

/**
 *  Activity containing the IP address list
 */
public class ACIpAddressListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        ServerCommandTask.CommandListener,
        IpAddressListTask.IpAddressListListener,
        ConfirmActionDialog.ActionConfirmListener,
        MessageDialog.DismissListener {

    /**
     * Starting either task cancels the one before, callbacks clear the field, and onStop cancels
     * both.
     */
    private IpAddressListTask loadTask;
    private ServerCommandTask commandTask;

    /**
     * Kept so onItemClick can map a row position to its address; each successful load replaces it.
     */
    private ArrayList<NetworkAddress> ipAddresses;
    private boolean loading;
    /**
     * Last failure from either task, compared with the session-expired code when an error dialog
     * is dismissed.
     */
    private int errorCode;

    private void loadIpAddresses() {
        showLoading();
        if (loadTask != null)
            loadTask.cancelTask();
        loadTask = new IpAddressListTask();
        loadTask.setListener(this);
        loadTask.execute();
    }

    @Override
    public void onMessageDismissed(DialogFragment alertDialog) {
        if (alertDialog.getTag() == null) return;

        // After a successful purchase the list is reloaded so the new address appears.
        if (alertDialog.getTag().equals("commandExecutedDialog")) {
            loadIpAddresses();
        }

        boolean isErrorDialog = alertDialog.getTag().equals("errorDialog") || alertDialog.getTag().equals("commandErrorDialog");
        // An error whose code equals AppConstants.getSessionExpiredCode() ends the session.
        if (isErrorDialog && errorCode == AppConstants.getSessionExpiredCode()) {
            ACApplication.logout();
        }
    }

    @Override
    public void onActionConfirmed(DialogFragment alertDialog, ServerOperation operation) {
        // The rebuilt menu is empty while loading, so the add action cannot be chosen again until
        // the command ends.
        showLoading();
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
        new MessageDialog(getString(R.string.ipaddress_command_executed)).show(getSupportFragmentManager(), "commandExecutedDialog");
    }

    @Override
    public void onIpAddressesLoaded(ArrayList<NetworkAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
        loadTask = null;
        hideLoading();

        // An empty result drops the adapter and shows the empty text; otherwise a new adapter
        // wraps the same list that onItemClick reads.
        if (this.ipAddresses.size() == 0) {
            ListView ipAddressListView = (ListView) findViewById(android.R.id.list);
            ipAddressListView.setAdapter(null);
            ViewUtils.hideView(this, android.R.id.list);
            ViewUtils.setViewVisible(this, android.R.id.empty);
        } else {

            IpAddressAdapter adapter = new IpAddressAdapter(this, this.ipAddresses);
            ListView ipAddressListView = (ListView) findViewById(android.R.id.list);
            ipAddressListView.setAdapter(adapter);
            ViewUtils.setViewVisible(this, android.R.id.list);
            ViewUtils.hideView(this, android.R.id.empty);
        }
    }

    @Override
    public void onError(int reason) {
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

        loading = false;
        // Starts empty so a tap before the first load fails the size check in onItemClick.
        ipAddresses = new ArrayList<>();

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_listview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.ipaddress_activity_title));

        if (savedInstanceState == null) {
            // Only on first creation; the default -1 leaves the session datacenter unchanged.
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);
            if (datacenterId > -1)
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
        }

        ListView ipAddressListView = (ListView) findViewById(android.R.id.list);
        ipAddressListView.setOnItemClickListener(this);

        ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.ipaddress_list_empty));
        // Both views stay hidden until the first load decides which one to show.
        ViewUtils.hideView(this, android.R.id.list);
        ViewUtils.hideView(this, android.R.id.empty);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!loading) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.ac_ipaddress_list_activity, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are checked against the kept list; with 3 addresses, position 3 is ignored.
        if (ipAddresses == null || position < 0) return;
        if (position >= ipAddresses.size()) return;

        NetworkAddress address = ipAddresses.get(position);
        Intent detailIntent = new Intent(this, ACIpAddressDetailActivity.class);
        // Only the parcel is sent, so the detail screen keeps resourceId at -1 and never reloads
        // the address.
        detailIntent.putExtra("ipAddress", address);
        startActivity(detailIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                // The purchase operation carries only its command; no id is set.
                ServerOperation addIpAddress = new ServerOperation();
                addIpAddress.setCommand(AppConstants.ServerCommand.IpAddressPurchase);
                new ConfirmActionDialog(addIpAddress).show(getSupportFragmentManager(), "addIpAddressDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so coming back from the detail screen, for instance after a delete,
        // shows the current list.
        loadIpAddresses();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unfinished tasks are cancelled and dropped; the next onStart loads again.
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
