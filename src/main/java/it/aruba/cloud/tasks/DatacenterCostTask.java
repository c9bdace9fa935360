package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.DatacenterCost;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper class fetching the costs of the virtual datacenter and of one of its servers.
 * 
 */
public class DatacenterCostTask extends AsyncTask<Integer, Object, DatacenterCost> {
	/**
	 * Listener interface for the task.
	 */
	public interface CostListener {
		/**
		 * The costs are received.
		 * 
		 * @param cost The received costs.
		 */
		public void onCostReceived(DatacenterCost cost);

		/**
		 * The operation is finished with errors.
		 * 
		 * @param result Error code.
		 */
		public void onCostError(int result);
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
	protected DatacenterCost executeInBackground(Integer... params) {
		if (isCancelled()) {
			return null;
		}

		int serverId = -1;
		if (params.length == 1) {
			serverId = params[0];
		}

		DatacenterCost result = fetchCost(serverId);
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
			result = fetchCost(serverId);
		}

		return result;

	}

	private CostListener listener = null;

	protected void deliverResult(DatacenterCost result) {
		if (listener == null) {
			return;
		}
		if (result == null) {
			listener.onCostError(resultCode);
		} else {
			listener.onCostReceived(result);
		}
	}

	/**
	 * Sets the listener for the listing.
	 * 
	 * @param listener The listener to be notified.
	 */
	public void setListener(CostListener listener) {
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
	 * The server id is not part of the request. The whole datacenter cost is fetched and the
	 * server entry is picked out locally.
	 */
	public DatacenterCost fetchCost(int serverId) {
		URL jsonUrl = null;
		try {
			StringBuilder sb = new StringBuilder("https://"); //$NON-NLS-1$
			sb.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8")); //$NON-NLS-1$
			sb.append('/');
			sb.append(AppConstants.getWsEndUserPath());
			sb.append("/jsonp/GetVirtualDatacenterCost/NimbusHost.Response.credit.cost/"); //$NON-NLS-1$
			sb.append(URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8")); //$NON-NLS-1$
			sb.append('/');
			sb.append(URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8")); //$NON-NLS-1$
			jsonUrl = new URL(sb.toString());
		} catch (Exception e) {
			return null;
		}

		DatacenterCost cost = new DatacenterCost();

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
			Logger.error("[ACDatacenterCostAsyncTask] Invalid Json response: " + e); //$NON-NLS-1$
			return null;
		}
		if (json == null) {
			return null;
		}
		try {
			if (!json.getBoolean("Success")) { //$NON-NLS-1$
				resultCode = json.getInt("ResultCode"); //$NON-NLS-1$
				Logger.error("[ACDatacenterCostAsyncTask] The 'Success' field is not true. Error code:", resultCode); //$NON-NLS-1$
				return null;
			}

			json = json.getJSONObject("Value"); //$NON-NLS-1$
			if (json == null) {
				Logger.error("[ACDatacenterCostAsyncTask] There's no 'Value' field"); //$NON-NLS-1$
				return null;
			}

			Logger.debug("[ACDatacenterCostAsyncTask] Has received the object"); //$NON-NLS-1$
			// The server id is set even when no entry matches, leaving the server costs at their
			// defaults.
			cost.setServerId(serverId);
			cost.setTotalHourlyCost(json.getDouble("TotalHourlyCost")); //$NON-NLS-1$
			JSONArray array = json.getJSONArray("ServerCost"); //$NON-NLS-1$
			if (array == null) {
				throw new JSONException("[ACDatacenterCostAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
			}
			int serverCount = array.length();
			JSONObject otherJson = null;
			// Cancellation is checked for every entry so that a long cost list can be abandoned
			// early.
			for (int i = 0; i < serverCount; i++) {
				if (isCancelled()) {
					return null;
				}
				otherJson = array.getJSONObject(i);
				if (otherJson == null) {
					throw new JSONException("[ACDatacenterCostAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
				}
				// Only the first matching entry is used.
				if (serverId == otherJson.getInt("ServerId")) { //$NON-NLS-1$
					cost.setServerHourlyCost(otherJson.getDouble("TotalHourlyCost")); //$NON-NLS-1$
					cost.setServerMonthlyCost(otherJson.getDouble("MonthlyCost")); //$NON-NLS-1$
					// For the matching server, OSTemplateCost is required. If it is missing, the
					// whole result becomes null.
					otherJson = otherJson.getJSONObject("OSTemplateCost"); //$NON-NLS-1$
					if (otherJson == null) {
						throw new JSONException("[ACDatacenterCostAsyncTask] Invalid JSON response content"); //$NON-NLS-1$
					}
					cost.setOsTemplateCost(otherJson.getDouble("TotalHourlyCost")); //$NON-NLS-1$
					break;
				}
			}

		} catch (Exception e) {
			Logger.error("[ACDatacenterCostAsyncTask] Invalid JSON format: " + e); //$NON-NLS-1$
			return null;
		}

		return cost;
	}

	@Override
	protected DatacenterCost doInBackground(Integer... params) {
		return executeInBackground(params);
	}

	@Override
	protected void onPostExecute(DatacenterCost result) {
		deliverResult(result);
	}

}
