/*
 * Tests the list of active jobs: its contents and default order, the order spinners, a row's
 * detail dialog, its periodic refresh, the empty and error cases, and the edit screen's done
 * message opening it. A server command run through ServerCommandTask adds a job to the reply, so
 * one list mixes that job with the ones already there. One test shortens
 * AppConstants.jobsRefreshPeriodMs to watch the refresh timer and puts it back in a finally block.
 * The sort with missing dates is tested on JobsAdapter directly.
 */
package it.aruba.cloud.ui.operation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Operation;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.manage.cloudserver.manage.edit.ACCloudServerEditActivity;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

public class JobsListTest extends AppTestBase {

    /** The list as the Operations tab's first row opens it (no extras). */
    private static ACJobsListActivity open() {
        // This intent has no extras, so the list loads without a datacenter from a push.
        return launch(ACJobsListActivity.class, new Intent(app(), ACJobsListActivity.class)).get();
    }

    private static ListView loaded(ACJobsListActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // The list turns visible only after the jobs reply, so returning from here means the rows
        // are loaded.
        waitUntil("the jobs", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is an Operation; its name is what the order assertions compare.
            out.add(((Operation) list.getAdapter().getItem(i)).getOperationName());
        }
        return out;
    }

    @Test
    public void showsTheActiveJobsSortedAndARowOpensItsDetails() {
        login(1);
        // A command of the details screen adds a job (progress 10, now) to the two active ones.
        ServerOperation powerOff = new ServerOperation();
        powerOff.setId(1001);
        powerOff.setCommand(AppConstants.ServerCommand.ServerForceShutdown);
        // runCommand must succeed, or the job it adds would be missing from the list below.
        assertTrue(new ServerCommandTask().runCommand(powerOff).getResult());

        ACJobsListActivity activity = open();
        ListView list = loaded(activity);
        // Default: date, descending; the completed job is not listed.
        assertEquals(Arrays.asList("PowerOffVirtualMachine", "ExportVirtualDisk", "UpdateVirtualMachine"), names(list));
        shadowOf(list).populateItems();
        // Row 1 in the default order is the export job, whose progress shows as "45%".
        View row = list.getChildAt(1);
        assertEquals("45%", ((TextView) row.findViewById(R.id.progressTextView)).getText().toString());
        assertEquals("ExportVirtualDisk", ((TextView) row.findViewById(R.id.operationNameTextView)).getText().toString());
        // The date text's format is not fixed here, only that it is shown.
        assertTrue(((TextView) row.findViewById(R.id.dateTextView)).getText().length() > 0);

        // As in the monitoring list, each spinner change keeps the other spinner's value, so each
        // expected order depends on every selection before it.
        select(activity, R.id.orderField, 0);
        assertEquals(Arrays.asList("ExportVirtualDisk", "PowerOffVirtualMachine", "UpdateVirtualMachine"), names(list));
        select(activity, R.id.orderType, 0);
        assertEquals(Arrays.asList("UpdateVirtualMachine", "PowerOffVirtualMachine", "ExportVirtualDisk"), names(list));
        select(activity, R.id.orderField, 1);
        assertEquals(Arrays.asList("ExportVirtualDisk", "PowerOffVirtualMachine", "UpdateVirtualMachine"), names(list));
        select(activity, R.id.orderField, 2);
        assertEquals(Arrays.asList("UpdateVirtualMachine", "ExportVirtualDisk", "PowerOffVirtualMachine"), names(list));

        // Sorting rebuilds the rows, so they are laid out again before the click; row 1 is now
        // "ExportVirtualDisk".
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The detail dialog's contents are reached through its root view, so texts can gather
        // every label shown.
        View details = dialog(activity, "jobDetailDialog").getDialog().findViewById(R.id.statusTextView).getRootView();
        assertTrue(texts(details).containsAll(Arrays.asList("ExportVirtualDisk", "45%", "Running", "web-01, HD1")));
    }

