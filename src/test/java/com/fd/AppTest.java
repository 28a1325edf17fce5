package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.internal.telephony.ISms;
import com.fd.stub.OperatorServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Base of the app's tests: a fresh stand-in server, the permissions granted, and the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Typed on the login screen and checked again when switching to HH; the server's accounts are
     * looked up by this id.
     */
    static final String UID = "AGENT1";
    static final String PWD = "1234";
    OperatorServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each test reads its own server.tickets and server.accounts,
        // starting from a 5000 balance.
        server = OperatorServer.start();
        // Granted before any activity is built in a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The text bet screens keep the last ticket in a static field, which outlives a test.
        Bet4DActivity.copy = "";
        Bet5DActivity.copy = "";
        Bet6DActivity.copy = "";
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 50 ms, about 10 s, before the test fails with "timed out".
        for (int i = 0; i < 200; i++) {
            // The looper is idled before each check, so results a background task posted to the
            // main thread are applied first.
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

    /** Waits until the AsyncTasks queued so far (they run one at a time) have run and shown their results. */
    static void finishTasks() {
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this latch counts down only after every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        waitFor(() -> queued.getCount() == 0);
        // The last task's result is posted to the main looper, so it is idled once more to show
        // it.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and background tasks run for a while, then finishes the tasks queued by then. */
    static void settle() {
        // Gives clicks about 0.5 s (10 × 50 ms) to queue their tasks before finishTasks waits for
        // them.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        finishTasks();
    }

    /** Creates and shows the activity that `from` started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array rather
        // than read a second time.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(intent[0]);
        // Names the screen actually started, instead of failing later on a cast or a missing view.
        if (!intent[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Opens the login screen, types the user id and password and taps Login; returns the main menu. */
    static MainActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login is not tapped until the app has stored a "dns" address that points at the server.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(login).getString("dns", "").contains(OperatorServer.HOST));
        type(login, R.id.tie_username, UID);
        type(login, R.id.tie_password, PWD);
        login.findViewById(R.id.b_login).performClick();
        MainActivity main = next(login, MainActivity.class);
        // The main menu counts as ready once a first draw date is stored; the bet forms show that
        // date.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(main).getString("draw_date1", "").isEmpty());
        return main;
    }

    /** Taps the drawer's group with this text, or the child with this text in its group. */
    static void openDrawerItem(MainActivity main, int text) {
        ExpandableListView list = main.findViewById(android.R.id.list);
        String wanted = main.getString(text);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            String group = list.getExpandableListAdapter().getGroup(g).toString();
            // A group's text may end in " v1.4"; either form matches.
            if (group.equals(wanted) || group.equals(wanted + " v1.4")) {
                // performItemClick takes a position in the flattened list, not a group index.
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                settle();
                return;
            }
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (list.getExpandableListAdapter().getChild(g, c).toString().equals(wanted)) {
                    // A collapsed group's children have no flat position, so the group is expanded
                    // before the click.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer item " + wanted);
    }

    /** Logs in, taps this drawer item and returns the screen that it starts. */
    static <T extends Activity> T openFromDrawer(int item, Class<T> type) {
        MainActivity main = login();
        openDrawerItem(main, item);
        return next(main, type);
    }

    /** The text that the view with this id shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types this text into the field with this id. */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses the keys of a bet screen's in-screen keyboard: each character is its key, '<' is Del, '\n' is Enter,
     * '%' is Buy 100%. A character with no key on the keyboard fails.
     */
    static void type(Activity bet, String keys) throws Exception {
        KeyboardView keyboard = bet.findViewById(R.id.keyboard_view);
        // getOnKeyboardActionListener is not public, so it is reached by reflection.
        Method get = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        get.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) get.invoke(keyboard);
        for (char c : keys.toCharArray()) {
            // '<' maps to -5 (Keyboard.KEYCODE_DELETE), '\n' to 13 and '%' to 990; any other
            // character is its own code, e.g. '7' is 55.
            int code = c == '<' ? -5 : c == '\n' ? 13 : c == '%' ? 990 : c;
            Keyboard.Key key = keyboard.getKeyboard().getKeys().stream().filter(k -> k.codes[0] == code).findFirst().get();
            // Calls the screen's listener directly, as a tap on that key would.
            listener.onKey(key.codes[0], key.codes);
        }
    }

    /** Taps an item of the screen's menu and lets what it does run. */
    static void menu(Activity activity, int id) {
        // Calls the handler directly, so the menu never has to be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** The class name of the activity that this one started last. */
    static String started(Activity activity) {
        // Takes the intent off the queue; with nothing started this throws a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps "back to menu": the main menu opens and the screen closes. */
    static void assertBackToMenu(Activity screen) {
        menu(screen, R.id.back_to_menu);
        assertEquals(MainActivity.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
    }

    /** Taps "switch to HH": the HH screen opens with the login's user id and password and asks for no login. */
    static void assertSwitchesToHh(Activity bet) {
        // Both values differ from UID and PWD, so the assertions below pass only if this switch
        // set them.
        BetHHActivity.uid = null;
        BetHHActivity.pwd = "";
        menu(bet, R.id.switch_hh);
        BetHHActivity hh = next(bet, BetHHActivity.class);
        settle();
        assertEquals(UID, BetHHActivity.uid);
        assertEquals(PWD, BetHHActivity.pwd);
        // Nothing started from the HH screen means it did not send the user to log in again.
        assertNull(shadowOf(hh).getNextStartedActivity());
    }

    /** Answers the contact picker that the activity started with a contact that has this number. */
    static void pickContact(Activity activity, Intent pick, String number) {
        // The contact id only has to match the row in the contacts cursor.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(List.of(ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER));
        // HAS_PHONE_NUMBER "1" lets the app go on to read the phone numbers.
        contacts.setResults(new Object[][] {{"7", "1"}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(List.of(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE));
        // Type 2 is ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE.
        phones.setResults(new Object[][] {{number, 2}});
        shadowOf(activity.getContentResolver()).setCursor(contact, contacts);
        shadowOf(activity.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        // The result carries the contact URI, the same key the contacts cursor is registered
        // under.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
    }

    /** Gives the device the SMS service that Robolectric lacks (SmsManager.divideMessage asks it), none sent yet. */
    static void smsService() {
        // Every ISms call is answered: asBinder with a new Binder, int methods with 1, boolean
        // ones with false, the rest with null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams(); // SmsManager outlives a test
    }

    /** The last text message that the app sent, or null. */
    static ShadowSmsManager.TextMultipartParams lastSentSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** Installs the app with this package name on the device. */
    static void installApp(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** With the server answering HTTP 500, Buy and Buy 100% each show the app's error message. */
    void assertBuysShowServerError(Activity bet) {
        // Put back to 200 at the end; if an assertion fails first, the next test's @Before starts
        // a new server anyway.
        server.status = 500;
        for (int item : new int[] {R.id.buy, R.id.buy_100c}) {
            menu(bet, item);
            assertEquals(bet.getString(R.string.msg_error), alert());
            // Once dismissed it no longer counts as showing, so the next alert() waits for a new
            // dialog.
            latestDialog().dismiss();
        }
        server.status = 200;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message text of the latest dialog. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no message view, e.g. a list dialog.
        return message == null ? null : message.getText().toString();
    }

    /** Waits for the answer's dialog (not the progress dialog) and returns its message. */
    static String alert() {
        // The progress dialog is not an androidx AlertDialog, and a dismissed earlier answer is no
        // longer showing, so neither is taken for the answer.
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        return dialogMessage();
    }

    /** Taps Yes (or OK) on the latest dialog. */
    static void yes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets whatever the button started finish running.
        settle();
    }
}
