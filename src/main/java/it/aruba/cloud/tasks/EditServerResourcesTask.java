/*
 * Sends a server resource update as a JSON POST on an AsyncTask thread and reports the outcome to
 * an optional listener. requestUpdate posts its argument unchanged to the SetEnqueueServerUpdate
 * endpoint on the session's datacenter host. It then parses the reply and keeps ResultCode in
 * errorCode when Success is false. doInBackground retries once, after a successful synchronous
 * login, when that code is the session-expired one. notifyResult passes errorCode to the failure
 * callback.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

/**
 * Posts a JSON update request built by the caller, who must supply the full body. Only a retry
 * after a new login changes it: its Password field then gets the new auth token.
 */
public class EditServerResourcesTask extends AsyncTask<JSONObject, Void, Boolean> {
	public interface EditServerResourcesListener {
		void onUpdated();

		void onUpdateFailed(int errorCode);
	}

	/**
	 * Read by notifyResult for the failure callback; it stays 0 when the failure came from
	 * building the URL, from the network or from parsing.
	 */
	private int errorCode = 0;
	private EditServerResourcesListener listener = null;

	public int getErrorCode() {
		return errorCode;
	}

	public Boolean requestUpdate(JSONObject request) {
		URL url;

		try {
			url = new URL("https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() + "/json/" + "SetEnqueueServerUpdate");
		} catch (Exception e) {
			return false;
		}

		if (isCancelled()) {
			return false;
		}

		// The URL holds only the host and endpoint, so nothing about the user is added here. A
		// reply that is not a JSON object fails the cast below and is treated as a failure.
		String jsonResponse = NetUtils.postJson(url, request);

		if (isCancelled()) {
			return false;
		}

		JSONObject response = null;

		try {
			response = (JSONObject) new JSONTokener(jsonResponse).nextValue();
		} catch (Exception e) {
			Logger.error("[ACEditCloudServerResourcesAsyncTask] Invalid Json response: " + e);
			return false;
		}

		if (response == null) {
			return false;
		}

		try {
			boolean success = response.getBoolean("Success");

			if (!success) {
				errorCode = response.getInt("ResultCode");
				Logger.error("[ACEditCloudServerResourcesAsyncTask] The 'Success' field is not true. Error code:", errorCode);
				return false;
			}
		} catch (Exception e) {
			Logger.error("[ACEditCloudServerResourcesAsyncTask] Invalid JSON format: " + e);
			return false;
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(JSONObject... params) {
		if (isCancelled()) {
			return false;
		}

		// Exactly one request object is expected; anything else fails before any network call.
		if (params.length != 1) {
			Logger.error("[ACEditCloudServerResourcesAsyncTask] Invalid parameters count!");
			return false;
		}

		Boolean result = requestUpdate(params[0]);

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

				// The retry posts the caller's request with the token of the new login.
				try {
					// put replaces the Password value inside the caller's own object, so the
					// caller still sees the new token after the task ends.
					params[0].put("Password", ACSession.getInstance().getAuthToken());
				} catch (Exception e) {
					return false;
				}
				return requestUpdate(params[0]);
			}
		}

		return false;
	}

	public void setListener(EditServerResourcesListener listener) {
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
			listener.onUpdateFailed(errorCode);
		} else {
			listener.onUpdated();
		}
	}

	public boolean cancelTask() {
		listener = null;
		// cancel(true) interrupts a request under way; clearing the listener first keeps any late
		// result from being reported.
		return cancel(true);
	}
}
