/*
 * Shows a user's ticket history for one draw date and page number, fetched from a server, and
 * offers per-ticket and whole-result actions on it. onViewCreated takes uid and pwd from the
 * fragment arguments and display settings from the default shared preferences, then wires the
 * form. The View button either runs view_ticket in place or hands the fields to
 * BetHistoryHH2Activity through its static fields. view_ticket parses the reply into the parallel
 * lists ticket_id and dataList plus the plain-text bet_history, which CustomAdapter, the context
 * menu and the options menu all read. The edit and cancel tasks send follow-up requests and share
 * pd_loading and http with view_ticket; a closed cancel dialog and a RESULT_OK result both reload
 * through view_ticket.
 */
package com.fd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.Fragment;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentBetHistoryHH extends Fragment {
    HTTP http = new HTTP();
    /**
     * Static, so every instance of this fragment and its inner tasks see the same values; only pwd
     * starts as "", and uid stays null until onViewCreated copies both from the arguments.
     */
    static String uid, pwd = "";
    SharedPreferences sp;
    /**
     * Only sp_view_option is initialised here; the rest stay null until onViewCreated reads the
     * preferences. sp_view_option follows the radio group in memory and is written back to
     * preferences only on a View click.
     */
    static String sp_theme, sp_textsize, sp_lang, sp_view_option = "";
    static String PRINTER_MAC_ID, PRINTER_Name;
    /**
     * Style resource id from Utility.TextSize, applied to each row's ticket text through
     * TextViewCompat.setTextAppearance.
     */
    int textsize;
    /**
     * Set from the form on each View click and reused by later reloads, so a reload after cancel
     * or a returning activity queries the last submitted values. fm_draw_date is null until that
     * first click. bet_history holds every ticket of the last reply as plain text for multi-ticket
     * print and share.
     */
    String fm_draw_date, fm_page_num = "", bet_history = "";
    /**
     * Backing list of the adapter, so it sets the row count, while the row contents come from
     * dataList by the same position; both lists must keep the same length and order.
     */
    List<String> ticket_id = new ArrayList<String>();
    /**
     * One map per ticket, with keys TICKET_ID, TICKET_PG and TICKET_TEXT (HTML). Its size decides
     * whether the options menu shows its actions.
     */
    ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
    /**
     * Shared by all three tasks: each onPreExecute stores a new dialog here, and onPostExecute
     * dismisses whatever is stored.
     */
    private ProgressDialog pd_loading;
    private LinearLayout ll_main;
    private TextInputLayout l_draw_date, l_page_num;
    private TextInputEditText et_draw_date, et_page_num;
    private RadioGroup rg_view_option;
    private RadioButton rb_allinone, rb_onebyone;
    private Button bt_view;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.bet_history_hh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires a non-null arguments bundle; a missing key gives "" rather than null.
        uid = getArguments().getString("uid", "");
        pwd = getArguments().getString("pwd", "");

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        sp_view_option = sp.getString("view_option", "allinone");
        PRINTER_Name = sp.getString("PRINTER_Name", "");
        PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");
        textsize = Utility.TextSize(sp_textsize);

        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.bet_history_hh));

        ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
        l_draw_date = (TextInputLayout) view.findViewById(R.id.l_draw_date);
        l_page_num = (TextInputLayout) view.findViewById(R.id.l_page_num);
        et_draw_date = (TextInputEditText) view.findViewById(R.id.et_draw_date);
        et_page_num = (TextInputEditText) view.findViewById(R.id.et_page_num);
        rg_view_option = (RadioGroup) view.findViewById(R.id.rg_view_option);
        rb_allinone = (RadioButton) view.findViewById(R.id.rb_allinone);
        rb_onebyone = (RadioButton) view.findViewById(R.id.rb_onebyone);
        bt_view = (Button) view.findViewById(R.id.bt_view);
        list = (ListView) view.findViewById(R.id.list);

        l_draw_date.setHint(getString(R.string.draw_date));
        l_page_num.setHint(getString(R.string.page_num));

        // Each of these touch listeners hides the keyboard and returns false, so the touch is not
        // consumed and clicks, radio checks and list scrolling still happen.
        ll_main.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        });

        rb_allinone.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        });

        rb_onebyone.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        });

        bt_view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        });

        list.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                return false;
            }
        });

        // Long-pressing a list row now opens the menu built in onCreateContextMenu, with the row
        // position available from the item's menu info.
        registerForContextMenu(list);

        // Only the in-memory choice changes here; it reaches the preferences when View is clicked.
        rg_view_option.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = rg_view_option.getCheckedRadioButtonId();

                if (selectedId == R.id.rb_allinone) {
                    sp_view_option = "allinone";
                } else if (selectedId == R.id.rb_onebyone) {
                    sp_view_option = "onebyone";
                }
            }
        });

        // Restores the saved choice, which also fires the listener above with the same value. Any
        // other stored value leaves neither button checked, and a View click then matches neither
        // branch and does nothing after the field check.
        if (sp_view_option.equals("allinone")) {
            rg_view_option.check(R.id.rb_allinone);
        } else if (sp_view_option.equals("onebyone")) {
            rg_view_option.check(R.id.rb_onebyone);
        }

        bt_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The choice is saved before the fields are checked, so it persists even when the
                // click then returns early.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("view_option", sp_view_option);
                editor.apply();
                fm_draw_date = et_draw_date.getText().toString();
                fm_page_num = et_page_num.getText().toString();

                // Both fields are required; with either one empty the click silently does nothing.
                if (fm_draw_date.equals("") || fm_page_num.equals("")) {
                    return;
                } else {
                    int selectedId = rg_view_option.getCheckedRadioButtonId();
                    if (selectedId == R.id.rb_allinone) {
                        new view_ticket().execute();
                    } else if (selectedId == R.id.rb_onebyone) {
                        // The target activity reads these static fields, so they are set before it
                        // is started.
                        BetHistoryHH2Activity.uid = uid;
                        BetHistoryHH2Activity.pwd = pwd;
                        BetHistoryHH2Activity.draw_date = fm_draw_date;
                        BetHistoryHH2Activity.page_num = fm_page_num;
                        Intent intent = new Intent(getActivity(), BetHistoryHH2Activity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Item ids 1 to 6 match the branches in onContextItemSelected. Cancel, id 3, is added only
     * when the "voidTkt" preference equals "y".
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 1, 0, getString(R.string.print));
        menu.add(0, 2, 0, getString(R.string.edit));
        if (sp.getString("voidTkt", "").equals("y")) {
            menu.add(0, 3, 0, getString(R.string.cancel));
        }
        menu.add(0, 4, 0, getString(R.string.sms));
        menu.add(0, 5, 0, getString(R.string.whatsapp));
        menu.add(0, 6, 0, getString(R.string.wechat));
    }

    /**
     * info.position indexes dataList directly, which matches the pressed row because the adapter's
     * list and dataList are filled in the same order.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final HashMap<String, String> object = dataList.get(info.position);
        // This local String hides the ticket_id list field for the rest of the method.
        String ticket_id = object.get("TICKET_ID");
        String ticket_pg = object.get("TICKET_PG");
        String ticket_text = object.get("TICKET_TEXT");

        if (id == 1) { // print
            Intent intent = new Intent(getActivity(), PrintActivity.class);
            startActivity(intent);
            // startActivity returns before the new activity is created, so setting its static
            // printout right after still comes before the activity can read it. Html.fromHtml
            // turns the stored HTML back into plain text.
            PrintActivity.printout = Html.fromHtml(ticket_text).toString() + "\n\n\n";
            return true;
        } else if (id == 2) { // edit
            // Fetches the source of this one ticket; the edit task then opens the editor or
            // explains why it cannot.
            new edit().execute(ticket_id.toString());
            return true;
        } else if (id == 3) { // cancel
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dt_confirmation));
            builder.setMessage("Cancel ticket " + ticket_pg + "?");
            builder.setNegativeButton(getString(R.string.b_no), null);
            builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The arguments line up with cancel.doInBackground as rtype "T", rstart and
                    // rend both set to this ticket id, and rlimit "0".
                    new cancel().execute("T", ticket_id, ticket_id, "0");
                }
            });
            builder.show();
            return true;
        } else if (id == 4) { // sms
            // Request code 0 makes onActivityResult reload the list when the SMS screen returns
            // RESULT_OK.
            startActivityForResult(new Intent(getActivity(), SendSMSActivity.class), 0);
            SendSMSActivity.tkttext = Html.fromHtml(ticket_text).toString();
            return true;
        } else if (id == 5) { // whatsapp
            // Shares the plain text through ACTION_SEND bound to this one package; if
            // Utility.isAppInstalled reports it missing, a toast is shown instead.
            String pkg = "com.whatsapp";
            if (!Utility.isAppInstalled(getActivity(), pkg)) {
                Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ticket_text).toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage(pkg);
                startActivity(sendIntent);
            }
            return true;
        } else if (id == 6) { // wechat
            // Same share flow as above, bound to a different package and with its own missing-app
            // message.
            String pkg = "com.tencent.mm";
            if (!Utility.isAppInstalled(getActivity(), pkg)) {
                Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ticket_text).toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage(pkg);
                startActivity(sendIntent);
            }
            return true;
        }

        // Unknown ids are still reported as handled.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from being added twice when the menu is rebuilt after
        // invalidateOptionsMenu.
        menu.clear();
        inflater.inflate(R.menu.bet_history_hh, menu);
        // With no rows every action is hidden. With rows, edit stays hidden, cancel follows the
        // "voidTkt" preference and the rest are shown; view_ticket calls invalidateOptionsMenu so
        // this reruns after each load.
        if (dataList.size() == 0) {
            menu.findItem(R.id.print).setVisible(false);
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.cancel).setVisible(false);
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.whatsapp).setVisible(false);
            menu.findItem(R.id.wechat).setVisible(false);
        } else {
            menu.findItem(R.id.print).setVisible(true);
            menu.findItem(R.id.edit).setVisible(false);
            if (sp.getString("voidTkt", "").equals("y")) {
                menu.findItem(R.id.cancel).setVisible(true);
            } else {
                menu.findItem(R.id.cancel).setVisible(false);
            }
            menu.findItem(R.id.sms).setVisible(true);
            menu.findItem(R.id.whatsapp).setVisible(true);
            menu.findItem(R.id.wechat).setVisible(true);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A page range is written as "start#end". For "12#15" the parts differ, so the branches
        // below use bet_history with every ticket. For "12#12" or plain "12" they use only the
        // first ticket's text from dataList. The limit of 2 keeps any later '#' inside the second
        // part.
        String[] fm_page_nums = fm_page_num.split("#", 2);

        if (id == R.id.print) {
            Intent intent = new Intent(getActivity(), PrintActivity.class);
            startActivity(intent);
            if (fm_page_nums.length > 1 && !fm_page_nums[0].equals(fm_page_nums[1])) {
                PrintActivity.printout = bet_history + "\n\n\n";
            } else {
                // dataList.get(0) depends on the menu showing print only when dataList is not
                // empty.
                PrintActivity.printout = Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString() + "\n\n\n";
            }
            return true;
        } else if(item.getItemId() == R.id.cancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dt_confirmation));
            builder.setMessage("Cancel ticket #" + fm_page_num + "?");
            builder.setNegativeButton(getString(R.string.b_no), null);
            builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels by page rather than by ticket: rtype "P", rstart carries the whole
                    // fm_page_num string, which may be a "start#end" range, and rend and rlimit
                    // are empty.
                    new cancel().execute("P", fm_page_num, "", "");
                }
            });
            builder.show();
            return true;
        } else if(item.getItemId() == R.id.sms) {
            // As in the context menu, request code 0 ties the SMS result to a reload in
            // onActivityResult.
            startActivityForResult(new Intent(getActivity(), SendSMSActivity.class), 0);
            if (fm_page_nums.length > 1 && !fm_page_nums[0].equals(fm_page_nums[1])) {
                SendSMSActivity.tkttext = bet_history;
            } else {
                SendSMSActivity.tkttext = Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString();
            }
            return true;
        } else if(item.getItemId() == R.id.whatsapp) { // whatsapp
            if (fm_page_nums.length > 1 && !fm_page_nums[0].equals(fm_page_nums[1])) {
                String pkg = "com.whatsapp";
                if (!Utility.isAppInstalled(getActivity(), pkg)) {
                    Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, bet_history);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage(pkg);
                    startActivity(sendIntent);
                }
            } else {
                String pkg = "com.whatsapp";
                if (!Utility.isAppInstalled(getActivity(), pkg)) {
                    Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString());
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage(pkg);
                    startActivity(sendIntent);
                }
            }
            return true;
        } else if(item.getItemId() == R.id.wechat) { // wechat
            if (fm_page_nums.length > 1 && !fm_page_nums[0].equals(fm_page_nums[1])) {
                String pkg = "com.tencent.mm";
                if (!Utility.isAppInstalled(getActivity(), pkg)) {
                    Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, bet_history);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage(pkg);
                    startActivity(sendIntent);
                }
            } else {
                String pkg = "com.tencent.mm";
                if (!Utility.isAppInstalled(getActivity(), pkg)) {
                    Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString());
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage(pkg);
                    startActivity(sendIntent);
                }
            }
            return true;
        }

        // Ids not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 0 is used both for the SMS screen and for BetHHActivity started by the edit
     * task, so a RESULT_OK from either reloads the list with the last submitted draw date and page
     * number.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                new view_ticket().execute();
            }
        }
    }

    // custom adapter
    public class CustomAdapter extends ArrayAdapter<String> {

        /**
         * The list passed in only gives the row count; getView takes each row's contents from
         * dataList at the same position.
         */
        public CustomAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // A fresh row view is inflated on every call and the recycled convertView is ignored.
            convertView = layoutInflater.inflate(R.layout.bet_history_hh_item, parent, false);

            TextView tv_id = (TextView) convertView.findViewById(R.id.tv_id);
            TextView tv_pg = (TextView) convertView.findViewById(R.id.tv_pg);
            TextView tv_ticket = (TextView) convertView.findViewById(R.id.tv_ticket);
            TextViewCompat.setTextAppearance(tv_ticket, textsize);

            final HashMap<String, String> object = dataList.get(position);
            tv_id.setText(object.get("TICKET_ID"));
            tv_pg.setText(object.get("TICKET_PG"));
            // FROM_HTML_MODE_LEGACY is available from API 24 (N); older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv_ticket.setText(Html.fromHtml(object.get("TICKET_TEXT"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tv_ticket.setText(Html.fromHtml(object.get("TICKET_TEXT")));
            }

            return convertView;
        }
    }

    /**
     * Loads the history for fm_draw_date and fm_page_num using the op "hhbhist" and fills
     * ticket_id, dataList and bet_history from the reply.
     */
    class view_ticket extends AsyncTask<String, String, String> {
        /**
         * Filled from the reply's "rid=" and "rexp=" lines; they start as "" on every new task
         * object.
         */
        String rid = "", rexp = "";

        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(getActivity());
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
            .appendQueryParameter("ddate", fm_draw_date)
            .appendQueryParameter("pagenum", fm_page_num)
            .appendQueryParameter("hideup", "0")
            .appendQueryParameter("op", "hhbhist");
            // The helper returns either the reply body or one of the marker strings NO-CONNECTION,
            // URL-INVALID, TIMEOUT or ERROR, which onPostExecute tests for.
            String response = http.checkHTTPServer(getActivity(), "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String response) {
            // The dialog is dismissed first, so it closes on every outcome, including a detached
            // fragment.
            pd_loading.dismiss();
            // A fragment detached while the request ran (e.g. the screen turned) has no screen to
            // show the reply on.
            if (getActivity() == null) return;

            // Any reply other than the four marker strings is treated as a body to parse.
            if (!response.equals("NO-CONNECTION") && !response.equals("URL-INVALID") && !response.equals("TIMEOUT") && !response.equals("ERROR")) {
                String record[];
                String rinfo[];
                // The previous results are cleared first, so a new reply replaces the old rows
                // rather than adding to them.
                ticket_id.clear();
                dataList.clear();
                bet_history = "";

                int n = 1;
                // Each line is "key=value": a "rid" line, a "rexp" line, or a ticket line whose
                // value is the ticket id, a tab, then the ticket text containing literal
                // backslash-n pairs as line breaks.
                record = response.split("\n"); // separate records
                for (String rec : record) {
                    // The limit of 2 keeps any '=' inside ticket text in the value; "rid=0" gives
                    // ["rid", "0"].
                    rinfo = rec.split("=", 2);
                    if (rinfo[0].equals("rid")) {
                        rid = rinfo[1];
                    } else if (rinfo[0].equals("rexp")) {
                        rexp = rinfo[1];
                    } else {
                        // The regex "\\t" matches a tab, giving rinfo[0] as the ticket id and
                        // rinfo[1] as the ticket text.
                        rinfo = rinfo[1].split("\\t");
                        String ticket_pg = "";
                        // String.replace is literal, so the two characters backslash and n become
                        // "<br/>", and the text is then split into lines.
                        String line [] = rinfo[1].replace("\\n", "<br/>").split("<br/>");
                        for (int i=0; i < line.length; i++) {
                            // For a following line "PAGE #123", indexOf("#") points at '#', so
                            // ticket_pg becomes "#123". If several lines contain "D:", the last
                            // one wins.
                            if (line[i].contains("D:")) {
                                // the page number is on the line that follows
                                ticket_pg = line[i + 1].substring(line[i + 1].indexOf("#"), line[i + 1].length()); // page #
                            }
                        }
                        // The id and the map are appended together so that position i in ticket_id
                        // and dataList always names the same ticket.
                        ticket_id.add(rinfo[0]);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("TICKET_ID", rinfo[0]);
                        map.put("TICKET_PG", ticket_pg);
                        // Marks CANCEL, (C) and (SO) in red and (LM) in blue, turns literal
                        // backslash-n pairs into "<br/>" and adds one more break at the end; the
                        // adapter and the share actions render this HTML.
                        map.put("TICKET_TEXT", rinfo[1].replace("CANCEL","<font color='red'>CANCEL</font>").
                                replace("(LM)","<font color='blue'>(LM)</font>").
                                replace("(C)","<font color='red'>(C)</font>").
                                replace("(SO)","<font color='red'>(SO)</font>").
                                replace("\\n", "<br/>") + "<br/>");
                        dataList.add(map);

                        // Builds the multi-ticket plain text: line breaks use the system separator
                        // and each ticket ends with its running number, so the second ticket is
                        // followed by "\n(2)*******\n\n". n starts at 1 and counts only ticket
                        // lines.
                        bet_history = bet_history + rinfo[1].replace("\\n", System.getProperty("line.separator")) +
                                "\n(" + n + ")*******" + "\n\n";
                        n++;
                    }
                }

                // rid "0" means success and binds the new list; "5" still binds the (empty) list,
                // and any other rid tells the bound adapter, so stale rows from a previous query
                // disappear.
                if (rid.equals("0")) { // no error
                    CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.bet_history_hh_item, ticket_id);
                    list.setAdapter(adapter);
                    // The adapter is new and already holds the filled list, so this call only
                    // repeats the refresh.
                    adapter.notifyDataSetChanged();
                } else {
                    String err_title;
                    if (rid.equals("5")) { // empty list
                        err_title = getString(R.string.dt_message);
                        CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.bet_history_hh_item, ticket_id);
                        list.setAdapter(adapter);
                    } else {
                        err_title = getString(R.string.dt_error);
                        // Only CustomAdapter objects are ever set on list, so the cast holds
                        // whenever an adapter is present.
                        if (list.getAdapter() != null) ((CustomAdapter) list.getAdapter()).notifyDataSetChanged();
                    }
                    // alert dialog
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(err_title);
                    // Shows the server's own explanation text from the "rexp" line.
                    dialog.setMessage(rexp);
                    dialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
                    dialog.show();
                    // go back to login page if server return this error code
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        // Opens the login screen and finishes the host activity after queuing the
                        // alert.
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }

                // Rebuilds the options menu so its visibility matches the new dataList size.
                getActivity().invalidateOptionsMenu();
            } else { // display error message
                // Each ternary keeps err unless the response equals its marker, so exactly one
                // message is picked for the four markers.
                String err = "";
                err = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err;
                err = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err;
                err = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err;
                err = response.equals("ERROR") ? getString(R.string.msg_error) : err;
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches one ticket's source with op "hhbuysrc" and head "N", then opens it in BetHHActivity
     * if the server reports version "4".
     */
    class edit extends AsyncTask<String, String, String> {
        /**
         * ver stays null until a ticket line is parsed.
         */
        String rid = "", rexp = "", tkt_src = "", ver;
        StringBuilder other = new StringBuilder();

        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(getActivity());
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
                    .appendQueryParameter("op", "hhbuysrc");
            String response = http.checkHTTPServer(getActivity(), "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            if (getActivity() == null) return;

            if (!response.equals("NO-CONNECTION") && !response.equals("URL-INVALID") && !response.equals("TIMEOUT") && !response.equals("ERROR")) {
                String record[];
                String rinfo[];

                record = response.split("\n"); // separate records

                for (String rec : record) {
                    rinfo = rec.split("=", 2);
                    if (rinfo[0].equals("rid")) {
                        rid = rinfo[1];
                    } else if (rinfo[0].equals("rexp")) {
                        rexp = rinfo[1];
                    } else {
                        // A ticket line's value is tab-separated; the second field is the version
                        // and the third is the ticket source.
                        rinfo = rinfo[1].split("\\t");
                        ver = rinfo[1];
                        // Literal backslash-n pairs become real newlines, every "." becomes "*"
                        // and every "+" becomes "#"; for example "1.2+3" becomes "1*2#3".
                        tkt_src = rinfo[2].replace("\\n", "\n").replace(".", "*").replace("+", "#");
                    }
                }

                String err_msg = "";
                if (rid.equals("0")) { // no error
                    // Only version "4" opens the editor; every other version gets a fixed refusal
                    // dialog.
                    if (ver.equals("4")) {
                        Intent intent = new Intent(getActivity(), BetHHActivity.class);
                        // Started with request code 0, so a RESULT_OK from the editor reloads the
                        // list in onActivityResult. The static fields are set right after
                        // startActivity, which returns before the new activity is created.
                        startActivityForResult(intent, 0);
                        BetHHActivity.copy = tkt_src;
                        BetHHActivity.uid = uid;
                        BetHHActivity.pwd = pwd;
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.dt_error));
                        builder.setMessage("Sorry, this ticket cannot edit.");
                        builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });
                        builder.show();
                    }
                } else if (rid.equals("5")) { // empty list
                    err_msg = "Empty Record";
                } else if (rid.equals("2")) {
                    err_msg = rexp;
                }
                // alert dialog
                if (!err_msg.equals("")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(err_msg);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
                    builder.show();
                }
            } else { // display error message
                String err = "";
                // Same marker-to-message mapping as in view_ticket.
                err = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err;
                err = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err;
                err = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err;
                err = response.equals("ERROR") ? getString(R.string.msg_error) : err;
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a void request with op "hhvoid". The four execute arguments become rtype, rstart, rend
     * and rlimit, as ("T", id, id, "0") for one ticket or ("P", page, "", "") for a page.
     */
    class cancel extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";
        /**
         * Collects one result line per ticket line in the reply, shown in the final dialog.
         */
        StringBuilder other = new StringBuilder();

        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(getActivity());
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
                    .appendQueryParameter("op", "hhvoid");
            String response = http.checkHTTPServer(getActivity(), "POST", builder);
            Log.d("response:", response);
            return response;
        }

        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            if (getActivity() == null) return;

            if (!response.equals("NO-CONNECTION") && !response.equals("URL-INVALID") && !response.equals("TIMEOUT") && !response.equals("ERROR")) {
                String record[];
                String rinfo[];

                record = response.split("\n");
                for (String rec : record) {
                    rinfo = rec.split("=", 2);
                    if (rinfo[0].equals("rid")) {
                        rid = rinfo[1];
                    } else if (rinfo[0].equals("rexp")) {
                        rexp = rinfo[1];
                    } else {
                        rinfo = rinfo[1].split("\\t");
                        // A first field beginning with "e#" marks a ticket that failed. The second
                        // field is the ticket number and the third is an amount, so "e#1\t12"
                        // yields "Cancel ticket #12 Error", while a success line yields
                        // "Successfully cancelled\n#12 ($amount)".
                        if (rinfo[0].substring(0, 2).equals("e#")) {
                            other.append("Cancel ticket #" + rinfo[1] + " Error \n");
                        } else {
                            other.append("Successfully cancelled\n#" + rinfo[1] + " ($" + rinfo[2] + ")\n");
                        }
                    }
                }

                String err_title, err_msg;
                // rid "0" shows the collected lines as a message; "5" shows a fixed refusal; any
                // other rid shows an error title with the collected lines after a fixed prefix.
                if (rid.equals("0")) { // no error
                    err_title = getString(R.string.dt_message);
                    err_msg = other.toString();
                } else {
                    if (rid.equals("5")) {
                        err_title = getString(R.string.dt_error);
                        err_msg = "Sorry can't cancel this ticket";
                    } else {
                        err_title = getString(R.string.dt_error);
                        err_msg = "Cancel ticket Error" + other.toString();
                    }
                }
                // alert dialog
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(err_title);
                dialog.setMessage(err_msg);
                dialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // Pressing OK reloads the history with the last submitted draw date and
                        // page number, whatever the outcome. Closing the dialog any other way
                        // skips the reload.
                        new view_ticket().execute();
                    }
                });
                dialog.show();
            } else { // display error message
                String err = "";
                // Same marker-to-message mapping as in the other two tasks.
                err = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : err;
                err = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : err;
                err = response.equals("TIMEOUT") ? getString(R.string.msg_timeout) : err;
                err = response.equals("ERROR") ? getString(R.string.msg_error) : err;
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            }
        }
    }
}
