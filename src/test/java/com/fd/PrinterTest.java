package com.fd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class PrinterTest extends AppTest {
    static final String MAC = "00:11:22:33:44:55";

    /** A Bluetooth adapter that is on, with one paired printer. */
    private static void pairPrinter() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("MTP-II");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
    }

    @Test
    public void choosesPairedPrinter() {
        pairPrinter();
        BluetoothPrinterActivity chooser = openFromDrawer(R.string.bluetooth_printer, BluetoothPrinterActivity.class);
        ListView list = chooser.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(chooser, R.id.tv_bluetooth).contains("1 device(s) found"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(chooser);
        assertEquals(MAC, sp.getString("PRINTER_MAC_ID", ""));
        assertEquals("MTP-II\n", sp.getString("PRINTER_Name", ""));
        assertEquals("MTP-II\n" + MAC + "\nhas been set as default Bluetooth Printer.", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void printerScreenSaysWhenThereIsNoBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothPrinterActivity chooser = openFromDrawer(R.string.bluetooth_printer, BluetoothPrinterActivity.class);
        assertEquals("Device doesn't support Bluetooth", text(chooser, R.id.tv_bluetooth));
    }

    @Test
    public void printsDrawDaysWithPrintModePrefix() throws Exception {
        pairPrinter();
        MainActivity main = login();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("print_mode", "3")
                .putString("PRINTER_Name", "MTP-II\n").putString("PRINTER_MAC_ID", MAC).commit();
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.print);
        PrintActivity print = next(main, PrintActivity.class);
        settle();
        InputStream sink = shadowOf(print.btSocket).getOutputStreamSink();
        waitFor(() -> available(sink) > 5);
        settle();
        byte[] sent = new byte[available(sink)];
        assertEquals(sent.length, sink.read(sent));
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x21, 0x20}, Arrays.copyOf(sent, 5));
        String text = new String(sent, 5, sent.length - 5, StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith(Screens.yearMonthDay(server.drawDates().get(0)) + " M P T\n"));
        assertTrue(text.endsWith("\n\n\n"));
        assertTrue(text(print, R.id.tv_print).contains("Printing"));
        assertTrue(print.isFinishing());
    }

    @Test
    public void printWithoutPrinterAsksForOne() {
        MainActivity main = login();
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.print);
        PrintActivity print = next(main, PrintActivity.class);
        assertEquals("Please set printer first.", ShadowToast.getTextOfLatestToast());
        next(print, BluetoothPrinterActivity.class);
        assertTrue(print.isFinishing());
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
