/*
 * Tests the screen that shows one monitoring check: its details, its events list, the status chart
 * in a WebView, and the error path. The screen is opened from an intent the summary sends for a
 * clicked row, from a push that names ids, or by recreation. Each test logs in, launches the
 * activity with Robolectric and waits for asynchronous replies, because the lists fill only after
 * their requests answer. StandIn.failNext makes the next named call fail, so one test can check
 * the error dialog.
 */
package it.aruba.cloud.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.model.MonitoringHistory.MonitoringEntry;

public class MonitoringCheckEventsTest extends AppTestBase {

    /** The intent the summary sends for its row at that position (the checks in the stand-in's order). */
    private Intent rowOfSummary(int position) {
        login(100);
        ACMonitoringSummaryActivity summary = launch(ACMonitoringSummaryActivity.class,
                new Intent(app(), ACMonitoringSummaryActivity.class)).get();
        ListView list = summary.findViewById(R.id.summaryListView);
        // The summary fills its list only after its request answers, so the click must wait for a
        // non-empty adapter.
        waitUntil("the checks", () -> list.getAdapter().getCount() > 0);
        // Robolectric does not lay out a ListView by itself; without populateItems, getChildAt
        // would return null and the click would have no row view.
        shadowOf(list).populateItems();
        // The position is passed as both position and id. The summary then starts the events
        // screen, and nextStarted hands back that intent so each test can launch it under its own
        // controller.
        list.performItemClick(list.getChildAt(position), position, position);
        return nextStarted();
    }

    private static String text(ACMonitoringCheckEventsActivity a, int id) {
        // Assumes the id names a TextView; any other view fails with a ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView eventsOf(ACMonitoringCheckEventsActivity a) {
        // The adapter is set only once the events have arrived, so a null adapter means the reply
        // is still pending.
        ListView events = a.findViewById(R.id.checkEventsListView);
        waitUntil("the events", () -> events.getAdapter() != null);
        return events;
    }

    @Test
    public void showsTheDetailsTheEventsAndTheChart() throws Exception {
        // Row 2 of the summary is the check the assertions below identify as "Database".
        ACMonitoringCheckEventsActivity a = launch(ACMonitoringCheckEventsActivity.class, rowOfSummary(2)).get();
        ListView events = eventsOf(a);

        assertEquals("Database", text(a, R.id.checkTitleTextView));
        assertEquals(Arrays.asList("TCP", "Monitoring Pro", "db.example.org", "5432", "60 seconds", "10 seconds"),
                Arrays.asList(text(a, R.id.checkProtocolTextView), text(a, R.id.checkPlanTextView), text(a, R.id.checkIpTextView),
                        text(a, R.id.checkPortTextView), text(a, R.id.checkFrequencyTextView), text(a, R.id.checkTimeoutTextView)));
        // Frequency 60 s: ceil(60 / 37.5) = 2 periods.
        assertEquals("Status in the last 2 hours", text(a, R.id.checkEventsTitleTextView));
        // The events request's path ends in "/303/2"; the 2 is the period count from the title
        // asserted above.
        assertTrue(requestsTo("GetMonitoringCheckEvents").get(0).getString("path").endsWith("/303/2"));

        // Newest first; with a threshold of 2 the first failure is a warning, the later ones errors.
        List<String> statuses = new ArrayList<>();
        // Reading the list oldest first gives OK, OK, then the first failure, which is still under
        // the threshold of 2 and so a warning, then three failures that reach it and become
        // errors.
        for (int i = 0; i < events.getAdapter().getCount(); i++) {
            statuses.add(((MonitoringEntry) events.getAdapter().getItem(i)).getEventStatus().name());
        }
        assertEquals(Arrays.asList("MonitoringError", "MonitoringError", "MonitoringError", "MonitoringWarning",
                "MonitoringOK", "MonitoringOK"), statuses);
        // Rows are built only now, after the status list was read from the adapter, so the region
        // text comes from the first row's real view.
        shadowOf(events).populateItems();
        assertEquals("EUROPE - SOUTH", ((TextView) events.getChildAt(0).findViewById(R.id.regionTextView)).getText().toString());
        // With events present the events box is shown and the warning box stays hidden, the
        // reverse of the case tested next.
        assertEquals(View.VISIBLE, a.findViewById(R.id.eventsBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.warningBox).getVisibility());

        // The chart page, then (once it has loaded) its script with one bar per status run and the colours in use.
        WebView chart = a.findViewById(R.id.checkEventsWebView);
        // Before the page has loaded, the WebView has loaded only the local chart page and no
        // script.
        assertEquals("file:///android_asset/index.html", shadowOf(chart).getLastLoadedUrl());
        // Robolectric's WebView does not run pages, so the test fires the client's onPageFinished
        // itself; that callback is what sends the chart script.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, "file:///android_asset/index.html");
        String js = shadowOf(chart).getLastLoadedUrl();
        // The script opens with the newest run, the errors, so its first drawChart call is for
        // 'Error'.
        assertTrue(js, js.startsWith("javascript:drawChart('Error', '"));
        assertTrue(js, js.contains("drawChart('Warning', '") && js.contains("drawChart('OK', '"));
        // The script ends by passing three colours to done, after the drawChart calls.
        assertTrue(js, js.endsWith("done('#DF3A01', '#FFBF00', '#088A08');"));
    }

