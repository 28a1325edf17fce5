/*
 * Collects up to ten bet rows, a draw date and a set of companies, then posts them as one npaq
 * text with op=buy and routes the server's reply. onCreate builds the date list from the cached
 * draw preferences or fetches it with loaddrawdays, and always runs loadcodemap to fill and
 * pre-tick the company list. A buy menu item first runs convert_date, convert_companies and
 * convert_bet, which leave their results in arr_date, arr_company and arr_bet. buy0 or buy1 then
 * copies those fields when it is constructed and sends them. Every reply is newline-separated
 * key=value lines, and its rid decides between opening TicketActivity, showing an error dialog, or
 * sending the user to LoginActivity.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Screen state lives in instance fields shared by the click handlers, the menu handler and the
 * AsyncTask inner classes, which all touch it on the UI thread in onPreExecute and onPostExecute.
 * uid and pwd are static and go out with every request this class makes.
 */
public class NewBet4DActivity extends AppCompatActivity {

    /**
     * Row i of the bet grid is betnumber i with its b, s and a fields on the next three lines and
     * spinner i. convert_bet reads them row by row, onCheckboxClicked copies column values down
     * from row 1, and clear_screen empties them.
     */
    private EditText betnumber1, betnumber2, betnumber3, betnumber4, betnumber5, betnumber6, betnumber7, betnumber8, betnumber9, betnumber10;
    private EditText bet_b1, bet_b2, bet_b3, bet_b4, bet_b5, bet_b6, bet_b7, bet_b8, bet_b9, bet_b10;
    private EditText bet_s1, bet_s2, bet_s3, bet_s4, bet_s5, bet_s6, bet_s7, bet_s8, bet_s9, bet_s10;
    private EditText bet_a1, bet_a2, bet_a3, bet_a4, bet_a5, bet_a6, bet_a7, bet_a8, bet_a9, bet_a10;

    private ImageView left_date, right_date;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    /**
     * Holds the chosen draw date as yyyy/mm/dd. convert_date reads its text at buy time, so it
     * must already be assigned, either by onCreate from the cached preferences or by loaddrawdays
     * after a fetch.
     */
    private TextView mDisplayDate;
    private TextInputLayout l_companies, til_remark, til_pnum;
    private TextInputEditText et_companies, tie_remark, tie_pnum;
    /**
     * Request code that onActivityResult matches to insert a picked contact's phone number; every
     * TicketActivity launch here uses request code 0 instead.
     */
    static final int PICK_CONTACT = 1;

    /**
     * Each spinner's selected label adds markers to its row's bet line in convert_bet, by
     * substring tests for Pusing, IBox, Tail3, Head3 and Reverse.
     */
    private Spinner spinner1, spinner2, spinner3, spinner4, spinner5, spinner6, spinner7, spinner8, spinner9, spinner10;
    private Button but_5d, but_6d, but_su;
    private LinearLayout ll_main, ll_keyboard;
    /**
     * pd_loading is replaced in onPreExecute and dismissed in onPostExecute by loaddrawdays,
     * loadaccbalance, buy0 and buy1. LDialog belongs to loadcodemap alone, so it and loaddrawdays
     * can both run at start-up without one task dismissing the other's dialog.
     */
    private ProgressDialog pd_loading, LDialog;
    HTTP http = new HTTP();
    SharedPreferences sp;
    int textsize;
    /**
     * Parallel to companies: entry i is true when company i is ticked. loadcodemap sets every
     * entry to true, and the multi-choice dialog in dialog_companies writes straight into this
     * same array.
     */
    boolean[] selected_companies;
    /**
     * List view over companies that set_companies uses to turn ticked indices into text.
     * loadcodemap assigns it only when the reply's rid is 0.
     */
    List<String> ItemsIntoList;
    private StringBuilder sort_date, sort_company, sb_companies;

    int seq = (int) Math.round(Math.random() * 1000000);
    /**
     * Static credentials added to every request body; this class copies them onto the next
     * screen's static fields in the same way when it switches screens.
     */
    static String uid;
    static String pwd;

    /**
     * Outputs of convert_company, convert_date and convert_bet. buy0 and buy1 copy them in their
     * field initializers, so the converts must run before a task is constructed or the task sends
     * stale or null values.
     */
    private String arr_company, arr_date, arr_bet;
    /**
     * Read by buy0 and buy1 before posting: an empty value or one of NBA, IF, D and CO lets the
     * request go out; any other value is returned as "FERROR " plus the value, shown in a dialog
     * and saved as last_buy_error.
     */
    String Error = "";
    List<String> ldrawdate = new ArrayList<>(), lcompanies = new ArrayList<>();
    String[] companies;
    /**
     * draw_date1 keeps the tab-separated cached dates copied from preferences in onCreate.
     * loaddrawdays and loadcodemap declare fields or locals named draw_date1 and draw_code that
     * hide these statics.
     */
    static String sp_lang = "", sp_textsize, draw_date1, draw_code = "";
    static String sp_theme;
    static String copy = "";
    /**
     * Colour strings picked in onCreate from the theme preference: theme "L" gets the first set,
     * every other theme the second.
     */
    static String dcolor, ccolor, acolor = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme, text size and language come from the default preferences, falling back to string
        // resources. The theme has to be known here because setTheme below must run before
        // setContentView for the inflated layout to use it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        textsize = Utility.TextSize(sp_textsize);

        if (sp_theme.equals("L")) {
            dcolor = "#000000";
            ccolor = "#4CC417";
            acolor = "#4CC417";
        } else {
            dcolor = "#00FF00";
            ccolor = "#FFFF00";
            acolor = "#00FF00";
        }

        // setTheme is called before setContentView so the views inflated from new_bet_4d take the
        // chosen theme; calling it after inflation would leave them unthemed.
        setTheme(Utility.Theme(sp_theme));
        setTitle(R.string.bet_4d);
        setContentView(R.layout.new_bet_4d);

        // setSupportActionBar must come before getSupportActionBar, which otherwise has no
        // toolbar-backed bar on which to enable the Up arrow handled by onSupportNavigateUp.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // Both prefs must be present to build the date list. Otherwise the draw days are requested,
        // and loaddrawdays keeps them and sets the date view.
        if (sp.getString("draw_date1", "").equals("") || sp.getString("draw_code", "").equals(""))
            new loaddrawdays().execute();

        // This is the same two-preference test as the one above, inverted. Exactly one of the two
        // branches runs: either the server fetch or the local build from cached values.
        if (!sp.getString("draw_date1", "").equals("") && !sp.getString("draw_code", "").equals("")) {
            draw_date1 = sp.getString("draw_date1", "");
            // Cached dates are tab-separated yyyymmdd strings. Each gets a '/' at index 4 and then
            // at index 7, where the second index already counts the first slash, so 12345678
            // becomes 1234/5678 and then 1234/56/78.
            String[] arr_draw_date = draw_date1.split("\\t");
            List<String> list = new ArrayList<>();

            for (int i = 0; i < arr_draw_date.length; i++) {
                sort_date = new StringBuilder(arr_draw_date[i]);
                sort_date.insert(4, "/");
                sort_date.insert(7, "/");
                list.add(String.valueOf(sort_date));
            }

            // Joins the formatted list and splits it again to get the String[] that
            // AlertDialog.setItems needs; array[0], the first cached date, becomes the default
            // shown below.
            final String[] array = TextUtils.join(",", list).split(",");

            mDisplayDate = findViewById(R.id.draw_date);
            mDisplayDate.setText(array[0]);
            // Tapping the date opens a list of all cached dates, and choosing one replaces the
            // shown text. That text is what convert_date cuts down at buy time.
            mDisplayDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewBet4DActivity.this);
                    builder.setTitle("Select Date");
                    builder.setItems(array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mDisplayDate.setText(array[which]);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }

