/*
 * Shows three management entries and opens the matching list screen when one is tapped. onCreate
 * builds the rows and gives them to MenuItemAdapter. onListItemClick maps the tapped position back
 * to an activity class, so the order the rows are added in must match the case numbers in the
 * switch.
 */
package it.aruba.cloud.ui.tabbed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ui.MenuItemAdapter;
import it.aruba.cloud.ui.manage.cloudserver.ACCloudServersListActivity;
import it.aruba.cloud.ui.manage.ipaddress.ACIpAddressListActivity;
import it.aruba.cloud.ui.manage.virtualswitch.ACVirtualSwitchListActivity;
import org.mivaza.microutils.util.Logger;

import java.util.ArrayList;

public class ACManageFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View v = inflater.inflate(R.layout.fragment_ac_listview, container, false);
        // The layout must hold a TextView with the id android.R.id.empty, or setText throws
        // NullPointerException; ListFragment shows that view while the adapter has no rows.
        TextView txtEmpty = (TextView) v.findViewById(android.R.id.empty);
        txtEmpty.setText(getString(R.string.manage_empty_message));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast below fails with ClassCastException unless getActivity() returns an ACTabHomeActivity.
        super.onCreate(savedInstanceState);

        ((ACTabHomeActivity) getActivity()).onTabFragmentCreated();

        // Each row is a three-element array of title, subtitle and the drawable resource id as a
        // decimal string; its index in this list is the position onListItemClick receives.
        ArrayList<String[]> listItems = new ArrayList<String[]>();

        // Add cloud server menu item
        listItems.add(new String[] { getString(R.string.manage_cloud_server_item_title),
                                     getString(R.string.manage_cloud_server_item_subtitle),
                                     String.valueOf( R.drawable.server_cloud_server ) });

        // Add virtual switch menu item
        listItems.add(new String[] { getString(R.string.manage_virtual_switch_item_title),
                                     getString(R.string.manage_virtual_switch_item_subtitle),
                                     String.valueOf(R.drawable.server_virtual_switch) });

        // Add ip addresses menu item
        listItems.add(new String[] { getString(R.string.manage_ip_addresses_item_title),
                                     getString(R.string.manage_ip_addresses_item_subtitle),
                                     String.valueOf( R.drawable.server_ip_addresses ) });

        MenuItemAdapter adapter = new MenuItemAdapter(this.getActivity(), listItems);
        setListAdapter( adapter );
    }

    @Override
    public void onListItemClick( ListView list, View view, int position, long id ) {
        Intent listActivityIntent;

        // Position 0 is cloud servers, 1 virtual switches and 2 IP addresses, following the order
        // of the adds in onCreate.
        switch( position ) {
        case 0:
            listActivityIntent = new Intent(this.getActivity(), ACCloudServersListActivity.class);
            break;
        case 1:
            listActivityIntent = new Intent(this.getActivity(), ACVirtualSwitchListActivity.class);
            break;
        case 2:
            listActivityIntent = new Intent(this.getActivity(), ACIpAddressListActivity.class);
            break;
        // Any other position is logged and the method returns, which also keeps the unassigned
        // intent from reaching startActivity.
        default:
            Logger.error("[ACManageFragment] Invalid position (" + position
                + ") has been tapped in the listview");
            return;
        }

        startActivity( listActivityIntent );
    }
}
