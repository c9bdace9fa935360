package it.aruba.cloud.ui.manage.cloudserver.manage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.CloudPackage;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.tasks.PackagesAsyncTask;
import it.aruba.cloud.ui.manage.DataCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mivaza.microutils.util.Logger;
import org.mivaza.microutils.util.TextViewUtils;

/**
 * Cloud Server selection of resources: it can be used to select the template while creating a new cloud server (w/ SmartPackage),
 * or to edit resources of an existing server.
 */
public class ResourcesFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, PackagesAsyncTask.Listener, MessageDialog.DismissListener {

    /**
     * Fixed at construction. It decides which sections onCreateView shows and which controls the
     * later methods touch.
     */
    private Mode mode;
    private ServerHost host = null;
    /**
     * Key into the shared dataCache and the argument passed to PackagesAsyncTask. The one-argument
     * constructor sets it to 4.
     */
    private int hypervisorId;
    /**
     * This is a value from the template's order values, not a seekbar position. refreshView and
     * onProgressChanged look up its index in that list.
     */
    private int selectedInterval;

    private SeekbarWithIntervals smartPackageSeekBar;

    // (Only in Create mode): networking
    private Button eth1Button;
    private Button eth2Button;
    private Button eth3Button;

    /**
     * Static, so every instance of this fragment shares the same cache and it outlives any single
     * fragment. Entries are keyed by hypervisorId.
     */
    private static DataCache dataCache;
    private static int maxSeekValue = 10;
    private PackagesAsyncTask smartPackagesTask;

    public enum Mode {
        CreateMode,
        EditMode,
    }

    /**
     * Defaults are the VMWareSmart hypervisor (4) and interval 1.
     */
    public ResourcesFragment(Mode mode) {
        this(mode, AppConstants.HypervisorType.VMWareSmart.getValue(), 1);
    }

    public ResourcesFragment(Mode mode, int hypervisorId, int selectedInterval) {
        this.mode = mode;
        this.hypervisorId = hypervisorId;
        this.selectedInterval = selectedInterval;
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        args.putInt("packageId", hypervisorId);
        args.putInt("selectedInterval", selectedInterval);
        setArguments(args);
    }

