/*
 * Drives the login screen through Robolectric: the server field's check, the HTTP client's walk
 * over a list of hosts, a login that switches language and remembers the user id, and a rejected
 * password. The server check stores the hosts that answered under "dns" and removes them when the
 * server is invalid. open() builds the activity, runs pending tasks and waits until the server
 * field shows an error text, which is how the screen reports each check. The tests then type into
 * views and read back texts, dialogs, started activities and the default shared preferences.
 */
package com.fd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fd.stub.OperatorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
    /** Opens the login screen and waits for its server checks (the field's watcher and the start each send one). */
    private static LoginActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView server = login.findViewById(R.id.tie_server);
        // The wait keys on the error, not the text: setup already fills the field, but the error
        // is set only when a check's answer arrives.
        finishTasks();
        waitFor(() -> server.getError() != null);
        return login;
    }

    @Test
    public void serverCheck() {
        LoginActivity login = open();
        TextView server = login.findViewById(R.id.tie_server);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(login);
        // The field starts as FD, and the hosts that answered are stored in "dns" as a JSON array.
        assertEquals("FD", server.getText().toString());
        assertEquals("Server OK", server.getError().toString());
        assertEquals("[\"127.0.0.1:8765\"]", sp.getString("dns", ""));

        type(login, R.id.tie_server, "xy");
        // "Server OK" from the first check is still shown, so the wait has to exclude it or it
        // would end before the new answer.
        waitFor(() -> server.getError() != null && !server.getError().toString().equals("Server OK"));
        // Typed text is upper-cased in both the message and the stored "server", and an invalid
        // server removes "dns" entirely, so getString falls back to its null default.
        assertEquals("Server Invalid: XY", server.getError().toString());
        assertEquals("XY", sp.getString("server", ""));
        assertNull(sp.getString("dns", null));
    }

    @Test
    public void serverCheckKeepsTheFirstHostThatAnswers() {
        Context app = RuntimeEnvironment.getApplication();
        // Only getStringArray is overridden, so any array lookup gets two hosts: the server's own
        // address first, then the same host on port 1.
        Resources hosts = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[] {OperatorServer.HOST + ":" + OperatorServer.PORT, OperatorServer.HOST + ":1"};
            }
        };
        // ASKserver reads its host list through the context's resources, so the wrapper makes it
        // see the two hosts above.
        String answer = new HTTP().ASKserver(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return hosts;
            }
        }, "POST", new Uri.Builder().appendQueryParameter("server", "FD"));
        // Passing the answer as the message shows the whole reply if the check fails.
        assertTrue(answer, answer.contains("\"code\":1"));
    }

    @Test
    public void logsInInChosenLanguageAndRemembersUserId() {
        LoginActivity login = open();
        type(login, R.id.tie_password, PWD);
        login.findViewById(R.id.b_login).performClick();
        // Only the password has been typed, so the click must start nothing.
        settle();
        assertNull("an empty user id sends nothing", latestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The radio buttons relabel the screen at once; CN is the last choice and the one this
        // login is made in.
        login.findViewById(R.id.rb_bm).performClick();
        assertEquals("Log Masuk", text(login, R.id.b_login));
        login.findViewById(R.id.rb_cn).performClick();
        assertEquals("登录", text(login, R.id.b_login));
        assertEquals("记住我", text(login, R.id.cb_remember));
        type(login, R.id.tie_username, UID);
        login.findViewById(R.id.cb_remember).performClick();
        login.findViewById(R.id.b_login).performClick();
        MainActivity main = next(login, MainActivity.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // After login, the server's settings are in preferences, and lang holds za for the Chinese
        // choice made above.
        assertEquals("d", sp.getString("syntax", ""));
        assertEquals("10000", sp.getString("maxBet", ""));
        assertEquals("m", sp.getString("smsSender", ""));
        assertEquals("za", sp.getString("lang", ""));

        // A fresh screen shows the id remembered because the checkbox was ticked, and it keeps the
        // Chinese labels.
        LoginActivity again = open();
        assertEquals(UID, text(again, R.id.tie_username));
        assertEquals("登录", text(again, R.id.b_login));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = open();
        type(login, R.id.tie_username, UID);
        type(login, R.id.tie_password, "9999");
        login.findViewById(R.id.b_login).performClick();
        // The server's own message is shown in a dialog, and the login flag must stay false with
        // no screen started.
        waitFor(() -> "Invalid user ID or password".equals(dialogMessage()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(login).getBoolean("login", false));
    }
}
