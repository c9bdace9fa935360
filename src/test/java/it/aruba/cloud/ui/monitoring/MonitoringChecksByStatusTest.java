/*
 * Tests the list of monitoring checks filtered to one status, as the summary's status buttons open
 * it. The tests cover its title, which checks it keeps, its sorting by the two order spinners,
 * opening a check's events, recreation, an empty datacenter, and the error and expired-session
 * paths. The list is filled asynchronously, so each test waits until the list or the empty view
 * becomes visible. One test drives MonitoringAdapter.sortBy directly, with no activity.
 */
package it.aruba.cloud.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.model.MonitoringSummary;
import it.aruba.cloud.model.MonitoringSummary.MonitoringCheckStatus;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class MonitoringChecksByStatusTest extends AppTestBase {

    /** The list as the summary's button opens it. */
    private ACMonitoringActivity open(MonitoringCheckStatus status) {
        // The status travels as a serializable extra under "status", the same key the summary's
        // buttons set.
        Intent intent = new Intent(app(), ACMonitoringActivity.class);
        intent.putExtra("status", status);
        return launch(ACMonitoringActivity.class, intent).get();
    }

    private static List<String> names(ACMonitoringActivity activity) {
        // The list is android.R.id.list, the id a ListActivity-style layout uses.
        ListView list = activity.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter order is the sorted order, so the returned names show the current sort.
            out.add(((MonitoringSummary.MonitoringCheck) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    @Test
    public void showsOnlyThatStatusSortedByTheChosenFieldAndOrder() {
        login(100);
        ACMonitoringActivity activity = open(MonitoringCheckStatus.MonitoringWarning);
        ListView list = activity.findViewById(android.R.id.list);
        // The list turns visible only once the checks have loaded, so waiting on visibility also
        // waits for the data.
        waitUntil("the checks", () -> list.getVisibility() == View.VISIBLE);

        assertEquals("Checks in warning", activity.getSupportActionBar().getTitle().toString());
        // Default: date, descending (a check without a date last).
        assertEquals(Arrays.asList("Mail server", "Backup", "FTP"), names(activity));
        // A row opens the check it shows.
        shadowOf(list).populateItems();
        // Row 1 of the default order is "Backup"; the intent carries that check as a parcelable
        // under "check".
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent events = nextStarted();
        assertEquals(ACMonitoringCheckEventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("Backup", ((MonitoringSummary.MonitoringCheck) events.getParcelableExtra("check")).getName());

        // Field and direction persist between selections: each expected order here depends on the
        // spinner values left by the lines before it, so reordering these steps changes which
        // order is correct.
        select(activity, R.id.orderType, 0);
        assertEquals(Arrays.asList("FTP", "Backup", "Mail server"), names(activity));
        // Only the orderField spinner changes here; the orderType value set on the line above
        // stays in force.
        select(activity, R.id.orderField, 1);
        assertEquals(Arrays.asList("Backup", "FTP", "Mail server"), names(activity));
        select(activity, R.id.orderField, 2);
        assertEquals(Arrays.asList("FTP", "Mail server", "Backup"), names(activity));
        // Changing the direction again, with field 2 still chosen, reverses the order asserted
        // just above.
        select(activity, R.id.orderType, 1);
        assertEquals(Arrays.asList("Backup", "Mail server", "FTP"), names(activity));
        // The last step returns to field 1 with orderType 1, which gives the reverse of the order
        // seen at field 1 with orderType 0.
        select(activity, R.id.orderField, 1);
        assertEquals(Arrays.asList("Mail server", "FTP", "Backup"), names(activity));

    }

    @Test
    public void theErrorFilterShowsTheFailingCheck() {
        login(100);
        ACMonitoringActivity activity = open(MonitoringCheckStatus.MonitoringError);
        // Of the six checks, "Database" alone is in error.
        waitUntil("the checks", () -> activity.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
        assertEquals("Checks in error", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Database"), names(activity));
    }

    @Test
    public void aRecreatedListKeepsItsStatus() {
        login(100);
        ActivityController<ACMonitoringActivity> controller = launch(ACMonitoringActivity.class,
                new Intent(app(), ACMonitoringActivity.class).putExtra("status", MonitoringCheckStatus.MonitoringError));
        // The status is read again after recreation, so the title and the filter come back the
        // same.
        controller.recreate();
        ACMonitoringActivity activity = controller.get();
        waitUntil("the checks", () -> activity.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
        assertEquals("Checks in error", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Database"), names(activity));
    }

    @Test
    public void checksWithoutADateSortByDate() {
        // 33 checks, every other one without a date (no details yet): enough for the sort's merging.
        List<MonitoringSummary.MonitoringCheck> checks = new ArrayList<>();
        // The dates are i * 9 mod 17 seconds for odd i, 16 distinct values from 0 to 16 with 8
        // missing (i = 15 gives 135 mod 17 = 16, i = 17 gives 0); the even i, 0 to 32, stay
        // undated.
        for (int i = 0; i < 33; i++) {
            MonitoringSummary.MonitoringCheck check = new MonitoringSummary.MonitoringCheck();
            if (i % 2 == 1) {
                check.setDate(new Date(i * 9 % 17 * 1000L));
            }
            checks.add(check);
        }
        MonitoringAdapter adapter = new MonitoringAdapter(app(), checks);
        // Sorting the adapter directly puts the 17 undated checks at positions 0 to 16, then the
        // dated ones in ascending order, so position 32 holds the largest, 16 s.
        adapter.sortBy(MonitoringAdapter.SortField.Date);
        assertNull(adapter.getItem(16).getDate());
        assertEquals(16000, adapter.getItem(32).getDate().getTime());
    }

    @Test
    public void noCheckOfThatStatusShowsTheEmptyMessage() {
        // A push of page 6 names the datacenter: on one without monitoring checks the list is empty.
        login(1);
        Intent intent = new Intent(app(), ACMonitoringActivity.class);
        // The datacenter from the push has no monitoring checks, so the error filter finds
        // nothing.
        intent.putExtra("datacenterId", 1);
        intent.putExtra("status", MonitoringCheckStatus.MonitoringError);
        ACMonitoringActivity activity = launch(ACMonitoringActivity.class, intent).get();
        TextView empty = activity.findViewById(android.R.id.empty);
        waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("There are no checks to show.", empty.getText().toString());
        // With nothing to show, the empty view replaces the list.
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void anErrorReplyShowsTheErrorAndAnExpiredSessionLogsOut() {
        login(100);
        // This failure of the checks call gives the general message asserted below.
        StandIn.failNext("GetMonitoringServicesChecks", 1);
        ACMonitoringActivity activity = open(MonitoringCheckStatus.MonitoringWarning);
        waitUntil("the error", () -> dialog(activity, "errorDialog") != null);
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The operation could not be completed.", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A plain error only closes the dialog; no screen starts.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        // Once the session cannot be renewed, the same error dialog leads to the login screen when
        // dismissed.
        expireSessionForGood();
        ACMonitoringActivity again = open(MonitoringCheckStatus.MonitoringWarning);
        waitUntil("the error", () -> dialog(again, "errorDialog") != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so nextStarted can still read it on
        // the next line.
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