    /**
     * For the framework, which recreates the fragment with its arguments.
     */
    public ResourcesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = (Mode) getArguments().getSerializable("mode");
            hypervisorId = getArguments().getInt("packageId");
            selectedInterval = getArguments().getInt("selectedInterval");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ac_manage_smart_resources, container, false);

        // enable / disable relevant sections
        rootView.findViewById(R.id.smartPackageBox).setVisibility(View.GONE);
        rootView.findViewById(R.id.networkingBox).setVisibility(View.GONE);

        // Both modes enter this branch, so smartPackageSeekBar is never null in either mode.
        // disableControls depends on that.
        if (mode == Mode.CreateMode || mode == Mode.EditMode) {
            // disable seek bar until data is loaded
            smartPackageSeekBar = (SeekbarWithIntervals) rootView.findViewById(R.id.smartPackageSeekBar);
            smartPackageSeekBar.setOnSeekBarChangeListener(this);
            smartPackageSeekBar.setEnabled(false);

            rootView.findViewById(R.id.smartPackageBox).setVisibility(View.VISIBLE);
        }
        // The eth buttons are assigned only in CreateMode. disableControls touches them only in
        // that mode, so it never reaches them while they are null.
        if (mode == Mode.CreateMode) {
            // show networking controls

            eth1Button = (Button)rootView.findViewById(R.id.connectivityEth1Button);
            eth2Button = (Button)rootView.findViewById(R.id.connectivityEth2Button);
            eth3Button = (Button)rootView.findViewById(R.id.connectivityEth3Button);

            eth1Button.setVisibility(View.GONE);

            eth1Button.setEnabled(false);
            eth2Button.setEnabled(false);
            eth3Button.setEnabled(false);

            rootView.findViewById(R.id.connectivityEth1Separator).setVisibility(View.GONE);
            rootView.findViewById(R.id.networkingBox).setVisibility(View.VISIBLE);

            // disable buttons for now
            rootView.findViewById(R.id.connectivityEth2Container).setVisibility(View.GONE);
            rootView.findViewById(R.id.connectivityEth3Container).setVisibility(View.GONE);
        }

        if (mode != Mode.CreateMode) {
            rootView.findViewById(R.id.restartServerBox).setVisibility(View.VISIBLE);
            ((CompoundButton)rootView.findViewById(R.id.restartServerCompoundButton)).setOnCheckedChangeListener(this);
        }

        // Only the first fragment to inflate creates the cache. Later instances reuse the packages
        // it already holds.
        if (dataCache == null) {
            dataCache = new DataCache(); // NOTE: this is a shared data cache across server packages!
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ServerHost leaves host null. refreshView treats a null
        // host as a reason to disable every control.
        try {
            host = (ServerHost) activity;
        } catch (ClassCastException e) {
            host = null;
        }
    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {
    }

    /* PackagesAsyncTask.Listener - async handling of SmartPackages loading */


    @Override
    public void onPackagesLoaded(ArrayList<CloudPackage> packages) {
        // The reference is cleared first, so the next loadSmartPackages does not cancel a task
        // that has already finished.
        smartPackagesTask = null;
        dataCache.put(hypervisorId, packages);

        refreshView();
    }

    /**
     * Loads from the back-end the SmartPackages of the current Cloud Package.
     */
    public void loadSmartPackages() {
        // Only the newest request is kept. A pending one is cancelled before another is started.
        if (smartPackagesTask != null) {
            smartPackagesTask.cancelAndDetach();
        }

        smartPackagesTask = new PackagesAsyncTask();
        smartPackagesTask.setListener(this);
        smartPackagesTask.execute(new Integer[]{hypervisorId});
    }

    public void refreshView() {
        // Without a host or a template there is nothing to map seekbar positions to. All controls
        // and the host's Next are disabled.
        if (host == null || host.getTemplate() == null) {
            // disable controls
            disableControls();
            Logger.error("[ACCloudServerDetailsAsyncTask] EasyCloudPackageID: pagina disabilitata:" + host);
        } else {
            if ((mode == Mode.CreateMode || mode == Mode.EditMode) && dataCache.contains(hypervisorId)) {
                // The order values define the seekbar: position i shows the name for
                // valueIndices.get(i). For example, values [1,3,5] give three stops, and
                // selectedInterval 3 puts the thumb at position 1.
                final ArrayList<Integer> valueIndices = host.getTemplate().getOrderValues();
                List<String> intervalSet = new ArrayList<>(valueIndices.size());
                for (Integer index: valueIndices) {
                    intervalSet.add(dataCache.getName(hypervisorId, index, Locale.getDefault().getLanguage()));
                }

                // add intervals to seekbar
                smartPackageSeekBar.setIntervals(intervalSet);

                // if something is selected update controls
                int selectedIndex = valueIndices.indexOf(selectedInterval);
                // If selectedInterval is not among the order values, the current progress is left
                // unchanged.
                if (selectedIndex > -1) {
                    smartPackageSeekBar.setProgress(selectedIndex);
                }

                smartPackageSeekBar.setEnabled(true);
            }
            if (mode == Mode.CreateMode) {
                showNetworkingInfo();
            }

            // Next is enabled here even when the cache has no entry for hypervisorId yet.
            host.enableNext();
            // local enable/disable button only in Edit mode... in Create mode we enable the host
            if (mode != Mode.CreateMode) {
                getView().findViewById(R.id.restartServerCompoundButton).setEnabled(true);
            }
        }
    }

    public void showNetworkingInfo() {
        if (host == null) {
            disableControls();
            return;
        }

        // Only the first ethernet interface is read. The create activity gives that interface one
        // placeholder address, so a fresh server shows the single auto-IP text.
        final int ipCount = host.getServer().getEthernetConfiguration().get(0).getAddresses().size();
        if (ipCount == 1) {
            TextViewUtils.setText(getActivity(), getString(R.string.create_networking_auto_ip), R.id.connectivityEth1StateTextView);
        } else {
            TextViewUtils.setText(getActivity(), String.format(getString(R.string.create_networking_auto_ip_with_param), ipCount), R.id.connectivityEth1StateTextView);
        }
    }

    public void disableControls() {
        if (mode == Mode.CreateMode || mode == Mode.EditMode) {
            smartPackageSeekBar.setEnabled(false);
        }
        if (mode == Mode.CreateMode) {
            eth1Button.setEnabled(false);
            eth2Button.setEnabled(false);
            eth3Button.setEnabled(false);

        }
        if (mode != Mode.CreateMode) {
            getView().findViewById(R.id.restartServerCompoundButton).setEnabled(false);
        }

        // disable in the host as well
        if (host != null) {
            host.disableNext();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached packages are used when present. Otherwise they are fetched, and refreshView runs
        // from onPackagesLoaded.
        if (!dataCache.contains(hypervisorId)) {
            loadSmartPackages();
        } else {
            refreshView();
        }
    }



    @Override
    public void onPackagesError(int errorCode) {
        // manage error depending on its type
        smartPackagesTask = null;
        // Only the error code equal to AppConstants.getSessionExpiredCode() logs the user out. Any other
        // error only clears the task reference.
        if (errorCode == AppConstants.getSessionExpiredCode()) {
            ACApplication.logout();
        }
    }

    /* Widget handling */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (host != null) {
            host.getServer().setRestartServerAfterApplyChanges(isChecked);
        }
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case View.NO_ID:
                return;
        }
    }

    /**
     * Seekbar is disabled until data is loaded...
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Events from any seekbar other than R.id.seekbar are ignored.
        if (seekBar.getId() != R.id.seekbar) {
            return;
        }

        // this is the selectable minimum value...
        final int minProgress = host.getTemplate().getOrderValues().indexOf(selectedInterval);

        // override away too short selections
        if (progress < minProgress) {
            // Positions below the position of selectedInterval are pushed back to it, so the
            // selection can stay the same or grow but never shrink. For example, order values
            // [1,3,5] with selectedInterval 3 give a minimum position of 1. If selectedInterval is
            // absent, indexOf returns -1 and no position is clamped.
            seekBar.setProgress(minProgress);
            progress = minProgress;
        }

        // The order value at this position becomes the billing id and the key for the resource
        // lookups below.
        Integer pkgId = host.getTemplate().getOrderValues().get(progress);

        // count and populate
        TextViewUtils.setIntText(getView(), dataCache.findCpuCount(hypervisorId, pkgId), R.id.cpuCountTextView);
        TextViewUtils.setIntText(getView(), dataCache.findRamCount(hypervisorId, pkgId), R.id.ramCountTextView);
        TextViewUtils.setIntText(getView(), dataCache.findHdCount(hypervisorId, pkgId), R.id.hdCountTextView);

        // The values shown above are also written into the host's server, so moving the seekbar
        // edits the server directly.
        host.getServer().setBillingId(pkgId);
        host.getServer().setCpuCount(dataCache.findCpuCount(hypervisorId, pkgId));
        host.getServer().setRamCount(dataCache.findRamCount(hypervisorId, pkgId));
        host.getServer().getHdCounts().put(AppConstants.ResourceType.HD, dataCache.findHdCount(hypervisorId, pkgId));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // doNothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // doNothing
    }

}
