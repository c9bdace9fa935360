/*
 * Shows and edits the resources of a cloud server: CPU and RAM sliders, four disk sliders, and
 * three network interfaces. Which of these appear depends on the ResourceMode. Bounds come from
 * the template of the hosting activity, which is cast to ServerHost. Every change is written
 * straight into the host's ServerDetails. The mode travels through the fragment arguments, so the
 * fragment can be rebuilt; the view starts with all controls disabled, and onActivityCreated calls
 * populateFromResources to set the bounds and enable them. The network buttons open dialogs, and
 * their callbacks update the ethernet configuration and then call refreshNetworkingViews.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.welreza.phonegap.R;

import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.dialog.IpAddressListDialog;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.dialog.VirtualSwitchChoiceDialog;

import java.util.ArrayList;

import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

/**
 * Implements the callbacks for the interface buttons, the restart switch, the sliders and the
 * three dialog types, so every result returns to this one object.
 */
public class CloudServerResourcesFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,
	SeekBar.OnSeekBarChangeListener,IpAddressListDialog.ResultListener,MessageDialog.DismissListener,VirtualSwitchChoiceDialog.NetworkListener {
	/**
	 * CreateMode shows the CPU/RAM, disk and networking boxes and keeps the restart option hidden.
	 * EditCpuRamMode shows only CPU/RAM, and EditHardDiskMode shows only the disks. Both edit
	 * modes also show the restart switch.
	 */
	public enum ResourceMode {
		CreateMode,
		EditCpuRamMode,
		EditHardDiskMode
	}
	
	/**
	 * Restored from the arguments in onCreate, so the mode survives when the framework rebuilds
	 * the fragment through the no-argument constructor.
	 */
	private ResourceMode mode;
	
	/**
	 * A slider is looked up only in the modes that show it and stays null otherwise, so every
	 * access to it sits behind the same mode check.
	 */
	private SeekBar cpuSeekBar;
	private SeekBar ramSeekBar;
	private SeekBar hdSeekBar;
	private SeekBar hd1SeekBar;
	private SeekBar hd2SeekBar;
	private SeekBar hd3SeekBar;
	
	/**
	 * Filled from the template in populateFromResources before any slider gets a maximum or a
	 * progress. onProgressChanged reads the minimums from these for clamping. In EditHardDiskMode
	 * the disk minimums are raised to the current disk sizes.
	 */
	ProductConfig.ResourceBounds cpuResource;
	ProductConfig.ResourceBounds ramResource;
	ProductConfig.ResourceBounds hdResource;
	ProductConfig.ResourceBounds hd1Resource;
	ProductConfig.ResourceBounds hd2Resource;
	ProductConfig.ResourceBounds hd3Resource;
	
	/**
	 * Buttons for the first, second and third interface, which hold entries 0, 1 and 2 of the
	 * ethernet configuration. They exist only in CreateMode.
	 */
	private Button eth1Button;
	private Button eth2Button;
	private Button eth3Button;
	
	// disk sliders move in steps of this many GB
	private static int sliderStep = 10;
	
	/**
	 * Stays null when the activity does not implement ServerHost; populateFromResources and
	 * refreshNetworkingViews then only disable the controls.
	 */
	private ServerHost host = null;
	
	/**
	 * Keeps the mode in the field for immediate use and in the arguments bundle, so a rebuilt
	 * instance can read it back in onCreate.
	 */
	public CloudServerResourcesFragment(ResourceMode mode) {
		super();
		
		this.mode = mode;
		Bundle args = new Bundle();
		args.putSerializable("mode", mode);
		setArguments(args);
	}
	
	/**
	 * For the framework, which recreates the fragment with its arguments.
	 */
	public CloudServerResourcesFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the mode stays null, and none of the mode checks then shows a box.
		if(getArguments() != null) {
			mode = (ResourceMode)getArguments().getSerializable("mode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ac_manage_resources, container, false);
		// All boxes are hidden first, and each block below shows only the box its mode needs.
		view.findViewById(R.id.cpuRamBox).setVisibility(View.GONE);
		view.findViewById(R.id.hardDiskBox).setVisibility(View.GONE);
		view.findViewById(R.id.networkingBox).setVisibility(View.GONE);
		
		if(mode == ResourceMode.CreateMode || mode == ResourceMode.EditCpuRamMode) {
			cpuSeekBar = (SeekBar)view.findViewById(R.id.cpuSeekBar);
			ramSeekBar = (SeekBar)view.findViewById(R.id.ramSeekBar);
			
			cpuSeekBar.setOnSeekBarChangeListener(this);
			ramSeekBar.setOnSeekBarChangeListener(this);
			
			// Kept disabled until populateFromResources has loaded the bounds; otherwise a drag
			// would reach onProgressChanged while the bound fields are still null.
			cpuSeekBar.setEnabled(false);
			ramSeekBar.setEnabled(false);
			
			view.findViewById(R.id.cpuRamBox).setVisibility(View.VISIBLE);
		}
		
		if(mode == ResourceMode.CreateMode || mode == ResourceMode.EditHardDiskMode) {
			hdSeekBar = (SeekBar)view.findViewById(R.id.hdSeekBar);
			hd1SeekBar = (SeekBar)view.findViewById(R.id.hd1SeekBar);
			hd2SeekBar = (SeekBar)view.findViewById(R.id.hd2SeekBar);
			hd3SeekBar = (SeekBar)view.findViewById(R.id.hd3SeekBar);
			
			hdSeekBar.setOnSeekBarChangeListener(this);
			hd1SeekBar.setOnSeekBarChangeListener(this);
			hd2SeekBar.setOnSeekBarChangeListener(this);
			hd3SeekBar.setOnSeekBarChangeListener(this);
			
			hdSeekBar.setEnabled(false);
			hd1SeekBar.setEnabled(false);
			hd2SeekBar.setEnabled(false);
			hd3SeekBar.setEnabled(false);
			
			view.findViewById(R.id.hardDiskBox).setVisibility(View.VISIBLE);
		}
		
		if(mode == ResourceMode.CreateMode) {
			eth1Button = (Button)view.findViewById(R.id.connectivityEth1Button);
			eth2Button = (Button)view.findViewById(R.id.connectivityEth2Button);
			eth3Button = (Button)view.findViewById(R.id.connectivityEth3Button);
			
			eth1Button.setOnClickListener(this);
			eth2Button.setOnClickListener(this);
			eth3Button.setOnClickListener(this);
			
			eth1Button.setEnabled(false);
			eth2Button.setEnabled(false);
			eth3Button.setEnabled(false);
			
			view.findViewById(R.id.networkingBox).setVisibility(View.VISIBLE);
		}
		
		// The restart option applies only to changes on an existing server, so CreateMode never
		// shows it.
		if(mode != ResourceMode.CreateMode) {
			view.findViewById(R.id.restartServerBox).setVisibility(View.VISIBLE);
			((CompoundButton)view.findViewById(R.id.restartServerCompoundButton)).setOnCheckedChangeListener(this);
		}
		
		return view;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The cast fails for an activity that is not a ServerHost, and the fragment then runs
        	// with no host.
        	host = (ServerHost)activity;
        } catch (ClassCastException e) {
        	host = null;
        }
    }
	
	/**
	 * Needs a host and a template; without either, every control is disabled and Next is turned
	 * off. Otherwise it sets each visible slider's maximum before its progress, enables the
	 * slider, redraws the networking views in CreateMode, and enables Next. Setting a progress
	 * fires onProgressChanged, which shows the value and writes it into the server.
	 */
	public void populateFromResources() {
		if(host == null || host.getTemplate() == null) {
			disableControls();
			return;
		}
		
		ServerDetails server = host.getServer();
		
		if(mode == ResourceMode.CreateMode || mode == ResourceMode.EditCpuRamMode) {
			cpuResource = host.getTemplate().findBoundByType(AppConstants.ResourceType.Cpu);
			ramResource = host.getTemplate().findBoundByType(AppConstants.ResourceType.Ram);
			
			// A count of zero means nothing has been chosen yet, so the template default is used.
			int selectedCPU = server.getCpuCount() == 0 ? cpuResource.getDefaultValue() : server.getCpuCount();
			int selectedRAM = server.getRamCount() == 0 ? ramResource.getDefaultValue() : server.getRamCount();
			
			// CPU and RAM sliders are offset by one, so progress 0 means 1 unit. For example, a
			// max of 8 CPUs gives setMax(7), and 4 selected CPUs gives progress 3.
			// The maximum is set first, so the progress is not cut to the default maximum of 100.
			cpuSeekBar.setMax(cpuResource.getMaxValue() - 1);
			cpuSeekBar.setProgress(selectedCPU - 1);			
			
			ramSeekBar.setMax(ramResource.getMaxValue() - 1);
			ramSeekBar.setProgress(selectedRAM - 1);
			
			cpuSeekBar.setEnabled(true);
			ramSeekBar.setEnabled(true);
		}
		
		if(mode == ResourceMode.CreateMode || mode == ResourceMode.EditHardDiskMode) {
			hdResource = host.getTemplate().findBoundByType(AppConstants.ResourceType.HD);
			hd1Resource = host.getTemplate().findBoundByType(AppConstants.ResourceType.HD1);
			hd2Resource = host.getTemplate().findBoundByType(AppConstants.ResourceType.HD2);
			hd3Resource = host.getTemplate().findBoundByType(AppConstants.ResourceType.HD3);
			
			// existing disks cannot shrink below their current size
			if(mode == ResourceMode.EditHardDiskMode) {
				// A missing entry leaves the template minimum as it is.
				Integer value = server.getHdCounts().get(AppConstants.ResourceType.HD);
				if(value != null) hdResource.setMinValue(value);
				value = server.getHdCounts().get(AppConstants.ResourceType.HD1);
				if(value != null) hd1Resource.setMinValue(value);
				value = server.getHdCounts().get(AppConstants.ResourceType.HD2);
				if(value != null) hd2Resource.setMinValue(value);
				value = server.getHdCounts().get(AppConstants.ResourceType.HD3);
				if(value != null) hd3Resource.setMinValue(value);
			}
			
			// The main disk falls back to the template default. The extra disks fall back to 0,
			// and progress 0 shows them as disabled whenever their minimum is above zero.
			Integer val = server.getHdCounts().get(AppConstants.ResourceType.HD);
			int selectedHD = val == null ? hdResource.getDefaultValue() : val;
			val = server.getHdCounts().get(AppConstants.ResourceType.HD1);
			int selectedHD1 = val == null ? 0 : val;
			val = server.getHdCounts().get(AppConstants.ResourceType.HD2);
			int selectedHD2 = val == null ? 0 : val;
			val = server.getHdCounts().get(AppConstants.ResourceType.HD3);
			int selectedHD3 = val == null ? 0 : val;

			// Disk progress is counted in steps of sliderStep GB, and the integer division
			// truncates. A 500 GB maximum gives 50 steps, and a 25 GB disk shows as progress 2,
			// which is 20 GB.
			hdSeekBar.setMax(hdResource.getMaxValue() / sliderStep);
			hdSeekBar.setProgress(selectedHD / sliderStep);
			
			hd1SeekBar.setMax(hd1Resource.getMaxValue() / sliderStep);
			hd1SeekBar.setProgress(selectedHD1 / sliderStep);
			hd2SeekBar.setMax(hd2Resource.getMaxValue() / sliderStep);
			hd2SeekBar.setProgress(selectedHD2 / sliderStep);
			hd3SeekBar.setMax(hd3Resource.getMaxValue() / sliderStep);
			hd3SeekBar.setProgress(selectedHD3 / sliderStep);
			
			hdSeekBar.setEnabled(true);
			hd1SeekBar.setEnabled(true);
			hd2SeekBar.setEnabled(true);
			hd3SeekBar.setEnabled(true);
		}
		
		if(mode == ResourceMode.CreateMode) {
			refreshNetworkingViews();
		}

		// Next is enabled only after the bounds and controls are ready.
		host.enableNext();

		if(mode != ResourceMode.CreateMode) {
			// getView needs the view from onCreateView, which is already there when
			// onActivityCreated calls this method.
			getView().findViewById(R.id.restartServerCompoundButton).setEnabled(true);
		}
	}
	
	/**
	 * Assumes the ethernet configuration has at least three entries. Entry 0 shows its address
	 * count, and entries 1 and 2 show whether a virtual switch is attached. Each button is enabled
	 * only once the host has loaded the list it needs.
	 */
	public void refreshNetworkingViews() {
		if(host == null) {
			disableControls();
			return;
		}
		
		ArrayList<NetworkAddress> addresses;
		ServerDetails server = host.getServer();
		
		addresses = server.getEthernetConfiguration().get(0).getAddresses();
		// A single address shows the plain automatic-IP text; any other count, for example 3, goes
		// into the formatted text.
		if(addresses.size() == 1) {
			TextViewUtils.setText(getActivity(), getString(R.string.create_networking_auto_ip), R.id.connectivityEth1StateTextView);
		}
		else
			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_networking_auto_ip_with_param), addresses.size()), R.id.connectivityEth1StateTextView);
		
			// A null switch shows a red status icon and a Connect label; an attached switch shows
			// a green icon, its name and a Disconnect label.
			if(server.getEthernetConfiguration().get(1).getVirtualSwitch() == null) {
				ViewUtils.setImageResource(getActivity(), R.drawable.ac_redcircle, R.id.connectivityEth2StatusImageView);
				TextViewUtils.setText(getActivity(),getString(R.string.create_networking_vlan_disconneted_state), R.id.connectivityEth2StateTextView);
				eth2Button.setText(getString(R.string.create_networking_vlan_connect));
			} else {
				ViewUtils.setImageResource(getActivity(),R.drawable.ac_greencircle, R.id.connectivityEth2StatusImageView);
				TextViewUtils.setText(getActivity(),server.getEthernetConfiguration().get(1).getVirtualSwitch().getName(), R.id.connectivityEth2StateTextView);
				eth2Button.setText(getString(R.string.create_networking_vlan_disconnect));
			}
			
			if(server.getEthernetConfiguration().get(2).getVirtualSwitch() == null) {
				ViewUtils.setImageResource(getActivity(),R.drawable.ac_redcircle, R.id.connectivityEth3StatusImageView);
				TextViewUtils.setText(getActivity(),getString(R.string.create_networking_vlan_disconneted_state), R.id.connectivityEth3StateTextView);
				eth3Button.setText(getString(R.string.create_networking_vlan_connect));
			} else {
				ViewUtils.setImageResource(getActivity(), R.drawable.ac_greencircle, R.id.connectivityEth3StatusImageView);
				TextViewUtils.setText(getActivity(), server.getEthernetConfiguration().get(2).getVirtualSwitch().getName(), R.id.connectivityEth3StateTextView);
				eth3Button.setText(getString(R.string.create_networking_vlan_disconnect));
			}
		
		// A null list means the host has not loaded the data, so the dialog could not be filled.
		eth1Button.setEnabled(host.getIpAddresses() != null);
		eth2Button.setEnabled(host.getVirtualSwitches() != null);
		eth3Button.setEnabled(host.getVirtualSwitches() != null);
	}
	
	/**
	 * Uses the same mode checks as onCreateView to avoid the controls that were never looked up,
	 * and also turns off Next on the host.
	 */
	public void disableControls() {
		if(mode == ResourceMode.CreateMode || mode == ResourceMode.EditCpuRamMode) {
			cpuSeekBar.setEnabled(false);
			ramSeekBar.setEnabled(false);
		}
		
		if(mode == ResourceMode.CreateMode || mode == ResourceMode.EditHardDiskMode) {
			hdSeekBar.setEnabled(false);
			hd1SeekBar.setEnabled(false);
			hd2SeekBar.setEnabled(false);
			hd3SeekBar.setEnabled(false);
		}
		
		if(mode == ResourceMode.CreateMode) {
			eth1Button.setEnabled(false);
			eth2Button.setEnabled(false);
			eth3Button.setEnabled(false);
		}
		
		if(mode != ResourceMode.CreateMode) {
			getView().findViewById(R.id.restartServerCompoundButton).setEnabled(false);
		}
		
		if(host != null) {
			host.disableNext();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Dialogs of this page restored with the activity (e.g. after a rotation) report here again.
		for (Fragment f : getFragmentManager().getFragments()) {
			if (f instanceof IpAddressListDialog) ((IpAddressListDialog) f).setResultListener(this);
			if (f instanceof VirtualSwitchChoiceDialog) ((VirtualSwitchChoiceDialog) f).setListener(this);
		}
		
		// Runs here because both the host from onAttach and the view from onCreateView exist by
		// this point.
		populateFromResources();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean val) {
		if(host == null) return;
		
		// Only records the flag on the server object, to be used when the changes are applied.
		host.getServer().setRestartServerAfterApplyChanges(val);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == View.NO_ID)
			return;
		
		if(view.getId() == R.id.connectivityEth1Button) {
			// With no free public addresses, a message is shown instead of the picker.
			if(host.getAvailableIpAddresses().size() == 0) {
				MessageDialog dlg = new MessageDialog(getString(R.string.networking_no_public_ip_available_message));
				dlg.setListener(this);
				dlg.show(getActivity().getSupportFragmentManager(), "noPublicIPAvailableDialog");
				return;
			}
			
			 // The dialog receives the current addresses of interface 0 and the free ones; when it
			 // finishes, onListChanged redraws the state.
			 IpAddressListDialog dlg = new IpAddressListDialog(IpAddressListDialog.IpListMode.Create,
					getString(R.string.cloud_connectivity_eth1),
					host.getServer().getEthernetConfiguration().get(0).getAddresses(),
					host.getAvailableIpAddresses());
			 dlg.setResultListener(this);
			 dlg.show(getActivity().getSupportFragmentManager(), "ipAddressChoiceDialog");
		}
		
		else if(view.getId() == R.id.connectivityEth2Button) {
			
			// Pressing the button toggles the interface: a connected interface is disconnected at
			// once, with no dialog.
			if(host.getServer().getEthernetConfiguration().get(1).getVirtualSwitch() != null) {
				host.getServer().getEthernetConfiguration().get(1).setVirtualSwitch(null);
				refreshNetworkingViews();
			} else {
				// Collects the switch held by the other interface and passes it to the dialog as
				// the used list.
				ArrayList<VirtualSwitch> used = new ArrayList<VirtualSwitch>();
				
				if(host.getServer().getEthernetConfiguration().get(2).getVirtualSwitch() != null)
					used.add(host.getServer().getEthernetConfiguration().get(2).getVirtualSwitch());
				
				// Equal sizes mean no switch is free. For example, with one switch already on the
				// third interface, 1 == 1 and the message is shown. With no switches at all, 0 ==
				// 0 shows it too.
				if(used.size() ==  host.getVirtualSwitches().size()) {
					MessageDialog dlg = new MessageDialog(getString(R.string.networking_no_virtual_switch_available_message));
					dlg.setListener(this);
					dlg.show(getActivity().getSupportFragmentManager(), "noVirtualSwitchAvailableDialog");
				}
				else {
					VirtualSwitchChoiceDialog dlg = new VirtualSwitchChoiceDialog(
							VirtualSwitchChoiceDialog.ConnectionMode.Associate,
							getString(R.string.cloud_connectivity_eth2),
							used,
							host.getVirtualSwitches());
					dlg.setListener(this);
					// onNetworkSelected reads this tag to decide which entry gets the switch, so
					// the two strings must stay the same.
					dlg.show(getActivity().getSupportFragmentManager(), "virtualSwitch1ChoiceDialog");
				}
			}
		}
		
		else if(view.getId() == R.id.connectivityEth3Button) {
			if(host.getServer().getEthernetConfiguration().get(2).getVirtualSwitch() != null) {
				host.getServer().getEthernetConfiguration().get(2).setVirtualSwitch(null);
				refreshNetworkingViews();
			} else {
				ArrayList<VirtualSwitch> used = new ArrayList<VirtualSwitch>();
				
				if(host.getServer().getEthernetConfiguration().get(1).getVirtualSwitch() != null)
					used.add(host.getServer().getEthernetConfiguration().get(1).getVirtualSwitch());
				
				if(used.size() ==  host.getVirtualSwitches().size()) {
					MessageDialog dlg = new MessageDialog(getString(R.string.networking_no_virtual_switch_available_message));
					dlg.setListener(this);
					dlg.show(getActivity().getSupportFragmentManager(), "noVirtualSwitchAvailableDialog");
				}
				else {
					VirtualSwitchChoiceDialog dlg = new VirtualSwitchChoiceDialog(
							VirtualSwitchChoiceDialog.ConnectionMode.Associate,
							getString(R.string.cloud_connectivity_eth3),
							used,
							host.getVirtualSwitches());
					dlg.setListener(this);
					// This tag maps to ethernet entry 2 in onNetworkSelected.
					dlg.show(getActivity().getSupportFragmentManager(), "virtualSwitch2ChoiceDialog");
				}
			}
		}
	}

	/**
	 * Converts the progress of the slider that fired into a resource value, updates its label and
	 * stores the value in the server. A value below the minimum is clamped; the setProgress call
	 * then runs this method again with the new progress, and the method returns early.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		if(seekBar.getId() == R.id.cpuSeekBar) {
			// CPU progress is offset by one. With a minimum of 2 CPUs, progress 0 snaps to 1, and
			// the second call shows and stores 2.
			if(progress < cpuResource.getMinValue() - 1) {
				seekBar.setProgress(cpuResource.getMinValue() - 1);
				return;
			}
			
			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_selected_cpu), progress + 1), R.id.cpuCountTextView);
			if(host != null) host.getServer().setCpuCount(progress + 1);
		} else if(seekBar.getId() == R.id.ramSeekBar) {
			if(progress < ramResource.getMinValue() - 1) {
				seekBar.setProgress(ramResource.getMinValue() - 1);
				return;
			}

			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_selected_gb), progress + 1), R.id.ramCountTextView);
			if(host != null) host.getServer().setRamCount(progress + 1);
		} else if(seekBar.getId() == R.id.hdSeekBar) {
			// For example, progress 8 is 80 GB.
			int value = progress * sliderStep;
			
			// The main disk cannot be turned off: a value below the minimum snaps to the minimum
			// in steps. A 30 GB minimum gives progress 3.
			if(value < hdResource.getMinValue()) {
				seekBar.setProgress(hdResource.getMinValue() / sliderStep);
				return;
			}

			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_selected_gb), value), R.id.hdCountTextView);
			if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD, value);
		} else if(seekBar.getId() == R.id.hd1SeekBar) {
			int value = progress * sliderStep;
			
			// Below the minimum an extra disk is turned off instead of clamped. Its slider goes to
			// 0, its label shows the disabled text, and the map entry becomes null. With a 20 GB
			// minimum, progress 1 (10 GB) turns the disk off.
			if(value < hd1Resource.getMinValue()) { 
				seekBar.setProgress(0);
				TextViewUtils.setText(getActivity(),getString(R.string.create_hd_disabled), R.id.hd1CountTextView);
				if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD1, null);
				return;
			}

			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_selected_gb), value), R.id.hd1CountTextView);
			if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD1, value);
		} else if(seekBar.getId() == R.id.hd2SeekBar) {
			int value = progress * sliderStep;
			
			// Same turn-off rule as the second disk, applied to entry HD2.
			if(value < hd2Resource.getMinValue()) { 
				seekBar.setProgress(0);
				TextViewUtils.setText(getActivity(),getString(R.string.create_hd_disabled), R.id.hd2CountTextView);
				if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD2, null);
				return;
			}

			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_selected_gb), value), R.id.hd2CountTextView);
			if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD2, value);
		} else if(seekBar.getId() == R.id.hd3SeekBar) {
			int value = progress * sliderStep;
			
			// Same turn-off rule, applied to entry HD3.
			if(value < hd3Resource.getMinValue()) { 
				seekBar.setProgress(0);
				TextViewUtils.setText(getActivity(),getString(R.string.create_hd_disabled), R.id.hd3CountTextView);
				if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD3, null);
				return;
			}

			TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_selected_gb), value), R.id.hd3CountTextView);
			if(host != null) host.getServer().getHdCounts().put(AppConstants.ResourceType.HD3, value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Redraws only the networking views from the server; the addresses and mode arguments are not
	 * read here.
	 */
	@Override
	public void onListChanged(DialogFragment sender,
			ArrayList<NetworkAddress> addresses, IpAddressListDialog.IpListMode mode) {
		refreshNetworkingViews();
	}

	/**
	 * Closing the message needs no follow-up.
	 */
	@Override
	public void onMessageDismissed(DialogFragment sender) {
	}

	/**
	 * The sender's tag picks the target: the first tag sets ethernet entry 1, and the second sets
	 * entry 2. Any other tag changes nothing but still redraws the views.
	 */
	@Override
	public void onNetworkSelected(DialogFragment sender, VirtualSwitchChoiceDialog.ConnectionMode mode,
			VirtualSwitch virtualSwitch) {
		String tag = sender.getTag();
		
		if(tag.equals("virtualSwitch1ChoiceDialog")) {
			host.getServer().getEthernetConfiguration().get(1).setVirtualSwitch(virtualSwitch);
		} else if(tag.equals("virtualSwitch2ChoiceDialog")) {
			host.getServer().getEthernetConfiguration().get(2).setVirtualSwitch(virtualSwitch);
		}
		
		refreshNetworkingViews();
	}
}
