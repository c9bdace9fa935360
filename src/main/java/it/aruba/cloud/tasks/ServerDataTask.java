/*
 * Gathers the user's purchased IP addresses and virtual switches, each linked to the servers it
 * belongs to, on an AsyncTask thread. It reports them, or an error code, to an optional listener.
 * fetchServerData calls the fetch methods of IpAddressListTask, VirtualSwitchListAsyncTask and
 * ServerListAsyncTask in that order on this thread and checks for cancellation between steps. A
 * failed step is retried once after a synchronous login. For addresses this happens only when the
 * code is the session-expired one; for switches and servers it happens on any failure. Finally,
 * addresses and switches are matched to servers by id.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.Server;
import it.aruba.cloud.model.VirtualSwitch;

import java.util.ArrayList;

public class ServerDataTask extends AsyncTask<Void, Void, ServerDataTask.ServerData> {
	/**
	 * Result holder. Both lists are non-null whenever fetchServerData returns a ServerData.
	 */
	public static class ServerData {
		public ArrayList<NetworkAddress> ipAddresses;
		public ArrayList<VirtualSwitch> virtualSwitches;
	}

	public interface ServerDataListener {
		void onServerDataLoaded(ArrayList<NetworkAddress> ipAddresses, ArrayList<VirtualSwitch> virtualSwitches);

		void onServerDataLoadFailed(int errorCode);
	}

	/**
	 * Copied from whichever helper or login failed, since each helper keeps its own code.
	 */
	private int errorCode = 0;
	private ServerDataListener listener = null;

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	protected ServerData doInBackground(Void... unused) {
		if (isCancelled()) {
			return null;
		}

		return fetchServerData();
	}

	@Override
	protected void onPostExecute(ServerData data) {
		notifyResult(data);
	}

	protected void notifyResult(ServerData data) {
		if (listener == null) {
			return;
		}

		if (data == null) {
			listener.onServerDataLoadFailed(errorCode);
		} else {
			listener.onServerDataLoaded(data.ipAddresses, data.virtualSwitches);
		}
	}

	public void setListener(ServerDataListener listener) {
		this.listener = listener;
	}

	public boolean cancelTask() {
		listener = null;
		return cancel(true);
	}

	public ServerData fetchServerData() {
		if (isCancelled()) {
			return null;
		}

		// The helper is used only for its fetch method and is never executed, so its own
		// cancellation checks always see it as not cancelled. The checks in this method stop the
		// work instead.
		IpAddressListTask ipAddressesTask = new IpAddressListTask();

		ArrayList<NetworkAddress> addresses = ipAddressesTask.fetchIpAddresses();

		if (isCancelled()) {
			return null;
		}

		if (addresses == null) {
			// Error code 2 triggers a new login and one retry.
			if (ipAddressesTask.getErrorCode() == AppConstants.getSessionExpiredCode()) {
				if (!ACSession.getInstance().syncLogin()) {
					errorCode = ACSession.getInstance().getSyncResult();
					return null;
				} else {
					if (isCancelled()) {
						return null;
					}

					addresses = ipAddressesTask.fetchIpAddresses();

					if (addresses == null) {
						errorCode = ipAddressesTask.getErrorCode();
						return null;
					}
				}
			} else {
				// Any other failure is reported with the helper's code as it stands, which is 0
				// when the reply could not be read.
				errorCode = ipAddressesTask.getErrorCode();
				return null;
			}
		}

		if (isCancelled()) {
			return null;
		}

		VirtualSwitchListAsyncTask switchesTask = new VirtualSwitchListAsyncTask();

		ArrayList<VirtualSwitch> switches = switchesTask.fetchPurchasedVlans();

		if (switches == null) {
			// Unlike the address step, any switch failure triggers the login, whatever the
			// helper's code.
			if (ACSession.getInstance().syncLogin()) {
				if (isCancelled()) {
					return null;
				}

				switches = switchesTask.fetchPurchasedVlans();

				if (switches == null) {
					errorCode = switchesTask.getResultCode();
					return null;
				}
			} else {
				errorCode = ACSession.getInstance().getSyncResult();
				return null;
			}
		}

		if (isCancelled()) {
			return null;
		}

		ServerListAsyncTask serversTask = new ServerListAsyncTask();
		ArrayList<Server> servers = serversTask.fetchServers();

			if (servers == null) {
				if (!ACSession.getInstance().syncLogin()) {
					errorCode = ACSession.getInstance().getSyncResult();
					return null;
				} else {
					if (isCancelled()) {
						return null;
					}

					servers = serversTask.fetchServers();

					if (servers == null) {
						errorCode = serversTask.getResultCode();
						return null;
					}
				}
			}

		// Each address is linked to the server whose id equals its ServerId, and an address
		// without a match is left unchanged.
		for (NetworkAddress addr : addresses) {
			for (Server server : servers) {
				if (addr.getServerId() == server.getId()) {
					addr.setCloudServer(server);
				}
			}
		}

			// A switch gets one added entry for each of its server ids that matches a server, so a
			// repeated id adds the same server twice. Servers already in its list are kept.
			for (VirtualSwitch vswitch : switches) {
				for (Integer serverId: vswitch.getServerIds()) {
					for (Server server : servers) {
						if (serverId.intValue() == server.getId()) {
							vswitch.getCloudServers().add(server);
						}
					}
				}
			}

		ServerData data = new ServerData();
		data.ipAddresses = addresses;
		// The servers reach callers only through the links set above.
		data.virtualSwitches = switches;

		return data;
	}

}
