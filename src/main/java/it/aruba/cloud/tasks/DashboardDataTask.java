package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.api.AppConstants.FtpAccountStatus;
import it.aruba.cloud.api.AppConstants.ServerStatus;
import it.aruba.cloud.model.AccountStatistics;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper class fetching the dashboard data of the virtual datacenter.
 * 
 */
public class DashboardDataTask extends AsyncTask<Void, Object, AccountStatistics> {
	/**
	 * Listener interface for the task.
	 */
	public interface DashboardListener {
		/**
		 * The dashboard data is received.
		 * 
		 * @param dashboard The received data.
		 */
		public void onDashboardReceived(AccountStatistics dashboard);

		/**
		 * The operation is finished with errors.
		 * 
		 * @param result Error code.
		 */
		public void onError(int result);
	}

	/**
	 * The last error code, 0 if the requests was succesful.
	 */
	private int resultCode = 0;

	/**
	 * Returns the last result code. Valid only if there was an error because of the way Android asynctasks works.
	 * 
	 * @return The error status reported by the webservice.
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Method to be run in the background for the http request.
	 */
	protected AccountStatistics executeInBackground(Void... params) {
		if (isCancelled()) {
			return null;
		}

		AccountStatistics result = fetchDashboard();
		if (result == null) {
			// On error code 2, log in again and retry once
			if (isCancelled()) {
				return null;
			}
			if (getResultCode() != AppConstants.getSessionExpiredCode()) {
				return null;
			}
			if (!ACSession.getInstance().syncLogin()) {
				resultCode = ACSession.getInstance().getSyncResult();
				return null;
			}
			if (isCancelled()) {
				return null;
			}
			result = fetchDashboard();
		}

		return result;

	}

	private DashboardListener listener = null;

	protected void deliverResult(AccountStatistics result) {
		if (listener == null) {
			return;
		}
		if (result == null) {
			listener.onError(resultCode);
		} else {
			listener.onDashboardReceived(result);
		}
	}

	/**
	 * Sets the listener for the listing.
	 * 
	 * @param listener The listener to be notified.
	 */
	public void setListener(DashboardListener listener) {
		this.listener = listener;
	}

	/**
	 * Cancels the task.
	 * 
	 * @return True if the task will be canceled, false otherwise.
	 */
	public boolean cancelTask() {
		listener = null;
		return cancel(true);
	}
	
	

