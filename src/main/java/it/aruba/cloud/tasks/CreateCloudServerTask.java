package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.api.AppConstants.EthernetInterfaceType;
import it.aruba.cloud.api.AppConstants.ResourceType;
import it.aruba.cloud.api.AppConstants.ServerCommand;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.ServerDetails.EthernetInterface;
import it.aruba.cloud.model.ServerOperation;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper class for the creation of a cloud server.
 * 
 */
public class CreateCloudServerTask extends AsyncTask<CreateCloudServerTask.ServerRequest, Object, Boolean> {
	/**
	 * Listener interface for the task.
	 */
	public interface CreateServerListener {
		/**
		 * The operation is finished successfully.
		 */
		public void onSuccess();

		/**
		 * The operation is finished with errors.
		 * 
		 * @param result Error code.
		 */
		public void onFailure(int result);
	}

	/**
	 * Request object.
	 */
	public static class ServerRequest {
		/**
		 * The server details.
		 */
		public ServerDetails server;
		public String label;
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

	private CreateServerListener listener = null;

	/**
	 * Method to be run in the background for the http request.
	 * 
	 * @param request
	 *            The request defining the server.
	 * @return True if the server is issued, false otherwise.
	 */
	public Boolean sendCreateRequest(ServerRequest request) {
		URL jsonUrl = null;
		try {
			StringBuilder sb = new StringBuilder("https://");
			sb.append(URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8"));

			sb.append('/');
			sb.append(AppConstants.getWsEndUserPath());
			sb.append("/json/SetEnqueueServerCreation"); //$NON-NLS-1$
			jsonUrl = new URL(sb.toString());
		} catch (Exception e) {
			return false;
		}

		// Cancellation is checked between steps so that a cancelled task stops before sending the
		// request.
		if (isCancelled()) {
			return false;
		}
		JSONObject submittedJson = new JSONObject();

		try {
			submittedJson.put("Username", ACSession.getInstance().getUsername()); //$NON-NLS-1$
			// The "Password" field carries the session auth token.
			submittedJson.put("Password", ACSession.getInstance().getAuthToken()); //$NON-NLS-1$

			JSONObject contentTree = new JSONObject();
			submittedJson.put("Server", contentTree); //$NON-NLS-1$

			contentTree.put("AdministratorPassword", request.server.getAdminPassword()); //$NON-NLS-1$
			contentTree.put("CPUQuantity", request.server.getCpuCount()); //$NON-NLS-1$
			contentTree.put("Name", request.server.getName()); //$NON-NLS-1$
			contentTree.put("OSTemplateId", request.server.getTemplateId()); //$NON-NLS-1$
			contentTree.put("RAMQuantity", request.server.getRamCount()); //$NON-NLS-1$
			// The package id is sent only when positive. A value of 0 or less leaves the field out
			// of the request.
			if (request.server.getBillingId() > 0) {
				contentTree.put("SmartVMWarePackageID", request.server.getBillingId()); //$NON-NLS-1$
			}
			contentTree.put("Note", "Cloud server build with NimbusHost 3.1 for Android"); //$NON-NLS-1$ //$NON-NLS-2$

			JSONArray hds = new JSONArray();
			contentTree.put("VirtualDisks", hds); //$NON-NLS-1$
			for (Map.Entry<ResourceType, Integer> hdItem : request.server.getHdCounts().entrySet()) {
				Integer hdSize = hdItem.getValue();
				// A disk type mapped to null produces no disk entry.
				if (hdSize == null) {
					continue;
				}
				JSONObject hd = new JSONObject();
				hd.put("Size", hdSize.intValue()); //$NON-NLS-1$
				hd.put("VirtualDiskType", hdItem.getKey().toDiskType().getValue()); //$NON-NLS-1$
				hds.put(hd);
			}
			
			JSONArray nics = new JSONArray();
			contentTree.put("NetworkAdaptersConfiguration", nics); //$NON-NLS-1$
			// Only adapters that are actually added advance the index, so the adapter types stay
			// contiguous. For example, public, skipped, VLAN are sent as types 0 and 1.
			int index = 0;
			for (EthernetInterface iface : request.server.getEthernetConfiguration()) {
				JSONObject nic = new JSONObject();
				nic.put("NetworkAdapterType", index); //$NON-NLS-1$
				if (iface.getType() == EthernetInterfaceType.EthernetInterfacePublicIp) {
					// A public interface without addresses is dropped entirely and does not
					// consume an index.
					if (iface.getAddresses() == null) {
						continue;
					}
					JSONArray ips = new JSONArray();
					for (NetworkAddress address : iface.getAddresses()) {
						JSONObject ip = new JSONObject();
						int ipId = 0;
						// A self-assigned address is bought synchronously on this background
						// thread, and the purchased resource id is sent instead of the address id.
						// If the purchase fails, the whole creation is aborted with the command
						// task's error code.
						if (address.isSelfAssigned()) {
							// The primary address has to be purchased first
							ServerOperation op = new ServerOperation();
							op.setCommand(ServerCommand.IpAddressPurchase);
							ServerCommandTask currentCommandTask = new ServerCommandTask();
							ServerOperation opResult = currentCommandTask.runCommand(op);
							if (opResult.getResult() == false) {
								Logger.error("[ACCreateCloudServerAsyncTask] Cannot purchase the primary ip address"); //$NON-NLS-1$
								this.resultCode = currentCommandTask.getErrorCode();
								return false;
							}
							ip.put("PrimaryIPAddress", true); //$NON-NLS-1$
							ipId = opResult.getResourceId();
						} else {
							ip.put("PrimaryIPAddress", false); //$NON-NLS-1$
							ipId = address.getId();
						}
						ip.put("PublicIpAddressResourceId", ipId); //$NON-NLS-1$
						ips.put(ip);
					}
					nic.put("PublicIpAddresses", ips); //$NON-NLS-1$
				} else if (iface.getType() == EthernetInterfaceType.EthernetInterfaceVLan) {
					VirtualSwitch vlan = iface.getVirtualSwitch();
					if (vlan == null) {
						continue;
					}
					JSONObject json = new JSONObject();
					json.put("IPAddress", vlan.getPrivateIp()); //$NON-NLS-1$
					json.put("SubNetMask", vlan.getSubnetMask()); //$NON-NLS-1$
					json.put("PrivateVLanResourceId", vlan.getResourceId()); //$NON-NLS-1$
					nic.put("PrivateVLan", json); //$NON-NLS-1$
				} else {
					// Interfaces of any other type are not sent.
					continue;
				}
				nics.put(nic);
				index++;
			}
		} catch (Exception e) {
			Logger.error("[ACCreateCloudServerAsyncTask] Cannot create the json to send: " + e); //$NON-NLS-1$
			return false;
		}

		if (isCancelled()) {
			return false;
		}

		String response = NetUtils.postJson(jsonUrl, submittedJson);
		if (isCancelled()) {
			return false;
		}
		JSONObject json = null;
		try {
			// A response that does not parse as a JSON object ends the request with false.
			json = (JSONObject)(new JSONTokener(response)).nextValue();
		} catch (Exception e) {
			Logger.error("[ACCreateCloudServerAsyncTask] Invalid Json response: " + e); //$NON-NLS-1$
			return false;
		}
		if (json == null) {
			return false;
		}
		try {
			// A missing "Success" or "ResultCode" field lands in the catch below, and resultCode
			// keeps its previous value.
			if (!json.getBoolean("Success")) { //$NON-NLS-1$
				resultCode = json.getInt("ResultCode"); //$NON-NLS-1$
				Logger.error("[ACCreateCloudServerAsyncTask] The 'Success' field is not true. Error code:", resultCode); //$NON-NLS-1$
				return false;
			}
		} catch (Exception e) {
			Logger.error("[ACCreateCloudServerAsyncTask] Invalid JSON format: " + e); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Expects exactly one request. On webservice error 2 it logs in synchronously and retries
	 * once. If that login fails, the session's sync result becomes the error code.
	 */
	protected Boolean executeInBackground(ServerRequest... params) {
		if (isCancelled()) {
			return false;
		}
		if (params.length != 1) {
			Logger.error("[ACCreateCloudServerAsyncTask] Invalid parameters count!"); //$NON-NLS-1$
			return false;
		}

		ServerRequest firstRequest = params[0];
		Boolean result = sendCreateRequest(firstRequest);
		if (result == null || result == false) {
			// On error code 2, log in again and retry once
			if (isCancelled()) {
				return false;
			}
			if (getResultCode() != AppConstants.getSessionExpiredCode()) {
				return false;
			}
			if (!ACSession.getInstance().syncLogin()) {
				resultCode = ACSession.getInstance().getSyncResult();
				return false;
			}
			if (isCancelled()) {
				return false;
			}
			result = sendCreateRequest(firstRequest);
		}
		return result;

	}

	/**
	 * Sets the listener for the listing.
	 * 
	 * @param listener The listener to be notified.
	 */
	public void setListener(CreateServerListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on the UI thread through onPostExecute. Nothing is delivered when no listener is set,
	 * for example after cancelTask.
	 */
	protected void deliverResult(Boolean result) {
		if (listener == null) {
			return;
		}
		if (result == null || result == false) {
			listener.onFailure(resultCode);
		} else {
			listener.onSuccess();
		}
	}

	/**
	 * Cancels the task.
	 * 
	 * @return True if the task will be canceled, false otherwise.
	 */
	public boolean cancelTask() {
		// The listener is cleared before cancelling, so deliverResult stays silent even if a
		// result arrives.
		listener = null;
		return cancel(true);
	}

	@Override
	protected Boolean doInBackground(ServerRequest... params) {
		return executeInBackground(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
}
