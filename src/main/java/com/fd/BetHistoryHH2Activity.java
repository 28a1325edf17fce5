/*
 * Loads the bet tickets for one draw date and page number from the server and shows each ticket as
 * a swipeable page, where the user can print, edit, cancel, text or share the current page.
 * onCreate reads preferences, wires up the views and starts view_ticket when both draw_date and
 * page_num are non-empty; draw_date must already be non-null, since onCreate calls equals on it.
 * The three AsyncTasks (view_ticket, edit, cancel) share pd_loading and read the same reply
 * format: a "rid" result code, an "rexp" message and tab-separated ticket lines. dataList is
 * filled by view_ticket and read by the pager adapter, the options menu and the send and share
 * actions. A cancel reloads the list through view_ticket, and a RESULT_OK reply from the edit
 * screen (request code 0) also reloads it.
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
import java.util.HashMap;

public class BetHistoryHH2Activity extends AppCompatActivity {
    /**
     * These are static, so they keep their values across instances of this activity; onCreate
     * reloads the preference-backed ones each time, while uid is only read here and sent with
     * every request.
     */
    static String uid, sp_lang, sp_theme, sp_textsize,
            PRINTER_NAME, PRINTER_MAC_ID;
    SharedPreferences sp;
    /**
     * Holds the style resource returned by Utility.TextSize; it is applied to tv_position and to
     * each page's ticket text through setTextAppearance.
     */
    int textsize;
    HTTP http = new HTTP();
    private TextView tv_position;
    private ViewPager viewPager;
    /**
     * One map per ticket with keys TICKET_ID, TICKET_PG and TICKET_TEXT (HTML). The adapter keeps
     * this same list object, so clearing and refilling it changes what the pager shows once the
     * adapter is set or notified again.
     */
    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
    PagerAdapter adapter;
    /**
     * Each task's onPreExecute replaces this dialog and its onPostExecute dismisses whichever
     * dialog is current.
     */
    private ProgressDialog pd_loading;
    static String draw_date;
    /**
     * An empty page_num or draw_date stops onCreate from loading anything, which leaves the pager
     * and the menu actions empty.
     */
    static String page_num = "";
    static String pwd = "";
    static String sp_sms_sender = "";
    /**
     * Request code for the contact picker; code 0 is used for the edit screen in onActivityResult.
     */
    static final int PICK_CONTACT = 1;
    TextInputEditText tie_phone_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preferences are read before super.onCreate because setTheme has to run before the
        // layout is inflated, or the chosen theme would not apply to these views.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        sp_sms_sender = sp.getString("smsSender", "");

        PRINTER_NAME = sp.getString("PRINTER_Name", "");
        PRINTER_MAC_ID =  sp.getString("PRINTER_MAC_ID", "");

        textsize = Utility.TextSize(sp_textsize);
        setTheme(Utility.Theme(sp_theme));

        super.onCreate(savedInstanceState);
        setTitle(R.string.bet_history_hh);
        setContentView(R.layout.bet_history_hh2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        // A single listener hides the soft keyboard when the button, pager or label is touched;
        // returning false leaves the touch unconsumed, so clicks and swipes still reach the view.
        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        };

        LinearLayout ll_main = findViewById(R.id.ll_main);
        TextInputLayout til_phone_no = findViewById(R.id.til_phone_no);
        tie_phone_no = findViewById(R.id.tie_phone_no);
        ImageView iv_contact = findViewById(R.id.iv_contact);
        Button b_send = findViewById(R.id.b_send);
        viewPager = findViewById(R.id.pager);
        tv_position = findViewById(R.id.tv_position);

        b_send.setOnTouchListener(onTouchListener);
        viewPager.setOnTouchListener(onTouchListener);
        tv_position.setOnTouchListener(onTouchListener);

        // A long press on the phone field opens the contact picker; returning false means the long
        // click is not consumed.
        tie_phone_no.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/contact");
                startActivityForResult(intent, PICK_CONTACT);
                return false;
            }
        });

        // The icon opens the same picker, and the chosen number is written into tie_phone_no in
        // onActivityResult under PICK_CONTACT.
        iv_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/contact");
                startActivityForResult(intent, PICK_CONTACT);
            }
        });

        b_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page text is stored as HTML; fromHtml turns it back into plain text for the
                // SMS body. With no ticket loaded the body is empty.
                String ticket_text = dataList.isEmpty() ? "" : Html.fromHtml(dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT")).toString();

                // Nothing is sent, and no message is shown, when either the phone field or the
                // ticket body is empty.
                if(tie_phone_no.getText().toString().equals("") || ticket_text.equals("")) {
                    return;
                }

                String phoneNo = tie_phone_no.getText().toString();

                if (!phoneNo.equals("") && !ticket_text.equals("")) {
                    try {
                      SmsManager smsManager = SmsManager.getDefault();
                      // divideMessage splits a long body into SMS-sized parts that are sent as one
                      // multipart message. No sent or delivery intents are passed, so the toast
                      // only means the call did not throw.
                      smsManager.sendMultipartTextMessage(phoneNo, null, smsManager.divideMessage(ticket_text), null,null);

                        Toast.makeText(getApplicationContext(), "SMS Sent!", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),
                                "SMS faild, please try again later!",
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        });

        // Applies the text size style from preferences to the page counter.
        TextViewCompat.setTextAppearance(tv_position, textsize);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The label is 1-based: on the first of 3 tickets it reads "1/3 Page(s)".
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again for the new page.
                tv_position.setText(viewPager.getCurrentItem() + 1 + "/" + dataList.size() + " Page(s)");
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        if(!draw_date.equals("") && !page_num.equals(""))
            new view_ticket().execute();
    }

    /**
     * Posts op "hhbhist" for draw_date and page_num and rebuilds dataList from the reply, one
     * pager page per ticket line.
     */
    class view_ticket extends AsyncTask<String, String, String> {

        /**
         * A new task instance is created for each load, so rid and rexp start empty each time.
         */
        String rid = "", rexp = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot act on stale pages while a load is running.
            pd_loading = new ProgressDialog(BetHistoryHH2Activity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String server_resp;
            // The parameters go out as the POST body; hidedup is always "0".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("ddate", draw_date)
                    .appendQueryParameter("pagenum", page_num)
                    .appendQueryParameter("hidedup", "0")
                    .appendQueryParameter("op", "hhbhist");
            // checkHTTPServer returns either the reply body or one of the marker strings that
            // onPostExecute checks first.
            server_resp = http.checkHTTPServer(BetHistoryHH2Activity.this, "POST", builder);
            Log.d("response:", server_resp);

            return server_resp;
        }

        @Override
        protected void onPostExecute(String server_resp) {
            pd_loading.dismiss();

            String msg = "";
            // A marker reply is turned into a localized toast, and the method returns before
            // dataList is touched, so the pages already shown stay.
            if (server_resp.equals("NO-CONNECTION")) {
                msg = getString(R.string.msg_no_connection);
            } else if (server_resp.equals("URL-INVALID")) {
                msg = getString(R.string.msg_url_invalid);
            } else if (server_resp.equals("TIMEOUT")) {
                msg = getString(R.string.msg_timeout);
            } else if (server_resp.equals("ERROR")) {
                msg = getString(R.string.msg_error);
            }

            if (!msg.equals("")) {
                Toast.makeText(BetHistoryHH2Activity.this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            // The list is cleared before parsing, so a reload replaces the tickets rather than
            // adding to them, and a non-zero rid leaves it empty.
            dataList.clear();
            String[] result = server_resp.split("\n");

            for (String data : result) {
                // A limit of 2 keeps any '=' inside the value. For example "t1=88\tline" gives key
                // "t1" and value "88\tline". A line with no '=' has no second element, and reading
                // key_value[1] would throw.
                String[] key_value = data.split("=", 2);
                if (key_value[0].equals("rid"))
                    rid = key_value[1];
                else if (key_value[0].equals("rexp"))
                    rexp = key_value[1];
                else  {
                    // fields[0] is the ticket id and fields[1] is the ticket text, whose line
                    // breaks come as the two characters backslash and n.
                    String[] fields = key_value[1].split("\\t");

                    // The string literal "\\n" matches a backslash followed by n, not a newline;
                    // those pairs become <br/> and the text is then split into lines.
                    String[] ticket_line = fields[1].replace("\\n", "<br/>").split("<br/>");
                    String ticket_pg = "";
                    // the page number is on the line after the draw date line
                    for (int i = 0; i < ticket_line.length; i++) {
                        // For a line containing "D:", the next line is cut from its first '#' to
                        // the end, so "#1042 x" stays "#1042 x". A later "D:" line overwrites an
                        // earlier match, and the result is "" when none is found.
                        if(ticket_line[i].contains("D:")) {
                            ticket_pg =  ticket_line[i+1].substring(ticket_line[i+1].indexOf("#"), ticket_line[i+1].length());
                        }
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("TICKET_ID", fields[0]);
                    map.put("TICKET_PG", ticket_pg);
                    // CANCEL, (C) and (SO) are shown in red and (LM) in blue, and the escaped
                    // breaks become <br/>. Print, SMS and share turn this HTML back into plain
                    // text with fromHtml.
                    map.put("TICKET_TEXT", fields[1].replace("CANCEL", "<font color='red'>CANCEL</font>").replace("(LM)", "<font color='blue'>(LM)</font>").replace("(C)", "<font color='red'>(C)</font>").replace("(SO)", "<font color='red'>(SO)</font>").replace("\\n", "<br/>") + "<br/>");
                    dataList.add(map);
                }
            }

            // A rid of "0" means success; a new adapter is set, which rebuilds the pages and
            // returns the pager to the first ticket.
            if(rid.equals("0")) {
                adapter = new BetHistoryHHItemActivity(BetHistoryHH2Activity.this, dataList);
                viewPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The label is only updated when there are tickets, so an empty result keeps the
                // previous label text.
                if(dataList.size() > 0) tv_position.setText(viewPager.getCurrentItem() + 1 + "/" + dataList.size() + " Page(s)");
            }
            else {
                String msg_dialog  = "";

                // A rid of "5" gets the message title, and every other code gets the error title;
                // rexp is the body in both cases.
                if (rid.equals("5"))
                    msg_dialog =  getString(R.string.dt_message);
                else
                    msg_dialog = getString(R.string.dt_error);

                AlertDialog.Builder builder = new AlertDialog.Builder(BetHistoryHH2Activity.this);
                builder.setTitle(msg_dialog);
                builder.setMessage(rexp);
                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
                // The emptied list is handed to the pager again, so its page count follows it.
                viewPager.setAdapter(adapter);

                // These result codes close this screen and open LoginActivity.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            // Refreshes the menu so that the action items follow the new size of dataList.
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {

        super.onActivityResult(reqCode, resCode, data);

        // Code 0 comes from the edit flow, where a RESULT_OK reply reloads the current page of
        // tickets.
        switch (reqCode) {

            case (0) :

                //after edit
                if (resCode == RESULT_OK) {
                    new view_ticket().execute();
                }

                break;

            case (PICK_CONTACT) :
                if (resCode == RESULT_OK) {

                    // The picked contact row gives _ID and HAS_PHONE_NUMBER. When that count is
                    // above 0, the phone table is queried for that contact id, and the "data1"
                    // column of the first row is used as the number; any further numbers are
                    // ignored.
                    Uri contactData = data.getData();
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (Integer.parseInt(hasPhone) > 0) {
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                            if (phones.moveToFirst()) {
                                String cNumber = phones.getString(phones.getColumnIndex("data1"));
                                int theType = phones.getInt(phones.getColumnIndex("data2"));
                                tie_phone_no.setText(cNumber);
                            }
                            phones.close();
                        } else {
                            // Picking a contact with no phone number clears the field.
                            tie_phone_no.setText("");
                        }
                    }
                    c.close();
                }

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bet_history_hh, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){

        // With no tickets every action is hidden, because each handler reads dataList at the
        // current pager item. The sms item is hidden in both branches.
        if(dataList.size()==0) {
            menu.findItem(R.id.print).setVisible(false);
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.cancel).setVisible(false);
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.whatsapp).setVisible(false);
            menu.findItem(R.id.wechat).setVisible(false);
        } else {
            menu.findItem(R.id.print).setVisible(true);
            menu.findItem(R.id.edit).setVisible(true);
            // The cancel action is shown only when the voidTkt preference is exactly "y".
            if(sp.getString("voidTkt", "").equals("y"))
                menu.findItem(R.id.cancel).setVisible(true);
            else
                menu.findItem(R.id.cancel).setVisible(false);
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.whatsapp).setVisible(true);
             menu.findItem(R.id.wechat).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // startActivity only queues the launch, so PrintActivity.printout is already assigned when
        // the new activity is created. Three newlines are added after the plain text.
        if (item.getItemId() == R.id.print) {
            String ticket_text = dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT");
            Intent intent = new Intent(getApplicationContext(), PrintActivity.class);
            startActivity(intent);
            PrintActivity.printout = Html.fromHtml(ticket_text).toString() + "\n\n\n";

            return true;
        }

        if (item.getItemId() == R.id.edit){
            String ticket_id = dataList.get(viewPager.getCurrentItem()).get("TICKET_ID");
            // Passes the current ticket id to edit, which fetches that ticket's source.
            new edit().execute(ticket_id);
            return true;
        }

        if (item.getItemId() == R.id.cancel) {
            final String ticket_id = dataList.get(viewPager.getCurrentItem()).get("TICKET_ID");
            final String ticket_pg = dataList.get(viewPager.getCurrentItem()).get("TICKET_PG");

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(BetHistoryHH2Activity.this);
            builder.setTitle(getString(R.string.dt_confirmation));
            builder.setMessage("Cancel ticket " + ticket_pg + "?");
            builder.setNegativeButton(getString(R.string.b_no), null);
            builder.setPositiveButton(getString(R.string.b_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // rstart and rend are both this ticket id, so the range covers one
                            // ticket; rtype "T" and rlimit "0" are fixed. The dialog shows
                            // TICKET_PG, not the id.
                            new cancel().execute("T", ticket_id, ticket_id, "0");
                        }
                    });
            builder.show();

            return true;
        }

        if (item.getItemId() == R.id.whatsapp){
            String ticket_text = dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT");
            // The ticket is sent as plain text through ACTION_SEND, limited to the package that
            // was checked; if that package is missing, only a toast is shown.
            if(Utility.isAppInstalled(getApplicationContext(), "com.whatsapp")){
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ticket_text).toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);
            }
            else Toast.makeText(this, getString(R.string.msg_whatsapp),Toast.LENGTH_LONG).show();
            return true;
        }

        if (item.getItemId() == R.id.wechat){
            String ticket_text = dataList.get(viewPager.getCurrentItem()).get("TICKET_TEXT");
            // Same as the share branch above, for a different package and toast message.
            if(Utility.isAppInstalled(getApplicationContext(), "com.tencent.mm")){
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ticket_text).toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.tencent.mm");
                startActivity(sendIntent);
            }
            else Toast.makeText(this, getString(R.string.msg_wechat),Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity, returning to the previous screen.
        finish();
        return true;
    }

    /**
     * Builds one pager page per ticket map. getCount reads data while instantiateItem reads
     * dataList; these are the same list because view_ticket always passes dataList.
     */
    public class BetHistoryHHItemActivity extends PagerAdapter {
        Context context;
        ArrayList<HashMap<String, String>> data;
        LayoutInflater inflater;

        BetHistoryHHItemActivity(Context context, ArrayList<HashMap<String, String>> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false, so the view is added to the pager once, just
            // below.
            View view = inflater.inflate(R.layout.bet_history_hh2_item, container, false);

            TextView tv_id = view.findViewById(R.id.tv_id);
            TextView tv_pg = view.findViewById(R.id.tv_pg);
            TextView tv_ticket = view.findViewById(R.id.tv_ticket);

            TextViewCompat.setTextAppearance(tv_ticket, textsize);

            tv_id.setText(dataList.get(position).get("TICKET_ID"));
            tv_pg.setText(dataList.get(position).get("TICKET_PG"));
            // fromHtml renders the colored markers and <br/> breaks that view_ticket inserted.
            tv_ticket.setText(Html.fromHtml(dataList.get(position).get("TICKET_TEXT")));
            ((ViewPager) container).addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

    }

    /**
     * Posts op "hhbuysrc" with head "N" for one ticket id and, when the ticket version is "4",
     * opens BetHHActivity with the ticket's source.
     */
    class edit extends AsyncTask<String, String, String> {

        /**
         * ver stays null unless a ticket line is parsed, and it is read whenever rid is "0".
         */
        String rid = "", rexp = "", ticket_src = "", ver;
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(BetHistoryHH2Activity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String server_resp;
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("tktid", args[0])
                    .appendQueryParameter("head", "N")
                    .appendQueryParameter("op", "hhbuysrc");
            server_resp = http.checkHTTPServer(BetHistoryHH2Activity.this, "POST", builder);
            Log.d("response:", server_resp);

            return server_resp;
        }

        @Override
        protected void onPostExecute(String server_resp) {
            pd_loading.dismiss();

            String msg = "";
            if (server_resp.equals("NO-CONNECTION")) {
                msg = getString(R.string.msg_no_connection);
            } else if (server_resp.equals("URL-INVALID")) {
                msg = getString(R.string.msg_url_invalid);
            } else if (server_resp.equals("TIMEOUT")) {
                msg = getString(R.string.msg_timeout);
            } else if (server_resp.equals("ERROR")) {
                msg = getString(R.string.msg_error);
            }

            if (!msg.equals("")) {
                Toast.makeText(BetHistoryHH2Activity.this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            String[] result = server_resp.split("\n");

            for (String data : result) {
                String[] key_value = data.split("=", 2);
                if (key_value[0].equals("rid"))
                    rid = key_value[1];
                else if (key_value[0].equals("rexp"))
                    rexp = key_value[1];
                else {
                    String[] fields = key_value[1].split("\\t");
                    ver = fields[1];
                    // fields[1] is the ticket version and fields[2] the bet source; escaped breaks
                    // become real newlines, '.' becomes '*' and '+' becomes '#', so "12.3+4"
                    // becomes "12*3#4". The last ticket line wins.
                    ticket_src = fields[2].replace("\\n", "\n").replace(".", "*").replace("+", "#");
                }
            }

            String msg_dialog  = "";

            if(rid.equals("0")) {
                // Only version "4" tickets can be edited; any other version gets a fixed error
                // dialog.
                if (ver.equals("4")) {
                    Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
                    startActivityForResult(intent, 0);
                    // copy is set after the start call and is read by BetHHActivity after this
                    // method returns. The activity is started for result with request code 0, so a
                    // RESULT_OK reply reloads the tickets.
                    BetHHActivity.copy = ticket_src;
                    BetHHActivity.uid = uid;
                    BetHHActivity.pwd = pwd;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BetHistoryHH2Activity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage("Sorry, this ticket cannot edit.");
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
            else if(rid.equals("2"))
                msg_dialog = rexp;
            else if(rid.equals("5"))
                msg_dialog = "Empty Record";

            if(!msg_dialog.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BetHistoryHH2Activity.this);
                builder.setTitle(getString(R.string.dt_error));
                builder.setMessage(msg_dialog);
                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * Posts op "hhvoid" with a ticket range and reports each result line in one dialog, then
     * reloads the tickets when it is dismissed.
     */
    class cancel extends AsyncTask<String, String, String> {

        String rid = "", rexp = "";
        StringBuilder other = new StringBuilder();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(BetHistoryHH2Activity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String server_resp;
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("rtype", args[0])
                    .appendQueryParameter("rstart", args[1])
                    .appendQueryParameter("rend", args[2])
                    .appendQueryParameter("rlimit", args[3])
                    .appendQueryParameter("op", "hhvoid");
            server_resp = http.checkHTTPServer(BetHistoryHH2Activity.this, "POST", builder);
            Log.d("response:", server_resp);

            return server_resp;
        }

        @Override
        protected void onPostExecute(String server_resp) {
            pd_loading.dismiss();

            String msg = "";
            if (server_resp.equals("NO-CONNECTION")) {
                msg = getString(R.string.msg_no_connection);
            } else if (server_resp.equals("URL-INVALID")) {
                msg = getString(R.string.msg_url_invalid);
            } else if (server_resp.equals("TIMEOUT")) {
                msg = getString(R.string.msg_timeout);
            } else if (server_resp.equals("ERROR")) {
                msg = getString(R.string.msg_error);
            }

            if (!msg.equals("")) {
                Toast.makeText(BetHistoryHH2Activity.this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            // Lines are collected into other in reply order, one entry per ticket line.
            String[] result = server_resp.split("\n");

            for (String data : result) {
                String[] key_value = data.split("=", 2);
                if (key_value[0].equals("rid"))
                    rid = key_value[1];
                else if (key_value[0].equals("rexp"))
                    rexp = key_value[1];
                else {
                    String[] fields = key_value[1].split("\\t");
                    // Result keys starting with "e#" are failed tickets; the rest were cancelled,
                    // and fields[2] holds the amount shown after '$'. A key shorter than two
                    // characters would throw here.
                    if (key_value[0].substring(0, 2).equals("e#"))
                        other.append("Cancel ticket #" + fields[1] + " Error \n");
                    else
                        other.append("Successfully cancelled\n#" + fields[1] + " ($" + fields[2] + ")\n");
                }
            }

            String msg_dialog  = "";
            // Every branch sets msg_dialog, so a dialog is always shown. A rid of "0" keeps the
            // per-ticket lines, "5" replaces them with a fixed text, and any other code puts
            // "Cancel ticket Error" in front of them.
            if(rid.equals("0"))
                msg_dialog =  getString(R.string.dt_message);
            else if (rid.equals("5")) {
                msg_dialog = getString(R.string.dt_error);
                other = new StringBuilder();
                other.append("Sorry can't cancel this ticket");
            }
            else {
                msg_dialog = getString(R.string.dt_error);
                other.insert(0, "Cancel ticket Error");
            }

            if(!msg_dialog.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BetHistoryHH2Activity.this);
                builder.setTitle(msg_dialog);
                builder.setMessage(other.toString());
                builder.setPositiveButton(getString(R.string.b_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK reloads the list whatever the outcome, so a cancelled ticket
                                // shows its new marker.
                                new view_ticket().execute();
                            }
                        });
                builder.show();
            }
        }
    }
}
