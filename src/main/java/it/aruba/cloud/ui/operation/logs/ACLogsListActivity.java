/*
 * Shows the operation logs of one selected day in a list that can be filtered by operation name
 * and that reloads on a timer while the activity is started. loadLogs turns selectedDate into a
 * start-of-day and end-of-day range and hands it to a new LogsListTask, cancelling any earlier
 * one. Results go to LogsAdapter together with the current filter text. The adapter's asynchronous
 * filter then calls filterListener, which chooses between the list and the empty view by match
 * count. The search action opens LogFilterDialog, whose callback may filter again, reload, or
 * both. An error shows a tagged dialog whose dismissal logs the user out on the session-expired
 * code.
 */
package it.aruba.cloud.ui.operation.logs;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.OperationLog;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.LogsListTask;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.dialog.LogDetailsDialog;
import it.aruba.cloud.dialog.LogFilterDialog;
import it.aruba.cloud.dialog.MessageDialog;

import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity showing the logs.
 */
public class ACLogsListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        LogsListTask.LogsListListener, LogFilterDialog.FilterListener, MessageDialog.DismissListener {

    /**
     * The timer.
     */
    private Timer refreshTimer;

    /**
     * The task.
     */
    private LogsListTask logsTask;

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
    private LogsAdapter adapter;

    /**
     * The logs.
     */
    private ArrayList<OperationLog> logs;

    /**
     * The date selected for filtering.
     */
    private Date selectedDate;

