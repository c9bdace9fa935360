/*
 * Shows the cost of one cloud server, virtual switch or public IP address, picked by ResourceType.
 * onCreate reads the server id, name, type and licences from the launching intent or the restored
 * state, sets the titles and, for a cloud server, lists the licences without prices. onStart runs
 * a ServerPricesTask, and onSuccess fills the cost fields. For a cloud server, onSuccess also asks
 * ACSession for the service price list, and onPriceListLoaded then combines each licence's cost
 * item with its billing item to refill the licence list. Every error stores its code and opens a
 * dialog tagged "errorDialog"; dismissing it may log the user out.
 */
package it.aruba.cloud.ui.manage;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

import com.welreza.phonegap.ACApplication;
import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.api.AppConstants;
import it.aruba.cloud.model.BillingItem;
import it.aruba.cloud.model.CostEstimate;
import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.ServerPricesTask;
import it.aruba.cloud.ui2.BaseActivity;
import it.aruba.cloud.dialog.MessageDialog;
import it.aruba.cloud.ui.manage.cloudserver.LicenseItem;
import it.aruba.cloud.ui.manage.cloudserver.LicensesAdapter;
import it.aruba.cloud.ui.manage.cloudserver.manage.create.DividerItemDecoration;

import org.mivaza.microutils.util.StringUtils;
import org.mivaza.microutils.util.TextViewUtils;
import org.mivaza.microutils.util.ViewUtils;

import java.util.ArrayList;

public class ACCloudServerPriceActivity extends BaseActivity implements ACSession.ServicesCallback, ServerPricesTask.PricesListener, MessageDialog.DismissListener {

    /**
     * Chooses which titles and cost fields onCreate and onSuccess fill; it comes from the
     * "resourceType" extra or the saved state.
     */
    public enum ResourceType {
        CloudServer, VirtualSwitch, IpAddress
    }

    /**
     * Sent to ServerPricesTask; it is 0 when the intent has no "serverId" extra.
     */
    private int serverId;

    /**
     * onCreate and onPriceListLoaded iterate this list for a CloudServer, so the intent must carry
     * a non-null "licences" list for that type.
     */
    private ArrayList<ServerDetails.License> licenses;

    private ResourceType resourceType;

    private String resourceName;

    /**
     * The running price request, or null when none runs; success, error and onStop clear it, so
     * loadPrice and onStop only cancel a live task.
     */
    private ServerPricesTask priceTask;

    /**
     * Code of the last failed request, kept until the error dialog is dismissed and compared
     * there.
     */
    private int errorCode;

    private RecyclerView licensesRecycler;

    private RecyclerView.LayoutManager layoutManager;

    private LicensesAdapter licensesAdapter;

    /**
     * Estimate from the last onSuccess; onPriceListLoaded reads its licence costs, which is why
     * the price list is only requested after this is set.
     */
    private CostEstimate price;

    /**
     * The spinner shown here is hidden by onPriceListLoaded or onServicesError.
     */
    private void loadPriceList() {
        showLoading();
        ACSession.getInstance().fetchServices(this);
    }

    private void loadPrice() {
        showLoading();
        // Cancels any request still in flight before replacing it, so priceTask only ever refers
        // to the latest task.
        if (priceTask != null)
            priceTask.cancelRequest();
        priceTask = new ServerPricesTask();
        priceTask.setListener(this);
        priceTask.execute(serverId);
    }

    @Override
    public void onMessageDismissed(DialogFragment dialog) {

        // A dialog with no tag is not one of this activity's error dialogs and is ignored.
        if (dialog.getTag() == null)
            return;

        if (dialog.getTag().equals("errorDialog")) {
            // Logs the user out only when the stored error code equals the session-expired code. Any
            // other error just closes the dialog.
            if (errorCode == AppConstants.getSessionExpiredCode()) {
                ACApplication.logout();
            }
        }

    }

