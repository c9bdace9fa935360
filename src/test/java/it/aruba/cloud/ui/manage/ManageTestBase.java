package it.aruba.cloud.ui.manage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import it.aruba.cloud.AppTestBase;
import it.aruba.cloud.api.ACSession;
import it.aruba.cloud.ui.login.ACLoginActivity;

/** Helpers shared by the tests of the IP, virtual switch and price screens. */
public abstract class ManageTestBase extends AppTestBase {

    /** Waits until a list screen has answered: its list or its empty message is shown. */
    protected static void waitForList(Activity activity) {
        waitUntil("the list", () -> activity.findViewById(android.R.id.list).getVisibility() == View.VISIBLE
                || activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }

    /** The visible texts of every row of a list view. */
    protected static List<String> rowTexts(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return texts(list);
    }

    protected static DialogFragment waitForDialog(FragmentActivity activity, String tag) {
        waitUntil("the dialog " + tag, () -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null);
        return dialog(activity, tag);
    }

    protected static String message(DialogFragment dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog.getDialog()).getMessage());
    }

    /** Taps the dialog's positive button (OK / proceed). */
    protected static void clickOk(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app has logged out: the session cleared and the login screen started. */
    protected static void waitForLogout() {
        final boolean[] loginStarted = {false};
        waitUntil("the logout", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ACLoginActivity.class.getName())) {
                    loginStarted[0] = true;
                }
            }
            return loginStarted[0];
        });
        String token = ACSession.getInstance().getAuthToken();
        if (token != null && !token.isEmpty()) {
            throw new AssertionError("the session still holds a token");
        }
    }
}
