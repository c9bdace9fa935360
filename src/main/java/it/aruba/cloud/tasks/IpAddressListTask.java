/*
 * Loads the signed-in user's purchased IP addresses and links each one to the server it belongs
 * to, on an AsyncTask thread. It then reports the list or an error code to an optional listener.
 * fetchIpAddresses downloads the list through a GET URL built from the ACSession singleton and
 * turns each element into a NetworkAddress with parseIpAddress. Other tasks also call
 * fetchIpAddresses directly and read errorCode afterwards. doInBackground retries the address
 * fetch once after a login when the code is the session-expired one. It then loads the servers
 * through ServerListAsyncTask.fetchServers on this same thread and sets the matching server on
 * each address.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.Server;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class IpAddressListTask extends AsyncTask<Void, Void, ArrayList<NetworkAddress>> {
	public interface IpAddressListListener {
		void onIpAddressesLoaded(ArrayList<NetworkAddress> addresses);

		void onIpAddressesLoadFailed(int errorCode);
	}

	private int errorCode = 0;
	private IpAddressListListener listener = null;

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns null when ResourceId, Gateway, SubNetMask or Value is missing or of the wrong type.
	 * One bad element therefore makes fetchIpAddresses reject the whole list.
	 */
	public static NetworkAddress parseIpAddress(JSONObject jo) {
		if (jo == null) {
			return null;
		}

		NetworkAddress resource = null;

		try {
			resource = new NetworkAddress();
			// An absent or null ServerId becomes 0, which links the address to a server only if
			// some server has id 0.
			resource.setServerId(jo.isNull("ServerId") ? 0 : jo.getInt("ServerId"));
			resource.setId(jo.getInt("ResourceId"));
			resource.setGateway(jo.getString("Gateway"));
			resource.setSubnetMask(jo.getString("SubNetMask"));
			resource.setValue(jo.getString("Value"));
		} catch (Exception e) {
			Logger.error("[ACIpAddressListAsyncTask] Invalid JSON format: " + e);
			return null;
		}

		return resource;
	}

	@Override
	protected ArrayList<NetworkAddress> doInBackground(Void... unused) {
		if (isCancelled()) {
			return null;
		}

		ArrayList<NetworkAddress> addresses = fetchIpAddresses();

		if (isCancelled()) {
			return null;
		}

		// addresses is null here only on failure. An empty list counts as success and skips the
		// retry.
		if (addresses == null) {
			// Error code 2 triggers a new login and one retry.
			if (getErrorCode() == AppConstants.getSessionExpiredCode()) {
				if (!ACSession.getInstance().syncLogin()) {
					errorCode = ACSession.getInstance().getSyncResult();
					return null;
				} else {
					if (isCancelled()) {
						return null;
					}

					addresses = fetchIpAddresses();

					if (addresses == null) {
						return null;
					}
				}
			} else {
				return null;
			}
		}

		if (isCancelled()) {
			return null;
		}

		// The helper task is never executed; only its fetch method runs, here on this task's
		// background thread.
		ServerListAsyncTask serverTask = new ServerListAsyncTask();
		ArrayList<Server> servers = serverTask.fetchServers();

			// Any failure of the server list, whatever its code, leads to a login and one retry.
			// If the retry fails too, errorCode takes the helper's result code.
			if (servers == null) {
				if (!ACSession.getInstance().syncLogin()) {
					errorCode = ACSession.getInstance().getSyncResult();
					return null;
				} else {
					if (isCancelled()) {
						return null;
					}

					servers = serverTask.fetchServers();

					if (servers == null) {
						errorCode = serverTask.getResultCode();
						return null;
					}
				}
			}

		// Each address gets every server whose id equals its ServerId, and an address with no
		// match is left unchanged. For example, 3 addresses and 10 servers make 30 comparisons.
		for (NetworkAddress addr : addresses) {
			for (Server server : servers) {
				if (addr.getServerId() == server.getId()) {
					addr.setCloudServer(server);
				}
			}
		}

		return addresses;

	}

	public void setListener(IpAddressListListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ArrayList<NetworkAddress> addresses) {
		notifyResult(addresses);
	}

	protected void notifyResult(ArrayList<NetworkAddress> addresses) {
		if (listener == null) {
			return;
		}

		if (addresses == null) {
			listener.onIpAddressesLoadFailed(errorCode);
		} else {
			listener.onIpAddressesLoaded(addresses);
		}
	}

	public boolean cancelTask() {
		listener = null;
		// cancel(true) interrupts a download under way. The cleared listener means neither
		// callback runs afterwards.
		return cancel(true);
	}

	/**
	 * Returns null on any failure, and an empty list when Value is an empty array. errorCode ends
	 * nonzero only when the reply says Success false.
	 */
	public ArrayList<NetworkAddress> fetchIpAddresses() {

		// A code from an earlier request (such as the 2 before a retry) does not carry over.
		errorCode = 0;

		URL url;

		try {
			url = new URL("https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath() + "/jsonp/" + "GetPurchasedIpAddresses/call/"
					+ URLEncoder.encode(ACSession.getInstance().getUsername(), "UTF-8")
					+ "/" + URLEncoder.encode(ACSession.getInstance().getAuthToken(), "UTF-8"));
		} catch (Exception e) {
			return null;
		}

		ArrayList<NetworkAddress> addresses = new ArrayList<NetworkAddress>();

		if (isCancelled()) {
			return null;
		}

		String stream = NetUtils.downloadJson(url);

		// Read json as string.
		String json = ACUtils.extractText(stream);

		if (isCancelled()) {
			return null;
		}

		// Parse json.
		JSONObject response = null;

		try {
			// A reply that is not a JSON object fails the cast and returns null with errorCode
			// still 0, so no retry follows.
			response = (JSONObject) new JSONTokener(json).nextValue();
		} catch (Exception e) {
			Logger.error("[ACIpAddressListAsyncTask] Invalid Json response: " + e);
			return null;
		}

		if (response == null) {
			return null;
		}

		// Check success status.
		try {
			boolean success = response.getBoolean("Success");

			if (!success) {
				errorCode = response.getInt("ResultCode");
				Logger.error("[ACIpAddressListAsyncTask] The 'Success' field is not true. Error code:", errorCode);
				return null;
			}

			JSONArray value = response.getJSONArray("Value");

			if (value == null) {
				Logger.error("[ACIpAddressListAsyncTask] There's no 'Value' field");
				return null;
			}

			Logger.debug("[ACIpAddressListAsyncTask] Has received " + value.length() + " items");
			int len = value.length();

			// Cancellation is checked per element so a long list can be abandoned midway, and the
			// addresses already parsed are then discarded.
			for (int i = 0; i < len; ++i) {
				if (isCancelled()) {
					return null;
				}

				JSONObject jo = value.getJSONObject(i);

				if (jo == null) {
					return null;
				}

				NetworkAddress nw = parseIpAddress(jo);

				if (nw == null) {
					// Thrown so that the catch below logs it and returns null like any other
					// format error.
					throw new JSONException("[ACIpAddressListAsyncTask] Invalid JSON response content");
				}

				addresses.add(nw);
			}
		} catch (Exception e) {
			Logger.error("[ACIpAddressListAsyncTask] Invalid JSON format: " + e);
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		return addresses;
	}

}