    @Override
    public void onSuccess(CostEstimate estimate) {
        // Clearing the task tells onStop and the next loadPrice that there is nothing left to
        // cancel.
        priceTask = null;
        hideLoading();
        price = estimate;

        // Hourly figures are shown with 3 decimals and monthly projections with 2, whatever the
        // resource type.
        switch (resourceType) {
            case CloudServer:
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getTotalHourlyConsumption(), 3, true), R.id.hourlyConsumptionTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getTotalMonthlyProjection(), 2, true), R.id.monthlyProjectionTextView);
                TextViewUtils.setText(this, String.format(getString(R.string.cores), estimate.getCpuQuantity()), R.id.cpuCountTextView);
                TextViewUtils.setText(this, String.format(getString(R.string.gbs), estimate.getRamQuantity()), R.id.ramCountTextView);
                TextViewUtils.setText(this, String.format(getString(R.string.gbs), estimate.getHdQuantity()), R.id.hdCountTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getCpuTotalHourlyCost(), 3, true), R.id.cpuCostTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getRamTotalHourlyCost(), 3, true), R.id.ramCostTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getHdTotalHourlyCost(), 3, true), R.id.hdCostTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getOsTemplateCost(), 3, true), R.id.osCostTextView);
                // Licence prices need each product's billing type from the service list, so that
                // list is only fetched once the estimate is stored in price.
                loadPriceList();
                break;
            case IpAddress:
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getIpAddressHourlyCost(), 3, true), R.id.hourlyConsumptionTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getIpAddressMonthlyProjectionCost(), 2, true), R.id.monthlyProjectionTextView);
                break;
            case VirtualSwitch:
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getVirtualSwitchHourlyCost(), 3, true), R.id.hourlyConsumptionTextView);
                TextViewUtils.setText(this, StringUtils.formatNumberWithDigits(estimate.getVirtualSwitchMonthlyProjectionCost(), 2, true), R.id.monthlyProjectionTextView);
                break;
        }

    }

    @Override
    public void onPriceListLoaded(ArrayList<BillingItem> serverPrices) {
        // Ends the loading that loadPriceList started.
        hideLoading();
        // Rebuilt from scratch so each row now carries a cost and a currency, unlike the rows made
        // in onCreate.
        ArrayList<LicenseItem> newLicenses = new ArrayList<LicenseItem>();
        for (ServerDetails.License l : licenses) {

            CostEstimate.CostItem priceDetails = null;
            // Linear search: the first cost item with the licence's product id is used.
            for (CostEstimate.CostItem c : price.getOsTemplateLicensesCosts()) {
                if (c.getProductId() == l.getProductId()) {
                    priceDetails = c;
                    break;
                }
            }

            // A licence without a cost item is left out; the others are still priced.
            if (priceDetails == null)
                continue;

            // The first billing item with the same product id decides the period; a licence with
            // no matching billing item is also left out of the list.
            for (BillingItem b : serverPrices) {
                if (l.getProductId() == b.getProductId()) {
                    AppConstants.BillingPeriod period = b.getBillingType();
                    String cost = null;
                    String currency = null;

                    // monthly costs are the hourly cost over 720 hours
                    switch (period) {
                        case Hourly:
                            cost = StringUtils.formatNumberWithDigits(priceDetails.getTotalHourlyCost(), 3, true);
                            currency = getString(R.string.euro_hour);
                            break;
                        case Monthly:
                            // For example, an hourly cost of 0.05 gives 0.05 × 720 = 36, shown
                            // with 2 decimals.
                            cost = StringUtils.formatNumberWithDigits(priceDetails.getTotalHourlyCost() * 720, 2, true);
                            currency = getString(R.string.euro_month);
                            break;
                        case CalendarMonth:
                            // Same 720-hour figure as Monthly; only the currency label differs.
                            cost = StringUtils.formatNumberWithDigits(priceDetails.getTotalHourlyCost() * 720, 2, true);
                            currency = getString(R.string.euro_calendar_month);
                            break;

                    }
                    // If the period matches none of the three cases, cost and currency stay null
                    // and LicensesAdapter shows its empty value for them.
                    newLicenses.add(new LicenseItem(l.getDescription(), l.getQuantity(), currency, cost));
                    break;
                }
            }
        }

        // The adapter is only created in onCreate when there are licences, so this check keeps it
        // from being used while null.
        if (licenses.size() > 0) {
            licensesAdapter.setLicenses(newLicenses);
            licensesAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onError(int code) {
        // Stored before the dialog opens so onMessageDismissed can compare it to the
        // session-expired code.
        errorCode = code;
        priceTask = null;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "errorDialog");
    }

    @Override
    public void onServicesError(int code) {
        errorCode = code;
        hideLoading();
        new MessageDialog(ErrorMessages.getMessage(code)).show(getSupportFragmentManager(), "errorDialog");
    }

    /**
     * Relies on the indeterminate progress window feature that onCreate requests.
     */
    public void showLoading() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideLoading() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ac_cloud_server_price);

        // On a first launch the values come from the intent; on re-creation they come from the
        // keys written by onSaveInstanceState. The datacenter is only switched on a first launch,
        // and only when the extra is 0 or more.
        if (savedInstanceState == null) {
            int datacenterId = getIntent().getIntExtra("datacenterId", -1);
            if (datacenterId > -1) {
                ServiceEndpoint endpoint = new ServiceEndpoint(datacenterId);
                ACSession.getInstance().setDatacenter(endpoint);
            }

            serverId = getIntent().getIntExtra("serverId", 0);
            resourceName = getIntent().getStringExtra("resourceName");
            resourceType = (ResourceType) getIntent().getSerializableExtra("resourceType");
            licenses = getIntent().getParcelableArrayListExtra("licenses");

        } else {
            serverId = savedInstanceState.getInt("iServerId", 0);
            resourceName = savedInstanceState.getString("sResourceName");
            resourceType = (ResourceType) savedInstanceState.getSerializable("eResourceType");
            licenses = savedInstanceState.getParcelableArrayList("licenses");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Falls back to the generic price title when the intent gave no name or an empty one.
        getSupportActionBar().setTitle(StringUtils.isEmpty(resourceName) ? getString(R.string.cloud_price) : resourceName);
        switch (resourceType) {
            case CloudServer:
                TextViewUtils.setText(this, getString(R.string.credit_hourlyTotalConsumption), R.id.hourlyConsumptionTitleTextView);
                TextViewUtils.setText(this, getString(R.string.credit_monthlyTotalProjection), R.id.monthlyProjectionTitleTextView);
                ViewUtils.setViewVisible(this, R.id.pricingResourceConsumption);
                licensesRecycler = (RecyclerView) findViewById(R.id.licenses_cost_recycler);
                layoutManager = new LinearLayoutManager(this);
                licensesRecycler.setLayoutManager(layoutManager);

                // Licence rows first appear without a cost or currency; onPriceListLoaded replaces
                // them with priced rows.
                if (licenses.size() > 0) {
                    ViewUtils.setViewVisible(this, R.id.pricingLicensesConsumption);
                    ArrayList<LicenseItem> newLicenses = new ArrayList<LicenseItem>();
                    for (ServerDetails.License l : licenses) {
                        newLicenses.add(new LicenseItem(l.getDescription(), l.getQuantity()));
                    }

                    // An adapter already attached to the recycler is reused and refreshed instead
                    // of being created again with another divider.
                    licensesAdapter = (LicensesAdapter) licensesRecycler.getAdapter();
                    if (licensesAdapter == null) {
                        licensesAdapter = new LicensesAdapter(this, newLicenses);
                        licensesRecycler.setAdapter(licensesAdapter);
                        DividerItemDecoration itemDecoration = new DividerItemDecoration(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.divider));
                        licensesRecycler.addItemDecoration(itemDecoration);
                    } else {
                        licensesAdapter.setLicenses(newLicenses);
                        licensesAdapter.notifyDataSetChanged();
                    }
                } else {
                    ViewUtils.hideView(this, R.id.pricingLicensesConsumption);
                }
                break;
            case IpAddress:
                TextViewUtils.setText(this, getString(R.string.credit_hourlyConsumption), R.id.hourlyConsumptionTitleTextView);
                TextViewUtils.setText(this, getString(R.string.credit_monthlyProjection), R.id.monthlyProjectionTitleTextView);
                ViewUtils.hideView(this, R.id.pricingResourceConsumption);
                ViewUtils.hideView(this, R.id.pricingLicensesConsumption);
                break;
            case VirtualSwitch:
                TextViewUtils.setText(this, getString(R.string.credit_hourlyConsumption), R.id.hourlyConsumptionTitleTextView);
                TextViewUtils.setText(this, getString(R.string.credit_monthlyProjection), R.id.monthlyProjectionTitleTextView);
                ViewUtils.hideView(this, R.id.pricingResourceConsumption);
                ViewUtils.hideView(this, R.id.pricingLicensesConsumption);
                break;
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate's restore branch.
        outState.putInt("iServerId", serverId);
        outState.putString("sResourceName", resourceName);
        outState.putSerializable("eResourceType", resourceType);
        outState.putParcelableArrayList("licenses", licenses);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh price request runs each time the activity becomes visible, so the figures
        // refresh when the user returns.
        loadPrice();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the running request while the activity is stopped; the next onStart starts a new
        // one.
        if (priceTask != null) {
            priceTask.cancelRequest();
            priceTask = null;
        }
    }

}
