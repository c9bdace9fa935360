/*
 * Associates IP addresses with a network adapter, or removes them from it, through a JSON POST on
 * an AsyncTask thread, then reports to an optional listener. The caller fills an
 * AssociationRequest. sendAssociation picks the endpoint from its type and builds the body from
 * the session's username and auth token, the adapter id, the virtual machine flag and the ids of
 * the adapter's addresses. It then posts the body. A false Success stores ResultCode in errorCode,
 * and a session-expired code makes doInBackground log in and send once more. Because
 * sendAssociation rebuilds the body each time, the retry carries the token of the new login.
 */
package it.aruba.cloud.tasks;

import android.os.AsyncTask;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ServerDetails;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.NetUtils;

public class IpAddressAssociationTask  extends AsyncTask<IpAddressAssociationTask.AssociationRequest, Void, Boolean> {
	/**
	 * Plain holder filled by the caller. A null type or resource, or a null address list, makes
	 * sendAssociation fail through its catch blocks instead of sending.
	 */
	public static class AssociationRequest {
		public enum AssociationType {
			Associate,
			Deassociate
		}

		/**
		 * Supplies NetworkAdapterId from its own id, and IpAddressResourceIds from the ids of its
		 * addresses.
		 */
		public ServerDetails.EthernetInterface resource;
		public AssociationType type;
		/**
		 * Sent unchanged as the SetOnVirtualMachine flag of the request.
		 */
		public boolean setOnVirtualMachine;

	}

	public interface IpAssociationListener {
		void onIpAssociationCompleted();

		void onIpAssociationFailed(int errorCode);
	}

	/**
	 * Set only from a reply's ResultCode or a failed login's sync result, and passed to
	 * onIpAssociationFailed.
	 */
	private int errorCode = 0;
	private IpAssociationListener listener = null;

	public int getErrorCode() {
		return errorCode;
	}

	public Boolean sendAssociation(AssociationRequest request) {

		URL url;

		try {
			String urlToSet = "https://" + URLEncoder.encode(ACSession.getInstance().getDatacenter().getHost(), "UTF-8") + "/" + AppConstants.getWsEndUserPath();

			// A null type throws here and is caught below, so the request counts as failed and
			// nothing is sent.
			switch (request.type) {
				case Associate:
					urlToSet += "/json/" + "SetEnqueueAssociateIpAddress";
					break;
				case Deassociate:
					urlToSet += "/json/" + "SetEnqueueDeassociateIpAddress";
					break;
			}

			url = new URL(urlToSet);
		} catch (Exception e) {
			return false;
		}

		if (isCancelled()) {
			return false;
		}

		JSONObject jsonToSend = new JSONObject();

		try {
			jsonToSend.put("Username", ACSession.getInstance().getUsername());
			jsonToSend.put("Password", ACSession.getInstance().getAuthToken());

			JSONObject ipRequest = new JSONObject();
			// The nested object is stored by reference, so the fields put into it afterwards still
			// end up in the posted body.
			jsonToSend.put("IpRequest", ipRequest);

			ipRequest.put("NetworkAdapterId", request.resource.getId());
			ipRequest.put("SetOnVirtualMachine", request.setOnVirtualMachine);

			JSONArray resourceIds = new JSONArray();
			ipRequest.put("IpAddressResourceIds", resourceIds);

			// Every address of the adapter is included in list order. An adapter with no addresses
			// sends an empty IpAddressResourceIds array.
			for (NetworkAddress address : request.resource.getAddresses()) {
				resourceIds.put(address.getId());
			}
		} catch (Exception e) {
			Logger.error("[ACIpAddressAssociationAsyncTask] Cannot create the json to send: " + e);
			return false;
		}

		if (isCancelled()) {
			return false;
		}

		String jsonResponse = NetUtils.postJson(url, jsonToSend);

		if (isCancelled()) {
			return false;
		}

		JSONObject response = null;

		try {
			// A reply that is not a JSON object fails the cast and is reported as a failure, with
			// errorCode unchanged.
			response = (JSONObject) new JSONTokener(jsonResponse).nextValue();
		} catch (Exception e) {
			Logger.error("[ACIpAddressAssociationAsyncTask] Invalid Json response: " + e);
			return false;
		}

		if (response == null) {
			return false;
		}

		try {
			boolean success = response.getBoolean("Success");

			if (!success) {
				errorCode = response.getInt("ResultCode");
				Logger.error("[ACIpAddressAssociationAsyncTask] The 'Success' field is not true. Error code:", errorCode);
				return false;
			}
		} catch (Exception e) {
			Logger.error("[ACIpAddressAssociationAsyncTask] Invalid JSON format: " + e);
			return false;
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(AssociationRequest... params) {
		if (isCancelled()) {
			return false;
		}

		// Exactly one request is expected; anything else fails before a URL is built.
		if (params.length != 1) {
			Logger.error("[ACIpAddressAssociationAsyncTask] Invalid parameters count!");
			return false;
		}

		Boolean result = sendAssociation(params[0]);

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

				return sendAssociation(params[0]);
			}
		}

		return false;
	}

	public void setListener(IpAssociationListener listener) {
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
			listener.onIpAssociationFailed(errorCode);
		} else {
			listener.onIpAssociationCompleted();
		}
	}

	public boolean cancelTask() {
		listener = null;
		// Clearing the listener first means a late result is dropped; cancel(true) also interrupts
		// a post under way.
		return cancel(true);
	}
}
