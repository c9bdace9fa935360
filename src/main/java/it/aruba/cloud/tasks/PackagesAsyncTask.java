/*
 * Downloads the preconfigured packages offered for one system id from the current datacenter's
 * end-user web service and turns them into CloudPackage objects off the main thread.
 * doInBackground hands its single Integer to fetchWithRetry, which calls fetchPackages. When the
 * server reports an expired session, it logs in synchronously through the shared ACSession and
 * tries once more. Every failure yields null, with resultCode holding the server's or the login's
 * error code when one was recorded. onPostExecute routes the list or that code to the attached
 * Listener, and cancelAndDetach removes the listener before cancelling so nothing reaches a caller
 * that has gone away.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.CloudPackage;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PackagesAsyncTask extends AsyncTask {

    /**
     * Receives one callback per delivered run from deliverResult; the error callback carries
     * resultCode, which can be 0 when no server or login code was recorded, such as after a
     * malformed response.
     */
    public interface Listener {
        void onPackagesLoaded(ArrayList<CloudPackage> packageList);

        void onPackagesError(int errorCode);
    }

    /**
     * Last error code recorded, set from the response's ResultCode when Success is false or from
     * the login result when a re-login fails; fetchWithRetry reads it to decide on a retry and
     * deliverResult passes it to onPackagesError.
     */
    private int resultCode = 0;
    private Listener listener = null;

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Blocks on the download and returns null on any failure and on cancellation, which is checked
     * before the download, after it and before each package.
     */
    public ArrayList<CloudPackage> fetchPackages(int systemId) {
        URL url;
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8"));
            urlBuilder.append("/");
            urlBuilder.append(AppConstants.getWsEndUserPath());
            urlBuilder.append("/jsonp/GetPreConfiguredPackages/WelreZa.Response.dashboard.call/");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8"));
            urlBuilder.append("/");
            // Each text segment is URL-encoded so characters such as '/' or '+' cannot split or
            // alter the path; for example a token a/b+c is sent as a%2Fb%2Bc.
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8"));
            urlBuilder.append("/");
            urlBuilder.append(systemId);

            // Build the HTTP request
            url = new URL(urlBuilder.toString());
        } catch (Exception ex) {
            // Any exception while assembling the URL, including one thrown by the session getters,
            // ends the call with null before any network access.
            return null; // Cancel the whole task
        }

        ArrayList<CloudPackage> cloudPackages = new ArrayList<CloudPackage>();
        String jsonString;
        JSONObject jsonObject;
        if (isCancelled()) return null;
        jsonString = ACUtils.extractText(NetUtils.downloadJson(url));

        // Check the results
        if (isCancelled()) return null;
        try {
            // The cast fails if the top-level value is not an object, for instance a bare array,
            // and that ClassCastException is caught like a parse error.
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (Exception ex) {
            Logger.error("[ACCloudPackagesAsyncTask] Invalid Json response: " + ex);
            return null; // Cancel the whole task
        }

        if (jsonObject == null) return null; // Cancel the whole task
        try {
            // If the list is fetched without any errors
            if (jsonObject.getBoolean("Success") == true) {
                // getJSONArray throws if Value is missing or not an array, which lands in the
                // outer catch and yields null.
                JSONArray jsonArray = jsonObject.getJSONArray("Value");
                if(jsonArray == null) {
                    Logger.error("[ACCloudPackagesAsyncTask] There's no 'Value' field");
                    throw new JSONException("[ACCloudPackagesAsyncTask] Invalid JSON response content");
                } else {
                    Logger.debug("[ACCloudPackagesAsyncTask] Has received the object");
                }

                // Parse each object
                for(int i = 0, count = jsonArray.length(); i < count; ++i) {
                    if (isCancelled()) return null;
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object == null) throw new JSONException("[ACCloudPackagesAsyncTask] Invalid JSON response content");

                    CloudPackage cloudPackage = new CloudPackage();
                    // Every field read here is required: a missing or non-numeric entry in any
                    // package throws, and the whole list is discarded rather than returned partly
                    // filled.
                    cloudPackage.setBillingType(object.getInt("BillingType"));
                    cloudPackage.setCpuCount(object.getInt("CpuQuantity"));
                    cloudPackage.setHdCount(object.getInt("Hdd0Quantity"));
                    cloudPackage.setRamCount(object.getInt("RAMQuantity"));
                    cloudPackage.setId(object.getInt("ProductID"));
                    cloudPackage.setPackageId(object.getInt("PackageID"));
                    cloudPackage.setPrice(object.getDouble("Price"));

                    // Descriptions must be present even if empty; each entry adds one localized
                    // text, in the order received.
                    JSONArray jsonDescriptions = object.getJSONArray("Descriptions");
                    for(int j = 0, descriptionCount = jsonDescriptions.length(); j < descriptionCount; ++j) {
                        object = jsonDescriptions.getJSONObject(j);
                        if(object == null) throw new JSONException("[ACCloudPackagesAsyncTask] Invalid JSON response content");
                        cloudPackage.addLocalizedText(object.getString("LanguageDescription"), object.getString("Text"), object.getInt("LanguageID"));
                    }

                    cloudPackages.add(cloudPackage);
                }

                return cloudPackages;
            } else {
                // Only this branch takes resultCode from the server, so a session-expired code
                // here is what lets fetchWithRetry log in and retry; a missing ResultCode throws
                // and is caught below.
                resultCode =  jsonObject.getInt("ResultCode");
                Logger.error("[ACCloudPackagesAsyncTask] The 'Success' field is not true. Error code:", resultCode);
            }
        } catch (Exception ex) {
            Logger.error("[ACCloudPackagesAsyncTask] Invalid JSON format: " + ex);
        }

        return null; // An error occurred
    }

    /**
     * Expects exactly one parameter, the system id. The fetch after a successful login is final,
     * so a second failure returns null with whatever code that attempt left.
     */
    protected ArrayList<CloudPackage> fetchWithRetry(java.lang.Integer... params) {
        if (isCancelled()) return null;
        if (params.length != 1) {
            Logger.error("[ACCloudPackagesAsyncTask] Invalid parameters count!");
            return null;
        }
        
        ArrayList<CloudPackage> result = fetchPackages(params[0]);
        if (result != null) return result;

        if (isCancelled()) return null;
        // On result code 2 log in again and retry once
        if (getResultCode() != AppConstants.getSessionExpiredCode()) return null;

        // syncLogin blocks until the shared session is refreshed; the retry rebuilds its URL and
        // reads the token again, and on login failure the session's sync result replaces the
        // session-expired code.
        if (ACSession.getInstance().syncLogin()) {
            if (isCancelled()) return null;
            return fetchPackages(params[0]);
        } else {
            resultCode = ACSession.getInstance().getSyncResult();
            return null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs through onPostExecute; a null result always means an error, while an empty list means
     * the service returned no packages.
     */
    protected void deliverResult(ArrayList<CloudPackage> result) {
        if (listener == null) return;
        if (result == null) listener.onPackagesError(resultCode);
        else listener.onPackagesLoaded(result);
    }

    /**
     * Clearing the listener first means deliverResult finds none even if the task completes before
     * cancel takes effect; cancel(true) also interrupts the worker thread and returns false if the
     * task had already finished.
     */
    public boolean cancelAndDetach() {
        setListener(null);
        return cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
       // execute must receive an actual Integer array, because the raw parameter array is cast to
       // Integer[] here.
       return fetchWithRetry((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
       // A null result passes through the cast unchanged and is routed to onPackagesError.
       deliverResult((ArrayList<CloudPackage>) o);
    }
}
