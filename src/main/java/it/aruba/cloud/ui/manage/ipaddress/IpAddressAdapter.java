/*
 * Turns a list of NetworkAddress into list rows, with the address as title and, as subtitle,
 * either the attached server name or a no-server text.
 */
package it.aruba.cloud.ui.manage.ipaddress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.NetworkAddress;

import java.util.ArrayList;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.ViewUtils;

public class IpAddressAdapter extends ArrayAdapter<NetworkAddress> {

    private static int itemLayoutId = R.layout.view_ac_listview_item;
    /**
     * Static, so all instances share the inflater taken from the context of the most recently
     * built adapter.
     */
    private static LayoutInflater inflater;

    public IpAddressAdapter(Context context, ArrayList<NetworkAddress> ipAddressList) {
        super(context, itemLayoutId, ipAddressList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a missing row is inflated, with no parent.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutId, null);
        }

        // A name that StringUtils.isEmpty rejects selects the no-server subtitle; otherwise the
        // name fills the subtitle format string.
        NetworkAddress networkAddress = getItem(position);
        ((TextView) convertView.findViewById(R.id.titleTextView)).setText(networkAddress.getValue());
        ((TextView) convertView.findViewById(R.id.subTitleTextView)).setText(StringUtils.isEmpty(networkAddress.getCloudServerName()) ?
                getContext().getString(R.string.ipaddress_listview_subtitle_no_cloud_server) :
                String.format(getContext().getString(R.string.ipaddress_listview_subtitle), networkAddress.getCloudServerName()));
        ViewUtils.setImageResource(convertView, R.drawable.server_ip_addresses, R.id.iconImageView);
        ViewUtils.setViewVisible(convertView, R.id.caretImageView);

        return convertView;
    }
}
