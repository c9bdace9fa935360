/*
 * Downloads the server list for the session's user from the current datacenter's end-user web
 * service and maps each entry to a Server with its id, status, name, resource counts, busy flag
 * and hypervisor type. doInBackground calls fetchWithRetry, which runs fetchServers and, when the
 * response carries the session-expired code, logs in once through ACSession and fetches again. Any
 * failure yields null, with resultCode holding the server's or the login's code, or 0 for local
 * failures. onPostExecute forwards the list or that code to the Listener unless cancelAndDetach
 * removed it.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Server;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerListAsyncTask extends AsyncTask {

    /**
     * onServersLoaded can receive an empty list when Value is an empty array; onServerListError is
     * called only for a null result.
     */
    public interface Listener {
        void onServersLoaded(ArrayList<Server> serverList);

        void onServerListError(int errorCode);
    }

    /**
     * Written by fetchServers from the response's ResultCode or by fetchWithRetry from a failed
     * login, and read both for the retry decision and by deliverResult.
     */
    private int resultCode = 0;
    private Listener listener = null;

    public int getResultCode() {
        return resultCode;
    }

    /**
     * The parameters are never read. A retry happens only for the session-expired code and at most
     * once; other failures return null straight away.
     */
    protected ArrayList<Server> fetchWithRetry(java.lang.Void... params) {
        if (isCancelled()) return null;

        ArrayList<Server> result = fetchServers();
        if (result != null) return result;

        if (isCancelled()) return null;
        // On result code 2 log in again and retry once
        if (getResultCode() != AppConstants.getSessionExpiredCode()) return null;

        // A failed retry keeps the code set by the second fetchServers call, which resets
        // resultCode first, while a failed login takes the session's sync result.
        if (ACSession.getInstance().syncLogin()) {
            if (isCancelled()) return null;
            return fetchServers();
        } else {
            resultCode = ACSession.getInstance().getSyncResult();
            return null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs through onPostExecute; a null result always means an error, reported with the current
     * resultCode.
     */
    protected void deliverResult(ArrayList<Server> result) {
        if (listener == null) return;
        if (result == null) listener.onServerListError(resultCode);
        else listener.onServersLoaded(result);
    }

    /**
     * Clearing the listener first stops delivery even if the task finishes before cancel takes
     * effect; cancel(true) interrupts the worker and returns false if the task already completed.
     */
    public boolean cancelAndDetach() {
        setListener(null);
        return cancel(true);
    }

    /**
     * Performs one blocking request whose URL carries only the username and token, and returns
     * null on any failure or cancellation.
     */
    public ArrayList<Server> fetchServers() {
        // A code from an earlier request (such as the 2 before a retry) does not carry over
        resultCode = 0;
        // Build the HTTP request
        URL url;
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8"));
            urlBuilder.append("/");
            urlBuilder.append(AppConstants.getWsEndUserPath());
            urlBuilder.append("/jsonp/GetServers/WelreZa.Response.serverlist.call/");
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8"));
            urlBuilder.append("/");
            // The token is URL-encoded so characters such as '/' or '+' cannot alter the path; a
            // token a/b+c is sent as a%2Fb%2Bc.
            urlBuilder.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8"));
            url = new URL(urlBuilder.toString());
        } catch (Exception ex) {
            // Any exception while assembling the URL, including one from the session getters,
            // returns null before any network access with resultCode 0.
            return null; // Cancel the whole operation
        }

        ArrayList<Server> servers = new ArrayList<Server>();
        String jsonString;
        JSONObject jsonObject;
        if (isCancelled()) return null;
        jsonString = ACUtils.extractText(NetUtils.downloadJson(url));

        // Check the results
        if (isCancelled()) return null;
        try {
            // The cast fails if the top-level value is not an object, and that exception is caught
            // like a parse error.
            jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (Exception ex) {
            Logger.error("[ACCloudServerListAsyncTask] Invalid Json response: " + ex);
            return null; // Cancel the whole task
        }

        if (jsonObject == null) return null; // Cancel the whole operation
        try {
            // If the list is fetch without any errors
            if (jsonObject.getBoolean("Success") == true) {
                // getJSONArray throws if Value is missing or not an array, which the outer catch
                // turns into null.
                JSONArray jsonArray = jsonObject.getJSONArray("Value");
                if (jsonArray == null) {
                    Logger.error("[ACCloudServerListAsyncTask] There's no 'Value' field");
                    return null; // Cancel the task
                } else {
                    Logger.debug("[ACCloudServerListAsyncTask] Has received " + jsonArray.length() + " items");
                }

                // Parse each object
                for (int i = 0, count = jsonArray.length(); i < count; ++i) {
                    // Cancellation is checked before each server, so a long list stops early and
                    // returns null.
                    if (isCancelled()) return null;
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object == null)
                        throw new JSONException("[ACCloudServerListAsyncTask] Invalid JSON response content");

                    Server server = new Server();
                    // All eight fields are required and one bad entry discards the whole list;
                    // here CPU and RAM are plain numbers and the disk value comes from
                    // HDTotalSize.
                    server.setId(object.getInt("ServerId"));
                    server.setStatus(AppConstants.ServerStatus.fromValue(object.getInt("ServerStatus")));
                    server.setName(object.getString("Name"));
                    server.setCpuCount(object.getInt("CPUQuantity"));
                    server.setRamCount(object.getInt("RAMQuantity"));
                    server.setHdCount(object.getInt("HDTotalSize"));
                    server.setBusy(object.getBoolean("Busy"));
                    // The hypervisor type is stored as the raw int, not mapped through an enum as
                    // in the server details.
                    server.setHypervisorType(object.getInt("HypervisorType"));

                    servers.add(server);
                }

                return servers;
            } else {
                // ResultCode is required when Success is false; if it is missing, the throw is
                // caught below and resultCode stays 0.
                resultCode = jsonObject.getInt("ResultCode");
                Logger.error("[ACCloudServerListAsyncTask] The 'Success' field is not true. Error code:", resultCode);
            }
        } catch (Exception ex) {
            Logger.error("[ACCloudServerListAsyncTask] Invalid JSON format: " + ex);
        }

        return null; // An error occurred
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchWithRetry((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        // A null result passes through the cast and is routed to onServerListError.
        deliverResult((ArrayList<Server>) o);
    }
}
