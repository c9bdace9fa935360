package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.welreza.phonegap.R;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui.manage.cloudserver.manage.CloudServerNameFragment;
import it.aruba.cloud.ui.manage.cloudserver.manage.ResourcesFragment;
import it.aruba.cloud.ui.operation.jobs.ACJobsListActivity;

public class CreateServerTest extends AppTestBase {

    private ACCloudServerCreateActivity start() {
        login(1);
        ACCloudServerCreateActivity activity = launch(ACCloudServerCreateActivity.class,
                new Intent(app(), ACCloudServerCreateActivity.class)).get();
        waitUntil("the catalog", () -> ACSession.getInstance().getServiceInfo() != null);
        return activity;
    }

    private static Fragment page(ACCloudServerCreateActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_fragment_container);
    }

    private static void chooseType(ACCloudServerCreateActivity activity, int row) {
        ListView list = (ListView) page(activity).getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        waitUntil("the intro page", () -> page(activity) instanceof CloudServerNameFragment);
    }

    private static void select(ACCloudServerCreateActivity activity, int spinnerId, String label) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                waitUntil("the selection of " + label, () -> true);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    private static Button next(ACCloudServerCreateActivity activity) {
        return (Button) activity.findViewById(R.id.nextButton);
    }

    private static void type(ACCloudServerCreateActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(ACCloudServerCreateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void smartServerIsCreatedWithTheChosenPackage() throws Exception {
        ACCloudServerCreateActivity activity = start();
        chooseType(activity, 0);
        type(activity, R.id.cloudserverNameEditText, "smart-new");
        select(activity, R.id.osSpinner, "Linux");
        select(activity, R.id.templateSpinner, "Debian 11 (Smart)");
        next(activity).performClick();

        waitUntil("the packages", () -> page(activity) instanceof ResourcesFragment
                && activity.findViewById(R.id.seekbar).isEnabled());
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(2);
        assertEquals("2", text(activity, R.id.cpuCountTextView));
        next(activity).performClick();

        waitUntil("the summary", () -> page(activity) instanceof CreatePasswordFragment
                && text(activity, R.id.monthlyCostTextView).length() > 0);
        System.out.println(texts(page(activity).getView()));
        type(activity, R.id.passwordEditText, "Secret123");
        assertFalse(next(activity).isEnabled());
        type(activity, R.id.passwordRepeatEditText, "Secret123");
        assertTrue(next(activity).isEnabled());
        next(activity).performClick();

        waitUntil("the done message", () -> dialog(activity, "createDoneDialog") != null);
        JSONArray servers = standInState().getJSONArray("Datacenters").getJSONObject(0).getJSONArray("Servers");
        JSONObject created = servers.getJSONObject(servers.length() - 1);
        System.out.println(created);
        assertEquals("smart-new", created.getString("Name"));
        assertEquals(3, created.getInt("EasyCloudPackageID"));
        assertEquals(41, created.getInt("OSTemplateId"));
        dialog(activity, "createDoneDialog").dismiss();
        waitUntil("the jobs list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(ACJobsListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
