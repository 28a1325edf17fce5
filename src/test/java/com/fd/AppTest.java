package com.fd;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Base of the app's tests: a fresh stand-in server, the permissions granted, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String UID = "AGENT1";
    static final String PWD = "1234";
    OperatorServer server;

    @Before
    public void startServer() throws Exception {
        server = OperatorServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets the main looper and background tasks run for a while, for steps that may send nothing. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Creates and shows the activity that `from` started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(intent[0]);
        if (!intent[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Opens the login screen, types the user id and password and taps Login; returns the main menu. */
    static MainActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(login).getString("dns", "").contains(OperatorServer.HOST));
        ((TextView) login.findViewById(R.id.tie_username)).setText(UID);
        ((TextView) login.findViewById(R.id.tie_password)).setText(PWD);
        login.findViewById(R.id.b_login).performClick();
        MainActivity main = next(login, MainActivity.class);
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(main).getString("draw_date1", "").isEmpty());
        return main;
    }

    /** Taps the drawer's group with this text, or the child with this text in its group. */
    static void openDrawerItem(MainActivity main, int text) {
        ExpandableListView list = main.findViewById(android.R.id.list);
        String wanted = main.getString(text);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            String group = list.getExpandableListAdapter().getGroup(g).toString();
            if (group.equals(wanted) || group.equals(wanted + " v1.4")) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                settle();
                return;
            }
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (list.getExpandableListAdapter().getChild(g, c).toString().equals(wanted)) {
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer item " + wanted);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message text of the latest dialog. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
