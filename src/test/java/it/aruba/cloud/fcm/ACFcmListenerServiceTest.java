/*
 * Drives ACFcmListenerService with the intents a push delivery brings, then checks the
 * notifications it posts, the intents they open, and the calls the session then makes to the test
 * web service. Each delivery creates the service and starts it with one intent; a message's data
 * keys become string extras. Notifications are found by the hashCode of their text, which the
 * service must use as the id, so equal texts share one notification. Each notification's saved
 * intents are flattened into "Name{sorted extras}" strings, so a whole back stack compares as one
 * list. A reset before each test empties the recorded requests, devices and tokens.
 */
package it.aruba.cloud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;
import it.aruba.cloud.ui.monitoring.ACMonitoringCheckEventsActivity;

public class ACFcmListenerServiceTest extends AppTestBase {

    /** Starts the service registered in the manifest with an intent, as the push service does. */
    private static void deliver(Intent intent) {
        // create runs onCreate, then startCommand(0, 1) passes the intent with flags 0 and start
        // id 1, as one delivery would.
        Robolectric.buildService(ACFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static void newToken(String token) {
        // The service reads the device token from the "token" extra; the first test sees it return
        // as deviceId at login.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /** A push message with the given data keys and values (key, value, key, value...). */
    private static void message(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Steps by two: even indexes are keys, odd ones their values; a trailing key with no value
        // makes keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        deliver(intent);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intents the notification shown for that text opens, back stack first. */
    private static Intent[] tapIntents(String text) {
        // The id is the text's hashCode; a different text gives a different id, so this lookup
        // finds only the notification for that exact text.
        Notification n = notifications().getNotification(text.hashCode());
        assertNotNull("no notification for " + text, n);
        // The PendingIntent keeps every intent it was built from in the order given, so the root
        // screen comes first and the page itself last.
        return shadowOf(n.contentIntent).getSavedIntents();
    }

    /** "SimpleClassName{key=value, ...}" with the extras sorted by key. */
    private static String describe(Intent intent) {
        String name = intent.getComponent().getClassName();
        Bundle extras = intent.getExtras();
        TreeSet<String> parts = new TreeSet<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Strings are quoted and other values are not, so serverName="" and serverId=1001
                // tell type apart; the TreeSet sorts keys, e.g. datacenterId before serverId.
                parts.add(key + "=" + (value instanceof String ? "\"" + value + "\"" : value));
            }
        }
        // Keeps only the text after the last dot, e.g. a class ACJobsListActivity with extra
        // datacenterId 1 gives "ACJobsListActivity{datacenterId=1}".
        return name.substring(name.lastIndexOf('.') + 1) + "{" + String.join(", ", parts) + "}";
    }

    private static List<String> describe(Intent[] intents) {
        List<String> out = new ArrayList<>();
        for (Intent i : intents) {
            out.add(describe(i));
        }
        return out;
    }

    @Test
    public void aNewTokenIsSentAtLoginAndDisconnectedAtLogout() throws Exception {
        // Given before login, so the login request can send it as deviceId.
        newToken("device-token-1");

        login(1);
        List<JSONObject> logins = requestsTo("GetUserAuthenticationToken");
        // The last token request is this login's.
        String query = logins.get(logins.size() - 1).getString("query");
        assertTrue(query, query.contains("deviceId=device-token-1"));
        assertTrue(query, query.contains("os=android"));
        // The service keeps each registered device under its token in the state's Devices object.
        assertTrue(standInState().getJSONObject("Devices").has("device-token-1"));

        ACApplication.logout();
        waitUntil("the login screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // get(0) is this logout's call, since the reset before the test cleared earlier requests.
        String disconnect = requestsTo("SetDeviceDisconnected").get(0).getString("query");
        assertTrue(disconnect, disconnect.contains("deviceId=device-token-1"));
        // Disconnecting removes the device from the service's Devices.
        assertFalse(standInState().getJSONObject("Devices").has("device-token-1"));
    }

    @Test
    public void aMessageShowsANotificationThatOpensItsPageOnABackStack() {
        // Each row is a page id, then the expected intents, root first: Manage pages start on the
        // home screen's ManageView, jobs and logs on JobsView, monitoring pages on the summary.
        String home = "ACTabHomeActivity{activityState=ManageView}";
        String jobsHome = "ACTabHomeActivity{activityState=JobsView}";
        Object[][] pages = {
                {"0", "ACTabHomeActivity{activityState=DashboardView, datacenterId=1}"},
                {"1", home, "ACCloudServersListActivity{datacenterId=1}"},
                {"2", home, "ACCloudServerDetailsActivity{datacenterId=1, serverId=1001, serverName=\"\"}"},
                {"3", home, "ACCloudServerDetailsActivity{datacenterId=1, serverId=1001, serverName=\"\"}",
                        "ACCloudServerPriceActivity{datacenterId=1, licenses=[], resourceName=\"\", resourceType=CloudServer, serverId=1001}"},
                {"4", "ACTabHomeActivity{activityState=CreditView, datacenterId=1}"},
                {"5", "ACMonitoringSummaryActivity{datacenterId=1}"},
                {"6", "ACMonitoringSummaryActivity{}", "ACMonitoringActivity{datacenterId=1, status=MonitoringError}"},
                {"7", "ACMonitoringSummaryActivity{}", "ACMonitoringActivity{datacenterId=1, status=MonitoringWarning}"},
                {"8", home, "ACVirtualSwitchListActivity{datacenterId=1}"},
                {"9", home, "ACVirtualSwitchListActivity{}", "ACVirtualSwitchDetailActivity{datacenterId=1, resourceId=1001}"},
                {"10", home, "ACVirtualSwitchListActivity{}", "ACCloudServerPriceActivity{datacenterId=1, resourceType=VirtualSwitch}"},
                {"11", home, "ACIpAddressListActivity{datacenterId=1}"},
                {"12", home, "ACIpAddressListActivity{}", "ACIpAddressDetailActivity{datacenterId=1, resourceId=1001}"},
                {"13", home, "ACIpAddressListActivity{}", "ACCloudServerPriceActivity{datacenterId=1, resourceType=IpAddress}"},
                {"14", jobsHome, "ACJobsListActivity{datacenterId=1}"},
                {"15", jobsHome, "ACJobsListActivity{datacenterId=1}"},
                {"16", jobsHome, "ACLogsListActivity{datacenterId=1}"},
                {"17", jobsHome, "ACLogsListActivity{datacenterId=1}"},
                {"18", "ACMonitoringSummaryActivity{datacenterId=1}", "ACMonitoringCheckEventsActivity{checkId=1001, datacenterId=1}"},
        };
        for (Object[] page : pages) {
            String text = "Message for page " + page[0];
            // cid 1001 turns into serverId, resourceId or checkId depending on the page, and pages
            // 0, 1, 4, 5, 8, 11 and 14–17 carry no id.
            message("text", text, "dc", "1", "pid", (String) page[0], "cid", "1001");

            // Each row has its own text, so its own id, and earlier rows stay posted.
            Notification n = notifications().getNotification(text.hashCode());
            assertNotNull("page " + page[0], n);
            assertEquals("Cloud Manager", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            assertEquals(text, n.tickerText.toString());
            assertEquals(R.drawable.ic_notification_small, n.getSmallIcon().getResId());
            assertNotNull(n.getLargeIcon());
            assertEquals("WelreZa_channel_01", n.getChannelId());
            // subList(1, …) drops the page id, leaving the expected stack to compare with the
            // described intents.
            assertEquals("page " + page[0], Arrays.asList(page).subList(1, page.length), describe(tapIntents(text)));
        }
        // One notification per row: no row's text replaced another's.
        assertEquals(pages.length, notifications().size());
        // The service creates this channel with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel("WelreZa_channel_01").getImportance());
    }

    @Test
    public void aSecondMessageWithTheSameTextReplacesTheFirst() {
        // Datacenter 1, page 1 (server list); the second message has the same text but datacenter
        // 2, page 11 (IP list).
        message("text", "Server started", "dc", "1", "pid", "1");
        message("text", "Server started", "dc", "2", "pid", "11");

        // Same text, same id: the second notification replaced the first, so only one remains.
        assertEquals(1, notifications().size());
        Intent[] intents = tapIntents("Server started");
        // The page intent is the last one; it holds datacenter 2 from the second message.
        assertEquals("ACIpAddressListActivity{datacenterId=2}", describe(intents[intents.length - 1]));
    }

    @Test
    public void twoMessagesForTheSamePageKeepTheirOwnServer() {
        message("text", "web-01 started", "dc", "1", "pid", "2", "cid", "1001");
        message("text", "db-01 started", "dc", "1", "pid", "2", "cid", "1002");

        // Different texts, different notifications; the first still opens server 1001 after a
        // second message for the same page.
        Intent[] first = tapIntents("web-01 started");
        assertEquals(1001, first[first.length - 1].getIntExtra("serverId", 0));
    }

    @Test
    public void aMalformedMessageShowsNoNotification() {
        // No datacenter, an unknown page, no text: the service throws as written.
        assertThrows(NumberFormatException.class, () -> message("text", "a", "pid", "1"));
        // Page 99 is outside 0–18, and the service throws IllegalStateException for it.
        assertThrows(IllegalStateException.class, () -> message("text", "b", "dc", "1", "pid", "99"));
        assertThrows(NullPointerException.class, () -> message("dc", "1", "pid", "1"));
        // None of the three failing deliveries posted anything.
        assertEquals(0, notifications().size());
    }

    @Test
    public void theServerPricePageOpensFromTheNotificationAndShowsThePrice() {
        // The price page fetches with the session's token, so a login comes first.
        login(1);
        message("text", "Price changed", "dc", "1", "pid", "3", "cid", "1001");
        Intent[] intents = tapIntents("Price changed");

        // The last saved intent is the price page itself, started directly with its extras.
        ACCloudServerPriceActivity price = launch(ACCloudServerPriceActivity.class, intents[intents.length - 1]).get();
        TextView cpu = price.findViewById(R.id.cpuCountTextView);
        // The CPU text is set once the fetch answers; "2 CPU" and "4 GB" are the test data's
        // values for server 1001.
        waitUntil("the price", () -> cpu.getText().toString().equals("2 CPU"));
        assertEquals("4 GB", ((TextView) price.findViewById(R.id.ramCountTextView)).getText().toString());
        assertEquals("Price", price.getSupportActionBar().getTitle());
    }

    @Test
    public void theCheckEventsPageOpensFromTheNotificationAndShowsTheCheck() {
        // Logs in on datacenter 100, the one the message names, so the check's fetch reaches it.
        login(100);
        message("text", "Website is down", "dc", "100", "pid", "18", "cid", "301");
        Intent[] intents = tapIntents("Website is down");

        ACMonitoringCheckEventsActivity events = launch(ACMonitoringCheckEventsActivity.class, intents[intents.length - 1]).get();
        ListView list = events.findViewById(R.id.checkEventsListView);
        // The adapter is set only when events arrive, so both a null and an empty list are waited
        // past.
        waitUntil("the check's events", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Website", ((TextView) events.findViewById(R.id.checkTitleTextView)).getText().toString());
        assertEquals("www.example.org", ((TextView) events.findViewById(R.id.checkIpTextView)).getText().toString());
        // Check 301 holds six events in the test data.
        assertEquals(6, list.getAdapter().getCount());
    }
}
