/*
 * Shows one ticket, held as HTML in static fields, and lets the user print it, share it, text it,
 * or ask the server to rebet, edit or cancel it. onCreate reads theme, text size, SMS and printer
 * settings from the default shared preferences, renders tkttext, may hand the text to
 * PrintActivity, and may offer to text a phone number taken from a "C:" line. Rebet, edit and
 * cancel each run an AsyncTask that posts uid, pwd and an op through HTTP.checkHTTPServer, then
 * parses the reply as key=value lines that include rid and rexp. A successful rebet rewrites the
 * static ticket fields and the last_ticket preferences, then opens a fresh TicketActivity to show
 * the new ticket.
 */
package com.fd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays a ticket and offers print, rebet, edit, cancel and sharing actions
 */
public class TicketActivity extends AppCompatActivity {

    /**
     * Filled from tkttext in onCreate and overwritten with the result text after a successful
     * cancel. Its plain text is what the print, SMS and share actions send.
     */
    private TextView tv_ticket;
    /**
     * One field shared by the cancel, rebet and edit tasks. Each task creates a new dialog in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog LDialog;
    /**
     * checkHTTPServer returns either the server's reply or one of NO-CONNECTION, URL-INVALID,
     * TIMEOUT or ERROR. Every onPostExecute tests for these four before parsing.
     */
    HTTP http = new HTTP();
    SharedPreferences sp;

    // Credentials
    //
    static String uid, pwd;

    // Startup
    //
    static String tktid, pagenum, tkttext = "";

    // SMS Sender
    //
    String phoneNumber = "";
    /**
     * Set to "Y" when a rebet succeeds. onCreate only offers the SMS prompt while it equals "Y".
     */
    static String sms = "";

    // Theme, text size
    //
    int textsize;
    /**
     * Only the value "m" turns on the SMS prompt in onCreate. It defaults to empty when the
     * smsSender preference is unset.
     */
    static String sp_sms_sender = "";
    /**
     * Preference strings that Utility maps to a theme resource and a text appearance style.
     */
    static String sp_theme, sp_textsize;

    // Auto Print, printer name & MAC address
    //
    static Boolean auto_print;
    static String PRINTER_NAME, PRINTER_MAC_ID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences are read before super.onCreate because the theme they choose has to be
        // set first.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_sms_sender = sp.getString("smsSender", "");
        PRINTER_NAME = sp.getString("PRINTER_Name", "");
        PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");

