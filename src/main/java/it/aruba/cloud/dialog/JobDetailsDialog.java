/*
 * Shows a read-only summary of one Operation: its name, progress as a percentage, status label,
 * context and last update time. The dialog has no buttons. The job is kept in the arguments and
 * read again in onCreate, so a restored dialog shows the same job.
 */
package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.model.Operation;

import java.text.DateFormat;

import org.mivaza.microutils.util.TextViewUtils;

public class JobDetailsDialog extends DialogFragment
{
    private Operation job;
    
    /**
     * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
     * job back from the arguments.
     */
    public JobDetailsDialog()
    {
        this(null);
    }
    
    public JobDetailsDialog(Operation job)
    {
        super();
        
        this.job = job;
        
        Bundle args = new Bundle();
        args.putSerializable("job", job);
        setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.job = (Operation) getArguments().getSerializable("job");
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();  
        
        /* genera la vista principale e vi agginge i controlli */
        View view = inflater.inflate( R.layout.dialog_ac_job_details, null);
        
        // A null job leaves the inflated text views unchanged.
        if( job != null ) {
            TextViewUtils.setText( view, job.getOperationName(), R.id.operationNameTextView);
            // The progress value gets a percent sign appended; for example, 40 is shown as "40%".
            TextViewUtils.setText( view, job.getProgress() +"%", R.id.progressTextView);
            // The status is turned into its display label by ErrorMessages.
            TextViewUtils.setText( view, ErrorMessages.getJobStatusName( job.getStatus()), R.id.statusTextView);
            TextViewUtils.setText( view, job.getContext(), R.id.contextTextView);
            // The date is formatted in the default locale's date-time style, so getLastUpdateDate
            // must return a non-null date.
            TextViewUtils.setText( view, DateFormat.getDateTimeInstance().format(job.getLastUpdateDate()), R.id.dateTimeTextView);
        }
        
       // No buttons are set, so the dialog is dismissed the usual way, such as with the back key.
       AlertDialog.Builder builder = new AlertDialog.Builder( this.getActivity());
       builder.setView(view)
           .setTitle( getString( R.string.dialog_job_details))
       ;
    
      return builder.create();
    }
}
