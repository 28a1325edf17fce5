/*
 * Fetches a list of draws grouped by center from the server, shows it as a table, and keeps the
 * same data as plain text for printing, SMS and sharing. onViewCreated reads the login arguments
 * and the text size preference, then starts the loaddrawdayshh task. That task posts the request
 * off the main thread and parses the key=value reply in onPostExecute. On status "0" it builds one
 * table section per center and refills draw_days_hh; any other status shows a message dialog, and
 * some codes also leave this screen. The options menu reads draw_days_hh to feed the print screen,
 * the SMS screen and two share intents.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentDrawDaysHH extends Fragment {
    /**
     * Performs the POST in doInBackground; its result is either the reply body or one of the error
     * tokens checked in onPostExecute.
     */
    HTTP http = new HTTP();
    StringBuilder draw_days_hh = new StringBuilder();
    /**
     * Holds a style resource id, not a point size; every TextView built in the table passes it to
     * TextViewCompat.setTextAppearance.
     */
    int textsize;
    SharedPreferences sp;

    private LinearLayout ll_center_game;

    private ProgressDialog pd_loading;

    /**
     * Static so the background task can read the credentials; set from the fragment arguments on
     * each onViewCreated.
     */
    static String uid;
    static String pwd = "";

    static String sp_theme;
    static String sp_textsize;
    static String sp_lang = "";

    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.draw_days_hh, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getString(R.string.draw_days_hh));

        // The fragment must be created with an arguments bundle; a missing uid or pwd key falls
        // back to an empty string and is still sent.
        uid = getArguments().getString("uid", "");
        pwd = getArguments().getString("pwd", "");

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));

        // Converts the stored preference string into the style id used for all table text.
        textsize = Utility.TextSize(sp_textsize);

        ll_center_game = (LinearLayout) view.findViewById(R.id.ll_center_game);

        // A new request runs every time the view is created, so recreating the view fetches the
        // data again and builds a new table into the fresh container.
        new loaddrawdayshh().execute();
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
        // Removes items added by the host activity or other fragments so only this screen's print
        // and share actions show.
        menu.clear();
        inflater.inflate(R.menu.draw_days_hh, menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.print) {
            Intent i = new Intent(getActivity(), PrintActivity.class);
            startActivity(i);

            // Passes the text to the print screen through its static field, with three trailing
            // newlines added.
            PrintActivity.printout = draw_days_hh.toString() + "\n\n\n";
            return true;
        }

        if (item.getItemId() == R.id.sms) {
            Intent i = new Intent(getActivity(), SendSMSActivity.class);
            // The text reaches the SMS screen through its static tkttext field rather than through
            // the intent.
            startActivityForResult(i, 0);

            SendSMSActivity.tkttext = draw_days_hh.toString();
            return true;
        }

        if (item.getItemId() == R.id.whatsapp) {
            // Sends only when the target package is installed; otherwise a toast explains and the
            // item still counts as handled.
            if (Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, draw_days_hh.toString());
                intent.setType("text/plain");
                // Setting the package sends the ACTION_SEND intent straight to that app instead of
                // showing a chooser.
                intent.setPackage("com.whatsapp");
                startActivity(intent);
            } else {
                String tos = getString(R.string.msg_whatsapp);

                Toast toast = Toast.makeText(getActivity(), tos, Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        }

        if (item.getItemId() == R.id.wechat) {
            // Same flow as the branch above, for a second messaging app's package name.
            if (Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, draw_days_hh.toString());
                intent.setType("text/plain");
                intent.setPackage("com.tencent.mm");
                startActivity(intent);
            } else {
                String tos = getString(R.string.msg_wechat);

                Toast toast = Toast.makeText(getActivity(), tos, Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the draw schedule in the background and turns the reply into a table or a status
     * dialog. onPreExecute shows a blocking progress dialog, doInBackground posts uid, pwd and
     * op=hhdraw, and onPostExecute dismisses the dialog and parses the reply. The reply is
     * newline-separated key=value lines, and several values are tab-separated lists. Parsed lists
     * are joined by index and grouped by center name before any views are created.
     */
    class loaddrawdayshh extends AsyncTask<String, String, String> {
        /**
         * Status code from the reply; "0" means success and any other value leads to the message
         * dialog.
         */
        String rid = "";
        /**
         * Server message shown in the dialog for non-zero status; replaced by a local string when
         * the status is "4".
         */
        String rexp = "";
        String draw_code1 = "";
        String draw_code2 = "";
        String draw_code3 = "";
        String draw_code4 = "";
        String draw_code5 = "";
        String draw_code6 = "";
        String draw_code7 = "";

        String draw_list = "";
        String ctr_code1 = "";
        String ctr_code2 = "";

        StringBuilder center = new StringBuilder();
        StringBuilder game = new StringBuilder();
        /**
         * center_c and center_n are parallel by index: code and name of each center, from
         * ctr_code1 and ctr_code2.
         */
        List<String> center_c = new ArrayList<>();
        List<String> center_n = new ArrayList<>();
        /**
         * center_sh, seq_n, close, payout and prize are parallel by index, one position per draw;
         * center_sh holds the center name each draw belongs to.
         */
        List<String> center_sh = new ArrayList<>();
        List<String> seq_n = new ArrayList<>();
        List<String> close = new ArrayList<>();
        List<String> payout = new ArrayList<>();
        List<String> prize = new ArrayList<>();
        List<String> groupList = new ArrayList<>();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd_loading = new ProgressDialog(getActivity());
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog while the request runs;
            // onPostExecute and onDestroyView dismiss it.
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String...args) {

            // The parameters are form-encoded into the builder's query and handed to the POST
            // helper as the request body data.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "hhdraw");

            return http.checkHTTPServer(getActivity(),"POST", builder);
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed before the activity check, so the dialog goes away even when the fragment
            // is no longer attached and nothing else is done.
            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }
            // These four tokens are the error results of the HTTP helper; any other string is
            // parsed as a reply.
            if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {
                String msg = "";
                // Each line keeps msg unless its token matches, so exactly one message ends up
                // chosen for the four tokens.
                msg = response.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection): msg;
                msg = response.equals("URL-INVALID") ? getString(R.string.msg_url_invalid): msg;
                msg = response.equals("TIMEOUT") ? getString(R.string.msg_timeout): msg;
                msg = response.equals("ERROR") ? getString(R.string.msg_error): msg;

                Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                toast.show();
            } else {
                String[] resp = response.split("\n");

                for(String line : resp) {
                    // The limit of 2 splits only at the first "=", so values may themselves
                    // contain "="; for example "rexp=a=b" gives key rexp and value "a=b".
                    String[] tag = line.split("=", 2);
                    if (tag[0].equals("rid")) {
                        rid = tag[1];
                    } else if (tag[0].equals("rexp")) {
                        rexp = tag[1];
                    } else if (tag[0].equals("draw_code1")) {
                        draw_code1 = tag[1];
                    } else if (tag[0].equals("draw_code2")) {
                        // Tab-separated values are appended, so a key repeated in the reply
                        // extends the list rather than replacing it.
                        String[] draw_code2p = tag[1].split("\\t");
                        Collections.addAll(seq_n, draw_code2p);
                    } else if (tag[0].equals("draw_code3")) {
                        String[] draw_code3p = tag[1].split("\\t");
                        Collections.addAll(center_sh, draw_code3p);
                    } else if (tag[0].equals("draw_code4")) {
                        draw_code4 = tag[1];
                    } else if (tag[0].equals("draw_code5")) {
                        String[] draw_code5p = tag[1].split("\\t");
                        Collections.addAll(close, draw_code5p);
                    } else if (tag[0].equals("draw_code6")) {
                        String[] draw_code6p = tag[1].split("\\t");
                        Collections.addAll(payout, draw_code6p);
                    } else if (tag[0].equals("draw_code7")) {
                        String[] draw_code7p = tag[1].split("\\t");
                        Collections.addAll(prize, draw_code7p);
                    } else if (tag[0].equals("draw_list")) {
                        draw_list = tag[1];
                    } else if (tag[0].equals("ctr_code1")) {
                        String[] ctr_code1p = tag[1].split("\\t");
                        Collections.addAll(center_c, ctr_code1p);
                    } else if (tag[0].equals("ctr_code2")) {
                        String[] ctr_code2p = tag[1].split("\\t");
                        Collections.addAll(center_n, ctr_code2p);
                    }
                }


                for (int i = 0; i < center_c.size(); i++) {
                    center.append(center_c.get(i) + "=" + center_n.get(i) + "\n");
                }

                // Joins the five draw lists by index into one map per draw. The draw_code3 list
                // sets the count, so the draw_code2, draw_code5, draw_code6 and draw_code7 lists
                // need at least as many entries, or get throws IndexOutOfBoundsException. For
                // example, draw_code3=North\tSouth with draw_code2=1\t2 gives {sh=North, seq=1}
                // and {sh=South, seq=2}.
                List<HashMap<String, String>> editList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < center_sh.size(); i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put("sh", center_sh.get(i));
                    temp.put("seq", seq_n.get(i));
                    temp.put("close_time", close.get(i));
                    temp.put("prize", prize.get(i));
                    temp.put("payout", payout.get(i));
                    editList.add(temp);
                }

                for (int i = 0; i < center_c.size(); i++) {
                    game.append(center_n.get(i) + "\n");

                    for (int j = 0; j < editList.size(); j++) {
                        if (center_n.get(i).equals(editList.get(j).get("sh"))) {
                            game.append("#" + editList.get(j).get("seq") + " " + editList.get(j).get("close_time") + " " + editList.get(j).get("payout") + "\n");
                        }
                    }
                    game.append("\n");
                }

                // Success: builds one table with a header row, a column title row and the matching
                // draw rows for each center.
                if (rid.equals("0")) {
                    TextView[] textSubHeader = new TextView[5];
                    TextView[] textBody = new TextView[4];
                    TableRow.LayoutParams params;

                    TableLayout tl = new TableLayout(getActivity());

                    tl.setBackgroundResource(R.color.table);

                    // Zero-based columns 1 and 2 (time and payout) take the spare width; sequence
                    // and prize keep their natural width.
                    tl.setColumnStretchable(1, true);
                    tl.setColumnStretchable(2, true);

                    // draw_days_hh is the text shared by print, SMS and the send intents. It
                    // is filled only here, anew on each load, so those actions send an empty
                    // string until a successful load.
                    draw_days_hh = new StringBuilder();
                    // The loop also requires center_n to have at least as many entries as
                    // center_c. A center with code A and name North produces "A=North", then one
                    // "#seq close payout prize" line per draw whose sh is North, then a blank line
                    // pair.
                    for (int i = 0; i < center_c.size(); i++) {
                        draw_days_hh.append(center_c.get(i) + "=" + center_n.get(i) + "\n");

                        TableRow trt = new TableRow(getActivity());
                        TextView tvt = new TextView(getActivity());

                        TextViewCompat.setTextAppearance(tvt, textsize);
                        tvt.setPadding(10, 10, 10, 10);
                        tvt.setBackgroundResource(R.color.table_header);
                        tvt.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
                        tvt.setText(center_c.get(i) + " = " + center_n.get(i));

                        trt.addView(tvt);

                        // Read only after addView, because a view has no layout params until it is
                        // added; the row then supplies TableRow.LayoutParams, whose span lets the
                        // title cover all four columns.
                        TableRow.LayoutParams pt = (TableRow.LayoutParams) tvt.getLayoutParams();
                        pt.span = 4;
                        tvt.setLayoutParams(pt);

                        tl.addView(trt);

                        TableRow sh = new TableRow(getActivity());
                        textSubHeader[0] = new TextView(getActivity());

                        TextViewCompat.setTextAppearance(textSubHeader[0], textsize);
                        textSubHeader[0].setPadding(15, 10, 15, 10);
                        textSubHeader[0].setGravity(Gravity.CENTER);
                        textSubHeader[0].setBackgroundResource(R.color.table_subheader);
                        textSubHeader[0].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                        textSubHeader[0].setText(R.string.seq);

                        params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        // The 1-pixel margins let the table's background show between cells as
                        // grid lines; outer cells leave out the margin on their outer edge, and
                        // inner cells keep both sides.
                        params.setMargins(1, 1, 0, 1);
                        sh.addView(textSubHeader[0], params);

                        textSubHeader[1] = new TextView(getActivity());

                        TextViewCompat.setTextAppearance(textSubHeader[1], textsize);
                        textSubHeader[1].setPadding(15, 10, 15, 10);
                        textSubHeader[1].setBackgroundResource(R.color.table_subheader);
                        textSubHeader[1].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                        textSubHeader[1].setText(R.string.time);

                        params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        params.setMargins(1, 1, 1, 1);
                        sh.addView(textSubHeader[1], params);

                        textSubHeader[2] = new TextView(getActivity());

                        TextViewCompat.setTextAppearance(textSubHeader[2], textsize);
                        textSubHeader[2].setPadding(15, 10, 15, 10);
                        textSubHeader[2].setGravity(Gravity.CENTER);
                        textSubHeader[2].setBackgroundResource(R.color.table_subheader);
                        textSubHeader[2].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                        textSubHeader[2].setText(R.string.payout);

                        params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, 1, 1, 1);
                        sh.addView(textSubHeader[2], params);

                        textSubHeader[3] = new TextView(getActivity());

                        TextViewCompat.setTextAppearance(textSubHeader[3], textsize);
                        textSubHeader[3].setPadding(15, 10, 15, 10);
                        textSubHeader[3].setGravity(Gravity.CENTER);
                        textSubHeader[3].setBackgroundResource(R.color.table_subheader);
                        textSubHeader[3].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                        textSubHeader[3].setText(R.string.prize);

                        params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, 1, 0, 1);
                        sh.addView(textSubHeader[3], params);

                        tl.addView(sh);

                        // Built once per center and reused by every body row of that center; the
                        // margins mirror the title row, with no top margin so rows sit directly
                        // below the titles.
                        TableRow.LayoutParams pbody0 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        pbody0.setMargins(1, 0, 0, 1);
                        TableRow.LayoutParams pbody1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        pbody1.setMargins(1, 0, 1, 1);
                        TableRow.LayoutParams pbody2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        pbody2.setMargins(0, 0, 1, 1);
                        TableRow.LayoutParams pbody3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        pbody3.setMargins(0, 0, 0, 1);

                        for (int j = 0; j < editList.size(); j++) {
                            // A row is created for every draw but added to the table only when the
                            // draw's center name matches.
                            TableRow tb = new TableRow(getActivity());

                            // Draws are grouped by center name (ctr_code2), not by center code, so
                            // a draw whose sh matches no name is never shown or shared.
                            if (center_n.get(i).equals(editList.get(j).get("sh"))) {
                                textBody[0] = new TextView(getActivity());

                                TextViewCompat.setTextAppearance(textBody[0], textsize);
                                textBody[0].setPadding(15, 10, 15, 10);
                                textBody[0].setGravity(Gravity.CENTER);
                                textBody[0].setBackgroundResource(R.color.table_body);
                                textBody[0].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                                textBody[0].setText("#" + editList.get(j).get("seq"));

                                tb.addView(textBody[0], pbody0);

                                textBody[1] = new TextView(getActivity());

                                TextViewCompat.setTextAppearance(textBody[1], textsize);
                                textBody[1].setPadding(15, 10, 15, 10);
                                textBody[1].setBackgroundResource(R.color.table_body);
                                textBody[1].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                                textBody[1].setText(editList.get(j).get("close_time"));

                                tb.addView(textBody[1], pbody1);

                                textBody[2] = new TextView(getActivity());

                                TextViewCompat.setTextAppearance(textBody[2], textsize);
                                textBody[2].setPadding(15, 10, 15, 10);
                                textBody[2].setGravity(Gravity.CENTER);
                                textBody[2].setBackgroundResource(R.color.table_body);
                                textBody[2].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                                textBody[2].setText(editList.get(j).get("payout"));

                                tb.addView(textBody[2], pbody2);

                                textBody[3] = new TextView(getActivity());

                                TextViewCompat.setTextAppearance(textBody[3], textsize);
                                textBody[3].setPadding(15, 10, 15, 10);
                                textBody[3].setGravity(Gravity.CENTER);
                                textBody[3].setBackgroundResource(R.color.table_body);
                                textBody[3].setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                                textBody[3].setText(editList.get(j).get("prize"));

                                tb.addView(textBody[3], pbody3);

                                tl.addView(tb);

                                // The text line includes the prize, in the order sequence, close
                                // time, payout, prize, separated by single spaces.
                                draw_days_hh.append("#").append(editList.get(j).get("seq")).append(" ").append(editList.get(j).get("close_time")).append(" ").append(editList.get(j).get("payout")).append(" ").append(editList.get(j).get("prize")).append("\n");
                            }
                        }

                        // Two newlines end each center block, giving one blank line between blocks
                        // in the shared text.
                        draw_days_hh.append("\n\n");
                    }

                    TableLayout.LayoutParams props = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

                    // The whole table is attached once, after every center has been added.
                    ll_center_game.addView(tl, props);
                } else {
                    if (rid.equals("4")) {
                        // For status "4" the server's message is ignored and a local string is
                        // shown instead.
                        rexp = getString(R.string.npaq4);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.dt_message));

                    builder.setMessage(rexp);

                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // Only status "4" acts on OK: it opens the main screen and finishes
                            // the host activity.
                            if (rid.equals("4")) {
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                startActivity(i);

                                getActivity().finish();
                            }
                        }
                    });

                    // With cancel disabled, only the OK button closes the dialog, so the status
                    // "4" navigation cannot be skipped by tapping outside.
                    builder.setCancelable(false);

                    builder.show();

                    // These codes open the login screen and finish the host activity right after
                    // the dialog is shown, without waiting for OK.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent i = new Intent(getActivity(), LoginActivity.class);
                        startActivity(i);

                        getActivity().finish();
                    }
                }
            }
        }
    }
}
