/*
 * Lists two edit actions for a cloud server, the name and the CPU/RAM/HD package, and passes the
 * one tapped to the hosting activity through EditCallbacks. onAttach captures the activity,
 * onCreateView decides on the warning box, onActivityCreated colours each row from the same
 * checks, and onListItemClick runs those checks again before calling onEditActionSelected.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welreza.phonegap.R;

import it.aruba.cloud.api.AppConstants;

import java.util.ArrayList;

import org.mivaza.microutils.util.Logger;

public class ACEditListFragment extends ListFragment {
    private EditCallbacks listener = null;

    /**
     * Renaming has no precondition, so the name row is always enabled and its tap always goes
     * through.
     */
    private boolean canEditName() {
        return true;
    }

    /**
     * True only with a listener attached, no active job types and status ServerStatusOff; the lock
     * flag is not read here.
     */
    private boolean canEditSmartPackage() {
        if (listener == null)
            return false;
        boolean noPendingJobs = listener.getServer().getActiveJobTypes().size() == 0;
        boolean serverOff = listener.getServer().getServerStatus() == AppConstants.ServerStatus.ServerStatusOff;
        return noPendingJobs && serverOff;
    }

    /**
     * Adds the unlocked test to canEditSmartPackage, so it can be true only when
     * canEditSmartPackage is.
     */
    private boolean canEditSmartPackageIdle() {
        if (listener == null)
            return false;
        boolean noPendingJobs = listener.getServer().getActiveJobTypes().size() == 0;
        boolean serverOff = listener.getServer().getServerStatus() == AppConstants.ServerStatus.ServerStatusOff;
        boolean unlocked = !listener.getServer().isLocked();
        serverOff = serverOff && unlocked;
        return noPendingJobs && serverOff;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ac_edit_action_listview, container, false);
        TextView emptyText = (TextView) v.findViewById(android.R.id.empty);
        emptyText.setText(getString(R.string.edit_empty_message));
        // Because the second check implies the first, this equals !canEditSmartPackageIdle(); a
        // server that is off and idle but locked shows the box while its CPU/RAM/HD row stays
        // enabled.
        boolean warningBoxVisible = !canEditSmartPackage() || !canEditSmartPackageIdle();
        v.findViewById(R.id.warningBox).setVisibility(warningBoxVisible ? View.VISIBLE : View.GONE);
        if (warningBoxVisible) {
            TextView warningText = (TextView) v.findViewById(R.id.warningMessageTextView);
            // The condition below holds whenever the box is visible, so the text is always the
            // CPU/RAM/HD warning plus a blank line.
            String warnMessage = "";
            if (!canEditSmartPackageIdle())
                warnMessage += getActivity().getString(R.string.edit_server_cpu_ram_hd_warning) + "\n\n";
            warningText.setText(warnMessage);
        }
        return v;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // An activity without EditCallbacks leaves listener null, which makes the package
            // checks false and taps return at once.
            listener = (EditCallbacks)activity;
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Each row is a String array, so colours are stored as their int values in decimal text.
        String enabledTextColor = Integer.toString(getActivity().getResources().getColor(android.R.color.black));
        String disabledTextColor = Integer.toString(getActivity().getResources().getColor(R.color.ac_info_bubble_disabled_label));

        ArrayList<String[]> items = new ArrayList<>();
        // Slots are title, null, icon resource id as text and text colour; the row order must
        // match cases 0 and 1 in onListItemClick.
        items.add(new String[] { getString(R.string.edit_name_action), null, String.valueOf(R.drawable.server_edit_name), canEditName() ? enabledTextColor : disabledTextColor });
        items.add(new String[] { getString(R.string.edit_cpu_ram_hd_action), null, String.valueOf(R.drawable.server_edit_cpu_ram), canEditSmartPackage() ? enabledTextColor : disabledTextColor });
        EditActionAdapter adapter = new EditActionAdapter(getActivity(), items);
        setListAdapter(adapter);
    }
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        if (listener == null)
            return;

        boolean invalidState = false;

        // The checks run again on tap rather than trusting the row colour; a failed check shows a
        // toast instead of switching screens.
        switch (position) {
            case 0:
                if (canEditName())
                    listener.onEditActionSelected(ACCloudServerEditActivity.ScreenState.EditName);
                else
                    invalidState = true;
                break;
            case 1:
                if (canEditSmartPackage())
                    listener.onEditActionSelected(ACCloudServerEditActivity.ScreenState.EditSmartPackage);
                else
                    invalidState = true;
                break;
            default:
                Logger.error("[ACEditListFragment] Invalid position (" + position + ") has been tapped in the listview");
                break;
        }

        if (invalidState)
            Toast.makeText(getActivity(), getString(R.string.cloud_invalid_state_for_operation), Toast.LENGTH_SHORT).show();
    }
}
