/*
 * Shows jobs in a sortable list that reloads itself on a timer while the activity is started.
 * onStart schedules a repeating refresh and loads at once. Each load asks any running
 * ActiveJobsListTask to cancel and starts a new one. Its callback either fills JobsAdapter and
 * re-applies the choices in the two spinners, or empties the list and shows a tagged error dialog
 * whose dismissal logs the user out on the session-expired code. The loading flag, switched around
 * each request, decides whether the options menu is inflated, and tapping a row opens a details
 * dialog.
 */
package it.aruba.cloud.ui.operation.jobs;

import android.os.Bundle;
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
import it.aruba.cloud.model.Operation;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.ActiveJobsListTask;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.dialog.JobDetailsDialog;
import it.aruba.cloud.dialog.MessageDialog;

import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity showing the jobs.
 */
public class ACJobsListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ActiveJobsListTask.JobsCallback, MessageDialog.DismissListener {

    /**
     * The timer.
     */
    private Timer refreshTimer;

    /**
     * The task.
     */
    private ActiveJobsListTask jobsTask;

    /**
     * Whether the list is loading.
     */
    private boolean loading;

    /**
     * The error code.
     */
    private int errorCode;

    /**
     * The adapter.
     */
    private JobsAdapter adapter;

    /**
     * The jobs.
     */
    private ArrayList<Operation> jobs;

