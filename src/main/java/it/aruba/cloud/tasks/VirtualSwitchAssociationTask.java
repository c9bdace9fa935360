/*
 * Sends one request to associate or dissociate a network adapter with a virtual switch (VLAN),
 * posting a JSON body built from the session credentials and an AssociationRequest. The task must
 * be executed with exactly one AssociationRequest. loadAssociation runs it through executeRequest
 * and, on the session-expired code, logs in synchronously and retries once. The Boolean outcome
 * reaches the listener in onPostExecute, where null and false both count as failure and report
 * resultCode.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.VirtualSwitch;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;
import org.mivaza.microutils.util.StringUtils;

public class VirtualSwitchAssociationTask extends AsyncTask<VirtualSwitchAssociationTask.AssociationRequest, Void, Boolean> {

    /**
     * Caller-filled request. type picks the endpoint, and vLanResource supplies the switch id, an
     * extra-control flag, and an optional private IP with subnet mask.
     */
    public static class AssociationRequest {
        public enum AssociationType {
            Associate,
            Deassociate
        }

        public int networkAdapterId;
        public AssociationType type;
        public VirtualSwitch vLanResource;
    }

    /**
     * Set from ResultCode when Success is false, or from the login result when re-login fails. It
     * is 0 for other failures.
     */
    private int resultCode = 0;

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Returns true only when the server answers with Success true. Every other path returns false.
     */
    public Boolean executeRequest(AssociationRequest request) {
        URL requestUrl;
        try {
            String urlMethod = "";

            // A null type throws inside this try and returns false. The default case leaves
            // urlMethod empty.
            switch (request.type) {
                case Associate:
                    urlMethod += "/json/SetEnqueueAssociateVLan";
                    break;
                case Deassociate:
                    urlMethod += "/json/SetEnqueueDeassociateVLan";
                    break;
                default:
                    break;
            }

            String callApi = "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" +
                    AppConstants.getWsEndUserPath() + urlMethod;
            requestUrl = new URL(callApi);
        } catch (Exception exc) {
            return false;
        }

        JSONObject jsonRequest = new JSONObject();
        try {
            // Unlike the fetch tasks, authentication goes in the body as username and password
            // rather than as a token in the URL.
            jsonRequest.put("Username", ACSession.getInstance().getUsername());
            jsonRequest.put("Password", ACSession.getInstance().getPassword());

            JSONObject vLanRequest = new JSONObject();
            // The nested object is added before it is filled. Later puts still appear in the sent
            // body because the parent holds the same instance.
            jsonRequest.put("VLanRequest", vLanRequest);
            vLanRequest.put("NetworkAdapterId", request.networkAdapterId);
            vLanRequest.put("VLanResourceId", request.vLanResource.getResourceId());
            vLanRequest.put("SetOnVirtualMachine", request.vLanResource.isExtraControlRequested());

            // An IP is attached only when both values are non-empty, and only for Associate. For
            // example, a private IP with an empty mask sends no PrivateIps at all.
            boolean attachIp = !StringUtils.isEmpty(request.vLanResource.getPrivateIp()) &&
                                   !StringUtils.isEmpty(request.vLanResource.getSubnetMask());

            if (attachIp && request.type == AssociationRequest.AssociationType.Associate) {
                JSONArray privateIpsArray = new JSONArray();
                vLanRequest.put("PrivateIps", privateIpsArray);

                JSONObject ip = new JSONObject();
                ip.put("IP", request.vLanResource.getPrivateIp());
                ip.put("SubNetMask", request.vLanResource.getSubnetMask());
                // The gateway is always sent as an empty string.
                ip.put("GateWay", "");

                privateIpsArray.put(ip);
            }

        } catch (Exception exc) {
            // Reached when, for example, vLanResource is null or a value cannot be put into the
            // JSON.
            Logger.error("[ACVirtualSwitchAssociationAsyncTask] Cannot create the json to send: " + exc);
            return false;
        }

        if (isCancelled()) return false;

        // post call to server
        String callbackSource = NetUtils.postJson(requestUrl, jsonRequest);
        // Skipping the parse here is enough, because the request has already been posted.
        if (isCancelled()) return false;

        JSONObject jsonResponse;
        try {
            // A parse error or non-object reply returns false without setting resultCode.
            jsonResponse = (JSONObject) new JSONTokener(callbackSource).nextValue();
        } catch (Exception e) {
            Logger.error("[ACVirtualSwitchAssociationAsyncTask] Invalid Json response: " + e);
            return false;
        }

        if (jsonResponse == null) {
            return false;
        }

        try {
            boolean success = jsonResponse.getBoolean("Success");
            if (!success) {
                resultCode = jsonResponse.getInt("ResultCode");
                Logger.error("[ACVirtualSwitchAssociationAsyncTask] The 'Success' field is not true. Error code:", resultCode);
                return false;
            }
        } catch (Exception e) {
            Logger.error("[ACVirtualSwitchAssociationAsyncTask] Invalid JSON format: " + e);
            return false;
        }

        return true;
    }

    @Override
    protected Boolean doInBackground(AssociationRequest... associations) {
       return loadAssociation(associations);
    }

    /**
     * The request is rejected unless exactly one AssociationRequest is passed. Zero or two
     * requests both return false without any network call.
     */
    protected Boolean loadAssociation(AssociationRequest... associations) {

        if (isCancelled()) return false;

        if (associations.length != 1) {
            Logger.error("[ACVirtualSwitchAssociationAsyncTask] Invalid parameters count!");
            return false;
        }

        Boolean result = executeRequest(associations[0]);

        // result is compared as a Boolean with a null check, so a null result also falls through
        // to the retry logic.
        if (result != null && result) {
            return true;
        }
        else {
            if (isCancelled()) return false;

            // result code 2: log in again and retry once
            if (getResultCode() != AppConstants.getSessionExpiredCode()) {
                // This returns null rather than false. deliverResult treats both the same,
                // reporting failure with the current resultCode.
                return null;
            }
            else {
                if (ACSession.getInstance().syncLogin()) {

                    if (isCancelled()) return false;

                    // The retry's outcome is returned directly, with no second login attempt.
                    result = executeRequest(associations[0]);
                    return result;
                } else {
                    resultCode = ACSession.getInstance().getSyncResult();
                    return false;
                }
            }
        }
    }

    private AssociationListener listener = null;

    public interface AssociationListener {
        void onAssociationCompleted();
        void onAssociationFailed(int resultCode);
    }

    public void setListener(AssociationListener l) {
        listener = l;
    }

    @Override
    protected void onPostExecute(Boolean associationOk) {
        deliverResult(associationOk);
    }

    protected void deliverResult(Boolean associationOk) {

        if (listener == null) return;

        // Null and false are both failures. Only an explicit true calls onAssociationCompleted.
        if (associationOk == null || !associationOk) {
            listener.onAssociationFailed(resultCode);
        } else {
            listener.onAssociationCompleted();
        }
    }

    /**
     * The listener is cleared before cancelling, so even a request that already reached the server
     * reports nothing afterwards.
     */
    public boolean detach() {
        listener = null;
        return this.cancel(true);
    }

}
