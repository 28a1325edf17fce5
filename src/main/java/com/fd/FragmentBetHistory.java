/*
 * Shows the bet history for a draw date and page range fetched from the server, and lets the user
 * print, share, rebet, edit or cancel tickets from it. The view button either runs view_ticket,
 * which posts the query and parses the reply into ticket_id, dataList and bet_history before
 * binding CustomAdapter to the list, or passes the query to BetHistory2Activity through its static
 * fields. The context menu acts on one long-pressed row, while the options menu acts on the whole
 * result; both read dataList by list position, so ticket_id and dataList must stay in step. The
 * rebet, edit and cancel tasks share pd_loading and the static uid and pwd. A cancel, or a
 * RESULT_OK return from a started activity, reruns view_ticket to refresh the list.
 */
package com.fd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.Fragment;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Covers the deprecated platform APIs used throughout, such as ProgressDialog, AsyncTask, the
 * one-argument Html.fromHtml and startActivityForResult.
 */
@SuppressWarnings("deprecation")
public class FragmentBetHistory extends Fragment {

	/**
	 * Static, so the values are shared by every instance and read by the inner tasks. uid and pwd
	 * are set from the fragment arguments in onViewCreated. sp_view_option holds the current radio
	 * choice and is written to preferences only when the view button is pressed.
	 */
	static String uid, pwd, sp_theme, sp_textsize, sp_lang, sp_view_option;
	static {pwd = ""; sp_view_option = "";}
	static String PRINTER_Name, PRINTER_MAC_ID;

	private LinearLayout ll_main;
	private TextInputLayout l_draw_date, l_page_num;
	private TextInputEditText et_draw_date, et_page_num;
	private RadioGroup rg_view_option;
	private RadioButton rb_allinone, rb_onebyone;
	private Button bt_view;
	private ListView list;
	/**
	 * Each task creates a fresh dialog in onPreExecute and dismisses it at the start of
	 * onPostExecute.
	 */
	private ProgressDialog pd_loading;

	/**
	 * Every task's onPostExecute first compares the returned string with NO-CONNECTION,
	 * URL-INVALID, TIMEOUT and ERROR, and treats any other string as a server reply.
	 */
	HTTP http = new HTTP();

	/**
	 * Captured from the input fields on each view click; view_ticket posts both, and rebet posts
	 * fm_page_num from the last click, not the field's current text.
	 */
	String fm_draw_date;
	String fm_page_num = "";
	/**
	 * Plain-text copy of every ticket in the last reply, used for print and share when the page
	 * range covers more than one page.
	 */
	String bet_history = "";
	/**
	 * Style resource from Utility.TextSize, applied to every row's ticket text in getView.
	 */
	int textsize;

	/**
	 * Backing list of CustomAdapter, so its size sets the row count and its entries are the ticket
	 * ids returned by getItemAtPosition.
	 */
	List<String> ticket_id = new ArrayList<>();

	SharedPreferences sp;

