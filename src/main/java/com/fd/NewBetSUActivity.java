/*
 * Runs a bet-entry screen of ten rows, each with a number, amount columns a to f and a mode
 * spinner, and posts the bets to a server. onCreate applies the saved theme, builds the draw-date
 * picker from preferences or through loaddrawdays, and starts loadcodemap, which fills the company
 * list kept in et_companies. A buy menu item checks the numbers, runs convert_date,
 * convert_companies and convert_bet, then constructs buy0 or buy1, whose field initializers read
 * the converted fields. Replies are newline-separated key=value lines whose rid picks the outcome.
 * Static uid and pwd are copied into each screen opened.
 */
package com.fd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Every widget of the grid is its own field, so each of the ten rows is handled by copied code
 * instead of a loop; a change to one row's rules has to be made in every copy in convert_bet,
 * onCheckboxClicked and clear_screen.
 */
public class NewBetSUActivity extends AppCompatActivity {

    /**
     * Scratch builder reused for each saved draw date in onCreate; it is replaced on every loop
     * pass and carries nothing between calls.
     */
    private StringBuilder sort_date;
    /**
     * Scratch builder reused for each company entry in convert_companies; it is overwritten on
     * every pass.
     */
    private StringBuilder sort_company;
    /**
     * Request code matched in onActivityResult for a contact pick; it has to differ from request
     * code 0, which is used when opening TicketActivity and leads to refresh instead.
     */
    static final int PICK_CONTACT = 1;
    /**
     * Default shared preferences, read for theme, text size, language, the saved draw data and
     * syntax, and written with the last ticket and the last buy error.
     */
    SharedPreferences sp;
    private TextInputLayout l_companies;
    private TextInputEditText et_companies;
    private LinearLayout ll_keyboard;
    private Button but_4d, but_5d, but_6d;
    private TextView mDisplayDate;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    /**
     * Progress dialog field shared by loadaccbalance, loaddrawdays, buy0 and buy1: each of them
     * assigns a new dialog here in onPreExecute and dismisses the one this field holds in
     * onPostExecute.
     */
    private ProgressDialog pd_loading;
    /**
     * Network helper; every task compares the string it returns against NO-CONNECTION,
     * URL-INVALID, TIMEOUT and ERROR before treating it as a reply body.
     */
    HTTP http = new HTTP();
    private LinearLayout ll_main;
    private TextInputLayout til_remark, til_pnum;
    private TextInputEditText tie_remark, tie_pnum;
    /**
     * Static credentials sent as the uid and pwd query parameters by every task and copied into
     * the static fields of each screen this one opens; only pwd has an initializer, so uid stays
     * null until some code assigns it.
     */
    static String uid, pwd = "";
    /**
     * Company entries shown in the multi-choice dialog; loadcodemap builds each one from a
     * draw_code item, an equals sign and the draw_code1 item with the same index.
     */
    String[] companies;
    private StringBuilder sb_companies;
    /**
     * Fixed-size list over the companies array, set by loadcodemap only when rid is 0;
     * set_companies reads it by the same index it uses for selected_companies.
     */
    List<String> ItemsIntoList;
    /**
     * Tick state kept parallel to companies: loadcodemap sets every entry true, the dialog
     * listener flips single entries, and set_companies turns the ticked ones into the field text.
     */
    boolean[] selected_companies;
    /**
     * Static tab-separated draw dates read from preferences in onCreate; loaddrawdays declares its
     * own field with this name, so its parsing never changes this one.
     */
    static String draw_date1;
    static String draw_code = "";
    /**
     * Checked by buy0 and buy1 before sending: any value other than an empty string, NBA, IF, D or
     * CO makes them skip the request and report a FERROR reply instead.
     */
    String Error = "";
    List<String> ldrawdate = new ArrayList<>();
    List<String> lcompanies = new ArrayList<>();
    /**
     * Bet number of row 1; betnumber2 to betnumber10 are rows 2 to 10, and convert_bet puts each
     * row's number ahead of that row's amounts.
     */
    private EditText betnumber1;
    private EditText betnumber2;
    private EditText betnumber3;
    private EditText betnumber4;
    private EditText betnumber5;
    private EditText betnumber6;
    private EditText betnumber7;
    private EditText betnumber8;
    private EditText betnumber9;
    private EditText betnumber10;

    /**
     * Column a amounts for rows 1 to 10; columns b to f below follow the same layout, so bet_c4 is
     * column c of row 4.
     */
    private EditText bet_a1;
    private EditText bet_a2;
    private EditText bet_a3;
    private EditText bet_a4;
    private EditText bet_a5;
    private EditText bet_a6;
    private EditText bet_a7;
    private EditText bet_a8;
    private EditText bet_a9;
    private EditText bet_a10;

    /**
     * Column b amounts, one per row; convert_bet sends a row's columns from a up to its rightmost
     * non-empty column, so an empty b still appears as an empty field when c or a later column is
     * filled.
     */
    private EditText bet_b1;
    private EditText bet_b2;
    private EditText bet_b3;
    private EditText bet_b4;
    private EditText bet_b5;
    private EditText bet_b6;
    private EditText bet_b7;
    private EditText bet_b8;
    private EditText bet_b9;
    private EditText bet_b10;

    private EditText bet_c1;
    private EditText bet_c2;
    private EditText bet_c3;
    private EditText bet_c4;
    private EditText bet_c5;
    private EditText bet_c6;
    private EditText bet_c7;
    private EditText bet_c8;
    private EditText bet_c9;
    private EditText bet_c10;

    private EditText bet_d1;
    private EditText bet_d2;
    private EditText bet_d3;
    private EditText bet_d4;
    private EditText bet_d5;
    private EditText bet_d6;
    private EditText bet_d7;
    private EditText bet_d8;
    private EditText bet_d9;
    private EditText bet_d10;

    private EditText bet_e1;
    private EditText bet_e2;
    private EditText bet_e3;
    private EditText bet_e4;
    private EditText bet_e5;
    private EditText bet_e6;
    private EditText bet_e7;
    private EditText bet_e8;
    private EditText bet_e9;
    private EditText bet_e10;

    /**
     * Column f amounts; a filled f makes convert_bet send all six amounts of the row, with empty
     * ones as nothing between two # signs.
     */
    private EditText bet_f1;
    private EditText bet_f2;
    private EditText bet_f3;
    private EditText bet_f4;
    private EditText bet_f5;
    private EditText bet_f6;
    private EditText bet_f7;
    private EditText bet_f8;
    private EditText bet_f9;
    private EditText bet_f10;

    /**
     * Mode spinner per row; convert_bet only checks whether the selected item's text contains
     * Pusing, IBox, Tail3, Head3 or Reverse, so the labels must keep those substrings for the
     * markers to be added.
     */
    private Spinner spinner1,spinner2,spinner3,spinner4,spinner5;
    private Spinner spinner6,spinner7,spinner8,spinner9,spinner10;

    /**
     * Company part of the request, written by convert_companies as # followed by the shortened
     * entries and then *1.
     */
    private String arr_company;
    /**
     * Ten bet lines built by convert_bet, each ended by a newline; rows that produce nothing stay
     * as empty lines so the count never changes.
     */
    private String arr_bet;
    /**
     * Date part of the request: the displayed draw date with its first eight characters removed,
     * set by convert_date.
     */
    private String arr_date;
    private ImageView left_date,right_date;
    /**
     * Progress dialog used only by loadcodemap, kept apart from pd_loading because onCreate can
     * start loadcodemap and loaddrawdays together and both show a dialog.
     */
    private ProgressDialog LDialog;
    /**
     * Static string that this class only ever clears, on back, up, back_to_menu and refresh.
     */
    static String copy = "";
    static String sp_lang = "";
    int seq = (int) Math.round(Math.random() * 1000000);
    static String sp_theme;
    /**
     * Colour strings set in onCreate from the theme; they are static, so they hold whatever the
     * most recently created instance chose.
     */
    static String dcolor;
    static String ccolor;
    static String acolor = "";
    static String sp_textsize;
    /**
     * Text size from Utility.TextSize applied to the sp_textsize preference; it stays 0 until
     * onCreate sets it.
     */
    int textsize = 0;

