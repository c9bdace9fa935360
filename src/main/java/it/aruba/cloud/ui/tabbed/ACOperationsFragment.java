/*
 * Shows a two-entry operations list, jobs and logs, and starts the matching list activity when a
 * row is tapped. onCreate fills MenuItemAdapter with the rows and also calls onTabFragmentCreated
 * on the hosting activity, which must be an ACTabHomeActivity or the cast fails.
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
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;
import it.aruba.cloud.ui.operation.logs.ACLogsListActivity;
import org.mivaza.microutils.util.Logger;

import java.util.ArrayList;

public class ACOperationsFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a TextView with the id android.R.id.empty, since its text is set
        // here without a null check.
        View v = inflater.inflate(R.layout.fragment_ac_listview, container, false);
        TextView txtEmpty = (TextView) v.findViewById(android.R.id.empty);
        txtEmpty.setText(getString(R.string.operations_empty_message));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ACTabHomeActivity) getActivity()).onTabFragmentCreated();

        // Each row has a null subtitle in the second slot and the drawable id as a string in the
        // third; the row order fixes the positions 0 and 1 used in onListItemClick.
        ArrayList<String[]> listItems = new ArrayList<String[]>();

        // Add job entry operation
        listItems.add(new String[] { getString(R.string.operations_job_entry),
                                     null,
                                     String.valueOf( R.drawable.server_operations ) });

        // Add log entry operation
        listItems.add(new String[] { getString(R.string.operations_log_entry),
                                     null,
                                     String.valueOf( R.drawable.server_jobs ) });

        // Create and set the adapter for the current list view
        MenuItemAdapter adapter = new MenuItemAdapter(this.getActivity(), listItems);
        setListAdapter( adapter );
    }

    @Override
    public void onListItemClick( ListView list, View view, int position, long id ) {
        Intent listActivityIntent;

        switch( position ) {
        case 0:
            listActivityIntent = new Intent(this.getActivity(), ACJobsListActivity.class);
            break;
        case 1:
            listActivityIntent = new Intent(this.getActivity(), ACLogsListActivity.class);
            break;
        // Only positions 0 and 1 exist; anything else is logged and nothing is started.
        default:
            Logger.error("[ACOperationsFragment] Invalid position (" + position
                + ") has been tapped in the listview");
            return;
        }

        startActivity( listActivityIntent );
    }
}
