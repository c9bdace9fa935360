/*
 * Fetches the GetPriceList result for the logged-in session in the background and keeps only the
 * euro price rows, as a flat list of BillingItem. doInBackground calls fetchPriceList and, on the
 * session-expired code, logs in synchronously and retries once. onPostExecute hands either the
 * list or resultCode to the listener. detach clears the listener and cancels the task, so a screen
 * that goes away gets no callback.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.BillingItem;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class PriceListTask extends AsyncTask<Void, Void, ArrayList<BillingItem>> {

    /**
     * Set from ResultCode when Success is false, or from the login result when re-login fails. It
     * stays 0 for URL, network or parse failures.
     */
    private int resultCode = 0;

    public int getResultCode() {
        return resultCode;
    }

    @Override
    protected ArrayList<BillingItem> doInBackground(Void... params) {

        if (isCancelled()) return null;

        ArrayList<BillingItem> priceList = fetchPriceList();

        if (priceList != null) {
            return priceList;
        } else {
            if (isCancelled()) return null;

            // result code 2: log in again and retry once
            if (getResultCode() != AppConstants.getSessionExpiredCode()) {
                return null;
            } else {
                // Only one retry is made, and its outcome is returned unchanged, whether it
                // succeeds or fails.
                if (ACSession.getInstance().syncLogin()) {

                    if (isCancelled()) return null;

                    priceList = fetchPriceList();
                    return priceList;
                } else {
                    resultCode = ACSession.getInstance().getSyncResult();
                    return null;
                }
            }
        }
    }

    private PriceListListener listener = null;

    public interface PriceListListener {
        void onPriceListLoaded(ArrayList<BillingItem> priceList);
        void onPriceListError(int resultCode);
    }

    public void setListener(PriceListListener l) {
        listener = l;
    }

    @Override
    protected void onPostExecute(ArrayList<BillingItem> priceList) {
        deliverResult(priceList);
    }

    protected void deliverResult(ArrayList<BillingItem> priceList) {
        if (listener == null) return;

        if (priceList == null) {
            listener.onPriceListError(resultCode);
        } else {
            listener.onPriceListLoaded(priceList);
        }
    }

    /**
     * The listener is cleared first so no callback can arrive even if cancelling fails.
     * cancel(true) may interrupt the blocking download, and the return value tells whether the
     * cancel took effect.
     */
    public boolean detach() {
        listener = null;
        return this.cancel(true);
    }


    public ArrayList<BillingItem> fetchPriceList() {
        URL requestUrl;
        try {

            String encodedUrl = "https://" +                     URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" +
                    AppConstants.getWsEndUserPath() + "/jsonp/GetPriceList/WelreZa.Response.prices/" +
                    URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                    URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8");

            requestUrl = new URL(encodedUrl);

        } catch (Exception e) {
            return null;
        }

        // Rows from every EUR block are collected here. The list stays empty, and still counts as
        // success, when the response has no EUR block.
        ArrayList<BillingItem> priceList = new ArrayList<BillingItem>();

        if (isCancelled()) return null;

        String callbackSource = ACUtils.extractText(NetUtils.downloadJson(requestUrl));

        if (isCancelled()) return null;

        JSONObject jsonResponse;
        try {
            // A parse error or a non-object top value is caught and gives null, leaving resultCode
            // unchanged.
            jsonResponse = (JSONObject) new JSONTokener(callbackSource).nextValue();
        } catch (Exception e) {
            Logger.error("[ACPriceListAsyncTask] Invalid Json response: " + e);
            return null;
        }
        if (jsonResponse == null) return null;

        try {
            boolean success = jsonResponse.getBoolean("Success");

            if (!success) {
                resultCode = jsonResponse.getInt("ResultCode");
                Logger.error("[ACPriceListAsyncTask] The 'Success' field is not true. Error code:", resultCode);
                return null;
            }

            JSONArray valuesArray = jsonResponse.getJSONArray("Value");

            if (valuesArray == null) {
                Logger.error("[ACPriceListAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACPriceListAsyncTask] Has received " + valuesArray.length() + " items");

            for (int i = 0, l = valuesArray.length(); i < l; ++i) {

                if (isCancelled()) return null;

                JSONObject aValue = valuesArray.getJSONObject(i);

                if (aValue == null) {
                    throw new JSONException("[ACPriceListAsyncTask] Invalid JSON response content");
                }

                // The currency match ignores case. For example, "eur" is read while a "USD" block
                // is skipped without touching its Values, so the result holds euro prices only.
                if (aValue.getString("CurrencyCode").equalsIgnoreCase("EUR")) {

                    // A missing Values key makes getJSONArray throw, and the catch below turns
                    // that into null.
                    JSONArray packagesArray = aValue.getJSONArray("Values");

                    if (packagesArray != null) {

                        for (int j = 0, ll = packagesArray.length(); j < ll; ++j) {

                            if (isCancelled()) return null;

                            JSONObject aPackage = packagesArray.getJSONObject(j);
                            if (aPackage == null) {
                                throw new JSONException("[ACPriceListAsyncTask] Invalid JSON response content");
                            }

                            // One BillingItem per package row. Numeric codes go through the
                            // AppConstants fromValue converters, and Value is read as a double
                            // price.
                            BillingItem billingItem = new BillingItem();

                            billingItem.setProductId(aPackage.getInt("ProductID"));
                            billingItem.setHypervisorType(AppConstants.HypervisorType.fromValue(aPackage.getInt("HypervisorType")));
                            billingItem.setResourceType(AppConstants.ResourceType.fromValue(aPackage.getInt("ResourceType")));
                            billingItem.setTimeUnitInHours(aPackage.getInt("TimeUnitInHours"));
                            billingItem.setValue(aPackage.getDouble("Value"));
                            billingItem.setBillingType(AppConstants.BillingPeriod.fromValue(aPackage.getInt("BillingType")));

                            priceList.add(billingItem);
                        }
                    } else {
                        Logger.error("[ACPriceListAsyncTask] There's no 'Value.Values' field");
                        return null;
                    }
                }
            }

            return priceList;

        } catch (Exception e) {
            // Any JSONException from a missing key or bad type ends here, discarding rows already
            // collected.
            Logger.error("[ACPriceListAsyncTask] Invalid JSON format: " + e);
        }

        return null;
    }

}
