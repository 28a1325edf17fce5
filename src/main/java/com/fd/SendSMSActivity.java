/*
 * Sends the static tkttext as an SMS to a phone number the user types in or picks from contacts.
 * The message view shows tkttext with each "<br/>" turned into a line separator, and the send
 * button sends that view's text. A long press on the number field or a tap on the contact icon
 * opens the contacts picker. onActivityResult then queries the picked contact and its phone rows
 * to fill the field. Touching most views hides the keyboard. Theme and text size come from the
 * default preferences.
 */
package com.fd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SendSMSActivity extends AppCompatActivity{
    static final int PICK_CONTACT = 1;
    static String sp_theme;
    static String sp_textsize = "";
    private TextInputEditText tie_phone_no;
    /**
     * The message source; "<br/>" marks line breaks and is replaced when shown.
     */
    static String tkttext = "";
    int textsize;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        textsize = Utility.TextSize(sp_textsize);
        // setTheme runs before super.onCreate so the preference-selected theme applies.
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.sms);
        setContentView(R.layout.send_sms);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Gives the toolbar its own theme variant of the chosen theme.
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));

        View.OnTouchListener otl = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so the button still clicks and the
                // scroll view still scrolls after the keyboard hides.
                return false;
            }
        };

        LinearLayout ll_main = findViewById(R.id.ll_main);
        TextInputLayout til_phone_no = this.findViewById(R.id.til_phone_no);
        tie_phone_no = this.findViewById(R.id.tie_phone_no);
        ImageView iv_contact = this.findViewById(R.id.iv_contact);
        Button bt_send = this.findViewById(R.id.bt_send);
        ScrollView sv_message = this.findViewById(R.id.sv_message);
        TextView tv_message = this.findViewById(R.id.tv_message);
        TextViewCompat.setTextAppearance(tv_message,textsize);
        til_phone_no.setHint(getString(R.string.phone_no));

        ll_main.setOnTouchListener(otl);
        bt_send.setOnTouchListener(otl);
        sv_message.setOnTouchListener(otl);
        tv_message.setOnTouchListener(otl);

        tie_phone_no.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent contactPickerIntent = new Intent( Intent.ACTION_PICK);
                contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(contactPickerIntent, PICK_CONTACT);
                // Returning false leaves the long click unconsumed, so the field's default
                // long-press handling can still run after the picker opens.
                return false;
            }
        });

        iv_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactPickerIntent = new Intent( Intent.ACTION_PICK);
                contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(contactPickerIntent, PICK_CONTACT);
            }
        });

        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone_no = tie_phone_no.getText().toString();
                String message = tv_message.getText().toString();

                // Both fields must be non-empty; otherwise the click does nothing and shows no
                // message.
                if(!phone_no.equals("")&&!message.equals("")){
                    try {
                        SmsManager smsManager = SmsManager.getDefault();
                        // divideMessage splits long text into SMS-sized parts, sent together as
                        // one multipart message.
                        ArrayList<String> parts = smsManager.divideMessage(message);
                        // The sent and delivery intents are null, so "SMS Sent!" means only that
                        // the request was handed over without throwing.
                        smsManager.sendMultipartTextMessage(phone_no, null, parts, null, null);
                        Toast.makeText(getApplicationContext(), "SMS Sent!",Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),"SMS faild, please try again later!",Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        });

        // "a<br/>b" shows as two lines, using the platform's line separator.
        tv_message.setText(tkttext.replace("<br/>", System.getProperty("line.separator")));
    }

    /**
     * Reads the picked contact's _ID and HAS_PHONE_NUMBER. When the count is above 0, it queries
     * the phone table by CONTACT_ID and uses the NUMBER of the first row returned. With several
     * numbers, that is whichever row comes first, since no sort order is given. A contact without
     * a number clears the field.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {

                    String id =c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone =c.getString(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    if (Integer.parseInt(hasPhone) > 0) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { id }, null);
                        if (phones.moveToFirst()) {
                            String contactNumber =phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            tie_phone_no.setText(contactNumber);
                        }
                        phones.close();
                    }
                    else{
                        tie_phone_no.setText("");
                    }
                }
                c.close();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this activity.
        finish();
        return true;
    }
}
