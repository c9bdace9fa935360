package it.aruba.cloud.ui.tabbed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.w;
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

/**
 * Lists two operation entries, jobs and logs, each opening its own list activity.
 */
public class ACOperationsFragment extends w {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a TextView with id android.R.id.empty, otherwise the cast or
        // setText below throws.
        View v = inflater.inflate(R.layout.fragment_ac_listview, container, false);
        TextView txtEmpty = (TextView) v.findViewById(android.R.id.empty);
        txtEmpty.setText(a(R.string.operations_empty_message));
        return v;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        ((ACTabHomeActivity) n()).onTabFragmentCreated();

        // Rows are a title, a subtitle (null for both here) and the drawable id as text. Order
        // must match the switch below: 0 jobs, 1 logs.
        ArrayList<String[]> listItems = new ArrayList<String[]>();

        // Add job entry operation
        listItems.add(new String[] { a(R.string.operations_job_entry),
                                     null,
                                     String.valueOf( R.drawable.server_operations ) });

        // Add log entry operation
        listItems.add(new String[] { a(R.string.operations_log_entry),
                                     null,
                                     String.valueOf( R.drawable.server_jobs ) });

        // Create and set the adapter for the current list view
        MenuItemAdapter adapter = new MenuItemAdapter(this.n(), listItems);
        a( adapter );
    }

    @Override
    public void a( ListView list, View view, int position, long id ) {
        Intent listActivityIntent;

        // Any other position is logged and ignored.
        switch( position ) {
        case 0:
            listActivityIntent = new Intent(this.n(), ACJobsListActivity.class);
            break;
        case 1:
            listActivityIntent = new Intent(this.n(), ACLogsListActivity.class);
            break;
        default:
            Logger.error("[ACOperationsFragment] Invalid position (" + position
                + ") has been tapped in the listview");
            return;
        }

        a( listActivityIntent );
    }
}
