/*
 * Lets the user pick one or more draw dates and, optionally, a user, then fetches the report named
 * by the "rpt" argument from the server and shows it as text. That text can also go to printing,
 * SMS or another installed app. When the view is created, loaddatalist posts a list request whose
 * reply fills the shared fields eod, eod_truefalse, eod_list and user_list; both picker dialogs
 * read those fields, so they have nothing to offer until that reply arrives. The View button
 * copies the two input fields into fm_draw_date and fm_user and starts loadreport, which posts a
 * report request and puts the returned text in tv_report. Both tasks share pd_loading and the
 * static uid and pwd, and both send some server result codes back to LoginActivity.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentReportHH extends Fragment {
    /**
     * Static, so one copy is shared by every instance; it is overwritten from the fragment
     * arguments each time the view is created and read by both background tasks when they build a
     * request.
     */
    static String uid;
    static String pwd;
    /**
     * Report key: it picks the screen title and is sent as rname. A value outside the five handled
     * keys leaves the title empty.
     */
    static String rpt = "";
    private TextInputLayout l_draw_date;
    private TextInputLayout l_user;
    private TextInputEditText et_draw_date;
    private TextInputEditText et_user;
    private Button bt_view;
    private TextView tv_report;
    HTTP http = new HTTP();
    SharedPreferences sp;
    private ProgressDialog pd_loading;
    static String sp_textsize = "";
    int textsize;
    /**
     * Date labels from the list reply, in server order; null until a reply with a non-empty
     * eod_list arrives.
     */
    String[] eod;
    List<String> eod_list;
    /**
     * Check flags that run parallel to eod. The picker dialog writes into this array, so the
     * choices last between openings.
     */
    boolean[] eod_truefalse;
    StringBuilder eod_sb;
    /**
     * Snapshot of the input fields taken when View is pressed, so the background request uses
     * those values even if the fields change later.
     */
    String fm_draw_date;
    String fm_user = "";
    /**
     * Its first entry is always the empty string, added before the server's names.
     */
    List<String> user_list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.report_hh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Missing keys fall back to "", which leaves the title blank and sends empty credentials.
        uid = getArguments().getString("uid","");
        pwd = getArguments().getString("pwd","");
        rpt = getArguments().getString("rpt","");
        String title = "";
        if( rpt.equals("wins")){
            title = getString(R.string.win_summary_hh);
        }else if( rpt.equals("wins1")){
            title = getString(R.string.win_summary1_hh);
        }else if( rpt.equals("win")){
            title = getString(R.string.win_detail_hh);
        }else if( rpt.equals("sum")){
            title = getString(R.string.settle_upline_hh);
        }else if( rpt.equals("dln")){
            title = getString(R.string.settle_downline_hh);
        }

        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(title);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        // Utility.TextSize turns the stored preference into the value passed to setTextAppearance
        // below, so it is used as a style resource id.
        textsize = Utility.TextSize(sp_textsize);

        l_draw_date = (TextInputLayout) view.findViewById(R.id.l_draw_date);
        l_user = (TextInputLayout) view.findViewById(R.id.l_user);

        et_draw_date = (TextInputEditText) view.findViewById(R.id.et_draw_date);
        et_user = (TextInputEditText) view.findViewById(R.id.et_user);
        bt_view = (Button) view.findViewById(R.id.bt_view);
        tv_report = (TextView) view.findViewById(R.id.tv_report);

        TextViewCompat.setTextAppearance(tv_report, textsize);

        l_draw_date.setHint(getString(R.string.draw_date));
        l_user.setHint(getString(R.string.user_id));
        // TYPE_NULL marks these fields as non-text input; their values come from the click-opened
        // pickers below.
        et_draw_date.setInputType(InputType.TYPE_NULL);
        et_user.setInputType(InputType.TYPE_NULL);

        et_draw_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_draw_date();
            }
        });

        et_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_user();
            }
        });

        bt_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fm_draw_date = et_draw_date.getText().toString();
                fm_user = et_user.getText().toString();
                // No request is sent until at least one date is set; an empty user is allowed and
                // goes out as an empty ruser.
                if(!fm_draw_date.equals("")) {
                    new loadreport().execute();
                }
            }
        });

        // Starts loading the choices at once, so the pickers and the default date are ready only
        // after this task finishes.
        new loaddatalist().execute();
    }

    /**
     * The multi-choice list shows eod with eod_truefalse as the initial checks, so earlier picks
     * reappear when the dialog is opened again.
     */
    public void dialog_draw_date(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.draw_date)
                .setMultiChoiceItems(eod, eod_truefalse,
                        new DialogInterface.OnMultiChoiceClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if(isChecked) {
                                    eod_truefalse[which] = true;
                                }else{
                                    eod_truefalse[which] = false;
                                }
                                // The field is rebuilt on every tick, so a change takes effect
                                // even if the dialog is dismissed without pressing OK.
                                set_draw_date();
                            }
                        } )
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        set_draw_date();
                    }
                });
        builder.show();
    }

    /**
     * Joins the labels of the checked entries with commas, in list order. For example, eod_list
     * [A, B, C] with checks [true, false, true] gives "A,C"; with nothing checked the field
     * becomes empty and View then does nothing. A null flag array leaves the field untouched.
     */
    public void set_draw_date(){
        eod_sb = new StringBuilder();
        if(eod_truefalse != null) {
            for (int i = 0; i < eod_truefalse.length; i++) {
                if (eod_truefalse[i]) {
                    if (eod_sb.length() > 0) {
                        eod_sb.append(",");
                    }
                    eod_sb.append(eod_list.get(i));
                }
            }
            et_draw_date.setText(eod_sb);
        }
    }

    /**
     * Picking the first, empty entry clears the user field, so the report is not filtered by user.
     */
    public void dialog_user(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.user_id)
                .setItems(user_list.toArray( new String[]{}), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        et_user.setText(user_list.get(which));
                    }
                });
        builder.show();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating this screen's own.
        menu.clear();
        inflater.inflate(R.menu.report_hh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.print) {
            Intent myintent = new Intent(getActivity(), PrintActivity.class);
            startActivity(myintent);
            // The report reaches PrintActivity through its static printout field, with three
            // trailing newlines added.
            PrintActivity.printout = tv_report.getText().toString() +  "\n\n\n";
            return true;
        }
        if (item.getItemId() == R.id.sms) {
            Intent myintent = new Intent(getActivity(), SendSMSActivity.class);
            startActivityForResult(myintent,0);
            // The report text is handed over through the static tkttext field of SendSMSActivity.
            SendSMSActivity.tkttext = tv_report.getText().toString();
            return true;
        }
        if (item.getItemId() == R.id.whatsapp) {
            // The text is shared with ACTION_SEND as plain text, aimed at one app package; if
            // Utility.isAppInstalled finds that package missing, only a toast is shown. The branch
            // below does the same for a second package.
            if(Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
                Intent myintent = new Intent();
                myintent.setAction(Intent.ACTION_SEND);
                myintent.putExtra(Intent.EXTRA_TEXT, tv_report.getText().toString());
                myintent.setType("text/plain");
                myintent.setPackage("com.whatsapp");
                startActivity(myintent);
            }else{
                Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (item.getItemId() == R.id.wechat) {
            if(Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
                Intent myintent = new Intent();
                myintent.setAction(Intent.ACTION_SEND);
                myintent.putExtra(Intent.EXTRA_TEXT, tv_report.getText().toString());
                myintent.setType("text/plain");
                myintent.setPackage("com.tencent.mm");
                startActivity(myintent);
            }else{
                Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the report request and parses a reply of key=value lines into rid, rexp and report.
     */
    class loadreport extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";
        String report = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run puts a new non-cancelable dialog in the shared pd_loading, so the user must
            // wait for the reply; onPostExecute and onDestroyView dismiss it.
            pd_loading = new ProgressDialog(getActivity());
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // rdate carries the comma-joined dates from set_draw_date, ruser the chosen user or
            // "", and rname the report key. An rlist of "D" tells this request apart from the "I"
            // list request.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("rlist", "D")
                    .appendQueryParameter("rdate", fm_draw_date)
                    .appendQueryParameter("ruser", fm_user)
                    .appendQueryParameter("rname", rpt)
                    .appendQueryParameter("op", "hhreport");

            // The result is either the reply body or one of the four status words checked in
            // onPostExecute.
            String response = http.checkHTTPServer(getActivity(), "POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String http_response) {
            // Dismissed before the activity check, so the dialog goes even when the screen is
            // gone.
            pd_loading.dismiss();
            // Once the fragment is detached, getActivity returns null and getString would throw,
            // so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            if (http_response.equals("NO-CONNECTION") || http_response.equals("URL-INVALID") || http_response.equals("TIMEOUT") || http_response.equals("ERROR")) {
                String msg = "";
                if (http_response.equals("NO-CONNECTION")) {
                    msg = getString(R.string.msg_no_connection);
                }
                if (http_response.equals("URL-INVALID")) {
                    msg = getString(R.string.msg_url_invalid);
                }
                if (http_response.equals("TIMEOUT")) {
                    msg = getString(R.string.msg_timeout);
                }
                if (http_response.equals("ERROR")) {
                    msg = getString(R.string.msg_error);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }else {
                String[] output = http_response.split("\n");
                for (String line : output) {
                    // The limit of 2 keeps any '=' inside the value: "rpt=a=b" gives key "rpt" and
                    // value "a=b". Lines with other keys are ignored.
                    String[] params = line.split("=", 2);
                    if(params[0].equals("rid")){
                        rid = params[1];
                    }else if(params[0].equals("rexp")) {
                        rexp = params[1];
                    }else if(params[0].equals("rpt")) {
                        // The server sends line breaks as the two characters backslash and n; they
                        // are turned into the platform line separator before display.
                        report = params[1].replace("\\n", System.getProperty("line.separator"));
                    }
                }

                // Only an rid of "0" shows the report. Any other value, including an rid that
                // never arrived and so stays "", shows rexp in an error dialog, and tv_report
                // keeps its old text.
                if(rid.equals("0")) {
                    tv_report.setText(report);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    // For these codes the login screen is also opened and the current activity
                    // finished, on top of the error dialog.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")){
                        Intent myintent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(myintent);
                        getActivity().finish();
                    }
                }
            }
        }
    }

    /**
     * Posts a list request with every filter empty and fills the date and user choices from the
     * reply.
     */
    class loaddatalist extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";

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
        protected String doInBackground(String... args) {
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("rlist", "I")
                    .appendQueryParameter("rdate", "")
                    .appendQueryParameter("ruser", "")
                    .appendQueryParameter("rname", "")
                    .appendQueryParameter("op", "hhreport");

            String response = http.checkHTTPServer(getActivity(),"POST", builder);
            Log.d("response:", response);
            return response;
        }

        @Override
        protected void onPostExecute(String http_response) {
            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }
           // Anything other than the four status words is parsed as a reply; those words are shown
           // as a toast in the else branch.
           if (!http_response.equals("NO-CONNECTION") && !http_response.equals("URL-INVALID") && !http_response.equals("TIMEOUT") && !http_response.equals("ERROR")) {
                String[] output = http_response.split("\n");
                // An empty first entry lets the user pick "no user", which sends an empty ruser.
                // Each run of this task fills user_list anew.
                user_list.clear();
                user_list.add("");
                for (String line : output) {
                    String[] params = line.split("=", 2);
                    if(params[0].equals("rid")){
                        rid = params[1];
                    }else if(params[0].equals("rexp")){
                        rexp = params[1];
                    }else if(params[0].equals("eod_list")) {
                        if( !params[1].equals("")) {
                            // Tab-separated dates; only the first is pre-checked. "d1\td2\td3"
                            // gives eod [d1, d2, d3] and checks [true, false, false]. An empty
                            // value keeps the arrays from an earlier run.
                            String[] dlist = params[1].split("\\t");
                            eod = new String[dlist.length];
                            eod_truefalse = new boolean[dlist.length];
                            for (int i=0; i<dlist.length; i++){
                                eod[i] = dlist[i];
                                if (i == 0){
                                    eod_truefalse[i] = true;
                                }else {
                                    eod_truefalse[i] = false;
                                }
                            }
                        }
                    }else if(params[0].equals("ruser_list")) {
                        if( !params[1].equals("")) {
                            // Each tab-separated entry is split at its first comma, and only the
                            // part after it is kept, with empty names skipped. "7,x\t8," adds only
                            // "x".
                            String[] ulist = params[1].split("\\t");
                            for (String u : ulist){
                                String [] puser = u.split(",",2);
                                if( !puser[1].equals("")) {
                                    user_list.add(puser[1]);
                                }
                            }
                        }
                    }
                }
                // On success eod_list is built and the field shows the first date, which matches
                // its pre-set check, so View works without opening the picker. A reply with no
                // dates leaves the field empty.
                if(rid.equals("0")) {
                    if(eod != null){
                        eod_list = Arrays.asList(eod);
                        et_draw_date.setText(eod[0]);
                    }
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    // The same codes as in loadreport send the user back to the login screen.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")){
                        Intent myintent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(myintent);
                        getActivity().finish();
                    }
                }
            }else {
                String msg = "";
                if (http_response.equals("NO-CONNECTION")) {
                    msg = getString(R.string.msg_no_connection);
                }
                if (http_response.equals("URL-INVALID")) {
                    msg = getString(R.string.msg_url_invalid);
                }
                if (http_response.equals("TIMEOUT")) {
                    msg = getString(R.string.msg_timeout);
                }
                if (http_response.equals("ERROR")) {
                    msg = getString(R.string.msg_error);
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
