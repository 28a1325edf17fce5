/*
 * Runs a 6D bet entry screen. After each key on the custom keyboard, validation_calc checks the
 * lines: a first line of dates or "D", then "#" lines of company letters, then lines of a
 * six-character number and one amount. It prices each line as dates × companies × amount into the
 * sum and net labels, and convert_color redraws the text as colored HTML and restores the cursor.
 * Valid dates and company letters come from preferences, or from loaddrawdays when either is
 * missing. buy0 and buy1 send the text only when the shared Error field holds no hard error and
 * line_check passes, then open the ticket screen or show the server's error.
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

public class Bet6DActivity extends AppCompatActivity {

    /**
     * One dialog slot shared by all four tasks. Each onPreExecute puts a new non-cancelable dialog
     * here, and each onPostExecute dismisses whatever dialog this field holds at that moment.
     */
    private ProgressDialog pd_loading;
    /**
     * Every request goes through checkHTTPServer. Each task treats the replies NO-CONNECTION,
     * URL-INVALID, TIMEOUT and ERROR as transport failures and maps them to string resources
     * instead of parsing them as key=value lines.
     */
    HTTP http = new HTTP();
    /**
     * Static, so the values outlive this instance. uid and pwd go into every request. When copy is
     * not empty, it is loaded into the bet field at start-up; back, up, back_to_menu and refresh()
     * reset it to empty.
     */
    static String uid, pwd = "", draw_date1, draw_code = "", copy = "";
    /**
     * ldrawdate holds characters 6 and 7 of each tab-separated draw_date1 entry, and lcompanies
     * holds each tab-separated draw_code entry. validation_calc counts dates and company letters
     * found in these lists and uses the list sizes as upper limits.
     */
    List<String> ldrawdate = new ArrayList<>();
    List<String> lcompanies = new ArrayList<>();
    int seq = (int) Math.round(Math.random() * 1000000);
    SharedPreferences sp;
    /**
     * Holds the result of the last validation. Empty means valid. "NBA", "IF" and "D" are soft
     * markers that still let a buy go on, and any other text blocks the buy and is shown to the
     * user. LError is the 1-based line being checked.
     */
    String Error = "";
    int LError = 0;
    private TextInputLayout til_remark, til_bet;
    private TextInputEditText tie_remark, tie_bet;
    private TextView tv_sum,tv_net,tv_row;
    private LinearLayout ll_keyboard,ll_main;
    /**
     * dcolor paints the date line, ccolor the company lines and acolor the '#' separators in
     * amount lines. All three are chosen from sp_theme in onCreate.
     */
    static String sp_theme, sp_textsize, sp_lang = "", dcolor, ccolor, acolor = "";
    /**
     * A style resource id from Utility.TextSize, passed to setTextAppearance for both input fields
     * and the three labels.
     */
    int textsize;

    private CustomKeyboard customKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the theme chosen from them has to be
        // set before the layout is inflated by setContentView.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        textsize = Utility.TextSize(sp_textsize);

        // Theme "L" gets black date text and green company and separator colors. Any other theme
        // value gets bright green and yellow, which suit a dark background.
        if (sp_theme.equals("L")) {
            dcolor = "#000000";
            ccolor = "#4CC417";
            acolor = "#4CC417";
        } else {
            dcolor = "#00FF00";
            ccolor = "#FFFF00";
            acolor = "#00FF00";
        }

        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.bet_6d);
        setContentView(R.layout.bet_6d);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));
        // The system keyboard stays hidden, because input to the bet field comes from the custom
        // KeyboardView built later in this method.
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

        // Suppress keyboard open on screen touch
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchView, MotionEvent motionEvent) {
                // Returning false lets the touched view still handle the event normally after the
                // keyboard has been hidden.
                Utility.hideKeyboard(touchView);
                return false;
            }
        };

        tie_remark.setTextAppearance(this, textsize);
        tie_bet.setTextAppearance(this, textsize);

        TextViewCompat.setTextAppearance(tv_sum, textsize);
        TextViewCompat.setTextAppearance(tv_net, textsize);
        TextViewCompat.setTextAppearance(tv_row, textsize);

        // A view holds a single touch listener, so on tie_bet this one is in effect only until
        // registerEditText sets its own later in onCreate.
        tie_bet.setOnTouchListener(touchListener);
        tv_sum.setOnTouchListener(touchListener);
        tv_net.setOnTouchListener(touchListener);
        tv_row.setOnTouchListener(touchListener);

        // Long click below the last line picks a phone number from the contacts
        tie_bet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextInputEditText editText = (TextInputEditText) findViewById(R.id.tie_bet);
                Editable text = editText.getText();
                int live_cursor_line = getCurrentCursorLine(editText);
                String[] lines = text.toString().split("\n");
                // The picker opens only when there are at least three split lines and the cursor
                // row is one past their count. That is where the cursor sits after a trailing
                // newline: "D\n#A\n123456#1\n" splits into 3 lines, and the empty row after them
                // is row 4. Rows come from the layout, so wrapped lines shift this count.
                if (lines.length > 2 && live_cursor_line - 1 == lines.length) {
                    final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, PICK_CONTACT);
                }
                // Returning true marks the long click as consumed even when no picker is started.
                return true;
            }
        });

        // Hide the custom keyboard whenever the focus of the remark field changes
        tie_remark.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The custom keyboard and its container are hidden whether the remark field gains
                // or loses focus. Showing them again is left to the bet field's focus and click
                // listeners.
                if (customKeyboard.isCustomKeyboardVisible())
                    customKeyboard.hideCustomKeyboard();

                ll_keyboard.setVisibility(View.GONE);
            }
        });

        // Create the custom keyboard
        customKeyboard = new CustomKeyboard(this, R.id.keyboard_view, R.xml.keyboard);

        // Register the EditText with our custom keyboard
        customKeyboard.registerEditText(R.id.tie_bet);

        // Load draw days from the server if they are not stored yet
        if (sp.getString("draw_date1", "").equals("") || sp.getString("draw_code", "").equals(""))
            new loaddrawdays().execute();

        // This condition is the exact opposite of the fetch condition just above, so either
        // loaddrawdays.onPostExecute fills the lists and the text later, or the data is already
        // stored and this block does the same work at once.
        if (!sp.getString("draw_date1", "").equals("") && !sp.getString("draw_code", "").equals("")) {
            draw_date1 = sp.getString("draw_date1", "");
            draw_code = sp.getString("draw_code", "");
            // Each entry must have at least 8 characters or substring throws. Only the characters
            // at index 6 and 7 are kept, as the date key that the first bet line is matched
            // against.
            String[] ldrawdate1 = draw_date1.split("\\t");
            for (String sldrawdate : ldrawdate1) {
                ldrawdate.add(sldrawdate.substring(6, 8));
            }

            // Company codes are kept whole, one list element per tab-separated entry.
            // validation_calc looks them up as one-character strings, so only single-character
            // entries can match.
            String[] lcompanies1 = draw_code.split("\\t");
            Collections.addAll(lcompanies, lcompanies1);

            // Restore copied bet text
            if (!copy.equals("")) {
                // syntax "p" makes the net label visible. Other values leave its visibility as the
                // layout set it.
                String syntax = sp.getString("syntax", "");
                tie_bet.setText(copy);
                tie_bet.requestFocus();
                // This equals copy's full length when copy ends with a single newline, e.g.
                // "D\n12\n" gives 3 + 2 = 5. Without that newline it is capped at the length.
                tie_bet.setSelection(Math.min(copy.replaceAll("\n", "").length() + copy.split("\n").length, copy.length()));
                tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
                tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
                if (syntax.equals("p"))
                    tv_net.setVisibility(View.VISIBLE);

                // Simulate press enter key so that can calculate the amount and convert color
                TextInputEditText editText = (TextInputEditText) getWindow().getCurrentFocus();
                // This relies on requestFocus above having made tie_bet the focused view, because
                // the field is fetched through getCurrentFocus.
                Editable text = editText.getText();
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();
                // Insert enter key into EditText widget
                text.insert(start, "\n");
                // The newline is inserted at the cursor first, then validation_calc totals and
                // redraws the whole text as if Enter had been pressed. A live_cursor_line of 0
                // matches no line, so the copy-amount step is not taken, while a line holding a
                // lone "#" is still filled in.
                validation_calc(Bet6DActivity.this, 0, start, end, "\n");
                // Display current cursor line no
                showCurrentCursorLine(editText);
            }
                // Clear back & initial text screen
            else {
                // With no copied text, the field starts with a lone "D" line and zero totals.
                clear_screen("y");
            }
        }
    }

    /**
     * Recalculates and redraws the bet field after one key. start and end are the selection before
     * the key's edit, live_cursor_line is the 1-based row the cursor was on before it, and
     * key_value is the key. For Enter it may first insert text. It then parses every line to set
     * Error and LError, totals the bet into the labels, and, unless key_value is "T", passes the
     * inserted length to convert_color to recolor the text and move the cursor.
     */
    public  void validation_calc(Activity activity, int live_cursor_line, int start, int end, String key_value) {
        TextInputEditText editText = (TextInputEditText) findViewById(R.id.tie_bet);
        // line_copy holds the text after '#' of the latest company line seen. cursor_pos is the
        // number of characters this method inserts, which convert_color adds to the new cursor
        // position.
        String line_copy = "";
        int cursor_pos = 0;
        // Add copy line when press enter
        if (key_value.equals("\n")) {
            Editable text = editText.getText();
            String[] lines = text.toString().split("\n");
            String[] company = new String[0];
            // Lines are scanned top to bottom, so line_copy and company always describe lines
            // above the current one.
            for (int j = 0; j < lines.length; j++) {
                if (j > 0) {
                    if (lines[j].length() > 1) {
                        if (lines[j].substring(0, 1).equals("#")) {
                            // Remembers the letters of this company line; for example, "#AB" gives
                            // "AB".
                            line_copy = lines[j].substring(1, lines[j].length());
                        } else {
                            // company becomes the previous line split at its first '#' (number,
                            // then amounts) and is used by the copy-amount step below.
                            company = lines[j - 1].split("#", 2);
                        }
                    }
                }

                if (j > 0) {
                    // A line that is only "#" is filled with the latest company letters, inserted
                    // at the old cursor position. With "#AB" above, pressing Enter at the end of a
                    // lone "#" line puts "AB" right after the "#" and before the new newline.
                    if (lines[j].length() == 1 && lines[j].substring(0, 1).equals("#")) {
                        cursor_pos = line_copy.length()+1;
                        // Insert line into EditText widget
                        text.insert(start, line_copy);
                    }
                }

                // From the fourth line on, a short bare number on the row the cursor just left
                // gets the amounts of the amount line above it. For "123456#5" above, "654321"
                // plus Enter becomes "654321#5". Lines with any '#', lines of 7 or more characters
                // and lines directly under a company line are left alone.
                if (j > 2) {
                    if (lines[j].length() > 1 && !lines[j].substring(0, 1).equals("#") && lines[j].indexOf("#") == -1) {
                        if (lines[j].length() < 7 && j == live_cursor_line - 1) {
                            if (company.length > 1 && !lines[j - 1].substring(0, 1).equals("#")) {
                                // The +1 counts the '#' that is inserted along with the amounts,
                                // so "#5" gives 2.
                                cursor_pos = company[1].length()+1;
                                // Insert line into EditText widget
                                text.insert(start, "#"+company[1]);
                            }
                        }
                    }
                }
            }
        }

        // Validation and calculation
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // allowDec, maxBet and commRate must hold numbers. They are parsed below with
        // Integer.valueOf, Double.valueOf and Double.parseDouble, and an empty or non-numeric
        // value throws NumberFormatException.
        String syntax = "", allowDec = sp.getString("allowDec", ""), maxBet = sp.getString("maxBet", ""), commRate = sp.getString("commRate", "");
        syntax = sp.getString("syntax", "");
        double sum = 0;
        String bet_text = "";
        String[] lines;

        bet_text = editText.getText().toString();
        // dnum counts the valid draw dates from the first line, and snum counts the valid company
        // letters from the latest company line. Each amount line is priced as dnum × snum × its
        // first amount.
        int ldrawdatesize = ldrawdate.size();
        int lcompaniessize = lcompanies.size();
        lines = bet_text.split("\n");
        String[] company;
        int dnum = 0, snum = 0;
        int array_length;

        double[] d_amt;
        // Rounds to at most two decimals with '.' as the separator whatever the device locale, so
        // the formatted text can be parsed back with Double.parseDouble.
        DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US));

        for (int i = 0; i < lines.length; i++) {
            // Error is cleared at the start of each line, and any non-empty value ends the loop.
            // After the loop, Error holds the first failing line's message or marker, or is empty.
            LError = i + 1;
            Error = "";
            int kn = 0, h = 0;

            // Skip empty lines
            if (lines[i].equals("")) {
                // Empty lines are skipped. An empty first line leaves dnum at 0, so the next
                // non-empty line fails with No Date.
                continue;
            }

            // Date
            if (i == 0) {
                // Alphabet
                if (lines[i].substring(0, 1).equals("D")) {
                    // A "D" line gives a count of draws. "D" alone is 1, and "D3" is 3 when at
                    // least three draw dates are known. A count above the known dates, or text
                    // after "D" that is not a number, is an Invalid Date error.
                    int llength = lines[i].length();
                    if (llength == 1) {
                        dnum = 1;
                    } else {
                        try {
                            int invalid_number_date_count = 0;
                            int date_count = Integer.parseInt(lines[i].substring(1, lines[i].length()));
                            if (date_count > ldrawdatesize) {
                                Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                                invalid_number_date_count = 1;
                            }

                            if (invalid_number_date_count == 0)
                                dnum = date_count;

                        } catch (NumberFormatException ex) {
                            Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                        }
                    }
                }
                // Numeric
                else {
                    // Otherwise the line lists dates separated by '#', and each date is checked
                    // against ldrawdate after duplicates are removed. For example, "12#13#12"
                    // gives dnum 2 when 12 and 13 are known. The count limit below uses the list
                    // before duplicates are removed.
                    String[] l_daily = lines[i].split("#");
                    List<String> diary = new ArrayList<String>();
                    Collections.addAll(diary, l_daily);

                    // Remove duplicates date
                    Set<String> set = new HashSet<String>(diary);
                    diary.clear();
                    diary.addAll(set);

                    if (l_daily.length <= ldrawdatesize) {
                        for (String ld_daily : diary) {
                            if (ldrawdate.contains(ld_daily)) {
                                dnum++;
                            } else {
                                // An unknown date sets the soft "D" marker, or no error while the
                                // cursor is still on the first row. A later known date does not
                                // clear it.
                                if (i == getCurrentCursorLine(editText)-1)
                                    Error = "";
                                else
                                    Error = "D";
                            }
                        }
                    } else {
                        // Listing more dates than there are known draw dates is a hard error.
                        Error = "Line:" + LError + " " + lines[i] + " Invalid Date 2";
                    }
                }
            }

            // Amount
            else {

                // Every line after the first needs at least one valid draw date. This error always
                // ends the loop.
                if (dnum == 0) {
                    Error = "Line:" + LError + " No Date";
                    if (Error != null && !Error.equals(""))
                        break;
                    else
                        continue;
                }

                // if the row consists with #, check whether is company
                if (lines[i].substring(0, 1).equals("#")) {
                    // Check whether the previous line is a company line too
                    if (i > 1 && lines[i - 1].length() > 0) {
                        // Two company lines in a row are rejected. Since LError is i + 1, printing
                        // i reports the number of the earlier of the two company lines.
                        if (lines[i - 1].substring(0, 1).equals("#")) {
                            Error = "Line:" + i + " Company no num";
                            snum = 0;
                            break;
                        }
                    }

                    // A lone "#" sets snum to 0, so the amount lines under it fail with No
                    // Company.
                    if (lines[i].length() > 1) {

                        // Counts the '*' characters. Exactly one is rejected, while zero or
                        // several go on to the letter check, where each '*' counts as one more
                        // letter.
                        int countSymbol = lines[i].replaceAll("[^\\*]","").length();
                        List<Character> companies = new ArrayList<Character>();

                        if (countSymbol == 1) {
                            // This reduces to the index of '*', so quantityPart is the text
                            // between '#' and '*'. "#AB*2" gives "AB" and an Invalid company
                            // option error, and "#*" gives "" and an Invalid Company error.
                            int cutquantity = lines[i].length() - (lines[i].length() - lines[i].indexOf("*"));
                            String quantityPart = lines[i].substring(1, cutquantity);
                            char[] charNum = quantityPart.toCharArray();
                            if (charNum.length == 0)
                                Error = "Line:" + LError + " Invalid Company";
                            else
                                Error = "Line:" + LError + " Invalid company option";

                            snum = 0;
                            break;
                        } else {
                            // Each character after '#' is one company letter. Duplicates are
                            // dropped before counting, but the length limit below uses the count
                            // that still includes them.
                            char[] charNum = lines[i].substring(1, lines[i].length()).toCharArray();
                            for (char s : charNum) {
                                companies.add(s);
                            }

                            // Remove duplicates company
                            Set<Character> set = new HashSet<Character>(companies);
                            companies.clear();
                            companies.addAll(set);

                            if (charNum.length == 0) {
                                Error = "Line:" + LError + " Invalid Company";
                                snum = 0;
                                break;
                            } else {
                                // snum counts the letters found in lcompanies, so "#AB" with both
                                // known gives 2. An unknown letter sets an error while counting
                                // goes on, and that error then ends the outer loop.
                                if (charNum.length <= lcompaniessize) {
                                    snum = 0;
                                    for (char x : companies) {
                                        if (lcompanies.contains(x + "")) {
                                            snum++;
                                        } else
                                            Error = "Line:" + LError + " Invalid Company " + x;
                                    }
                                } else {
                                    Error = "Line:" + LError + " Invalid Company";
                                    snum = 0;
                                    break;
                                }
                            }
                        }
                    } else {
                        // No company
                        snum = 0;
                    }

                    // A valid company line adds nothing to the sum and moves straight to the next
                    // line.
                    if (Error != null && !Error.equals(""))
                        break;
                    else
                        continue;
                }

                // Amount lines need a valid company line above them. An error on the company line
                // has already ended the loop.
                if (snum == 0) {
                    Error = "Line:" + LError + " No Company";
                    if (Error != null && !Error.equals(""))
                        break;
                    else
                        continue;
                }

                // Splits at the first '#' only, so company[0] is the bet number and company[1] is
                // all the amount text. For example, "123456#2*5" gives "123456" and "2*5".
                company = lines[i].split("#", 2);

                if (company.length > 1) {
                    kn = company[0].replaceAll("[^[0-9]]", "").length();
                    array_length = company[1].split("#").length;
                    d_amt = new double[array_length];

                    for (int x = 0; x < d_amt.length; x++) {
                        try {
                            // '*' stands for the decimal point, so "2*5" is 2.5. An amount that
                            // does not parse stays 0 in d_amt.
                            double amount = Double.parseDouble(company[1].split("#")[x].replace("*", "."));
                            d_amt[x] = amount;
                        } catch (NumberFormatException ex) {
                        }
                    }

                    // Flag the line if it has no amount
                    if (company[1].split("#").length == 0 || company[1].replaceAll("[^[0-9]]", "").length() == 0) {
                        // A line with no amount digits gets the soft "NBA" marker, unless the
                        // cursor is on it.
                        if (i == getCurrentCursorLine(editText)-1)
                            Error = "";
                        else
                            Error = "NBA";
                    }

                    // A valid number is six characters long, and kn, what is left of it after the
                    // replaceAll, must also be 6. It then needs exactly one non-zero amount.
                    // "123456#2" passes, "123456#" and "123456#0" fail with No bet amt, and
                    // "123456#2#3" fails with Extra bet amt param. These errors replace any "NBA"
                    // marker set above.
                    if (kn == 6 && company[0].length() == 6) {
                        if (d_amt.length == 0 || company[1].split("#")[0].equals("") || d_amt[0] == 0)
                            Error = "Line:" + LError + " " + company[0] + " No bet amt";
                        else {
                            if (company[1].split("#").length > 1 || company[1].replaceAll("[^\\#]", "").length() > 0) {
                                Error = "Line:" + LError + " " + company[0] + " Extra bet amt param";
                            }
                        }
                    } else {
                        Error = "Line:" + LError + " " + company[0] + " Invalid Num";
                    }

                    // Check for the allow decimal
                    for (int y = 0; y < company[1].split("#").length; y++) {
                        // For each amount, kn is its count of '*' and h is the number of digits
                        // after the first '*'. "2*55" gives kn 1 and h 2, which fails when
                        // allowDec is 1.
                        h = 0;
                        kn = company[1].split("#")[y].replaceAll("[^\\*]", "").length();

                        if (kn > 0) {
                            int dd_loc = company[1].split("#")[y].indexOf("*") + 1;
                            h = company[1].split("#")[y].substring(dd_loc, company[1].split("#")[y].length()).length();
                        }

                        // A line with a single amount gets its own H bet message. With more
                        // amounts, an error already set above just stops this loop.
                        if (kn > 1 || h > Integer.valueOf(allowDec) || d_amt[y] > Double.valueOf(maxBet)) {
                            if (company[1].split("#").length < 2)
                                Error = "Line:" + LError + " Invalid H bet on param" + " " + (y + 1);
                            if (!Error.equals("")) break;
                        }
                    }

                    // snum = company no
                    double harga = 0;
                    // Only the first amount is priced: with dnum 2, snum 3 and amount 1.5, the
                    // line adds 9.0. The value is rounded before it is added, and it is added even
                    // when this line has an error, though any error makes the labels show zero.
                    if (company[1].split("#").length > 0)
                        harga = (dnum * snum) * d_amt[0];
                    sum = sum + Double.parseDouble(df.format(harga));
                } else {
                    // A line with no '#' at all is accepted while the cursor is on it or when it
                    // is the last line. On any other line it gets the soft "IF" marker.
                    live_cursor_line = getCurrentCursorLine(editText);
                    if (i == live_cursor_line - 1)
                        Error = "";
                    else if (i != lines.length - 1)
                        Error = "IF";
                }
            }

            if (Error != null && !Error.equals(""))
                break;
        }

        // Double.toString of a finite value always contains '.', so the labels can split at it:
        // 9.0 shows "9" with ".0" in red. The net, sum / commRate, is shown the same way.
        String sum_text = Double.toString(Double.parseDouble(df.format(sum)));
        String net_text = Double.toString(Double.parseDouble(df.format(sum / Double.parseDouble(commRate))));
        // Any non-empty Error, soft markers included, shows zero totals.
        if (!Error.equals("")) {
            tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
            tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
        } else {
            tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " " + sum_text.replace(sum_text, sum_text.substring(0, sum_text.indexOf(".")) + "<font color='red'>" + sum_text.substring(sum_text.indexOf("."), sum_text.length()) + "</font>")));
            tv_net.setText(Html.fromHtml(getString(R.string.net) + " " + net_text.replace(net_text, net_text.substring(0, net_text.indexOf(".")) + "<font color='red'>" + net_text.substring(net_text.indexOf("."), net_text.length()) + "</font>")));
        }

        if (syntax.equals("p"))
            tv_net.setVisibility(View.VISIBLE);

        // Convert color
        if (!key_value.equals("T"))
            convert_color(activity, live_cursor_line, start, end, key_value, cursor_pos);
    }

    // Line check
    public String line_check() {
        // A second, stricter pass that the buy tasks run just before sending. It rechecks the
        // dates, the amounts and the order of company and amount lines, writes the first problem
        // into Error and returns it, or returns an empty string.
        TextInputEditText editText = (TextInputEditText) findViewById(R.id.tie_bet);
        String[] lines = editText.getText().toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            LError = i+1;
            Error = "";

            // Skip empty lines
            if (!lines[i].equals("")) {
                // Date
                if (i == 0) {
                    // Alphabet
                    if (lines[i].substring(0, 1).equals("D")) {
                    } else {
                        // A first line not starting with "D" must list only known dates. Unlike
                        // validation_calc, there is no count limit and no soft marker.
                        String[] l_daily = lines[i].split("#");
                        for (String ld_daily : l_daily) {
                            if (!ldrawdate.contains(ld_daily)) {
                                Error = "Line:" + LError + " " + lines[i] + " Invalid Date";
                            }
                        }
                    }
                } else {
                    // Line index 1, the second line, is not checked here.
                    if (i > 1 ) {
                        if (!lines[i].substring(0, 1).equals("#")) {
                            // Check number
                            String[] company = lines[i].split("#", 2);
                            // An amount line needs amount digits after its first '#'.
                            if (company.length > 1) {
                                if (company[1].split("#").length == 0 || company[1].replaceAll("[^[0-9]]", "").length() == 0) {
                                    Error = "Line:" + LError + " No bet amt";
                                }
                            } else {
                                // The two indexOf tests together mean the line above does not
                                // start with '#'. In that case, a bare number as the last line,
                                // from the fourth line on, is skipped instead of flagged.
                                if (i > 2 && i == lines.length - 1) {
                                    if (lines[i - 1].indexOf("#") == -1 || lines[i - 1].indexOf("#") != 0)
                                        continue;
                                }
                                Error = "Line:" + LError + " Invalid format";
                            }
                        }
                        else {
                            // No number after multiple # symbol
                            if (i == lines.length - 1 && lines[i].length() > 0 && lines[i].substring(0, 1).equals("#"))
                                Error = "Line:" + LError + " Company no num";
                            else {
                                // Checking whether below has company exists
                                for (int j = 0; j < lines.length; j++) {
                                    // Only the next non-empty line below a company line is
                                    // examined. Another company line gives Company no num, and a
                                    // line without '#' gives Invalid format, reported with this
                                    // line's number plus one.
                                    if (j > i) {
                                        if (!lines[j].equals("")) {
                                            if (lines[j].length() > 0) {
                                                if (lines[j].substring(0, 1).equals("#")) {
                                                    Error = "Line:" + LError + " Company no num";
                                                    break;
                                                } else if (lines[j].indexOf("#") == -1) {
                                                    Error = "Line:" + (LError + 1) + " Invalid format";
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
            }

            // Any text that splits into fewer than three lines is rejected; for example, "D\n#A"
            // has only two.
            if (lines.length<3)
                Error="Invalid NPAQ Request";

            if (Error != null && !Error.equals(""))
                break;
        }
        // The buy tasks compare this value with empty, and on failure they report the Error field,
        // which holds the same text.
        return Error;
    }

    /**
     * Rebuilds the whole bet text as HTML with colored lines and puts the cursor back. setText
     * replaces the content and the selection together, so the new cursor is derived from start:
     * one back after a delete (empty key_value), past the newline and any inserted text after
     * Enter, and one forward after any other key.
     */
    public void convert_color(Activity activity, int live_cursor_line, int start, int end, String key_value, int cursor_pos) {
        // Convert color
        TextInputEditText editText = (TextInputEditText) findViewById(R.id.tie_bet);
        Editable text = editText.getText();
        StringBuilder sb = new StringBuilder();
        // split drops trailing empty strings, so empty lines at the end are not rebuilt.
        String[] lines = text.toString().split("\n");
        for (int y = 0; y < lines.length; y++) {
            // The first line always takes the date color, and it gets a line break only when it is
            // not empty.
            if (y == 0){
                sb.append(lines[y].replace(lines[y], "<font color='" + dcolor + "'>" + lines[y] + "</font>"));
                if (!lines[y].equals(""))
                    sb.append("<br/>");
            }
            else if (lines[0].equals("") && y == 1) {
                // When the first line is empty, the second line takes the date color instead.
                sb.append(lines[y].replace(lines[y], "<font color='" + dcolor + "'>" + lines[y] + "</font><br>"));
            } else if (!lines[y].equals("")){
                // This comparison holds exactly when the line starts with '#', so company lines
                // get ccolor. Other lines keep their text, with '*' in red and '#' in acolor.
                if (lines[y].substring(0, lines[y].length()).equals("#"+lines[y].substring(1, lines[y].length()))){
                    sb.append(lines[y].replace(lines[y], "<font color='" + ccolor + "'>" + lines[y] + "</font><br/>"));
                } else {
                    sb.append(lines[y].replace("*", "<font color='red'>*</font>").replace("#", "<font color='" + acolor + "'>#</font>"));
                    sb.append("<br/>");
                }
            } else
                sb.append("<br/>");
        }
        
        // Display html string
        editText.setText(Html.fromHtml(sb.toString()));
        
        // Reposition the cursor back to a previous position
        if (key_value.equals("")) {
            // After a delete, the cursor goes one before the old start, clamped to the new length.
            // At start 0 nothing is set.
            if (start > 0) {
                if (start - 1 > editText.getText().length())
                    editText.setSelection(editText.getText().length());
                else
                    editText.setSelection(start - 1);
            }
        } else if (key_value.equals("\n")) {
            // If the cursor was on the row past the last split line, it moves to start plus
            // cursor_pos with no extra step for the newline. Otherwise it goes after the newline
            // and the inserted text, clamped to the length.
            if (live_cursor_line - 1 == lines.length) {
                editText.setSelection(start+cursor_pos);
            } else {
                int move_cursor = start + 1 + cursor_pos;
                if (move_cursor > editText.getText().length())
                    editText.setSelection(editText.getText().length());
                else
                    editText.setSelection(move_cursor);
            }
        } else {
            // Any other key inserted one character at start, so the cursor goes right after it.
            editText.setSelection(start + 1);
        }
    }

    /**
     * Resets the field to a lone "D" line in the date color with the cursor at the end, and sets
     * both totals to zero. show_coursor "y" also refreshes the row label from the focused view.
     */
    public void clear_screen(String show_coursor) {
        String syntax = sp.getString("syntax", "");
        tie_bet.setText(Html.fromHtml("<font color='" + dcolor + "'>D</font><br/>"));
        tie_bet.setSelection(tie_bet.length());
        tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
        tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
        if (syntax.equals("p"))
            tv_net.setVisibility(View.VISIBLE);
        
        if (show_coursor.equals("y")) {
            TextInputEditText editText = (TextInputEditText) getWindow().getCurrentFocus();
            showCurrentCursorLine(editText);
        }
    }

    /**
     * Writes the 1-based cursor row from getCurrentCursorLine into the row label, with the number
     * in red.
     */
    public void showCurrentCursorLine(TextInputEditText editText) {
        int line = getCurrentCursorLine(editText);
        tv_row.setText(Html.fromHtml("Row: <font color='red'>" + line + "</font>"));
    }

    /**
     * Returns a 1-based row from the layout, so a wrapped line counts as several rows. Before
     * layout, or with no selection, it falls back to the last line.
     */
    public int getCurrentCursorLine(TextInputEditText editText) {
        int selectionStart = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();
        int line;
        if (selectionStart != -1 && layout != null) {
            line = layout.getLineForOffset(selectionStart);
        } else {
            // Counts the newlines before the cursor. For "D\n12" with the cursor at offset 2, the
            // text before it is "D\n", and split with limit -1 keeps the trailing empty part,
            // giving 2 parts. That is row 1 here and row 2 after the +1 below.
            line = editText.getText().toString().substring(0, selectionStart == -1 ? editText.length() : selectionStart).split("\n", -1).length - 1;
        }
        line = line+1;
        return line;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // buy_100c sends the bet with @partial=0 through buy0, and buy sends it with @partial=1
        // through buy1. Both tasks capture the current text and remark when they are created.
        if (item.getItemId() == R.id.buy_100c) {
            new buy0().execute();
            return true;
        }

        if (item.getItemId() == R.id.buy) {
            new buy1().execute();
            return true;
        }

        // The statics are set after startActivity. The new screen is created later on the main
        // thread, after this method returns, so it still sees these values.
        if (item.getItemId() == R.id.switch_hh) {
            Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
            startActivity(intent);
            BetHHActivity.uid = uid;
            BetHHActivity.pwd = pwd;
            return true;
        }

        // Shows the message stored by the last failed buy, or an empty message if none has been
        // stored.
        if (item.getItemId() == R.id.last_buy_error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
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
        }

        // Reopens the stored last ticket with request code 0, so a RESULT_OK from it restarts this
        // screen. sms "N" and auto_print false differ from the values set after a fresh buy.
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

        // Clears copy and returns to MainActivity. CLEAR_TOP closes screens above an existing
        // MainActivity in the task.
        if (item.getItemId() == R.id.back_to_menu) {
            copy = "";
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        // Keeps copy and resets only the field and the totals.
        if (item.getItemId() == R.id.clear_screen) {
            clear_screen("y");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Press back button to return
    @Override
    public void onBackPressed() {
        // Clearing copy makes the next start of this screen begin with an empty "D" line.
        copy = "";
        super.onBackPressed();
    }

    // Press up button to return
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow finishes the screen the same way back does, and also clears copy.
        copy = "";
        finish();
        return true;
    }

    // 1. Return buy ticket result from TicketActivity
    // 2. Select from contact list
    static final int PICK_CONTACT = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode 0 comes from the ticket screen, opened from the menu or after a buy.
        // PICK_CONTACT comes from the long-click contact picker.
        switch (requestCode) {
            case (0): {
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            }
            case (PICK_CONTACT): {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked contact's id selects its phone rows, and only the first row's
                    // number is used. A contact whose HAS_PHONE_NUMBER is 0 adds nothing.
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (Integer.parseInt(hasPhone) > 0) {
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            if (phones.moveToFirst()) {
                                String mobileNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int numberType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                                // The number is inserted at the cursor of the focused view as raw
                                // text without calling validation_calc, so totals and colors
                                // change only with the next key.
                                TextInputEditText editText = (TextInputEditText) getWindow().getCurrentFocus();
                                Editable text = editText.getText();
                                int start = editText.getSelectionStart();
                                text.insert(start, mobileNo);
                            }
                            phones.close();
                        }
                    }
                    c.close();
                }
                break;
            }
        }
    }

    /**
     * The restart builds a new instance, which re-reads preferences, fills fresh lists and draws a
     * new seq. copy is cleared first, so the new instance starts with an empty "D" line.
     */
    private void refresh() {
        copy = "";
        finish();
        startActivity(getIntent());
    }

    class buy0 extends AsyncTask<String, String, String> {

        /**
         * Filled from the reply lines in onPostExecute. rid selects the outcome, and other
         * collects the extra lines shown in the error dialog.
         */
        String rid = "", rexp = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();
        String syntax = sp.getString("syntax", "");
        String remark = tie_remark.getText().toString();
        String bet = tie_bet.getText().toString();
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=0\n@betmode=6\n@insrc=A" + "\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String response = "";
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("npaq", npaq).appendQueryParameter("op", "buy");
            // Error still holds the result of the last validation_calc. The soft markers may go on
            // to line_check, which must return empty. If either check fails, the reply is replaced
            // by "FERROR " plus Error so that onPostExecute shows it.
            if (Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D")) {
                String check = line_check();
                if (check.equals(""))
                    response = http.checkHTTPServer(Bet6DActivity.this, "POST", builder);
                else
                    response = "FERROR " + Error;
            } else
                response = "FERROR " + Error;

            Log.d("RESPONSE", response);
            return response;
        }

        protected void onPostExecute(String response) {

            String[] lines;
            String[] info;
            String rid_msg = "";
            pd_loading.dismiss();

            // Any reply other than a transport failure or a local FERROR is parsed as key=value
            // lines.
            if (!response.equals("NO-CONNECTION") && !response.equals("URL-INVALID") && !response.equals("TIMEOUT") && !response.equals("ERROR") && !response.startsWith("FERROR")) {
                lines = response.split("\n");
                List<String> fList = new ArrayList<String>();
                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        // Each line splits at its first '=', and every line must contain one,
                        // since info[1] is read in each branch.
                        info = lines[i].split("=", 2);
                        if (info[0].equals("rid")) {
                            rid = info[1];
                        } else if (info[0].equals("rexp")) {
                            rexp = info[1];
                        } else if (info[0].equals("tktid")) {
                            tktid = info[1];
                        } else if (info[0].equals("pagenum")) {
                            pagenum = info[1];
                        } else if (info[0].equals("tktdate")) {
                            tktdate = info[1];
                        } else if (info[0].equals("txid")) {
                            txid = info[1];
                        } else if (info[0].equals("checksum")) {
                            checksum = info[1];
                        } else if (info[0].equals("tkttext")) {
                            // Ticket text is turned into HTML. CANCEL, (C) and (SO) become red,
                            // (LM) becomes blue, and each literal backslash-n pair becomes a
                            // <br/>.
                            tkttext = info[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (info[0].equals("tktamt")) {
                            tktamt = info[1];
                        } else if (rid.equals("23")) {
                            // Once rid is 23, each unknown line is a tab-separated pair, and its
                            // second part's letter codes are expanded in a fixed order. Each
                            // output contains only letters that were replaced earlier in the
                            // chain, so "AD" becomes "4A3ABC". Reordering the chain could expand
                            // an output again; for example, "5D" would become "53ABC".
                            String sWho = info[1].split("\\t", 2)[0];
                            String sWhat = info[1].split("\\t", 2)[1];
                            sWhat = sWhat.replace("B","4B").replace("S","4S").replace("A","4A").replace("D","3ABC").replace("E","3A").replace("J","SB").replace("K","SC").replace("L","SD").replace("M","SE").replace("F","2ABC").replace("I","2A").replace("G","5D").replace("H","6D");
                            fList.add(sWho + " " + sWhat + "\n");
                            // Duplicates are dropped after each add. The list is sorted and
                            // appended to other only when the last reply line is one of these
                            // entries, and only lines after the rid line take this branch.
                            Set<String> set = new HashSet<String>(fList);
                            fList.clear();
                            fList.addAll(set);
                            if (i == lines.length - 1) {
                                Collections.sort(fList);
                                for (String sList : fList) {
                                    other.append(sList);
                                }
                            }
                        } else {
                            // Any other line's value goes to other, with literal backslash-n pairs
                            // turned into line breaks.
                            other.append(info[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                        }
                    }
                }

                // rid 0 is success. The ticket screen opens with request code 0, and the ticket
                // id, page and text are stored as the last ticket and handed over through its
                // statics.
                if (rid.equals("0")) {
                    rid_msg = "";
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent, 0);
                    // This local sp shadows the activity's field. The stored values are read back
                    // at once, which works because apply updates the in-memory preferences before
                    // it writes to disk.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = sp.edit();
                    edit.remove("last_ticket_id");
                    edit.remove("last_ticket_pg");
                    edit.remove("last_ticket");
                    edit.apply();
                    edit.putString("last_ticket_id", tktid);
                    edit.putString("last_ticket_pg", pagenum);
                    edit.putString("last_ticket", tkttext);
                    edit.apply();
                    TicketActivity.uid = uid;
                    TicketActivity.pwd = pwd;
                    TicketActivity.tktid = sp.getString("last_ticket_id", "");
                    TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = sp.getString("last_ticket", "");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                } else if (rid.equals("1")) {
                    rid_msg = getString(R.string.npaq1) + "\n";
                } else if (rid.equals("2")) {
                    rid_msg = getString(R.string.npaq2) + "\n";
                } else if (rid.equals("3")) {
                    rid_msg = getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) {
                    rid_msg = getString(R.string.npaq4) + "\n";
                } else if (rid.equals("5")) {
                    rid_msg = getString(R.string.npaq5) + "\n";
                } else if (rid.equals("6")) {
                    rid_msg = getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) {
                    rid_msg = getString(R.string.npaq10) + "\n";
                } else if (rid.equals("11")) {
                    rid_msg = getString(R.string.npaq11) + "\n";
                } else if (rid.equals("12")) {
                    rid_msg = getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) {
                    rid_msg = getString(R.string.npaq13) + "\n";
                } else if (rid.equals("14")) {
                    rid_msg = getString(R.string.npaq14) + "\n";
                } else if (rid.equals("20")) {
                    // rid 20 with a ticket id is handled exactly like success. Without an id, it
                    // shows its own message.
                    if (tktid.equals("")) {
                        rid_msg = getString(R.string.npaq20) + "\n";
                    } else {
                        rid_msg = "";
                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = sp.edit();
                        edit.remove("last_ticket_id");
                        edit.remove("last_ticket_pg");
                        edit.remove("last_ticket");
                        edit.apply();
                        edit.putString("last_ticket_id", tktid);
                        edit.putString("last_ticket_pg", pagenum);
                        edit.putString("last_ticket", tkttext);
                        edit.apply();
                        TicketActivity.uid = uid;
                        TicketActivity.pwd = pwd;
                        TicketActivity.tktid = sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = sp.getString("last_ticket", "");
                        TicketActivity.sms = "Y";
                        TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                    }
                } else if (rid.equals("21")) {
                    rid_msg = getString(R.string.npaq21) + "\n";
                } else if (rid.equals("22")) {
                    rid_msg = getString(R.string.npaq22) + "\n";
                } else if (rid.equals("23")) {
                    rid_msg = getString(R.string.npaq23) + "\n";
                } else if (rid.equals("24")) {
                    rid_msg = getString(R.string.npaq24) + "\n";
                } else {
                    // Codes that have no resource string show the server's rexp text.
                    rid_msg = rexp + "\n";
                }

                // Every failure shows a dialog that only its button can close. OK on rid 4 goes
                // back, and OK on rid 22 restarts the screen.
                if (!rid_msg.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rid_msg + "\n" + other);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                onBackPressed();
                            } else if (rid.equals("22")) {//refresh page
                                refresh();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    // For rids 3, 10, 11, 12 and 14, the login screen opens and this screen
                    // finishes right after the dialog is shown.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent;
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    // The message and the extra lines are kept for the last_buy_error menu item.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    edit.remove("last_buy_error");
                    edit.apply();
                    edit.putString("last_buy_error", rid_msg + "\n" + other);
                    edit.apply();
                }
            } else {
                // ERROR keeps the last case that matches. For FERROR, substring(6) leaves the text
                // after the prefix with its leading space, for example " Line:3 Invalid format".
                String ERROR = "";
                ERROR = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                ERROR = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : ERROR;
                ERROR = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : ERROR;
                ERROR = response.equals("ERROR") ? getString(R.string.msg_error) : ERROR;
                ERROR = response.startsWith("FERROR") ? response.substring(6) : ERROR;
                AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(ERROR);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // Only local check failures are stored as the last buy error, using Error without
                // the prefix. Transport failures are not stored.
                if (response.startsWith("FERROR")) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.remove("last_buy_error");
                    edit.apply();
                    edit.putString("last_buy_error", Error);
                    edit.apply();
                }
            }
        }
    }

    class buy1 extends AsyncTask<String, String, String> {

        String rid = "", rexp = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();
        String syntax = sp.getString("syntax", "");
        String remark = tie_remark.getText().toString();
        String bet = tie_bet.getText().toString();
        String npaq = "@ver=3\n@alpha=1\n@check=0\n@summerr=1\n@custname=" + remark + "\n@raw=0\n@partial=1\n@betmode=6\n@insrc=A" + "\n@syntax=" + syntax + "\n@txid=" + seq + "\n" + bet;

        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String response = "";
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("npaq", npaq).appendQueryParameter("op", "buy");
            // Uses the same gate as buy0: soft markers go on to line_check, and anything else
            // becomes a FERROR reply.
            if (Error.equals("") || Error.equals("NBA") || Error.equals("IF") || Error.equals("D")) {
                String check = line_check();
                if (check.equals(""))
                    response = http.checkHTTPServer(Bet6DActivity.this, "POST", builder);
                else
                    response = "FERROR " + Error;
            } else
                response = "FERROR " + Error;
            return response;
        }

        protected void onPostExecute(String response) {

            String[] lines;
            String[] info;
            String rid_msg = "";
            pd_loading.dismiss();

            // Reply parsing, rid handling and error storing all match buy0's onPostExecute.
            if (!response.equals("NO-CONNECTION") && !response.equals("URL-INVALID") && !response.equals("TIMEOUT") && !response.equals("ERROR") && !response.startsWith("FERROR")) {
                lines = response.split("\n");
                List<String> fList = new ArrayList<String>();
                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        info = lines[i].split("=", 2);
                        if (info[0].equals("rid")) {
                            rid = info[1];
                        } else if (info[0].equals("rexp")) {
                            rexp = info[1];
                        } else if (info[0].equals("tktid")) {
                            tktid = info[1];
                        } else if (info[0].equals("pagenum")) {
                            pagenum = info[1];
                        } else if (info[0].equals("tktdate")) {
                            tktdate = info[1];
                        } else if (info[0].equals("txid")) {
                            txid = info[1];
                        } else if (info[0].equals("checksum")) {
                            checksum = info[1];
                        } else if (info[0].equals("tkttext")) {
                            tkttext = info[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (info[0].equals("tktamt")) {
                            tktamt = info[1];
                        } else if (rid.equals("23")) {
                            // As in buy0, only lines after rid=23 are read as tab-separated pairs
                            // with expanded letter codes.
                            String sWho = info[1].split("\\t", 2)[0];
                            String sWhat = info[1].split("\\t", 2)[1];
                            sWhat = sWhat.replace("B","4B").replace("S","4S").replace("A","4A").replace("D","3ABC").replace("E","3A").replace("J","SB").replace("K","SC").replace("L","SD").replace("M","SE").replace("F","2ABC").replace("I","2A").replace("G","5D").replace("H","6D");
                            fList.add(sWho + " " + sWhat + "\n");
                            Set<String> set = new HashSet<String>(fList);
                            fList.clear();
                            fList.addAll(set);
                            if (i == lines.length - 1) {
                                Collections.sort(fList);
                                for (String sList : fList) {
                                    other.append(sList);
                                }
                            }
                        } else {
                            other.append(info[1].replace("\\n", System.getProperty("line.separator"))).append("\n");
                        }
                    }
                }

                // Success path: the same storing of the last ticket and hand-over to the ticket
                // screen as in buy0.
                if (rid.equals("0")) {
                    rid_msg = "";
                    Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                    startActivityForResult(intent, 0);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = sp.edit();
                    edit.remove("last_ticket_id");
                    edit.remove("last_ticket_pg");
                    edit.remove("last_ticket");
                    edit.apply();
                    edit.putString("last_ticket_id", tktid);
                    edit.putString("last_ticket_pg", pagenum);
                    edit.putString("last_ticket", tkttext);
                    edit.apply();
                    TicketActivity.uid = uid;
                    TicketActivity.pwd = pwd;
                    TicketActivity.tktid = sp.getString("last_ticket_id", "");
                    TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = sp.getString("last_ticket", "");
                    TicketActivity.sms = "Y";
                    TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                } else if (rid.equals("1")) {
                    rid_msg = getString(R.string.npaq1) + "\n";
                } else if (rid.equals("2")) {
                    rid_msg = getString(R.string.npaq2) + "\n";
                } else if (rid.equals("3")) {
                    rid_msg = getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) {
                    rid_msg = getString(R.string.npaq4) + "\n";
                } else if (rid.equals("5")) {
                    rid_msg = getString(R.string.npaq5) + "\n";
                } else if (rid.equals("6")) {
                    rid_msg = getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) {
                    rid_msg = getString(R.string.npaq10) + "\n";
                } else if (rid.equals("11")) {
                    rid_msg = getString(R.string.npaq11) + "\n";
                } else if (rid.equals("12")) {
                    rid_msg = getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) {
                    rid_msg = getString(R.string.npaq13) + "\n";
                } else if (rid.equals("14")) {
                    rid_msg = getString(R.string.npaq14) + "\n";
                } else if (rid.equals("20")) {
                    if (tktid.equals("")) {
                        rid_msg = getString(R.string.npaq20) + "\n";
                    } else {
                        rid_msg = "";
                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = sp.edit();
                        edit.remove("last_ticket_id");
                        edit.remove("last_ticket_pg");
                        edit.remove("last_ticket");
                        edit.apply();
                        edit.putString("last_ticket_id", tktid);
                        edit.putString("last_ticket_pg", pagenum);
                        edit.putString("last_ticket", tkttext);
                        edit.apply();
                        TicketActivity.uid = uid;
                        TicketActivity.pwd = pwd;
                        TicketActivity.tktid = sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = sp.getString("last_ticket", "");
                        TicketActivity.sms = "Y";
                        TicketActivity.auto_print = sp.getBoolean("auto_print", false);
                    }
                } else if (rid.equals("21")) {
                    rid_msg = getString(R.string.npaq21) + "\n";
                } else if (rid.equals("22")) {
                    rid_msg = getString(R.string.npaq22) + "\n";
                } else if (rid.equals("23")) {
                    rid_msg = getString(R.string.npaq23) + "\n";
                } else if (rid.equals("24")) {
                    rid_msg = getString(R.string.npaq24) + "\n";
                } else {
                    rid_msg = rexp + "\n";
                }

                if (!rid_msg.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rid_msg + "\n" + other);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                onBackPressed();
                            } else if (rid.equals("22")) {//refresh page
                                refresh();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    // Uses the same login redirect codes as buy0.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent;
                        intent = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    edit.remove("last_buy_error");
                    edit.apply();
                    edit.putString("last_buy_error", rid_msg + "\n" + other);
                    edit.apply();
                }

            } else {
                String ERROR = "";
                ERROR = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                ERROR = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : ERROR;
                ERROR = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : ERROR;
                ERROR = response.equals("ERROR") ? getString(R.string.msg_error) : ERROR;
                ERROR = response.startsWith("FERROR") ? response.substring(6) : ERROR;
                AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(ERROR);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                // As in buy0, only local check failures are stored as the last buy error.
                if (response.startsWith("FERROR")) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.remove("last_buy_error");
                    edit.apply();
                    edit.putString("last_buy_error", Error);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Drives the KeyboardView. onKey edits the focused field and calls validation_calc after every
     * edit, and registerEditText ties showing the keyboard to the bet field's focus, clicks and
     * touches.
     */
    class CustomKeyboard {
        private KeyboardView keyboardView;
        private Activity activity;

        // Create the keyboard's buttons
        private KeyboardView.OnKeyboardActionListener onKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
            // define keyboard's buttons
            static final int CodeDelete = -5; // keyboard's delete button
            // 13 is the carriage-return character code, and -5 above matches
            // Keyboard.KEYCODE_DELETE. Codes 990 and 991 are handled as the two buy keys, and any
            // other code is inserted as a character.
            static final int CodeEnter = 13;
            static final int CodeBuy = 991; // keyboard's buy button
            static final int CodeBuy100 = 990; // keyboard's buy 100% button
            // Receive key events
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Keys are ignored unless the focused view's class is exactly TextInputEditText.
                // validation_calc always reads tie_bet, whichever field received the key.
                View focusCurrent = CustomKeyboard.this.activity.getWindow().getCurrentFocus();
                if (focusCurrent == null || focusCurrent.getClass() != TextInputEditText.class)
                    return;

                TextInputEditText editText = (TextInputEditText) focusCurrent;
                Editable text = editText.getText();

                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();

                // Delete removes one character before the cursor even when a range is selected.
                // validation_calc is then called with "", which moves the cursor one back.
                if (primaryCode == CodeDelete) {
                    if (text != null)
                        if (start > 0)
                            text.delete(start - 1, start);

                    // Validate and recalculate
                    validation_calc(CustomKeyboard.this.activity, 0, start, end, "");
                }
                 else if (primaryCode == CodeEnter) {
                    // The row is read before the newline goes in, so validation_calc sees the row
                    // the user just finished.
                    int live_cursor_line = getCurrentCursorLine(editText);
                    // Insert enter key into EditText widget
                    text.insert(start, "\n");

                    // Validate and recalculate
                    validation_calc(CustomKeyboard.this.activity, live_cursor_line, start, end, "\n");
                }  else if (primaryCode == CodeBuy100) {
                    // The buy keys start the same tasks as the menu items and edit nothing.
                    new buy0().execute();
                }   else if (primaryCode == CodeBuy) {
                    new buy1().execute();
                }   else {
                    int live_cursor_line = getCurrentCursorLine(editText);
                    // Any other key code is inserted as a single character at the cursor.
                    char code = (char)primaryCode;
                    String key_value = Character.toString(code);
                    text.insert(start, key_value);

                    // Validate and recalculate
                    validation_calc(CustomKeyboard.this.activity, live_cursor_line, start, end, key_value);
                }
                // Display current cursor line no
                showCurrentCursorLine(editText);
            }

            @Override
            public void onPress(int i) {
            }

            @Override
            public void onRelease(int i) {
            }

            @Override
            public void onText(CharSequence charSequence) {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeUp() {
            }

        };

        // Create the keyboard
        CustomKeyboard(Activity host, int viewid, int layoutid)
        {
            activity = host;
            // The view is looked up in the already inflated layout, so the keyboard can only be
            // built after setContentView.
            keyboardView = (KeyboardView)activity.findViewById(viewid);
            keyboardView.setKeyboard(new Keyboard(activity, layoutid));
            // Key preview popups are turned off, and the system keyboard is hidden for this window
            // once more.
            keyboardView.setPreviewEnabled(false);
            keyboardView.setOnKeyboardActionListener(onKeyboardActionListener);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Check whether the keyboard is visible
        boolean isCustomKeyboardVisible() {
            // Only View.VISIBLE counts as visible; GONE and INVISIBLE both count as hidden.
            return keyboardView.getVisibility() == View.VISIBLE;
        }

        // Show the keyboard
        void showCustomKeyboard(View v) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
            // When a view is given, the system keyboard for its window is closed so only the
            // custom one shows.
            if (v != null)
                ((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Hide the keyboard
        void hideCustomKeyboard() {
            // Hiding affects only the KeyboardView. The ll_keyboard container is hidden only by
            // the remark field's focus listener.
            keyboardView.setVisibility(View.GONE);
            keyboardView.setEnabled(false);
        }

        // Register EditText
        void registerEditText(int resid) {
            // Find the EditText and assign input event
            final TextInputEditText edittext = (TextInputEditText)activity.findViewById(resid);
            // Gaining focus shows both the keyboard and its ll_keyboard container, while losing
            // focus hides only the keyboard.
            edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Show the keyboard on focus, hide it otherwise
                    if (hasFocus) {
                        showCustomKeyboard(v);
                        ll_keyboard.setVisibility(View.VISIBLE);
                    }
                    else {
                        hideCustomKeyboard();
                    }
                }
            });

            // A click on an already focused field brings the keyboard back and updates the row
            // label.
            edittext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show the keyboard
                    showCustomKeyboard(v);
                    TextInputEditText editText = (TextInputEditText) v;
                    // Display current cursor line no
                    showCurrentCursorLine(editText);

                }
            });

            edittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextInputEditText editText = (TextInputEditText) v;
                    // The offset under the finger is taken before the field sees the event. The
                    // field's own touch handling then runs, its input type is put back afterwards,
                    // and the cursor is placed at the offset unless the offset is 0 or less.
                    // Returning true stops the event from being handled a second time.
                    int x = editText.getOffsetForPosition(event.getX(),event.getY());
                    int inp = editText.getInputType();     // backup the input type
                    editText.onTouchEvent(event);               // call native handler
                    editText.setInputType(inp);            // restore input type

                    if (x > 0)
                        editText.setSelection(x);
                    return true;
                }
            });

            // Disable spell check suggestions
            edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Display current cursor line no
            showCurrentCursorLine(edittext);
        }
    }

    /**
     * Asks the server for account balances (op accenq). Results are shown in a dialog, or in a
     * toast when the transport fails.
     */
    class loadaccbalance extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";
        /**
         * acc_balance_c and acc_balance_a collect currencies and amounts in reply order. They are
         * paired by index into acc_balance_ca.
         */
        StringBuilder acc_balance_ca = new StringBuilder();
        List<String> acc_balance_c = new ArrayList<>();
        List<String> acc_balance_a = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {

            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("op", "accenq");
            String response = http.checkHTTPServer(Bet6DActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String result) {
            String[] lines, info;
            String flags;
            pd_loading.dismiss();

            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")) {
                flags = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                flags = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : flags;
                flags = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : flags;
                flags = result.equals("ERROR") ? getString(R.string.msg_error) : flags;
                Toast.makeText(Bet6DActivity.this, flags, Toast.LENGTH_LONG).show();
            } else {
                lines = result.split("\n");
                for (String xlines : lines) {
                    // Keys other than rid and rexp must have at least 7 characters, since their
                    // first seven are compared; a key such as "bal_amt2" counts as bal_amt.
                    info = xlines.split("=", 2);
                    if (info[0].equals("rid")) {
                        rid = info[1];
                    } else if (info[0].equals("rexp")) {
                        rexp = info[1];
                    } else if (info[0].substring(0, 7).equals("bal_amt")) {
                        acc_balance_a.add(info[1]);
                    } else if (info[0].substring(0, 7).equals("bal_cur")) {
                        acc_balance_c.add(info[1]);
                    }
                }

                // Pairs values by position: the first bal_cur value goes with the first bal_amt
                // value, so "X" and "10" give "X 10". There must be at least as many currencies as
                // amounts.
                for (int i = 0; i < acc_balance_a.size(); i++)
                    acc_balance_ca.append(acc_balance_c.get(i)).append(" ").append(acc_balance_a.get(i)).append("\n");

                String dt_message, dt_body;
                // rid 0 shows the balances, and any other rid shows rexp.
                if (rid.equals("0")) {
                    dt_message = getString(R.string.acc_balance);
                    dt_body = acc_balance_ca.toString();
                } else {
                    dt_message = getString(R.string.dt_message);
                    dt_body = rexp;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
                builder.setTitle(dt_message);
                builder.setMessage(dt_body);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

                // Uses the same login redirect codes as the buy tasks.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent intent;
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Fetches draw data (op draw) and stores it in preferences. It then does the start-up work
     * that onCreate skipped: filling ldrawdate and lcompanies and loading copy or a blank screen.
     */
    class loaddrawdays extends AsyncTask<String, String, String> {

        /**
         * These fields shadow the activity's static draw_date1 and draw_code, so assignments here
         * change only the task's own copies.
         */
        String rid = "", rexp = "", draw_date1 = "", draw_date = "", draw_code2 = "", draw_code1 = "", draw_code = "", draw_list = "";
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(Bet6DActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("op", "draw");
            String response = http.checkHTTPServer(Bet6DActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String response) {
            String[] lines;
            String[] info;
            pd_loading.dismiss();

            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String ERROR = "";
                ERROR = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : "";
                ERROR = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : ERROR;
                ERROR = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : ERROR;
                ERROR = response.equals("ERROR") ? getString(R.string.msg_error) : ERROR;
                Toast.makeText(Bet6DActivity.this, ERROR, Toast.LENGTH_LONG).show();
            } else {
                lines = response.split("\n");
                for (String xlines : lines) {
                    info = xlines.split("=", 2);
                    if (info[0].equals("rid")) {
                        rid = info[1];
                    } else if (info[0].equals("rexp")) {
                        rexp = info[1];
                    } else if (info[0].equals("draw_date1")) {
                        draw_date1 = info[1];
                    } else if (info[0].equals("draw_date")) {
                        draw_date = info[1];
                    } else if (info[0].equals("draw_code2")) {
                        draw_code2 = info[1];
                    } else if (info[0].equals("draw_code1")) {
                        draw_code1 = info[1];
                    } else if (info[0].equals("draw_code")) {
                        draw_code = info[1];
                    } else if (info[0].equals("draw_list")) {
                        draw_list = info[1];
                    }
                }

                // All six values are stored, as empty strings for any that the reply lacked. An
                // empty draw_date1 or draw_code makes the next start fetch again.
                if (rid.equals("0")) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString("draw_date1", draw_date1);
                    edit.putString("draw_date", draw_date);
                    edit.putString("draw_code2", draw_code2);
                    edit.putString("draw_code1", draw_code1);
                    edit.putString("draw_code", draw_code);
                    edit.putString("draw_list", draw_list);
                    edit.apply();

                    // The values are read back at once, which works because apply updates the
                    // in-memory preferences first. The lists are appended to, and onCreate left
                    // them empty on this path.
                    draw_date1 = sp.getString("draw_date1", "");
                    draw_code = sp.getString("draw_code", "");
                    String[] ldrawdate1 = draw_date1.split("\\t");
                    for (String sldrawdate : ldrawdate1) {
                        // The same 8-character minimum per entry applies as in onCreate.
                        ldrawdate.add(sldrawdate.substring(6, 8));
                    }

                    String[] lcompanies1 = draw_code.split("\\t");
                    Collections.addAll(lcompanies, lcompanies1);

                    // Restore copied bet text
                    if (!copy.equals("")) {
                        String syntax = sp.getString("syntax", "");
                        tie_bet.setText(copy);
                        tie_bet.requestFocus();
                        // Unlike onCreate, this places the cursor at the end of the copied text
                        // before the newline is inserted.
                        tie_bet.setSelection(tie_bet.length());
                        tv_sum.setText(Html.fromHtml(getString(R.string.sum) + " 0<font color='red'>.0</font>"));
                        tv_net.setText(Html.fromHtml(getString(R.string.net) + " 0<font color='red'>.0</font>"));
                        if (syntax.equals("p"))
                            tv_net.setVisibility(View.VISIBLE);

                        // Simulate press enter key so that can calculate the amount and convert color
                        TextInputEditText editText = (TextInputEditText) getWindow().getCurrentFocus();
                        Editable text = editText.getText();
                        int start = editText.getSelectionStart();
                        int end = editText.getSelectionEnd();
                        // Insert enter key into EditText widget
                        text.insert(start, "\n");
                        // The same simulated Enter as in onCreate, so totals and colors appear for
                        // the copied text.
                        validation_calc(Bet6DActivity.this, 0, start, end, "\n");
                        // Display current cursor line no
                        showCurrentCursorLine(editText);
                    }
                    // Clear back & initial text screen
                    else {
                        clear_screen("y");
                    }
                } else {
                    String dt_message;
                    // rid 4 shows the npaq4 string and goes back on OK. Other failures show rexp.
                    if (rid.equals("4"))
                        dt_message = getString(R.string.npaq4);
                    else
                        dt_message = rexp;

                    AlertDialog.Builder builder = new AlertDialog.Builder(Bet6DActivity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(dt_message);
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
                    // Uses the same login redirect codes as the other tasks.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent;
                        intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }
}
