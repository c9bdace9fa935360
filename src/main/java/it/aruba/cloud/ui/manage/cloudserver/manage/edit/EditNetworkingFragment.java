/*
 * Lets the user change what each of the server's three network interfaces is attached to: public
 * IP addresses or a virtual switch. A button click opens a chain of dialogs. Each dialog tag ends
 * with "Eth1Dialog", "Eth2Dialog" or "Eth3Dialog", and the listener callbacks read that suffix to
 * find interface index 0, 1 or 2. The last confirmed choice starts an IpAddressAssociationTask or
 * a VirtualSwitchAssociationTask. The host is told onOperationStarted before a task runs and
 * onOperationFinished on completion, failure, or onStop. On success, dismissing the result message
 * opens the jobs list; on a session-expired error, dismissing it logs the user out.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.tasks.IpAddressAssociationTask;
import it.aruba.cloud.tasks.VirtualSwitchAssociationTask;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.dialog.ButtonChoiceDialog;
import it.aruba.cloud.dialog.ConfirmEditDialog;
import it.aruba.cloud.dialog.IpAddressListDialog;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.dialog.VirtualSwitchChoiceDialog;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;

import java.util.ArrayList;

import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

public class EditNetworkingFragment extends Fragment
		implements View.OnClickListener,
		IpAddressAssociationTask.IpAssociationListener,
		VirtualSwitchAssociationTask.AssociationListener, IpAddressListDialog.ResultListener, ConfirmEditDialog.EditConfirmListener,
		MessageDialog.DismissListener,
		ButtonChoiceDialog.ChoiceListener, VirtualSwitchChoiceDialog.NetworkListener {

	/**
	 * Set in onAttach. refresh disables the buttons when it is null; the click, dialog and task
	 * callbacks use it directly.
	 */
	private EditCallbacks callbacks = null;

	/**
	 * Buttons for the interfaces at configuration indexes 0, 1 and 2; assigned in onCreateView
	 * before refresh first runs.
	 */
	private Button eth1Button;
	private Button eth2Button;
	private Button eth3Button;

	/**
	 * A non-null reference means an operation is in progress. onStop cancels it and reports it
	 * finished; the completion and failure callbacks clear it.
	 */
	private IpAddressAssociationTask ipAssociationTask;
	private VirtualSwitchAssociationTask virtualSwitchTask;
	/**
	 * Code of the latest failed task, kept so that dismissing the "errorDialog" can decide whether
	 * to log out.
	 */
	private int lastErrorCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_ac_edit_networking, container, false);

		eth1Button = (Button) view.findViewById(R.id.connectivityEth1Button);
		eth2Button = (Button) view.findViewById(R.id.connectivityEth2Button);
		eth3Button = (Button) view.findViewById(R.id.connectivityEth3Button);

		eth1Button.setOnClickListener(this);
		eth2Button.setOnClickListener(this);
		eth3Button.setOnClickListener(this);

		view.findViewById(R.id.networkingBox).setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			callbacks = (EditCallbacks) activity;

		} catch (ClassCastException ex) {

			callbacks = null;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Dialogs of this page restored with the activity (e.g. after a rotation) report here again.
		for (Fragment f : getFragmentManager().getFragments()) {
			if (f instanceof ButtonChoiceDialog) ((ButtonChoiceDialog) f).setListener(this);
			if (f instanceof VirtualSwitchChoiceDialog) ((VirtualSwitchChoiceDialog) f).setListener(this);
			if (f instanceof IpAddressListDialog) ((IpAddressListDialog) f).setResultListener(this);
			if (f instanceof ConfirmEditDialog) ((ConfirmEditDialog) f).setListener(this);
			// Only the message tagged "commandExecutedDialog" gets its listener back here; other
			// restored message dialogs do not.
			if (f instanceof MessageDialog && "commandExecutedDialog".equals(f.getTag())) ((MessageDialog) f).setListener(this);
		}

		// Runs after onCreateView, so the buttons refresh touches already exist.
		refresh();
	}


	/**
	 * With no host, all three buttons are disabled. Otherwise the interfaces are redrawn and the
	 * host refreshes its menu.
	 */
	public void refresh() {

		if (callbacks == null) {

			disableInterfaceButtons();

			return;
		}

		updateEthernetInterfaces();
		callbacks.refreshMenu();
	}

	/**
	 * Update all the ethernet widgets
	 */
	public void updateEthernetInterfaces() {

		// The configuration list must have at least three entries; otherwise get(2) throws
		// IndexOutOfBoundsException.
		ServerDetails currentServer = callbacks.getServer();

		updateEthernetState(currentServer.getEthernetConfiguration().get(0), eth1Button, R.id.connectivityEth1StateTextView, R.id.connectivityEth1StatusImageView);
		updateEthernetState(currentServer.getEthernetConfiguration().get(1), eth2Button, R.id.connectivityEth2StateTextView, R.id.connectivityEth2StatusImageView);
		updateEthernetState(currentServer.getEthernetConfiguration().get(2), eth3Button, R.id.connectivityEth3StateTextView, R.id.connectivityEth3StatusImageView);

		// eth1 is enabled only once the host's IP list is loaded (non-null), eth2 and eth3 only
		// once the virtual switch list is loaded.
		eth1Button.setEnabled(callbacks.getIpAddresses() != null);
		eth2Button.setEnabled(callbacks.getVirtualSwitches() != null);
		eth3Button.setEnabled(callbacks.getVirtualSwitches() != null);

	}

	/**
	 * Helper method to update the widgets of a single ethernet interface
	 */
	private void updateEthernetState(ServerDetails.EthernetInterface ethernetInterface, Button button, int statusTextViewResId, int statusImageViewResId) {

		// Public IPs take precedence over a virtual switch. The status shows the first address,
		// plus the count when there are more: three addresses A, B, C give "A (3)", while a single
		// address gives just "A".
		if (ethernetInterface.hasPublicIps()) {

			int ipCount = ethernetInterface.getAddresses().size();

			// The button label is the same in all three branches; only the status text and the
			// green or red icon differ.
			button.setText(getString(R.string.edit_networking_manage_button));

			TextViewUtils.setText(
					getActivity(),
					ethernetInterface.getAddresses().get(0).getValue() + (ipCount > 1 ? (" (" + ipCount + ")") : ""),
					statusTextViewResId
			);

			ViewUtils.setImageResource(getActivity(), R.drawable.ac_greencircle, statusImageViewResId);

		} else if (ethernetInterface.hasVirtualSwitch()) {

			button.setText(getString(R.string.edit_networking_manage_button));

			TextViewUtils.setText(
					getActivity(),
					ethernetInterface.getVirtualSwitch().getName(),
					statusTextViewResId
			);

			ViewUtils.setImageResource(getActivity(), R.drawable.ac_greencircle, statusImageViewResId);

		} else {

			button.setText(getString(R.string.edit_networking_manage_button));

			TextViewUtils.setText(
					getActivity(),
					getString(R.string.create_networking_vlan_disconneted_state),
					statusTextViewResId
			);

			ViewUtils.setImageResource(getActivity(), R.drawable.ac_redcircle, statusImageViewResId);

		}

	}

	/**
	 * Dispatches on the dismissed dialog's tag; untagged dialogs are ignored.
	 */
	@Override
	public void onMessageDismissed(android.support.v4.app.DialogFragment dialog) {

		String tag = dialog.getTag();

		if (tag == null) {
			return;
		}

		if (tag.equals("commandExecutedDialog")) {

			Intent myIntent = new Intent(getActivity(), ACJobsListActivity.class);

			// addParentStack puts the jobs activity's declared parents beneath it, so Back from
			// the jobs list goes up through them.
			TaskStackBuilder stack = TaskStackBuilder.create(getActivity());

			stack.addParentStack(ACJobsListActivity.class);
			stack.addNextIntent(myIntent);

			try {

				// A one-shot pending intent with request code 0, sent at once to start the stack.
				PendingIntent pendingIntent = stack.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);

				pendingIntent.send();

			} catch (PendingIntent.CanceledException e) {

				// If the intent is canceled by the system just ignore
			}

		} else if (tag.equals("errorDialog")) {

			// When the stored failure code equals AppConstants.getSessionExpiredCode(), dismissing the
			// error logs the user out.
			if (lastErrorCode == AppConstants.getSessionExpiredCode()) {

				ACApplication.logout();
			}

		}

	}

	/**
	 * Disable all the buttons
	 */
	public void disableInterfaceButtons() {

		eth1Button.setEnabled(false);
		eth2Button.setEnabled(false);
		eth3Button.setEnabled(false);

		if (callbacks != null) {

			callbacks.refreshMenu();
		}

	}

	/**
	 * An interface of Unknown type opens the type chooser, one with public IPs opens the
	 * add/remove chooser, and one with a virtual switch opens the detach dialog. Otherwise nothing
	 * happens.
	 */
	@Override
	public void onClick(View view) {

		// Views without an id are ignored.
		if (view.getId() == View.NO_ID) {
			return;
		}

		ServerDetails server = callbacks.getServer();

		// Stays "" only for an unrecognized id, in which case ethernetInterface is null and the
		// method returns before using it.
		String dialogTag = "";

		ServerDetails.EthernetInterface ethernetInterface = null;

		if (view.getId() == R.id.connectivityEth1Button) {

			ethernetInterface = server.getEthernetConfiguration().get(0);
			dialogTag = "Eth1Dialog";

		} else if (view.getId() == R.id.connectivityEth2Button) {

			ethernetInterface = server.getEthernetConfiguration().get(1);
			dialogTag = "Eth2Dialog";

		} else if (view.getId() == R.id.connectivityEth3Button) {

			ethernetInterface = server.getEthernetConfiguration().get(2);
			dialogTag = "Eth3Dialog";
		}

		if (ethernetInterface == null) {
			return;
		}

		if (ethernetInterface.getType() == AppConstants.EthernetInterfaceType.EthernetInterfaceUnknown) {

			// The public IP label is replaced by null whenever any of the three interfaces already
			// has public IPs.
			boolean hasPublicIpAddress =
					server.getEthernetConfiguration().get(0).hasPublicIps() ||
							server.getEthernetConfiguration().get(1).hasPublicIps() ||
							server.getEthernetConfiguration().get(2).hasPublicIps();

			ButtonChoiceDialog connectionTypeChoiceDialog = new ButtonChoiceDialog(
					null,
					getString(R.string.edit_networking_manage_interface_type_message),
					getString(R.string.networking_virtual_switch),
					hasPublicIpAddress ? null : getString(R.string.networking_public_ip),
					null
			);

			connectionTypeChoiceDialog.setListener(EditNetworkingFragment.this);
			// The tag becomes, for example, "interfaceTypeEth2Dialog"; onChoiceSelected matches
			// the prefix and then the suffix.
			connectionTypeChoiceDialog.show(getActivity().getSupportFragmentManager(), "interfaceType" + dialogTag);

		} else if (ethernetInterface.hasPublicIps()) {

			ButtonChoiceDialog editRemoveIpDialog = new ButtonChoiceDialog(
					null,
					getString(R.string.edit_networking_manage_ip_message),
					getString(R.string.edit_networking_add_ip_button),
					getString(R.string.edit_networking_remove_ip_button),
					null
			);

			editRemoveIpDialog.setListener(this);
			editRemoveIpDialog.show(getActivity().getSupportFragmentManager(), "ipAddressesEditType" + dialogTag);

		} else if (ethernetInterface.hasVirtualSwitch()) {

			VirtualSwitchChoiceDialog virtualSwitchChoiceDialog = new VirtualSwitchChoiceDialog(
					VirtualSwitchChoiceDialog.ConnectionMode.Deassociate,
					null,
					ethernetInterface.getVirtualSwitch(),
					callbacks.getVirtualSwitches(),
					server.isControlToolInstalled()
			);

			virtualSwitchChoiceDialog.setListener(this);
			// dialogTag always starts with "Eth", so indexOf gives 0 and the whole tag is kept,
			// for example "virtualSwitchDeassociatingEth3Dialog".
			virtualSwitchChoiceDialog.show(getActivity().getSupportFragmentManager(), "virtualSwitchDeassociating" + dialogTag.substring(dialogTag.indexOf("Eth")));

		}

	}

	/**
	 * Handles both the interface-type choice and the add/remove IP choice, told apart by the tag
	 * prefix. Branches that open a follow-up dialog return early. The others set
	 * messageDialog, fragmentManager and dialogTag for the shared message at the end.
	 */
	@Override
	public void onChoiceSelected(android.support.v4.app.DialogFragment dialog, ButtonChoiceDialog.ButtonChoice buttonChoice) {

		ServerDetails server = callbacks.getServer();
		MessageDialog messageDialog;
		android.support.v4.app.FragmentManager fragmentManager;
		// Reused later: the message branches overwrite it with the tag of the message they show.
		String dialogTag = dialog.getTag();

		if (dialogTag.startsWith("interfaceType")) {

			String interfaceName = "";

			// interfaceName stays "" if no suffix matches.
			if (dialogTag.endsWith("Eth1Dialog")) {

				interfaceName = getString(R.string.cloud_connectivity_eth1);

			} else if (dialogTag.endsWith("Eth2Dialog")) {

				interfaceName = getString(R.string.cloud_connectivity_eth2);

			} else if (dialogTag.endsWith("Eth3Dialog")) {

				interfaceName = getString(R.string.cloud_connectivity_eth3);

			}

			// The positive choice leads to virtual switch editing; the neutral choice leads to
			// adding public IPs.
			if (buttonChoice == ButtonChoiceDialog.ButtonChoice.PositiveButton) {

				// Gathers the switches attached to any of the three interfaces; the dialog
				// receives them as the connected set.
				ArrayList<VirtualSwitch> connectedVirtualSwitches = new ArrayList<>();

				VirtualSwitch eth1VirtualSwitch = server.getEthernetConfiguration().get(0).getVirtualSwitch();

				if (eth1VirtualSwitch != null) {

					connectedVirtualSwitches.add(eth1VirtualSwitch);
				}

				VirtualSwitch eth2VirtualSwitch = server.getEthernetConfiguration().get(1).getVirtualSwitch();

				if (eth2VirtualSwitch != null) {

					connectedVirtualSwitches.add(eth2VirtualSwitch);
				}

				VirtualSwitch eth3VirtualSwitch = server.getEthernetConfiguration().get(2).getVirtualSwitch();

				if (eth3VirtualSwitch != null) {

					connectedVirtualSwitches.add(eth3VirtualSwitch);
				}

				// Equal counts mean every available switch is already attached, so only a message
				// is shown; so it is while the switch list is not loaded.
				if (callbacks.getVirtualSwitches() != null && connectedVirtualSwitches.size() != callbacks.getVirtualSwitches().size()) {

					//	At least one virtual switch currently disconnected

					VirtualSwitchChoiceDialog virtualSwitchChoiceDialog = new VirtualSwitchChoiceDialog(
							VirtualSwitchChoiceDialog.ConnectionMode.Edit,
							interfaceName,
							connectedVirtualSwitches,
							callbacks.getVirtualSwitches(),
							server.isControlToolInstalled()
					);

					// The "virtualSwitchEditing" tag keeps the Eth suffix so that
					// onNetworkSelected can find the interface.
					virtualSwitchChoiceDialog.setListener(this);
					virtualSwitchChoiceDialog.show(getActivity().getSupportFragmentManager(), "virtualSwitchEditing" + dialogTag.substring(dialogTag.indexOf("Eth")));

					return;

				} else {

					messageDialog = new MessageDialog(getString(R.string.networking_no_virtual_switch_available_message));
					messageDialog.setListener(EditNetworkingFragment.this);
					fragmentManager = getActivity().getSupportFragmentManager();
					dialogTag = "noVirtualSwitchAvailableDialog";
				}

			} else if (buttonChoice == ButtonChoiceDialog.ButtonChoice.NeutralButton) {

				// The interface has no addresses yet, so the dialog starts from an empty current
				// list and offers the host's available IPs.
				if (callbacks.getAvailableIpAddresses().size() != 0) {

					IpAddressListDialog addIpAddressDialog = new IpAddressListDialog(
							IpAddressListDialog.IpListMode.EditAdd,
							interfaceName,
							new ArrayList<>(),
							callbacks.getAvailableIpAddresses()
					);

					addIpAddressDialog.setResultListener(EditNetworkingFragment.this);
					addIpAddressDialog.show(getActivity().getSupportFragmentManager(), "ipAddressEditing" + dialogTag.substring(dialogTag.indexOf("Eth")));

					return;

				} else {

					messageDialog = new MessageDialog(getString(R.string.networking_no_public_ip_available_message));
					messageDialog.setListener(EditNetworkingFragment.this);
					fragmentManager = getActivity().getSupportFragmentManager();
					dialogTag = "noPublicIPAvailableDialog";
				}
			} else {
				// Any other choice returns without showing anything.
				return;
			}

		} else if (dialogTag.startsWith("ipAddressesEditType")) {

			// The positive choice adds IPs and the neutral choice removes them; any other choice
			// returns.
			if (buttonChoice != ButtonChoiceDialog.ButtonChoice.PositiveButton && buttonChoice != ButtonChoiceDialog.ButtonChoice.NeutralButton) {

				return;
			}

			String eth = "";
			// A new list holding the interface's current addresses, handed to the dialog as its
			// starting content.
			ArrayList<NetworkAddress> ipAddresses = new ArrayList<>();

			if (dialogTag.endsWith("Eth1Dialog")) {

				eth = getString(R.string.cloud_connectivity_eth1);
				ServerDetails.EthernetInterface ethernetInterface = server.getEthernetConfiguration().get(0);

				ipAddresses.addAll(ethernetInterface.getAddresses());

			} else if (dialogTag.endsWith("Eth2Dialog")) {

				eth = getString(R.string.cloud_connectivity_eth2);
				ServerDetails.EthernetInterface ethernetInterface = server.getEthernetConfiguration().get(1);

				ipAddresses.addAll(ethernetInterface.getAddresses());

			} else if (dialogTag.endsWith("Eth3Dialog")) {

				eth = getString(R.string.cloud_connectivity_eth3);
				ServerDetails.EthernetInterface ethernetInterface = server.getEthernetConfiguration().get(2);

				ipAddresses.addAll(ethernetInterface.getAddresses());
			}

			IpAddressListDialog.IpListMode ipListMode =
					(buttonChoice == ButtonChoiceDialog.ButtonChoice.PositiveButton) ?
							IpAddressListDialog.IpListMode.EditAdd :
							IpAddressListDialog.IpListMode.EditRemove;

			// Removal always opens the list dialog; adding opens it only when there are available
			// IPs. For example, choosing add with an empty available list shows
			// "noPublicIPAvailableDialog" instead.
			if (ipListMode != IpAddressListDialog.IpListMode.EditAdd || callbacks.getAvailableIpAddresses().size() != 0) {

				IpAddressListDialog ipAddressDialogEdit = new IpAddressListDialog(
						ipListMode,
						eth,
						ipAddresses,
						callbacks.getAvailableIpAddresses()
				);

				ipAddressDialogEdit.setResultListener(EditNetworkingFragment.this);
				ipAddressDialogEdit.show(getActivity().getSupportFragmentManager(), "ipAddressEditing" + dialogTag.substring(dialogTag.indexOf("Eth")));

				return;

			} else {

				messageDialog = new MessageDialog(getString(R.string.networking_no_public_ip_available_message));
				messageDialog.setListener(EditNetworkingFragment.this);
				fragmentManager = getActivity().getSupportFragmentManager();
				dialogTag = "noPublicIPAvailableDialog";
			}

		} else {

			return;

		}

		// Reached only through the three message branches, each of which assigned
		// messageDialog and fragmentManager.
		messageDialog.show(fragmentManager, dialogTag);

	}

	@Override
	public void onNetworkSelected(android.support.v4.app.DialogFragment dialog, VirtualSwitchChoiceDialog.ConnectionMode connectionMode, VirtualSwitch vlanResource) {

		// Stays -1 when the tag suffix matches none of the three, and is passed on unchanged.
		int networkAdapterId = -1;

		String dialogTag = dialog.getTag();

		if (dialogTag.endsWith("Eth1Dialog")) {

			networkAdapterId = callbacks.getServer().getEthernetConfiguration().get(0).getId();

		} else if (dialogTag.endsWith("Eth2Dialog")) {

			networkAdapterId = callbacks.getServer().getEthernetConfiguration().get(1).getId();

		} else if (dialogTag.endsWith("Eth3Dialog")) {

			networkAdapterId = callbacks.getServer().getEthernetConfiguration().get(2).getId();
		}

		VirtualSwitchAssociationTask.AssociationRequest.AssociationType request = null;

		// Edit mode, opened from the type chooser, attaches a switch just as Associate does.
		if (connectionMode == VirtualSwitchChoiceDialog.ConnectionMode.Associate || connectionMode == VirtualSwitchChoiceDialog.ConnectionMode.Edit) {

			request = VirtualSwitchAssociationTask.AssociationRequest.AssociationType.Associate;

		} else if (connectionMode == VirtualSwitchChoiceDialog.ConnectionMode.Deassociate) {

			request = VirtualSwitchAssociationTask.AssociationRequest.AssociationType.Deassociate;
		}

		// Any other mode starts no task.
		if (request == null) {

			return;
		}

		runVirtualSwitchAction(networkAdapterId, request, vlanResource);

	}

	/**
	 * Tells the host the operation started, shows loading, and disables the buttons (which also
	 * refreshes the menu). It then detaches any earlier switch task before starting a new one with
	 * this fragment as listener.
	 */
	private void runVirtualSwitchAction(int networkAdapterId, VirtualSwitchAssociationTask.AssociationRequest.AssociationType associationType, VirtualSwitch vlanResource) {

		callbacks.onOperationStarted();
		callbacks.showLoading();
		disableInterfaceButtons();

		VirtualSwitchAssociationTask.AssociationRequest associationRequest = new VirtualSwitchAssociationTask.AssociationRequest();

		associationRequest.type = associationType;
		associationRequest.networkAdapterId = networkAdapterId;
		associationRequest.vLanResource = vlanResource;

		if (virtualSwitchTask != null) {

			virtualSwitchTask.detach();
		}

		virtualSwitchTask = new VirtualSwitchAssociationTask();
		virtualSwitchTask.setListener(this);
		virtualSwitchTask.execute(associationRequest);

	}

	/**
	 * Wraps the chosen addresses in a new interface that keeps the original id and has public IP
	 * type, then asks for confirmation. EditAdd becomes Associate and any other mode Deassociate.
	 * The tag prefix is the same for adding and removing.
	 */
	@Override
	public void onListChanged(android.support.v4.app.DialogFragment dialog, ArrayList<NetworkAddress> ipAddresses, IpAddressListDialog.IpListMode listMode) {

		String dialogTag = dialog.getTag();

		ServerDetails.EthernetInterface ethernetInterface = null;

		if (dialogTag.endsWith("Eth1Dialog")) {

			ethernetInterface = callbacks.getServer().getEthernetConfiguration().get(0);

		} else if (dialogTag.endsWith("Eth2Dialog")) {

			ethernetInterface = callbacks.getServer().getEthernetConfiguration().get(1);

		} else if (dialogTag.endsWith("Eth3Dialog")) {

			ethernetInterface = callbacks.getServer().getEthernetConfiguration().get(2);
		}


		if (ethernetInterface == null) {
			return;
		}

		ServerDetails.EthernetInterface ethernetInterfaceEdit = new ServerDetails.EthernetInterface();

		ethernetInterfaceEdit.setId(ethernetInterface.getId());
		ethernetInterfaceEdit.setType(AppConstants.EthernetInterfaceType.EthernetInterfacePublicIp);
		ethernetInterfaceEdit.setAddresses(ipAddresses);

		ConfirmEditDialog editConfirmDialog = new ConfirmEditDialog(
				listMode == IpAddressListDialog.IpListMode.EditAdd ?
						IpAddressAssociationTask.AssociationRequest.AssociationType.Associate :
						IpAddressAssociationTask.AssociationRequest.AssociationType.Deassociate,
				ethernetInterfaceEdit,
				false
		);

		editConfirmDialog.setListener(this);
		editConfirmDialog.show(getActivity().getSupportFragmentManager(), "ipAddressDeassociating" + dialogTag.substring(dialogTag.indexOf("Eth")));

		return;

	}

	/**
	 * The request arrives already built by the confirm dialog and is run as given.
	 */
	@Override
	public void onEditConfirmed(android.support.v4.app.DialogFragment dialog, IpAddressAssociationTask.AssociationRequest associationRequest) {

		runIpAssociation(associationRequest);

	}

	/**
	 * Same sequence as runVirtualSwitchAction, except that an earlier IP task is stopped with
	 * cancelTask.
	 */
	private void runIpAssociation(IpAddressAssociationTask.AssociationRequest associationRequest) {

		callbacks.onOperationStarted();
		callbacks.showLoading();
		disableInterfaceButtons();

		if (ipAssociationTask != null) {

			ipAssociationTask.cancelTask();
		}

		ipAssociationTask = new IpAddressAssociationTask();
		ipAssociationTask.setListener(this);
		ipAssociationTask.execute(associationRequest);

	}

	@Override
	public void onAssociationCompleted() {

		// Clearing the reference keeps the cleanup in onStop from cancelling a finished task.
		virtualSwitchTask = null;

		callbacks.onOperationFinished();

		// The success message is tagged "commandExecutedDialog", so dismissing it opens the jobs
		// list in onMessageDismissed.
		MessageDialog messageDialog = new MessageDialog(getString(R.string.cloud_command_executing));
		messageDialog.setListener(this);
		messageDialog.show(getActivity().getSupportFragmentManager(), "commandExecutedDialog");

	}

	@Override
	public void onAssociationFailed(int errorCode) {

		// Stored before the error dialog is shown, so the value is in place when
		// onMessageDismissed compares it.
		lastErrorCode = errorCode;

		virtualSwitchTask = null;

		callbacks.onOperationFinished();

		MessageDialog messageDialog = new MessageDialog(ErrorMessages.getMessage(errorCode));

		messageDialog.setListener(this);

		messageDialog.show(getFragmentManager(), "errorDialog");

	}

	@Override
	public void onIpAssociationCompleted() {

		// Cleared so that onStop neither cancels a finished task nor reports it finished a second
		// time.
		ipAssociationTask = null;

		callbacks.onOperationFinished();

		MessageDialog messageDialog = new MessageDialog(getString(R.string.cloud_command_executing));

		messageDialog.setListener(this);

		messageDialog.show(getActivity().getSupportFragmentManager(), "commandExecutedDialog");
	}

	@Override
	public void onIpAssociationFailed(int errorCode) {

		// Same handling as onAssociationFailed, but for the IP task.
		lastErrorCode = errorCode;

		ipAssociationTask = null;

		callbacks.onOperationFinished();

		MessageDialog messageDialog = new MessageDialog(ErrorMessages.getMessage(errorCode));

		messageDialog.setListener(this);

		messageDialog.show(getFragmentManager(), "errorDialog");

	}

	@Override
	public void onStop() {

		// Cancels and clears any task still referenced, and ends its operation in the host.
		super.onStop();

		if (ipAssociationTask != null) {

			ipAssociationTask.cancelTask();

			ipAssociationTask = null;

			// Balances the onOperationStarted called by the run method for this task.
			callbacks.onOperationFinished();
		}

		if (virtualSwitchTask != null) {

			virtualSwitchTask.detach();

			virtualSwitchTask = null;

			// The switch task is detached rather than cancelled, and its operation is likewise
			// reported finished to the host.
			callbacks.onOperationFinished();
		}

	}

}
