/*
 * Runs a screen where the user types a 4D ticket on a custom on-screen keyboard, sees each line
 * checked and priced as it is typed, and sends the ticket to the server. onCreate applies
 * preferences and the theme, registers the keyboard on tie_bet, and loads the draw dates and
 * companies from preferences, or fetches them with loaddrawdays when either is missing, before
 * filling the field with the copy ticket or a fresh "D" line. Each key press edits tie_bet and
 * calls validation_calc, which re-parses every line, leaves the first problem in the shared LError
 * and Error fields, shows the Sum and Net totals and then calls convert_color to recolour the text
 * and restore the caret. The buy0 and buy1 tasks read Error, run line_check as a second pass, post
 * the ticket with a header and open TicketActivity on success, handing values over through that
 * activity's static fields. uid, pwd and copy are static; copy is cleared whenever the screen is
 * left by back, up, the menu or refresh.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This Activity handles 4D betting.
 */
public class Bet4DActivity extends AppCompatActivity {
    /**
     * Wraps the KeyboardView that stands in for the system keyboard on tie_bet. It is built in
     * onCreate after setContentView, because its constructor looks the view up. The remark focus
     * listener calls it, so it has to exist before tie_remark can take focus.
     */
    private CustomKeyboard customKeyboard;

    //defines the textviews
    private TextInputEditText tie_remark;
    /**
     * The multi-line ticket field. Each typed character, Enter or Delete makes convert_color
     * replace its whole text with a recoloured copy.
     */
    private TextInputEditText tie_bet;
    private TextInputLayout til_bet;
    private TextInputLayout til_remark;
    /**
     * Shows the stake total divided by commRate. It is made visible wherever syntax is "p", and
     * nothing in this class hides it again.
     */
    private TextView tv_net;
    /**
     * Shows the stake total from validation_calc, or 0.0 once any line has an error.
     */
    private TextView tv_sum;
    /**
     * Shows the caret's 1-based row as counted by getCurrentCursorLine, so wrapped text adds rows.
     */
    private TextView tv_row;

    //defines the layout
    private LinearLayout ll_main;
    /**
     * Container around the keyboard. tie_bet's focus listener shows it when tie_bet gains focus,
     * and tie_remark's focus listener hides it.
     */
    private LinearLayout ll_keyboard;

    //set up Http helper
    HTTP http = new HTTP();
    /**
     * Shared by all four tasks. Each onPreExecute stores a new dialog here, and each onPostExecute
     * dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog pd_loading;

    /**
     * Ticket text to preload. When it is non-empty at start-up it replaces the fresh "D" line;
     * back, up, back_to_menu and refresh reset it to "".
     */
    static String copy = "";

    /**
     * Static credentials. Every request adds them as the uid and pwd parameters, and the menu
     * handlers and buy tasks copy them into the next activity's static fields.
     */
    static String pwd = "";
    static String uid;

    /**
     * Default preferences, assigned first in onCreate. The field initializers of buy0 and buy1
     * read it, so those tasks can only be created after onCreate has run.
     */
    SharedPreferences sp;

    /**
     * Request code for the contact picker. It keeps those results apart from TicketActivity, which
     * is started with request code 0.
     */
    static final int PICK_CONTACT = 1;

    /**
     * Colours for the date line (dcolor), company lines (ccolor) and the "#" separators in bet
     * lines (acolor). onCreate sets them from the theme, and convert_color and clear_screen put
     * them into the HTML.
     */
    static String dcolor;
    static String ccolor;
    static String acolor = "";
    /**
     * Two-character date codes, taken from characters 6 and 7 of each tab-separated draw_date1
     * entry. Date tokens on the first ticket line must match one of them, and the list's size caps
     * both "D<n>" and the number of date tokens.
     */
    List<String> ldrawdate = new ArrayList<String>();
    /**
     * Company codes, one per tab-separated draw_code entry. Each company character on a "#" line
     * must match an entry, and the list's size caps how many characters that line may hold.
     */
    List<String> lcompanies = new ArrayList<String> ();
    /**
     * Raw tab-separated strings read from preferences in onCreate. loaddrawdays fills its own
     * fields with the same names, not these.
     */
    static String draw_date1;
    static String draw_code = "";
    /**
     * Scratch list that permutation() fills. Each caller clears it first and removes duplicates
     * afterwards through a HashSet before using its size.
     */
    List<String> permutation = new ArrayList<String> ();
    int seq = (int)Math.round(Math.random() * 1000000);

    /**
     * 1-based number of the line being checked. validation_calc and line_check both overwrite it.
     */
    int LError = 0;
    /**
     * The first problem found by the last validation_calc or line_check pass, or "". The short
     * codes "D", "CO", "NBA" and "IF" mark input that is unfinished but tolerated; the buy tasks
     * accept those and then rely on line_check.
     */
    String Error = "";

    /**
     * Style value from Utility.TextSize, used as the text appearance for the inputs and the
     * labels.
     */
    int textsize;

    /**
     * Preference values kept in static fields; onCreate refreshes them before the theme is
     * applied.
     */
    static String sp_theme;
    static String sp_lang = "";
    static String sp_textsize;

