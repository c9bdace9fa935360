package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.api.AppConstants.DatacenterStatus;
import it.aruba.cloud.model.ServiceEndpoint;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

/**
 * Helper class fetching the list of the available datacenters.
 * 
 */
public class DatacenterListTask extends AsyncTask<Void, Object, ArrayList<ServiceEndpoint>> {
	/**
	 * Listener interface for the task.
	 */
	public interface DatacenterListListener {
		/**
		 * The list of datacenters is received.
		 * 
		 * @param datacenters The enabled datacenters.
		 */
		public void onListReceived(ArrayList<ServiceEndpoint> datacenters);

		/**
		 * The operation is finished with errors.
		 * 
		 * @param result Error code.
		 */
		public void onDatacentersError(int result);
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
	protected ArrayList<ServiceEndpoint> executeInBackground(Void... params) {
		if (isCancelled()) {
			return null;
		}

		// No login retry is done here, unlike the other tasks, because this request carries no
		// credentials.
		return fetchDatacenters();
	}

	private DatacenterListListener listener = null;

	/**
	 * Sets the listener for the listing.
	 * 
	 * @param listener The listener to be notified.
	 */
	public void setListener(DatacenterListListener listener) {
		this.listener = listener;
	}

	protected void deliverResult(ArrayList<ServiceEndpoint> result) {
		if (listener == null) {
			return;
		}
		if (result == null) {
			listener.onDatacentersError(resultCode);
		} else {
			listener.onListReceived(result);
		}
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
	 * Fetches the list of the enabled datacenters, sorted.
	 * 
	 * @return A list of service endpoint, null on errors.
	 */
	public ArrayList<ServiceEndpoint> fetchDatacenters() {
		// Prepare
		URL jsonUrl = null;
		// The URL uses a fixed host and the common path and does not depend on the session
		// datacenter.
		try {
			StringBuilder sb = new StringBuilder("https://"); //$NON-NLS-1$
			sb.append("endpoint.nimbushost.example/"); //$NON-NLS-1$
			sb.append(AppConstants.getWsCommonPath());
			sb.append("/jsonp/getdatacenterconfigurations/javascriptcallback"); //$NON-NLS-1$
			jsonUrl = new URL(sb.toString());
		} catch (Exception e) {
			return null;
		}

		ArrayList<ServiceEndpoint> datacenters = new ArrayList<ServiceEndpoint>();

		if (isCancelled()) {
			return null;
		}

		// Fetch!
		String response = ACUtils.extractText(NetUtils.downloadJson(jsonUrl));
		if (isCancelled()) {
			return null;
		}
		JSONObject json = null;
		try {
			json = (JSONObject)(new JSONTokener(response)).nextValue();
		} catch (Exception e) {
			Logger.error("[ACDatacenterListAsyncTask] Invalid Json response: " + e); //$NON-NLS-1$
			return null;
		}
		if (json == null) {
			return null;
		}
		try {
			if (!json.getBoolean("Success")) { //$NON-NLS-1$
				resultCode = json.getInt("ResultCode"); //$NON-NLS-1$
				Logger.error("[ACDatacenterListAsyncTask] The 'Success' field is not true. Error code:", resultCode); //$NON-NLS-1$
				return null;
			}
			JSONArray array = json.getJSONArray("Value"); //$NON-NLS-1$
			if (array == null) {
				Logger.error("[ACDatacenterListAsyncTask] There's no 'Value' field"); //$NON-NLS-1$
				return null;
			}
			Logger.debug("[ACDatacenterListAsyncTask] Has received " + array.length() + " items"); //$NON-NLS-1$ //$NON-NLS-2$
			ServiceEndpoint endPoint = null;
			json = null;
			int len = array.length();
			for (int i = 0; i < len; i++) {
				if (isCancelled()) {
					return null;
				}

				endPoint = null;
				json = array.getJSONObject(i);
				// A single invalid entry discards the whole list rather than being skipped.
				if (json == null) {
					return null;
				}
				// Only the enabled datacenters are listed
				if (json.optInt("Status", 0) != DatacenterStatus.DatacenterEnabled.getValue()) { //$NON-NLS-1$
					continue;
				}
				endPoint = new ServiceEndpoint();
				endPoint.setId(json.getInt("DatacenterId")); //$NON-NLS-1$
				endPoint.setPriority(json.getInt("Priority")); //$NON-NLS-1$
				endPoint.setUrl(json.getString("WsBaseUrl")); //$NON-NLS-1$
				endPoint.setStatus(DatacenterStatus.fromValue(json.getInt("Status"))); //$NON-NLS-1$
				// An endpoint with this id takes its name from AppConstants.getMonitoringDatacenterName(), so
				// its Name field is not read.
				if (endPoint.getId() == AppConstants.getMonitoringDatacenterId()) {
					endPoint.setName(AppConstants.getMonitoringDatacenterName());
				} else {
					endPoint.setName(json.getString("Name")); //$NON-NLS-1$
				}
				datacenters.add(endPoint);
			}
		} catch (Exception e) {
			Logger.error("[ACDatacenterListAsyncTask] Invalid JSON format: " + e); //$NON-NLS-1$
			return null;
		}
		// Sorting uses ServiceEndpoint's natural order. When no datacenter is enabled, an empty
		// list is returned, not null, so the listener gets onListReceived.
		Collections.sort(datacenters);
		return datacenters;
	}

	@Override
	protected ArrayList<ServiceEndpoint> doInBackground(Void... params) {
		return executeInBackground(params);
	}

	@Override
	protected void onPostExecute(ArrayList<ServiceEndpoint> result) {
		deliverResult(result);
	}

}