    /**
     * Listener to notify when the sort field spinner changes.
     */
    private AdapterView.OnItemSelectedListener sortFieldListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            applySortField(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Listener to notify when the sort order spinner changes.
     */
    private AdapterView.OnItemSelectedListener sortOrderListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            applySortOrder(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Applies the sort field.
     */
    private void applySortField(int position) {
        // Positions follow the order of the strings given to the orderField spinner in onCreate: 0
        // is progress, 1 is operation name, 2 is date. Any other position leaves the adapter as it
        // is.
        switch (position) {
            case 0:
                adapter.sortBy(JobsAdapter.SortField.Progress);
                break;

            case 1:
                adapter.sortBy(JobsAdapter.SortField.OperationName);
                break;

            case 2:
                adapter.sortBy(JobsAdapter.SortField.Date);
                break;
        }
    }

    /**
     * Applies the sort order.
     */
    private void applySortOrder(int position) {
        // Position 0 is the ascending entry and any other position means descending. setAscending
        // sorts again only when the direction actually changes.
        adapter.setAscending(position == 0);
    }

    /**
     * Loads the jobs list.
     */
    private void loadJobs() {
        // loadJobs runs on the UI thread, both from onStart and through the timer's runOnUiThread,
        // because it updates the progress indicator and the menu.
        showLoading();

        // jobsTask tracks only the latest request, so the earlier one is asked to cancel before
        // its reference is overwritten.
        if (jobsTask != null) {
            jobsTask.cancelRequest();
        }

        jobsTask = new ActiveJobsListTask();
        jobsTask.setListener(this);
        jobsTask.execute(new Void[0]);
    }

    /* ************************************************************************ */
    /* DismissListener */
    /* ************************************************************************ */

    @Override
    public void onMessageDismissed(android.support.v4.app.DialogFragment dialog) {
        // A dialog shown without a tag is ignored, since the tag is the only way to tell the error
        // dialog apart.
        if (dialog.getTag() == null) {
            return;
        }

        // Logout happens only after the dialog named "errorDialog" by onError is dismissed, and
        // only when the stored error code equals AppConstants.getSessionExpiredCode().
        if (dialog.getTag().equals("errorDialog")) {
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }
    }

    /* ************************************************************************ */
    /* JobsCallback */
    /* ************************************************************************ */

    @Override
    public void onJobsLoaded(ArrayList<Operation> jobs) {
        // setJobs copies the received entries into the adapter in arrival order, so any earlier
        // sort is lost until it is applied again below.
        this.jobs = jobs;

        adapter.setJobs(this.jobs);

        // Clearing the reference records that no request is in flight, so a later loadJobs or
        // onStop has nothing to cancel.
        jobsTask = null;

        hideLoading();

        // Both views start hidden in onCreate, and each result decides which of the two becomes
        // visible.
        if (this.jobs.size() == 0) {
            ViewUtils.hideView(this, android.R.id.list);
            ViewUtils.setViewVisible(this, android.R.id.empty);
        }
        else {
            // The field is sorted first with the stored direction, and applySortOrder sorts again
            // only if the spinner's direction differs. For example, with descending already stored
            // and the spinner on descending, the two calls sort once in total.
            applySortField(ViewUtils.getSelectedPosition(this, R.id.orderField));
            applySortOrder(ViewUtils.getSelectedPosition(this, R.id.orderType));
            ViewUtils.setViewVisible(this, android.R.id.list);
            ViewUtils.hideView(this, android.R.id.empty);
        }
    }

    public void showLoading() {
        loading = true;

        // Invalidating the menu makes the system call onCreateOptionsMenu again, which reads the
        // loading flag set just above.
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();
    }

    public void hideLoading() {
        loading = false;

        setSupportProgressBarIndeterminateVisibility(false);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onError(int errorCode) {
        // The code is kept so that onMessageDismissed can decide on logout after the user closes
        // the dialog.
        this.errorCode = errorCode;

        // Rows are emptied, but the list and empty views keep whatever visibility they had before
        // the error.
        this.jobs = new ArrayList<Operation>();
        adapter.clear();

        jobsTask = null;

        hideLoading();

        // The "errorDialog" tag is what onMessageDismissed checks for.
        new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
    }

    /* ************************************************************************ */
    /* Life cycle */
    /* ************************************************************************ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these two calls cannot swap
        // places.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_sorting_listview);

        loading = false;

        // creiamo la lista
        jobs = new ArrayList<Operation>();
        adapter = new JobsAdapter(this, jobs);

        // If the Activity is created for the first time < get the selected single datacenter.
        if (savedInstanceState == null) {

            // -1 is returned when the extra is absent. Only a non-negative id replaces the
            // session's datacenter, and only on first creation, not when the activity is rebuilt
            // from saved state.
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);

            if (datacenterId > -1) {
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
            }
        }

        // The order of these entries fixes the positions that applySortField expects.
        ViewUtils.setSpinnerItems(this, new String[] {
        getString(R.string.jobs_sort_by_progress),
        getString(R.string.jobs_sort_by_operationame),
        getString(R.string.jobs_sort_by_date)
        }, R.id.orderField, sortFieldListener, 2);

        // Entry 0 is ascending, which applySortOrder relies on.
        ViewUtils.setSpinnerItems(this, new String[] {
        getString(R.string.sort_asc),
        getString(R.string.sort_desc)
        }, R.id.orderType, sortOrderListener, 1);

        // Action Bar

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(String.format(getString(R.string.tab_account_title), ACSession.getInstance().getUsername()));

        // ListView

        ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);

        // Empty View
        ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.jobs_empty_message));

        // Both views stay hidden until the first load result picks one of them.
        ViewUtils.hideView(this, android.R.id.list);
        ViewUtils.hideView(this, android.R.id.empty);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated only while no load is running. showLoading and hideLoading
        // invalidate the menu so this check runs again.
        if (!loading) {
            // Inflate the menu; this adds items to the
            // action bar if it is present.
            getMenuInflater().inflate(R.menu.ac_jobs_list_activity, menu);
            return true;
        }
        else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter, so the position refers to the current sorted order.
        Operation job = (Operation) parent.getItemAtPosition(position);
        new JobDetailsDialog(job).show(getSupportFragmentManager(), "jobDetailDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A timer left over from an earlier start is cancelled so that only one refresh schedule
        // runs.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // The first delay and the period are both AppConstants.jobsRefreshPeriodMs. The direct load
        // below covers the start.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer's own background thread, and loadJobs
                // touches views and the menu, so the call is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadJobs();
                    }
                });
            }
        }, AppConstants.jobsRefreshPeriodMs, AppConstants.jobsRefreshPeriodMs);

        loadJobs();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping cancels the pending request and the timer, and onStart creates both again.
        if (jobsTask != null) {
            jobsTask.cancelRequest();
            jobsTask = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }
}