        textsize = Utility.TextSize(sp_textsize);
        // setTheme has to come before super.onCreate and setContentView, or the inflated views
        // would not pick up the chosen theme.
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.ticket);
        setContentView(R.layout.ticket);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        tv_ticket = (TextView) findViewById(R.id.tv_ticket);
        // textsize holds the style resource returned by Utility.TextSize, which TextViewCompat
        // applies as the text appearance.
        TextViewCompat.setTextAppearance(tv_ticket, textsize);
        // tkttext is HTML: <br/> tags become line breaks, and font tags colour markers such as
        // CANCEL, as the rebet task builds them.
        tv_ticket.setText(Html.fromHtml(tkttext));

        // Auto Print
        //
        if (auto_print) {
            // The text reaches PrintActivity through its static printout field. onCreate is still
            // running on the main thread, so the new activity cannot start before the next line
            // assigns printout. It gets the plain on-screen text followed by three line feeds.
            startActivity(new Intent(TicketActivity.this, PrintActivity.class));
            PrintActivity.printout = tv_ticket.getText().toString() + "\n\n\n";
        }

        // The SMS prompt only appears when the sender setting is "m".
        if (sp_sms_sender.equals("m")) {

            // Each <br/>-separated line is split at its first colon, and a line whose key is "C"
            // supplies the phone number. A later "C" line replaces an earlier one; for example,
            // "C:0123456789" sets phoneNumber to "0123456789".
            String[] tkt_lines = tkttext.split("<br/>");
            if (tkt_lines.length > 0) {
                for (int i = 0; i < tkt_lines.length; i++) {
                    String[] items = tkt_lines[i].split(":", 2);
                    if (items.length > 0) {
                        if (items[0].equals("C")) phoneNumber = items[1];
                    }
                }
                // The number has to be 8 to 12 digits and nothing else, so "0123456789" passes
                // while "012-3456789" or a seven-digit number does not. sms must also be "Y",
                // which only the rebet success path sets in this class.
                if (!phoneNumber.equals("") && phoneNumber.matches("^\\d{8,12}$") && sms.equals("Y")) {

                    AlertDialog.Builder confirmMsg = new AlertDialog.Builder(this);
                    confirmMsg.setTitle(getString(R.string.dt_confirmation));
                    confirmMsg.setMessage("Send text message to " + phoneNumber + "?");
                    confirmMsg.setNegativeButton(getString(R.string.b_no), null);
                    confirmMsg.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes sends the message at once. No has a null listener, so the dialog
                            // just closes.
                            send();

                        }
                    });
                    confirmMsg.show();
                }
            }
        }

    }

    /**
     * Texts the ticket to phoneNumber as found in onCreate. It is called only from the
     * confirmation dialog there.
     */
    public void send() {

        // The body is the ticket as the screen shows it: break tags become line breaks and tags
        // such as font are dropped.
        String smsBody = Html.fromHtml(tkttext).toString();

        try {
            SmsManager smgr = SmsManager.getDefault();
            // divideMessage splits the body into pieces that each fit one SMS, so a long ticket
            // goes out as one multipart message.
            ArrayList<String> parts = smgr.divideMessage(smsBody);
            // The sent and delivery intents are null, so no result comes back. The "SMS Sent!"
            // toast only means this call returned without throwing.
            smgr.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
            Toast.makeText(getApplicationContext(), "SMS Sent!", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception from dividing or sending lands here. It shows a failure toast and the
            // activity stays open.
            Toast.makeText(getApplicationContext(), "SMS faild, please try again later!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no ticket text the menu stays empty, so none of the actions can run on a blank
        // ticket. Returning true still lets the menu open.
        if (!tkttext.equals(""))
            getMenuInflater().inflate(R.menu.ticket, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cancel item is removed unless the voidTkt preference is exactly "y".
        if (!sp.getString("voidTkt", "").equals("y"))
            menu.removeItem(R.id.cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the same static handoff to PrintActivity as auto print: plain text plus three line
        // feeds.
        if (item.getItemId() == R.id.print) {
            startActivity(new Intent(TicketActivity.this, PrintActivity.class));
            PrintActivity.printout = tv_ticket.getText().toString() + "\n\n\n";
            return true;
        } else if (item.getItemId() == R.id.rebet) {
            AlertDialog.Builder confirmMsg = new AlertDialog.Builder(this);
            confirmMsg.setTitle(getString(R.string.dt_confirmation));
            // The prompt shows pagenum, but the rebet task is given tktid.
            confirmMsg.setMessage("Rebet ticket #" + pagenum + "?");
            confirmMsg.setNegativeButton(getString(R.string.b_no), null);
            confirmMsg.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new rebet().execute(tktid);
                }
            });
            confirmMsg.show();
            return true;
        } else if (item.getItemId() == R.id.edit) {
            // Edit starts at once, with no confirmation dialog, using the ticket id.
            new edit().execute(tktid);
            return true;
        } else if (item.getItemId() == R.id.cancel) {
            AlertDialog.Builder confirmMsg = new AlertDialog.Builder(this);
            confirmMsg.setTitle(getString(R.string.dt_confirmation));
            confirmMsg.setMessage("Cancel ticket #" + pagenum + "?");
            confirmMsg.setNegativeButton(getString(R.string.b_no), null);
            confirmMsg.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel passes pagenum to its task, not tktid.
                    new cancel().execute(pagenum);
                }
            });
            confirmMsg.show();
            return true;
        } else if (item.getItemId() == R.id.sms) {
            // SendSMSActivity gets the plain ticket text through its static tkttext field. That
            // field is assigned right after the launch, in the same order as the print handoff.
            startActivityForResult(new Intent(TicketActivity.this, SendSMSActivity.class), 0);
            SendSMSActivity.tkttext = tv_ticket.getText().toString();
            return true;
        } else if (item.getItemId() == R.id.whatsapp) {
            // Sharing happens only when the target package is installed. setPackage limits the
            // ACTION_SEND intent to that one app; otherwise a toast explains it is missing.
            if (Utility.isAppInstalled(getApplicationContext(), "com.whatsapp")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, tv_ticket.getText().toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);
            } else
                Toast.makeText(TicketActivity.this, getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            return true;
        } else if (item.getItemId() == R.id.wechat) {
            // Same share flow as the branch above, with a different package and a different
            // message when it is missing.
            if (Utility.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, tv_ticket.getText().toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.tencent.mm");
                startActivity(sendIntent);
            } else
                Toast.makeText(TicketActivity.this, getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going through onBackPressed makes the up arrow report RESULT_OK to the caller, just as
        // the back key does.
        onBackPressed();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    // Cancel Ticket
    //
    class cancel extends AsyncTask<String, String, String> {
        /**
         * Filled from the "rid=" and "rexp=" reply lines. rid "0" means success, and any other
         * value shows rexp in a dialog.
         */
        String rid = "";
        String rexp = "";

        /**
         * Collects one message line for each ticket line in the reply; it is shown only when rid
         * is "0".
         */
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LDialog = new ProgressDialog(TicketActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... jobs) {
            // The same page number is sent as both rstart and rend, with rtype P, rlimit 0 and op
            // void.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("rtype", "P")
                    .appendQueryParameter("rstart", jobs[0])
                    .appendQueryParameter("rend", jobs[0])
                    .appendQueryParameter("rlimit", "0")
                    .appendQueryParameter("op", "void");

            String result = http.checkHTTPServer(TicketActivity.this, "POST", builder);
            // Log the result
            Log.d("response:", result);

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            LDialog.dismiss();
            // The four sentinel strings mean no usable reply. Each one maps to its own toast, and
            // the screen stays unchanged.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String strToast = "";
                if (response.equals("NO-CONNECTION"))
                    strToast = getString(R.string.msg_no_connection);
                if (response.equals("URL-INVALID"))
                    strToast = getString(R.string.msg_url_invalid);
                if (response.equals("TIMEOUT"))
                    strToast = getString(R.string.msg_timeout);
                if (response.equals("ERROR"))
                    strToast = getString(R.string.msg_error);
                Toast.makeText(TicketActivity.this, strToast, Toast.LENGTH_LONG).show();
            } else {
                // Every line except rid and rexp is "key=value" with tab-separated fields. For
                // example, "k=a\t1001\t5.00" adds "Successfully cancelled\n#1001 ($5.00)\n", while
                // a key starting "e#" adds an error line for the ticket in field 1.
                String[] result = response.split("\n");
                for (String result_str : result) {
                    String[] line = result_str.split("=", 2);
                    if (line[0].equals("rid")) {
                        rid = line[1];
                    } else if (line[0].equals("rexp")) {
                        rexp = line[1];
                    } else {
                        String[] items = line[1].split("\\t");
                        if (line[0].substring(0, 2).equals("e#")) {
                            other.append("Cancel ticket #" + items[1] + " Error \n");
                        } else {
                            other.append("Successfully cancelled\n" + "#" + items[1] + " ($" + items[2] + ")\n");
                        }
                    }
                }

                // On success, the ticket view is replaced by the collected cancel messages.
                if (rid.equals("0")) {
                    tv_ticket.setText(other);
                } else {
                    //Error
                    //
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(TicketActivity.this);
                    errDialog.setTitle(getString(R.string.dt_error));
                    errDialog.setMessage(rexp);
                    errDialog.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    errDialog.show();

                    //Return to Login Screen
                    //
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(TicketActivity.this.getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }


    // Rebet Ticket
    //
    class rebet extends AsyncTask<String, String, String> {

        /**
         * These fields hold the new ticket taken from the reply, and tktid, pagenum and tkttext
         * shadow the outer statics of the same names. The success branch writes them back to the
         * outer class explicitly.
         */
        String txid, tktid = "", pagenum, tktdate, checksum, tkttext;
        String rid = "";
        String rexp = "";
        String tktamt = "";
        /**
         * Detail text shown beneath the error message in the error dialog.
         */
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LDialog = new ProgressDialog(TicketActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... jobs) {
            // Asks the server to rebuy the given ticket id, with partial set to 1.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("tktid", jobs[0])
                    .appendQueryParameter("partial", "1")
                    .appendQueryParameter("op", "rebuy");

            String result = http.checkHTTPServer(TicketActivity.this, "POST", builder);
            // Log the result
            Log.d("response:", result);

            return result;

        }

        @Override
        protected void onPostExecute(String response) {
            LDialog.dismiss();
            // Unlike cancel and edit, a missing reply is reported in an error dialog rather than a
            // toast.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String strToast = "";
                if (response.equals("NO-CONNECTION"))
                    strToast = getString(R.string.msg_no_connection);
                if (response.equals("URL-INVALID"))
                    strToast = getString(R.string.msg_url_invalid);
                if (response.equals("TIMEOUT"))
                    strToast = getString(R.string.msg_timeout);
                if (response.equals("ERROR"))
                    strToast = getString(R.string.msg_error);

                //Error Dialog
                //
                AlertDialog.Builder errDialog = new AlertDialog.Builder(TicketActivity.this);
                errDialog.setTitle(getString(R.string.dt_error));
                errDialog.setMessage(strToast);
                errDialog.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                errDialog.show();

            } else {
                String[] result = response.split("\n");

                // Gathers bet lines, which are only collected while rid is "23".
                List<String> bet_lines = new ArrayList<>();
                if (result.length > 0) {
                    for (int i = 0; i < result.length; i++) {
                        String[] line = result[i].split("=", 2);

                        if (line[0].equals("rid")) {
                            rid = line[1];
                        } else if (line[0].equals("rexp")) {
                            rexp = line[1];
                        } else if (line[0].equals("tktid")) {
                            tktid = line[1];
                        } else if (line[0].equals("pagenum")) {
                            pagenum = line[1];
                        } else if (line[0].equals("tktdate")) {
                            tktdate = line[1];
                        } else if (line[0].equals("txid")) {
                            txid = line[1];
                        } else if (line[0].equals("checksum")) {
                            checksum = line[1];
                        } else if (line[0].equals("tkttext")) {
                            // Colours the markers and turns each literal backslash-n into a break
                            // tag. For example, "A\nCANCEL" becomes "A<br/><font
                            // color='red'>CANCEL</font><br/>", which onCreate renders with
                            // Html.fromHtml.
                            tkttext = line[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (line[0].equals("tktamt")) {
                            tktamt = line[1];
                        } else {

                            // rid is tested as each line is read, so a line counts as a bet line
                            // only if the rid=23 line came earlier in the reply.
                            if (rid.equals("23")) {
                                String[] items = line[1].split("\\t", 2);

                                // Each bet line is kept as its first tab field, a space, then the
                                // rest with its letter codes expanded. The replacements run one
                                // after another, each before any that brings in its letter, so
                                // reordering this chain changes the output: "F" runs before "N",
                                // so the F of "SF" stays.
                                bet_lines.add(items[0] + " " + items[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC").replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE").replace("F", "2ABC").replace("N", "SF").replace("I", "2A").replace("G", "5D").replace("H", "6D") + "\n");
                                // After each add, the list is passed through a HashSet to drop
                                // duplicates, which loses the order until the sort after the loop.
                                // For example, "1234\tBS" is stored as "1234 4B4S\n", and a second
                                // identical line vanishes.
                                Set<String> set = new HashSet<>(bet_lines);
                                bet_lines.clear();
                                bet_lines.addAll(set);
                            } else {
                                // When rid is not "23", the text goes into other, with each
                                // literal backslash-n replaced by the platform line separator.
                                other.append(line[1].replace("\\n", System.getProperty("line.separator")));
                            }
                        }
                    }
                    // The gathered bet lines are appended once every response line is read.
                    Collections.sort(bet_lines);
                    for (String item : bet_lines)
                        other.append(item);
                }

                String strError = "";
                if (rid.equals("0")) {
                    //Success
                    //
                    Intent intent = new Intent(TicketActivity.this.getApplicationContext(), TicketActivity.class);
                    // onPostExecute runs on the main thread, so the new TicketActivity cannot
                    // reach onCreate until this handler returns. By then the static fields below
                    // already hold the new ticket.
                    startActivityForResult(intent, 0);

                    // The three keys are removed and applied, then the new values are put and
                    // applied again. apply updates the in-memory values at once, so the getString
                    // calls below already see them.
                    final SharedPreferences.Editor edLastTkt = sp.edit();
                    edLastTkt.remove("last_ticket_id");
                    edLastTkt.remove("last_ticket_pg");
                    edLastTkt.remove("last_ticket");
                    edLastTkt.apply();
                    edLastTkt.putString("last_ticket_id", tktid);
                    edLastTkt.putString("last_ticket_pg", pagenum);
                    edLastTkt.putString("last_ticket", tkttext);
                    edLastTkt.apply();
                    // The statics are copied back from the preferences. A value the reply never
                    // sent is null, and putString with null removes the key, so it reads back as
                    // "".
                    TicketActivity.tktid = sp.getString("last_ticket_id", "");
                    TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                    TicketActivity.tkttext = sp.getString("last_ticket", "");
                    // sms "Y" lets the new screen offer the SMS prompt. auto_print is re-read so
                    // the new ticket may print by itself.
                    sms = "Y";
                    auto_print = sp.getBoolean("auto_print", false);

                } else if (rid.equals("1")) {
                    // Each known failure rid maps to its own string resource, with a line break
                    // added for the dialog layout.
                    strError = getString(R.string.npaq1) + "\n";
                } else if (rid.equals("2")) {
                    strError = getString(R.string.npaq2) + "\n";
                } else if (rid.equals("3")) {
                    strError = getString(R.string.npaq3) + "\n";
                } else if (rid.equals("4")) {
                    strError = getString(R.string.npaq4) + "\n";
                } else if (rid.equals("5")) {
                    strError = getString(R.string.npaq5) + "\n";
                } else if (rid.equals("6")) {
                    strError = getString(R.string.npaq6) + "\n";
                } else if (rid.equals("10")) {
                    strError = getString(R.string.npaq10) + "\n";
                } else if (rid.equals("11")) {
                    strError = getString(R.string.npaq11) + "\n";
                } else if (rid.equals("12")) {
                    strError = getString(R.string.npaq12) + "\n";
                } else if (rid.equals("13")) {
                    strError = getString(R.string.npaq13) + "\n";
                } else if (rid.equals("14")) {
                    strError = getString(R.string.npaq14) + "\n";
                } else if (rid.equals("20")) {
                    // With rid 20 the rebet still counts as a success when the server returned a
                    // ticket id. Here tktid is the task's own field and stays empty if no tktid
                    // line came back.
                    if (tktid.equals("")) {
                        strError = getString(R.string.npaq20) + "\n";
                    } else {
                        //Success
                        //
                        Intent intent = new Intent(TicketActivity.this.getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);

                        final SharedPreferences.Editor edLastTkt = sp.edit();
                        edLastTkt.remove("last_ticket_id");
                        edLastTkt.remove("last_ticket_pg");
                        edLastTkt.remove("last_ticket");
                        edLastTkt.apply();
                        edLastTkt.putString("last_ticket_id", tktid);
                        edLastTkt.putString("last_ticket_pg", pagenum);
                        edLastTkt.putString("last_ticket", tkttext);
                        edLastTkt.apply();
                        TicketActivity.tktid = sp.getString("last_ticket_id", "");
                        TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = sp.getString("last_ticket", "");
                        sms = "Y";
                        auto_print = sp.getBoolean("auto_print", false);

                    }
                } else if (rid.equals("21")) {
                    strError = getString(R.string.npaq21) + "\n";
                } else if (rid.equals("22")) {
                    strError = getString(R.string.npaq22) + "\n";
                } else if (rid.equals("23")) {
                    strError = getString(R.string.npaq23) + "\n";
                } else if (rid.equals("24")) {
                    strError = getString(R.string.npaq24) + "\n";
                } else {
                    // Any rid not listed above shows the server's own rexp text.
                    strError = rexp + "\n";
                }

                // strError stays empty only after rid "0", or after rid "20" when a tktid came
                // back.
                if (!strError.equals("")) {
                    //Error
                    //
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(TicketActivity.this);
                    errDialog.setTitle(getString(R.string.dt_error));
                    // The message comes first, then a blank line, then the collected detail, such
                    // as the sorted bet lines when rid is "23".
                    errDialog.setMessage(strError + "\n" + other);
                    errDialog.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (rid.equals("4")) {
                                    }
                                }
                            });
                    errDialog.show();

                    //Return to Login Screen
                    //
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(TicketActivity.this.getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }


    // Edit Bet
    //
    class edit extends AsyncTask<String, String, String> {

        String rid = "";
        String rexp = "";
        /**
         * ver, betmode and tkt_src come from fields 1 to 3 of the reply line that is neither rid
         * nor rexp.
         */
        String ver;
        String betmode;
        String tkt_src = "";
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LDialog = new ProgressDialog(TicketActivity.this);
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... jobs) {
            // Requests the ticket's source with op buysrc and head N.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("tktid", jobs[0])
                    .appendQueryParameter("head", "N")
                    .appendQueryParameter("op", "buysrc");

            String result = http.checkHTTPServer(TicketActivity.this, "POST", builder);
            // Log the result
            Log.d("response:", result);

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            LDialog.dismiss();
            // Same sentinel-to-toast handling as the cancel task.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String strToast = "";
                if (response.equals("NO-CONNECTION"))
                    strToast = getString(R.string.msg_no_connection);
                if (response.equals("URL-INVALID"))
                    strToast = getString(R.string.msg_url_invalid);
                if (response.equals("TIMEOUT"))
                    strToast = getString(R.string.msg_timeout);
                if (response.equals("ERROR"))
                    strToast = getString(R.string.msg_error);
                Toast.makeText(TicketActivity.this, strToast, Toast.LENGTH_LONG).show();
            } else {
                String[] result = response.split("\n");
                for (String result_str : result) {
                    String[] line = result_str.split("=", 2);
                    if (line[0].equals("rid")) {
                        rid = line[1];
                    } else if (line[0].equals("rexp")) {
                        rexp = line[1];
                    } else {

                        String[] items = line[1].split("\\t");
                        ver = items[1];
                        betmode = items[2];
                        // Literal backslash-n becomes a newline, "." becomes "*" and "+" becomes
                        // "#". For example, "12.3+" becomes "12*3#".
                        tkt_src = items[3].replace("\\n", "\n").replace(".", "*").replace("+", "#");
                    }
                }

                String strError = "";
                // Only version "3" can be edited. Within it, betmode "0", "5" and "6" pick an
                // activity, and any other betmode opens nothing.
                if (rid.equals("0")) {
                    //Success
                    //
                    if (ver.equals("3")) {
                        if (betmode.equals("0")) {
                            Intent Bet4D = new Intent(TicketActivity.this.getApplicationContext(), Bet4DActivity.class);
                            // The chosen bet screen gets the source text and credentials through
                            // its static fields. They are assigned just after the launch, which
                            // still comes before its onCreate.
                            startActivityForResult(Bet4D, 0);
                            Bet4DActivity.copy = tkt_src;
                            Bet4DActivity.uid = uid;
                            Bet4DActivity.pwd = pwd;
                        } else if (betmode.equals("5")) {
                            Intent Bet5D = new Intent(TicketActivity.this.getApplicationContext(), Bet5DActivity.class);
                            startActivityForResult(Bet5D, 0);
                            Bet5DActivity.copy = tkt_src;
                            Bet5DActivity.uid = uid;
                            Bet5DActivity.pwd = pwd;
                        } else if (betmode.equals("6")) {
                            Intent Bet6D = new Intent(TicketActivity.this.getApplicationContext(), Bet6DActivity.class);
                            startActivityForResult(Bet6D, 0);
                            Bet6DActivity.copy = tkt_src;
                            Bet6DActivity.uid = uid;
                            Bet6DActivity.pwd = pwd;
                        }
                    } else {
                        // Any version other than "3" shows this cannot-edit dialog.
                        AlertDialog.Builder lottoDialog = new AlertDialog.Builder(TicketActivity.this);
                        lottoDialog.setTitle(getString(R.string.dt_error));
                        lottoDialog.setMessage("Sorry, this ticket cannot edit.");
                        lottoDialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        lottoDialog.show();
                    }
                } else if (rid.equals("2")) {
                    // rid "2" shows the server's rexp and rid "5" a fixed text. Any other non-zero
                    // rid leaves strError empty, so nothing is shown.
                    strError = rexp;
                } else if (rid.equals("5")) {
                    strError = "Empty Record";
                }

                if (!strError.equals("")) {
                    //Error
                    //
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(TicketActivity.this);
                    errDialog.setTitle(getString(R.string.dt_error));
                    errDialog.setMessage(strError);
                    errDialog.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    errDialog.show();
                }

            }
        }
    }
}
