/*
 * Downloads the datacenter cost list from the web service on a background thread, builds a
 * CostEstimate for one server id and delivers it to a listener. fetchServerPrices builds the URL
 * from the ACSession singleton and parses the JSON reply. It copies the matching server's CPU,
 * RAM, OS, disk and license costs, plus the datacenter-wide virtual switch and IP address hourly
 * costs, into the estimate, and returns null on any failure. doInBackground calls it and, when the
 * reply reported error code 2, logs in again and retries once. onPostExecute passes a null result
 * to onError with errorCode and a non-null estimate to onSuccess.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.CostEstimate;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

/**
 * Task to retrieve the pricings from the server.
 */
public class ServerPricesTask extends AsyncTask<Integer, Void, CostEstimate> {
    /**
     * Set from "ResultCode" when a reply's "Success" is false, or from the session's sync result
     * after a failed re-login; it is 0 otherwise and is never reset between calls.
     */
    private int errorCode = 0;

    /**
     * Interface that must be implemented by a pricing listener.
     */
    public interface PricesListener {
        /**
         * Called when the pricings have been retrieved successfully
         * @param estimate the cost estimate containing the pricings
         */
        void onSuccess(CostEstimate estimate);

        /**
         * Called when an error occurred during the download of the pricings.
         * @param errorCode the web-service error code
         */
        void onError(int errorCode);
    }

    /**
     * When null, the result is discarded; cancelRequest clears it for that purpose.
     */
    private PricesListener listener = null;

