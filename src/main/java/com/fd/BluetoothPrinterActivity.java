/*
 * Lets the user pick a Bluetooth device and save it as the default printer. onCreate applies the
 * stored theme and text size, registers a receiver for discovery events, and then
 * CheckBlueToothState lists bonded devices, starts discovery, or asks the system to enable
 * Bluetooth. Each list row is the device name, a newline and its address. Tapping a row parses the
 * address, opens an RFCOMM socket by reflection and connects on a background thread. On success it
 * stores the name and address under PRINTER_Name and PRINTER_MAC_ID, and the activity finishes
 * whether or not the connection worked. onDestroy unregisters the receiver and closes the socket.
 */
package com.fd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to rerun the Bluetooth check after the enable
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    BluetoothAdapter btAdapter;
    BluetoothDevice btDevice;
    BluetoothSocket btSocket;
    ArrayAdapter<String> btArrayAdapter;
    private TextView tv_bluetooth;
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ListView list;
    /**
     * Style resource id from Utility.TextSize, applied to the status text with setTextAppearance.
     */
    int textsize;
    static String sp_theme, sp_textsize, sp_lang = "";
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate so setTheme takes effect before any view is
        // inflated.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_theme = sp.getString("theme", getString(R.string.default_theme));
        sp_textsize = sp.getString("textsize", getString(R.string.default_textsize));
        sp_lang = sp.getString("lang", getString(R.string.default_lang));
        textsize = Utility.TextSize(sp_textsize);
        setTheme(Utility.Theme(sp_theme));
        super.onCreate(savedInstanceState);
        setTitle(R.string.bluetooth_printer);
        setContentView(R.layout.bluetooth_printer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getContext().setTheme(Utility.ThemeToolbar(sp_theme));
        tv_bluetooth = (TextView) findViewById(R.id.tv_bluetooth);
        list = (ListView) findViewById(R.id.list);
        TextViewCompat.setTextAppearance(tv_bluetooth, textsize);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        btArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(btArrayAdapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before CheckBlueToothState so results of a discovery it starts reach the
        // list.
        registerReceiver(ActionFoundReceiver, filter);
        CheckBlueToothState();
    }

    /**
     * With a null adapter only a message is shown. If Bluetooth is off, the enable prompt is
     * launched. If it is on and not already discovering, bonded devices are listed; for example
     * two bonded devices give "2 device(s) found". With zero bonded devices it starts discovery,
     * and rows then arrive through the receiver.
     */
    private void CheckBlueToothState() {
        if (btAdapter == null) {
            tv_bluetooth.setText("Device doesn't support Bluetooth");
        } else {
            if (btAdapter.isEnabled()) {
                if (btAdapter.isDiscovering()) {
                    tv_bluetooth.setText("Bluetooth is currently in device discovery process");
                } else {
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    btArrayAdapter.clear();
                    Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            btArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                            btArrayAdapter.notifyDataSetChanged();
                        }
                        tv_bluetooth.setText(pairedDevices.size() + " device(s) found");
                        tv_bluetooth.append("\n\nPlease select Bluetooth Printer");
                        // The click listener is attached only once the list has rows.
                        list.setOnItemClickListener(listClickListener);
                    } else {
                        tv_bluetooth.setText("Wait for device inquiry");
                        btArrayAdapter.clear();
                        btAdapter.startDiscovery();
                    }
                }
            } else {
                tv_bluetooth.setText("Enabling Bluetooth");
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result comes back to onActivityResult, which reruns this check.
                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * resultCode is not inspected; the check itself reads whether Bluetooth is now enabled.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            CheckBlueToothState();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike CheckBlueToothState, the pair item skips the bonded list and always clears the
        // rows and starts a fresh discovery when Bluetooth is on and idle.
        if (item.getItemId() == R.id.pair) {
            if (btAdapter == null) {
                tv_bluetooth.setText("Device doesn't support Bluetooth");
            } else {
                if (btAdapter.isEnabled()) {
                    if (btAdapter.isDiscovering()) {
                        tv_bluetooth.setText("Bluetooth is currently in device discovery process");
                    } else {
                        tv_bluetooth.setText("Wait for device inquiry");
                        btArrayAdapter.clear();
                        btAdapter.startDiscovery();
                    }
                } else {
                    tv_bluetooth.setText("Enabling Bluetooth");
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown every time.
        return true;
    }

    /**
     * ACTION_FOUND appends a row per device, and DISCOVERY_FINISHED reports the row count.
     * DISCOVERY_STARTED is registered but falls through both branches with no effect.
     */
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                btArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                btArrayAdapter.notifyDataSetChanged();
            } else {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The count covers every row now in the adapter, since the list was cleared
                    // before discovery started.
                    int count = btArrayAdapter.getCount();
                    tv_bluetooth.setText("Device search completed!");
                    if (count > 0) {
                        tv_bluetooth.append("\n" + count + " device(s) found");
                        tv_bluetooth.append("\n\nPlease select Bluetooth Printer");
                        list.setOnItemClickListener(listClickListener);
                    } else {
                        tv_bluetooth.append("\nNo printer found, please search again");
                    }
                }
            }
        }
    };
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Each row view is a TextView because the adapter uses simple_list_item_1.
            String info = ((TextView) v).getText().toString();
            // The last 17 characters are the MAC address; the rest is the name plus a newline
            String deviceName = info.substring(0, info.length() - 17);
            // For a 25-character row, deviceName is characters 0 to 7 and address is characters 8
            // to 24.
            String address = info.substring(info.length() - 17);
            BluetoothDevice device = btAdapter.getRemoteDevice(address);
            try {
                // createRfcommSocket is called by reflection on channel 1; any failure, such as
                // the method being absent, shows a toast and closes the screen.
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                btSocket = (BluetoothSocket) m.invoke(device, 1);
            } catch (Exception e) {
                Toast.makeText(BluetoothPrinterActivity.this, "Failed to create RFCOMM connection.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Discovery is cancelled first because an ongoing scan slows a connection attempt.
            btAdapter.cancelDiscovery();
            // connect() blocks, so it runs on its own thread; its messages and finish() go to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        btSocket.connect();
                        // The old keys are removed and applied, then the new pair is put and
                        // applied on the same editor. deviceName keeps its trailing newline.
                        SharedPreferences.Editor default_printer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        default_printer.remove("PRINTER_Name");
                        default_printer.remove("PRINTER_MAC_ID");
                        default_printer.apply();
                        default_printer.putString("PRINTER_Name", deviceName);
                        default_printer.putString("PRINTER_MAC_ID", address);
                        default_printer.apply();
                        // After a successful connect the socket stays open until onDestroy closes
                        // it.
                        toast(info + "\nhas been set as default Bluetooth Printer.");
                    } catch (IOException e) {
                        toast("Connection Failed.");
                        try {
                            // On connect failure the socket is closed here; onDestroy will try to
                            // close it again and ignore any error.
                            btSocket.close();
                        } catch (IOException ie) {
                            toast("Unable to close() socket during connection failure");
                        }
                    }
                    // The screen finishes after success and after failure alike, on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }.start();
        }
    };

    /**
     * Posts to the UI thread so the connect thread can call it.
     */
    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BluetoothPrinterActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, then closes any socket that is still
        // open and ignores errors.
        unregisterReceiver(ActionFoundReceiver);
        try {
            if (btSocket != null) btSocket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the settings screen, Up here just finishes without launching another activity.
     */
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
