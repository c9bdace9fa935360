package it.aruba.cloud;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.ListFragment;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.model.ServiceEndpoint;
import it.aruba.cloud.tasks.DatacenterListTask;
import it.aruba.cloud.ui.tabbed.ACTabHomeActivity;

/**
 * Base of the app's tests: the stand-in web service, a device with Play services, and helpers that
 * wait for the app's AsyncTasks (their work runs on real threads, their results on the main looper).
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

    /**
     * Robolectric's runner, except that org.apache.http comes wholly from the httpclient library
     * (NetUtils.postJson): android-all holds a few old classes of that package, and mixing them with
     * the library's fails every POST with an IncompatibleClassChangeError.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        @Override
        protected org.robolectric.internal.bytecode.InstrumentationConfiguration createClassLoaderConfig(
                org.junit.runners.model.FrameworkMethod method) {
            return new org.robolectric.internal.bytecode.InstrumentationConfiguration.Builder(
                    super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
        }
    }

    public static final String USERNAME = "demo";
    public static final String PASSWORD = "demo-password-1";

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void prepareDevice() {
        StandIn.reset();
        // The phone's part: Google Play services are installed on it.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The privacy consent given, as a previous start of the app left it. */
    protected static void acceptPrivacy() {
        app().getSharedPreferences("it.aruba.cloud_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("privacy", true).putBoolean("privacy2", true).commit();
    }

    /** The datacenter list as the splash fetches and saves it. */
    protected static void fetchDatacenters() {
        final boolean[] done = {false};
        DatacenterListTask task = new DatacenterListTask();
        task.setListener(new DatacenterListTask.DatacenterListListener() {
            @Override
            public void onListReceived(ArrayList<ServiceEndpoint> datacenters) {
                ACSession.getInstance().saveDatacenterList(datacenters);
                done[0] = true;
            }

            @Override
            public void onDatacentersError(int result) {
                throw new AssertionError("datacenter list failed: " + result);
            }
        });
        task.execute(new Void[0]);
        waitUntil("the datacenter list", () -> done[0]);
    }

    /** Logs in through the session, as the login screen does, on the given datacenter. */
    protected static void login(int datacenterId) {
        fetchDatacenters();
        ACSession session = ACSession.getInstance();
        session.setUsername(USERNAME);
        session.setPassword(PASSWORD);
        session.setDatacenter(new ServiceEndpoint(datacenterId));
        final int[] result = {-1};
        session.login(new ACSession.LoginCallback() {
            @Override
            public void onLoginError(int errorCode) {
                result[0] = errorCode;
            }

            @Override
            public void onLoggedIn() {
                result[0] = 0;
            }
        });
        waitUntil("the login", () -> result[0] >= 0);
        if (result[0] != 0) {
            throw new AssertionError("login failed: " + result[0]);
        }
    }

    /** Starts an activity as the app would, with the given intent, and waits for its first frame. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The next activity the app started (asserts there is one). */
    protected static Intent nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return intent;
    }

    /** The dialog shown under a tag, or null. */
    protected static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The message of the dialog shown under a tag (asserts there is one). */
    protected static String dialogMessage(FragmentActivity activity, String tag) {
        DialogFragment shown = dialog(activity, tag);
        assertNotNull("no dialog " + tag, shown);
        return shadowOf((android.app.AlertDialog) shown.getDialog()).getMessage().toString();
    }

    /** Every visible text of a view tree, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The stand-in's state of one datacenter's list, e.g. state("Servers"). */
    protected static JSONObject standInState() throws Exception {
        return new JSONObject(StandIn.state());
    }

    /** The calls the stand-in received since the reset whose path contains the given part. */
    protected static List<JSONObject> requestsTo(String pathPart) throws Exception {
        JSONArray all = new JSONArray(StandIn.requests());
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("path").contains(pathPart)) {
                out.add(all.getJSONObject(i));
            }
        }
        return out;
    }

    /** The intent the home screen's Manage tab sends when its row is tapped (0 servers, 1 switches, 2 IPs). */
    protected static Intent manageTabIntent(int row) {
        ACTabHomeActivity home = launch(ACTabHomeActivity.class, new Intent(app(), ACTabHomeActivity.class)).get();
        home.findViewById(com.welreza.phonegap.R.id.tab_manage_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment manage = (ListFragment) home.getSupportFragmentManager()
                .findFragmentById(com.welreza.phonegap.R.id.page_fragment_container);
        ListView rows = manage.getListView();
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        return nextStarted();
    }

    /** The stand-in's server of a datacenter, as it holds it now. */
    protected static JSONObject server(int datacenter, int serverId) throws Exception {
        JSONArray dcs = standInState().getJSONArray("Datacenters");
        for (int i = 0; i < dcs.length(); i++) {
            if (dcs.getJSONObject(i).getInt("DatacenterId") != datacenter) continue;
            JSONArray servers = dcs.getJSONObject(i).getJSONArray("Servers");
            for (int k = 0; k < servers.length(); k++)
                if (servers.getJSONObject(k).getInt("ServerId") == serverId) return servers.getJSONObject(k);
        }
        throw new AssertionError("no server " + serverId);
    }

    /** Picks a spinner's item as a tap would, and lets the screen react. */
    protected static void select(Activity activity, int spinner, int position) {
        ((android.widget.Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The session expires and can't be renewed: the account's password was changed elsewhere. */
    protected static void expireSessionForGood() {
        StandIn.expireTokens();
        StandIn.setPassword("changed-elsewhere-1");
    }
}
