/*
 * Shows a monitoring summary: on every start it runs a MonitoringServicesTask, and the task
 * answers through onServicesReceived or onMonitoringServicesError on this activity. A successful
 * answer fills the OK, warning and error counts, enables the two filter buttons and loads the
 * checks into the list. A failure clears the list and shows an error dialog tagged "errorDialog".
 * The errorCode field carries that failure to onMessageDismissed, which logs out when it equals
 * the session-expired code. The loading flag, set by showLoading and cleared by hideLoading,
 * decides whether the options menu is inflated, and tapping a row or a filter button opens another
 * monitoring screen.
 */
package it.aruba.cloud.ui.monitoring;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import it.aruba.cloud.model.MonitoringSummary;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.MonitoringServicesTask;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.login.ACLoginActivity;

import java.util.ArrayList;

public class ACMonitoringSummaryActivity extends BaseActivity implements MonitoringServicesTask.MonitoringServicesListener, MessageDialog.DismissListener {

    /**
     * The running fetch, or null. It is set in refreshSummary and cleared by both task callbacks
     * and by onStop, so a non-null value means a request may still answer.
     */
    private MonitoringServicesTask loadTask;
    private MonitoringSummaryAdapter summaryAdapter;
    /**
     * Starts as the list backing the adapter. After a successful load it points to the received
     * entries, which the row click indexes by position in the same order the adapter shows them.
     */
    private ArrayList<MonitoringSummary.MonitoringCheck> items;
    /**
     * While true the options menu is left empty, so the login action cannot be chosen during a
     * fetch.
     */
    private boolean loading;
    /**
     * The last error reported by the task, kept so the dialog's dismissal can decide whether to
     * log out.
     */
    private int errorCode;

    private View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MonitoringSummary.MonitoringCheckStatus filter = MonitoringSummary.MonitoringCheckStatus.MonitoringWarning;
            Intent monIntent = new Intent(ACMonitoringSummaryActivity.this, ACMonitoringActivity.class);
            // The enum value travels as a Serializable extra under the key "status". The error
            // listener sends MonitoringError the same way.
            monIntent.putExtra("status", filter);
            ACMonitoringSummaryActivity.this.startActivity(monIntent);
        }
    };

    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MonitoringSummary.MonitoringCheckStatus filter = MonitoringSummary.MonitoringCheckStatus.MonitoringError;
            Intent monIntent = new Intent(ACMonitoringSummaryActivity.this, ACMonitoringActivity.class);
            monIntent.putExtra("status", filter);
            ACMonitoringSummaryActivity.this.startActivity(monIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, because window features cannot be added once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_monitoring_summary);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        items = new ArrayList<MonitoringSummary.MonitoringCheck>();
        summaryAdapter = new MonitoringSummaryAdapter(this, items);

        // Runs only on first creation, so the intent's datacenterId is not applied again when the
        // activity is recreated.
        if(savedInstanceState == null) {
            // Set the target datacenter, if one was specified
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);
            // The default of -1 means no datacenter was passed and the session is left as is. Any
            // value of 0 or above is applied.
            if (datacenterId > -1) {
                ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
            }
        }

        ((ListView)findViewById(R.id.summaryListView)).setAdapter(summaryAdapter);
        ((ListView)findViewById(R.id.summaryListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ACMonitoringSummaryActivity.this, ACMonitoringCheckEventsActivity.class);
                // The cast to Parcelable selects that putExtra overload. The position indexes
                // items, which matches the adapter's rows after a load.
                i.putExtra("check", (Parcelable) items.get(position));
                ACMonitoringSummaryActivity.this.startActivity(i);
            }
        });
        (findViewById(R.id.summaryWarningButton)).setOnClickListener(warningClickListener);
        (findViewById(R.id.summaryWarningButton)).setEnabled(false);

        (findViewById(R.id.summaryErrorButton)).setOnClickListener(errorClickListener);
        (findViewById(R.id.summaryErrorButton)).setEnabled(false);

        ((TextView)findViewById(R.id.summaryOKCountTextView)).setText(String.format(getString(R.string.monitoring_summary_ok_count), 0));
        ((TextView)findViewById(R.id.summaryWarningCountTextView)).setText(String.format(getString(R.string.monitoring_summary_warning_count), 0));
        ((TextView)findViewById(R.id.summaryErrorCountTextView)).setText(String.format(getString(R.string.monitoring_summary_error_count), 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When loading, super's result is returned without inflating, so the action bar has no
        // login item. showLoading and hideLoading invalidate the menu so this method runs again.
        if (!loading) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.ac_monitoring_summary_activity, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_login:
                Intent intent = new Intent(this, ACLoginActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from login does not return here.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning from a detail screen reloads the summary.
        refreshSummary();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            // Stops the fetch when the activity is no longer visible. The next onStart begins a
            // new one.
            loadTask.cancelTask();
            loadTask = null;
        }
    }

    private void refreshSummary() {
        showLoading();

        // Any earlier task is cancelled before the new one takes its place in loadTask.
        if (loadTask != null) {
            loadTask.cancelTask();
        }
        loadTask = new MonitoringServicesTask();
        loadTask.setListener(this);
        // An empty Void array, since the task takes no parameters.
        loadTask.execute(new Void[0]);
    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {
        // Dialogs shown without a tag are ignored.
        if (dialog.getTag() == null)
            return;

        // Logout happens only when the error dialog closes and the last error code equals the
        // session-expired code. Other errors just close the dialog.
        if (dialog.getTag().equals("errorDialog") && errorCode == AppConstants.getSessionExpiredCode()) {
            ACApplication.logout();
            return;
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
    public void onServicesReceived(MonitoringSummary summary) {
        // Cleared first so a later onStop does not cancel a task that has already answered.
        loadTask = null;
        hideLoading();

        findViewById(R.id.summaryWarningButton).setEnabled(true);
        findViewById(R.id.summaryErrorButton).setEnabled(true);

        ((TextView)findViewById(R.id.summaryOKCountTextView)).setText(String.format(getString(R.string.monitoring_summary_ok_count), summary.getOkCount()));
        ((TextView)findViewById(R.id.summaryWarningCountTextView)).setText(String.format(getString(R.string.monitoring_summary_warning_count), summary.getWarningCount()));
        ((TextView)findViewById(R.id.summaryErrorCountTextView)).setText(String.format(getString(R.string.monitoring_summary_error_count), summary.getErrorCount()));
        // Keeps the received list so row clicks read the same checks the adapter now holds.
        items = summary.getEntries();
        summaryAdapter.replaceItems(items);

    }

    @Override
    public void onMonitoringServicesError(int errorCode) {
        this.errorCode = errorCode;
        // Removes the rows while the dialog shows. The counts and button states keep their
        // previous values.
        summaryAdapter.clear();
        loadTask = null;
        hideLoading();
        // The "errorDialog" tag is what onMessageDismissed checks before logging out.
        MessageDialog dialog = new MessageDialog(ErrorMessages.getMessage(errorCode));
        dialog.show(getSupportFragmentManager(), "errorDialog");

    }
}