	/**
	 * One map per row with keys TICKET_ID, TICKET_PG and TICKET_TEXT (HTML markup), filled in the
	 * same order as ticket_id.
	 */
	ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true);
		return inflator.inflate(R.layout.bet_history, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

		// Missing argument keys fall back to empty strings, which are then posted as they are.
		uid = getArguments().getString("uid", "");
		pwd = getArguments().getString("pwd", "");

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		sp_theme = sp.getString("theme", getString(R.string.default_theme));
		sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
		sp_lang = sp.getString("lang", getString(R.string.default_lang));
		sp_view_option = sp.getString("view_option", "allinone");
		PRINTER_Name = sp.getString("PRINTER_Name", "");
		PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");

		// Turns the stored text-size preference into the style used for ticket text.
		textsize = Utility.TextSize(sp_textsize);

		super.onViewCreated(view, savedInstanceState);

		getActivity().setTitle(getString(R.string.bet_history));

		ll_main = view.findViewById(R.id.ll_main);
		l_draw_date = view.findViewById(R.id.l_draw_date);
		l_page_num = view.findViewById(R.id.l_page_num);
		et_draw_date = view.findViewById(R.id.et_draw_date);
		et_page_num = view.findViewById(R.id.et_page_num);
		rg_view_option = view.findViewById(R.id.rg_view_option);
		rb_allinone = view.findViewById(R.id.rb_allinone);
		rb_onebyone = view.findViewById(R.id.rb_onebyone);
		bt_view = view.findViewById(R.id.bt_view);
		list = view.findViewById(R.id.list);

		l_draw_date.setHint(getString(R.string.draw_date));
		l_page_num.setHint(getString(R.string.page_num));

		// Returning false lets the touch go on to the view's own handling, so clicks, radio checks
		// and list scrolling still work after the keyboard is hidden.
		View.OnTouchListener mTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utility.hideKeyboard(v);
				return false;
			}
		};

		ll_main.setOnTouchListener(mTouch);
		rb_allinone.setOnTouchListener(mTouch);
		rb_onebyone.setOnTouchListener(mTouch);
		bt_view.setOnTouchListener(mTouch);
		list.setOnTouchListener(mTouch);

		// A long press on a row opens the menu built in onCreateContextMenu; the pressed position
		// arrives with the selected item.
		registerForContextMenu(list);

		// Only updates the static field; the choice is persisted when the view button is pressed.
		rg_view_option.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (rg_view_option.getCheckedRadioButtonId() == R.id.rb_allinone) {
					sp_view_option = "allinone";
				} else if (rg_view_option.getCheckedRadioButtonId() == R.id.rb_onebyone) {
					sp_view_option = "onebyone";
				}
			}
		});
		// Checking a button here fires the listener above, which sets the same value again; any
		// other stored value leaves both buttons unchecked.
		if (sp_view_option.equals("allinone")) {
			rg_view_option.check(R.id.rb_allinone);
		} else if (sp_view_option.equals("onebyone")) {
			rg_view_option.check(R.id.rb_onebyone);
		}

		bt_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is saved before the fields are checked, so it is kept even when the
				// query is not run.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("view_option", sp_view_option);
				editor.apply();

				fm_draw_date = et_draw_date.getText().toString();
				fm_page_num = et_page_num.getText().toString();

				// Both fields must be non-empty; otherwise the click does nothing and shows no
				// message.
				if (!fm_draw_date.equals("") && !fm_page_num.equals("")) {
					if (rg_view_option.getCheckedRadioButtonId() == R.id.rb_allinone) {
						new view_ticket().execute();
					} else if (rg_view_option.getCheckedRadioButtonId() == R.id.rb_onebyone) {
						// BetHistory2Activity takes its query from these static fields, so they
						// are set before the activity is launched.
						BetHistory2Activity.uid = uid;
						BetHistory2Activity.pwd = pwd;
						BetHistory2Activity.draw_date = fm_draw_date;
						BetHistory2Activity.page_num = fm_page_num;
						Intent intent = new Intent(getActivity(), BetHistory2Activity.class);
						startActivity(intent);
					}
				}
			}
		});

	}

	/**
	 * Posts the history query, rebuilds ticket_id, dataList and bet_history from the reply, and
	 * shows the rows or a server message. It also reruns after a cancel and on a RESULT_OK
	 * activity result.
	 */
	class view_ticket extends AsyncTask<String, String, String> {

		/**
		 * Filled from the reply's rid= and rexp= lines; if no rid line arrives, rid stays empty
		 * and the reply takes the error-dialog path.
		 */
		String rid = "", rexp = "";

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

			// Posted as form fields; hideup is fixed at 0, and op names the server operation.
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("uid", uid)
					.appendQueryParameter("pwd", pwd)
					.appendQueryParameter("ddate", fm_draw_date)
					.appendQueryParameter("pagenum", fm_page_num)
					.appendQueryParameter("hideup", "0")
					.appendQueryParameter("op", "bhistv3");

			String response = http.checkHTTPServer(getActivity(), "POST", builder);
			Log.d("response:", response);
			return response;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String response) {

			pd_loading.dismiss();
			// A fragment detached while the request ran (e.g. the screen turned) has no screen to
			// show the reply on.
			if (getActivity() == null) return;

			// Only one of the four strings below is filled, so concatenating them yields the
			// single message for the marker received.
			if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

				String msg_no_connection = "";
				if (response.equals("NO-CONNECTION"))
					msg_no_connection = getString(R.string.msg_no_connection);
				String msg_server_invalid = "";
				if (response.equals("URL-INVALID"))
					msg_server_invalid = getString(R.string.msg_url_invalid);
				String msg_timeout = "";
				if (response.equals("TIMEOUT"))
					msg_timeout = getString(R.string.msg_timeout);
				String msg_error = "";
				if (response.equals("ERROR"))
					msg_error = getString(R.string.msg_error);

				String msg = msg_no_connection + msg_server_invalid + msg_timeout + msg_error;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

			} else {

				// Cleared before parsing, so a new reply replaces the rows instead of appending to
				// them.
				ticket_id.clear();
				dataList.clear();
				bet_history = "";

				// The reply is one key=value pair per line; the limit of 2 keeps any '=' inside
				// the value. Lines other than rid and rexp are ticket lines whose value is
				// tab-separated, with the id in fields[0] and the text in fields[1], where a
				// literal backslash-n marks a line break. For example, a value of 123, a tab, then
				// X, backslash-n, Y gives id 123 and text lines X and Y.
				String[] rdata = response.split("\n");

				int cnt = 1;
				for (String aRData : rdata) {
					String[] sdata = aRData.split("=", 2);
					if (sdata[0].equals("rid")) {
						rid = sdata[1];
					} else if (sdata[0].equals("rexp")) {
						rexp = sdata[1];
					} else {

						String[] fields = sdata[1].split("\\t");

						// The literal two-character backslash-n is turned into a br tag and then
						// split, so temp holds the ticket's text lines one per entry.
						String[] temp = fields[1].replace("\\n", "<br/>").split("<br/>");
						// page number is taken from the line after the draw line
						String ticket_pg = "";
						// The page text is read from the line after any line containing "D:",
						// starting at its first "#". If several lines match, the last one wins,
						// and ticket_pg stays empty when none match.
						for (int j = 0; j < temp.length; j++) {
							if (temp[j].contains("D:")) {
								// For example, a following line "Pg #12-3" gives "#12-3", because
								// substring runs from the first '#' to the end.
								ticket_pg = temp[j+1].substring(temp[j+1].indexOf("#"), temp[j+1].length());
							}
						}

						// ticket_id and dataList each get one entry per ticket line in the same
						// order, so list position i refers to the same ticket in both.
						ticket_id.add(fields[0]);
						HashMap<String, String> map = new HashMap<>();
						map.put("TICKET_ID", fields[0]);
						map.put("TICKET_PG", ticket_pg);
						// The replacements are literal, so each marker is coloured wherever it
						// appears in the text. The trailing br tag leaves a blank line under each
						// row.
						map.put("TICKET_TEXT", fields[1]
								.replace("CANCEL", "<font color='red'>CANCEL</font>")
								.replace("(LM)", "<font color='blue'>(LM)</font>")
								.replace("(C)", "<font color='red'>(C)</font>")
								.replace("(SO)", "<font color='red'>(SO)</font>")
								.replace("\\n", "<br/>") + "<br/>");
						dataList.add(map);
						// Literal backslash-n becomes the system line separator, and each ticket
						// is followed by a numbered star line and a blank line; for example, the
						// second ticket ends with "(2)*******".
						bet_history += fields[1].replace("\\n", System.getProperty("line.separator")) + "\n"
								+ "(" + cnt + ")*******\n\n";
						cnt ++;
					}
				}

				// For rid 0 a new adapter is bound over ticket_id, and getView draws each row from
				// dataList at the same position.
				if (rid.equals("0")) {

					CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.bet_history_item, ticket_id);
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();

				} else {

					String title = "";
					// rid 5 still shows the parsed rows, but under a message dialog; any other
					// non-zero rid only notifies the existing adapter and shows an error dialog.
					if (rid.equals("5")) {
						title = getString(R.string.dt_message);
						CustomAdapter adapter = new CustomAdapter(getActivity(), R.layout.bet_history_item, ticket_id);
						list.setAdapter(adapter);
					} else {
						title = getString(R.string.dt_error);
						// The emptied list is reported to the adapter that shows it.
						if (list.getAdapter() != null) ((CustomAdapter) list.getAdapter()).notifyDataSetChanged();
					}
					// The dialog body is the reply's rexp text, which is empty when the reply had
					// no rexp line.
					AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
					builder.setTitle(title);
					builder.setMessage(rexp);
					builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();

					// For these rid values, LoginActivity is also opened and the host activity
					// finished after the dialog is shown.
					if (rid.equals("3") || rid.equals("10") || rid.equals("11") || rid.equals("12") || rid.equals("14")) {
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						getActivity().finish();
					}
				}

				// Runs after every non-failure reply so that onCreateOptionsMenu shows or hides
				// items by the new dataList size.
				getActivity().invalidateOptionsMenu();

			}

		}

	}

	/**
	 * ArrayAdapter over the ticket ids, used for the row count and item lookup, while the text
	 * drawn in each row comes from dataList at the same position.
	 */
	public class CustomAdapter extends ArrayAdapter<String> {

		public CustomAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			// A new row view is inflated on every call; convertView is not reused.
			View view = getActivity().getLayoutInflater().inflate(R.layout.bet_history_item, parent, false);

			TextView tv_id = view.findViewById(R.id.tv_id);
			TextView tv_pg = view.findViewById(R.id.tv_pg);
			TextView tv_ticket = view.findViewById(R.id.tv_ticket);
			// Applies the style derived from the text-size preference.
			TextViewCompat.setTextAppearance(tv_ticket, textsize);

			HashMap<String, String> map = dataList.get(position);

			tv_id.setText(map.get("TICKET_ID"));
			tv_pg.setText(map.get("TICKET_PG"));
			// From API 24 the flagged fromHtml is used; older releases use the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				tv_ticket.setText(Html.fromHtml(map.get("TICKET_TEXT"), Html.FROM_HTML_MODE_LEGACY));
			} else{
				tv_ticket.setText(Html.fromHtml(map.get("TICKET_TEXT")));
			}

			return view;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 1 to 7 are matched in onContextItemSelected; id 4 is added only when the
		// voidTkt preference is "y".
		menu.add(0, 1, 0, getString(R.string.print));
		menu.add(0, 2, 0, getString(R.string.rebet));
		menu.add(0, 3, 0, getString(R.string.edit));
		if(sp.getString("voidTkt", "").equals("y")) {
			menu.add(0, 4, 0, getString(R.string.cancel));
		}
		menu.add(0, 5, 0, getString(R.string.sms));
		menu.add(0, 6, 0, getString(R.string.whatsapp));
		menu.add(0, 7, 0, getString(R.string.wechat));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int menuItemIndex = item.getItemId();
		// The menu info carries the long-pressed row's position. That position gives idtkt, the
		// ticket id taken from ticket_id through the adapter, and also the row's map in dataList.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Object idtkt = list.getItemAtPosition(info.position);
		HashMap<String, String> map = dataList.get(info.position);
		String str_tkt_pg = map.get("TICKET_PG");
		String str_tkt = map.get("TICKET_TEXT");

		if (menuItemIndex == 1) {
			// startActivity only queues the launch, so the static printout assigned just after it
			// is already set when PrintActivity starts on this thread.
			Intent intent = new Intent(getActivity(), PrintActivity.class);
			startActivity(intent);
			// toString on the parsed HTML drops the markup, leaving plain text; three newlines are
			// appended after it.
			PrintActivity.printout = Html.fromHtml(str_tkt).toString()+"\n\n\n";
		} else if (menuItemIndex == 2) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(getString(R.string.dt_confirmation));
			dialog.setMessage("Rebet ticket " + str_tkt_pg +"?");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.b_no), (DialogInterface.OnClickListener) null);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Starts rebet with the chosen row's ticket id once the user confirms.
					new rebet().execute(idtkt.toString());
				}
			});
			dialog.show();
		} else if (menuItemIndex == 3) {
			new edit().execute(idtkt.toString());
		} else if (menuItemIndex == 4) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(getString(R.string.dt_confirmation));
			dialog.setMessage("Cancel ticket " + str_tkt_pg +"?");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.b_no), (DialogInterface.OnClickListener) null);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The arguments map to rtype, rstart, rend and rlimit; "T" with the same
					// ticket id as start and end gives a range of one ticket.
					new cancel().execute("T", idtkt.toString(), idtkt.toString(), "0");
				}
			});
			dialog.show();
		} else if (menuItemIndex == 5) {
			// Same ordering as print: the static text is set right after the launch is queued.
			startActivityForResult(new Intent(getActivity(), SendSMSActivity.class), 0);
			SendSMSActivity.tkttext = Html.fromHtml(str_tkt).toString();
		} else if (menuItemIndex == 6) {
			// The plain text is shared to that one package only when Utility.isAppInstalled
			// reports it present; otherwise a toast is shown.
			if(Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(str_tkt).toString());
				intent.setType("text/plain");
				intent.setPackage("com.whatsapp");
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
			}
		} else if (menuItemIndex == 7) {
			if(Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(str_tkt).toString());
				intent.setType("text/plain");
				intent.setPackage("com.tencent.mm");
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
			}
		}

		return true;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from stacking up each time invalidateOptionsMenu rebuilds the
		// menu.
		menu.clear();
		inflater.inflate(R.menu.bet_history, menu);
		// With no rows every action is hidden. With rows, edit stays hidden in this menu and
		// cancel follows the voidTkt preference.
		if (dataList.size() == 0) {
			menu.findItem(R.id.print).setVisible(false);
			menu.findItem(R.id.rebet).setVisible(false);
			menu.findItem(R.id.edit).setVisible(false);
			menu.findItem(R.id.cancel).setVisible(false);
			menu.findItem(R.id.sms).setVisible(false);
			menu.findItem(R.id.whatsapp).setVisible(false);
			menu.findItem(R.id.wechat).setVisible(false);
		} else {
			menu.findItem(R.id.print).setVisible(true);
			menu.findItem(R.id.rebet).setVisible(true);
			menu.findItem(R.id.edit).setVisible(false);
			if(sp.getString("voidTkt", "").equals("y")) {
				menu.findItem(R.id.cancel).setVisible(true);
			} else {
				menu.findItem(R.id.cancel).setVisible(false);
			}
			menu.findItem(R.id.sms).setVisible(true);
			menu.findItem(R.id.whatsapp).setVisible(true);
			menu.findItem(R.id.wechat).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The typed page text is split at its first '#'. For "5#9" the two parts differ, so the
		// action covers the whole bet_history; for "5#5" or "5" it covers only the first row.
		String[] array = et_page_num.getText().toString().split("#", 2);

		if (item.getItemId() == R.id.print) {
			Intent intent = new Intent(getActivity(), PrintActivity.class);
			startActivity(intent);
			if (array.length > 1 && !array[0].equals(array[1])) {
				PrintActivity.printout = bet_history+"\n\n\n";
			} else {
				// Single-page case: only the first row's text is used, with the markup removed.
				PrintActivity.printout = Html.fromHtml(dataList.get(0).get("TICKET_TEXT").toString()).toString()+"\n\n\n";
			}
			return true;
		} else if (item.getItemId() == R.id.rebet) {
			// Rebet from the options menu is refused when the page range spans more than one page.
			if (array.length > 1 && !array[0].equals(array[1])) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.setTitle(getString(R.string.dt_error));
				dialog.setMessage("Only can rebet one ticket at a time");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialog.show();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.setTitle(getString(R.string.dt_confirmation));
				dialog.setMessage("Rebet ticket #" + et_page_num.getText().toString() +"?");
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.b_no), (DialogInterface.OnClickListener) null);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The ticket id at list position 0 is used, which matches the single-page
						// case.
						final Object idtkt = list.getItemAtPosition(0);
						new rebet().execute(idtkt.toString());
					}
				});
				dialog.show();
			}
			return true;
		} else if(item.getItemId() == R.id.cancel) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setTitle(getString(R.string.dt_confirmation));
			dialog.setMessage("Cancel ticket #" + et_page_num.getText().toString() + "?");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.b_no), (DialogInterface.OnClickListener) null);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancels by page: rtype "P", with rstart set to the page text as typed now,
					// and rend and rlimit empty.
					new cancel().execute("P", et_page_num.getText().toString(), "", "");
				}
			});
			dialog.show();
			return true;
		} else if (item.getItemId() == R.id.sms) {
			// Uses the same single or multi-page rule as print and sets the static text after the
			// launch is queued.
			startActivityForResult(new Intent(getActivity(), SendSMSActivity.class), 0);
			if (array.length > 1 && !array[0].equals(array[1])) {
				SendSMSActivity.tkttext = bet_history;
			} else {
				SendSMSActivity.tkttext = Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString();
			}
			return true;
		} else if (item.getItemId() == R.id.whatsapp) {
			// The multi-page case shares bet_history; the single-page case shares the first row's
			// plain text. Both go to the named package only if it is installed.
			if (array.length > 1 && !array[0].equals(array[1])) {
				if(Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, bet_history);
					intent.setType("text/plain");
					intent.setPackage("com.whatsapp");
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
				}
			} else {
				if(Utility.isAppInstalled(getActivity(), "com.whatsapp")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString());
					intent.setType("text/plain");
					intent.setPackage("com.whatsapp");
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_whatsapp), Toast.LENGTH_LONG).show();
				}
			}
			return true;
		} else if (item.getItemId() == R.id.wechat) {
			if (array.length > 1 && !array[0].equals(array[1])) {
				if(Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, bet_history);
					intent.setType("text/plain");
					intent.setPackage("com.tencent.mm");
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
				}
			} else {
				if(Utility.isAppInstalled(getActivity(), "com.tencent.mm")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(dataList.get(0).get("TICKET_TEXT")).toString());
					intent.setType("text/plain");
					intent.setPackage("com.tencent.mm");
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_wechat), Toast.LENGTH_LONG).show();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Posts a rebuy for one ticket id. On success it stores the new ticket in preferences and
	 * opens TicketActivity; on failure it shows the mapped error together with any extra reply
	 * lines.
	 */
	class rebet extends AsyncTask<String, String, String> {

		/**
		 * Filled from the matching key lines of the reply. pagenum, tktdate, txid, checksum and
		 * tkttext stay null when their keys are absent.
		 */
		String rid = "", rexp = "", tktid = "", pagenum, tktdate, txid, checksum, tkttext, tktamt = "";

		/**
		 * Collects reply lines that match no known key; they are shown under the error message.
		 */
		StringBuilder other = new StringBuilder();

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
					.appendQueryParameter("tktid", args[0])
					.appendQueryParameter("pagenum", fm_page_num)
					.appendQueryParameter("partial", "1")			// rebet partial ticket
					.appendQueryParameter("op", "rebuy");

			String response = http.checkHTTPServer(getActivity(), "POST", builder);
			Log.d("response:", response);
			return response;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String response) {

			pd_loading.dismiss();
			if (getActivity() == null) return;

			if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

				String msg_no_connection = "";
				if (response.equals("NO-CONNECTION"))
					msg_no_connection = getString(R.string.msg_no_connection);
				String msg_server_invalid = "";
				if (response.equals("URL-INVALID"))
					msg_server_invalid = getString(R.string.msg_url_invalid);
				String msg_timeout = "";
				if (response.equals("TIMEOUT"))
					msg_timeout = getString(R.string.msg_timeout);
				String msg_error = "";
				if (response.equals("ERROR"))
					msg_error = getString(R.string.msg_error);

				String msg = msg_no_connection + msg_server_invalid + msg_timeout + msg_error;
				// Unlike view_ticket, rebet reports transport failures in a dialog rather than a
				// toast.
				AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
				builder.setTitle(getString(R.string.dt_error));
				builder.setMessage(msg);
				builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();

			} else {

				String[] rdata = response.split("\n");

				List<String> bet_lines = new ArrayList<>();
				if (rdata.length > 0) {
					for (int i = 0; i < rdata.length; i++) {
						String[] sdata = rdata[i].split("=", 2);
						if (sdata[0].equals("rid")) {
							rid = sdata[1];
						} else if (sdata[0].equals("rexp")) {
							rexp = sdata[1];
						} else if (sdata[0].equals("tktid")) {
							tktid = sdata[1];
						} else if (sdata[0].equals("pagenum")) {
							pagenum = sdata[1];
						} else if (sdata[0].equals("tktdate")) {
							tktdate = sdata[1];
						} else if (sdata[0].equals("txid")) {
							txid = sdata[1];
						} else if (sdata[0].equals("checksum")) {
							checksum = sdata[1];
						} else if (sdata[0].equals("tkttext")) {
							// Uses the same colouring and line-break handling as the rows in
							// view_ticket, so TicketActivity gets matching markup.
							tkttext = sdata[1]
									.replace("CANCEL", "<font color='red'>CANCEL</font>")
									.replace("(LM)", "<font color='blue'>(LM)</font>")
									.replace("(C)", "<font color='red'>(C)</font>")
									.replace("(SO)", "<font color='red'>(SO)</font>")
									.replace("\\n", "<br/>") + "<br/>";
						}  else if (sdata[0].equals("tktamt")) {
							tktamt = sdata[1];
						} else if (rid.equals("23")) {
							// bet type codes are expanded into readable names
							String[] fields = sdata[1].split("\\t", 2);
							// Each replace works on the output of the ones before it, so their
							// order matters. "D" becomes "3ABC" and is not changed again because A
							// and B were already handled; likewise "J" becomes "SB".
							bet_lines.add(fields[0] + " " + fields[1]
									.replace("B", "4B")
									.replace("S", "4S")
									.replace("A", "4A")
									.replace("D", "3ABC")
									.replace("E", "3A")
									.replace("J", "SB")
									.replace("K", "SC")
									.replace("L", "SD")
									.replace("M", "SE")
									.replace("F", "2ABC")
									.replace("N", "SF")
									.replace("I", "2A")
									.replace("G", "5D")
									.replace("H", "6D")
									+ "\n");
							// Passing through a HashSet removes duplicate lines but loses their
							// order. The sort after the last line restores a fixed order before the
							// lines are added to other.
							HashSet<String> hs = new HashSet<>(bet_lines);
							bet_lines.clear();
							bet_lines.addAll(hs);
						} else {
							// Literal backslash-n becomes the system line separator; each line's
							// value is appended without any extra separator.
							other.append(sdata[1].replace("\\n", System.getProperty("line.separator")));
						}
					}
				}
				// The sorted lines are added to other once every reply line is read.
				Collections.sort(bet_lines);
				for (String item: bet_lines) {
					other.append(item);
				}

				String msg_error = "";
				// rid 0 means success: TicketActivity is opened for a result, and the new ticket
				// is saved as the last ticket.
				if (rid.equals("0")) {

					Intent intent = new Intent(getActivity(), TicketActivity.class);
					startActivityForResult(intent, 0);

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sp.edit();
					// The removals are applied first, and then the new values are put and applied.
					// Because apply updates the in-memory preferences at once, the getString calls
					// below already see the new values.
					editor.remove("last_ticket_id");
					editor.remove("last_ticket_pg");
					editor.remove("last_ticket");
					editor.apply();
					editor.putString("last_ticket_id", tktid);
					editor.putString("last_ticket_pg", pagenum);
					editor.putString("last_ticket", tkttext);
					editor.apply();

					TicketActivity.uid = uid;
					TicketActivity.pwd = pwd;
					// TicketActivity receives the values read back from preferences, which are the
					// ones just stored.
					TicketActivity.tktid = sp.getString("last_ticket_id", "");
					TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
					TicketActivity.tkttext = sp.getString("last_ticket", "");
					TicketActivity.sms = "Y";
					// Whether TicketActivity prints automatically follows the auto_print
					// preference, defaulting to false.
					TicketActivity.auto_print = sp.getBoolean("auto_print", false);

				} else {
					// Each listed rid picks its own string resource; any rid not listed shows the
					// server's rexp text instead.
					if (rid.equals("1")) {
						msg_error = getString(R.string.npaq1)+"\n";
					} else if (rid.equals("2")) {
						msg_error = getString(R.string.npaq2)+"\n";
					} else if (rid.equals("3")) {
						msg_error = getString(R.string.npaq3)+"\n";
					} else if (rid.equals("4")) {
						msg_error = getString(R.string.npaq4)+"\n";
					} else if (rid.equals("5")) {
						msg_error = getString(R.string.npaq5)+"\n";
					} else if (rid.equals("6")) {
						msg_error = getString(R.string.npaq6)+"\n";
					} else if (rid.equals("10")) {
						msg_error = getString(R.string.npaq10)+"\n";
					} else if (rid.equals("11")) {
						msg_error = getString(R.string.npaq11)+"\n";
					} else if (rid.equals("12")) {
						msg_error = getString(R.string.npaq12)+"\n";
					} else if (rid.equals("13")) {
						msg_error = getString(R.string.npaq13)+"\n";
					} else if (rid.equals("14")) {
						msg_error = getString(R.string.npaq14)+"\n";
					} else if (rid.equals("20")) {
						// rid 20 takes the success path when the reply carried a tktid, and shows
						// the npaq20 message only when it did not.
						if (tktid.equals("")) {
							msg_error = getString(R.string.npaq20)+"\n";
						} else {

							Intent intent = new Intent(getActivity(), TicketActivity.class);
							startActivityForResult(intent, 0);

							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
							SharedPreferences.Editor editor = sp.edit();
							editor.remove("last_ticket_id");
							editor.remove("last_ticket_pg");
							editor.remove("last_ticket");
							editor.apply();
							editor.putString("last_ticket_id", tktid);
							editor.putString("last_ticket_pg", pagenum);
							editor.putString("last_ticket", tkttext);
							editor.apply();

							TicketActivity.uid = uid;
							TicketActivity.pwd = pwd;
							TicketActivity.tktid = sp.getString("last_ticket_id", "");
							TicketActivity.pagenum = sp.getString("last_ticket_pg", "");
							TicketActivity.tkttext = sp.getString("last_ticket", "");
							TicketActivity.sms = "Y";
							TicketActivity.auto_print = sp.getBoolean("auto_print", false);

						}
					} else if (rid.equals("21")) {
						msg_error = getString(R.string.npaq21)+"\n";
					} else if (rid.equals("22")) {
						msg_error = getString(R.string.npaq22)+"\n";
					} else if (rid.equals("23")) {
						msg_error = getString(R.string.npaq23)+"\n";
					} else if (rid.equals("24")) {
						msg_error = getString(R.string.npaq24)+"\n";
					} else {
						msg_error = rexp+"\n";
					}
				}

				// An empty msg_error means success, so no dialog is shown.
				if (!msg_error.equals("")) {
					AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
					builder.setTitle(getString(R.string.dt_error));
					builder.setMessage(msg_error + "\n" + other);
					builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							rid.equals("4");
						}
					});
					builder.show();

					// The same rid values as in view_ticket send the user back to LoginActivity
					// and finish the host activity.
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
	 * Fetches the source text of a ticket, rewrites it into the form the bet screens accept, and
	 * opens the bet screen chosen by its bet mode.
	 */
	class edit extends AsyncTask<String, String, String> {

		/**
		 * ver and betmode start as null and are set only from a ticket line in the reply.
		 */
		String rid = "", rexp = "", tkt_src = "", ver, betmode;

		StringBuilder other = new StringBuilder();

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
					.appendQueryParameter("tktid", args[0])
					.appendQueryParameter("head", "N")
					.appendQueryParameter("op", "buysrc");

			String response = http.checkHTTPServer(getActivity(), "POST", builder);
			Log.d("response:", response);
			return response;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String response) {

			pd_loading.dismiss();
			if (getActivity() == null) return;

			if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

				String msg_no_connection = "";
				if (response.equals("NO-CONNECTION"))
					msg_no_connection = getString(R.string.msg_no_connection);
				String msg_server_invalid = "";
				if (response.equals("URL-INVALID"))
					msg_server_invalid = getString(R.string.msg_url_invalid);
				String msg_timeout = "";
				if (response.equals("TIMEOUT"))
					msg_timeout = getString(R.string.msg_timeout);
				String msg_error = "";
				if (response.equals("ERROR"))
					msg_error = getString(R.string.msg_error);

				String msg = msg_no_connection + msg_server_invalid + msg_timeout + msg_error;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

			} else {

				String[] rdata = response.split("\n");

				for (String aRData : rdata) {
					String[] sdata = aRData.split("=", 2);
					if (sdata[0].equals("rid")) {
						rid = sdata[1];
					} else if (sdata[0].equals("rexp")) {
						rexp = sdata[1];
					} else {
						// A ticket line's tab-separated value holds the version in fields[1], the
						// bet mode in fields[2] and the source in fields[3].
						String[] fields = sdata[1].split("\\t");
						ver = fields[1];
						betmode = fields[2];
						// Literal backslash-n becomes a real newline, '.' becomes '*' and '+'
						// becomes '#'; for example, "a.1+2" becomes "a*1#2".
						tkt_src = fields[3].replace("\\n", "\n").replace(".", "*").replace("+", "#");
						String[] array = tkt_src.split("\n", 2);
						// The first source line is replaced with "D"; for example, "abc\n1*2"
						// becomes "D\n1*2".
						tkt_src = "D"+"\n"+array[1];
					}
				}

				String msg_error = "";
				if (rid.equals("0")) {

					// Only version "3" can be edited. Bet modes 0, 5 and 6 choose the bet screen,
					// and any other mode does nothing.
					if (ver.equals("3")) {
						if (betmode.equals("0")) {
							Intent intent = new Intent(getActivity(), Bet4DActivity.class);
							startActivityForResult(intent, 0);
							// As with print, the static fields are set right after the launch is
							// queued, before the new screen starts.
							Bet4DActivity.copy = tkt_src;
							Bet4DActivity.uid = uid;
							Bet4DActivity.pwd = pwd;
						} else if (betmode.equals("5")) {
							Intent intent = new Intent(getActivity(), Bet5DActivity.class);
							startActivityForResult(intent, 0);
							Bet5DActivity.copy = tkt_src;
							Bet5DActivity.uid = uid;
							Bet5DActivity.pwd = pwd;
						} else if (betmode.equals("6")) {
							Intent intent = new Intent(getActivity(), Bet6DActivity.class);
							startActivityForResult(intent, 0);
							Bet6DActivity.copy = tkt_src;
							Bet6DActivity.uid = uid;
							Bet6DActivity.pwd = pwd;
						}
					} else {

						AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
						builder.setTitle(getString(R.string.dt_error));
						builder.setMessage("Sorry, this ticket cannot edit.");
						builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}

				} else {
					// Only rid 2 and 5 produce a message; any other non-zero rid ends without
					// feedback.
					if (rid.equals("2")) {
						msg_error = rexp;
					} else if (rid.equals("5")) {
						msg_error = "Empty Record";
					}
				}

				if (!msg_error.equals("")) {
					AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
					builder.setTitle(getString(R.string.dt_error));
					builder.setMessage(msg_error);
					builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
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
	 * Posts a void request with the four arguments as rtype, rstart, rend and rlimit. It builds a
	 * summary line for each ticket reported, and reloads the history when the result dialog's OK
	 * is pressed.
	 */
	class cancel extends AsyncTask<String, String, String> {

		String rid = "", rexp = "";

		StringBuilder other = new StringBuilder();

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
					.appendQueryParameter("rtype", args[0])
					.appendQueryParameter("rstart", args[1])
					.appendQueryParameter("rend", args[2])
					.appendQueryParameter("rlimit", args[3])
					.appendQueryParameter("op", "void");

			String response = http.checkHTTPServer(getActivity(), "POST", builder);
			Log.d("response:", response);
			return response;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		protected void onPostExecute(String response) {

			pd_loading.dismiss();
			if (getActivity() == null) return;

			if (response.equals("NO-CONNECTION") || response.equals("URL-INVALID") || response.equals("TIMEOUT") || response.equals("ERROR")) {

				String msg_no_connection = "";
				if (response.equals("NO-CONNECTION"))
					msg_no_connection = getString(R.string.msg_no_connection);
				String msg_server_invalid = "";
				if (response.equals("URL-INVALID"))
					msg_server_invalid = getString(R.string.msg_url_invalid);
				String msg_timeout = "";
				if (response.equals("TIMEOUT"))
					msg_timeout = getString(R.string.msg_timeout);
				String msg_error = "";
				if (response.equals("ERROR"))
					msg_error = getString(R.string.msg_error);

				String msg = msg_no_connection + msg_server_invalid + msg_timeout + msg_error;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

			} else {

				String[] rdata = response.split("\n");

				for (String aRData : rdata) {
					String[] sdata = aRData.split("=", 2);
					if (sdata[0].equals("rid")) {
						rid = sdata[1];
					} else if (sdata[0].equals("rexp")) {
						rexp = sdata[1];
					} else {
						String[] fields = sdata[1].split("\\t");
						// Keys starting with "e#" report a failed ticket; the others report
						// success, with the page in fields[1] and the amount in fields[2].
						if (sdata[0].substring(0, 2).equals("e#")) {
							other.append("Cancel ticket #" + fields[1] + " Error \n");
						} else {
							// For example, fields of x, 12 and 5.00 give "Successfully cancelled",
							// a newline, then "#12 ($5.00)".
							other.append("Successfully cancelled\n#" + fields[1] + " ($" + fields[2] + ")\n");
						}
					}
				}

				AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
				String msg_error;
				String title;
				// rid 0 shows the summary as a message, rid 5 shows a fixed refusal, and any other
				// rid shows an error followed by the summary.
				if (rid.equals("0")) {
					title = getString(R.string.dt_message);
					msg_error = other.toString();
				} else if (rid.equals("5")) {
					title = getString(R.string.dt_error);
					msg_error = "Sorry can't cancel this ticket";
				} else {
					title = getString(R.string.dt_error);
					msg_error = "Cancel ticket Error" + other.toString();
				}
				builder.setTitle(title);
				builder.setMessage(msg_error);
				builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.b_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button triggers the reload; closing the dialog another way
						// leaves the list as it was.
						new view_ticket().execute();
					}
				});
				builder.show();

			}

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is used by TicketActivity, the bet screens and SendSMSActivity.
		// Activity.RESULT_OK triggers a reload.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				new view_ticket().execute();
			}
		}
	}

}
