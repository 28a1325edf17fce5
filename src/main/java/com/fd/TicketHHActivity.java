/*
 * Shows a handheld ticket that another screen placed in the static tkttext as HTML, and offers
 * print, edit, cancel, SMS and share actions on it. onCreate reads display and printer settings,
 * renders the ticket, and may start printing right away or offer to text the customer whose number
 * is on a "C:" line. The cancel and edit tasks post the static uid/pwd with an op code to the
 * server through HTTP, then parse a key=value reply whose rid decides what follows. Other screens
 * pass data through static fields that are assigned just after startActivity:
 * PrintActivity.printout, SendSMSActivity.tkttext and BetHHActivity.copy.
 */
package com.fd;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TicketHHActivity extends AppCompatActivity {

    SharedPreferences sp;
    /**
     * Ticket HTML, ticket id and page number are static and set by the screen that opens this one,
     * so they must be filled in before onCreate runs; tktid is sent by edit and pagenum by cancel.
     */
    static String tkttext = "", tktid, pagenum;
    static String uid;
    static String pwd;
    String phoneNumber = "";
    int textsize;
    private TextView tv_ticket;
    private ProgressDialog pd_loading;
    static String sp_theme;
    static String sp_textsize;
    static String sp_sms_sender = "";
    static String sms = "";
    /**
     * Read from preferences in onCreate but not used elsewhere in this class.
     */
    static String PRINTER_NAME;
    static String PRINTER_MAC_ID;
    static Boolean auto_print;
    /**
     * One HTTP helper is shared by both background tasks.
     */
    HTTP http = new HTTP();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Every preference is read before setTheme and super.onCreate, because the theme chosen
        // from sp_theme must be in place before the layout is inflated.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_sms_sender = sp.getString("smsSender", "");
        PRINTER_NAME = sp.getString("PRINTER_Name", "");
        PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");

        // Maps the "S"/"M"/"L" shortcut to a framework text-appearance style id, which is applied
        // to the ticket view below.
        textsize = Utility.TextSize(sp_textsize);
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.ticket_hh);
        setContentView(R.layout.ticket_hh);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        tv_ticket = (TextView) findViewById(R.id.tv_ticket);
        TextViewCompat.setTextAppearance(tv_ticket, textsize);
        tv_ticket.setText(Html.fromHtml(tkttext));

        // auto_print is a static Boolean that is unboxed here, so the caller has to set it before
        // starting this activity.
        if (auto_print) {
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
            // Assigned after startActivity. The new activity is created later on the same main
            // thread, so it finds the text already set. The three trailing newlines feed blank
            // paper past the ticket.
            PrintActivity.printout = tv_ticket.getText().toString() + "\n\n\n";
        }

        // Only when the SMS sender preference is "m" does the app offer to send the ticket itself
        // from this device.
        if (sp_sms_sender.equals("m")) {
            String split_ticket[] = tkttext.split("<br/>");
            if (split_ticket.length > 0) {
                for (int i = 0; i < split_ticket.length; i++) {
                    // Each ticket line is split at its first colon only. For "C:91234567" the key
                    // is "C" and the number is "91234567". If several C lines exist, the last one
                    // wins.
                    String order[] = split_ticket[i].split(":", 2);
                    if (order.length > 0
                            && order[0].equals("C")) {
                        phoneNumber = order[1];
                    }
                }
                // The number must be 8 to 12 digits only, with no plus sign or spaces, and the
                // static sms flag must be "Y". Otherwise no prompt appears.
                if (!phoneNumber.equals("") && phoneNumber.matches("^\\d{8,12}$")
                        && sms.equals("Y")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dt_confirmation));
                    builder.setMessage("Send text message to " + phoneNumber + "?");
                    builder.setNegativeButton(getString(R.string.b_no), null);
                    builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            send();
                        }
                    });
                    builder.show();
                }
            }
        }

    }

    public void send() {

        // The <br/> markers are turned into real line breaks and tags such as font are dropped,
        // so the SMS shows lines instead of markup.
        String msg = Html.fromHtml(tkttext).toString();

        try {

            // divideMessage cuts the text into SMS-sized parts, and they are sent as one multipart
            // message.
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(msg);
            // No sent or delivery intents are passed, so the toast below only means the call did
            // not throw. It does not confirm delivery.
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);

            Toast.makeText(getApplicationContext(), "SMS Sent!",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "SMS faild, please try again later!",
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With no ticket text, no menu is inflated and the toolbar shows no actions.
        if (!tkttext.equals("")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.ticket_hh, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The cancel action stays only while the "voidTkt" preference is exactly "y". This is
        // checked each time the menu is prepared.
        if (!sp.getString("voidTkt", "").equals("y")) menu.removeItem(R.id.cancel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Printing uses the rendered plain text of the view, not the HTML source.
        if (item.getItemId() == R.id.print) {
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
            PrintActivity.printout = tv_ticket.getText().toString() + "\n\n\n";
            return true;
        } else if (item.getItemId() == R.id.edit) {
            // Asks the server for the ticket's source lines so it can be reopened for editing.
            new edit()
                    .execute(tktid);
            return true;
        } else if (item.getItemId() == R.id.cancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Cancellation is keyed by pagenum, the number shown to the user, not by tktid.
            String msg = "Cancel ticket #" + pagenum + "?";
            builder.setTitle(getString(R.string.dt_confirmation));
            builder.setMessage(msg);
            builder.setNegativeButton(getString(R.string.b_no), null);
            builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new cancel()
                            .execute(pagenum);
                }
            });
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.sms) {
            Intent intent = new Intent(getApplicationContext(), SendSMSActivity.class);
            // Request code 0 is used, and the plain ticket text is handed over through a static
            // field after the start call, as with printing.
            startActivityForResult(intent, 0);
            SendSMSActivity.tkttext = tv_ticket.getText().toString();
            return true;
        } else if (item.getItemId() == R.id.whatsapp) {
            // Checked first because an ACTION_SEND intent pinned to a package with no handler
            // would throw ActivityNotFoundException in startActivity.
            if (Utility.isAppInstalled(getApplicationContext(), "com.whatsapp")) {

                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, tv_ticket.getText().toString());
                i.setType("text/plain");
                i.setPackage("com.whatsapp");
                startActivity(i);
            } else {
                Toast.makeText(TicketHHActivity.this, getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (item.getItemId() == R.id.wechat) {
            if (Utility.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, tv_ticket.getText().toString());
                i.setType("text/plain");
                i.setPackage("com.tencent.mm");
                startActivity(i);
            } else {
                Toast.makeText(TicketHHActivity.this, getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed sets RESULT_OK before closing, so the calling screen gets the same result
        // from the toolbar arrow as from the back key.
        onBackPressed();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Voids a single ticket. The same number is sent as both rstart and rend, and the reply is
     * shown in place of the ticket.
     */
    class cancel extends AsyncTask<String, String, String> {

        String rid = "", rexp = "";
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd_loading is an activity field shared with the edit task. Each task creates its own
            // dialog here and dismisses it in onPostExecute.
            pd_loading = new ProgressDialog(TicketHHActivity.this);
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
                    .appendQueryParameter("rtype", "P")
                    .appendQueryParameter("rstart", args[0])
                    .appendQueryParameter("rend", args[0])
                    .appendQueryParameter("rlimit", "0")
                    .appendQueryParameter("op", "hhvoid");
            // Runs off the main thread. The returned string is either one of the four sentinel
            // words checked below or the server's reply body.
            String response = http.checkHTTPServer(TicketHHActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            // Each sentinel maps to its own message in turn. Any other reply, including an empty
            // one, is treated as data.
            if (response.equals("NO-CONNECTION")
                    || response.equals("URL-INVALID")
                    || response.equals("TIMEOUT")
                    || response.equals("ERROR")) {
                String error = "";
                error = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : error;
                error = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : error;
                error = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : error;
                error = response.equals("ERROR") ? getString(R.string.msg_error) : error;
                Toast.makeText(TicketHHActivity.this, error, Toast.LENGTH_LONG).show();
            } else {
                // Each reply line is key=value, split at the first "=". The keys rid and rexp
                // carry the status and its text, and every other line is one ticket result.
                String lines[] = response.split("\n");
                for (String s : lines) {
                    String record[] = s.split("=", 2);
                    if (record[0].equals("rid")) {
                        rid = record[1];
                    } else if (record[0].equals("rexp")) {
                        rexp = record[1];
                    } else {
                        // Result values are tab-separated. fields[1] is the ticket number and
                        // fields[2] the amount. For example, "x#1=a\t123\t5.00" adds "Successfully
                        // cancelled", then "#123 ($5.00)".
                        String fields[] = record[1].split("\\t");
                        // A key starting with "e#" marks a ticket that failed to cancel. For
                        // example, "e#1=a\t123" adds "Cancel ticket #123 Error".
                        if (record[0].substring(0, 2).equals("e#")) {
                            other.append("Cancel ticket #")
                                    .append(fields[1])
                                    .append(" Error ")
                                    .append("\n");
                        } else {
                            other.append("Successfully cancelled")
                                    .append("\n#")
                                    .append(fields[1])
                                    .append(" ($")
                                    .append(fields[2])
                                    .append(")")
                                    .append("\n");
                        }
                    }
                }
                // When rid is "0", the result lines replace the ticket text. Any other rid shows
                // rexp in an error dialog.
                if (rid.equals("0")) {
                    tv_ticket.setText(other);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TicketHHActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();

                    // For these rid values, the user is sent to the login screen and this activity
                    // closes, in addition to the dialog.
                    if (rid.equals("3")
                            || rid.equals("10")
                            || rid.equals("11")
                            || rid.equals("12")
                            || rid.equals("14")) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

        }

    }

    /**
     * Fetches a ticket's source lines with head "N" and, if the server reports version "4", opens
     * BetHHActivity preloaded with them for editing.
     */
    class edit extends AsyncTask<String, String, String> {

        String rid = "", rexp = "", ver, tkt_src = "";
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(TicketHHActivity.this);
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
                    .appendQueryParameter("tktid", args[0])
                    .appendQueryParameter("head", "N")
                    .appendQueryParameter("op", "hhbuysrc");
            String response = http.checkHTTPServer(TicketHHActivity.this, "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            if (response.equals("NO-CONNECTION")
                    || response.equals("URL-INVALID")
                    || response.equals("TIMEOUT")
                    || response.equals("ERROR")) {
                String error = "";
                error = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : error;
                error = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : error;
                error = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : error;
                error = response.equals("ERROR") ? getString(R.string.msg_error) : error;
                Toast.makeText(TicketHHActivity.this, error, Toast.LENGTH_LONG).show();
            } else {
                // Parsing follows the same key=value layout as in cancel. For a data line,
                // fields[1] is the version and fields[2] the escaped source text.
                String lines[] = response.split("\n");
                String msg = "";
                for (String s : lines) {
                    String record[] = s.split("=", 2);
                    if (record[0].equals("rid")) {
                        rid = record[1];
                    } else if (record[0].equals("rexp")) {
                        rexp = record[1];
                    } else {
                        String fields[] = record[1].split("\\t");
                        ver = fields[1];
                        tkt_src = fields[2];
                        // Literal backslash-n pairs in the reply become real line breaks, then "."
                        // becomes "*" and "+" becomes "#". For example, "12.5+3" becomes "12*5#3".
                        tkt_src = tkt_src.replace("\\n", "\n");
                        tkt_src = tkt_src.replace(".", "*");
                        tkt_src = tkt_src.replace("+", "#");
                    }
                }
                if (rid.equals("0")) {
                    // Only version "4" tickets are opened for editing; any other version gets a
                    // "cannot edit" dialog.
                    if (ver.equals("4")) {
                        Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
                        startActivityForResult(intent, 0);
                        // Passed through a static field after the start call, so BetHHActivity
                        // reads it when it is created.
                        BetHHActivity.copy = tkt_src;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TicketHHActivity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage("Sorry, this ticket cannot edit.");
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                } else if (rid.equals("2")) {
                    // Only rid "2" (showing rexp) and rid "5" produce a message. Other non-zero
                    // rids leave msg empty, and no dialog appears.
                    msg = rexp;
                } else if (rid.equals("5")) {
                    msg = "Empty Record";
                }
                if (!msg.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TicketHHActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(msg);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }

        }

    }

}