	/**
	 * The username and auth token go URL-encoded into the request path. Returns null on any
	 * failure, and resultCode is set only when the webservice reports Success false.
	 */
	public AccountStatistics fetchDashboard() {
		URL jsonUrl = null;
		try {
			StringBuilder sb = new StringBuilder("https://"); //$NON-NLS-1$
			sb.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8")); //$NON-NLS-1$
			sb.append('/');
			sb.append(AppConstants.getWsEndUserPath());
			sb.append("/jsonp/GetVirtualDatacenter/NimbusHost.Response.dashboard.call/"); //$NON-NLS-1$
			sb.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8")); //$NON-NLS-1$
			sb.append('/');
			sb.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8")); //$NON-NLS-1$
			jsonUrl = new URL(sb.toString());
		} catch (Exception e) {
			return null;
		}

		AccountStatistics dashboard = new AccountStatistics();

		if (isCancelled()) {
			return null;
		}

		String response = ACUtils.extractText(NetUtils.downloadJson(jsonUrl));
		if (isCancelled()) {
			return null;
		}
		JSONObject json = null;
		try {
			json = (JSONObject)(new JSONTokener(response)).nextValue();
		} catch (Exception e) {
			Logger.error("[ACDashboardDataAsyncTask] Invalid Json response: " + e); //$NON-NLS-1$
			return null;
		}
		if (json == null) {
			return null;
		}
		try {
			if (!json.getBoolean("Success")) { //$NON-NLS-1$
				resultCode = json.getInt("ResultCode"); //$NON-NLS-1$
				Logger.error("[ACDashboardDataAsyncTask] The 'Success' field is not true. Error code:", resultCode); //$NON-NLS-1$
				return null;
			}

			// getJSONObject and getJSONArray throw JSONException on a missing key, so a missing
			// section ends in the catch below with a null result.
			json = json.getJSONObject("Value"); //$NON-NLS-1$
			if (json == null) {
				Logger.error("[ACDashboardDataAsyncTask] There's no 'Value' field"); //$NON-NLS-1$
				return null;
			}

			Logger.debug("[ACDashboardDataAsyncTask] Has received the object"); //$NON-NLS-1$
			
			// The FTP section is optional. When it is absent or null, the FTP fields of the
			// dashboard keep their defaults.
			if(!json.isNull("FTP")){ //$NON-NLS-1$
				JSONObject ftpJson = json.getJSONObject("FTP"); //$NON-NLS-1$
				if (ftpJson == null) {
					throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
				}
				dashboard.setFtpStatus(FtpAccountStatus.fromValue(ftpJson.getInt("FTPAccountStatus"))); //$NON-NLS-1$
				dashboard.setFtpUsedSpace(ftpJson.getInt("UsedSpace")); //$NON-NLS-1$
				dashboard.setFtpTotalSpace(ftpJson.getInt("Quantity")); //$NON-NLS-1$
			}

			// IpAddresses, VLans and Servers are required. Only their lengths are used.
			JSONArray array = json.getJSONArray("IpAddresses"); //$NON-NLS-1$
			if (array == null) {
				throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
			}
			dashboard.setPublicIpCount(array.length());

			array = json.getJSONArray("VLans"); //$NON-NLS-1$
			if (array == null) {
				throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
			}
			dashboard.setVirtualSwitchCount(array.length());

			array = json.getJSONArray("Servers"); //$NON-NLS-1$
			if (array == null) {
				throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
			}
			int serverCount = array.length();
			int activeServerCount = 0;
			int archivedServerCount = 0;
			int activeCpu = 0;
			int activeRam = 0;
			int activeHd = 0;
			// The CPU, RAM and disk totals add up every listed server, including archived ones and
			// servers counted in neither group. For example, one server on with 2 CPUs and one
			// archived with 4 gives 1 active, 1 archived and 6 CPUs.
			for (int i = 0; i < serverCount; i++) {
				json = array.getJSONObject(i);
				if (json == null) {
					throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
				}
				ServerStatus serverStatus = ServerStatus.fromValue(json.getInt("ServerStatus")); //$NON-NLS-1$
				// Both Off and On count as active. Other statuses than Archived are counted in
				// neither group.
				if (serverStatus == ServerStatus.ServerStatusOff || serverStatus == ServerStatus.ServerStatusOn) {
					activeServerCount++;
				} else if (serverStatus == ServerStatus.ServerStatusArchived) {
					archivedServerCount++;
				}
				JSONObject otherJson = json.getJSONObject("CPUQuantity"); //$NON-NLS-1$
				if (otherJson == null) {
					throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
				}
				activeCpu += otherJson.getInt("Quantity"); //$NON-NLS-1$
				otherJson = json.getJSONObject("RAMQuantity"); //$NON-NLS-1$
				if (otherJson == null) {
					throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
				}
				activeRam += otherJson.getInt("Quantity"); //$NON-NLS-1$
				JSONArray disks = json.getJSONArray("VirtualDisks"); //$NON-NLS-1$
				if (disks == null) {
					throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
				}
				int hds = disks.length();
				for (int j = 0; j < hds; j++) {
					otherJson = disks.getJSONObject(j);
					if (otherJson == null) {
						throw new JSONException("[ACDashboardDataAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
					}
					// Sizes are summed over every disk of every server.
					activeHd += otherJson.getInt("Size"); //$NON-NLS-1$
				}
			}
			dashboard.setActiveServerCount(activeServerCount);
			dashboard.setArchivedServerCount(archivedServerCount);
			dashboard.setCpuCount(activeCpu);
			dashboard.setRamCount(activeRam);
			dashboard.setHdCount(activeHd);

		} catch (Exception e) {
			Logger.error("[ACDashboardDataAsyncTask] Invalid JSON format: " + e); //$NON-NLS-1$
			return null;
		}
		
		// The session is updated only after the whole response has parsed. The refresh interval is
		// set to FTP total minus used space, for example 100 and 30 give 70.
		ACSession.getInstance().setFtpStatus(dashboard.getFtpStatus());
		ACSession.getInstance().setRefreshInterval(dashboard.getFtpTotalSpace()-dashboard.getFtpUsedSpace());

		return dashboard;
	}

	@Override
	protected AccountStatistics doInBackground(Void... params) {
		return executeInBackground(params);
	}

	@Override
	protected void onPostExecute(AccountStatistics result) {
		deliverResult(result);
	}

}
