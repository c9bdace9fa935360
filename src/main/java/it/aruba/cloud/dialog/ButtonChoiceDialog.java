package it.aruba.cloud.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Three buttons choice editing dialog.
 * 
 * 
 */
public class ButtonChoiceDialog extends DialogFragment {
	
	// The button chosen by the user
	public enum ButtonChoice {PositiveButton, NegativeButton, NeutralButton, NoChoice}
	
	
	private String title;
	private String message;
	private String positiveLabel;
	private String neutralLabel;
	private String negativeLabel;
	
	/**
	 * Stays NoChoice when the dialog is closed by the back key or an outside touch. It is reported
	 * only from onDismiss.
	 */
	private ButtonChoice choice;
	
	private ChoiceListener listener;
	
	
	
	/**
	 * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads
	 * its texts back from the arguments.
	 */
	public ButtonChoiceDialog () {
		this(null, null, null, null, null);
	}
	
	/**
	 * @param title: main dialog's title
	 * @param message: text message to be shown to users
	 * @param positiveLabel: text to be shown as the label of the first, positive button
	 * @param neutralLabel: text to be shown as the label of the neutral button; set to null to have the dialog without a neutral button
	 * @param negativeLabel: text to be shown as the label of the third, negative button
	 */
	public ButtonChoiceDialog (String title,
						  String message,
						 
						  String positiveLabel,
						  String neutralLabel,
						  String negativeLabel) {
		this.title = title;
		this.message = message;
		
	   	this.positiveLabel = positiveLabel;
	   	this.neutralLabel = neutralLabel;
	   	this.negativeLabel = negativeLabel;
	   	
	   	choice = ButtonChoice.NoChoice;
		listener = null;
		
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveLabel", positiveLabel);
		args.putString("neutralLabel", neutralLabel);
		args.putString("negativeLabel", negativeLabel);
		setArguments(args);
	}
	
	
	/**
	 * The activity becomes the listener only if none was set via setListener and it implements
	 * ChoiceListener.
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
			listener = (ChoiceListener)activity;
		}
		catch (ClassCastException e) {
			listener = null;
		}
	}
	
	public void setListener (ChoiceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title = getArguments().getString("title");
		message = getArguments().getString("message");
		positiveLabel = getArguments().getString("positiveLabel");
		neutralLabel = getArguments().getString("neutralLabel");
		negativeLabel = getArguments().getString("negativeLabel");
	}
	
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// NOTE: use a title only if set
						
		if (title != null)
			builder.setTitle(title);
		builder.setMessage(message);
		
		// Button handlers only record the choice. AlertDialog then dismisses itself and onDismiss
		// reports it, so the click always comes before the report. Null negative or neutral labels
		// drop those buttons; the positive one is always added.
		builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                // Mark confirmation
			            	choice = ButtonChoice.PositiveButton;
			            }
			        });
		
		// The negative button will appear only if set
		
		if (negativeLabel != null) {
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Mark cancellation
												choice = ButtonChoice.NegativeButton;
											}
										});
		}
		
		// The neutral button will appear only if set
		
		if (neutralLabel != null) {
			builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Mark the neutral choice
												choice = ButtonChoice.NeutralButton;
											}
										});
		}
		
		// Build the final dialog in its current state
		return builder.create();
	}
	
	/**
	 * Called on every dismissal, so the listener must handle NoChoice as well. A dialog closed
	 * with its activity (e.g. on a rotation) is no longer added and reports nothing: the restored
	 * dialog reports instead.
	 */
	@Override
	public void onDismiss (DialogInterface dialog) {
	    super.onDismiss(dialog);
	    
		if (listener != null && isAdded())
			listener.onChoiceSelected(this, choice);
	}
	
	
	
	/**
	 * Listener for events generated by a {@link ButtonChoiceDialog}.
	 * 
	 * 
	 */
	public static interface ChoiceListener {
		
		void onChoiceSelected (DialogFragment dialog, ButtonChoice choice);
		
	}
	
}
