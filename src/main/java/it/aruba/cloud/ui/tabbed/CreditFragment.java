package it.aruba.cloud.ui.tabbed;

import android.content.Intent;
import android.net.Uri;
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
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.Balance;
import it.aruba.cloud.model.DatacenterCost;
import it.aruba.cloud.tasks.AccountCreditTask;
import it.aruba.cloud.tasks.DatacenterCostTask;
import it.aruba.cloud.dialog.MessageDialog;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

/**
 * Shows account credit and hourly/monthly cost from two tasks running at once. The loading state
 * lasts until both have answered.
 */
public class CreditFragment extends Fragment implements AccountCreditTask.CreditCallback,
        DatacenterCostTask.CostListener, MessageDialog.DismissListener
{

    /** The number of requests that are currently in progress */
    private int pendingRequests;


    /** The task in charge of fetching the consumption data from the server */
    private DatacenterCostTask consumptionTask;
    /** The task in charge of fetching the credit data from the server */
    private AccountCreditTask creditTask;


    /**
     * Begin a request that must reset the view to the "loading" status
     */
    private void beginLoading()
    {
        // Guards pendingRequests. Example: onStart() sets 0, fetchCredit makes 1, fetchConsumption makes
        // 2. The first answer brings it to 1 and loading stays on; the second brings it to 0 and
        // the content and options menu are shown.
        synchronized ( this )
        {
            ++this.pendingRequests;
            if ( this.pendingRequests > 0 )
            {
                // The list might still be loading
                setHasOptionsMenu(false);
                getTabActivity().hideOptionsMenu();
            }
        }
    }

    /**
     * Reset the view to the "loaded" status
     */
    private void endLoading()
    {
        synchronized ( this )
        {
            --this.pendingRequests;
            // <= 0 rather than == 0, so a count that drops below zero still shows the content.
            if ( this.pendingRequests <= 0 )
            {
                // The list, if loaded, shall be shown.
                setHasOptionsMenu(true);
                getTabActivity().showOptionsMenu();
            }
        }
    }

    /**
     * Called when the activity creates the UI, to fetch the data from the cost service
     */
    private void fetchConsumption()
    {
        // Show the loading screen to the user
        beginLoading();

        // Init new task
        if ( this.consumptionTask != null )
        {
            this.consumptionTask.cancelTask();
        }

        this.consumptionTask = new DatacenterCostTask();
        this.consumptionTask.setListener(this);
        this.consumptionTask.execute(new Integer[0]);
    }

    /**
     * Called when the activity creates the UI, to fetch the data from the credit service
     */
    private void fetchCredit()
    {
        // Show the loading screen to the user
        beginLoading();

        // Init new task
        if ( this.creditTask != null )
        {
            // The credit task is stopped with cancelRequest, the cost task with cancelTask.
            this.creditTask.cancelRequest();
        }

        this.creditTask = new AccountCreditTask();
        this.creditTask.setListener(this);
        this.creditTask.execute(new Void[0]);
    }



    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_ac_credit, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onStart()
    {
        // The counter is reset here because onStop() drops both tasks without calling endLoading, which
        // would otherwise leave it raised.
        super.onStart();

        // Reset Vars
        this.pendingRequests = 0;

        // Fetch credit data
        this.fetchCredit();

        // Fetch consumption data
        this.fetchConsumption();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.ac_credit_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop()
    {
        super.onStop();
        if ( this.consumptionTask != null )
        {
            this.consumptionTask.cancelTask();
            this.consumptionTask = null;
        }
        if ( this.creditTask != null )
        {
            this.creditTask.cancelRequest();
            this.creditTask = null;
        }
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
            // this was not the credit error dialog. bye bye!
            return;
        }

        // Both tasks report under the same "errorDialog" tag and share errorCode, so the latest
        // error decides. Logout happens only when it equals getSessionExpiredCode().
        if ( this.errorCode == AppConstants.getSessionExpiredCode() )
        {
            ACApplication.logout();
        }
    }
    //endregion

    /** {@inheritDoc} */
    @Override
    public void onCreditLoaded(Balance balance)
    {
        // Clear Task
        this.creditTask = null;

        // Hide loading screen
        endLoading();

        ACTabHomeActivity activity = getTabActivity();
        double creditValue = balance.getValue();
        double overDraftLimit = balance.getOverdraftLimit();

        // A positive credit is shown as is and the overdraft rows are hidden. Otherwise 0 is
        // shown, plus the remaining overdraft when the limit is positive. Example: credit -20 with
        // limit 100 shows 80. With a limit of 0 the overdraft rows keep whatever visibility they
        // had.
        if (creditValue > 0)
        {
            TextViewUtils.setDecimalText(activity, creditValue, R.id.creditAmountTextView);
            ViewUtils.hideView(activity, R.id.creditOverdraftSeparator);
            ViewUtils.hideView(activity, R.id.creditOverdraftContainer);
        }
        else
        {
            TextViewUtils.setDecimalText(activity, 0, R.id.creditAmountTextView);
            if(overDraftLimit > 0) {
                TextViewUtils.setDecimalText(activity, creditValue + overDraftLimit, R.id.creditOverDraftTextView);
                ViewUtils.setViewVisible(activity, R.id.creditOverdraftSeparator);
                ViewUtils.setViewVisible(activity, R.id.creditOverdraftContainer);
            }
        }
    }

    /**
     * Called when the estimation has been received, and the hourly cost may be shown to the user.
     * @param result The cost estimate.
     */
    @Override
    public void onCostReceived(DatacenterCost result)
    {
        // Clear Task
        this.consumptionTask = null;

        // Hide loading screen
        endLoading();

        ACTabHomeActivity activity = getTabActivity();
        // The hourly cost goes through formatNumberWithDigits with 3 digits; the monthly
        // projection is passed unformatted.
        TextViewUtils.setText(activity, StringUtils.formatNumberWithDigits(result.getTotalHourlyCost(), 3, true), R.id.hourlyConsumptionTextView);
        TextViewUtils.setDecimalText(activity, result.getTotalMonthlyProjection(), R.id.monthlyProjectionTextView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if ( id == R.id.action_recharge_credit )
        {
            // Recharging opens getRechargeUrl() in an external viewer.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getRechargeUrl())));
            return true;
        }

        return super.onOptionsItemSelected(item);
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
        // Errors also end loading, so each request decrements the counter exactly once, on success
        // or failure.
        this.errorCode = errorCode;
        this.creditTask = null;
        endLoading();

        MessageDialog msgDialog = new MessageDialog(ErrorMessages.getMessage(errorCode));
        msgDialog.setListener(this);
        msgDialog.show(getFragmentManager(), "errorDialog");
    }

    /** {@inheritDoc} */
    @Override
    public void onCostError(int errorCode)
    {
        this.errorCode = errorCode;
        this.consumptionTask = null;
        endLoading();

        MessageDialog msgDialog = new MessageDialog(ErrorMessages.getMessage(errorCode));
        msgDialog.setListener(this);
        msgDialog.show(getFragmentManager(), "errorDialog");
    }
}
