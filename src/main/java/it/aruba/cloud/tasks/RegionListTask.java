/*
 * Fetches the region list from the monitoring service in the background and returns it as a
 * RegionList keyed by RegionID. doInBackground calls fetchRegions and, on the session-expired
 * code, logs in synchronously and retries once. onPostExecute passes either the result or
 * resultCode to the listener. detach clears the listener and cancels the task.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Region;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class RegionListTask extends AsyncTask<Void, Void, RegionListTask.RegionList> {

    /**
     * Holds the server ResultCode or the login result. It stays 0 when the failure is in the URL,
     * download or parsing.
     */
    private int resultCode = 0;

    public int getResultCode() {
        return resultCode;
    }

    @Override
    protected RegionList doInBackground(Void... params) {
        if (isCancelled()) return null;

        RegionList region = fetchRegions();

        if (region != null) {
            return region;
        } else {
            if (isCancelled()) return null;

            // result code 2: log in again and retry once
            if (getResultCode() != AppConstants.getSessionExpiredCode()) {
                return null;
            }
            else {
                // A successful login is followed by exactly one more fetch, whose result is
                // returned as is.
                if (ACSession.getInstance().syncLogin()) {
                    if (isCancelled()) return null;
                    region = fetchRegions();
                    return region;
                } else {
                    resultCode = ACSession.getInstance().getSyncResult();
                    return null;
                }
            }
        }
    }

    private RegionListListener listener = null;

    public interface RegionListListener {
        void onRegionsLoaded(RegionList regions);
        void onRegionsError(int resultCode);
    }

    public void setListener(RegionListListener l) {
        listener = l;
    }

    @Override
    protected void onPostExecute(RegionList regions) {
        deliverResult(regions);
    }

    protected void deliverResult(RegionList region) {
        if (listener == null) return;

        if (region == null) {
            listener.onRegionsError(resultCode);
        } else {
            listener.onRegionsLoaded(region);
        }
    }

    /**
     * Clearing the listener first means no callback arrives even when cancel(true) returns false
     * because the task already finished.
     */
    public boolean detach() {
        listener = null;
        return this.cancel(true);
    }

    /**
     * A non-static inner class, so each instance belongs to a RegionListTask. It maps RegionID to
     * Region, and a later region with the same id replaces an earlier one.
     */
    public class RegionList {
        HashMap<Integer, Region> regions;

        public RegionList(){
            regions = new HashMap<Integer, Region>();
        }

        /**
         * Returns "---" for an id with no entry. For example, getDescription(7) gives "---" when
         * the response held only ids 1 and 2.
         */
        public String getDescription(int id){
            if (regions.get(id) != null){
                return regions.get(id).getDescription();
            }
            else return "---";

        }

        /**
         * Returns the live map held by this object, so changes made through it change this
         * RegionList.
         */
        public HashMap<Integer, Region> getRegions(){
            return regions;
        }

        public void putRegion(int id, Region region)
        {
            regions.put(id, region);
        }
    }

    public RegionList fetchRegions() {
        URL requestUrl;
        try {
            // Targets the monitoring path rather than the end-user path used by the other fetches.
            // Host, username and token are URL-encoded, and the URL ends with a slash.
            String encodedUrl = "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" +
                    AppConstants.getWsMonitoringPath() + "/wsmonitoring.svc/jsonp/GetRegions/callback/" + URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/";
            requestUrl = new URL(encodedUrl);
        } catch (Exception e) {
            return null;
        }
        RegionList returnedRegions = new RegionList();

        if (isCancelled()) return null;

        String callbackSource = ACUtils.extractText(NetUtils.downloadJson(requestUrl));

        if (isCancelled()) return null;

        JSONObject jsonResponse;
        try {
            // Parse failures and a non-object top value are caught and give null.
            jsonResponse = (JSONObject) new JSONTokener(callbackSource).nextValue();
        } catch (Exception e) {
            Logger.error("[ACMonitoringDataAsyncTask] Invalid Json response: " + e);
            return null;
        }
        if (jsonResponse == null) return null;

        try {
            boolean success = jsonResponse.getBoolean("Success");

            if (!success) {
                resultCode = jsonResponse.getInt("ResultCode");
                Logger.error("[ACMonitoringDataAsyncTask] The 'Success' field is not true. Error code:", resultCode);
                return null;
            }

            JSONArray valuesArray = jsonResponse.getJSONArray("Value");

            if (valuesArray == null) {
                Logger.error("[ACMonitoringDataAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACMonitoringDataAsyncTask] Has received " + valuesArray.length() + " items");

            for (int i = 0, l = valuesArray.length(); i < l; ++i) {

                if (isCancelled()) return null;

                JSONObject aValue = valuesArray.getJSONObject(i);

                // Any missing RegionCode, Description or RegionID throws and drops the whole list
                // via the catch below.
                if (aValue == null) return null;

                Region region = new Region();
                region.setCode(aValue.getString("RegionCode"));
                region.setDescription(aValue.getString("Description"));
                // Putting by RegionID means duplicate ids keep only the last region in response
                // order.
                returnedRegions.putRegion(aValue.getInt("RegionID"), region);
            }

            return returnedRegions;

        } catch (Exception e) {
            Logger.error("[ACMonitoringDataAsyncTask] Invalid JSON format: " + e);
        }

        return null;
    }
}
