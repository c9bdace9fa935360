/*
 * Runs the create-cloud-server wizard: a ViewState decides which page fragment fills the
 * container, and Back and Next move one step at a time, clamped at both ends. The activity owns
 * the ServerDetails being built and serves it to the page fragments through the host interfaces,
 * along with the catalog template, the network lists and the price list. Catalog, network and
 * price loads run asynchronously. Each one raises a shared loading counter, and its callback
 * lowers the counter, stores the result and refreshes the current fragment when that fragment
 * shows the data. Next works only once the catalog has arrived and the page has called enableNext.
 * On the summary page, Next submits a creation task, and dismissing the result dialog opens the
 * jobs list, logs out or finishes.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.create;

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
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.BillingItem;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.ProductConfigList;
import it.aruba.cloud.model.VirtualSwitch;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.tasks.CreateCloudServerTask;
import it.aruba.cloud.tasks.PriceListTask;
import it.aruba.cloud.tasks.ServerDataTask;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerNameFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerResourcesFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.ResourcesFragment;
import it.aruba.cloud.ui2.BaseActivity;

import java.util.ArrayList;

public class ACCloudServerCreateActivity extends BaseActivity implements ACSession.ServiceInfoCallback, CreateCloudServerTask.CreateServerListener, ServerDataTask.ServerDataListener, PriceListTask.PriceListListener, MessageDialog.DismissListener, CreateCallbacks {
    // handlers
    private ServerDataTask loadNetworkTask;
    /**
     * A task reference is non-null only while its request runs. Callbacks and onStop reset it to
     * null, and onStart and the loaders test for that null.
     */
    private PriceListTask priceListTask;
    private CreateCloudServerTask createTask;

    // persistent data
    private int loadingCount;
    /**
     * Set true when showLoading takes loadingCount from 0 to 1, and false when hideLoading brings
     * it back to 0.
     */
    private boolean loading;

    /**
     * Cache of the catalog entry for the server's template id. getTemplate looks it up again
     * whenever that id changes.
     */
    private ProductConfig template;
    private ServerDetails server;

    private ArrayList<NetworkAddress> ipAddresses;
    private ArrayList<VirtualSwitch> virtualSwitches;
    /**
     * Not written to the saved state, so after recreation loadPriceList fetches it again when the
     * summary is shown.
     */
    private ArrayList<BillingItem> priceList;

    /**
     * Chooses which fragment each page shows. It is set through showStep and kept in the saved
     * state.
     */
    private boolean smartMode;

    // aux data
    private int errorCode;

    // ui parts
    private Button backButton;
    private Button nextButton;

    /**
     * False until the first page fragment is placed. The first transaction uses add and every
     * later one uses replace.
     */
    private boolean pageAttached;
    private ACCloudServerCreateActivity.ViewState viewState;

    // async states
    private boolean templateReady;
    /**
     * Set by page fragments through enableNext and disableNext. templateReady is set when the
     * catalog arrives and cleared while a creation runs. Next needs both flags.
     */
    private boolean resourcesReady;

    private View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewState newState;
            switch (v.getId()) {
                case R.id.backButton:
                    newState = viewState.previous();
                    break;
                case R.id.nextButton:
                    // On the summary, Next submits instead of moving on. viewState stays
                    // SummaryView, so a failed or cancelled creation leaves the user on the same
                    // page.
                    if (viewState == ViewState.SummaryView) {
                        createServer();
                        return;
                    } else {
                        newState = viewState.next();
                    }
                    break;
                // A click from any other view resets the wizard to the intro page.
                default:
                    newState = ViewState.IntroView;
                    break;

            }

            viewState = newState;
            showCurrentPage();
        }
    };

    /**
     * Wizard pages in order. Step numbers must run consecutively from 0, because previous and next
     * find a neighbour by step minus or plus one.
     */
    public enum ViewState {
        ServerTypeChoice(0),
        IntroView(1),
        ResourcesView(2),
        SummaryView(3);

        private int step;

        ViewState(int i) {
            this.step = i;
        }

        public int getStep() {
            return step;
        }

        /**
         * Linear scan that returns null for a step with no page, such as -1 or 4; previous and
         * next turn that null into a clamp.
         */
        public static ViewState fromStep(int step) {
            for (ViewState state: ViewState.values()) {
                if (step == state.getStep()) {
                    return state;
                }
            }
            return null;
        }

        /**
         * Example: IntroView(1) yields ServerTypeChoice(0), while ServerTypeChoice asks
         * fromStep(-1), gets null and stays ServerTypeChoice.
         */
        public ViewState previous() {
            // if out of bounds, stick to the bottom
            ViewState previous = ViewState.fromStep(step - 1);
            return previous == null ? ViewState.ServerTypeChoice : previous;
        }

        /**
         * Example: SummaryView(3) asks fromStep(4), gets null and stays SummaryView.
         */
        public ViewState next() {
            // if out of bounds, stick to the top
            ViewState next = ViewState.fromStep(step + 1);
            return next == null ? ViewState.SummaryView : next;
        }
    }

    /**
     * Either flag being false greys Next out, whether the catalog is missing or the page has
     * reported its data unusable.
     */
    private void updateNextButton() {
        nextButton.setEnabled(templateReady && resourcesReady);
    }

    /**
     * Builds a new fragment for viewState on every call, picking the smart or classic variant from
     * smartMode. It then sets the buttons and title and commits the fragment into the container.
     */
    private void showCurrentPage() {
        Fragment fragment;
        switch (viewState) {
            case ResourcesView:
                // always go for it
                if (ipAddresses == null || virtualSwitches == null) {
                    loadNetworkData();
                }

                if (isSmartMode()) {
                    fragment = new ResourcesFragment(ResourcesFragment.Mode.CreateMode);
                } else {
                    fragment = new CloudServerResourcesFragment(CloudServerResourcesFragment.ResourceMode.CreateMode);
                }

                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.dialog_next);
                getSupportActionBar().setTitle(getString(R.string.create_resources_title));
                break;

            case SummaryView:
                if (isSmartMode()) {
                    fragment = new CreatePasswordFragment();
                } else {
                    fragment = new ManageSummaryFragment();
                }

                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.dialog_create_server);
                getSupportActionBar().setTitle(getString(R.string.create_summary_title));

                // The price list is fetched on reaching the summary. loadPriceList skips the fetch
                // once it is loaded.
                loadPriceList();
                break;

            case IntroView:
                if (isSmartMode()) {
                    fragment = new CloudServerNameFragment(CloudServerNameFragment.CloudServerMode.CreateSmartMode);
                } else {
                    fragment = new CloudServerNameFragment(CloudServerNameFragment.CloudServerMode.CreateMode);
                }

                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.dialog_next);
                getSupportActionBar().setTitle(getString(R.string.create_intro_title));
                break;

            // ServerTypeChoice lands here. The activity offers no Back or Next on this page;
            // showStep is the other way the activity changes page.
            default:
                fragment = new CreateOptionsFragment();

                // disable local navigation commands
                backButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                nextButton.setText(R.string.dialog_next);
                break;
        }

        FragmentTransaction transaction;
        // When pageAttached is already true, replace swaps out the fragment in the container
        // instead of stacking a second one on top.
        if (!pageAttached) {
            pageAttached = true;
            transaction = getSupportFragmentManager().beginTransaction().add(R.id.page_fragment_container, fragment);
        } else {
            transaction = getSupportFragmentManager().beginTransaction().replace(R.id.page_fragment_container, fragment);
        }
        transaction.commit();
    }

    /**
     * Clears templateReady so Next stays off until onServiceInfoReceived. The catalog result
     * arrives through the ServiceInfoCallback methods.
     */
    private void loadTemplate() {
        showLoading();
        templateReady = false;
        updateNextButton();
        ACSession.getInstance().fetchServiceInfo(this);
    }

    private void loadPriceList() {
        // The price list is loaded once per activity. A load error clears priceList, so the next
        // visit to the summary retries.
        if (priceList != null) {
            return;
        }

        // If an older task is still pending, it is detached and its loading unit released, so the
        // counter keeps one unit per running task.
        showLoading();
        if (priceListTask != null) {
            priceListTask.detach();
            hideLoading();
        }

        priceListTask = new PriceListTask();
        priceListTask.setListener(this);
        priceListTask.execute();
    }

    private void loadNetworkData() {
        if (ipAddresses != null && virtualSwitches != null) {
            return;
        }

        // As in loadPriceList, a pending older task is cancelled and its loading unit released
        // before the new task takes one.
        showLoading();
        if (loadNetworkTask != null) {
            loadNetworkTask.cancelTask();
            hideLoading();
        }

        loadNetworkTask = new ServerDataTask();
        loadNetworkTask.setListener(this);
        loadNetworkTask.execute();
    }

    /**
     * Locks the wizard during submission: templateReady is cleared so Create greys out, Back is
     * disabled, and a classic summary page disables its own controls. onStop undoes this if it
     * cancels the task. The success and failure callbacks only release the loading unit and show a
     * dialog.
     */
    private void createServer() {
        showLoading();

        // disable call-to-action
        templateReady = false;
        updateNextButton();
        backButton.setEnabled(false);

        // blindly disable the child controls, if any
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
        if (fragment instanceof ManageSummaryFragment) {
            ((ManageSummaryFragment)fragment).disableControls();
        }

        try {
            CreateCloudServerTask.ServerRequest request = new CreateCloudServerTask.ServerRequest();
            request.server = ACCloudServerCreateActivity.this.server;
            // The request label is the OS-type name derived from the cached template's type.
            request.label = ErrorMessages.osTypeName(template.getTemplateType());

            // Any earlier creation task is cancelled first, so at most one runs at a time.
            if (createTask != null) {
                createTask.cancelTask();
            }
            createTask = new CreateCloudServerTask();
            createTask.setListener(ACCloudServerCreateActivity.this);
            createTask.execute(request);

        } catch (Exception e) {
            new MessageDialog(getString(R.string.exception_generic)).show(getSupportFragmentManager(), "errorDialog");
            return;
        }
    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {
        // Dialogs are told apart by the tag they were shown with, and an untagged dialog is
        // ignored.
        if (dialog.getTag() == null) return;

        if (dialog.getTag().equals("createDoneDialog")) {
            // done: go up to the jobs list
            Intent syntheticParent;
            // After a successful creation the app moves to the jobs list with its parent stack
            // built, so Up from there goes through the list's parents, not back into this wizard.
            syntheticParent = new Intent(this, ACJobsListActivity.class);

            TaskStackBuilder up = TaskStackBuilder.create(this);
            up.addParentStack(ACJobsListActivity.class);
            up.addNextIntent(syntheticParent);
            try {
                // The one-shot pending intent is sent at once. If it was already cancelled, the
                // exception is swallowed and the wizard stays open.
                up.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT).send();
            } catch (PendingIntent.CanceledException e) {
            }
        } else if (dialog.getTag().equals("createErrorDialog")) {
            // logout on the session error code, otherwise close
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            } else {
                finish();
            }
        } else if (dialog.getTag().equals("errorDialog")) {
            // For the other load errors the user stays on the current page unless the session has
            // expired.
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }
    }

    /* Creator asynchronous helpers */

    @Override
    public void showStep(ViewState state, boolean smartMode) {
        // Page and mode are set together before rendering, because showCurrentPage picks each
        // page's fragment from smartMode.
        viewState = state;
        setSmartMode(smartMode);
        showCurrentPage();
    }

    public void setSmartMode(boolean smartMode) {
        this.smartMode = smartMode;
    }

    /* Listeners */

    @Override
    public void onServerDataLoaded(ArrayList<NetworkAddress> ipAddresses, ArrayList<VirtualSwitch> virtualSwitches) {
        // Storing both lists stops loadNetworkData from fetching again. Only a
        // CloudServerResourcesFragment is refreshed here; other pages read the lists when they
        // next ask the host.
        this.ipAddresses = ipAddresses;
        this.virtualSwitches = virtualSwitches;
        this.loadNetworkTask = null;
        hideLoading();

        // update views
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
        if (fragment instanceof CloudServerResourcesFragment) {
            ((CloudServerResourcesFragment)fragment).refreshNetworkingViews();
        }
    }

    @Override
    public void onSuccess() {
        // Releases the loading unit taken by createServer and reports through createDoneDialog,
        // whose dismissal opens the jobs list.
        createTask = null;
        hideLoading();

        new MessageDialog(getString(R.string.cloud_command_executing)).show(getSupportFragmentManager(), "createDoneDialog");
    }

    @Override
    public void onFailure(int errorCode) {
        // The code is kept so that dismissing createErrorDialog can choose between logging out and
        // finishing the activity.
        this.errorCode = errorCode;
        createTask = null;
        hideLoading();

        new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "createErrorDialog");
    }

    @Override
    public void onPriceListLoaded(ArrayList<BillingItem> priceList) {
        // Storing the list makes later loadPriceList calls return early. The page is refreshed
        // only when it is one of the two summary fragments.
        this.priceList = priceList;
        priceListTask = null;
        hideLoading();

        // update views
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
        if (fragment instanceof ManageSummaryFragment) {
            ((ManageSummaryFragment)fragment).updateSummary();
        } else if (fragment instanceof CreatePasswordFragment) {
            ((CreatePasswordFragment)fragment).updateMonthlyCost();
        }
    }

    @Override
    public ServerDetails getServer() {
        return server;
    }

    @Override
    public ProductConfig getTemplate() {
        // The held template is reused while its config id matches the server's template id;
        // otherwise it is looked up in the session catalog. Example: with template 7 cached and
        // the server now on template 12, the ids differ and findById(12) replaces it. When a
        // lookup is needed but the catalog is not loaded yet, the method returns null.
        ProductConfigList catalog = ACSession.getInstance().getServiceInfo();
        if (template == null || template.getConfigId() != server.getTemplateId()) {
            if (catalog == null) {
                return null;
            }

            template = catalog.findById(server.getTemplateId());
        }

        return template;
    }

    @Override
    public void onPriceListError(int errorCode) {
        this.errorCode = errorCode;
        // priceList is nulled so the next visit to the summary tries the load again.
        priceList = null;
        priceListTask = null;
        hideLoading();

        new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public void onServerDataLoadFailed(int errorCode) {
        this.errorCode = errorCode;
        // Both lists are nulled so loadNetworkData retries the next time the resources page is
        // shown.
        ipAddresses = null;
        virtualSwitches = null;
        loadNetworkTask = null;
        hideLoading();

        new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public ArrayList<NetworkAddress> getIpAddresses() {
        return ipAddresses;
    }

    @Override
    public void onServiceInfoError(int errorCode) {
        // templateReady stays false after a catalog error, so Next stays disabled, and the next
        // onStart fetches the catalog again.
        this.errorCode = errorCode;
        hideLoading();

        new MessageDialog(ErrorMessages.getMessage(errorCode)).show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public ArrayList<NetworkAddress> getAvailableIpAddresses() {
        // Builds a new list on each call holding only the addresses whose server id is 0. For
        // example, three addresses with server ids 0, 15 and 0 give the first and the third.
        ArrayList<NetworkAddress> list = new ArrayList<NetworkAddress>();
        for (NetworkAddress addr : ipAddresses) {
            if (addr.getServerId() == 0) {
                list.add(addr);
            }
        }

        return list;
    }

    @Override
    public ArrayList<VirtualSwitch> getVirtualSwitches() {
        return virtualSwitches;
    }

    @Override
    public void hideLoading() {
        // Counts down one pending load. The spinner is hidden only when none remain, and a count
        // pushed below zero by an extra call is reset to 0.
        loadingCount--;

        if (loadingCount <= 0) {
            loadingCount = 0;
            loading = false;
            setSupportProgressBarIndeterminateVisibility(false);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public ProductConfigList getCatalog() {
        return ACSession.getInstance().getServiceInfo();
    }


    @Override
    public void disableNext() {
        // Called by page fragments when their data is unusable. It clears only the page flag and
        // leaves templateReady as it is.
        resourcesReady = false;
        updateNextButton();
    }

    /* Host Activity services */

    @Override
    public void showLoading() {
        // Only the step from 0 to 1 shows the spinner. Example: two loads give a count of 2 with
        // one spinner; the first hideLoading leaves 1 with the spinner still on, and the second
        // brings 0 and hides it.
        loadingCount++;

        if (loadingCount == 1) {
            loading = true;
            setSupportProgressBarIndeterminateVisibility(true);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void enableNext() {
        // Called by page fragments once their data is valid. Next lights up only if templateReady
        // is also true.
        resourcesReady = true;
        updateNextButton();
    }

    @Override
    public void onServiceInfoReceived() {
        // Releases the unit taken by loadTemplate and marks the catalog ready, and a
        // CloudServerNameFragment on screen redraws. getTemplate reads the catalog from the
        // session, not from this callback.
        hideLoading();
        templateReady = true;
        updateNextButton();

        // update view
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
        if (fragment instanceof CloudServerNameFragment) {
            ((CloudServerNameFragment)fragment).refreshViews();
        }
    }

    @Override
    public ArrayList<BillingItem> getResourceItems() {
        // Null until the price list loads, and null again after a price-list error.
        return priceList;
    }

    public boolean isSmartMode() {
        return smartMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get progress and action bars
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_cloudserver_manage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        // None of these counters or flags is saved, so they start cleared even after a restore.
        // onStart then reloads the catalog because templateReady is false.
        loadingCount = 0;
        loading = false;
        pageAttached = false;

        templateReady = false;
        resourcesReady = false;

        // fetch cached info
        if (savedInstanceState != null) {
            // Reads back exactly what onSaveInstanceState wrote, under the same keys.
            template = savedInstanceState.getParcelable("pTemplate");

            server = savedInstanceState.getParcelable("pServer");

            ipAddresses = savedInstanceState.getParcelableArrayList("aIpAddresses");
            virtualSwitches = savedInstanceState.getParcelableArrayList("aVirtualSwitch");

            viewState = (ViewState)savedInstanceState.getSerializable("eActivityState");
            smartMode = savedInstanceState.getBoolean("bSmartMode");
        }


        // initialize controllers
        backButton = (Button)findViewById(R.id.backButton);
        backButton.setOnClickListener(navigationListener);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setText(getString(R.string.dialog_back));

        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(navigationListener);
        // Both ready flags are false at this point, so Next starts disabled.
        updateNextButton();

        // A fresh start opens on the server type choice.
        if (viewState == null) {
            viewState = ViewState.ServerTypeChoice;
        }

        if (server == null) {
            server = new ServerDetails();
        }

        // force initialization of the ethernet interfaces
        if (server.getEthernetConfiguration().size() == 0) {
            ArrayList<ServerDetails.EthernetInterface> ethernetInterfaces = server.getEthernetConfiguration();

            ServerDetails.EthernetInterface eth;

            // ETH0 - default for all types
            eth = new ServerDetails.EthernetInterface();
            {
                eth.setType(AppConstants.EthernetInterfaceType.EthernetInterfacePublicIp);

                ArrayList<NetworkAddress> ipList = eth.getAddresses();
                NetworkAddress ip = new NetworkAddress();
                ip.setSelfAssigned(true);
                ip.setValue(getString(R.string.create_networking_auto_ip));
                ip.setSubnetMask(getString(R.string.empty_value));
                ip.setGateway(getString(R.string.empty_value));
                ipList.add(ip);
            }
            ethernetInterfaces.add(eth);

            // ETH1 - default for all types
            eth = new ServerDetails.EthernetInterface();
            {
                eth.setType(AppConstants.EthernetInterfaceType.EthernetInterfaceVLan);
            }
            ethernetInterfaces.add(eth);

            // ETH2 - default for all types
            eth = new ServerDetails.EthernetInterface();
            {
                eth.setType(AppConstants.EthernetInterfaceType.EthernetInterfaceVLan);
            }
            ethernetInterfaces.add(eth);
        }

        // On a restore the framework has already put the previous page fragment back in the
        // container, so the first showCurrentPage has to replace it rather than add a second.
        if (savedInstanceState != null) {
            pageAttached = true;
        }
        showCurrentPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back. The price list, the ready flags and
        // the tasks are not saved.
        outState.putParcelable("pTemplate", template);
        outState.putParcelable("pServer", server);

        outState.putParcelableArrayList("aIpAddresses", ipAddresses);
        outState.putParcelableArrayList("aVirtualSwitch", virtualSwitches);

        outState.putSerializable("eActivityState", viewState);
        outState.putBoolean("bSmartMode", smartMode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();


        // The catalog is fetched when no template is held, or when a restored template has not
        // been matched with it yet. Next stays disabled until the catalog arrives.
        if (template == null || !templateReady) {
            // load initial data from catalog

            loadTemplate();
        }

        // The page's load that onStop cancelled starts again; each skips data already held.
        if (viewState == ViewState.ResourcesView && loadNetworkTask == null) {
            loadNetworkData();
        } else if (viewState == ViewState.SummaryView && priceListTask == null) {
            loadPriceList();
        }
    }

    @Override
    public void onStop() {
        // Pending tasks are cancelled, their references cleared and their loading released. The
        // network and price loads run again in onStart; a cancelled creation gives Back and
        // Create back to the user.
        super.onStop();

        if (priceListTask != null) {
            priceListTask.detach();
            priceListTask = null;
            hideLoading();
        }

        if (loadNetworkTask != null) {
            loadNetworkTask.cancelTask();
            loadNetworkTask = null;
            hideLoading();
        }

        if (createTask != null) {
            createTask.cancelTask();
            createTask = null;
            hideLoading();
            templateReady = true;
            updateNextButton();
            backButton.setEnabled(true);
        }
    }



}
