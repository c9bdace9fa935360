/*
 * Checks the credit tab of the home activity against what StandIn serves: the credit amount, the
 * overdraft box for a negative credit, the hourly and monthly costs, the recharge link, and the
 * error dialog for a failed credit call. creditTab opens the tab through the same extras a push
 * message uses and waits until both credit and cost replace their "-" placeholder. hourlyCost asks
 * the service directly with the session's username and token, so the expected costs follow
 * whatever the service holds rather than fixed numbers.
 */
package it.aruba.cloud.ui.tabbed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.mivaza.microutils.util.NetUtils;
import org.mivaza.microutils.util.StringUtils;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.StandIn;
import it.aruba.cloud.api.ACSession;

public class CreditTest extends AppTestBase {

    private static String text(ACTabHomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The credit tab as a push message opens it. */
    private static ACTabHomeActivity creditTab() {
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()
                .putExtra("datacenterId", 1).putExtra("activityState", ACTabHomeActivity.ViewState.CreditView)).get();
        // "-" is the placeholder shown before data arrives. Both fields are awaited because credit
        // and cost come from separate requests; aCreditErrorShowsTheServicesMessage shows the cost
        // still loading after the credit call fails.
        waitUntil("the credit and the cost", () -> !text(home, R.id.creditAmountTextView).equals("-")
                && !text(home, R.id.monthlyProjectionTextView).equals("-"));
        return home;
    }

    /** The datacenter's hourly cost as the service states it. */
    private static double hourlyCost() throws Exception {
        ACSession s = ACSession.getInstance();
        String answer = NetUtils.downloadJson(new URL("https://dc1.nimbushost.example/enduser/jsonp/GetVirtualDatacenterCost/call/"
                + s.getUsername() + "/" + s.getAuthToken()));
        // The service's answer keeps the cost under Value.TotalHourlyCost.
        return new JSONObject(answer).getJSONObject("Value").getDouble("TotalHourlyCost");
    }

    @Test
    public void theCreditTabShowsTheCreditAndTheCosts() throws Exception {
        login(1);
        ACTabHomeActivity home = creditTab();

        assertEquals(StringUtils.formatNumber(125.5), text(home, R.id.creditAmountTextView));
        assertEquals(View.GONE, home.findViewById(R.id.creditOverdraftContainer).getVisibility());
        double hourly = hourlyCost();
        assertEquals(StringUtils.formatNumberWithDigits(hourly, 3, true), text(home, R.id.hourlyConsumptionTextView));
        // The monthly projection is the hourly cost times 720 hours; for example, 0.05 per hour
        // gives 36.
        assertEquals(StringUtils.formatNumber(hourly * 720), text(home, R.id.monthlyProjectionTextView));

        // The recharge menu item opens a browser through an ACTION_VIEW intent, not an app screen.
        shadowOf(home).clickMenuItem(R.id.action_recharge_credit);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.nimbushost.example/recharge", browser.getDataString());
    }

    @Test
    public void aNegativeCreditShowsZeroAndTheOverdraftLeft() throws Exception {
        // Set before login so that the credit call answers with -5.25.
        StandIn.setCredit(-5.25);
        login(1);
        ACTabHomeActivity home = creditTab();

        // A negative credit is shown as 0 rather than as the negative amount.
        assertEquals(StringUtils.formatNumber(0), text(home, R.id.creditAmountTextView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.creditOverdraftContainer).getVisibility());
        // The overdraft field shows what remains of the overdraft: 20.0 - 5.25 = 14.75, so the
        // test expects a limit of 20.
        assertEquals(StringUtils.formatNumber(20.0 - 5.25), text(home, R.id.creditOverDraftTextView));
    }

    @Test
    public void aCreditErrorShowsTheServicesMessage() throws Exception {
        login(1);
        StandIn.failNext("GetCredit", 4);
        // Unlike creditTab, this launch carries no datacenterId extra.
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()
                .putExtra("activityState", ACTabHomeActivity.ViewState.CreditView)).get();
        waitUntil("the error", () -> dialog(home, "errorDialog") != null);

        assertEquals("Your credit is not enough for this operation.", dialogMessage(home, "errorDialog"));
        dialog(home, "errorDialog").dismiss();
        // The credit failure does not stop the cost request, which still fills the monthly
        // projection.
        waitUntil("the cost", () -> !text(home, R.id.monthlyProjectionTextView).equals("-"));
        // An ordinary error sends no disconnect; in HomeTabsTest only an expired session does.
        assertEquals(0, requestsTo("SetDeviceDisconnected").size());
    }
}