    /**
     * The text used for filtering.
     */
    private String filterText;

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
        // Position 0 is status, 1 is operation name and 2 is date. Any other value leaves the
        // adapter unchanged.
        switch (position) {
            case 0:
                adapter.sortBy(LogsAdapter.SortField.Status);
                break;

            case 1:
                adapter.sortBy(LogsAdapter.SortField.OperationName);
                break;

            case 2:
                adapter.sortBy(LogsAdapter.SortField.Date);
                break;
        }
    }

    /**
     * Applies the sort order.
     */
    private void applySortOrder(int position) {
        // Only position 0 is ascending, so the position 1 passed by onLogsReceived means
        // descending.
        adapter.setAscending(position == 0);
    }

    /**
     * Loads the logs list.
     */
    private void loadLogs() {
        // The loading flag set here keeps the options menu, and with it the search action,
        // uninflated until hideLoading runs.
        showLoading();

        Date startDate;
        Date endDate;

        // Both bounds come from the selected day. For example, a selectedDate at 14:30 gives
        // 00:00:00 and 23:59:59 of that day, so the task covers the whole day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        startDate = cal.getTime();

        // setTime resets the calendar to the selected day before the end-of-day fields are set, so
        // the values from the start computation are replaced.
        cal.setTime(selectedDate);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        endDate = cal.getTime();

        // logsTask tracks only the latest request, so the earlier one is asked to cancel before
        // its reference is overwritten.
        if (logsTask != null) {
            logsTask.cancelTask();
        }

        logsTask = new LogsListTask();
        logsTask.setListener(this);
        // The array passes the start first and the end second.
        logsTask.execute(new Date[]{startDate, endDate});
    }

    /* ************************************************************************ */
    /* DismissListener */
    /* ************************************************************************ */

    @Override
    public void onMessageDismissed(android.support.v4.app.DialogFragment dialog) {
        // A dialog without a tag is ignored, since the tag is the only way to tell the error
        // dialog apart.
        if (dialog.getTag() == null) {
            return;
        }

        // Logout happens only for "errorDialog", and only when the stored error code equals
        // AppConstants.getSessionExpiredCode().
        if (dialog.getTag().equals("errorDialog")) {
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }
    }

    /* ************************************************************************ */
    /* FilterListener */
    /* ************************************************************************ */

    @Override
    public void onFilterApplied(android.support.v4.app.DialogFragment dialog, String filterText, Date date) {
        // filterText starts as "" in onCreate, so equals is always called on a non-null value. The
        // list is filtered again only when the text differs, and filterListener then updates the
        // visible views.
        if (!this.filterText.equals(filterText)) {
            this.filterText = filterText;
            adapter.getFilter().filter(this.filterText, filterListener);
        }

        // equals compares exact instants, so a reload runs whenever the dialog's date differs from
        // the stored instant, even within the same day.
        if (!selectedDate.equals(date)) {
            // The new day is cleared to 00:00:00 before loadLogs builds its range from it.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            this.selectedDate = cal.getTime();

            loadLogs();
        }
    }

    /* ************************************************************************ */
    /* LogsListListener */
    /* ************************************************************************ */

    @Override
    public void onLogsReceived(ArrayList<OperationLog> logs) {
        // The received list also becomes the source for the search action's name list.
        this.logs = logs;

        // setItems swaps the adapter's unfiltered source and runs the current filter again. The
        // filter publishes later: it clears the shown rows, adds the matches and sorts them by the
        // adapter's stored field and direction.
        adapter.setItems(this.logs, filterText, filterListener);

        // Clearing the reference records that no request is in flight, so a later loadLogs or
        // onStop has nothing to cancel.
        logsTask = null;

        hideLoading();

        // This check uses the unfiltered count. When logs exist but none match the filter,
        // filterListener later switches to the empty view.
        if (this.logs.size() == 0) {
            ViewUtils.hideView(this, android.R.id.list);
            ViewUtils.setViewVisible(this, android.R.id.empty);
        }
        else {
            // The sort is fixed to date, descending, rather than read from a spinner. Both values
            // are stored in the adapter, so the filter's later publish also sorts by date in
            // descending order.
            applySortField(2);
            applySortOrder(1);
            ViewUtils.setViewVisible(this, android.R.id.list);
            ViewUtils.hideView(this, android.R.id.empty);
        }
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
    public void onError(int errorCode) {
        // The code is kept so that onMessageDismissed can decide on logout after the dialog
        // closes.
        this.errorCode = errorCode;

        // Only the shown rows are cleared. The adapter's unfiltered source keeps the last received
        // logs, while this.logs, which the search action reads, becomes empty.
        this.logs = new ArrayList<OperationLog>();
        adapter.clear();

        logsTask = null;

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
        setContentView(R.layout.activity_ac_listview);

        loading = false;
        // An empty filter text makes the adapter's filter pass every log through.
        filterText = "";

        // creiamo la lista
        logs = new ArrayList<OperationLog>();
        adapter = new LogsAdapter(this, logs);

        // The initial day is today, with its time of day cleared to 00:00:00 so that loadLogs and
        // onFilterApplied compare against a normalized value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        selectedDate = cal.getTime();

        // If the Activity is created for the first time < get the
        // selected single datacenter.
        if (savedInstanceState == null) {

            // -1 is returned when the extra is absent. Only a non-negative id replaces the
            // session's datacenter, and only on first creation.
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);

            if (datacenterId > -1) {
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
            }
        }

        // Action Bar

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(String.format(getString(R.string.tab_account_title), ACSession.getInstance().getUsername()));

        // ListView

        ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);

        // Empty View
        ((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.logs_empty_message));

        // Both views stay hidden until a load result or filter completion picks one of them.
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
            getMenuInflater().inflate(R.menu.ac_logs_list_activity, menu);
            return true;
        }
        else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter, so the position refers to the filtered and sorted
        // rows.
        OperationLog log = (OperationLog) parent.getItemAtPosition(position);
        new LogDetailsDialog(log).show(getSupportFragmentManager(), "logDetailDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The names are gathered without duplicates from every received log, not only from the
        // rows that pass the filter. A null name is kept once as well.
        if (id == R.id.action_search) {
            ArrayList<String> names = new ArrayList<String>();
            for (OperationLog obj : logs) {
                if (!names.contains(obj.getOperationName())) {
                    names.add(obj.getOperationName());
                }
            }

            // The dialog starts from the current filter text and day, and its result comes back
            // through onFilterApplied.
            LogFilterDialog dialog = new LogFilterDialog(names, filterText, selectedDate);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "filterDialog");
            return true;
        }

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

        refreshTimer = new Timer();
        // The first delay and the period are both AppConstants.logsRefreshPeriodMs. The direct load
        // below covers the start.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the timer's background thread, and loadLogs touches
                // views and the menu, so the call is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLogs();
                    }
                });
            }
        }, AppConstants.logsRefreshPeriodMs, AppConstants.logsRefreshPeriodMs);

        loadLogs();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping cancels the pending request and the timer, and onStart creates both again.
        if (logsTask != null) {
            logsTask.cancelTask();
            logsTask = null;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Shows the list or the empty view when filtering completes.
     */
    Filter.FilterListener filterListener = new Filter.FilterListener() {
        public void onFilterComplete(int count) {
            // count is the number of rows the filter published. Zero shows the empty text instead
            // of the list.
            if (count == 0) {
                ViewUtils.hideView(ACLogsListActivity.this, android.R.id.list);
                ViewUtils.setViewVisible(ACLogsListActivity.this, android.R.id.empty);
            }
            else {
                ViewUtils.setViewVisible(ACLogsListActivity.this, android.R.id.list);
                ViewUtils.hideView(ACLogsListActivity.this, android.R.id.empty);
            }
        }
    };
}