    /**
     * Used internally to retrieve the error code.
     * @return the current error code as reported by the web-service
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Fetches the server prices
     * @return the built CostEstimate or null in case of errors.
     */
    public CostEstimate fetchServerPrices(int serverId)  {
        URL url;

        try {
            ACSession session = ACSession.getInstance();

            // The request names no server: the whole cost list comes back, and serverId is used
            // only to filter it below.
            String serverStr = "https://" + URLEncoder.encode(session.getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                    "/jsonp/GetVirtualDatacenterCost/WelreZa.Response.pricelist.call/" + URLEncoder.encode(session.getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(session.getAuthToken(), "UTF-8");

            url = new URL(serverStr);
        } catch(Exception e) {
            return null;
        }

        // The estimate is filled in place as the reply is read; any failure returns null and
        // discards the partial values.
        CostEstimate estimate = new CostEstimate();

        if (isCancelled()) return null;
        String str = ACUtils.extractText(NetUtils.downloadJson(url));
        if (isCancelled()) return null;
        JSONObject jsonObj;
        try {
            jsonObj = (JSONObject)(new JSONTokener(str)).nextValue();
        } catch (Exception e) {
            Logger.error("[ACCloudServerPricesAsyncTask] Invalid Json response: " + e.toString());
            return null;
        }

        if (jsonObj == null) return null;

        try {
            // When "Success" is false, "ResultCode" is stored in errorCode so doInBackground can
            // decide whether to log in again and retry.
            if (!jsonObj.getBoolean("Success")) {
                errorCode = jsonObj.getInt("ResultCode");
                Logger.error("[ACCloudServerPricesAsyncTask] The 'Success' field is not true. Error code:", errorCode);
                return null;
            }

            JSONObject jsonValue = jsonObj.getJSONObject("Value");
            if (jsonValue == null) {
                Logger.error("[ACCloudServerPricesAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACCloudServerPricesAsyncTask] Has received the object");

            // Now we parse the server costs
            JSONArray jsonServerCosts = jsonValue.getJSONArray("ServerCost");
            if (jsonServerCosts == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
            int len = jsonServerCosts.length();
            // Scans the server entries for the first whose "ServerId" equals serverId, and the
            // break at the end of the body stops after it. If no entry matches, no server fields
            // are set, but the switch and IP costs are still read and the estimate is returned
            // rather than null.
            for (int i = 0; i < len; i++) {
                // Checked once per entry, so a long list can be abandoned partway through.
                if (isCancelled()) return null;
                JSONObject serverCost = jsonServerCosts.getJSONObject(i);
                if (serverCost == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                if (serverCost.getInt("ServerId") != serverId) continue;
                estimate.setTotalHourlyConsumption(serverCost.getDouble("TotalHourlyCost"));
                // CPU
                JSONObject cpuCost = serverCost.getJSONObject("CpuCost");
                if (cpuCost == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                estimate.setCpuQuantity(cpuCost.getInt("Quantity"));
                estimate.setCpuTotalHourlyCost(cpuCost.getDouble("TotalHourlyCost"));
                // RAM
                JSONObject ramCost = serverCost.getJSONObject("RamCost");
                if (ramCost == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                estimate.setRamQuantity(ramCost.getInt("Quantity"));
                estimate.setRamTotalHourlyCost(ramCost.getDouble("TotalHourlyCost"));
                // OS
                JSONObject osCost = serverCost.getJSONObject("OSTemplateCost");
                if (osCost == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                estimate.setOsTemplateCost(osCost.getDouble("TotalHourlyCost"));
                // HARD DRIVE
                JSONObject hardDriveCostBase = serverCost.getJSONObject("VirtualDiskCost");
                if (hardDriveCostBase == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                JSONArray jsonHardiskCosts = hardDriveCostBase.getJSONArray("Values");
                if (jsonHardiskCosts == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                // Disk quantities and hourly costs are summed over all disks. For example, two
                // disks of quantity 20 and 30 costing 0.01 and 0.015 per hour give a quantity of
                // 50 and a cost of 0.025.
                int totHdQuantity = 0;
                double totPriceHd = 0.0;
                int lenHdCost = jsonHardiskCosts.length();
                for (int j = 0; j < lenHdCost; j++) {
                    JSONObject diskObj = jsonHardiskCosts.getJSONObject(j);
                    if (diskObj == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                    totHdQuantity += diskObj.getInt("Quantity");
                    totPriceHd += diskObj.getDouble("TotalHourlyCost");
                }
                estimate.setHdQuantity(totHdQuantity);
                estimate.setHdTotalHourlyCost(totPriceHd);
                // Each license becomes a CostItem appended to the estimate's list. A missing
                // "OSTemplateLicensesCost" array makes getJSONArray throw, which fails the whole
                // fetch.
                JSONArray licensesArr = serverCost.getJSONArray("OSTemplateLicensesCost");
                for (int j = 0; j < licensesArr.length(); j++) {
                    JSONObject licenseObj = licensesArr.getJSONObject(j);
                    if (licenseObj == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
                    CostEstimate.CostItem costItem = new CostEstimate.CostItem();
                    costItem.setTotalHourlyCost(licenseObj.getDouble("TotalHourlyCost"));
                    costItem.setHourlyCost(licenseObj.getDouble("HourlyCost"));
                    costItem.setProductId(licenseObj.getInt("ProductId"));
                    costItem.setQuantity(licenseObj.getInt("Quantity"));
                    costItem.setResourceType(licenseObj.getInt("ResourceType"));
                    estimate.getOsTemplateLicensesCosts().add(costItem);
                }
                break;
            }

            // Lan
            JSONObject vlanCost = jsonValue.getJSONObject("VLanCost");
            if (vlanCost == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
            estimate.setVirtualSwitchHourlyCost(vlanCost.getDouble("HourlyCost"));
            // Ip Address
            JSONObject ipAddrCost = jsonValue.getJSONObject("IpAddressCost");
            if (ipAddrCost == null) throw new JSONException("[ACCloudServerPricesAsyncTask] Invalid JSON response content");
            estimate.setIpAddressHourlyCost(ipAddrCost.getDouble("HourlyCost"));
            return estimate;
        } catch(Exception e) {
            // Any parse failure, including a missing key, ends in null and leaves errorCode as it
            // was, so doInBackground retries only if the code was already 2.
            Logger.error("[ACCloudServerPricesAsyncTask] Invalid JSON format: " + e.toString());
            return null;
        }
    }

    /**
     * Must be internal used. Runs the task to fetch the prices from the server.
     * @param args an array containing just one argument, the ID of the server for which extracting the CostEstimate
     * @return a non-null estimate in case of success
     */
    @Override
    protected CostEstimate doInBackground(Integer... args) {
        if (isCancelled()) return null;

        // The task expects exactly one argument, the server id.
        if (args.length != 1) {
            Logger.error("[ACCloudServerPricesAsyncTask] Invalid parameters count!");
            return null;
        }

        CostEstimate result = fetchServerPrices(args[0]);
        if (result != null) return result;
        if (isCancelled()) return null;

        // Error code 2: log in again and retry once
        switch (getErrorCode()) {
            // Code 2 triggers one synchronous login and a single retry whose result is returned
            // directly. A failed login replaces errorCode with the session's sync result, so
            // onError reports that code.
            case 2:
                if (ACSession.getInstance().syncLogin()) {
                    if (isCancelled()) return null;
                    return fetchServerPrices(args[0]);
                } else
                    errorCode = ACSession.getInstance().getSyncResult();
                break;
            default:
                break;
        }
        
        return null;
    }

    /**
     * Dont' use this method directly.
     * @param estimate estimate for which the result must be delivered
     */
    @Override
    protected void onPostExecute(CostEstimate estimate) {
        // Runs on the UI thread. A null estimate from any failure goes to onError with the current
        // errorCode.
        if (listener == null) return;

        if (estimate == null)
            listener.onError(errorCode);
        else
            listener.onSuccess(estimate);
    }

    /**
     * Specifies a listener for the task
     * @param listener the listener
     */
    public void setListener(PricesListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the current pricings request.
     */
    @SuppressWarnings("unused")
    public boolean cancelRequest() {
        // Clearing the listener before cancel(true) keeps a late result from reaching the caller,
        // and the background isCancelled checks end the work at the next checkpoint.
        listener = null;
        return cancel(true);
    }
}
