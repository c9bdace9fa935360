/*
 * Sends one server or network command to the cloud web service on a background thread and reports
 * the outcome to a listener. runCommand picks a URL builder by the operation's command, downloads
 * and parses the JSON reply, and marks the operation's result. doInBackground calls it and, when
 * the reply carried error code 2, logs in again synchronously and retries once. The errorCode
 * field is written by runCommand and by the re-login path, and read by onPostExecute, which passes
 * a failed or null result to onError and a successful one to onSuccess. Every URL builder reads
 * the datacenter host, username and auth token from the ACSession singleton, so a session must be
 * set up before the task runs.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.ServerOperation;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

/**
 * Task to run commands.
 */
public class ServerCommandTask extends AsyncTask<ServerOperation, Void, ServerOperation> {
    /**
     * Interface that must be implemented by a command listener
     */
    public interface CommandListener {
        /**
         * Called after the command has been executed successfully.
         * @param operation the operation on which the command has been executed
         */
        void onSuccess(ServerOperation operation);

        /**
         * Called when an error happened during the command execution.
         * @param errorCode the failure code as returned by the web-service.
         */
        void onError(int errorCode);
    }

    /**
     * Holds the last "ResultCode" from a reply whose "Success" was false, or the session's sync
     * result after a failed re-login. It starts at 0 and is not cleared between calls, so a later
     * runCommand on the same instance keeps an earlier code unless a new failure overwrites it.
     */
    private int errorCode = 0;

    /**
     * Receives the outcome in onPostExecute; when null, the result is dropped, and cancelRequest
     * relies on that.
     */
    private CommandListener listener = null;

