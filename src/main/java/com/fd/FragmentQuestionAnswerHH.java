/*
 * Shows server-supplied text for a chosen draw date, center, language and content type, drawn as
 * tables and also kept as plain text for printing and sharing. On view creation the fragment
 * restores the last choices from the default SharedPreferences and starts loaddrawdayshh, which
 * POSTs op "hhdraw" and fills center_list from two tab-separated lists of codes and names.
 * Pressing b_view copies the form into the fm_ fields, saves the choices and starts loadqa, which
 * POSTs them with op "hhqna". On rid "0", loadqa passes the rpt text to one of four table builders
 * chosen by fm_qa, each of which replaces the content of ll_question. loadqa also appends the text
 * to question_answer and, after any reply that is not a connection error, rebuilds the options
 * menu, where the print and share items show only while question_answer is non-empty.
 */
package com.fd;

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
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import java.util.List;

/**
 * The *_checked ints are indexes shared by the choice dialogs, the b_view handler and the load
 * tasks. Each one points into center_list or into a pair of parallel label/value arrays, and the
 * same index has to select the same entry in both arrays of a pair.
 */
public class FragmentQuestionAnswerHH extends Fragment {

    /**
     * These hold the values sent by loadqa. The b_view handler sets them just before it starts the
     * task, and doInBackground then reads them on the worker thread. Only fm_qa starts as an empty
     * string; the others stay null until the first click or dialog choice.
     */
    String fm_draw_date, fm_center, fm_language, fm_qa = "";
    /**
     * Being static, these fields are shared by every instance of this fragment. uid and pwd come
     * from the fragment arguments and go into every request. The sp_ values are read once, in
     * onViewCreated.
     */
    static String uid, pwd = "", sp_qa_language = "", sp_PRINTER_NAME, sp_PRINTER_MAC_ID, sp_textsize, sp_qa, sp_qa_center;
    SharedPreferences sp;
    /**
     * textsize is passed to TextViewCompat.setTextAppearance, so it is used as a style resource
     * id. center_checked is 0 until loaddrawdayshh sets it from the saved center.
     */
    int textsize, qa_language_checked = 0, qa_checked, center_checked;
    HTTP http = new HTTP();
    /**
     * Each entry has the form "code=name" and is built by loaddrawdayshh. The list is also what
     * dialog_center shows, and center_checked indexes into it.
     */
    List<String> center_list = new ArrayList<String>();
    /**
     * The _o arrays hold the labels shown to the user and the _v arrays hold the values sent and
     * saved. Both arrays of a pair must have the same length and order, because one index selects
     * from both.
     */
    String[] qa_language_list_o = null, qa_list_o = null, qa_language_list_v = null, qa_list_v = null;
    private TextInputLayout til_draw_date, til_center, til_qa, til_language;
    private TextInputEditText tie_draw_date, tie_center, tie_qa, tie_language;
    private LinearLayout ll_main, ll_question;
    private Button b_view;
    private ScrollView sv_question;
    /**
     * This is the plain-text copy of the last reply, used by print, SMS and share. It is replaced
     * with an empty builder on each b_view press, and whether it is empty decides which menu items
     * are visible.
     */
    StringBuilder question_answer = new StringBuilder();
    /**
     * Both load tasks write this field, so it always refers to the dialog of the task started most
     * recently.
     */
    private ProgressDialog pd_loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is required before the framework will call onCreateOptionsMenu and
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.question_answer_hh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getString(R.string.question_hh));
        // The fragment must be created with an arguments Bundle. A missing key gives an empty
        // string.
        uid = getArguments().getString("uid", "");
        pwd = getArguments().getString("pwd", "");

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_qa = sp.getString("qa", "Q");
        sp_qa_center = sp.getString("qa_center", "");
        sp_qa_language = sp.getString("qa_language", "en");
        sp_PRINTER_NAME = sp.getString("PRINTER_Name", "");
        sp_PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");
        textsize = Utility.TextSize(sp_textsize);

        qa_language_list_o = getResources().getStringArray(R.array.qa_language_option);
        qa_language_list_v = getResources().getStringArray(R.array.qa_language_value);
        qa_list_o = getResources().getStringArray(R.array.qa_option);
        qa_list_v = getResources().getStringArray(R.array.qa_value);

        // The listener hides the soft keyboard on any touch. It returns false so the touch is not
        // consumed and still reaches the view's own click or scroll handling.
        View.OnTouchListener my_onTouch = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                Utility.hideKeyboard(view);
                return false;
            }
        };

        ll_main = (LinearLayout) view.findViewById(R.id.ll_main);
        til_draw_date = (TextInputLayout) view.findViewById(R.id.til_draw_date);
        til_center = (TextInputLayout) view.findViewById(R.id.til_center);
        til_qa = (TextInputLayout) view.findViewById(R.id.til_qa);
        til_language = (TextInputLayout) view.findViewById(R.id.til_language);
        tie_draw_date = (TextInputEditText) view.findViewById(R.id.tie_draw_date);
        tie_center = (TextInputEditText) view.findViewById(R.id.tie_center);
        tie_qa = (TextInputEditText) view.findViewById(R.id.tie_qa);
        tie_language = (TextInputEditText) view.findViewById(R.id.tie_language);
        b_view = (Button) view.findViewById(R.id.b_view);
        sv_question = (ScrollView) view.findViewById(R.id.sv_question);
        ll_question = (LinearLayout) view.findViewById(R.id.ll_question);

        til_draw_date.setHint(getString(R.string.draw_date));
        til_center.setHint(getString(R.string.center));
        til_qa.setHint(getString(R.string.qa));
        til_language.setHint(getString(R.string.language));

        ll_main.setOnTouchListener(my_onTouch);
        til_center.setOnTouchListener(my_onTouch);
        til_qa.setOnTouchListener(my_onTouch);
        til_language.setOnTouchListener(my_onTouch);
        b_view.setOnTouchListener(my_onTouch);
        sv_question.setOnTouchListener(my_onTouch);

        // Each stored value is looked up in its value array, and the resulting index then picks
        // the label to show. For example, if qa_value were ["Q","A"] and the saved value "A",
        // qa_checked would be 1 and tie_qa would show qa_option[1]. A value missing from the array
        // gives -1, and the array read on the next line then throws.
        qa_checked = Arrays.asList(qa_list_v).indexOf(sp_qa);
        qa_language_checked = Arrays.asList(qa_language_list_v).indexOf(sp_qa_language);
        tie_qa.setText(qa_list_o[qa_checked]);
        tie_language.setText(qa_language_list_o[qa_language_checked]);

        // Tapping a field opens a single-choice dialog instead of the keyboard. The dialog updates
        // both the field text and the matching index.
        tie_center.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_center();
            }
        });
        tie_language.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_language();
            }
        });
        tie_qa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_qa();
            }
        });

        b_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // center entries are stored as "code=name"
                if (center_list.size() > 0) {
                    String[] values = center_list.get(center_checked).split("=");
                    fm_center = values[0];

                } else {
                    // With no centers loaded, fm_center stays empty, so the check below blocks the
                    // request.
                    fm_center = "";
                }

                // The draw date is taken as typed, and this code applies no format check.
                fm_draw_date = tie_draw_date.getText().toString();
                fm_language = qa_language_list_v[qa_language_checked];
                fm_qa = qa_list_v[qa_checked];

                // The request is made only when all four values are non-empty. The choices are
                // saved before the request, using apply(), which writes asynchronously. qa_center
                // keeps the full "code=name" entry because loaddrawdayshh restores it with an
                // exact indexOf match on center_list.
                if (!fm_draw_date.equals("") && !fm_center.equals("") && !fm_language.equals("") && !fm_qa.equals("")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("qa", fm_qa);
                    editor.putString("qa_center", center_list.get(center_checked));
                    editor.putString("qa_language", fm_language);
                    editor.apply();

                    // A new builder is created so the shared text holds only the next reply. The
                    // menu is not rebuilt until loadqa finishes.
                    question_answer = new StringBuilder();
                    new loadqa().execute();
                }
            }
        });

        // This runs each time the view is created. Until it finishes, center_list is empty and
        // b_view sends nothing.
        new loaddrawdayshh().execute();
    }

    /**
     * The reply is split into rows at '#'. Row 0 becomes a single header cell. Every later row
     * becomes two table rows: a title cell and, beneath it, a body cell. Column 0 is set
     * stretchable so that this single column fills the width. Each row after the first needs a
     * literal backslash-n, or columns[1] is out of range.
     */
    public void table_question(String result_in) {
        TableLayout ll_table = new TableLayout(getActivity());
        ll_table.setBackgroundResource(R.color.table);

        ll_table.setColumnStretchable(0, true);

        String[] rows = result_in.split("#");
        for (int r = 0; r < rows.length; r++) {
            String[] columns;
            if (r == 0) {
                TableRow tableRow = new TableRow(getActivity());
                TextView textView1 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView1, textsize);
                textView1.setPadding(10, 10, 10, 10);
                textView1.setBackgroundResource(R.color.table_header);
                textView1.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
                // In Java source, "\\n" is a backslash followed by n. Literal pairs like this are
                // removed from the header, not turned into line breaks.
                textView1.setText(rows[r].replace("\\n", ""));
                tableRow.addView(textView1);
                ll_table.addView(tableRow);
            } else {
                // Question rows hold a title and a body separated by the two characters backslash
                // and 'n', not by a real newline, so the regex needs four backslashes. The limit
                // of 2 splits only at the first one, and the body keeps any later ones. Example:
                // "Q1\nline a\nline b" gives ["Q1", "line a\nline b"].
                columns = rows[r].split("\\\\n", 2);
                TableRow tableRow1 = new TableRow(getActivity());
                TextView textView2 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView2, textsize);
                textView2.setPadding(10, 10, 10, 10);
                textView2.setBackgroundResource(R.color.table_subheader);
                textView2.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                textView2.setText(columns[0]);
                TableRow.LayoutParams params_tv2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv2.setMargins(1, 1, 1, 1);
                tableRow1.addView(textView2, params_tv2);
                ll_table.addView(tableRow1);

                TableRow tableRow2 = new TableRow(getActivity());
                TextView textView3 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView3, textsize);
                textView3.setPadding(10, 10, 10, 10);
                textView3.setBackgroundResource(R.color.table_body);
                textView3.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                // Any literal backslash-n pairs left in the body become the platform line
                // separator, so they show as real line breaks.
                textView3.setText(columns[1].replace("\\n", System.getProperty("line.separator")));
                TableRow.LayoutParams params_tv3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv3.setMargins(1, 0, 1, 1);
                tableRow2.addView(textView3, params_tv3);
                ll_table.addView(tableRow2);
            }
        }
        // Clearing ll_question first means only the newest table is shown, whichever builder made
        // it.
        ll_question.removeAllViews();
        ll_question.addView(ll_table);
    }

    /**
     * Rows are split at '#'. Row 0 becomes a header spanning three columns, followed by a fixed
     * row of labels taken from string resources. Each later row is split at spaces with a limit of
     * 3. For example, "1 10:30 some text" gives ["1","10:30","some text"], so only the third cell
     * can contain spaces. Column 1 stretches. A body row needs at least two spaces, or columns[2]
     * is out of range.
     */
    public void table_answer(String result_in) {
        TableLayout ll_table = new TableLayout(getActivity());
        ll_table.setBackgroundResource(R.color.table);
        ll_table.setColumnStretchable(1, true);

        String[] rows = result_in.split("#");
        for (int r = 0; r < rows.length; r++) {
            String[] columns;
            Log.d("aaa", rows[r]);
            if (r == 0) {
                TableRow tableRow = new TableRow(getActivity());
                TextView textView1 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView1, textsize);
                textView1.setPadding(15, 10, 15, 10);
                textView1.setBackgroundResource(R.color.table_header);
                textView1.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
                textView1.setText(rows[r].replace("\\n", ""));
                tableRow.addView(textView1);
                // TableRow.addView without parameters assigns TableRow.LayoutParams, so this cast
                // holds. A span of 3 lets the single header cell cover the three columns of the
                // rows below.
                TableRow.LayoutParams params_tv1 = (TableRow.LayoutParams) textView1.getLayoutParams();
                params_tv1.span = 3;
                textView1.setLayoutParams(params_tv1);
                ll_table.addView(tableRow);

                TableRow tableRow1 = new TableRow(getActivity());
                TextView textView2 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView2, textsize);
                textView2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                textView2.setPadding(15, 10, 15, 10);
                textView2.setGravity(Gravity.CENTER);
                textView2.setBackgroundResource(R.color.table_subheader);
                textView2.setText(R.string.seq);
                textView2.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                TableRow.LayoutParams params_tv2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                // The table background shows through the one-pixel cell margins as grid lines. The
                // left and right margins of neighbouring cells are chosen so that each gap is
                // drawn once.
                params_tv2.setMargins(1, 1, 0, 1);
                tableRow1.addView(textView2, params_tv2);

                TextView textView3 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView3, textsize);
                textView3.setPadding(15, 10, 15, 10);
                textView3.setBackgroundResource(R.color.table_subheader);
                textView3.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                textView3.setText(R.string.time);
                TableRow.LayoutParams params_tv3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv3.setMargins(1, 1, 1, 1);
                tableRow1.addView(textView3, params_tv3);

                TextView textView4 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView4, textsize);
                textView4.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                textView4.setPadding(15, 10, 15, 10);
                textView4.setGravity(Gravity.CENTER);
                textView4.setBackgroundResource(R.color.table_subheader);
                textView4.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                textView4.setText(R.string.answer);
                TableRow.LayoutParams params_tv4 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv4.setMargins(0, 1, 1, 1);
                tableRow1.addView(textView4, params_tv4);
                ll_table.addView(tableRow1);
            } else {
                // With limit 3, anything after the second space stays in the last column.
                columns = rows[r].split(" ", 3);
                TableRow tableRow2 = new TableRow(getActivity());

                TableRow.LayoutParams params_tv5 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv5.setMargins(1, 0, 0, 1);
                TableRow.LayoutParams params_tv6 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv6.setMargins(1, 0, 1, 1);
                TableRow.LayoutParams params_tv7 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv7.setMargins(0, 0, 1, 1);

                TextView textView5 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView5, textsize);
                textView5.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                textView5.setPadding(15, 10, 15, 10);
                textView5.setGravity(Gravity.CENTER);
                textView5.setBackgroundResource(R.color.table_body);
                textView5.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                // Literal backslash-n pairs are removed from each cell. Any that are left show as
                // plain characters.
                textView5.setText(columns[0].replace("\\n", ""));
                tableRow2.addView(textView5, params_tv5);

                TextView textView6 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView6, textsize);
                textView6.setPadding(15, 10, 15, 10);
                textView6.setBackgroundResource(R.color.table_body);
                textView6.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                textView6.setText(columns[1].replace("\\n", ""));
                tableRow2.addView(textView6, params_tv6);

                TextView textView7 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView7, textsize);
                textView7.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                textView7.setPadding(15, 10, 15, 10);
                textView7.setGravity(Gravity.CENTER);
                textView7.setBackgroundResource(R.color.table_body);
                textView7.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                textView7.setText(columns[2].replace("\\n", ""));
                tableRow2.addView(textView7, params_tv7);
                ll_table.addView(tableRow2);
            }
        }

        TableLayout.LayoutParams params_ll = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        ll_question.removeAllViews();
        ll_question.addView(ll_table, params_ll);
    }

    /**
     * Unlike the '#' formats, rows here are split at literal backslash-n pairs. Each data row has
     * the form "label|n1 n2 ...". A first pass finds the largest token count across the rows. For
     * example, "x|1 2 3" and "y|4 5" give max_number 3, which sets the stretchable columns, the
     * header span and the "#1".."#3" labels. Rows with fewer tokens get fewer cells.
     */
    public void table_30days(String result_in) {
        TableLayout ll_table = new TableLayout(getActivity());
        ll_table.setBackgroundResource(R.color.table);
        String[] rows = result_in.split("\\\\n");
        String[] columns;
        String[] numbers;
        String[] hit;

        int max_number = 0;

        // widest row decides the number of result columns
        for (int r = 0; r < rows.length; r++) {
            if (r > 0) {
                if (!rows[r].equals("")) {
                    // Every non-empty data row must contain '|', or columns[1] is out of range.
                    // The limit of 2 keeps any later '|' in the token part.
                    columns = rows[r].split("\\|", 2);
                    numbers = columns[1].split(" ");

                    if (numbers.length > max_number) {
                        max_number = numbers.length;
                    }
                }
            }
        }

        // Column 0, the label column, is not stretched, so any extra width goes to the token
        // columns.
        for (int c = 1; c <= max_number; c++) {
            ll_table.setColumnStretchable(c, true);
        }

        for (int r = 0; r < rows.length; r++) {
            if (r == 0) {
                TableRow tableRow = new TableRow(getActivity());
                TextView textView1 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView1, textsize);
                textView1.setPadding(10, 10, 10, 10);
                textView1.setBackgroundResource(R.color.table_header);
                textView1.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
                textView1.setText(rows[r].replace("\\n", ""));
                tableRow.addView(textView1);
                TableRow.LayoutParams params_tv1 = (TableRow.LayoutParams) textView1.getLayoutParams();
                // The span covers the label column plus one column for each token position.
                params_tv1.span = max_number + 1;
                textView1.setLayoutParams(params_tv1);
                ll_table.addView(tableRow);

                TableRow tableRow1 = new TableRow(getActivity());
                TableRow.LayoutParams params_tv2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv2.setMargins(1, 1, 1, 1);
                TextView textView2 = new TextView(getActivity());
                textView2.setPadding(10, 10, 10, 10);
                textView2.setGravity(Gravity.CENTER);
                textView2.setBackgroundResource(R.color.table_subheader);
                textView2.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                // The subheader cells here get no setTextAppearance call, so they do not follow
                // the user's text size.
                textView2.setText("D");
                tableRow1.addView(textView2, params_tv2);

                for (int c = 1; c <= max_number; c++) {
                    TextView textView3 = new TextView(getActivity());
                    textView3.setPadding(0, 10, 0, 10);
                    textView3.setGravity(Gravity.CENTER);
                    textView3.setBackgroundResource(R.color.table_subheader);
                    textView3.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_subheader_text));
                    textView3.setText("#" + c);
                    TableRow.LayoutParams params_tv3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                    params_tv3.setMargins(0, 1, 1, 1);
                    tableRow1.addView(textView3, params_tv3);
                }
                ll_table.addView(tableRow1);
            } else {
                if (!rows[r].equals("")) {
                    columns = rows[r].split("\\|", 2);
                    TableRow tableRow2 = new TableRow(getActivity());

                    TextView textView5 = new TextView(getActivity());
                    textView5.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                    textView5.setPadding(15, 10, 15, 10);
                    textView5.setGravity(Gravity.CENTER);
                    textView5.setBackgroundResource(R.color.qa_bg_date);
                    textView5.setTextColor(ContextCompat.getColor(getActivity(), R.color.qa_text_date));
                    textView5.setText(columns[0]);
                    TableRow.LayoutParams params_tv5 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                    params_tv5.setMargins(1, 0, 1, 1);
                    tableRow2.addView(textView5, params_tv5);

                    // Two spaces in a row give an empty token, which becomes an empty cell.
                    // Leading spaces do the same, while trailing spaces are dropped by split.
                    hit = columns[1].split(" ");
                    for (int c = 0; c < hit.length; c++) {
                        TextView textView3 = new TextView(getActivity());
                        // setWidth fixes the cell at 40 pixels, which keeps the narrow token
                        // columns equal.
                        textView3.setWidth(40);
                        textView3.setPadding(0, 10, 0, 10);
                        textView3.setGravity(Gravity.CENTER);
                        textView3.setBackgroundResource(R.color.table_body);
                        textView3.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                        textView3.setText(hit[c]);
                        TableRow.LayoutParams params_tv3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        params_tv3.setMargins(0, 0, 1, 1);
                        tableRow2.addView(textView3, params_tv3);
                    }
                    ll_table.addView(tableRow2);
                }
            }
            TableLayout.LayoutParams params_ll = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            ll_question.removeAllViews();
            ll_question.addView(ll_table, params_ll);
        }
    }

    /**
     * Rows are split at literal backslash-n. Row 0 becomes a header spanning three columns. Each
     * later row becomes three cells: a number, a text and a second number, each with its own
     * colour. Column 1, the text, is set stretchable.
     */
    public void table_definition(String result_in) {
        TableLayout ll_table = new TableLayout(getActivity());
        ll_table.setColumnStretchable(1, true);
        ll_table.setBackgroundResource(R.color.table);

        String[] rows = result_in.split("\\\\n");
        for (int r = 0; r < rows.length; r++) {
            String[] columns;
            if (r == 0) {
                TableRow tableRow = new TableRow(getActivity());
                TextView textView1 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView1, textsize);
                textView1.setPadding(10, 10, 10, 10);
                textView1.setBackgroundResource(R.color.table_header);
                textView1.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_header_text));
                textView1.setText(rows[r].replace("\\n", ""));
                TableRow.LayoutParams params_tv1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv1.setMargins(1, 1, 1, 1);
                tableRow.addView(textView1, params_tv1);
                // The layout params were supplied with addView, so this fetches that same instance
                // and adds the span to it.
                TableRow.LayoutParams params_tv2 = (TableRow.LayoutParams) textView1.getLayoutParams();
                params_tv2.span = 3;
                textView1.setLayoutParams(params_tv2);
                ll_table.addView(tableRow);
            } else {
                // Definition rows split on every space. The first token is the number, the last is
                // the opposite number in parentheses, and the tokens in between form the text.
                // Example: "12 big tree (34)" gives number "12", text "big tree " and number_oppo
                // "34". A one-token row uses that token for both numbers and leaves the text empty.
                columns = rows[r].split(" ");
                String number = columns[0].replace("\\n", "");

                StringBuilder text = new StringBuilder();
                // The loop skips the first and last tokens. Each middle token is followed by a
                // space, so the text keeps a trailing space.
                for (int c = 1; c < columns.length - 1; c++) {
                    text.append(columns[c]);
                    text.append(" ");
                }
                String last = columns[columns.length - 1];
                // Every '(' and ')' is removed, not only the outer pair, so "(3(4))" becomes "34".
                String number_oppo = last.replace("(", "").replace(")", "");

                TableRow tableRow2 = new TableRow(getActivity());

                TextView textView5 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView5, textsize);
                textView5.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                textView5.setPadding(15, 10, 15, 10);
                textView5.setGravity(Gravity.CENTER_HORIZONTAL);
                textView5.setBackgroundResource(R.color.qa_bg_number);
                textView5.setTextColor(ContextCompat.getColor(getActivity(), R.color.qa_text_number));
                textView5.setText(number);
                TableRow.LayoutParams params_tv5 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                // The bottom margin of 4 leaves a thicker gap below each entry than the one-pixel
                // side borders.
                params_tv5.setMargins(1, 0, 0, 4);
                tableRow2.addView(textView5, params_tv5);

                TextView textView7 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView7, textsize);
                // This gives the text cell a fixed width of 320 pixels.
                textView7.setWidth(320);
                textView7.setPadding(10, 10, 10, 10);
                textView7.setBackgroundResource(R.color.table_body);
                textView7.setTextColor(ContextCompat.getColor(getActivity(), R.color.table_body_text));
                textView7.setText(text);
                TableRow.LayoutParams params_tv6 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv6.setMargins(0, 0, 0, 4);
                tableRow2.addView(textView7, params_tv6);

                TextView textView8 = new TextView(getActivity());
                TextViewCompat.setTextAppearance(textView8, textsize);
                textView8.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                textView8.setPadding(15, 10, 15, 10);
                textView8.setGravity(Gravity.CENTER_HORIZONTAL);
                textView8.setBackgroundResource(R.color.qa_bg_number_oppo);
                textView8.setTextColor(ContextCompat.getColor(getActivity(), R.color.qa_text_number_oppo));
                textView8.setText(number_oppo);
                TableRow.LayoutParams params_tv7 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params_tv7.setMargins(0, 0, 1, 4);
                tableRow2.addView(textView8, params_tv7);

                ll_table.addView(tableRow2);
            }

            ll_question.removeAllViews();
            ll_question.addView(ll_table);
        }
    }

    /**
     * The list is offered with center_checked preselected and shown as "code=name". The fm_center
     * set here is the full entry, but the b_view handler replaces it with the code before sending.
     * If center_list is empty, the dialog shows no items.
     */
    public void dialog_center() {
        AlertDialog.Builder center_builder = new AlertDialog.Builder(getActivity());
        center_builder.setTitle(R.string.center);
        center_builder.setSingleChoiceItems(center_list.toArray(new String[0]), center_checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fm_center = center_list.get(which);
                tie_center.setText(center_list.get(which));
                center_checked = which;
                dialog.dismiss();
            }
        });
        center_builder.show();
    }

    /**
     * The labels are shown and the matching value is stored in fm_language. The b_view handler
     * later reads the value again through qa_language_checked.
     */
    public void dialog_language() {
        AlertDialog.Builder language_builder = new AlertDialog.Builder(getActivity());
        language_builder.setTitle(R.string.language);
        language_builder.setSingleChoiceItems(qa_language_list_o, qa_language_checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fm_language = qa_language_list_v[which];
                tie_language.setText(qa_language_list_o[which]);
                // Recomputing the index from the value gives the clicked index back, as long as the
                // values in the array are unique.
                qa_language_checked = Arrays.asList(qa_language_list_v).indexOf(fm_language);
                dialog.dismiss();
            }
        });
        language_builder.show();
    }

    /**
     * The fm_qa chosen here decides which table builder loadqa calls, and it is saved as "qa" when
     * b_view is pressed.
     */
    public void dialog_qa() {
        AlertDialog.Builder qa_builder = new AlertDialog.Builder(getActivity());
        qa_builder.setTitle(R.string.qa);
        qa_builder.setSingleChoiceItems(qa_list_o, qa_checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fm_qa = qa_list_v[which];
                tie_qa.setText(qa_list_o[which]);
                // As with the language, this matches the clicked index only when the qa values are
                // unique.
                qa_checked = Arrays.asList(qa_list_v).indexOf(fm_qa);
                dialog.dismiss();
            }
        });
        qa_builder.show();
    }

    /**
     * This task fetches the center list. The fields collect values from the reply: rid and rexp
     * decide success and the message shown, and ctr_code1 and ctr_code2 fill the parallel code and
     * name lists.
     */
    class loaddrawdayshh extends AsyncTask<String, String, String> {
        String rid = "", rexp = "";
        String draw_code1 = "", draw_code2 = "", draw_code3 = "", draw_code4 = "", draw_code5 = "", draw_code6 = "", draw_code7 = "";
        String draw_list = "";
        String ctr_code1 = "", ctr_code2 = "";
        List<String> center_c = new ArrayList<String>();
        List<String> center_n = new ArrayList<String>();
        List<String> center = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground. The dialog cannot be
            // cancelled, so the form cannot be used until onPostExecute dismisses it.
            pd_loading = new ProgressDialog(getActivity());
            pd_loading.setMessage(getString(R.string.msg_loading));
            pd_loading.setIndeterminate(false);
            pd_loading.setCancelable(false);
            pd_loading.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // The parameters are assembled as a Uri.Builder query and handed with "POST" to
            // http.checkHTTPServer on the worker thread. Its returned string is either one of the
            // fixed failure strings or the reply body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("op", "hhdraw");
            return http.checkHTTPServer(getActivity(), "POST", builder);
        }

        @Override
        protected void onPostExecute(final String result) {
            // The dialog is dismissed before the activity check so it does not stay on screen
            // after the fragment is detached. When there is no activity, nothing else is updated.
            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }
            // The four fixed strings mark transport failures, and each is mapped to its own
            // message resource in a toast. Anything else is parsed as the reply.
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")) {
                String output = "";
                output = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : output;
                output = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : output;
                output = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : output;
                output = result.equals("ERROR") ? getString(R.string.msg_error) : output;
                Toast toast = Toast.makeText(getActivity(), output, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // The reply is made of lines of the form "key=value". The limit of 2 keeps any '='
                // inside the value, and keys not listed are ignored.
                String[] lines = result.split("\n");
                for (String line : lines) {
                    String[] values = line.split("=", 2);
                    switch (values[0]) {
                        case "rid":
                            rid = values[1];
                            break;
                        case "rexp":
                            rexp = values[1];
                            break;
                        case "draw_code1":
                            draw_code1 = values[1];
                            break;
                        case "draw_code2":
                            draw_code2 = values[1];
                            break;
                        case "draw_code3":
                            draw_code3 = values[1];
                            break;
                        case "draw_code4":
                            draw_code4 = values[1];
                            break;
                        case "draw_code5":
                            draw_code5 = values[1];
                            break;
                        case "draw_code6":
                            draw_code6 = values[1];
                            break;
                        case "draw_code7":
                            draw_code7 = values[1];
                            break;
                        case "draw_list":
                            draw_list = values[1];
                            break;
                        case "ctr_code1":
                            // The regex "\\t" matches a tab, so each tab-separated item becomes
                            // one list entry.
                            String[] ctrs1 = values[1].split("\\t");
                            for (int i = 0; i < ctrs1.length; i++) {
                                center_c.add(ctrs1[i]);
                            }
                            break;
                        case "ctr_code2":
                            String[] ctrs2 = values[1].split("\\t");
                            for (int i = 0; i < ctrs2.length; i++) {
                                center_n.add(ctrs2[i]);
                            }
                            break;
                    }
                }
                // Pairs code i with name i. ctr_code2 must have at least as many entries as
                // ctr_code1 and be in the same order. center_list is filled anew on each load.
                center_list.clear();
                for (int i = 0; i < center_c.size(); i++) {
                    center_list.add(center_c.get(i) + "=" + center_n.get(i));
                }
                // For rid "0" or "4", the saved center is matched exactly against the "code=name"
                // entries. For example, a saved "C2=East" in ["C1=North","C2=East"] gives index 1.
                // With no match, the first entry is chosen.
                if (rid.equals("0") || rid.equals("4")) {
                    if (center_list.size() > 0) {
                        center_checked = center_list.indexOf(sp_qa_center);
                        if (center_checked >= 0) {
                            tie_center.setText(center_list.get(center_checked));
                        } else {
                            center_checked = 0;
                            tie_center.setText(center_list.get(0));
                        }
                    }
                } else {
                    // For any other rid, rexp is shown in a dialog that cannot be cancelled.
                    AlertDialog.Builder dg_output = new AlertDialog.Builder(getActivity());
                    dg_output.setTitle(getString(R.string.dt_message));
                    dg_output.setMessage(rexp);
                    dg_output.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (rid.equals("4")) {
                                    }
                                }
                            });
                    dg_output.setCancelable(false);
                    dg_output.show();
                    // For these rid values, the login screen is started and the hosting activity
                    // is finished right after the dialog is shown.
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
     * This task sends the chosen date, center code, fm_qa and language, then renders the rpt field
     * of the reply. rid and rexp are used as in loaddrawdayshh.
     */
    class loadqa extends AsyncTask<String, String, String> {
        String rid = "", rexp = "", rpt = "";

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
            // These fm_ values were set by the b_view handler before execute() and are read here
            // on the worker thread. "detail" is always sent as "S".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("uid", uid)
                    .appendQueryParameter("pwd", pwd)
                    .appendQueryParameter("ddate", fm_draw_date)
                    .appendQueryParameter("ctrid", fm_center)
                    .appendQueryParameter("qtype", fm_qa)
                    .appendQueryParameter("detail", "S")
                    .appendQueryParameter("qlang", fm_language)
                    .appendQueryParameter("op", "hhqna");
            return http.checkHTTPServer(getActivity(), "POST", builder);
        }

        @Override
        protected void onPostExecute(final String result) {
            pd_loading.dismiss();
            if (getActivity() == null) {
                return;
            }
            if (result.equals("NO-CONNECTION") || result.equals("URL-INVALID") || result.equals("TIMEOUT") || result.equals("ERROR")) {
                String output = "";
                output = result.equals("NO-CONNECTION") ? getString(R.string.msg_no_connection) : output;
                output = result.equals("URL-INVALID") ? getString(R.string.msg_url_invalid) : output;
                output = result.equals("TIMEOUT") ? getString(R.string.msg_timeout) : output;
                output = result.equals("ERROR") ? getString(R.string.msg_error) : output;
                Toast toast = Toast.makeText(getActivity(), output, Toast.LENGTH_LONG);
                toast.show();
            } else {
                String[] lines = result.split("\n");
                for (String line : lines) {
                    // The limit of 2 keeps any '=' inside the value, and a key with an empty
                    // value still has values[1].
                    String[] values = line.split("=", 2);
                    switch (values[0]) {
                        case "rid":
                            rid = values[1];
                            break;
                        case "rexp":
                            rexp = values[1];
                            break;
                        case "rpt":
                            rpt = values[1];
                            break;
                    }
                }
                // Only rid "0" renders anything, and an fm_qa other than the four handled letters
                // renders nothing. The text copy turns literal backslash-n into line breaks but
                // keeps the '#' row separators used by "Q" and "A". For "D", one extra newline is
                // appended.
                if (rid.equals("0")) {
                    if (fm_qa.equals("Q")) {
                        table_question(rpt);
                        question_answer.append("\n").append(rpt.replace("\\n", System.getProperty("line.separator")));
                    } else if (fm_qa.equals("A")) {
                        table_answer(rpt);
                        question_answer.append("\n").append(rpt.replace("\\n", System.getProperty("line.separator")));
                    } else if (fm_qa.equals("D")) {
                        table_definition(rpt);
                        question_answer.append("\n").append(rpt.replace("\\n", System.getProperty("line.separator"))).append("\n");
                    } else if (fm_qa.equals("B")) {
                        table_30days(rpt);
                        question_answer.append("\n").append(rpt.replace("\\n", System.getProperty("line.separator")));
                    }
                } else {
                    // This error dialog uses dt_error and, unlike the one in loaddrawdayshh, can
                    // be cancelled.
                    AlertDialog.Builder dg_output = new AlertDialog.Builder(getActivity());
                    dg_output.setTitle(getString(R.string.dt_error));
                    dg_output.setMessage(rexp);
                    dg_output.setPositiveButton(getString(R.string.b_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dg_output.show();

                    // These rid values lead to the login screen in the same way as in
                    // loaddrawdayshh.
                    if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
                // Rebuilding the menu makes onCreateOptionsMenu run again, so the print and share
                // items appear now that question_answer may hold text. This happens for error rids
                // as well.
                getActivity().invalidateOptionsMenu();
            }
        }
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing the menu first keeps the items from being added twice when the menu is rebuilt.
        menu.clear();
        menuInflater.inflate(R.menu.question_answer_hh, menu);
        // The four items are visible together only while question_answer holds text, which
        // requires a successful loadqa since the last b_view press.
        if (question_answer.toString().equals("")) {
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.print) {
            // The text is passed to PrintActivity through its static field, with three newlines
            // appended.
            Intent intent = new Intent(getActivity(), PrintActivity.class);
            startActivity(intent);
            PrintActivity.printout = question_answer.toString() + "\n\n\n";
            return true;
        } else if (menuItem.getItemId() == R.id.sms) {
            // The text is passed to SendSMSActivity through its static field, and the activity is
            // started with request code 0.
            Intent intent = new Intent(getActivity(), SendSMSActivity.class);
            startActivityForResult(intent, 0);
            SendSMSActivity.tkttext = question_answer.toString();
            return true;
        } else if (menuItem.getItemId() == R.id.whatsapp) {
            // The installed-app check runs first, so the ACTION_SEND intent is sent only when the
            // target package is present. setPackage limits the text/plain share to that package;
            // if it is missing, a toast is shown instead.
            if (Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, question_answer.toString());
                share.setType("text/plain");
                share.setPackage("com.whatsapp");
                startActivity(share);
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (menuItem.getItemId() == R.id.wechat) {
            // This is the same share flow as above for a different package, with its own
            // missing-app message.
            if (Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, question_answer.toString());
                share.setType("text/plain");
                share.setPackage("com.tencent.mm");
                startActivity(share);
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Items this fragment does not handle go to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }
}
