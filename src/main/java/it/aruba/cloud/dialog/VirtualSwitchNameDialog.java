package it.aruba.cloud.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.welreza.phonegap.R;

import it.aruba.cloud.api.AppConstants;

import org.mivaza.microutils.util.TextViewUtils;

import java.util.regex.Pattern;

/**
 * Dialog allowing users to set or change virtual switch parameters
 */
public class VirtualSwitchNameDialog extends DialogFragment {
	/**
	 * Available working modes
	 */
	public enum NameDialogMode {Add, Rename}
	
	/**
	 * Used to handle with patterns typed by users
	 */
	private TextWatcher nameWatcher = new TextWatcher () {
				// Longest text seen so far, the predefined name included. It tells "never typed"
				// apart from "typed, then cleared".
				private int maxLength = 0;
				// Set before the first edit from the field's text then (the predefined name in
				// Rename mode): that text if it matches, else "".
				private String lastValid = null;
				@Override
				public void afterTextChanged (Editable s) {
					// Matching text clears the error. Empty text after the field held some is
					// kept, with an "empty name" error. Any other mismatch reverts to lastValid,
					// which only ever holds matching or empty text, so the nested call from
					// replace does not revert again.
					maxLength = Math.max(s.length(), maxLength);
					if (namePattern.matcher(s).matches())
						nameEditText.setError(null);
					else if ((maxLength >= 1) && (s.length() < 1))
						nameEditText.setError(getString(R.string.create_server_name_empty));
					else
						s.replace(0, s.length(), lastValid);
					lastValid = s.toString();
				}
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after) {
					if (lastValid == null) {
						maxLength = s.length();
						lastValid = namePattern.matcher(s).matches() ? s.toString() : "";
					}
				}
				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count) {}
			};
	
	private NameDialogMode mode;
	/**
	 * Predefined name, shown just in the rename mode
	 */
	private String name;
	private Pattern namePattern;
	private EditText nameEditText;
	
	private NameListener listener;
	
	
	/**
	 * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads
	 * the mode and the name back from the arguments.
	 */
	public VirtualSwitchNameDialog () {
		this(null, null);
	}
	
	/**
	 * @param mode: working mode (Add/Rename)
	 * @param name: predefined value of the name user will be able to change
	 */
	public VirtualSwitchNameDialog (NameDialogMode mode, String name) {
		this.mode = mode;
		this.name = name;
		
	    listener = null;
	    
		// The pattern comes from AppConstants and is compiled once per dialog.
		namePattern = Pattern.compile(AppConstants.getVirtualSwitchNamePattern());
		
		Bundle args = new Bundle();
		args.putSerializable("mode", mode);
		args.putString("name", name);
		setArguments(args);
	}
	
	
	/**
	 * Unlike the other dialogs there is no setListener. The listener is always taken from the
	 * activity and stays null if the activity does not implement NameListener.
	 */
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
		try {
			// Try set the dialog listener; we assume that the containing activity
			// will implement the interface
			listener = (NameListener)activity;
		} catch (ClassCastException e) {
			listener = null;
		}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mode = (NameDialogMode)getArguments().getSerializable("mode");
		name = getArguments().getString("name");
	}
	
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		View content = factory.inflate(R.layout.dialog_ac_virtualswitch_name, null);
		
		// Set the working mode sensible messages first
		String title;
		if (mode == NameDialogMode.Add) {
			title = getString(R.string.virtualswitch_command_purchase_dialog_title);
			TextViewUtils.setText(content,
					 getString(R.string.virtualswitch_command_purchase),
					 R.id.virtualSwitchCommandDescriptionTextView);
		} else {
			title = getString(R.string.virtualswitch_command_rename_dialog_title);
			TextViewUtils.setText(content,
					 getString(R.string.virtualswitch_command_rename),
					 R.id.virtualSwitchCommandDescriptionTextView);
			TextViewUtils.setText(content,
					 name == null ? "" : name,
					 R.id.virtualSwitchName);
		}
		
		nameEditText = (EditText)content.findViewById(R.id.virtualSwitchName);
		nameEditText.addTextChangedListener(nameWatcher);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(content)
				.setTitle(title)
				.setNegativeButton(R.string.dialog_cancel, null)
				.setPositiveButton(R.string.dialog_ok_proceed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without a listener, OK just closes the dialog.
						if (listener == null)
							return;
						
						// The field is read again from the dialog. Any failure here is reported as
						// an empty name, so listeners receive "" both for an empty field and for
						// an error.
						try {
							EditText name = (EditText)getDialog().findViewById(R.id.virtualSwitchName);
							listener.onNameConfirmed(VirtualSwitchNameDialog.this, name.getText().toString());
						} catch (Exception e) {
							listener.onNameConfirmed(VirtualSwitchNameDialog.this, "");
						}
					}
				});
		
		return builder.create();
	}
	
	
	
	/**
	 * Listener for events generated by a {@link VirtualSwitchNameDialog}.
	 * 
	 * 
	 */
	public static interface NameListener {
		
		void onNameConfirmed (DialogFragment dialog, String name);
		
	}
	
}
