/*
 * Runs the login screen: it restores saved settings into the form, checks the typed server code
 * against a lookup service, sends the credentials and, when the reply reports success, saves the
 * returned settings and opens MainActivity. onCreate loads preferences into static fields and
 * wires the listeners. It then starts the server check directly below API 23, or after runtime
 * permissions are settled on later versions. The ask task stores the returned dns list and may
 * offer an update; accepting it enqueues a download whose id is saved in preferences, so the
 * receiver registered in onStart can find the file and pass it to installAPK. installAPK compares
 * signatures before it launches the installer, and the login task parses a key=value reply and
 * persists it through SavePreferences.
 */
package com.fd;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code passed to requestPermissions in apppermission and matched again in
     * onRequestPermissionsResult to recognise that request's answer.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Stored under the "version" key by SavePreferences after a successful login.
     */
    int version = Build.VERSION.SDK_INT;
    /**
     * Fixed number stored under the "version_code" key alongside the login settings.
     */
    int version_code = 14;
    String app_version = "";
    SharedPreferences sp;
    HTTP http = new HTTP();
    /**
     * Keeps the update dialog to one showing: set true when the dialog is shown and back to false
     * only by its No button, so after Yes it is not offered again while this activity lives.
     */
    Boolean alert = false;
    /**
     * Parsed from the lookup reply's "apk" value and compared as a float against app_version.
     */
    float update_version;
    /**
     * Download-complete receiver, registered in onStart and unregistered in onStop.
     */
    DownLoadComplete dc;
    DownloadManager dm;
    DownloadManager.Request dmr;
    /**
     * Id returned by DownloadManager.enqueue, also saved in preferences under the download_id key.
     */
    long enqueue;
    /**
     * Preference key, not an id: the enqueued download's id is stored and read back under this
     * name.
     */
    String download_id = "download_id";
    /**
     * Filled from the finished download's title column and used as the file name inside the public
     * Downloads folder.
     */
    String title_apk;
    String app_name;
    /**
     * Loaded from preferences in onCreate; sp_lang is also changed by the language radio group,
     * and the login task writes these values back unchanged except sp_lang.
     */
    static String sp_username, sp_theme, sp_textsize, sp_lang, sp_server, sp_dns, sp_print_mode = "";
    static Boolean sp_remember;
    /**
     * Form values captured when the button is pressed or the server text changes; fm_server must
     * be set before an ask task runs because doInBackground reads it.
     */
    String fm_username, fm_password, fm_server, fm_lang;
    Boolean fm_remember;
    private LinearLayout ll_main;
    private TextInputLayout til_username, til_password, til_server;
    private TextInputEditText tie_username, tie_password, tie_server;
    private Button b_login;
    private RadioGroup rg_lang;
    private RadioButton rb_en, rb_cn, rb_bm;
    private CheckBox cb_remember;
    /**
     * Created in the login task's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog pd_loading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // declare shared preferences
        sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        // Preferences are read before setTheme and super.onCreate because the theme name is needed
        // before any view is inflated.
        sp_username = sp.getString("username", ""); // empty string as default
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_server = sp.getString("server", ""); // empty string as default
        // The "[]" default lets new JSONArray(sp_dns) parse to an empty array instead of throwing
        // when nothing is stored.
        sp_dns = sp.getString("dns", "[]"); // valid as json array string
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        sp_print_mode = sp.getString("print_mode", getString(R.string.default_print_mode));
        sp_remember = sp.getBoolean("remember", false); // default is false

        // get apk version
        PackageManager manager = this.getPackageManager();
        // versionName feeds the title and the float comparison with the update version; if the
        // lookup fails app_version stays an empty string.
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            app_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Lowercased name used as the prefix of the downloaded file name, e.g. name plus
        // "_1.6.apk".
        app_name = getString(R.string.app_name).toLowerCase(); // get apk name

        // override action bar theme and style
        setTheme(Utility.Theme(sp_theme));

        // setTheme above runs before super.onCreate and setContentView so the inflated layout
        // picks up the chosen theme.
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.b_login) + " v" + app_version);
        setContentView(R.layout.login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // attaching the layout to the toolbar object
        setSupportActionBar(toolbar); // setting toolbar as the ActionBar
        // The toolbar's own context gets a separate theme from Utility.ThemeToolbar so its style
        // can differ from the activity theme.
        Context context = toolbar.getContext(); // override toolbar theme style
        int themeLogin = Utility.ThemeToolbar(sp_theme);
        context.setTheme(themeLogin);

        // clear session cookie
        SharedPreferences.Editor et = sp.edit();
        // The stored "cookies" value is dropped each time this screen is created, so a new login
        // starts without it.
        et.remove("cookies");
        et.apply();

        // declare on touch listener, hides keyboard after touch anywhere on screen except keyboard
        View.OnTouchListener OnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on any touch of the background or the login button.
                Utility.hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so the button still receives its
                // click.
                return false;
            }
        };

        // initialize
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        til_username = (TextInputLayout) findViewById(R.id.til_username);
        til_password = (TextInputLayout) findViewById(R.id.til_password);
        til_server = (TextInputLayout) findViewById(R.id.til_server);
        tie_username = (TextInputEditText) findViewById(R.id.tie_username);
        tie_password = (TextInputEditText) findViewById(R.id.tie_password);
        tie_server = (TextInputEditText) findViewById(R.id.tie_server);
        rg_lang = (RadioGroup) findViewById(R.id.rg_lang);
        rb_en = (RadioButton) findViewById(R.id.rb_en);
        rb_cn = (RadioButton) findViewById(R.id.rb_cn);
        rb_bm = (RadioButton) findViewById(R.id.rb_bm);
        b_login = (Button) findViewById(R.id.b_login);
        cb_remember = (CheckBox) findViewById(R.id.cb_remember);

        // Alpha 10 out of 255 keeps the background nearly transparent.
        findViewById(R.id.ll_main).getBackground().setAlpha(10); // mostly transparent background

        tie_username.setInputType(tie_username.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        tie_password.setInputType(tie_password.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Server codes take no suggestions and open the keyboard in capitals; the AllCaps filter
        // below enforces capitals on whatever is typed or pasted.
        tie_server.setInputType(tie_server.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        tie_password.setTypeface(Typeface.DEFAULT);

        // attach on touch listener
        ll_main.setOnTouchListener(OnTouchListener);
        b_login.setOnTouchListener(OnTouchListener);

        // convert server input edit text to capital letters
        tie_server.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // The saved server is restored before the text watcher is attached, so restoring it
        // neither saves the value again nor starts a lookup.
        tie_server.setText(sp_server);

        tie_server.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each change to the server text, including every keystroke, saves the new value,
                // clears the stored dns list and starts its own lookup task.
                fm_server = tie_server.getText().toString();

                // server setup, empty dns preference
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("server", fm_server);
                // Removing dns marks the new server as unchecked until an ask reply with code 1
                // writes a fresh list.
                editor.remove("dns");
                editor.apply();
                new ask().execute("dns");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        rg_lang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = rg_lang.getCheckedRadioButtonId();
                // Empty locale is the fallback if no known button is checked.
                Locale locale = new Locale("");
                Configuration config = new Configuration();

                if (id == R.id.rb_en) {
                    sp_lang = "en";
                    locale = new Locale("en", "US");
                } else if (id == R.id.rb_cn) {
                    // Stored code "za" with region CN stands for the Chinese option; the login
                    // task maps it to "chs".
                    sp_lang = "za";
                    locale = new Locale("za", "CN");
                } else if (id == R.id.rb_bm) {
                    sp_lang = "ms-rMY";
                    locale = new Locale("ms", "MY");
                }
                // updateConfiguration switches this context's resources, so the getString calls
                // below return text in the new language.
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                // Views that are already inflated keep their old text, so the title, hints, button
                // and checkbox labels are set again by hand.
                setTitle(getString(R.string.b_login) + " v" + app_version);
                til_username.setHint(getString(R.string.user_id));
                til_password.setHint(getString(R.string.password));
                b_login.setText(getString(R.string.b_login));
                cb_remember.setText(R.string.remember);
            }
        });

        // load preference value and assign to view
        Log.d("lang", sp_lang);

        // Checking a button fires the listener above, which applies the stored language to
        // resources and labels; any unrecognised value falls back to English.
        if (sp_lang.equals("ms-rMY")) {
            rg_lang.check(R.id.rb_bm);
        } else if (sp_lang.equals("za")) {
            rg_lang.check(R.id.rb_cn);
        } else {
            rg_lang.check(R.id.rb_en);
        }
        // Only the username is restored when remember is set; the password field always starts
        // empty.
        if (sp_remember == true) {
            tie_username.setText(sp_username);
            cb_remember.setChecked(true);
        }

        // login button click
        b_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fm_username = tie_username.getText().toString();
                fm_password = tie_password.getText().toString();
                // Read at click time and later saved, so unchecking the box before login turns off
                // username restoring next time.
                fm_remember = cb_remember.isChecked();

                // Maps the stored language code to the server's code: "ms-rMY" becomes "bm", "za"
                // becomes "chs", anything else "en".
                if (sp_lang.equals("ms-rMY"))
                    fm_lang = "bm";
                else if (sp_lang.equals("za"))
                    fm_lang = "chs";
                else
                    fm_lang = "en";
                // Both fields must be non-empty; otherwise the click does nothing and shows no
                // message.
                if (!fm_username.equals("") & !fm_password.equals("")) {
                    new login().execute();
                }
            }
        });

        // check AppPermission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //call your logic for >= 23 version
            apppermission();
        } else {
            // normal logic

            if (sp_server.equals("")) {
                // Below API 23 the server check starts here without a permission step; setting the
                // default text also fires the watcher, which saves it and clears dns.
                tie_server.setText(getString(R.string.default_server));
                fm_server = tie_server.getText().toString();
                new ask().execute();
            } else {
                // With a saved server, a non-empty stored dns list means the last lookup
                // succeeded, so the server is checked again; an empty or unparsable list marks it
                // invalid without a network call.
                JSONArray arr = new JSONArray();
                try {
                    arr = new JSONArray(sp_dns);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (arr.length() > 0) {
                    fm_server = tie_server.getText().toString();
                    new ask().execute();
                } else {
                    fm_server = tie_server.getText().toString();
                    tie_server.setError("Server Invalid: " + fm_server);
                }
            }
        }
    }

    /**
     * Writes every value through one editor with a single apply, and also sets "login" to true.
     * Parameters run allowB, allowS, allowX, allowA, so callers must keep that order; keys are
     * written by name, so the write order does not matter.
     */
    private void SavePreferences(String svr_id, String role, String allowB, String allowS, String allowX, String allowA, String allow3D, String allowDec, String allowSuper, String allow2D, String allow5D, String allow6D, String allowHH, String smsSender, String maxItems, String maxBet, String syntax, String commRate, String pusing3D, String voidTkt, String havePR, String announce, String systime, String other, String username, String password, String theme, String textsize, String lang, String print_mode, Boolean remember, int version, int version_code) {
        SharedPreferences.Editor et = sp.edit();

        et.putString("svr_id", svr_id);
        et.putString("role", role);
        et.putString("allowB", allowB);
        et.putString("allowS", allowS);
        et.putString("allowA", allowA);
        et.putString("allowX", allowX);
        et.putString("allow3D", allow3D);
        et.putString("allowDec", allowDec);
        et.putString("allowSuper", allowSuper);
        et.putString("allow2D", allow2D);
        et.putString("allow5D", allow5D);
        et.putString("allow6D", allow6D);
        et.putString("allowHH", allowHH);
        et.putString("smsSender", smsSender);
        et.putString("maxItems", maxItems);
        et.putString("maxBet", maxBet);
        et.putString("syntax", syntax);
        et.putString("commRate", commRate);
        et.putString("pusing3D", pusing3D);
        et.putString("voidTkt", voidTkt);
        et.putString("havePR", havePR);
        et.putString("announce", announce);
        et.putString("systime", systime);
        et.putString("other", other);
        et.putString("username", username);
        et.putString("password", password);
        et.putString("theme", theme);
        et.putString("textsize", textsize);
        et.putString("lang", lang);
        et.putString("print_mode", print_mode);
        et.putBoolean("remember", remember);
        et.putBoolean("login", true);
        et.putInt("version", version);
        et.putInt("version_code", version_code);

        et.apply();
    }

    @Override
    protected void onStart() {
        // The receiver is registered while the activity is started, so only downloads that finish
        // in that window trigger an install from here.
        super.onStart();
        dc = new DownLoadComplete();
        registerReceiver(dc, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; dc is replaced with a new receiver there each
        // time.
        unregisterReceiver(dc);
    }

    protected void installAPK(String downloadTitle) {
        // The file is expected in the public Downloads folder under the download's title.
        String filePath = Environment.getExternalStorageDirectory().getPath()+ "/"+ Environment.DIRECTORY_DOWNLOADS+"/" + downloadTitle;
        // A package whose signatures differ from the installed app's is refused with the generic
        // error message and never opened.
        if (!matchesInstalledSignature(new File(filePath))) {
            Toast.makeText(LoginActivity.this, getString(R.string.msg_error), Toast.LENGTH_LONG).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(Environment.getExternalStorageDirectory().getPath(), Environment
                    .DIRECTORY_DOWNLOADS);
            File apk = new File(file, downloadTitle);
            String packageName = getApplicationContext().getPackageName();
            Uri apkURI = FileProvider.getUriForFile(this, packageName + ".fileprovider", apk);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
            // Grants read and write access on the URI to every activity that can handle the
            // install intent, so whichever installer opens can read the file.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                this.grantUriPermission(resolveInfo.activityInfo.packageName, apkURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(intent);
            // The app's own process is ended right after the installer is launched, leaving the
            // installer in front.
            Process.killProcess(Process.myPid());
        } else {
            // Below API 24 a plain file URI is passed to the installer directly.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            startActivity(install);
            Process.killProcess(Process.myPid());
        }
    }

    private boolean matchesInstalledSignature(File apk) {
        PackageManager pm = getPackageManager();
        // Reads the signatures stored inside the downloaded archive without installing it.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // No parsable archive, no signatures, or a different package name all count as no match.
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so order does not matter, but the archive must
            // carry exactly the installed app's signatures, no more and no fewer.
            return installed.signatures != null
                    && new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be found, the download is treated as not
            // matching.
            return false;
        }
    }
    /**
     * Reacts to download completion by looking up the download recorded in preferences and
     * installing it.
     */
    private class DownLoadComplete extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            // Looks up the id saved under download_id (0 if none) rather than the id carried by
            // the broadcast, so the last enqueued download is queried whichever download finished.
            query.setFilterById(sp.getLong(download_id, 0));
            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = dm.query(query);
            // If the query finds no row, title_apk keeps its previous value, which is null until a
            // download has been seen.
            if (c.moveToFirst()) {
                title_apk = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            }
            c.close();
            // The filter only admits ACTION_DOWNLOAD_COMPLETE; the action is still compared before
            // installing.
            if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                installAPK(title_apk);
            }
        }
    }

    /**
     * Sends the login request and turns the reply into settings. Each field starts empty, so a key
     * missing from the reply is saved as an empty string, and other collects lines with unknown
     * keys.
     */
    class login extends AsyncTask<String, String, String> {
        String rid = "";
        String rexp = "";
        String svr_id = "";
        String role = "";
        String allowB = "";
        String allowS = "";
        String allowA = "";
        String allowX = "";
        String allow3D = "";
        String allowDec = "";
        String allowSuper = "";
        String allow2D = "";
        String allow5D = "";
        String allow6D = "";
        String allowHH = "";
        String smsSender = "";
        String maxItems = "";
        String maxBet = "";
        String syntax = "";
        String commRate = "";
        String pusing3D = "";
        String voidTkt = "";
        String havePR = "";
        String announce = "";
        String systime = "";
        StringBuilder other = new StringBuilder();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // showing progress dialog
            pd_loading = new ProgressDialog(LoginActivity.this);
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        /*send login request*/
        protected String doInBackground(String... args) {
            // Uri.Builder is used only to assemble the query parameters, which
            // HTTP.checkHTTPServer receives together with the method name POST.
            Uri.Builder builder_login = new Uri.Builder()
                    .appendQueryParameter("uid", fm_username)
                    .appendQueryParameter("pwd", fm_password)
                    .appendQueryParameter("chkua", "Y")
                    .appendQueryParameter("lang", fm_lang)
                    .appendQueryParameter("op", "login");
            return http.checkHTTPServer(LoginActivity.this, "POST", builder_login);
        }

        /* after get data from url */
        protected void onPostExecute(String result) {
            pd_loading.dismiss();
            Log.d("res", result);
            // The four transport status strings each map to their own message; any other reply is
            // either SERVER-INVALID or a login answer.
            if (result.equals("NO-CONNECTION") | result.equals("URL-INVALID") | result.equals("TIMEOUT") | result.equals("ERROR")) {
                String msg = "";
                msg = (result.equals("NO-CONNECTION")) ? getString(R.string.msg_no_connection) : msg;
                msg = (result.equals("URL-INVALID")) ? getString(R.string.msg_url_invalid) : msg;
                msg = (result.equals("TIMEOUT")) ? getString(R.string.msg_timeout) : msg;
                msg = (result.equals("ERROR")) ? getString(R.string.msg_error) : msg;
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
            } else if (result.equals("SERVER-INVALID")) {
                // The server field gets the error and focus so the user can change the code.
                tie_server.setError("Server Invalid: " + tie_server.getText().toString());
                tie_server.requestFocus();
            } else {
                // The reply is one key=value pair per line; a later line with the same key
                // overwrites an earlier one.
                String[] temp = result.split("\n");
                for (String t : temp) {
                    // Limit 2 splits only at the first '=', so "rexp=a=b" gives key "rexp" and
                    // value "a=b".
                    String tmp[] = t.split("=", 2);
                    if (tmp[0].equals("rid")) {
                        rid = tmp[1];
                    } else if (tmp[0].equals("rexp")) {
                        rexp = tmp[1];
                    } else if (tmp[0].equals("svr_id")) {
                        svr_id = tmp[1];
                    } else if (tmp[0].equals("role")) {
                        role = tmp[1];
                    } else if (tmp[0].equals("allowB")) {
                        allowB = tmp[1];
                    } else if (tmp[0].equals("allowS")) {
                        allowS = tmp[1];
                    } else if (tmp[0].equals("allowA")) {
                        allowA = tmp[1];
                    } else if (tmp[0].equals("allowX")) {
                        allowX = tmp[1];
                    } else if (tmp[0].equals("allow3D")) {
                        allow3D = tmp[1];
                    } else if (tmp[0].equals("allowDec")) {
                        allowDec = tmp[1];
                    } else if (tmp[0].equals("allowSuper")) {
                        allowSuper = tmp[1];
                    } else if (tmp[0].equals("allow2D")) {
                        allow2D = tmp[1];
                    } else if (tmp[0].equals("allow5D")) {
                        allow5D = tmp[1];
                    } else if (tmp[0].equals("allow6D")) {
                        allow6D = tmp[1];
                    } else if (tmp[0].equals("allowHH")) {
                        allowHH = tmp[1];
                    } else if (tmp[0].equals("smsSender")) {
                        smsSender = tmp[1];
                    } else if (tmp[0].equals("maxItems")) {
                        maxItems = tmp[1];
                    } else if (tmp[0].equals("maxBet")) {
                        maxBet = tmp[1];
                    } else if (tmp[0].equals("syntax")) {
                        syntax = tmp[1];
                    } else if (tmp[0].equals("commRate")) {
                        commRate = tmp[1];
                    } else if (tmp[0].equals("pusing3D")) {
                        pusing3D = tmp[1];
                    } else if (tmp[0].equals("voidTkt")) {
                        voidTkt = tmp[1];
                    } else if (tmp[0].equals("havePR")) {
                        havePR = tmp[1];
                    } else if (tmp[0].equals("announce")) {
                        announce = tmp[1];
                    } else if (tmp[0].equals("systime")) {
                        systime = tmp[1];
                    } else if (tmp.length > 1) {
                        // Unknown keys keep only their value, with each literal backslash-n turned
                        // into a real line break and ". " appended, e.g. "x=Hi\nThere" adds "Hi",
                        // a newline, "There. ".
                        other.append(tmp[1].replace("\\n", System.getProperty("line.separator")) + ". ");
                    }
                }

                // Only an rid of "0" opens the main screen; any other value, including a missing
                // rid, shows rexp in an error dialog.
                if (rid.equals("0")) {
                    // From API 21 finishAndRemoveTask also removes the login task from the
                    // recent-apps list; older versions just finish.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(i);
                    // Saves sp_lang as it stands now, so a language picked on this screen
                    // persists, together with the typed username, password and remember choice.
                    SavePreferences(svr_id, role, allowB, allowS, allowX, allowA, allow3D, allowDec, allowSuper, allow2D, allow5D, allow6D, allowHH, smsSender, maxItems, maxBet, syntax, commRate, pusing3D, voidTkt, havePR, announce, systime, other.toString(), fm_username, fm_password, sp_theme, sp_textsize, sp_lang, sp_print_mode, fm_remember, version, version_code);
                } else {
                    // The dialog message is the rexp value from the reply; OK only closes the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(getString(R.string.dt_error));
                    builder.setMessage(rexp);
                    builder.setPositiveButton(getString(R.string.b_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Checks the server code with the lookup service, stores its dns list and offers an update
     * when the reply reports a newer package version.
     */
    private class ask extends AsyncTask<String, String, String> {
        /*before get server url*/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /*get server url*/
        protected String doInBackground(String... args) {
            // The server code is the only parameter sent.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("server", fm_server);
            return http.ASKserver(LoginActivity.this, "POST", builder);
        }

        /* after get data from url*/
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("NO-CONNECTION") | result.equals("URL-INVALID") | result.equals("TIMEOUT") | result.equals("ERROR")) {
                String msg = "";
                msg = (result.equals("NO-CONNECTION")) ? getString(R.string.msg_no_connection) : msg;
                msg = (result.equals("URL-INVALID")) ? getString(R.string.msg_url_invalid) : msg;
                msg = (result.equals("TIMEOUT")) ? getString(R.string.msg_timeout) : msg;
                msg = (result.equals("ERROR")) ? getString(R.string.msg_error) : msg;
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
            } else {

                /* check response */
                int code = 0;
                // Both start empty so a reply that fails to parse leaves code at 0 and takes the
                // invalid-server branch below.
                JSONObject obj_seq = new JSONObject();
                JSONArray arr_dns = new JSONArray();
                try {

                    /* get value from response */
                    JSONObject json = new JSONObject(result);
                    // The inner catch covers missing or mistyped keys in a valid JSON object; the
                    // outer one covers a reply that is not JSON at all.
                    try {
                        code = json.getInt("code");
                        String message = json.getString("message");

                        // Only code 1 reads content; its "apk" string becomes the offered version
                        // and "dns" the server list.
                        if (code == 1) {
                            // get server_url
                            JSONObject content_json = json.getJSONObject("content");
                            // update_version is a field, so a value from an earlier reply remains
                            // if this reply does not set it.
                            update_version = Float.valueOf(content_json.getString("apk"));
                            arr_dns = content_json.getJSONArray("dns");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    Log.d("JSON Parser", "Error parsing data " + e.toString());
                }

                /* if success */
                if (code == 1) {
                    // write dns to shared preferences
                    SharedPreferences.Editor et = sp.edit();
                    // The stored list is what onCreate and the update download later read; its
                    // first entry is used as the download host.
                    et.putString("dns", arr_dns.toString());
                    et.apply();

                    // setError with a custom icon is used to show a success marker on the server
                    // field.
                    tie_server.setError("Server OK", getResources().getDrawable(R.drawable.ic_allow));
                    // Versions compare as floats, e.g. an "apk" of "1.6" against a versionName of
                    // "1.5" offers the update.
                    if (update_version > Float.parseFloat(app_version)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(getString(R.string.dt_update));
                        builder.setMessage(getString(R.string.msg_update).replace("#NEW_VERSION#", String.valueOf(update_version)));
                        builder.setNegativeButton(getString(R.string.b_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                alert = false;
                            }
                        });
                        builder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Local file name is the lowercased app name, an underscore, the
                                // float version and ".apk", e.g. "_1.6.apk" for 1.6.
                                String apkname = app_name + "_" + update_version + ".apk";
                                String s = "";

                                // get dns list
                                SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                String dns_list = sp.getString("dns", "[]"); // valid as json array string
                                JSONArray arr_s = new JSONArray();
                                try {
                                    arr_s = new JSONArray(dns_list);
                                    // The first dns entry is taken as the host and prefixed with
                                    // https; an empty list leaves s empty.
                                    if (arr_s.length() > 0) {
                                        // get main dns
                                        String server = arr_s.getString(0);
                                        s = "https://" + server;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // self download apk
                                dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                // Downloads a fixed path on that host into the public Downloads
                                // folder under apkname, so the receiver later finds it by title.
                                dmr = new DownloadManager.Request(Uri.parse(s + "/apk/fd.apk"));
                                dmr.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkname);
                                enqueue = dm.enqueue(dmr);
                                SharedPreferences.Editor et = sp.edit();
                                // The download id is stored under download_id so DownLoadComplete
                                // can query this download once it finishes.
                                et.putLong(download_id, enqueue);
                                et.apply();
                            }
                        });
                        // Only one update dialog is shown even when several lookups succeed in a
                        // row.
                        if (alert == false) {
                            alert = true;
                            builder.show();
                        }
                    }
                } else {
                    // Any parse failure or a code other than 1 marks the server as invalid.
                    tie_server.setError("Server Invalid: " + fm_server);
                }
            }
        }
    }
    /**
     * Collects the ungranted permissions out of five; apppermission asks for them, or runs the
     * server check when none are missing.
     */
    private void apppermission() {
        // Holds readable labels only for permissions whose addPermission call returned false, i.e.
        // ungranted with no rationale to show.
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Read Phone");
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsNeeded.add("Read Contacts");
        if (!addPermission(permissionsList, Manifest.permission.SEND_SMS))
            permissionsNeeded.add("Send SMS");
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read Storage");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write Storage");

        if (permissionsList.size() > 0)
        {
            // When any ungranted permission has no rationale flag, as on first launch, a dialog
            // lists their labels first; OK then requests all missing permissions and Cancel ends
            // the app.
            if (permissionsNeeded.size() > 0)
            {
                // Need Rationale
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                // Joins the labels with commas, e.g. "You need to grant access to Read Phone, Send
                // SMS".
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]),
                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                });
                return;
            }
            // When every missing permission already has the rationale flag, the system request is
            // made without the extra dialog.
            ActivityCompat.requestPermissions(LoginActivity.this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }
        else {



            // All permissions granted: same server check as the pre-API-23 branch in onCreate.
            if (sp_server.equals("")) {
                tie_server.setText(getString(R.string.default_server));
                fm_server = tie_server.getText().toString();
                new ask().execute();

            } else {
                JSONArray arr = new JSONArray();
                try {
                    arr = new JSONArray(sp_dns);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (arr.length() > 0) {
                    fm_server = tie_server.getText().toString();
                    new ask().execute();
                } else {
                    fm_server = tie_server.getText().toString();
                    tie_server.setError("Server Invalid: " + fm_server);
                }
            }
        }
    }

    private boolean addPermission(List<String> permissionsList, String permission) {
        // Adds the permission to the list when it is not granted.
        if (ContextCompat.checkSelfPermission(LoginActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, permission))
                return false;
        }
        // Returns true when the permission is granted or the system says a rationale should be
        // shown; false only for an ungranted permission without that flag.
        return true;
    }
    /**
     * Decides whether to continue to the server check or ask for permissions again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // Every permission starts as granted, so one absent from the result arrays, such
                // as one already granted before the request, does not block; each result then
                // overwrites its entry.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check that all requested permissions are granted
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        ) {
                    // All Permissions Granted
                    if (sp_server.equals("")) {
                        // Same server check as in onCreate; setting the default text also fires
                        // the server watcher.
                        tie_server.setText(getString(R.string.default_server));
                        fm_server = tie_server.getText().toString();
                        new ask().execute();
                    } else {
                        // fm_server must be set before ask runs because its doInBackground reads
                        // this field.
                        fm_server = tie_server.getText().toString();
                        JSONArray arr = new JSONArray();
                        try {
                            arr = new JSONArray(sp_dns);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (arr.length() > 0) {
                            new ask().execute();
                        } else {
                            fm_server = tie_server.getText().toString();
                            tie_server.setError("Server Invalid: " + fm_server);
                        }
                    }
                } else {
                    // Permission Denied
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage("Some Permission is Denied. \nPlease Granted All Permission.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // OK calls apppermission again, so the user is asked repeatedly
                                // until all five are granted or Cancel there ends the app.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    apppermission();
                                }
                            })
                            .create()
                            .show();
                }
            }
            break;
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }
    /**
     * Shows a message whose OK runs the given listener and whose Cancel terminates the whole
     * process.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // System.exit(0) ends the process immediately, not just this activity.
                        System.exit(0);
                    }
                })
                .create()
                .show();
    }
}
