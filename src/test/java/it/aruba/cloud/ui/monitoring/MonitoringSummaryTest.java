/*
 * Tests the monitoring summary screen: the per-status counts, the checks list, the buttons that
 * open the status-filtered lists, a row that opens a check's events, the login menu item, and the
 * error and expired-session paths. Every test logs in first and waits for the checks to arrive,
 * because the screen loads them asynchronously.
 */
package it.aruba.cloud.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.model.MonitoringSummary;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class MonitoringSummaryTest extends AppTestBase {

    private ACMonitoringSummaryActivity openSummary() {
        // Must run before launch, because the summary's request needs a session from the start.
        login(100);
        ACMonitoringSummaryActivity activity = launch(ACMonitoringSummaryActivity.class,
                new Intent(app(), ACMonitoringSummaryActivity.class)).get();
        return activity;
    }

    private static String text(ACMonitoringSummaryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCountsAndChecksAndOpensTheFilteredLists() {
        ACMonitoringSummaryActivity summary = openSummary();
        ListView list = summary.findViewById(R.id.summaryListView);
        // The counts and the list come from one reply, so a non-empty adapter means both are
        // filled.
        waitUntil("the checks", () -> list.getAdapter().getCount() > 0);

        assertEquals("OK: 2", text(summary, R.id.summaryOKCountTextView));
        assertEquals("Warning: 3", text(summary, R.id.summaryWarningCountTextView));
        assertEquals("Error: 1", text(summary, R.id.summaryErrorCountTextView));
        // The list holds all six checks, matching the 2 + 3 + 1 in the counts above.
        assertEquals(6, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        // Only rows that populateItems lays out have views, so the test asserts a subset of the
        // names.
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("Website", "Mail server", "Database", "FTP", "Gateway")));

        // Each status button starts the filtered list with its status as a serializable extra;
        // nextStarted takes the intents in turn.
        summary.findViewById(R.id.summaryWarningButton).performClick();
        Intent warning = nextStarted();
        assertEquals(ACMonitoringActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals(MonitoringSummary.MonitoringCheckStatus.MonitoringWarning, warning.getSerializableExtra("status"));
        summary.findViewById(R.id.summaryErrorButton).performClick();
        assertEquals(MonitoringSummary.MonitoringCheckStatus.MonitoringError, nextStarted().getSerializableExtra("status"));

        // A row opens that check's events.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Row 2 is "Database", the same check the events tests reach through rowOfSummary(2).
        Intent events = nextStarted();
        assertEquals(ACMonitoringCheckEventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("Database", ((MonitoringSummary.MonitoringCheck) events.getParcelableExtra("check")).getName());
    }

    @Test
    public void theLoginItemOpensTheLoginScreen() {
        ACMonitoringSummaryActivity summary = openSummary();
        ListView list = summary.findViewById(R.id.summaryListView);
        waitUntil("the checks", () -> list.getAdapter().getCount() > 0);

        // clickMenuItem returns true only if the menu item was found and handled.
        assertTrue(shadowOf(summary).clickMenuItem(R.id.action_login));
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening the login screen also finishes the summary.
        assertTrue(summary.isFinishing());
    }

    @Test
    public void anErrorReplyShowsTheError() {
        login(100);
        // The failure given here produces the "not found" message asserted below.
        StandIn.failNext("GetMonitoringServicesChecks", 6);
        ACMonitoringSummaryActivity summary = launch(ACMonitoringSummaryActivity.class,
                new Intent(app(), ACMonitoringSummaryActivity.class)).get();
        waitUntil("the error", () -> dialog(summary, "errorDialog") != null);

        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The resource was not found.", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The plain error only closes the dialog; no screen starts.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        login(100);
        // The session is made unrenewable before launch, so the very first request fails.
        expireSessionForGood();
        ACMonitoringSummaryActivity summary = launch(ACMonitoringSummaryActivity.class,
                new Intent(app(), ACMonitoringSummaryActivity.class)).get();
        waitUntil("the error", () -> dialog(summary, "errorDialog") != null);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login screen starts only after the error dialog is dismissed, so the test waits for
        // it instead of checking at once.
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
