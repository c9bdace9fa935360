/*
 * Robolectric tests of the cloud server list screen. Each test logs in with login, launches
 * ACCloudServersListActivity and waits in loadedList for either the list or its empty view. The
 * tests then check the rows and their icons, the intents started by a row tap and by the add menu
 * item, a reload after the session's datacenter changes, the empty-account message, and a failed
 * load that leads to a logout.
 */
package it.aruba.cloud.ui.manage.cloudserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.ui.manage.cloudserver.manage.create.ACCloudServerCreateActivity;

public class ACCloudServersListActivityTest extends AppTestBase {

    /**
     * Waits until either the list or the android.R.id.empty view is visible, so it returns for an
     * account with servers and for an empty one. populateItems then lays out the rows; without it
     * getChildAt would return null.
     */
    static ListView loadedList(ACCloudServersListActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        waitUntil("the server list", () -> list.getVisibility() == View.VISIBLE
                || activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Reads the row's icon drawable and returns the resource id it was created from, so tests can
     * compare it with R.drawable constants. The row must already be laid out by loadedList.
     */
    private static int icon(ListView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.iconImageView)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void listsTheServersWithResourcesAndStatusIcons() {
        login(1);
        ACCloudServersListActivity activity = launch(ACCloudServersListActivity.class, new Intent()).get();
        ListView list = loadedList(activity);

        // With login(1) the test expects four servers; row 0's subtitle joins its three resources
        // into one string.
        assertEquals(4, list.getCount());
        assertEquals("web-01", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("2 CPU, 4 GB, 140 GB",
                ((TextView) list.getChildAt(0).findViewById(R.id.subTitleTextView)).getText().toString());
        // The four rows cover pro on, pro off, smart on and pro archived, so each icon choice is
        // checked once.
        assertEquals(R.drawable.server_pro_on, icon(list, 0));
        assertEquals(R.drawable.server_pro_off, icon(list, 1));
        assertEquals(R.drawable.server_smart_on, icon(list, 2));
        assertEquals(R.drawable.server_pro_archived, icon(list, 3));
    }

    @Test
    public void aReloadWithFewerServersShowsJustThose() {
        login(1);
        ActivityController<ACCloudServersListActivity> controller = launch(ACCloudServersListActivity.class, new Intent());
        ListView list = loadedList(controller.get());
        assertEquals(4, list.getCount());

        // a screen opened from a push for datacenter 2 switches the session; then the list comes back
        controller.pause().stop();
        // The datacenter changes while the activity is stopped, so the reload can only come from
        // restart and resume.
        ACSession.getInstance().setDatacenter(new ServiceEndpoint(2));
        controller.restart().resume();
        // Row 0 is read through the adapter's getView instead of getChildAt, because the ListView
        // keeps its old child views until it is laid out again.
        waitUntil("the reload", () -> ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.titleTextView)).getText().toString().equals("app-cz"));
        assertEquals(1, list.getCount());
    }

    @Test
    public void anEmptyAccountShowsTheEmptyMessage() {
        login(100);
        ACCloudServersListActivity activity = launch(ACCloudServersListActivity.class, new Intent()).get();
        loadedList(activity);

        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.cloudservers_empty_message), empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void aRowOpensTheDetailsAndAddOpensTheWizard() {
        login(1);
        ACCloudServersListActivity activity = launch(ACCloudServersListActivity.class, new Intent()).get();
        ListView list = loadedList(activity);

        // Taps the third row with position and id both 2; the details intent should carry that
        // server's id, name and hypervisor type.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent details = nextStarted();
        assertEquals(ACCloudServerDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1003, details.getIntExtra("serverId", 0));
        assertEquals("smart-01", details.getStringExtra("serverName"));
        assertEquals(4, details.getIntExtra("hypervisorType", 0));

        // clickMenuItem returns true only when the menu item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_add));
        assertEquals(ACCloudServerCreateActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndAnExpiredSessionLogsOut() throws Exception {
        login(1);
        // The session is expired before launch, so the first load already fails.
        expireSessionForGood();
        ACCloudServersListActivity activity = launch(ACCloudServersListActivity.class, new Intent()).get();
        waitUntil("the error", () -> dialog(activity, "errorDialog") != null);

        // The logout is expected only after the error dialog is dismissed, so the test waits for
        // the start of ACLoginActivity after the dismissal.
        dialog(activity, "errorDialog").dismiss();
        // peekNextStartedActivity leaves the intent in place, so nextStarted can still take it on
        // the next line.
        waitUntil("the logout", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("it.aruba.cloud.ui.login.ACLoginActivity", nextStarted().getComponent().getClassName());
        // Exactly one SetDeviceDisconnected request is expected, so the logout must not send it
        // twice.
        assertEquals(1, requestsTo("SetDeviceDisconnected").size());
    }
}
