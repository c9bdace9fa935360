/*
 * Asks the user to confirm a ServerOperation. On OK it hands the operation to the hosting
 * activity, if that activity implements ActionConfirmListener. The operation is kept in the
 * arguments and read again in onCreate. onAttach resolves the listener, and onCreateDialog picks
 * the title and message from the operation's command. Cancel closes the dialog without any
 * callback.
 */
package it.aruba.cloud.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.ServerOperation;

public class ConfirmActionDialog extends DialogFragment
{
    /**
     * Callback that receives the confirmed operation together with the dialog that asked for it.
     */
    public interface ActionConfirmListener
    {
        public void onActionConfirmed(DialogFragment dialog, ServerOperation action);
    }
    
    private ServerOperation action;
    
    /** optional action confirm listener */
    private ActionConfirmListener listener;
        
    /**
     * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
     * action back from the arguments.
     */
    public ConfirmActionDialog()
    {
        this(null);
    }
    
    public ConfirmActionDialog(ServerOperation action)
    {
        super();
        
        // The same action object is handed back unchanged when the user confirms (a restored
        // dialog hands back its saved copy).
        this.action = action;
        this.listener = null;
        
        Bundle args = new Bundle();
        args.putSerializable("action", action);
        setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.action = (ServerOperation) getArguments().getSerializable("action");
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        try {
            // If the activity does not implement the interface, the listener stays null and OK
            // only closes the dialog.
            this.listener = (ActionConfirmListener) activity;
        }
        catch (ClassCastException e) {
            this.listener = null;
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = "";
        String message = "";
        
        // action and its command must both be non-null here, because a switch on a null enum
        // throws. Every listed command gets the same confirmation title; only the message changes.
        switch (this.action.getCommand())
        {
            // All four power commands share one generic proceed message.
            case ServerTurnOn:
            case ServerShutdown:
            case ServerForceShutdown:
            case ServerReset:
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.dialog_action_proceed_with);
                break;
            }
            
            case ServerSnapshotCreate:
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.cloud_snapshot_creation_message);
                break;
            }
            
            case ServerSnapshotRestore:
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.cloud_snapshot_restore_message);
                break;
            }
            
            case ServerSnapshotDelete:
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.cloud_snapshot_delete_message);
                break;
            }
            
            case ServerExportVirtualDisk:
            {
                title =  getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.cloud_hd_export_message);
                // The resource name is put into the message's format placeholder, so the prompt
                // names the resource being exported.
                message = String.format( message, this.action.getResourceName());
                break;
            }
            case VirtualSwitchRemove :
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.virtualswitch_command_remove);
                break;
            }
            case IpAddressPurchase :
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.ipaddress_command_purchase);
                break;
            }
            case IpAddressRemove :
            {
                title = getString(R.string.dialog_action_confirmation_title);
                message = getString(R.string.ipaddress_command_remove);
                break;
            }            
            // Any other command leaves the title and message empty, but the dialog is still shown
            // with its Cancel and OK buttons.
            default:
            {
                break;
            }
        }
        
        // The negative button has no listener, so Cancel dismisses the dialog without reporting
        // anything.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setNegativeButton(R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_ok_proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener == null)
                    return;
                
                try {
                    listener.onActionConfirmed(ConfirmActionDialog.this, action);
                }
                catch (Exception e) {
                    /*
                     * se l'activity chiamante è stata chiusa e distrutta mentre
                     * il dialog è ancora visibile, la conferma dell'utente
                     * può generare eccezioni. E' sufficiente intercettarle
                     * e tralasciare il problema.
                     */
                }
            }
        }) .create();
    }
}
