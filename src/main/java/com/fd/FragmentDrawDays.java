/*
 * Shows two tables built from draw schedule data kept in the default SharedPreferences: which draw
 * codes are open on which dates, and the closing time of each code. When "draw_date1" or
 * "draw_code" is missing, the loaddrawdays task fetches the data with op "draw", stores six keys
 * and then builds both tables; otherwise the tables are built at once from the stored values. Each
 * list is stored as one tab-separated string. table_draw_days also writes the table as plain text
 * into draw_days, which the options menu offers to print, send by SMS, or share to WhatsApp or
 * WeChat, and an empty draw_days hides those four items.
 */
package com.fd;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FragmentDrawDays extends Fragment {

    private ProgressDialog pd_loading;
    static String uid;
    static String pwd = "";
    /**
     * Text form of the draw days table, one line per date with its open codes, for example
     * "2024-01-05 A B\n"; while it is empty the share and print items stay hidden.
     */
    StringBuilder draw_days = new StringBuilder();
    private LinearLayout ll_draw_days, ll_closing_time;
    HTTP http = new HTTP();
    SharedPreferences sp;
    /**
     * Static copies of the last values read from preferences; loaddrawdays declares its own fields
     * with these names, which shadow these inside the task.
     */
    static String draw_date1, draw_code1, draw_code, draw_list = "";
    static String draw_code2, draw_date, sp_textsize;
    /**
     * Used as the text appearance resource passed to TextViewCompat.setTextAppearance for every
     * cell.
     */
    int textsize;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.draw_days, container,false);
    }

    @Override
    public void onViewCreated(View intentview, Bundle savedInstanceState) {
        super.onViewCreated(intentview,savedInstanceState);

        getActivity().setTitle(getString(R.string.draw_days));

        Bundle bundle = getArguments();
        // getArguments() must not be null here or this line throws NullPointerException; a missing
        // key falls back to "".
        uid = bundle.getString("uid", "");
        pwd = bundle.getString("pwd", "");

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored "textsize" string, or the default resource string when unset, is turned into
        // textsize by Utility.TextSize.
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        textsize = Utility.TextSize(sp_textsize);

        ll_draw_days = (LinearLayout) intentview.findViewById(R.id.ll_draw_days);
        ll_closing_time = (LinearLayout) intentview.findViewById(R.id.ll_closing_time);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The two conditions are exact opposites, so exactly one path runs: either the task loads
        // and builds the tables in onPostExecute, or they are built here from stored data.
        if (sp.getString("draw_date1","").equals("") || sp.getString("draw_code","").equals("")) {
            new loaddrawdays().execute();       // after execute must do table
        }
        if (!sp.getString("draw_date1","").equals("") && !sp.getString("draw_code","").equals("")) {
            table_draw_days();
            table_closing_time();
        }

    }

    public void table_draw_days() {

        /******************************** DRAW DAYS TABLE *********************************/
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        draw_date1 = sp.getString("draw_date1","");
        draw_code1 = sp.getString("draw_code1","");
        draw_code = sp.getString("draw_code","");
        draw_list = sp.getString("draw_list","");

        // Each stored list is tab-separated, for example a draw_code1 of "A\tB\tC" gives three
        // code columns.
        String[] arrdate = draw_date1.split("\\t");
        String[] arrcode1 = draw_code1.split("\\t");
        String[] arrcode = draw_code.split("\\t");
        // Each entry is a code followed directly by a yyyyMMdd date, which the lookup for each
        // cell below depends on.
        String[] arrlist = draw_list.split("\\t");

        TableLayout table = new TableLayout(getActivity());
        // Only the date column stretches, so the code columns keep their content width.
        table.setColumnStretchable(0, true);
        table.setBackgroundResource(R.color.table_header);

        // Header row: the date label, then one cell per draw_code1 entry, in the order the body
        // cells use.
        TableRow row = new TableRow(getActivity());
        row.setBackgroundResource(R.color.table_header);

        TextView cell = new TextView(getActivity());
        TextViewCompat.setTextAppearance(cell,textsize);
        cell.setPadding(20,10,20,0);
        cell.setGravity(Gravity.CENTER);
        cell.setBackgroundResource(R.color.table_header);
        cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
        cell.setText(R.string.draw_date);

        row.addView(cell);

        for(int j=0;j<arrcode1.length;j++) {
            cell = new TextView(getActivity());
            TextViewCompat.setTextAppearance(cell,textsize);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.color.table_header);
            cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
            cell.setText(arrcode1[j]);

            row.addView(cell);
        }

        table.addView(row);

        // Second header row: a blank cell under the date label, then one cell per draw_code entry;
        // its count comes from draw_code and is not checked against draw_code1.
        row = new TableRow(getActivity());
        row.setBackgroundResource(R.color.table_subheader);

        cell = new TextView(getActivity());
        TextViewCompat.setTextAppearance(cell,textsize);
        cell.setText("");

        row.addView(cell);

        for(int i=0;i<arrcode.length;i++) {
            cell = new TextView(getActivity());
            TextViewCompat.setTextAppearance(cell,textsize);
            cell.setPadding(20,0,20,10);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
            cell.setText(arrcode[i]);

            row.addView(cell);
        }

        table.addView(row);

        // The text is built again with the table, so a view made again does not repeat it.
        draw_days = new StringBuilder();

        for (String dt : arrdate) {

            // An empty list splits to one empty date, which has no row.
            if (dt.equals("")) {
                continue;
            }
            // Each date must be at least 8 chars as yyyyMMdd, e.g. "20240105" becomes
            // "2024-01-05". Shorter text throws StringIndexOutOfBoundsException.
            String dt_db = dt.substring(0, 4) + "-" + dt.substring(4, 6) + "-" + dt.substring(6, 8);
            draw_days.append(dt_db);

            // One body row per date: the formatted date, then one open or closed cell per code.
            row = new TableRow(getActivity());

            cell = new TextView(getActivity());
            TextViewCompat.setTextAppearance(cell,textsize);
            cell.setPadding(20,10,20,10);
            cell.setBackgroundResource(R.color.table_body);
            cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
            cell.setText(dt_db);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(1, 0, 1, 1);
            row.addView(cell,layoutParams);

            // Walks the codes in the same order as the header, so each cell lines up under its
            // code.
            for(int k=0;k<arrcode1.length;k++) {

                cell = new TextView(getActivity());
                TextViewCompat.setTextAppearance(cell,textsize);
                cell.setPadding(20,10,20,10);
                cell.setGravity(Gravity.CENTER);

                // The key is the code joined to the raw date: code "B" on "20240105" looks for
                // "B20240105", and a hit marks the cell "o" in the open colour and appends " B" to
                // that date's text line.
                if (Arrays.asList(arrlist).contains(arrcode1[k] + dt))
                {
                    draw_days.append(" ").append(arrcode1[k]);
                    cell.setText("o");
                    cell.setBackgroundResource(R.color.draw_open);
                } else {
                    cell.setBackgroundResource(R.color.draw_close);
                }

                cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));

                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 1, 1);

                row.addView(cell,lp);

            }
            // Every date ends its text line, even when no code is open and the line holds only the
            // date.
            draw_days.append("\n");

            table.addView(row);
        }

        TableLayout.LayoutParams layoutTable = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT , TableLayout.LayoutParams.WRAP_CONTENT );
        layoutTable.setMargins(0, 0, 0, 10);
        // Each call adds a new table to ll_draw_days below whatever it already holds.
        ll_draw_days.addView(table, layoutTable);

        /***************************** END OF DRAW DAYS TABLE *****************************/
    }

    public void table_closing_time() {

        /******************************* CLOSING TIMES TABLE ******************************/
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Closing times are four-digit HHmm values in code order, for example "1930" is shown as
        // "19:30"; a shorter value throws StringIndexOutOfBoundsException.
        draw_code2 = sp.getString("draw_code2","");
        draw_code1 = sp.getString("draw_code1","");

        List<String> general_code = new ArrayList<>();
        List<String> general_time = new ArrayList<>();

        // Codes come from draw_code1, the same list that heads the draw days table, so both tables
        // name the codes in one order.
        Collections.addAll(general_code, draw_code1.split("\\t"));

        for (String time : draw_code2.split("\\t"))
        {
            // An empty list splits to one empty time, which is left out.
            if (time.equals("")) {
                continue;
            }
            general_time.add(time.substring(0,2) + ":" + time.substring(2,4));
        }

        TableLayout table = new TableLayout(getActivity());
        table.setBackgroundResource(R.color.table_header);
        TableRow row = new TableRow(getActivity());
        row.setBackgroundResource(R.color.table_header);

        TextView cell = new TextView(getActivity());
        TextViewCompat.setTextAppearance(cell,textsize);
        cell.setPadding(20,10,20,10);
        cell.setText(R.string.closing_time);
        cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
        row.addView(cell);
        // header cell spans both columns
        TableRow.LayoutParams paramsr = (TableRow.LayoutParams)cell.getLayoutParams();
        paramsr.span = 2;
        table.addView(row,paramsr);

        // general_time is indexed by the code's position; a code with no closing time shows a
        // blank time.
        for(int i=0;i<general_code.size();i++){

            row = new TableRow(getActivity());

            cell = new TextView(getActivity());
            TextViewCompat.setTextAppearance(cell,textsize);
            cell.setPadding(20,10,20,10);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.color.table_body);
            cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
            cell.setText(general_code.get(i));

            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(1, 0, 0, 1);

            row.addView(cell,lp);

            cell = new TextView(getActivity());
            TextViewCompat.setTextAppearance(cell,textsize);
            // setWidth takes pixels, so the time column is 400 px wide whatever the screen
            // density.
            cell.setWidth(400);
            cell.setPadding(20,10,20,10);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.color.table_body);
            cell.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
            cell.setText(i < general_time.size() ? general_time.get(i) : "");

            lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(1, 0, 1, 1);

            row.addView(cell,lp);

            table.addView(row);
        }

        TableLayout.LayoutParams layoutTable = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT , TableLayout.LayoutParams.WRAP_CONTENT );
        layoutTable.setMargins(0, 0, 0, 10);
        ll_closing_time.addView(table, layoutTable);

        /****************************** END OF CLOSING TIMES TABLE ************************/
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running when the screen goes takes its progress dialog with it.
        if (pd_loading != null) {
            pd_loading.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        // Clearing first drops any items the host added; the visibility below is decided by
        // draw_days as it stands when the menu is built.
        menu.clear();

        inflater.inflate(R.menu.draw_days, menu);
        if (draw_days.toString().equals(""))
        {
            menu.findItem(R.id.print).setVisible(false);
            menu.findItem(R.id.sms).setVisible(false);
            menu.findItem(R.id.whatsapp).setVisible(false);
            menu.findItem(R.id.wechat).setVisible(false);
        } else {
            menu.findItem(R.id.print).setVisible(true);
            menu.findItem(R.id.sms).setVisible(true);
            menu.findItem(R.id.whatsapp).setVisible(true);
            menu.findItem(R.id.wechat).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.print) {
            // startActivity only queues the launch, so the static printout set on the next line is
            // already in place when PrintActivity's code runs.
            Intent printer = new Intent(getActivity(), PrintActivity.class);
            startActivity(printer);
            PrintActivity.printout = draw_days.toString() + "\n\n\n";
            return true;
        }

        if (item.getItemId() == R.id.sms) {
            Intent sms = new Intent(getActivity(), SendSMSActivity.class);
            // The launch is queued in the same way, so tkttext is set before SendSMSActivity runs.
            startActivityForResult(sms, 0);
            SendSMSActivity.tkttext = draw_days.toString();
            return true;
        }

        if (item.getItemId() == R.id.whatsapp) {
            // The share is sent only when the package is installed; setPackage limits ACTION_SEND
            // to that app, so no chooser is shown.
            if (Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, draw_days.toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);
            } else {
                String exp = getString(R.string.msg_whatsapp);

                Toast.makeText(getActivity(), exp, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        if (item.getItemId() == R.id.wechat) {
            if (Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, draw_days.toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.tencent.mm");
                startActivity(sendIntent);
            } else {
                String exp = getString(R.string.msg_wechat);

                Toast.makeText(getActivity(), exp, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class loaddrawdays extends AsyncTask<String, String, String> {

        /**
         * These fields shadow the fragment's static fields of the same names; the parsed values
         * reach the tables only through the preferences written on success.
         */
        String rid = "", rexp = "", draw_date1 = "", draw_date = "";
        String draw_code2 = "", draw_code1 = "", draw_code = "", draw_list = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd_loading = new ProgressDialog(getActivity());
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid",uid)
                    .appendQueryParameter("pwd",pwd)
                    .appendQueryParameter("op","draw");
            return http.checkHTTPServer(getActivity(),"POST",builder);
        }

        @Override
        protected void onPostExecute (String result) {

            // Dismissed before the activity check, so the dialog closes even when the fragment has
            // been detached and the method returns early.
            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }

            if (!(result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR"))) {
                // Cleared before parsing, so a failed load leaves draw_days empty and the menu
                // refresh below hides the share items.
                draw_days = new StringBuilder();

                String[] respond = result.split("\n"); //entire output or respond
                for (String line : respond) {
                    String[] pair = line.split("=", 2); // '=' delimiter and limit the result to 2

                    switch(pair[0]) {
                        case "rid":
                            rid = pair[1];
                            break;
                        case "rexp":
                            rexp = pair[1];
                            break;
                        case "draw_date1":
                            draw_date1 = pair[1];
                            break;
                        case "draw_date":
                            draw_date = pair[1];
                            break;
                        case "draw_code2":
                            draw_code2 = pair[1];
                            break;
                        case "draw_code1":
                            draw_code1 = pair[1];
                            break;
                        case "draw_code":
                            draw_code = pair[1];
                            break;
                        case "draw_list":
                            draw_list = pair[1];
                            break;
                    }
                }

                // On success all six keys are written, even empty ones; apply updates the
                // in-memory preferences at once, so the table methods called next read the new
                // values.
                if (rid.equals("0")) {

                    SharedPreferences.Editor se = sp.edit();
                    se.putString("draw_date1",draw_date1);
                    se.putString("draw_date",draw_date);
                    se.putString("draw_code2",draw_code2);
                    se.putString("draw_code1",draw_code1);
                    se.putString("draw_code",draw_code);
                    se.putString("draw_list",draw_list);
                    se.apply();

                    table_draw_days();
                    table_closing_time();
                } else {

                    String dt_message="";

                    // rid "4" shows a fixed message and returns to MainActivity when OK is
                    // pressed; any other failing rid shows the server's rexp.
                    if (rid.equals("4")) {
                        dt_message = getString(R.string.npaq4);
                    } else {
                        dt_message = rexp;
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.dt_message));
                    dialog.setMessage(dt_message);

                    dialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                Intent it = new Intent(getActivity(), MainActivity.class);
                                startActivity(it);
                                getActivity().finish();
                            }
                        }
                    });

                    // Not cancelable, so in the rid "4" case the only way out of the dialog is OK,
                    // which performs the move to MainActivity.
                    dialog.setCancelable(false);

                    dialog.show();

                    // For these codes the login screen is started right after the dialog is shown,
                    // and this activity is finished.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent it = new Intent(getActivity(), LoginActivity.class);
                        startActivity(it);
                        getActivity().finish();
                    }
                }

                // Rebuilds the options menu through onCreateOptionsMenu, so the four share items
                // match the new draw_days.
                getActivity().invalidateOptionsMenu();

            } else {
                // Exactly one of the four checks below matches, because this branch is entered
                // only for those markers.
                String exp = "";

                if (result.equals("NO-CONNECTION")) {
                    exp = getString(R.string.msg_no_connection);
                }

                if (result.equals("URL-INVALID")) {
                    exp = getString(R.string.msg_url_invalid);
                }

                if (result.equals("TIMEOUT")) {
                    exp = getString(R.string.msg_timeout);
                }

                if (result.equals("ERROR")) {
                    exp = getString(R.string.msg_error);
                }

                Toast.makeText(getActivity(), exp, Toast.LENGTH_LONG).show();
            }
        }
    }
}
