/*
 * Sends the text held in the static printout field to a Bluetooth printer whose name and MAC
 * address were saved in the default preferences. If either setting is empty, it sends the user to
 * BluetoothPrinterActivity instead. Control runs onCreate → print → ListPairedDevices → openBT on
 * a background thread → run on the UI thread → printout on another background thread, which
 * finishes the activity when done. If Bluetooth is off, the chain pauses for the enable request
 * and resumes from onActivityResult. btAdapter, btDevice, btSocket and the progress dialog are
 * shared across these threads, and onDestroy closes the socket.
 */
package com.fd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

public class PrintActivity extends AppCompatActivity implements Runnable {
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Read only when the write happens and encoded with the platform default charset; an empty
     * string sends just the format prefix.
     */
    static String printout = "";
    static String PRINTER_Name;
    static String PRINTER_MAC_ID;
    BluetoothSocket btSocket;
    BluetoothAdapter btAdapter;
    BluetoothDevice btDevice;
    private UUID applicationUUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    ProgressDialog btConnectProgressDialog;
    private TextView tv_print;
    int textsize;
    static String sp_theme;
    static String sp_textsize;
    /**
     * Values "0" to "9" pick a command prefix in printout; any other value leaves the prefix
     * empty, so the text is sent with no prefix.
     */
    static String sp_print_mode = "";
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All settings are read and setTheme is called before super.onCreate and setContentView,
        // so the chosen theme takes effect.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_print_mode = sp.getString("print_mode", getString(R.string.default_print_mode));
        PRINTER_Name = sp.getString("PRINTER_Name", "");
        PRINTER_MAC_ID = sp.getString("PRINTER_MAC_ID", "");
        textsize = Utility.TextSize(sp_textsize);
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.print);
        setContentView(R.layout.print);

        tv_print = this.findViewById(R.id.tv_print);
        TextViewCompat.setTextAppearance(tv_print,textsize);
        // Both the name and the MAC must be set; the MAC is what matching uses later, and the name
        // is only shown.
        if (PRINTER_Name.equals("") || PRINTER_MAC_ID.equals("")) {
            Toast.makeText(this, "Please set printer first.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), BluetoothPrinterActivity.class));
            // Finishing keeps Back from returning to a print screen that has no printer.
            finish();
        } else {
            print();
        }
    }

    /**
     * Has three outcomes: no adapter shows a message and stops; a disabled adapter asks the user
     * to enable it and waits for onActivityResult; an enabled adapter goes on to look for the
     * printer.
     */
    private void print() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            tv_print.setText("Device doesn't support Bluetooth");
        } else {
            if (!btAdapter.isEnabled()) {
                String enableBT = "Enabling Bluetooth...\n";
                tv_print.setText(enableBT);
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            } else {
                // An ongoing scan slows RFCOMM connections, so it is cancelled before connecting.
                if (btAdapter.isDiscovering()) {
                    btAdapter.cancelDiscovery();
                }
                // The name and the MAC are appended with no separator between them.
                tv_print.append("Finding Printer..."+"\n"+PRINTER_Name+PRINTER_MAC_ID+"\n\n");
                ListPairedDevices();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK re-enters print; if the user declines, the screen stays on "Enabling
        // Bluetooth..." until they leave.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            String enableBTSuccessful = "Bluetooth enabled\n\n";
            tv_print.append(enableBTSuccessful);
            print();
        }
    }

    /**
     * Compares each bonded device's address with PRINTER_MAC_ID using exact, case-sensitive
     * String.equals. If devices are bonded but none matches, nothing further happens and the
     * activity stays open. Only an empty bonded set redirects to the printer settings.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices ) {
                if(device.getAddress().equals(PRINTER_MAC_ID)){
                    tv_print.append("Printer found\n");
                    // Looks up the device by the stored MAC, which equals the matched address.
                    btDevice = btAdapter.getRemoteDevice(PRINTER_MAC_ID);
                    // This dialog is indeterminate and cannot be cancelled; it is dismissed only
                    // in run() on success or in openBT's failure handler.
                    btConnectProgressDialog = ProgressDialog.show(this,
                            "Connecting...", btDevice.getName() + " : "
                                    + btDevice.getAddress(), true, false);
                    // connect() blocks, so the connection is made off the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            openBT();
                        }
                    }.start();
                    btAdapter.cancelDiscovery();
                }
            }
        }else{
            Toast.makeText(this, "Please pair printer first.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), BluetoothPrinterActivity.class));
            finish();
        }
    }

    /**
     * connect() blocks the calling thread, which here is a background thread; what follows it runs
     * on the UI thread. Any failure, including one from reflection, dismisses the dialog, closes
     * the socket and finishes after 3 seconds.
     */
    public void openBT() {
        try {
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
            // createRfcommSocket is reached through reflection and opens RFCOMM channel 1
            // directly, without looking up a service record by UUID.
            Method method = btDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            btSocket = (BluetoothSocket) method.invoke(btDevice, 1);
            btSocket.connect();
            // On success, control passes to this activity's run() on the UI thread.
            runOnUiThread(this);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btConnectProgressDialog.dismiss();
                    tv_print.append("Connection failed\n");
                    closeSocket(btSocket);

                    // Created inside the UI-thread runnable, so the Handler posts to the main
                    // looper.
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    };

                    // The 3000 ms delay leaves "Connection failed" visible before the activity
                    // closes.
                    handler.postDelayed(runnable, 3000);
                }
            });
        }
    }

    /**
     * Reached only through runOnUiThread(this) after connect() succeeds, so the socket is open
     * here.
     */
    @Override
    public void run() {
        btConnectProgressDialog.dismiss();
        tv_print.append("Printer connected\n");
        printout();
    }

    /**
     * Writes on its own thread and finishes the activity once the write is done, so onDestroy
     * closes the socket after it.
     */
    private void printout() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    OutputStream os = btSocket.getOutputStream();
                    // Empty by default, so an unrecognised print mode adds no bytes.
                    byte[] printformat = {};
                    byte[] printContent = printout.getBytes();

                    // ESC/POS command prefix selected by the print mode setting
                    if(sp_print_mode.equals("0")){
                        printformat = new byte[] { 0x1B, 0x40 };
                    }else if(sp_print_mode.equals("1")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x01, 0x1D, 0x21, 0x01};
                    }else if(sp_print_mode.equals("2")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1D, 0x21, 0x01};
                    }else if(sp_print_mode.equals("3")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x20};
                    }else if(sp_print_mode.equals("4")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x30};
                    }else if(sp_print_mode.equals("5")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x00};
                    }else if(sp_print_mode.equals("6")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x01};
                    }else if(sp_print_mode.equals("7")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x45, 0x01, 0x1D, 0x21, 0x01};
                    }else if(sp_print_mode.equals("8")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x01, 0x1D, 0x21, 0x01};
                    }else if(sp_print_mode.equals("9")){
                        printformat = new byte[] { 0x1B, 0x40, 0x1B, 0x21, 0x00, 0x1B, 0x56, 0x02};
                    }

                    // The buffer is sized exactly; for example, mode "0" (2 bytes) plus 10 content
                    // bytes gives 12.
                    ByteBuffer buffer = ByteBuffer.allocate(printformat.length+printContent.length);
                    buffer.put(printformat);
                    buffer.put(printContent);
                    // After both puts, the position equals the capacity, so compact moves zero
                    // bytes. array() then returns the backing array with the prefix followed by
                    // the content.
                    buffer.compact();
                    byte[] out = buffer.array();
                    os.write(out);
                    os.flush();
                    try {
                        // A 20 ms pause before finishing, because finishing leads onDestroy to
                        // close the socket.
                        sleep(20);
                    } catch (InterruptedException e) {
                    }
                } catch (Exception e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        t.start();
        // Runs on the UI thread right after the thread starts, so "Printing" can appear before the
        // write completes.
        tv_print.append("Printing\n");
    }

    /**
     * Accepts null and ignores IOException, so it can be called on a socket that never connected.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            if (nOpenSocket != null) nOpenSocket.close();
        } catch (IOException e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // btSocket stays null if the failure came before the reflective call returned;
            // otherwise it is closed here, also after closeSocket in the failure path.
            if (btSocket != null) {
                btSocket.close();
            }
        }catch (Exception e){
        }
    }

}
