/*
 * Hosts a bet-entry screen where bets are typed line by line into one text box through an in-app
 * KeyboardView. After each key, validation_calc checks every line, fills in a repeated company
 * code or amount after Enter, updates the sum and net labels and has convert_color rebuild the box
 * as colored HTML. The first line names draw dates, lines starting with '#' name company codes,
 * and other lines hold a five-character number followed by amounts after '#'; the accepted dates
 * and codes come from a server reply cached in SharedPreferences. Before sending, the buy tasks
 * check the Error field left by the last validation, run line_check again, then POST the text
 * behind an '@' header and send the reply on to a ticket screen, a message or the login screen.
 * Static fields (uid, pwd, copy and the colors) are shared with other screens and outlive a
 * recreation of this one.
 */
package com.fd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Bet5DActivity extends AppCompatActivity {

    /**
     * Built at the end of onCreate; the remark focus listener set up earlier calls into it, and
     * registerEditText replaces the focus, click and touch listeners of tie_bet.
     */
    private CustomKeyboard customKeyboard;
    private LinearLayout ll_main, ll_keyboard;
    private TextInputLayout til_remark, til_bet;
    private TextInputEditText tie_remark, tie_bet;
    private TextView tv_sum, tv_net, tv_row;

    /**
     * Static, so values stay set across instances; uid and pwd are read for every server request
     * but never assigned in this class, and dcolor, ccolor and acolor are set from the theme in
     * onCreate and used as HTML font colors by convert_color and clear_screen.
     */
    static String pwd = "", uid, draw_code = "", draw_date1, sp_textsize, sp_theme, sp_lang = "", dcolor, ccolor, acolor = "";
    /**
     * When non-empty at start-up (or once draw data has loaded), this text is put back into the
     * bet box instead of a blank slip; each way out of the screen (back, up, back to menu,
     * refresh) resets it to "".
     */
    static String copy = "";
    /**
     * Shared by all four AsyncTasks: each onPreExecute replaces it with a new non-cancelable
     * dialog and each onPostExecute dismisses the one currently held.
     */
    private ProgressDialog pd_loading;

    /**
     * Holds the two characters at indexes 6 and 7 of each tab-separated entry in draw_date1; date
     * names on the first line must match one of these, and its size caps the count in a "D<n>"
     * line. lcompanies holds the tab-separated codes from draw_code, which are matched one
     * character at a time.
     */
    List<String> ldrawdate = new ArrayList<>();
    List<String> lcompanies = new ArrayList<>();
    SharedPreferences sp;
    int textsize;
    int seq = (int) Math.round(Math.random() * 1000000); // random transaction id
    /**
     * LError is the 1-based row being checked; Error keeps the outcome of the last validation
     * pass. The buy tasks read Error later: "", "D", "NBA" and "IF" let them go on to line_check,
     * any other text stops the request.
     */
    int LError = 0;
    String Error = "";
    HTTP http = new HTTP();

    /**
     * Preferences are read and the colors chosen before super.onCreate so that setTheme, which has
     * to run before the layout is inflated, already knows the stored theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get theme
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        // Utility.TextSize turns the stored text-size setting into the value passed to every
        // setTextAppearance call below.
        textsize = Utility.TextSize(sp_textsize);
        // Theme "L" gives black date text and green company and separator colors; any other theme
        // gives bright green and yellow. These strings go straight into <font color='...'> tags.
        if (sp_theme.equals("L")) { dcolor = "#000000"; ccolor = "#4CC417"; acolor = "#4CC417"; }
        else { dcolor = "#00FF00"; ccolor = "#FFFF00"; acolor = "#00FF00"; }
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.bet_5d);
        setContentView(R.layout.bet_5d);

        // Set Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        til_remark = (TextInputLayout) findViewById(R.id.til_remark);
        til_bet = (TextInputLayout) findViewById(R.id.til_bet);
        tie_remark = (TextInputEditText) findViewById(R.id.tie_remark);
        tie_bet = (TextInputEditText) findViewById(R.id.tie_bet);
        tv_sum = (TextView) findViewById(R.id.tv_sum);
        tv_net = (TextView) findViewById(R.id.tv_net);
        tv_row = (TextView) findViewById(R.id.tv_row);

        // Hide the soft keyboard on touch
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                Utility.hideKeyboard(v);
                return false;
            }
        };

        // set textsize
        tie_remark.setTextAppearance(this, textsize);
        tie_bet.setTextAppearance(this, textsize);
        TextViewCompat.setTextAppearance(tv_sum, textsize);
        TextViewCompat.setTextAppearance(tv_net, textsize);
        TextViewCompat.setTextAppearance(tv_row, textsize);

        // bind touch listener
        tie_bet.setOnTouchListener(touchListener);
        tv_sum.setOnTouchListener(touchListener);
        tv_net.setOnTouchListener(touchListener);
        tv_row.setOnTouchListener(touchListener);

        // bind long click: pick a contact when the cursor is past the last line
        tie_bet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextInputEditText bet = (TextInputEditText) findViewById(R.id.tie_bet);
                Editable content = bet.getText();
                int line = getCurrentCursorLine(bet);
                String[] lines = content.toString().split("\n");
                if (lines.length > 2) {
                    if ( (line - 1) == lines.length ) {
                        Intent getContact = new Intent(Intent.ACTION_PICK);
                        getContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        startActivityForResult(getContact, PICK_CONTACT);
                    }
                }
                return true;
            }
        });

        // bind focus change
        tie_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (customKeyboard.isCustomKeyboardVisible()) { customKeyboard.hideCustomKeyboard(); }
                ll_keyboard.setVisibility(View.GONE);
            }
        });

        // Hookup keyboard
        customKeyboard = new CustomKeyboard(this, R.id.keyboard_view, R.xml.keyboard);
        customKeyboard.registerEditText(R.id.tie_bet);

        // Load draw days
        if (sp.getString("draw_date1", "").equals("") || sp.getString("draw_code", "").equals("")) {
            new loaddrawdays().execute();
        }

        if (!sp.getString("draw_date1", "").equals("") && !sp.getString("draw_code", "").equals("")) {
            draw_date1 = sp.getString("draw_date1", "");
            draw_code = sp.getString("draw_code", "");
            // Both cached values are tab-separated; each date entry must be at least 8 characters
            // long for substring(6, 8).
            String[] dates = draw_date1.split("\\t");
            String[] company_codes = draw_code.split("\\t");
            for (String s : dates) {
                ldrawdate.add(s.substring(6, 8));
            }
            Collections.addAll(lcompanies, company_codes);
            // Restores the carried-over text. The cursor index is the character count without
            // newlines plus the line count, capped at the length; for "D\n#A" that is 3 + 2 = 5,
            // capped to 4, so the cursor ends at the end of the text.
            if (!copy.equals("")) {
                String syntax = sp.getString("syntax", "");
                tie_bet.setText(copy);
                tie_bet.requestFocus();
                tie_bet.setSelection(Math.min(copy.replaceAll("\n", "").length() + copy.split("\n").length, copy.length()));
                tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
                tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
                if (syntax.equals("p")) {
                    tv_net.setVisibility(View.VISIBLE);
                }
                // requestFocus above makes tie_bet the focused view. A newline is inserted at the
                // cursor and validation_calc runs as if Enter had been pressed, which recolors the
                // text and fills in the sums; oldline 0 means no row matches i == oldline - 1, so
                // no amount is auto-filled.
                TextInputEditText edittext = (TextInputEditText) getWindow().getCurrentFocus();
                Editable content = edittext.getText();
                int cursor_begin = edittext.getSelectionStart();
                int cursor_end = edittext.getSelectionEnd();
                content.insert(cursor_begin, "\n");
                validation_calc(Bet5DActivity.this, 0, cursor_begin, cursor_end, "\n");
                showCurrentCursorLine(edittext);
            } else {
                // With nothing to restore, the box starts as the bare "D" line and the row label
                // is refreshed.
                clear_screen("y");
            }
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.buy_100c) {
            new buy0().execute();
            return true;
        }
        if (item.getItemId() == R.id.buy) {
            new buy1().execute();
            return true;
        }
        if (item.getItemId() == R.id.switch_hh) {
            // startActivity returns before the new screen is created, so the static fields
            // assigned right after it are already set when that screen starts.
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid = uid;
            BetHHActivity.pwd = pwd;
            return true;
        }
        // Shows the text the buy tasks last saved under "last_buy_error".
        if (item.getItemId() == R.id.last_buy_error) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(getString(R.string.last_buy_error));
            alertbox.setMessage(sp.getString("last_buy_error", ""));
            alertbox.setPositiveButton(getString(R.string.b_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });
            alertbox.show();
            return true;
        }
        // Request code 0 routes the result to onActivityResult, which restarts this screen on
        // RESULT_OK; this replay of the last ticket passes sms "N" and auto_print false, while a
        // fresh purchase passes "Y" and the stored auto_print setting.
        if (item.getItemId() == R.id.last_ticket) {
            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
            startActivityForResult(intent, 0);
            TicketActivity.uid = uid;
            TicketActivity.pwd = pwd;
            TicketActivity.tktid = sp.getString("last_ticket_id", "");
            TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
            TicketActivity.tkttext = sp.getString("last_ticket", "");
            TicketActivity.sms = "N";
            TicketActivity.auto_print = false;
            return true;
        }
        if (item.getItemId() == R.id.check_balance) {
            new loadaccbalance().execute();
            return true;
        }
        // Clearing copy first means the bet box starts empty the next time this screen opens;
        // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one.
        if (item.getItemId() == R.id.back_to_menu) {
            copy = "";
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.clear_screen) {
            clear_screen("y");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Request code for the contact picker; 0 is used for the ticket screen.
     */
    static final int PICK_CONTACT=1;
    /**
     * Code 0 (ticket screen) restarts this screen on success. PICK_CONTACT looks up the picked
     * contact and, if it has a phone number, inserts the first number found at the cursor of the
     * focused view.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 0) {
            if (resultCode == RESULT_OK) { refresh(); }
        } else if (reqCode == PICK_CONTACT) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                // HAS_PHONE_NUMBER comes back as a string and is parsed to an int; any value above
                // 0 triggers the phone lookup.
                Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String num = "";
                    if (Integer.valueOf(hasNumber) > 0) {
                        // Phone rows are filtered by the contact's _ID; only the first row is
                        // used.
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
                        if (phones.moveToFirst()) {
                            num = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // The number goes into the focused view without a validation_calc
                            // call, so colors, sums and the row label stay as they were until the
                            // next key.
                            TextInputEditText tie_bet_i = (TextInputEditText) getWindow().getCurrentFocus();
                            Editable content = tie_bet_i.getText();
                            int cursor_begin = tie_bet_i.getSelectionStart();

                            content.insert(cursor_begin, num);
                        }
                        phones.close();
                    }
                }
                c.close();
            }
        }
    }
    /**
     * Clears copy, then restarts with the same intent, so onCreate runs again with a new seq and a
     * blank slip.
     */
    private void refresh() {
        copy = "";
        finish();
        startActivity(getIntent());
    }
    /**
     * copy is cleared so a later visit does not restore this slip.
     */
    @Override
    public void onBackPressed() {
        copy = "";
        super.onBackPressed();
    }
    /**
     * Same reset of copy as the back button before closing the screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        copy = "";
        this.finish();
        return true;
    }

    /**
     * Called after every key. It first handles auto-insertion on Enter, then walks every line,
     * setting Error and adding up the total, then writes the sum and net labels and, unless the
     * key is "T", has convert_color recolor the text and place the cursor. oldline is the 1-based
     * row the cursor was on before the key (0 from start-up and delete), c_begin and c_end are the
     * selection before the key was inserted, and key_pressed is the inserted text ("" for delete).
     */
    public void validation_calc (Activity activity, int oldline, int c_begin, int c_end, String key_pressed) {
        TextInputEditText tie_bet_i = (TextInputEditText) findViewById(R.id.tie_bet);
        // Number of characters auto-inserted below; convert_color adds it to the cursor position
        // after Enter.
        int len = 0;

        // auto-complete company and bet amount on new line
        if (key_pressed.equals("\n")) {
            Editable content = tie_bet_i.getText();
            String[] lines = content.toString().split("\n");
            String prev_line = "";
            String comm = "";
            // comm remembers the text after '#' of the latest company line; prev_line is the line
            // just above each longer non-company line.
            for (int i = 0; i < lines.length; i++) {
                if (i > 0 && lines[i].length() > 1) {
                    // company line
                    if (lines[i].substring(0, 1).equals("#")) {
                        comm = lines[i].substring(1, lines[i].length());
                    } else {
                        prev_line = lines[i - 1];
                    }
                }
                // repeat last company automatically
                if (i > 0 && lines[i].length() == 1) {
                    if (lines[i].substring(0, 1).equals("#")) {
                        len = comm.length() + 1; // format for cursor position
                        content.insert(c_begin, comm);
                    }
                }
                // add bet amt automatically
                if (i > 2 && lines[i].length() > 1) {
                    if (!lines[i].substring(0, 1).equals("#")) {
                        if (lines[i].indexOf("#") == -1) {
                            if (lines[i].length() < 7) {
                                if (i == oldline-1) {
                                    String[] split_ca;
                                    split_ca = prev_line.split("#", 2);
                                    if (prev_line.length() > 1) {
                                        if (split_ca.length > 1) {
                                            if (!lines[i-1].substring(0, 1).equals("#")) {
                                                len = split_ca[1].length() + 1;
                                                content.insert(c_begin, "#" + split_ca[1]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } // end auto insert

        // Check user settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String allowDec = prefs.getString("allowDec", "");
        String maxBet = prefs.getString("maxBet", "");
        String commRate = prefs.getString("commRate", "");
        String syntax = prefs.getString("syntax", "");

        // Variables
        int draw_lday = ldrawdate.size();
        int draw_lcompany = lcompanies.size();
        String[] lines;
        // a_date counts the draws on the first line and a_company the distinct known codes of the
        // latest company line; each bet line costs a_date * a_company * its first amount.
        int a_date=0;
        int a_company=0;
        double total = 0;

        // Start validation in bet boxes
        String s = tie_bet_i.getText().toString();
        lines = s.split("\n");
        for(int i = 0; i < lines.length; i++) {
            LError = i + 1;
            this.Error = "";
            // Empty lines are skipped, which also keeps the substring(0, 1) calls below from
            // running on an empty string.
            if(!lines[i].equals(""))
            {
                String[] a;
                // "D" alone counts one draw and "D<n>" counts n when n is at most the number of
                // known dates. With 3 dates, "D2" gives a_date 2, while "D4" or "Dx" sets "Invalid
                // Date"; "D0" leaves a_date 0, so the next line reports "No Date".
                if (i == 0) {
                    if (lines[i].substring(0, 1).equals("D")) {
                        if (lines[i].length() == 1) {
                            a_date = 1;
                        } else {
                            try {
                                int user_determined_a_date = Integer.parseInt(lines[i].substring(1, lines[i].length()));
                                if (user_determined_a_date <= draw_lday) {
                                    a_date = user_determined_a_date;
                                } else {
                                    this.Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                                }
                            } catch (NumberFormatException e) {
                                this.Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                            }
                        }
                    } else {
                        // The date list is split on '#' and its duplicates dropped; the size check
                        // uses the raw count, each known date adds 1, and an unknown one sets the
                        // soft code "D" unless the cursor is on this first line. Example:
                        // "05#07#05" needs at least 3 known dates and, if 05 and 07 are known,
                        // gives a_date 2.
                        a = lines[i].split("#");
                        List<String> l=new ArrayList<String>();
                        Collections.addAll(l, a);
                        Set<String> hs = new HashSet<>(l);
                        l.clear();
                        l.addAll(hs);
                        if(a.length <= draw_lday) {
                            for (String lx : l) {
                                if (ldrawdate.contains(lx)) {
                                    a_date = a_date + 1;
                                } else {
                                    if (i == getCurrentCursorLine(tie_bet_i) - 1) {
                                        this.Error = "";
                                    } else {
                                        this.Error = "D";
                                    }
                                }
                            }
                        }else{
                            this.Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                        }
                    }
                } else {
                    // Every later line needs at least one draw counted on the first line.
                    if (a_date == 0) {
                        this.Error = "Line:" + LError + " No Date";
                    } else {
                        if (lines[i].substring(0, 1).equals("#")) {
                            // Two company lines in a row are rejected; the message uses i, which
                            // as a 1-based row number points at the line above.
                            if (i > 1 && (lines[i-1].length() > 0 && lines[i-1].substring(0, 1).equals("#"))) {
                                this.Error = "Line:" + i + " Company no num 1";
                                a_company = 0;
                            } else {
                                if (lines[i].length() > 1) {
                                    // Exactly one '*' always fails: "Invalid Company" if nothing
                                    // sits between '#' and '*', otherwise "Invalid company
                                    // option". With two or more stars, the else branch treats the
                                    // stars like any other code character.
                                    int star_cnt = lines[i].replaceAll("[^\\*]", "").length();
                                    List<Character> l=new ArrayList<Character>();
                                    if (star_cnt == 1) {
                                        // The end index works out to indexOf("*"), so this takes
                                        // the characters between '#' and the star.
                                        char[] company_codes = lines[i].substring(1, lines[i].length() - (lines[i].length() - lines[i].indexOf("*"))).toCharArray();
                                        if (company_codes.length == 0) {
                                            this.Error = "Line:" + LError + " Invalid Company";
                                            a_company = 0;
                                        } else {
                                            this.Error = "Line:" + LError + " Invalid company option";
                                            a_company = 0;
                                        }
                                    } else {
                                        // The characters after '#' are deduplicated and each one
                                        // is looked up as a one-character string. The length limit
                                        // uses the raw count: with codes A, B and C known, "#ABA"
                                        // gives a_company 2, while "#ABCA" fails because 4 > 3.
                                        char[] company_codes = lines[i].substring(1, lines[i].length()).toCharArray();
                                        for (char c : company_codes) {
                                            l.add(c);
                                        }
                                        Set<Character> hs = new HashSet<>(l);
                                        l.clear();
                                        l.addAll(hs);
                                        if (company_codes.length == 0) {
                                            this.Error = "Line:" + LError + " Invalid Company";
                                            a_company = 0;
                                        } else {
                                            if (company_codes.length <= draw_lcompany) {
                                                a_company = 0;
                                                for (char ca : l) {
                                                    if (lcompanies.contains("" + ca)) {
                                                        a_company = a_company + 1;
                                                    } else {
                                                        this.Error = "Line:" + LError + " Invalid Company" + ca;
                                                    }
                                                }
                                            } else {
                                                this.Error = "Line:" + LError + " Invalid Company";
                                                a_company = 0;
                                            }
                                        }
                                    }
                                } else {
                                    // A bare "#" resets the company count, so the bet lines under
                                    // it report "No Company".
                                    a_company = 0;
                                }
                            }
                        } else {
                            if (a_company == 0) {
                                this.Error = "Line:" + LError + " No Company";
                            } else {
                                // Splits at the first '#' only: bet_parts[0] is the number and
                                // bet_parts[1] holds every amount.
                                String[] bet_parts = lines[i].split("#", 2);
                                if (bet_parts.length > 1) {
                                    int digit_num = bet_parts[0].replaceAll("[^[0-9]]", "").length();
                                    String[] samt;
                                    samt = bet_parts[1].split("#");
                                    // Each amount reads '*' as the decimal point, so "1*5" is 1.5;
                                    // an unparsable amount stays 0.0.
                                    double[] damt = new double[samt.length];
                                    for (int ix = 0; ix < samt.length; ix++) {
                                        try {
                                            damt[ix] = Double.parseDouble(samt[ix].replace("*", "."));
                                        } catch (NumberFormatException e) {
                                            // unparsable amount stays 0
                                        }
                                    }
                                    // A missing amount gives the soft code "NBA" unless the cursor
                                    // is on this line; the checks that follow can overwrite it.
                                    if (samt.length == 0 || bet_parts[1].replaceAll("[^[0-9]]", "").length() == 0) {
                                        if (i == getCurrentCursorLine(tie_bet_i) - 1) {
                                            this.Error = "";
                                        } else {
                                            this.Error = "NBA";
                                        }
                                    }
                                    // The number part must be exactly five characters with
                                    // digit_num 5, and only one amount is allowed, so "12345#1#2"
                                    // gives "Extra bet amt param".
                                    if (digit_num == 5 && bet_parts[0].length() == 5) {
                                        if (samt.length > 1 || bet_parts[1].replaceAll("[^\\#]", "").length() > 0) {
                                            this.Error = "Line:" + LError + " " + bet_parts[0] + " Extra bet amt param";
                                        }
                                    } else {
                                        this.Error = "Line:" + LError + " " + bet_parts[0] + " Invalid Num";
                                    }
                                    // Checks each amount for more than one '*', more decimals than
                                    // allowDec or a value above maxBet; only a line with a single
                                    // amount reports this. The loop stops once Error is non-empty,
                                    // which includes an error set earlier on this line. Example:
                                    // with allowDec "1", "10*25" has 2 decimals and fails.
                                    for (int ix = 0; ix < samt.length; ix++) {
                                        int star_cnt = samt[ix].replaceAll("[^\\*]", "").length();
                                        int bet_dec = 0;
                                        if (star_cnt > 0) {
                                            bet_dec = samt[ix].substring(samt[ix].indexOf("*") + 1, samt[ix].length()).length();
                                        }
                                        if (star_cnt > 1 || bet_dec > Integer.valueOf(allowDec) || damt[ix] > Double.valueOf(maxBet)) {
                                            if (samt.length < 2) {
                                                this.Error = "Line:" + LError + " Invalid G bet on param 1";
                                            }
                                            if (!this.Error.equals("")) break;
                                        }
                                    }
                                    // Example: a_date 2, a_company 3 and first amount 1.5 give
                                    // 9.0. DecimalFormat with US symbols rounds to two decimals
                                    // and always writes '.', so parseDouble can read it back
                                    // whatever the device locale.
                                    double lineamt;
                                    if (samt.length > 0) {
                                        lineamt = a_date * a_company * damt[0];
                                    } else {
                                        lineamt = 0;
                                    }
                                    total = total + Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(lineamt));
                                } else {
                                    // If this is the line with the cursor: ignore format error
                                    oldline = getCurrentCursorLine(tie_bet_i);
                                    if (i == oldline - 1) {
                                        this.Error = "";
                                    } else if (i != lines.length - 1) {
                                        this.Error = "IF";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Scanning stops at the first line that leaves Error non-empty.
            if (!this.Error.equals("")) break;
        }
        // net is the total divided by commRate; with total 9.0 and commRate "2" it is 4.5.
        // Double.toString always contains a '.', which the label code below splits on.
        String sum = Double.toString(Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(total)));
        String net = Double.toString(Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(total / Double.parseDouble(commRate))));

        // Any Error, soft codes included, shows zero in both labels.
        if (!this.Error.equals("")) {
            tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
            tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
        } else {
            // Replacing the whole string with a new one just yields the new one: the whole part
            // stays plain and '.' plus the decimals turn red, so "12.5" becomes "12<font
            // color='red'>.5</font>".
            tv_sum.setText(
                    Html.fromHtml(
                            getString(R.string.sum) + " " +
                            sum.replace(sum, sum.substring(0, sum.indexOf(".")) + "<font color='red'>" + sum.substring(sum.indexOf("."), sum.length()) + "</font>")
                    )
            );
            tv_net.setText(
                    Html.fromHtml(
                            getString(R.string.net) + " " +
                            net.replace(net, net.substring(0, net.indexOf(".")) + "<font color='red'>" + net.substring(net.indexOf("."), net.length()) + "</font>")
                    )
            );
        }
        if (syntax.equals("p")) {
            tv_net.setVisibility(View.VISIBLE);
        }

        // With "T" the text is left without colors and the cursor is not moved.
        if (!key_pressed.equals("T")) {
            convert_color(activity, oldline, c_begin, c_end, key_pressed, len);
        }
    }
    /**
     * A second, stricter check run by the buy tasks before sending; it returns the first error
     * message, or "" when the slip can be sent. Unlike validation_calc it makes no exception for
     * the cursor row and needs no amounts to be in range.
     */
    public String line_check() {
        TextInputEditText tie_bet_i = (TextInputEditText) findViewById(R.id.tie_bet);
        String s = tie_bet_i.getText().toString();
        String[] lines;
        lines = s.split("\n");

        for(int i = 0; i < lines.length; i++) {
            LError = i + 1;
            this.Error = "";
            if(!lines[i].equals("")) {
                String[] a;

                // 1st line
                if ( i == 0 && !lines[i].substring(0, 1).equals("D") ) {
                    a = lines[i].split("#");
                    for (String day : a) {
                        if (!ldrawdate.contains(day)) {
                            this.Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                        }
                    }
                }
                // bet lines
                if (i > 1) {
                    // Checking number line
                    if (!lines[i].substring(0, 1).equals("#")) {
                        // A number line with '#' must have digits in its amount part;
                        // a[1].split("#") has length 0 only when that part is all '#'.
                        a = lines[i].split("#",2);
                        if (a.length > 1) {
                            if (a[1].split("#").length == 0 || a[1].replaceAll("[^[0-9]]","").length() == 0) {
                                this.Error = "Line:" + LError + " No bet amt";
                            }
                        } else {
                            // A number line without '#' passes only as the last line from the
                            // fourth line on, below another number line; below a company line, or
                            // anywhere else, it gets "Invalid format 2".
                            if (i > 2 && i == lines.length - 1) {
                                if (lines[i-1].indexOf("#") == 0) {
                                    this.Error = "Line:" + LError + " Invalid format 2";
                                }
                            } else {
                                this.Error = "Line:" + LError + " Invalid format 2";
                            }
                        }
                    }
                    // Company no number
                    else {
                        // A company line as the last line has no numbers under it.
                        if ( i == lines.length - 1 && lines[i].length() > 0) {
                            if (lines[i].substring(0, 1).equals("#")) {
                                this.Error = "Line:" + LError + " Company no num 2";
                            }
                        } else {
                            // Check the next non-empty line after this company line
                            for (int j = 0; j < lines.length; j++) {
                                if (j > i) {
                                    if (!lines[j].equals("")) {
                                        if (lines[j].length() > 0) {
                                            if (lines[j].substring(0, 1).equals("#")) {
                                                this.Error = "Line:" + LError + " Company no num 3";
                                                break;
                                            } else {
                                                if (lines[j].indexOf("#") == -1) {
                                                    this.Error = "Line:" + (LError+1) + " Invalid format 3";
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Fewer than three lines always ends with this message, replacing any other one;
            // "D\n#A" gets it.
            if (lines.length < 3) {
                this.Error = "Invalid NPAQ Request";
            }
            if (!this.Error.equals("")) break;
        }
        return this.Error;
    }
    /**
     * Rebuilds the whole box as HTML: the first line (or the second, if the first is empty) in
     * dcolor, company lines in ccolor, and in other lines '*' in red and '#' in acolor. setText
     * replaces the content, so the cursor is then set again from key_pressed, c_begin and len.
     */
    public void convert_color(Activity activity, int oldline, int c_begin, int c_end, String key_pressed, int len) {
        // Color the date line, company lines and separators
        TextInputEditText tie_bet_i = (TextInputEditText) findViewById(R.id.tie_bet);
        Editable edit = tie_bet_i.getText();
        StringBuilder s = new StringBuilder();
        String[] lines;
        String ct;
        String bg;
        String ed;
        lines = edit.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // first line
            if (i == 0) {
                bg = "<font color='" + dcolor + "'>";
                ed = "</font>";
                ct = bg + lines[i] + ed;
                // Replacing the whole line with ct simply yields ct.
                ct = lines[i].replace(lines[i], ct);
                s.append(ct);
                // A break follows the first line only when it has text.
                if (!lines[i].equals("")) {
                    s.append("<br/>");
                }
            } else {
                // 1st line
                if (lines[0].equals("") && i == 1) {
                    bg = "<font color='" + dcolor + "'>";
                    ed = "</font><br>";
                    ct = bg + lines[i] + ed;
                    ct = lines[i].replace(lines[i], ct);
                    s.append(ct);
                } else {
                    // content
                    if (!lines[i].equals("")) {
                        // The two strings are equal exactly when the line starts with '#', so this
                        // marks company lines.
                        if (lines[i].substring(0, lines[i].length()).equals("#" + lines[i].substring(1, lines[i].length()))) {
                            bg = "<font color='" + ccolor + "'>";
                            ed = "</font><br/>";
                            ct = bg + lines[i] + ed;
                            ct = lines[i].replace(lines[i], ct);
                            s.append(ct);
                        } else {
                            s.append(lines[i].replace("*", "<font color='red'>*</font>").replace("#", "<font color='" + acolor + "'>#</font>"));
                            s.append("<br/>");
                        }
                    } else {
                        // A break per empty line keeps blank rows in the rebuilt text.
                        s.append("<br/>");
                    }
                }
            }
        }
        // The new content resets the selection, which the code below puts back.
        tie_bet_i.setText(Html.fromHtml(s.toString()));

        TextInputEditText edittext = (TextInputEditText) this.findViewById(R.id.tie_bet);
        // After a delete the cursor moves one place left of where it was, capped at the text
        // length.
        if (key_pressed.equals("")) {
            // D E L E T E Recede by 1 after delete
            if (c_begin > 0) {
                int p = c_begin - 1;
                // prevent index beyond the text length
                if (p > edittext.getText().length()) {
                    edittext.setSelection(edittext.getText().length());
                } else {
                    edittext.setSelection(p);
                }
            }
        } else if (key_pressed.equals("\n")) {
            // cursor was on the line after the last one
            if ((oldline-1) == lines.length) {
                edittext.setSelection(c_begin + len);
            } else {
                // E N T E R: Advance 1 after Enter
                int p = c_begin + 1 + len;
                // prevent index > add new line ie no more textspace available
                if (p > edittext.getText().length()) {
                    edittext.setSelection(edittext.getText().length());
                } else {
                    edittext.setSelection(p);
                }
            }
            // M a n u a l T y p i n g: Advance 1 after typing
        } else {
            // A typed character moves the cursor one place past where it was inserted.
            edittext.setSelection(c_begin + 1);
        }
    }

    /**
     * Resets the box to the date-colored "D" line with the cursor at its end and zeroes both
     * labels; with "y" the row label is refreshed from the focused view.
     */
    public void clear_screen(String update_row) {
        String syntax = sp.getString("syntax", "");

        tie_bet.setText(Html.fromHtml("<font color='" + dcolor + "'>D</font><br/>"));
        tie_bet.setSelection(tie_bet.length());
        tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
        tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
        if (syntax.equals("p")) {
            tv_net.setVisibility(View.VISIBLE);
        }

        if (update_row.equals("y")) {
            TextInputEditText tie_bet_i = (TextInputEditText) getWindow().getCurrentFocus();
            showCurrentCursorLine(tie_bet_i);
        }
    }
    /**
     * Writes the 1-based cursor row into tv_row with the number in red.
     */
    public void showCurrentCursorLine(TextInputEditText editText) {
        int line = getCurrentCursorLine(editText);
        tv_row.setText(Html.fromHtml("Row: <font color='red'>" + line + "</font>"));
    }
    /**
     * Returns a 1-based line from the layout, so wrapped text counts as extra lines. Without a
     * layout or selection it falls back to the last "\n"-separated line.
     */
    public int getCurrentCursorLine(TextInputEditText editText) {
        int selectionStart = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();
        int line;
        if (layout != null && selectionStart != -1) {
            line = layout.getLineForOffset(selectionStart);
        } else {
            // Fallback example: for "D\n" with the cursor at 2, split with limit -1 keeps the
            // trailing empty string, giving 2 parts, so 1 + 1 returns row 2.
            line = editText.getText().toString().substring(0, selectionStart == -1 ? editText.length() : selectionStart).split("\n", -1).length - 1;
        }
        line = line + 1;
        return line;
    }

    /**
     * Binds the KeyboardView to the activity; key presses edit the focused field's Editable
     * directly and then call back into validation_calc.
     */
    class CustomKeyboard {
        private KeyboardView keyboardView;
        private Activity activity;
        /**
         * v is the KeyboardView's id and layout the keyboard XML it loads; key previews are turned
         * off.
         */
        CustomKeyboard(Activity host, int v, int layout) {
            activity = host;
            keyboardView = (KeyboardView) activity.findViewById(v);
            keyboardView.setKeyboard(new Keyboard(activity, layout));
            keyboardView.setPreviewEnabled(false);
            keyboardView.setOnKeyboardActionListener(keyboardActionListener);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // check if keyboard is visible
        boolean isCustomKeyboardVisible() {
            return keyboardView.getVisibility() == View.VISIBLE;
        }
        // keyboard will be shown on focus
        void showCustomKeyboard(View v) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
            // Showing the custom keyboard also hides any system keyboard open for this window.
            if( v != null) ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // keyboard will be hidden
        void hideCustomKeyboard() {
            keyboardView.setVisibility(View.GONE);
            keyboardView.setEnabled(false);
        }
        // edittext view is registered
        void registerEditText(int resourceId) {
            TextInputEditText edittext = (TextInputEditText) activity.findViewById(resourceId);
            edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showCustomKeyboard(v);
                        ll_keyboard.setVisibility(View.VISIBLE);
                    } else {
                        hideCustomKeyboard();
                    }
                }
            });
            // show keyboard and current row on click
            edittext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomKeyboard(v);
                    TextInputEditText tie_bet_i = (TextInputEditText) v;
                    showCurrentCursorLine(tie_bet_i);
                }
            });
            // The offset under the finger is taken before the view's own handler runs; the input
            // type is saved and restored around that handler, and the cursor is then moved to the
            // offset. An offset of 0 leaves wherever the handler put it, and returning true
            // consumes the event.
            edittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextInputEditText edittext;
                    edittext = (TextInputEditText) v;
                    int offset = edittext.getOffsetForPosition(event.getX(), event.getY());
                    int inType = edittext.getInputType(); // Backup the input type
                    edittext.onTouchEvent(event); // Call native handler
                    edittext.setInputType(inType); // Restore input type
                    // Move cursor to only visible characters
                    if (offset > 0) {
                        edittext.setSelection(offset);
                    }
                    return true; // Consume touch event
                }
            });
            // Adds the no-suggestions flag to the existing input type.
            edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            showCurrentCursorLine(edittext);
        }

        /**
         * Only onKey acts; every other callback is empty.
         */
        private KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
            @Override public void onPress(int primaryCode) { }
            @Override public void onRelease(int primaryCode) { }
            @Override public void onText(CharSequence text) { }
            @Override public void swipeDown() { }
            @Override public void swipeLeft() { }
            @Override public void swipeRight() { }
            @Override public void swipeUp() { }

            // when tapping keyboard
            @Override public void onKey(int keyCode, int[] keyCodes) {
                View focusCurrent = activity.getWindow().getCurrentFocus(); // fetch current view
                // The class must be exactly TextInputEditText; a subclass or any other focused
                // view ignores the key.
                if (focusCurrent == null || focusCurrent.getClass() != TextInputEditText.class)
                    return;
                TextInputEditText edittext = (TextInputEditText) focusCurrent; // set the edittext
                Editable content = edittext.getText(); // retrieve the content
                int cursor_begin = edittext.getSelectionStart(); // cursor begin
                int cursor_end = edittext.getSelectionEnd(); // cursor end
                // Delete removes only the character before the selection start and passes "" so
                // convert_color moves the cursor one place back.
                if (keyCode == Keyboard.KEYCODE_DELETE) { if (content != null && cursor_begin > 0) { content.delete(cursor_begin - 1, cursor_begin); } // delete character
                    validation_calc(Bet5DActivity.this, 0, cursor_begin, cursor_end, ""); //clean backspace
                } else if (keyCode == CodeEnter) { // new line:
                    // The row is read before the newline goes in, so validation_calc gets the row
                    // where Enter was pressed.
                    int currentline = getCurrentCursorLine(edittext);
                    content.insert(cursor_begin, "\n"); // do validation and coloring
                    validation_calc(Bet5DActivity.this, currentline, cursor_begin, cursor_end, "\n");
                } else if (keyCode == CodeBuy100) {
                    // The two buy keys start the same tasks as the menu items and change no text.
                    new buy0().execute();
                } else if (keyCode == CodeBuy) {
                    new buy1().execute();
                } else {
                    // Any other code is inserted as the character with that code, so 35 inserts
                    // '#'.
                    int currentline = getCurrentCursorLine(edittext); // add new key to content
                    content.insert(cursor_begin, Character.toString((char) keyCode));
                    // do validation and coloring
                    validation_calc(Bet5DActivity.this, currentline, cursor_begin, cursor_end, Character.toString((char) keyCode));
                }
                showCurrentCursorLine(edittext);
            }
            // onKey compares keyCode with CodeBuy100, CodeBuy and CodeEnter; 13 is the
            // carriage-return code.
            static final int CodeBuy100 = 990;
            static final int CodeBuy = 991;
            static final int CodeDelete   = Keyboard.KEYCODE_DELETE;
            static final int CodeEnter = 13;
        };

    }

    /**
     * POSTs op=draw and parses the reply's key=value lines. On rid "0" it caches six draw values,
     * fills ldrawdate and lcompanies and then either restores copy or clears the screen, as
     * onCreate does with cached data; any other rid shows a message.
     */
    class loaddrawdays extends AsyncTask<String, String, String> {
        String rid="", rexp="";
        /**
         * These fields hide the outer static draw_date1 and draw_code, so this task leaves those
         * statics unchanged.
         */
        String draw_date1= "", draw_date = "", draw_code2="", draw_code1="", draw_code="", draw_list = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "draw");

            // onPostExecute treats the replies NO-CONNECTION, URL-INVALID, TIMEOUT and ERROR as
            // failures and parses anything else.
            String response = http.checkHTTPServer(Bet5DActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            String errmsg = "";
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                if (response.equals("NO-CONNECTION")) { errmsg = getString(R.string.msg_no_connection); }
                if (response.equals("URL-INVALID")) { errmsg = getString(R.string.msg_url_invalid); }
                if (response.equals("TIMEOUT")) { errmsg = getString(R.string.msg_timeout); }
                if (response.equals("ERROR")) { errmsg = getString(R.string.msg_error); }
                Toast.makeText(Bet5DActivity.this, errmsg, Toast.LENGTH_LONG).show();
            } else {
                String[] lines, par;
                lines = response.split("\n");
                for (String line : lines) {
                    // Limit 2 keeps any '=' inside the value; par[1] is read only for keys matched
                    // here.
                    par = line.split("=", 2);
                    if      (par[0].equals("rid"))         { rid = par[1]; }
                    else if (par[0].equals("rexp"))        { rexp = par[1]; }
                    else if (par[0].equals("draw_date1")){ draw_date1 = par[1]; }
                    else if (par[0].equals("draw_date"))   { draw_date = par[1]; }
                    else if (par[0].equals("draw_code2"))  { draw_code2 = par[1]; }
                    else if (par[0].equals("draw_code1"))  { draw_code1 = par[1]; }
                    else if (par[0].equals("draw_code"))   { draw_code = par[1]; }
                    else if (par[0].equals("draw_list"))   { draw_list = par[1]; }
                }
                if (rid.equals("0")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("draw_date1", draw_date1);
                    editor.putString("draw_date", draw_date);
                    editor.putString("draw_code2", draw_code2);
                    editor.putString("draw_code1", draw_code1);
                    editor.putString("draw_code", draw_code);
                    editor.putString("draw_list", draw_list);
                    editor.apply();

                    // apply() updates the in-memory preferences at once, so these reads return the
                    // values just written.
                    draw_date1 = sp.getString("draw_date1", "");
                    draw_code = sp.getString("draw_code", "");
                    String[] dates = draw_date1.split("\\t");
                    String[] company_codes = draw_code.split("\\t");
                    for (String s : dates) {
                        ldrawdate.add(s.substring(6, 8));
                    }
                    Collections.addAll(lcompanies, company_codes);

                    if (!copy.equals("")) {
                        String syntax = sp.getString("syntax", "");
                        tie_bet.setText(copy);
                        tie_bet.requestFocus();
                        // Here the restored text's cursor goes straight to its end.
                        tie_bet.setSelection(tie_bet.length());
                        tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
                        tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
                        if (syntax.equals("p")) {
                            tv_net.setVisibility(View.VISIBLE);
                        }
                        TextInputEditText edittext = (TextInputEditText) getWindow().getCurrentFocus();
                        Editable content = edittext.getText();
                        int cursor_begin = edittext.getSelectionStart(); // store the cursor begin
                        int cursor_end = edittext.getSelectionEnd(); // store the cursor end
                        content.insert(cursor_begin, "\n"); // force to validate and coloring
                        validation_calc(Bet5DActivity.this, 0, cursor_begin, cursor_end, "\n");
                        showCurrentCursorLine(edittext);
                    } else {
                        clear_screen("y");
                    }
                } else {
                    String msg;
                    // rid "4" shows the npaq4 text and leaves the screen when OK is pressed; other
                    // codes show rexp.
                    if (rid.equals("4")) { msg = getString(R.string.npaq4);
                    } else { msg = rexp; }
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                    alertbox.setTitle(getString(R.string.dt_message));
                    alertbox.setMessage(msg);
                    alertbox.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                            if (rid.equals("4")) { onBackPressed(); }
                        }
                    });
                    alertbox.setCancelable(false);
                    alertbox.show();
                    // These rids start LoginActivity and finish this screen right after showing
                    // the dialog.
                    if ( rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14") ) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }
    /**
     * POSTs op=accenq; values of keys starting with bal_amt and bal_cur are collected in the order
     * received and joined as "currency amount" lines.
     */
    class loadaccbalance extends AsyncTask<String, String, String> {
        String rid="", rexp="";
        StringBuilder acc_balance_ca=new StringBuilder();
        List<String> acc_balance_c = new ArrayList<>();
        List<String> acc_balance_a = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "accenq");

            String response = http.checkHTTPServer(Bet5DActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            String errmsg = "";
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                if (response.equals("NO-CONNECTION")) { errmsg = getString(R.string.msg_no_connection); }
                if (response.equals("URL-INVALID")) { errmsg = getString(R.string.msg_url_invalid); }
                if (response.equals("TIMEOUT")) { errmsg = getString(R.string.msg_timeout); }
                if (response.equals("ERROR")) { errmsg = getString(R.string.msg_error); }
                Toast.makeText(Bet5DActivity.this, errmsg, Toast.LENGTH_LONG).show();
            } else {
                String[] lines, par;
                lines = response.split("\n");
                for (String line : lines) {
                    par = line.split("=", 2);
                    if (par[0].equals("rid")) {
                        rid = par[1];
                    } else if (par[0].equals("rexp")) {
                        rexp = par[1];
                    } else if (par[0].substring(0, 7).equals("bal_amt")) {
                        acc_balance_a.add(par[1]);
                    } else if (par[0].substring(0, 7).equals("bal_cur")) {
                        acc_balance_c.add(par[1]);
                    }
                }
                // Amounts and currencies are paired by position; each amount index needs a
                // currency at the same index.
                for (int i=0; i < acc_balance_a.size(); i++) {
                    acc_balance_ca.append(acc_balance_c.get(i)).append(" ").append(acc_balance_a.get(i)).append("\n");
                }
                if (rid.equals("0")) {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                    alertbox.setTitle(getString(R.string.acc_balance));
                    alertbox.setMessage(acc_balance_ca.toString());
                    alertbox.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.cancel();
                                }
                            });
                    alertbox.show();
                } else {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                    alertbox.setTitle(getString(R.string.dt_message));
                    alertbox.setMessage(rexp);
                    alertbox.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.cancel();
                                }
                            });
                    alertbox.show();
                }
                if ( rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14") ) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
    class buy1 extends AsyncTask<String, String, String> {
        private String syntax = sp.getString("syntax", "");
        private String remark = tie_remark.getText().toString();
        private String bet = tie_bet.getText().toString();
        private String npaq = "@ver=3\n@alpha=1\n" +
                "@check=0\n" +
                "@summerr=1\n" +
                "@custname=" + remark + "\n" +
                "@raw=0\n" +
                "@partial=1\n" +
                "@betmode=5\n" +
                "@insrc=A\n" +
                "@syntax=" + syntax + "\n" +
                "@txid=" + seq + "\n" +
                bet;
        String rid="", rexp="", tktid="", pagenum="", tktdate="", txid="", checksum="", tkttext="", tktamt="";
        StringBuilder other =new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }
        protected String doInBackground(String... args) {
            String err_sign = "";
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");
            // Check line
            if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D")) {
                err_sign = "FERROR ";
                return err_sign + Error;
            } else {
                // line_check rewrites Error, so a failing check returns "FERROR " plus its
                // message.
                if (line_check().equals("")) {
                    return http.checkHTTPServer(Bet5DActivity.this, "POST", builder);
                } else {
                    err_sign = "FERROR ";
                    return err_sign + Error;
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            String errmsg = "";
            // substring(6) drops "FERROR" and keeps the space before the message.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR") || response.startsWith("FERROR")) {
                if (response.equals("NO-CONNECTION")) { errmsg = getString(R.string.msg_no_connection); }
                if (response.equals("URL-INVALID")) { errmsg = getString(R.string.msg_url_invalid); }
                if (response.equals("TIMEOUT")) { errmsg = getString(R.string.msg_timeout); }
                if (response.equals("ERROR")) { errmsg = getString(R.string.msg_error); }
                if (response.startsWith("FERROR")) { errmsg = response.substring(6); }
                AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                alertbox.setTitle(getString(R.string.dt_error));
                alertbox.setMessage(errmsg);
                alertbox.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }
                        });
                alertbox.show();

                // The message kept as last_buy_error is Error itself, without the "FERROR "
                // prefix.
                if (response.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {
                // list collects the extra entries of a rid 23 reply.
                List<String> list=new ArrayList<>();
                String[] lines = response.split("\n");
                String[] par;
                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        par = lines[i].split("=", 2);
                        if      (par[0].equals("rid"))         { rid = par[1]; }
                        else if (par[0].equals("rexp"))        { rexp = par[1]; }
                        else if (par[0].equals("tktid"))       { tktid = par[1]; }
                        else if (par[0].equals("pagenum"))     { pagenum = par[1]; }
                        else if (par[0].equals("tktdate"))     { tktdate = par[1]; }
                        else if (par[0].equals("txid"))        { txid = par[1]; }
                        else if (par[0].equals("checksum"))    { checksum = par[1]; }
                        else if (par[0].equals("tkttext"))     {
                            // CANCEL, (C) and (SO) are marked red and (LM) blue; the literal
                            // two-character sequence backslash-n becomes an HTML break.
                            par[1] = par[1].replace("CANCEL", "<font color='red'>CANCEL</font>").
                                    replace("(LM)", "<font color='blue'>(LM)</font>").
                                    replace("(C)", "<font color='red'>(C)</font>").
                                    replace("(SO)", "<font color='red'>(SO)</font>").
                                    replace("\\n", "<br/>")
                            ;
                            tkttext = par[1] + "<br/>";
                        }
                        else if (par[0].equals("tktamt"))      { tktamt = par[1]; }
                        else if (rid.equals("23")) {
                            String[] a;
                            a = par[1].split("\\t",2);
                            String bet_types;
                            bet_types = a[1].replace("B","4B").replace("S","4S").
                                    replace("A","4A").replace("D","3ABC").
                                    replace("E","3A").replace("J","SB").
                                    replace("K","SC").replace("L","SD").
                                    replace("M","SE").replace("F","2ABC").
                                    replace("I","2A").replace("G","5D").
                                    replace("H","6D")
                            ;
                            list.add(a[0] + " " + bet_types + "\n");
                            // Duplicates are dropped on every pass; the sorted list is added to
                            // other only while the last reply line is being handled.
                            Set<String> hs = new HashSet<>(list);
                            list.clear();
                            list.addAll(hs);
                            if ( i == lines.length - 1 ) {
                                Collections.sort(list);
                                for (String lx : list) {
                                    other.append(lx);
                                }
                            }
                        }
                        else { other.append(par[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                        }
                    }
                }
                String msg="";
                // Success opens the ticket screen with request code 0 and saves the ticket id,
                // page and text as the "last ticket" used by the menu; the local sp here hides the
                // field.
                if (rid.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent, 0);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_ticket_id");
                    editor.remove("last_ticket_pg");
                    editor.remove("last_ticket");
                    editor.apply();
                    editor.putString("last_ticket_id", tktid);
                    editor.putString("last_ticket_pg", pagenum);
                    editor.putString("last_ticket", tkttext);
                    editor.apply();
                    TicketActivity.uid = uid;
                    TicketActivity.pwd = pwd;
                    TicketActivity.tktid = sp.getString("last_ticket_id","");
                    TicketActivity.pagenum = sp.getString("last_ticket_pg","");
                    TicketActivity.tkttext = sp.getString("last_ticket","");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                } else if (rid.equals("1")) { msg = getString(R.string.npaq1) + "\n";
                } else if (rid.equals("2")) { msg = getString(R.string.npaq2) + "\n";
                } else if (rid.equals("3")) { msg = getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) { msg = getString(R.string.npaq4) + "\n";
                } else if (rid.equals("5")) { msg = getString(R.string.npaq5) + "\n";
                } else if (rid.equals("6")) { msg = getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) { msg = getString(R.string.npaq10) + "\n";
                } else if (rid.equals("11")) { msg = getString(R.string.npaq11) + "\n";
                } else if (rid.equals("12")) { msg = getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) { msg = getString(R.string.npaq13) + "\n";
                } else if (rid.equals("14")) { msg = getString(R.string.npaq14) + "\n";
                } else if (rid.equals("20")) {
                    // rid "20" with a ticket id is handled like success; without one it shows the
                    // npaq20 text.
                    if (tktid.equals("")) { msg = getString(R.string.npaq20) + "\n";
                    } else {
                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_ticket_id");
                        editor.remove("last_ticket_pg");
                        editor.remove("last_ticket");
                        editor.apply();
                        editor.putString("last_ticket_id", tktid);
                        editor.putString("last_ticket_pg", pagenum);
                        editor.putString("last_ticket", tkttext);
                        editor.apply();
                        TicketActivity.uid = uid;
                        TicketActivity.pwd = pwd;
                        TicketActivity.tktid = sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = sp.getString("last_ticket", "");
                        TicketActivity.sms = "Y";
                        TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                    }
                } else if (rid.equals("21")) { msg = getString(R.string.npaq21) + "\n";
                } else if (rid.equals("22")) { msg = getString(R.string.npaq22) + "\n";
                } else if (rid.equals("23")) { msg = getString(R.string.npaq23) + "\n";
                } else if (rid.equals("24")) { msg = getString(R.string.npaq24) + "\n";
                } else { msg = rexp + "\n";
                }
                // msg stays empty only for rid "0" and for rid "20" with a ticket id, since the
                // final else always adds "\n" to rexp.
                if (!msg.equals("")) {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                    alertbox.setTitle(getString(R.string.dt_error));
                    alertbox.setMessage(msg + "\n" + other);
                    alertbox.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.cancel();
                                    // After OK, rid "4" leaves the screen and rid "22" restarts it
                                    // with a blank slip.
                                    if (rid.equals("4")) {
                                        onBackPressed();
                                    } else if (rid.equals("22")) {
                                        refresh();
                                    }
                                }
                            });
                    alertbox.setCancelable(false);
                    alertbox.show();
                    // The same set of rids as in the other tasks sends the user to LoginActivity.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    // The message and the extra detail in other are saved for the last-buy-error
                    // menu item.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", msg + "\n" + other);
                    editor.apply();
                }
            }
        }
    }
    class buy0 extends AsyncTask<String, String, String> {
        private String syntax = sp.getString("syntax", "");
        private String remark = tie_remark.getText().toString();
        private String bet = tie_bet.getText().toString();
        private String npaq = "@ver=3\n@alpha=1\n" +
                "@check=0\n" +
                "@summerr=1\n" +
                "@custname=" + remark + "\n" +
                "@raw=0\n" +
                "@partial=0\n" +
                "@betmode=5\n" +
                "@insrc=A\n" +
                "@syntax=" + syntax + "\n" +
                "@txid=" + seq + "\n" +
                bet;

        String rid="", rexp="", tktid="", pagenum="", tktdate="", txid="", checksum="", tkttext="", tktamt="";
        StringBuilder other =new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }
        protected String doInBackground(String... args) {
            String err_sign = "";
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");

            // The same Error gate as buy1: hard messages stop the request before line_check and
            // the POST.
            if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D")) {
                err_sign = "FERROR ";
                return err_sign + Error;
            } else {
                if (line_check().equals("")) {
                    return http.checkHTTPServer(Bet5DActivity.this, "POST", builder);
                } else {
                    err_sign = "FERROR ";
                    return err_sign + Error;
                }
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            String errmsg = "";
            // Failures and local FERROR results are handled exactly as in buy1.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR") || response.startsWith("FERROR")) {
                if (response.equals("NO-CONNECTION")) { errmsg = getString(R.string.msg_no_connection); }
                if (response.equals("URL-INVALID")) { errmsg = getString(R.string.msg_url_invalid); }
                if (response.equals("TIMEOUT")) { errmsg = getString(R.string.msg_timeout); }
                if (response.equals("ERROR")) { errmsg = getString(R.string.msg_error); }
                if (response.startsWith("FERROR")) { errmsg = response.substring(6); }
                AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                alertbox.setTitle(getString(R.string.dt_error));
                alertbox.setMessage(errmsg);
                alertbox.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }
                        });
                alertbox.show();

                if (response.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {
                // The reply is parsed with the same key handling and rid 23 formatting as buy1.
                List<String> list=new ArrayList<>();
                String[] lines;
                lines = response.split("\n");
                String[] par;
                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        par = lines[i].split("=", 2);
                        if      (par[0].equals("rid"))         { rid = par[1]; }
                        else if (par[0].equals("rexp"))        { rexp = par[1]; }
                        else if (par[0].equals("tktid"))       { tktid = par[1]; }
                        else if (par[0].equals("pagenum"))     { pagenum = par[1]; }
                        else if (par[0].equals("tktdate"))     { tktdate = par[1]; }
                        else if (par[0].equals("txid"))        { txid = par[1]; }
                        else if (par[0].equals("checksum"))    { checksum = par[1]; }
                        else if (par[0].equals("tkttext"))     {
                            par[1] = par[1].replace("CANCEL", "<font color='red'>CANCEL</font>").
                                    replace("(LM)", "<font color='blue'>(LM)</font>").
                                    replace("(C)", "<font color='red'>(C)</font>").
                                    replace("(SO)", "<font color='red'>(SO)</font>").
                                    replace("\\n", "<br/>")
                            ;
                            tkttext = par[1] + "<br/>";
                        }
                        else if (par[0].equals("tktamt"))      { tktamt = par[1]; }
                        else if (rid.equals("23")) {
                            String[] a;
                            a = par[1].split("\\t",2);
                            String bet_types;
                            bet_types = a[1].replace("B","4B").replace("S","4S").
                                    replace("A","4A").replace("D","3ABC").
                                    replace("E","3A").replace("J","SB").
                                    replace("K","SC").replace("L","SD").
                                    replace("M","SE").replace("F","2ABC").
                                    replace("I","2A").replace("G","5D").
                                    replace("H","6D")
                            ;
                            list.add(a[0] + " " + bet_types + "\n");
                            Set<String> hs = new HashSet<>(list);
                            list.clear();
                            list.addAll(hs);
                            if ( i == lines.length - 1 ) {
                                Collections.sort(list);
                                for (String lx : list) {
                                    other.append(lx);
                                }
                            }
                        }
                        else { other.append(par[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                        }
                    }
                }
                String msg = "";
                // Success and rid 20 with a ticket id both open the ticket screen with the same
                // saved last-ticket data as buy1.
                if (rid.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent, 0);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_ticket_id");
                    editor.remove("last_ticket_pg");
                    editor.remove("last_ticket");
                    editor.apply();
                    editor.putString("last_ticket_id", tktid);
                    editor.putString("last_ticket_pg", pagenum);
                    editor.putString("last_ticket", tkttext);
                    editor.apply();
                    TicketActivity.uid = uid;
                    TicketActivity.pwd = pwd;
                    TicketActivity.tktid = sp.getString("last_ticket_id","");
                    TicketActivity.pagenum = sp.getString("last_ticket_pg","");
                    TicketActivity.tkttext = sp.getString("last_ticket","");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                } else if (rid.equals("1")) { msg = getString(R.string.npaq1) + "\n"; } else if (rid.equals("2")) { msg = getString(R.string.npaq2) + "\n"; } else if (rid.equals("3")) {
                    msg = getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) { msg = getString(R.string.npaq4) + "\n"; } else if (rid.equals("5")) { msg = getString(R.string.npaq5) + "\n"; } else if (rid.equals("6")) {
                    msg = getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) { msg = getString(R.string.npaq10) + "\n"; } else if (rid.equals("11")) { msg = getString(R.string.npaq11) + "\n"; } else if (rid.equals("12")) {
                    msg = getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) { msg = getString(R.string.npaq13) + "\n"; } else if (rid.equals("14")) { msg = getString(R.string.npaq14) + "\n"; } else if (rid.equals("20")) {
                    if (tktid.equals("")) {
                        msg = getString(R.string.npaq20) + "\n";
                    } else {
                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_ticket_id");
                        editor.remove("last_ticket_pg");
                        editor.remove("last_ticket");
                        editor.apply();
                        editor.putString("last_ticket_id", tktid);
                        editor.putString("last_ticket_pg", pagenum);
                        editor.putString("last_ticket", tkttext);
                        editor.apply();
                        TicketActivity.uid = uid;
                        TicketActivity.pwd = pwd;
                        TicketActivity.tktid = sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = sp.getString("last_ticket", "");
                        TicketActivity.sms = "Y";
                        TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                    }
                } else if (rid.equals("21")) { msg = getString(R.string.npaq21) + "\n"; } else if (rid.equals("22")) { msg = getString(R.string.npaq22) + "\n"; } else if (rid.equals("23")) {
                    msg = getString(R.string.npaq23) + "\n";
                } else if (rid.equals("24")) { msg = getString(R.string.npaq24) + "\n"; } else { msg = rexp + "\n"; }
                // Error replies show the same dialog, login redirect and saved last_buy_error as
                // buy1.
                if (!msg.equals("")) {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(Bet5DActivity.this);
                    alertbox.setTitle(getString(R.string.dt_error));
                    alertbox.setMessage(msg + "\n" + other);
                    alertbox.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.cancel();
                                    if (rid.equals("4")) {
                                        onBackPressed();
                                    } else if (rid.equals("22")) {
                                        refresh();
                                    }
                                }
                            });
                    alertbox.setCancelable(false);
                    alertbox.show();
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error",msg + "\n" + other);
                    editor.apply();
                }
            }
        }
    }


}
