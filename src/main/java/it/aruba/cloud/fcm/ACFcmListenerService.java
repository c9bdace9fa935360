/*
 * Turns each incoming push data message into a system notification whose tap opens one app page on
 * top of a built back stack. onMessageReceived passes the message's string map to
 * sendNotification. That method reads the text, datacenter id, page id and optional resource id,
 * builds the notification, then picks a chain of activity intents by page id. The chain is wrapped
 * in one PendingIntent and posted under an id taken from the text. On Android O and later the
 * notification goes on a high-importance channel, which is created on every call. No state is kept
 * between messages.
 */
package it.aruba.cloud.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welreza.phonegap.R;
import com.google.firebase.messaging.RemoteMessage;

import it.aruba.cloud.api.GcmRegistrationService;
import it.aruba.cloud.model.MonitoringSummary;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.ui.manage.ACCloudServerPriceActivity;
import it.aruba.cloud.ui.manage.cloudserver.ACCloudServerDetailsActivity;
import it.aruba.cloud.ui.manage.cloudserver.ACCloudServersListActivity;
import it.aruba.cloud.ui.manage.ipaddress.ACIpAddressDetailActivity;
import it.aruba.cloud.ui.manage.ipaddress.ACIpAddressListActivity;
import it.aruba.cloud.ui.manage.virtualswitch.ACVirtualSwitchDetailActivity;
import it.aruba.cloud.ui.manage.virtualswitch.ACVirtualSwitchListActivity;
import it.aruba.cloud.ui.monitoring.ACMonitoringActivity;
import it.aruba.cloud.ui.monitoring.ACMonitoringCheckEventsActivity;
import it.aruba.cloud.ui.monitoring.ACMonitoringSummaryActivity;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;
import it.aruba.cloud.ui.operation.logs.ACLogsListActivity;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives messages through GcmRegistrationService; the inherited onMessageReceived runs before
 * each notification is built.
 */
public class ACFcmListenerService extends GcmRegistrationService {

    /**
     * Create a notification and dispatch it.
     */
    @SuppressWarnings({"unused", "deprecation"})
    private void sendNotification(Map<String, String> data) {

        // Example payload {"text":"Server down","dc":"1","pid":"2","cid":"57"} gives datacenterId
        // 1 and page 2, which opens server 57's details above the home screen in ManageView.
        String message = data.get("text");
        // "dc" and "pid" are parsed for every page, before anything is built, so a missing or
        // non-numeric value throws NumberFormatException and no notification appears.
        int datacenterId       = Integer.parseInt(data.get("dc"));
        int pageId = Integer.parseInt(data.get("pid"));
        // Kept as a string: the resource pages parse it themselves and throw on a missing or
        // non-numeric value.
        String cid = data.get("cid");

        // The deprecated context-only builder is why the method suppresses deprecation warnings;
        // the channel is attached further down for Android O and later.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_notification_large)).getBitmap())
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setColor(Color.WHITE)
                .setTicker(message)
                .setAutoCancel(true)
                .setPriority(4);

        // Each case below adds intents in order from bottom to top: back navigation from the page
        // that opens walks down this stack instead of leaving the app.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

        Intent intent;

        // Page ids run from 0 to 18. Any other id adds no intent, and getPendingIntent on an empty
        // TaskStackBuilder throws IllegalStateException.
        switch (pageId) {
            case 0: //Overview
                // addParentStack adds only the manifest-declared parents of the given activity;
                // the activity itself is pushed by the addNextIntent that follows.
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.DashboardView);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 1: //CloudServer
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                // The home screen sits below the list in ManageView and carries no datacenterId;
                // only the top page gets it.
                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACCloudServersListActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 2: //Cloudserver's Detail
                // Only the detail pages parse "cid", so a bad id affects only pages 2, 3, 9, 12
                // and 18.
                int idCloudServer = Integer.parseInt(cid);

                //get the parent stack activities instance from manifest
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                // Details pages have the same two-level stack as list pages: the home screen in
                // ManageView, then the page itself.
                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACCloudServerDetailsActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("serverId", idCloudServer);
                // The payload carries no server name, so the details page gets an empty one.
                intent.putExtra("serverName", "");
                taskStackBuilder.addNextIntent(intent);
                break;

            case 3: // CS's Price
                int idc = Integer.parseInt(cid);

                //get the parent stack activities instance from manifest
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                // The price page is pushed above the server's details, so Back from prices returns
                // to that server.
                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACCloudServerDetailsActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("serverId", idc);
                intent.putExtra("serverName", "");
                taskStackBuilder.addNextIntent(intent);

                // The same price activity serves servers, virtual switches and IP addresses;
                // resourceType picks the kind, and only this case passes a serverId and a name.
                intent = new Intent(this, ACCloudServerPriceActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("serverId", idc);
                intent.putExtra("resourceName", "");
                intent.putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.CloudServer);
                // The payload names no licences; the price page needs a list for a server.
                intent.putParcelableArrayListExtra("licenses", new ArrayList<ServerDetails.License>());
                taskStackBuilder.addNextIntent(intent);
                break;

            case 4: // Credits
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                // The credits page is a state of the home screen, so this stack has a single
                // pushed intent.
                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.CreditView);

