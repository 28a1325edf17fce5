/*
 * Collects up to ten bet rows, each a number and an amount, plus a draw date and a set of
 * companies, and posts them to a server. onCreate shows draw dates cached in preferences or
 * fetches them with loaddrawdays, and starts loadcodemap to fill the company list. A buy menu item
 * runs the three convert methods, which leave arr_date, arr_company and arr_bet for buy0 or buy1
 * to build the request from. Replies are key=value lines: success stores the ticket in preferences
 * and opens TicketActivity, and failure shows a dialog and saves last_buy_error.
 */
package com.fd;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class NewBet5DActivity extends AppCompatActivity {

    /**
     * Theme colours chosen in onCreate. They are static, so every instance shares them and the
     * most recent onCreate sets them. Theme "L" gives one set of values and any other theme value
     * gives the other.
     */
    static String acolor = "", dcolor, ccolor, sp_lang = "", sp_theme, sp_textsize;
    /**
     * Request code tested in onActivityResult for a contact pick. Every TicketActivity launch in
     * this class uses request code 0, so the two results never collide.
     */
    static final int PICK_CONTACT = 1;

    SharedPreferences sp;

    /**
     * Static, so login values are set on the class rather than carried in the Intent; this class
     * hands uid and pwd on the same way to every screen it opens. draw_date1 is refilled from
     * preferences in onCreate, and copy is reset to empty on every way out of this screen.
     */
    static String uid, pwd = "", copy = "", draw_date1, draw_code = "";

    private LinearLayout ll_main, ll_keyboard;
    private TextView mDisplayDate;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private Button but_4d, but_6d, but_su;
    private ImageView left_date, right_date;
    /**
     * pd_loading is shared by loadaccbalance, loaddrawdays, buy0 and buy1. loadcodemap uses its
     * own LDialog, so when onCreate starts both the draw and code-map tasks, each task dismisses
     * the dialog it showed.
     */
    private ProgressDialog pd_loading, LDialog;

    /**
     * One HTTP helper per activity, called from the background thread of every task below.
     */
    HTTP http = new HTTP();

    private StringBuilder sort_date, sort_company;
    /**
     * Results of convert_date, convert_companies and convert_bet. buy0 and buy1 read them when the
     * task object is constructed, not when it runs.
     */
    private String arr_date, arr_company, arr_bet;

    /**
     * Company labels in "n=a" form and their tick states, built together by loadcodemap with every
     * entry ticked. The two arrays share indexes and are handed straight to the multi-choice
     * dialog.
     */
    String[] companies;
    boolean[] selected_companies;

    int textsize;
    int seq = (int) Math.round(Math.random() * (1000000));
    /**
     * Read by buy0 and buy1 before sending. Any value other than empty, "NBA", "IF" or "D" stops
     * the request and produces an "FERROR" result instead.
     */
    String Error = "";
    List<String> ldrawdate = new ArrayList<>();
    List<String> lcompanies = new ArrayList<>();
    private TextInputLayout l_companies, til_remark, til_pnum;
    private TextInputEditText et_companies, tie_remark, tie_pnum;
    /**
     * Row i of the form pairs betnumberi with bet_bi. convert_bet reads them as ten number/amount
     * rows in this order.
     */
    private EditText betnumber1, betnumber2, betnumber3, betnumber4, betnumber5, betnumber6, betnumber7, betnumber8, betnumber9, betnumber10,
            bet_b1, bet_b2, bet_b3, bet_b4, bet_b5, bet_b6, bet_b7, bet_b8, bet_b9, bet_b10;

    private StringBuilder sb_companies;
    /**
     * Set to a list view of the companies only when loadcodemap gets rid "0". set_companies reads
     * labels from it by the same index as selected_companies.
     */
    List<String> ItemsIntoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme, text size and language come from default shared preferences, with string
        // resources as fallbacks when a key is absent.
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

        // setTheme runs before setContentView so that the inflated layout uses the chosen theme.
        setTheme(Utility.Theme(sp_theme));
        setTitle(R.string.bet_5d);

        setContentView(R.layout.new_bet_5d);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // Draw data is fetched only when either cached value is missing. The block below needs
        // both values to be present before it binds the date view.
        if (sp.getString("draw_date1", "").equals("") || sp.getString("draw_code", "").equals("")) {
            new loaddrawdays().execute();
        }

        // This is the exact opposite of the check above. With no cached draw data, mDisplayDate is
        // not bound here; loaddrawdays binds the date view and its picker once the data comes.
        if (!sp.getString("draw_date1", "").equals("") && !sp.getString("draw_code", "").equals("")) {

            draw_date1 = sp.getString("draw_date1", "");
            // draw_date1 is a tab-separated list of date entries. Each entry needs at least seven
            // characters, because insert(7) throws on a shorter builder.
            String[] arr_draw_date1 = draw_date1.split("\\t"); //split entry by tab
            List<String> entry_date = new ArrayList<>();
            for (int i = 0; i < arr_draw_date1.length; i++) {
                sort_date = new StringBuilder(arr_draw_date1[i]);
                // The two inserts turn "12345678" into "1234/5678" and then into "1234/56/78". The
                // second index already counts the slash added by the first.
                sort_date.insert(4, "/");
                sort_date.insert(7, "/");
                sort_date.toString();

                entry_date.add(String.valueOf(sort_date));
            }

            // Joining with commas and splitting again gives setItems an array with the same
            // entries, provided no entry itself contains a comma.
            String date = TextUtils.join(",", entry_date);
            final String[] arr_draw_date = date.split(",");

            // convert_date reads this view, so it must be bound here or by loaddrawdays before a
            // buy item is chosen.
            mDisplayDate = (TextView) findViewById(R.id.draw_date);
            // The first entry is shown by default. The array is final so that the click listeners
            // below can capture it.
            mDisplayDate.setText(arr_draw_date[0]);

            mDisplayDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap builds a fresh list dialog. Choosing an item writes that entry back
                    // into the date view, where convert_date later reads it.
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewBet5DActivity.this);
                    mBuilder.setTitle("Select Date");
                    mBuilder.setItems(arr_draw_date, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            mDisplayDate.setText(arr_draw_date[i]);
                            dialogInterface.dismiss();
                        }
                    });

                    mBuilder.show();
                }
            });
        }

        // et_companies takes no keyboard input. set_companies fills it, and tapping it opens the
        // company dialog.
        l_companies = findViewById(R.id.l_companies);
        et_companies = findViewById(R.id.et_companies);
        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        but_4d = (Button) findViewById(R.id.but_4d);
        but_6d = (Button) findViewById(R.id.but_6d);
        but_su = (Button) findViewById(R.id.but_su);

        l_companies.setHint("Companies");
        et_companies.setInputType(InputType.TYPE_NULL);

        til_remark = findViewById(R.id.til_remark);
        til_pnum = findViewById(R.id.til_pnum);
        tie_remark = findViewById(R.id.tie_remark);
        tie_pnum = findViewById(R.id.tie_pnum);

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

        // Unlike loaddrawdays, this task runs on every create, so the company list is always
        // fetched fresh.
        new loadcodemap().execute();

        et_companies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_companies();
            }
        });

        // Each bet-type button opens another bet screen, hands over uid and pwd through that
        // screen's statics, and finishes this one. The statics are assigned after startActivity,
        // which only queues the launch, so they are set before the new screen is created.
        but_4d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewBet4DActivity.class);
                startActivity(intent);
                NewBet4DActivity.uid = uid;
                NewBet4DActivity.pwd = pwd;
                finish();
            }
        });

        but_6d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewBet6DActivity.class);
                startActivity(intent);
                NewBet6DActivity.uid = uid;
                NewBet6DActivity.pwd = pwd;
                finish();
            }
        });

        but_su.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewBetSUActivity.class);
                startActivity(intent);
                NewBetSUActivity.uid = uid;
                NewBetSUActivity.pwd = pwd;
                finish();
            }
        });

    }

    /**
     * Fills or clears the amounts of rows 2 to 10 from row 1 when checkbox_b changes. Any other
     * view id does nothing.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?

        boolean checked = ((CheckBox) view).isChecked();

        // Views are looked up again here; they resolve to the same widgets bound in onCreate.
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

        switch (view.getId()) {
            case R.id.checkbox_b:
                if (checked) {
                    // The first row's amount is copied down only when the first bet number is
                    // exactly five characters long and the amount is filled in.
                    if (!betnumber1.getText().toString().isEmpty() && (betnumber1.getText().toString().length() == 5) && !bet_b1.getText().toString().isEmpty()) {
                        // Only the amounts are copied; bet numbers in rows 2 to 10 stay as typed,
                        // and convert_bet still skips rows without a number. For example, row 1
                        // "12345" with amount "2" sets every other amount to "2".
                        bet_b2.setText(bet_b1.getText());
                        bet_b3.setText(bet_b1.getText());
                        bet_b4.setText(bet_b1.getText());
                        bet_b5.setText(bet_b1.getText());
                        bet_b6.setText(bet_b1.getText());
                        bet_b7.setText(bet_b1.getText());
                        bet_b8.setText(bet_b1.getText());
                        bet_b9.setText(bet_b1.getText());
                        bet_b10.setText(bet_b1.getText());
                    } else {
                        if (betnumber1.getText().toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Please type a bet number", Toast.LENGTH_SHORT).show();
                        }
                        // A number longer than five characters fails the copy above but matches
                        // neither message, so no toast is shown.
                        if (betnumber1.getText().toString().length() > 0 && betnumber1.getText().toString().length() < 5) {
                            Toast.makeText(getApplicationContext(), "Please type a valid bet number", Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    // Unticking clears the amounts of rows 2 to 10, including any typed by hand,
                    // and leaves row 1 untouched.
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
        }
    }

    /**
     * Keeps only the characters after index 7 of the shown date, so "1234/56/78" loses "1234/56/"
     * and arr_date becomes "78". A text shorter than eight characters becomes empty, because
     * delete clamps its end to the length.
     */
    public void convert_date() {
        StringBuilder sb_input_date = new StringBuilder(mDisplayDate.getText().toString());
        sb_input_date.delete(0, 8);
        arr_date = sb_input_date.toString();
    }

    public void convert_companies() {
        // The field holds comma-joined "n=a" labels written by set_companies. Splitting an empty
        // field gives a single empty entry.
        String[] arr_get_companis = et_companies.getText().toString().split(",");
        List<String> entry_company = new ArrayList<>();

        for (int i = 0; i < arr_get_companis.length; i++) {
            if (arr_get_companis[i].isEmpty())
                continue;
            sort_company = new StringBuilder(arr_get_companis[i]);
            // This removes the characters at indexes 1 and 2 of each entry, so "ab=cd" becomes
            // "acd". No company ticked leaves one empty entry, which is skipped.
            sort_company.delete(1, 3);
            sort_company.toString();

            entry_company.add(String.valueOf(sort_company));
        }
        // Entries are concatenated with no separator after a leading "#". Labels "x1=y" and "z2=w"
        // give "#xyzw", and with no company ticked the result is just "#".
        arr_company = "#" + TextUtils.join("", entry_company);
    }

    /**
     * Always yields ten newline-terminated lines in row order. A row contributes "number#amount"
     * only when both fields are filled, and otherwise an empty line, so row positions are kept.
     * Row 1 "12345"/"2" with every other row empty gives "12345#2\n" followed by nine more "\n".
     */
    public void convert_bet() {
        arr_bet = ((!betnumber1.getText().toString().isEmpty() && !bet_b1.getText().toString().isEmpty()) ? (betnumber1.getText().toString() + "#" + bet_b1.getText().toString()) : "") + "\n"
                + ((!betnumber2.getText().toString().isEmpty() && !bet_b2.getText().toString().isEmpty()) ? (betnumber2.getText().toString() + "#" + bet_b2.getText().toString()) : "") + "\n"
                + ((!betnumber3.getText().toString().isEmpty() && !bet_b3.getText().toString().isEmpty()) ? (betnumber3.getText().toString() + "#" + bet_b3.getText().toString()) : "") + "\n"
                + ((!betnumber4.getText().toString().isEmpty() && !bet_b4.getText().toString().isEmpty()) ? (betnumber4.getText().toString() + "#" + bet_b4.getText().toString()) : "") + "\n"
                + ((!betnumber5.getText().toString().isEmpty() && !bet_b5.getText().toString().isEmpty()) ? (betnumber5.getText().toString() + "#" + bet_b5.getText().toString()) : "") + "\n"
                + ((!betnumber6.getText().toString().isEmpty() && !bet_b6.getText().toString().isEmpty()) ? (betnumber6.getText().toString() + "#" + bet_b6.getText().toString()) : "") + "\n"
                + ((!betnumber7.getText().toString().isEmpty() && !bet_b7.getText().toString().isEmpty()) ? (betnumber7.getText().toString() + "#" + bet_b7.getText().toString()) : "") + "\n"
                + ((!betnumber8.getText().toString().isEmpty() && !bet_b8.getText().toString().isEmpty()) ? (betnumber8.getText().toString() + "#" + bet_b8.getText().toString()) : "") + "\n"
                + ((!betnumber9.getText().toString().isEmpty() && !bet_b9.getText().toString().isEmpty()) ? (betnumber9.getText().toString() + "#" + bet_b9.getText().toString()) : "") + "\n"
                + ((!betnumber10.getText().toString().isEmpty() && !bet_b10.getText().toString().isEmpty()) ? (betnumber10.getText().toString() + "#" + bet_b10.getText().toString()) : "") + "\n";

    }

    /**
     * The list shows companies with the ticks from selected_companies. Each toggle updates that
     * array and rewrites the field at once, so closing the dialog without OK keeps the changes; OK
     * only applies them again.
     */
    public void dialog_companies() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.companies)
                .setMultiChoiceItems(companies, selected_companies, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected_companies[which] = isChecked;
                        set_companies();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        set_companies();
                    }
                });

        builder.show();
    }

    /**
     * Rebuilds the field from scratch, joining the labels of ticked indexes with commas in index
     * order; with none ticked the field is emptied. While selected_companies is still null, before
     * loadcodemap has finished, the field is left unchanged.
     */
    public void set_companies() {

        sb_companies = new StringBuilder();
        if (selected_companies != null) {
            for (int i = 0; i < selected_companies.length; i++) {
                if (selected_companies[i]) {
                    if (sb_companies.length() > 0) sb_companies.append(",");
                    sb_companies.append(ItemsIntoList.get(i));
                }
            }
            et_companies.setText(sb_companies);
        }
    }

    /**
     * Clears all twenty bet fields only when op is "y"; any other value leaves them as they are.
     */
    public void clear_screen(String op) {

        if (op.equals("y")) {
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
        }

    }

    //Create Option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again each time it is prepared, so items are never
        // added twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.bet, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both buy items run the three convert steps first, because the task's fields read
        // arr_date, arr_company and arr_bet when the task object is created. buy0 and buy1 differ
        // only in the @partial value they send.
        if (item.getItemId() == R.id.buy_100c) {
            convert_date();
            convert_companies();
            convert_bet();
            new buy0().execute();
            return true;
        }

        if (item.getItemId() == R.id.buy) {
            convert_date();
            convert_companies();
            convert_bet();
            new buy1().execute();
            return true;
        }

        // Opens BetHHActivity on top of this screen without finishing it, unlike the bet-type
        // buttons.
        if (item.getItemId() == R.id.switch_hh) {
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid = uid;
            BetHHActivity.pwd = pwd;

            return true;
        }

        // Shows the text saved under last_buy_error by the most recent failed buy, or an empty
        // message when nothing has been saved.
        if (item.getItemId() == R.id.last_buy_error) {

            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);

            // set title dialog
            alertDialogBuilder.setTitle(getString(R.string.last_buy_error));
            alertDialogBuilder.setMessage(sp.getString("last_buy_error", ""));
            // set pos btn
            alertDialogBuilder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // dialog show
            alertDialogBuilder.show();

            return true;
        }

        // Reopens the last stored ticket with request code 0, so a RESULT_OK from it restarts this
        // screen. sms is "N" here, while a fresh buy passes "Y".
        if (item.getItemId() == R.id.last_ticket) {
            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
            startActivityForResult(intent, 0);
            TicketActivity.uid = uid;
            TicketActivity.pwd = pwd;
            // These values were stored by the last successful buy; they are empty strings when no
            // buy has succeeded yet.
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

        // NEW_TASK combined with CLEAR_TOP brings MainActivity back and removes the screens above
        // it. copy is cleared first, as on every other exit path.
        if (item.getItemId() == R.id.back_to_menu) {
            copy = "";
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }

        if (item.getItemId() == R.id.clear_screen) {
            clear_screen("y");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // RESULT_OK from any TicketActivity launch restarts this screen with empty fields and a
        // new seq.
        if (reqCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
            }
        }

        // Looks up the picked contact and, if it has a phone number, takes the first matching
        // phone row. The focused view must be a TextInputEditText, because it is cast to one
        // before the insert.
        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);

                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    if (Integer.parseInt(hasPhone) > 0) {
                        // The selection limits the phone rows to those whose CONTACT_ID equals the
                        // id read above.
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                        if (phones.moveToFirst()) {
                            String no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // insert the picked number at the cursor of the focused field
                            TextInputEditText tie_temp = (TextInputEditText) getWindow().getCurrentFocus();
                            // Inserts at the selection start, so when text is selected the number
                            // goes in front of the selection rather than replacing it.
                            tie_temp.getText().insert(tie_temp.getSelectionStart(), no);
                        }
                        phones.close();
                    }
                }
                c.close();
            }
        }
    }

    /**
     * Finishing and restarting with the same Intent creates a new instance. That instance draws a
     * new seq, starts with empty fields and runs loadcodemap again.
     */
    private void refresh() {

        copy = "";
        finish();

        startActivity(getIntent());
    }

    @Override
    public void onBackPressed() {
        // copy is cleared on every way out of this screen: back, up navigation, the menu item and
        // refresh.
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
     * Requests the account balance with "op=accenq" and shows it in a dialog, or shows rexp when
     * the request fails.
     */
    class loadaccbalance extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";
        StringBuilder acc_balance_ca = new StringBuilder();
        List<String> acc_balance_c = new ArrayList<>();
        List<String> acc_balance_a = new ArrayList<>();

        /**
         * Runs on the UI thread before the request. The non-cancelable dialog blocks input until
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(NewBet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // Building parameters for uid, pwd and action
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "accenq");

            result = http.checkHTTPServer(NewBet5DActivity.this, "POST", builder);

            Log.d("response:", result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            pd_loading.dismiss();

            // HTTP.checkHTTPServer reports transport failures as one of these four strings, and
            // anything else is parsed as key=value lines. Each ternary keeps the previous message
            // unless its own string matches, so exactly one resource is picked.
            if (s.equals("NO-CONNECTION") || s.equals("URL-INVALID") || s.equals("TIMEOUT") || s.equals("ERROR")) {
                String message = "";
                message = s.equals("NO-CONNECTION") ? NewBet5DActivity.this.getString(R.string.msg_no_connection) : message;
                message = s.equals("URL-INVALID") ? NewBet5DActivity.this.getString(R.string.msg_url_invalid) : message;
                message = s.equals("TIMEOUT") ? NewBet5DActivity.this.getString(R.string.msg_timeout) : message;
                message = s.equals("ERROR") ? NewBet5DActivity.this.getString(R.string.msg_error) : message;

                Toast.makeText(NewBet5DActivity.this, message, Toast.LENGTH_LONG).show();

            } else {
                String[] keyvalue = s.split("\n");

                for (String temp : keyvalue) {
                    // Splitting with limit 2 keeps any further "=" inside the value. Keys other
                    // than rid and rexp must be at least seven characters long, because
                    // substring(0, 7) is taken before the comparison.
                    String[] kv = temp.split("=", 2);
                    if (kv[0].equals("rid")) rid = kv[1];
                    else if (kv[0].equals("rexp")) rexp = kv[1];
                    else if (kv[0].substring(0, 7).equals("bal_amt")) acc_balance_a.add(kv[1]);
                    else if (kv[0].substring(0, 7).equals("bal_cur")) acc_balance_c.add(kv[1]);
                }

                // Currencies and amounts are paired by order of arrival, not by key suffix, so
                // "bal_cur1=X" and "bal_amt1=5" give the line "X 5". There must be at least as
                // many currency lines as amount lines.
                for (int i = 0; i < acc_balance_a.size(); i++) {
                    acc_balance_ca.append(acc_balance_c.get(i)).append(" ").append(acc_balance_a.get(i)).append("\n");
                }

                String title, message;
                // rid "0" shows the balance list; any other rid shows rexp under the error title.
                if (rid.equals("0")) {
                    title = NewBet5DActivity.this.getString(R.string.acc_balance);
                    message = acc_balance_ca.toString();
                } else {
                    title = NewBet5DActivity.this.getString(R.string.dt_error);
                    message = rexp;
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet5DActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(NewBet5DActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // For these rids the login screen is started and this activity finished right
                // after the dialog is shown, without waiting for OK.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Fetches the company code map with "op=codemap" and fills companies, selected_companies and
     * ItemsIntoList for the company dialog.
     */
    class loadcodemap extends AsyncTask<String, String, String> {

        String rid = "";
        String rexp = "";
        List<String> companies_a = new ArrayList<>();
        List<String> companies_n = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LDialog = new ProgressDialog(NewBet5DActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Building parameters for uid, pwd and action
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "codemap");

            // Returns the raw response, or one of the failure strings, to onPostExecute on the UI
            // thread.
            return http.checkHTTPServer(NewBet5DActivity.this, "POST", builder);
        }

        @Override
        protected void onPostExecute(String s) {

            // LDialog is dismissed first, whatever the outcome.
            LDialog.dismiss();

            if (s.equals("NO-CONNECTION") || s.equals("URL-INVALID") || s.equals("TIMEOUT") || s.equals("ERROR")) {
                String message = "";
                message = s.equals("NO-CONNECTION") ? NewBet5DActivity.this.getString(R.string.msg_no_connection) : message;
                message = s.equals("URL-INVALID") ? NewBet5DActivity.this.getString(R.string.msg_url_invalid) : message;
                message = s.equals("TIMEOUT") ? NewBet5DActivity.this.getString(R.string.msg_timeout) : message;
                message = s.equals("ERROR") ? NewBet5DActivity.this.getString(R.string.msg_error) : message;

                Toast.makeText(NewBet5DActivity.this, message, Toast.LENGTH_LONG).show();

            } else {
                String[] keyvalue = s.split("\n");

                for (String temp : keyvalue) {
                    String[] kv = temp.split("=", 2);

                    // draw_code1 and draw_code are each tab-separated lists; an empty value adds
                    // nothing to its list.
                    if (kv[0].equals("rid")) rid = kv[1];
                    else if (kv[0].equals("rexp")) rexp = kv[1];
                    else if (kv[0].equals("draw_code1")) {
                        if (!kv[1].equals("")) { // draw_code1 isn't empty
                            String[] comp_entry = kv[1].split("\\t"); //split entry by tab
                            Collections.addAll(companies_a, comp_entry);
                        }
                    } else if (kv[0].equals("draw_code")) {
                        if (!kv[1].equals("")) { // draw_code isn't empty
                            String[] comp_entry_n = kv[1].split("\\t"); //split entry full by tab
                            Collections.addAll(companies_n, comp_entry_n);
                        }
                    }
                }

                // The arrays are sized by the draw_code1 entries, and draw_code must have at least
                // as many entries. Label i is "n=a", with n from draw_code and a from draw_code1,
                // so "P" and "Q" give "P=Q". Every company starts ticked, and the arrays are built
                // before rid is checked.
                companies = new String[companies_a.size()];
                selected_companies = new boolean[companies_a.size()];

                for (int i = 0; i < companies_a.size(); i++) {
                    companies[i] = companies_n.get(i) + "=" + companies_a.get(i);
                    selected_companies[i] = true;
                }

                // Arrays.asList wraps companies without copying, so ItemsIntoList reads the same
                // entries. set_companies then fills the field with every company.
                if (rid.equals("0")) {
                    ItemsIntoList = Arrays.asList(companies);
                    set_companies();
                } else {
                    String message = rexp;

                    // rid "4" replaces rexp with a fixed resource text; once OK is tapped, it
                    // opens MainActivity and finishes this screen.
                    if (rid.equals("4")) {
                        message = NewBet5DActivity.this.getString(R.string.npaq4);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewBet5DActivity.this);
                    builder.setTitle(NewBet5DActivity.this.getString(R.string.dt_message));
                    builder.setMessage(message);
                    builder.setPositiveButton(NewBet5DActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                Intent intent = new Intent(NewBet5DActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });

                    // The dialog cannot be cancelled, so it closes only through OK, which is where
                    // the rid "4" navigation runs.
                    builder.setCancelable(false);
                    builder.show();
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(NewBet5DActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }

            }
        }
    }

    /**
     * This task fetches draw data ("op=draw"). It runs only when no draw data was cached in
     * preferences, and on rid "0" caches it there and binds the date view as onCreate does.
     */
    class loaddrawdays extends AsyncTask<String, String, String> {

        String rid = "";
        String rexp = "";
        /**
         * These fields shadow the outer static draw_date1 and draw_code. Values parsed here go
         * to the preferences, not to the statics.
         */
        String draw_date1 = "";
        /**
         * Each value is parsed from the reply and written to preferences only when rid is "0".
         */
        String draw_date = "";
        String draw_code2 = "";
        String draw_code1 = "";
        String draw_code = "";
        String draw_list = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(NewBet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        /**
         * Posts "op=draw" with the current uid and pwd and logs the response before returning it.
         */
        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // Building parameters for uid, pwd and action
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "draw");

            result = http.checkHTTPServer(NewBet5DActivity.this, "POST", builder);

            Log.d("response:", result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            pd_loading.dismiss();

            // These are the same four transport failures as in the other tasks. Nothing is cached
            // in that case, so the next create fetches the draw data again.
            if (s.equals("NO-CONNECTION") || s.equals("URL-INVALID") || s.equals("TIMEOUT") || s.equals("ERROR")) {
                String message = "";
                message = s.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : message;
                message = s.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : message;
                message = s.equals("TIMEOUT") ? getString(R.string.msg_timeout) : message;
                message = s.equals("ERROR") ? getString(R.string.msg_error) : message;

                Toast.makeText(NewBet5DActivity.this, message, Toast.LENGTH_LONG).show();

            } else {

                String[] keyvalue = s.split("\n");

                // For a repeated key the last value wins; keys not listed here are ignored.
                for (String temp : keyvalue) {
                    String[] kv = temp.split("=", 2);
                    if (kv[0].equals("rid")) rid = kv[1];
                    else if (kv[0].equals("rexp")) rexp = kv[1];
                    else if (kv[0].equals("draw_date1")) draw_date1 = kv[1];
                    else if (kv[0].equals("draw_date")) draw_date = kv[1];
                    else if (kv[0].equals("draw_code2")) draw_code2 = kv[1];
                    else if (kv[0].equals("draw_code1")) draw_code1 = kv[1];
                    else if (kv[0].equals("draw_code")) draw_code = kv[1];
                    else if (kv[0].equals("draw_list")) draw_list = kv[1];
                }

                // On rid "0" the parsed values are stored and shown; other rids are failures.
                if (!rid.equals("0")) {
                    String message = rexp;

                    // rid "4" uses the fixed resource text and, on OK, goes back through
                    // onBackPressed, whereas loadcodemap opens MainActivity for the same rid.
                    if (rid.equals("4")) {
                        message = NewBet5DActivity.this.getString(R.string.npaq4);
                    }

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet5DActivity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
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
                    // All six values are cached, including empty ones. onCreate's cached path
                    // still needs both draw_date1 and draw_code to be non-empty before it skips
                    // this fetch.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("draw_date1", draw_date1);
                    editor.putString("draw_date", draw_date);
                    editor.putString("draw_code2", draw_code2);
                    editor.putString("draw_code1", draw_code1);
                    editor.putString("draw_code", draw_code);
                    editor.putString("draw_list", draw_list);
                    editor.apply();

                    // Each entry is shown as "1234/56/78", the first one by default.
                    final String[] arr_draw_date = draw_date1.split("\\t");
                    // Each entry must be at least seven characters long for insert(7) to succeed.
                    // The array is final so that both listeners below can capture it.
                    for (int i = 0; i < arr_draw_date.length; i++)
                        arr_draw_date[i] = new StringBuilder(arr_draw_date[i]).insert(4, "/").insert(7, "/").toString();
                    mDisplayDate = (TextView) findViewById(R.id.draw_date);
                    mDisplayDate.setText(arr_draw_date[0]);
                    // This is the same picker as the cached path in onCreate: choosing an item
                    // writes that entry into the date view.
                    mDisplayDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(NewBet5DActivity.this);
                            mBuilder.setTitle("Select Date");
                            mBuilder.setItems(arr_draw_date, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mDisplayDate.setText(arr_draw_date[i]);
                                    dialogInterface.dismiss();
                                }
                            });
                            mBuilder.show();
                        }
                    });
                }

            }
        }
    }

    class buy0 extends AsyncTask<String, String, String> {
        String rid = "", rexp = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();

        String syntax = sp.getString("syntax", "");
        String company = arr_company;
        String date = arr_date;
        String pnum = tie_pnum.getText().toString();
        String remark = tie_remark.getText().toString();
        /**
         * The layout is a date line, a company line and the ten bet lines. An empty line follows,
         * made by arr_bet's own final newline plus the one added here, and then the pnum text.
         */
        String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;

        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=0\n@betmode=5\n@insrc=A\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(NewBet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // Building parameters for uid, pwd and action
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");

            // A non-empty Error outside the three allowed values skips the request. The result
            // "FERROR " + Error then takes the same error path as the transport failures.
            if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D")) {
                result = "FERROR " + Error;
            } else {
                result = http.checkHTTPServer(NewBet5DActivity.this, "POST", builder);
            }

            Log.d("RESPONSE", result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            pd_loading.dismiss();

            // Besides the four transport failures, any result starting with "FERROR" from the
            // Error gate comes here and is shown under the error title.
            if (s.equals("NO-CONNECTION") || s.equals("URL-INVALID") || s.equals("TIMEOUT") || s.equals("ERROR") || s.startsWith("FERROR")) {
                String message = "";
                message = s.equals("NO-CONNECTION") ? NewBet5DActivity.this.getString(R.string.msg_no_connection) : message;
                message = s.equals("URL-INVALID") ? NewBet5DActivity.this.getString(R.string.msg_url_invalid) : message;
                message = s.equals("TIMEOUT") ? NewBet5DActivity.this.getString(R.string.msg_timeout) : message;
                message = s.equals("ERROR") ? NewBet5DActivity.this.getString(R.string.msg_error) : message;
                // substring(6) drops only "FERROR", so "FERROR X" is shown as " X", leading space
                // included.
                message = s.startsWith("FERROR") ? s.substring(6) : message;

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet5DActivity.this);
                builder.setTitle(NewBet5DActivity.this.getString(R.string.dt_error));
                builder.setMessage(message);
                builder.setPositiveButton(NewBet5DActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

                // Only the FERROR case saves Error as last_buy_error; transport failures leave the
                // previous value. The remove and the put are applied in two steps, and the second
                // apply leaves Error stored.
                if (s.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }

            } else {
                String[] keyvalue = s.split("\n");
                List<String> dict_sorted = new ArrayList<>();

                if (keyvalue.length > 0) {
                    for (int i = 0; i < keyvalue.length; i++) {
                        // Each line is split on its first "=" only, so values may themselves
                        // contain "=". Every line must contain "=", because kv[1] is read on every
                        // branch.
                        String[] kv = keyvalue[i].split("=", 2);
                        if (kv[0].equals("rid")) rid = kv[1];
                        else if (kv[0].equals("rexp")) rexp = kv[1];
                        else if (kv[0].equals("tktid")) tktid = kv[1];
                        else if (kv[0].equals("pagenum")) pagenum = kv[1];
                        else if (kv[0].equals("tktdate")) tktdate = kv[1];
                        else if (kv[0].equals("txid")) txid = kv[1];
                        else if (kv[0].equals("checksum")) checksum = kv[1];
                        else if (kv[0].equals("tkttext")) {
                            // The markers are wrapped in font tags for HTML display, and each
                            // two-character backslash-n sequence becomes <br/>. A value of A,
                            // backslash, n, B becomes "A<br/>B<br/>".
                            tkttext = kv[1].replace("CANCEL", "<font color='red'>CANCEL</font>");
                            tkttext = tkttext.replace("(LM)", "<font color='blue'>(LM)</font>");
                            tkttext = tkttext.replace("(C)", "<font color='red'>(C)</font>");
                            tkttext = tkttext.replace("(SO)", "<font color='red'>(SO)</font>");
                            tkttext = tkttext.replace("\\n", "<br/>");
                            tkttext = tkttext + "<br/>";
                        } else if (kv[0].equals("tktamt")) tktamt = kv[1];
                        else if (rid.equals("23")) {
                            String[] parts = kv[1].split("\\t", 2);

                            // The replacements run in order, and later rules do not rewrite
                            // earlier results. "BD" becomes "4BD" and then "4B3ABC", and the A and
                            // B inside "3ABC" stay because their rules have already run.
                            dict_sorted.add(parts[0] + " " + parts[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n");

                            // Duplicates are dropped by rebuilding the list through a HashSet on
                            // every line, which also loses insertion order. Order is restored only
                            // by the sort below.
                            HashSet<String> uniqueValues = new HashSet<>(dict_sorted);
                            dict_sorted.clear();
                            dict_sorted.addAll(uniqueValues);

                            // Sorting and appending to other happen only when the last reply line
                            // itself falls into this branch.
                            if (i == keyvalue.length - 1) {

                                Collections.sort(dict_sorted);

                                for (String dict : dict_sorted) {
                                    other.append(dict);
                                }
                            }

                        } else {
                            // Other unrecognised keys are kept in reply order, with backslash-n
                            // sequences turned into real line separators. They are later shown
                            // below the error message.
                            String value = kv[1].replace("\\n", System.getProperty("line.separator"));
                            other.append(value).append("\n");
                        }

                    }
                }

                String message = "";

                // rid "0" opens the ticket; message stays empty, so no error dialog follows.
                if (rid.equals("0")) {

                    Intent ticket_activity = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(ticket_activity, 0);

                    // This is the same default preferences file as sp. apply updates the in-memory
                    // values at once, so the reads below return the tktid, pagenum and tkttext
                    // just stored, and the last-ticket menu item then shows this ticket.
                    SharedPreferences setting_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = setting_sp.edit();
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
                    TicketActivity.tktid = setting_sp.getString("last_ticket_id", "");
                    TicketActivity.pagenum = setting_sp.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = setting_sp.getString("last_ticket", "");
                    TicketActivity.sms = "Y";
                    // auto_print comes from preferences here, while the last-ticket menu item
                    // always passes false.
                    TicketActivity.auto_print = setting_sp.getBoolean("auto_print", false);

                } else {
                    if (rid.equals("1")) {
                        message = getString(R.string.npaq1) + "\n";
                    } else if (rid.equals("2")) {
                        message = getString(R.string.npaq2) + "\n";
                    } else if (rid.equals("3")) {
                        message = getString(R.string.npaq3) + "\n";
                    } else if (rid.equals("4")) {
                        message = getString(R.string.npaq4) + "\n";
                    } else if (rid.equals("5")) {
                        message = getString(R.string.npaq5) + "\n";
                    } else if (rid.equals("6")) {
                        message = getString(R.string.npaq6) + "\n";
                    } else if (rid.equals("10")) {
                        message = getString(R.string.npaq10) + "\n";
                    } else if (rid.equals("11")) {
                        message = getString(R.string.npaq11) + "\n";
                    } else if (rid.equals("12")) {
                        message = getString(R.string.npaq12) + "\n";
                    } else if (rid.equals("13")) {
                        message = getString(R.string.npaq13) + "\n";
                    } else if (rid.equals("14")) {
                        message = getString(R.string.npaq14) + "\n";
                    } else if (rid.equals("20")) {
                        // rid "20" with a ticket id is handled as a success and opens the ticket
                        // as rid "0" does; message then stays empty and no dialog is shown.
                        // Without a ticket id it is reported as an error.
                        if (tktid.equals("")) {
                            message = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent ticket_activity = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(ticket_activity, 0);
                            SharedPreferences setting_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            SharedPreferences.Editor editor = setting_sp.edit();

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
                            TicketActivity.tktid = setting_sp.getString("last_ticket_id", "");
                            TicketActivity.pagenum = setting_sp.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = setting_sp.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = setting_sp.getBoolean("auto_print", false);
                        }
                    } else if (rid.equals("21")) {
                        message = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        message = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        message = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        message = getString(R.string.npaq24) + "\n";
                    } else {
                        // Any rid without its own resource text shows rexp. This includes an empty
                        // rid when the reply had no rid line.
                        message = rexp + "\n";
                    }

                    // message is empty only on the rid "20" ticket path, so every other failure
                    // reaches this dialog.
                    if (!(message.equals(""))) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet5DActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        // The extra reply lines collected in other are appended below the message.
                        message = message + "\n" + other;
                        builder.setMessage(message);
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // rid "4" leaves the screen through onBackPressed and rid "22"
                                // restarts it through refresh, both only after OK is tapped.
                                if (rid.equals("4")) {
                                    onBackPressed();
                                } else if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                        // For login rids, LoginActivity opens and this screen finishes at once,
                        // while the dialog is still showing.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // The saved error includes the extra lines from other, so the
                        // last-buy-error item shows the same text as this dialog.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", message);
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

        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=1\n@betmode=5\n@insrc=A\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(NewBet5DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "";

            // Building parameters for uid, pwd and action
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");

            // Same Error gate as in buy0: a disallowed non-empty value produces "FERROR " + Error
            // without contacting the server.
            if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D")) {
                result = "FERROR " + Error;
            } else {
                result = http.checkHTTPServer(NewBet5DActivity.this, "POST", builder);
            }

            Log.d("response:", result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            pd_loading.dismiss();

            // Transport failures and FERROR show a plain error dialog; only FERROR also replaces
            // last_buy_error.
            if (s.equals("NO-CONNECTION") || s.equals("URL-INVALID") || s.equals("TIMEOUT") || s.equals("ERROR") || s.startsWith("FERROR")) {
                String message = "";
                message = s.equals("NO-CONNECTION") ? NewBet5DActivity.this.getString(R.string.msg_no_connection) : message;
                message = s.equals("URL-INVALID") ? NewBet5DActivity.this.getString(R.string.msg_url_invalid) : message;
                message = s.equals("TIMEOUT") ? NewBet5DActivity.this.getString(R.string.msg_timeout) : message;
                message = s.equals("ERROR") ? NewBet5DActivity.this.getString(R.string.msg_error) : message;
                message = s.startsWith("FERROR") ? s.substring(6) : message;

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet5DActivity.this);
                builder.setTitle(NewBet5DActivity.this.getString(R.string.dt_error));
                builder.setMessage(message);
                builder.setPositiveButton(NewBet5DActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

                if (s.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }

            } else {
                String[] keyvalue = s.split("\n");
                // Collects the rid "23" lines, rebuilt through a HashSet on every line and sorted
                // only at the end.
                List<String> dict_sorted = new ArrayList<>();

                if (keyvalue.length > 0) {

                    // Parsing mirrors buy0: every line must contain "=", and rid "23" lines after
                    // the rid line are mapped, de-duplicated and sorted into other.
                    for (int i = 0; i < keyvalue.length; i++) {
                        String[] kv = keyvalue[i].split("=", 2);
                        if (kv[0].equals("rid")) rid = kv[1];
                        else if (kv[0].equals("rexp")) rexp = kv[1];
                        else if (kv[0].equals("tktid")) tktid = kv[1];
                        else if (kv[0].equals("pagenum")) pagenum = kv[1];
                        else if (kv[0].equals("tktdate")) tktdate = kv[1];
                        else if (kv[0].equals("txid")) txid = kv[1];
                        else if (kv[0].equals("checksum")) checksum = kv[1];
                        else if (kv[0].equals("tkttext")) {
                            tkttext = kv[1].replace("CANCEL", "<font color='red'>CANCEL</font>");
                            tkttext = tkttext.replace("(LM)", "<font color='blue'>(LM)</font>");
                            tkttext = tkttext.replace("(C)", "<font color='red'>(C)</font>");
                            tkttext = tkttext.replace("(SO)", "<font color='red'>(SO)</font>");
                            tkttext = tkttext.replace("\\n", "<br/>");
                            tkttext = tkttext + "<br/>";
                        } else if (kv[0].equals("tktamt")) tktamt = kv[1];
                        else if (rid.equals("23")) {
                            String[] parts = kv[1].split("\\t", 2);

                            dict_sorted.add(parts[0] + " " + parts[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n");

                            HashSet<String> uniqueValues = new HashSet<>(dict_sorted);
                            dict_sorted.clear();
                            dict_sorted.addAll(uniqueValues);

                            if (i == keyvalue.length - 1) {

                                Collections.sort(dict_sorted);

                                for (String dict : dict_sorted) {
                                    other.append(dict);
                                }
                            }
                        } else {
                            String value = kv[1].replace("\\n", System.getProperty("line.separator"));
                            other.append(value).append("\n");
                        }

                    }
                }

                String message = "";

                // On rid "0" the ticket is stored as the last ticket and TicketActivity is opened
                // with request code 0, so its RESULT_OK restarts this screen.
                if (rid.equals("0")) {

                    Intent ticket_activity = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(ticket_activity, 0);

                    SharedPreferences setting_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = setting_sp.edit();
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
                    TicketActivity.tktid = setting_sp.getString("last_ticket_id", "");
                    TicketActivity.pagenum = setting_sp.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = setting_sp.getString("last_ticket", "");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = setting_sp.getBoolean("auto_print", false);

                } else {
                    if (rid.equals("1")) {
                        message = getString(R.string.npaq1) + "\n";
                    } else if (rid.equals("2")) {
                        message = getString(R.string.npaq2) + "\n";
                    } else if (rid.equals("3")) {
                        message = getString(R.string.npaq3) + "\n";
                    } else if (rid.equals("4")) {
                        message = getString(R.string.npaq4) + "\n";
                    } else if (rid.equals("5")) {
                        message = getString(R.string.npaq5) + "\n";
                    } else if (rid.equals("6")) {
                        message = getString(R.string.npaq6) + "\n";
                    } else if (rid.equals("10")) {
                        message = getString(R.string.npaq10) + "\n";
                    } else if (rid.equals("11")) {
                        message = getString(R.string.npaq11) + "\n";
                    } else if (rid.equals("12")) {
                        message = getString(R.string.npaq12) + "\n";
                    } else if (rid.equals("13")) {
                        message = getString(R.string.npaq13) + "\n";
                    } else if (rid.equals("14")) {
                        message = getString(R.string.npaq14) + "\n";
                    } else if (rid.equals("20")) {
                        // rid "20" with a tktid is treated like a success; without one it turns
                        // into an error message.
                        if (tktid.equals("")) {
                            message = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent ticket_activity = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(ticket_activity, 0);

                            SharedPreferences setting_sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = setting_sp.edit();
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
                            TicketActivity.tktid = setting_sp.getString("last_ticket_id", "");
                            TicketActivity.pagenum = setting_sp.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = setting_sp.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = setting_sp.getBoolean("auto_print", false);
                        }

                    } else if (rid.equals("21")) {
                        message = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        message = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        message = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        message = getString(R.string.npaq24) + "\n";
                    } else {
                        message = rexp + "\n";
                    }

                    // Reached for every rid except "0" and "20" with a ticket id.
                    if (!(message.equals(""))) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet5DActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        message = message + "\n" + other;
                        builder.setMessage(message);
                        builder.setPositiveButton(NewBet5DActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                            // The login intent here is built from getBaseContext and targets the
                            // same class as in buy0.
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // The stored error matches the dialog text, extra lines included, so the
                        // last-buy-error item repeats it.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", message);
                        editor.apply();
                    }
                }
            }
        }
    }

}
