/*
 * Tells the web service that this device is disconnected, on an AsyncTask background thread, and
 * reports the outcome to an optional listener. doInBackground calls requestDisconnect, which
 * builds a GET URL from the ACSession singleton's host, username, auth token and push registration
 * id. It then downloads and parses the JSON reply and stores its ResultCode in errorCode on
 * failure. When that code is the session-expired one, doInBackground runs a synchronous login and
 * retries once. onPostExecute passes the Boolean to notifyResult, which treats both false and null
 * as failure.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class DisconnectDeviceTask extends AsyncTask<Void, Void, Boolean> {
	public interface DisconnectDeviceListener {
		void onDisconnected();

		void onDisconnectFailed();
	}

	/**
	 * Stays 0 unless a reply carries Success false. A retry that fails before reading a ResultCode
	 * leaves the first request's code here.
	 */
	private int errorCode = 0;
	private DisconnectDeviceListener listener = null;

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	protected Boolean doInBackground(Void... unused) {
		if (isCancelled()) {
			return false;
		}

		Boolean result = requestDisconnect();

		if (result != null && result) {
			return true;
		}

		if (isCancelled()) {
			return false;
		}

		// Error code 2 triggers a new login and one retry.
		if (getErrorCode() == AppConstants.getSessionExpiredCode()) {
			if (!ACSession.getInstance().syncLogin()) {
				errorCode = ACSession.getInstance().getSyncResult();
				return false;
			} else {
				if (isCancelled()) {
					return false;
				}

				return requestDisconnect();
			}
		}

		// Reached when the first request failed for any reason other than an expired session;
		// notifyResult reports this null as a failure.
		return null;
	}

	public void setListener(DisconnectDeviceListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}

	protected void notifyResult(Boolean result) {
		if (listener == null) {
			return;
		}

		if (result == null || !result) {
			listener.onDisconnectFailed();
		} else {
			listener.onDisconnected();
		}
	}

	public boolean cancelTask() {
		listener = null;
		// Clearing the listener first means a result that still arrives is not reported.
		// cancel(false) does not interrupt the running thread, so a request already under way runs
		// on, and only the isCancelled checks stop later steps.
		return cancel(false);
	}

	public Boolean requestDisconnect() {
		String gcmId = ACSession.getInstance().getGcmRegistrationId();
		// An unknown registration id is sent as an empty deviceId rather than making the request
		// fail.
		if (gcmId == null) {
			gcmId = "";
		}

		URL url = null;

		try {
			url = new URL("https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsCommonPath() + "/jsonp/SetDeviceDisconnected/callback/"
					+ URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8") + "/" + URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8")
					+ "/?deviceId="
					+ URLEncoder.encode(gcmId, "UTF-8"));
		} catch (Exception e) {
			return false;
		}

		if (isCancelled()) {
			return false;
		}

		String stream = NetUtils.downloadJson(url);

		// Read json as string.
		String json = ACUtils.extractText(stream);

		if (isCancelled()) {
			return false;
		}

		// Parse json.
		JSONObject response = null;

		try {
			// A reply that is not a JSON object, such as an array, fails the cast and ends in the
			// catch below.
			response = (JSONObject) new JSONTokener(json).nextValue();
		} catch (Exception e) {
			Logger.error("[ACDisconnectDeviceAsyncTask] Invalid Json response: " + e);
			return false;
		}

		if (response == null) {
			return false;
		}

		// Check success status.
		try {
			// A missing or non-boolean Success field throws and is treated as failure, with
			// errorCode left as it was.
			boolean success = response.getBoolean("Success");

			if (!success) {
				errorCode = response.getInt("ResultCode");
				Logger.error("[ACDisconnectDeviceAsyncTask] The 'Success' field is not true. Error code:", errorCode);
				return false;
			}

			Logger.debug("[ACDisconnectDeviceAsyncTask] Has received the object");
		} catch (Exception e) {
			Logger.error("[ACDisconnectDeviceAsyncTask] Invalid JSON format: " + e);
			return false;
		}

		return true;
	}
}
