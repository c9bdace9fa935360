package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.VirtualSwitch;

import org.mivaza.microutils.spinner.NamedItem;
import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Dialog allowing users to choose one vst.
 * 
 * 
 */
public class VirtualSwitchChoiceDialog extends DialogFragment {
	// Available working modes
	public enum ConnectionMode {Associate, Edit, Deassociate}
	
	
	private Pattern ipPattern;
	// A regular expression able to delay validation from typing
	private Pattern partialIpPattern;
	
	// Used to handle with patterns typed by users
	private TextWatcher ipWatcher = new TextWatcher () {
											// A rejected edit is replaced with the last accepted
											// text. That text always matches (starting from ""),
											// so the nested call triggered by replace accepts it
											// and stops. Accepted input also clears an error set
											// by the OK button.
											private String lastValid = "";
											@Override
											public void afterTextChanged (Editable s) {
												if (partialIpPattern.matcher(s).matches()) {
													lastValid = s.toString();
													ipEditText.setError(null);
												} else
													s.replace(0, s.length(), lastValid);
											}
											@Override
											public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
											@Override
											public void onTextChanged (CharSequence s, int start, int before, int count) {}
										};
	// Used to handle with patterns typed by users
	private TextWatcher maskWatcher = new TextWatcher () {
											// Same rule as the address field, applied to the
											// subnet mask.
											private String lastValid = "";
											@Override
											public void afterTextChanged (Editable s) {
												if (partialIpPattern.matcher(s).matches()) {
													lastValid = s.toString();
													maskEditText.setError(null);
												} else
													s.replace(0, s.length(), lastValid);
											}
											@Override
											public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
											@Override
											public void onTextChanged (CharSequence s, int start, int before, int count) {}
										};
	/**
	 * Acts only in Edit mode. Checking shows the address and mask fields; unchecking hides them
	 * and clears both, so re-checking starts from empty input.
	 */
	private CompoundButton.OnCheckedChangeListener vlanCheckListener = new CompoundButton.OnCheckedChangeListener () {
												@Override
												public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
													if (mode != ConnectionMode.Edit)
														return;
													
													View v;
													if (isChecked)
														v = getDialog().findViewById(R.id.vlanConfigurationContainer);
													else {
														ipEditText.setText("");
														maskEditText.setText("");
														v = getDialog().findViewById(R.id.vlanConfigurationContainer);
													}
													v.setVisibility(isChecked ? View.VISIBLE : View.GONE);
												}
											};
	
	
	private ConnectionMode mode;
	// Predefined name for the server
	private String name;
	// Whether the extra check box should be initially enabled or not
	private boolean enabled;
	
	// The virtual switches this dialog refers to; these are left out of the choices
	private ArrayList<VirtualSwitch> selected;
	// All the available virtual switches
	private ArrayList<VirtualSwitch> available;
	
	private EditText ipEditText;
	private EditText maskEditText;
	private CompoundButton vlanCheckBox;
	
	// Used to get results from user's selection
	private NetworkListener listener;
	
	
	
	/**
	 * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads
	 * the mode and the lists back from the arguments.
	 */
	public VirtualSwitchChoiceDialog () {
		this(null, null, new ArrayList<VirtualSwitch>(), null, false);
	}
	
	/**
	 * @param mode: working mode (Associate/Edit/Deassociate)
	 * @param name: predefined name
	 * @param selected: the virtual switch this dialog refers to; it is left out of the choices
	 * @param all: the list of available virtual switches
	 * @param enabled: whether the extra check box (depending on the selected working mode) should be initially enabled or not
	 */
	public VirtualSwitchChoiceDialog (ConnectionMode mode,
									  String name,
									  VirtualSwitch selected,
									  ArrayList<VirtualSwitch> all,
									  boolean enabled) {
		// The single switch is wrapped in a new one-element list, which Deassociate needs to
		// resolve the switch.
		this(mode, name, new ArrayList<VirtualSwitch>(), all, enabled);
		this.selected.add(selected);
	}
	
	/**
	 * @param mode: working mode (Associate/Edit/Deassociate)
	 * @param name: predefined name
	 * @param selected: the virtual switches this dialog refers to; these are left out of the choices
	 * @param all: the list of available virtual switches
	 */
	public VirtualSwitchChoiceDialog (ConnectionMode mode,
									  String name,
									  ArrayList<VirtualSwitch> selected,
									  ArrayList<VirtualSwitch> all) {
		this(mode, name, selected, all, false);
	}
	
	/**
	 * @param mode: working mode (Associate/Edit/Deassociate)
	 * @param name: predefined name
	 * @param selected: the virtual switches this dialog refers to; these are left out of the choices
	 * @param all: the list of available virtual switches
	 * @param enabled: whether the extra check box (depending on the selected working mode) should be initially enabled or not
	 */
	public VirtualSwitchChoiceDialog (ConnectionMode mode,
									  String name,
									  ArrayList<VirtualSwitch> selected,
									  ArrayList<VirtualSwitch> all,
									  boolean enabled) {
		this.mode = mode;
		this.name = name;
		this.enabled = enabled;
		this.selected = selected;
		this.available = all;
		
		ipPattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
		partialIpPattern = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9]))?$");
		
		ipEditText = null;
		maskEditText = null;
		vlanCheckBox = null;
		listener = null;
		
		Bundle args = new Bundle();
		args.putSerializable("mode", mode);
		args.putString("name", name);
		args.putBoolean("enabled", enabled);
		args.putParcelableArrayList("selected", selected);
		args.putParcelableArrayList("available", all);
		setArguments(args);
	}
	
	
	public void setListener (NetworkListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mode = (ConnectionMode)getArguments().getSerializable("mode");
		name = getArguments().getString("name");
		enabled = getArguments().getBoolean("enabled");
		selected = getArguments().getParcelableArrayList("selected");
		available = getArguments().getParcelableArrayList("available");
	}
	
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.dialog_ac_virtualswitch_choice, null);
		
		// We need this onyl in these cases
		if ((mode == ConnectionMode.Associate) || (mode == ConnectionMode.Edit)) {
			// Switches already in selected are excluded through contains, i.e. by
			// VirtualSwitch.equals. Deassociate builds no spinner.
			ArrayList<NamedItem> pairs = new ArrayList<NamedItem>();
			for (VirtualSwitch v : available) {
				if (selected.contains(v) == false)
					pairs.add(new NamedItem(v.getResourceId(), v.getName()));
			}
			
			ViewUtils.setSpinnerPairs(view, pairs.toArray(new NamedItem[0]), R.id.virtualSwitchSpinner, null);
		}
		
		// Restrict typing to (partial) IP addresses
		ipEditText = (EditText)view.findViewById(R.id.privateIpEditText);
		maskEditText = (EditText)view.findViewById(R.id.subnetMaskEditText);
		ipEditText.addTextChangedListener(ipWatcher);
		maskEditText.addTextChangedListener(maskWatcher);
		
		vlanCheckBox = (CompoundButton)view.findViewById(R.id.extraControlCompoundButton);
		vlanCheckBox.setOnCheckedChangeListener(vlanCheckListener);
		// setEnabled fires no check-change callback, and the box keeps its layout state.
		vlanCheckBox.setEnabled(enabled);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// NOTE: the shown components depend on the working mode
		
		if (mode == ConnectionMode.Associate) {
			ViewUtils.setViewVisible(view, R.id.vlanChoiceContainer);
			ViewUtils.hideView(view, R.id.extraControlCompoundContainer);
			ViewUtils.setViewVisible(view, R.id.vlanConfigurationContainer);
			
			builder.setView(view);
		} else if (mode == ConnectionMode.Edit) {
			ViewUtils.setViewVisible(view, R.id.vlanChoiceContainer);
			// The check box reveals the address fields (vlanCheckListener), so Edit shows it.
			ViewUtils.setViewVisible(view, R.id.extraControlCompoundContainer);
			ViewUtils.hideView(view, R.id.vlanConfigurationContainer);
			
			builder.setView(view);
		} else if (mode == ConnectionMode.Deassociate) {
			ViewUtils.hideView(view, R.id.vlanChoiceContainer);
			ViewUtils.hideView(view, R.id.extraControlCompoundContainer);
			ViewUtils.hideView(view, R.id.vlanConfigurationContainer);
			
			// Perform a simple confirmation just if needed
			String title = getString(R.string.dialog_action_confirmation_title);
			String message = getString(R.string.edit_ip_address_editing_confirm_message);
			
			builder.setTitle(title);
			builder.setMessage(message);
		}
		
		// NOTE: the positive button gets its own click handler in onStart() so that
		//		 the input can be validated before closing the dialog
		
		builder.setNegativeButton(R.string.dialog_cancel, null);
		
		if ((mode == ConnectionMode.Associate) || (mode == ConnectionMode.Edit))
			builder.setPositiveButton(R.string.create_networking_vlan_connect, null);
		else if (mode == ConnectionMode.Deassociate)
			builder.setPositiveButton(R.string.create_networking_vlan_disconnect, null);
		
		return builder.create();
	}
	
	@Override
	public void onStart () {
	    super.onStart();
	    
	    // super.onStart() has already shown the dialog, so the positive button exists. Replacing
	    // its listener keeps the dialog open when validation fails.
	    AlertDialog d = (AlertDialog)getDialog();
	    if (d != null) {
	        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
	        if (positiveButton == null)
	        	return;
	        
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	// Validate the parameters when adding a new network card
	                	boolean closeable = true;
	                	
	                	// Address and mask are required in Associate, and in Edit only while the
	                	// box is checked.
	                	boolean validate = ((mode == ConnectionMode.Associate) ||
	                						((mode == ConnectionMode.Edit) && vlanCheckBox.isChecked()));
	                	if (validate) {
							if (ipPattern.matcher(ipEditText.getText()).matches() == false) {
								ipEditText.setError(getString(R.string.networking_invalid_ipaddress_error));
								closeable = false;
							}
							if (ipPattern.matcher(maskEditText.getText()).matches() == false) {
								maskEditText.setError(getString(R.string.networking_invalid_netmask_error));
								closeable = false;
							}
						}
	                	
	                	// Invalid input leaves the dialog open with errors on the fields. The
	                	// watchers clear them on the next accepted edit.
	                	if (closeable == false)
	                		return;
	                	else {
		                	VirtualSwitch virtualSwitch = null;
		                	if ((mode == ConnectionMode.Associate) || (mode == ConnectionMode.Edit)) {
		                		Spinner spinner = (Spinner)getDialog().findViewById(R.id.virtualSwitchSpinner);
		                		NamedItem choice = (NamedItem)spinner.getSelectedItem();
		                		if (choice != null) {
			                		for (VirtualSwitch s : available) {
			                			// The spinner item is mapped back to a switch of the full
			                			// list by resource id.
			                			if (s.getResourceId() == choice.getFirst()) {
			                				virtualSwitch = s;
			                				break;
			                			}
			                		}
		                		}
		                	} else if (mode == ConnectionMode.Deassociate) {
		                		// Deassociate resolves a switch only when exactly one was passed
		                		// in.
		                		if (selected.size() == 1)
		                			virtualSwitch = selected.get(0);
		                	}
		                	
		                	// With no resolved switch (empty spinner, no id match, or not exactly
		                	// one selected) the dialog closes without notifying the listener.
		                	if (virtualSwitch != null) {
		                		// Copy private IP and subnet mask only if needed
		                		String ip;
		                		String mask;
		                		if (validate) {
		                			ip = ipEditText.getText().toString();
		                			mask = maskEditText.getText().toString();
		                		} else {
		                			// Unvalidated cases send empty strings, never leftover field
		                			// text.
		                			ip = "";
		                			mask = "";
		                		}
		                		
		                		// The caller's VirtualSwitch instance is modified in place before
		                		// the listener sees it.
		                		virtualSwitch.setPrivateIp(ip);
		                		virtualSwitch.setSubnetMask(mask);
		                		virtualSwitch.setExtraControlRequested(vlanCheckBox.isChecked());
		                		
		                		if (listener != null)
		                			listener.onNetworkSelected(VirtualSwitchChoiceDialog.this, mode, virtualSwitch);
		                	}
		                	
		                	dismiss();
	                	}
	                }
	            });
	    }
	}
	
	
	
	/**
	 * Listener for events generated by a {@link VirtualSwitchChoiceDialog}.
	 * 
	 * 
	 */
	public static interface NetworkListener {
		
		void onNetworkSelected (DialogFragment dialog, ConnectionMode mode, VirtualSwitch virtualSwitch);
		
	}
	
}
