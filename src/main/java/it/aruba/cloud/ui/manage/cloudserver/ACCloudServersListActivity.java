/*
 * Lists the user's cloud servers. Tapping a row opens ACCloudServerDetailsActivity, and the add
 * action opens ACCloudServerCreateActivity. onStart runs a ServerListAsyncTask; onServersLoaded
 * shows the list or an empty message, and onServerListError shows an error dialog whose dismissal
 * logs out on the session-expired code. showLoading and hideLoading set the loading flag and
 * rebuild the menu, so the add action is hidden while a load runs. onStop cancels and detaches the
 * running task.
 */
package it.aruba.cloud.ui.manage.cloudserver;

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
import it.aruba.cloud.model.Server;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.ServerListAsyncTask;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.manage.cloudserver.manage.create.ACCloudServerCreateActivity;

import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;

public class ACCloudServersListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ServerListAsyncTask.Listener, MessageDialog.DismissListener {

    /**
     * The running load, or null when idle; cleared on result, error and stop.
     */
    private ServerListAsyncTask serversTask;

    /**
     * onItemClick indexes this list, and the adapter is given the same list, so row positions
     * match.
     */
    private ArrayList<Server> servers;

    private int errorCode;

    private ServersAdapter adapter;

    /**
     * Read by onCreateOptionsMenu to decide whether to show the add action.
     */
    private boolean loading;

    private void loadServers() {
        showLoading();
        if (serversTask != null) {
            // Any earlier load is cancelled and detached before a new one starts.
            serversTask.cancelAndDetach();
        }
        serversTask = new ServerListAsyncTask();
        serversTask.setListener(this);
        serversTask.execute(new Void[0]);
    }


    @Override
    public void onMessageDismissed(DialogFragment dialog) {

        if (dialog.getTag() == null)
            return;

        if (dialog.getTag().equals("errorDialog")) {
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }

    }

    @Override
    public void onServersLoaded(ArrayList<Server> cloudServers) {
        servers = cloudServers;
        serversTask = null;
        hideLoading();

        // An empty result detaches the adapter and shows the empty-list message instead of the
        // list.
        if (servers.size() == 0) {
            ListView list = (ListView) findViewById(android.R.id.list);
            list.setAdapter(null);
            ViewUtils.hideView(this, android.R.id.list);
            ViewUtils.setViewVisible(this, android.R.id.empty);
        } else {
            ListView list = (ListView) findViewById(android.R.id.list);
            // A second load reuses the attached adapter, giving it the new list and a refresh.
            adapter = (ServersAdapter) list.getAdapter();
            if (adapter == null) {
                adapter = new ServersAdapter(this, servers);
                list.setAdapter(adapter);
            } else {
                adapter.setServers(servers);
                adapter.notifyDataSetChanged();
            }
            ViewUtils.setViewVisible(this, android.R.id.list);
            ViewUtils.hideView(this, android.R.id.empty);
        }
    }

    @Override
    public void onServerListError(int code) {
        errorCode = code;
        serversTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "errorDialog");
    }

    public void showLoading() {
        loading = true;
        setSupportProgressBarIndeterminateVisibility(true);
        // Rebuilding the menu makes onCreateOptionsMenu run again with the new loading value.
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
        // Starts empty so a tap before the first load finds no row.
        servers = new ArrayList<Server>();

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_listview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(String.format(getString(R.string.tab_account_title), ACSession.getInstance().getUsername()));

        // The datacenter is only switched on first creation, and only when the extra is 0 or more.
        if (savedInstanceState == null) {
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);
            if (datacenterId > -1) {
                ServiceEndpoint endpoint = new ServiceEndpoint(datacenterId);
                ACSession.getInstance().setDatacenter(endpoint);
            }
        }

        ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);
        ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.cloudservers_empty_message));
        // Both views stay hidden until the first result or error arrives.
        ViewUtils.hideView(this, android.R.id.list);
        ViewUtils.hideView(this, android.R.id.empty);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While loading, the add menu is not inflated and the base class handles the menu.
        if (!loading) {
            getMenuInflater().inflate(R.menu.ac_cloudserver_list_activity, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the current list are ignored.
        if (servers != null && position >= 0 && position < servers.size()) {
            Server server = servers.get(position);
            Intent intent = new Intent(this, ACCloudServerDetailsActivity.class);
            intent.putExtra("serverId", server.getId());
            intent.putExtra("serverName", server.getName());
            intent.putExtra("hypervisorType", server.getHypervisorType());
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add:
                Intent intent = new Intent(this, ACCloudServerCreateActivity.class);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only for the add action, which counts as handled.
        return true;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded every time the activity becomes visible.
        loadServers();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serversTask != null) {
            serversTask.cancelAndDetach();
            serversTask = null;
        }
    }

}