    /**
     * Reads the theme and text size and calls setTheme before super.onCreate and setContentView,
     * so the inflated views use that theme. It then binds views, attaches listeners, registers the
     * custom keyboard on tie_bet and either loads the ticket from the cached draw data or starts
     * loaddrawdays to fetch that data first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));

        textsize = Utility.TextSize(sp_textsize);

        // Theme "L" gets one colour set and every other theme value gets the other. The colours go
        // into the HTML that convert_color builds.
        if (sp_theme.equals("L")){
            dcolor = "#000000";
            ccolor = "#4CC417";
            acolor = "#4CC417";
        }else{
            dcolor = "#00FF00";
            ccolor = "#FFFF00";
            acolor = "#00FF00";
        }

        this.setTheme(Utility.Theme(sp_theme));

        super.onCreate(savedInstanceState);

        setTitle(R.string.bet_4d);
        setContentView(R.layout.bet_4d);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Applies the toolbar theme to the toolbar's context after the toolbar has been set as the
        // action bar.
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // Keeps the system keyboard hidden; tie_bet takes its input from the custom KeyboardView
        // instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //assigns the layout from resource file to variable
        ll_main =(LinearLayout)findViewById(R.id.ll_main);
        ll_keyboard = (LinearLayout)findViewById(R.id.ll_keyboard);

        //assigns the textinput from resource file to variable
        til_remark =(TextInputLayout)findViewById(R.id.til_remark);
        til_bet =(TextInputLayout)findViewById(R.id.til_bet);

        //assigns the textinputedit from resource file to variable
        tie_remark =(TextInputEditText) findViewById(R.id.tie_remark);
        tie_bet =(TextInputEditText) findViewById(R.id.tie_bet);

        // assigns the textview resource to variable
        tv_sum = (TextView) findViewById(R.id.tv_sum);
        tv_net = (TextView) findViewById(R.id.tv_net);
        tv_row = (TextView) findViewById(R.id.tv_row);

        // Touching these views hides the system keyboard. Returning false lets each view still
        // handle the touch itself.
        View.OnTouchListener ll_touch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        };

        tie_remark.setTextAppearance(this, textsize);
        tie_bet.setTextAppearance(this, textsize);

        TextViewCompat.setTextAppearance(tv_sum, textsize);
        TextViewCompat.setTextAppearance(tv_net, textsize);
        TextViewCompat.setTextAppearance(tv_row, textsize);

        // registerEditText later sets its own touch listener on tie_bet, which replaces this one.
        tie_bet.setOnTouchListener(ll_touch);
        tv_sum.setOnTouchListener(ll_touch);
        tv_net.setOnTouchListener(ll_touch);
        tv_row.setOnTouchListener(ll_touch);

        //Open the contact picker so a contact number can be inserted
        tie_bet.setOnLongClickListener(new View.OnLongClickListener() {

            // A long press opens the contact picker only when the ticket has more than two text
            // lines and the caret sits on the row after the last one. For example, with
            // "D\n#1\n1234#1\n" the split gives 3 lines and the caret at the end is row 4, so 4 -
            // 1 == 3 and the picker opens. Rows come from the layout, so wrapped lines shift this
            // count.
            @Override
            public boolean onLongClick(View v) {
                // Looks the field up again by id instead of using the activity's tie_bet field;
                // both refer to the same view.
                TextInputEditText tie_bet = (TextInputEditText)findViewById(R.id.tie_bet);
                Editable editable = tie_bet.getText();
                int current_line = getCurrentCursorLine(tie_bet);

                String tmp_txt = editable.toString();
                String txt_array[] = tmp_txt.split("\n");

                // split drops trailing empty strings, so a text ending in "\n" yields one line
                // fewer than its rows. That gap is what lets current_line - 1 equal the line
                // count.
                if (txt_array.length > 2 && current_line - 1 == txt_array.length) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    startActivityForResult(intent, PICK_CONTACT);
                }

                // Returning true consumes the long click, so the field does not start its own
                // long-press handling.
                return true;
            }
        });

        // Whether tie_remark gains or loses focus, the custom keyboard and its container are
        // hidden. tie_bet's own focus listener shows them again.
        tie_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
            ll_keyboard.setVisibility(View.GONE);
            }
        });

        // Built after setContentView, because the constructor finds keyboard_view in the inflated
        // layout.
        customKeyboard = new CustomKeyboard(this, R.id.keyboard_view, R.xml.keyboard);

        // Replaces tie_bet's focus, click and touch listeners with the keyboard's own.
        customKeyboard.registerEditText(R.id.tie_bet);

        // If either cached value is empty, loaddrawdays fetches both. Its onPostExecute then fills
        // the lists and loads the ticket, so the block below is skipped on that path.
        if(sp.getString("draw_date1","").equals("") || sp.getString("draw_code","").equals("")) {
            new loaddrawdays().execute();
        }

        // Cached path. The lists are rebuilt from the stored strings before any ticket text is
        // validated, because validation_calc checks dates and companies against them.
        if(!sp.getString("draw_date1","").equals("") && !sp.getString("draw_code","").equals("")) {
            draw_date1 = sp.getString("draw_date1","");
            draw_code = sp.getString("draw_code","");

            // Each tab-separated entry must be at least eight characters long, or substring(6, 8)
            // throws.
            String[] dd = draw_date1.split("\\t");
            for (int i = 0; i < dd.length; i++){
                ldrawdate.add(dd[i].substring(6, 8));
            }
            String[] dc = draw_code.split("\\t");
            for (int i = 0; i < dc.length; i++){
                lcompanies.add(dc[i]);
            }

            // A pending copy is loaded and validated at once. Without one, the field is reset to
            // the single "D" line.
            if(!copy.equals("")){
                String syntax = sp.getString("syntax", "");
                //copy ticket
                tie_bet.setText(copy);

                tie_bet.requestFocus();
                // Puts the caret at the end. For copy "D\n#1\n1234#1" (11 chars), the characters
                // without newlines (9) plus the line count (3) give 12, and min with 11 yields 11.
                tie_bet.setSelection(Math.min(copy.replaceAll("\n", "").length() + copy.split("\n").length, copy.length()));

                // Totals show 0.0 until validation_calc recomputes them a few steps later.
                tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
                tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
                if(syntax.equals("p")){
                    tv_net.setVisibility(View.VISIBLE);
                }

                // Relies on requestFocus above having given tie_bet the focus; the cast expects a
                // TextInputEditText.
                TextInputEditText current_focus = (TextInputEditText)this.getWindow().getCurrentFocus();

                Editable editable = current_focus.getText();
                int selection_start = current_focus.getSelectionStart();
                int selection_end = current_focus.getSelectionEnd();

                // Adds a newline at the caret, just as the Enter key does, so the validation_calc
                // call below handles the copied ticket like a freshly typed one.
                editable.insert(selection_start, "\n");

                // A current_line of 0 disables the rule that extends a short bet line, because no
                // line index equals -1. A lone "#" line can still be expanded.
                validation_calc(Bet4DActivity.this, 0, selection_start, selection_end, "\n");

                showCurrentCursorLine(current_focus);
            }else{
                // No copy: starts from a fresh "D" line and updates the row label.
                clear_screen("y");
            }
        }
    }

    /**
     * Called after each edit of tie_bet. It re-parses the whole text from the first line, stops at
     * the first line that leaves Error set, adds each bet line's stake into sum, shows Sum and
     * Net, and then, unless key is "T", calls convert_color. current_line is the caret's 1-based
     * row before the key (0 when not known), selection_start and selection_end are the caret
     * before the edit, and key is the typed text, with "" meaning Delete and "\n" meaning Enter.
     */
    public void validation_calc(Activity activity, int current_line, int selection_start, int selection_end, String key) {
        TextInputEditText tie_bet = (TextInputEditText)findViewById(R.id.tie_bet);

        // Characters auto-inserted after Enter. convert_color adds this to the caret position so
        // the caret ends up after them.
        int insert_len = 0;

        // Pressing Enter may auto-insert text: a lone "#" line gets the last "#" note, and a short
        // bet line gets its previous line's "#" part. The count goes into insert_len so
        // convert_color can move the cursor past it.
        if (key.equals("\n")) {
            // Reads the text after the caller has already inserted the newline.
            Editable editable = tie_bet.getText();
            String tmp_txt = editable.toString();
            String txt_array[] = tmp_txt.split("\n");

            // note keeps the text after "#" on the latest "#" line seen. current_note keeps the
            // previous line split at its first "#", as number part and amount part.
            String note = "";
            String current_note[] = {};
            // Walks every line, updating note and current_note as it goes, so the auto-insert
            // rules below always work with the lines above the current index.
            for (int i = 0 ; i < txt_array.length; i++){
                if(i > 0){
                    if(txt_array[i].length() > 1){
                        if(txt_array[i].substring(0,1).equals("#")){
                            note = txt_array[i].substring(1,txt_array[i].length());
                        }else{
                            current_note = txt_array[i-1].split("#",2);
                        }
                    }
                }
                // A line holding only "#" is expanded to the remembered note. insert_len is the
                // note length plus one, so the cursor can be moved past the inserted text.
                if(i > 0 && txt_array[i].length() == 1 && txt_array[i].substring(0,1).equals("#")){
                    insert_len = note.length() + 1;
                    // selection_start is the caret before Enter, so the note lands right after the
                    // "#" and before the newline just inserted, on the line that was left.
                    editable.insert(selection_start , note);
                }
                // A short bet line (fourth line or later, no "#", fewer than 10 characters) that
                // the caret was on gets the previous line's amounts. For example, after
                // "1234#1#2", typing "5678" and Enter gives "5678#1#2", and insert_len is 4 ("#"
                // plus "1#2").
                if(i > 2 && txt_array[i].length() > 1 && !txt_array[i].substring(0,1).equals("#")){
                    if( txt_array[i].indexOf("#") == -1 && txt_array[i].length() < 10 && i == current_line -1){
                        // Applies only when the previous line has an amount part and is not itself
                        // a company line.
                        if (current_note.length > 1){
                            if (!txt_array[i - 1].substring(0, 1).equals("#")) {
                                insert_len = current_note[1].length() + 1;
                                editable.insert(selection_start, "#" + current_note[1]);
                            }
                        }
                    }
                }
                Log.d("copy", insert_len + "");
            }
        }

        // Reads the preferences afresh on every call, so settings changed elsewhere take effect on
        // the next key press.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Each allow* flag turns a feature on only when it equals "y"; an empty value counts as
        // off.
        String allowSuper = sp.getString("allowSuper", "");
        String allow2D = sp.getString("allow2D", "");
        String allow5D = sp.getString("allow5D", "");
        String allow6D = sp.getString("allow6D", "");
        String syntax = sp.getString("syntax", "");
        String allowX = sp.getString("allowX", "");
        String allowB = sp.getString("allowB", "");
        String allowS = sp.getString("allowS", "");
        String allowA = sp.getString("allowA", "");
        String allow3D = sp.getString("allow3D", "");
        String allowDec = sp.getString("allowDec", "");
        // maxBet and allowDec are parsed further down with Double.valueOf and Integer.valueOf, so
        // an empty or non-numeric value makes that check throw.
        String maxBet = sp.getString("maxBet", "");
        // pusing3D chooses how "*dddd" bets count their 3D multiplicity: "4" uses all four digits,
        // "3" uses the last three, and any other value leaves x3d unchanged.
        String pusing3D =sp.getString("pusing3D","");

        // Net is the sum divided by this value, parsed with Double.parseDouble at the end of the
        // method.
        String commRate = sp.getString("commRate", "");    

        // Counts of known dates and companies; they cap how many date tokens or company characters
        // one line may list.
        int dl = ldrawdate.size();
        int cl = lcompanies.size();

        double sum = 0;

        TextInputEditText editText = (TextInputEditText)findViewById(R.id.tie_bet);
        String txt = editText.getText().toString();
        // split drops trailing empty strings, so a final newline adds no line to check.
        String line[] = txt.split("\n");
        
        // These persist across the loop. dln comes from the first line; cln and bet_mode come from
        // the latest company line and apply to every bet line below it; x4d and x3d keep their
        // last values until a later line changes them.
        int dln = 0;
        int cln = 0;
        int bet_mode = 0;
        int x4d = 0;
        int x3d = 0;

        for (int i = 0; i < line.length; i++) {

            // 1-based line number, used in messages.
            LError = i + 1;

            // Cleared for each line, so after the loop Error holds only the message of the line
            // where the loop stopped.
            Error = "";

            String tstring = line[i];

            // Empty lines are skipped, which also keeps substring(0, 1) from throwing on them.
            if(!tstring.equals("")){
                if (i == 0) {
                    // "D" alone means one date, and "D<n>" means n dates when n is at most dl.
                    // With dl 3, "D2" gives dln 2, while "D4" and "Dx" give "Invalid Date". "D0"
                    // gives dln 0, so every later line reports "No Date".
                    if (line[i].substring(0, 1).equals("D")){
                        if (line[i].length() == 1) {
                            dln = 1;
                        } else {
                            try {
                                int x = Integer.parseInt(line[i].substring(1, line[i].length()));
                                if (x <= dl) {
                                    dln = x;
                                } else {
                                    Error = "Line:" + LError + " " + tstring + " " + "Invalid Date";
                                }
                            } catch (NumberFormatException e) {
                                Error = "Line:" + LError + " " + tstring + " " + "Invalid Date";
                            }
                        }
                    }else{
                        // Otherwise the first line is a "#"-separated list of date codes.
                        // Duplicates are removed before counting matches, but the size limit uses
                        // the raw token count. With ldrawdate ["12", "15"], "12#15" gives dln 2,
                        // while "12#12#15" has 3 tokens against dl 2 and fails.
                        String datearry[] = line[i].split("#");
                        List<String> d = new ArrayList<String>();
                        Collections.addAll(d, datearry);
                        Set<String> ds = new HashSet<String>(d);
                        d.clear();
                        d.addAll(ds);

                        if(datearry.length <= dl) {
                            for (String s : d) {
                                if (ldrawdate.contains(s)) {
                                    dln += 1;
                                } else {
                                    // An unknown date code on the caret's own line is ignored
                                    // while it is still being typed. On any other line it sets
                                    // "D", which the buy tasks tolerate and line_check later
                                    // checks in full. Only known codes add to dln.
                                    if(i == (getCurrentCursorLine(editText) - 1)){
                                        Error = "";
                                    }else{
                                        Error = "D";//Let user key in date only, later validate all the date
                                    }
                                }
                            }
                        }else{
                            Error = "Line:" + LError + " " + tstring + " " + "Invalid Date";
                        }
                    }
                }else{
                    // Bet and company lines need at least one date from the first line.
                    if (dln == 0) {//Date must be selected first
                        Error = "Line:" + LError + " No Date";
                    } else {
                        if (line[i].substring(0, 1).equals("#")) {//Line start with # represent company and bet option
                            // The bet modes a company line may name after "*".
                            char cp[] = {};
                            String[] c = {"1", "5", "6"};

                            if (line[i].length() > 1) {
                                // Number of "*" characters on the company line.
                                int star_num = line[i].replaceAll("[^\\*]","").length();
                                List<Character> lcp = new ArrayList<Character>();
                                // No star: every character after "#" is a company code, and the
                                // line returns to plain bets (mode 0).
                                if(star_num == 0){
                                    cp = line[i].substring(1, line[i].length()).toCharArray();
                                    bet_mode = 0;
                                }else if(star_num == 1){
                                    try{
                                        bet_mode = Integer.parseInt(line[i].substring(line[i].indexOf("*") + 1, line[i].length()).toString());
                                    }catch (NumberFormatException e){
                                       Error = "Line:" + LError + " " + tstring + " " + "Invalid Company";
                                       bet_mode = 0;
                                    }
                                    // The end index simplifies to indexOf("*"), so cp holds
                                    // exactly the characters between "#" and "*".
                                    cp = line[i].substring(1, line[i].length() - (line[i].length() - line[i].indexOf("*"))).toCharArray();
                                    // A mode outside 1, 5 and 6 is ignored on the caret's line and
                                    // marked "CO" elsewhere. A non-numeric mode has already become
                                    // 0 and fails this test, so the "Invalid Company" message
                                    // above is replaced by "" or "CO".
                                    if(!Arrays.asList(c).contains(String.valueOf(bet_mode))){
                                        if(i == (getCurrentCursorLine(editText) - 1)){
                                            Error = "";
                                        }else{
                                            Error = "CO";//Let user key in company only, later validate all the company
                                        }
                                    }else if (!allowSuper.equals("y") && bet_mode == 1) {
                                        Error = "Line:" + LError + " Super Not Allowed";
                                    } else if (!allow2D.equals("y") && bet_mode == 2) {
                                        Error = "Line:" + LError + " 2D Not Allowed";
                                    } else if (!allow5D.equals("y") && bet_mode == 5) {
                                        Error = "Line:" + LError + " 5D Not Allowed";
                                    } else if (!allow6D.equals("y") && bet_mode == 6) {
                                        Error = "Line:" + LError + " 6D Not Allowed";
                                    }
                                }else{
                                    bet_mode = 0;
                                }
                                for (Character aChar : cp) {
                                    lcp.add(aChar);
                                }
                                // Duplicates are removed before matching, but the size check uses
                                // the raw character count. With cl 2, "#111" fails as "Invalid
                                // Company" even though it names one company.
                                Set<Character> lcps = new HashSet<Character>(lcp);
                                lcp.clear();
                                lcp.addAll(lcps);

                                if(cp.length <= cl){
                                    cln = 0;
                                    // Each distinct character is compared as a one-character
                                    // string, so only one-character entries of lcompanies can
                                    // match. An unknown code sets an error but the loop goes on;
                                    // cln counts only the known codes.
                                    for (Character s : lcp) {
                                        if(lcompanies.contains(s + "")){
                                            cln += 1;
                                        }else{
                                            Error = "Line:" + LError + " Invalid Company " + s;
                                        }
                                    }
                                }else{
                                    Error = "Line:" + LError + " Invalid Company";
                                    cln = 0;
                                }
                            } else {
                                cln = 0;
                                bet_mode = 0;
                            }

                        } else {
                            // A bet line needs a company line with at least one known code above
                            // it.
                            if (cln == 0) {
                                Error = "Line:" + LError + " No Company";
                            } else {
                                // Splits only at the first "#": the number part, optionally with
                                // "*" options, and the "#"-separated amounts.
                                String[] numobj = line[i].split("#", 2);
                                int star_num;
                                int digit_num;
                                int first_star;
                                int second_star;
                                String num = "";

                                if (numobj.length > 1) {
                                    // The star count and the positions of the first two stars are
                                    // measured in the number part with its stars still in it; they
                                    // decide the bet option below.
                                    star_num = numobj[0].replaceAll("[^\\*]","").length();
                                    first_star = numobj[0].indexOf("*");
                                    second_star = numobj[0].indexOf("*", first_star + 1);
                                    // digit_num is used below as the number of digits; num is the
                                    // number with its stars removed.
                                    digit_num = numobj[0].replaceAll("[^[0-9]]","").length();
                                    num = numobj[0].replace("*", "");

                                    List<String> gmt = new ArrayList<String> ();

                                    // gmt fixes which bet letter each amount position stands for
                                    // under the current syntax. With "d", "1#2#3" means B=1, S=2,
                                    // A=3; with "p", A is the fifth amount. Any other syntax
                                    // leaves gmt empty, and every indexOf on it returns -1.
                                    if(syntax.equals("d")){
                                        gmt = Arrays.asList("B", "S", "A", "D", "E", "J", "K", "L", "M", "N", "I", "F");
                                    }else if(syntax.equals("c")){
                                        gmt = Arrays.asList("B", "S", "A", "E", "D", "J", "K", "L", "M", "N", "F", "I");
                                    }else if(syntax.equals("p")){
                                        gmt = Arrays.asList("B", "S", "E", "D", "A", "J", "K", "L", "M", "N", "F", "I");
                                    }else if(syntax.equals("k")){
                                        gmt = Arrays.asList("B", "S", "D", "E", "A", "J", "K", "L", "M", "N", "I", "F");
                                    }

                                    // split drops trailing empties, so "1##" yields just ["1"].
                                    String samt[] = numobj[1].split("#");
                                    double damt[] = new double[samt.length];

                                    for(int x = 0; x< samt.length; x++){
                                        try{
                                            // "*" stands for the decimal point, so "1*5" parses as
                                            // 1.5. An amount that does not parse, such as an empty
                                            // one between two "#", stays 0.
                                            damt[x] = Double.parseDouble(samt[x].replace("*","."));
                                        }catch(NumberFormatException e){
                                        }
                                    }

                                    // An amount part without digits is ignored on the caret's line
                                    // and marked "NBA" elsewhere; buy tasks tolerate that code,
                                    // and line_check then rejects it as "No bet amt".
                                    if(samt.length == 0 || numobj[1].replaceAll("[^[0-9]]","").length() == 0){

                                        if(i == (getCurrentCursorLine(editText) - 1)){
                                            Error = "";
                                        }else{
                                            Error = "NBA";//Let user key in amount of bet only, later validate for no bet amount
                                        }
                                    }

                                    // Plain mode picks the bet type from the digit count: 8 is a
                                    // 4D range, 6 a 3D range, 4 a 4D number, 3 a 3D number and 2 a
                                    // 2D number.
                                    if(bet_mode == 0) {
                                        if (digit_num == 8 || digit_num == 6 || digit_num == 4 || digit_num == 3 || digit_num == 2) {
                                            if (digit_num == 8) {
                                                // With the star_num > 1 test further down, an
                                                // 8-digit entry passes only as "dddd*dddd", with one
                                                // star at index 4.
                                                if (star_num < 2 && first_star != 4) {
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if (!((samt.length <= gmt.indexOf("B") || !samt[gmt.indexOf("B")].equals("") && damt[gmt.indexOf("B")] != 0 ||
                                                        samt.length <= gmt.indexOf("S") || !samt[gmt.indexOf("S")].equals("") && damt[gmt.indexOf("S")] != 0 ||
                                                        samt.length >= gmt.indexOf("A") + 1) &&
                                                        (samt.length <= gmt.indexOf("B") || !samt[gmt.indexOf("B")].equals("") && damt[gmt.indexOf("B")] != 0 ||
                                                        samt.length <= gmt.indexOf("S") || !samt[gmt.indexOf("S")].equals("") && damt[gmt.indexOf("S")] != 0 ||
                                                        samt.length <= gmt.indexOf("A") || !samt[gmt.indexOf("A")].equals("") && damt[gmt.indexOf("A")] != 0))) {
                                                    // Under syntax "d", "1000*1099#0#0#0" reaches here,
                                                    // because the A amount is present and B, S and A are
                                                    // all zero. "1000*1099#0#5" passes because S is
                                                    // non-zero.
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "No 4D bet amt";
                                                }else if(star_num > 1){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if (!allowB.equals("y") && samt.length > gmt.indexOf("B") && !samt[gmt.indexOf("B")].equals("")) {
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "B Not Allowed";
                                                }else if (!allowS.equals("y") && samt.length > gmt.indexOf("S") && !samt[gmt.indexOf("S")].equals("")) {
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "S Not Allowed";
                                                }else if (!allowA.equals("y") && samt.length > gmt.indexOf("A") && !samt[gmt.indexOf("A")].equals("")) {
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "A Not Allowed";
                                                }else if(!allow3D.equals("y") && (samt.length > gmt.indexOf("D") &&  !samt[gmt.indexOf("D")].equals("") ||
                                                        samt.length > gmt.indexOf("E") && !samt[gmt.indexOf("E")].equals(""))){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "3D Not Allowed";
                                                }else if(samt.length > 3 || numobj[1].replaceAll("[^\\#]","").length() > 2){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                }else{
                                                    // Counts the numbers in the range. "1000*1099" gives
                                                    // 1099 - 1000 + 1 = 100; "1234*5678" gives 4445,
                                                    // which is too big; "5678*1234" gives a negative
                                                    // count and fails as invalid.
                                                    x4d = range(numobj[0].substring(0,4), numobj[0].substring(5,9));

                                                    if (x4d > 1000) {
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "4D range too big";
                                                    }else if(x4d <= 0){
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "4D invalid range";
                                                    }
                                                    Log.d("4d", numobj[0].substring(0,4) + " to " + numobj[0].substring(5,9) + "|" + x4d);
                                                }
                                            } else if(digit_num == 6) {
                                                 if(!allow3D.equals("y")){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "3D Not Allowed";
                                                }else if(star_num == 1 && first_star != 3) {
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(star_num > 1) {
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(samt.length > 2 || numobj[1].replaceAll("[^\\#]","").length() > 1){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                }else{
                                                    if (numobj[0].length() == 7){
                                                        // "100*199" compares "100" and "199", giving 100
                                                        // numbers.
                                                        x3d = range(numobj[0].substring(0,3), numobj[0].substring(4,7));
                                                        if (x3d > 1000) {
                                                            Error = "Line:" + LError + " " + numobj[0] + " " + "3D range too big";
                                                        }else if(x3d <= 0){
                                                            Error = "Line:" + LError + " " + numobj[0] + " " + "3D invalid range";
                                                        }
                                                        Log.d("3d", numobj[0].substring(0,3) + " to " + numobj[0].substring(4,7) + "|" + x3d);
                                                    }else{
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "invalid num";
                                                    }
                                                }
                                            } else if(digit_num == 4) {
                                                // Allowed 4-digit forms: one star at index 0, 1 or 3
                                                // ("*1234", "1*234", "123*4"), or two stars at 0 and
                                                // 5 ("*1234*") or at 0 and 1 ("**1234").
                                                if(star_num == 1 && first_star != 0 && first_star != 3 && first_star != 1){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(star_num == 2 && ((first_star != 0 || second_star != 5) && (first_star != 0 || second_star != 1))){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(star_num == 2 && first_star == 0 && second_star == 1){
                                                    if(!allowX.equals("y")){
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "IBox Not Allowed";
                                                    }else if((samt.length > gmt.indexOf("D") && !samt[gmt.indexOf("D")].equals("") ||
                                                            samt.length > gmt.indexOf("E") && !samt[gmt.indexOf("E")].equals(""))) {
                                                        Error = "Line:" + LError + " IBox only for 4D";
                                                    }else if(samt.length > 5 || numobj[1].replaceAll("[^\\#]","").length() > 4){
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                    }else{
                                                        permutation.clear();
                                                        permutation("", num);
                                                        Set<String> s = new HashSet<String>(permutation);
                                                        permutation.clear();
                                                        permutation.addAll(s);

                                                        // A number whose digits give only one distinct
                                                        // ordering cannot be boxed. "**1111" fails here,
                                                        // while "**1123" has 12 orderings.
                                                        if(permutation.size() == 1){
                                                            Error = "Line:" + LError + " " + num + " Cannot IBox";
                                                        }
                                                    }
                                                }else{
                                                    int samt_l = samt.length;
                                                    // Same "No 4D bet amt" rule as for 8 digits, applied
                                                    // to the other 4-digit forms.
                                                    if (!((samt_l <= gmt.indexOf("B") || !samt[gmt.indexOf("B")].equals("") && damt[gmt.indexOf("B")] != 0.00 ||
                                                            samt_l <= gmt.indexOf("S") || !samt[gmt.indexOf("S")].equals("") && damt[gmt.indexOf("S")] != 0.00 ||
                                                            samt_l >= gmt.indexOf("A") + 1) &&
                                                            (samt_l <= gmt.indexOf("B") || !samt[gmt.indexOf("B")].equals("") && damt[gmt.indexOf("B")] != 0.00 ||
                                                            samt_l <= gmt.indexOf("S") || !samt[gmt.indexOf("S")].equals("") && damt[gmt.indexOf("S")] != 0.00 ||
                                                            samt_l <= gmt.indexOf("A") || !samt[gmt.indexOf("A")].equals("") && damt[gmt.indexOf("A")] != 0.00))) {
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "No 4D bet amt";
                                                    }else if(star_num > 2){
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                    }else if (!allowB.equals("y") && samt.length > gmt.indexOf("B") && !samt[gmt.indexOf("B")].equals("")) {
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "B Not Allowed";
                                                    }else if (!allowS.equals("y") && samt.length > gmt.indexOf("S") && !samt[gmt.indexOf("S")].equals("")) {
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "S Not Allowed";
                                                    }else if (!allowA.equals("y") && samt.length > gmt.indexOf("A") && !samt[gmt.indexOf("A")].equals("")) {
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "A Not Allowed";
                                                    }else if(!allow3D.equals("y") && (samt.length > gmt.indexOf("D") &&  !samt[gmt.indexOf("D")].equals("") ||
                                                            samt.length > gmt.indexOf("E") && !samt[gmt.indexOf("E")].equals(""))){
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "3D Not Allowed";
                                                    }else if(samt.length > 5 || numobj[1].replaceAll("[^\\#]","").length() > 4){
                                                        Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                    }
                                                }
                                            }else if (digit_num == 3){
                                                // A 3-digit bet needs allow3D and takes the forms
                                                // "123", "*123" or "*123*", with at most two
                                                // amounts.
                                                if(!allow3D.equals("y")){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "3D Not Allowed";
                                                }else if(star_num > 2){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(star_num == 1 && first_star != 0){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(star_num == 2 && (first_star != 0 || second_star != 4)){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(samt.length > 2 || numobj[1].replaceAll("[^\\#]","").length() > 1){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                }
                                            } else if(digit_num == 2){
                                                // A 2D bet needs allow2D, no stars and at most two
                                                // amounts.
                                                if(!allow2D.equals("y")){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "2D Not Allowed";
                                                }else if(star_num > 0){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                                }else if(samt.length > 2 || numobj[1].replaceAll("[^\\#]","").length() > 1){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                }
                                            }
                                        } else {
                                            // Digit counts other than 2, 3, 4, 6 and 8 are
                                            // rejected in plain mode.
                                            Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid Num";
                                        }
                                    } else {
                                        // Mode 1 accepts only 4 digits with the same star forms as
                                        // plain mode. Its IBox form takes up to six amounts, and
                                        // every other form takes up to six too.
                                        if (bet_mode == 1) {
                                            if (digit_num != 4) {
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid Num";
                                            }else if(star_num == 1 && first_star != 0 && (first_star != 3 && first_star != 1)){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                            }else if(star_num == 2 && (first_star != 0 || second_star != 5) && (first_star != 0 || second_star != 1)){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                            }else if(star_num == 2 && (first_star == 0 && second_star == 1)){
                                                if(!allowX.equals("y")){
                                                    Error = "Line:" + LError + " " + numobj[0] + " " + "IBox Not Allowed";
                                                }else if(samt.length > 6 || numobj[1].replaceAll("[^\\#]","").length() > 5){
                                                     Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                                }else{
                                                    permutation.clear();
                                                    permutation("", num);
                                                    Set<String> s = new HashSet<String>(permutation);
                                                    permutation.clear();
                                                    permutation.addAll(s);

                                                    if(permutation.size() == 1){
                                                        Error = "Line:" + LError + " " + num + " Cannot IBox";
                                                    }
                                                }
                                            }else if(star_num > 2){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                            }else if(samt.length > 6){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                            }
                                        } else if (bet_mode == 5) {
                                            // Modes 5 and 6 need exactly 5 or 6 digits, no stars
                                            // and a single amount with no "#" in the amount part.
                                            if (digit_num != 5) {
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Num not 5D";
                                            } else if(star_num > 0){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                            }else if(samt.length > 1 || numobj[1].replaceAll("[^\\#]","").length() > 0){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                            }
                                        } else if (bet_mode == 6) {
                                            if (digit_num != 6) {
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Num not 6D";
                                            } else if(star_num > 0){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Invalid bet option";
                                            }else if(samt.length > 1 || numobj[1].replaceAll("[^\\#]","").length() > 0){
                                                Error = "Line:" + LError + " " + numobj[0] + " " + "Extra bet amt param";
                                            }
                                        }
                                    }

                                    // Checks each amount in turn and stops at the first one that
                                    // produces a message.
                                    for(int x = 0; x< samt.length; x++){
                                        int star_count = samt[x].replaceAll("[^\\*]","").length();
                                        // Counts the digits after the "*" decimal mark. With
                                        // allowDec "2", "1*505" has 3 decimals and is flagged;
                                        // "1*5*0" is flagged for having two stars.
                                        int dec_length = (star_count > 0) ? samt[x].substring(samt[x].indexOf("*") + 1, samt[x].length()).length() : 0;

                                        if(star_count > 1 || dec_length > Integer.valueOf(allowDec) || damt[x] > Double.valueOf(maxBet)) {
                                            String oname  = "";
                                            // oname picks the bet letter to name in the message,
                                            // using the same position-to-letter rules that the
                                            // stake calculation uses.
                                            if(bet_mode == 0) {
                                                if(digit_num == 4) {
                                                    oname = gmt.get(x);
                                                }else if(digit_num == 3) {
                                                    if(syntax.equals("d") || syntax.equals("c")){
                                                        // For 3D the first amount lines up with a later
                                                        // entry of gmt. With "d", offset 3 gives D and then
                                                        // E; with "p", offset 2 gives E and then D.
                                                        oname = gmt.get(x + 3);
                                                    }else if(syntax.equals("p") || syntax.equals("k")){
                                                        oname = gmt.get(x + 2);
                                                    }
                                                }else if(digit_num == 2) {
                                                    // 2D amounts use gmt's eleventh and twelfth letters.
                                                    oname = gmt.get(x + 10);
                                                }
                                            }else if(bet_mode == 1){
                                                if(syntax.equals("d") || syntax.equals("c")){
                                                    // Mode 1 under "d" or "c" maps the first amount to
                                                    // gmt[2] and each later one to gmt[x + 4], so under
                                                    // "d" the second amount names "J".
                                                    oname = gmt.get((x == 0)? x + 2 : x + 4);
                                                }else if(syntax.equals("p") || syntax.equals("k")){
                                                    oname = gmt.get(x + 4);
                                                }
                                            }else if(bet_mode == 5){
                                                oname = "G";
                                            }else if(bet_mode == 6){
                                                oname = "H";
                                            }
                                            Log.d("samt",samt.length + "");
                                            // The message is set only when there are fewer than
                                            // six amounts; with six or more the loop goes on to
                                            // the next amount.
                                            if(samt.length < 6) {
                                                Error = "Line:" + LError + " Invalid " + oname + " bet on param " + (x + 1);
                                            }
                                            if(!Error.equals("")) break;
                                        }
                                    }

                                    // x4d and x3d are how many numbers one line covers, and each
                                    // amount is multiplied by them below.
                                    if(star_num != 0){
                                        if (star_num == 1) {
                                            if (digit_num == 8) {
                                                // Uses num, which has no star, so the halves are
                                                // characters 0 to 3 and 4 to 7; "10001099" gives
                                                // 100.
                                                x4d =  range(num.substring(0,4), num.substring(4,8));
                                                Log.d("x4d", num.substring(0,4) + " to " + num.substring(4,8) + "|" + x4d);
                                            }else if (digit_num == 6) {
                                                x3d =  range(num.substring(0,3), num.substring(3,6));
                                                Log.d("x3d", num.substring(0,3) + " to " + num.substring(3,6) + "|" + x3d);
                                            }else{
                                                // "*dddd" bets every distinct ordering of the
                                                // digits: "*1123" gives x4d 12. "*ddd" does the same
                                                // for 3D and sets x4d to 0.
                                                if (first_star == 0) {
                                                    if (digit_num == 4) {
                                                        permutation.clear();
                                                        permutation("", num);
                                                        Set<String> s = new HashSet<String>(permutation);
                                                        permutation.clear();
                                                        permutation.addAll(s);
                                                        x4d = permutation.size();

                                                        // With pusing3D "3", "*1123" gets x3d from the
                                                        // orderings of "123", which is 6.
                                                        if(pusing3D.equals("4")){
                                                            x3d = permutation.size();
                                                        }else if(pusing3D.equals("3")){//Last 3 digits
                                                            permutation.clear();
                                                            permutation("", num.substring(1));
                                                            Set<String> o = new HashSet<String>(permutation);
                                                            permutation.clear();
                                                            permutation.addAll(o);
                                                            x3d = permutation.size();
                                                        }
                                                    } else if (digit_num == 3) {
                                                        permutation.clear();
                                                        permutation("", num);
                                                        Set<String> s = new HashSet<String>(permutation);
                                                        permutation.clear();
                                                        permutation.addAll(s);
                                                        x3d = permutation.size();
                                                        x4d = 0;
                                                    }
                                                }
                                                // "123*4" orders the first three digits ("123" gives
                                                // 6) and leaves 3D at one number.
                                                if (first_star == 3) {
                                                    permutation.clear();
                                                    permutation("", num.substring(0,3));
                                                    Set<String> s = new HashSet<String>(permutation);
                                                    permutation.clear();
                                                    permutation.addAll(s);
                                                    x4d = permutation.size();
                                                    x3d = 1;
                                                }
                                                // "1*234" orders the last three digits ("234" gives
                                                // 6) and leaves 3D at one number.
                                                if (first_star == 1 && num.length() == 4) {
                                                    permutation.clear();
                                                    permutation("", num.substring(1,4));
                                                    Set<String> s = new HashSet<String>(permutation);
                                                    permutation.clear();
                                                    permutation.addAll(s);
                                                    x4d = permutation.size();
                                                    x3d = 1;
                                                }
                                            }
                                        } else if (star_num == 2) {
                                            // "**1234" counts as one 4D number here; the IBox
                                            // amounts are not multiplied by the orderings.
                                            if(second_star == 1 && digit_num == 4) {
                                                x4d = 1;
                                            }
                                            if(second_star == 5 && digit_num == 4) {
                                                // "*1221*" gives 1 because the number reads the same
                                                // backwards, and "*1234*" gives 2; x3d takes the
                                                // same count.
                                                x4d = reverse(num);
                                                x3d = x4d;
                                            }
                                            if(second_star == 4 && digit_num == 3) {
                                                x3d = reverse(num);
                                            }
                                        }
                                    }else{
                                        // A number with no star covers exactly one 4D and one 3D
                                        // number.
                                        x4d = 1;
                                        x3d = 1;
                                    }

                                    // Per-letter stakes for this line. Each is rounded separately
                                    // below before being added to sum.
                                    double dday1 = 0;
                                    double dday2 = 0;
                                    double dday3 = 0;
                                    double dday4 = 0;
                                    double dday5 = 0;
                                    double dday6 = 0;
                                    double amt1 = 0;
                                    double amt2 = 0;
                                    double amt3 = 0;
                                    double amt4 = 0;
                                    double amt5 = 0;

                                    if(bet_mode == 0) {
                                        if(digit_num == 8 || digit_num == 4) {
                                            // Each stake is dates × companies × numbers × amount.
                                            // With dln 2, cln 3 and syntax "d", "*1123#1" gives B
                                            // = 2 × 3 × 12 × 1 = 72.
                                            dday3 = (samt.length > gmt.indexOf("B")) ? (dln * cln * x4d) * damt[gmt.indexOf("B")] : 0;
                                            dday4 = (samt.length > gmt.indexOf("S")) ? (dln * cln * x4d) * damt[gmt.indexOf("S")] : 0;
                                            dday5 = (samt.length > gmt.indexOf("A")) ? (dln * cln * x4d) * damt[gmt.indexOf("A")] : 0;
                                            dday6 = (samt.length > gmt.indexOf("D")) ? (dln * cln * x3d) * damt[gmt.indexOf("D")] : 0;
                                            amt3 = (samt.length > gmt.indexOf("E")) ? (dln * cln * x3d) * damt[gmt.indexOf("E")] : 0;
                                        }else if(digit_num == 6 || digit_num == 3){
                                            if(syntax.equals("d") || syntax.equals("c")) {

                                                // Under "d" or "c", 3D amounts sit three positions
                                                // earlier than in gmt, so D is the first amount and
                                                // E the second. With dln 1 and cln 1, "*123#2#1"
                                                // gives D = 6 × 2 = 12 and E = 6 × 1 = 6.
                                                dday1 = (samt.length > gmt.indexOf("D") - 3) ? (dln * cln * x3d) * damt[gmt.indexOf("D") - 3] : 0;
                                                amt3  = (samt.length > gmt.indexOf("E") - 3) ? (dln * cln * x3d) * damt[gmt.indexOf("E") - 3] : 0;

                                            }else if(syntax.equals("p") || syntax.equals("k")) {

                                                // Under "p" or "k" the shift is 2, so the first 3D
                                                // amount is E and the second is D.
                                                dday1 = (samt.length > gmt.indexOf("D") - 2) ? (dln * cln * x3d) * damt[gmt.indexOf("D") - 2] : 0;
                                                amt3  = (samt.length > gmt.indexOf("E") - 2) ? (dln * cln * x3d) * damt[gmt.indexOf("E") - 2] : 0;

                                            }
                                        }else if(digit_num == 2){
                                            // 2D amounts are shifted back by 10, so they start at
                                            // gmt's eleventh entry.
                                            amt1 = (samt.length > gmt.indexOf("F") - 10) ? (dln * cln) * damt[gmt.indexOf("F") - 10] : 0;
                                            amt2  = (samt.length > gmt.indexOf("I") - 10) ? (dln * cln) * damt[gmt.indexOf("I") - 10] : 0;
                                        }
                                    } else {
                                        if (bet_mode == 1) {
                                            // Mode 1 multiplies each of up to six amounts by
                                            // dates, companies and x4d. With dln 1 and cln 2,
                                            // "1234#1#2" gives 2 and 4.
                                            dday3 = (samt.length > 0) ? (dln * cln * x4d) * damt[0] : 0;
                                            dday4 = (samt.length > 1) ? (dln * cln * x4d) * damt[1] : 0;
                                            dday5 = (samt.length > 2) ? (dln * cln * x4d) * damt[2] : 0;
                                            dday6 = (samt.length > 3) ? (dln * cln * x4d) * damt[3] : 0;
                                            amt4 = (samt.length > 4) ? (dln * cln * x4d) * damt[4] : 0;
                                            amt5 = (samt.length > 5) ? (dln * cln * x4d) * damt[5] : 0;
                                        } else if (bet_mode == 5) {
                                            // Modes 5 and 6 use one amount times dates and
                                            // companies, with no multiplicity: "12345#3" with dln
                                            // 1 and cln 2 gives 6.
                                            dday4 = (samt.length > 0) ? (dln * cln) * damt[0] : 0;
                                        } else if (bet_mode == 6) {
                                            dday3 = (samt.length > 0) ? (dln * cln) * damt[0] : 0;
                                        }
                                    }

                                    // Rounds to at most two decimals; US symbols keep the decimal
                                    // mark a "." in any locale, so parseDouble can read the result
                                    // back. For example, 3.14159 becomes 3.14.
                                    dday1 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dday1));
                                    dday2 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dday2));
                                    dday3 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dday3));
                                    dday4 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dday4));
                                    dday5 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dday5));
                                    dday6 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(dday6));
                                    amt1 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amt1));
                                    amt2 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amt2));
                                    amt3 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amt3));
                                    amt4 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amt4));
                                    amt5 = Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amt5));
                                    // Only lines that reach this point add to sum; lines with
                                    // errors or without amounts add nothing.
                                    sum += dday1 + dday2 + dday3 + dday4 + dday5 + dday6 + amt1 + amt2 + amt3 + amt4 + amt5;
                                }else{
                                    // This reassigns the current_line parameter, so convert_color
                                    // afterwards receives the caret's row after the edit, not the
                                    // value the caller passed.
                                    current_line = getCurrentCursorLine(editText);
                                    if(i == (current_line - 1)){
                                        Error = "";
                                    }else if(i != (line.length - 1)){
                                        // A bet line without "#" is ignored on the caret's line
                                        // and as the last line; on any other line it is marked
                                        // "IF".
                                        Error = "IF";
                                    }

                                }
                            }
                        }
                    }
                }
            }

            // Stops at the first line that leaves a message, so the lines after it are neither
            // checked nor added.
            if(!Error.equals("")) break;
        }

        // Double.toString always includes a "." (72 gives "72.0"), which the display below splits
        // on. From 10^7 upward it switches to exponent form such as "1.0E7".
        String Scount =Double.toString(Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(sum)));
        // Net is the rounded sum divided by commRate: a sum of 100 with commRate "1.25" gives
        // "80.0".
        String Ncount =Double.toString(Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(sum/Double.parseDouble(commRate))));

        // Any remaining message, including the deferred codes, shows both totals as 0.0.
        if(!Error.equals("")){
            tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
            tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
        }else{
            // Prints the whole part plainly and the "." with its decimals in red: "72.0" shows as
            // 72 followed by a red .0.
            tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " " + Scount.replace(Scount, Scount.substring(0,Scount.indexOf(".")) + "<font color='red'>" + Scount.substring(Scount.indexOf("."),Scount.length()) + "</font>")));
            tv_net.setText(Html.fromHtml(getString(R.string.net) + " " + Ncount.replace(Ncount, Ncount.substring(0,Ncount.indexOf(".")) + "<font color='red'>" + Ncount.substring(Ncount.indexOf("."), Ncount.length()) + "</font>")));
        }

        if(syntax.equals("p")){
            tv_net.setVisibility(View.VISIBLE);
        }

        // Key "T" updates the totals without recolouring the text or moving the caret.
        if(!key.equals("T")) {
            convert_color(activity, current_line, selection_start, selection_end, key, insert_len);
        }
    }

    /**
     * Second pass run by the buy tasks before sending. It checks what validation_calc lets through
     * while typing: first-line date codes, bet lines that have amounts, company line options, and
     * that each company line is followed by a bet line. It returns the first message or "", and
     * also leaves that message in Error.
     */
    public String line_check(){
        TextInputEditText editText = (TextInputEditText)findViewById(R.id.tie_bet);
        String txt = editText.getText().toString();
        String line[] = txt.split("\n");

        for (int i = 0; i < line.length; i++) {

            // Overwrites the LError and Error fields that validation_calc left behind.
            LError = i + 1;

            Error = "";

            String tstring = line[i];
    
            if(!tstring.equals("")){
                // Every "#"-separated code on a non-"D" first line must be in ldrawdate. Here
                // duplicates do not matter and no code is excused for being on the caret's line.
                if (i == 0 && !line[i].substring(0, 1).equals("D")) {
                    String nd[] = line[i].split("#");

                    for (String s : nd) {
                        if (!ldrawdate.contains(s)) {
                            Error = "Line:" + LError + " " + tstring + " " + "Invalid Date";
                        }
                    }
                }
    
                if (i > 0) {
                    if (!line[i].substring(0, 1).equals("#")) {
                        // A bet line with "#" must have at least one digit in its amount part.
                        String line_bet[] = line[i].split("#", 2);
                        if (line_bet.length > 1) {
    
                            // "1234##" leaves "#" as the amount part, which splits into an empty
                            // array; "1234#" leaves "", which has no digits. Both give "No bet
                            // amt".
                            if (line_bet[1].split("#").length == 0 || line_bet[1].replaceAll("[^[0-9]]","").length() == 0) {
                                Error = "Line:" + LError + " No bet amt";
                            }
                        } else {
                            // A bet line without "#" is accepted only as the last line, from the
                            // fourth line on, and when the line above does not begin with "#".
                            if (i > 2 && i == (line.length - 1) && (line[i - 1].indexOf("#") == -1 || line[i - 1].indexOf("#") != 0)) {
                                //Last line after a non-company line is accepted
                            } else {
                                Error = "Line:" + LError + " Invalid format";
                            }
                        }
                    } else {
                        // With one star, the company line must name at least one code before the
                        // "*" and a mode of 1, 5 or 6. Lines with two or more stars skip this
                        // check.
                        String c[] = {"1", "5", "6"};
                        int star_num = line[i].replaceAll("[^\\*]","").length();
                        int bet_mode = 0;
                        if (line[i].length() > 1) {
    
                            if(star_num == 1){
                                // The end index simplifies to indexOf("*"), so these are the
                                // characters between "#" and "*".
                                char cp[] = line[i].substring(1, line[i].length() -
                                        (line[i].length() - line[i].indexOf("*"))).toCharArray();//before *
    
                                try{
                                    bet_mode = Integer.parseInt(line[i].substring(line[i].indexOf("*") + 1, line[i].length()).toString());
                                }catch (NumberFormatException e){
                                    Error = "Line:" + LError + " " + tstring + " " + "Invalid Company";
                                }
                                if(cp.length == 0){
                                    Error = "Line:" + LError + " Invalid company";
                                }else{
                                    if (!Arrays.asList(c).contains(String.valueOf(bet_mode))) {
                                        Error = "Line:" + LError + " Invalid company option";
                                    }
                                }
                            }
    
                            // A company line must be followed by a bet line. The first non-empty
                            // line below is checked: a "#" line gives "Company no num" here, and a
                            // line without "#" gives "Invalid format".
                            if (i == (line.length - 1) && line[i].length() > 0 && line[i].substring(0, 1).equals("#")) {
                                Error = "Line:" + LError + " Company no num";
                            } else {
                                for (int x = 0; x < line.length; x++) {
                                    if (x > i) {
                                        if(!line[x].equals("")){
                                            String xstr = line[x];
                                            if (xstr.length() > 0) {
                                                if (xstr.substring(0, 1).equals("#")) {
                                                    Error = "Line:" + LError + " Company no num";
                                                } else if (xstr.indexOf("#") == -1) {
                                                    // Reports the next line number, LError + 1, as the
                                                    // line at fault.
                                                    Error = "Line:" + (LError + 1) + " Invalid format";
                                                }
                                            }
    
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            Error = "Line:" + LError  + " " + tstring + " " + "Invalid Company";
                        }
                    }
                }
            }

            // A ticket needs at least three lines: dates, a company and one bet. Empty text splits
            // into one empty line and fails here on the first pass.
            if(line.length < 3){
                Error = "Invalid NPAQ Request";
            }

            if(!Error.equals("")) break;
        }

        // The buy tasks send the ticket only when this is "".
        return Error;
    }
        
    /**
     * Rebuilds the ticket text as HTML, then puts the caret back. The first line takes dcolor, "#"
     * lines take ccolor, and bet lines show "*" in red and "#" in acolor. setText replaces the
     * whole text, so the caret has to be set again afterwards, from the caret before the edit and
     * the key that was pressed.
     */
    public void convert_color(Activity activity, int current_line, int selection_start, int selection_end, String key, int insert_len) {
        TextInputEditText tie_bet = (TextInputEditText)findViewById(R.id.tie_bet);

        Editable editable = tie_bet.getText();
        StringBuilder strbld = new StringBuilder();

        String tmp_txt = editable.toString();
        String txt_array[] = tmp_txt.split("\n");
        for (int i = 0 ; i < txt_array.length; i++) {
            if(i == 0){
                // replace with the whole line as target wraps the entire line in the date colour.
                strbld.append(txt_array[i].replace(txt_array[i], "<font color='" + dcolor + "'>" + txt_array[i] + "</font>"));
                if(!txt_array[i].equals("")) {
                    strbld.append("<br/>");
                }
            }else{
                // When the first line is empty, the second line takes the date colour instead.
                if (txt_array[0].equals("") && i == 1) {
                    strbld.append(txt_array[i].replace(txt_array[i], "<font color='" + dcolor + "'>" + txt_array[i] + "</font><br>"));
                }else if(txt_array[i].equals("")){
                    // Keeps empty lines as line breaks, so the rows do not shift.
                    strbld.append("<br/>");
                }else{
                    // The two strings are equal exactly when the line starts with "#": "#12"
                    // matches "#" + "12", while "1#2" becomes "##2" and does not. Matching lines
                    // are company lines.
                    String comment_rep = txt_array[i].substring(0,txt_array[i].length());
                    String comment_txt = "#" + txt_array[i].substring(1,txt_array[i].length());

                    if(comment_rep.equals(comment_txt)){
                        strbld.append(txt_array[i].replace(txt_array[i], "<font color='" + ccolor + "'>" + txt_array[i] + "</font><br/>"));
                    }else {
                        // Bet lines colour only the "*" and "#" characters and leave the digits in
                        // the default colour.
                        strbld.append(txt_array[i].replace("*", "<font color='red'>*</font>").replace("#", "<font color='" + acolor + "'>#</font>"));
                        strbld.append("<br/>");
                    }
                }
            }
        }

        // Each <br/> becomes a newline, so the rebuilt text keeps one row per line.
        tie_bet.setText(android.text.Html.fromHtml(strbld.toString()));

        // After a delete (key "") the cursor steps back one. After Enter it moves past the newline
        // plus any text auto-inserted (insert_len). After any other key it moves forward one.
        if(key.equals("")){
            if (selection_start > 0) {
                // Keeps the caret inside the new text if it would land past the end.
                if (selection_start - 1 > tie_bet.getText().length()) {
                    tie_bet.setSelection(tie_bet.getText().length());
                } else {
                    tie_bet.setSelection(selection_start - 1);
                }
            }
        }else if(key.equals("\n")){
            // When the row passed in, minus one, equals the line count, the caret was past the
            // last text line; it then moves only by insert_len, without the extra step for the
            // newline.
            if((current_line - 1) == txt_array.length){//last line
                tie_bet.setSelection(selection_start + insert_len);
            }else{
                if ((selection_start + 1 + insert_len) > tie_bet.getText().length()) {
                    tie_bet.setSelection(tie_bet.getText().length());
                } else {
                    tie_bet.setSelection(selection_start + 1 + insert_len);
                }
            }
        }else{
            // Any other key moves the caret one place past where it was.
            tie_bet.setSelection(selection_start + 1);
        }
    }

    /**
     * Shows a KeyboardView from the layout when the registered field gains focus or is clicked,
     * and turns its key codes into edits of the focused field followed by validation_calc. Two
     * codes start the buy tasks instead. It is an inner class, so it uses the activity's
     * ll_keyboard, validation_calc and cursor helpers directly.
     */
    class CustomKeyboard {
    
        private KeyboardView keyboardView;
        private Activity activity;
    
        /**
         * Binds the view with the id viewId and loads the keyboard layout layoutId into it.
         */
        CustomKeyboard(Activity host, int viewId, int layoutId) {
            activity = host;
            keyboardView = (KeyboardView )activity.findViewById(viewId);
            keyboardView.setKeyboard(new Keyboard(activity, layoutId));
    
            // Turns off the key preview popup.
            keyboardView.setPreviewEnabled(false);
    
            keyboardView.setOnKeyboardActionListener(keyboardActionListener);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    
        /**
         * Visibility of the KeyboardView alone; ll_keyboard is handled separately.
         */
        boolean isCustomKeyboardVisible() {return keyboardView.getVisibility() == View.VISIBLE; }
    
        /**
         * Shows the custom keyboard and asks the input method service to close the system keyboard
         * for v's window; a null v skips that request.
         */
        void showCustomKeyboard( View v ) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
    
            if( v!=null) ( (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE )).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    
        /**
         * Hides and disables the KeyboardView; ll_keyboard stays as it is.
         */
        void hideCustomKeyboard() {
            keyboardView.setVisibility(View.GONE);
            keyboardView.setEnabled(false);
        }
    
        /**
         * Replaces the field's focus, click and touch listeners and adds the no-suggestions flag
         * to its input type.
         */
        void registerEditText(int resId) {
            TextInputEditText edittext= (TextInputEditText) activity.findViewById(resId);
    
            edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus shows both the keyboard and its container; losing focus hides
                    // only the keyboard view.
                    if (hasFocus) {
                        showCustomKeyboard(v);
                        ll_keyboard.setVisibility(View.VISIBLE);
                    }else {
                        hideCustomKeyboard();
                    }
                }
            });
    
            edittext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click also refreshes the row label, since it may have moved the caret.
                    showCustomKeyboard(v);
                    showCurrentCursorLine((TextInputEditText) v);
                }
            });
    
            edittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Works out the text offset under the touch, lets the field handle the touch
                    // itself, then restores the input type it had before. Returning true marks the
                    // event as handled by this listener.
                    TextInputEditText editText = (TextInputEditText) v;
                    int offset = editText.getOffsetForPosition(event.getX(), event.getY());
                    int inType = editText.getInputType();
                    editText.onTouchEvent(event);
                    editText.setInputType(inType);

                    // An offset of 0 is skipped, so touching the very start leaves the caret where
                    // onTouchEvent put it.
                    if(offset > 0)
                    editText.setSelection(offset);
                    return true;
                }
            });
    
            int inType = edittext.getInputType();
    
            // Adds the no-suggestions flag and keeps every other input type bit.
            edittext.setInputType(inType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    
            showCurrentCursorLine(edittext);
        }
    
        /**
         * Routes custom key codes: Delete removes a character, Enter inserts a newline, the two
         * buy codes start buy0 or buy1, and every other code is inserted as one character. Every
         * edit is followed by validation_calc.
         */
        private KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
            static final int    CodeDelete  = Keyboard.KEYCODE_DELETE;
            // 13 is the carriage-return character code; here it inserts "\n".
            static final int    CodeEnter   =   13;
            // Codes that start the buy0 and buy1 tasks instead of editing the text.
            static final int    CodeBuy100   =   990;
            static final int    CodeBuy   =   991;
    
            @Override public void onKey(int primaryCode, int[] keyCodes) {
                View focusCurrent = activity.getWindow().getCurrentFocus();
                // getClass is compared exactly, so only a plain TextInputEditText with focus
                // receives keys; a subclass would be ignored.
                if( focusCurrent==null || focusCurrent.getClass()!=TextInputEditText.class) return;
                TextInputEditText edittext = (TextInputEditText) focusCurrent;
                Editable editable = edittext.getText();
                int start = edittext.getSelectionStart();
                int end = edittext.getSelectionEnd();
    
                // Deletes only the one character before the caret, whatever range is selected.
                // start is the caret before the delete, and key "" makes convert_color move the
                // caret back one place.
                if( primaryCode==CodeDelete ) {
                    if( editable!=null && start>0 ) editable.delete(start - 1, start);

                    validation_calc(activity, 0, start, end, "");

                }else if( primaryCode==CodeEnter) {
                    // Read before the newline goes in, so it is the row Enter was pressed on;
                    // validation_calc uses it for the short-line rule.
                    int current_line = getCurrentCursorLine(edittext);

                    editable.insert(start, "\n");

                    validation_calc(activity, current_line, start, end, "\n");
                }else if( primaryCode==CodeBuy100) {
                    // The buy codes do not edit the text or run validation_calc; the task uses the
                    // Error left by the last key press.
                    new buy0().execute();
                }else if( primaryCode==CodeBuy) {
                    new buy1().execute();
                }else{
                    int current_line = getCurrentCursorLine(edittext);
                    // The key code is cast to a char and inserted at the caret.
                    editable.insert(start, Character.toString((char)primaryCode));

                    validation_calc(activity, current_line, start, end, Character.toString((char)primaryCode));
                }

                // The row label is refreshed after every key, including the buy keys.
                showCurrentCursorLine(edittext);
            }
    
            @Override public void onPress(int arg0) {}
            @Override public void onRelease(int primaryCode) {}
            @Override public void onText(CharSequence text) {}
            @Override public void swipeDown() {}
            @Override public void swipeLeft() {}
            @Override public void swipeRight() {}
            @Override public void swipeUp() {}
        };
    }

    /**
     * Adds every ordering of str, placed after prefix, to the permutation field: n! entries with
     * repeats when digits repeat. "112" adds 6 entries, of which 3 are distinct; an empty str adds
     * only the prefix.
     */
    private void permutation(String prefix, String str) {
        {
            int n = str.length();
            if (n == 0) permutation.add(prefix);
            else {
                for (int i = 0; i < n; i++) {
                    permutation(prefix + str.charAt(i), str.substring(0, i) + str.substring(i+1, n));
                }
            }
        }
    }

    /**
     * Returns 1 when str reads the same backwards and 2 otherwise, which is how many numbers a
     * "*dddd*" or "*ddd*" bet covers: "1221" gives 1, "1234" gives 2.
     */
    public int reverse(String str) {
        { 
            StringBuffer sb = new StringBuffer(str); 
            sb.reverse();
       
            if(str.equals(sb.toString())){
                return 1;
            }else{
                return 2;
            }
        } 
    }

    /**
     * Inclusive count from sfrom to sto. A reversed range gives 0 or less. Non-digit text throws
     * NumberFormatException.
     */
    public int range(String sfrom, String sto){
        int from = Integer.parseInt(sfrom);
        int to = Integer.parseInt(sto);
        // "0100" to "0199" gives 199 - 100 + 1 = 100.
        return to - from + 1;
    }

    /**
     * Resets the ticket to a single "D" line, which means one draw date. update_row "y" also
     * refreshes the row label.
     */
    public void clear_screen(String update_row){
        String syntax = sp.getString("syntax", "");
        // The text becomes "D" plus a newline, so the caret placed at the end sits on the second
        // row.
        tie_bet.setText(Html.fromHtml("<font color='" + dcolor + "'>D</font><br/>"));
        tie_bet.setSelection(tie_bet.length());//set cursor position to end of text

        tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
        tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
        if(syntax.equals("p")){
            tv_net.setVisibility(View.VISIBLE);
        }

        if(update_row.equals("y")){
            // The cast expects the focused view to be a TextInputEditText.
            TextInputEditText current_focus = (TextInputEditText)this.getWindow().getCurrentFocus();
            showCurrentCursorLine(current_focus);
        }
    }

    /**
     * Writes the caret's row into tv_row, with the number in red.
     */
    public void showCurrentCursorLine(TextInputEditText current_focus) {
        int current_line = getCurrentCursorLine(current_focus);
        tv_row.setText(Html.fromHtml("Row: <font color='red'>" + current_line + "</font>"));
    }

    /**
     * Returns the 1-based layout line of the caret. Wrapped text counts as several lines. Without
     * a layout it returns the last text line.
     */
    public int getCurrentCursorLine(TextInputEditText current_focus) {
        int selectionStart = Selection.getSelectionStart(current_focus.getText());
        Layout layout = current_focus.getLayout();
        int line;

        if(layout != null && selectionStart != -1){
            // The layout returns a 0-based row that counts wrapped segments.
            line = layout.getLineForOffset(selectionStart);
        }else{
            String tmp_txt = current_focus.getText().toString();
            if (selectionStart != -1) tmp_txt = tmp_txt.substring(0, selectionStart);
            // The -1 limit keeps trailing empty strings, so a text ending in "\n" counts the new
            // row: "D\n" gives 2 parts, so row 1, shown as 2.
            String txt_array[] = tmp_txt.split("\n", -1);
            line = txt_array.length - 1;
        }

        // Converts the 0-based row to the 1-based number the callers compare with array indexes
        // plus one.
        line = line + 1;    

        return line;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }

    /**
     * Clears and re-inflates the menu each time it is prepared, so it always shows the items from
     * R.menu.bet.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.bet, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Same tasks as the two buy keys on the custom keyboard.
        if (item.getItemId() == R.id.buy_100c) {
            new buy0().execute();
            return true;
        }

        if (item.getItemId() == R.id.buy) {
            new buy1().execute();
            return true;
        }

        // The statics are set after startActivity; the new activity is created only after this
        // handler returns, so it sees them.
        if (item.getItemId() == R.id.switch_hh) {
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid = uid;
            BetHHActivity.pwd = pwd;
            return true;
        }

        // Shows the message the buy tasks last stored under "last_buy_error".
        if (item.getItemId() == R.id.last_buy_error) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(getString(R.string.last_buy_error));

            alertDialog.setMessage(sp.getString("last_buy_error",""));

            alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.show();

            return true;
        }

        // Reopens the last stored ticket with request code 0, so a RESULT_OK return refreshes this
        // screen; sms "N" and auto_print false differ from the values set after a buy.
        if (item.getItemId() == R.id.last_ticket) {
            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
            startActivityForResult(intent,0);

            TicketActivity.uid = uid;
            TicketActivity.pwd = pwd;

            TicketActivity.tktid = sp.getString("last_ticket_id", "");
            TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
            TicketActivity.tkttext = sp.getString("last_ticket", "");
            TicketActivity.sms = "N";
            TicketActivity.auto_print = false;

            return true;
        }

        // Fetches and shows the account balance without touching the ticket.
        if (item.getItemId() == R.id.check_balance) {
            new loadaccbalance().execute();

            return true;
        }

        // NEW_TASK with CLEAR_TOP brings MainActivity forward and removes the activities above it;
        // copy is cleared first so the next visit starts empty.
        if (item.getItemId() == R.id.back_to_menu) {
            copy = "";
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        // Resets the ticket to "D" and the totals to zero.
        if (item.getItemId() == R.id.clear_screen) {
            clear_screen("y");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 0 comes back from TicketActivity, and PICK_CONTACT from the contact picker.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Returning with RESULT_OK from a ticket restarts this screen with an empty ticket.
        if(reqCode == 0){
            if (resultCode == RESULT_OK) {
                refresh();
            }
        }

        // Looks up the chosen contact, reads its first phone number and inserts it at the caret of
        // the focused field.
        if (reqCode == PICK_CONTACT && resultCode == RESULT_OK) {
            Uri contactData = data.getData();

            Cursor c =  getContentResolver().query(contactData, null, null, null, null);

            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER is a count stored as text, so "0" means the contact has no
                // number.
                if (Integer.parseInt(hasNumber) > 0) {
                    // The contact id goes straight into the selection text to fetch that contact's
                    // phone rows.
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    if (phones.moveToFirst()) {
                        // "data1" is the column that Phone.NUMBER names; the "data2" value read on
                        // the next line is not kept.
                        String num = phones.getString(phones.getColumnIndex("data1"));
                        phones.getInt(phones.getColumnIndex("data2"));
                        // Inserts into whichever TextInputEditText holds focus, without calling
                        // validation_calc.
                        TextInputEditText current_focus = (TextInputEditText) this.getWindow().getCurrentFocus();
                        Editable editable = current_focus.getText();
                        int selection_start = current_focus.getSelectionStart();
                        editable.insert(selection_start, num);
                    }
                    phones.close();
                }
            }
            // Closes the contact cursor whether or not a number was found.
            c.close();
        }
    }

    /**
     * Clears copy so the restarted screen starts from a fresh "D" line, then finishes and restarts
     * with the same intent.
     */
    private void refresh(){
        copy = "";
        finish();
        startActivity(getIntent());
    }

    /**
     * Clearing copy here keeps the next visit from reloading an old ticket.
     */
    @Override
    public void onBackPressed() {
        copy = "";
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        copy = "";
        finish();
        return true;
    }

    /**
     * Posts op "accenq" with the credentials and reads the reply as key=value lines. rid "0" shows
     * each currency with its balance, any other rid shows rexp, and some rids send the user to the
     * login screen.
     */
    class loadaccbalance extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";

        StringBuilder acc_balance_ca = new StringBuilder();
        List<String> acc_balance_c = new ArrayList<String>();
        List<String> acc_balance_a = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // progressdialog
            pd_loading = new ProgressDialog(Bet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // The credentials and the operation go in as form parameters; HTTP.checkHTTPServer
            // sends them with POST.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "accenq");

            String response = http.checkHTTPServer(Bet4DActivity.this, "POST", builder);

            Log.d("response:",response);

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();

            // These four strings stand for transport failures; anything else is treated as a
            // server reply.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String toast_msg = "";
                if (response.equals("NO-CONNECTION")) {
                    toast_msg = getString(R.string.msg_no_connection);
                }
                if (response.equals("URL-INVALID")) {
                    toast_msg = getString(R.string.msg_url_invalid);
                }
                if (response.equals("TIMEOUT")) {
                    toast_msg = getString(R.string.msg_timeout);
                }
                if (response.equals("ERROR")) {
                    toast_msg = getString(R.string.msg_error);
                }

                Toast.makeText(Bet4DActivity.this, toast_msg, Toast.LENGTH_LONG).show();

            } else {
                // Each line is expected as key=value. Keys other than rid and rexp must be at
                // least seven characters long, because their first seven characters are compared.
                String lines[] = response.split("\n");

                for (String str : lines) {
                    String pair[] = str.split("=", 2);

                    if (pair[0].equals("rid")){
                        rid = pair[1];
                    } else if (pair[0].equals("rexp")) {
                        rexp = pair[1];
                    } else if(pair[0].substring(0,7).equals("bal_amt")) {
                        acc_balance_a.add(pair[1]);
                    } else if(pair[0].substring(0,7).equals("bal_cur")){
                        acc_balance_c.add(pair[1]);
                    }
                }

                // Pairs the x-th "bal_cur" value with the x-th "bal_amt" value, so there must be
                // at least as many currencies as amounts.
                for (int x = 0; x < acc_balance_a.size(); x++) {
                    acc_balance_ca.append(acc_balance_c.get(x)).append(" ").append(acc_balance_a.get(x)).append("\n");
                }

                String title = "";
                String msg = "";

                if (rid.equals("0")) {
                    title = getString(R.string.acc_balance);
                    msg = acc_balance_ca.toString();
                } else {
                    title = getString(R.string.dt_error);
                    msg = rexp;
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bet4DActivity.this);

                // Setting Dialog Title
                alertDialog.setTitle(title);

                // Setting Dialog Message
                alertDialog.setMessage(msg);

                // Setting Success Button
                alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();

                // These rid values open the login screen and finish this one right after the
                // dialog is shown.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Posts op "draw" and, when rid is "0", stores the six draw values in preferences, rebuilds
     * ldrawdate and lcompanies, and loads the copy ticket or a fresh "D" line. Any other rid shows
     * a dialog that cannot be cancelled.
     */
    class loaddrawdays extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";

        /**
         * These fields share their names with the activity's static draw_date1 and draw_code, so
         * assignments in this task change only the task's copies; the statics keep their old
         * values.
         */
        String draw_date1 = "";
        String draw_date = "";
        String draw_code2 = "";
        String draw_code1 = "";
        String draw_code = "";
        String draw_list = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // progressdialog
            pd_loading = new ProgressDialog(Bet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "draw");

            String response = http.checkHTTPServer(Bet4DActivity.this, "POST", builder);

            Log.d("response:",response);

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();

            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String toast_msg = "";
                if (response.equals("NO-CONNECTION")) {
                    toast_msg = getString(R.string.msg_no_connection);
                }
                if (response.equals("URL-INVALID")) {
                    toast_msg = getString(R.string.msg_url_invalid);
                }
                if (response.equals("TIMEOUT")) {
                    toast_msg = getString(R.string.msg_timeout);
                }
                if (response.equals("ERROR")) {
                    toast_msg = getString(R.string.msg_error);
                }

                Toast.makeText(Bet4DActivity.this, toast_msg, Toast.LENGTH_LONG).show();

            } else {
                String lines[] = response.split("\n");

                for (String str : lines) {
                    String draw[] = str.split("=", 2);

                    if (draw[0].equals("rid")){
                        rid = draw[1];
                    } else if (draw[0].equals("rexp")) {
                        rexp = draw[1];
                    } else if(draw[0].equals("draw_date1")) {
                        draw_date1 = draw[1];
                    } else if(draw[0].equals("draw_date")){
                        draw_date = draw[1];
                    }else if(draw[0].equals("draw_code2")){
                        draw_code2 = draw[1];
                    }else if(draw[0].equals("draw_code1")){
                        draw_code1 = draw[1];
                    }else if(draw[0].equals("draw_code")){
                        draw_code = draw[1];
                    }else if(draw[0].equals("draw_list")){
                        draw_list = draw[1];
                    }
                }

                // Stores the values before reading draw_date1 and draw_code back from preferences.
                // apply updates the in-memory preferences at once, so the reads see the new
                // values.
                if (rid.equals("0")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("draw_date1", draw_date1);
                    editor.putString("draw_date", draw_date);
                    editor.putString("draw_code2", draw_code2);
                    editor.putString("draw_code1", draw_code1);
                    editor.putString("draw_code", draw_code);
                    editor.putString("draw_list", draw_list);
                    editor.apply();

                    draw_date1 = prefs.getString("draw_date1","");
                    draw_code = prefs.getString("draw_code","");

                    // Adds to the lists without clearing them; onCreate starts this task only when
                    // the cache was empty and the lists were never filled.
                    String[] dd = draw_date1.split("\\t");
                    for (int i = 0; i < dd.length; i++){
                        ldrawdate.add(dd[i].substring(6,8));
                    }
                    String[] dc = draw_code.split("\\t");
                    for (int i = 0; i < dc.length; i++){
                        lcompanies.add(dc[i]);
                    }

                    // Same loading as in onCreate, run here because the draw data only arrives
                    // now.
                    if(!copy.equals("")){
                        String syntax = prefs.getString("syntax", "");
                        //copy ticket
                        tie_bet.setText(copy);

                        tie_bet.requestFocus();
                        // Puts the caret at the end of the copied text.
                        tie_bet.setSelection(tie_bet.length());

                        tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));

                        tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
                        if(syntax.equals("p")){
                            tv_net.setVisibility(View.VISIBLE);
                        }

                        TextInputEditText current_focus = (TextInputEditText)Bet4DActivity.this.getWindow().getCurrentFocus();

                        Editable editable = current_focus.getText();
                        int selection_start = current_focus.getSelectionStart();
                        int selection_end = current_focus.getSelectionEnd();

                        editable.insert(selection_start, "\n");

                        validation_calc(Bet4DActivity.this, 0, selection_start, selection_end, "\n");

                        showCurrentCursorLine(current_focus);
                    }else{
                        clear_screen("y");
                    }
                } else {
                    String msg = "";
                    // rid "4" shows the npaq4 message, and its OK button also leaves the screen
                    // through onBackPressed.
                    if (rid.equals("4")) {
                        msg = getString(R.string.npaq4);
                    } else{
                        msg = rexp;
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bet4DActivity.this);

                    alertDialog.setTitle(getString(R.string.dt_message));

                    alertDialog.setMessage(msg);

                    alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                onBackPressed();
                            }
                        }
                    });
                    // The dialog cannot be dismissed without OK, so the rid "4" exit always runs
                    // through that button.
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }

    class buy0 extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";

        String tktid = "";
        String pagenum = "";
        String tktdate = "";
        String txid = "";
        String checksum = "";
        String tkttext = "";
        String tktamt = "";
        StringBuilder other = new StringBuilder();

        /**
         * Read when the task is constructed, not when it runs, so edits made afterwards are not
         * sent.
         */
        String syntax = sp.getString("syntax","");
        String remark = tie_remark.getText().toString();
        String bet = tie_bet.getText().toString();

        String npaq = "@ver=3\n" +
                "@alpha=1\n" +
                "@check=0\n" +
                "@summerr=1\n" +
                "@custname=" + remark + "\n" +
                "@raw=0\n" +
                "@partial=0\n" +
                "@betmode=0\n" +
                "@insrc=A\n" +
                "@syntax="+ syntax + "\n" +
                "@txid=" + seq + "\n" +
                bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // progressdialog
            pd_loading = new ProgressDialog(Bet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");

            String response;

            // Sends only when validation_calc left no error or one of the tolerated codes and
            // line_check then finds nothing. Otherwise a "FERROR " reply is made up locally
            // without any request.
            if(Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D") || Error.equals("CO") ){
                String readerror = line_check();
                if(!readerror.equals("")){
                    // line_check has just written its message into Error, so this reply carries
                    // the line_check message.
                    response = "FERROR " + Error;
                }else{
                    response = http.checkHTTPServer(Bet4DActivity.this, "POST", builder);
                }
            }else{
                response = "FERROR " + Error;
            }

            Log.d("RESPONSE",response);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();

            String msg = "";

            // Transport failures and local "FERROR" results share one error dialog.
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR") || result.startsWith("FERROR")) {
                String toast_msg = "";
                if (result.equals("NO-CONNECTION")) {
                    toast_msg = getString(R.string.msg_no_connection);
                }
                if (result.equals("URL-INVALID")) {
                    toast_msg = getString(R.string.msg_url_invalid);
                }
                if (result.equals("TIMEOUT")) {
                    toast_msg = getString(R.string.msg_timeout);
                }
                if (result.equals("ERROR")) {
                    toast_msg = getString(R.string.msg_error);
                }
                if (result.startsWith("FERROR")) {
                    // substring(6) drops "FERROR" and keeps the leading space in front of the
                    // message.
                    toast_msg = result.substring(6);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bet4DActivity.this);

                alertDialog.setTitle(getString(R.string.dt_error));

                alertDialog.setMessage(toast_msg);

                alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();

                // Removes the key and applies, then stores the new message and applies again; the
                // menu's last_buy_error item shows it.
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {

                // Known keys fill the task's fields; any other line goes into the extra text shown
                // in the error dialog.
                String str[] = result.split("\n");
                List<String> tlist = new ArrayList<String> ();

                if (str.length > 0) {
                    for (int i = 0; i < str.length;i++){
                        String tktd[] = str[i].split("=", 2);

                        if(tktd[0].equals("rid")){
                            rid = tktd[1];
                        } else if (tktd[0].equals("rexp")) {
                            rexp = tktd[1];
                        } else if (tktd[0].equals("tktid")) {
                            tktid = tktd[1];
                        } else if (tktd[0].equals("pagenum")) {
                            pagenum = tktd[1];
                        } else if (tktd[0].equals("tktdate")) {
                            tktdate = tktd[1];
                        } else if (tktd[0].equals("txid")) {
                            txid = tktd[1];
                        } else if (tktd[0].equals("checksum")) {
                            checksum = tktd[1];
                        } else if (tktd[0].equals("tkttext")) {
                            tkttext = tktd[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (tktd[0].equals("tktamt")) {
                            tktamt = tktd[1];
                        }else {
                            // With rid "23", each extra line is read as a tab-separated name and
                            // letter codes, and the letters are expanded into labels. rid must
                            // come before these lines in the reply, or they are handled as plain
                            // text.
                            if(rid.equals("23")) {
                                String infostr[]  = tktd[1].split("\\t", 2);
                                // Lines without a tab, or not in key=value form, make these array
                                // reads throw.
                                tlist.add(infostr[0] + " " + infostr[1].replace("B","4B").replace("S","4S").replace("A","4A").replace("D","3ABC").replace("E","3A").replace("J","SB").replace("K","SC").replace("L","SD").replace("M","SE").replace("F","2ABC").replace("N","SF").replace("I","2A").replace("G","5D").replace("H","6D") + "\n");
                                Set<String> t = new HashSet<String>(tlist);
                                tlist.clear();
                                tlist.addAll(t);

                                // The sorted, de-duplicated lines are appended only when an extra
                                // line is the last line of the reply.
                                if(i == str.length - 1) {
                                    Collections.sort(tlist);
                                    for (String string : tlist) {
                                        other.append(string);
                                    }
                                }
                            }else{
                                // Any other extra line turns each escaped "\n" into the system
                                // line separator.
                                other.append(tktd[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                            }
                        }
                    }
                }

                // rid "0" means the ticket was accepted: TicketActivity opens with request code 0,
                // so returning with RESULT_OK refreshes this screen.
                if(rid.equals("0")){//ticket
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent,0);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // Removes the old ticket keys before storing the new ones, so the reads below
                    // and the last_ticket menu item get this ticket.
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

                    // The statics are filled after startActivityForResult; the new activity is
                    // created only after this method returns.
                    TicketActivity.tktid = prefs.getString("last_ticket_id", "");
                    TicketActivity.pagenum = prefs.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = prefs.getString("last_ticket", "");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = prefs.getBoolean("auto_print", false);
                }else{
                    if (rid.equals("1")) {
                        msg = getString(R.string.npaq1) + "\n";
                    } else if (rid.equals("2")) {
                        msg = getString(R.string.npaq2) + "\n";
                    } else if (rid.equals("3")) {
                        msg = getString(R.string.npaq3) + "\n";
                    } else if (rid.equals("4")) {
                        msg = getString(R.string.npaq4) + "\n";
                    } else if (rid.equals("5")) {
                        msg = getString(R.string.npaq5) + "\n";
                    } else if (rid.equals("6")) {
                        msg = getString(R.string.npaq6) + "\n";
                    } else if (rid.equals("10")) {
                        msg = getString(R.string.npaq10) + "\n";
                    } else if (rid.equals("11")) {
                        msg = getString(R.string.npaq11) + "\n";
                    } else if (rid.equals("12")) {
                        msg = getString(R.string.npaq12) + "\n";
                    } else if (rid.equals("13")) {
                        msg = getString(R.string.npaq13) + "\n";
                    } else if (rid.equals("14")) {
                        msg = getString(R.string.npaq14) + "\n";
                    } else if (rid.equals("20")) {
                        // rid "20" with a ticket id is handled like success: the ticket opens and
                        // msg stays "", so no error dialog appears.
                        if(tktid.equals("")){
                            msg = getString(R.string.npaq20) + "\n";
                        }else{
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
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

                            TicketActivity.tktid = prefs.getString("last_ticket_id", "");
                            TicketActivity.pagenum = prefs.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = prefs.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = prefs.getBoolean("auto_print", false);
                        }

                    } else if (rid.equals("21")) {
                        msg = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        msg = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        msg = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        msg = getString(R.string.npaq24) + "\n";
                    }else {
                        msg = rexp + "\n";
                    }

                    // Every rid except "0" and "20" with a ticket id sets a message, so the dialog
                    // shows with any extra lines appended.
                    if(!msg.equals("")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bet4DActivity.this);

                        alertDialog.setTitle(getString(R.string.dt_error));

                        alertDialog.setMessage(msg + "\n" + other);

                        alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // OK on rid "4" leaves the screen, and OK on rid "22" restarts it
                                // with an empty ticket.
                                if (rid.equals("4")) {
                                    onBackPressed();
                                }else if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        // These rid values open the login screen and finish this one.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // Stores the shown message with its extra lines for the last_buy_error
                        // menu item.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", msg + "\n" + other);
                        editor.apply();
                    }
                }
            }
        }
    }

    class buy1 extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";

        String tktid = "";
        String pagenum = "";
        String tktdate = "";
        String txid = "";
        String checksum = "";
        String tkttext = "";
        String tktamt = "";
        StringBuilder other = new StringBuilder();

        /**
         * Snapshot taken at construction, as in buy0.
         */
        String syntax = sp.getString("syntax","");
        String remark = tie_remark.getText().toString();
        String bet = tie_bet.getText().toString();

        String npaq = "@ver=3\n" +
                "@alpha=1\n" +
                "@check=0\n" +
                "@summerr=1\n" +
                "@custname=" + remark + "\n" +
                "@raw=0\n" +
                "@partial=1\n" +
                "@betmode=0\n" +
                "@insrc=A\n" +
                "@syntax="+ syntax + "\n" +
                "@txid=" + seq + "\n" +
                bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // progressdialog
            pd_loading = new ProgressDialog(Bet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");

            String response;

            // Same gate as buy0: the tolerated codes still have to pass line_check.
            if(Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D") || Error.equals("CO") ){
                String readerror = line_check();
                if(!readerror.equals("")){
                    response = "FERROR " + Error;
                }else{
                    response = http.checkHTTPServer(Bet4DActivity.this, "POST", builder);
                }
            }else{
                response = "FERROR " + Error;
            }

            Log.d("response:",response);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();

            String msg = "";

            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR") || result.startsWith("FERROR")) {
                String toast_msg = "";
                if (result.equals("NO-CONNECTION")) {
                    toast_msg = getString(R.string.msg_no_connection);
                }
                if (result.equals("URL-INVALID")) {
                    toast_msg = getString(R.string.msg_url_invalid);
                }
                if (result.equals("TIMEOUT")) {
                    toast_msg = getString(R.string.msg_timeout);
                }
                if (result.equals("ERROR")) {
                    toast_msg = getString(R.string.msg_error);
                }
                if (result.startsWith("FERROR")) {
                    toast_msg = result.substring(6);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bet4DActivity.this);

                alertDialog.setTitle(getString(R.string.dt_error));

                alertDialog.setMessage(toast_msg);

                alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();

                // Stores the message from the local check for the last_buy_error menu item.
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {

                // Parsed the same way as in buy0; lines without "=" make the tktd[1] read throw.
                String str[] = result.split("\n");
                List<String> tlist = new ArrayList<String> ();

                if (str.length > 0) {
                    for (int i = 0; i < str.length;i++){
                        String tktd[] = str[i].split("=", 2);

                        if(tktd[0].equals("rid")){
                            rid = tktd[1];
                        } else if (tktd[0].equals("rexp")) {
                            rexp = tktd[1];
                        } else if (tktd[0].equals("tktid")) {
                            tktid = tktd[1];
                        } else if (tktd[0].equals("pagenum")) {
                            pagenum = tktd[1];
                        } else if (tktd[0].equals("tktdate")) {
                            tktdate = tktd[1];
                        } else if (tktd[0].equals("txid")) {
                            txid = tktd[1];
                        } else if (tktd[0].equals("checksum")) {
                            checksum = tktd[1];
                        } else if (tktd[0].equals("tkttext")) {
                            tkttext = tktd[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (tktd[0].equals("tktamt")) {
                            tktamt = tktd[1];
                        }else {
                            if(rid.equals("23")) {
                                String infostr[]  = tktd[1].split("\\t", 2);
                                tlist.add(infostr[0] + " " + infostr[1].replace("B","4B").replace("S","4S").replace("A","4A").replace("D","3ABC").replace("E","3A").replace("J","SB").replace("K","SC").replace("L","SD").replace("M","SE").replace("F","2ABC").replace("N","SF").replace("I","2A").replace("G","5D").replace("H","6D") + "\n");
                                Set<String> t = new HashSet<String>(tlist);
                                tlist.clear();
                                tlist.addAll(t);

                                if(i == str.length - 1) {
                                    Collections.sort(tlist);
                                    for (String string : tlist) {
                                        other.append(string);
                                    }
                                }
                            }else{
                                other.append(tktd[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                            }
                        }
                    }
                }

                // Accepted ticket: stores it and opens TicketActivity with request code 0.
                if(rid.equals("0")){//ticket
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent,0);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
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

                    TicketActivity.tktid = prefs.getString("last_ticket_id", "");
                    TicketActivity.pagenum = prefs.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = prefs.getString("last_ticket", "");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = prefs.getBoolean("auto_print", false);
                }else{
                    if (rid.equals("1")) {
                        msg = getString(R.string.npaq1) + "\n";
                    } else if (rid.equals("2")) {
                        msg = getString(R.string.npaq2) + "\n";
                    } else if (rid.equals("3")) {
                        msg = getString(R.string.npaq3) + "\n";
                    } else if (rid.equals("4")) {
                        msg = getString(R.string.npaq4) + "\n";
                    } else if (rid.equals("5")) {
                        msg = getString(R.string.npaq5) + "\n";
                    } else if (rid.equals("6")) {
                        msg = getString(R.string.npaq6) + "\n";
                    } else if (rid.equals("10")) {
                        msg = getString(R.string.npaq10) + "\n";
                    } else if (rid.equals("11")) {
                        msg = getString(R.string.npaq11) + "\n";
                    } else if (rid.equals("12")) {
                        msg = getString(R.string.npaq12) + "\n";
                    } else if (rid.equals("13")) {
                        msg = getString(R.string.npaq13) + "\n";
                    } else if (rid.equals("14")) {
                        msg = getString(R.string.npaq14) + "\n";
                    } else if (rid.equals("20")) {
                        // rid "20" without a ticket id shows npaq20; with one it opens the ticket
                        // and shows no dialog.
                        if(tktid.equals("")){
                            msg = getString(R.string.npaq20) + "\n";
                        }else{
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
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

                            TicketActivity.tktid = prefs.getString("last_ticket_id", "");
                            TicketActivity.pagenum = prefs.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = prefs.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = prefs.getBoolean("auto_print", false);
                        }

                    } else if (rid.equals("21")) {
                        msg = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        msg = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        msg = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        msg = getString(R.string.npaq24) + "\n";
                    }else {
                        msg = rexp + "\n";
                    }

                    if(!msg.equals("")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Bet4DActivity.this);

                        alertDialog.setTitle(getString(R.string.dt_error));

                        alertDialog.setMessage(msg + "\n" + other);

                        alertDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (rid.equals("4")) {
                                    onBackPressed();
                                }else if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // Writes through the activity's sp, where buy0 fetches the default
                        // preferences again; both give the same stored value.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", msg + "\n" + other);
                        editor.apply();
                    }
                }
            }
        }
    }
}
