/*
 * Builds the app's main screen. It reads the saved login, theme, text size and printer settings
 * from the default shared preferences into static fields, applies the theme, and fills a
 * navigation drawer with a two-level expandable menu built from string-array resources. Each group
 * or child click is matched by its visible text against string resources, and then starts another
 * activity, swaps a fragment into the container with uid and pwd as arguments, shows an about
 * dialog, or logs out and ends the process. At creation a background task posts a "draw" request,
 * parses the key=value reply, and either saves the draw fields to preferences or opens the login
 * screen, depending on the returned rid.
 */
package com.fd;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Also registered as the NavigationView item listener, but every navigation item only closes the
 * drawer; the real menu is the expandable list inside the drawer.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shown inside the drawer; onWindowFocusChanged uses its width to place the group indicator.
     */
    private ExpandableListView list;
    ExpandableListAdapter list_adapter;
    /**
     * Filled once in onCreate and joined into the about dialog text. app_version stays null if the
     * package lookup fails, and the exit label then ends in "vnull".
     */
    String app_version, app_name, phone_model, and_version, printer;
    /**
     * Holds the labelled line "Print Mode: ..." for the about dialog, built from sp_print_mode,
     * which is the raw stored value.
     */
    String print_mode = "";
    /**
     * Used only by loaddrawdays to send the draw request.
     */
    HTTP http = new HTTP();
    SharedPreferences sp;
    DrawerLayout drawer;
    /**
     * Static, so the adapter, the async task and other classes can read them without an instance.
     * uid and pwd are copies of the saved username and password, and every screen opened from the
     * menu gets them. pwd and sp_print_mode start as "" until onCreate runs.
     */
    static String uid, sp_username, sp_password, pwd = "", sp_theme, sp_textsize, sp_lang, sp_print_mode = "", sp_PRINTER_Name, sp_PRINTER_MAC_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the theme has to be chosen before the
        // activity creates its views.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_username = sp.getString("username", "");
        sp_password = sp.getString("password", "");
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        // "0" is the print mode when none has been saved; the about dialog then shows "Print Mode:
        // 0".
        sp_print_mode = sp.getString("print_mode", "0");
        sp_PRINTER_Name = sp.getString("PRINTER_Name", "");
        sp_PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");
        uid = sp_username;
        pwd = sp_password;

        // Only "L" and "D" reach Utility.Theme, and both branches make the same call. Any other
        // stored value keeps the theme declared for the activity.
        if (sp_theme.equals("L")) {
            this.setTheme(Utility.Theme(sp_theme));
        } else if (sp_theme.equals("D")) {
            this.setTheme(Utility.Theme(sp_theme));
        }
        // Called after setTheme so that the theme picked above is the one used when the content
        // view is inflated.
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.menu);

        setContentView(R.layout.activity_main);
        AppBarLayout abl = (AppBarLayout) findViewById(R.id.appbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own context gets a theme that matches sp_theme, separate from the activity
        // theme.
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle follows drawer open and close events to animate the toolbar's menu icon.
        // syncState makes that icon match the drawer's state at start.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        try {
            // If the package lookup throws, the exception is ignored and app_version remains null.
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        app_name = getString(R.string.app_name);
        phone_model = "Model: " + Build.MODEL;
        and_version = "Android Version: " + Build.VERSION.RELEASE;
        // Printer name and MAC default to "", so with nothing saved this reads "Printer:  " with
        // two spaces.
        printer = "Printer: " + sp_PRINTER_Name + " " + sp_PRINTER_MAC_ID;
        print_mode = "Print Mode: " + sp_print_mode;

        View v = navigationView.getHeaderView(0);
        TextView tv_header_name = (TextView) v.findViewById(R.id.tv_header_name);
        // The expandable list is looked up by the framework id android.R.id.list, so the layout
        // must give it that id.
        list = (ExpandableListView) findViewById(android.R.id.list);
        // The adapter reads all its string arrays from resources when it is constructed, so the
        // menu content is fixed for the life of this activity.
        list_adapter = new BaseExpandableListAdapterExample();
        list.setAdapter(list_adapter);
        // Greets the user with the stored username, which is "" when no login is saved.
        tv_header_name.setText(getString(R.string.welcome) + ", " + sp_username);
        TextViewCompat.setTextAppearance(tv_header_name, Utility.TextSize(sp_textsize));
        // Runs without waiting; the reply is handled later on the UI thread, after the listeners
        // below are set up.
        new loaddrawdays().execute();

        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                String groupname = "";
                Bundle args = new Bundle();
                Fragment f;
                FragmentTransaction ftransaction;

                if (list_adapter.getGroup(groupPosition).toString().equals(getString(R.string.exit))) {
                    groupname = list_adapter.getGroup(groupPosition).toString() + " v" + app_version;
                } else {
                    groupname = list_adapter.getGroup(groupPosition).toString();
                }

                // Groups are told apart only by their text, so entries in R.array.groups must
                // equal these string resources exactly. A group matching none of them does nothing
                // here and simply expands or collapses.
                if (groupname.equals(getString(R.string.bet_4d))) {
                    Intent intent = new Intent(getApplicationContext(), Bet4DActivity.class);
                    startActivity(intent);
                    // startActivity only queues the launch; the new activity is created after this
                    // handler returns, so its static uid and pwd are set before it runs.
                    Bet4DActivity.uid = uid;
                    Bet4DActivity.pwd = pwd;
                } else if (groupname.equals(getString(R.string.bet_5d))) {
                    Intent intent = new Intent(getApplicationContext(), Bet5DActivity.class);
                    startActivity(intent);
                    Bet5DActivity.uid = uid;
                    Bet5DActivity.pwd = pwd;
                } else if (groupname.equals(getString(R.string.bet_6d))) {
                    Intent intent = new Intent(getApplicationContext(), Bet6DActivity.class);
                    startActivity(intent);
                    Bet6DActivity.uid = uid;
                    Bet6DActivity.pwd = pwd;
                } else if (groupname.equals(getString(R.string.bet_form))) {
                    Intent intent = new Intent(getApplicationContext(), NewBet4DActivity.class);
                    startActivity(intent);
                    NewBet4DActivity.uid = uid;
                    NewBet4DActivity.pwd = pwd;
                } else if (groupname.equals(getString(R.string.draw_result))) {
                    // Each fragment screen gets the credentials through its arguments bundle
                    // rather than static fields.
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentResult();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    // Every fragment is put in R.id.container under the same tag "fd2", so each
                    // choice replaces whatever screen was there. commitAllowingStateLoss lets the
                    // commit go through even after the activity state has been saved.
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                    // Fragment groups close the drawer. The activity-launching groups above leave
                    // it open behind the new screen.
                    drawer.closeDrawer(GravityCompat.START);
                } else if (groupname.equals(getString(R.string.bet_history))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentBetHistory();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                    drawer.closeDrawer(GravityCompat.START);
                } else if (groupname.equals(getString(R.string.change_password))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentChangePassword();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                    drawer.closeDrawer(GravityCompat.START);
                } else if (groupname.equals(getString(R.string.exit) + " v" + app_version)) {
                    // Utility.logout runs first, then the UI thread pauses 200 ms before the
                    // process is killed. An interrupt during the pause is printed and the kill
                    // still goes ahead.
                    Utility.logout(getApplicationContext());
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(-1);
                }

                // Returning false lets the list do its default expand or collapse for groups that
                // have children.
                return false;
            }
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are matched by their text in the same way as groups, against the arrays
                // listed in the adapter's children table.
                String childname = list_adapter.getChild(groupPosition, childPosition).toString();
                Bundle args = new Bundle();
                Fragment f;
                FragmentTransaction ftransaction;
                // Child screens follow the same pattern as the group screens: a fresh bundle
                // holding uid and pwd, then the fragment replaces the container under tag "fd2".
                if (childname.equals(getString(R.string.total_ticket))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentTotalTicket();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.win_summary))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    // The "rpt" argument picks the report that FragmentReport shows. The branches
                    // below pass "wins", "wins1", "win", "sum" or "dln".
                    args.putString("rpt", "wins");
                    f = new FragmentReport();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.win_summary1))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "wins1");
                    f = new FragmentReport();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.win_detail))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "win");
                    f = new FragmentReport();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.settle_upline))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "sum");
                    f = new FragmentReport();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.settle_downline))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "dln");
                    f = new FragmentReport();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.draw_days))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentDrawDays();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.bet_hh))) {
                    // As with the bet groups, the static credentials are set right after
                    // startActivity and before the new activity is created.
                    Intent intent = new Intent(getApplicationContext(), BetHHActivity.class);
                    startActivity(intent);
                    BetHHActivity.uid = uid;
                    BetHHActivity.pwd = pwd;
                } else if (childname.equals(getString(R.string.bet_history_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentBetHistoryHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.draw_days_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentDrawDaysHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.total_ticket_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentTotalTicketHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.win_summary_hh))) {
                    // The hua_hui reports reuse the same "rpt" codes as the plain reports, but go
                    // to FragmentReportHH.
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "wins");
                    f = new FragmentReportHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.win_summary1_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "wins1");
                    f = new FragmentReportHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.win_detail_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "win");
                    f = new FragmentReportHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.settle_upline_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "sum");
                    f = new FragmentReportHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.settle_downline_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    args.putString("rpt", "dln");
                    f = new FragmentReportHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.question_hh))) {
                    args.putString("uid", uid);
                    args.putString("pwd", pwd);
                    f = new FragmentQuestionAnswerHH();
                    f.setArguments(args);
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.input_format))) {
                    // The input format screen is the only fragment here that gets no arguments.
                    f = new FragmentInputFormat();
                    ftransaction = getSupportFragmentManager().beginTransaction();
                    ftransaction.replace(R.id.container, f, "fd2");
                    ftransaction.commitAllowingStateLoss();
                } else if (childname.equals(getString(R.string.about))) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.about));
                    // Joins the values prepared in onCreate, one per line, with a blank line after
                    // the version.
                    alertDialogBuilder.setMessage(app_name + "\nVersion " + app_version + "\n\n" + phone_model + "\n" + and_version + "\n" + printer + "\n" + print_mode);
                    alertDialogBuilder.setPositiveButton(getString(R.string.b_ok),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // The single OK button just dismisses the dialog.
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else if (childname.equals(getString(R.string.app_usage_style))) {
                    // The app usage style and printer screens get no credentials.
                    Intent intent = new Intent(getApplicationContext(), AppUsageStyleActivity.class);
                    startActivity(intent);
                } else if (childname.equals(getString(R.string.bluetooth_printer))) {
                    Intent intent = new Intent(getApplicationContext(), BluetoothPrinterActivity.class);
                    startActivity(intent);
                }
                // Runs after every child click, including those that start activities, so the
                // drawer is closed when the user comes back.
                drawer.closeDrawer(GravityCompat.START);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is already closed does it ask to
        // exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.dt_confirmation));
            alertDialogBuilder.setMessage("Exit?");
            // A null listener means "No" only dismisses the dialog.
            alertDialogBuilder.setNegativeButton(getString(R.string.b_no), null);
            alertDialogBuilder.setPositiveButton(getString(R.string.b_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Ends the process with status 0 without calling Utility.logout, unlike the
                    // exit menu group.
                    System.exit(0);
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Returns true without inflating any menu resource, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings is consumed but does nothing; any other item falls through to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finds the same drawer view that the drawer field already holds. Every navigation item
        // only closes it.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Placed here because the list has a real width only after layout, and the method runs
        // again on every focus change.
        super.onWindowFocusChanged(hasFocus);

        // The width of this drawable sets the width of the indicator area. With a list 720 px wide
        // and a 48 px drawable, the indicator sits between 672 and 720, at the right edge.
        int indicatorWidth = getResources().getDrawable(R.drawable.ic_menu_camera).getMinimumWidth();
        // Before API 18 absolute bounds are used; from API 18 on, relative bounds are used so the
        // indicator follows layout direction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            list.setIndicatorBounds(list.getWidth() - indicatorWidth, list.getWidth());
        } else {
            list.setIndicatorBoundsRelative(list.getWidth() - indicatorWidth, list.getWidth());
        }
    }

    /**
     * Fetches draw information for the logged-in user. Its fields start empty and are filled only
     * from keys found in the reply, and onCreate starts a new instance each time it runs.
     */
    class loaddrawdays extends AsyncTask<String, String, String> {
        /**
         * Any key that is missing from the reply keeps its "" value, and that "" is what gets
         * saved.
         */
        String rid = "", rexp = "", draw_date1 = "", draw_date = "", draw_code2 = "", draw_code1 = "", draw_code = "", draw_list = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Form parameters uid, pwd and op=draw are sent by POST through HTTP.checkHTTPServer,
            // which returns either the reply body or one of the error words tested below.
            Uri.Builder uriBuilder = new Uri.Builder().appendQueryParameter("uid", uid).appendQueryParameter("pwd", pwd).appendQueryParameter("op", "draw");
            return http.checkHTTPServer(MainActivity.this, "POST", uriBuilder);
        }

        @Override
        protected void onPostExecute(String result) {
            // The four error words each map to their own message, shown in a long toast. Nothing
            // is stored and nothing is opened.
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")){
                String msg = "";
                if (result.equals("NO-CONNECTION")) {
                    msg = MainActivity.this.getString(R.string.msg_no_connection);
                }
                if (result.equals("URL-INVALID")) {
                    msg = MainActivity.this.getString(R.string.msg_url_invalid);
                }
                if (result.equals("TIMEOUT")) {
                    msg = MainActivity.this.getString(R.string.msg_timeout);
                }
                if (result.equals("ERROR")) {
                    msg = MainActivity.this.getString(R.string.msg_error);
                }
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            } else {
                // Each reply line is split at its first '=' only, so a value may itself contain
                // '='. For example, "draw_list=a=b" gives key draw_list and value "a=b". Unknown
                // keys are skipped, and a repeated key keeps its last value.
                String[] lines = result.split("\n");
                for(int i=0;i<lines.length;i++){
                    String[] values = lines[i].split("=", 2);
                    if (values[0].equals("rid")) {
                        rid = values[1];
                    } else if (values[0].equals("rexp")) {
                        rexp = values[1];
                    } else if (values[0].equals("draw_date1")) {
                        draw_date1 = values[1];
                    } else if (values[0].equals("draw_date")) {
                        draw_date = values[1];
                    } else if (values[0].equals("draw_code2")) {
                        draw_code2 = values[1];
                    } else if (values[0].equals("draw_code1")) {
                        draw_code1 = values[1];
                    } else if (values[0].equals("draw_code")) {
                        draw_code = values[1];
                    } else if (values[0].equals("draw_list")) {
                        draw_list = values[1];
                    }
                }

                // rid "0" or "4" saves the six draw fields. rid "3", "10", "11", "12" or "14"
                // sends the user to LoginActivity and closes this screen. Any other rid, including
                // "" when there is no rid line, does nothing.
                if(rid.equals("0") || rid.equals("4")) {
                    // store the draw information for later screens
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).edit();
                    editor.putString("draw_date1", draw_date1);
                    editor.putString("draw_date", draw_date);
                    editor.putString("draw_code2", draw_code2);
                    editor.putString("draw_code1", draw_code1);
                    editor.putString("draw_code", draw_code);
                    editor.putString("draw_list", draw_list);
                    editor.apply();
                } else if(rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class);
                    MainActivity.this.startActivity(intent);
                    // Finishing removes the menu from the back stack, so Back on the login screen
                    // does not return here.
                    MainActivity.this.finish();
                }
            }
        }
    }

    /**
     * Serves the drawer menu from resources: group i of R.array.groups uses row i of children as
     * its items and entry i of R.array.icons as its icon. The three arrays must stay in the same
     * order, and groups may not have more entries than children has rows.
     */
    protected class BaseExpandableListAdapterExample extends BaseExpandableListAdapter {

        /**
         * Field initializers run top to bottom, and every array here must be loaded before
         * children below is built from them.
         */
        public String[] groups = getResources().getStringArray(R.array.groups);
        public String[] icons = getResources().getStringArray(R.array.icons);
        public String[] bet_4d = getResources().getStringArray(R.array.bet_4d);
        public String[] bet_5d = getResources().getStringArray(R.array.bet_5d);
        public String[] bet_6d = getResources().getStringArray(R.array.bet_6d);
        public String[] bet_form = getResources().getStringArray(R.array.bet_form);
        public String[] bet_history = getResources().getStringArray(R.array.bet_history);
        public String[] betting_info = getResources().getStringArray(R.array.betting_info);
        public String[] results = getResources().getStringArray(R.array.results);
        public String[] report = getResources().getStringArray(R.array.report);
        public String[] hua_hui = getResources().getStringArray(R.array.hua_hui);
        public String[] change_password = getResources().getStringArray(R.array.change_password);
        public String[] system_setup = getResources().getStringArray(R.array.system_setup);
        public String[] exit = getResources().getStringArray(R.array.exit);

        /**
         * The row order here sets which child list belongs to which group. A group with an empty
         * array shows no indicator and behaves as a plain item.
         */
        private String[][] children = {bet_4d, bet_5d, bet_6d, bet_form, bet_history, betting_info, results, report, hua_hui, change_password, system_setup, exit};

        public Object getChild(int groupPosition, int childPosition) {
            // Positions come from the list view and are used as indexes directly, with no range
            // check.
            return children[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are simply positions; this works with hasStableIds because the arrays never
            // change after construction.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return children[groupPosition].length;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on each call without a parent, and convertView is ignored.
            View rowview = inflater.inflate(R.layout.menu_child, null);
            TextView tv_title = (TextView) rowview.findViewById(R.id.tv_child);
            tv_title.setText(getChild(groupPosition, childPosition).toString());
            // No left padding on children, while groups use 10 on all sides.
            tv_title.setPadding(0, 10, 10, 10);
            // Text size comes from the stored sp_textsize through Utility.TextSize, the same as
            // the header and the group rows.
            TextViewCompat.setTextAppearance(tv_title, Utility.TextSize(sp_textsize));
            return rowview;
        }

        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return groups.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowview = inflater.inflate(R.layout.menu_parent, null);
            ImageView iv_icon = (ImageView) rowview.findViewById(R.id.icon);
            TextView tv_title = (TextView) rowview.findViewById(R.id.tv_parent);
            ImageView iv_indicator = (ImageView) rowview.findViewById(R.id.indicator);
            // R.array.icons is read here as drawables, one per group position. The typed array is
            // recycled right after one drawable is taken.
            TypedArray typedArray = getResources().obtainTypedArray(R.array.icons);
            Drawable drawable = typedArray.getDrawable(groupPosition);
            typedArray.recycle();
            iv_icon.setImageDrawable(drawable);
            // The exit row shows the version after its label, and onGroupClick rebuilds the same
            // text to recognise it.
            if (getGroup(groupPosition).toString().equals(getString(R.string.exit))) {
                tv_title.setText(getGroup(groupPosition).toString() + " v" + app_version);
            } else {
                tv_title.setText(getGroup(groupPosition).toString());
            }

            tv_title.setPadding(10, 10, 10, 10);
            TextViewCompat.setTextAppearance(tv_title, Utility.TextSize(sp_textsize));
            // Group titles are bold on top of the text appearance set just above.
            tv_title.setTypeface(tv_title.getTypeface(), Typeface.BOLD);
            // Groups without children hide their arrow. For other groups the arrow points up when
            // expanded and down when collapsed, using the light or dark set for "L" or "D". Any
            // other theme keeps the layout's default image.
            if (getChildrenCount(groupPosition) == 0) {
                iv_indicator.setVisibility(View.INVISIBLE);
            } else {
                iv_indicator.setVisibility(View.VISIBLE);
                if(sp_theme.equals("L")) {
                    iv_indicator.setImageResource(isExpanded?R.drawable.ic_arrow_up:R.drawable.ic_arrow_down);
                } else if(sp_theme.equals("D")) {
                    iv_indicator.setImageResource(isExpanded?R.drawable.ic_dark_arrow_up:R.drawable.ic_dark_arrow_down);
                }
            }
            return rowview;
        }

        public boolean hasStableIds() {
            // Ids come from positions in fixed arrays, so they never change for this adapter.
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child can be selected, so child clicks always reach the listener in onCreate.
            return true;
        }
    }
}
