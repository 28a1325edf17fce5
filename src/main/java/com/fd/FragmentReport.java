/*
 * Shows a report screen for the signed-in user. It first asks the server for the draw dates and
 * user IDs that can be reported on, then asks for one report for the chosen dates and user and
 * shows it as text. That text can be printed, sent by SMS, or shared to WhatsApp or WeChat.
 * onViewCreated reads uid, pwd and the report kind from the fragment arguments and starts
 * loaddatalist, whose result fills eod, eod_truefalse, eod_list and user_list for the two picker
 * dialogs. The View button copies the fields into fm_draw_date and fm_user and starts loadreport.
 * Both tasks share pd_loading, and both treat any rid other than "0" as a server-side failure.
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

public class FragmentReport extends Fragment {

    HTTP http = new HTTP();
    SharedPreferences sp;
    /**
     * uid, pwd and rpt are static, so every instance of this fragment shares them, and whichever
     * instance last ran onViewCreated sets them; both background tasks read them from here.
     */
    static String uid, pwd, sp_textsize = "", rpt = "";
    /**
     * These hold the field values captured when View was pressed, and loadreport sends these
     * rather than the live field text.
     */
    String fm_draw_date, fm_user = "";
    /**
     * eod holds the draw dates in server order and is the item array of the date dialog; it stays
     * null until a non-empty eod_list line arrives.
     */
    String[] eod;
    /**
     * eod_list wraps eod so set_draw_date can map a checked index back to its date, and it is set
     * only when rid is "0". user_list is refilled by loaddatalist with a blank first entry.
     */
    List<String> eod_list, user_list = new ArrayList<>();
    StringBuilder eod_sb;
    /**
     * eod_truefalse runs parallel to eod with one checked flag per date; the date dialog edits it
     * in place.
     */
    boolean[] eod_truefalse;
    /**
     * textsize is the value Utility.TextSize returns for the saved preference, and it is passed to
     * setTextAppearance as the report's text appearance.
     */
    int textsize;

    /**
     * Both tasks share this field, and each onPreExecute replaces it, so it holds only the most
     * recently shown progress dialog.
     */
    private ProgressDialog pd_loading;

    private TextInputEditText et_draw_date, et_user;
    private TextInputLayout l_draw_date, l_user;
    private TextView tv_report;
    private Button bt_view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.report, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        String title = "";
        // getArguments() is dereferenced directly, so the fragment must be created with arguments;
        // a missing key falls back to an empty string.
        uid = getArguments().getString("uid","");
        pwd = getArguments().getString("pwd","");
        rpt = getArguments().getString("rpt","");

        // rpt picks the screen title and is also sent as rname in loadreport; any other value
        // leaves the title empty.
        if(rpt.equals("wins")) {
            title = getString(R.string.win_summary);
        } else if(rpt.equals("wins1")) {
            title = getString(R.string.win_summary1);
        } else if(rpt.equals("win")) {
            title = getString(R.string.win_detail);
        } else if(rpt.equals("sum")) {
            title = getString(R.string.settle_upline);
        } else if(rpt.equals("dln")) {
            title = getString(R.string.settle_downline);
        }

        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(title);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        textsize = Utility.TextSize(sp_textsize);

        l_draw_date = view.findViewById(R.id.l_draw_date);
        l_user = view.findViewById(R.id.l_user);

        et_draw_date = view.findViewById(R.id.et_draw_date);
        et_user = view.findViewById(R.id.et_user);

        bt_view = view.findViewById(R.id.bt_view);
        tv_report = view.findViewById(R.id.tv_report);

        TextViewCompat.setTextAppearance(tv_report, textsize);

        l_draw_date.setHint(getString(R.string.draw_date));
        l_user.setHint(getString(R.string.user_id));

        // TYPE_NULL keeps the soft keyboard from opening, so these fields are filled only through
        // the dialogs opened on click.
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
            public void onClick(View v) {
                fm_draw_date = et_draw_date.getText().toString();
                fm_user = et_user.getText().toString();
                // A report is requested only when at least one draw date is present. An empty user
                // is sent as an empty ruser.
                if(!fm_draw_date.equals("")) {
                    new loadreport().execute();
                }
            }
        });


        // Until this task succeeds, eod and eod_truefalse are null and user_list is empty.
        new loaddatalist().execute();
    }


    /**
     * Builds a checkbox list over eod with eod_truefalse as the checked states; the field text
     * changes only when OK runs set_draw_date.
     */
    public void dialog_draw_date() {

        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

        alertbox.setTitle(R.string.draw_date)
                .setMultiChoiceItems(eod, eod_truefalse, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle is written into the shared array at once, so a dialog closed
                        // without OK still keeps its toggles for the next time it opens, though
                        // the field text is unchanged.
                        if(isChecked) {
                            eod_truefalse[which] = true;
                        } else {
                            eod_truefalse[which] = false;
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        set_draw_date();
                    }
                });

        alertbox.show();
    }


    /**
     * Joins the checked dates in list order with commas. For example, flags {true,false,true} over
     * dates A,B,C give "A,C", and no checks give an empty field, which stops View from sending.
     * eod_list must be as long as eod_truefalse; both come from the same response line.
     */
    public void set_draw_date() {

        eod_sb = new StringBuilder();

        if(eod_truefalse != null) {
            for (int i=0; i<eod_truefalse.length; i++) {
                if(eod_truefalse[i]) {
                    if(eod_sb.length() > 0) {
                        eod_sb.append(",");
                    }
                    eod_sb.append(eod_list.get(i));
                }
            }
            et_draw_date.setText(eod_sb);
        }
    }


    /**
     * Lists user_list. Picking the blank first entry clears the user field, which means no user
     * filter.
     */
    public void dialog_user() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.user_id)
                .setItems(user_list.toArray(new String[user_list.size()]), new DialogInterface.OnClickListener() {
                    @Override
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

        // Clearing first lets the report menu replace any items already in the menu.
        menu.clear();
        inflater.inflate(R.menu.report, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The print screen reads its text from the static PrintActivity.printout, padded with
        // three trailing newlines.
        if (menuItem.getItemId() == R.id.print) {
            Intent intent = new Intent(getActivity(), PrintActivity.class);
            startActivity(intent);
            PrintActivity.printout = tv_report.getText().toString() + "\n\n\n";
            return true;

        } else if (menuItem.getItemId() == R.id.sms) {
            // The SMS screen reads its text from the static SendSMSActivity.tkttext.
            Intent intent = new Intent(getActivity(), SendSMSActivity.class);
            startActivityForResult(intent, 0);
            SendSMSActivity.tkttext = tv_report.getText().toString();
            return true;

        } else if (menuItem.getItemId() == R.id.whatsapp) {
            // The share intent is pinned to the WhatsApp package, so it is sent only if that app
            // is installed; otherwise a toast explains.
            if(Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, tv_report.getText().toString());
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            }
            return true;

        } else if (menuItem.getItemId() == R.id.wechat) {
            // Same pattern for WeChat, but this branch does not return true and so ends at the
            // superclass call below.
            if(Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, tv_report.getText().toString());
                intent.setType("text/plain");
                intent.setPackage("com.tencent.mm");
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Fetches the pick lists: rlist "I" with empty date, user and name. The reply is
     * newline-separated key=value lines.
     */
    class loaddatalist extends AsyncTask<String, String, String> {

        String rid = "", rexp = "";

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            pd_loading = new ProgressDialog(getActivity());
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            // A non-cancelable dialog blocks input until onPostExecute dismisses it.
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
                    .appendQueryParameter("op", "report");

            // onPostExecute treats the four words NO-CONNECTION, URL-INVALID, TIMEOUT and ERROR as
            // transport failures and any other reply as the server body.
            String response = http.checkHTTPServer(getActivity(), "POST", builder);

            Log.d("response:", response);

            return response;
        }


        @Override
        protected void onPostExecute(final String response) {

            // The dialog is dismissed before the detach check so it does not stay on screen if the
            // fragment has left its activity.
            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }

            if(response.equals("NO-CONNECTION") || response.equals("URL-INVALID") ||
                    response.equals("TIMEOUT") || response.equals("ERROR")) {

                String errmsg = "";
                if (response.equals("NO-CONNECTION")) {
                    errmsg = getString(R.string.msg_no_connection);
                }
                if (response.equals("URL-INVALID")) {
                    errmsg = getString(R.string.msg_url_invalid);
                }
                if (response.equals("TIMEOUT")) {
                    errmsg = getString(R.string.msg_timeout);
                }
                if (response.equals("ERROR")) {
                    errmsg = getString(R.string.msg_error);
                }
                Toast.makeText(getActivity(), errmsg, Toast.LENGTH_LONG).show();

            } else {

                // Each line is split at its first '=' only, so values may contain '='. Each
                // recognised key must be followed by '=' to supply values[1].
                String[] lines = response.split("\n");

                user_list.clear();
                // The blank first entry is the "no user" choice in dialog_user.
                user_list.add(""); // first entry is empty

                for (String line : lines) {

                    String[] values = line.split("=", 2);

                    if (values[0].equals("rid")) {
                        rid = values[1];

                    } else if (values[0].equals("rexp")) {
                        rexp = values[1];

                    } else if (values[0].equals("eod_list")) {
                        if (!values[1].equals("")) {
                            // Dates are tab-separated, and only the first is checked by default.
                            // For example, "d1\td2" gives eod {d1,d2} and flags {true,false}. An
                            // empty value leaves any earlier eod in place.
                            String[] dates = values[1].split("\\t");

                            eod = new String[dates.length];
                            eod_truefalse = new boolean[dates.length];

                            for(int i=0;i<dates.length;i++) {
                                eod[i] = dates[i];
                                if(i==0) {
                                    eod_truefalse[i] = true;
                                } else {
                                    eod_truefalse[i] = false;
                                }
                            }
                        }

                    } else if (values[0].equals("ruser_list")) {
                        if (!values[1].equals("")) {
                            // Each entry must contain a comma; only the text after the first comma
                            // is kept as a user ID. For example, "7,abc" adds "abc", and entries
                            // with nothing after the comma are skipped.
                            String[] users = values[1].split("\\t");

                            for (String user : users) {
                                String[] parts = user.split(",", 2);
                                if (!parts[1].equals("")) {
                                    user_list.add(parts[1]);
                                }
                            }
                        }
                    }
                }

                // rid "0" means success. The first date goes into the field to match its default
                // check, so View works without opening the dialog.
                if (rid.equals("0")) {
                    if(eod != null) {
                        eod_list = Arrays.asList(eod);
                        et_draw_date.setText(eod[0]);
                    }

                } else {
                    // Any other rid shows the server's rexp text in an error dialog.
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

                    alertbox.setTitle(getString(R.string.dt_error));

                    alertbox.setMessage(rexp);

                    alertbox.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertbox.show();

                    // these result codes send the user back to the login screen
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        }
    }


    /**
     * Fetches one report: rlist "D" with the captured dates, user and report kind rpt.
     */
    class loadreport extends AsyncTask<String, String, String> {

        String rid = "", rexp = "", report = "";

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
                    .appendQueryParameter("rlist", "D")
                    .appendQueryParameter("rdate", fm_draw_date)
                    .appendQueryParameter("ruser", fm_user)
                    .appendQueryParameter("rname", rpt)
                    .appendQueryParameter("op", "report");

            String response = http.checkHTTPServer(getActivity(), "POST", builder);

            Log.d("response:", response);

            return response;
        }


        @Override
        protected void onPostExecute(final String response) {

            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }

            if(response.equals("NO-CONNECTION") || response.equals("URL-INVALID") ||
                    response.equals("TIMEOUT") || response.equals("ERROR")) {

                String errmsg = "";
                if (response.equals("NO-CONNECTION")) {
                    errmsg = getString(R.string.msg_no_connection);
                }
                if (response.equals("URL-INVALID")) {
                    errmsg = getString(R.string.msg_url_invalid);
                }
                if (response.equals("TIMEOUT")) {
                    errmsg = getString(R.string.msg_timeout);
                }
                if (response.equals("ERROR")) {
                    errmsg = getString(R.string.msg_error);
                }
                Toast.makeText(getActivity(), errmsg, Toast.LENGTH_LONG).show();

            } else {

                String[] lines = response.split("\n");

                for (String line : lines) {

                    String[] values = line.split("=", 2);

                    if (values[0].equals("rid")) {
                        rid = values[1];

                    } else if (values[0].equals("rexp")) {
                        rexp = values[1];

                    } else if (values[0].equals("rpt")) {
                        // The report arrives on a single rpt line with its line breaks written as
                        // a backslash followed by n, and those are turned back into the platform
                        // line separator here.
                        report = values[1].replace("\\n", System.getProperty("line.separator"));
                    }
                }

                if (rid.equals("0")) {
                    // The shown text is also what the print, SMS and share menu items send.
                    tv_report.setText(report);

                } else {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

                    alertbox.setTitle(getString(R.string.dt_error));

                    alertbox.setMessage(rexp);

                    alertbox.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertbox.show();

                    // these result codes send the user back to the login screen
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        }
    }
}
