/*
 * Fills one list row per virtual switch with its name and a subtitle built from its connected
 * server count. Every row uses the same switch icon and shows a caret.
 */
package it.aruba.cloud.ui.manage.virtualswitch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.VirtualSwitch;

import java.util.ArrayList;

import org.mivaza.microutils.util.ViewUtils;

/**
 * VirtualSwitchAdapter
 * <p/>
 * ArrayAdapter implementation for virtual switches. Used in virtual switch list.
 */
public class VirtualSwitchAdapter extends ArrayAdapter<VirtualSwitch> {
    /**
     * Static, so it is shared by all instances and replaced on each construction with the inflater
     * of the newest context.
     */
    private static LayoutInflater inflater = null;
    private static int layoutResId = R.layout.view_ac_listview_item;

    public VirtualSwitchAdapter(Context context, ArrayList<VirtualSwitch> clusters) {
        super(context, layoutResId, clusters);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View vi;

        if (convertView == null) {
            // A row is inflated only when no recycled view is passed in; otherwise the old row is
            // reused and every field is set again.
            vi = inflater.inflate(layoutResId, null);
        } else {
            vi = convertView;
        }

        VirtualSwitch item = getItem(position);

        TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
        titleTextView.setText(item.getName());

        TextView subTitleTextView = (TextView) vi.findViewById(R.id.subTitleTextView);
        // The subtitle string resource is a format pattern that receives the count. For example, a
        // switch with 3 connected servers passes 3 into that pattern.
        subTitleTextView.setText(String.format(getContext().getString(R.string.virtualswitch_listview_subtitle), item.getServerCount()));

        ViewUtils.setImageResource(vi, R.drawable.server_virtual_switch, R.id.iconImageView);
        // The caret is always made visible, since a recycled row from this layout could have it
        // hidden.
        ViewUtils.setViewVisible(vi, R.id.caretImageView);

        return vi;
    }

}
