/*
 * Fetches and shows draw results. On open it asks the server for the valid draw dates, then for
 * the company list; the user picks a date and companies and fetches matching results. Three
 * AsyncTask inner classes do this: loaddrawdate starts loadcodemap on success, and the View button
 * starts loadresult. Each posts uid, pwd and an op name through the shared HTTP helper and parses
 * key=value lines, where rid "0" means success. They share one progress dialog field and fill
 * valid_date, companies, selected_companies, ItemsIntoList and draw_result, which the pick
 * dialogs, options menu and share actions read.
 */
package com.fd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Draw Result
 */
public class FragmentResult extends Fragment {

    /**
     * One helper serves all three tasks; each calls its checkHTTPServer from doInBackground and
     * gets back either one of four error words or the server's reply text.
     */
    HTTP http = new HTTP();

    private TextInputLayout l_draw_date, l_companies;
    private TextInputEditText et_draw_date, et_companies;
    private Button bt_view;
    private ScrollView sv_result;
    private LinearLayout ll_result;
    /**
     * Shared by the three load tasks: each onPreExecute puts a new dialog here and its
     * onPostExecute dismisses whatever this field holds at that moment.
     */
    private ProgressDialog LDialog;

    /**
     * Display labels in the form "code=name", built by loadcodemap; the same index addresses
     * selected_companies and ItemsIntoList.
     */
    String[] companies;
    /**
     * Checked state for the multi-choice dialog, one flag per entry in companies; loadcodemap
     * starts every flag as true.
     */
    boolean[] selected_companies;
    /**
     * Draw dates from the first load, in server order; the first one becomes the default date.
     */
    String[] valid_date;
    List<String> ItemsIntoList;
    /**
     * Static, so every instance of this fragment shares the last credentials read from the
     * arguments.
     */
    static String uid, pwd = "";
    String fm_draw_date, fm_companies = "";
    StringBuilder sb_companies;
    /**
     * Plain text of the last result load; an empty builder hides the print and share menu items.
     */
    StringBuilder draw_result = new StringBuilder();

