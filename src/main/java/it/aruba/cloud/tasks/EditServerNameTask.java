/*
 * Renames a cloud server through the web service on an AsyncTask thread and reports success, or
 * the failing code, to an optional listener. doInBackground takes exactly one ServerDetails.
 * requestRename puts its id and new name into a GET URL, together with the host, username and auth
 * token read from the ACSession singleton. requestRename then parses the JSON reply and stores
 * ResultCode in errorCode when Success is false. A session-expired code makes doInBackground log
 * in synchronously and call requestRename once more, which reads the fresh token when it rebuilds
 * the URL.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.ServerDetails;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class EditServerNameTask extends AsyncTask<ServerDetails, Void, Boolean> {
	public interface EditServerNameListener {
		void onRenamed();

		void onRenameFailed(int errorCode);
	}

	/**
	 * Set only from a reply's ResultCode or, after a failed login, from the session's sync result;
	 * listeners receive it in onRenameFailed.
	 */
	private int errorCode = 0;
	private EditServerNameListener listener = null;

	public int getErrorCode() {
		return errorCode;
	}

	public Boolean requestRename(ServerDetails serverDetails) {

		URL url = null;

		try {
			// The server id is appended as is. The name is URL-encoded, so a slash in it cannot
			// split the path; a space goes as %20, since a path keeps a '+' as a plus.
			url = new URL("https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() + "/jsonp/"
					+ "SetRenameServer/WelreZa.Response.rename/"
					+ URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8")
					+ "/" + URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8") + "/" + serverDetails.getId() + "/" + URLEncoder.encode(serverDetails.getName(), "UTF-8").replace("+", "%20"));
		} catch (Exception e) {
			// An encoding failure or a malformed URL ends here without touching errorCode, so the
			// listener may see 0.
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
			response = (JSONObject) new JSONTokener(json).nextValue();
		} catch (Exception e) {
			Logger.error("[ACEditCloudServerNameAsyncTask] Invalid Json response: " + e);
			return false;
		}

		if (response == null) {
			return false;
		}

		// Check success status.
		try {
			boolean success = response.getBoolean("Success");

			if (!success) {
				// For example, a reply of Success false with ResultCode 5 leaves errorCode at 5
				// and returns false, so doInBackground skips the retry unless 5 is the
				// session-expired code.
				errorCode = response.getInt("ResultCode");
				Logger.error("[ACEditCloudServerNameAsyncTask] The 'Success' field is not true. Error code:", errorCode);
				return false;
			}
		} catch (Exception e) {
			Logger.error("[ACEditCloudServerNameAsyncTask] Invalid JSON format: " + e);
			return false;
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(ServerDetails... params) {
		if (isCancelled()) {
			return false;
		}

		// Zero or several arguments fail before any request is made.
		if (params.length != 1) {
			Logger.error("[ACEditCloudServerNameAsyncTask] Invalid parameters count!");
			return false;
		}

		Boolean result = requestRename(params[0]);

		if (result != null && result) {
			return true;
		}

		if (isCancelled()) {
			return false;
		}

		// Error code 2 triggers a new login and one retry.
		if (getErrorCode() == AppConstants.getSessionExpiredCode()) {
			if (!ACSession.getInstance().syncLogin()) {
				// The login's own result code replaces the session-expired code, so the listener
				// sees why the login failed.
				errorCode = ACSession.getInstance().getSyncResult();
				return false;
			} else {
				if (isCancelled()) {
					return false;
				}

				return requestRename(params[0]);
			}
		}

		return false;
	}

	public void setListener(EditServerNameListener listener) {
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
			listener.onRenameFailed(errorCode);
		} else {
			listener.onRenamed();
		}
	}

	public boolean cancelTask() {
		listener = null;
		// cancel(true) also interrupts the worker thread, and with the listener cleared no
		// callback follows either way.
		return cancel(true);
	}
}
