/*
 * ArrayAdapter for server rows, each showing the name, a core, RAM and disk line, and an icon
 * chosen by hypervisor type and status. getCount and getView read the servers field, which
 * setServers replaces, while the superclass keeps the list given to the constructor. Icons that
 * are animation drawables are restarted shortly after binding.
 */
package it.aruba.cloud.ui.manage.cloudserver;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Server;

import java.util.ArrayList;

public class ServersAdapter extends ArrayAdapter<Server> {

    /**
     * Static and reset by every constructor call, so all instances share the inflater of the last
     * context.
     */
    private static LayoutInflater inflater;

    /**
     * Used both for the superclass constructor and for inflating rows in getView.
     */
    private static int layoutRes = R.layout.view_ac_listview_menu_item;

    private ArrayList<Server> servers;

    public ServersAdapter(Context context, ArrayList<Server> servers) {
        super(context, layoutRes, servers);
        this.servers = servers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setServers(ArrayList<Server> servers) {
        this.servers = servers;
    }

    /**
     * The rows come from the list last given, not from the constructor's.
     */
    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // A recycled view is reused as is; only a missing one is inflated, with no parent.
            view = inflater.inflate(layoutRes, null);
        }

        Server server = servers.get(position);

        ((TextView) view.findViewById(R.id.titleTextView)).setText(server.getName() == null ? "" : server.getName());
        ((TextView) view.findViewById(R.id.subTitleTextView)).setText(String.format(getContext().getString(R.string.cores), server.getCpuCount()) + ", "
                + String.format(getContext().getString(R.string.gbs), server.getRamCount()) + ", " + String.format(getContext().getString(R.string.gbs), server.getHdCount()));

        // Stays null when the status matches no case, and the image is then cleared.
        Drawable icon = null;

        // VMWareSmart servers use the smart icon set; every other hypervisor type uses the pro
        // set.
        if (server.getHypervisorType() == AppConstants.HypervisorType.VMWareSmart.getValue()) {
            switch (server.getStatus()) {
                case ServerStatusOn:
                    icon = getContext().getResources().getDrawable(R.drawable.server_smart_on);
                    break;
                case ServerStatusOff:
                    icon = getContext().getResources().getDrawable(R.drawable.server_smart_off);
                    break;
                case ServerStatusArchived:
                    icon = getContext().getResources().getDrawable(R.drawable.server_smart_archived);
                    break;
                case ServerStatusBusy:
                    icon = getContext().getResources().getDrawable(R.drawable.server_smart_busy);
                    break;
            }
        } else {
            switch (server.getStatus()) {
                case ServerStatusOn:
                    icon = getContext().getResources().getDrawable(R.drawable.server_pro_on);
                    break;
                case ServerStatusOff:
                    icon = getContext().getResources().getDrawable(R.drawable.server_pro_off);
                    break;
                case ServerStatusArchived:
                    icon = getContext().getResources().getDrawable(R.drawable.server_pro_archived);
                    break;
                case ServerStatusBusy:
                    icon = getContext().getResources().getDrawable(R.drawable.server_pro_busy);
                    break;
            }
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.iconImageView);
        iconView.setImageDrawable(icon);
        if (icon != null) {
            // Only animation drawables need restarting; static icons are left as set.
            if (icon instanceof AnimationDrawable) {
                final AnimationDrawable animations = (AnimationDrawable) icon;
                // restart the animation once the view is laid out
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping first matters because AnimationDrawable.start does nothing
                        // while the animation is already running; the restart waits 250 ms.
                        animations.stop();
                        animations.start();
                    }
                }, 250);
            }
        }

        return view;
    }

}
