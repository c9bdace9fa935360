/*
 * Lists four edit actions for the host's server: name, CPU/RAM, hard disk and networking. Actions
 * that the current server state forbids are grayed out, and a warning box explains why. An allowed
 * tap is forwarded to the host as a ScreenState. The state checks are re-run at each use: in
 * onCreate to pick row colors, in onCreateView to build the warnings, and in onListItemClick at
 * tap time. A row colored while the server was editable therefore cannot start a forbidden edit
 * once the state has changed. The host activity must implement EditCallbacks; otherwise every
 * check except the name check returns false.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welreza.phonegap.R;

import it.aruba.cloud.api.AppConstants;

import java.util.ArrayList;

import org.mivaza.microutils.util.Logger;

public class EditActionListFragment extends ListFragment {

	/**
	 * Set in onAttach, which Android runs before onCreate, so the row colors already see the host.
	 * It stays null when the activity does not implement EditCallbacks.
	 */
	private EditCallbacks callbacks = null;

	/**
	 * Returns true only when a host exists, the server has no active jobs, its status is exactly
	 * Off or On, and it is not locked. Any other status, such as one between Off and On, returns
	 * false.
	 */
	private boolean canEditNetworking() {

		if (callbacks == null) {
			return false;
		}

		boolean noPendingJobs = (callbacks.getServer().getActiveJobTypes().size() == 0);

		// The interfaces can be edited only if the server is off or on and not locked
		boolean canEditIfOffOrOn = (
				(callbacks.getServer().getServerStatus() == AppConstants.ServerStatus.ServerStatusOff && !callbacks.getServer().isLocked()) ||
						(callbacks.getServer().getServerStatus() == AppConstants.ServerStatus.ServerStatusOn && !callbacks.getServer().isLocked())
		);

		return (noPendingJobs && canEditIfOffOrOn);
	}

	/**
	 * Always true, so the name row is never grayed, and a tap on position 0 is forwarded whenever
	 * a host exists.
	 */
	private boolean canEditName() {

		return true;
	}

	/**
	 * Unlike canEditHardDisk, this check ignores the lock flag: an off server with no jobs passes
	 * even if it is locked.
	 */
	private boolean canEditCpuRam() {

		if (callbacks == null) {
			return false;
		}

		boolean noPendingJobs = (callbacks.getServer().getActiveJobTypes().size() == 0);

		//	The cpu and RAM can be edited only if the server is off
		boolean canEditIfOff = callbacks.getServer().getServerStatus() == AppConstants.ServerStatus.ServerStatusOff;

		return (noPendingJobs && canEditIfOff);
	}

	/**
	 * Requires all three: no active jobs, status Off, and not locked.
	 */
	private boolean canEditHardDisk() {

		if (callbacks == null) {
			return false;
		}

		boolean noPendingJobs = (callbacks.getServer().getActiveJobTypes().size() == 0);

		// The hard disks can be edited only if the server is off
		boolean canEditIfOff = callbacks.getServer().getServerStatus() == AppConstants.ServerStatus.ServerStatusOff && !callbacks.getServer().isLocked();

		return (noPendingJobs && canEditIfOff);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_ac_edit_action_listview, container, false);

		TextView emptyView = (TextView) view.findViewById(android.R.id.empty);

		emptyView.setText(getString(R.string.edit_empty_message));

		// The name check is left out because it never fails, so the box appears only when CPU/RAM,
		// hard disk or networking editing is blocked.
		boolean warningBox = !(canEditCpuRam() && canEditHardDisk() && canEditNetworking());

		//noinspection ResourceType
		view.findViewById(R.id.warningBox).setVisibility(warningBox ? View.VISIBLE : View.GONE);

		// Each failing check adds its string in a fixed order. The CPU/RAM and hard disk texts are
		// each followed by a blank line; the networking text comes last with none. For example, if
		// only the hard disk check fails, the text is the hard disk warning plus "\n\n".
		if (warningBox) {

			((TextView) view.findViewById(R.id.warningMessageTextView)).setText(new StringBuilder()

					.append(canEditCpuRam() ? "" :
							(getActivity().getString(R.string.edit_server_cpu_ram_warning) + "\n\n")
					)

					.append(canEditHardDisk() ? "" :
							(getActivity().getString(R.string.edit_server_hd_warning) + "\n\n")
					)

					.append(canEditNetworking() ?
							"" :
							getActivity().getString(R.string.edit_server_networking_warning))
					.toString());

		}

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
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Colors are stored as decimal strings because each item is a String array;
		// EditActionAdapter turns the last field back into an int with Integer.parseInt.
		String disabledColorString = Integer.toString(getActivity().getResources().getColor(R.color.ac_info_bubble_disabled_label));
		String enabledColorString = Integer.toString(getActivity().getResources().getColor(android.R.color.black));

		ArrayList<String[]> itemList = new ArrayList<>();

		// Each item holds the title, a null second field, the drawable id as a string, and the
		// color string as the last field.
		String[] editName = {
				getString(R.string.edit_name_action), null,
				String.valueOf(R.drawable.server_edit_name),
				canEditName() ? enabledColorString : disabledColorString
		};
		itemList.add(editName);

		String[] editCpuRam = {
				getString(R.string.edit_cpu_ram_action), null,
				String.valueOf(R.drawable.server_edit_cpu_ram),
				canEditCpuRam() ? enabledColorString : disabledColorString};
		itemList.add(editCpuRam);

		String[] editHd = {
				getString(R.string.edit_harddisk_action),
				null,
				String.valueOf(R.drawable.server_edit_harddisk),
				canEditHardDisk() ? enabledColorString : disabledColorString
		};
		itemList.add(editHd);

		String[] editNetworking = {
				getString(R.string.edit_networking_action),
				null,
				String.valueOf(R.drawable.server_edit_networking),
				canEditNetworking() ? enabledColorString : disabledColorString
		};
		itemList.add(editNetworking);

		// The order of the adds fixes the positions 0 to 3 that onListItemClick switches on;
		// reordering the items means changing both places.
		EditActionAdapter adapter = new EditActionAdapter(getActivity(), itemList);
		setListAdapter(adapter);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Without a host, taps are ignored silently, with no toast.
		if (callbacks == null) {
			return;
		}

		boolean isInvalid = false;

		// Each case re-checks the state at tap time, because the server may have changed since the
		// rows were colored.
		switch (position) {
			case 0:
				if (canEditName()) {
					callbacks.onEditActionSelected(ACCloudServerEditActivity.ScreenState.EditName);
				} else {
					isInvalid = true;
				}
				break;

			case 1:
				if (canEditCpuRam()) {
					callbacks.onEditActionSelected(ACCloudServerEditActivity.ScreenState.EditCpuRam);
				} else {
					isInvalid = true;
				}
				break;

			case 2:
				if (canEditHardDisk()) {
					callbacks.onEditActionSelected(ACCloudServerEditActivity.ScreenState.EditHardDisk);
				} else {
					isInvalid = true;
				}
				break;

			case 3:
				if (canEditNetworking()) {
					callbacks.onEditActionSelected(ACCloudServerEditActivity.ScreenState.EditNetworking);
				} else {
					isInvalid = true;
				}
				break;

			// Only the four built rows exist, so this branch just logs; no toast is shown.
			default:
				Logger.error("[ACEditListFragment] Invalid position (" + position + ") has been tapped in the listview");
				break;
		}

		// Shown only when the matching check failed at tap time.
		if (isInvalid) {

			Toast.makeText(getActivity(), getString(R.string.cloud_invalid_state_for_operation), Toast.LENGTH_SHORT).show();
		}

	}
}
