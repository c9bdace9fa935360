/*
 * Shows the monitoring checks whose status matches the status passed in the launch intent, in a
 * list sorted by two spinners: one for the sort field and one for the direction. Every onStart
 * runs a MonitoringServicesTask. onServicesReceived keeps the matching checks, gives them to the
 * adapter, applies the current spinner choices and shows either the list or the empty message. A
 * load error shows a dialog tagged "errorDialog", and dismissing that dialog logs out when the
 * code is the session-expired one. Tapping a row opens ACMonitoringCheckEventsActivity with that
 * check, and onStop cancels any load still running.
 */
package it.aruba.cloud.ui.monitoring;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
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
import it.aruba.cloud.model.MonitoringSummary;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.MonitoringServicesTask;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.dialog.MessageDialog;
import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;

public class ACMonitoringActivity extends BaseActivity implements MonitoringServicesTask.MonitoringServicesListener, MessageDialog.DismissListener {

    /**
     * Holds the checks in the order they are shown, so the item click listener must read the
     * tapped check from here and not from the checks field.
     */
    private MonitoringAdapter adapter;

    /**
     * The load that is running, or null when none is; loadChecks and onStop cancel it through this
     * reference so a late result cannot reach the activity.
     */
    private MonitoringServicesTask loadTask;

    /**
     * Status a check must have to be listed, read from the "status" extra or from saved state;
     * onServicesReceived compares it by identity, and a null filter keeps only checks whose status
     * is null.
     */
    private MonitoringSummary.MonitoringCheckStatus statusFilter;

    /**
     * Code of the last load error, kept so onMessageDismissed can decide whether to log out after
     * the dialog closes.
     */
    private int errorCode;

    private ArrayList<MonitoringSummary.MonitoringCheck> checks;

