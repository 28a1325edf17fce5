/*
 * Lets a signed-in user set a new password by posting the account id, the current password and the
 * new one to the server as op "chgpwd" through HTTP.checkHTTPServer on a background AsyncTask.
 * onViewCreated reads "uid" and "pwd" from the fragment arguments into static fields, and the
 * button starts the task only when the new-password box is non-empty. The reply is read as
 * newline-separated key=value lines, and rid "0" counts as success: the new password is then
 * copied into the static pwd field of this fragment and of several activities. Transport failures
 * come back as one of four fixed marker strings and are shown as a toast.
 */
package com.fd;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FragmentChangePassword extends Fragment {

    /**
     * Static, so uid and pwd are shared by every instance of this fragment; both are overwritten
     * from the arguments on each onViewCreated, and pwd again after a successful change.
     */
    static String uid;
    static String pwd = "";
    private LinearLayout layout;
    private TextInputLayout l_new_password;
    private TextInputEditText et_new_password;
    private Button bt_change;
    /**
     * Created anew in onPreExecute for each run of the task, and dismissed in onPostExecute or in
     * onDestroyView, whichever comes first.
     */
    private ProgressDialog LDialog;
    HTTP http = new HTTP();
    /**
     * Filled from the text box on click, before the task starts, so doInBackground reads a plain
     * string and not the view.
     */
    String fm_new_password = "";

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called, where the menu is cleared and no action
        // items show on this screen.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.change_password, container, false);
    }

    @Override
    public void onViewCreated(View intentview, Bundle savedInstanceState) {
        super.onViewCreated(intentview,savedInstanceState);
        getActivity().setTitle(getString(R.string.change_password));
        Bundle bundle = getArguments();
        // getArguments() must not be null here or this line throws NullPointerException; a missing
        // key falls back to "".
        uid = bundle.getString("uid", "");
        pwd = bundle.getString("pwd", "");

        layout = (LinearLayout) intentview.findViewById(R.id.linear);
        l_new_password = (TextInputLayout) intentview.findViewById(R.id.l_new_password);
        et_new_password = (TextInputEditText) intentview.findViewById(R.id.et_new_password);
        bt_change = (Button) intentview.findViewById(R.id.bt_change);

        l_new_password.setHint(getString(R.string.new_password));
        et_new_password.setTypeface(Typeface.DEFAULT);

        // hide keyboard outside text box
        View.OnTouchListener myTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Utility.hideKeyboard(view);
                // Returning false leaves the touch unconsumed, so the button still receives its
                // click after the keyboard is hidden.
                return false;
            }
        };

        layout.setOnTouchListener(myTouchListener);
        bt_change.setOnTouchListener(myTouchListener);

        bt_change.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fm_new_password = et_new_password.getText().toString();
                // An empty box sends nothing and shows no message.
                if (!fm_new_password.equals("")) {
                    // Each click starts a fresh task instance; the progress dialog it opens is not
                    // cancelable and covers the screen while the request runs.
                    new change().execute();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running when the screen goes takes its progress dialog with it.
        if (LDialog != null) {
            LDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        menu.clear();
    }

    class change extends AsyncTask<String, String, String> {

        /**
         * Both default to "", so a reply with no rid line takes the error branch, and one with no
         * rexp line shows an empty message.
         */
        String rid = "",rexp = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is already
            // showing when the request is sent.
            LDialog = new ProgressDialog(getActivity());
            LDialog.setMessage(getString(R.string.msg_loading));
            LDialog.setIndeterminate(false);
            LDialog.setCancelable(false);
            LDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Uri.Builder form-encodes each value, so characters such as '&' or '=' in a password
            // do not break the parameter list.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("newpwd", fm_new_password)
                    .appendQueryParameter("op", "chgpwd");
            // The result is either the server body or one of the four markers that onPostExecute
            // tests for.
            return http.checkHTTPServer(getActivity(), "POST", builder);
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismissed before the activity check, so the dialog closes even when the fragment has
            // left its activity and the method returns early.
            LDialog.dismiss();
            if (getActivity() == null) {
                return;
            }

            // Any other result is parsed as a server answer, for example "rid=0\nrexp=" sets rid
            // to "0" and rexp to "".
            if (!(result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR"))) {

                // split result
                String[] respond = result.split("\n"); //entire output or respond
                for (String line : respond) {
                    // The limit of 2 keeps any '=' inside the value, so "rexp=a=b" gives "a=b". A
                    // line without '=' yields a one-element array, and its pair[0] matches no
                    // case, so pair[1] is never read.
                    String[] pair = line.split("=", 2); // '=' delimiter and limit the result to 2

                    switch (pair[0]) {
                        case "rid":
                            rid = pair[1];
                            break;
                        case "rexp":
                            rexp = pair[1];
                            break;
                    }
                }

                String dt_title="", dt_message="";
                if (rid.equals("0")) {
                    // The text box still holds the value that was sent, so each copy receives the
                    // password the server accepted; the box is cleared afterwards.
                    pwd = et_new_password.getText().toString();
                    MainActivity.pwd = et_new_password.getText().toString();
                    Bet4DActivity.pwd = et_new_password.getText().toString();
                    Bet5DActivity.pwd = et_new_password.getText().toString();
                    Bet6DActivity.pwd = et_new_password.getText().toString();
                    BetHHActivity.pwd = et_new_password.getText().toString();
                    BetHistory2Activity.pwd = et_new_password.getText().toString();
                    BetHistoryHH2Activity.pwd = et_new_password.getText().toString();
                    TicketActivity.pwd = et_new_password.getText().toString();
                    TicketHHActivity.pwd = et_new_password.getText().toString();
                    et_new_password.setText("");
                    dt_title = getString(R.string.dt_message);
                    dt_message = getString(R.string.msg_change_pass_ok);
                } else {
                    dt_title = getString(R.string.dt_error);
                    // Any rid other than "0" shows the server's rexp text as-is under the error
                    // title.
                    dt_message = rexp;
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(dt_title);
                dialog.setMessage(dt_message);

                dialog.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dialog.show();

                // For these codes the dialog is shown first and the login screen is then started
                // and this activity finished; for example rid "11" shows rexp and then returns to
                // login.
                if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    // back to login
                    Intent it = new Intent(getActivity(), LoginActivity.class);
                    startActivity(it);
                    getActivity().finish();
                }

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
