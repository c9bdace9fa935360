/*
 * Lists IP addresses, marking each green or red for selection, and returns the selection through
 * ResultListener in one of three modes. In Create mode the list shows availableIps; a tap opens an
 * IpAddressDetailDialog whose Add or Remove comes back through onIpAddressAction, and the
 * selection is reported when the dialog is dismissed. In EditAdd and EditRemove a tap toggles the
 * address in selectedIps directly, and Save reports the difference from originalSelectedIps: the
 * additions in EditAdd, the removals in EditRemove. All lists are kept in the arguments, so a
 * restored dialog resumes from them.
 */
package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.dialog.IpAddressDetailDialog.IpAddressAction;
import it.aruba.cloud.dialog.IpAddressDetailDialog.IpAddressActionListener;

import java.util.ArrayList;

import org.mivaza.microutils.util.ViewUtils;

/**
 * Dialog utilizzato per visualizzare e selezionare gli indirizzi IP.
 * 
 *
 */
public class IpAddressListDialog extends DialogFragment implements IpAddressActionListener
{
  /**
   * Create builds a selection from scratch. EditAdd and EditRemove change an existing selection,
   * captured in originalSelectedIps when the dialog is constructed.
   */
  public enum IpListMode { Create, EditAdd, EditRemove }
  
  private IpListMode mode;
  private String title;
  
  private ArrayList<NetworkAddress> availableIps; 
  private ArrayList<NetworkAddress> selectedIps; 
  private ArrayList<NetworkAddress> originalSelectedIps;  //used only in edit mode
  
  /**
   * Created by onCreateDialog. onIpAddressAction and the edit-mode taps refresh it, so it must
   * exist before either runs.
   */
  IpAddressAdapter adapter;
  
  private ResultListener resultListener;
    
  public interface ResultListener
  {
    public void onListChanged(DialogFragment dialog, ArrayList<NetworkAddress> selectedIps, IpListMode mode);
  }
    
  /**
   * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
   * lists back from the arguments.
   */
  public IpAddressListDialog()
  {
    // An empty list, not null, is passed as the selection because the constructor copies it into
    // originalSelectedIps. onCreate then replaces every field from the arguments.
    this(null, null, new ArrayList<NetworkAddress>(), null);
  }
  
  public IpAddressListDialog(IpListMode mode, String title, ArrayList<NetworkAddress> selectedAddresses, ArrayList<NetworkAddress> availableAddresses)
  {
    super();
    
    this.mode = mode;
    this.title = title;
    this.availableIps = availableAddresses;
    this.selectedIps = selectedAddresses;
    
    //used only in edit mode 
    this.originalSelectedIps = new ArrayList<NetworkAddress>();
    // This is a separate copy, so later edits to selectedIps leave it untouched and Save can
    // compute the difference from it.
    this.originalSelectedIps.addAll( this.selectedIps);
    
    this.adapter = null;
    this.resultListener = null;
    
    // The arguments hold the lists themselves, so a restored dialog gets the selection as it was
    // when the activity saved its state.
    Bundle args = new Bundle();
    args.putSerializable("mode", mode);
    args.putString("title", title);
    args.putParcelableArrayList("available", availableAddresses);
    args.putParcelableArrayList("selected", selectedIps);
    args.putParcelableArrayList("original", originalSelectedIps);
    setArguments(args);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.mode = (IpListMode) getArguments().getSerializable("mode");
    this.title = getArguments().getString("title");
    this.availableIps = getArguments().getParcelableArrayList("available");
    this.selectedIps = getArguments().getParcelableArrayList("selected");
    // The snapshot is read back from the arguments, so a restored edit dialog still compares
    // against the selection it started with.
    this.originalSelectedIps = getArguments().getParcelableArrayList("original");
    
    // A detail dialog restored together with this one reports to it again.
    Fragment detail = getActivity().getSupportFragmentManager().findFragmentByTag("ipAddressDetailDialog");
    if (detail instanceof IpAddressDetailDialog)
      ((IpAddressDetailDialog) detail).setListener(this);
  }
  
  @Override
  public void onIpAddressAction(DialogFragment dialog, IpAddressAction action, NetworkAddress ip)
  {
    // Add skips an address that is already selected, so this path never adds a duplicate. Removing
    // an address that is not present changes nothing. Either way the adapter is refreshed so the
    // markers follow the change.
    if(action == IpAddressAction.Add) 
    {
      if(!this.selectedIps.contains(ip))
        this.selectedIps.add(ip);
    } 
    else if(action == IpAddressAction.Remove) 
    {
      this.selectedIps.remove(ip);
    }
    
    adapter.notifyDataSetChanged();
  }
  
