/*
 * Fetches the hhreport ticket summary from the server and shows it in a single text view, from
 * which the options menu can print it, send it by SMS or share it with an installed messaging app.
 * The inner AsyncTask runs the POST through HTTP.checkHTTPServer off the UI thread. Back on the UI
 * thread, it turns key=value lines into either the displayed text or an error dialog. The progress
 * dialog is held in pd_loading so that both onPostExecute and onDestroyView can close it.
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
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentTotalTicketHH extends Fragment {
    HTTP http = new HTTP();
    SharedPreferences sp;
    /**
     * Because these are static, all instances of this class share them; each onViewCreated sets
     * them from the arguments, and the background request reads them.
     */
    static String uid, pwd="",sp_textsize="";
    int textsize;
    private ProgressDialog pd_loading;
    private TextView tv_total_ticket_hh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.total_ticket_hh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read before the task starts, since doInBackground builds its query from these fields;
        // absent keys become empty strings.
        uid = getArguments().getString("uid", "");
        pwd = getArguments().getString("pwd", "");
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.total_ticket_hh));
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp_textsize = sp.getString("textsize",getString(R.string.default_textsize));
        textsize = Utility.TextSize(sp_textsize);
        tv_total_ticket_hh=(TextView) view.findViewById(R.id.tv_total_ticket_hh);
        // textsize is a style resource chosen by Utility.TextSize from the stored preference
        // string.
        TextViewCompat.setTextAppearance(tv_total_ticket_hh,textsize);
        new loadtotalticket().execute();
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
        menu.clear();
        inflater.inflate(R.menu.total_ticket_hh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.print) {
            Intent intent = new Intent(getActivity(), PrintActivity.class);
            startActivity(intent);
            // PrintActivity picks the text up from its static printout field; three newlines are
            // added after the report.
            PrintActivity.printout=tv_total_ticket_hh.getText().toString()+"\n\n\n" ;
            return (true);
        }
        if (item.getItemId()==R.id.sms){
            Intent intent=new Intent(getActivity(),SendSMSActivity.class);
            startActivityForResult(intent,0);
            // The message body goes through a static field of SendSMSActivity, not as an intent
            // extra.
            SendSMSActivity.tkttext=tv_total_ticket_hh.getText().toString();
            return(true);
        }
        if (item.getItemId()==R.id.whatsapp){
            if (Utility.isAppInstalled(getActivity(),"com.whatsapp")) {
                Intent Wintent = new Intent();
                Wintent.setAction(Intent.ACTION_SEND);
                Wintent.putExtra(Intent.EXTRA_TEXT, tv_total_ticket_hh.getText().toString());
                Wintent.setType("text/plain");
                Wintent.setPackage("com.whatsapp");
                startActivity(Wintent);
            } else{
                Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();;
            }
            return(true);
        }
        if (item.getItemId()==R.id.wechat){
            // Sharing is pinned to this package, so the installed check comes first, and a toast
            // is shown instead when the package is absent.
            if (Utility.isAppInstalled(getActivity(),"com.tencent.mm")) {
                Intent WCintent = new Intent();
                WCintent.setAction(Intent.ACTION_SEND);
                WCintent.putExtra(Intent.EXTRA_TEXT, tv_total_ticket_hh.getText().toString());
                WCintent.setType("text/plain");
                WCintent.setPackage("com.tencent.mm");
                startActivity(WCintent);
            } else{
                Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();;
            }
        }
        return(super.onOptionsItemSelected(item));
    }

    class loadtotalticket extends AsyncTask<String,String,String> {
        /**
         * Fresh for each execution; if no rid line arrives, rid stays empty and the result counts
         * as an error.
         */
        String rid="",rexp="",total_ticket_hh="";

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
        protected String doInBackground(String... params) {
            // Same request as the total ticket screen except op, which is hhreport here;
            // Uri.Builder percent-encodes each value into the query sent as the body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid",uid)
                    .appendQueryParameter("pwd",pwd)
                    .appendQueryParameter("rlist","D")
                    .appendQueryParameter("rdate","")
                    .appendQueryParameter("ruser","")
                    .appendQueryParameter("rname","tkt")
                    .appendQueryParameter("op","hhreport");
            // Blocks until one of the configured hosts answers or all of them have timed out.
            String response=http.checkHTTPServer(getActivity(),"POST",builder);
            Log.d("response:",response);
            return(response);
        }

        @Override
        protected void onPostExecute(String response) {
            pd_loading.dismiss();
            // Returning here avoids calling getString and building dialogs once the fragment is no
            // longer attached.
            if (getActivity() == null) {
                return;
            }
            // Other non-report strings, such as SERVER-INVALID, skip the toast and are parsed like
            // a report, which leaves rid empty.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")){
                String msg="";
                if (response.equals("NO-CONNECTION"))
                    msg=getString(R.string.msg_no_connection);
                if (response.equals("URL-INVALID"))
                    msg=getString(R.string.msg_url_invalid);
                if (response.equals("TIMEOUT"))
                    msg=getString(R.string.msg_timeout);
                if (response.equals("ERROR"))
                    msg=getString(R.string.msg_error);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } else{
                final String[] lines=response.split("\n");
                for (String s : lines){
                    // Splitting only at the first '=' keeps values that contain '=' whole;
                    // "rexp=a=b" yields key rexp and message "a=b", and a blank or '='-less line
                    // is ignored.
                    String[] xy=s.split("=",2);
                    if (xy.length < 2)
                        continue;
                    // Anything not keyed rid or rexp overwrites total_ticket_hh, so the last such
                    // line is displayed, with each two-character \n sequence replaced by the
                    // system line separator.
                    if (xy[0].equals("rid"))
                        rid=xy[1];
                    else
                    if (xy[0].equals("rexp"))
                        rexp=xy[1];
                    else
                        total_ticket_hh=xy[1].replace("\\n", System.getProperty("line.separator"));
                }
                // Only rid "0" counts as success and fills the view; any other value opens an
                // alert showing rexp.
                if (rid.equals("0")){
                    tv_total_ticket_hh.setText(total_ticket_hh);
                } else{
                    AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    // These five rid values also open LoginActivity and finish the host activity
                    // after the alert is shown.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12")|| rid.equals("14")) {
                        Intent intent=new Intent(getActivity(),LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        }
    }
}
