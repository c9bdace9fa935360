/*
 * Drives the sign-in screen, which slides between a manage panel and a recharge panel. The manage
 * panel shows either a full login form or, when the session already holds credentials, a relogin
 * form with only a datacenter choice and a logout button. viewState picks which one is shown, and
 * refreshViews plus populateDatacenterSpinners redraw the screen after each change to it. Login
 * and logout go through the shared ACSession and a DisconnectDeviceTask, whose callbacks land here
 * to hide the progress panel, clear the session and cache, or open the next screen. The recharge
 * panel checks an amount and opens the recharge page in a browser.
 */
package it.aruba.cloud.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.tasks.DisconnectDeviceTask;
import it.aruba.cloud.ui2.BaseFragmentActivity;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.manage.DataCache;
import it.aruba.cloud.ui.monitoring.ACMonitoringSummaryActivity;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

import java.util.ArrayList;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

/**
 * Implements the login, disconnect and dialog callbacks so that ACSession, DisconnectDeviceTask
 * and MessageDialog can report back to this activity.
 */
public class ACLoginActivity extends BaseFragmentActivity implements ACSession.LoginCallback, DisconnectDeviceTask.DisconnectDeviceListener, MessageDialog.DismissListener {

    // --------------------------------------------------------------------
    //
    // Private enumerators
    //
    // --------------------------------------------------------------------

    private enum ViewState {

        // Show the manage view with the login input form
        ManageView,
        // Show the manage view with the relogin input form
        ReloginView,
        // Show the recharge view
        RechargeView
    }

    // --------------------------------------------------------------------
    //
    // Private Members::Views
    //
    // --------------------------------------------------------------------

    // Content
    private View manageContent;
    private View rechargeContent;

    // Buttons
    private Button manageButton;
    private Button rechargeButton;
    private Button loginButton;

    // --------------------------------------------------------------------
    //
    // Private Members::Variables
    //
    // --------------------------------------------------------------------

    // Data
    private ViewState viewState;

    // State
    private boolean animating = false;
    /**
     * Set by showProgress and cleared by hideProgress. While it is true, updateInputVisibility
     * leaves the manage panel alone so that a redraw does not bring the input form back over the
     * progress bar.
     */
    private boolean inProgress = false;

    // Logout task
    private DisconnectDeviceTask logoutTask;

    // Cached data
    private ArrayList<ServiceEndpoint> datacenters = null;

    // --------------------------------------------------------------------
    //
    // Animation interface
    //
    // --------------------------------------------------------------------

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        // Each tab listener attaches this listener to just one of its two animations, so it fires
        // once per switch.
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;

            // viewState has already been set to the target tab, so the tab highlight flips as soon
            // as the slide begins.
            updateTabSelection();
            // Both panels must be visible while they slide, one in and one out; the panel that
            // moved out is hidden again when the animation ends.
            showContent();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;

            // Hides whichever panel is not the current one, so only one panel stays laid out once
            // the slide is over.
            if (viewState == ViewState.ManageView || viewState == ViewState.ReloginView)
                rechargeContent.setVisibility(View.GONE);
            else if (viewState == ViewState.RechargeView)
                manageContent.setVisibility(View.GONE);