  public void setResultListener(ResultListener listener)
  {
    this.resultListener = listener;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    this.adapter = null;
    // EditRemove lists the original selection, so only addresses that were already selected can be
    // unticked. Create and EditAdd list availableIps. In every mode the adapter marks rows against
    // the live selectedIps.
    if(mode == IpListMode.EditRemove)
      this.adapter = new IpAddressAdapter( this.getActivity(), mode, this.selectedIps, this.originalSelectedIps);
    else
      this.adapter = new IpAddressAdapter( this.getActivity(), mode, this.selectedIps, this.availableIps);
    
    AlertDialog.Builder b = new AlertDialog.Builder( this.getActivity());
    b.setTitle(title);
    // No click listener is passed here; item taps are set in onStart on the list view of the
    // dialog, once the dialog has been built.
    b.setAdapter(adapter, null);
    
    // Create has only a Close button and reports through onDismiss. The edit modes get Save and
    // Cancel, and only Save reports.
    if( mode == IpListMode.Create ) 
        b.setPositiveButton( R.string.dialog_close, null); 
      else {
        
      b.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
          {
              
            if (resultListener == null)
                return;
            
            try 
            {
              if(mode == IpListMode.EditAdd)
              {
                // This strips the original entries from selectedIps itself, leaving only the
                // additions. For example, original [A] and selected [A, B] reports [B].
                selectedIps.removeAll(originalSelectedIps);
                resultListener.onListChanged( IpAddressListDialog.this, selectedIps, mode);
              }
              else if(mode == IpListMode.EditRemove)
              {
                // Removals are the original selection minus the current one. For example, original
                // [A, B] and selected [A] reports [B]. A fresh list is used so selectedIps keeps
                // its entries.
                ArrayList<NetworkAddress> removed = new ArrayList<NetworkAddress>();
                removed.addAll(originalSelectedIps);
                removed.removeAll(selectedIps);
                resultListener.onListChanged( IpAddressListDialog.this, removed, mode);
              }
            }
            catch (Exception e)  { }
          }
      });
      b.setNegativeButton( R.string.dialog_cancel, null); 
    }
    
    return b.create();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
      
    AlertDialog d = (AlertDialog)getDialog();
    if (d != null)
    {
      if(mode == IpListMode.Create)
      {
        d.getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> list, View view, int pos, long id)
          {
            // In Create mode the list positions match availableIps, because the adapter was built
            // over that list. The detail dialog offers Remove for an address already selected and
            // Add otherwise. It is tagged so onCreate can find it again after a restore.
            NetworkAddress ip = availableIps.get(pos);
            IpAddressDetailDialog dialog = new IpAddressDetailDialog( getString(R.string.networking_public_ip), selectedIps.contains(ip) ? IpAddressAction.Remove : IpAddressAction.Add, ip);
            dialog.setListener( IpAddressListDialog.this);
            dialog.show( getActivity().getSupportFragmentManager(),  "ipAddressDetailDialog");  
          }
        });
      }
      else
      {
        d.getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() 
          {
              @Override
              public void onItemClick(final AdapterView<?> list, final View view, final int pos, final long id)
              {
                  // The edit modes take the item from the adapter because EditRemove lists
                  // originalSelectedIps, not availableIps. A tap toggles the address's membership
                  // in selectedIps.
                  NetworkAddress resource = (NetworkAddress)list.getItemAtPosition(pos);
                  if(selectedIps.contains(resource))
                    selectedIps.remove(resource);
                  else
                    selectedIps.add(resource);
                  
                  adapter.notifyDataSetChanged();
              }
          });
      }
    }
  }
    
  @Override 
  public void onDismiss(DialogInterface dialog)
  {
      super.onDismiss(dialog);
      
      // In Create mode the selection is reported on every dismissal, including Close and back;
      // there is no cancel path. A dialog closed with its activity (e.g. on a rotation) is no
      // longer added and reports nothing: the restored dialog reports instead.
      if ((resultListener != null) && (mode == IpListMode.Create) && isAdded())
          this.resultListener.onListChanged( this, selectedIps, mode );
  }
  
  public static class IpAddressAdapter extends ArrayAdapter<NetworkAddress> 
  {
      /**
       * This inflater is static, so all adapter instances share it, and each new adapter's
       * constructor replaces it.
       */
      private static LayoutInflater inflater = null;
      
      private static int layoutResId = R.layout.view_ac_listview_item;
      
      private ArrayList<NetworkAddress> selectedIps;
      private IpListMode mode;
      
      public IpAddressAdapter(Context context, IpListMode m, ArrayList<NetworkAddress> selectedIps, ArrayList<NetworkAddress> objects)
      {
          super( context, layoutResId, objects);
          
          IpAddressAdapter.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          
          this.mode = m;
          this.selectedIps = selectedIps;
      }
      
      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent)
      {
          View view = convertView;
          if( view == null)
              view = inflater.inflate( layoutResId, null);
          
          final NetworkAddress ip = this.getItem( position);
          
          ((TextView) view.findViewById( R.id.titleTextView)).setText( ip.getValue());
            
          ViewUtils.hideView( view, R.id.subTitleTextView);
         
          if( mode == IpListMode.Create) 
            ViewUtils.setViewVisible( view, R.id.caretImageView);
          
          // A row is green when its address is in selectedIps and red otherwise. The adapter holds
          // the same list object as the dialog, so calling notifyDataSetChanged after any change
          // recolors the rows.
          ViewUtils.setImageResource( view, selectedIps.contains(ip) ? R.drawable.ac_greencircle : R.drawable.ac_redcircle, R.id.iconImageView);
          
          return view;
      }
  }
}
