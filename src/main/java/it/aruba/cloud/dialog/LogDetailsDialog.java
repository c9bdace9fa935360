package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.model.OperationLog;

import org.mivaza.microutils.util.TextViewUtils;

import java.text.DateFormat;

/**
 * Dialog showing details of one log entry.
 * 
 * 
 */
public class LogDetailsDialog extends DialogFragment {
	
	private OperationLog entry;
	
	
	
	/**
	 * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads
	 * the entry back from the arguments.
	 */
	public LogDetailsDialog () {
		this(null);
	}
	
	/**
	 * @param entry the log entry to be presented in this dialog; if missing the dialog will provide just the default field names and no data's content values
	 */
	public LogDetailsDialog (OperationLog entry) {
		this.entry = entry;
		
		Bundle args = new Bundle();
		args.putSerializable("entry", entry);
		setArguments(args);
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		entry = (OperationLog)getArguments().getSerializable("entry");
	}
	
	
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		// Inflated without a parent. The AlertDialog supplies the layout parameters through
		// setView.
		View content = factory.inflate(R.layout.dialog_ac_log_details, null);
		
		// With a null entry the layout keeps its default field labels and no values are filled in.
		if (entry != null) {
			TextViewUtils.setText(content, entry.getOperationName(), R.id.operationNameTextView);
			TextViewUtils.setText(content, ErrorMessages.getJobStatusName(entry.getStatus()), R.id.statusTextView);
			TextViewUtils.setText(content, entry.getContext(), R.id.contextTextView);
			TextViewUtils.setText(content, entry.getUsername(), R.id.usernameTextView);
			// Both dates use the device's default locale and time zone. A non-null entry must
			// carry non-null dates, since DateFormat.format does not accept null.
			TextViewUtils.setText(content, DateFormat.getDateTimeInstance().format(entry.getDateFrom()), R.id.dateTimeFromTextView);
			TextViewUtils.setText(content, DateFormat.getDateTimeInstance().format(entry.getDateTo()), R.id.dateTimeToTextView);
		}
	    
		return (new AlertDialog.Builder(getActivity()))
	    			.setView(content)
	    			.setTitle(getString(R.string.dialog_log_details))
	    			.create();
	}
	
}