        l_companies = findViewById(R.id.l_companies);
        et_companies = findViewById(R.id.et_companies);
        ll_keyboard = findViewById(R.id.ll_keyboard);
        but_5d = findViewById(R.id.but_5d);
        but_6d = findViewById(R.id.but_6d);
        but_su = findViewById(R.id.but_su);

        // The hint is a fixed English string here rather than a resource, unlike the title set
        // from R.string.bet_4d.
        l_companies.setHint("Companies");
        // TYPE_NULL keeps the soft keyboard from opening. The field is filled only through
        // dialog_companies.
        et_companies.setInputType(InputType.TYPE_NULL);

        til_remark = findViewById(R.id.til_remark);
        til_pnum = findViewById(R.id.til_pnum);
        tie_remark = findViewById(R.id.tie_remark);
        tie_pnum = findViewById(R.id.tie_pnum);
        betnumber1 = findViewById(R.id.betnumber1);
        betnumber2 = findViewById(R.id.betnumber2);
        betnumber3 = findViewById(R.id.betnumber3);
        betnumber4 = findViewById(R.id.betnumber4);
        betnumber5 = findViewById(R.id.betnumber5);
        betnumber6 = findViewById(R.id.betnumber6);
        betnumber7 = findViewById(R.id.betnumber7);
        betnumber8 = findViewById(R.id.betnumber8);
        betnumber9 = findViewById(R.id.betnumber9);
        betnumber10 = findViewById(R.id.betnumber10);
        bet_b1 = findViewById(R.id.bet_b1);
        bet_b2 = findViewById(R.id.bet_b2);
        bet_b3 = findViewById(R.id.bet_b3);
        bet_b4 = findViewById(R.id.bet_b4);
        bet_b5 = findViewById(R.id.bet_b5);
        bet_b6 = findViewById(R.id.bet_b6);
        bet_b7 = findViewById(R.id.bet_b7);
        bet_b8 = findViewById(R.id.bet_b8);
        bet_b9 = findViewById(R.id.bet_b9);
        bet_b10 = findViewById(R.id.bet_b10);
        bet_s1 = findViewById(R.id.bet_s1);
        bet_s2 = findViewById(R.id.bet_s2);
        bet_s3 = findViewById(R.id.bet_s3);
        bet_s4 = findViewById(R.id.bet_s4);
        bet_s5 = findViewById(R.id.bet_s5);
        bet_s6 = findViewById(R.id.bet_s6);
        bet_s7 = findViewById(R.id.bet_s7);
        bet_s8 = findViewById(R.id.bet_s8);
        bet_s9 = findViewById(R.id.bet_s9);
        bet_s10 = findViewById(R.id.bet_s10);
        bet_a1 = findViewById(R.id.bet_a1);
        bet_a2 = findViewById(R.id.bet_a2);
        bet_a3 = findViewById(R.id.bet_a3);
        bet_a4 = findViewById(R.id.bet_a4);
        bet_a5 = findViewById(R.id.bet_a5);
        bet_a6 = findViewById(R.id.bet_a6);
        bet_a7 = findViewById(R.id.bet_a7);
        bet_a8 = findViewById(R.id.bet_a8);
        bet_a9 = findViewById(R.id.bet_a9);
        bet_a10 = findViewById(R.id.bet_a10);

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

        // Runs on every create whether or not the draw data was cached, so the company list and
        // its ticks are rebuilt from the server each time the screen opens; dialog_companies needs
        // its result.
        new loadcodemap().execute();

