package it.aruba.cloud.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;

import com.welreza.phonegap.R;

import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog allowing users to change filter properties of one log list
 * 
 * 
 */
public class LogFilterDialog extends DialogFragment {
	/**
	 * Replaced in onCreateDialog by a copy with the "all" entry at index 0, so spinner positions
	 * equal list indices.
	 */
	private ArrayList<String> operationNames;
	private String filterOperation;
	private Date filterDate;
	
	private FilterListener listener;
	
	
	
	/**
	 * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads
	 * the names and the filter back from the arguments.
	 */
	public LogFilterDialog () {
		this(null, null, null);
	}
	
	/**
	 * @param operationNames the available operation names to be selected by the user; must be not null
	 * @param filterOperation the currently selected operation name parameter to be updated by the user
	 * @param filterDate the currently selected date parameter to be updated by the user
	 */
	public LogFilterDialog (ArrayList<String> operationNames, String filterOperation, Date filterDate) {
		this.filterOperation = filterOperation;
		this.operationNames = operationNames;
		this.filterDate = filterDate;
		
		listener = null;
		
		Bundle args = new Bundle();
		args.putStringArrayList("operationNames", operationNames);
		args.putString("filterOperation", filterOperation);
		args.putSerializable("filterDate", filterDate);
		setArguments(args);
	}
	
	/**
	 * The activity becomes the listener only if none was set through setListener beforehand and it
	 * implements FilterListener. Otherwise the OK button reports nothing.
	 */
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
		// Skip this if the listener has been previously set
		if (listener != null)
			return;
		
		try {
			// Try set the dialog listener assuming that the containing
			// activity will implement the interface
			listener = (FilterListener)activity;
		}
		catch (ClassCastException e) {
			listener = null;
		}
	}
	
	public void setListener (FilterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		operationNames = getArguments().getStringArrayList("operationNames");
		filterOperation = getArguments().getString("filterOperation");
		filterDate = (Date)getArguments().getSerializable("filterDate");
	}
	
	
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		View content = factory.inflate(R.layout.dialog_ac_log_filering, null);
		
		// Construct the content list for the spinner and add the "all options" string on top
		ArrayList<String> all = new ArrayList<String>();
		all.add (getString(R.string.logs_filter_by_all));
		all.addAll(operationNames);
	    // From here on, index 0 is the "all" label and index n holds the caller's name at n - 1.
	    operationNames = all;
	    
	    ViewUtils.setSpinnerItemByValue(content,
	    								operationNames.toArray(new String[0]),
	    								R.id.operationNameSpinner,
	    								new AdapterView.OnItemSelectedListener () {
											@Override
											public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
												// Picking "all" is reported as an empty string,
												// never as the label text.
												filterOperation = (position == 0) ? "" : operationNames.get(position);
											}
											@Override
											public void onNothingSelected (AdapterView<?> parent) {}
										},
										filterOperation);
		Calendar filter = Calendar.getInstance();
		// filterDate must not be null, since Calendar.setTime reads from it.
		filter.setTime(filterDate);
		
		DatePicker picker = (DatePicker)content.findViewById(R.id.datePicker);
		// Calendar months are zero-based like DatePicker's, so no offset is applied.
		picker.init(filter.get(Calendar.YEAR),
					filter.get(Calendar.MONTH),
					filter.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener () {
						@Override
						public void onDateChanged (DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Only the date fields are replaced, so filterDate keeps the clock
							// time at which the date was picked.
							Calendar date = Calendar.getInstance();
							date.set(year, monthOfYear, dayOfMonth);
							filterDate = date.getTime();
						}
					});
	    
		AlertDialog.Builder builder = (new AlertDialog.Builder(getActivity()))
				.setView(content)
				.setTitle(getString(R.string.dialog_filter))
				.setNegativeButton(R.string.dialog_cancel, null)
				.setPositiveButton(R.string.dialog_ok_proceed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener == null)
							return;
						
						// Listener exceptions are swallowed so the dialog still closes normally.
						try {listener.onFilterApplied(LogFilterDialog.this, filterOperation, filterDate);}
						catch (Exception e) {}
					}
				});

		return builder.create();
	}
	
	
	
	/**
	 * Listener for events generated by a {@link LogFilterDialog}.
	 * 
	 * 
	 */
	public static interface FilterListener {
		
		void onFilterApplied (DialogFragment dialog, String operationName, Date dateFrom);
		
	}
	
}