                taskStackBuilder.addNextIntent(intent);
                break;

            case 5: // Monitoring
                // Monitoring pages hang under monitoring activities rather than under the home
                // screen.
                taskStackBuilder.addParentStack(ACMonitoringSummaryActivity.class);

                intent = new Intent(this, ACMonitoringSummaryActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 6: // Monitoring Error
                taskStackBuilder.addParentStack(ACMonitoringActivity.class);

                // Pages 6 and 7 open the same activity and differ only in the status extra.
                intent = new Intent(this, ACMonitoringActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("status", MonitoringSummary.MonitoringCheckStatus.MonitoringError);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 7: // Monitoring Warning
                taskStackBuilder.addParentStack(ACMonitoringActivity.class);

                intent = new Intent(this, ACMonitoringActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("status", MonitoringSummary.MonitoringCheckStatus.MonitoringWarning);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 8: //VirtualSwitch
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                // Pages 8 to 13 use the same pattern for virtual switches and IP addresses: list,
                // details and price, each above the home screen in ManageView.
                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACVirtualSwitchListActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 9: //VirtualSwitch's Detail
                int idVirtualSwitch = Integer.parseInt(cid);

                //get the parent stack activities instance from manifest
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                // Here the list sits between the home screen and the details; the list intent
                // carries no extras.
                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACVirtualSwitchListActivity.class);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACVirtualSwitchDetailActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("resourceId", idVirtualSwitch);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 10: // VS's Price
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACVirtualSwitchListActivity.class);
                taskStackBuilder.addNextIntent(intent);

                // No switch id is passed, so the price page is told only the datacenter and the
                // resource type.
                intent = new Intent(this, ACCloudServerPriceActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.VirtualSwitch);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 11: //IPAddress
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACIpAddressListActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 12: //IPAddress's Detail
                int idIPAddress = Integer.parseInt(cid);

                //get the parent stack activities instance from manifest
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                // The intermediate list is pushed with no extras, the same as the virtual-switch
                // stack in case 9.
                taskStackBuilder.addNextIntent(new Intent(this, ACIpAddressListActivity.class));

                intent = new Intent(this, ACIpAddressDetailActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("resourceId", idIPAddress);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 13: // IP's Price
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.ManageView);
                taskStackBuilder.addNextIntent(intent);

                taskStackBuilder.addNextIntent(new Intent(this, ACIpAddressListActivity.class));

                intent = new Intent(this, ACCloudServerPriceActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                intent.putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.IpAddress);
                taskStackBuilder.addNextIntent(intent);
                break;

            // Ids 14 and 15 fall through to the same jobs stack, and 16 and 17 below share the
            // logs stack; both sit above the home screen in JobsView.
            case 14: //Job
            case 15:
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.JobsView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACJobsListActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 16: //Logs
            case 17:
                taskStackBuilder.addParentStack(ACTabHomeActivity.class);

                intent = new Intent(this, ACTabHomeActivity.class);
                intent.putExtra("activityState", ACTabHomeActivity.ViewState.JobsView);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACLogsListActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);
                break;

            case 18: //Monitoring Check Detail
                taskStackBuilder.addParentStack(ACMonitoringSummaryActivity.class);

                // The check-events page is pushed above the monitoring summary, so Back leads to
                // the summary for the same datacenter.
                intent = new Intent(this, ACMonitoringSummaryActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                taskStackBuilder.addNextIntent(intent);

                intent = new Intent(this, ACMonitoringCheckEventsActivity.class);
                intent.putExtra("datacenterId", datacenterId);
                // The check page reads the id as an int.
                intent.putExtra("checkId", Integer.parseInt(cid));
                taskStackBuilder.addNextIntent(intent);
                break;
        }

        // The request code comes from the text, like the notification id: a notification replacing
        // one with the same text also updates its pending intent, while notifications with other
        // texts keep their own extras.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent( message.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT );
        // Tapping the notification launches the whole stack built above, with the last added
        // intent in front.
        notBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset its importance or the user's settings, so repeating this on every message is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "WelreZa_channel_01";
            // IMPORTANCE_HIGH lets the notification pop up on screen on Android O and later; older
            // versions use the builder's priority instead.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Standard", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notBuilder.setChannelId(channelId);
        }

        // The id comes from the text, so a new message with identical text replaces the earlier
        // notification instead of adding one. A payload without "text" has thrown
        // NullPointerException at the pending intent's request code already.
        int suggNotificationId = message.hashCode();

        // Posting under an id already shown replaces that notification. For example, two messages
        // both reading "Server down" leave one entry, which points at the second message's page.
        notificationManager.notify(suggNotificationId, notBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The inherited handling runs first; a parse error in sendNotification then propagates out
        // of this callback.
        super.onMessageReceived(remoteMessage);

        // Only the data map is read; any notification block carried by the message is ignored
        // here.
        sendNotification(remoteMessage.getData());
    }
}