    /**
     * Order inside onCreate: preferences and theme first, then the layout and the draw-date
     * picker, then the widget lookups, then the company task and the button listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before setTheme and setContentView because the theme value decides
        // the colours set below and has to be applied before the layout is inflated.
        sp = PreferenceManager.getDefaultSharedPreferences(NewBetSUActivity.this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme)); // theme
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize)); // text size
        sp_lang = sp.getString("lang",getString(R.string.default_lang)); // language
        textsize = Utility.TextSize(sp_textsize); // text size

        // Theme L gets a black and green pair of hex colour codes; every other theme value gets
        // green and yellow ones.
        if (sp_theme.equals("L")) {
            dcolor = "#000000";
            ccolor = "#4CC417";
            acolor = "#4CC417";
        } else {
            dcolor = "#00FF00";
            ccolor = "#FFFF00";
            acolor = "#00FF00";
        }

        // setTheme has to come before setContentView; a theme set after inflation does not restyle
        // views that already exist.
        setTheme(Utility.Theme(sp_theme));
        setTitle(R.string.bet_su);
        setContentView(R.layout.new_bet_super);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; pressing it runs onSupportNavigateUp, which clears copy and finishes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // Draw dates are fetched only when either saved preference is empty. The date picker below
        // is built only from saved values; on a first run loaddrawdays saves them and builds it.
        if (sp.getString("draw_date1","").equals("") || sp.getString("draw_code","").equals("")) {
            new loaddrawdays().execute("");
        }

        // execute above returns at once and the task saves its results later on the main thread,
        // so on a first run this check, in the same call, still sees the empty values and skips
        // the block.
        if (!sp.getString("draw_date1","").equals("") && !sp.getString("draw_code","").equals("")) {

            draw_date1 = sp.getString("draw_date1","");
            // The saved value holds dates separated by tabs; each needs at least six characters,
            // because insert(7) fails once the offset exceeds the length after the first insert.
            String[] arr_draw_date = draw_date1.split("\\t");

            List<String> draw_date = new ArrayList<>();
            for (int i = 0; i < arr_draw_date.length; i++) {
                // Adds a slash after the fourth character and then after the seventh of the longer
                // string, so 12345678 becomes 1234/56/78.
                sort_date = new StringBuilder(arr_draw_date[i]);
                sort_date.insert(4, "/");
                sort_date.insert(7, "/");
                draw_date.add(String.valueOf(sort_date));
            }

            // Turns the list into the array the dialog needs and that the listeners capture; an
            // entry containing a comma would become two items here.
            final String[] arr_draw_date_new = TextUtils.join(",", draw_date).split(",");

            // DROP DOWN DATE

            mDisplayDate = (TextView) findViewById(R.id.draw_date);
            // The first date is the default; convert_date reads this text, so whatever is shown
            // when a buy item is chosen is the date that gets sent.
            mDisplayDate.setText(arr_draw_date_new[0]);
            // Picking a date only changes this text; nothing is sent until a buy menu item is
            // chosen.
            mDisplayDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewBetSUActivity.this);
                    builder.setTitle("Select Date");
                    builder.setItems(arr_draw_date_new, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the position in arr_draw_date_new, since the dialog lists
                            // that same array in order.
                            mDisplayDate.setText(arr_draw_date_new[which]);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }

        l_companies = (TextInputLayout) findViewById(R.id.l_companies);
        et_companies = (TextInputEditText) findViewById(R.id.et_companies);
        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        but_5d = (Button) findViewById(R.id.but_5d);
        but_6d = (Button) findViewById(R.id.but_6d);
        but_4d = (Button) findViewById(R.id.but_4d);
        l_companies.setHint("Companies");

        // TYPE_NULL keeps the soft keyboard from opening, so the companies text only changes
        // through the dialog opened by the click listener below.
        et_companies.setInputType(InputType.TYPE_NULL);
        til_remark = (TextInputLayout) findViewById(R.id.til_remark);
        til_pnum = (TextInputLayout) findViewById(R.id.til_pnum);
        tie_remark = (TextInputEditText) findViewById(R.id.tie_remark);
        tie_pnum = (TextInputEditText) findViewById(R.id.tie_pnum);

        // Looks up the ten number fields, sixty amount fields and ten spinners; findViewById
        // returns null for an id missing from the layout, and the first use of such a field would
        // throw.
        betnumber1 = (EditText) findViewById(R.id.betnumber1);
        betnumber2 = (EditText) findViewById(R.id.betnumber2);
        betnumber3 = (EditText) findViewById(R.id.betnumber3);
        betnumber4 = (EditText) findViewById(R.id.betnumber4);
        betnumber5 = (EditText) findViewById(R.id.betnumber5);
        betnumber6 = (EditText) findViewById(R.id.betnumber6);
        betnumber7 = (EditText) findViewById(R.id.betnumber7);
        betnumber8 = (EditText) findViewById(R.id.betnumber8);
        betnumber9 = (EditText) findViewById(R.id.betnumber9);
        betnumber10 = (EditText) findViewById(R.id.betnumber10);

        bet_a1 = (EditText) findViewById(R.id.bet_a1);
        bet_a2 = (EditText) findViewById(R.id.bet_a2);
        bet_a3 = (EditText) findViewById(R.id.bet_a3);
        bet_a4 = (EditText) findViewById(R.id.bet_a4);
        bet_a5 = (EditText) findViewById(R.id.bet_a5);
        bet_a6 = (EditText) findViewById(R.id.bet_a6);
        bet_a7 = (EditText) findViewById(R.id.bet_a7);
        bet_a8 = (EditText) findViewById(R.id.bet_a8);
        bet_a9 = (EditText) findViewById(R.id.bet_a9);
        bet_a10 = (EditText) findViewById(R.id.bet_a10);

        bet_b1 = (EditText) findViewById(R.id.bet_b1);
        bet_b2 = (EditText) findViewById(R.id.bet_b2);
        bet_b3 = (EditText) findViewById(R.id.bet_b3);
        bet_b4 = (EditText) findViewById(R.id.bet_b4);
        bet_b5 = (EditText) findViewById(R.id.bet_b5);
        bet_b6 = (EditText) findViewById(R.id.bet_b6);
        bet_b7 = (EditText) findViewById(R.id.bet_b7);
        bet_b8 = (EditText) findViewById(R.id.bet_b8);
        bet_b9 = (EditText) findViewById(R.id.bet_b9);
        bet_b10 = (EditText) findViewById(R.id.bet_b10);

        bet_c1 = (EditText) findViewById(R.id.bet_c1);
        bet_c2 = (EditText) findViewById(R.id.bet_c2);
        bet_c3 = (EditText) findViewById(R.id.bet_c3);
        bet_c4 = (EditText) findViewById(R.id.bet_c4);
        bet_c5 = (EditText) findViewById(R.id.bet_c5);
        bet_c6 = (EditText) findViewById(R.id.bet_c6);
        bet_c7 = (EditText) findViewById(R.id.bet_c7);
        bet_c8 = (EditText) findViewById(R.id.bet_c8);
        bet_c9 = (EditText) findViewById(R.id.bet_c9);
        bet_c10 = (EditText) findViewById(R.id.bet_c10);

        bet_d1 = (EditText) findViewById(R.id.bet_d1);
        bet_d2 = (EditText) findViewById(R.id.bet_d2);
        bet_d3 = (EditText) findViewById(R.id.bet_d3);
        bet_d4 = (EditText) findViewById(R.id.bet_d4);
        bet_d5 = (EditText) findViewById(R.id.bet_d5);
        bet_d6 = (EditText) findViewById(R.id.bet_d6);
        bet_d7 = (EditText) findViewById(R.id.bet_d7);
        bet_d8 = (EditText) findViewById(R.id.bet_d8);
        bet_d9 = (EditText) findViewById(R.id.bet_d9);
        bet_d10 = (EditText) findViewById(R.id.bet_d10);

        bet_e1 = (EditText) findViewById(R.id.bet_e1);
        bet_e2 = (EditText) findViewById(R.id.bet_e2);
        bet_e3 = (EditText) findViewById(R.id.bet_e3);
        bet_e4 = (EditText) findViewById(R.id.bet_e4);
        bet_e5 = (EditText) findViewById(R.id.bet_e5);
        bet_e6 = (EditText) findViewById(R.id.bet_e6);
        bet_e7 = (EditText) findViewById(R.id.bet_e7);
        bet_e8 = (EditText) findViewById(R.id.bet_e8);
        bet_e9 = (EditText) findViewById(R.id.bet_e9);
        bet_e10 = (EditText) findViewById(R.id.bet_e10);

        bet_f1 = (EditText) findViewById(R.id.bet_f1);
        bet_f2 = (EditText) findViewById(R.id.bet_f2);
        bet_f3 = (EditText) findViewById(R.id.bet_f3);
        bet_f4 = (EditText) findViewById(R.id.bet_f4);
        bet_f5 = (EditText) findViewById(R.id.bet_f5);
        bet_f6 = (EditText) findViewById(R.id.bet_f6);
        bet_f7 = (EditText) findViewById(R.id.bet_f7);
        bet_f8 = (EditText) findViewById(R.id.bet_f8);
        bet_f9 = (EditText) findViewById(R.id.bet_f9);
        bet_f10 = (EditText) findViewById(R.id.bet_f10);

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        spinner4 = (Spinner) findViewById(R.id.spinner4);
        spinner5 = (Spinner) findViewById(R.id.spinner5);
        spinner6 = (Spinner) findViewById(R.id.spinner6);
        spinner7 = (Spinner) findViewById(R.id.spinner7);
        spinner8 = (Spinner) findViewById(R.id.spinner8);
        spinner9 = (Spinner) findViewById(R.id.spinner9);
        spinner10 = (Spinner) findViewById(R.id.spinner10);

        // Runs on every creation, unlike loaddrawdays, so the company list is fetched again each
        // time the screen opens, including after refresh.
        new NewBetSUActivity.loadcodemap().execute("");

        et_companies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the multi-choice dialog; its listeners call set_companies, which rewrites
                // this field.
                dialog_companies();
            }
        });

        // 4D BET BUTTON
        but_4d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity only queues the launch, so the static uid and pwd set just after
                // it are in place before the new screen's onCreate runs.
                Intent intent = new Intent(getApplicationContext(),NewBet4DActivity.class);
                startActivity(intent);
                NewBet4DActivity.uid=uid;
                NewBet4DActivity.pwd=pwd;
                // finish removes this screen, so pressing back on the 4D screen does not return
                // here.
                finish();
            }
        });

        // 5D BET BUTTON
        but_5d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the 4D button: start the 5D screen, hand over the credentials,
                // then finish this one.
                Intent intent = new Intent(getApplicationContext(),NewBet5DActivity.class);
                startActivity(intent);
                NewBet5DActivity.uid=uid;
                NewBet5DActivity.pwd=pwd;
                finish();
            }
        });

        // 6D BET BUTTON
        but_6d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hand-over as the other buttons, here to the 6D screen.
                Intent intent = new Intent(getApplicationContext(),NewBet6DActivity.class);
                startActivity(intent);
                NewBet6DActivity.uid=uid;
                NewBet6DActivity.pwd=pwd;
                finish();
            }
        });
    }

    /**
     * Handles the column checkboxes a to f: ticking one copies row 1's amount in that column into
     * rows 2 to 10, unticking clears rows 2 to 10 of that column. The view is cast to CheckBox
     * without a check, so only checkboxes may be wired to this method.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_a:
                if (checked) {
                    // Copying needs both a row 1 number and a row 1 amount; with either empty the
                    // box is ticked but nothing is copied. Example: betnumber1 1234 and bet_a1 5
                    // put 5 into bet_a2 to bet_a10, while the numbers of rows 2 to 10 are left as
                    // they are.
                    if (!betnumber1.getText().toString().isEmpty() && !bet_a1.getText().toString().isEmpty()){
                        bet_a2.setText(bet_a1.getText());
                        bet_a3.setText(bet_a1.getText());
                        bet_a4.setText(bet_a1.getText());
                        bet_a5.setText(bet_a1.getText());
                        bet_a6.setText(bet_a1.getText());
                        bet_a7.setText(bet_a1.getText());
                        bet_a8.setText(bet_a1.getText());
                        bet_a9.setText(bet_a1.getText());
                        bet_a10.setText(bet_a1.getText());
                    }
                } else {
                    bet_a2.setText("");
                    bet_a3.setText("");
                    bet_a4.setText("");
                    bet_a5.setText("");
                    bet_a6.setText("");
                    bet_a7.setText("");
                    bet_a8.setText("");
                    bet_a9.setText("");
                    bet_a10.setText("");
                }
                break;
            // Column b follows the same rules as column a, with bet_b1 as the source and the same
            // need for a row 1 number.
            case R.id.checkbox_b:
                if (checked) {
                    if (!betnumber1.getText().toString().isEmpty() && !bet_b1.getText().toString().isEmpty()){
                        bet_b2.setText(bet_b1.getText());
                        bet_b3.setText(bet_b1.getText());
                        bet_b4.setText(bet_b1.getText());
                        bet_b5.setText(bet_b1.getText());
                        bet_b6.setText(bet_b1.getText());
                        bet_b7.setText(bet_b1.getText());
                        bet_b8.setText(bet_b1.getText());
                        bet_b9.setText(bet_b1.getText());
                        bet_b10.setText(bet_b1.getText());
                    }
                } else {
                    bet_b2.setText("");
                    bet_b3.setText("");
                    bet_b4.setText("");
                    bet_b5.setText("");
                    bet_b6.setText("");
                    bet_b7.setText("");
                    bet_b8.setText("");
                    bet_b9.setText("");
                    bet_b10.setText("");
                }
                break;
            case R.id.checkbox_c:
                if (checked) {
                    if (!betnumber1.getText().toString().isEmpty() && !bet_c1.getText().toString().isEmpty()){
                        bet_c2.setText(bet_c1.getText());
                        bet_c3.setText(bet_c1.getText());
                        bet_c4.setText(bet_c1.getText());
                        bet_c5.setText(bet_c1.getText());
                        bet_c6.setText(bet_c1.getText());
                        bet_c7.setText(bet_c1.getText());
                        bet_c8.setText(bet_c1.getText());
                        bet_c9.setText(bet_c1.getText());
                        bet_c10.setText(bet_c1.getText());
                    }
                } else {
                    bet_c2.setText("");
                    bet_c3.setText("");
                    bet_c4.setText("");
                    bet_c5.setText("");
                    bet_c6.setText("");
                    bet_c7.setText("");
                    bet_c8.setText("");
                    bet_c9.setText("");
                    bet_c10.setText("");
                }
                break;
            case R.id.checkbox_d:
                if (checked) {
                    if (!betnumber1.getText().toString().isEmpty() && !bet_d1.getText().toString().isEmpty()){
                        bet_d2.setText(bet_d1.getText());
                        bet_d3.setText(bet_d1.getText());
                        bet_d4.setText(bet_d1.getText());
                        bet_d5.setText(bet_d1.getText());
                        bet_d6.setText(bet_d1.getText());
                        bet_d7.setText(bet_d1.getText());
                        bet_d8.setText(bet_d1.getText());
                        bet_d9.setText(bet_d1.getText());
                        bet_d10.setText(bet_d1.getText());
                    }
                } else {
                    bet_d2.setText("");
                    bet_d3.setText("");
                    bet_d4.setText("");
                    bet_d5.setText("");
                    bet_d6.setText("");
                    bet_d7.setText("");
                    bet_d8.setText("");
                    bet_d9.setText("");
                    bet_d10.setText("");
                }
                break;
            case R.id.checkbox_e:
                if (checked) {
                    if (!betnumber1.getText().toString().isEmpty() && !bet_e1.getText().toString().isEmpty()){
                        bet_e2.setText(bet_e1.getText());
                        bet_e3.setText(bet_e1.getText());
                        bet_e4.setText(bet_e1.getText());
                        bet_e5.setText(bet_e1.getText());
                        bet_e6.setText(bet_e1.getText());
                        bet_e7.setText(bet_e1.getText());
                        bet_e8.setText(bet_e1.getText());
                        bet_e9.setText(bet_e1.getText());
                        bet_e10.setText(bet_e1.getText());
                    }
                } else {
                    bet_e2.setText("");
                    bet_e3.setText("");
                    bet_e4.setText("");
                    bet_e5.setText("");
                    bet_e6.setText("");
                    bet_e7.setText("");
                    bet_e8.setText("");
                    bet_e9.setText("");
                    bet_e10.setText("");
                }
                break;
            // Column f, the last one, follows the same rules with bet_f1 as the source; the bet
            // numbers are never touched by any of the six cases.
            case R.id.checkbox_f:
                if (checked) {
                    if (!betnumber1.getText().toString().isEmpty() && !bet_f1.getText().toString().isEmpty()){
                        bet_f2.setText(bet_f1.getText());
                        bet_f3.setText(bet_f1.getText());
                        bet_f4.setText(bet_f1.getText());
                        bet_f5.setText(bet_f1.getText());
                        bet_f6.setText(bet_f1.getText());
                        bet_f7.setText(bet_f1.getText());
                        bet_f8.setText(bet_f1.getText());
                        bet_f9.setText(bet_f1.getText());
                        bet_f10.setText(bet_f1.getText());
                    }
                } else {
                    bet_f2.setText("");
                    bet_f3.setText("");
                    bet_f4.setText("");
                    bet_f5.setText("");
                    bet_f6.setText("");
                    bet_f7.setText("");
                    bet_f8.setText("");
                    bet_f9.setText("");
                    bet_f10.setText("");
                }
                break;
        }
    }

    /**
     * Drops the first eight characters of the displayed draw date, so 1234/56/78 gives 78.
     * StringBuilder.delete clamps the end to the length, so a text of eight characters or fewer
     * gives an empty string instead of throwing. mDisplayDate is assigned only after a date list
     * has been built, in onCreate or in loaddrawdays.
     */
    public void convert_date() {
        StringBuilder sb_date = new StringBuilder(mDisplayDate.getText().toString());
        sb_date.delete(0, 8);
        arr_date = sb_date.toString();
    }

