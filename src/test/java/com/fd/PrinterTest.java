/*
 * Tests the Bluetooth printer screens with Robolectric's Bluetooth shadows: choosing a paired
 * printer, losing Bluetooth before a pick, having no Bluetooth, printing the draw days, and
 * printing with no printer set. pairPrinter turns the default adapter on with one bonded device at
 * MAC. The SlowPrinter shadow holds each socket connect on a latch, so a test can look at the
 * screen mid-connect and then release it. Each test using it sets a fresh latch and registers the
 * shadow through @Config. Bytes the app writes are read back from the socket shadow's output sink.
 */
package com.fd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

public class PrinterTest extends AppTest {
    /**
     * The address of the one paired device, and what the chooser must save under PRINTER_MAC_ID.
     */
    static final String MAC = "00:11:22:33:44:55";

    /** A Bluetooth adapter that is on, with one paired printer. */
    private static void pairPrinter() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("MTP-II");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
    }

    /** A printer that is slow to answer: connect() waits until the test lets it through, and fails after 2 seconds. */
    @Implements(BluetoothSocket.class)
    public static class SlowPrinter extends ShadowBluetoothSocket {
        /**
         * Static because Robolectric creates the shadow instances itself; it is replaced before
         * each test, since a latch already counted down would let every later connect straight
         * through.
         */
        static CountDownLatch answer;

        @Override
        @Implementation
        protected void connect() throws IOException {
            try {
                // A timeout makes await return false, which becomes the IOException a failed
                // connect throws; only a released latch reaches the normal connect.
                if (!answer.await(2, TimeUnit.SECONDS)) {
                    throw new IOException("no answer");
                }
            } catch (InterruptedException e) {
                // An interrupt is also reported as IOException, since connect may throw only that.
                throw new IOException(e);
            }
            super.connect();
        }
    }

    @Test
    @Config(shadows = SlowPrinter.class)
    public void choosesPairedPrinter() {
        SlowPrinter.answer = new CountDownLatch(1);
        pairPrinter();
        BluetoothPrinterActivity chooser = openFromDrawer(R.string.bluetooth_printer, BluetoothPrinterActivity.class);
        ListView list = chooser.findViewById(R.id.list);
        // One bonded device gives one row, and the status text reports that count.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(chooser, R.id.tv_bluetooth).contains("1 device(s) found"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The click returns while connect is still held, so the connection must run off the main
        // thread.
        assertFalse("the screen answers while the printer is slow", chooser.isFinishing());
        SlowPrinter.answer.countDown();
        waitFor(chooser::isFinishing);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(chooser);
        assertEquals(MAC, sp.getString("PRINTER_MAC_ID", ""));
        // The saved name keeps a trailing newline, and the toast is built from it: name, MAC, then
        // the message.
        assertEquals("MTP-II\n", sp.getString("PRINTER_Name", ""));
        assertEquals("MTP-II\n" + MAC + "\nhas been set as default Bluetooth Printer.", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void pickingPrinterAfterBluetoothWentOffSavesNothing() {
        pairPrinter();
        BluetoothPrinterActivity chooser = openFromDrawer(R.string.bluetooth_printer, BluetoothPrinterActivity.class);
        // Bluetooth goes off after the list is built, so the row is still there to tap but the
        // connection cannot be made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ListView list = chooser.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Failed to create RFCOMM connection.", ShadowToast.getTextOfLatestToast());
        // Nothing is saved, yet the chooser still finishes.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(chooser).getString("PRINTER_MAC_ID", ""));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void printerScreenSaysWhenThereIsNoBluetooth() {
        // Set before opening, so the screen is built without Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothPrinterActivity chooser = openFromDrawer(R.string.bluetooth_printer, BluetoothPrinterActivity.class);
        assertEquals("Device doesn't support Bluetooth", text(chooser, R.id.tv_bluetooth));
    }

    @Test
    @Config(shadows = SlowPrinter.class)
    public void printsDrawDaysWithPrintModePrefix() throws Exception {
        SlowPrinter.answer = new CountDownLatch(1);
        pairPrinter();
        MainActivity main = login();
        // Print mode 3 and a saved printer, with the name in the same newline-ended form the
        // chooser stores.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("print_mode", "3")
                .putString("PRINTER_Name", "MTP-II\n").putString("PRINTER_MAC_ID", MAC).commit();
        openDrawerItem(main, R.string.draw_days);
        shadowOf(main).clickMenuItem(R.id.print);
        PrintActivity print = next(main, PrintActivity.class);
        // While connect is held, a dialog shows on the print screen.
        assertTrue("the screen shows while the printer is slow", latestDialog().isShowing());
        SlowPrinter.answer.countDown();
        waitFor(() -> !latestDialog().isShowing());
        settle();
        InputStream sink = shadowOf(print.btSocket).getOutputStreamSink();
        // Waits for more than the five header bytes, then settles so the rest of the text is
        // written before it is all read.
        waitFor(() -> available(sink) > 5);
        settle();
        byte[] sent = new byte[available(sink)];
        assertEquals(sent.length, sink.read(sent));
        // Print mode 3 puts two ESC/POS commands before the text: ESC @ and ESC ! with 0x20.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x21, 0x20}, Arrays.copyOf(sent, 5));
        String text = new String(sent, 5, sent.length - 5, StandardCharsets.UTF_8);
        // The text opens with the first draw date as yyyy-MM-dd followed by the company letters,
        // and ends with three newlines.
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
        // With no printer saved, the print screen toasts, opens the chooser and finishes.
        assertEquals("Please set printer first.", ShadowToast.getTextOfLatestToast());
        next(print, BluetoothPrinterActivity.class);
        assertTrue(print.isFinishing());
    }

    /**
     * Turns the checked IOException of available() into an unchecked one, so the call fits in wait
     * conditions and array sizes.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
