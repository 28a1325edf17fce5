/*
 * Loads one draw date's bet tickets for a page number from the server and shows them as swipeable
 * pages. From here the user can print the ticket on the current page, share it by SMS or a
 * messaging app, rebet it, edit it or cancel it. onCreate reads settings, wires the views and
 * starts view_ticket, which fills dataList and gives the pager a BetHistoryItemActivity adapter.
 * Each of the four AsyncTask inner classes posts a request through HTTP.checkHTTPServer and parses
 * a reply made of "key=value" lines, with rid as the status code. Child screens started with
 * request code 0 reload the list in onActivityResult when they return RESULT_OK.
 */
package com.fd;

import android.app.ProgressDialog;
import android.content.Context;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BetHistory2Activity extends AppCompatActivity {

    /**
     * Request code shared by both contact pickers. It must stay different from 0, because
     * onActivityResult reloads the ticket list for any result with request code 0.
     */
    final static int PICK_CONTACT = 1;
    /**
     * Static so another screen can set them before starting this activity. view_ticket sends
     * draw_date and page_num as ddate and pagenum. draw_date has no initializer, and onCreate
     * calls equals on it, so it must be assigned before this activity is created.
     */
    static String uid, pwd = "", draw_date, page_num = "";
    /**
     * Copied from default preferences on every onCreate. Theme and text size choose the activity
     * theme and the text appearance of the label and pages.
     */
    static String sp_theme, sp_textsize, sp_lang, sp_sms_sender = "";
    static String PRINTER_NAME, PRINTER_MAC_ID;
    /**
     * Shared by all four tasks. Each onPreExecute stores a new non-cancelable dialog here and
     * shows it, and its onPostExecute dismisses the one this field holds at that moment.
     */
    private ProgressDialog pd_loading;
    /**
     * checkHTTPServer returns either one of the markers NO-CONNECTION, URL-INVALID, TIMEOUT or
     * ERROR, or the reply body. Each task's onPostExecute tests for those four strings first.
     */
    HTTP http = new HTTP();
    /**
     * Style resource id from Utility.TextSize, applied with TextViewCompat.setTextAppearance to
     * the position label and to each page's ticket text.
     */
    int textsize;
    /**
     * One map per ticket with keys TICKET_ID, TICKET_PG and TICKET_TEXT, where TICKET_TEXT holds
     * HTML markup. A map's index equals its pager position. view_ticket clears and refills this
     * list, and the adapter holds the same list object.
     */
    ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
    TextInputEditText tie_phone_no;
    /**
     * Assigned only after a load whose rid is 0. The error path in view_ticket sets this field on
     * the pager again, so before any successful load it passes null and the pager has no adapter.
     */
    PagerAdapter adapter;
    private TextView tv_position;
    // Default shared preferences
    SharedPreferences sp;
    private ViewPager viewPager;

    /**
     * Settings are read and setTheme is called before super.onCreate and setContentView, so the
     * inflated layout uses the chosen theme. The ticket list loads only when both draw_date and
     * page_num are non-empty. Otherwise dataList stays empty and onPrepareOptionsMenu hides the
     * ticket actions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get settings preference
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing keys fall back to the default string resources, or to "" for the SMS sender and
        // printer entries.
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        sp_sms_sender = sp.getString("smsSender", "");
        PRINTER_NAME = sp.getString("PRINTER_Name", "");
        PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");

        textsize = Utility.TextSize(sp_textsize);
        setTheme(Utility.Theme(sp_theme));

        super.onCreate(savedInstanceState);
        setTitle(R.string.bet_history);
        setContentView(R.layout.bet_history2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar theme is applied to the toolbar's own context after it becomes the support
        // action bar.
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // Hides the soft keyboard on any touch and returns false, so the touch is not consumed and
        // clicks and swipes on the view still work.
        final View.OnTouchListener handleTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        };

        LinearLayout llMain = (LinearLayout) findViewById(R.id.ll_main);
        TextInputLayout til_phone_no = (TextInputLayout) findViewById(R.id.til_phone_no);

        tie_phone_no = (TextInputEditText) findViewById(R.id.tie_phone_no);
        ImageView iv_contact = (ImageView) findViewById(R.id.iv_contact);
        Button b_send = (Button) findViewById(R.id.b_send);
        viewPager = (ViewPager) findViewById(R.id.pager);
        tv_position = (TextView) findViewById(R.id.tv_position);

        // Touching the send button, the pager or the position label dismisses the keyboard opened
        // for the phone field.
        b_send.setOnTouchListener(handleTouch);
        viewPager.setOnTouchListener(handleTouch);
        tv_position.setOnTouchListener(handleTouch);

        // A long press on the phone field opens the same contacts picker as the contact icon.
        // Returning false leaves the long click unconsumed, so the field's own long-press handling
        // can still run.
        tie_phone_no.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent picker = new Intent(Intent.ACTION_PICK);
                picker.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(picker, PICK_CONTACT);
                return false;
            }
        });

        // Opens the system contacts picker; the chosen contact arrives in onActivityResult under
        // PICK_CONTACT.
        iv_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(i, PICK_CONTACT);
            }
        });

        // Sends the ticket on the current pager page by SMS to the number typed or picked into the
        // phone field.
        b_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS body is the current page's ticket with the HTML markup removed, or empty
                // when no ticket is loaded.
                String ticket_text = dataList.isEmpty() ? "" : Html.fromHtml(dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT")).toString();

                // Both a non-empty phone number and a non-empty ticket text are required. If
                // either is missing, the click does nothing and shows no message.
                if (!tie_phone_no.getText().toString().equals("")) {
                    if (!ticket_text.equals("")) {
                        String recipient = tie_phone_no.getText().toString();
                        if (!recipient.equals("")) {
                            if (!ticket_text.equals("")) {
                                try {
                                    SmsManager smsManager = SmsManager.getDefault();
                                    // divideMessage splits text longer than one SMS into parts,
                                    // and sendMultipartTextMessage sends them as one concatenated
                                    // message. The sent and delivery intents are null, so no
                                    // status comes back, and the toast only means the call did not
                                    // throw.
                                    ArrayList<String> parts = smsManager.divideMessage(ticket_text);
                                    smsManager.sendMultipartTextMessage(recipient, null, parts, null, null);
                                    Toast.makeText(getApplicationContext(), "SMS Sent!", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "SMS faild, please try again later!", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        // Applies the chosen text size style to the "n/m Page(s)" label.
        TextViewCompat.setTextAppearance(tv_position, textsize);

        // Only page selection matters here; it keeps the position label and the menu in step with
        // the visible ticket.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The int terms come first, so 1 is added before string concatenation starts. On
                // the third of five tickets getCurrentItem() is 2, so the label reads "3/5
                // Page(s)". invalidateOptionsMenu makes onPrepareOptionsMenu run again.
                tv_position.setText(viewPager.getCurrentItem() + 1 + "/" + dataList.size() + " Page(s)");
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Nothing is loaded when either value is empty. The activity then shows only the phone
        // field and an empty pager.
        if (!draw_date.equals("")) {
            if (!page_num.equals("")) {
                new view_ticket().execute();
            }
        }

    }

    /**
     * Handles two kinds of results: a contact chosen in the picker fills the phone field, and an
     * OK result from a child screen started with request code 0 reloads the tickets.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            // PICK_CONTACT is the request used by both contact pickers.
            case PICK_CONTACT:
                // A cancelled picker returns without RESULT_OK and leaves the phone field as it
                // was.
                if (resultCode == RESULT_OK) {

                    // The picker returns the chosen contact's URI. The first query reads that
                    // contact's _ID and HAS_PHONE_NUMBER.
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is read as a string and parsed; a value above 0 means
                        // at least one phone row exists for the contact.
                        if (Integer.parseInt(hasPhone) > 0) {
                            // The contact has a number, so query it like this

                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Only the first phone row returned is used, even when the contact has
                            // several numbers.
                            if (phones.moveToFirst()) {
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                                //set value to editText
                                tie_phone_no.setText(phoneNumber);
                            }
                            // The phone cursor is closed after reading, whether or not a row was
                            // found.
                            phones.close();
                        } else {
                            // A contact without any number clears the phone field, so an earlier
                            // number is not kept.
                            tie_phone_no.setText("");
                        }
                    }
                    // The contact cursor is closed after it has been read.
                    c.close();
                }

                break;
        }

        // edit and rebet open Bet4DActivity, Bet5DActivity, Bet6DActivity or TicketActivity with
        // request code 0. When one of them returns RESULT_OK, the list is fetched again so changes
        // appear on the pages.
        if (reqCode == 0) {
            if (resultCode == RESULT_OK) {
                new view_ticket().execute();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bet_history, menu);
        return true;
    }

    /**
     * The Up arrow just finishes this activity; it does not navigate to a declared parent.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Every ticket action reads dataList at the current pager position, so all of them are hidden
     * while the list is empty. Cancel is shown only when the "voidTkt" preference equals "y". The
     * SMS menu item is hidden in both branches; SMS goes through the send button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (dataList.size() == 0) {
            menu.findItem(R.id.print).setVisible(false);
            menu.findItem(R.id.rebet).setVisible(false);
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.cancel).setVisible(false);
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.whatsapp).setVisible(false);
            menu.findItem(R.id.wechat).setVisible(false);
        } else {
            menu.findItem(R.id.print).setVisible(true);
            menu.findItem(R.id.rebet).setVisible(true);
            menu.findItem(R.id.edit).setVisible(true);

            if (sp.getString("voidTkt", "").equals("y")) {
                menu.findItem(R.id.cancel).setVisible(true);
            } else {
                menu.findItem(R.id.cancel).setVisible(false);
            }
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.whatsapp).setVisible(true);
            menu.findItem(R.id.wechat).setVisible(true);
        }
        return true;
    }

    /**
     * Every branch reads the ticket at viewPager.getCurrentItem(). These items are visible only
     * when dataList is non-empty, so that index is inside the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.print) {
            final String ticket_text = dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT");
            // startActivity only queues the launch. The static printout below is therefore
            // assigned before PrintActivity's lifecycle methods run on this same main thread.
            Intent i = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(i);

            // Html.fromHtml strips the colour markup that view_ticket added, and three newlines
            // are appended to the plain text.
            PrintActivity.printout = Html.fromHtml(ticket_text).toString() + "\n\n\n";
            return true;
        } else if (item.getItemId() == R.id.rebet) {

            // The rebet request uses only TICKET_ID; TICKET_PG appears only in the confirmation
            // text.
            final String ticket_id = dataList.get(viewPager.getCurrentItem()).get("TICKET_ID");
            final String ticket_page = dataList.get(viewPager.getCurrentItem()).get("TICKET_PG");

            AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
            builder.setTitle(getString(R.string.dt_confirmation));
            builder.setMessage("Rebet ticket " + ticket_page + "?");

            builder.setNegativeButton(getString(R.string.b_no), null);
            builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // rebet runs only after Yes is chosen. The No button has no listener and just
                    // closes the dialog.
                    new rebet().execute(ticket_id);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (item.getItemId() == R.id.edit) {
            // Edit asks for no confirmation; the source fetch starts straight away.
            final String ticket_id = dataList.get(viewPager.getCurrentItem()).get("TICKET_ID");

            new edit().execute(ticket_id);

            return true;
        } else if (item.getItemId() == R.id.cancel) {
            final String ticket_id = dataList.get(viewPager.getCurrentItem()).get("TICKET_ID");
            final String ticket_page = dataList.get(viewPager.getCurrentItem()).get("TICKET_PG");

            AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
            builder.setTitle(getString(R.string.dt_confirmation));
            builder.setMessage("Cancel ticket " + ticket_page + "?");

            builder.setNegativeButton(getString(R.string.b_no), null);
            builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The four arguments become rtype "T", rstart and rend both set to this ticket
                    // id, and rlimit "0". The void request therefore spans exactly this one
                    // ticket.
                    new cancel().execute("T", ticket_id, ticket_id, "0");
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else if (item.getItemId() == R.id.whatsapp) {
            final String ticket_text = dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT");

            // The share goes straight to the app whose package name is given here instead of a
            // chooser, and only when that package is installed. The text is the plain-text form of
            // the HTML ticket.
            if (Utility.isAppInstalled(getApplicationContext(), "com.whatsapp")) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ticket_text).toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);
            } else {
                Toast.makeText(BetHistory2Activity.this, getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            }

            return true;
        } else if (item.getItemId() == R.id.wechat) {
            final String ticket_text = dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT");

            // Same flow as the branch above, for a different package name and its own
            // not-installed message.
            if (Utility.isAppInstalled(getApplicationContext(), "com.tencent.mm")) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ticket_text).toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.tencent.mm");
                startActivity(sendIntent);
            } else {
                Toast.makeText(BetHistory2Activity.this, getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Voids tickets through op=void. rid and rexp are filled while the reply is parsed, and other
     * collects one result line per ticket. Whatever the outcome, pressing OK on the dialog reloads
     * the ticket list.
     */
    class cancel extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHistory2Activity.this);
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
                    .appendQueryParameter("rtype", args[0])
                    .appendQueryParameter("rstart", args[1])
                    .appendQueryParameter("rend", args[2])
                    .appendQueryParameter("rlimit", args[3])
                    .appendQueryParameter("op", "void");
            // Runs on the background thread; only the returned string reaches onPostExecute.
            String api_result = http.checkHTTPServer(BetHistory2Activity.this, "POST", builder);
            Log.d("response:", api_result);
            return api_result;
        }

        protected void onPostExecute(String r) {

            pd_loading.dismiss();

            // Each ternary keeps the previous message unless r matches its marker, so exactly one
            // of the four texts is chosen.
            if (r.equals("NO-CONNECTION") || r.equals("URL-INVALID") || r.equals("TIMEOUT") || r.equals("ERROR")) {
                // show error message

                String message = "";
                message = r.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : message;
                message = r.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : message;
                message = r.equals("TIMEOUT") ? getString(R.string.msg_timeout) : message;
                message = r.equals("ERROR") ? getString(R.string.msg_error) : message;

                Toast.makeText(BetHistory2Activity.this, message, Toast.LENGTH_LONG).show();

            } else {
                // Each line is split at its first '=' only, so a value may itself contain '='.
                // Lines that are not rid or rexp hold a tab-separated ticket result, and a key
                // starting with "e#" marks a failed void. For example, a success line whose value
                // is "1\t8842\t12.00" appends "Successfully cancelled\n#8842 ($12.00)".
                String[] line = r.split("\n");

                for (String data : line) {
                    String[] resp = data.split("=", 2);

                    if (resp[0].equals("rid")) {
                        rid = resp[1];
                    } else if (resp[0].equals("rexp")) {
                        rexp = resp[1];
                    } else {
                        // TAG_VOID	=	<seq>\t<tkt_id>\t<nett_tkt>

                        String[] data_void = resp[1].split("\\t");

                        if (resp[0].substring(0, 2).equals("e#")) {
                            other.append("Cancel ticket #" + data_void[1] + " Error \n");
                        } else {
                            other.append("Successfully cancelled\n" + "#" + data_void[1] + " ($" + data_void[2] + ")\n");
                        }
                    }
                }

                // rid
                // 0 = no error

                if (rid.equals("0")) {
                    // On rid 0 the collected result lines become the dialog text. Reloading on OK
                    // lets the pages show the ticket's cancelled state.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(other.toString());
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            new view_ticket().execute();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (rid.equals("5")) {
                    // rid 5 shows a fixed refusal text. Any other rid shows the collected lines
                    // after "Cancel ticket Error".
                    AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage("Sorry can't cancel this ticket");
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            new view_ticket().execute();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage("Cancel ticket Error" + other.toString());
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            new view_ticket().execute();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        }
    }

    /**
     * Fetches the stored bet source of one ticket with op=buysrc and head=N. It then opens the bet
     * screen that matches the ticket's bet mode, with that source filled in.
     */
    class edit extends AsyncTask<String, String, String> {
        String rid = "", rexp = "", ver, tkt_src = "", betmode;
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHistory2Activity.this);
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
                    .appendQueryParameter("tktid", args[0])
                    .appendQueryParameter("head", "N")
                    .appendQueryParameter("op", "buysrc");
            String api_result = http.checkHTTPServer(BetHistory2Activity.this, "POST", builder);
            Log.d("response:", api_result);
            return api_result;
        }

        protected void onPostExecute(String r) {

            pd_loading.dismiss();

            if (r.equals("NO-CONNECTION") || r.equals("URL-INVALID") || r.equals("TIMEOUT") || r.equals("ERROR")) {
                // show error message
                String message = "";
                message = r.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : message;
                message = r.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : message;
                message = r.equals("TIMEOUT") ? getString(R.string.msg_timeout) : message;
                message = r.equals("ERROR") ? getString(R.string.msg_error) : message;

                Toast.makeText(BetHistory2Activity.this, message, Toast.LENGTH_LONG).show();

            } else {
                // Every line other than rid and rexp is treated as the ticket source record. Its
                // tab-separated fields give the version at index 1, the bet mode at index 2 and
                // the source text at index 3.
                String[] line = r.split("\n");

                for (String data : line) {
                    // loop all data and get the first value to the variable

                    String[] resp = data.split("=", 2);

                    if (resp[0].equals("rid")) {
                        rid = resp[1];
                    } else if (resp[0].equals("rexp")) {
                        rexp = resp[1];
                    } else {
                        String[] fields = resp[1].split("\\t");
                        ver = fields[1];
                        betmode = fields[2];
                        // Escaped "\n" pairs become real newlines, '.' becomes '*' and '+' becomes
                        // '#'. The text is then split once; its first line is dropped and replaced
                        // by "D". For example, the source "X\\n1234.5" gives src[1] = "1234*5" and
                        // tkt_src = "D\n1234*5".
                        String[] src = fields[3].replace("\\n", "\n").replace(".", "*").replace("+", "#").split("\n", 2);
                        tkt_src = "D\n" + src[1]; // add D in front
                    }
                }

                String message;
                // Only version "3" can be edited. Bet modes "0", "5" and "6" open the 4D, 5D and
                // 6D screens; any other mode opens nothing. The statics are set after
                // startActivityForResult for the same queued-launch reason as in printing.
                if (rid.equals("0")) {
                    if (ver.equals("3")) {
                        if (betmode.equals("0")) {
                            Intent i = new Intent(getApplicationContext(), Bet4DActivity.class);
                            startActivityForResult(i, 0);
                            Bet4DActivity.copy = tkt_src;
                            Bet4DActivity.uid = uid;
                            Bet4DActivity.pwd = pwd;
                        } else if (betmode.equals("5")) {
                            Intent i = new Intent(getApplicationContext(), Bet5DActivity.class);
                            startActivityForResult(i, 0);
                            Bet5DActivity.copy = tkt_src;
                            Bet5DActivity.uid = uid;
                            Bet5DActivity.pwd = pwd;
                        } else if (betmode.equals("6")) {
                            Intent i = new Intent(getApplicationContext(), Bet6DActivity.class);
                            startActivityForResult(i, 0);
                            Bet6DActivity.copy = tkt_src;
                            Bet6DActivity.uid = uid;
                            Bet6DActivity.pwd = pwd;
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage("Sorry, this ticket cannot edit.");
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    // The empty message keeps the generic dialog below from appearing after the
                    // rid 0 path.
                    message = "";
                } else if (rid.equals("2")) {
                    message = rexp;
                } else if (rid.equals("5")) {
                    message = "Empty Record";
                } else {
                    message = "";
                }

                if (!message.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Buys the same ticket again with op=rebuy and partial=1. On success it hands the new ticket
     * to TicketActivity; otherwise it shows the reason and any extra lines the server returned.
     */
    class rebet extends AsyncTask<String, String, String> {
        String rid = "", rexp = "", tktid = "", pagenum, tktdate, tktamt = "", txid, checksum, tkttext;
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHistory2Activity.this);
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
                    .appendQueryParameter("tktid", args[0])
                    .appendQueryParameter("partial", "1")
                    .appendQueryParameter("op", "rebuy");
            String api_result = http.checkHTTPServer(BetHistory2Activity.this, "POST", builder);
            Log.d("response:", api_result);
            return api_result;
        }

        protected void onPostExecute(String r) {

            pd_loading.dismiss();

            if (r.equals("NO-CONNECTION") || r.equals("URL-INVALID") || r.equals("TIMEOUT") || r.equals("ERROR")) {
                // show error message
                String message = "";
                message = r.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : message;
                message = r.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : message;
                message = r.equals("TIMEOUT") ? getString(R.string.msg_timeout) : message;
                message = r.equals("ERROR") ? getString(R.string.msg_error) : message;

                AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();


            } else {
                // Known keys fill the fields of the same name. Any other key is extra detail whose
                // handling depends on the rid read so far, so rid must appear in the reply before
                // those lines.
                String[] line = r.split("\n");
                List<String> objclist = new ArrayList<>();

                if (line.length > 0) {
                    // loop all of the received data
                    for (int i = 0; i < line.length; i++) {

                        String[] data = line[i].split("=", 2);

                        if (data[0].equals("rid")) {
                            rid = data[1];
                        } else if (data[0].equals("rexp")) {
                            rexp = data[1];
                        } else if (data[0].equals("tktid")) {
                            tktid = data[1];
                        } else if (data[0].equals("pagenum")) {
                            pagenum = data[1];
                        } else if (data[0].equals("tktdate")) {
                            tktdate = data[1];
                        } else if (data[0].equals("txid")) {
                            txid = data[1];
                        } else if (data[0].equals("checksum")) {
                            checksum = data[1];
                        } else if (data[0].equals("tkttext")) {
                            // Marks up the new ticket for display, just as view_ticket does.
                            // CANCEL, (C) and (SO) are red, (LM) is blue, escaped newlines become
                            // <br/>, and one more <br/> is appended.
                            tkttext = data[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>";
                        } else if (data[0].equals("tktamt")) {
                            tktamt = data[1];
                        } else {
                            // With rid 23, each extra value is split at its first tab into a first
                            // part and a code string, and the code string is rewritten below. With
                            // any other rid, the raw value is appended with its escaped newlines
                            // turned into the platform line separator.
                            if (rid.equals("23")) {
                                String[] objc = data[1].split("\\t", 2);
                                // Order matters here. Each replacement only touches letters left
                                // by the ones before it, so letters that a later rule brings in
                                // are never expanded again. "D" becomes "3ABC", and that A and B
                                // are not rewritten because their rules already ran. "J" becomes
                                // "SB", and that S stays as it is; "F" runs before "N", so the F
                                // of "SF" stays. Example: "BD" gives "4B3ABC".
                                objc[1] = objc[1].replace("B", "4B").replace("S", "4S").replace("A", "4A").replace("D", "3ABC")
                                        .replace("E", "3A").replace("J", "SB").replace("K", "SC").replace("L", "SD").replace("M", "SE")
                                        .replace("F", "2ABC").replace("N", "SF").replace("I", "2A")
                                        .replace("G", "5D").replace("H", "6D");
                                // Each entry is the first part, a space and the rewritten codes,
                                // ending in a newline, so identical entries compare equal for the
                                // de-duplication below.
                                objclist.add(objc[0] + " " + objc[1] + "\n");

                                // remove duplicates
                                Set<String> listToSet = new HashSet<String>(objclist);
                                objclist.clear(); // make sure to empty the list
                                objclist.addAll(listToSet);
                            } else {
                                other.append(data[1].replace("\\n", System.getProperty("line.separator")));
                            }
                        }
                    }

                    // show data after finish data collecting
                    Collections.sort(objclist);
                    // Sorting after the loop gives the de-duplicated lines a fixed order. They are
                    // appended after any raw text already collected in other.
                    for (String item : objclist) {
                        other.append(item);
                    }

                    // On rid 0, TicketActivity opens with request code 0 so its OK result reloads
                    // this list. The new ticket is stored under the last_ticket keys in default
                    // preferences and passed on through TicketActivity's statics.
                    if (rid.equals("0")) {
                        // copy to ticket activity for printing and sending sms

                        Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                        startActivityForResult(intent, 0);
                        SharedPreferences load_last_ticket = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = load_last_ticket.edit();
                        // This first apply commits the removal of the three keys. The puts below
                        // go through the same editor and are committed by the second apply.
                        editor.remove("last_ticket_id");
                        editor.remove("last_ticket_pg");
                        editor.remove("last_ticket");
                        editor.apply();

                        // Commit the edits!
                        editor.putString("last_ticket_id", tktid);
                        editor.putString("last_ticket_pg", pagenum);
                        editor.putString("last_ticket", tkttext);
                        editor.apply();

                        TicketActivity.uid = uid;
                        TicketActivity.pwd = pwd;
                        // The values are read back from preferences rather than taken from the
                        // local fields. Any field the response did not include was removed above,
                        // so it is handed on as "".
                        TicketActivity.tktid = load_last_ticket.getString("last_ticket_id", "");
                        TicketActivity.pagenum = load_last_ticket.getString("last_ticket_pg", "");
                        TicketActivity.tkttext = load_last_ticket.getString("last_ticket", "");
                        TicketActivity.sms = "Y";
                        // auto_print comes from its own preference and defaults to false when it
                        // was never set.
                        TicketActivity.auto_print = load_last_ticket.getBoolean("auto_print", false);

                        // Clearing rexp suppresses the error dialog further down.
                        rexp = "";
                    } else if (rid.equals("1")) {
                        // Each known rid maps to its own npaq string resource. The trailing
                        // newline separates it from the extra lines in the dialog.
                        rexp = getString(R.string.npaq1) + "\n";
                    } else if (rid.equals("2")) {
                        rexp = getString(R.string.npaq2) + "\n";
                    } else if (rid.equals("3")) {
                        rexp = getString(R.string.npaq3) + "\n";
                    } else if (rid.equals("4")) {
                        rexp = getString(R.string.npaq4) + "\n";
                    } else if (rid.equals("5")) {
                        rexp = getString(R.string.npaq5) + "\n";
                    } else if (rid.equals("6")) {
                        rexp = getString(R.string.npaq6) + "\n";
                    } else if (rid.equals("10")) {
                        rexp = getString(R.string.npaq10) + "\n";
                    } else if (rid.equals("11")) {
                        rexp = getString(R.string.npaq11) + "\n";
                    } else if (rid.equals("12")) {
                        rexp = getString(R.string.npaq12) + "\n";
                    } else if (rid.equals("13")) {
                        rexp = getString(R.string.npaq13) + "\n";
                    } else if (rid.equals("14")) {
                        rexp = getString(R.string.npaq14) + "\n";
                    } else if (rid.equals("20")) {
                        // rid 20 without a ticket id is reported as an error. With a ticket id, it
                        // is handled exactly like rid 0.
                        if (tktid.equals("")) {
                            rexp = getString(R.string.npaq20) + "\n";
                        } else {
                            Intent intent = new Intent(getApplicationContext(), TicketActivity.class);
                            startActivityForResult(intent, 0);
                            SharedPreferences load_last_ticket = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = load_last_ticket.edit();
                            editor.remove("last_ticket_id");
                            editor.remove("last_ticket_pg");
                            editor.remove("last_ticket");
                            editor.apply();

                            // Commit the edits!
                            editor.putString("last_ticket_id", tktid);
                            editor.putString("last_ticket_pg", pagenum);
                            editor.putString("last_ticket", tkttext);
                            editor.apply();

                            TicketActivity.uid = uid;
                            TicketActivity.pwd = pwd;
                            TicketActivity.tktid = load_last_ticket.getString("last_ticket_id", "");
                            TicketActivity.pagenum = load_last_ticket.getString("last_ticket_pg", "");
                            TicketActivity.tkttext = load_last_ticket.getString("last_ticket", "");
                            TicketActivity.sms = "Y";
                            TicketActivity.auto_print = load_last_ticket.getBoolean("auto_print", false);

                            rexp = "";
                        }
                    } else if (rid.equals("21")) {
                        rexp = getString(R.string.npaq21) + "\n";
                    } else if (rid.equals("22")) {
                        rexp = getString(R.string.npaq22) + "\n";
                    } else if (rid.equals("23")) {
                        rexp = getString(R.string.npaq23) + "\n";
                    } else if (rid.equals("24")) {
                        rexp = getString(R.string.npaq24) + "\n";
                    } else {
                        // An unknown rid keeps the server's rexp and adds a newline, so the result
                        // is never empty and the dialog always shows. For example, rid "7" with an
                        // empty rexp gives "\n", and the dialog then shows only the collected
                        // lines.
                        rexp = rexp + "\n";
                    }

                    if (!rexp.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                        builder.setTitle(getString(R.string.dt_error));
                        // The message is the reason, a blank line, and then the collected detail
                        // lines.
                        builder.setMessage(rexp + "\n" + other);
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.cancel();
                                if (rid.equals("4")) {

                                }
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                        // For rids 3, 10, 11, 12 and 14, the login screen opens and this activity
                        // finishes right after the dialog is shown.
                        if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one page per ticket. The constructor stores the list it is given, but instantiateItem
     * reads the outer dataList; these are the same object because view_ticket passes dataList.
     */
    public class BetHistoryItemActivity extends PagerAdapter {
        Context context;
        ArrayList<HashMap<String, String>> data;
        LayoutInflater inflater;

        public BetHistoryItemActivity(Context context, ArrayList<HashMap<String, String>> arraylist) {
            this.context = context;
            data = arraylist;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its inflated root view, so the identity check is enough.
            return view == object;
        }

        /**
         * Inflates bet_history2_item for the given position, fills in the id, page and HTML ticket
         * text, and adds the view to the pager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.bet_history2_item, container, false);

            TextView tv_id = (TextView) itemView.findViewById(R.id.tv_id);
            TextView tv_pg = (TextView) itemView.findViewById(R.id.tv_pg);
            TextView tv_ticket = (TextView) itemView.findViewById(R.id.tv_ticket);

            // Only the ticket body takes the chosen text size; the id and page views keep their
            // layout style.
            TextViewCompat.setTextAppearance(tv_ticket, textsize);

            tv_id.setText(dataList.get(position).get("TICKET_ID"));
            tv_pg.setText(dataList.get(position).get("TICKET_PG"));
            // Html.fromHtml renders the colour tags and <br/> breaks that view_ticket put into
            // TICKET_TEXT.
            tv_ticket.setText(Html.fromHtml(dataList.get(position).get("TICKET_TEXT")));
            ((ViewPager) container).addView(itemView);

            return itemView;
        }

        /**
         * The cast requires the root of bet_history2_item to be a LinearLayout.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }
    }

    /**
     * Fetches the tickets for draw_date and page_num with op=bhistv3 and hidedup=0, rebuilds
     * dataList and the pager, and refreshes the menu.
     */
    class view_ticket extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(BetHistory2Activity.this);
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
                    .appendQueryParameter("ddate", draw_date)
                    .appendQueryParameter("pagenum", page_num)
                    .appendQueryParameter("hidedup", "0")
                    .appendQueryParameter("op", "bhistv3");
            String api_result = http.checkHTTPServer(BetHistory2Activity.this, "POST", builder);
            Log.d("response:", api_result);
            return api_result;
        }

        protected void onPostExecute(String r) {

            pd_loading.dismiss();

            // A connection-level failure only shows a toast. dataList, the pager and the menu stay
            // as they were.
            if (r.equals("NO-CONNECTION") || r.equals("URL-INVALID") || r.equals("TIMEOUT") || r.equals("ERROR")) {
                // show error message

                String message = "";
                message = r.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : message;
                message = r.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : message;
                message = r.equals("TIMEOUT") ? getString(R.string.msg_timeout) : message;
                message = r.equals("ERROR") ? getString(R.string.msg_error) : message;

                Toast.makeText(BetHistory2Activity.this, message, Toast.LENGTH_LONG).show();

            } else {

                // The list is cleared before parsing, even when the reply turns out to be an
                // error. After a failed load the pager is given its adapter again, so it shows the
                // empty list, and the menu hides the ticket actions.
                dataList.clear();
                // Every line other than rid or rexp is one ticket, whose tab-separated value holds
                // the ticket id at index 0 and the ticket text with escaped newlines at index 1.
                String[] line = r.split("\n");

                for (String data : line) {
                    String[] resp = data.split("=", 2);
                    if (resp[0].equals("rid")) {
                        rid = resp[1];
                    } else if (resp[0].equals("rexp")) {
                        rexp = resp[1];
                    } else {
                        String[] fields = resp[1].split("\\t");

                        String tkt_text = fields[1].replace("\\n", "<br/>");
                        String[] tkt_lines = tkt_text.split("<br/>");

                        String tkt_pg = "";
                        // TICKET_PG is the line that follows a line containing "D:", taken from
                        // its first "#" to the end; if several lines match, the last one wins. For
                        // example, the lines "D:X" and "Pg #77" give "#77".
                        for (int i = 0; i < tkt_lines.length; i++) {
                            if (tkt_lines[i].contains("D:")) {
                                tkt_pg = tkt_lines[i + 1].substring(tkt_lines[i + 1].indexOf("#"), tkt_lines[i + 1].length());
                            }
                        }

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("TICKET_ID", fields[0]);
                        map.put("TICKET_PG", tkt_pg);
                        // This display copy gets the same colour markup and <br/> line breaks as
                        // the rebet ticket text.
                        map.put("TICKET_TEXT", fields[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>");
                        dataList.add(map);
                    }
                }

                // Each successful load creates a new adapter over the refilled list. The position
                // label changes only when there is at least one ticket; otherwise it keeps its
                // previous text.
                if (rid.equals("0")) {

                    adapter = new BetHistoryItemActivity(BetHistory2Activity.this, dataList);
                    viewPager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    if (dataList.size() > 0) {
                        tv_position.setText(viewPager.getCurrentItem() + 1 + "/" + dataList.size() + " Page(s)");
                    }
                } else {
                    String message = "";
                    // rid 5 is titled as a plain message; every other rid is titled as an error.
                    // The body is the server's rexp.
                    message = rid.equals("5") ? getString(R.string.dt_message) : getString(R.string.dt_error);

                    AlertDialog.Builder builder = new AlertDialog.Builder(BetHistory2Activity.this);
                    builder.setTitle(message);
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    viewPager.setAdapter(adapter);

                    // The same set of rids as in rebet sends the user to the login screen and
                    // closes this activity.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                // The menu is refreshed after both a successful load and a server error, so the
                // action items match the new size of dataList.
                invalidateOptionsMenu();
            }
        }
    }

}