    private AdapterView.OnItemSelectedListener orderFieldListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            sortBy(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Maps the sort-field spinner index to a field in the order the labels are passed in onCreate:
     * 0 date, 1 name, 2 protocol; any other index leaves the sort unchanged.
     */
    private void sortBy(int position) {
        switch (position) {
            case 0:
                adapter.sortBy(MonitoringAdapter.SortField.Date);
                break;
            case 1:
                adapter.sortBy(MonitoringAdapter.SortField.Name);
                break;
            case 2:
                adapter.sortBy(MonitoringAdapter.SortField.Protocol);
                break;
        }
    }

    private AdapterView.OnItemSelectedListener orderTypeListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            setAscending(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Index 0 is the first label passed for this spinner ("sort_asc"), so 0 sorts ascending and 1
     * descending.
     */
    private void setAscending(int position) {
        adapter.setAscending(position == 0);
    }

    /**
     * Shows the progress indicator until a result or error callback hides it; any earlier load is
     * cancelled first so only the newest task reports back.
     */
    private void loadChecks() {

        showProgress();

        if (loadTask != null) {
            loadTask.cancelTask();
        }

        loadTask = new MonitoringServicesTask();
        loadTask.setListener(this);

        loadTask.execute(new Void[0]);

    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {
        // Only the "errorDialog" shown by onMonitoringServicesError can trigger a logout; a dialog whose getTag()
        // is null is ignored.
        if (dialog.getTag() == null) {
            return;
        }

        if (dialog.getTag().equals("errorDialog")) {
            // Logs out only when the last error code equals AppConstants.getSessionExpiredCode().
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }
    }

    @Override
    public void onServicesReceived(MonitoringSummary summary) {

        loadTask = null;
        hideProgress();

        // The filtered list; the item click listener reads the clicked check from the adapter,
        // which holds it in the shown (sorted) order.
        this.checks = new ArrayList<MonitoringSummary.MonitoringCheck>();
        for(MonitoringSummary.MonitoringCheck check : summary.getEntries()) {
            if (check.getStatus() == statusFilter ) {
                this.checks.add(check);
            }
        }

        // The adapter is filled before the sort is applied, so the spinner sort below acts on the
        // new items.
        adapter.replaceItems(this.checks);

        // With no matching check, the list is hidden and the empty message is shown; sorting is
        // skipped because there is nothing to order.
        if(this.checks.size() == 0) {
            ViewUtils.hideView(this, android.R.id.list);
            ViewUtils.setViewVisible(this, android.R.id.empty);
        } else {
            // Applies the spinners' current positions again so a reload keeps the order the user
            // chose, for example index 1 and 0 sorts by name in ascending order.
            sortBy(ViewUtils.getSelectedPosition(this, R.id.orderField));
            setAscending(ViewUtils.getSelectedPosition(this, R.id.orderType));
            ViewUtils.setViewVisible(this, android.R.id.list);
            ViewUtils.hideView(this, android.R.id.empty);
        }

    }

    @Override
    public void onMonitoringServicesError(int error) {

        errorCode = error;

        // Clears the adapter only; the list and empty views keep the visibility they already had.
        adapter.clear();

        loadTask = null;
        hideProgress();

        MessageDialog dialog = new MessageDialog(ErrorMessages.getMessage(error));
        dialog.show(getSupportFragmentManager(),
                "errorDialog");

    }

    public void showProgress() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideProgress() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, since Android accepts window features only before the
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_ac_sorting_listview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The datacenter switch and the intent status are used only on a fresh start; after a
        // recreation the status comes from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {

            // A missing "datacenterId" extra yields -1, and then the session keeps its current
            // datacenter.
            int datacenterId = this.getIntent().getIntExtra("datacenterId", -1);

            if (datacenterId > -1) {
                ServiceEndpoint endpoint = new ServiceEndpoint(datacenterId);
                ACSession.getInstance().setDatacenter(endpoint);
            }

            statusFilter = (MonitoringSummary.MonitoringCheckStatus) getIntent().getSerializableExtra("status");

        } else {

            // Saved by onSaveInstanceState, since the switch below needs it on recreation too.
            statusFilter = (MonitoringSummary.MonitoringCheckStatus) savedInstanceState.getSerializable("status");

        }

        adapter = new MonitoringAdapter(this, new ArrayList<MonitoringSummary.MonitoringCheck>());

        ViewUtils.setSpinnerItems(this, new String[] {
                getString(R.string.monitoring_sort_by_date),
                getString(R.string.monitoring_sort_by_name),
                getString(R.string.monitoring_sort_by_protocol)
        }, R.id.orderField, orderFieldListener, 0);

        ViewUtils.setSpinnerItems(this, new String[] {getString(R.string.sort_asc), getString(R.string.sort_desc)}
                , R.id.orderType, orderTypeListener, 1);

        // Picks the action bar title from the filter: errors and warnings get their own titles,
        // and any other status gets the general monitoring title.
        switch (statusFilter) {
            case MonitoringError:
                getSupportActionBar().setTitle(getString(R.string.monitoring_errors));
                break;
            case MonitoringWarning:
                getSupportActionBar().setTitle(getString(R.string.monitoring_warning));
                break;
            default:
                getSupportActionBar().setTitle(getString(R.string.monitoring_title));
                break;
        }

        ((ListView)findViewById(android.R.id.list)).setAdapter(adapter);

        ((ListView)findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ACMonitoringActivity.this, ACMonitoringCheckEventsActivity.class);
                i.putExtra("check", (Parcelable) adapter.getItem(position));
                startActivity(i);
            }

        });

        ((TextView)findViewById(android.R.id.empty)).setText(getString(R.string.monitoring_empty_message));

        // The list and the empty message both stay hidden until the first load result decides
        // which one to show.
        ViewUtils.hideView(this, android.R.id.list);
        ViewUtils.hideView(this, android.R.id.empty);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("status", statusFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible, so returning from the events screen
        // shows fresh statuses.
        loadChecks();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Cancelling and clearing the reference here keeps a result from reaching a stopped
        // activity; the next onStart begins a new load.
        if (loadTask != null) {
            loadTask.cancelTask();
            loadTask = null;
        }

    }

}