    SharedPreferences sp;
    /**
     * Holds what Utility.TextSize returns for the saved setting; loadresult passes it to
     * setTextAppearance as the style of each table cell.
     */
    int textsize;
    static String sp_textsize = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getString(R.string.draw_result));

        Bundle bundle = this.getArguments();
        // The fragment expects arguments with "uid" and "pwd"; a missing key falls back to an
        // empty string.
        uid = bundle.getString("uid", "");
        pwd = bundle.getString("pwd", "");

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The preference is stored as a string; the default comes from a string resource.
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));

        textsize = Utility.TextSize(sp_textsize);

        l_draw_date = (TextInputLayout) view.findViewById(R.id.l_draw_date);
        l_companies = (TextInputLayout) view.findViewById(R.id.l_companies);
        et_draw_date = (TextInputEditText) view.findViewById(R.id.et_draw_date);
        et_companies = (TextInputEditText) view.findViewById(R.id.et_companies);
        bt_view = (Button) view.findViewById(R.id.bt_view);
        sv_result = (ScrollView) view.findViewById(R.id.sv_result);
        ll_result = (LinearLayout) view.findViewById(R.id.ll_result);

        l_draw_date.setHint(getString(R.string.draw_date));
        l_companies.setHint(getString(R.string.companies));
        // TYPE_NULL keeps the keyboard closed, so the values can only be set through the pick
        // dialogs.
        et_draw_date.setInputType(InputType.TYPE_NULL);
        et_companies.setInputType(InputType.TYPE_NULL);

        et_draw_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_draw_date();
            }
        });

        et_companies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_companies();
            }
        });

        bt_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fm_draw_date = et_draw_date.getText().toString();
                fm_companies = et_companies.getText().toString();
                // Both fields must hold text; otherwise the tap does nothing.
                if (!fm_draw_date.equals("") && !fm_companies.equals("")) {
                    // Starting a fresh builder keeps each load's text from being added to the
                    // previous one's.
                    draw_result = new StringBuilder();
                    new loadresult().execute();
                }
            }
        });

        // Begins the chain of loads; the date list arrives first and its success starts the
        // company load.
        new loaddrawdate().execute();

    }

    public void dialog_draw_date() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.draw_date)
                .setItems(valid_date, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        List<String> draw_date = Arrays.asList(valid_date);
                        String selected_draw_date = draw_date.get(item);
                        et_draw_date.setText(selected_draw_date);
                    }
                });
        builder.show();
    }

    public void dialog_companies() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.companies)
                .setMultiChoiceItems(companies, selected_companies, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (isChecked) {
                            selected_companies[which] = true;
                        } else {
                            selected_companies[which] = false;
                        }
                        // Rebuilding the field on every toggle updates the shown text while the
                        // dialog is still open.
                        set_companies();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Repeats the rebuild so the field matches the array when the dialog
                        // closes.
                        set_companies();
                    }
                });
        builder.show();
    }

    /**
     * Joins the labels of checked entries with commas, in list order. With labels "A=x", "B=y",
     * "C=z" and flags true, false, true, the field becomes "A=x,C=z"; with nothing checked it
     * becomes empty, which stops the View button from loading.
     */
    public void set_companies() {
        sb_companies = new StringBuilder();
        if (selected_companies != null) {
            for (int i = 0; i < selected_companies.length; i++) {
                if (selected_companies[i] == true) {
                    if (sb_companies.length() > 0)
                        sb_companies.append(",");
                    // ItemsIntoList wraps the companies array, so index i names the same entry as
                    // selected_companies[i].
                    sb_companies.append(ItemsIntoList.get(i));
                }
            }
            et_companies.setText(sb_companies);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running when the screen goes takes its progress dialog with it.
        if (LDialog != null) {
            LDialog.dismiss();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first keeps items from being added twice when the menu is rebuilt after
        // invalidateOptionsMenu.
        menu.clear();
        inflater.inflate(R.menu.result, menu);

        // The four output items appear only after a result load has put text into draw_result.
        if (draw_result.toString().equals("")) {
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
            // startActivity only queues the launch, so the static text set right after is in place
            // before the new activity is created on this main thread.
            startActivity(new Intent(getActivity(), PrintActivity.class));
            // Three trailing line breaks are added to the print text only; SMS and share get the
            // bare result.
            PrintActivity.printout = draw_result.toString() + "\n" + "\n" + "\n";
            return true;
        } else if (item.getItemId() == R.id.sms) {
            startActivityForResult(new Intent(getActivity(), SendSMSActivity.class), 0);
            SendSMSActivity.tkttext = draw_result.toString();
            return true;
        } else if (item.getItemId() == R.id.whatsapp) {

            // The send intent is tied to one package, so the check comes first and a toast
            // explains when that app is missing.
            if (Utility.isAppInstalled(getActivity(), "com.whatsapp")) {

                // ACTION_SEND with EXTRA_TEXT and type text/plain is the standard Android share
                // request; setPackage aims it at that one app instead of a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, draw_result.toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);

            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            }

            return true;
        } else if (item.getItemId() == R.id.wechat) {
            // Same pattern as the branch above, for a different package name.
            if (Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, draw_result.toString());
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.tencent.mm");
                startActivity(sendIntent);

            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            }
            return true;
        }


        // Items not handled here go to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * First load: asks for the list of valid draw dates and, when rid is "0", fills the date field
     * and starts the company load.
     */
    class loaddrawdate extends AsyncTask<String, String, String> {

        String rid = "";
        String rexp = "";

        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable false blocks back-press dismissal, so the dialog stays until
            // onPostExecute closes it.
            LDialog = new ProgressDialog(getActivity());
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        protected String doInBackground(String... params) {
            // The parameters go in the POST body built from this Uri.Builder's query; rlist "H"
            // and empty range and style values ask for the date list.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("rlist", "H")
                    .appendQueryParameter("rstart", "")
                    .appendQueryParameter("rend", "")
                    .appendQueryParameter("sty", "")
                    .appendQueryParameter("op", "result");

            return http.checkHTTPServer(getActivity(), "POST", builder);
        }

        protected void onPostExecute(String response) {

            // The dialog goes first so it does not stay up when the fragment has been detached
            // during the request.
            LDialog.dismiss();
            // A detached fragment has no activity, and the getString and view calls below need
            // one.
            if (getActivity() == null) {
                return;
            }

            // These four words are the helper's error replies; anything else is treated as server
            // text.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

                String errmsg = "";
                // Each line keeps the earlier message unless the response matches its own word, so
                // exactly one message survives.
                errmsg = (response.equals("NO-CONNECTION")) ? getString(R.string.msg_no_connection) : errmsg;
                errmsg = (response.equals("URL-INVALID")) ? getString(R.string.msg_url_invalid) : errmsg;
                errmsg = (response.equals("TIMEOUT")) ? getString(R.string.msg_timeout) : errmsg;
                errmsg = (response.equals("ERROR")) ? getString(R.string.msg_error) : errmsg;
                Toast.makeText(getActivity(), errmsg, Toast.LENGTH_LONG).show();

            } else {

                String[] lines = response.split("\n");

                for (String line : lines) {
                    String ss[] = line.split("=", 2);
                    // The limit of 2 keeps any later "=" inside the value, and a key with an empty
                    // value still has ss[1]; a line without "=" makes ss[1] throw.
                    if (ss[0].equals("rid")) {
                        rid = ss[1];
                    } else if (ss[0].equals("rexp")) {
                        rexp = ss[1];
                    } else if (ss[0].equals("valid_date")) {
                        if (!ss[1].equals("")) {
                            // Dates are tab-separated inside one value, for example "d1\td2"
                            // yields two dates; an empty value leaves valid_date as it was.
                            String valid_draw_date[] = ss[1].split("\\t");
                            valid_date = new String[valid_draw_date.length];
                            for (int i = 0; i < valid_draw_date.length; i++) {
                                valid_date[i] = valid_draw_date[i];
                            }
                        }
                    }
                }

                // rid and rexp keep their "" start values if the reply has no such lines, so a
                // reply without rid goes to the error dialog with an empty message.
                if (rid.equals("0")) {

                    if (valid_date != null) {
                        et_draw_date.setText(valid_date[0]);
                    }
                    // The company load is started only after dates succeed, so the two progress
                    // dialogs never overlap.
                    new loadcodemap().execute();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_error));
                    // rexp carries the server's own error text.
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    });
                    builder.show();

                    // These rid codes send the user back to the login screen and close this
                    // activity, while the error dialog is still being shown.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);
                        getActivity().finish();
                    }

                }

            }

        }

    }

    /**
     * Second load: fetches company codes and names as two parallel tab-separated lists and turns
     * them into the pick list, all selected.
     */
    class loadcodemap extends AsyncTask<String, String, String> {

        String rid = "";
        String rexp = "";
        /**
         * Filled from draw_code1; its size sets how many entries the pick list gets.
         */
        List<String> companies_a = new ArrayList<String>();
        /**
         * Filled from draw_code; read by the same index as companies_a, so it needs at least as
         * many entries.
         */
        List<String> companies_n = new ArrayList<String>();

        protected void onPreExecute() {
            super.onPreExecute();
            LDialog = new ProgressDialog(getActivity());
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        protected String doInBackground(String... params) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "codemap");

            return http.checkHTTPServer(getActivity(), "POST", builder);
        }

        protected void onPostExecute(String response) {

            LDialog.dismiss();
            if (getActivity() == null) {
                return;
            }

            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

                String errmsg = "";
                errmsg = (response.equals("NO-CONNECTION")) ? getString(R.string.msg_no_connection) : errmsg;
                errmsg = (response.equals("URL-INVALID")) ? getString(R.string.msg_url_invalid) : errmsg;
                errmsg = (response.equals("TIMEOUT")) ? getString(R.string.msg_timeout) : errmsg;
                errmsg = (response.equals("ERROR")) ? getString(R.string.msg_error) : errmsg;
                Toast.makeText(getActivity(), errmsg, Toast.LENGTH_LONG).show();

            } else {
                String[] lines = response.split("\n");

                for (String line : lines) {
                    String ss[] = line.split("=", 2);
                    if (ss[0].equals("rid")) {
                        rid = ss[1];
                    } else if (ss[0].equals("rexp")) {
                        rexp = ss[1];
                    } else if (ss[0].equals("draw_code1")) {
                        if (!ss[1].equals("")) {
                            String values[] = ss[1].split("\\t");
                            Collections.addAll(companies_a, values);
                        }
                    } else if (ss[0].equals("draw_code")) {
                        if (!ss[1].equals("")) {
                            String values[] = ss[1].split("\\t");
                            Collections.addAll(companies_n, values);
                        }
                    }
                }

                // Built before rid is checked, so the pick arrays are replaced even when the
                // server reports an error.
                companies = new String[companies_a.size()];
                selected_companies = new boolean[companies_a.size()];

                for (int i = 0; i < companies_a.size(); i++) {
                    // Pairs entries by index: draw_code "1\t2" and draw_code1 "X\tY" give "1=X"
                    // and "2=Y".
                    companies[i] = companies_n.get(i) + "=" + companies_a.get(i);
                    selected_companies[i] = true;
                }

                if (rid.equals("0")) {
                    // Arrays.asList gives a list view over the same array, which set_companies
                    // reads by index.
                    ItemsIntoList = Arrays.asList(companies);
                    // Fills the company field with every entry, since all flags start true.
                    set_companies();
                } else {

                    // For rid "4" a local message replaces the server text, and the OK button then
                    // opens MainActivity.
                    rexp = (rid.equals("4")) ? getString(R.string.npaq4) : rexp;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_message));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if (rid.equals("4")) {
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                startActivity(i);
                                getActivity().finish();
                            }

                        }
                    });

                    // Not cancelable, so the OK handler and its rid "4" navigation run whenever
                    // the dialog is closed.
                    builder.setCancelable(false);
                    builder.show();

                    // Same codes as in loaddrawdate lead back to the login screen.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);
                        getActivity().finish();
                    }

                }

            }


        }

    }

    /**
     * Third load: fetches results for the chosen date and companies, draws them as tables, keeps
     * their text in draw_result and refreshes the menu.
     */
    class loadresult extends AsyncTask<String, String, String> {

        String rid = "";
        String rexp = "";

        protected void onPreExecute() {
            super.onPreExecute();
            LDialog = new ProgressDialog(getActivity());
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        protected String doInBackground(String... params) {

            // fm_companies is set on the main thread before execute, so reading it here sees the
            // clicked value.
            String[] entries = fm_companies.split(",");
            StringBuilder companies = new StringBuilder();

            for (String c : entries) {
                // Sends only the first character of each entry: "A=x,C=z" becomes "AC".
                companies.append(c.substring(0, 1));
            }

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("rlist", "D")
                    .appendQueryParameter("rstart", fm_draw_date)
                    .appendQueryParameter("rend", fm_draw_date)
                    .appendQueryParameter("comp", companies.toString())
                    .appendQueryParameter("sty", "M")
                    .appendQueryParameter("op", "result");

            String response = http.checkHTTPServer(getActivity(), "POST", builder);

            // Logs the raw reply under the tag "response".
            Log.d("response", response);

            return response;
        }

        protected void onPostExecute(String response) {

            LDialog.dismiss();
            if (getActivity() == null) {
                return;
            }

            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

                String errmsg = "";
                errmsg = (response.equals("NO-CONNECTION")) ? getString(R.string.msg_no_connection) : errmsg;
                errmsg = (response.equals("URL-INVALID")) ? getString(R.string.msg_url_invalid) : errmsg;
                errmsg = (response.equals("TIMEOUT")) ? getString(R.string.msg_timeout) : errmsg;
                errmsg = (response.equals("ERROR")) ? getString(R.string.msg_error) : errmsg;
                Toast.makeText(getActivity(), errmsg, Toast.LENGTH_LONG).show();

            } else {

                // Old tables are removed before new ones are drawn, so each load shows only its
                // own results.
                ll_result.removeAllViews();

                String[] lines = response.split("\n");

                for (String line : lines) {
                    // The limit of 2 keeps any later "=" inside the value; a line with no "="
                    // leaves ss one long and ss[1] throws.
                    String[] ss = line.split("=", 2);
                    if (ss[0].equals("rid")) {
                        rid = ss[1];
                    } else if (ss[0].equals("rexp")) {
                        rexp = ss[1];
                    } else {

                        // Every line other than rid and rexp is a result; its text goes to
                        // draw_result with a leading break and each literal backslash-n turned
                        // into the platform line separator, so "A\nx" adds a break, then "A", a
                        // break and "x".
                        draw_result.append("\n" + ss[1].replace("\\n", System.getProperty("line.separator")));
                        // The literal two-character sequence backslash-n separates the header from
                        // the body; for "A\nx\ny", the header is "A" and the body "x\ny". A value
                        // without that sequence is a header with an empty body.
                        String[] ss_results = ss[1].split("\\\\n", 2);

                        TableLayout table = new TableLayout(getActivity());
                        // Column 0 stretches so the single cell in each row fills the table width.
                        table.setColumnStretchable(0, true);
                        table.setBackgroundResource(R.color.table);
                        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        // Margins are raw pixels: 4 on each side and 10 below to space the tables
                        // apart.
                        tableParams.setMargins(4, 0, 4, 10);

                        TableRow row_header = new TableRow(getActivity());
                        TextView textheader = new TextView(getActivity());
                        textheader.setPadding(10, 10, 10, 10);
                        textheader.setBackgroundResource(R.color.table_header);
                        textheader.setText(ss_results[0]);
                        TextViewCompat.setTextAppearance(textheader, textsize);
                        textheader.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
                        row_header.addView(textheader);
                        table.addView(row_header);

                        TableRow row_body = new TableRow(getActivity());
                        TextView textbody = new TextView(getActivity());
                        textbody.setPadding(10, 10, 10, 10);
                        textbody.setBackgroundResource(R.color.table_body);
                        // The body gets the same separator swap as draw_result, so it shows on
                        // several lines.
                        textbody.setText(ss_results.length > 1 ? ss_results[1].replace("\\n", System.getProperty("line.separator")) : "");
                        TextViewCompat.setTextAppearance(textbody, textsize);
                        textbody.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                        // The cell fills its row, and the 1-pixel margins leave a thin line of the
                        // table background around it.
                        TableRow.LayoutParams bodyParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        bodyParams.setMargins(1, 1, 1, 1);
                        row_body.addView(textbody, bodyParams);
                        table.addView(row_body);

                        ll_result.addView(table, tableParams);
                    }
                }

                // Tables drawn above stay on screen even when rid reports an error.
                if (!rid.equals("0")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);
                        getActivity().finish();
                    }

                }

                // Makes the system call onCreateOptionsMenu again, so the print and share items
                // show once draw_result holds text.
                getActivity().invalidateOptionsMenu();

            }

        }

    }

}