            // Clearing both animations lets the panels keep their normal position and visibility
            // once the slide is done.
            manageContent.clearAnimation();
            rechargeContent.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Nothing
        }
    };

    // --------------------------------------------------------------------
    //
    // Listener interface
    //
    // --------------------------------------------------------------------

    private View.OnClickListener manageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The current tab is marked selected by updateTabSelection, so a tap on it does
            // nothing.
            if (view.isSelected())
                return;

            if (animating) {
                // Ignore clicks while a switch animation is running
                return;
            } else {
                // Manage has two forms, and the current session credentials decide which one this
                // tab goes back to.
                viewState = ACSession.getInstance().hasCredentials() ? ViewState.ReloginView : ViewState.ManageView;

                Animation animIn = AnimationUtils.loadAnimation(ACLoginActivity.this, R.anim.ac_login_slide_left_in);
                Animation animOut = AnimationUtils.loadAnimation(ACLoginActivity.this, R.anim.ac_login_slide_right_out);

                // The listener goes only on the incoming manage animation, so the start and end
                // handlers run once.
                animIn.setAnimationListener(animationListener);

                manageContent.startAnimation(animIn);
                rechargeContent.startAnimation(animOut);
            }
        }
    };

    private View.OnClickListener rechargeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Ignores a tap on the recharge tab when it is already the selected one.
            if (view.isSelected())
                return;

            if (animating) {
                // Ignore clicks while a switch animation is running
                return;
            } else {
                viewState = ViewState.RechargeView;

                Animation animIn = AnimationUtils.loadAnimation(ACLoginActivity.this, R.anim.ac_login_slide_left_out);
                Animation animOut = AnimationUtils.loadAnimation(ACLoginActivity.this, R.anim.ac_login_slide_right_in);

                // The listener goes on the recharge panel's animation here, so each switch still
                // triggers the start and end handlers once.
                animOut.setAnimationListener(animationListener);

                manageContent.startAnimation(animIn);
                rechargeContent.startAnimation(animOut);
            }
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ACSession session = ACSession.getInstance();

            // In the full form all three inputs are checked in order, and only the first missing
            // one is reported before the method returns.
            if (viewState == ViewState.ManageView) {
                String username = TextViewUtils.getText(ACLoginActivity.this, R.id.usernameEditText);
                String password = TextViewUtils.getText(ACLoginActivity.this, R.id.passwordEditText);

                // A position of -1 means the spinner has no item selected, for example when the
                // datacenter list is empty.
                int datacenterPosition = ViewUtils.getSelectedPosition(ACLoginActivity.this, R.id.datacenterSpinner);

                if (StringUtils.isEmpty(username)) {
                    new MessageDialog(getString(R.string.login_missing_username))
                            .show(getSupportFragmentManager(), "usernameErrorDialog");
                    return;
                } else if (StringUtils.isEmpty(password)) {
                    new MessageDialog(getString(R.string.login_missing_password))
                            .show(getSupportFragmentManager(), "passwordErrorDialog");
                    return;
                } else if (datacenterPosition == -1) {
                    new MessageDialog(getString(R.string.login_missing_datacenter))
                            .show(getSupportFragmentManager(), "datacenterErrorDialog");
                    return;
                }

                session.setUsername(username);
                session.setPassword(password);
                // Spinner position p maps to datacenters.get(p), because the adapter was filled
                // from this list in the same order.
                session.setDatacenter(datacenters.get(datacenterPosition));
            } else if (viewState == ViewState.ReloginView) {
                // On relogin the session keeps its stored username and password, so only the
                // datacenter is read and replaced.
                int datacenterPosition = ViewUtils.getSelectedPosition(ACLoginActivity.this, R.id.datacenterReloginSpinner);

                if (datacenterPosition == -1) {
                    new MessageDialog(getString(R.string.login_missing_datacenter))
                            .show(getSupportFragmentManager(), "datacenterErrorDialog");
                    return;
                }

                session.setDatacenter(datacenters.get(datacenterPosition));
            }

            // Show progress
            showProgress();
            // The result comes back through onLoggedIn or onLoginError, and both of them need the
            // progress state that was set just above.
            session.login(ACLoginActivity.this);
        }
    };

    private View.OnClickListener logoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Progress is shown at once and is cleared later by onDisconnected or
            // onDisconnectFailed.
            showProgress();

            // Cancels any earlier logout before starting a new one, so at most one task reports to
            // this activity.
            if (logoutTask != null)
                logoutTask.cancelTask();
            logoutTask = new DisconnectDeviceTask();
            logoutTask.setListener(ACLoginActivity.this);
            logoutTask.execute();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String rechargeValueString = TextViewUtils.getText(ACLoginActivity.this, R.id.rechargeEditText);

            if (StringUtils.isEmpty(rechargeValueString)) {
                new MessageDialog(getString(R.string.login_recharge_value_error))
                        .show(getSupportFragmentManager(), "rechargeErrorDialog");
                return;
            }

            // Parsing accepts any form Double.parseDouble takes. For example, "25" gives 25.0 and
            // "1e2" gives 100.0, while "abc" throws and shows the value error.
            double rechargeValue = 0;

            try {
                rechargeValue = Double.parseDouble(rechargeValueString);
            } catch (Exception e) {
                new MessageDialog(getString(R.string.login_recharge_value_error))
                        .show(getSupportFragmentManager(), "rechargeErrorDialog");
                return;
            }

            // The amount must be at least 10: "9.99" is rejected with the minimum-recharge message
            // and "10" is accepted.
            if (rechargeValue < 10) {
                new MessageDialog(getString(R.string.login_min_recharge_error))
                        .show(getSupportFragmentManager(), "minRechargeErrorDialog");
                return;
            }

            // Url to navigate to recharge account manage view.
            String rechargeUrl = AppConstants.getRechargeUrl(rechargeValue);

            // Open external browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rechargeUrl));
            startActivity(intent);
        }
    };

    // --------------------------------------------------------------------
    //
    // View operations
    //
    // --------------------------------------------------------------------

    private void refreshViews() {
        // Used after every viewState change to bring the tab highlight and the visible forms in
        // line with the new state.
        updateTabSelection();
        updateInputVisibility();
    }

    private void updateTabSelection() {
        // Manage and relogin are both forms of the manage tab, so either one selects the manage
        // button.
        if (viewState == ViewState.ManageView || viewState == ViewState.ReloginView) {
            manageButton.setSelected(true);
            rechargeButton.setSelected(false);
        } else if (viewState == ViewState.RechargeView) {
            manageButton.setSelected(false);
            rechargeButton.setSelected(true);
        }
    }

    private void updateInputVisibility() {
        if (viewState == ViewState.ManageView) {
            // Returns while a request is running so that the progress panel stays in place;
            // hideProgress clears the flag, so it must run before refreshViews.
            if (inProgress)
                return;

            manageContent.setVisibility(View.VISIBLE);
            rechargeContent.setVisibility(View.GONE);

            // The full login form and its message are shown, and the relogin form, the logout
            // button and the relogin message are hidden.
            ViewUtils.setViewVisible(this, R.id.loginInputLayout);
            ViewUtils.setViewVisible(this, R.id.loginMessageTextView);
            ViewUtils.hideView(this, R.id.reloginInputLayout);
            ViewUtils.hideView(this, R.id.logoutButton);
            ViewUtils.hideView(this, R.id.reloginMessageTextView);
        } else if (viewState == ViewState.ReloginView) {
            if (inProgress)
                return;

            manageContent.setVisibility(View.VISIBLE);
            rechargeContent.setVisibility(View.GONE);

            // The reverse of the manage case: the relogin form, the logout button and the relogin
            // message are shown in place of the login inputs.
            ViewUtils.hideView(this, R.id.loginInputLayout);
            ViewUtils.hideView(this, R.id.loginMessageTextView);
            ViewUtils.setViewVisible(this, R.id.reloginInputLayout);
            ViewUtils.setViewVisible(this, R.id.logoutButton);
            ViewUtils.setViewVisible(this, R.id.reloginMessageTextView);
        } else if (viewState == ViewState.RechargeView) {
            manageContent.setVisibility(View.GONE);
            rechargeContent.setVisibility(View.VISIBLE);
        }
    }

    private void showContent() {
        manageContent.setVisibility(View.VISIBLE);
        rechargeContent.setVisibility(View.VISIBLE);
    }

    /**
     * The progress panel takes the place of the form that matches viewState. In the recharge view
     * only the inProgress flag is set.
     */
    private void showProgress() {
        inProgress = true;

        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.loginProgressBarLayout);
        LinearLayout inputLayout;

        int id = -1;

        if (viewState == ViewState.ManageView)
            id = R.id.loginInputLayout;
        else if (viewState == ViewState.ReloginView)
            id = R.id.reloginInputLayout;
        else
            return;

        inputLayout = (LinearLayout) findViewById(id);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
        // Copies the form's current height onto the progress panel so that the screen keeps its
        // size when one replaces the other.
        params.height = inputLayout.getHeight();
        progressLayout.setLayoutParams(params);

        inputLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // Disables every button that could start another request or a tab switch until
        // hideProgress turns them back on.
        loginButton.setEnabled(false);
        manageButton.setEnabled(false);
        rechargeButton.setEnabled(false);
        findViewById(R.id.logoutButton).setEnabled(false);
    }

    /**
     * Undoes showProgress for the form that matches viewState, so viewState must already name the
     * form to restore when this is called.
     */
    private void hideProgress() {
        inProgress = false;

        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.loginProgressBarLayout);
        LinearLayout inputLayout;

        int id = -1;

        if (viewState == ViewState.ManageView)
            id = R.id.loginInputLayout;
        else if (viewState == ViewState.ReloginView)
            id = R.id.reloginInputLayout;
        else
            return;

        inputLayout = (LinearLayout) findViewById(id);
        inputLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        loginButton.setEnabled(true);
        manageButton.setEnabled(true);
        rechargeButton.setEnabled(true);
        findViewById(R.id.logoutButton).setEnabled(true);
    }

    private void populateDatacenterSpinners() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Names are trimmed only for display. Matching against the session datacenter below uses
        // the untrimmed names.
        for (ServiceEndpoint datacenter : datacenters)
            adapter.add(datacenter.getName().trim());

        // Set the adapter to the spinner
        Spinner spinner = null;
        // Stays 0 in the full form, and also in the relogin form when the session datacenter is
        // not found, so the first entry is chosen by default.
        int startSelection = 0;

        if (viewState == ViewState.ManageView) {
            spinner = (Spinner) findViewById(R.id.datacenterSpinner);
        } else if (viewState == ViewState.ReloginView) {
            // Prefills the relogin username with the one the session holds.
            TextViewUtils.setText(this, ACSession.getInstance().getUsername(), R.id.usernameReloginEditText);

            spinner = (Spinner) findViewById(R.id.datacenterReloginSpinner);

            String lastDatacenter = ACSession.getInstance().getDatacenter().getName();
            int index = 0;

            for (ServiceEndpoint datacenter : datacenters) {
                if (datacenter.getName().equals(lastDatacenter)) {
                    startSelection = index;
                    break;
                }

                ++index;
            }
        }

        if (spinner != null) {
            spinner.setAdapter(adapter);

            // With an empty list, size 0 is not greater than 0, so no selection is set and the
            // login listener later sees position -1.
            if (datacenters.size() > startSelection)
                spinner.setSelection(startSelection);
        }
    }

    // --------------------------------------------------------------------
    //
    // Callback interface implementation
    //
    // --------------------------------------------------------------------

    // --> Api

    @Override
    public void onLoginError(int errorCode) {
        // Runs before viewState can change, so it restores the form that showed the progress.
        hideProgress();

        // Alert user of the error
        new MessageDialog(ErrorMessages.getMessage(errorCode))
                .show(getSupportFragmentManager(), "loginErrorDialog");

        // A failed full login drops whatever the session and cache hold. A failed relogin keeps
        // them unless the error is the session-expired code.
        if (viewState == ViewState.ManageView) {
            ACSession.getInstance().clearSession();
            DataCache.getCache().clear();
        } else if (viewState == ViewState.ReloginView && errorCode == AppConstants.getSessionExpiredCode()) {
            // Session expired switch view
            viewState = ViewState.ManageView;

            // Restart the logout task without a listener
            if (logoutTask != null)
                logoutTask.cancelTask();

            // This task has no listener set, so its result does not call onDisconnected or
            // onDisconnectFailed here; the switch to the manage view happens right below.
            logoutTask = new DisconnectDeviceTask();
            logoutTask.execute();

            refreshViews();
            populateDatacenterSpinners();
        }
    }

    @Override
    public void onDisconnected() {
        // A completed logout clears the stored credentials, so onCreate on a later visit also
        // starts in the manage view.
        ACSession.getInstance().clearSession();
        DataCache.getCache().clear();

        logoutTask = null;

        // viewState is set before hideProgress and refreshViews, because both choose their views
        // from it.
        viewState = ViewState.ManageView;

        // Show what we need
        hideProgress();
        refreshViews();
        populateDatacenterSpinners();
    }

    @Override
    public void onDisconnectFailed() {
        logoutTask = null;

        // The credentials are still held, so the relogin form comes back with its logout button.
        viewState = ViewState.ReloginView;

        // Show what we need
        hideProgress();
        refreshViews();
        populateDatacenterSpinners();

        new MessageDialog(getString(R.string.logout_error))
                .show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public void onLoggedIn() {
        Intent intent = null;
        // The datacenter id picks the next screen: the monitoring datacenter id opens the
        // monitoring summary, and any other id opens the tabbed home.
        if (ACSession.getInstance().getDatacenter().getId() == AppConstants.getMonitoringDatacenterId())
            intent = new Intent(this, ACMonitoringSummaryActivity.class);
        else
            intent = new Intent(this, ACTabHomeActivity.class);

        startActivity(intent);
        // Finishing removes the login screen from the back stack once the session is open.
        finish();
    }

    // --> MessageDialog.DismissListener

    @Override
    public void onMessageDismissed(android.support.v4.app.DialogFragment dialog) {
        // Nothing, just dismiss
    }

    // --------------------------------------------------------------------
    //
    // Activity operations::Initialization
    //
    // --------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_login);

        // The list must be loaded before populateDatacenterSpinners runs at the end of this
        // method.
        datacenters = ACSession.getInstance().getDatacenters();
        // The same rule as the manage tab listener: stored credentials mean the relogin form.
        viewState = ACSession.getInstance().hasCredentials() ? ViewState.ReloginView : ViewState.ManageView;

        // Content
        this.manageContent = findViewById(R.id.manageContent);
        this.rechargeContent = findViewById(R.id.rechargeContent);

        // Buttons
        this.manageButton = (Button) findViewById(R.id.manageButton);
        this.manageButton.setOnClickListener(manageClickListener);

        this.rechargeButton = (Button) findViewById(R.id.rechargeButton);
        this.rechargeButton.setOnClickListener(rechargeClickListener);

        this.loginButton = (Button) findViewById(R.id.loginButton);
        this.loginButton.setOnClickListener(loginClickListener);

        findViewById(R.id.logoutButton).setOnClickListener(logoutClickListener);
        findViewById(R.id.nextButton).setOnClickListener(nextClickListener);

        // Update view
        refreshViews();
        populateDatacenterSpinners();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Overrides the state worked out in onCreate with the saved one; the key must match the
        // one written in onSaveInstanceState.
        viewState = (ViewState) savedInstanceState.getSerializable("eActivityState");

        // Update view
        refreshViews();
        // Redraws because the restored state may differ from the one onCreate drew.
        populateDatacenterSpinners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("eActivityState", viewState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A logout that onStop aborted is sent again, so its progress ends with an answer. In the
        // relogin view a kept task is always the logout button's one.
        if (logoutTask != null && viewState == ViewState.ReloginView)
            logoutClickListener.onClick(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Aborts a pending logout when the screen stops so that its callbacks do not touch views
        // that are no longer shown. The task is kept so that onStart sends it again.
        if (logoutTask != null) {
            logoutTask.cancelTask();
        }
    }
}
