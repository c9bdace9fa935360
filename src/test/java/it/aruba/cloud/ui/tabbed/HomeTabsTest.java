/*
 * Checks the tab bar of the home activity: which fragment each tab button shows and which button
 * is selected, and the screens opened by the rows of the manage and operations lists. It also
 * checks that the tab survives a recreate, that push-message extras pick the tab and datacenter,
 * and that errors are handled. A plain error only shows a message, while an expired session shows
 * its message, sends one disconnect request, clears the credentials and opens the login screen.
 * shown reads the fragment in the page container, and tab clicks a button and idles the main
 * looper so the fragment change has run before anything is read.
 */
package it.aruba.cloud.ui.tabbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.welreza.phonegap.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.manage.cloudserver.ACCloudServersListActivity;
import it.aruba.cloud.ui.manage.ipaddress.ACIpAddressListActivity;
import it.aruba.cloud.ui.manage.virtualswitch.ACVirtualSwitchListActivity;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;
import it.aruba.cloud.ui.operation.logs.ACLogsListActivity;

public class HomeTabsTest extends AppTestBase {

    private static Fragment shown(ACTabHomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
    }

    /** Clicks each row of the shown list tab and returns the screens they open, in order. */
    private static String[] rowTargets(ACTabHomeActivity home) {
        ListView list = ((ListFragment) shown(home)).getListView();
        // populateItems lays out the rows so that getChildAt returns real views for the clicks.
        shadowOf(list).populateItems();
        String[] out = new String[list.getCount()];
        for (int i = 0; i < out.length; i++) {
            // The row index is passed as both position and id. Each click's intent is taken by
            // nextStarted, so the next row's target is read fresh.
            list.performItemClick(list.getChildAt(i), i, i);
            out[i] = nextStarted().getComponent().getClassName();
        }
        return out;
    }

    private static void tab(ACTabHomeActivity home, int button) {
        home.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theManageAndOperationsRowsOpenTheirLists() {
        login(1);
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()).get();

        tab(home, R.id.tab_manage_button);
        assertTrue(shown(home) instanceof ACManageFragment);
        // Joining with commas checks the targets' order and count in one assertion.
        assertEquals(String.join(",", ACCloudServersListActivity.class.getName(), ACVirtualSwitchListActivity.class.getName(),
                ACIpAddressListActivity.class.getName()), String.join(",", rowTargets(home)));

        tab(home, R.id.tab_jobs_button);
        assertTrue(shown(home) instanceof ACOperationsFragment);
        assertEquals(String.join(",", ACJobsListActivity.class.getName(), ACLogsListActivity.class.getName()),
                String.join(",", rowTargets(home)));
    }

    @Test
    public void theTabsSwitchAndTheTabIsKeptAcrossARestart() {
        login(1);
        ActivityController<ACTabHomeActivity> controller = launch(ACTabHomeActivity.class, new Intent());
        ACTabHomeActivity home = controller.get();
        assertTrue(shown(home) instanceof DashboardFragment);
        assertTrue(home.findViewById(R.id.tab_dashboard_button).isSelected());

        tab(home, R.id.tab_credit_button);
        assertTrue(shown(home) instanceof CreditFragment);
        assertTrue(home.findViewById(R.id.tab_credit_button).isSelected());
        assertFalse(home.findViewById(R.id.tab_dashboard_button).isSelected());

        tab(home, R.id.tab_manage_button);
        // recreate rebuilds the activity as on a configuration change; the new instance must come
        // back on the manage tab rather than on the dashboard.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ACTabHomeActivity again = controller.get();
        assertTrue(shown(again) instanceof ACManageFragment);
        assertTrue(again.findViewById(R.id.tab_manage_button).isSelected());
        assertFalse(again.findViewById(R.id.tab_dashboard_button).isSelected());
        tab(again, R.id.tab_jobs_button);
        assertTrue(shown(again) instanceof ACOperationsFragment);
    }

    @Test
    public void aPushMessageOpensItsTabOnItsDatacenter() throws Exception {
        login(1);
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()
                .putExtra("datacenterId", 2).putExtra("activityState", ACTabHomeActivity.ViewState.JobsView)).get();

        assertTrue(shown(home) instanceof ACOperationsFragment);
        assertTrue(home.findViewById(R.id.tab_jobs_button).isSelected());
        assertEquals("dc2.nimbushost.example", ACSession.getInstance().getDatacenter().getHost());

        tab(home, R.id.tab_dashboard_button);
        waitUntil("the dashboard", () -> !((android.widget.TextView) home.findViewById(R.id.activeCloudServersTextView)).getText().toString().equals("-"));
        // The dashboard loaded after the switch must also use datacenter 2's host.
        assertEquals("dc2.nimbushost.example", requestsTo("GetVirtualDatacenter/").get(0).getString("host"));
    }

    @Test
    public void anErrorShowsItsMessageAndAnExpiredSessionLogsOut() throws Exception {
        login(1);
        // Makes the dashboard's first load fail with an error that is not an expired session.
        StandIn.failNext("GetVirtualDatacenter", 1);
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()).get();
        waitUntil("the error", () -> dialog(home, "errorDialog") != null);
        assertEquals("The operation could not be completed.", dialogMessage(home, "errorDialog"));
        dialog(home, "errorDialog").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The ordinary error leaves the session intact, so no disconnect is sent.
        assertEquals(0, requestsTo("SetDeviceDisconnected").size());

        expireSessionForGood();
        // Switching away and back reloads the dashboard, so the next request meets the expired
        // session.
        tab(home, R.id.tab_credit_button);
        tab(home, R.id.tab_dashboard_button);
        waitUntil("the session error", () -> dialog(home, "errorDialog") != null);
        assertEquals("Your session has expired. Please log in again.", dialogMessage(home, "errorDialog"));
        dialog(home, "errorDialog").dismiss();

        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The expired session sends one disconnect and clears the credentials before the login
        // screen opens.
        assertEquals(1, requestsTo("SetDeviceDisconnected").size());
        assertFalse(ACSession.getInstance().hasCredentials());
    }
}