    /**
     * Unlike the other builders this takes no operation, because the purchase request carries only
     * the session's username and token. runCommand later copies the new address's id and name from
     * the reply through applyResponse.
     */
    private String buildPurchaseIpUrl() throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetPurchaseIpAddress/call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8");
    }

    /**
     * Each builder joins the same prefix (https, host, end-user path, service method) with the
     * URL-encoded username and auth token, then appends the segments for that operation; here the
     * operation id names the server to stop.
     */
    private String buildStopServerUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueServerStop/WelreZa.Response.stopserver.call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8");
    }

    private String buildPowerOffUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueServerPowerOff/WelreZa.Response.poweroffserver.call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8");
    }

    private String buildResetUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueServerReset/WelreZa.Response.resetserver.call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8");
    }

    private String buildStartUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueServerStart/WelreZa.Response.startserver.call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8");
    }

    /**
     * The last segment is the numeric value of the operation's snapshot operation, which
     * runCommand sets just before calling this. The method therefore depends on runCommand having
     * first chosen create, restore or delete.
     */
    private String buildSnapshotUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueServerSnapshot/WelreZa.Response.snapshot.call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getSnapshotOperation().getValue()), "UTF-8");
    }

    /**
     * Sends two ids in order: the operation id, then the id of the virtual disk held in
     * getExportHD(), which must be set for export commands.
     */
    private String buildExportUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueVirtualDiskExport/WelreZa.Response.export.call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getExportHD().getId()), "UTF-8");
    }

    /**
     * Here and in the rename URL the name is a path segment: URLEncoder's form encoding gives '+'
     * for a space, which a path keeps as a plus, so a space is sent as %20.
     */
    private String buildVlanPurchaseUrl(ServerOperation op) throws UnsupportedEncodingException {
        // A name of "my lan" is sent as my%20lan rather than my+lan.
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetPurchaseVlan/call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(op.getResourceName(), "UTF-8").replace("+", "%20");
    }

    /**
     * Rename sends the switch's resource id followed by its new name, in that order.
     */
    private String buildVlanRenameUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetRenameVlan/call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getResourceId()), "UTF-8") + "/" +
                URLEncoder.encode(op.getResourceName(), "UTF-8").replace("+", "%20");
    }

    private String buildVlanRemoveUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetRemoveVlan/call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getResourceId()), "UTF-8");
    }

    private String buildIpRemoveUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetRemoveIpAddress/call/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8");
    }

    private String buildHardwareUpdateUrl(ServerOperation op) throws UnsupportedEncodingException {
        // For hardware upgrades the operation's payload must be a ServerDetails; any other type
        // makes this cast throw ClassCastException, which runCommand's catch turns into a failed
        // result.
        ServerDetails details = (ServerDetails) op.getObject();

        // After the token come the server id, CPU count and RAM count, then a literal true or
        // false, unencoded, for restarting after the change. For example, id 42 with 2 CPUs, 4 RAM
        // and restart set gives .../42/2/4/true.
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueHardwareUpdate/A/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(details.getId()), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(details.getCpuCount()), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(details.getRamCount()), "UTF-8") + "/" +
                String.valueOf(details.isRestartServerAfterApplyChanges() ? "true" : "false");
    }

    /**
     * After the operation id, the last segment is getUseExtraControl() converted to text by
     * String.valueOf.
     */
    private String buildReconnectUrl(ServerOperation op) throws UnsupportedEncodingException {
        return "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() +
                "/jsonp/SetEnqueueAssociateIpAddressSmart/jsonp/" +
                URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" +
                URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getId()), "UTF-8") + "/" +
                URLEncoder.encode(String.valueOf(op.getUseExtraControl()), "UTF-8");
    }

    /**
     * Reads the reply's "Value" object: its "ResourceId" becomes the operation's resource id, its
     * inner "Value" string becomes the resource name, and the operation is marked successful. A
     * missing field or wrong type makes org.json throw; the catch logs it and marks the operation
     * failed so the exception does not escape.
     */
    private void applyResponse(JSONObject jsonObj, ServerOperation outOp) {
        try {
            JSONObject jsonValue = jsonObj.getJSONObject("Value");
            if (jsonValue == null) throw new JSONException("There's no 'Value' field");
            outOp.setResourceId(jsonValue.getInt("ResourceId"));
            outOp.setResourceName(jsonValue.getString("Value"));
            outOp.setResult(true);
        } catch (Exception e) {
            Logger.error("[ACCommandAsyncTask] Invalid Json response: " + e.toString());
            outOp.setResult(false);
        }
   }

    /**
     * Returns the current error code as reported by the last request.
     * @return the web-service error code or 0 if everything went fine.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Used internally to fire the web-service requests.
     * @return a non-null operation in case things went fine.
     */
    public ServerOperation runCommand(ServerOperation op) {
        URL url;

        try {
            // Each supported command maps to exactly one URL builder, and an unknown command fails
            // at once without any network call. Any exception while building the URL (encoding, a
            // malformed URL, a bad payload) is caught below and also produces a failed operation.
            switch(op.getCommand()){
                case ServerReset:
                    url = new URL(buildResetUrl(op));
                    break;
                case ServerForceShutdown:
                    url = new URL(buildPowerOffUrl(op));
                    break;
                case ServerShutdown:
                    url = new URL(buildStopServerUrl(op));
                    break;
                case ServerSnapshotRestore:
                    // The three snapshot commands share one endpoint and differ only in the
                    // snapshot operation stored here, which buildSnapshotUrl sends as its last
                    // segment.
                    op.setSnapshotOperation(AppConstants.SnapshotOperation.SnapshotOperationRestore);
                    url = new URL(buildSnapshotUrl(op));
                    break;
                case ServerSnapshotCreate:
                    op.setSnapshotOperation(AppConstants.SnapshotOperation.SnapshotOperationCreate);
                    url = new URL(buildSnapshotUrl(op));
                    break;
                case ServerSnapshotDelete:
                    op.setSnapshotOperation(AppConstants.SnapshotOperation.SnapshotOperationDelete);
                    url = new URL(buildSnapshotUrl(op));
                    break;
                case ServerExportVirtualDisk:
                    url = new URL(buildExportUrl(op));
                    break;
                case ServerTurnOn:
                    url = new URL(buildStartUrl(op));
                    break;
                case VirtualSwitchPurchase:
                    url = new URL(buildVlanPurchaseUrl(op));
                    break;
                case VirtualSwitchRename:
                    url = new URL(buildVlanRenameUrl(op));
                    break;
                case VirtualSwitchRemove:
                    url = new URL(buildVlanRemoveUrl(op));
                    break;
                case IpAddressPurchase:
                    url = new URL(buildPurchaseIpUrl());
                    break;
                case IpAddressRemove:
                    url = new URL(buildIpRemoveUrl(op));
                    break;
                case HardwareUpgrade:
                    url = new URL(buildHardwareUpdateUrl(op));
                    break;
                case Reconnect:
                    url = new URL(buildReconnectUrl(op));
                    break;
                default:
                    Logger.error("[ACCommandAsyncTask] Invalid unknown command!");
                    op.setResult(false);
                    return op;
            }
        } catch(Exception e) {
            // A failure before the request leaves errorCode unchanged. While it is still 0,
            // doInBackground takes its default branch and does not retry.
            op.setResult(false);
            return op;
        }

        // Cancellation is checked before the download, after it, and again after the reply is
        // parsed. A cancelled task therefore stops at the next checkpoint with a failed result.
        if (isCancelled()) {
            op.setResult(false);
            return op;
        }

        // The returned text goes straight to the tokenizer below. If the reply is not a JSON
        // object, the parse or the cast throws, and the operation fails.
        String buffer = NetUtils.downloadJson(url);
        String str = ACUtils.extractText(buffer);

        if (isCancelled()) {
            op.setResult(false);
            return op;
        }

        JSONObject jsonObj;
        try {
            jsonObj = (JSONObject)(new JSONTokener(str)).nextValue();
        } catch (Exception e) {
            Logger.error("[ACCommandAsyncTask] Invalid Json response: " + e.toString());
            op.setResult(false);
            return op;
        }

        if (jsonObj == null) {
            op.setResult(false);
            return op;
        }

        try {
            // When "Success" is false, "ResultCode" is stored in errorCode, the value
            // doInBackground checks to decide on a re-login. A missing or non-boolean "Success"
            // goes to the catch and fails without setting a code.
            if (!jsonObj.getBoolean("Success")) {
                errorCode = jsonObj.getInt("ResultCode");
                Logger.error("[ACCommandAsyncTask] The 'Success' field is not true. Error code:", errorCode);
                op.setResult(false);
                return op;
            }
        } catch (Exception e) {
            Logger.error("[ACCommandAsyncTask] Invalid JSON format: " + e.toString());
            op.setResult(false);
            return op;
        }

        Logger.debug("[ACCommandAsyncTask] Has received the object");
        if (isCancelled()) {
            op.setResult(false);
            return op;
        }

        // Only an IP purchase reads data back from the reply; for every other command a successful
        // reply alone completes the operation, and its fields stay as they were sent.
        switch (op.getCommand()) {
            case IpAddressPurchase:
                applyResponse(jsonObj, op);
                break;
            default:
                op.setResult(true);
                break;
        }
        return op;
    }

    /**
     * Must be internal used. Runs the task that executes the specified command.
     * @param args an array containing just one argument, the operation to execute
     */
    @Override
    protected ServerOperation doInBackground(ServerOperation... args) {
        // Placeholder result, returned when the task is cancelled early or gets the wrong number
        // of arguments; the task expects exactly one operation.
        ServerOperation resOp = new ServerOperation();
        if (isCancelled()) {
            resOp.setResult(false);
            return resOp;
        }

        if (args.length != 1) {
            Logger.error("[ACCommandAsyncTask] Invalid parameters count!");
            resOp.setResult(false);
            return resOp;
        }

        // runCommand updates and returns the same operation it was given, so on success the
        // caller's own object reaches onSuccess.
        resOp = runCommand(args[0]);
        if (resOp.getResult()) return resOp;

        if (isCancelled()) {
            resOp.setResult(false);
            return resOp;
        }

        // Error code 2: log in again and retry once
        switch (getErrorCode()) {
            // Code 2 triggers one synchronous login and one retry, and the retry's result is
            // returned as is even if it fails again. A failed login replaces errorCode with the
            // session's sync result, so onError reports that instead of 2.
            case 2:
                if (ACSession.getInstance().syncLogin()) {
                    if (isCancelled()) {
                        resOp.setResult(false);
                        return resOp;
                    }
                    return runCommand(args[0]);
                } else
                    errorCode = ACSession.getInstance().getSyncResult();
                break;
            default:
                // Any other failure code returns null instead of the failed operation;
                // onPostExecute treats null and a false result alike and calls onError with
                // errorCode.
                return null;
        }

        resOp.setResult(false);
        return resOp;
    }

    /**
     * Specifies a listener for the task
     * @param listener the listener
     */
    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Must not be used publicly. Dispatches the result returned by the task to the listener.
     * @param op the operation to dispatch to the listener.
     */
    @Override
    protected void onPostExecute(ServerOperation op) {
        // Runs on the UI thread; with no listener set, the outcome is discarded.
        if (listener == null) return;

        if (op == null || !op.getResult())
            listener.onError(errorCode);
        else
            listener.onSuccess(op);
    }

    /**
     * Cancels the current command request.
     */
    @SuppressWarnings("unused")
    public boolean cancelRequest() {
        // Clearing the listener first means a result that still reaches onPostExecute is dropped.
        // cancel(true) also asks AsyncTask to interrupt the worker, and the isCancelled checks end
        // the background work at its next checkpoint.
        listener = null;
        return cancel(true);
    }
}
