package it.aruba.cloud.ui.tabbed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.welreza.phonegap.R;

import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.model.ServiceEndpoint;

import java.io.Serializable;

import org.mivaza.microutils.view.UToolbarButton;

/**
 * Hosts four tabs that share page_fragment_container, one fragment at a time. The selected tab
 * survives recreation.
 */
public class ACTabHomeActivity extends BaseActivity
{
	/** This enumeration handles the state of the application */
	public enum ViewState
	{
		/** The dashboard view is shown */
		DashboardView,
		/** The management view is shown */
		ManageView,
		/** The operations view is shown */
		JobsView,
        /** The credit view is shown */
        CreditView
	}

	/** The current view being shown to the user */
	private ViewState currentView;
	/**
	 * Tells the first fragment placed in the empty container apart from later swaps. It is set
	 * true after recreation because the fragment manager restores the previous fragment.
	 */
	private boolean fragmentShown;

	/* ************* *
	 * TAB CONTROLS  *
	 * ************* */

	private UToolbarButton dashboardButton;
	private UToolbarButton manageButton;
	private UToolbarButton jobsButton;
    private UToolbarButton creditButton;

	/** The listener used to handle interactions with the tab buttons */
	private View.OnClickListener tabClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            ViewState newState;
			switch ( v.getId() )
			{
				// default sits with the dashboard case, so any unexpected id selects the
				// dashboard.
				default:
                case R.id.tab_dashboard_button:
                   newState = ViewState.DashboardView;
                    break;
				case R.id.tab_manage_button:
					newState = ViewState.ManageView;
					break;
				case R.id.tab_jobs_button:
					newState = ViewState.JobsView;
					break;
                case R.id.tab_credit_button:
                    newState = ViewState.CreditView;
                    break;
			}
            currentView = newState;
			updateTabs();
			showSelectedFragment();
		}
	};

	/**
	 * Update the status of the tab controls according to the new parameters
	 */
	private void updateTabs()
	{
        // Update the title with the username
        getSupportActionBar().setTitle(String.format(getString(R.string.tab_account_title), ACSession.getInstance().getUsername()));

		// update buttons
		dashboardButton.setSelected(currentView == ViewState.DashboardView);
		manageButton.setSelected(currentView == ViewState.ManageView);
		jobsButton.setSelected(currentView == ViewState.JobsView);
        creditButton.setSelected(currentView == ViewState.CreditView);
	}

	/**
	 * Open the fragment that should be shown at the current moment, depending on the current view.
	 */
	private void showSelectedFragment()
	{
		// A new fragment instance is built on every tab selection, so a tab's data is fetched
		// again each time it is shown.
		Fragment currentFragment = null;
		switch ( currentView )
		{
			default:
			case DashboardView:
				currentFragment = new DashboardFragment();
				break;
			case ManageView:
				currentFragment = new ACManageFragment();
				break;
			case JobsView:
				currentFragment = new ACOperationsFragment();
                break;
            case CreditView:
                currentFragment = new CreditFragment();
                break;
		}

        FragmentTransaction tx;
		if (!this.fragmentShown)
		{
            this.fragmentShown = true;
			tx = getSupportFragmentManager().beginTransaction()
                .add(R.id.page_fragment_container, currentFragment);
		}
		else
		{
			tx = getSupportFragmentManager().beginTransaction()
				.replace(R.id.page_fragment_container, currentFragment);
		}
        tx.commit();
	}


    /** If true, the options menu is hidden */
    private boolean optionsMenuHidden;

    /** Hides current options menu, and prevents the Operating System from creating a new one */
    public void hideOptionsMenu()
    {
        // The flag is set before the calls that follow, so onCreateOptionsMenu sees the new value
        // when it runs again.
        this.optionsMenuHidden = true;
        setSupportProgressBarIndeterminateVisibility(true);
        supportInvalidateOptionsMenu();
    }

    /** Shows the options menu of the current fragment, and allow the operating system to create a new one */
    public void showOptionsMenu()
    {
        this.optionsMenuHidden = false;
        setSupportProgressBarIndeterminateVisibility(false);
        supportInvalidateOptionsMenu();
    }

    /** Called by the tabs without a loading state: resets the progress and hidden menu a previous tab may have left */
    public void onTabFragmentCreated()
    {
        // A tab restored with the activity is created inside super.onCreate, before the window is
        // set up; its menu is built afresh then anyway.
        if ( this.fragmentShown )
            showOptionsMenu();
    }

    /** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		setContentView(R.layout.activity_ac_tabhome);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        this.optionsMenuHidden = false;
		this.fragmentShown = false;

		// get the view status
		Serializable oState;
		if ( savedInstanceState == null )
		{
			// freshly created - read the state from the intent
			int datacenterId = this.getIntent().getIntExtra("datacenterId", -1);
			// Only a fresh launch reads the intent. An absent or negative datacenterId leaves the
			// session's datacenter unchanged.
			if ( datacenterId > -1 )
			{
				ACSession.getInstance().setDatacenter(new ServiceEndpoint(datacenterId));
			}
			// get the current view
			oState = this.getIntent().getSerializableExtra("activityState");
		}
		else
		{
			oState = savedInstanceState.getSerializable("activityState");
		}

		// The extra must be a ViewState or absent; absent falls back to the dashboard.
		this.currentView = (ViewState)oState;
		if ( this.currentView == null )
		{
			this.currentView = ViewState.DashboardView;
		}

		this.dashboardButton = (UToolbarButton)findViewById(R.id.tab_dashboard_button);
		this.dashboardButton.setOnClickListener(this.tabClickListener);

		this.manageButton = (UToolbarButton)findViewById(R.id.tab_manage_button);
		this.manageButton.setOnClickListener(this.tabClickListener);

		this.jobsButton = (UToolbarButton)findViewById(R.id.tab_jobs_button);
		this.jobsButton.setOnClickListener(this.tabClickListener);

        this.creditButton = (UToolbarButton)findViewById(R.id.tab_credit_button);
        this.creditButton.setOnClickListener(this.tabClickListener);

		// On recreation the restored fragment is kept, so showing a new one would stack a
		// duplicate.
		if ( savedInstanceState == null )
		{
			showSelectedFragment();
		}
		else
		{
			this.fragmentShown = true;
		}
		updateTabs();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // While hidden, nothing is inflated and the superclass decides.
        if ( !this.optionsMenuHidden )
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.ac_tabhome_activity, menu);
            return true;
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the tab saved under "eActivityState" takes precedence over the
		// one chosen there.
		this.currentView = (ViewState)savedInstanceState.getSerializable("eActivityState");
		updateTabs();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putSerializable("eActivityState", this.currentView);
		super.onSaveInstanceState(outState);
	}
}
