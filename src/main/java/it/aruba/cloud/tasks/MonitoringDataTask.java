/*
 * Downloads the event history of one monitoring check for the shared ACSession and reports it to a
 * listener. doInBackground passes three Integer values, check id, months and count, to
 * fetchCheckEventsWithRetry. That calls fetchCheckEvents and, only when the server reports the
 * session-expired code, logs in again through ACSession and fetches once more. fetchCheckEvents
 * reads the CheckEvents of the reply's first Value element, walks them from last to first, and
 * marks early failures with status 2 according to notificationThreshold. setThreshold should be
 * called before execute, since the field otherwise stays 0.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.MonitoringHistory;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.JsonDates;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class MonitoringDataTask extends AsyncTask {

    private int errorCode = 0;
    /**
     * Consecutive failures in one region needed before a failure keeps status 1; with 0 or 1,
     * every failure keeps it, since the count is already 1 on the first failure.
     */
    private int notificationThreshold;
    private MonitoringDataListener listener = null;

    public interface MonitoringDataListener {
        public void onEventsReceived(MonitoringHistory history);
        public void onMonitoringDataError(int errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }


    /**
     * Returns a history, empty when Value has no elements, or null on any failure; only a Success
     * that is not true updates errorCode. Value elements after the first are ignored, and count is
     * passed unchanged to each addEntry call.
     */
    public MonitoringHistory fetchCheckEvents(int checkId, int months, int count) {
        String link = null;
        URL url;

        try {
            // The check id and month count become path segments; URL-encoding their decimal text
            // leaves digits and a leading minus unchanged.
            link = "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsMonitoringPath() +
                    "/jsonp/GetMonitoringCheckEvents/callback/" +
                    URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                    URLEncoder.encode(String.valueOf(checkId), "UTF-8") + "/" +
                    URLEncoder.encode(String.valueOf(months), "UTF-8");
            url = new URL(link);
        } catch (Exception e) {
            return null;
        }

        MonitoringHistory history = new MonitoringHistory();

        if (isCancelled()) {
            return null;
        }
        // The download blocks; cancellation is checked before and after it so a cancelled task
        // does no parsing.
        String response = ACUtils.extractText(NetUtils.downloadJson(url));
        if (isCancelled()) {
            return null;
        }

        JSONObject obj;
        try {
            JSONTokener tk = new JSONTokener(response);
            obj = (JSONObject) tk.nextValue();
        } catch (Exception e) {
            Logger.error("[ACMonitoringDataAsyncTask] Invalid Json response: " + e);
            return null;
        }
        if (obj == null) {
            return null;
        }

        try {
            // A missing Success or ResultCode throws and ends in the outer catch, leaving
            // errorCode as it was.
            if (	obj.getBoolean("Success") != true) {
                this.errorCode = obj.getInt("ResultCode");
                Logger.error("[ACMonitoringDataAsyncTask] The 'Success' field is not true. Error code:", this.errorCode);
                return null;
            }

            JSONArray availabilityArray = obj.getJSONArray("Value");
            if (availabilityArray == null) {
                Logger.error("[ACMonitoringDataAsyncTask] There's no 'Value' field");
                return null;
            }

            // An empty Value array returns the empty history instead of null.
            if (availabilityArray.length() > 0) {
                JSONObject historyElement = availabilityArray.getJSONObject(0);
                JSONArray eventsArray = historyElement.getJSONArray("CheckEvents");

                Logger.debug("[ACMonitoringDataAsyncTask] Has received " + eventsArray.length() + " items");

                int regionId = -1;
                int eventCount = 0;

                // Events are read from the last index to the first, so consecutive failures are
                // counted in that direction and entries reach addEntry in that order.
                for (int i = eventsArray.length() - 1; i >= 0; --i) {
                    if (isCancelled()) {					return null;
                    }

                    // A malformed or missing event aborts the whole history, not just that entry.
                    JSONObject item = eventsArray.getJSONObject(i);
                    if (item == null) {
                        return null;
                    }

                    MonitoringHistory.MonitoringEntry entry = new MonitoringHistory.MonitoringEntry();
                    entry.setEventDateTime(JsonDates.parseJsonDate(item.getString("EventDateTime")));
                    entry.setRegionId(item.getInt("RegionID"));

                    // A failure keeps its status only after notificationThreshold consecutive
                    // failures in the same region; earlier ones are stored with status 2.
                    int status = item.getInt("EventStatus");
                    // With threshold 3, four failures in a row from one region get 2, 2, 1, 1. Any
                    // other status resets the run, and a failure from a different region restarts
                    // the count at 1.
                    if (status == 1) {
                        // regionId starts at -1, so the first failure from any region other than
                        // -1 starts a new run; a non-failure event resets only the count, not
                        // regionId.
                        if (regionId != entry.getRegionId()) {
                            regionId = entry.getRegionId();
                            eventCount = 0;
                        }

                        ++eventCount;
                        if (eventCount >= this.notificationThreshold) {
                            entry.setEventStatusCode(status);
                        } else {
                            entry.setEventStatusCode(2);
                        }
                    } else {
                        entry.setEventStatusCode(status);

                        // Any other status resets the run, so the next failure in the same region
                        // counts from 1 again.
                        eventCount = 0;
                    }

                    entry.setResponseTime(item.getInt("ResponseTime"));

                    history.addEntry(entry, count);
                }
            }
        } catch (Exception e) {
            Logger.error("[ACMonitoringDataAsyncTask] Invalid JSON format: " + e);
            return null;
        }

        return history;
    }

    /**
     * Reads params[0] to params[2] without checking the length, so it needs at least three values:
     * check id, months and count.
     */
    protected MonitoringHistory fetchCheckEventsWithRetry(Integer... params) {
        if (isCancelled()) {
            return null;
        }

        MonitoringHistory history = this.fetchCheckEvents(params[0], params[1], params[2]);
        if (history != null) {
            return history;
        }

        if (isCancelled()) {
            return null;
        }
        // On error code 2, log in again and retry once
        if (getErrorCode() != AppConstants.getSessionExpiredCode()) {
            return null;
        }

        // syncLogin blocks this background thread; on failure errorCode becomes ACSession's sync
        // result instead of the expiry code.
        if (!ACSession.getInstance().syncLogin()) {
            this.errorCode = ACSession.getInstance().getSyncResult();
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // The retry rebuilds the URL from ACSession and so uses the token the login stored; it is
        // not retried a second time.
        return this.fetchCheckEvents(params[0], params[1], params[2]);
    }

    /**
     * Must be set before execute, because fetchCheckEvents reads it while processing events on the
     * background thread.
     */
    public void setThreshold(int threshold) {
        this.notificationThreshold = threshold;
    }

    /**
     * Runs on the UI thread; a null history is reported as an error with the stored errorCode.
     */
    protected void deliverEvents(MonitoringHistory history) {
        if (this.listener == null) {
            return;
        }

        if (history == null) {
            this.listener.onMonitoringDataError(this.errorCode);
        } else {
            this.listener.onEventsReceived(history);
        }
    }

    public void setListener(MonitoringDataListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the listener before cancel(true) means no callback reaches it after this call.
     */
    public boolean cancelTask() {
        this.listener = null;
        return this.cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.fetchCheckEventsWithRetry((Integer[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.deliverEvents((MonitoringHistory)result);
    }

}
