package it.aruba.cloud.ui.tabbed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.AccountStatistics;
import it.aruba.cloud.tasks.DashboardDataTask;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.login.ACLoginActivity;

import org.mivaza.microutils.util.TextViewUtils;

/**
 * Shows account statistics from a single task. The loading view and options menu are toggled
 * directly, with no counter.
 */
public class DashboardFragment extends Fragment implements DashboardDataTask.DashboardListener,
        MessageDialog.DismissListener
{
    /** The task in charge of fetching the dashboard data */
    private DashboardDataTask dashboardTask;

    /**
     * Called when the activity creates the UI, to fetch the dashboard data from the server
     */
    private void fetchDashboard()
    {
        // Show the loading screen to the user
        setHasOptionsMenu(false);
        // The menu stays hidden until onDashboardReceived or onError shows it again.
        getTabActivity().hideOptionsMenu();

        // Init new task
        if ( this.dashboardTask != null )
        {
            this.dashboardTask.cancelTask();
        }

        this.dashboardTask = new DashboardDataTask();
        this.dashboardTask.setListener(this);
        this.dashboardTask.execute(new Void[0]);
    }



    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ac_dashboard, container, false);

        return rootView;
    }


    /** {@inheritDoc} */
    @Override
    public void onStart()
    {
        super.onStart();

        // Fetch dashboard data
        this.fetchDashboard();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.ac_dashboard_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop()
    {
        super.onStop();

        // The reference is cleared so the next fetch does not cancel an already stopped task.
        if ( this.dashboardTask != null )
        {
            this.dashboardTask.cancelTask();
            this.dashboardTask = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if ( id == R.id.action_login )
        {
            // Opens the login screen and finishes the host activity, so Back does not return to
            // the tabs.
            startActivity(new Intent(getActivity(), ACLoginActivity.class));
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //region(DialogDismis)
    /** Last received error code - used to discriminate possible login failure messages */
    private int errorCode;

    @Override
    public void onMessageDismissed(DialogFragment dialog)
    {
        if ( dialog.getTag() == null )
        {
            return;
        }

        if ( !dialog.getTag().equals("errorDialog") )
        {
            // this was not the dashboard error dialog. bye bye!
            return;
        }

        // After the error dialog is dismissed, logout happens only when the last error code equals
        // getSessionExpiredCode().
        if ( this.errorCode == AppConstants.getSessionExpiredCode() )
        {
            ACApplication.logout();
        }
    }
    //endregion

    /** {@inheritDoc} */
    @Override
    public void onDashboardReceived(AccountStatistics stats)
    {
        // Clear Task
        this.dashboardTask = null;

        // Hide loading screen
        setHasOptionsMenu(true);

        // Show Options Menu
        ACTabHomeActivity activity = getTabActivity();
        activity.showOptionsMenu();

        // Set User/Service/DC
        TextViewUtils.setText(activity, ACSession.getInstance().getDatacenter().getName(), R.id.datacenterTextView);

        // Cloud Server
        TextViewUtils.setIntText(activity, stats.getActiveServerCount(), R.id.activeCloudServersTextView);
        TextViewUtils.setIntText(activity, stats.getArchivedServerCount(), R.id.archivedCloudServersTextView);

        // Global Resources
        TextViewUtils.setIntText(activity, stats.getCpuCount(), R.id.globalCPUResourceTextView);
        TextViewUtils.setIntText(activity, stats.getRamCount(), R.id.globalRAMResourceTextView);
        TextViewUtils.setIntText(activity, stats.getHdCount(), R.id.globalHDResourceTextView);

        // Networking
        TextViewUtils.setIntText(activity, stats.getVirtualSwitchCount(), R.id.networkVirtualSwitchCountTextView);

        TextViewUtils.setIntText(activity, stats.getPublicIpCount(), R.id.networkPublicIPTextView);

        // FTP Backup
        TextViewUtils.setIntText(activity, stats.getFtpUsedSpace(), R.id.ftpServiceUsedSpaceTextView);
        TextViewUtils.setIntText(activity, stats.getFtpTotalSpace(), R.id.ftpServiceTotalSpaceTextView);

        AppConstants.FtpAccountStatus status = stats.getFtpStatus();
        TextViewUtils.setText(activity, ErrorMessages.getStatusText(status), R.id.ftpServiceStateTextView);
        // The status text and its color both derive from the same FTP status.
        TextViewUtils.setTextColor(activity, ErrorMessages.getStatusColor(getActivity(), status), R.id.ftpServiceStateTextView);
    }

    /**
     * Convenience method: gets the main activity reference
     * @return The ACTabHomeActivity that handles the fragment.
     */
    private ACTabHomeActivity getTabActivity()
    {
        return (ACTabHomeActivity)getActivity();
    }

    /** {@inheritDoc} */
    @Override
    public void onError(int errorCode)
    {
        this.errorCode = errorCode;
        this.dashboardTask = null;

        // The content and menu are restored before the error dialog, so the tab is not left in the
        // loading state.
        setHasOptionsMenu(true);

        // Show Options Menu
        getTabActivity().showOptionsMenu();

        MessageDialog msgDialog = new MessageDialog(ErrorMessages.getMessage(errorCode));
        msgDialog.setListener(this);
        msgDialog.show(getFragmentManager(), "errorDialog");
    }
}