        // Tapping the company field opens the multi-choice dialog, which is the only route by
        // which the field gets text.
        et_companies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_companies();
            }
        });

        // Switches to the 5D screen. startActivity only queues the launch, so the statics assigned
        // right after it are in place before NewBet5DActivity's onCreate runs. finish removes this
        // screen from the back stack.
        but_5d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), NewBet5DActivity.class);
                startActivity(i);
                NewBet5DActivity.uid = uid;
                NewBet5DActivity.pwd = pwd;
                finish();
            }
        });

        // Same hand-over as the 5D button, aimed at NewBet6DActivity's static uid and pwd.
        but_6d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), NewBet6DActivity.class);
                startActivity(i);
                NewBet6DActivity.uid = uid;
                NewBet6DActivity.pwd = pwd;
                finish();
            }
        });

        // Same hand-over again, aimed at NewBetSUActivity, after which this screen finishes.
        but_su.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), NewBetSUActivity.class);
                startActivity(i);
                NewBetSUActivity.uid = uid;
                NewBetSUActivity.pwd = pwd;
                finish();
            }
        });

    }

    /**
     * Handles the a, b and s copy-down check boxes, chosen by view id. Ticking copies row 1's
     * value in that column into rows 2 to 10, but only when row 1 has both a number and a value in
     * that column. Unticking empties rows 2 to 10 of that column whatever they hold. Bet numbers
     * are never copied, so the copied values only become bets on rows whose number the user
     * enters.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        // Looks up the same views that onCreate already bound, so the fields end up pointing at
        // the same objects as before.
        betnumber1 = findViewById(R.id.betnumber1);
        betnumber2 = findViewById(R.id.betnumber2);
        betnumber3 = findViewById(R.id.betnumber3);
        betnumber4 = findViewById(R.id.betnumber4);
        betnumber5 = findViewById(R.id.betnumber5);
        betnumber6 = findViewById(R.id.betnumber6);
        betnumber7 = findViewById(R.id.betnumber7);
        betnumber8 = findViewById(R.id.betnumber8);
        betnumber9 = findViewById(R.id.betnumber9);
        betnumber10 = findViewById(R.id.betnumber10);
        bet_b1 = findViewById(R.id.bet_b1);
        bet_b2 = findViewById(R.id.bet_b2);
        bet_b3 = findViewById(R.id.bet_b3);
        bet_b4 = findViewById(R.id.bet_b4);
        bet_b5 = findViewById(R.id.bet_b5);
        bet_b6 = findViewById(R.id.bet_b6);
        bet_b7 = findViewById(R.id.bet_b7);
        bet_b8 = findViewById(R.id.bet_b8);
        bet_b9 = findViewById(R.id.bet_b9);
        bet_b10 = findViewById(R.id.bet_b10);
        bet_s1 = findViewById(R.id.bet_s1);
        bet_s2 = findViewById(R.id.bet_s2);
        bet_s3 = findViewById(R.id.bet_s3);
        bet_s4 = findViewById(R.id.bet_s4);
        bet_s5 = findViewById(R.id.bet_s5);
        bet_s6 = findViewById(R.id.bet_s6);
        bet_s7 = findViewById(R.id.bet_s7);
        bet_s8 = findViewById(R.id.bet_s8);
        bet_s9 = findViewById(R.id.bet_s9);
        bet_s10 = findViewById(R.id.bet_s10);
        bet_a1 = findViewById(R.id.bet_a1);
        bet_a2 = findViewById(R.id.bet_a2);
        bet_a3 = findViewById(R.id.bet_a3);
        bet_a4 = findViewById(R.id.bet_a4);
        bet_a5 = findViewById(R.id.bet_a5);
        bet_a6 = findViewById(R.id.bet_a6);
        bet_a7 = findViewById(R.id.bet_a7);
        bet_a8 = findViewById(R.id.bet_a8);
        bet_a9 = findViewById(R.id.bet_a9);
        bet_a10 = findViewById(R.id.bet_a10);

        switch (view.getId()) {
            // Example: row 1 with number 1234 and a value 2, when the a box is ticked, puts 2 into
            // bet_a2 through bet_a10. With row 1's number empty, ticking changes nothing.
            case R.id.checkbox_a:
                if (checked) {
                    if (!(betnumber1.getText().toString().isEmpty()) && !(bet_a1.getText().toString().isEmpty())) {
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
            case R.id.checkbox_b:
                if (checked) {
                    if (!(betnumber1.getText().toString().isEmpty()) && !(bet_b1.getText().toString().isEmpty())) {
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
            case R.id.checkbox_s:
                if (checked) {
                    if (!(betnumber1.getText().toString().isEmpty()) && !(bet_s1.getText().toString().isEmpty())) {
                        bet_s2.setText(bet_s1.getText());
                        bet_s3.setText(bet_s1.getText());
                        bet_s4.setText(bet_s1.getText());
                        bet_s5.setText(bet_s1.getText());
                        bet_s6.setText(bet_s1.getText());
                        bet_s7.setText(bet_s1.getText());
                        bet_s8.setText(bet_s1.getText());
                        bet_s9.setText(bet_s1.getText());
                        bet_s10.setText(bet_s1.getText());
                    }
                } else {
                    bet_s2.setText("");
                    bet_s3.setText("");
                    bet_s4.setText("");
                    bet_s5.setText("");
                    bet_s6.setText("");
                    bet_s7.setText("");
                    bet_s8.setText("");
                    bet_s9.setText("");
                    bet_s10.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the text from index 8 onward. For a 10-character "yyyy/mm/dd" that is the last two
     * characters. mDisplayDate is assigned in onCreate from the kept draw prefs, or by loaddrawdays.
     */
    public void convert_date() {
        StringBuilder sort_date = new StringBuilder(mDisplayDate.getText().toString());
        sort_date.delete(0, 8);
        arr_date = sort_date.toString();
    }

    /**
     * Turns the comma-separated company text into arr_company. Blank entries are skipped, the
     * characters at index 1 and 2 of each entry are deleted, and the rest are joined after a '#'.
     * Example: "abcde,vwxyz" gives "ade" and "vyz", so arr_company is "#adevyz", and an empty
     * field gives just "#".
     */
    public void convert_companies() {
        String[] arr_companies = et_companies.getText().toString().split(",");
        List<String> list = new ArrayList<>();

        for (int i = 0; i < arr_companies.length; i++) {
            if (arr_companies[i].isEmpty())
                continue;
            sort_company = new StringBuilder(arr_companies[i]);
            // StringBuilder.delete clamps the end index to the length, so a one-character entry
            // stays whole and a two-character one keeps only its first character. Entries come
            // from loadcodemap as code, '=' and second field, so for a one-character code the pair
            // removed is the '=' and the next character.
            sort_company.delete(1, 3);
            list.add(String.valueOf(sort_company));
        }
        arr_company = "#" + TextUtils.join("", list);
    }

    /**
     * Builds one bet line per row and joins all ten, each followed by a newline, into arr_bet. A
     * line holds the number and then its b, s and a fields up to the last one filled. A filled a
     * gives number#b#s#a even when b or s is empty; otherwise a filled s gives number#b#s;
     * otherwise a filled b gives number#b. Each inner case needs a number, so a row without one
     * gives an empty line.
     */
    public void convert_bet() {
        String arr_bet1 = "", arr_bet2 = "", arr_bet3 = "", arr_bet4 = "", arr_bet5 = "", arr_bet6 = "", arr_bet7 = "", arr_bet8 = "", arr_bet9 = "", arr_bet10 = "";

        // && binds tighter than ||, so this gate passes when number and b are both filled, or when
        // s or a is filled on its own. The inner tests then separately require the number.
        if (!(betnumber1.getText().toString().isEmpty()) && !(bet_b1.getText().toString().isEmpty()) || !(bet_s1.getText().toString().isEmpty()) || !(bet_a1.getText().toString().isEmpty())) {
            // Example: number 1234, b empty, s 3 and a empty fail the first test, match the
            // second, and give 1234##3.
            if (!(betnumber1.getText().toString().isEmpty()) && !(bet_a1.getText().toString().isEmpty()))
                arr_bet1 = betnumber1.getText().toString() + "#" + bet_b1.getText().toString() + "#" + bet_s1.getText().toString() + "#" + bet_a1.getText().toString();
            else if (!(betnumber1.getText().toString().isEmpty()) && !(bet_s1.getText().toString().isEmpty()))
                arr_bet1 = betnumber1.getText().toString() + "#" + bet_b1.getText().toString() + "#" + bet_s1.getText().toString();
            else if (!(betnumber1.getText().toString().isEmpty()) && !(bet_b1.getText().toString().isEmpty()))
                arr_bet1 = betnumber1.getText().toString() + "#" + bet_b1.getText().toString();
        }

        // The row's spinner label then adds markers. Each test uses contains on the label and runs
        // on the already-changed string, and each needs at least five characters, as in 1234#1. A
        // label holding more than one keyword gets each matching marker in this order. For 1234#1,
        // Pusing gives *1234#1.
        if (arr_bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet1);
            sb.insert(0, "*");
            arr_bet1 = sb.toString();
        }
        // IBox puts two asterisks in front: 1234#1 becomes **1234#1.
        if (arr_bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet1);
            sb.insert(0, "**");
            arr_bet1 = sb.toString();
        }
        // Tail3 inserts after the first character: 1234#1 becomes 1*234#1.
        if (arr_bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet1);
            sb.insert(1, "*");
            arr_bet1 = sb.toString();
        }
        // Head3 inserts at index 3: 1234#1 becomes 123*4#1.
        if (arr_bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet1);
            sb.insert(3, "*");
            arr_bet1 = sb.toString();
        }
        // Reverse adds '*' in front and then at index 5 of the new string, which follows a
        // four-digit number: 1234#1 becomes *1234#1 and then *1234*#1.
        if (arr_bet1.length() >= 5 && spinner1.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet1);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet1 = sb.toString();
        }

        // Rows 2 to 10 repeat row 1's build and marker steps with their own fields and spinner.
        // For example, number 4321 with b 2 and s 1 gives 4321#2#1 here.
        if (!(betnumber2.getText().toString().isEmpty()) && !(bet_b2.getText().toString().isEmpty()) || !(bet_s2.getText().toString().isEmpty()) || !(bet_a2.getText().toString().isEmpty())) {
            if (!(betnumber2.getText().toString().isEmpty()) && !(bet_a2.getText().toString().isEmpty()))
                arr_bet2 = betnumber2.getText().toString() + "#" + bet_b2.getText().toString() + "#" + bet_s2.getText().toString() + "#" + bet_a2.getText().toString();
            else if (!(betnumber2.getText().toString().isEmpty()) && !(bet_s2.getText().toString().isEmpty()))
                arr_bet2 = betnumber2.getText().toString() + "#" + bet_b2.getText().toString() + "#" + bet_s2.getText().toString();
            else if (!(betnumber2.getText().toString().isEmpty()) && !(bet_b2.getText().toString().isEmpty()))
                arr_bet2 = betnumber2.getText().toString() + "#" + bet_b2.getText().toString();
        }

        if (arr_bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet2);
            sb.insert(0, "*");
            arr_bet2 = sb.toString();
        }
        if (arr_bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet2);
            sb.insert(0, "**");
            arr_bet2 = sb.toString();
        }
        if (arr_bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet2);
            sb.insert(1, "*");
            arr_bet2 = sb.toString();
        }
        if (arr_bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet2);
            sb.insert(3, "*");
            arr_bet2 = sb.toString();
        }
        if (arr_bet2.length() >= 5 && spinner2.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet2);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet2 = sb.toString();
        }

        // Row 3 example: number 5678 with only a filled as 1 passes the outer gate through the a
        // test and gives 5678###1, because the empty b and s still take their places.
        if (!(betnumber3.getText().toString().isEmpty()) && !(bet_b3.getText().toString().isEmpty()) || !(bet_s3.getText().toString().isEmpty()) || !(bet_a3.getText().toString().isEmpty())) {
            if (!(betnumber3.getText().toString().isEmpty()) && !(bet_a3.getText().toString().isEmpty()))
                arr_bet3 = betnumber3.getText().toString() + "#" + bet_b3.getText().toString() + "#" + bet_s3.getText().toString() + "#" + bet_a3.getText().toString();
            else if (!(betnumber3.getText().toString().isEmpty()) && !(bet_s3.getText().toString().isEmpty()))
                arr_bet3 = betnumber3.getText().toString() + "#" + bet_b3.getText().toString() + "#" + bet_s3.getText().toString();
            else if (!(betnumber3.getText().toString().isEmpty()) && !(bet_b3.getText().toString().isEmpty()))
                arr_bet3 = betnumber3.getText().toString() + "#" + bet_b3.getText().toString();
        }

        if (arr_bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet3);
            sb.insert(0, "*");
            arr_bet3 = sb.toString();
        }
        if (arr_bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet3);
            sb.insert(0, "**");
            arr_bet3 = sb.toString();
        }
        if (arr_bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet3);
            sb.insert(1, "*");
            arr_bet3 = sb.toString();
        }
        if (arr_bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet3);
            sb.insert(3, "*");
            arr_bet3 = sb.toString();
        }
        if (arr_bet3.length() >= 5 && spinner3.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet3);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet3 = sb.toString();
        }

        // Row 4 example: an empty number with s filled passes the outer gate, but every inner case
        // needs the number, so arr_bet4 stays empty and adds only a blank line.
        if (!(betnumber4.getText().toString().isEmpty()) && !(bet_b4.getText().toString().isEmpty()) || !(bet_s4.getText().toString().isEmpty()) || !(bet_a4.getText().toString().isEmpty())) {
            if (!(betnumber4.getText().toString().isEmpty()) && !(bet_a4.getText().toString().isEmpty()))
                arr_bet4 = betnumber4.getText().toString() + "#" + bet_b4.getText().toString() + "#" + bet_s4.getText().toString() + "#" + bet_a4.getText().toString();
            else if (!(betnumber4.getText().toString().isEmpty()) && !(bet_s4.getText().toString().isEmpty()))
                arr_bet4 = betnumber4.getText().toString() + "#" + bet_b4.getText().toString() + "#" + bet_s4.getText().toString();
            else if (!(betnumber4.getText().toString().isEmpty()) && !(bet_b4.getText().toString().isEmpty()))
                arr_bet4 = betnumber4.getText().toString() + "#" + bet_b4.getText().toString();
        }

        if (arr_bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet4);
            sb.insert(0, "*");
            arr_bet4 = sb.toString();
        }
        if (arr_bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet4);
            sb.insert(0, "**");
            arr_bet4 = sb.toString();
        }
        if (arr_bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet4);
            sb.insert(1, "*");
            arr_bet4 = sb.toString();
        }
        if (arr_bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet4);
            sb.insert(3, "*");
            arr_bet4 = sb.toString();
        }
        if (arr_bet4.length() >= 5 && spinner4.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet4);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet4 = sb.toString();
        }

        if (!(betnumber5.getText().toString().isEmpty()) && !(bet_b5.getText().toString().isEmpty()) || !(bet_s5.getText().toString().isEmpty()) || !(bet_a5.getText().toString().isEmpty())) {
            if (!(betnumber5.getText().toString().isEmpty()) && !(bet_a5.getText().toString().isEmpty()))
                arr_bet5 = betnumber5.getText().toString() + "#" + bet_b5.getText().toString() + "#" + bet_s5.getText().toString() + "#" + bet_a5.getText().toString();
            else if (!(betnumber5.getText().toString().isEmpty()) && !(bet_s5.getText().toString().isEmpty()))
                arr_bet5 = betnumber5.getText().toString() + "#" + bet_b5.getText().toString() + "#" + bet_s5.getText().toString();
            else if (!(betnumber5.getText().toString().isEmpty()) && !(bet_b5.getText().toString().isEmpty()))
                arr_bet5 = betnumber5.getText().toString() + "#" + bet_b5.getText().toString();
        }

        if (arr_bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet5);
            sb.insert(0, "*");
            arr_bet5 = sb.toString();
        }
        // With IBox on row 5, a line of 9999#1#1 becomes **9999#1#1; the two asterisks go in as
        // one insert at index 0.
        if (arr_bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet5);
            sb.insert(0, "**");
            arr_bet5 = sb.toString();
        }
        if (arr_bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet5);
            sb.insert(1, "*");
            arr_bet5 = sb.toString();
        }
        if (arr_bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet5);
            sb.insert(3, "*");
            arr_bet5 = sb.toString();
        }
        if (arr_bet5.length() >= 5 && spinner5.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet5);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet5 = sb.toString();
        }

        // Row 6 example: number 123 with b 1 gives 123#1, exactly five characters, so markers
        // still apply; Head3 would make it 123*#1.
        if (!(betnumber6.getText().toString().isEmpty()) && !(bet_b6.getText().toString().isEmpty()) || !(bet_s6.getText().toString().isEmpty()) || !(bet_a6.getText().toString().isEmpty())) {
            if (!(betnumber6.getText().toString().isEmpty()) && !(bet_a6.getText().toString().isEmpty()))
                arr_bet6 = betnumber6.getText().toString() + "#" + bet_b6.getText().toString() + "#" + bet_s6.getText().toString() + "#" + bet_a6.getText().toString();
            else if (!(betnumber6.getText().toString().isEmpty()) && !(bet_s6.getText().toString().isEmpty()))
                arr_bet6 = betnumber6.getText().toString() + "#" + bet_b6.getText().toString() + "#" + bet_s6.getText().toString();
            else if (!(betnumber6.getText().toString().isEmpty()) && !(bet_b6.getText().toString().isEmpty()))
                arr_bet6 = betnumber6.getText().toString() + "#" + bet_b6.getText().toString();
        }

        if (arr_bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet6);
            sb.insert(0, "*");
            arr_bet6 = sb.toString();
        }
        if (arr_bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet6);
            sb.insert(0, "**");
            arr_bet6 = sb.toString();
        }
        if (arr_bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet6);
            sb.insert(1, "*");
            arr_bet6 = sb.toString();
        }
        if (arr_bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet6);
            sb.insert(3, "*");
            arr_bet6 = sb.toString();
        }
        if (arr_bet6.length() >= 5 && spinner6.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet6);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet6 = sb.toString();
        }

        if (!(betnumber7.getText().toString().isEmpty()) && !(bet_b7.getText().toString().isEmpty()) || !(bet_s7.getText().toString().isEmpty()) || !(bet_a7.getText().toString().isEmpty())) {
            if (!(betnumber7.getText().toString().isEmpty()) && !(bet_a7.getText().toString().isEmpty()))
                arr_bet7 = betnumber7.getText().toString() + "#" + bet_b7.getText().toString() + "#" + bet_s7.getText().toString() + "#" + bet_a7.getText().toString();
            else if (!(betnumber7.getText().toString().isEmpty()) && !(bet_s7.getText().toString().isEmpty()))
                arr_bet7 = betnumber7.getText().toString() + "#" + bet_b7.getText().toString() + "#" + bet_s7.getText().toString();
            else if (!(betnumber7.getText().toString().isEmpty()) && !(bet_b7.getText().toString().isEmpty()))
                arr_bet7 = betnumber7.getText().toString() + "#" + bet_b7.getText().toString();
        }

        if (arr_bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet7);
            sb.insert(0, "*");
            arr_bet7 = sb.toString();
        }
        if (arr_bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet7);
            sb.insert(0, "**");
            arr_bet7 = sb.toString();
        }
        // Row 7 with Tail3 on 1234#1#2 gives 1*234#1#2; the insert index does not depend on how
        // many amount fields follow.
        if (arr_bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet7);
            sb.insert(1, "*");
            arr_bet7 = sb.toString();
        }
        if (arr_bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet7);
            sb.insert(3, "*");
            arr_bet7 = sb.toString();
        }
        if (arr_bet7.length() >= 5 && spinner7.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet7);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet7 = sb.toString();
        }

        // Row 8 example: number 1 with b 5 gives 1#5, only three characters, so the length check
        // skips every marker for this row.
        if (!(betnumber8.getText().toString().isEmpty()) && !(bet_b8.getText().toString().isEmpty()) || !(bet_s8.getText().toString().isEmpty()) || !(bet_a8.getText().toString().isEmpty())) {
            if (!(betnumber8.getText().toString().isEmpty()) && !(bet_a8.getText().toString().isEmpty()))
                arr_bet8 = betnumber8.getText().toString() + "#" + bet_b8.getText().toString() + "#" + bet_s8.getText().toString() + "#" + bet_a8.getText().toString();
            else if (!(betnumber8.getText().toString().isEmpty()) && !(bet_s8.getText().toString().isEmpty()))
                arr_bet8 = betnumber8.getText().toString() + "#" + bet_b8.getText().toString() + "#" + bet_s8.getText().toString();
            else if (!(betnumber8.getText().toString().isEmpty()) && !(bet_b8.getText().toString().isEmpty()))
                arr_bet8 = betnumber8.getText().toString() + "#" + bet_b8.getText().toString();
        }

        if (arr_bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet8);
            sb.insert(0, "*");
            arr_bet8 = sb.toString();
        }
        if (arr_bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet8);
            sb.insert(0, "**");
            arr_bet8 = sb.toString();
        }
        if (arr_bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet8);
            sb.insert(1, "*");
            arr_bet8 = sb.toString();
        }
        if (arr_bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet8);
            sb.insert(3, "*");
            arr_bet8 = sb.toString();
        }
        if (arr_bet8.length() >= 5 && spinner8.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet8);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet8 = sb.toString();
        }

        if (!(betnumber9.getText().toString().isEmpty()) && !(bet_b9.getText().toString().isEmpty()) || !(bet_s9.getText().toString().isEmpty()) || !(bet_a9.getText().toString().isEmpty())) {
            if (!(betnumber9.getText().toString().isEmpty()) && !(bet_a9.getText().toString().isEmpty()))
                arr_bet9 = betnumber9.getText().toString() + "#" + bet_b9.getText().toString() + "#" + bet_s9.getText().toString() + "#" + bet_a9.getText().toString();
            else if (!(betnumber9.getText().toString().isEmpty()) && !(bet_s9.getText().toString().isEmpty()))
                arr_bet9 = betnumber9.getText().toString() + "#" + bet_b9.getText().toString() + "#" + bet_s9.getText().toString();
            else if (!(betnumber9.getText().toString().isEmpty()) && !(bet_b9.getText().toString().isEmpty()))
                arr_bet9 = betnumber9.getText().toString() + "#" + bet_b9.getText().toString();
        }

        if (arr_bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet9);
            sb.insert(0, "*");
            arr_bet9 = sb.toString();
        }
        if (arr_bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet9);
            sb.insert(0, "**");
            arr_bet9 = sb.toString();
        }
        if (arr_bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet9);
            sb.insert(1, "*");
            arr_bet9 = sb.toString();
        }
        if (arr_bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet9);
            sb.insert(3, "*");
            arr_bet9 = sb.toString();
        }
        // Row 9 with Reverse on 1234#1#2 gives *1234#1#2 and then *1234*#1#2; the second insert
        // counts the first asterisk.
        if (arr_bet9.length() >= 5 && spinner9.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet9);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet9 = sb.toString();
        }

        // Row 10 is the last row; nothing beyond ten rows is read.
        if (!(betnumber10.getText().toString().isEmpty()) && !(bet_b10.getText().toString().isEmpty()) || !(bet_s10.getText().toString().isEmpty()) || !(bet_a10.getText().toString().isEmpty())) {
            if (!(betnumber10.getText().toString().isEmpty()) && !(bet_a10.getText().toString().isEmpty()))
                arr_bet10 = betnumber10.getText().toString() + "#" + bet_b10.getText().toString() + "#" + bet_s10.getText().toString() + "#" + bet_a10.getText().toString();
            else if (!(betnumber10.getText().toString().isEmpty()) && !(bet_s10.getText().toString().isEmpty()))
                arr_bet10 = betnumber10.getText().toString() + "#" + bet_b10.getText().toString() + "#" + bet_s10.getText().toString();
            else if (!(betnumber10.getText().toString().isEmpty()) && !(bet_b10.getText().toString().isEmpty()))
                arr_bet10 = betnumber10.getText().toString() + "#" + bet_b10.getText().toString();
        }

        if (arr_bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Pusing")) {
            StringBuilder sb = new StringBuilder(arr_bet10);
            sb.insert(0, "*");
            arr_bet10 = sb.toString();
        }
        if (arr_bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("IBox")) {
            StringBuilder sb = new StringBuilder(arr_bet10);
            sb.insert(0, "**");
            arr_bet10 = sb.toString();
        }
        if (arr_bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Tail3")) {
            StringBuilder sb = new StringBuilder(arr_bet10);
            sb.insert(1, "*");
            arr_bet10 = sb.toString();
        }
        if (arr_bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Head3")) {
            StringBuilder sb = new StringBuilder(arr_bet10);
            sb.insert(3, "*");
            arr_bet10 = sb.toString();
        }
        if (arr_bet10.length() >= 5 && spinner10.getSelectedItem().toString().contains("Reverse")) {
            StringBuilder sb = new StringBuilder(arr_bet10);
            sb.insert(0, "*");
            sb.insert(5, "*");
            arr_bet10 = sb.toString();
        }

        // All ten lines are always produced, blank ones included, each ending with a newline. With
        // only row 1 filled as 1234#1, the value is 1234#1 followed by ten newlines.
        arr_bet = arr_bet1 + "\n" + arr_bet2 + "\n" + arr_bet3 + "\n" + arr_bet4 + "\n" + arr_bet5 + "\n" + arr_bet6 + "\n" + arr_bet7 + "\n" + arr_bet8 + "\n" + arr_bet9 + "\n" + arr_bet10 + "\n";
    }

    /**
     * Shows the companies with their current ticks. Both companies and selected_companies are
     * filled by loadcodemap's onPostExecute and are unset before it finishes. The dialog writes
     * into selected_companies directly, and set_companies rewrites the field on every tick and
     * again on OK, so closing the dialog another way still keeps the ticks made so far.
     */
    public void dialog_companies() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.companies)
                .setMultiChoiceItems(companies, selected_companies, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position, boolean checked) {
                        selected_companies[position] = checked;
                        set_companies();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        set_companies();
                    }
                });
        builder.show();
    }

    /**
     * Rebuilds the field text from the ticked entries of ItemsIntoList, joined with commas in list
     * order. For example, three companies with the middle one unticked give "first,third". Nothing
     * happens while selected_companies is null, and with none ticked the field becomes empty. Any
     * ticked index needs ItemsIntoList to be set.
     */
    public void set_companies() {
        sb_companies = new StringBuilder();
        if (selected_companies != null) {
            for (int i = 0; i < selected_companies.length; i++) {
                if (selected_companies[i]) {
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
     * Empties all forty number and amount fields, but only when passed "y". Spinners, check boxes,
     * companies, date, phone and remark are left as they are.
     */
    public void clear_screen(String clear) {
        if (clear.equals("y")) {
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

            bet_s1.setText("");
            bet_s2.setText("");
            bet_s3.setText("");
            bet_s4.setText("");
            bet_s5.setText("");
            bet_s6.setText("");
            bet_s7.setText("");
            bet_s8.setText("");
            bet_s9.setText("");
            bet_s10.setText("");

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
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }

    /**
     * Clears and inflates the bet menu again each time it is prepared, so the items come fresh
     * from the resource on every showing instead of being kept from onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bet, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.buy_100c) {
            // Any bet number exactly two characters long blocks the buy and shows the npaq2
            // message; nothing is converted or sent. Other lengths, empty included, go on to the
            // build.
            if (betnumber1.length() == 2 || betnumber2.length() == 2 || betnumber3.length() == 2 || betnumber4.length() == 2 || betnumber5.length() == 2 || betnumber6.length() == 2 || betnumber7.length() == 2 || betnumber8.length() == 2 || betnumber9.length() == 2 || betnumber10.length() == 2) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(R.string.npaq2);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                // The three converts must run before buy0 is constructed, because buy0 copies
                // arr_date, arr_company and arr_bet, plus the phone and remark text, in its field
                // initializers.
                convert_date();
                convert_companies();
                convert_bet();
                // buy_100c uses buy0, whose npaq header has @partial=0. The plain buy item uses
                // buy1 with @partial=1; otherwise the two requests are built the same way.
                new buy0().execute();
                return true;
            }
        } else if (item.getItemId() == R.id.buy) {
            if (betnumber1.length() == 2 || betnumber2.length() == 2 || betnumber3.length() == 2 || betnumber4.length() == 2 || betnumber5.length() == 2 || betnumber6.length() == 2 || betnumber7.length() == 2 || betnumber8.length() == 2 || betnumber9.length() == 2 || betnumber10.length() == 2) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(R.string.npaq2);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                convert_date();
                convert_companies();
                convert_bet();
                new buy1().execute();
                return true;
            }
        } else if (item.getItemId() == R.id.switch_hh) {
            // Opens BetHHActivity on top of this screen, which stays open, and hands over the
            // credentials through statics set just after the launch is queued.
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid = uid;
            BetHHActivity.pwd = pwd;
            return true;
        } else if (item.getItemId() == R.id.last_buy_error) {
            // Shows the text that buy0 or buy1 last saved under last_buy_error, or an empty
            // message when nothing has been saved.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.last_buy_error));
            builder.setMessage(sp.getString("last_buy_error", ""));
            builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.last_ticket) {
            // Reopens the last saved ticket with request code 0, so a RESULT_OK return goes
            // through onActivityResult to refresh. Here sms is "N" and auto_print is false, unlike
            // the values that buy0 and buy1 pass after a new buy.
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
        } else if (item.getItemId() == R.id.check_balance) {
            // Runs the op=accenq request; its result appears in a dialog from
            // loadaccbalance.onPostExecute.
            new loadaccbalance().execute();
            return true;
        } else if (item.getItemId() == R.id.back_to_menu) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and drops the
            // screens above it. copy is cleared here as on every other exit from this screen.
            copy = "";
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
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
        switch (requestCode) {
            case 0:
                // Request code 0 is used for every TicketActivity launch in this class, and a
                // RESULT_OK from it restarts this screen through refresh.
                if (resultCode == RESULT_OK) {
                    refresh();
                }
                break;
            case PICK_CONTACT:
                // Looks up the picked contact. If it reports a phone number, the contact's first
                // phone row is queried and its number is inserted at the cursor of the focused
                // field.
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed; a value above zero
                        // means the contact has at least one number to query.
                        if (Integer.parseInt(hasPhone) > 0) {
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            if (phones.moveToFirst()) {
                                String contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int contactType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                // The focused view is cast to TextInputEditText, so a pick is
                                // expected only while a field of that type has focus. The number
                                // is inserted at the caret and the existing text is kept.
                                TextInputEditText currentFocus = (TextInputEditText) getWindow().getCurrentFocus();
                                Editable editable = currentFocus.getText();
                                int start = currentFocus.getSelectionStart();
                                editable.insert(start, contactNumber);
                            }
                            // The phone cursor is closed once its first row is read, and the
                            // contact cursor right after, whether or not a number was found.
                            phones.close();
                        }
                    }
                    c.close();
                }
                break;
        }
    }

    /**
     * Restarts the screen with the same Intent. finish followed by startActivity gives a new
     * instance, so fields and seq are rebuilt and both server lists are fetched again; copy is
     * cleared first.
     */
    private void refresh() {
        NewBet4DActivity.copy = "";
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onBackPressed() {
        // copy is cleared on Back as well, so a later open of this screen starts with it empty.
        NewBet4DActivity.copy = "";
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up on the toolbar clears copy and finishes the screen the same way as Back, without
        // going through onBackPressed.
        NewBet4DActivity.copy = "";
        finish();
        return true;
    }

    /**
     * Fetches the company list with op=codemap and fills companies, selected_companies and
     * ItemsIntoList from the reply, with every company ticked.
     */
    class loadcodemap extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";
        /**
         * companies_a collects the draw_code1 values and companies_n the draw_code values, in
         * reply order, so index i of each belongs to the same company.
         */
        List<String> companies_a = new ArrayList<>(), companies_n = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog cannot be cancelled, so the screen stays blocked until
            // onPostExecute dismisses it, on failure as well as on success.
            LDialog = new ProgressDialog(NewBet4DActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder();
            // The body carries the static uid and pwd plus op. onPostExecute treats the words
            // NO-CONNECTION, URL-INVALID, TIMEOUT and ERROR as transport failures and parses
            // anything else as a reply.
            builder.appendQueryParameter("uid", uid);
            builder.appendQueryParameter("pwd", pwd);
            builder.appendQueryParameter("op", "codemap");
            return http.checkHTTPServer(NewBet4DActivity.this, "POST", builder);
        }

        @Override
        protected void onPostExecute(String result) {
            LDialog.dismiss();
            // Each ternary keeps err_msg unless its own word matches, so exactly one message is
            // chosen for these four results and shown as a long toast.
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")) {
                String err_msg = "";
                err_msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err_msg;
                err_msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err_msg;
                err_msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err_msg;
                err_msg = result.equals("ERROR") ? getString(R.string.msg_error) : err_msg;
                Toast.makeText(NewBet4DActivity.this, err_msg, Toast.LENGTH_LONG).show();
            } else {
                // Each line is split at its first '=' only, so a value may itself contain '='.
                String[] aresponse = result.split("\n");
                // The local draw_code hides the static field of the same name, so this parse
                // leaves the static untouched.
                String[] draw_code1 = null, draw_code = null;
                for (String response : aresponse) {
                    String[] akey_value = response.split("=", 2);
                    if (akey_value[0].equals("rid")) {
                        rid = akey_value[1];
                    } else if (akey_value[0].equals("rexp")) {
                        rexp = akey_value[1];
                    } else if (akey_value[0].equals("draw_code1")) {
                        // Empty values are skipped, so an empty line adds no blank company;
                        // non-empty values are split on tabs into one entry each.
                        if (!akey_value[1].equals("")) {
                            draw_code1 = akey_value[1].split("\\t");
                            Collections.addAll(companies_a, draw_code1);
                        }
                    } else if (akey_value[0].equals("draw_code")) {
                        if (!akey_value[1].equals("")) {
                            draw_code = akey_value[1].split("\\t");
                            Collections.addAll(companies_n, draw_code);
                        }
                    }
                }

                // Array sizes follow companies_a, and companies_n needs at least as many entries,
                // since entry i is companies_n[i], '=', companies_a[i]. Example: draw_code1 "x\ty"
                // and draw_code "1\t2" give 1=x and 2=y, both ticked.
                companies = new String[companies_a.size()];
                selected_companies = new boolean[companies_a.size()];
                for (int i = 0; i < companies_a.size(); i++) {
                    companies[i] = companies_n.get(i) + "=" + companies_a.get(i);
                    selected_companies[i] = true;
                }

                if (rid.equals("0")) {
                    // Arrays.asList wraps companies without copying. set_companies then puts every
                    // company into the field, because all start ticked.
                    ItemsIntoList = Arrays.asList(companies);
                    set_companies();
                } else {
                    // rid 4 replaces the server text with the npaq4 string, and pressing OK then
                    // leaves for MainActivity and finishes this screen.
                    if (rid.equals("4"))
                        rexp = getString(R.string.npaq4);
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewBet4DActivity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            if (rid.equals("4")) {
                                Intent intent = new Intent(NewBet4DActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    // rids 3, 10, 11, 12 and 14 open LoginActivity and finish at once, right after
                    // the dialog is shown and without waiting for OK.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent i = new Intent(NewBet4DActivity.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * On rid 0 the parsed fields are kept in the preferences and the date view is set from them,
     * as onCreate does with kept ones. Other rids are shown as errors.
     */
    class loaddrawdays extends AsyncTask<String, String, String> {
        /**
         * The draw_date1 and draw_code fields hide the outer statics of the same names, so fetched
         * values reach the rest of the class only through the preferences and the date view.
         */
        String rid = "", rexp = "", draw_date1 = "", draw_date = "", draw_code2 = "", draw_code1 = "", draw_code = "", draw_list = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(NewBet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("uid", uid);
            builder.appendQueryParameter("pwd", pwd);
            // op=draw asks for the draw data; the reply keys read below are rid, rexp, draw_date1,
            // draw_date, draw_code2, draw_code1, draw_code and draw_list.
            builder.appendQueryParameter("op", "draw");
            String response = http.checkHTTPServer(NewBet4DActivity.this, "POST", builder);
            Log.d("response:", response);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")) {
                String err_msg = "";
                err_msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err_msg;
                err_msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err_msg;
                err_msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err_msg;
                err_msg = result.equals("ERROR") ? getString(R.string.msg_error) : err_msg;
                Toast.makeText(NewBet4DActivity.this, err_msg, Toast.LENGTH_LONG).show();
            } else {
                // Lines are parsed the same way as in loadcodemap, split at the first '=', with
                // unknown keys ignored.
                String[] aresponse = result.split("\n");
                for (String response : aresponse) {
                    String[] akey_value = response.split("=", 2);
                    if (akey_value[0].equals("rid")) {
                        rid = akey_value[1];
                    } else if (akey_value[0].equals("rexp")) {
                        rexp = akey_value[1];
                    } else if (akey_value[0].equals("draw_date1")) {
                        draw_date1 = akey_value[1];
                    } else if (akey_value[0].equals("draw_date")) {
                        draw_date = akey_value[1];
                    } else if (akey_value[0].equals("draw_code2")) {
                        draw_code2 = akey_value[1];
                    } else if (akey_value[0].equals("draw_code1")) {
                        draw_code1 = akey_value[1];
                    } else if (akey_value[0].equals("draw_code")) {
                        draw_code = akey_value[1];
                    } else if (akey_value[0].equals("draw_list")) {
                        draw_list = akey_value[1];
                    }
                }

                // Any rid other than 0 shows rexp, or the npaq4 string for rid 4, in a dialog that
                // cannot be cancelled; nothing is cached in that case.
                if (!rid.equals("0")) {
                    if (rid.equals("4"))
                        rexp = getString(R.string.npaq4);
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet4DActivity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            // For rid 4, OK goes back through onBackPressed, which also clears
                            // copy.
                            if (rid.equals("4")) {
                                onBackPressed();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    // All six values are saved together. When draw_date1 and draw_code are both
                    // non-empty, the next onCreate builds the date list locally instead of calling
                    // the server.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("draw_date1", draw_date1);
                    editor.putString("draw_date", draw_date);
                    editor.putString("draw_code2", draw_code2);
                    editor.putString("draw_code1", draw_code1);
                    editor.putString("draw_code", draw_code);
                    editor.putString("draw_list", draw_list);
                    editor.apply();

                    // Each "yyyymmdd" entry is shown as "yyyy/mm/dd", the first one by default.
                    final String[] array = draw_date1.split("\\t");
                    for (int i = 0; i < array.length; i++)
                        array[i] = new StringBuilder(array[i]).insert(4, "/").insert(7, "/").toString();
                    mDisplayDate = findViewById(R.id.draw_date);
                    mDisplayDate.setText(array[0]);
                    // As in onCreate, tapping the date offers every fetched date and replaces the
                    // shown text with the one chosen.
                    mDisplayDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewBet4DActivity.this);
                            builder.setTitle("Select Date");
                            builder.setItems(array, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mDisplayDate.setText(array[which]);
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

    /**
     * Fetches balances with op=accenq and shows them in one dialog, or shows rexp under the error
     * title when rid is not 0.
     */
    class loadaccbalance extends AsyncTask<String, String, String> {

        String rid = "", rexp = "";
        StringBuilder acc_balance_ca = new StringBuilder();
        /**
         * Amounts and currencies are gathered separately in reply order, then paired by index into
         * acc_balance_ca.
         */
        List<String> acc_balance_c = new ArrayList<>(), acc_balance_a = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(NewBet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("uid", uid);
            builder.appendQueryParameter("pwd", pwd);
            builder.appendQueryParameter("op", "accenq");
            String response = http.checkHTTPServer(NewBet4DActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")) {
                String err_msg = "";
                err_msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err_msg;
                err_msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err_msg;
                err_msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err_msg;
                err_msg = result.equals("ERROR") ? getString(R.string.msg_error) : err_msg;
                Toast.makeText(NewBet4DActivity.this, err_msg, Toast.LENGTH_LONG).show();
            } else {
                String[] aresponse = result.split("\n");
                for (String response : aresponse) {
                    String[] akey_value = response.split("=", 2);
                    if (akey_value[0].equals("rid")) {
                        rid = akey_value[1];
                    } else if (akey_value[0].equals("rexp")) {
                        rexp = akey_value[1];
                    } else if (akey_value[0].substring(0, 7).equals("bal_amt")) {
                        acc_balance_a.add(akey_value[1]);
                    } else if (akey_value[0].substring(0, 7).equals("bal_cur")) {
                        acc_balance_c.add(akey_value[1]);
                    }
                }

                // The i-th currency is paired with the i-th amount, so acc_balance_c needs at
                // least as many entries as acc_balance_a. Example: bal_cur=CUR and bal_amt=100
                // give the line "CUR 100".
                for (int i = 0; i < acc_balance_a.size(); i++) {
                    acc_balance_ca.append(acc_balance_c.get(i)).append(" ").append(acc_balance_a.get(i)).append("\n");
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

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet4DActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
                // The login rids open LoginActivity and finish right after the dialog is shown, as
                // in the other tasks.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    class buy0 extends AsyncTask<String, String, String> {
        String rid = "", rexp = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();
        /**
         * Field initializers run when the task is constructed on the UI thread. syntax, the
         * converted company, date and bets, and the phone and remark text are fixed at that
         * moment, so later edits do not change a running task.
         */
        String syntax = sp.getString("syntax", "");
        String company = arr_company;
        String date = arr_date;
        String pnum = tie_pnum.getText().toString();
        String remark = tie_remark.getText().toString();
        /**
         * bet is four newline-separated parts: date, company, the ten bet lines and the phone
         * text. Example: with date 78, company #adevyz and only 1234#1, its first lines are 78,
         * #adevyz and 1234#1.
         */
        String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=0\n@betmode=0\n@insrc=A\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(NewBet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String response;
            Uri.Builder builder;
            builder = new Uri.Builder();
            builder.appendQueryParameter("uid", uid);
            builder.appendQueryParameter("pwd", pwd);
            builder.appendQueryParameter("npaq", npaq);
            builder.appendQueryParameter("op", "buy");
            // The Error check decides whether the server is contacted at all. Any other value
            // skips the request, and onPostExecute handles the FERROR text like a transport
            // failure.
            if (Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D") || Error.equals("CO"))
                response = http.checkHTTPServer(NewBet4DActivity.this, "POST", builder);
            else
                response = "FERROR " + Error;
            Log.d("RESPONSE", response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            // FERROR results are grouped with the four transport words here. substring(6) drops
            // "FERROR" but keeps the space, so "FERROR X" shows " X".
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR") || result.startsWith("FERROR")) {
                String err_msg = "";
                err_msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err_msg;
                err_msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err_msg;
                err_msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err_msg;
                err_msg = result.equals("ERROR") ? getString(R.string.msg_error) : err_msg;
                err_msg = result.startsWith("FERROR") ? result.substring(6) : err_msg;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet4DActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(err_msg);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
                // Only the FERROR case records last_buy_error, and it stores Error itself rather
                // than the text shown.
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {
                String msg = "";
                String[] aresponse = result.split("\n");
                List<String> list = new ArrayList<String>();
                if (aresponse.length > 0) {
                    for (int i = 0; i < aresponse.length; i++) {
                        // Each reply line is split at its first '='; known keys fill the fields
                        // above, and the rest feed other.
                        String[] akey_value = aresponse[i].split("=", 2);
                        if (akey_value[0].equals("rid")) {
                            rid = akey_value[1];
                        } else if (akey_value[0].equals("rexp")) {
                            rexp = akey_value[1];
                        } else if (akey_value[0].equals("tktid")) {
                            tktid = akey_value[1];
                        } else if (akey_value[0].equals("pagenum")) {
                            pagenum = akey_value[1];
                        } else if (akey_value[0].equals("tktdate")) {
                            tktdate = akey_value[1];
                        } else if (akey_value[0].equals("txid")) {
                            txid = akey_value[1];
                        } else if (akey_value[0].equals("checksum")) {
                            checksum = akey_value[1];
                        } else if (akey_value[0].equals("tkttext")) {
                            // tkttext becomes HTML: CANCEL, (C) and (SO) turn red and (LM) turns
                            // blue, and each literal backslash-n pair (two characters, not a
                            // newline) becomes <br/>, with one more <br/> added at the end.
                            tkttext = akey_value[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (akey_value[0].equals("tktamt")) {
                            tktamt = akey_value[1];
                        } else if (rid.equals("23")) {
                            String[] atktextparts = akey_value[1].split("\\t", 2);
                            String s = atktextparts[0] + " " + atktextparts[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("N", "SF").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n";

                            list.add(s);
                            // Each detail is added to the list and duplicates are dropped through
                            // a HashSet, which loses order. The list is therefore sorted once, on
                            // the last reply line, and then appended to other. The sorted details
                            // reach other only when that last line is itself a rid-23 detail.
                            HashSet unique = new HashSet(list);
                            list.clear();
                            list.addAll(unique);

                            if (i == aresponse.length - 1) {
                                Collections.sort(list);
                                for (String detail : list) {
                                    other.append(detail);
                                }
                            }
                        } else {
                            // Other unknown lines, including any read before rid 23 appears, have
                            // their literal backslash-n pairs turned into the platform line
                            // separator and are appended to other.
                            other.append(akey_value[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                        }
                    }
                }

                // On success, TicketActivity opens with request code 0, and tktid, pagenum and the
                // HTML tkttext are saved as the last ticket, which the last_ticket menu item reads
                // back. The statics are set after the launch is queued but before the new screen's
                // onCreate runs.
                if (rid.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent, 0);
                    SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = default_sp.edit();
                    // Each key is removed and applied before the new value is put and applied, so
                    // the key ends up holding only the new value.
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
                    // sms is "Y" after a new buy, and auto_print follows the auto_print
                    // preference, which defaults to false.
                    TicketActivity.auto_print = default_sp.getBoolean("auto_print", false);
                } else {
                    // Known rids map to npaq string resources. Any other non-zero rid, or a reply
                    // with no rid at all, shows rexp.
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
                        // rid 20 with a ticket id is treated like success and leaves msg empty, so
                        // the error dialog below is skipped. Without a ticket id it shows npaq20.
                        if (tktid.equals("")) {
                            msg = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);
                            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
                    } else
                        msg = rexp + "\n";

                    // msg is non-empty in every case of this branch except rid 20 with a ticket
                    // id.
                    if (!msg.equals("")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet4DActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        // The dialog shows the rid message and then every line gathered in other,
                        // such as the sorted rid-23 details.
                        builder.setMessage(msg + "\n" + other);
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                // On OK, rid 4 leaves through onBackPressed and rid 22 restarts
                                // the screen with refresh; other rids only close the dialog.
                                if (rid.equals("4")) {
                                    onBackPressed();
                                } else if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                        // The login rids leave at once, without waiting for OK, though
                        // last_buy_error below is still written first in the same call.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent i = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(i);
                            finish();
                        }

                        // The stored last_buy_error is the same text the dialog shows, which the
                        // last_buy_error menu item reads back.
                        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = default_sp.edit();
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
        String rid = "", rexp = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();
        String syntax = sp.getString("syntax", "");
        String company = arr_company;
        String date = arr_date;
        String pnum = tie_pnum.getText().toString();
        String remark = tie_remark.getText().toString();
        String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=1\n@betmode=0\n@insrc=A\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(NewBet4DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String response;
            Uri.Builder builder;
            builder = new Uri.Builder();
            builder.appendQueryParameter("uid", uid);
            builder.appendQueryParameter("pwd", pwd);
            builder.appendQueryParameter("npaq", npaq);
            builder.appendQueryParameter("op", "buy");
            // Same Error check as buy0: only the empty value and NBA, IF, D and CO reach the
            // server.
            if (Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D") || Error.equals("CO"))
                response = http.checkHTTPServer(NewBet4DActivity.this, "POST", builder);
            else
                response = "FERROR " + Error;
            Log.d("response:", response);

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR") || result.startsWith("FERROR")) {
                String err_msg = "";
                err_msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err_msg;
                err_msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err_msg;
                err_msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err_msg;
                err_msg = result.equals("ERROR") ? getString(R.string.msg_error) : err_msg;
                // As in buy0, the FERROR text is shown without its prefix but keeps the leading
                // space.
                err_msg = result.startsWith("FERROR") ? result.substring(6) : err_msg;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet4DActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(err_msg);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    // last_buy_error is overwritten here with the raw Error value.
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {
                String msg = "";
                String[] aresponse = result.split("\n");
                List<String> list = new ArrayList<String>();
                if (aresponse.length > 0) {
                    for (int i = 0; i < aresponse.length; i++) {
                        // Reply lines are parsed exactly as in buy0, split at the first '='.
                        String[] akey_value = aresponse[i].split("=", 2);
                        if (akey_value[0].equals("rid")) {
                            rid = akey_value[1];
                        } else if (akey_value[0].equals("rexp")) {
                            rexp = akey_value[1];
                        } else if (akey_value[0].equals("tktid")) {
                            tktid = akey_value[1];
                        } else if (akey_value[0].equals("pagenum")) {
                            pagenum = akey_value[1];
                        } else if (akey_value[0].equals("tktdate")) {
                            tktdate = akey_value[1];
                        } else if (akey_value[0].equals("txid")) {
                            txid = akey_value[1];
                        } else if (akey_value[0].equals("checksum")) {
                            checksum = akey_value[1];
                        } else if (akey_value[0].equals("tkttext")) {
                            tkttext = akey_value[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (akey_value[0].equals("tktamt")) {
                            tktamt = akey_value[1];
                        } else if (rid.equals("23")) {
                            String[] atktextparts = akey_value[1].split("\\t", 2);
                            String s = atktextparts[0] + " " + atktextparts[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("N", "SF").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n";

                            list.add(s);
                            HashSet unique = new HashSet(list);
                            list.clear();
                            list.addAll(unique);

                            if (i == aresponse.length - 1) {
                                Collections.sort(list);
                                for (String detail : list) {
                                    other.append(detail);
                                }
                            }
                        } else {
                            other.append(akey_value[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                        }
                    }
                }

                // On success the last ticket is saved and TicketActivity opens with request code
                // 0, so a RESULT_OK return refreshes this screen.
                if (rid.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent, 0);
                    SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
                } else {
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
                        // As in buy0, rid 20 with a ticket id opens the ticket instead of showing
                        // npaq20.
                        if (tktid.equals("")) {
                            msg = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);
                            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
                    } else
                        msg = rexp + "\n";

                    // The error dialog cannot be cancelled; its OK handler applies the same rid 4
                    // and rid 22 follow-ups as buy0.
                    if (!msg.equals("")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet4DActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage(msg + "\n" + other);
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                if (rid.equals("4")) {
                                    onBackPressed();
                                } else if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                        // The login rids open LoginActivity and finish immediately after the
                        // dialog is shown.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent i = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(i);
                            finish();
                        }
                        // sp here and default_sp in buy0 both come from the default preferences,
                        // so the last_buy_error menu item reads this value the same way.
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
