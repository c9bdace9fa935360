/*
 * Downloads every monitoring service with its checks for the shared ACSession and builds a
 * MonitoringSummary that gives each check one overall status and a last-check time.
 * fetchServicesWithRetry calls fetchServices and repeats it once after a synchronous re-login when
 * the server reports the session-expired code; onPostExecute hands the result to deliverServices.
 * fetchServices walks the services, then each service's checks, then each check's regions. The
 * regions are wrapped in RegionStatus objects, sorted with compareRegion and folded into a status
 * and a date. Each check's plan is taken from its service's Name.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.MonitoringSummary;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.JsonDates;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class MonitoringServicesTask extends AsyncTask {

    /**
     * One region's last event status, retry count and last time. The ordering puts the higher
     * eventStatus first and, for equal status, the higher retryCount first; lastTime takes no part
     * in ordering or equality.
     */
    private class RegionStatus implements Comparable {
        public int eventStatus;
        public int retryCount;
        public Date lastTime;

        /**
         * Example: (status 1, retries 3) against (1, 1) gives -1, so the three-retry region sorts
         * first; (0, 5) against (1, 0) gives 1, so the status-1 region sorts first.
         */
        public int compareRegion(RegionStatus other) {
            if ((this.eventStatus < other.eventStatus) ||
                    ((this.eventStatus == other.eventStatus) && (this.retryCount < other.retryCount))) {
                return 1;
            } else if ((this.eventStatus == other.eventStatus) && (this.retryCount == other.retryCount)) {
                return 0;
            } else if ((this.eventStatus == other.eventStatus) && (this.retryCount > other.retryCount)) {
                return -1;
            } else if (this.eventStatus > other.eventStatus) {
                return -1;
            }

            return 0;
        }

        @Override
        public int compareTo(Object another) {
            return compareRegion((RegionStatus)another);
        }

        /**
         * Agrees with compareRegion's zero result: equal status and retry count, whatever lastTime
         * is.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof RegionStatus)) {
                return false;
            }

            RegionStatus other = (RegionStatus) o;
            return ((this.eventStatus == other.eventStatus) &&
                    (this.retryCount == other.retryCount));
        }
    }


    /**
     * Stays 0 unless a reply's Success is not true (its ResultCode) or a re-login fails
     * (ACSession's sync result).
     */
    private int errorCode = 0;
    private MonitoringServicesListener listener = null;

    public interface MonitoringServicesListener {
        public void onServicesReceived(MonitoringSummary summary);
        public void onMonitoringServicesError(int errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }


    /**
     * Returns the summary or null on failure; only a reply whose Success is not true sets
     * errorCode, and every other null leaves it unchanged.
     */
    public MonitoringSummary fetchServices() {
        String link = null;
        URL url;

        try {
            // Only username and token go in the path, each URL-encoded; the request lists every
            // service of that account.
            link = "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsMonitoringPath() +
                    "/jsonp/GetMonitoringServicesChecks/callback/" +
                    URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8");
            url = new URL(link);
        } catch (Exception e) {
            return null;
        }

        // Entries are added as checks are parsed, but on any later failure the partly filled
        // summary is discarded and null is returned.
        MonitoringSummary summary = new MonitoringSummary();

        if (isCancelled()) {
            return null;
        }
        // The download blocks; cancellation is checked on both sides so a cancelled task parses
        // nothing.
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
            if (	obj.getBoolean("Success") != true) {
                this.errorCode = obj.getInt("ResultCode");
                Logger.error("[ACMonitoringDataAsyncTask] The 'Success' field is not true. Error code:", this.errorCode);
                return null;
            }

            JSONArray servicesArray = obj.getJSONArray("Value");
            if (servicesArray == null) {
                Logger.error("[ACMonitoringDataAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACMonitoringDataAsyncTask] Has received " + servicesArray.length() + " items");

            int count = servicesArray.length();
            for (int i = 0; i < count; ++i) {
                // Cancellation is checked for each service and again for each check, so a long
                // reply stops promptly and yields null.
                if (isCancelled()) {					return null;
                }

                JSONObject item = servicesArray.getJSONObject(i);
                if (item == null) {
                    return null;
                }

                // Any exception from a missing or malformed field in any service aborts the whole
                // summary through the outer catch.
                JSONArray checkArray = item.getJSONArray("MonitoringCheckDetails");
                if (checkArray == null) {
                    continue;
                }
                int checkCount = checkArray.length();
                for (int j = 0; j < checkCount; ++j) {
                    if (isCancelled()) {                        return null;
                    }

                    JSONObject checkItem = checkArray.getJSONObject(j);
                    if (checkItem == null) {
                        continue;
                    }

                    MonitoringSummary.MonitoringCheck check = new MonitoringSummary.MonitoringCheck();
                    check.setName(checkItem.getString("Name"));
                    check.setCheckType(checkItem.getString("MonitoringCheckType"));
                    check.setCheckId(checkItem.getInt("MonitoringCheckID"));
                    check.setFrequency(checkItem.getInt("BaseFrequency"));
                    check.setUrl(checkItem.getString("Host"));
                    check.setPort(checkItem.getInt("Port"));
                    check.setTimeout(checkItem.getInt("TimeOut"));
                    // The plan comes from the service item, not the check, so all checks of one
                    // service share its Name.
                    check.setPlan(item.getString("Name"));

                    // Compared below with each failing region's RetryCount to choose between error
                    // and warning.
                    int errorCount = checkItem.getInt("NotificationConsecutiveFailures");
                    check.setNotificationConsecutiveFailures(errorCount);

                    // A check whose CheckDetails is null is stored as a warning with no date,
                    // through the addEntry at the end of the loop.
                    if (checkItem.isNull("CheckDetails")) {
                        check.setStatus(MonitoringSummary.MonitoringCheckStatus.MonitoringWarning);
                        check.setDate(null);
                    } else {
                        JSONObject details = checkItem.getJSONObject("CheckDetails");
                        if (details == null) {
                            continue;
                        }
                        if (details.isNull("CheckRegions")) {
                            check.setStatus(MonitoringSummary.MonitoringCheckStatus.MonitoringWarning);
                            check.setDate(null);
                            // Added here because the continue skips the shared addEntry below;
                            // without this call the check would be missing from the summary.
                            summary.addEntry(check);
                            continue;
                        }

                        JSONArray regionArray = details.getJSONArray("CheckRegions");
                        if (regionArray == null) {
                            continue;
                        }
                        List<RegionStatus> regions = new ArrayList<RegionStatus>();
                        int regionCount = regionArray.length();
                        // Regions are not checked for cancellation; their count per check is
                        // expected to be small.
                        for (int k = 0; k < regionCount; ++k) {
                            JSONObject regionItem = regionArray.getJSONObject(k);
                            if (regionItem == null) {
                                continue;
                            }

                            RegionStatus status = new RegionStatus();
                            status.eventStatus = regionItem.getInt("LastEventStatus");
                            status.retryCount = regionItem.getInt("RetryCount");
                            // LastTime supplies the candidate dates for the check's last-check
                            // time.
                            status.lastTime = JsonDates.parseJsonDate(regionItem.getString("LastTime"));
                            regions.add(status);
                        }
                        // Regions are sorted worst first; the overall status and last check
                        // time are derived from them in that order.
                        java.util.Collections.sort(regions);

                        // Example with limit 3 and sorted regions (1, 3), (1, 1), (0, 0): the
                        // first gives Error and sets the date to its time, the second cannot lower
                        // Error, and the third is skipped because the status is no longer OK.
                        MonitoringSummary.MonitoringCheckStatus overallStatus = MonitoringSummary.MonitoringCheckStatus.MonitoringOK;
                        // Stays null when no region updates it, for example when there are no
                        // regions, in which case the check is OK with no date.
                        Date lastCheck = null;

                        Iterator<RegionStatus> it = regions.iterator();
                        while (it.hasNext()) {
                            RegionStatus status = it.next();
                            if (status.eventStatus == 1) {
                                // At or over the limit counts as an error; with a limit of 0 every
                                // failing region is an error. Among error regions the latest time
                                // wins.
                                if (status.retryCount >= errorCount) {
                                    overallStatus = MonitoringSummary.MonitoringCheckStatus.MonitoringError;
                                    if ((lastCheck == null) || (status.lastTime.after(lastCheck))) {
                                        lastCheck = status.lastTime;
                                    }
                                } else {
                                    // Below the limit gives a warning unless an earlier region
                                    // already made the check an error, in which case this region's
                                    // time is ignored as well.
                                    if (overallStatus != MonitoringSummary.MonitoringCheckStatus.MonitoringError) {
                                        overallStatus = MonitoringSummary.MonitoringCheckStatus.MonitoringWarning;
                                        if ((lastCheck == null) || (status.lastTime.after(lastCheck))) {
                                            lastCheck = status.lastTime;
                                        }
                                    }
                                }
                            } else {
                                // A region that is not failing adds its time only while the
                                // overall status is still OK.
                                if (overallStatus == MonitoringSummary.MonitoringCheckStatus.MonitoringOK) {
                                    if ((lastCheck == null) || (status.lastTime.after(lastCheck))) {
                                        lastCheck = status.lastTime;
                                    }
                                }
                            }
                        }

                        // The sorted order matters for the date: a region visited before the
                        // status rose can still hold lastCheck if its time is later.
                        check.setStatus(overallStatus);
                        check.setDate(lastCheck);
                    }

                    summary.addEntry(check);
                }
            }


        } catch (Exception e) {
            Logger.error("[ACMonitoringDataAsyncTask] Invalid JSON format: " + e);
            return null;
        }

        return summary;
    }

    /**
     * The Void parameters are not read. It retries at most once, and only after the first attempt
     * returned null with the session-expired code.
     */
    protected MonitoringSummary fetchServicesWithRetry(Void... params) {
        if (isCancelled()) {
            return null;
        }

        MonitoringSummary summary = this.fetchServices();
        if (summary != null) {
            return summary;
        }

        if (isCancelled()) {
            return null;
        }
        // On error code 2, log in again and retry once
        if (getErrorCode() != AppConstants.getSessionExpiredCode()) {
            return null;
        }

        // syncLogin blocks this background thread; on failure errorCode becomes ACSession's sync
        // result so the listener sees the login error.
        if (!ACSession.getInstance().syncLogin()) {
            this.errorCode = ACSession.getInstance().getSyncResult();
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        return this.fetchServices();
    }

    /**
     * Runs on the UI thread; a null summary is reported as an error with the stored errorCode.
     */
    protected void deliverServices(MonitoringSummary summary) {
        if (this.listener == null) {
            return;
        }

        if (summary == null) {
            this.listener.onMonitoringServicesError(this.errorCode);
        } else {
            this.listener.onServicesReceived(summary);
        }
    }

    public void setListener(MonitoringServicesListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the listener before cancel(true) ensures that no callback reaches it after this
     * call.
     */
    public boolean cancelTask() {
        this.listener = null;
        return this.cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.fetchServicesWithRetry((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.deliverServices((MonitoringSummary) result);
    }

}
