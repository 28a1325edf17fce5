/*
 * Runs a bet-entry screen with ten rows of six-digit numbers and amounts, sends the bet to a
 * server, and shows the result. onCreate applies the saved theme, then starts loaddrawdays when no
 * draw dates are cached, and always starts loadcodemap to build the list of companies. When the
 * user picks a buy item, convert_date, convert_companies and convert_bet first fill arr_date,
 * arr_company and arr_bet. Only then is buy0 or buy1 created, and its field initializers read
 * those values into one request. Each task splits the server's reply into key=value lines and acts
 * on the returned rid. Login details travel between screens through static uid and pwd fields.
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
import java.util.Set;

public class NewBet6DActivity  extends AppCompatActivity {

    /**
     * Default preferences shared by every task in this screen. They hold the theme, text size,
     * language, the cached draw data, the last ticket and the last buy error.
     */
    SharedPreferences sp;
    /**
     * Bound either in onCreate from the cached draw dates or by loaddrawdays once it stores fresh
     * ones. convert_date reads the chosen date from it.
     */
    private TextView mDisplayDate;
    private ImageView left_date, right_date;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private TextInputLayout til_remark, til_pnum, l_companies;
    private TextInputEditText tie_remark, tie_pnum, et_companies;
    private LinearLayout ll_main, ll_keyboard;
    private EditText betnumber1, betnumber2, betnumber3, betnumber4, betnumber5, betnumber6, betnumber7, betnumber8, betnumber9, betnumber10;
    private EditText bet_b1, bet_b2, bet_b3, bet_b4, bet_b5, bet_b6, bet_b7, bet_b8, bet_b9, bet_b10;
    private Button but_4d, but_5d, but_su;

    /**
     * Filled by the convert_* methods just before a buy task is created. They are read only in the
     * field initializers of buy0 and buy1.
     */
    private String arr_date, arr_bet, arr_company;
    private StringBuilder sort_date, sort_company, sb_companies;
    /**
     * Two dialog fields are kept so that loadcodemap (LDialog) and the other tasks (pd_loading)
     * each dismiss their own dialog, even when both run from onCreate.
     */
    private ProgressDialog LDialog, pd_loading;
    HTTP http = new HTTP();
    int seq = (int) Math.round(Math.random() * 1000000);
    /**
     * These are static, so they belong to the class rather than to one screen. This screen never
     * assigns uid or pwd itself; it reads them and copies them into the next screen's static
     * fields. copy is reset to empty on the back, up, back-to-menu and refresh paths.
     */
    static String sp_theme, sp_textsize, sp_lang = "", uid, draw_date1, draw_code = "", copy = "", pwd = "", ccolor, dcolor, acolor = "";
    int textsize;
    /**
     * Labels in the form "code=name" built by loadcodemap. They stay null until that task's reply
     * is parsed, and selected_companies runs in parallel, one tick flag per label.
     */
    String[] companies;
    static final int PICK_CONTACT = 1;
    /**
     * ItemsIntoList is a list view over the companies array. It is assigned only when loadcodemap
     * gets rid "0", and set_companies reads labels from it by index.
     */
    List<String> ItemsIntoList, ldrawdate, lcompanies;
    boolean[] selected_companies;

    /**
     * Gates the buy tasks. A network request goes out only while this is empty or one of the
     * listed codes; any other value is shown as a local error instead.
     */
    String Error = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ldrawdate = new ArrayList<>();
        lcompanies = new ArrayList<>();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        // Utility.TextSize turns the stored text-size preference into the int kept here.
        textsize = Utility.TextSize(sp_textsize);
        // Sets the colour strings for the light theme "L"; any other stored theme gets the second
        // set.
        if (sp_theme.equals("L")) {
            dcolor = "#000000"; ccolor = "#4CC417"; acolor = "#4CC417";
        } else {
            dcolor = "#00FF00"; ccolor = "#FFFF00"; acolor = "#00FF00";
        }
        // The theme has to be applied before setContentView, so that the layout is inflated with
        // it.
        setTheme (Utility.Theme(sp_theme));

        setTitle(R.string.bet_6d);
        setContentView(R.layout.new_bet_6d);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Gives the toolbar's context the toolbar variant of the same theme.
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        //  draw date
        if (sp.getString("draw_date1", "").equals("") || sp.getString("draw_code", "").equals("")) {
            // Starts the fetch when either cache key is missing. If both are present, the screen
            // uses the cache and never contacts the server for draw dates.
            new loaddrawdays().execute();
        }
        // This check is separate from the one above rather than an else branch. It reads the
        // cached values synchronously; when they are missing, loaddrawdays stores them and binds
        // the date view itself.
        if (!sp.getString("draw_date1", "").equals("") && (!sp.getString("draw_code", "").equals(""))) {
            draw_date1 = sp.getString("draw_date1", "");
            // The cached value is a tab-separated list. Each entry becomes one choice in the date
            // picker, kept in the cached order.
            String[] draw_date = draw_date1.split("\\t");
            List<String> dd = new ArrayList<>();
            for (int i = 0; i < draw_date.length; i++) {
                sort_date = new StringBuilder(draw_date[i]);
                // Inserts slashes after the year and the month. For example, "20240315" becomes
                // "2024/03/15". Each tab-separated entry must be at least 6 characters long, or
                // insert(7) throws.
                sort_date.insert(4, "/");
                sort_date.insert(7, "/");
                sort_date.toString();
                dd.add(String.valueOf(sort_date));
            }
            // Joining with commas and splitting again gives back the same slashed dates as long as
            // no entry holds a comma. The result is final so that the listeners below can capture
            // it.
            final String Jdate = TextUtils.join(",", dd);
            final String[] arr_draw_date = Jdate.split(",");

            mDisplayDate = (TextView) findViewById(R.id.draw_date);
            // The first cached date is the default selection until the user picks another one.
            mDisplayDate.setText(arr_draw_date[0]);
            mDisplayDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewBet6DActivity.this);
                    builder.setTitle("Select Date");
                    // Picking an item replaces the displayed text. convert_date later reads the
                    // chosen date from this view.
                    builder.setItems(arr_draw_date, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDisplayDate.setText(arr_draw_date[which]);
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
        but_4d = (Button) findViewById(R.id.but_4d);
        but_5d = (Button) findViewById(R.id.but_5d);
        but_su = (Button) findViewById(R.id.but_su);
        l_companies.setHint("Companies");
        // TYPE_NULL stops typing into the field, so its text changes only through set_companies
        // after the companies dialog.
        et_companies.setInputType(InputType.TYPE_NULL);
        til_remark = (TextInputLayout) findViewById(R.id.til_remark);
        til_pnum = (TextInputLayout) findViewById(R.id.til_pnum);
        tie_remark = (TextInputEditText) findViewById(R.id.tie_remark);
        tie_pnum = (TextInputEditText) findViewById(R.id.tie_pnum);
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

        // Runs on every creation, whether or not draw dates were cached. Until it returns rid "0",
        // the companies field stays empty.
        new loadcodemap().execute();

        et_companies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_companies();
            }
        });

        // The target screen's static login fields are set in the same click handler, right after
        // startActivity. The new screen's onCreate runs later on the main thread, so it already
        // sees uid and pwd. finish() removes this screen from the back stack.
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
        but_5d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewBet5DActivity.class);
                startActivity(intent);
                NewBet5DActivity.uid = uid;
                NewBet5DActivity.pwd = pwd;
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
     * Reacts only to the checkbox with id checkbox_b; clicks from any other view are ignored. It
     * looks up the twenty row fields again, which finds the same views that onCreate bound.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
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

        // When checked, the amount of row 1 is copied into rows 2 to 10. When unchecked, those
        // nine amounts are cleared, including any typed by hand.
        if (view.getId() == R.id.checkbox_b) {
            if (checked) {
                // Copying is allowed only when row 1 has both a number and an amount, and the
                // number is exactly 6 characters. Otherwise the checkbox stays checked with
                // nothing copied, and a hint is shown only for an empty or too-short number.
                if (betnumber1.getText().toString().isEmpty() || bet_b1.getText().toString().isEmpty() || betnumber1.getText().toString().length() != 6) {
                    if (betnumber1.getText().toString().isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Please type a bet number", Toast.LENGTH_SHORT).show();
                    }
                    if (betnumber1.getText().toString().length() > 0 && betnumber1.getText().toString().length() < 6) {
                        Toast.makeText(getApplicationContext(), "Please type a valid bet number", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Only the amounts are copied; the numbers in rows 2 to 10 are left as typed.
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
        }
    }

    /**
     * Drops the first eight characters of the displayed date and keeps the rest as arr_date. For
     * "2024/03/15" this leaves "15". If the text is shorter than eight characters, delete stops at
     * its end and arr_date becomes empty.
     */
    public void convert_date(){
        StringBuilder sort_arr_date = new StringBuilder(mDisplayDate.getText().toString());
        sort_arr_date.delete(0, 8);
        arr_date = sort_arr_date.toString();
    }

    /**
     * Builds arr_company from the comma-separated labels shown in et_companies, so it reflects
     * what the field displays and not selected_companies directly.
     */
    public void convert_companies(){
        String[] company_labels = et_companies.getText().toString().split(",");
        List<String> company_codes = new ArrayList<>();
        for (int i = 0; i < company_labels.length; i++) {
            if (company_labels[i].isEmpty())
                continue;
            sort_company = new StringBuilder(company_labels[i]);
            // Removes characters 1 and 2 from each "X=Name" label built by loadcodemap, keeping
            // the first character and everything from index 3. For example, "M=MAGNUM" becomes
            // "MAGNUM". A label shorter than 3 characters is cut to whatever remains past index 1;
            // the one empty label left when no company is ticked is skipped.
            sort_company.delete(1, 3);
            sort_company.toString();
            company_codes.add(String.valueOf(sort_company));
        }
        // The shortened labels are joined without separators behind one "#". For example, labels
        // "A=XY" and "B=ZW" give "#AYBW". With no company ticked the result is just "#".
        arr_company = "#" + TextUtils.join("", company_codes);
    }
    /**
     * Each row becomes "number#amount", or an empty string when either field is empty. The length
     * of the number is not checked here.
     */
    public void convert_bet(){
        String bet_line1 = (betnumber1.getText().toString().isEmpty() || bet_b1.getText().toString().isEmpty()) ? "" : betnumber1.getText().toString() + "#" + bet_b1.getText().toString();
        String bet_line2 = (betnumber2.getText().toString().isEmpty() || bet_b2.getText().toString().isEmpty()) ? "" : betnumber2.getText().toString() + "#" + bet_b2.getText().toString();
        String bet_line3 = (betnumber3.getText().toString().isEmpty() || bet_b3.getText().toString().isEmpty()) ? "" : betnumber3.getText().toString() + "#" + bet_b3.getText().toString();
        String bet_line4 = (betnumber4.getText().toString().isEmpty() || bet_b4.getText().toString().isEmpty()) ? "" : betnumber4.getText().toString() + "#" + bet_b4.getText().toString();
        String bet_line5 = (betnumber5.getText().toString().isEmpty() || bet_b5.getText().toString().isEmpty()) ? "" : betnumber5.getText().toString() + "#" + bet_b5.getText().toString();
        String bet_line6 = (betnumber6.getText().toString().isEmpty() || bet_b6.getText().toString().isEmpty()) ? "" : betnumber6.getText().toString() + "#" + bet_b6.getText().toString();
        String bet_line7 = (betnumber7.getText().toString().isEmpty() || bet_b7.getText().toString().isEmpty()) ? "" : betnumber7.getText().toString() + "#" + bet_b7.getText().toString();
        String bet_line8 = (betnumber8.getText().toString().isEmpty() || bet_b8.getText().toString().isEmpty()) ? "" : betnumber8.getText().toString() + "#" + bet_b8.getText().toString();
        String bet_line9 = (betnumber9.getText().toString().isEmpty() || bet_b9.getText().toString().isEmpty()) ? "" : betnumber9.getText().toString() + "#" + bet_b9.getText().toString();
        String bet_line10 = (betnumber10.getText().toString().isEmpty() || bet_b10.getText().toString().isEmpty()) ? "" : betnumber10.getText().toString() + "#" + bet_b10.getText().toString();
        // Always ten lines, each ending in "\n", so blank rows keep their position. For example,
        // only row 1 with "123456" and "2" gives "123456#2" followed by ten newlines.
        arr_bet = bet_line1 + "\n" + bet_line2 + "\n" + bet_line3 + "\n" + bet_line4 + "\n" + bet_line5 + "\n" + bet_line6 + "\n" + bet_line7 + "\n" + bet_line8 + "\n" + bet_line9 + "\n" + bet_line10 + "\n";
    }

    /**
     * Every tick changes selected_companies and rewrites the field at once, so closing the dialog
     * without OK still keeps the changes. OK only rebuilds the same text again.
     */
    public void dialog_companies(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.companies)
                .setMultiChoiceItems(companies, selected_companies,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos, boolean isChecked) {
                                selected_companies[pos] = isChecked;
                                set_companies();
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        set_companies();
                    }
                });
        builder.show();
    }

    /**
     * Joins the ticked labels with commas in list order, for example "A=XY,B=ZW". When
     * selected_companies is still null because loadcodemap has not finished, the field is left
     * unchanged.
     */
    public void set_companies(){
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
     * Clears all twenty number and amount fields, but only for the option "y". Date, companies,
     * remark and phone fields keep their values.
     */
    public void clear_screen(String option){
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }

    /**
     * The menu is inflated again each time it is prepared. clear() comes first so the items do not
     * pile up as duplicates.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.bet, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The convert_* calls must come before the task is created, because buy0 and buy1 read
        // arr_* and the text fields in their field initializers. buy_100c sends the request with
        // @partial=0 and buy with @partial=1.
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
        // This screen is not finished here, so going back returns to it with its rows still
        // filled.
        if (item.getItemId() == R.id.switch_hh) {
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid = uid;
            BetHHActivity.pwd = pwd;
            return true;
        }
        // Shows the text saved by the most recent failed buy, or an empty message if nothing has
        // been saved.
        if (item.getItemId() == R.id.last_buy_error) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.last_buy_error));
            builder.setMessage(sp.getString("last_buy_error", ""));
            builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        }
        // Reopens the stored last ticket with sms "N" and printing off, unlike the post-purchase
        // path, which uses "Y" and the auto_print preference. Request code 0 sends its result back
        // to onActivityResult.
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
        if (item.getItemId() == R.id.check_balance) {
            new loadaccbalance().execute();
            return true;
        }
        // CLEAR_TOP together with NEW_TASK brings an existing MainActivity to the front and
        // removes the screens above it.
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
     * Request code 0 comes from the ticket screens opened by the buy tasks and by the last_ticket
     * item. PICK_CONTACT inserts a phone number into the focused field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is TicketActivity, and a RESULT_OK return reloads this screen.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
            }
        } else if (requestCode == PICK_CONTACT) {
            //Check if result is OK
            if (resultCode == Activity.RESULT_OK) {
                //Get Uri from Intent
                Uri uri = intent.getData();
                //Query contact data using content provider
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    //Get contact Id
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    //Get phone number using query
                    String hasPhone = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                    if (Integer.parseInt(hasPhone) > 0) {
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        if (phones.moveToFirst()) {
                            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            final TextInputEditText focused_field = (TextInputEditText) getWindow().getCurrentFocus();
                            int start = focused_field.getSelectionStart();
                            focused_field.getText().insert(start, number);
                        }
                        phones.close();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Finishes this screen and starts it again with the same intent, so onCreate reloads the cache
     * and the companies and sets a new seq. Any typed rows are lost.
     */
    private void refresh() {
        copy = "";
        finish();
        startActivity(getIntent());
    }

    /**
     * copy is static, so it is cleared here to keep its value from carrying over once this screen
     * closes.
     */
    @Override
    public void onBackPressed() {
        copy = "";
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp(){
        copy = "";
        finish();
        return true;
    }

    //****************************************************************	New Buy: partial=1

    class buy1 extends AsyncTask<String, String, String> {
        /**
         * The reply fields parsed in onPostExecute. rid decides the outcome; tktid, pagenum and
         * tkttext feed the ticket screen; other gathers extra lines for the error dialog.
         */
        String rid = "", rexp = "";
        String tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();

        /**
         * These initializers run when new buy1() is evaluated on the main thread. The request is
         * therefore fixed at that moment, and later edits to the form do not change it.
         */
        String syntax = sp.getString("syntax", "");
        String company = arr_company;
        String date = arr_date;
        String pnum = tie_pnum.getText().toString();
        String remark = tie_remark.getText().toString();
        /**
         * The body is the date line, the company line, the ten bet lines, one empty line and then
         * the phone number. For example, "15", "#AY", one row and phone "P" give
         * "15\n#AY\n123456#2" followed by ten newlines, then "P".
         */
        String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=1\n@betmode=6\n@insrc=A\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before starting the background task.
            pd_loading = new ProgressDialog(NewBet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            String result;
            // All four values are put into a Uri.Builder as query parameters and handed to
            // http.checkHTTPServer, which receives the method "POST".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");
            // Any other value of Error skips the network and returns "FERROR " plus the code,
            // which onPostExecute treats as a failure.
            if (Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D")) {
                result = http.checkHTTPServer(NewBet6DActivity.this, "POST", builder);
            } else result = "FERROR " + Error;
            Log.d ("response:", result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            // The four fixed strings are the failure results the reply is checked against here.
            // Each one picks its own localized message, and the FERROR case shows the code itself.
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR") || result.startsWith("FERROR")){
                String msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : msg;
                msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : msg;
                msg = result.equals("ERROR") ? getString(R.string.msg_error) : msg;
                // substring(6) removes only the six letters of "FERROR", so the message keeps the
                // leading space. For example, "FERROR X" becomes " X".
                msg = result.startsWith("FERROR") ? result.substring(6) : msg;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet6DActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // Only the FERROR case saves anything. It stores the bare Error code, without the
                // prefix, under last_buy_error.
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {
                // Each line is split at its first "=" only, so a value may itself contain "=".
                String[] tmp = result.split("\n");
                List<String> tk = new ArrayList<>();
                if (tmp.length > 0) {
                    for (int i = 0; i < tmp.length; i++) {
                        String[] param = tmp[i].split("=", 2);

                        // Known keys are matched first. Any other key goes to tk when rid already
                        // equals "23", which means the rid line came earlier in the reply;
                        // otherwise its value is appended to other.
                        if (param[0].equals("rid")) rid = param[1];
                        else if (param[0].equals("rexp")) rexp = param[1];
                        else if (param[0].equals("tktid")) tktid = param[1];
                        else if (param[0].equals("pagenum")) pagenum = param[1];
                        else if (param[0].equals("tktdate")) tktdate = param[1];
                        else if (param[0].equals("txid")) txid = param[1];
                        else if (param[0].equals("checksum")) checksum = param[1];
                        else if (param[0].equals("tkttext")) {
                            // The "\\n" in the code is the two characters backslash and n, which
                            // the server sends in place of real line breaks. They become <br/> for
                            // display, and CANCEL, (LM), (C) and (SO) are wrapped in coloured font
                            // tags.
                            tkttext = param[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>")
                                    .replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        }
                        else if (param[0].equals("tktamt")) tktamt = param[1];
                        else if (rid.equals("23")) {
                            // The value is split at its first tab. The part before it is kept as
                            // is, and the letters after it are expanded. For example, "X\tBS"
                            // gives "X 4B4S".
                            String[] tc = param[1].split("\\t", 2);
                            // Bet-type letters are expanded one at a time in this order. Each
                            // rule runs after the rules for the letters it brings in, so the
                            // chain never rewrites its own output: the "A" of "4A" and the "S"
                            // and "B" of "SB" stay. Reordering the chain changes the resulting
                            // text.
                            tk.add(tc[0] + " " + tc[1].replace("B","4B").replace("S","4S").replace("A","4A").replace("D","3ABC").replace("E","3A").replace("J","SB").replace("K","SC").replace("L","SD").replace("M","SE").replace("F","2ABC").replace("I","2A").replace("G","5D").replace("H","6D") + "\n");
                            // Passing through a HashSet on every line removes duplicate entries
                            // but loses their order. The order is restored by sorting once at the
                            // end.
                            Set<String> h = new HashSet<>(tk);
                            tk.clear();
                            tk.addAll(h);
                            // The sorted entries are appended to other only when the last line of
                            // the reply itself takes this branch. Otherwise the collected entries
                            // are not shown.
                            if (i == tmp.length-1){
                                Collections.sort(tk);
                                for (String s : tk) {
                                    other.append(s);
                                }
                            }
                        }
                        else other.append(param[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                    }
                }

                // rid "0" is a completed purchase. It opens the ticket screen with request code 0,
                // saves the ticket as the last one, and passes it on through TicketActivity's
                // static fields.
                if (rid.equals("0")){
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent,0);

                    // This local sp hides the field of the same name but refers to the same
                    // default preferences. apply() updates the in-memory values at once, so the
                    // reads just below return the new ticket.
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
                    rexp = "";
                } else {
                    // Known rids are replaced by localized messages. Any other rid keeps the
                    // server's rexp and adds a newline, so rexp is never empty on that path and
                    // the dialog is shown.
                    if (rid.equals("1")) rexp = getString(R.string.npaq1) + "\n";
                    else if (rid.equals("2")) rexp = getString(R.string.npaq2) + "\n";
                    else if (rid.equals("3")) rexp = getString(R.string.npaq3) + "\n";
                    else if (rid.equals("4")) rexp = getString(R.string.npaq4) + "\n";
                    else if (rid.equals("5")) rexp = getString(R.string.npaq5) + "\n";
                    else if (rid.equals("6")) rexp = getString(R.string.npaq6) + "\n";
                    else if (rid.equals("10")) rexp = getString(R.string.npaq10) + "\n";
                    else if (rid.equals("11")) rexp = getString(R.string.npaq11) + "\n";
                    else if (rid.equals("12")) rexp = getString(R.string.npaq12) + "\n";
                    else if (rid.equals("13")) rexp = getString(R.string.npaq13) + "\n";
                    else if (rid.equals("14")) rexp = getString(R.string.npaq14) + "\n";
                    else if (rid.equals("20")) {
                        // rid "20" counts as success when a ticket id came back, and then follows
                        // the same ticket steps as rid "0". Without a ticket id it shows the
                        // npaq20 message.
                        if (tktid.equals("")) rexp = getString(R.string.npaq20) + "\n";
                        else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent,0);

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
                            rexp = "";
                        }
                    }
                    else if (rid.equals("21")) rexp = getString(R.string.npaq21) + "\n";
                    else if (rid.equals("22")) rexp = getString(R.string.npaq22) + "\n";
                    else if (rid.equals("23")) rexp = getString(R.string.npaq23) + "\n";
                    else if (rid.equals("24")) rexp = getString(R.string.npaq24) + "\n";
                    else rexp += "\n";

                    // Only the rid "20" ticket case empties rexp in this branch, so every other
                    // rid leads to the dialog and the saved error.
                    if (!rexp.equals("")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet6DActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage(rexp + "\n" + other);
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // After OK, rid "4" leaves the screen and rid "22" rebuilds it.
                                if (rid.equals("4")) {
                                    onBackPressed();
                                }
                                if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        // The dialog cannot be cancelled, so its only exit is the OK handler with
                        // its rid-based actions.
                        builder.setCancelable(false);
                        builder.show();

                        // For these rids the login screen is started right after the dialog is
                        // shown, without waiting for OK, and this screen is finished.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        // The saved error holds the same text as the dialog, so the last_buy_error
                        // menu item shows it again later.
                        editor.putString("last_buy_error", rexp + "\n" + other);
                        editor.apply();
                    }
                }
            }
        }
    }

    //**************************************************************** New Buy: partial=0

    class buy0 extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";
        String tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();

        /**
         * As in buy1, these initializers capture arr_* and the form fields when new buy0() runs
         * inside onOptionsItemSelected.
         */
        String syntax = sp.getString("syntax", "");
        String company = arr_company;
        String date = arr_date;
        String pnum = tie_pnum.getText().toString();
        String remark = tie_remark.getText().toString();
        String bet = date + "\n" + company + "\n" + arr_bet + "\n" + pnum;
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=0\n@betmode=6\n@insrc=A\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before starting the background task.
            pd_loading = new ProgressDialog(NewBet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            String result;
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("npaq", npaq)
                    .appendQueryParameter("op", "buy");
            // The Error gate and the local FERROR result behave the same way as in buy1.
            if (Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D")) {
                result = http.checkHTTPServer(NewBet6DActivity.this, "POST", builder);
            } else result = "FERROR " + Error;
            Log.d ("RESPONSE", result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR") || result.startsWith("FERROR")){
                String msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : msg;
                msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : msg;
                msg = result.equals("ERROR") ? getString(R.string.msg_error) : msg;
                msg = result.startsWith("FERROR") ? result.substring(6) : msg;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet6DActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("last_buy_error");
                    editor.apply();
                    editor.putString("last_buy_error", Error);
                    editor.apply();
                }
            } else {
                // Replies are parsed with the same key=value rules as in buy1, splitting each line
                // at its first "=".
                String[] tmp = result.split("\n");
                List<String> tk = new ArrayList<>();
                if (tmp.length > 0) {
                    for (int i = 0; i < tmp.length; i++) {
                        String[] param = tmp[i].split("=", 2);

                        if (param[0].equals("rid")) rid = param[1];
                        else if (param[0].equals("rexp")) rexp = param[1];
                        else if (param[0].equals("tktid")) tktid = param[1];
                        else if (param[0].equals("pagenum")) pagenum = param[1];
                        else if (param[0].equals("tktdate")) tktdate = param[1];
                        else if (param[0].equals("txid")) txid = param[1];
                        else if (param[0].equals("checksum")) checksum = param[1];
                        else if (param[0].equals("tkttext")) {
                            tkttext = param[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>")
                                    .replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        }
                        else if (param[0].equals("tktamt")) tktamt = param[1];
                        else if (rid.equals("23")) {
                            String[] tc = param[1].split("\\t", 2);
                            // The same letter-expansion chain as in buy1 applies here. Its order
                            // matters because each rule runs after the rules for the letters it
                            // brings in.
                            tk.add(tc[0] + " " + tc[1].replace("B","4B").replace("S","4S").replace("A","4A").replace("D","3ABC").replace("E","3A").replace("J","SB").replace("K","SC").replace("L","SD").replace("M","SE").replace("F","2ABC").replace("I","2A").replace("G","5D").replace("H","6D") + "\n");
                            Set<String> h = new HashSet<>(tk);
                            tk.clear();
                            tk.addAll(h);
                            if (i == tmp.length-1){
                                Collections.sort(tk);
                                for (String s : tk) {
                                    other.append(s);
                                }
                            }
                        }
                        else other.append(param[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                    }
                }

                // A completed purchase stores the last ticket and opens TicketActivity with
                // request code 0, as in buy1.
                if (rid.equals("0")){
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent,0);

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
                    rexp = "";
                } else {
                    // The rid-to-message mapping, including the rid "20" ticket case, is the same
                    // as in buy1.
                    if (rid.equals("1")) rexp = getString(R.string.npaq1) + "\n";
                    else if (rid.equals("2")) rexp = getString(R.string.npaq2) + "\n";
                    else if (rid.equals("3")) rexp = getString(R.string.npaq3) + "\n";
                    else if (rid.equals("4")) rexp = getString(R.string.npaq4) + "\n";
                    else if (rid.equals("5")) rexp = getString(R.string.npaq5) + "\n";
                    else if (rid.equals("6")) rexp = getString(R.string.npaq6) + "\n";
                    else if (rid.equals("10")) rexp = getString(R.string.npaq10) + "\n";
                    else if (rid.equals("11")) rexp = getString(R.string.npaq11) + "\n";
                    else if (rid.equals("12")) rexp = getString(R.string.npaq12) + "\n";
                    else if (rid.equals("13")) rexp = getString(R.string.npaq13) + "\n";
                    else if (rid.equals("14")) rexp = getString(R.string.npaq14) + "\n";
                    else if (rid.equals("20")) {
                        if (tktid.equals("")) rexp = getString(R.string.npaq20) + "\n";
                        else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent,0);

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
                            rexp = "";
                        }
                    }
                    else if (rid.equals("21")) rexp = getString(R.string.npaq21) + "\n";
                    else if (rid.equals("22")) rexp = getString(R.string.npaq22) + "\n";
                    else if (rid.equals("23")) rexp = getString(R.string.npaq23) + "\n";
                    else if (rid.equals("24")) rexp = getString(R.string.npaq24) + "\n";
                    else rexp += "\n";

                    if (!rexp.equals("")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet6DActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage(rexp + "\n" + other);
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (rid.equals("4")) {
                                    onBackPressed();
                                }
                                if (rid.equals("22")) {
                                    refresh();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                        // This uses the application context to start LoginActivity, where buy1
                        // uses the base context.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("last_buy_error");
                        editor.apply();
                        editor.putString("last_buy_error", rexp + "\n" + other);
                        editor.apply();
                    }
                }
            }
        }
    }

    //****************************************************************	load draw days

    class loaddrawdays extends AsyncTask<String, String, String> {
        /**
         * These fields hide the activity's static draw_date1 and draw_code. Parsing here leaves
         * the statics unchanged, and the values reach the activity only through SharedPreferences.
         */
        String rid = "", rexp = "", draw_date1="", draw_date="", draw_code2="", draw_code1="", draw_code="", draw_list="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before starting the background task.
            pd_loading = new ProgressDialog(NewBet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "draw");
            // Unlike the buy tasks, this request is not gated by Error.
            String result = http.checkHTTPServer(NewBet6DActivity.this, "POST", builder);
            Log.d ("response:", result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            // Connection failures only show a Toast. The date view then stays unbound until a
            // later start finds the cache or gets a reply.
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")){
                String msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : msg;
                msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : msg;
                msg = result.equals("ERROR") ? getString(R.string.msg_error) : msg;
                Toast.makeText(NewBet6DActivity.this, msg, Toast.LENGTH_LONG).show();
            } else {
                String[] tmp = result.split("\n");
                if (tmp.length > 0) {
                    for (int i = 0; i < tmp.length; i++) {
                        String[] param = tmp[i].split("=", 2);
                        if (param[0].equals("rid")) rid = param[1];
                        else if (param[0].equals("rexp")) rexp = param[1];
                        else if (param[0].equals("draw_date1")) draw_date1 = param[1];
                        else if (param[0].equals("draw_date")) draw_date = param[1];
                        else if (param[0].equals("draw_code2")) draw_code2 = param[1];
                        else if (param[0].equals("draw_code1")) draw_code1 = param[1];
                        else if (param[0].equals("draw_code")) draw_code = param[1];
                        else if (param[0].equals("draw_list")) draw_list = param[1];
                    }
                }

                // Any rid other than "0" shows a message, using npaq4 for rid "4" and the server's
                // rexp for the rest. rid "4" goes back after OK.
                if (!rid.equals("0")){
                    String msg = rid.equals("4") ? getString(R.string.npaq4) : rexp;
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet6DActivity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(msg);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                onBackPressed();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                    // These rids send the user to login at once, as in the buy tasks.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // rid "0": the draw data is cached for later screens and the date view is
                    // bound as onCreate binds it from the cache.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("draw_date1", draw_date1);
                    editor.putString("draw_date", draw_date);
                    editor.putString("draw_code2", draw_code2);
                    editor.putString("draw_code1", draw_code1);
                    editor.putString("draw_code", draw_code);
                    editor.putString("draw_list", draw_list);
                    editor.apply();
                    // The dates go through the same tab split and slash insertion as in onCreate,
                    // done directly without the comma round trip.
                    final String[] arr_draw_date = draw_date1.split("\\t");
                    for (int i = 0; i < arr_draw_date.length; i++)
                        arr_draw_date[i] = new StringBuilder(arr_draw_date[i]).insert(4, "/").insert(7, "/").toString();
                    mDisplayDate = (TextView) findViewById(R.id.draw_date);
                    mDisplayDate.setText(arr_draw_date[0]);
                    mDisplayDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewBet6DActivity.this);
                            builder.setTitle("Select Date");
                            builder.setItems(arr_draw_date, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mDisplayDate.setText(arr_draw_date[which]);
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

    //****************************************************************	load codemap

    class loadcodemap extends AsyncTask<String, String, String> {
        /**
         * The reply fields. companies_a collects the tab-separated draw_code1 values and
         * companies_n the draw_code values; the two lists are matched by index.
         */
        String rid = "", rexp = "";
        List<String> companies_a = new ArrayList<>();
        List<String> companies_n = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before starting the background task.
            LDialog = new ProgressDialog(NewBet6DActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "codemap");
            // The raw reply is returned without being logged, unlike the other tasks.
            return http.checkHTTPServer(NewBet6DActivity.this, "POST", builder);
        }

        @Override
        protected void onPostExecute(String result) {
            LDialog.dismiss();
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")){
                String msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : msg;
                msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : msg;
                msg = result.equals("ERROR") ? getString(R.string.msg_error) : msg;
                Toast.makeText(NewBet6DActivity.this, msg, Toast.LENGTH_LONG).show();
            } else {
                String[] tmp = result.split("\n");
                if (tmp.length > 0) {
                    for (int i = 0; i < tmp.length; i++) {
                        String[] param = tmp[i].split("=", 2);
                        if (param[0].equals("rid")) rid = param[1];
                        else if (param[0].equals("rexp")) rexp = param[1];
                        else if (param[0].equals("draw_code1")) { if (!param[1].equals("")){String[] comp_entry = param[1].split("\\t"); Collections.addAll(companies_a, comp_entry);} }
                        else if (param[0].equals("draw_code")) { if (!param[1].equals("")){String[] comp_entry_n = param[1].split("\\t"); Collections.addAll(companies_n, comp_entry_n);} }
                    }
                }

                // Both arrays are sized from companies_a, so companies_n needs at least as many
                // entries. Every company starts ticked. For example, draw_code "A\tB" with
                // draw_code1 "XY\tZW" gives the labels "A=XY" and "B=ZW".
                companies = new String[companies_a.size()];
                selected_companies = new boolean[companies_a.size()];
                for (int j = 0; j < companies_a.size(); j++) {
                    companies[j] = companies_n.get(j) + "=" + companies_a.get(j);
                    selected_companies[j] = true;
                }

                // Only rid "0" binds ItemsIntoList, which Arrays.asList backs with the companies
                // array, and fills the field with every label. On other rids the arrays are still
                // built, but the field stays empty.
                if (rid.equals("0")) {
                    ItemsIntoList = Arrays.asList(companies);
                    set_companies();
                } else {
                    String msg = rid.equals("4") ? getString(R.string.npaq4) : rexp;
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewBet6DActivity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(msg);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Here rid "4" opens MainActivity after OK, while the other tasks call
                            // onBackPressed.
                            if (rid.equals("4")) {
                                Intent intent = new Intent(NewBet6DActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(NewBet6DActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }

    class loadaccbalance extends AsyncTask<String, String, String> {
        /**
         * The balance task collects currencies and amounts from the reply into separate lists and
         * pairs them by index for the dialog.
         */
        String rid = "", rexp = "";
        StringBuilder acc_balance_ca = new StringBuilder();
        List<String> acc_balance_c = new ArrayList<>();
        List<String> acc_balance_a = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before starting the background task.
            pd_loading = new ProgressDialog(NewBet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "accenq");
            String result = http.checkHTTPServer(NewBet6DActivity.this, "POST", builder);
            Log.d ("response:", result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")){
                String msg = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                msg = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : msg;
                msg = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : msg;
                msg = result.equals("ERROR") ? getString(R.string.msg_error) : msg;
                Toast.makeText(NewBet6DActivity.this, msg, Toast.LENGTH_LONG).show();
            } else {
                String[] param = result.split("\n");
                if (param.length > 0) {
                    // rid and rexp are checked before the seven-character prefix tests. Their keys
                    // are shorter than seven characters and would fail substring(0, 7).
                    for (String aParam : param) {
                        String[] tmp = aParam.split("=", 2);
                        if (tmp[0].equals("rid")) rid = tmp[1];
                        else if (tmp[0].equals("rexp")) rexp = tmp[1];
                        else if (tmp[0].substring(0, 7).equals("bal_amt")) acc_balance_a.add(tmp[1]);
                        else if (tmp[0].substring(0, 7).equals("bal_cur")) acc_balance_c.add(tmp[1]);
                    }
                    // Loops over the amounts and takes the currency at the same index, so there
                    // must be at least as many currency lines. For example, currency "X" and
                    // amount "100" give "X 100" on one line.
                    for (int i = 0; i < acc_balance_a.size(); i++) {
                        acc_balance_ca.append(acc_balance_c.get(i)).append(" ").append(acc_balance_a.get(i)).append("\n");
                    }
                }

                // rid "0" shows the balance lines under the balance title; any other rid shows
                // rexp as an error.
                String title = rid.equals("0") ? getString(R.string.acc_balance) : getString(R.string.dt_error);
                String msg = rid.equals("0") ? acc_balance_ca.toString() : rexp;

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewBet6DActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();

                // The forced return to login follows the same rids as the other tasks. The dialog
                // is shown first and this screen is then finished.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

}
