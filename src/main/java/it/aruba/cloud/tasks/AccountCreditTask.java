/*
 * Fetches the account credit balance in the background and hands it to a CreditCallback on the UI
 * thread. doInBackground runs loadCredit, which calls requestCredit; when the service reports an
 * expired session, it logs in again synchronously and retries once. onPostExecute passes the
 * result to deliverCredit. errorCode is shared between these steps: it is set on the background
 * thread and read when an error is delivered.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Balance;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountCreditTask extends AsyncTask {
    private int errorCode = 0;
    private CreditCallback listener = null;

    public interface CreditCallback {
        public void onCreditLoaded(Balance credit);
        public void onError(int errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns null at each cancellation check, so no further network work starts. Only the
     * session-expired code triggers the retry: if the first call fails with that code and
     * syncLogin succeeds, the second requestCredit result is returned as is, null or not.
     */
    protected Balance loadCredit(final Void... args) {
        if (isCancelled()) return null;
        Balance result = requestCredit();
        if (result != null) return result;
        if (isCancelled()) return null;
        if (getErrorCode() != AppConstants.getSessionExpiredCode()) return null;
        // A failed re-login replaces errorCode with the session's sync result, so the callback
        // reports why login failed rather than the expired-session code.
        if (ACSession.getInstance().syncLogin() == false) {
            errorCode = ACSession.getInstance().getSyncResult();
            return null;
        }
        if (isCancelled()) return null;
        result = requestCredit();
        return result;
    }

    protected void deliverCredit(Balance result) {
        if (listener == null) return;
        if (result == null) {
            listener.onError(errorCode);
        } else {
            listener.onCreditLoaded(result);
        }
    }

    public void setListener(CreditCallback listener) {
        this.listener = listener;
    }

    /**
     * Clearing listener first means deliverCredit returns without calling back even if the task
     * still reaches it; cancel(true) also interrupts the background thread.
     */
    public boolean cancelRequest() {
        listener = null;
        return cancel(true);
    }
    
    /**
     * Builds the URL from the datacenter host, the common path, the user name and the auth token,
     * each URL-encoded as UTF-8. Any exception while building it returns null and leaves errorCode
     * unchanged.
     */
    public Balance requestCredit() {
        URL serviceUrl;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("https://");
            sb.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8"));
            sb.append("/");
            sb.append(AppConstants.getWsCommonPath());
            sb.append("/jsonp/GetCredit/WelreZa.Response.credit.call/");
            sb.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8"));
            sb.append("/");
            sb.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8"));
            serviceUrl = new URL(sb.toString());
        } catch (Exception ex) {
            return null;
        }

        Balance account = new Balance();
        if (isCancelled()) return null;
        String jsonResponse = ACUtils.extractText(NetUtils.downloadJson(serviceUrl));
        if (isCancelled()) return null;
        JSONObject json;
        try {
            // A top-level value that is not a JSON object fails this cast and is logged as an
            // invalid response.
            json = (JSONObject) new JSONTokener(jsonResponse).nextValue();
        } catch (Exception ex) {
            Logger.error("[ACAccountCreditAsyncTask] Invalid Json response: " + ex);
            return null;
        }
        if (json == null) return null;
        try {
            boolean success = json.getBoolean("Success");
            if (success == false) {
                errorCode = json.getInt("ResultCode");

                Logger.error("[ACAccountCreditAsyncTask] The 'Success' field is not true. Error code:", errorCode);
                return null;
            }
            JSONObject creditJson = json.getJSONObject("Value");
            if (creditJson == null) {
                Logger.error("[ACAccountCreditAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACAccountCreditAsyncTask] Has received the object");

            account.setValue(creditJson.getDouble("Value"));
            account.setOverdraftLimit(creditJson.getDouble("OverdraftLimit"));
        } catch (Exception ex) {
            Logger.error("[ACAccountCreditAsyncTask] Invalid JSON format: " + ex);
            return null;
        }
        return account;
    }

    @Override
    protected Object doInBackground(Object... args) {
        return loadCredit((Void[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverCredit((Balance)result);
    }
}
