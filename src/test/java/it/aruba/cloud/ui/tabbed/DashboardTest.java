/*
 * Checks that the dashboard tab shows totals matching the first datacenter in StandIn's state.
 * After the active-server count leaves its "-" placeholder, the test recomputes every total from
 * standInState and compares each with its text view. It then checks that the request went to
 * datacenter 1's host and that the login menu item leaves the home screen for the login screen.
 */
package it.aruba.cloud.ui.tabbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.welreza.phonegap.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.ui.login.ACLoginActivity;

public class DashboardTest extends AppTestBase {

    private static String text(ACTabHomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void theDashboardShowsTheDatacentersTotals() throws Exception {
        login(1);
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent()).get();
        waitUntil("the dashboard", () -> !text(home, R.id.activeCloudServersTextView).equals("-"));

        JSONObject dc = standInState().getJSONArray("Datacenters").getJSONObject(0);
        JSONArray servers = dc.getJSONArray("Servers");
        int active = 0, archived = 0, cpu = 0, ram = 0, hd = 0;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            int status = s.getInt("ServerStatus");
            // Statuses 2 and 3 both count as active and 4 as archived. Any other status counts
            // toward neither, yet its CPU, RAM and disks still go into the resource totals.
            active += status == 2 || status == 3 ? 1 : 0;
            archived += status == 4 ? 1 : 0;
            cpu += s.getInt("CPUQuantity");
            ram += s.getInt("RAMQuantity");
            JSONArray disks = s.getJSONArray("VirtualDisks");
            for (int d = 0; d < disks.length(); d++) {
                // The disk total sums every virtual disk of every server; for example, one server
                // with disks of 10 and 20 and another with 40 give 70.
                hd += disks.getJSONObject(d).getInt("Size");
            }
        }
        JSONObject ftp = dc.getJSONObject("FTP");

        // The action bar title carries the account the test logged in with.
        assertEquals("Account: demo", home.getSupportActionBar().getTitle().toString());
        assertEquals(dc.getString("Name"), text(home, R.id.datacenterTextView));
        assertEquals(String.valueOf(active), text(home, R.id.activeCloudServersTextView));
        assertEquals(String.valueOf(archived), text(home, R.id.archivedCloudServersTextView));
        assertEquals(String.valueOf(cpu), text(home, R.id.globalCPUResourceTextView));
        assertEquals(String.valueOf(ram), text(home, R.id.globalRAMResourceTextView));
        assertEquals(String.valueOf(hd), text(home, R.id.globalHDResourceTextView));
        assertEquals(String.valueOf(dc.getJSONArray("VLans").length()), text(home, R.id.networkVirtualSwitchCountTextView));
        assertEquals(String.valueOf(dc.getJSONArray("IpAddresses").length()), text(home, R.id.networkPublicIPTextView));
        assertEquals(String.valueOf(ftp.getInt("UsedSpace")), text(home, R.id.ftpServiceUsedSpaceTextView));
        assertEquals(String.valueOf(ftp.getInt("Quantity")), text(home, R.id.ftpServiceTotalSpaceTextView));
        // The test expects the literal "Active" here rather than a value read from the state.
        assertEquals("Active", text(home, R.id.ftpServiceStateTextView));
        // The first dashboard request must target the host of datacenter 1, the one login(1)
        // chose.
        assertEquals("dc1.nimbushost.example", requestsTo("GetVirtualDatacenter/").get(0).getString("host"));

        shadowOf(home).clickMenuItem(R.id.action_login);
        assertEquals(ACLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Choosing the login item both starts the login screen and finishes the home activity.
        assertTrue(home.isFinishing());
    }
}
