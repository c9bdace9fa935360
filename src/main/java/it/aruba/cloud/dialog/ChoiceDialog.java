/*
 * Shows a titled list of strings and reports a tap to the hosting activity, if that activity
 * implements ChoiceListener. The constructor puts the title and items into the arguments bundle,
 * and onCreate reads them back, so a restored dialog shows the same list. onAttach picks up the
 * listener each time the dialog is attached, and onCreateDialog builds the list from items.
 */
package it.aruba.cloud.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

public class ChoiceDialog extends DialogFragment
{
  /**
   * Callback that receives the tapped position and the string at that position in items.
   */
  public interface ChoiceListener
  {
      public void onItemSelected(DialogFragment dialog, int selectedIndex, String selectedItem);
  }

  private String title;
  private ArrayList<String> items;
  
  /** optional choice listener */
  private ChoiceListener listener;
      
  /**
   * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
   * title and items back from the arguments.
   */
  public ChoiceDialog()
  {
      this(null, null);
  }
  
  public ChoiceDialog(String title, ArrayList<String> items)
  {
      super();
      
      this.title = title;
      this.items = items;
      this.listener = null;
      
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putStringArrayList("items", items);
      setArguments(args);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      
      this.title = getArguments().getString("title");
      this.items = getArguments().getStringArrayList("items");
  }
  
  @Override
  public void onAttach(Activity activity)
  {
      super.onAttach(activity);
      
      try {
          // If the activity does not implement the interface, the listener stays null and taps do
          // nothing.
          this.listener = (ChoiceListener) activity;
      }
      catch (ClassCastException e) {
          this.listener = null;
      }
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // items must be non-null here. The position passed to onClick indexes the same list, so
    // tapping the third row yields items.get(2).
    return new AlertDialog.Builder(getActivity()).setTitle(title).setItems( items.toArray(new String[0]), new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            if (listener != null)
                listener.onItemSelected(ChoiceDialog.this, which, items.get(which));
        }
    }).create();
  }
}
