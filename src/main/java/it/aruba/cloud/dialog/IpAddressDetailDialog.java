/*
 * Shows one IP address's value, subnet mask and gateway, and offers to add or remove it, reporting
 * the choice to the listener set with setListener. Title, action and address are stored in the
 * arguments and read again in onCreate. The listener is not stored, which is why
 * IpAddressListDialog sets itself as listener again when both dialogs are restored. A
 * self-assigned address gets a read-only dialog with only a Close button.
 */
package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.NetworkAddress;

import org.mivaza.microutils.util.TextViewUtils;

/**
 * 
 * Questo dialog mostra il dettaglio di un ip.
 * Usato sia per l'aggiunta di un ip che della semplice visualizzazione
 * dei suoi dettagli.
 * 
 *
 */
public class IpAddressDetailDialog extends DialogFragment
{
  /**
   * The action performed by the positive button. Its label is ipaddress_add for Add and
   * ipaddress_remove for anything else, including null.
   */
  public enum IpAddressAction { Add, Remove }

  public interface IpAddressActionListener
  {
      public void onIpAddressAction(DialogFragment dialog, IpAddressAction action, NetworkAddress ip);
  }
  
  private NetworkAddress ip;
  
  private String title;
  private IpAddressAction action;
  
  private IpAddressActionListener listener;
  
  /**
   * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
   * values back from the arguments.
   */
  public IpAddressDetailDialog()
  {
      this(null, null, null);
  }
  
  public IpAddressDetailDialog(String title, IpAddressAction action, NetworkAddress ip)
  {
      super();
      
      this.title = title;
      this.action = action;
      this.ip = ip;
      this.listener = null;
      
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putSerializable("action", action);
      args.putParcelable("ip", ip);
      setArguments(args);
  }
  
  public void setListener(IpAddressActionListener listener)
  {
      this.listener = listener;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      
      this.title = getArguments().getString("title");
      this.action = (IpAddressAction) getArguments().getSerializable("action");
      this.ip = getArguments().getParcelable("ip");
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
      LayoutInflater inflater = this.getActivity().getLayoutInflater();
      
      /* genera la vista principale del dialog */
      View view = inflater.inflate( R.layout.dialog_ac_ipaddress_details, null);
      
      AlertDialog.Builder dialog = null;
      
      /* agginge i dettagli sull'indirizzo ip */
      if( ip != null) {
          // A null ip leaves the text views as inflated and falls through to the Add/Remove dialog
          // below.
          TextViewUtils.setText( view, ip.getValue(), R.id.publicIpTextView);
          TextViewUtils.setText( view, ip.getSubnetMask(), R.id.subnetMaskTextView);
          TextViewUtils.setText( view, ip.getGateway(), R.id.gatewayTextView);
          
          // Self-assigned addresses return early with a Close-only dialog, so no add or remove can
          // be reported for them.
          if( ip.isSelfAssigned() == true) {
            dialog = new AlertDialog.Builder( this.getActivity())
            .setView( view)
            .setTitle( title)
            .setPositiveButton( R.string.dialog_close, null);
        
          return dialog.create();
          }
      }  

      /* genera e mostra il dialog */
      dialog = new AlertDialog.Builder( this.getActivity())
          .setView( view)
          .setTitle( title)
          .setNegativeButton( R.string.dialog_cancel, null)
          .setPositiveButton( (action == IpAddressAction.Add) ? R.string.ipaddress_add : R.string.ipaddress_remove, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                  
                  // Without a listener the button only dismisses the dialog. Exceptions thrown by
                  // the listener are caught and dropped, so a failing callback does not propagate.
                  if (listener == null)
                      return;
                  
                  try {
                      
                      listener.onIpAddressAction( IpAddressDetailDialog.this, action, ip);
                  }
                  catch (Exception e) { }
              }
          });
      
    return dialog.create();
  }
}
