/*
 * Opens ACCloudServerPriceActivity for three kinds of resource and checks what it shows: a cloud
 * server with licences, an IP address, and a virtual switch opened as from a push. It also checks
 * two failure cases: an error reply that only shows a dialog, and a session that cannot be
 * renewed, which logs the user out. Each test first logs in, builds the intent that the calling
 * screen would send, then waits until the hourly figure holds a digit before reading the text
 * views, because the prices arrive asynchronously.
 */
package it.aruba.cloud.ui.manage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.welreza.phonegap.R;

import it.aruba.cloud.StandIn;
import it.aruba.cloud.model.ServerDetails;

public class ACCloudServerPriceActivityTest extends ManageTestBase {

    /**
     * Reads the text of any TextView by id; it throws ClassCastException if the view is not a
     * TextView.
     */
    private static String text(ACCloudServerPriceActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ServerDetails.License license(String description, int productId, int quantity) {
        ServerDetails.License l = new ServerDetails.License();
        l.setDescription(description);
        l.setProductId(productId);
        l.setQuantity(quantity);
        return l;
    }

    /** The intent the server details screen sends for server db-01 and its two licences. */
    private static Intent serverPriceIntent() {
        // The quantities 2 and 1 drive the plural and singular wording checked later ("2
        // licenses", "1 license").
        ArrayList<ServerDetails.License> licenses = new ArrayList<>(Arrays.asList(
                license("Windows Server 2019 Standard", 3001, 2), license("SQL Server 2019 Web", 3002, 1)));
        return new Intent(app(), ACCloudServerPriceActivity.class)
                .putExtra("datacenterId", 1).putExtra("serverId", 1002).putExtra("resourceName", "db-01")
                .putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.CloudServer)
                .putParcelableArrayListExtra("licenses", licenses);
    }

    private static void waitForPrice(ACCloudServerPriceActivity price) {
        // Waits until the text holds at least one digit, so a placeholder without digits counts as
        // not loaded yet.
        waitUntil("the price", () -> text(price, R.id.hourlyConsumptionTextView).matches(".*\\d.*"));
    }

    @Test
    public void aCloudServerShowsItsTotalsResourcesAndEachLicenceByBillingType() throws Exception {
        login(1);
        ACCloudServerPriceActivity price = launch(ACCloudServerPriceActivity.class, serverPriceIntent()).get();
        waitForPrice(price);

        assertEquals("db-01", price.getSupportActionBar().getTitle().toString());
        assertEquals("4 CPU", text(price, R.id.cpuCountTextView));
        assertEquals("8 GB", text(price, R.id.ramCountTextView));
        assertEquals("80 GB", text(price, R.id.hdCountTextView));
        // The four resource rows add up to 0.100. The licence monthly figures below, 14.40 and
        // 21.60, divided by 720 give 0.020 and 0.030, which together with that 0.100 make the
        // 0.150 hourly total.
        assertEquals("0.024", text(price, R.id.cpuCostTextView));
        assertEquals("0.040", text(price, R.id.ramCostTextView));
        assertEquals("0.016", text(price, R.id.hdCostTextView));
        assertEquals("0.020", text(price, R.id.osCostTextView));
        assertEquals("0.150", text(price, R.id.hourlyConsumptionTextView));
        // The projection is the hourly total times 720: 0.150 × 720 = 108.00.
        assertEquals("108.00", text(price, R.id.monthlyProjectionTextView));

        RecyclerView licences = price.findViewById(R.id.licenses_cost_recycler);
        // The licence rows fill in after the totals, so the test waits for one of their prices
        // before comparing the whole list.
        waitUntil("the licence prices", () -> texts(licences).contains("14.40"));
        assertEquals(Arrays.asList(
                "Windows Server 2019 Standard", "2 licenses", "14.40", "€/month",
                "SQL Server 2019 Web", "1 license", "21.60", "€/calendar month"), texts(licences));
        // Two licences still cause only one price list request.
        assertEquals(1, requestsTo("/GetPriceList/").size());
    }

    @Test
    public void anIpAddressShowsItsHourlyAndMonthlyCost() {
        login(1);
        // No datacenterId, serverId or licences are sent here; the resource name alone becomes the
        // title.
        Intent intent = new Intent(app(), ACCloudServerPriceActivity.class).putExtra("resourceName", "95.110.160.14")
                .putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.IpAddress);
        ACCloudServerPriceActivity price = launch(ACCloudServerPriceActivity.class, intent).get();
        waitForPrice(price);

        assertEquals("95.110.160.14", price.getSupportActionBar().getTitle().toString());
        assertEquals("0.001", text(price, R.id.hourlyConsumptionTextView));
        // 0.94 is not 720 × 0.001 (that would be 0.72), so the monthly figure is worked out from a
        // rate more precise than the three decimals shown.
        assertEquals("0.94", text(price, R.id.monthlyProjectionTextView));
        // For an IP address the per-resource consumption section is hidden.
        assertEquals(View.GONE, price.findViewById(R.id.pricingResourceConsumption).getVisibility());
    }

    @Test
    public void aVirtualSwitchFromAPushShowsItsHourlyAndMonthlyCost() {
        login(1);
        // No resourceName is sent, so the title falls back to the cloud_price string.
        Intent push = new Intent(app(), ACCloudServerPriceActivity.class).putExtra("datacenterId", 2)
                .putExtra("resourceType", ACCloudServerPriceActivity.ResourceType.VirtualSwitch);
        ACCloudServerPriceActivity price = launch(ACCloudServerPriceActivity.class, push).get();
        waitForPrice(price);

        assertEquals(price.getString(R.string.cloud_price), price.getSupportActionBar().getTitle().toString());
        assertEquals("0.001", text(price, R.id.hourlyConsumptionTextView));
        // As with the IP address, the monthly 0.50 does not follow from the displayed 0.001, which
        // is rounded.
        assertEquals("0.50", text(price, R.id.monthlyProjectionTextView));
    }

    @Test
    public void anErrorReplyShowsTheError() throws Exception {
        login(1);
        // Makes the next cost request fail, so the screen shows its generic error dialog.
        StandIn.failNext("GetVirtualDatacenterCost", 1);
        ACCloudServerPriceActivity price = launch(ACCloudServerPriceActivity.class, serverPriceIntent()).get();

        DialogFragment error = waitForDialog(price, "errorDialog");
        assertEquals("The operation could not be completed.", message(error));
        clickOk(error);
        // An ordinary error reply does not disconnect the device or end the session.
        assertEquals(0, requestsTo("SetDeviceDisconnected").size());
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedLogsOut() {
        login(1);
        // After this, the session cannot be renewed; confirming the error must clear the token and
        // start the login screen, which waitForLogout checks.
        expireSessionForGood();
        ACCloudServerPriceActivity price = launch(ACCloudServerPriceActivity.class, serverPriceIntent()).get();

        DialogFragment error = waitForDialog(price, "errorDialog");
        assertEquals("Your session has expired. Please log in again.", message(error));
        clickOk(error);
        waitForLogout();
    }
}
