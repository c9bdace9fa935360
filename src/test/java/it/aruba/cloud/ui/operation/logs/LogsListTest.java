/*
 * Tests the operation logs list: today's logs newest first with a status icon per row, the detail
 * dialog, and the filter dialog. The filter narrows the list by operation name on the device and
 * reloads from the service when another day is picked. The tests also cover an empty day, the
 * adapter's date sort and filter used directly, and the error and expired-session paths.
 * openFilter and icon read the dialog and the row drawables through Robolectric shadows.
 */
package it.aruba.cloud.ui.operation.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.model.OperationLog;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class LogsListTest extends AppTestBase {

    /** The list as the Operations tab's second row opens it (no extras). */
    private static ACLogsListActivity open() {
        // This intent has no extras, so the list loads the current day's logs.
        return launch(ACLogsListActivity.class, new Intent(app(), ACLogsListActivity.class)).get();
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is an OperationLog; its name is what the order and filter assertions
            // compare.
            out.add(((OperationLog) list.getAdapter().getItem(i)).getOperationName());
        }
        return out;
    }

    private static int icon(ListView list, int position) {
        // getCreatedFromResId returns the drawable resource the row's icon was created from, so
        // the test can compare it with R.drawable ids.
        return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.iconImageView)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog openFilter(ACLogsListActivity activity) {
        // The search menu item opens the filter; clickMenuItem returns true only if it was
        // handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_search));
        shadowOf(Looper.getMainLooper()).idle();
        // The filter is a dialog fragment tagged "filterDialog"; its AlertDialog exposes the
        // spinner, the date picker and the buttons.
        return (AlertDialog) dialog(activity, "filterDialog").getDialog();
    }

    @Test
    public void showsTheDaysLogsNewestFirstAndARowOpensItsDetails() {
        login(1);
        ACLogsListActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        // Visibility alone is not enough here; the wait also needs rows, because the assertions
        // read the adapter at once.
        waitUntil("the logs", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);

        // Today's: the running export (10 min ago), then the waiting update (30 min ago).
        assertEquals(Arrays.asList("ExportVirtualDisk", "UpdateVirtualMachine"), names(list));
        shadowOf(list).populateItems();
        // Each row's icon follows its status: running for the export, waiting for the update.
        assertEquals(R.drawable.ac_log_running, icon(list, 0));
        assertEquals(R.drawable.ac_log_waiting, icon(list, 1));

        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View details = dialog(activity, "logDetailDialog").getDialog().findViewById(R.id.usernameTextView).getRootView();
        // The detail dialog shows the name, the status, the target and the user.
        assertTrue(texts(details).containsAll(Arrays.asList("UpdateVirtualMachine", "Waiting", "db-01, 8 GB RAM", "demo")));
    }

    @Test
    public void theFilterKeepsOneOperationAndReloadsAnotherDay() throws Exception {
        login(1);
        ACLogsListActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        waitUntil("the logs", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);

        // The name filters the loaded list without asking the service again.
        AlertDialog filter = openFilter(activity);
        Spinner names = filter.findViewById(R.id.operationNameSpinner);
        // The spinner holds "All operations" and the two names of the loaded logs, so its choices
        // come from the data.
        assertEquals(3, names.getCount());
        assertEquals("All operations", names.getItemAtPosition(0));
        // Item 2 is "UpdateVirtualMachine", the only log left after the filter.
        names.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the filtered list", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("UpdateVirtualMachine"), names(list));
        // The request count stays at one: filtering by name did not call GetLogs again.
        assertEquals(1, requestsTo("GetLogs").size());

        // All operations of the day before: loaded from the service.
        filter = openFilter(activity);
        ((Spinner) filter.findViewById(R.id.operationNameSpinner)).setSelection(0);
        // The date is moved back one day from the current time, so the test stays valid on any day
        // it runs.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) filter.findViewById(R.id.datePicker)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        shadowOf(Looper.getMainLooper()).idle();
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The other day holds one log only, so the wait ends when the list is exactly that.
        waitUntil("the other day", () -> names(list).equals(Arrays.asList("StartVirtualMachine")));

        // The second GetLogs request carries the chosen day; its query is URL-decoded before
        // comparing.
        String query = URLDecoder.decode(requestsTo("GetLogs").get(1).getString("query"), "UTF-8");
        String day = new SimpleDateFormat("dd/MM/yyyy").format(yesterday.getTime());
        // The range covers the whole day, from 00:00:00 to 23:59:59, written day/month/year.
        assertEquals("dateFrom=" + day + " 00:00:00&dateTo=" + day + " 23:59:59", query);
        shadowOf(list).populateItems();
        // The day before's log is completed, so its row shows the completed icon.
        assertEquals(R.drawable.ac_log_completed, icon(list, 0));
    }

    @Test
    public void aDayWithoutLogsShowsTheEmptyMessage() {
        // The day loaded for this login has no logs, so the empty message is shown.
        login(2);
        ACLogsListActivity activity = open();
        TextView empty = activity.findViewById(android.R.id.empty);
        waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("There are no log entries for this date.", empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    /** 33 logs, every other one without a start date: enough for the sort's merging. */
    private static ArrayList<OperationLog> logs() {
        ArrayList<OperationLog> logs = new ArrayList<>();
        // Names cycle over "operation 0" to "operation 2", so 11 of the 33 are "operation 1" (i =
        // 1, 4, … 31).
        for (int i = 0; i < 33; i++) {
            OperationLog log = new OperationLog();
            log.setOperationName("operation " + i % 3);
            // Odd i get i * 9 mod 17 seconds, 16 distinct values from 0 to 16; the 17 even i stay
            // undated.
            log.setDateFrom(i % 2 == 1 ? new Date(i * 9 % 17 * 1000L) : null);
            logs.add(log);
        }
        return logs;
    }

    @Test
    public void logsWithoutADateSortByDate() {
        LogsAdapter adapter = new LogsAdapter(app(), logs());
        // Undated logs fill positions 0 to 16 and the dated ones ascend after them, so position 32
        // holds the 16-second date.
        adapter.sortBy(LogsAdapter.SortField.Date);
        assertNull(adapter.getItem(16).getDateFrom());
        assertEquals(16000, adapter.getItem(32).getDateFrom().getTime());
    }

    @Test
    public void aFilterBeforeAnyNewListKeepsTheFirstOne() {
        LogsAdapter adapter = new LogsAdapter(app(), logs());
        int[] shown = {-1};
        // Filter.filter runs asynchronously and reports the count to the listener; -1 marks that
        // it has not answered yet.
        adapter.getFilter().filter("", count -> shown[0] = count);
        waitUntil("the filter", () -> shown[0] >= 0);
        // An empty filter string, run before any new list was set, keeps all 33 logs.
        assertEquals(33, adapter.getCount());

        // The marker is reset so the next wait sees only the second filter's answer.
        shown[0] = -1;
        adapter.getFilter().filter("operation 1", count -> shown[0] = count);
        waitUntil("the filter", () -> shown[0] >= 0);
        // Only the 11 logs named "operation 1" pass.
        assertEquals(11, shown[0]);
    }

    @Test
    public void anErrorReplyShowsTheErrorAndAnExpiredSessionLogsOut() {
        login(1);
        // This failure gives the "Invalid parameters." message, and dismissing it starts no
        // screen.
        StandIn.failNext("GetLogs", 7);
        ACLogsListActivity activity = open();
        waitUntil("the error", () -> dialog(activity, "errorDialog") != null);
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Invalid parameters.", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        // With the session unrenewable, the same dialog leads to the login screen once dismissed.
        expireSessionForGood();
        ACLogsListActivity again = open();
        waitUntil("the error", () -> dialog(again, "errorDialog") != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
