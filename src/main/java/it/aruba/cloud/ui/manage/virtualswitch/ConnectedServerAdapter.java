/*
 * Fills one list row per server connected to a virtual switch, showing its name and a status label
 * colored by status. Both the label and the color come from ErrorMessages based on the server's
 * status.
 */
package it.aruba.cloud.ui.manage.virtualswitch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.model.Server;

import java.util.ArrayList;

import org.mivaza.microutils.util.TextViewUtils;

/**
 * ConnectedServerAdapter
 * <p/>
 * ArrayAdapter implementation for a list of connected instances associated to a virtual switch.
 */
public class ConnectedServerAdapter extends ArrayAdapter<Server> {
    /**
     * Static, so it is shared by all instances and replaced by the inflater of whichever context
     * built the latest adapter.
     */
    private static LayoutInflater inflater = null;
    private static int layoutResId = R.layout.view_ac_virtualswitch_connected_server_item;

    public ConnectedServerAdapter(Context context, ArrayList<Server> servers) {
        super(context, layoutResId, servers);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        if (convertView == null) {
            // A new row is inflated only when the list has no recycled view to reuse.
            view = inflater.inflate(layoutResId, null);
        } else {
            view = convertView;
        }

        Server item = getItem(position);

        TextViewUtils.setText(view, item.getName(), R.id.virtualSwitchServerNameTextView);
        // The status is read twice, once for the label text and once for its color, so both always
        // match.
        TextViewUtils.setText(view, ErrorMessages.getStatusLabel(item.getStatus()), R.id.virtualSwitchServerStateTextView);
        TextViewUtils.setTextColor(view, ErrorMessages.getStatusColor(getContext(), item.getStatus()), R.id.virtualSwitchServerStateTextView);

        return view;
    }
}
