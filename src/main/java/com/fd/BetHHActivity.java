/*
 * Lets a user key bets as lines of text through an on-screen key grid, checks and totals them on
 * every key, and posts them to a server. onCreate reads display settings and runs loaddrawdayshh,
 * which fills lcodenum, lcodenumseq and lmax. validation_calc and line_check both depend on those
 * lists and share the Error and LError fields. Each key goes through CustomKeyboard's listener to
 * validation_calc, which sets the total and calls convert_color to recolor the text. buy0 and buy1
 * gate on Error and line_check, then post; on success they save the ticket to preferences and hand
 * it to TicketHHActivity through its static fields.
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

public class BetHHActivity extends AppCompatActivity {
    /**
     * Default preferences. Settings are read from it, and it also holds the last ticket, the last
     * center and the last buy error, which the buy tasks write and the menu and clear_screen read
     * back.
     */
    SharedPreferences sp;
    /**
     * Read in onCreate. A sp_theme of "L" picks the first color set there and any other value the
     * second. Being static, the values are shared by every instance of this activity.
     */
    static String sp_theme, sp_textsize, sp_lang = "";
    private CustomKeyboard customKeyboard;
    private ProgressDialog pd_loading;
    /**
     * Request code for the contact picker. onActivityResult tells it apart from 0, the code used
     * whenever TicketHHActivity is started from here.
     */
    static final int PICK_CONTACT = 1;
    /**
     * Center codes from the ctr_code1 reply line, in reply order. An index here selects the
     * matching entry of lmax, so both lists must come from the same reply and stay aligned.
     */
    List<String> lcodenum = new ArrayList<>();
    /**
     * Entries of the form center-seq, built by pairing draw_code1 and draw_code2 values by
     * position. validation_calc splits each entry on "-" to find the seqs of the center named on
     * the first line.
     */
    List<String> lcodenumseq = new ArrayList<>();
    /**
     * Seq values allowed for the center currently on the first line. validation_calc clears and
     * refills it each time that line names a known center, and reads it when checking a line that
     * starts with "#".
     */
    List<String> lgameseq = new ArrayList<>();
    /**
     * Per-center maximum number, stored as strings from the ctr_max reply line. validation_calc
     * parses the entry at the center's index into numrows, which caps every number on an amount
     * line.
     */
    List<String> lmax = new ArrayList<>();
    /**
     * Output buffer of the recursive permutation method. Callers clear it first, then deduplicate
     * it through a HashSet and use its size as the line's combination count.
     */
    List<String> permutation = new ArrayList<String>();
    int seq = (int) Math.round(Math.random() * 1000000);
    private TextInputEditText tie_remark, tie_bet;
    private TextView tv_sum, tv_row;
    private TextInputLayout til_remark, til_bet;
    private LinearLayout ll_main, ll_keyboard;
    /**
     * Row number, counted from 1, of the line last examined by validation_calc or line_check. It
     * is built into every line error message.
     */
    int LError = 0;
    /**
     * Result of the last validation. "" means no problem; otherwise it holds a full message or one
     * of the short codes NBA, IF or CO. The buy tasks let NBA, IF and D through to line_check and
     * stop on anything else.
     */
    String Error = "";
    /**
     * copy is static, so text placed here before this activity starts survives into it;
     * loaddrawdayshh puts it in the bet box on success. Every exit path in this class clears it so
     * a later instance starts blank.
     */
    static String copy = "", pwd = "";
    /**
     * HTML color strings used by convert_color: dcolor for the first line, ccolor for lines
     * starting with "#", and acolor for each "#" inside amount lines. onCreate assigns all three
     * before any are used.
     */
    static String dcolor, ccolor, acolor = "";
    static String uid;
    /**
     * Style resource id from Utility.TextSize, applied with setTextAppearance to the two inputs
     * and the two labels.
     */
    int textsize;
    HTTP http = new HTTP();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each setting falls back to its string resource when the key was never stored.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", this.getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", this.getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", this.getString(R.string.default_lang));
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
        // setTheme has to come before super.onCreate and setContentView so that the inflated
        // layout uses the chosen theme.
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.bet_hh);
        setContentView(R.layout.bet_hh);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));
        // The system soft keyboard stays hidden because bets are typed through CustomKeyboard. Its
        // constructor sets the same mode again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //hide keypad default
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_keyboard = (LinearLayout) findViewById(R.id.ll_keyboard);
        til_remark = (TextInputLayout) findViewById(R.id.til_remark);
        til_bet = (TextInputLayout) findViewById(R.id.til_bet);
        tie_remark = (TextInputEditText) findViewById(R.id.tie_remark);
        tie_bet = (TextInputEditText) findViewById(R.id.tie_bet);
        tv_sum = (TextView) findViewById(R.id.tv_sum);
        tv_row = (TextView) findViewById(R.id.tv_row);

        // Hides the keyboard through Utility.hideKeyboard and returns false, so the touched view
        // still handles the touch normally.
        final View.OnTouchListener l = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                Utility.hideKeyboard(v);
                return false;
            }
        };

        tie_remark.setTextAppearance(this, textsize);
        tie_bet.setTextAppearance(this, textsize);
        TextViewCompat.setTextAppearance(tv_sum, textsize);
        TextViewCompat.setTextAppearance(tv_row, textsize);

        // A view keeps only one touch listener. This one on tie_bet is replaced when
        // registerEditText installs its own below, but on the two labels it stays.
        tie_bet.setOnTouchListener(l);
        tv_sum.setOnTouchListener(l);
        tv_row.setOnTouchListener(l);
        tie_bet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextInputEditText edittext = (TextInputEditText) findViewById(R.id.tie_bet);
                Editable bet = edittext.getText();
                int cline = getCurrentCursorLine(edittext);
                String[] sbet = bet.toString().split("\n");
                if (sbet.length > 2 && (cline - 1) == sbet.length) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("vnd.android.cursor.dir/contact");
                    startActivityForResult(intent, PICK_CONTACT);
                }
                return true;
            }
        });

        // Both gaining and losing focus on the remark box hide the custom keyboard and its
        // container. registerEditText shows them again when tie_bet regains focus.
        tie_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
                ll_keyboard.setVisibility(View.GONE);
            }

        });

        // Built after setContentView because the constructor looks up the keyboard view by id.
        // Only tie_bet is registered, so only that box brings up the key grid on focus.
        customKeyboard = new CustomKeyboard(this, R.id.keyboard_view, R.xml.keyboard);
        customKeyboard.registerEditText(R.id.tie_bet);

        // Until this task finishes the center lists are empty, so validation_calc would treat any
        // first line as an unknown center.
        new loaddrawdayshh().execute();
    }

    /**
     * Posts op=hhdraw and parses the reply into the activity's center lists. On rid 0 it seeds the
     * bet box with copy or the last center. Other rid values show a message, and some of them send
     * the user back to login.
     */
    class loaddrawdayshh extends AsyncTask<String, String, String> {
        String draw_code1, draw_code2, draw_code3, draw_code4, draw_code5, draw_code6, draw_code7, draw_list, rid = "", rexp = "", ctr_code1, ctr_code2, ctr_max;
        List<String> center_cn = new ArrayList<>(), center_s = new ArrayList<>();

        {
            // Only rid and rexp get a value in the declaration. This initializer gives the other
            // string fields "" so that none of them is null.
            draw_code1 = draw_code2 = draw_code3 = draw_code4 = draw_code5 = draw_code6 = draw_code7 = draw_list = ctr_code1 = ctr_code2 = ctr_max = "";
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog. The dialog is kept in the shared pd_loading field, which every task here
            // overwrites with its own.
            pd_loading = new ProgressDialog(BetHHActivity.this);
            pd_loading.setMessage(BetHHActivity.this.getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Credentials come from the static uid and pwd, which this class reads but never
            // assigns.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("op", "hhdraw");
            String response = http.checkHTTPServer(BetHHActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            String moreinfo = "";
            // Four exact reply strings are treated as transport failures and turned into toast
            // text. Any other reply is parsed as key=value lines.
            if (result.equals("NO-CONNECTION")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_no_connection);
            } else if (result.equals("URL-INVALID")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_url_invalid);
            } else if (result.equals("TIMEOUT")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_timeout);
            } else if (result.equals("ERROR")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_error);
            }
            if (!result.equals("NO-CONNECTION") && !result.equals("URL-INVALID") && !result.equals("TIMEOUT") && !result.equals("ERROR")) {
                // Each reply line is split on its first "=" only, so a value may itself contain
                // "=". Keys not listed below are ignored.
                String[] items = result.split("\n");
                for (int i = 0; i < items.length; i++) {
                    String keypair[] = items[i].split("=", 2);
                    if (keypair[0].equals("rid")) {
                        rid = keypair[1];
                    } else if (keypair[0].equals("rexp")) {
                        rexp = keypair[1];
                    } else if (keypair[0].equals("draw_code1")) {
                        // draw_code1 and draw_code2 carry tab-separated lists. Their entries are
                        // later paired by position, so the second list must have at least as many
                        // entries as the first.
                        String[] b = keypair[1].split("\\t");
                        for (int j = 0; j < b.length; j++) {
                            center_cn.add(b[j]);
                        }
                    } else if (keypair[0].equals("draw_code2")) {
                        String[] b = keypair[1].split("\\t");
                        for (int j = 0; j < b.length; j++) {
                            center_s.add(b[j]);
                        }
                    } else if (keypair[0].equals("draw_code3")) {
                        draw_code3 = keypair[1];
                    } else if (keypair[0].equals("draw_code4")) {
                        draw_code4 = keypair[1];
                    } else if (keypair[0].equals("draw_code5")) {
                        draw_code5 = keypair[1];
                    } else if (keypair[0].equals("draw_code6")) {
                        draw_code6 = keypair[1];
                    } else if (keypair[0].equals("draw_code7")) {
                        draw_code7 = keypair[1];
                    } else if (keypair[0].equals("draw_list")) {
                        draw_list = keypair[1];
                    } else if (keypair[0].equals("ctr_code1")) {
                        // Entries are appended, not replaced. lcodenum and lmax start empty with
                        // each activity instance, and refresh starts a new instance rather than
                        // rerunning this task.
                        String[] b = keypair[1].split("\\t");
                        for (int j = 0; j < b.length; j++) {
                            lcodenum.add(b[j]);
                        }
                    } else if (keypair[0].equals("ctr_code2")) {
                        ctr_code2 = keypair[1];
                    } else if (keypair[0].equals("ctr_max")) {
                        String[] b = keypair[1].split("\\t");
                        for (int j = 0; j < b.length; j++) {
                            lmax.add(b[j]);
                        }
                    }
                }

                // Pairs entries by position. center_cn "1","1","2" with center_s "A","B","A" gives
                // "1-A", "1-B" and "2-A", so a first line of "1" later allows seqs A and B.
                for (int i = 0; i < center_cn.size(); i++) {
                    String sequence = center_cn.get(i) + "-" + center_s.get(i);
                    lcodenumseq.add(sequence);
                }
                // rid "0" means the draw data was accepted; the bet box is filled only then.
                if (rid.equals("0")) {
                    //copy
                    if (!copy.equals("")) {
                        // The copied bets are placed in the box. A newline is then inserted at the
                        // cursor and validation_calc runs as it would for the Enter key, so the
                        // copied lines are totaled, recolored and followed by a fresh line.
                        tie_bet.setText(copy);
                        tie_bet.requestFocus();
                        // Cursor goes to the end of the copied text: characters without newlines
                        // plus one per line, at most the text length. For "12\n#3" this gives
                        // 4 + 2 = 6, capped at the length of 5.
                        tie_bet.setSelection(Math.min(copy.replaceAll("\n", "").length() + copy.split("\n").length, copy.length()));
                        tv_sum.setText(Html.fromHtml(BetHHActivity.this.getString(R.string.sum) + " 0<font color='red'>.0</font>"));
                        // tie_bet requested focus just above, so the focused view is expected to
                        // be that box; the cast relies on it.
                        TextInputEditText edittext = (TextInputEditText) getWindow().getCurrentFocus();
                        Editable editable = edittext.getText();
                        int start, end;
                        start = edittext.getSelectionStart();
                        end = edittext.getSelectionEnd();
                        // cline is passed as 0, so the Enter-time copying of a previous amount,
                        // which compares rows against the cursor line, never fires for the copied
                        // text.
                        editable.insert(start, "\n");
                        validation_calc(BetHHActivity.this, 0, start, end, "\n");
                        showCurrentCursorLine(edittext);
                        tie_bet.requestFocus();
                        tie_bet.setSelection(tie_bet.length());
                    } else {
                        // With no copied text, clear_screen seeds the first line with the last
                        // saved center, or "1", and updates the row label.
                        clear_screen("y");
                    }
                } else {
                    String dt_message;
                    // rid "4" has its own string, and its OK button leaves the screen. Every other
                    // code shows the server's rexp text.
                    if (rid.equals("4")) {
                        dt_message = BetHHActivity.this.getString(R.string.npaq4);
                    } else {
                        dt_message = rexp;
                    }
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(BetHHActivity.this);
                    builder.setTitle(BetHHActivity.this.getString(R.string.dt_message));
                    builder.setMessage(dt_message);
                    builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                onBackPressed();
                            }
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                    // These codes also open LoginActivity and finish this activity right after the
                    // dialog is shown.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), LoginActivity.class);
                        BetHHActivity.this.startActivity(intent);
                        BetHHActivity.this.finish();
                    }
                }
            } else {
                // On a transport failure only a toast appears. The lists stay empty, so every
                // later center check fails.
                Toast.makeText(BetHHActivity.this, moreinfo, Toast.LENGTH_LONG).show();
            }
        }
    }

    class buy0 extends AsyncTask<String, String, String> {
        String rexp = "";
        String rid = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();
        String last_center = "", bet = tie_bet.getText().toString();
        String npaq = "@ver=4\n@check=0\n@summerr=1\n@partial=0\n@insrc=A\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHHActivity.this);
            pd_loading.setMessage(BetHHActivity.this.getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // A purely numeric first line is remembered as last_center. On success it is saved so
            // that clear_screen can start the next bet with it. A non-numeric first line leaves
            // last_center as "".
            String [] sbet = bet.split("\n");
            if (!sbet[0].equals("")) {
                try {
                    Integer.parseInt(sbet[0]);
                    last_center = sbet[0];
                } catch (NumberFormatException e) {
                }
            }
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("npaq", npaq).appendQueryParameter("op", "hhbuy");
            String response = "";
            // Local gate before any network call. Error still holds the outcome of the last
            // validation_calc. The codes NBA, IF and D pass on to line_check, which reruns a
            // stricter check of the whole text and leaves its own message in Error. Either failure
            // is returned as "FERROR " plus the message, which onPostExecute recognizes by its
            // prefix.
            if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D")) {
                response = "FERROR " + Error;
            } else if (!line_check().equals("")) {
                response = "FERROR " + Error;
            } else {
                response = http.checkHTTPServer(BetHHActivity.this, "POST", builder);
            }
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            String moreinfo = "";
            if (result.equals("NO-CONNECTION")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_no_connection);
            } else if (result.equals("URL-INVALID")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_url_invalid);
            } else if (result.equals("TIMEOUT")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_timeout);
            } else if (result.equals("ERROR")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_error);
            } else if (result.startsWith("FERROR")) {
                // Strips the six-letter marker and keeps the leading space, so "FERROR Line:3 No
                // bet amt" becomes " Line:3 No bet amt".
                moreinfo = result.substring(6);
            }
            if (!result.equals("NO-CONNECTION") && !result.equals("URL-INVALID") && !result.equals("TIMEOUT") && !result.equals("ERROR") && !result.startsWith("FERROR")) {
                List<String> strAw = new ArrayList<>();
                // Reply lines are key=value. Known keys fill the ticket fields, and every other
                // line goes into other, which is shown under the error message.
                String[] items = result.split("\n");
                if (items.length > 0) {
                    for (int i = 0; i < items.length; i++) {
                        String keypair[] = items[i].split("=", 2);
                        if (keypair[0].equals("rid")) {
                            rid = keypair[1];
                        } else if (keypair[0].equals("rexp")) {
                            rexp = keypair[1];
                        } else if (keypair[0].equals("tktid")) {
                            tktid = keypair[1];
                        } else if (keypair[0].equals("pagenum")) {
                            pagenum = keypair[1];
                        } else if (keypair[0].equals("tktdate")) {
                            tktdate = keypair[1];
                        } else if (keypair[0].equals("txid")) {
                            txid = keypair[1];
                        } else if (keypair[0].equals("checksum")) {
                            checksum = keypair[1];
                        } else if (keypair[0].equals("tkttext")) {
                            // Turns the ticket text into HTML. The CANCEL, (LM), (C) and (SO)
                            // markers get colored, and each literal backslash-n pair in the value
                            // becomes <br/>.
                            tkttext = keypair[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (keypair[0].equals("tktamt")) {
                            tktamt = keypair[1];
                        } else if (rid.equals("23")) {
                            // Once rid "23" has been read, further unknown lines are gathered
                            // without duplicates through a HashSet. The set is sorted and appended
                            // to other only when this branch handles the last reply line; values
                            // "B", "A", "B" end as "A\nB\n". The rid line must come before these
                            // lines in the reply for this branch to apply.
                            strAw.add(keypair[1] + "\n");
                            HashSet hs = new HashSet();
                            hs.addAll(strAw);
                            strAw.clear();
                            strAw.addAll(hs);
                            if (i == (items.length - 1)) {
                                Collections.sort(strAw);
                                for (String str : strAw) {
                                    other.append(str);
                                }
                            }
                        } else {
                            // Other unknown lines keep their order, and a literal backslash-n
                            // inside a value becomes the platform line separator.
                            other.append(keypair[1].replace("\\n", System.getProperty("line.separator")) + "\n");
                        }
                    }
                }
                // rid_msg stays "" only on success, so the error dialog is skipped exactly when
                // rid is "0", or "20" with a ticket id.
                String rid_msg = "";
                // rid "0" is success. The ticket screen is started with request code 0, so when it
                // returns RESULT_OK, onActivityResult calls refresh and a new instance begins with
                // a new seq.
                if (rid.equals("0")) {
                    final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), TicketHHActivity.class);
                    BetHHActivity.this.startActivityForResult(intent, 0);
                    SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(BetHHActivity.this.getApplicationContext());
                    SharedPreferences.Editor editor = sp1.edit();
                    // Each key is removed and applied, then written and applied again. apply
                    // updates the in-memory preferences at once, so the reads just below already
                    // return the new ticket values.
                    editor.remove("hh_last_ticket_id");
                    editor.remove("hh_last_ticket_pg");
                    editor.remove("hh_last_ticket");
                    editor.remove("hh_last_center");
                    editor.apply();
                    editor.putString("hh_last_ticket_id", tktid);
                    editor.putString("hh_last_ticket_pg", pagenum);
                    editor.putString("hh_last_ticket", tkttext);
                    editor.putString("hh_last_center", last_center);
                    editor.apply();
                    // The ticket screen receives its data through static fields. They are set
                    // after the start call, but on the main thread the new activity is created
                    // only after this callback returns.
                    TicketHHActivity.uid = uid;
                    TicketHHActivity.pwd = pwd;
                    TicketHHActivity.tktid = sp1.getString("hh_last_ticket_id", "");
                    TicketHHActivity.pagenum = sp1.getString("hh_last_ticket_pg", "");
                    TicketHHActivity.tkttext = sp1.getString("hh_last_ticket", "");
                    // sms "Y" marks a ticket coming from a fresh buy; the last_ticket menu item
                    // sends "N" instead. auto_print follows the stored auto_print setting and is
                    // false when unset.
                    TicketHHActivity.sms = "Y";
                    TicketHHActivity.auto_print = sp1.getBoolean("auto_print", false);
                } else if (rid.equals("1")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq1) + "\n";
                } else if (rid.equals("2")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq2) + "\n";
                } else if (rid.equals("3")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq4) + "\n";
                } else if (rid.equals("5")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq5) + "\n";
                } else if (rid.equals("6")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq10) + "\n";
                } else if (rid.equals("11")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq11) + "\n";
                } else if (rid.equals("12")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq13) + "\n";
                } else if (rid.equals("14")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq14) + "\n";
                } else if (rid.equals("20")) {
                    // rid "20" counts as an error only when there is no ticket id. With an id, the
                    // ticket is saved and shown in the same way as for rid "0".
                    if (tktid.equals("")) {
                        rid_msg = BetHHActivity.this.getString(R.string.npaq20_hh) + "\n";
                    } else {
                        final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), TicketHHActivity.class);
                        BetHHActivity.this.startActivityForResult(intent, 0);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("hh_last_ticket_id");
                        editor.remove("hh_last_ticket_pg");
                        editor.remove("hh_last_ticket");
                        editor.remove("hh_last_center");
                        editor.apply();
                        editor.putString("hh_last_ticket_id", tktid);
                        editor.putString("hh_last_ticket_pg", pagenum);
                        editor.putString("hh_last_ticket", tkttext);
                        editor.putString("hh_last_center", last_center);
                        editor.apply();
                        TicketHHActivity.uid = uid;
                        TicketHHActivity.pwd = pwd;
                        TicketHHActivity.tktid = sp.getString("hh_last_ticket_id", "");
                        TicketHHActivity.pagenum = sp.getString("hh_last_ticket_pg", "");
                        TicketHHActivity.tkttext = sp.getString("hh_last_ticket", "");
                        TicketHHActivity.sms = "Y";
                        TicketHHActivity.auto_print = sp.getBoolean("auto_print", false);
                    }
                } else if (rid.equals("21")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq21_hh) + "\n";
                } else if (rid.equals("22")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq22_hh) + "\n";
                } else if (rid.equals("23")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq23_hh) + "\n";
                } else if (rid.equals("24")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq24_hh) + "\n";
                } else {
                    // Any code not listed here falls back to the server's rexp. With no rid line
                    // at all, rid stays "" and rid_msg becomes just "\n", which is not empty, so
                    // the error dialog still appears.
                    rid_msg = rexp + "\n";
                }
                if (!rid_msg.equals("")) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(BetHHActivity.this);
                    builder.setTitle(BetHHActivity.this.getString(R.string.dt_error));
                    // The message is the code text, a blank line, then every collected unknown
                    // line.
                    builder.setMessage(rid_msg + "\n" + other);
                    builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // OK on rid "4" leaves the screen. On rid "22", refresh restarts the
                            // activity, which reloads the draw data and draws a new seq.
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
                        final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), LoginActivity.class);
                        BetHHActivity.this.startActivity(intent);
                        BetHHActivity.this.finish();
                    }
                    // The full dialog text is saved under hh_last_buy_error so that the
                    // last_buy_error menu item can show it again.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("hh_last_buy_error");
                    editor.apply();
                    editor.putString("hh_last_buy_error", rid_msg + "\n" + other);
                    editor.apply();
                }
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(BetHHActivity.this);
                builder.setTitle(BetHHActivity.this.getString(R.string.dt_error));
                builder.setMessage(moreinfo);
                builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

                // Only locally caught errors are stored, and the stored text is Error as
                // line_check or validation_calc left it. Transport failures are shown but not
                // saved.
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("hh_last_buy_error");
                    editor.apply();
                    editor.putString("hh_last_buy_error", Error);
                    editor.apply();
                }
            }
        }
    }

    class buy1 extends AsyncTask<String, String, String> {
        String rexp = "";
        String rid = "", tktid = "", pagenum = "", tktdate = "", txid = "", checksum = "", tkttext = "", tktamt = "";
        StringBuilder other = new StringBuilder();
        String last_center = "", bet = tie_bet.getText().toString();
        String npaq = "@ver=4\n@check=0\n@summerr=1\n@raw=0\n@partial=1\n@insrc=A\n@txid=" + seq + "\n" + bet;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHHActivity.this);
            pd_loading.setMessage(BetHHActivity.this.getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String [] sbet = bet.split("\n");
            if (!sbet[0].equals("")) {
                try {
                    Integer.parseInt(sbet[0]);
                    last_center = sbet[0];
                } catch (NumberFormatException e) {
                }
            }
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("npaq", npaq).appendQueryParameter("op", "hhbuy");
            String response = "";
            if (!Error.equals("") && !Error.equals("NBA") && !Error.equals("IF") && !Error.equals("D")) {
                response = "FERROR " + Error;
            } else if (!line_check().equals("")) {
                response = "FERROR " + Error;
            } else {
                response = http.checkHTTPServer(BetHHActivity.this, "POST", builder);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            String moreinfo = "";
            if (result.equals("NO-CONNECTION")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_no_connection);
            } else if (result.equals("URL-INVALID")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_url_invalid);
            } else if (result.equals("TIMEOUT")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_timeout);
            } else if (result.equals("ERROR")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_error);
            } else if (result.startsWith("FERROR")) {
                moreinfo = result.substring(6);
            }
            if (!result.equals("NO-CONNECTION") && !result.equals("URL-INVALID") && !result.equals("TIMEOUT") && !result.equals("ERROR") && !result.startsWith("FERROR")) {
                List<String> strAw = new ArrayList<>();
                String[] items = result.split("\n");
                if (items.length > 0) {
                    for (int i = 0; i < items.length; i++) {
                        String keypair[] = items[i].split("=", 2);
                        if (keypair[0].equals("rid")) {
                            rid = keypair[1];
                        } else if (keypair[0].equals("rexp")) {
                            rexp = keypair[1];
                        } else if (keypair[0].equals("tktid")) {
                            tktid = keypair[1];
                        } else if (keypair[0].equals("pagenum")) {
                            pagenum = keypair[1];
                        } else if (keypair[0].equals("tktdate")) {
                            tktdate = keypair[1];
                        } else if (keypair[0].equals("txid")) {
                            txid = keypair[1];
                        } else if (keypair[0].equals("checksum")) {
                            checksum = keypair[1];
                        } else if (keypair[0].equals("tkttext")) {
                            tkttext = keypair[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (keypair[0].equals("tktamt")) {
                            tktamt = keypair[1];
                        } else if (rid.equals("23")) {
                            strAw.add(keypair[1] + "\n");
                            HashSet hs = new HashSet();
                            hs.addAll(strAw);
                            strAw.clear();
                            strAw.addAll(hs);
                            if (i == (items.length - 1)) {
                                Collections.sort(strAw);
                                for (String str : strAw) {
                                    other.append(str);
                                }
                            }
                        } else {
                            other.append(keypair[1].replace("\\n", System.getProperty("line.separator")) + "\n");
                        }
                    }
                }
                String rid_msg = "";
                if (rid.equals("0")) {
                    final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), TicketHHActivity.class);
                    BetHHActivity.this.startActivityForResult(intent, 0);
                    // Writes through the activity's sp. buy0 uses a fresh default-preferences
                    // handle, which reaches the same stored values.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("hh_last_ticket_id");
                    editor.remove("hh_last_ticket_pg");
                    editor.remove("hh_last_ticket");
                    editor.remove("hh_last_center");
                    editor.apply();
                    editor.putString("hh_last_ticket_id", tktid);
                    editor.putString("hh_last_ticket_pg", pagenum);
                    editor.putString("hh_last_ticket", tkttext);
                    editor.putString("hh_last_center", last_center);
                    editor.apply();
                    TicketHHActivity.uid = uid;
                    TicketHHActivity.pwd = pwd;
                    TicketHHActivity.tktid = sp.getString("hh_last_ticket_id", "");
                    TicketHHActivity.pagenum = sp.getString("hh_last_ticket_pg", "");
                    TicketHHActivity.tkttext = sp.getString("hh_last_ticket", "");
                    TicketHHActivity.sms = "Y";
                    TicketHHActivity.auto_print = sp.getBoolean("auto_print", false);
                } else if (rid.equals("1")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq1) + "\n";
                } else if (rid.equals("2")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq2) + "\n";
                } else if (rid.equals("3")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq4) + "\n";
                } else if (rid.equals("5")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq5) + "\n";
                } else if (rid.equals("6")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq10) + "\n";
                } else if (rid.equals("11")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq11) + "\n";
                } else if (rid.equals("12")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq13) + "\n";
                } else if (rid.equals("14")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq14) + "\n";
                } else if (rid.equals("20")) {
                    if (tktid.equals("")) {
                        rid_msg = BetHHActivity.this.getString(R.string.npaq20_hh) + "\n";
                    } else {
                        final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), TicketHHActivity.class);
                        BetHHActivity.this.startActivityForResult(intent, 0);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("hh_last_ticket_id");
                        editor.remove("hh_last_ticket_pg");
                        editor.remove("hh_last_ticket");
                        editor.remove("hh_last_center");
                        editor.apply();
                        editor.putString("hh_last_ticket_id", tktid);
                        editor.putString("hh_last_ticket_pg", pagenum);
                        editor.putString("hh_last_ticket", tkttext);
                        editor.putString("hh_last_center", last_center);
                        editor.apply();
                        TicketHHActivity.uid = uid;
                        TicketHHActivity.pwd = pwd;
                        TicketHHActivity.tktid = sp.getString("hh_last_ticket_id", "");
                        TicketHHActivity.pagenum = sp.getString("hh_last_ticket_pg", "");
                        TicketHHActivity.tkttext = sp.getString("hh_last_ticket", "");
                        TicketHHActivity.sms = "Y";
                        TicketHHActivity.auto_print = sp.getBoolean("auto_print", false);
                    }
                } else if (rid.equals("21")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq21_hh) + "\n";
                } else if (rid.equals("22")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq22_hh) + "\n";
                } else if (rid.equals("23")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq23_hh) + "\n";
                } else if (rid.equals("24")) {
                    rid_msg = BetHHActivity.this.getString(R.string.npaq24_hh) + "\n";
                } else {
                    rid_msg = rexp + "\n";
                }
                if (!rid_msg.equals("")) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(BetHHActivity.this);
                    builder.setTitle(BetHHActivity.this.getString(R.string.dt_error));
                    builder.setMessage(rid_msg + "\n" + other);
                    builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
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
                        // Same login redirect as in buy0, except that the intent is built from the
                        // base context rather than the application context.
                        final Intent intent = new Intent(BetHHActivity.this.getBaseContext(), LoginActivity.class);
                        BetHHActivity.this.startActivity(intent);
                        BetHHActivity.this.finish();
                    }
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("hh_last_buy_error");
                    editor.apply();
                    editor.putString("hh_last_buy_error", rid_msg + "\n" + other);
                    editor.apply();
                }
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(BetHHActivity.this);
                builder.setTitle(BetHHActivity.this.getString(R.string.dt_error));
                builder.setMessage(moreinfo);
                builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

                // Local errors are stored under "hh_last_buy_error", as in buy0, for the menu
                // item.
                if (result.startsWith("FERROR")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("hh_last_buy_error");
                    editor.apply();
                    editor.putString("hh_last_buy_error", Error);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Posts op=accenq and shows the account balances in a dialog. Amount keys and currency keys
     * are gathered into two lists in reply order, then joined line by line as currency, space,
     * amount.
     */
    class loadaccbalance extends AsyncTask<String, String, String> {
        StringBuilder acc_balance_ca = new StringBuilder();
        String rid = "", rexp = "";
        List<String> acc_balance_c = new ArrayList<>();
        List<String> acc_balance_a = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHHActivity.this);
            pd_loading.setMessage(BetHHActivity.this.getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("op", "accenq");
            String response = http.checkHTTPServer(BetHHActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            String moreinfo = "";
            if (result.equals("NO-CONNECTION")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_no_connection);
            } else if (result.equals("URL-INVALID")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_url_invalid);
            } else if (result.equals("TIMEOUT")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_timeout);
            } else if (result.equals("ERROR")) {
                moreinfo = BetHHActivity.this.getString(R.string.msg_error);
            }
            if (!result.equals("NO-CONNECTION") && !result.equals("URL-INVALID") && !result.equals("TIMEOUT") && !result.equals("ERROR")) {
                String[] items = result.split("\n");
                for (String item : items) {
                    String[] keypair = item.split("=", 2);
                    if (keypair[0].equals("rid")) {
                        rid = keypair[1];
                    } else if (keypair[0].equals("rexp")) {
                        rexp = keypair[1];
                    } else if (keypair[0].length() > 8 && keypair[0].substring(0, 9).equals("hhbal_amt")) {
                        // The length test keeps substring(0, 9) within the key. Keys such as
                        // hhbal_amt1 and hhbal_amt2 all match the nine-letter prefix.
                        acc_balance_a.add(keypair[1]);
                    } else if (keypair[0].length() > 8 && keypair[0].substring(0, 9).equals("hhbal_cur")) {
                        acc_balance_c.add(keypair[1]);
                    }
                }
                // Pairs the j-th currency with the j-th amount, so the reply must list at least as
                // many currency keys as amount keys, in matching order. Example: currency USD and
                // amount 150.00 give "USD 150.00".
                for (int j = 0; j < acc_balance_a.size(); j++) {
                    acc_balance_ca.append(acc_balance_c.get(j)).append(" ").append(acc_balance_a.get(j)).append("\n");
                }
                String title = "";
                String message = "";

                // rid "0" shows the balances. Any other value shows rexp, and the login codes also
                // close this screen.
                if (rid.equals("0")) {
                    title += BetHHActivity.this.getString(R.string.acc_balance);
                    message = acc_balance_ca.toString();
                } else {
                    title += BetHHActivity.this.getString(R.string.dt_message);
                    message = rexp;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BetHHActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    final Intent intent = new Intent(BetHHActivity.this.getApplicationContext(), LoginActivity.class);
                    BetHHActivity.this.startActivity(intent);
                    BetHHActivity.this.finish();
                }
            } else {
                Toast.makeText(BetHHActivity.this, moreinfo, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reruns every check over the whole bet text after each edit. cline is the cursor's line
     * before the edit, or 0 when the caller has none; start and end are the selection before the
     * edit. cstr is the text just typed: "" for delete, "\n" for Enter, or "T" to skip recoloring.
     * An Enter first auto-fills. Then every line is checked in order, the total is shown, and
     * convert_color rewrites the text.
     */
    public void validation_calc(final Activity activity, int cline, int start, int end, final String cstr) {
        TextInputEditText edittext = (TextInputEditText) findViewById(R.id.tie_bet);
        int rowAdjust = 0;
        // Auto-fill runs only for Enter. It works on the text as already split, while insertions
        // go into the live Editable at start, the position where the newline was just added.
        if (cstr.equals("\n")) {
            Editable bet = edittext.getText();
            String[] sbet = bet.toString().split("\n");
            String[] gameseq = new String[0];
            String num = "";
            int p = 0;
            for (int i = 0; i < sbet.length; i++) {
                if (i > 0) {
                    // gameseq holds the previous line split at its first "#", so for an amount
                    // line such as "05#1" its second part is the amount "1". num holds the body of
                    // the latest "#" line seen, such as "AB" from "#AB".
                    if (sbet[i].length() == 1) { //amt1
                        gameseq = sbet[i - 1].split("#", 2);
                    } else if (sbet[i].length() > 1) {
                        if (sbet[i].substring(0, 1).equals("#")) { //game seqn
                            num = sbet[i].substring(1, sbet[i].length());
                        } else {
                            gameseq = sbet[i - 1].split("#", 2);
                        }
                    }
                }
                // A line that is exactly "#" gets num inserted at start. When Enter was pressed at
                // the end of that line, this repeats the latest seq line: after "#AB", typing "#"
                // and Enter gives "#AB". rowAdjust, which is num's length plus one, then shifts
                // the cursor in convert_color.
                if (i > 0) { //game seqn
                    if (sbet[i].length() == 1) {
                        if (sbet[i].substring(0, 1).equals("#")) {
                            p = num.length() + 1;
                            bet.insert(start, num);
                            rowAdjust = p;
                        }
                    }
                }
                // From the fourth line on, the line where Enter was pressed gets the previous
                // line's amount copied onto it, provided it has no "#", is under 12 characters,
                // and the previous line does not begin with "#". Example: lines "12", "#AB",
                // "05#1", then "06" and Enter: "#1" is inserted, the line becomes "06#1", and
                // rowAdjust is 2.
                if (i > 2) { //game amount duplicate
                    if (sbet[i].length() > 0) {
                        if (!sbet[i].substring(0, 1).equals("#") && sbet[i].indexOf("#") == -1 && sbet[i].length() < 12) {
                            if (i == (cline - 1) && gameseq.length > 1) { //for duplicate gameseq
                                if (!sbet[i - 1].substring(0, 1).equals("#")) {
                                    p = gameseq[1].length() + 1;
                                    bet.insert(start, "#" + gameseq[1]);
                                    rowAdjust = p;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Both settings are parsed with Integer.valueOf and Double.valueOf whenever an amount line
        // is checked, so they must hold numeric text by then.
        String allowDec =   sp.getString("allowDec", "");
        String maxBet = sp.getString("maxBet", "");

        double sum = 0;
        // These counters carry from line to line. An amount line is priced with the center flag,
        // the seq multiplier and the gameseqn of the latest "#" line above it. perm changes only
        // where a case below assigns it.
        int incenter = 0, ingameseq = 0, numrows = 0, ingameseqn = 0, gameseqn = 0, perm = 0;
        //center
        String[] sbet = edittext.getText().toString().split("\n"); //split rows
        // Error is reset for each row, and the loop stops at the first row that sets it, so at
        // most one message survives, for the earliest bad row. Empty rows are skipped but still
        // count toward LError.
        for (int i = 0; i < sbet.length; i++) {
            LError = i + 1;
            Error = "";
            if (!sbet[i].equals("")) {
                // A known numeric center rebuilds lgameseq from its center-seq pairs and reads the
                // center's maximum. Example: lcodenumseq "1-A", "1-B", "2-A" and a first line "1"
                // give lgameseq A, B and ingameseq 2.
                if (i == 0) { //first line: check center code
                    try {
                        Integer.parseInt(sbet[i]);
                        if (lcodenum.contains(sbet[i])) {
                            lgameseq.clear();
                            for (int j = 0; j < lcodenumseq.size(); j++) {
                                String[] sgameseq = lcodenumseq.get(j).split("-");
                                if (sgameseq[0].equals(sbet[i])) {
                                    lgameseq.add(sgameseq[1]);
                                }
                            }
                            ingameseq = lgameseq.size();
                            int index = lcodenum.indexOf(sbet[i]);
                            numrows = Integer.parseInt(lmax.get(index));
                            incenter = 1;
                        } else {
                            // An unknown center on the line being typed is not reported yet.
                            // incenter stays 0, though, so any later line still fails with No
                            // Center.
                            if (i == (getCurrentCursorLine(edittext) - 1)) {
                                Error = ""; // invalid center - current line
                            } else {
                                Error = "Line:" + LError + " " + sbet[i] + " Invalid Center";
                            }
                        }
                    } catch (NumberFormatException e) {
                        Error = "Line:" + LError + " " + sbet[i] + " Invalid Center";
                        incenter = 0;
                    }
                } else if (incenter == 0) {
                    Error = "Line:" + LError + " No Center";
                } else if (sbet[i].substring(0, 1).equals("#")) { //line starting with #: check game seq
                    // A line starting with "#" lists seqs. Only 2 and 3 are accepted as the size
                    // written after a "*".
                    String[] glist = {"2", "3"};
                    if (sbet[i].length() > 1) {
                        // s counts the stars. No star means each character is a separate seq, one
                        // star means a seq group followed by its size, and more than one is
                        // rejected.
                        int s = sbet[i].replaceAll("[^\\*]", "").length();
                        char[] rowN = new char[0];
                        List<Character> rowN_s = new ArrayList<Character>();
                        if (s == 0) { //G2 or G3
                            rowN = sbet[i].substring(1, sbet[i].length()).toCharArray();
                            gameseqn = 0;
                        } else if (s == 1) { //G2*n or G3*n
                            try {
                                gameseqn = Integer.parseInt(sbet[i].substring(sbet[i].indexOf("*") + 1, sbet[i].length()));
                            } catch (NumberFormatException e) {
                                Error = "Line:" + LError + " " + sbet[i] + " Invalid Game Seq";
                                gameseqn = 0;
                            }
                            // The end index reduces to the star's position, so rowN is the text
                            // between "#" and "*". "#AB*2" gives rowN AB and gameseqn 2, and the
                            // two lengths agree; "#AB*3" fails the length check below.
                            rowN = sbet[i].substring(1, sbet[i].length() - (sbet[i].length() - sbet[i].indexOf("*"))).toCharArray();
                            // A size other than 2 or 3 is ignored while its line is being typed;
                            // otherwise it becomes the code CO, which the buy tasks do not let
                            // through. The length check below can still replace CO with a full
                            // message.
                            if (!Arrays.asList(glist).contains(String.valueOf(gameseqn))) {
                                if (i == (getCurrentCursorLine(edittext) - 1)) {
                                    Error = ""; //invalid game seq - current line
                                } else {
                                    Error = "CO"; //check game seq code only
                                }
                            }
                            if (rowN.length != gameseqn) {
                                Error = "Line:" + LError + " Invalid Game Seq";
                            }
                        } else {
                            Error = "Line:" + LError + " " + sbet[i] + " Invalid Game Seq";
                            gameseqn = 0;
                        }
                        for (char c : rowN) {
                            rowN_s.add(c);
                        }
                        // Duplicates are dropped before the seq check. The HashSet loses the
                        // order, which does not matter because only membership and count are used.
                        HashSet hs = new HashSet();
                        hs.addAll(rowN_s);
                        rowN_s.clear();
                        rowN_s.addAll(hs);
                        // The undeduplicated length is compared with how many seqs the center has,
                        // and each distinct character must be one of them. Without a star,
                        // ingameseqn counts the valid characters and multiplies every amount line
                        // below; with one star it is 1. Example with seqs A and B: "#AB" gives 2,
                        // "#AB*2" gives 1, and "#AAB" fails because 3 exceeds 2.
                        if (rowN.length <= ingameseq) {
                            ingameseqn = 0;
                            for (char c : rowN_s) {
                                if (lgameseq.contains(c + "")) {
                                    if (s == 0) {
                                        ingameseqn++;
                                    } else {
                                        ingameseqn = 1;
                                    }
                                } else {
                                    Error = "Line:" + LError + " Invalid Game Seq " + c;
                                }
                            }
                        } else {
                            Error = "Line:" + LError + " Invalid Game Seq";
                            ingameseqn = 0;
                        }
                    } else {
                        // A bare "#" clears both values, so an amount line under it reports No
                        // Game Seq.
                        gameseqn = 0;
                        ingameseqn = 0;
                    }
                } else if (ingameseqn == 0) {
                    Error = "Line:" + LError + " No Game Seq";
                } else { //game amount
                    // An amount line is numbers, then "#", then one amount. A line without "#"
                    // takes the else branch further down.
                    String gamestr;
                    String[] gameamt = sbet[i].split("#", 2);
                    if (gameamt.length > 1) {
                        // A positive limit keeps trailing empty parts. Numeric parts are
                        // zero-padded to two digits and other parts dropped, while every "*" is
                        // kept: "5*7" becomes "05*07" and "**5" becomes "**05".
                        String[] stringNums = gameamt[0].split("\\*", gameamt[0].length());
                        StringBuilder formattedNums = new StringBuilder();
                        for (int x = 0; x < stringNums.length; x++) {
                            try {
                                formattedNums.append(String.format("%02d", Integer.parseInt(stringNums[x])));
                            } catch (NumberFormatException e) {
                            }
                            if (x < stringNums.length - 1) {
                                formattedNums.append("*");
                            }
                        }
                        // Positions are taken on the padded form. For "05*07", s is 1 and p1 is 2;
                        // for "**05", s is 2 and ps is 0. A search after a -1 position starts
                        // again from index 0.
                        int s = formattedNums.toString().replaceAll("[^\\*]", "").length(); //number of star
                        int p1 = formattedNums.toString().indexOf("*");
                        int p2 = formattedNums.toString().indexOf("*", p1 + 1);
                        int p3 = formattedNums.toString().indexOf("*", p2 + 1);
                        int ps = formattedNums.toString().indexOf("**");
                        int n = formattedNums.toString().replaceAll("[^[0-9]]", "").length(); //number of digit
                        // gamestr is the digits alone and is the input to permutation, so "*05*07"
                        // gives "0507".
                        gamestr = formattedNums.toString().replace("*", "");
                        // Amounts use "*" as the decimal point, so "1*5" is 1.5. An amount that
                        // does not parse stays 0.
                        String[] gameAmt = gameamt[1].split("#");
                        double[] d_amt = new double[gameAmt.length];
                        for (int j = 0; j < gameAmt.length; j++) {
                            try {
                                d_amt[j] = Double.parseDouble(gameAmt[j].replace("*", "."));
                            } catch (NumberFormatException e) {
                            }
                        }
                        // An amount part with no digits is ignored on the line being typed.
                        // Elsewhere it becomes the code NBA, which the buy tasks pass on to
                        // line_check and its No bet amt message.
                        if (gameAmt.length == 0 || gameamt[1].replaceAll("[^[0-9]]", "").length() == 0) {
                            if (i == (getCurrentCursorLine(edittext) - 1)) {
                                Error = ""; //no bet amount - current line
                            } else {
                                Error = "NBA";
                            }
                        }
                        for (int j = 0; j < stringNums.length; j++) {
                            // Each number must not exceed the center's maximum. The empty parts
                            // that stars leave, as in "**05", are skipped.
                            if (!stringNums[j].equals("") && Integer.parseInt(stringNums[j]) > numrows) {
                                Error = "Line:" + LError + " " + stringNums[j] + " > " + numrows + " Invalid Num";
                            }
                        }
                        // The number's shape must fit the seq line above it. With plain seqs
                        // (gameseqn 0) it must be one two-digit number without stars, as in
                        // "07#2".
                        if (gameseqn == 0) {
                            if (n != 2) {
                                Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                            } else if (s != 0) {
                                Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                            }
                        } else if (gameseqn == 2) {
                            // For size 2, four digits need either one star at index 2, as in
                            // "05*07", or two stars with the first at 0 or the second at 3, never
                            // "**". Two digits need two adjacent stars at index 0 or 2, as in
                            // "**05" or "05**".
                            if (n != 4 && n != 2) {
                                Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                            } else if (n == 4) {
                                if (s != 1 && s != 2) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (s == 1 && p1 != 2) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (s == 2 && p1 != 0 && p2 != 3) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (ps != -1) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                }
                            } else {
                                if (s != 2) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (ps != 0 && ps != 2) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                }
                            }
                        } else if (gameseqn == 3) {
                            // For size 3, six digits need either two stars with the first at 2 or
                            // the second at 5, as in "05*07*09", or three stars with the first at
                            // 0, the second at 3 or the third at 6; "**" is never allowed with six
                            // digits. Four digits need "**" at index 0, 2 or 5, but three stars
                            // may not have it at 2.
                            if (n != 6 && n != 4) {
                                Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                            } else if (n == 6) {
                                if (s != 2 && s != 3) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (s == 2 && p1 != 2 && p2 != 5) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (s == 3 && p1 != 0 && p2 != 3 && p3 != 6) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (ps != -1) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                }
                            } else {
                                if (s != 2 && s != 3) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (ps != 0 && ps != 2 && ps != 5) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                } else if (s == 3 && ps == 2) {
                                    Error = "Line:" + LError + " " + gameamt[0] + " Invalid Num";
                                }
                            }
                        }
                        // Any further "#" in the amount part is rejected, so "05#1#2" reports
                        // Extra bet amt param.
                        if (gameAmt.length > 1 || gameamt[1].replaceAll("[^\\#]", "").length() > 0) {
                            Error = "Line:" + LError + " " + gameamt[0] + " Extra bet amt param";
                        }
                        // For each amount, more than one star, more decimals than allowDec, or a
                        // value above maxBet is an error when the line has a single amount.
                        // Example with allowDec "1": "1*25" has two decimals and fails.
                        for (int j = 0; j < gameAmt.length; j++) {
                            int sa = gameAmt[j].replaceAll("[^\\*]", "").length();
                            int dec_amt = 0;
                            if (sa > 0) {
                                dec_amt = gameAmt[j].substring(gameAmt[j].indexOf("*") + 1, gameAmt[j].length()).length();
                            }
                            if (sa > 1 || dec_amt > Integer.valueOf(allowDec) || d_amt[j] > Double.valueOf(maxBet)) {
                                if (gameAmt.length < 2) {
                                    Error = "Line:" + LError + " Invalid Q bet on param 1";
                                }
                                // Once Error is set, later amounts are not examined.
                                if (!Error.equals("")) {
                                    break;
                                }
                            }
                        }
                        //check abc num bet with permutation
                        if (gameseqn != 0) {
                            // perm is how many number combinations one line stands for. A single
                            // star under size 2, or two stars over six digits under size 3, is one
                            // combination. The "**" forms over four or two digits count numrows,
                            // the center's maximum.
                            if (gameseqn == 2) {
                                if (s == 1) {
                                    perm = 1;
                                } else if (s == 2) {
                                    if (n == 4) {
                                        // With one number per star, the combinations are the
                                        // distinct orders of the two-digit groups. "*05*07" gives
                                        // 0507 and 0705, so 2, and "*05*05" gives 1. Under size 3,
                                        // "*01*02*03" gives 6 and "*01*01*02" gives 3.
                                        permutation.clear();
                                        permutation("", gamestr);
                                        HashSet hs = new HashSet();
                                        hs.addAll(permutation);
                                        permutation.clear();
                                        permutation.addAll(hs);
                                        perm = permutation.size();
                                    } else if (n == 2) {
                                        perm = numrows;
                                    }
                                }
                            } else if (gameseqn == 3) {
                                if (s == 2) {
                                    if (n == 6) {
                                        perm = 1;
                                    } else if (n == 4) {
                                        perm = numrows;
                                    }
                                } else if (s == 3) {
                                    if (n == 6) {
                                        permutation.clear();
                                        permutation("", gamestr);
                                        HashSet hs = new HashSet();
                                        hs.addAll(permutation);
                                        permutation.clear();
                                        permutation.addAll(hs);
                                        perm = permutation.size();
                                    } else if (n == 4) {
                                        perm = numrows;
                                    }
                                }
                            }
                        } else {
                            perm = 1;
                        }
                        double lineamt = 0;
                        if (gameAmt.length > 0) { //summation
                            // The line total is center flag × seq multiplier × combinations ×
                            // first amount. Example: "#AB" then "07#3" gives 1 × 2 × 1 × 3 = 6;
                            // "#AB*2" then "*05*07#2" gives 1 × 1 × 2 × 2 = 4.
                            lineamt = incenter * ingameseqn * perm * d_amt[0];
                        }
                        // Each line total is rounded to two decimals before it is added. Locale.US
                        // fixes the decimal point as ".", which Double.parseDouble needs whatever
                        // the device locale is.
                        sum += Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(lineamt));
                    } else {
                        // A line with no "#" is accepted while it is being typed and when it is
                        // the last line. Anywhere else it becomes the code IF.
                        cline = getCurrentCursorLine(edittext); //cursor line
                        if (i == (cline - 1)) {
                            Error = ""; //invalid format - current line
                        } else if (i != (sbet.length - 1)) {
                            Error = "IF"; //invalid format
                        }
                    }
                }
                if (!Error.equals("")) {
                    Log.d("Error", Error + "");
                    break;
                }
            }
        }
        // Double.toString gives a "." here, as in "6.0" or "12.5". The display splits at that
        // point and paints the dot and the decimals red.
        String sum_text = Double.toString(Double.parseDouble(new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US)).format(sum)));
        // Any error shows the total as 0.0, whatever the lines before it added.
        if (!Error.equals("")) {
            tv_sum.setText(Html.fromHtml(BetHHActivity.this.getString(R.string.sum) + " 0<font color='red'>.0</font>"));
        } else {
            tv_sum.setText(Html.fromHtml(BetHHActivity.this.getString(R.string.sum) + " " + sum_text.replace(sum_text, sum_text.substring(0, sum_text.indexOf(".")) + "<font color='red'>" + sum_text.substring(sum_text.indexOf("."), sum_text.length()) + "</font>")));
        }
        if (!cstr.equals("T")) {
            convert_color(activity, cline, start, end, cstr, rowAdjust);
        }
    }

    /**
     * Rebuilds the whole text as HTML so that each kind of line gets its color, replaces the box
     * content, then puts the cursor back, because setText loses it. row, start and rowAdjust come
     * from the edit that triggered the call.
     */
    public void convert_color(Activity activity, int row, int start, int end, String cstr, int rowAdjust) {
        TextInputEditText edittext = (TextInputEditText) findViewById(R.id.tie_bet);
        Editable r_str = edittext.getText();
        StringBuilder convert_str = new StringBuilder();
        String[] s_sbet = r_str.toString().split("\n");
        for (int i = 0; i < s_sbet.length; i++) {
            // The first line is colored dcolor. An empty first line gets no <br/>, so the next
            // branch colors the second line the same way and ends it.
            if (i == 0) {
                convert_str.append(s_sbet[i].replace(s_sbet[i], "<font color='" + dcolor + "'>" + s_sbet[i] + "</font>"));
                if (!s_sbet[i].equals("")) {
                    convert_str.append("<br/>");
                }
            } else if (s_sbet[0].equals("") && i == 1) {
                convert_str.append(s_sbet[i].replace(s_sbet[i], "<font color='" + dcolor + "'>" + s_sbet[i] + "</font><br>"));
            } else if (!s_sbet[i].equals("")) {
                // The comparison holds exactly when the line starts with "#", and such lines are
                // colored ccolor as a whole.
                if (s_sbet[i].substring(0, s_sbet[i].length()).equals("#" + s_sbet[i].substring(1, s_sbet[i].length()))) {
                    convert_str.append(s_sbet[i].replace(s_sbet[i], "<font color='" + ccolor + "'>" + s_sbet[i] + "</font>") + "<br/>");
                } else {
                    // In other lines only the separators are colored: each "*" red and each "#"
                    // acolor.
                    s_sbet[i] = s_sbet[i].replace("*", "<font color='red'>*</font>");
                    s_sbet[i] = s_sbet[i].replace("#", "<font color='" + acolor + "'>#</font>");
                    convert_str.append(s_sbet[i] + "<br/>");
                }
            } else {
                // Empty middle lines are kept as <br/>. String.split drops trailing empty pieces,
                // so trailing blank lines are not rebuilt beyond the <br/> that ends the last
                // line.
                convert_str.append("<br/>");
            }
        }
        edittext.setText(Html.fromHtml(convert_str.toString()));
        // After a delete, the cursor goes to start - 1, clamped to the text length. At start 0 no
        // selection is set.
        if (cstr.equals("")) {
            if (start > 0) {
                if ((start - 1) > edittext.getText().length()) {
                    edittext.setSelection(edittext.getText().length());
                } else {
                    edittext.setSelection(start - 1);
                }
            }
        } else if (cstr.equals("\n")) {
            // After Enter, if the old cursor line was one past the line count, the cursor goes to
            // start + rowAdjust. Otherwise it goes one past the newline plus any auto-filled text,
            // clamped to the length.
            if ((row - 1) == s_sbet.length) {
                edittext.setSelection(start + rowAdjust);
            } else {
                if ((start + 1 + rowAdjust) > edittext.getText().length()) {
                    edittext.setSelection(edittext.getText().length());
                } else {
                    edittext.setSelection(start + 1 + rowAdjust);
                }
            }
        } else {
            // After any other key, the cursor goes one past the inserted character.
            edittext.setSelection(start + 1);
        }
    }

    // Permutes the string by pairs of characters
    private void permutation(String prefix, String rest) {
        // Each call picks every two-character group of rest in turn as the next group, so rest
        // must have even length. "0507" yields 0507 and 0705. k groups give k! entries, duplicates
        // included, which callers remove.
        int len = rest.length();
        if (len == 0) {
            permutation.add(prefix);
        } else {
            for (int i = 0; i < len; i += 2) {
                permutation(prefix + rest.charAt(i) + rest.charAt(i + 1), rest.substring(0, i) + rest.substring(i + 2, len));
            }
        }
    }

    /**
     * Stricter whole-text check that the buy tasks run before posting; unlike validation_calc it
     * makes no allowance for the cursor line. It resets Error for each row, stops at the first bad
     * row and returns Error, so "" means the text may be sent.
     */
    public String line_check() {
        String[] sbet = tie_bet.getText().toString().split("\n");
        for (int i = 0; i < sbet.length; i++) {
            LError = i + 1;
            Error = "";
            if (!sbet[i].equals("")) {
                // The first line must be a known numeric center.
                if (i == 0) { //first line: check center code
                    try {
                        Integer.parseInt(sbet[i]);
                        if (!lcodenum.contains(sbet[i])) {
                            Error = "Line:" + LError + " " + sbet[i] + " Invalid Center";
                        }
                    } catch (NumberFormatException e) {
                        Error = "Line:" + LError + " " + sbet[i] + " Invalid Center";
                    }
                }
                // Lines from the third on are checked here. The second line is covered only by the
                // three-line minimum below.
                if (i > 1) {
                    // A line that does not start with "#" must have digits after its first "#".
                    if (!sbet[i].substring(0, 1).equals("#")) {
                        String[] checkt = sbet[i].split("#", 2);
                        if (checkt.length > 1) {
                            String[] amt = checkt[1].split("#");
                            if (amt.length == 0 || checkt[1].replaceAll("[^[0-9]]", "").length() == 0) {
                                Error = "Line:" + LError + " No bet amt";
                            }
                        } else if (i > 2 && i == (sbet.length - 1)) {
                            // Example: lines "12", "#AB", "05#1", "06" pass, because the last line
                            // follows an amount line. Lines "12", "#AB", "05#1", "#CD", "06" fail.
                            int t = i - 1;
                            //last line is only invalid when it follows a game seq line
                            if (sbet[t].indexOf("#") != -1 && sbet[t].indexOf("#") == 0) {
                                Error = "Line:" + LError + " Invalid format";
                            }
                        } else {
                            Error = "Line:" + LError + " Invalid format";
                        }
                    } else { //line starting with #: check game seq
                        // A seq line with one star needs a non-empty group before the star and a
                        // size of 2 or 3 after it.
                        String[] glist = {"2", "3"};
                        int s = sbet[i].replaceAll("[^\\*]", "").length();
                        if (sbet[i].length() > 1) {
                            if (s == 1) { //G2*n or G3*n
                                char[] rowN = sbet[i].substring(1, sbet[i].length() - (sbet[i].length() - sbet[i].indexOf("*"))).toCharArray();
                                int gameseqn = 0;
                                try {
                                    gameseqn = Integer.parseInt(sbet[i].substring(sbet[i].indexOf("*") + 1, sbet[i].length()));
                                } catch (NumberFormatException e) {
                                    Error = "Line:" + LError + " " + sbet[i] + " Invalid Game Seq";
                                }
                                if (rowN.length == 0) {
                                    Error = "Line:" + LError + " Invalid Game Seq";
                                } else if (!Arrays.asList(glist).contains(String.valueOf(gameseqn))) {
                                    Error = "Line:" + LError + " Invalid Game Seq";
                                }
                            }

                            // A seq line may not end the text. The first non-empty line after it
                            // must be an amount line, one that contains "#" but does not start
                            // with it.
                            if (i == (sbet.length - 1) && sbet[i].length() > 0 && sbet[i].substring(0, 1).equals("#")) {
                                Error = "Line:" + LError + " Game Seq no num";
                            } else {
                                for (int j = 0; j < sbet.length; j++) {
                                    if (j > i) {
                                        if (!sbet[j].equals("")) {
                                            if (sbet[j].length() > 0 && sbet[j].substring(0, 1).equals("#")) {
                                                Error = "Line:" + LError + " Game Seq no num";
                                            } else if (sbet[j].length() > 0 && sbet[j].indexOf("#") == -1) {
                                                Error = "Line:" + (LError + 1) + " Invalid format";
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A bare "#" is rejected.
                            Error = "Line:" + LError + " " + sbet[i] + " Invalid Game Seq";
                        }
                    }
                }
            }
            // Fewer than three lines fails whatever the rows contain. split drops trailing empty
            // pieces, so "12\n#AB\n" counts as two lines; empty text splits into one piece and
            // fails too.
            if (sbet.length < 3) {
                Error = "Invalid NPAQ Request";
            }
            if (!Error.equals("")) {
                break;
            }
        }
        return Error;
    }

    /**
     * Seeds the box with the center saved by the last successful buy, or "1" when none is saved,
     * plus a line break, and zeroes the total. With s "y", the row label is updated from the
     * focused view, which must then be a TextInputEditText.
     */
    public void clear_screen(String s) {
        String last_center = sp.getString("hh_last_center", "");
        if (!last_center.equals("")) {
            tie_bet.setText(Html.fromHtml("<font color='" + dcolor + "'>" + last_center + "</font><br/>"));
        } else {
            tie_bet.setText(Html.fromHtml("1<br/>"));
        }
        tie_bet.setSelection(tie_bet.length());
        tv_sum.setText(Html.fromHtml(BetHHActivity.this.getString(R.string.sum) + " 0<font color='red'>.0</font>"));
        if (s.equals("y")) {
            TextInputEditText edittext = (TextInputEditText) getWindow().getCurrentFocus();
            showCurrentCursorLine(edittext);
        }
    }

    public void showCurrentCursorLine(TextInputEditText edittext) {
        // Display lines are counted, not text lines, so a wrapped row raises the number shown.
        int line = getCurrentCursorLine(edittext);
        tv_row.setText(Html.fromHtml("Row: " + "<font color='red'>" + line + "</font>"));
    }

    /**
     * Returns the cursor's line, counted from 1. It uses the layout's display lines, so a wrapped
     * line counts more than once. Without a layout it returns the last text line.
     */
    public int getCurrentCursorLine(TextInputEditText edittext) {
        int selectionStart = Selection.getSelectionStart(edittext.getText());
        Layout layout = edittext.getLayout();
        int line;
        if (layout != null && selectionStart != -1) {
            line = layout.getLineForOffset(selectionStart);
        } else {
            line = edittext.getText().toString().substring(0, selectionStart == -1 ? edittext.length() : selectionStart).split("\n", -1).length - 1;
        }
        line++;
        return line;
    }

    /**
     * Connects the KeyboardView in the layout with the bet box. Key presses edit the focused box
     * and rerun validation_calc, and focus, clicks and touches on the registered box show or hide
     * the view.
     */
    class CustomKeyboard {
        private KeyboardView keyboardView;
        private Activity activity;

        private KeyboardView.OnKeyboardActionListener onKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
            // These key codes must match those in the keyboard layout resource. The two buy codes
            // start buy0 and buy1, delete and Enter edit the text, and any other code is inserted
            // as that character.
            static final int CodeBuy100 = 990;
            static final int CodeBuy = 991;
            static final int CodeDelete = -5; // Keyboard.KEYCODE_DELETE
            static final int CodeEnter = 13; //Enter

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Keys act only when the focused view's class is exactly TextInputEditText; the
                // getClass comparison excludes subclasses.
                View focusCurrent = activity.getWindow().getCurrentFocus();
                if (focusCurrent == null || focusCurrent.getClass() != TextInputEditText.class)
                    return;
                TextInputEditText edittext = (TextInputEditText) focusCurrent;
                Editable editable = edittext.getText();
                int start = edittext.getSelectionStart();
                int end = edittext.getSelectionEnd();
                // Delete removes the one character before the cursor and ignores any wider
                // selection. validation_calc runs even when nothing was removed.
                if (primaryCode == CodeDelete) {
                    if (editable != null && start > 0)
                        editable.delete(start - 1, start);
                    validation_calc(activity, 0, start, end, "");
                } else if (primaryCode == CodeEnter) {
                    // cline is read before the newline goes in, so it is the line Enter was
                    // pressed on, which validation_calc's auto-fill expects.
                    int cline = getCurrentCursorLine(edittext);
                    editable.insert(start, "\n");
                    validation_calc(activity, cline, start, end, "\n");
                } else if (primaryCode == CodeBuy100) {
                    new buy0().execute();
                } else if (primaryCode == CodeBuy) {
                    new buy1().execute();
                } else {
                    int cline = getCurrentCursorLine(edittext);
                    // The code is inserted as a single char. start stays the position just before
                    // it, and convert_color uses it to place the cursor after the character.
                    editable.insert(start, Character.toString((char) primaryCode));
                    validation_calc(activity, cline, start, end, Character.toString((char) primaryCode));
                }
                showCurrentCursorLine(edittext);
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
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

        CustomKeyboard(Activity activity, int viewid, int layoutid) {
            this.activity = activity;
            keyboardView = (KeyboardView) this.activity.findViewById(viewid);
            keyboardView.setKeyboard(new Keyboard(this.activity, layoutid));
            // Key previews are turned off and the system keyboard is kept hidden, so only the
            // custom grid appears.
            keyboardView.setPreviewEnabled(false);
            keyboardView.setOnKeyboardActionListener(onKeyboardActionListener);
            this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        boolean isCustomKeyboardVisible() {
            return keyboardView.getVisibility() == View.VISIBLE;
        }

        /**
         * Besides showing the grid, hides the system input method for the view's window.
         */
        void showCustomKeyboard(View v) {
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);
            if (v != null) {
                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        void hideCustomKeyboard() {
            keyboardView.setVisibility(View.GONE);
            keyboardView.setEnabled(false);
        }

        void registerEditText(int resid) {
            TextInputEditText edittext = (TextInputEditText) activity.findViewById(resid);
            // Gaining focus shows both the grid and its container; losing focus hides only the
            // grid.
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

            // A click shows the grid again even when focus did not change, and updates the row
            // label.
            edittext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomKeyboard(v);
                    TextInputEditText edittext = (TextInputEditText) v;
                    showCurrentCursorLine(edittext);
                }
            });

            // The tap offset is computed before the event reaches the view, then the event is
            // passed on by hand, the input type is put back and the cursor moves to the tapped
            // position. Returning true keeps the event from being delivered to the view a second
            // time.
            edittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextInputEditText edittext = (TextInputEditText) v;
                    int inType = edittext.getInputType();
                    int offset = edittext.getOffsetForPosition(event.getX(), event.getY());
                    edittext.onTouchEvent(event);
                    edittext.setInputType(inType);
                    // An offset of 0 is not applied, which leaves the selection as the view's own
                    // handling set it.
                    if (offset > 0) {
                        edittext.setSelection(offset);
                    }
                    return true;
                }
            });

            int inType = edittext.getInputType();
            // Adds the no-suggestions flag to the box's existing input type.
            edittext.setInputType(inType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            showCurrentCursorLine(edittext);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bet_hh, menu);
        return true;
    }

    /**
     * Menu actions cover two buy variants, a switch to Bet4DActivity, the stored last buy error,
     * the stored last ticket, a balance check, a return to MainActivity and clearing the box.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.buy_100c) {
            new buy0().execute();
            return true;
        } else if (item.getItemId() == R.id.buy) {
            new buy1().execute();
            return true;
        } else if (item.getItemId() == R.id.switch_4d) {
            // Credentials are handed over through static fields, set after the start call as for
            // the ticket screen.
            final Intent intent = new Intent(getApplicationContext(), Bet4DActivity.class);
            startActivity(intent);
            Bet4DActivity.uid = uid;
            Bet4DActivity.pwd = pwd;
            return true;
        } else if (item.getItemId() == R.id.last_buy_error) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(BetHHActivity.this.getString(R.string.last_buy_error));
            builder.setMessage(sp.getString("hh_last_buy_error", ""));
            builder.setPositiveButton(BetHHActivity.this.getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.last_ticket) {
            // Reopens the saved ticket with sms "N" and auto printing off. Request code 0 means a
            // RESULT_OK return refreshes this screen.
            final Intent intent = new Intent(getApplicationContext(), TicketHHActivity.class);
            startActivityForResult(intent, 0);
            TicketHHActivity.uid = uid;
            TicketHHActivity.pwd = pwd;
            TicketHHActivity.tktid = sp.getString("hh_last_ticket_id", "");
            TicketHHActivity.pagenum = sp.getString("hh_last_ticket_pg", "");
            TicketHHActivity.tkttext = sp.getString("hh_last_ticket", "");
            TicketHHActivity.sms = "N";
            TicketHHActivity.auto_print = false;
            return true;
        } else if (item.getItemId() == R.id.check_balance) {
            new loadaccbalance().execute();
            return true;
        } else if (item.getItemId() == R.id.back_to_menu) {
            // copy is cleared so that the next instance starts blank. CLEAR_TOP removes the
            // activities above MainActivity in its task.
            copy = "";
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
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
        Log.d("act", requestCode + "|" + resultCode + "|" + Activity.RESULT_OK);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER holds "1" or "0" as text, and only a value above 0
                        // leads to the phone query.
                        int num = Integer.parseInt(hasNumber);
                        if (num > 0) {
                            // Get the first phone number.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            // The break ends the loop after one pass. The number goes into the
                            // focused view, which the cast requires to be a TextInputEditText.
                            while (phones.moveToFirst()) {
                                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                TextInputEditText edittext = (TextInputEditText) getWindow().getCurrentFocus();
                                edittext.getText().insert(edittext.getSelectionStart(), number);
                                break;
                            }
                            phones.close();
                        }
                    }
                    c.close();
                }
                break;
        }
    }

    /**
     * Restarts this screen with its own intent. The new instance reloads the draw data and draws a
     * new seq, and with copy cleared it starts from the last saved center.
     */
    private void refresh() {
        copy = "";
        finish();
        startActivity(getIntent());
    }

    /**
     * copy is cleared on this exit too, so text meant for one visit is not placed in the box
     * again.
     */
    @Override
    public void onBackPressed() {
        copy = "";
        super.onBackPressed();
    }

    /**
     * The toolbar's up arrow finishes this screen directly, clearing copy first as the other exits
     * do.
     */
    @Override
    public boolean onSupportNavigateUp() {
        copy = "";
        this.finish();
        return true;
    }
}
