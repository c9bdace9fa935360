/*
 * Shows a two-row list for choosing how a server is created and passes the choice to the host
 * activity. onAttach keeps the activity as CreateCallbacks when it implements that interface.
 * onCreate builds the rows and the adapter. A tap on row 0 or row 1 asks the host to show the
 * intro step, with the smart flag set to true or false.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ui.manage.cloudserver.manage.edit.EditActionAdapter;

import java.util.ArrayList;

import org.mivaza.microutils.util.Logger;

public class CreateOptionsFragment extends ListFragment {

    /**
     * Null when the host activity does not implement CreateCallbacks; taps on the list are then
     * ignored.
     */
    private CreateCallbacks callbacks = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_ac_listview, container, false);

        // ListFragment shows the view with android.R.id.empty while the adapter has no rows, so
        // its text is set here.
        TextView empty = (TextView) root.findViewById(android.R.id.empty);
        empty.setText( getString(R.string.edit_empty_message) );

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (CreateCallbacks)activity;
        }
        catch( ClassCastException ex ) {
            // A host without the interface does not make attach fail; it only disables the click
            // handling.
            callbacks = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The color int is passed as a decimal string because every row is a String array. Each
        // row holds a label, a null second entry, a drawable resource id and this color.
        String black = Integer.toString( getActivity().getResources().getColor(android.R.color.black));

        ArrayList<String[]> list = new ArrayList<String[]>();
        list.add( new String[] {getString(R.string.smart_server), null, String.valueOf(R.drawable.ac_smart_creation_label), black} );
        list.add( new String[] {getString(R.string.pro_server), null, String.valueOf(R.drawable.ac_pro_creation_label), black} );

        EditActionAdapter adapter = new EditActionAdapter(getActivity(), list);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if ( callbacks==null ) {
            return;
        }

        // Positions follow the order in which rows are added in onCreate(Bundle). Only two rows exist, so
        // any other position is logged and ignored.
        switch ( position ) {
            case 0:
                callbacks.showStep(ACCloudServerCreateActivity.ViewState.IntroView, true);
                break;
            case 1:
                callbacks.showStep(ACCloudServerCreateActivity.ViewState.IntroView, false);
                break;
            default:
                Logger.error("[ACCreateListFragment] Invalid position (" + position + ") has been tapped in the listview");
                break;
        }
    }
}