    @Test
    public void theListRefreshesOnItsTimerWhileShownOnly() throws Exception {
        // The period is a mutable static, so it is saved here and restored in the finally block;
        // otherwise later tests would run with 300 ms.
        int period = AppConstants.jobsRefreshPeriodMs;
        AppConstants.jobsRefreshPeriodMs = 300;
        try {
            login(1);
            ActivityController<ACJobsListActivity> controller =
                    launch(ACJobsListActivity.class, new Intent(app(), ACJobsListActivity.class));
            loaded(controller.get());
            // Three requests are the first load plus two refreshes at the shortened period.
            waitUntil("two refreshes", () -> count("GetJobs") >= 3);

            controller.pause().stop();
            // A refresh sent just before the stop may answer late, so the baseline is taken only
            // after it has landed.
            idleFor(400); // a request sent just before the stop lands
            int stopped = count("GetJobs");
            idleFor(1000);
            // A whole second, more than three periods of 300 ms, with no new request shows the
            // timer stopped with the screen.
            assertEquals(stopped, count("GetJobs"));
        } finally {
            AppConstants.jobsRefreshPeriodMs = period;
        }
    }

    private static void idleFor(long ms) throws InterruptedException {
        // Wall-clock time must pass for the timer, so the main looper is drained every 20 ms until
        // the end time.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int count(String call) {
        try {
            // Any exception from requestsTo becomes an AssertionError, so the method needs no
            // throws clause and can be called inside the condition passed to waitUntil.
            return requestsTo(call).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void jobsWithoutADateSortByDate() {
        // 33 jobs, every other one without a date: enough for the sort's merging.
        ArrayList<Operation> jobs = new ArrayList<>();
        // The same dates as in the monitoring test: odd i get i * 9 mod 17 seconds, 16 distinct
        // values from 0 to 16, and the 17 even i stay undated.
        for (int i = 0; i < 33; i++) {
            Operation job = new Operation();
            if (i % 2 == 1) {
                job.setLastUpdateDate(new Date(i * 9 % 17 * 1000L));
            }
            jobs.add(job);
        }
        JobsAdapter adapter = new JobsAdapter(app(), jobs);
        // With no date the jobs sort to positions 0 to 16 and the dated ones ascend after them, so
        // the last, at 32, is 16 s.
        adapter.sortBy(JobsAdapter.SortField.Date);
        assertNull(adapter.getItem(16).getLastUpdateDate());
        assertEquals(16000, adapter.getItem(32).getLastUpdateDate().getTime());
    }

    @Test
    public void noActiveJobShowsTheEmptyMessage() {
        login(1);
        // A push of pages 14/15 names the datacenter: DC2 has no job.
        Intent push = new Intent(app(), ACJobsListActivity.class);
        // Datacenter 2 from the push has no job in the reply.
        push.putExtra("datacenterId", 2);
        ACJobsListActivity activity = launch(ACJobsListActivity.class, push).get();
        TextView empty = activity.findViewById(android.R.id.empty);
        waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("There are no jobs running.", empty.getText().toString());
        // With no jobs the empty view replaces the list.
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void anErrorReplyShowsTheErrorAndAnExpiredSessionLogsOut() {
        login(1);
        // This failure gives the general message asserted below, and dismissing it starts no
        // screen.
        StandIn.failNext("GetJobs", 1);
        ACJobsListActivity activity = open();
        waitUntil("the error", () -> dialog(activity, "errorDialog") != null);
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The operation could not be completed.", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        // After the session becomes unrenewable, the same error dialog leads to the login screen.
        expireSessionForGood();
        ACJobsListActivity again = open();
        waitUntil("the error", () -> dialog(again, "errorDialog") != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theEditScreensDoneMessageOpensTheJobsListOnItsBackStack() {
        // The edit screen's done path needs a session, like the list it opens.
        login(1);
        // The edit screen as the details screen opens it; its done handler is what is checked here
        // (the edit itself is the edit screen's own work).
        Intent edit = new Intent(app(), ACCloudServerEditActivity.class);
        // An empty ServerDetails is enough, because onUpdated is called directly and no edit is
        // made.
        edit.putExtra("server", new ServerDetails());
        edit.putExtra("eActivityState", ACCloudServerEditActivity.ScreenState.ActionList);
        ACCloudServerEditActivity activity = launch(ACCloudServerEditActivity.class, edit).get();
        // onUpdated shows a dialog; the looper is drained so the dialog is created before it is
        // read.
        activity.onUpdated();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The command has been sent. It may take a few minutes to complete.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the dialog starts the home screen and the jobs list; the next lines take them
        // newest first.
        shadowOf(Looper.getMainLooper()).idle();
        // Newest first: the jobs list, over its parent (the home screen) on a new task.
        assertEquals(ACJobsListActivity.class.getName(), nextStarted().getComponent().getClassName());
        Intent parent = nextStarted();
        assertEquals(ACTabHomeActivity.class.getName(), parent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the parent clears the task, leaving the home screen under
        // the jobs list.
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