    /**
     * Builds arr_company from the comma list in et_companies. Each entry keeps its first character
     * and loses the characters at index 1 and 2, so "abcde" becomes "ade". The result is wrapped
     * as "#" + joined entries + "*1". The empty entry left when no company is ticked is skipped,
     * because delete(1, 3) throws when the start is past the end.
     */
    public void convert_companies() {
        // The text is what set_companies wrote, the ticked entries joined by commas, so an entry
        // that itself contained a comma would be split in two here.
        String[] arr_companies = et_companies.getText().toString().split(",");
        List<String> companies = new ArrayList<>();
        for (int i = 0; i < arr_companies.length; i++) {
            if (arr_companies[i].isEmpty())
                continue;
            sort_company = new StringBuilder(arr_companies[i]);
            sort_company.delete(1, 3);
            companies.add(String.valueOf(sort_company));
        }

        // Example: entries abcde and xyz become ade and x, so arr_company is #adex*1; with nothing
        // ticked it is #*1.
        arr_company = "#" + TextUtils.join("", companies) + "*1";
    }

    /**
     * Builds one request line per row and joins the ten lines into arr_bet. For each row the
     * number and its amounts are joined with #, ending at the rightmost filled amount column, and
     * then the row's spinner may add * markers at fixed offsets.
     */
    public void convert_bet() {
        // Each row starts empty and keeps that value when it lacks a number or has no amount at
        // all, so it still takes its place as an empty line.
        String bet1 = "";
        String bet2 = "";
        String bet3 = "";
        String bet4 = "";
        String bet5 = "";
        String bet6 = "";
        String bet7 = "";
        String bet8 = "";
        String bet9 = "";
        String bet10 = "";

        // The outer test passes when column a is filled together with the number, or when any of b
        // to f is filled even without a number; every inner branch also needs the number, so a row
        // with amounts but no number stays empty.
        if ((!betnumber1.getText().toString().isEmpty() && !bet_a1.getText().toString().isEmpty()) || (!bet_b1.getText().toString().isEmpty()) || (!bet_c1.getText().toString().isEmpty()) || (!bet_d1.getText().toString().isEmpty()) || (!bet_e1.getText().toString().isEmpty())|| (!bet_f1.getText().toString().isEmpty())) {
            // Branches go from column f down to a, so the rightmost filled column decides how many
            // amounts are sent, and empty columns to its left stay as empty fields. Example:
            // number 1234, a 1, b empty, c 2 gives 1234#1##2.
            if (!betnumber1.getText().toString().isEmpty() && !bet_f1.getText().toString().isEmpty()) {
                String arr[] = {betnumber1.getText().toString(), bet_a1.getText().toString(), bet_b1.getText().toString(), bet_c1.getText().toString(), bet_d1.getText().toString(), bet_e1.getText().toString(), bet_f1.getText().toString()};
                bet1 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber1.getText().toString().isEmpty() && !bet_e1.getText().toString().isEmpty()) {
                String arr[] = {betnumber1.getText().toString(), bet_a1.getText().toString(), bet_b1.getText().toString(), bet_c1.getText().toString(), bet_d1.getText().toString(), bet_e1.getText().toString()};
                bet1 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber1.getText().toString().isEmpty() && !bet_d1.getText().toString().isEmpty()) {
                String arr[] = {betnumber1.getText().toString(), bet_a1.getText().toString(), bet_b1.getText().toString(), bet_c1.getText().toString(), bet_d1.getText().toString()};
                bet1 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber1.getText().toString().isEmpty() && !bet_c1.getText().toString().isEmpty()) {
                String arr[] = {betnumber1.getText().toString(), bet_a1.getText().toString(), bet_b1.getText().toString(), bet_c1.getText().toString()};
                bet1 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber1.getText().toString().isEmpty() && !bet_b1.getText().toString().isEmpty()) {
                String arr[] = {betnumber1.getText().toString(), bet_a1.getText().toString(), bet_b1.getText().toString()};
                bet1 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber1.getText().toString().isEmpty() && !bet_a1.getText().toString().isEmpty()) {
                String arr[] = {betnumber1.getText().toString(), bet_a1.getText().toString()};
                bet1 = arr[0] + "#" + arr[1];
            }
        }

        // Markers are added only to lines of at least five characters, which skips empty rows and
        // short ones such as 1#1. Pusing puts one * in front, so 1234#1 becomes *1234#1.
        if (bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet1 = new StringBuilder(bet1);
            sb_bet1.insert(0,"*");
            bet1 = sb_bet1.toString();
        }

        // IBox puts ** in front, so 1234#1 becomes **1234#1. The five tests are separate ifs, so a
        // label containing two of the substrings gets both markers, in the order written, each on
        // the string as changed before.
        if (bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet1 = new StringBuilder(bet1);
            sb_bet1.insert(0,"**");
            bet1 = sb_bet1.toString();
        }

        // Tail3 inserts * after the first character, so 1234#1 becomes 1*234#1; the offset is
        // fixed and does not follow the length of the number.
        if (bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet1 = new StringBuilder(bet1);
            sb_bet1.insert(1,"*");
            bet1 = sb_bet1.toString();
        }

        // Head3 inserts * at offset 3, so 1234#1 becomes 123*4#1, while a three-digit number as in
        // 123#4 gives 123*#4.
        if (bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet1 = new StringBuilder(bet1);
            sb_bet1.insert(3,"*");
            bet1 = sb_bet1.toString();
        }

        // Reverse puts * in front and then a second * at offset 5 of the longer string: 1234#1
        // becomes *1234#1 and then *1234*#1.
        if (bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet1 = new StringBuilder(bet1);
            sb_bet1.insert(0,"*");
            sb_bet1.insert(5,"*");
            bet1 = sb_bet1.toString();
        }

        // Row 2 uses the same rules. Example: number 5678, a empty, b 3 passes the outer test
        // through b and takes the b branch, giving 5678##3.
        if ((!betnumber2.getText().toString().isEmpty() && !bet_a2.getText().toString().isEmpty()) || (!bet_b2.getText().toString().isEmpty()) || (!bet_c2.getText().toString().isEmpty()) || (!bet_d2.getText().toString().isEmpty()) || (!bet_e2.getText().toString().isEmpty())|| (!bet_f2.getText().toString().isEmpty())) {
            if (!betnumber2.getText().toString().isEmpty() && !bet_f2.getText().toString().isEmpty()) {
                String arr[] = {betnumber2.getText().toString(), bet_a2.getText().toString(), bet_b2.getText().toString(), bet_c2.getText().toString(), bet_d2.getText().toString(), bet_e2.getText().toString(), bet_f2.getText().toString()};
                bet2 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber2.getText().toString().isEmpty() && !bet_e2.getText().toString().isEmpty()) {
                String arr[] = {betnumber2.getText().toString(), bet_a2.getText().toString(), bet_b2.getText().toString(), bet_c2.getText().toString(), bet_d2.getText().toString(), bet_e2.getText().toString()};
                bet2 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber2.getText().toString().isEmpty() && !bet_d2.getText().toString().isEmpty()) {
                String arr[] = {betnumber2.getText().toString(), bet_a2.getText().toString(), bet_b2.getText().toString(), bet_c2.getText().toString(), bet_d2.getText().toString()};
                bet2 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber2.getText().toString().isEmpty() && !bet_c2.getText().toString().isEmpty()) {
                String arr[] = {betnumber2.getText().toString(), bet_a2.getText().toString(), bet_b2.getText().toString(), bet_c2.getText().toString()};
                bet2 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber2.getText().toString().isEmpty() && !bet_b2.getText().toString().isEmpty()) {
                String arr[] = {betnumber2.getText().toString(), bet_a2.getText().toString(), bet_b2.getText().toString()};
                bet2 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber2.getText().toString().isEmpty() && !bet_a2.getText().toString().isEmpty()) {
                String arr[] = {betnumber2.getText().toString(), bet_a2.getText().toString()};
                bet2 = arr[0] + "#" + arr[1];
            }
        }

        // Row 2 markers use the same offsets as row 1; each later test sees the string as already
        // changed by the earlier ones.
        if (bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet2 = new StringBuilder(bet2);
            sb_bet2.insert(0,"*");
            bet2 = sb_bet2.toString();
        }

        if (bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet2 = new StringBuilder(bet2);
            sb_bet2.insert(0,"**");
            bet2 = sb_bet2.toString();
        }

        if (bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet2 = new StringBuilder(bet2);
            sb_bet2.insert(1,"*");
            bet2 = sb_bet2.toString();
        }

        if (bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet2 = new StringBuilder(bet2);
            sb_bet2.insert(3,"*");
            bet2 = sb_bet2.toString();
        }

        if (bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet2 = new StringBuilder(bet2);
            sb_bet2.insert(0,"*");
            sb_bet2.insert(5,"*");
            bet2 = sb_bet2.toString();
        }

        // Row 3 with all six columns filled, say 1 to 6 after number 1111, takes the f branch and
        // gives 1111#1#2#3#4#5#6.
        if ((!betnumber3.getText().toString().isEmpty() && !bet_a3.getText().toString().isEmpty()) || (!bet_b3.getText().toString().isEmpty()) || (!bet_c3.getText().toString().isEmpty()) || (!bet_d3.getText().toString().isEmpty()) || (!bet_e3.getText().toString().isEmpty())|| (!bet_f3.getText().toString().isEmpty())) {
            if (!betnumber3.getText().toString().isEmpty() && !bet_f3.getText().toString().isEmpty()) {
                String arr[] = {betnumber3.getText().toString(), bet_a3.getText().toString(), bet_b3.getText().toString(), bet_c3.getText().toString(), bet_d3.getText().toString(), bet_e3.getText().toString(), bet_f3.getText().toString()};
                bet3 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber3.getText().toString().isEmpty() && !bet_e3.getText().toString().isEmpty()) {
                String arr[] = {betnumber3.getText().toString(), bet_a3.getText().toString(), bet_b3.getText().toString(), bet_c3.getText().toString(), bet_d3.getText().toString(), bet_e3.getText().toString()};
                bet3 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber3.getText().toString().isEmpty() && !bet_d3.getText().toString().isEmpty()) {
                String arr[] = {betnumber3.getText().toString(), bet_a3.getText().toString(), bet_b3.getText().toString(), bet_c3.getText().toString(), bet_d3.getText().toString()};
                bet3 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber3.getText().toString().isEmpty() && !bet_c3.getText().toString().isEmpty()) {
                String arr[] = {betnumber3.getText().toString(), bet_a3.getText().toString(), bet_b3.getText().toString(), bet_c3.getText().toString()};
                bet3 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber3.getText().toString().isEmpty() && !bet_b3.getText().toString().isEmpty()) {
                String arr[] = {betnumber3.getText().toString(), bet_a3.getText().toString(), bet_b3.getText().toString()};
                bet3 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber3.getText().toString().isEmpty() && !bet_a3.getText().toString().isEmpty()) {
                String arr[] = {betnumber3.getText().toString(), bet_a3.getText().toString()};
                bet3 = arr[0] + "#" + arr[1];
            }
        }

        // Row 3 markers; a line such as 123#4 is exactly five characters and so still gets its
        // marker.
        if (bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet3 = new StringBuilder(bet3);
            sb_bet3.insert(0,"*");
            bet3 = sb_bet3.toString();
        }

        if (bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet3 = new StringBuilder(bet3);
            sb_bet3.insert(0,"**");
            bet3 = sb_bet3.toString();
        }

        if (bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet3 = new StringBuilder(bet3);
            sb_bet3.insert(1,"*");
            bet3 = sb_bet3.toString();
        }

        if (bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet3 = new StringBuilder(bet3);
            sb_bet3.insert(3,"*");
            bet3 = sb_bet3.toString();
        }

        if (bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet3 = new StringBuilder(bet3);
            sb_bet3.insert(0,"*");
            sb_bet3.insert(5,"*");
            bet3 = sb_bet3.toString();
        }

        // Row 4: amounts without a number, for instance an empty number with a 9 in column b, pass
        // the outer test but match no inner branch, so bet4 stays empty and its line in arr_bet is
        // blank.
        if ((!betnumber4.getText().toString().isEmpty() && !bet_a4.getText().toString().isEmpty()) || (!bet_b4.getText().toString().isEmpty()) || (!bet_c4.getText().toString().isEmpty()) || (!bet_d4.getText().toString().isEmpty()) || (!bet_e4.getText().toString().isEmpty())|| (!bet_f4.getText().toString().isEmpty())) {
            if (!betnumber4.getText().toString().isEmpty() && !bet_f4.getText().toString().isEmpty()) {
                String arr[] = {betnumber4.getText().toString(), bet_a4.getText().toString(), bet_b4.getText().toString(), bet_c4.getText().toString(), bet_d4.getText().toString(), bet_e4.getText().toString(), bet_f4.getText().toString()};
                bet4 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber4.getText().toString().isEmpty() && !bet_e4.getText().toString().isEmpty()) {
                String arr[] = {betnumber4.getText().toString(), bet_a4.getText().toString(), bet_b4.getText().toString(), bet_c4.getText().toString(), bet_d4.getText().toString(), bet_e4.getText().toString()};
                bet4 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber4.getText().toString().isEmpty() && !bet_d4.getText().toString().isEmpty()) {
                String arr[] = {betnumber4.getText().toString(), bet_a4.getText().toString(), bet_b4.getText().toString(), bet_c4.getText().toString(), bet_d4.getText().toString()};
                bet4 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber4.getText().toString().isEmpty() && !bet_c4.getText().toString().isEmpty()) {
                String arr[] = {betnumber4.getText().toString(), bet_a4.getText().toString(), bet_b4.getText().toString(), bet_c4.getText().toString()};
                bet4 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber4.getText().toString().isEmpty() && !bet_b4.getText().toString().isEmpty()) {
                String arr[] = {betnumber4.getText().toString(), bet_a4.getText().toString(), bet_b4.getText().toString()};
                bet4 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber4.getText().toString().isEmpty() && !bet_a4.getText().toString().isEmpty()) {
                String arr[] = {betnumber4.getText().toString(), bet_a4.getText().toString()};
                bet4 = arr[0] + "#" + arr[1];
            }
        }

        // Row 4 markers; a blank row is shorter than five characters, so its spinner choice has no
        // effect.
        if (bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet4 = new StringBuilder(bet4);
            sb_bet4.insert(0,"*");
            bet4 = sb_bet4.toString();
        }

        if (bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet4 = new StringBuilder(bet4);
            sb_bet4.insert(0,"**");
            bet4 = sb_bet4.toString();
        }

        if (bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet4 = new StringBuilder(bet4);
            sb_bet4.insert(1,"*");
            bet4 = sb_bet4.toString();
        }

        if (bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet4 = new StringBuilder(bet4);
            sb_bet4.insert(3,"*");
            bet4 = sb_bet4.toString();
        }

        if (bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet4 = new StringBuilder(bet4);
            sb_bet4.insert(0,"*");
            sb_bet4.insert(5,"*");
            bet4 = sb_bet4.toString();
        }

        // Row 5: a number with every amount empty fails the outer test, so a number alone is never
        // sent.
        if ((!betnumber5.getText().toString().isEmpty() && !bet_a5.getText().toString().isEmpty()) || (!bet_b5.getText().toString().isEmpty()) || (!bet_c5.getText().toString().isEmpty()) || (!bet_d5.getText().toString().isEmpty()) || (!bet_e5.getText().toString().isEmpty())|| (!bet_f5.getText().toString().isEmpty())) {
            if (!betnumber5.getText().toString().isEmpty() && !bet_f5.getText().toString().isEmpty()) {
                String arr[] = {betnumber5.getText().toString(), bet_a5.getText().toString(), bet_b5.getText().toString(), bet_c5.getText().toString(), bet_d5.getText().toString(), bet_e5.getText().toString(), bet_f5.getText().toString()};
                bet5 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber5.getText().toString().isEmpty() && !bet_e5.getText().toString().isEmpty()) {
                String arr[] = {betnumber5.getText().toString(), bet_a5.getText().toString(), bet_b5.getText().toString(), bet_c5.getText().toString(), bet_d5.getText().toString(), bet_e5.getText().toString()};
                bet5 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber5.getText().toString().isEmpty() && !bet_d5.getText().toString().isEmpty()) {
                String arr[] = {betnumber5.getText().toString(), bet_a5.getText().toString(), bet_b5.getText().toString(), bet_c5.getText().toString(), bet_d5.getText().toString()};
                bet5 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber5.getText().toString().isEmpty() && !bet_c5.getText().toString().isEmpty()) {
                String arr[] = {betnumber5.getText().toString(), bet_a5.getText().toString(), bet_b5.getText().toString(), bet_c5.getText().toString()};
                bet5 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber5.getText().toString().isEmpty() && !bet_b5.getText().toString().isEmpty()) {
                String arr[] = {betnumber5.getText().toString(), bet_a5.getText().toString(), bet_b5.getText().toString()};
                bet5 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber5.getText().toString().isEmpty() && !bet_a5.getText().toString().isEmpty()) {
                String arr[] = {betnumber5.getText().toString(), bet_a5.getText().toString()};
                bet5 = arr[0] + "#" + arr[1];
            }
        }

        // Because && stops at the length test, spinner5 is only read for lines of five or more
        // characters.
        if (bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet5 = new StringBuilder(bet5);
            sb_bet5.insert(0,"*");
            bet5 = sb_bet5.toString();
        }

        if (bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet5 = new StringBuilder(bet5);
            sb_bet5.insert(0,"**");
            bet5 = sb_bet5.toString();
        }

        if (bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet5 = new StringBuilder(bet5);
            sb_bet5.insert(1,"*");
            bet5 = sb_bet5.toString();
        }

        if (bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet5 = new StringBuilder(bet5);
            sb_bet5.insert(3,"*");
            bet5 = sb_bet5.toString();
        }

        if (bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet5 = new StringBuilder(bet5);
            sb_bet5.insert(0,"*");
            sb_bet5.insert(5,"*");
            bet5 = sb_bet5.toString();
        }

        // Row 6 is built the same way; number 4321 with only c set to 7 takes the c branch and
        // gives 4321###7.
        if ((!betnumber6.getText().toString().isEmpty() && !bet_a6.getText().toString().isEmpty()) || (!bet_b6.getText().toString().isEmpty()) || (!bet_c6.getText().toString().isEmpty()) || (!bet_d6.getText().toString().isEmpty()) || (!bet_e6.getText().toString().isEmpty())|| (!bet_f6.getText().toString().isEmpty())) {
            if (!betnumber6.getText().toString().isEmpty() && !bet_f6.getText().toString().isEmpty()) {
                String arr[] = {betnumber6.getText().toString(), bet_a6.getText().toString(), bet_b6.getText().toString(), bet_c6.getText().toString(), bet_d6.getText().toString(), bet_e6.getText().toString(), bet_f6.getText().toString()};
                bet6 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber6.getText().toString().isEmpty() && !bet_e6.getText().toString().isEmpty()) {
                String arr[] = {betnumber6.getText().toString(), bet_a6.getText().toString(), bet_b6.getText().toString(), bet_c6.getText().toString(), bet_d6.getText().toString(), bet_e6.getText().toString()};
                bet6 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber6.getText().toString().isEmpty() && !bet_d6.getText().toString().isEmpty()) {
                String arr[] = {betnumber6.getText().toString(), bet_a6.getText().toString(), bet_b6.getText().toString(), bet_c6.getText().toString(), bet_d6.getText().toString()};
                bet6 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber6.getText().toString().isEmpty() && !bet_c6.getText().toString().isEmpty()) {
                String arr[] = {betnumber6.getText().toString(), bet_a6.getText().toString(), bet_b6.getText().toString(), bet_c6.getText().toString()};
                bet6 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber6.getText().toString().isEmpty() && !bet_b6.getText().toString().isEmpty()) {
                String arr[] = {betnumber6.getText().toString(), bet_a6.getText().toString(), bet_b6.getText().toString()};
                bet6 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber6.getText().toString().isEmpty() && !bet_a6.getText().toString().isEmpty()) {
                String arr[] = {betnumber6.getText().toString(), bet_a6.getText().toString()};
                bet6 = arr[0] + "#" + arr[1];
            }
        }

        // Row 6 Pusing example: 4321###7 is eight characters long, so it becomes *4321###7.
        if (bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet6 = new StringBuilder(bet6);
            sb_bet6.insert(0,"*");
            bet6 = sb_bet6.toString();
        }

        if (bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet6 = new StringBuilder(bet6);
            sb_bet6.insert(0,"**");
            bet6 = sb_bet6.toString();
        }

        if (bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet6 = new StringBuilder(bet6);
            sb_bet6.insert(1,"*");
            bet6 = sb_bet6.toString();
        }

        if (bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet6 = new StringBuilder(bet6);
            sb_bet6.insert(3,"*");
            bet6 = sb_bet6.toString();
        }

        if (bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet6 = new StringBuilder(bet6);
            sb_bet6.insert(0,"*");
            sb_bet6.insert(5,"*");
            bet6 = sb_bet6.toString();
        }

        // Row 7: number 2468 with only d set to 1 takes the d branch and gives 2468####1.
        if ((!betnumber7.getText().toString().isEmpty() && !bet_a7.getText().toString().isEmpty()) || (!bet_b7.getText().toString().isEmpty()) || (!bet_c7.getText().toString().isEmpty()) || (!bet_d7.getText().toString().isEmpty()) || (!bet_e7.getText().toString().isEmpty())|| (!bet_f7.getText().toString().isEmpty())) {
            if (!betnumber7.getText().toString().isEmpty() && !bet_f7.getText().toString().isEmpty()) {
                String arr[] = {betnumber7.getText().toString(), bet_a7.getText().toString(), bet_b7.getText().toString(), bet_c7.getText().toString(), bet_d7.getText().toString(), bet_e7.getText().toString(), bet_f7.getText().toString()};
                bet7 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber7.getText().toString().isEmpty() && !bet_e7.getText().toString().isEmpty()) {
                String arr[] = {betnumber7.getText().toString(), bet_a7.getText().toString(), bet_b7.getText().toString(), bet_c7.getText().toString(), bet_d7.getText().toString(), bet_e7.getText().toString()};
                bet7 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber7.getText().toString().isEmpty() && !bet_d7.getText().toString().isEmpty()) {
                String arr[] = {betnumber7.getText().toString(), bet_a7.getText().toString(), bet_b7.getText().toString(), bet_c7.getText().toString(), bet_d7.getText().toString()};
                bet7 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber7.getText().toString().isEmpty() && !bet_c7.getText().toString().isEmpty()) {
                String arr[] = {betnumber7.getText().toString(), bet_a7.getText().toString(), bet_b7.getText().toString(), bet_c7.getText().toString()};
                bet7 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber7.getText().toString().isEmpty() && !bet_b7.getText().toString().isEmpty()) {
                String arr[] = {betnumber7.getText().toString(), bet_a7.getText().toString(), bet_b7.getText().toString()};
                bet7 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber7.getText().toString().isEmpty() && !bet_a7.getText().toString().isEmpty()) {
                String arr[] = {betnumber7.getText().toString(), bet_a7.getText().toString()};
                bet7 = arr[0] + "#" + arr[1];
            }
        }

        if (bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet7 = new StringBuilder(bet7);
            sb_bet7.insert(0,"*");
            bet7 = sb_bet7.toString();
        }

        // Row 7 IBox example: 2468####1 becomes **2468####1.
        if (bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet7 = new StringBuilder(bet7);
            sb_bet7.insert(0,"**");
            bet7 = sb_bet7.toString();
        }

        if (bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet7 = new StringBuilder(bet7);
            sb_bet7.insert(1,"*");
            bet7 = sb_bet7.toString();
        }

        if (bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet7 = new StringBuilder(bet7);
            sb_bet7.insert(3,"*");
            bet7 = sb_bet7.toString();
        }

        if (bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet7 = new StringBuilder(bet7);
            sb_bet7.insert(0,"*");
            sb_bet7.insert(5,"*");
            bet7 = sb_bet7.toString();
        }

        // Row 8: number 1357 with only e set to 2 takes the e branch and gives 1357#####2.
        if ((!betnumber8.getText().toString().isEmpty() && !bet_a8.getText().toString().isEmpty()) || (!bet_b8.getText().toString().isEmpty()) || (!bet_c8.getText().toString().isEmpty()) || (!bet_d8.getText().toString().isEmpty()) || (!bet_e8.getText().toString().isEmpty())|| (!bet_f8.getText().toString().isEmpty())) {
            if (!betnumber8.getText().toString().isEmpty() && !bet_f8.getText().toString().isEmpty()) {
                String arr[] = {betnumber8.getText().toString(), bet_a8.getText().toString(), bet_b8.getText().toString(), bet_c8.getText().toString(), bet_d8.getText().toString(), bet_e8.getText().toString(), bet_f8.getText().toString()};
                bet8 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber8.getText().toString().isEmpty() && !bet_e8.getText().toString().isEmpty()) {
                String arr[] = {betnumber8.getText().toString(), bet_a8.getText().toString(), bet_b8.getText().toString(), bet_c8.getText().toString(), bet_d8.getText().toString(), bet_e8.getText().toString()};
                bet8 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber8.getText().toString().isEmpty() && !bet_d8.getText().toString().isEmpty()) {
                String arr[] = {betnumber8.getText().toString(), bet_a8.getText().toString(), bet_b8.getText().toString(), bet_c8.getText().toString(), bet_d8.getText().toString()};
                bet8 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber8.getText().toString().isEmpty() && !bet_c8.getText().toString().isEmpty()) {
                String arr[] = {betnumber8.getText().toString(), bet_a8.getText().toString(), bet_b8.getText().toString(), bet_c8.getText().toString()};
                bet8 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber8.getText().toString().isEmpty() && !bet_b8.getText().toString().isEmpty()) {
                String arr[] = {betnumber8.getText().toString(), bet_a8.getText().toString(), bet_b8.getText().toString()};
                bet8 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber8.getText().toString().isEmpty() && !bet_a8.getText().toString().isEmpty()) {
                String arr[] = {betnumber8.getText().toString(), bet_a8.getText().toString()};
                bet8 = arr[0] + "#" + arr[1];
            }
        }

        if (bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet8 = new StringBuilder(bet8);
            sb_bet8.insert(0,"*");
            bet8 = sb_bet8.toString();
        }

        if (bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet8 = new StringBuilder(bet8);
            sb_bet8.insert(0,"**");
            bet8 = sb_bet8.toString();
        }

        // Row 8 Tail3 example: 1357#####2 becomes 1*357#####2.
        if (bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet8 = new StringBuilder(bet8);
            sb_bet8.insert(1,"*");
            bet8 = sb_bet8.toString();
        }

        if (bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet8 = new StringBuilder(bet8);
            sb_bet8.insert(3,"*");
            bet8 = sb_bet8.toString();
        }

        if (bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet8 = new StringBuilder(bet8);
            sb_bet8.insert(0,"*");
            sb_bet8.insert(5,"*");
            bet8 = sb_bet8.toString();
        }

        // Row 9 follows the same branches; number 9999 with only a set to 3 gives 9999#3.
        if ((!betnumber9.getText().toString().isEmpty() && !bet_a9.getText().toString().isEmpty()) || (!bet_b9.getText().toString().isEmpty()) || (!bet_c9.getText().toString().isEmpty()) || (!bet_d9.getText().toString().isEmpty()) || (!bet_e9.getText().toString().isEmpty())|| (!bet_f9.getText().toString().isEmpty())) {
            if (!betnumber9.getText().toString().isEmpty() && !bet_f9.getText().toString().isEmpty()) {
                String arr[] = {betnumber9.getText().toString(), bet_a9.getText().toString(), bet_b9.getText().toString(), bet_c9.getText().toString(), bet_d9.getText().toString(), bet_e9.getText().toString(), bet_f9.getText().toString()};
                bet9 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber9.getText().toString().isEmpty() && !bet_e9.getText().toString().isEmpty()) {
                String arr[] = {betnumber9.getText().toString(), bet_a9.getText().toString(), bet_b9.getText().toString(), bet_c9.getText().toString(), bet_d9.getText().toString(), bet_e9.getText().toString()};
                bet9 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber9.getText().toString().isEmpty() && !bet_d9.getText().toString().isEmpty()) {
                String arr[] = {betnumber9.getText().toString(), bet_a9.getText().toString(), bet_b9.getText().toString(), bet_c9.getText().toString(), bet_d9.getText().toString()};
                bet9 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber9.getText().toString().isEmpty() && !bet_c9.getText().toString().isEmpty()) {
                String arr[] = {betnumber9.getText().toString(), bet_a9.getText().toString(), bet_b9.getText().toString(), bet_c9.getText().toString()};
                bet9 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber9.getText().toString().isEmpty() && !bet_b9.getText().toString().isEmpty()) {
                String arr[] = {betnumber9.getText().toString(), bet_a9.getText().toString(), bet_b9.getText().toString()};
                bet9 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber9.getText().toString().isEmpty() && !bet_a9.getText().toString().isEmpty()) {
                String arr[] = {betnumber9.getText().toString(), bet_a9.getText().toString()};
                bet9 = arr[0] + "#" + arr[1];
            }
        }

        if (bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet9 = new StringBuilder(bet9);
            sb_bet9.insert(0,"*");
            bet9 = sb_bet9.toString();
        }

        if (bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet9 = new StringBuilder(bet9);
            sb_bet9.insert(0,"**");
            bet9 = sb_bet9.toString();
        }

        if (bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet9 = new StringBuilder(bet9);
            sb_bet9.insert(1,"*");
            bet9 = sb_bet9.toString();
        }

        // Row 9 Head3 example: 9999#3 becomes 999*9#3.
        if (bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet9 = new StringBuilder(bet9);
            sb_bet9.insert(3,"*");
            bet9 = sb_bet9.toString();
        }

        if (bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet9 = new StringBuilder(bet9);
            sb_bet9.insert(0,"*");
            sb_bet9.insert(5,"*");
            bet9 = sb_bet9.toString();
        }

        // Row 10 is the last row; the screen has no further number or amount fields, so at most
        // ten bet lines are sent.
        if ((!betnumber10.getText().toString().isEmpty() && !bet_a10.getText().toString().isEmpty()) || (!bet_b10.getText().toString().isEmpty()) || (!bet_c10.getText().toString().isEmpty()) || (!bet_d10.getText().toString().isEmpty()) || (!bet_e10.getText().toString().isEmpty())|| (!bet_f10.getText().toString().isEmpty())) {
            if (!betnumber10.getText().toString().isEmpty() && !bet_f10.getText().toString().isEmpty()) {
                String arr[] = {betnumber10.getText().toString(), bet_a10.getText().toString(), bet_b10.getText().toString(), bet_c10.getText().toString(), bet_d10.getText().toString(), bet_e10.getText().toString(), bet_f10.getText().toString()};
                bet10 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5] + "#" + arr[6];
            } else if (!betnumber10.getText().toString().isEmpty() && !bet_e10.getText().toString().isEmpty()) {
                String arr[] = {betnumber10.getText().toString(), bet_a10.getText().toString(), bet_b10.getText().toString(), bet_c10.getText().toString(), bet_d10.getText().toString(), bet_e10.getText().toString()};
                bet10 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4] + "#" + arr[5];
            } else if (!betnumber10.getText().toString().isEmpty() && !bet_d10.getText().toString().isEmpty()) {
                String arr[] = {betnumber10.getText().toString(), bet_a10.getText().toString(), bet_b10.getText().toString(), bet_c10.getText().toString(), bet_d10.getText().toString()};
                bet10 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3] + "#" + arr[4];
            } else if (!betnumber10.getText().toString().isEmpty() && !bet_c10.getText().toString().isEmpty()) {
                String arr[] = {betnumber10.getText().toString(), bet_a10.getText().toString(), bet_b10.getText().toString(), bet_c10.getText().toString()};
                bet10 = arr[0] + "#" + arr[1] + "#" + arr[2] + "#" + arr[3];
            } else if (!betnumber10.getText().toString().isEmpty() && !bet_b10.getText().toString().isEmpty()) {
                String arr[] = {betnumber10.getText().toString(), bet_a10.getText().toString(), bet_b10.getText().toString()};
                bet10 = arr[0] + "#" + arr[1] + "#" + arr[2];
            } else if (!betnumber10.getText().toString().isEmpty() && !bet_a10.getText().toString().isEmpty()) {
                String arr[] = {betnumber10.getText().toString(), bet_a10.getText().toString()};
                bet10 = arr[0] + "#" + arr[1];
            }
        }

        if (bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb_bet10 = new StringBuilder(bet10);
            sb_bet10.insert(0,"*");
            bet10 = sb_bet10.toString();
        }

        if (bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb_bet10 = new StringBuilder(bet10);
            sb_bet10.insert(0,"**");
            bet10 = sb_bet10.toString();
        }

        if (bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb_bet10 = new StringBuilder(bet10);
            sb_bet10.insert(1,"*");
            bet10 = sb_bet10.toString();
        }

        if (bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb_bet10 = new StringBuilder(bet10);
            sb_bet10.insert(3,"*");
            bet10 = sb_bet10.toString();
        }

        // Row 10 Reverse example: 5555#2#3 becomes *5555#2#3 and then *5555*#2#3.
        if (bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb_bet10 = new StringBuilder(bet10);
            sb_bet10.insert(0,"*");
            sb_bet10.insert(5,"*");
            bet10 = sb_bet10.toString();
        }

        // Every row is followed by a newline, the last one included, so filled rows 1 and 2 give
        // 1234#1, 5678##3 and eight empty lines, with the text ending in a newline.
        arr_bet = bet1 + "\n" + bet2 + "\n" + bet3 + "\n" + bet4 + "\n" + bet5 + "\n" + bet6 + "\n" + bet7 + "\n" + bet8 + "\n" + bet9 + "\n" + bet10 + "\n";
    }

    /**
     * Shows the company list with selected_companies as the starting ticks. Each tick writes
     * straight into selected_companies and rewrites et_companies, so a change stays even if the
     * dialog is dismissed without OK; OK only writes the same text again.
     */
    public void dialog_companies() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewBetSUActivity.this);
        builder.setTitle(R.string.companies)
                .setMultiChoiceItems(companies, selected_companies, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The dialog was given this array and this listener keeps it up to date,
                        // so reopening the dialog shows the last ticks.
                        selected_companies[which] = isChecked;
                        set_companies();
                    }
                })
                // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        set_companies();
                    }
                });
        builder.show();
    }

    /**
     * Rebuilds et_companies from the ticked entries in list order, joined by commas. Example:
     * three entries with only the second unticked give the first and third separated by one comma.
     * While selected_companies is null, nothing is written.
     */
    public void set_companies() {
        sb_companies = new StringBuilder();
        if (selected_companies != null) {
            for (int i = 0; i < selected_companies.length; i++) {
                if (selected_companies[i]) {
                    // A comma goes only between entries, never before the first or after the last.
                    if (sb_companies.length() > 0) {
                        sb_companies.append(",");
                    }
                    sb_companies.append(ItemsIntoList.get(i));
                }
            }
            et_companies.setText(sb_companies);
        }
    }

    /**
     * Empties the ten number fields and all sixty amount fields when option is y; spinners,
     * companies, remark, pnum and the draw date are left alone, and any other option does nothing.
     */
    public void clear_screen(String option) {
        if (option.equals("y")) {
            betnumber1.setText("");
            betnumber2.setText("");
            betnumber3.setText("");
            betnumber4.setText("");
            betnumber5.setText("");
            betnumber6.setText("");
            betnumber7.setText("");
            betnumber8.setText("");
            betnumber9.setText("");
            betnumber10.setText("");
            bet_a1.setText("");
            bet_a2.setText("");
            bet_a3.setText("");
            bet_a4.setText("");
            bet_a5.setText("");
            bet_a6.setText("");
            bet_a7.setText("");
            bet_a8.setText("");
            bet_a9.setText("");
            bet_a10.setText("");
            bet_b1.setText("");
            bet_b2.setText("");
            bet_b3.setText("");
            bet_b4.setText("");
            bet_b5.setText("");
            bet_b6.setText("");
            bet_b7.setText("");
            bet_b8.setText("");
            bet_b9.setText("");
            bet_b10.setText("");
            bet_c1.setText("");
            bet_c2.setText("");
            bet_c3.setText("");
            bet_c4.setText("");
            bet_c5.setText("");
            bet_c6.setText("");
            bet_c7.setText("");
            bet_c8.setText("");
            bet_c9.setText("");
            bet_c10.setText("");
            bet_d1.setText("");
            bet_d2.setText("");
            bet_d3.setText("");
            bet_d4.setText("");
            bet_d5.setText("");
            bet_d6.setText("");
            bet_d7.setText("");
            bet_d8.setText("");
            bet_d9.setText("");
            bet_d10.setText("");
            bet_e1.setText("");
            bet_e2.setText("");
            bet_e3.setText("");
            bet_e4.setText("");
            bet_e5.setText("");
            bet_e6.setText("");
            bet_e7.setText("");
            bet_e8.setText("");
            bet_e9.setText("");
            bet_e10.setText("");
            bet_f1.setText("");
            bet_f2.setText("");
            bet_f3.setText("");
            bet_f4.setText("");
            bet_f5.setText("");
            bet_f6.setText("");
            bet_f7.setText("");
            bet_f8.setText("");
            bet_f9.setText("");
            bet_f10.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before each showing of the menu, so the menu is cleared and
        // inflated again from the bet menu resource every time.
        menu.clear();
        getMenuInflater().inflate(R.menu.bet, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // buy_100c sends through buy0 and buy sends through buy1; the two requests differ only in
        // @partial, 0 for buy0 and 1 for buy1.
        if (item.getItemId() == R.id.buy_100c) {
            // Any bet number of exactly two characters stops the purchase with the npaq2 message:
            // 12 is refused, while 123 or an empty field passes. After the dialog, control falls
            // through to the superclass call at the end of the method.
            if (betnumber1.length() == 2 || betnumber2.length() == 2 || betnumber3.length() == 2 || betnumber4.length() == 2 || betnumber5.length() == 2 || betnumber6.length() == 2 || betnumber7.length() == 2 || betnumber8.length() == 2 || betnumber9.length() == 2  || betnumber10.length() == 2)
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(R.string.npaq2);

                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            } else {
                // Order matters: buy0 reads arr_date, arr_company, arr_bet and the remark and pnum
                // fields in its field initializers, so all three conversions must finish before
                // new buy0() runs.
                convert_date();
                convert_companies();
                convert_bet();
                new NewBetSUActivity.buy0().execute();
                return true;
            }
        } else if (item.getItemId() == R.id.buy) {
            if (betnumber1.length() == 2 || betnumber2.length() == 2 || betnumber3.length() == 2 || betnumber4.length() == 2 || betnumber5.length() == 2 || betnumber6.length() == 2 || betnumber7.length() == 2 || betnumber8.length() == 2 || betnumber9.length() == 2  || betnumber10.length() == 2)
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(R.string.npaq2);

                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            } else {
                // Same order for buy1, which also reads the converted fields when it is
                // constructed.
                convert_date();
                convert_companies();
                convert_bet();
                new NewBetSUActivity.buy1().execute();
                return true;
            }
        } else if (item.getItemId() == R.id.switch_hh) {
            // This screen is not finished, so back from BetHHActivity returns here with the
            // entries still in place.
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid=uid;
            BetHHActivity.pwd=pwd;
            return true;
        } else if (item.getItemId() == R.id.last_buy_error) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
            builder.setTitle(getString(R.string.last_buy_error));
            // Shows the text saved by the last failed buy; with nothing saved yet the message is
            // empty.
            builder.setMessage(sp.getString("last_buy_error",""));
            builder.setPositiveButton(getString(R.string.b_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.last_ticket) {
            // Reopens the saved last ticket with request code 0, so a RESULT_OK from it restarts
            // this screen. sms is N and auto_print false here, unlike after a fresh purchase.
            startActivityForResult(new Intent(getApplicationContext(), TicketActivity.class), 0);
            TicketActivity.uid=uid;
            TicketActivity.pwd=pwd;
            TicketActivity.tktid=sp.getString("last_ticket_id","");
            TicketActivity.pagenum=sp.getString("last_ticket_pg","");
            TicketActivity.tkttext=sp.getString("last_ticket","");
            TicketActivity.sms="N";
            TicketActivity.auto_print=false;
            return true;
        } else if (item.getItemId() == R.id.check_balance) {
            new NewBetSUActivity.loadaccbalance().execute();
            return true;
        } else if (item.getItemId() == R.id.back_to_menu) {
            // CLEAR_TOP removes the screens above an existing MainActivity in the task, and finish
            // ends this one as well.
            copy = "";
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        } else if (item.getItemId() == R.id.clear_screen) {
            clear_screen("y");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                refresh();
            }
        }

        // CONTACT PICKER
        if (requestCode == PICK_CONTACT){
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                // Only the first row of the picked contact is read; an empty cursor skips
                // everything except the close below.
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is read as a string and parsed; zero means there are no
                    // phone rows to query.
                    if (Integer.parseInt(hasPhone) > 0) {
                        // You know it has a number so now query it like this
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        if (phones.moveToFirst()) {
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // The focused view is cast to TextInputEditText, so the number can
                            // only go into such a field, for example tie_pnum or tie_remark; it is
                            // inserted at the cursor and does not replace the existing text.
                            TextInputEditText currFocus = (TextInputEditText) getWindow().getCurrentFocus();
                            currFocus.getText().insert(currFocus.getSelectionStart(), phoneNumber);
                        }
                        // The phone cursor is closed whether or not it had rows, and the contact
                        // cursor is closed after it.
                        phones.close();
                    }
                }
                c.close();
            }
        }
    }

    /**
     * Restarts the screen with the same intent: the new instance gets a fresh seq, empty fields
     * and a new company fetch, while the static uid and pwd carry over.
     */
    private void refresh() {
        copy = "";
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onBackPressed() {
        // copy is cleared on every way out of this screen, here before the default back handling.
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
     * Fetches balances with op accenq and shows them in a dialog. Reply lines rid, rexp and keys
     * starting with bal_cur and bal_amt are collected, currencies and amounts are paired by
     * position, rid 0 shows the pairs and any other rid shows rexp.
     */
    class loadaccbalance extends AsyncTask<String,String,String> {

        /**
         * Filled from the reply in onPostExecute; they start empty, so a reply without them shows
         * an empty message.
         */
        String rid="",rexp="";
        StringBuilder acc_balance_ca = new StringBuilder();
        List<String> acc_balance_c = new ArrayList<>();
        List<String> acc_balance_a = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(NewBetSUActivity.this);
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
                    .appendQueryParameter("op", "accenq");

            String response = http.checkHTTPServer(NewBetSUActivity.this,"POST",builder);

            // Logs the raw reply, which the sentinel check in onPostExecute then sees unchanged.
            Log.d("response:", response);

            return response;
        }

        protected void onPostExecute(String response) {

            pd_loading.dismiss();

            // These four strings come from the helper instead of a server reply; each gets its own
            // toast text and parsing is skipped.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR"))
            {

                String msg_connection = "";
                if (response.equals("NO-CONNECTION"))
                {
                    msg_connection = getString(R.string.msg_no_connection);
                }
                if (response.equals("URL-INVALID"))
                {
                    msg_connection = getString(R.string.msg_url_invalid);
                }
                if (response.equals("TIMEOUT"))
                {
                    msg_connection = getString(R.string.msg_timeout);
                }
                if (response.equals("ERROR"))
                {
                    msg_connection = getString(R.string.msg_error);
                }

                Toast.makeText(NewBetSUActivity.this, msg_connection, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Each line is split at the first = only, so a value may contain further = signs;
                // every line must contain one, since index 1 is read.
                String[] output_nl = response.split("\n");

                for (String str_nl : output_nl) {
                    String[] output_nl_eq = str_nl.split("=", 2);
                    if (output_nl_eq[0].equals("rid")) {
                        rid = output_nl_eq[1];
                    } else if (output_nl_eq[0].equals("rexp")) {
                        rexp = output_nl_eq[1];
                    } else if (output_nl_eq[0].substring(0, 7).equals("bal_amt")) {
                        acc_balance_a.add(output_nl_eq[1]);
                    } else if (output_nl_eq[0].substring(0, 7).equals("bal_cur")) {
                        acc_balance_c.add(output_nl_eq[1]);
                    }
                }

                // Pairs by position, the i-th currency with the i-th amount, one line each:
                // bal_cur1=AAA and bal_amt1=100 give AAA 100. The loop counts amounts, so there
                // must be at least as many currency lines.
                for (int i = 0; i < acc_balance_a.size(); i++) {
                    acc_balance_ca.append(acc_balance_c.get(i)).append(" ").append(acc_balance_a.get(i)).append("\n");
                }

                String title;
                String msg;
                if (rid.equals("0")) {
                    title = getString(R.string.acc_balance);
                    msg = acc_balance_ca.toString();
                }
                else {
                    title = getString(R.string.dt_error);
                    msg = rexp;
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);

                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();

                // rid 3, 10, 11, 12 and 14 send the user to LoginActivity and end this screen
                // right after the dialog is shown, without waiting for OK.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14"))
                {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Fetches the company codes with op codemap and fills companies, selected_companies and
     * ItemsIntoList, then writes every company into et_companies. A non-zero rid shows rexp; rid 4
     * uses the npaq4 text instead and returns to MainActivity on OK.
     */
    class loadcodemap extends AsyncTask<String,String,String> {

        String rid="",rexp="";
        /**
         * companies_a collects draw_code1 items and companies_n collects draw_code items; the two
         * are paired by index below.
         */
        List<String> companies_a = new ArrayList<>();
        List<String> companies_n = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            LDialog = new ProgressDialog(NewBetSUActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... args)
        {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "codemap");

            return http.checkHTTPServer(NewBetSUActivity.this,"POST",builder);
        }

        protected void onPostExecute(String response)
        {

            LDialog.dismiss();

                if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                    String msg_connection = "";

                    if (response.equals("NO-CONNECTION")) {
                        msg_connection = getString(R.string.msg_no_connection);

                    }
                    if (response.equals("URL-INVALID")) {
                        msg_connection = getString(R.string.msg_url_invalid);

                    }
                    if (response.equals("TIMEOUT")) {
                        msg_connection = getString(R.string.msg_timeout);

                    }
                    if (response.equals("ERROR")) {
                        msg_connection = getString(R.string.msg_error);

                    }
                    Toast.makeText(NewBetSUActivity.this, msg_connection, Toast.LENGTH_LONG).show();

                } else {
                    String[] output_nl = response.split("\n");

                    for (String str_nl : output_nl) {
                        String[] output_nl_eq = str_nl.split("=", 2);

                        if (output_nl_eq[0].equals("rid")) {
                            rid = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("rexp")) {
                            rexp = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_code1")) {
                            // An empty value is skipped because splitting an empty string yields
                            // one empty item, which would add a blank company.
                            if (!output_nl_eq[1].equals("")) {
                                String[] companies_tmp = output_nl_eq[1].split("\\t");
                                // addAll appends, so if the key appeared twice its items would
                                // follow one another in the same list.
                                Collections.addAll(companies_a, companies_tmp);
                            }
                        } else if (output_nl_eq[0].equals("draw_code")) {
                            if (!output_nl_eq[1].equals("")) {
                                String[] companies_tmp = output_nl_eq[1].split("\\t");
                                Collections.addAll(companies_n, companies_tmp);
                            }
                        }
                    }

                    // Sized by the draw_code1 items; the loop reads draw_code items at the same
                    // index, so that list must be at least as long. Example: draw_code A and B
                    // with draw_code1 X and Y give A=X and B=Y.
                    companies = new String[companies_a.size()];
                    // Both arrays are built before rid is checked, so they are set even when the
                    // reply carries an error rid.
                    selected_companies = new boolean[companies_a.size()];


                    for (int i = 0; i < companies_a.size(); i++) {
                        companies[i] = companies_n.get(i) + "=" + companies_a.get(i);
                        // Every company starts ticked, so a buy right after loading covers all of
                        // them.
                        selected_companies[i] = true;
                    }

                    if (rid.equals("0")) {


                        // Arrays.asList wraps the array without copying, so ItemsIntoList and
                        // companies always hold the same entries.
                        ItemsIntoList = Arrays.asList(companies);

                        // Writes all entries into et_companies, since every tick was just set.
                        set_companies();

                    } else {
                        if (rid.equals("4")) {
                            rexp = getString(R.string.npaq4);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(NewBetSUActivity.this);
                        builder.setTitle(getString(R.string.dt_message));
                        builder.setMessage(rexp);

                        builder.setPositiveButton(getString(R.string.b_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                        // rid 4 waits for OK before going to MainActivity, while
                                        // the login rids below leave at once.
                                        if (rid.equals("4")) {
                                            Intent intent = new Intent(NewBetSUActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();

                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(NewBetSUActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }

        /**
         * Fetches the draw data. On rid 0 the values are saved and the date picker is built from
         * them; other replies report errors and route rid 4 back and the login rid values to login.
         */
        class loaddrawdays extends AsyncTask<String,String,String> {

            /**
             * rid and rexp belong to this task; rid is also read later by the OK listener, after
             * parsing has finished.
             */
            String rid="",rexp="";
            /**
             * draw_date1 and draw_code here shadow the static fields of the activity, so the
             * values parsed by this task never reach those statics.
             */
            String draw_date1="",draw_date="",draw_code2="",draw_code1="",draw_code="",draw_list="";

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                pd_loading = new ProgressDialog(NewBetSUActivity.this);
                pd_loading.setMessage(getString(R.string.msg_loading));
                pd_loading.setIndeterminate(false);
                pd_loading.setCancelable(false);
                pd_loading.show();
            }

            @Override
            protected String doInBackground(String... args)
            {

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("uid", uid)
                        .appendQueryParameter("pwd", pwd)
                        .appendQueryParameter("op", "draw");

                String response = http.checkHTTPServer(NewBetSUActivity.this,"POST",builder);

                Log.d("response:", response);

                return response;
            }

            protected void onPostExecute(String response)
            {

                pd_loading.dismiss();
                if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                    String msg_connection = "";

                    if (response.equals("NO-CONNECTION")) {
                        msg_connection = getString(R.string.msg_no_connection);

                    }
                    if (response.equals("URL-INVALID")) {
                        msg_connection = getString(R.string.msg_url_invalid);

                    }
                    if (response.equals("TIMEOUT")) {
                        msg_connection = getString(R.string.msg_timeout);

                    }
                    if (response.equals("ERROR")) {
                        msg_connection = getString(R.string.msg_error);

                    }
                    Toast.makeText(NewBetSUActivity.this, msg_connection, Toast.LENGTH_LONG).show();

                } else {
                    String[] output_nl = response.split("\n");

                    // Lines are split at the first =; known keys fill the matching field and any
                    // other key is ignored.
                    for (String str_nl: output_nl) {
                        String[] output_nl_eq = str_nl.split("=",2);
                        if (output_nl_eq[0].equals("rid")) {
                            rid = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("rexp")) {
                            rexp = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_date1")) {
                            draw_date1 = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_date")) {
                            draw_date = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_code2")) {
                            draw_code2 = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_code1")) {
                            draw_code1 = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_code")) {
                            draw_code = output_nl_eq[1];
                        } else if (output_nl_eq[0].equals("draw_list")) {
                            draw_list = output_nl_eq[1];
                        }
                    }

                    // A non-zero rid leaves the saved draw data and the date picker untouched.
                    if (!rid.equals("0")) {
                        if (rid.equals("4")) {
                            rexp = getString(R.string.npaq4);
                        }

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                        builder.setTitle(getString(R.string.dt_message));
                        builder.setMessage(rexp);

                        builder.setPositiveButton(getString(R.string.b_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                        if (rid.equals("4")) {
                                            // rid 4 leaves the screen through onBackPressed, which
                                            // also clears copy.
                                            onBackPressed();
                                        }
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();

                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // apply puts the values into the in-memory preferences at once and writes
                        // the file later, so a later onCreate finds draw_date1 and draw_code, when
                        // both are non-empty, and skips this task.
                        final SharedPreferences.Editor editor = sp.edit();
                        editor.putString("draw_date1", draw_date1);
                        editor.putString("draw_date", draw_date);
                        editor.putString("draw_code2", draw_code2);
                        editor.putString("draw_code1", draw_code1);
                        editor.putString("draw_code", draw_code);
                        editor.putString("draw_list", draw_list);
                        editor.apply();

                        // Same slash formatting as onCreate, done in place on the array, so
                        // 12345678 becomes 1234/56/78.
                        final String[] arr_draw_date_new = draw_date1.split("\\t");
                        for (int i = 0; i < arr_draw_date_new.length; i++)
                            arr_draw_date_new[i] = new StringBuilder(arr_draw_date_new[i]).insert(4, "/").insert(7, "/").toString();
                        // The view is looked up here because onCreate skips the picker whenever
                        // the preferences were empty.
                        mDisplayDate = (TextView) findViewById(R.id.draw_date);
                        mDisplayDate.setText(arr_draw_date_new[0]);
                        mDisplayDate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(NewBetSUActivity.this);
                                builder.setTitle("Select Date");
                                builder.setItems(arr_draw_date_new, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDisplayDate.setText(arr_draw_date_new[which]);
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        });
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
            /**
             * Collects extra reply lines, shown under the error message and saved as the last buy
             * error.
             */
            StringBuilder other = new StringBuilder();


            String syntax = sp.getString("syntax","");
            String company = arr_company;
            String date = arr_date;
            String pnum = tie_pnum.getText().toString();
            String remark = tie_remark.getText().toString();
            /**
             * The body is date, company and arr_bet, one per line, then pnum; arr_bet already ends
             * in a newline, so with only row 1 filled, 78, #adex*1 and 1234#1 are followed by ten
             * empty lines and then pnum.
             */
            String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;

            String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=1\n@betmode=0\n@insrc=A\n@syntax=" + syntax + "\n@txid="+ seq +"\n" + bet;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd_loading = new ProgressDialog(NewBetSUActivity.this);
                pd_loading.setMessage(getString(R.string.msg_loading));
                pd_loading.setIndeterminate(false);
                pd_loading.setCancelable(false);
                pd_loading.show();
            }

            @Override
            protected String doInBackground(String... args) {

                Uri.Builder builder;

                builder = new Uri.Builder()
                        .appendQueryParameter("uid", uid)
                        .appendQueryParameter("pwd", pwd)
                        .appendQueryParameter("npaq", npaq)
                        .appendQueryParameter("op", "buy");

                String response;
                // Sends nothing when Error holds any value other than empty, NBA, IF, D or CO; the
                // task then returns FERROR, a space and Error, so an Error of X gives FERROR X.
                if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D") && !Error.equals("CO")) {
                    response = "FERROR" + " " + Error;
                } else {
                    response = http.checkHTTPServer(NewBetSUActivity.this, "POST", builder);
                }

                Log.d("response:", response);

                return response;
            }

            protected void onPostExecute(String response) {

                pd_loading.dismiss();

                // A FERROR reply joins the helper's four failure strings; all five end in an error
                // dialog without any parsing.
                if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR") || response.startsWith("FERROR")) {
                    String msg_connection = "";

                    if (response.equals("NO-CONNECTION")) {
                        msg_connection = getString(R.string.msg_no_connection);

                    }
                    if (response.equals("URL-INVALID")) {
                        msg_connection = getString(R.string.msg_url_invalid);

                    }
                    if (response.equals("TIMEOUT")) {
                        msg_connection = getString(R.string.msg_timeout);

                    }
                    if (response.equals("ERROR")) {
                        msg_connection = getString(R.string.msg_error);

                    }
                    if (response.startsWith("FERROR")) {
                        // substring(6) removes FERROR but keeps the space, so FERROR X is shown as
                        // a space followed by X.
                        msg_connection = response.substring(6);
                    }

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(msg_connection);

                    builder.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                    if (response.startsWith("FERROR")) {
                        // Stores the bare Error value, without the FERROR prefix, as the text for
                        // the last_buy_error menu item; after both applies the key holds only the
                        // new value.
                        final SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", Error);
                        editor.apply();
                    }

                } else {
                    // Reply lines are key=value; each must contain =, since index 1 is read.
                    String[] output_nl = response.split("\n");
                    List<String> details = new ArrayList<>();

                    if (output_nl.length > 0) {
                        for (int i_nl = 0; i_nl < output_nl.length; i_nl++) {
                            String str_nl = output_nl[i_nl];
                            String[] output_nl_eq = str_nl.split("=", 2);
                            if (output_nl_eq[0].equals("rid")) {
                                rid = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("rexp")) {
                                rexp = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("tktid")) {
                                tktid = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("pagenum")) {
                                pagenum = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("tktdate")) {
                                tktdate = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("txid")) {
                                txid = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("checksum")) {
                                checksum = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("tkttext")) {
                                // Marks CANCEL, (C) and (SO) in red and (LM) in blue, turns each
                                // backslash-and-n pair into a break and adds one at the end: A,
                                // backslash, n, CANCEL becomes A<br/><font
                                // color='red'>CANCEL</font><br/>.
                                tkttext = output_nl_eq[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                            } else if (output_nl_eq[0].equals("tktamt")) {
                                tktamt = output_nl_eq[1];
                            } else if (rid.equals("23")) {
                                // rid is tested as parsed so far, so lines only reach this branch
                                // after the rid=23 line; each value must hold a tab, since index 1
                                // of the split is read.
                                String[] arr_parts = output_nl_eq[1].split("\\t", 2);
                                // The replacements run in sequence on the growing string, so
                                // each letter's step runs before any step that adds that letter;
                                // "F" becomes "2ABC" before "N" becomes "SF". Reordering them
                                // changes the output.
                                details.add(arr_parts[0] + " " + arr_parts[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("N", "SF").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n");
                                // The set removes duplicate detail lines after every add but does
                                // not keep their order, which is why the list is sorted before
                                // use.
                                HashSet hashSet = new HashSet(details);
                                details.clear();
                                details.addAll(hashSet);
                                // Details are appended to other only when this branch handles the
                                // very last reply line; if a known key comes last, they are never
                                // shown.
                                if (i_nl == output_nl.length - 1) {
                                    Collections.sort(details);
                                    for (String detail : details) {
                                        other.append(detail);
                                    }
                                }
                            } else {
                                // Any other line, including lines read before rid is known, goes
                                // to other with each backslash-and-n pair turned into the system
                                // line separator.
                                other.append(output_nl_eq[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                            }
                        }
                    }

                    String msg = "";
                    // Success opens the ticket screen with request code 0 and saves the ticket as
                    // the last ticket. msg stays empty, so no error dialog is shown.
                    if (rid.equals("0")) {
                        // The new screen starts only after this method returns, so the statics set
                        // below are in place by its onCreate.
                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        // apply updates the in-memory preferences at once, so the getString calls
                        // below read back the values just put.
                        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(NewBetSUActivity.this.getApplicationContext());
                        SharedPreferences.Editor editor = default_sp.edit();
                        // Old keys are removed and applied before the new values go in; the end
                        // result is the three new values.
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
                        TicketActivity.tktid = default_sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = default_sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = default_sp.getString("last_ticket", "");
                        // sms Y and the auto_print preference apply to a fresh purchase; reopening
                        // from the menu uses N and false instead.
                        TicketActivity.sms = "Y";
                        TicketActivity.auto_print = default_sp.getBoolean("auto_print", false);
                    } else if (rid.equals("1")) {
                        // rid 1 to 14 and 21 to 24 map to fixed message texts, each followed by a
                        // newline; any other non-zero rid falls back to rexp.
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
                        // rid 20 with a ticket id is handled like success and opens the ticket;
                        // without one it shows npaq20.
                        if (tktid.equals("")) {
                            msg = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);
                            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(NewBetSUActivity.this.getApplicationContext());
                            SharedPreferences.Editor editor = default_sp.edit();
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
                            TicketActivity.tktid = default_sp.getString("last_ticket_id", "");
                            TicketActivity.pagenum = default_sp.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = default_sp.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = default_sp.getBoolean("auto_print", false);
                        }
                    } else if (rid.equals("21")) {
                        msg = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        msg = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        msg = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        msg = getString(R.string.npaq24) + "\n";
                    } else {
                        msg = rexp + "\n";
                    }
                    if (!msg.equals("")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        // The dialog shows msg, a blank line and then the collected other lines.
                        builder.setMessage(msg + "\n" + other);

                        builder.setPositiveButton(getString(R.string.b_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // OK on rid 4 leaves through onBackPressed and on rid 22
                                        // restarts the screen through refresh; other rids just
                                        // close the dialog.
                                        if (rid.equals("4")) {
                                            onBackPressed();
                                        } else if (rid.equals("22")) {
                                            refresh();
                                        }
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();

                        // The login rids leave at once, without waiting for OK on the dialog just
                        // shown.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // Saves the same text the dialog showed, so the last_buy_error menu item
                        // can display it again.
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
             * Read at construction, as in buy1, so the three conversions must run before new
             * buy0() is called.
             */
            String syntax = sp.getString("syntax","");
            String company = arr_company;
            String date = arr_date;
            String pnum = tie_pnum.getText().toString();
            String remark = tie_remark.getText().toString();
            String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;

            String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=0\n@betmode=0\n@insrc=A\n@syntax=" + syntax + "\n@txid="+ seq +"\n" + bet;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd_loading = new ProgressDialog(NewBetSUActivity.this);
                pd_loading.setMessage(getString(R.string.msg_loading));
                pd_loading.setIndeterminate(false);
                pd_loading.setCancelable(false);
                pd_loading.show();
            }

            @Override
            protected String doInBackground(String... args) {

                Uri.Builder builder;

                builder = new Uri.Builder()
                        .appendQueryParameter("uid", uid)
                        .appendQueryParameter("pwd", pwd)
                        .appendQueryParameter("npaq", npaq)
                        .appendQueryParameter("op", "buy");

                String response;
                // Same Error gate as buy1: an Error of D lets the request go out, while an Error
                // of X gives FERROR X without any network call.
                if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D") && !Error.equals("CO")) {
                    response = "FERROR" + " " + Error;
                } else {
                    response = http.checkHTTPServer(NewBetSUActivity.this, "POST", builder);
                }

                Log.d("RESPONSE", response);
                return response;
            }

            protected void onPostExecute(String response) {

                pd_loading.dismiss();

                if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR") || response.startsWith("FERROR")) {
                    String msg_connection = "";

                    if (response.equals("NO-CONNECTION")) {
                        msg_connection = getString(R.string.msg_no_connection);

                    }
                    if (response.equals("URL-INVALID")) {
                        msg_connection = getString(R.string.msg_url_invalid);

                    }
                    if (response.equals("TIMEOUT")) {
                        msg_connection = getString(R.string.msg_timeout);

                    }
                    if (response.equals("ERROR")) {
                        msg_connection = getString(R.string.msg_error);

                    }
                    if (response.startsWith("FERROR")) {
                        msg_connection = response.substring(6);
                    }

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(msg_connection);

                    builder.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                    if (response.startsWith("FERROR")) {
                        // Saves Error itself, not the text shown in the dialog, which starts with
                        // a space.
                        final SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", Error);
                        editor.apply();
                    }

                } else {
                    String[] output_nl = response.split("\n");
                    List<String> details = new ArrayList<>();

                    if (output_nl.length > 0) {
                        for (int i_nl = 0; i_nl < output_nl.length; i_nl++) {
                            String str_nl = output_nl[i_nl];
                            String[] output_nl_eq = str_nl.split("=", 2);
                            if (output_nl_eq[0].equals("rid")) {
                                rid = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("rexp")) {
                                rexp = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("tktid")) {
                                tktid = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("pagenum")) {
                                pagenum = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("tktdate")) {
                                tktdate = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("txid")) {
                                txid = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("checksum")) {
                                checksum = output_nl_eq[1];
                            } else if (output_nl_eq[0].equals("tkttext")) {
                                // Same tkttext marking as buy1; a value holding (LM) and (C) gets
                                // a blue font tag around the first and a red one around the
                                // second.
                                tkttext = output_nl_eq[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                            } else if (output_nl_eq[0].equals("tktamt")) {
                                tktamt = output_nl_eq[1];
                            } else if (rid.equals("23")) {
                                String[] arr_parts = output_nl_eq[1].split("\\t", 2);
                                details.add(arr_parts[0] + " " + arr_parts[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("N", "SF").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n");
                                // Example: details 12 4B4S twice and 10 4A end as two entries,
                                // sorted so that 10 4A comes before 12 4B4S.
                                HashSet hashSet = new HashSet(details);
                                details.clear();
                                details.addAll(hashSet);
                                if (i_nl == output_nl.length - 1) {
                                    Collections.sort(details);
                                    for (String detail : details) {
                                        other.append(detail);
                                    }
                                }
                            } else {
                                other.append(output_nl_eq[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                            }
                        }
                    }

                    String msg = "";
                    // Success handling matches buy1; when the ticket screen later returns
                    // RESULT_OK, onActivityResult restarts this screen.
                    if (rid.equals("0")) {
                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(NewBetSUActivity.this.getApplicationContext());
                        SharedPreferences.Editor editor = default_sp.edit();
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
                        TicketActivity.tktid = default_sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = default_sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = default_sp.getString("last_ticket", "");
                        TicketActivity.sms = "Y";
                        TicketActivity.auto_print = default_sp.getBoolean("auto_print", false);
                    } else if (rid.equals("1")) {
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
                        // An empty tktid is the only case of rid 20 that shows a message.
                        if (tktid.equals("")) {
                            msg = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);
                            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(NewBetSUActivity.this.getApplicationContext());
                            SharedPreferences.Editor editor = default_sp.edit();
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
                            TicketActivity.tktid = default_sp.getString("last_ticket_id", "");
                            TicketActivity.pagenum = default_sp.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = default_sp.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = default_sp.getBoolean("auto_print", false);
                        }
                    } else if (rid.equals("21")) {
                        msg = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        msg = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        msg = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        msg = getString(R.string.npaq24) + "\n";
                    } else {
                        msg = rexp + "\n";
                    }
                    // msg is empty only after rid 0 or rid 20 with a ticket id, so only those two
                    // skip the dialog and the saved error.
                    if (!msg.equals("")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBetSUActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage(msg + "\n" + other);

                        builder.setPositiveButton(getString(R.string.b_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        if (rid.equals("4")) {
                                            onBackPressed();
                                        } else if (rid.equals("22")) {
                                            refresh();
                                        }
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();

                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // Edits the same default preferences that sp points to, fetched again
                        // through the application context.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NewBetSUActivity.this.getApplicationContext()).edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", msg + "\n" + other);
                        editor.apply();
                    }
                }
            }
        }


}
