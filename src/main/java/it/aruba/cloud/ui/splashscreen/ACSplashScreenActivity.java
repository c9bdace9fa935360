/*
 * Decides at launch whether the user may proceed and where they go next. On first use, a privacy
 * consent dialog is shown, and accepting it saves the consent flags in a background task. Once
 * consent exists, a Play Services check runs, then the datacenter list is fetched. If credentials
 * are stored, a login follows and the user lands on the monitoring summary or the tabbed home;
 * without credentials, the login screen opens. Task callbacks, dialog tags and the shared
 * errorCode decide whether the splash closes, disconnects and retries, or keeps waiting.
 */
package it.aruba.cloud.ui.splashscreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.ACUtils;
import it.aruba.cloud.api.ACUtils.PlayServicesStatus;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.ui2.BaseFragmentActivity;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.DatacenterListTask;
import it.aruba.cloud.tasks.DisconnectDeviceTask;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.login.ACLoginActivity;
import it.aruba.cloud.ui.manage.DataCache;
import it.aruba.cloud.ui.monitoring.ACMonitoringSummaryActivity;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

import java.util.ArrayList;

import org.mivaza.microutils.util.Logger;

public class ACSplashScreenActivity extends BaseFragmentActivity
	implements ACSession.LoginCallback, DatacenterListTask.DatacenterListListener, DisconnectDeviceTask.DisconnectDeviceListener, MessageDialog.DismissListener {

	/**
	 * Non-null while a fetch is running or was cancelled by onStop; each callback clears it, so
	 * onRestart can tell whether to start it again.
	 */
	private DatacenterListTask datacenterTask;
	/**
	 * Follows the same lifecycle as datacenterTask: set by startDisconnect, cleared by either
	 * disconnect callback.
	 */
	private DisconnectDeviceTask disconnectTask;
    /**
     * Created in onCreate from the private preferences and used later by PrivacyAcceptTask, so
     * onCreate must run before consent can be saved.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set when onCreate or the consent task has already handled a Play Services problem, so the
     * next onResume skips its own check and does not show a second prompt.
     */
    private boolean recoveryPending;
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Holds the privacy dialog built in onCreate; the null check there keeps an existing instance
     * instead of creating another.
     */
    private AlertDialog dialog = null;
    
	public ACSplashScreenActivity()
	{
		this.recoveryPending = false;
		this.errorCode = 0;
		// Runs when the user cancels the Play Services recovery prompt. Services are checked
		// again: if still not installed, the missing-services dialog is shown, and its dismissal
		// finishes the activity; otherwise the normal flow starts.
		this.cancelListener = new DialogInterface.OnCancelListener() {
			 @Override
			 public void onCancel(DialogInterface callbackDialog) {
                 if ( ACUtils.checkPlayServices(ACSplashScreenActivity.this) != ACUtils.PlayServicesStatus.Installed )
                 {
                     MessageDialog dialog = new MessageDialog(getString(R.string.app_name), getString(R.string.splashscreen_missing_play_services));
                     dialog.show(getSupportFragmentManager(), "gcmErrorDialog");
                 }
                 else
                     startFlow();
             }
		};
	}

	/**
	 * Reset the session state and start fetching the datacenter list
	 */
	private void startFlow()
	{
		// The session state is reset before each flow start, so a retry after recovery or
		// onActivityResult does not reuse earlier state.
		ACSession.getInstance().resetState();
		fetchDatacenters();
	}

	/**
	 * Begin fetching the datacenter list
	 */
	private void fetchDatacenters()
	{
		TextView msgTv = (TextView)findViewById(R.id.messageTextView);
		msgTv.setText(getString(R.string.splashscreen_fetch_datacenter_message));

		if ( this.datacenterTask != null )
		{
			// Any older fetch is cancelled first so that only one DatacenterListTask reports to
			// this activity.
			this.datacenterTask.cancelTask();
		}
		this.datacenterTask = new DatacenterListTask();

		this.datacenterTask.setListener(this);
		this.datacenterTask.execute(new Void[0]);
	}

	/**
	 * Start the disconnect task
	 */
	private void startDisconnect()
	{
		if ( this.disconnectTask != null )
		{
			this.disconnectTask.cancelTask();
		}

		this.disconnectTask = new DisconnectDeviceTask();
		this.disconnectTask.setListener(this);
		this.disconnectTask.execute(new Void[0]);
	}

	/**
	 * Last error from login or the datacenter fetch. It is read only when loginErrorDialog is
	 * dismissed, to tell a session expiry apart from other errors.
	 */
	private int errorCode;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMessageDismissed(DialogFragment dialog) {
		String tag = dialog.getTag();
		// Dismissal outcomes by tag. A null tag, gcmErrorDialog or datacenterErrorDialog finishes
		// the activity. loginErrorDialog with the session-expired code starts a disconnect; with
		// any other code it finishes. Any other tag is ignored.
		if ( tag != null && !tag.equals("gcmErrorDialog") && !tag.equals("datacenterErrorDialog") )
		{
			if ( !tag.equals("loginErrorDialog") )
			{
				// not one of the dialogs handled here
				return;
			}
			if ( this.errorCode == AppConstants.getSessionExpiredCode() )
			{
				// A disconnect, whether it succeeds or fails, clears the session and fetches
				// datacenters again, so the splash stays open instead of closing.
				this.startDisconnect();
				return;
			}
		}
		finish();
	}

	/** {@inheritDoc} */
	@Override
	public void onLoginError(int errorCode)
	{
		// Any exception thrown while showing the dialog is swallowed, which leaves the splash open
		// with no message.
		try
		{
			this.errorCode = errorCode;

			MessageDialog msgDialog = new MessageDialog(ErrorMessages.getMessage(errorCode));
			msgDialog.show(getSupportFragmentManager(), "loginErrorDialog");
		}
		catch ( Exception ignored ){ }
	}

	/** {@inheritDoc} */
	@Override
	public void onDatacentersError(int errorCode) {
		this.errorCode = errorCode;
		// The task reference is cleared so that onRestart does not start the failed fetch again.
		this.datacenterTask = null;

		MessageDialog msgDialog = new MessageDialog(getString(R.string.splashscreen_error_message));
		msgDialog.show(getSupportFragmentManager(), "datacenterErrorDialog");
	}
	
	/** {@inheritDoc} */
	@Override
	public void onListReceived(ArrayList<ServiceEndpoint> datacenterList)
	{
		this.datacenterTask = null;

		ACSession s = ACSession.getInstance();
		// The list is saved before the login, so the session can use it during login.
		s.saveDatacenterList(datacenterList);
		if ( s.hasCredentials() )
		{
			TextView msgTv = (TextView)findViewById(R.id.messageTextView);
			msgTv.setText(getString(R.string.splashscreen_exec_login_access_message));
			// The result arrives through onLoggedIn or onLoginError on this activity.
			s.login(this);
		}
		else
		{
			// go to the login activity
			Intent i = new Intent(this, ACLoginActivity.class);
			startActivity(i);
            ACSplashScreenActivity.this.finish();
		}
	}

	/**
	 * Called when the disconnect task completed successfully
	 */
	@Override
	public void onDisconnected()
	{
		this.disconnectTask = null;
		// Both disconnect outcomes clear the same state and fetch again, so a failed remote
		// disconnect still ends in a local logout.
		ACSession.getInstance().clearSession();
		DataCache.getCache().clear();
		fetchDatacenters();
	}

	/**
	 * Called when the disconnect task failed
	 */
	@Override
	public void onDisconnectFailed()
	{
		this.disconnectTask = null;
		ACSession.getInstance().clearSession();
		DataCache.getCache().clear();
		fetchDatacenters();
	}
	
	/**
	 * Called when the login has been performed
	 */
	@Override
	public void onLoggedIn()
	{
		// session configured successfully
		try
		{
			Intent i;
			// The datacenter whose id equals getMonitoringDatacenterId() opens the monitoring
			// summary; any other opens the tabbed home. A null datacenter throws here, and the
			// catch leaves the splash open.
			if(ACSession.getInstance().getDatacenter().getId()==AppConstants.getMonitoringDatacenterId()){
			i = new Intent(this, ACMonitoringSummaryActivity.class);
			}
			else{
				i = new Intent(this, ACTabHomeActivity.class);
			}
			startActivity(i);
			finish();
		}
		catch ( Exception ignored ){ }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The flow restarts only when the returned result code matches this value and a new check
        // reports Play Services as installed; any other result does nothing here.
        if ( resultCode == 9000 &&
             ACUtils.checkPlayServices(this) == ACUtils.PlayServicesStatus.Installed )
        {
            startFlow();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ac_splash_screen);
		
		//checking if any data of privacy is already saved
        SharedPreferences prefs = getSharedPreferences("it.aruba.cloud_pref", MODE_PRIVATE);
        boolean isPrivacyLoginOK = prefs.getBoolean("privacy", false);
        boolean isPrivacyLoginOK2 = prefs.getBoolean("privacy2", false);
        prefsEditor = prefs.edit();

        // This condition reduces to privacy2 alone. With privacy=true and privacy2=false, the
        // second clause is (false || false), so the consent dialog is shown again; with
        // privacy2=true, both clauses hold whatever privacy is.
        if ( (isPrivacyLoginOK || isPrivacyLoginOK2) && (!isPrivacyLoginOK || isPrivacyLoginOK2)) {
            // Passing cancelListener means that cancelling a recovery prompt shown by this check
            // goes to the constructor's handler.
            PlayServicesStatus status = ACUtils.checkPlayServices(this, true, cancelListener);
            if (status == PlayServicesStatus.Critical) {
                Logger.error("[" + ACSplashScreenActivity.class.getSimpleName() + "] Not a valid PlayServices APK. Closing the application");
                MessageDialog dialog = new MessageDialog(getString(R.string.app_name), getString(R.string.splashscreen_missing_play_services));
                dialog.show(getSupportFragmentManager(), "gcmErrorDialog");
                // The missing-services dialog is already showing, so the flag stops onResume from
                // showing it a second time.
                this.recoveryPending = true;
            } else if (status != PlayServicesStatus.TryingToRecover)
                startFlow();
            else {
                Logger.error("[" + ACSplashScreenActivity.class.getSimpleName() + "] Not a valid PlayServices APK. Trying to recover the situation with the user.");
                this.recoveryPending = true;
            }
        } else {

            dialogBuilder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so the user must choose one of the two buttons;
            // refusing closes the app.
            dialogBuilder.setCancelable(false);
            TextView msgTxt = new TextView(this);
            // LinkMovementMethod makes links in the privacy text clickable.
            msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
            msgTxt.setText(R.string.msg_privacy2);
            msgTxt.setPadding(30, 20, 5, 30);
            msgTxt.setTextSize(16);
            // On API level 10 and below, the text colour is set to white explicitly.
            if (Build.VERSION.SDK_INT <= 10) {
                msgTxt.setTextColor(Color.WHITE);
            }
            dialogBuilder.setView(msgTxt);
            dialogBuilder.setTitle(getString(R.string.title_privacy));
            dialogBuilder.setPositiveButton(R.string.accetto_privacy, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface clickedDialog, int which) {
                    // Consent is saved off the main thread; the Play Services check and flow start
                    // then continue in onPrivacyConsentSaved.
                    new PrivacyAcceptTask().execute(new Integer[0]);
                }

            }).setNegativeButton(R.string.rifiuto_privacy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ACSplashScreenActivity.this.finish();
                }
            });

            if (dialog == null) {
                dialog = dialogBuilder.create();
            }
            if (dialog != null) {
                dialog.show();
            }
        }
    }
	
	// this task is responsible for saving the user's acceptance of the privacy conditions
    private class PrivacyAcceptTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

        }

        protected DialogInterface savePrivacyConsent(Integer... ints) {

            // Both flags are written, so the check in onCreate passes on later launches whichever
            // flag it reads.
            prefsEditor.putBoolean("privacy", true);
            prefsEditor.putBoolean("privacy2", true);
            // commit() writes synchronously, which is acceptable because this runs in
            // doInBackground.
            prefsEditor.commit();

            return null;

        }

        protected void onPrivacyConsentSaved(DialogInterface output) {
            if (output != null) {
                output.dismiss();
                dialog = null;
            }
            // Repeats onCreate's post-consent branch because that branch was skipped while consent
            // was missing.
            PlayServicesStatus status = ACUtils.checkPlayServices(ACSplashScreenActivity.this, true, cancelListener);

            if (status == PlayServicesStatus.Critical) {
                Logger.error("[" + ACSplashScreenActivity.class.getSimpleName() + "] Not a valid PlayServices APK. Closing the application");
                MessageDialog dialog = new MessageDialog(getString(R.string.app_name), getString(R.string.splashscreen_missing_play_services));
                dialog.show(getSupportFragmentManager(), "gcmErrorDialog");
                recoveryPending = true;
            } else if (status != PlayServicesStatus.TryingToRecover)
                startFlow();
            else {
                Logger.error("[" + ACSplashScreenActivity.class.getSimpleName() + "] Not a valid PlayServices APK. Trying to recover the situation with the user.");
                recoveryPending = true;
            }

        }

        @Override
        protected Object doInBackground(Object... params) {

            // execute(new Integer[0]) passes that Integer[] directly as the varargs array, so this
            // cast succeeds.
            return savePrivacyConsent((Integer[]) params);

        }

        @Override
        protected void onPostExecute(Object object) {
            // savePrivacyConsent returns null, so the value passed here is always null.
            onPrivacyConsentSaved((DialogInterface) object);

        }
    }

    /** This is the listener used when the PlayServices recovery procedures are cancelled by the user */
    private DialogInterface.OnCancelListener cancelListener;

    @Override
    protected void onResume()
    {
        super.onResume();

        // a PlayServices check has just been handled: skip this one
        if ( this.recoveryPending )
        {
            // The flag is cleared, so only one onResume is skipped.
            this.recoveryPending = false;
            return;
        }

        // When the status is installed, nothing happens here: the flow is only started from
        // onCreate, the consent task, cancelListener or onActivityResult.
        PlayServicesStatus status = ACUtils.checkPlayServices(this, true, this.cancelListener);
        if ( status == PlayServicesStatus.Critical )
        {
            Logger.error("[" + ACSplashScreenActivity.class.getSimpleName() + "] Not a valid PlayServices APK. Closing the application");
            MessageDialog dialog = new MessageDialog(getString(R.string.app_name), getString(R.string.splashscreen_missing_play_services));
            dialog.show(getSupportFragmentManager(), "gcmErrorDialog");
            return;
        }

        if ( status == PlayServicesStatus.TryingToRecover )
        {
            Logger.error("[" + ACSplashScreenActivity.class.getSimpleName() + "] Not a valid PlayServices APK. Trying to recover the situation with the user.");
        }
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// A task that onStop cancelled is started again, so the flow goes on from where it stopped.
		if ( this.datacenterTask != null )
		{
			this.fetchDatacenters();
		}

		if ( this.disconnectTask != null )
		{
			this.startDisconnect();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Both tasks are cancelled when the activity stops. Their references are kept (each
		// callback drops its own), so onRestart knows which one to start again.
		if ( this.datacenterTask != null )
		{
			this.datacenterTask.cancelTask();
		}

		if ( this.disconnectTask != null )
		{
			this.disconnectTask.cancelTask();
		}
	}

}
