/*
 * Exchanges a session's username and password for an authentication token on a background thread
 * and reports the outcome to a listener on the UI thread. doInBackground passes its arguments
 * through executeInBackground, which accepts exactly one session, to requestToken. requestToken
 * builds the request URL, downloads and parses the JSON reply, and writes the token into that same
 * session object. onPostExecute hands the returned session, or null, to deliverResult, which calls
 * onTokenReceived or onLoginError with the errorCode that requestToken may have recorded; a
 * listener must be set before the task finishes or the result is dropped.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;
import android.os.Build;

import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.UserSession;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;
import org.mivaza.microutils.util.StringUtils;

public class LoginTask extends AsyncTask {

    /**
     * Stays 0 unless a reply arrives whose Success is not true, in which case it holds that
     * reply's ResultCode; it is written on the background thread and read by deliverResult after
     * the task ends.
     */
    private int errorCode = 0;
    private LoginListener listener = null;

    public interface LoginListener {
        public void onTokenReceived(UserSession session);
        public void onLoginError(int errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }


    /**
     * Returns the caller's session with its token set, or null on any failure: URL building error,
     * cancellation, unparseable JSON, a Success that is not true, or a missing Value or Token.
     * Only the Success case changes errorCode, so every other null reports the code already
     * stored.
     */
    public UserSession requestToken(UserSession session) {
        URL url;
        String link = null;
        // Without a registration id only username and password are sent; with one, the query also
        // carries the device id, OS release, default-locale language and app version.
        if (StringUtils.isEmpty(session.getGcmRegistrationId())) {
            try {
                // Each path and query part is URL-encoded, and URLEncoder turns a space into + and
                // @ into %40, so a username "a b@c" is sent as a+b%40c.
                link = "https://" + URLEncoder.encode(session.getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsCommonPath() +
                        "/jsonp/GetUserAuthenticationToken/WelreZa.Response.login.call/" + URLEncoder.encode(session.getUsername(), "UTF-8") + "/" +
                        "?password="+URLEncoder.encode(session.getPassword(), "UTF-8");
                url = new URL(link);
            } catch (Exception e) {
                // Any exception while encoding or building the URL yields null without touching
                // errorCode.
                return null;
            }
        } else {
            try {
                link = "https://" + URLEncoder.encode(session.getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsCommonPath() +
                        "/jsonp/GetUserAuthenticationToken/WelreZa.Response.login.call/" + URLEncoder.encode(session.getUsername(), "UTF-8") + "/" +
                        "?password="+URLEncoder.encode(session.getPassword(), "UTF-8") +
                        "&deviceId="+URLEncoder.encode(session.getGcmRegistrationId(), "UTF-8") +
                        "&os=android&osver="+URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8") +
                        "&lang="+Locale.getDefault().getLanguage() +
                        "&appver="+URLEncoder.encode(session.getAppVersion(), "UTF-8");
                url = new URL(link);
            } catch (Exception e) {
                return null;
            }
        }

        // Cancellation is checked on both sides of the blocking download, so a cancelled task
        // neither starts the request nor parses its reply.
        if (isCancelled()) {
            return null;
        }
        String response = ACUtils.extractText(NetUtils.downloadJson(url));
        if (isCancelled()) {
            return null;
        }

        JSONObject obj;
        try {
            JSONTokener tk = new JSONTokener(response);
            // The cast throws when the reply's top-level value is not a JSON object, and the catch
            // turns that into a logged null.
            obj = (JSONObject) tk.nextValue();
        } catch (Exception e) {
            Logger.error("[ACLoginInfoAsyncTask] Invalid Json response: " + e);
            return null;
        }
        if (obj==null) {
            return null;
        }

        try {
            // A missing Success or ResultCode field throws and ends in the outer catch as a format
            // error, leaving errorCode unchanged.
            if (	obj.getBoolean("Success") != true) {
                this.errorCode = obj.getInt("ResultCode");
                Logger.error("[ACLoginInfoAsyncTask] The 'Success' field is not true. Error code:", this.errorCode);
                return null;
            }
            JSONObject auth = obj.getJSONObject("Value");
            if (auth == null) {
                Logger.error("[ACLoginInfoAsyncTask] There's no 'Value' field");
                return null;
            }

            Logger.debug("[ACLoginInfoAsyncTask] Has received the object");
            // The token goes into the session passed in, which is also the object returned and
            // later handed to the listener.
            session.setAuthToken(auth.getString("Token"));

        } catch (Exception e) {
            Logger.error("[ACLoginInfoAsyncTask] Invalid JSON format: " + e);
            return null;
        }

        return session;
    }

    /**
     * Any call not given exactly one session returns null with errorCode unchanged.
     */
    protected UserSession executeInBackground(UserSession... params) {
        if (isCancelled()) {
            return null;
        }
        if (params.length != 1) {
            Logger.error("[ACLoginInfoAsyncTask] Invalid parameters count!");
            return null;
        }

        return this.requestToken(params[0]);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread through onPostExecute; a null session means failure and is reported
     * with the stored errorCode.
     */
    protected void deliverResult(UserSession session) {
        if (this.listener == null) {
            return;
        }

        if (session == null) {
            this.listener.onLoginError(this.errorCode);
        } else {
            this.listener.onTokenReceived(session);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.executeInBackground((UserSession[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.deliverResult((UserSession)result);
    }

}
