/*
 * Hosts one editing screen at a time for a cloud server, chosen by ScreenState. Each state puts a
 * new fragment in the page container and sets the Back and Save buttons. Save sends the edit
 * through a background task: a rename, a hardware command, or a resources update built as JSON.
 * The task's listener callback releases the shared loading counter, then shows a result or error
 * dialog. Closing the "updateDoneDialog" opens the jobs list, and closing an "errorDialog" after a
 * session-expired code logs the user out. The edited server, its original snapshot, the matching
 * template and the network lists are kept across recreation and returned to fragments through the
 * overridden getters.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.ProductConfigList;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.ServerOperation;
import it.aruba.cloud.tasks.EditServerNameTask;
import it.aruba.cloud.tasks.EditServerResourcesTask;
import it.aruba.cloud.tasks.ServerCommandTask;
import it.aruba.cloud.tasks.ServerDataTask;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerNameFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerResourcesFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.ResourcesFragment;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is the listener for every task it starts, for the session's service-info fetch and
 * for dismissed dialogs, so each outcome comes back here on a callback.
 */
public class ACCloudServerEditActivity extends BaseActivity implements ACSession.ServiceInfoCallback, ServerCommandTask.CommandListener, EditServerNameTask.EditServerNameListener,
		EditServerResourcesTask.EditServerResourcesListener, ServerDataTask.ServerDataListener, MessageDialog.DismissListener, EditCallbacks {

	/**
	 * Each value picks a fragment, a title and a button layout in showCurrentState. Save starts a
	 * request only in EditName, EditCpuRam, EditHardDisk and EditSmartPackage.
	 */
	public enum ScreenState {

		ActionList,
		ActionListSmart,
		EditName,
		EditCpuRam,
		EditHardDisk,
		EditNetworking,
		EditSmartPackage
	}

	/**
	 * The product config whose id equals the server's template id. It stays null until service
	 * info arrives, and is set back to null on a fetch error or when no product matches.
	 */
	private ProductConfig template;
	private ServerDetails server;
	/**
	 * The baseline that saveHardDisk compares the edited disk counts against.
	 */
	private ServerDetails originalServer;
	/**
	 * Null means not loaded yet. loadNetworking and the EditNetworking branch start a load when
	 * either list is null.
	 */
	private ArrayList<NetworkAddress> ipAddresses;
	private ArrayList<VirtualSwitch> virtualSwitches;
	/**
	 * Counts showLoading calls not yet balanced by hideLoading. The progress indicator is visible
	 * while it is above zero.
	 */
	private int pendingTasks;
	private boolean loading;
	/**
	 * Holds the last code from any failure callback. onMessageDismissed reads it when an error
	 * dialog closes.
	 */
	private int errorCode;
	/**
	 * Chooses between add and replace in showCurrentState, so the container never holds two
	 * stacked fragments.
	 */
	private boolean fragmentAdded;
	/**
	 * Save is enabled only when both are true. ready is false while a save runs, and dataValid is
	 * set by enableNext and disableNext.
	 */
	private boolean ready, dataValid;
	private ScreenState currentState, previousState;
	private Button backButton;
	private Button nextButton;
	/**
	 * Each task field is non-null only while its request runs. Its callback or onStop sets it back
	 * to null.
	 */
	private ServerDataTask loadTask;
	private EditServerNameTask nameTask;
	private EditServerResourcesTask serverTask;
	private ServerCommandTask hardwareTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_ac_cloudserver_manage);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		pendingTasks = 0;
		loading = false;
		fragmentAdded = false;
		ready = true;
		// dataValid starts false, so Save stays disabled until the shown fragment calls
		// enableNext.
		dataValid = false;

		if (savedInstanceState != null) {

			template = savedInstanceState.getParcelable("pTemplate");
			server = savedInstanceState.getParcelable("pServer");
			ipAddresses = savedInstanceState.getParcelableArrayList("aIpAddresses");
			virtualSwitches = savedInstanceState.getParcelableArrayList("aVirtualSwitch");
			currentState = (ScreenState) savedInstanceState.getSerializable("eActivityState");
			previousState = (ScreenState) savedInstanceState.getSerializable("ePreviousActivityState");
			originalServer = savedInstanceState.getParcelable("pOriginalServer");
		} else {

			server = getIntent().getParcelableExtra("server");
		}

		if (currentState == null) {

			currentState = (ScreenState) getIntent().getSerializableExtra("eActivityState");
		}

		if (server == null) {

			// A blank server keeps later calls such as copy and getName from hitting null when the
			// intent carried no server.
			server = new ServerDetails();
		}

		// Back always returns to the screen the activity opened on, which a restored previous state
		// already holds.
		if (previousState == null) {

			previousState = currentState;
		}
		// Snapshot for the disk diff, kept across recreation; it is refreshed only after a save
		// succeeds.
		if (originalServer == null) {

			originalServer = server.copy();
		}

		getSupportActionBar().setTitle(String.format(getString(R.string.tab_account_title), ACSession.getInstance().getUsername()));

		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(onClickListener);
		// Only the edit branches of showCurrentState make Back visible. The action lists keep it
		// hidden.
		backButton.setVisibility(View.INVISIBLE);
		backButton.setText(getString(R.string.dialog_cancel));

		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(onClickListener);
		updateNextButton();

		if (savedInstanceState != null) {

			// After recreation the fragment manager restores the old fragment, so the first
			// showCurrentState must replace it instead of adding a second one.
			fragmentAdded = true;
		}

		showCurrentState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Keys must match those read in onCreate.
		outState.putParcelable("pTemplate", template);
		outState.putParcelable("pServer", server);
		outState.putParcelable("pOriginalServer", originalServer);
		outState.putParcelableArrayList("aIpAddresses", ipAddresses);
		outState.putParcelableArrayList("aVirtualSwitch", virtualSwitches);
		outState.putSerializable("eActivityState", currentState);
		outState.putSerializable("ePreviousActivityState", previousState);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {

		super.onStart();

		// The networking load that onStop cancelled starts again; it skips lists already held.
		if (currentState == ScreenState.EditNetworking && loadTask == null) {

			loadNetworking();
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		// Cancels running work so no callback reaches a stopped activity, and releases its loading;
		// onStart loads again, and a cancelled save gives Save and Back back to the user.
		if (loadTask != null) {

			loadTask.cancelTask();
			loadTask = null;
			hideLoading();
		}

		if (nameTask != null) {

			nameTask.cancelTask();
			nameTask = null;
			saveEnded();
		}

		if (serverTask != null) {

			serverTask.cancelTask();
			serverTask = null;
			saveEnded();
		}

		if (hardwareTask != null) {

			hardwareTask.cancelRequest();
			hardwareTask = null;
			saveEnded();
		}
	}

	/**
	 * Ends a save that failed or was cancelled: the loading is released and Save and Back work
	 * again.
	 */
	private void saveEnded() {

		hideLoading();
		ready = true;
		updateNextButton();
		backButton.setEnabled(true);
	}

	/**
	 * Example: if a fragment calls enableNext while a save runs, ready is still false, so Save
	 * stays disabled until saveEnded sets ready back to true.
	 */
	private void updateNextButton() {

		nextButton.setEnabled(ready && dataValid);
	}

	/**
	 * Each call adds a pending task, released in onServiceInfoReceived or onServiceInfoError.
	 */
	private void ensureTemplateLoaded() {

		showLoading();
		// The result comes back in onServiceInfoReceived or onServiceInfoError, and each of them
		// calls hideLoading once.
		ACSession.getInstance().fetchServiceInfo(this);
	}

	private void loadNetworking() {

		// When both lists are already held, nothing is loaded and the loading count does not
		// change.
		if (ipAddresses == null || virtualSwitches == null) {

			showLoading();

			// The showLoading above already counts the new task, so the count held for the
			// replaced task is released here to keep the balance.
			if (loadTask != null) {

				loadTask.cancelTask();
				hideLoading();
			}

			loadTask = new ServerDataTask();
			loadTask.setListener(this);
			loadTask.execute();
		}
	}

	/**
	 * Turns off Save and Back so the same edit can't be sent twice or left mid-request. The
	 * outcome arrives in onRenamed or onRenameFailed.
	 */
	private void saveName() {

		showLoading();

		ready = false;
		updateNextButton();
		backButton.setEnabled(false);

		if (nameTask != null) {

			nameTask.cancelTask();
		}

		nameTask = new EditServerNameTask();
		nameTask.setListener(this);
		// Sends the whole current server object, which holds whatever the name fragment changed.
		nameTask.execute(server);
	}

	/**
	 * Sends the edited server as a HardwareUpgrade command. The outcome arrives in onSuccess or
	 * onError.
	 */
	private void saveCpuRam() {

		showLoading();

		ready = false;
		updateNextButton();
		backButton.setEnabled(false);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);

		// The controls are disabled only when the shown fragment is the resources fragment. Any
		// other fragment is left as it is.
		if (fragment instanceof CloudServerResourcesFragment) {

			((CloudServerResourcesFragment) fragment).disableControls();
		}

		ServerOperation operation = new ServerOperation();
		operation.setObject(server);
		operation.setCommand(AppConstants.ServerCommand.HardwareUpgrade);

		if (hardwareTask != null) {

			hardwareTask.cancelRequest();
		}

		hardwareTask = new ServerCommandTask();
		hardwareTask.setListener(this);
		hardwareTask.execute(operation);
	}

	/**
	 * Builds a VirtualDisks list holding only the disk types whose size changed, and sends it
	 * through EditServerResourcesTask. The outcome arrives in onUpdated or onUpdateFailed.
	 */
	private void saveHardDisk() {

		showLoading();

		ready = false;
		updateNextButton();
		backButton.setEnabled(false);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);

		if (fragment instanceof CloudServerResourcesFragment) {

			((CloudServerResourcesFragment) fragment).disableControls();
		}

		try {

			JSONObject dataJson = new JSONObject();
			dataJson.put("Username", ACSession.getInstance().getUsername());
			// The auth token goes in the "Password" field. The raw password is not read here.
			dataJson.put("Password", ACSession.getInstance().getAuthToken());

			JSONObject serverJson = new JSONObject();
			dataJson.put("Server", serverJson);

			serverJson.put("ServerId", server.getId());
			serverJson.put("RestartAfterExecuted", server.isRestartServerAfterApplyChanges());

			JSONArray disksJson = new JSONArray();
			serverJson.put("VirtualDisks", disksJson);

			// Compare the edited disks with the original ones to decide create, delete or resize
			for (Map.Entry<AppConstants.ResourceType, Integer> entry : server.getHdCounts().entrySet()) {

				AppConstants.DiskOperation diskOperation = AppConstants.DiskOperation.Unknown;
				Integer hdCount = null;

				if (originalServer.getHdCounts().get(entry.getKey()) == null) {

					if (entry.getValue() == null) {

						continue;
					} else {

						diskOperation = AppConstants.DiskOperation.Create;
						hdCount = entry.getValue();
					}
				} else if (entry.getValue() == null) {

					diskOperation = AppConstants.DiskOperation.Delete;
					// A delete reports the original size, because the edited value is null.
					hdCount = originalServer.getHdCounts().get(entry.getKey());
				} else if (!originalServer.getHdCounts().get(entry.getKey()).equals(entry.getValue())) {

					diskOperation = AppConstants.DiskOperation.Resize;
					hdCount = entry.getValue();
				} else {

					continue;
				}

				if (diskOperation != AppConstants.DiskOperation.Unknown && hdCount != null) {

					JSONObject diskJson = new JSONObject();

					diskJson.put("Size", hdCount.intValue());
					// The resource type key is turned into a disk type code by toDiskType, and the
					// operation into its value code.
					diskJson.put("VirtualDiskType", entry.getKey().toDiskType().getValue());
					diskJson.put("VirtualDiskUpdateType", diskOperation.getValue());

					disksJson.put(diskJson);
				}
			}

			if (serverTask != null) {

				serverTask.cancelTask();
			}

			serverTask = new EditServerResourcesTask();
			serverTask.setListener(this);
			serverTask.execute(dataJson);
		} catch (Exception ex) {

			new MessageDialog(getString(R.string.exception_generic)).show(getSupportFragmentManager(), "errorDialog");
		}
	}

	/**
	 * Sends only the chosen package id, the server's billing id, with no disk list. It goes
	 * through the same resources task, so onUpdated and onUpdateFailed handle it too.
	 */
	private void saveSmartPackage() {

		showLoading();

		ready = false;
		updateNextButton();
		backButton.setEnabled(false);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);

		if (fragment instanceof ResourcesFragment) {

			((ResourcesFragment) fragment).disableControls();
		}

		try {

			JSONObject dataJson = new JSONObject();
			dataJson.put("Username", ACSession.getInstance().getUsername());
			dataJson.put("Password", ACSession.getInstance().getAuthToken());

			JSONObject serverJson = new JSONObject();
			dataJson.put("Server", serverJson);

			serverJson.put("ServerId", server.getId());
			serverJson.put("RestartAfterExecuted", server.isRestartServerAfterApplyChanges());
			serverJson.put("SmartVMWarePackageID", server.getBillingId());

			if (serverTask != null) {

				serverTask.cancelTask();
			}

			serverTask = new EditServerResourcesTask();
			serverTask.setListener(this);
			serverTask.execute(dataJson);
		} catch (Exception ex) {

			new MessageDialog(getString(R.string.exception_generic)).show(getSupportFragmentManager(), "errorDialog");
		}
	}

	/**
	 * Builds a new fragment on every call. The CPU/RAM, hard disk and smart package states start a
	 * template fetch while template is null, and each such call adds one to pendingTasks.
	 */
	private void showCurrentState() {

		String actionBarTitle;
		Fragment fragmentInstance;

		switch (currentState) {

			case ActionListSmart:

				fragmentInstance = new ACEditListFragment();
				// Action lists hide the bar that holds Back and Save.
				findViewById(R.id.manage_actionbar).setVisibility(View.GONE);
				actionBarTitle = server.getName();
				break;

			case EditName:

				fragmentInstance = new CloudServerNameFragment(CloudServerNameFragment.CloudServerMode.EditNameMode);
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setText(R.string.dialog_save);
				findViewById(R.id.manage_actionbar).setVisibility(View.VISIBLE);
				actionBarTitle = getString(R.string.edit_name_action);
				break;

			case EditCpuRam:

				if (template == null) {

					ensureTemplateLoaded();
				}

				fragmentInstance = new CloudServerResourcesFragment(CloudServerResourcesFragment.ResourceMode.EditCpuRamMode);
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setText(R.string.dialog_save);
				findViewById(R.id.manage_actionbar).setVisibility(View.VISIBLE);
				actionBarTitle = getString(R.string.edit_cpu_ram_action);
				break;

			case EditHardDisk:

				if (template == null) {

					ensureTemplateLoaded();
				}

				fragmentInstance = new CloudServerResourcesFragment(CloudServerResourcesFragment.ResourceMode.EditHardDiskMode);
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setText(R.string.dialog_save);
				findViewById(R.id.manage_actionbar).setVisibility(View.VISIBLE);
				actionBarTitle = getString(R.string.edit_harddisk_action);
				break;

			case EditNetworking:

				if (ipAddresses == null || virtualSwitches == null) {

					loadNetworking();
				}

				fragmentInstance = new EditNetworkingFragment();
				backButton.setVisibility(View.VISIBLE);
				// Networking has nothing to save here, so Save is hidden and only Back shows.
				nextButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.manage_actionbar).setVisibility(View.VISIBLE);
				actionBarTitle = getString(R.string.edit_networking_action);
				break;

			case EditSmartPackage:

				if (template == null) {

					ensureTemplateLoaded();
				}

				// The fragment gets the server's hypervisor type value and current billing id, so
				// it opens on the server's present package.
				fragmentInstance = new ResourcesFragment(ResourcesFragment.Mode.EditMode, server.getHypervisorType().getValue(), server.getBillingId());
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setText(R.string.dialog_save);
				findViewById(R.id.manage_actionbar).setVisibility(View.VISIBLE);
				actionBarTitle = getString(R.string.edit_cpu_ram_hd_action);
				break;

			case ActionList:
			default:

				fragmentInstance = new EditActionListFragment();
				findViewById(R.id.manage_actionbar).setVisibility(View.GONE);
				actionBarTitle = server.getName();
				break;
		}

		getSupportActionBar().setTitle(actionBarTitle);

		FragmentTransaction transaction;

		if (!fragmentAdded) {

			fragmentAdded = true;
			transaction = getSupportFragmentManager().beginTransaction().add(R.id.page_fragment_container, fragmentInstance);
		} else {

			transaction = getSupportFragmentManager().beginTransaction().replace(R.id.page_fragment_container, fragmentInstance);
		}

		// The transaction is committed at once. The fragment's lookups through findFragmentById in
		// later callbacks expect it to be in place.
		transaction.commit();
	}

	@Override
	public void onOperationStarted() {

		backButton.setEnabled(false);
	}

	@Override
	public void onOperationFinished() {

		// Frees Back and releases one pending count. hideLoading clamps the count at zero if there
		// was no matching showLoading.
		backButton.setEnabled(true);
		hideLoading();
	}

	@Override
	public void refreshMenu() {

		supportInvalidateOptionsMenu();
	}

	// OnClickListener

	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {

			switch (view.getId()) {

				case R.id.backButton:
					currentState = previousState;
					break;

				case R.id.nextButton:

					switch (currentState) {

						case EditName:
							saveName();
							return;

						case EditCpuRam:
							saveCpuRam();
							return;

						case EditHardDisk:
							saveHardDisk();
							return;

						case EditSmartPackage:
							saveSmartPackage();
							return;
					}

					// Save in a state with no save path, such as an action list, only redraws the
					// current state.
					break;

				default:
					currentState = ScreenState.ActionList;
					break;
			}

			showCurrentState();
		}
	};

	@Override
	public ProductConfig getTemplate() {

		return template;
	}

	@Override
	public ServerDetails getServer() {

		return server;
	}

	@Override
	public ArrayList<VirtualSwitch> getVirtualSwitches() {

		return virtualSwitches;
	}

	/**
	 * Returns the addresses whose server id is 0. Example: ids 0, 7 and 0 give two addresses.
	 * Before the list loads, an empty list is returned instead of null.
	 */
	@Override
	public ArrayList<NetworkAddress> getAvailableIpAddresses() {

		if (ipAddresses == null) {

			return new ArrayList<>();
		}

		ArrayList<NetworkAddress> freeAddresses = new ArrayList<>();

		for (NetworkAddress networkAddress : ipAddresses) {

			if (networkAddress.getServerId() == 0) {

				freeAddresses.add(networkAddress);
			}
		}

		return freeAddresses;
	}

	@Override
	public void showLoading() {

		// Only the step from 0 to 1 turns the indicator on and refreshes the menu. Later calls
		// only count.
		pendingTasks++;

		if (pendingTasks == 1) {

			loading = true;
			setSupportProgressBarIndeterminateVisibility(true);
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void hideLoading() {

		// Clamping at zero matters: a count left at -1 would make the next showLoading reach 0
		// rather than 1, and the indicator would not appear.
		pendingTasks--;

		if (pendingTasks <= 0) {

			pendingTasks = 0;
			loading = false;
			setSupportProgressBarIndeterminateVisibility(false);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The hardware command failed. The task is dropped, Save and Back are restored, and the code
	 * is kept so the dialog's dismissal can check it.
	 */
	@Override
	public void onError(int errorCode) {

		this.errorCode = errorCode;
		hardwareTask = null;

		saveEnded();
		new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
	}

	@Override
	public void onRenameFailed(int errorCode) {

		this.errorCode = errorCode;
		nameTask = null;

		saveEnded();
		new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
	}

	@Override
	public void onUpdateFailed(int errorCode) {

		this.errorCode = errorCode;
		serverTask = null;

		saveEnded();
		new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
	}

	/**
	 * No save is running during a template fetch, so only the loading count is released, not the
	 * buttons.
	 */
	@Override
	public void onServiceInfoError(int errorCode) {

		this.errorCode = errorCode;
		template = null;

		hideLoading();
		new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
	}

	/**
	 * Both lists are cleared, so the next onStart or networking screen starts the load again.
	 */
	@Override
	public void onServerDataLoadFailed(int errorCode) {

		this.errorCode = errorCode;
		ipAddresses = null;
		virtualSwitches = null;
		loadTask = null;

		hideLoading();
		new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
	}

	@Override
	public void disableNext() {

		dataValid = false;
		updateNextButton();
	}

	@Override
	public void enableNext() {

		dataValid = true;
		updateNextButton();
	}

	@Override
	public ArrayList<NetworkAddress> getIpAddresses() {

		return ipAddresses;
	}

	/**
	 * Returns a one-entry list holding the template, which is null if service info hasn't arrived
	 * or matched.
	 */
	@Override
	public ProductConfigList getCatalog() {

		ProductConfigList result = new ProductConfigList();
		result.add(template);

		return result;
	}

	@Override
	public void onServiceInfoReceived() {

		template = null;

		// Takes the first product whose config id equals the server's template id. Later matches
		// are ignored.
		for (ProductConfig product : ACSession.getInstance().getServiceInfo()) {

			if (product.getConfigId() == server.getTemplateId()) {

				template = product;
				break;
			}
		}

		hideLoading();

		// On a match, the shown fragment is refreshed by its type. With no match, an error dialog
		// appears and template stays null.
		if (template != null) {

			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);

			if (fragment instanceof CloudServerNameFragment) {

				((CloudServerNameFragment) fragment).refreshViews();
			} else if (fragment instanceof CloudServerResourcesFragment) {

				((CloudServerResourcesFragment) fragment).populateFromResources();
			} else if (fragment instanceof EditNetworkingFragment) {

				((EditNetworkingFragment) fragment).refresh();
			} else if (fragment instanceof ResourcesFragment) {

				((ResourcesFragment) fragment).refreshView();
			}
		} else {

			new MessageDialog(getString(R.string.edit_sync_template_error)).show(getSupportFragmentManager(), "errorDialog");
		}
	}

	@Override
	public void onServerDataLoaded(ArrayList<NetworkAddress> networkAddresses, ArrayList<VirtualSwitch> switches) {

		ipAddresses = networkAddresses;
		virtualSwitches = switches;
		loadTask = null;

		hideLoading();
		// Only the resources and networking fragments use these lists, so only they are refreshed.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);

		if (fragment instanceof CloudServerResourcesFragment) {

			((CloudServerResourcesFragment) fragment).refreshNetworkingViews();
		} else if (fragment instanceof EditNetworkingFragment) {

			((EditNetworkingFragment) fragment).refresh();
		}
	}

	/**
	 * The hardware command was accepted. The dialog's "updateDoneDialog" tag makes its dismissal
	 * open the jobs list.
	 */
	@Override
	public void onSuccess(ServerOperation serverOperation) {

		hardwareTask = null;

		hideLoading();
		new MessageDialog(getString(R.string.cloud_command_executing)).show(getSupportFragmentManager(), "updateDoneDialog");
	}

	@Override
	public void onMessageDismissed(DialogFragment dialog) {

		// Dialogs with no tag are ignored.
		String tag = dialog.getTag();

		if (tag == null) {

			return;
		}

		if (tag.equals("updateDoneDialog")) {

			// The back stack is built from the jobs list's declared parents, then the jobs list
			// itself, and sent once through a one-shot PendingIntent with request code 0.
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
			taskStackBuilder.addParentStack(ACJobsListActivity.class);
			taskStackBuilder.addNextIntent(new Intent(this, ACJobsListActivity.class));

			try {

				PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {

				// the jobs list simply does not open
			}
		} else if (tag.equals("errorDialog")) {

			// A dialog tagged "errorDialog" logs the user out only when the last error code equals
			// AppConstants.getSessionExpiredCode().
			if (errorCode == AppConstants.getSessionExpiredCode()) {

				ACApplication.logout();
			}
		}
	}

	@Override
	public void onRenamed() {

		// The snapshot is refreshed before the activity closes, so it matches the saved server.
		originalServer = server.copy();
		nameTask = null;

		hideLoading();
		finish();
	}

	@Override
	public void onUpdated() {

		// Refreshing the snapshot makes the next disk save compare against the values just sent,
		// instead of sending the same changes again.
		originalServer = server.copy();
		serverTask = null;

		hideLoading();
		new MessageDialog(getString(R.string.cloud_command_executing)).show(getSupportFragmentManager(), "updateDoneDialog");
	}

	/**
	 * Changes only currentState. previousState keeps the opening screen, so Back from the chosen
	 * edit goes back there.
	 */
	@Override
	public void onEditActionSelected(ScreenState state) {

		currentState = state;
		showCurrentState();
	}
}
