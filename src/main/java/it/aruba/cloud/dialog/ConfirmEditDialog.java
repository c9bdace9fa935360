/*
 * Asks the user to confirm an IP address edit. On OK it passes an AssociationRequest, built from
 * the association type and ethernet interface, to the listener set with setListener. The
 * constructor fills the request and also stores the type and interface in the arguments. On a
 * restore, the default constructor builds a new request and onCreate copies the saved values into
 * it. setOnVirtualMachine is set to false and not changed here.
 */
package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.ServerDetails.EthernetInterface;
import it.aruba.cloud.tasks.IpAddressAssociationTask.AssociationRequest;
import it.aruba.cloud.tasks.IpAddressAssociationTask.AssociationRequest.AssociationType;

/**
 * Dialog utilizzato per richiedere la conferma di editing di un Ip
 * 
 *
 */
public class ConfirmEditDialog extends DialogFragment
{
  public interface EditConfirmListener
  {
    public void onEditConfirmed(DialogFragment dialog, AssociationRequest request);
  }
  
  private boolean isNew;
  private CompoundButton toggle;
  
  private EditConfirmListener listener;
    
  private AssociationRequest result;
  
  /**
   * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
   * request's values back from the arguments.
   */
  public ConfirmEditDialog()
  {
    this(null, null, false);
  }
  
  public ConfirmEditDialog(AssociationType type, EthernetInterface ethernet, boolean isNew)
  {
    super();
    
    this.isNew = isNew;
    this.toggle = null;
    this.listener = null;
    
    this.result = new AssociationRequest();
      
    this.result.resource = ethernet;
    this.result.type = type;
    result.setOnVirtualMachine = false;
   
    Bundle args = new Bundle();
    args.putSerializable("type", type);
    args.putParcelable("ethernet", ethernet);
    args.putBoolean("isNew", isNew);
    setArguments(args);
  }
  
  /**
   * The listener is kept only in a field, not in the arguments, so a dialog recreated by the
   * fragment manager has none until setListener is called again.
   */
  public void setListener( EditConfirmListener listener )
  {
    this.listener = listener;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.isNew = getArguments().getBoolean("isNew");
    this.result.type = (AssociationType) getArguments().getSerializable("type");
    this.result.resource = getArguments().getParcelable("ethernet");
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = getString( R.string.dialog_action_confirmation_title);
    String message = getString( R.string.edit_ip_address_editing_confirm_message);
   
    return new AlertDialog.Builder( this.getActivity()).setTitle( title).setMessage( message).setNegativeButton( R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_ok_proceed, new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            
          // Without a listener, OK just closes the dialog. The same request object is passed on
          // every confirmation.
          if( ConfirmEditDialog.this.listener != null) 
            ConfirmEditDialog.this.listener.onEditConfirmed(ConfirmEditDialog.this, result);
        }
    }).create();
  }
}