    @Test
    public void aCheckWithoutEventsShowsTheWarningBox() {
        ACMonitoringCheckEventsActivity a = launch(ACMonitoringCheckEventsActivity.class, rowOfSummary(3)).get();
        // A check with no events never sets the events adapter, so the test waits on the warning
        // box, which is what that case shows.
        waitUntil("the warning box", () -> a.findViewById(R.id.warningBox).getVisibility() == View.VISIBLE);
        assertEquals("FTP", text(a, R.id.checkTitleTextView));
        // Without events both the chart box and the events box are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.graphBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.eventsBox).getVisibility());
    }

    @Test
    public void fromAPushItFindsTheCheckById() throws Exception {
        // The login here differs from the datacenter named in the push, so the check must be found
        // from the push's own ids.
        login(1);
        // Page 18 of a push: the monitoring datacenter and the check's id.
        Intent push = new Intent(app(), ACMonitoringCheckEventsActivity.class);
        push.putExtra("datacenterId", 100);
        push.putExtra("checkId", 302);
        ACMonitoringCheckEventsActivity a = launch(ACMonitoringCheckEventsActivity.class, push).get();
        ListView events = eventsOf(a);

        assertEquals("Mail server", text(a, R.id.checkTitleTextView));
        // "Mail server" has five events in the reply.
        assertEquals(5, events.getAdapter().getCount());
        // One failure, under the threshold of 3: a warning.
        assertEquals("MonitoringWarning", ((MonitoringEntry) events.getAdapter().getItem(0)).getEventStatus().name());
        // The events request goes to the host of the datacenter the push names.
        assertEquals("monitoring.nimbushost.example", requestsTo("GetMonitoringCheckEvents").get(0).getString("host"));
    }

    @Test
    public void aRecreatedScreenKeepsItsCheckAndAPushForAGoneCheckShowsNone() {
        ActivityController<ACMonitoringCheckEventsActivity> controller = launch(ACMonitoringCheckEventsActivity.class, rowOfSummary(2));
        eventsOf(controller.get());
        // Recreation rebuilds the activity from saved state; the asserts that follow show it still
        // knows its check and reloads the same six events.
        controller.recreate();
        assertEquals(6, eventsOf(controller.get()).getAdapter().getCount());
        assertEquals("Database", text(controller.get(), R.id.checkTitleTextView));

        // Only a check id is given, with no datacenter; 399 matches no check in the list, so the
        // screen has no check to show.
        Intent push = new Intent(app(), ACMonitoringCheckEventsActivity.class).putExtra("checkId", 399);
        ACMonitoringCheckEventsActivity a = launch(ACMonitoringCheckEventsActivity.class, push).get();
        // A task queued after the screen's check list answers after it.
        final boolean[] answered = {false};
        // AsyncTask.execute runs tasks one after another, so when this empty task's onPostExecute
        // runs, the screen's check-list task has already answered.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { answered[0] = true; }
        }.execute();
        waitUntil("the check list", () -> answered[0]);
        // The title stays empty because no check matched, not because the list is still loading.
        assertEquals("", text(a, R.id.checkTitleTextView));
    }

    @Test
    public void anErrorReplyShowsTheErrorWithoutLoggingOut() {
        // The summary's row intent is taken first, so the failure set next hits only the events
        // screen's own GetMonitoringCheckEvents request.
        Intent row = rowOfSummary(0);
        // This failure makes the error dialog show the message asserted below.
        StandIn.failNext("GetMonitoringCheckEvents", 7);
        ACMonitoringCheckEventsActivity a = launch(ACMonitoringCheckEventsActivity.class, row).get();
        waitUntil("the error", () -> dialog(a, "errorDialog") != null);

        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Invalid parameters.", shadowOf(shown).getMessage().toString());
        // Dismissing the dialog must not start any screen, the login screen included;
        // getNextStartedActivity returning null proves it.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        // After a failed load the events box stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.eventsBox).getVisibility());
    }
}
