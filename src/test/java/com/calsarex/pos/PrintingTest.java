package com.calsarex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrintingTest extends ScreenDriver {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** A network printer on this machine: what one connection sends lands in received. */
    private int networkPrinter() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (listener; Socket printer = listener.accept(); InputStream in = printer.getInputStream()) {
                byte[] all = in.readAllBytes();
                synchronized (received) { received.write(all); }
            } catch (Exception ignored) {}
        }).start();
        return listener.getLocalPort();
    }

    /** Idles until the printer got bytes that end with the tail. */
    private String printed(byte[] tail) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            synchronized (received) {
                String all = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
                if (all.endsWith(new String(tail, StandardCharsets.ISO_8859_1))) return all;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Printer got " + received);
    }

    private void openPrinterSettings() throws Exception {
        ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("🖨️  Printer Settings");
        waitFor("Receipt design");
    }

    private Spinner spinner(int index) {
        ArrayList<Spinner> found = new ArrayList<>();
        find(app.getWindow().getDecorView(), Spinner.class, found);
        return found.get(index);
    }

    private SharedPreferences printerPreferences() {
        return app.getSharedPreferences("tt_printer_1", Context.MODE_PRIVATE);
    }

    @Test
    public void printerSettingsPreviewTestPrintAndSave() throws Exception {
        int port = networkPrinter();
        openPrinterSettings();
        spinner(0).setSelection(0);
        spinner(1).setSelection(2);
        type("Network printer IP:port", "127.0.0.1:" + port);
        type("Printer header", "Cafe Rex");
        type("GSTIN", "29ABCDE1234F1Z5");
        type("Printer footer", "See you soon");
        ArrayList<CheckBox> boxes = new ArrayList<>();
        find(app.getWindow().getDecorView(), CheckBox.class, boxes);
        boxes.get(1).setChecked(true);
        tap("👁️ Preview sample receipt");
        String preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        for (String line : new String[]{"Cafe Rex", "GSTIN: 29ABCDE1234F1Z5", "Masala Tea", "30.00", "CGST", "0.75", "See you soon"})
            assertTrue(line + " in\n" + preview, preview.contains(line));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap("🖨️ Test Print");
        assertTrue(printed(new byte[]{29, 86, 66, 0}).contains("Cafe Rex"));
        closeAlert("Receipt sent to printer.");
        tap("💾 Save Settings");
        closeAlert("Printer settings saved");
        assertEquals(1, printerPreferences().getInt("transport", 4));
        assertEquals("127.0.0.1:" + port, printerPreferences().getString("address", ""));
        assertEquals(0, printerPreferences().getInt("width", 1));
        assertTrue(printerPreferences().getBoolean("last", false));
    }

    @Test
    public void billPrintsEscPosOverWifiAndCutsOnlyWhenAsked() throws Exception {
        ownerShop();
        launch();
        printerPreferences().edit().putInt("transport", 1).putString("address", "127.0.0.1:" + networkPrinter()).apply();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("🛒  New Bill");
        tap("Tea");
        tap("CASH");
        String bill = printed(new byte[]{27, 100, 1, 29, 86, 66, 0});
        assertTrue(bill.startsWith("\u001b@\u001bE\u0001"));
        assertTrue(bill.contains("\u001bE\u0001\u001d!\u0000Bill No: 1\n"));
        assertTrue(bill.contains("\u001bE\u0000\u001d!\u0000Cashier: Olive Owner\n"));
        assertTrue(bill.contains("\u001bE\u0001\u001d!\u0000TOTAL BILL"));
        received.reset();
        printerPreferences().edit().putBoolean("", false).putString("address", "127.0.0.1:" + networkPrinter()).apply();
        tap("← Dashboard");
        tap("🧾 Print Last Bill");
        assertFalse(printed(new byte[]{27, 100, 1}).contains("\u001dVB"));
    }

    @Test
    public void pairedBluetoothPrinterGetsTheReceiptAndScanFindsOthers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Thermal58");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        new Thread(() -> {
            try {
                for (int b; (b = sink.read()) != -1; ) synchronized (received) { received.write(b); }
            } catch (Exception ignored) {}
        }).start();
        openPrinterSettings();
        assertEquals("Bluetooth: Thermal58 (00:11:22:33:44:55)", spinner(1).getItemAtPosition(4));
        spinner(1).setSelection(4);
        tap("🖨️ Test Print");
        assertTrue(printed(new byte[]{29, 86, 66, 0}).contains("Masala Tea"));
        assertEquals("00:11:22:33:44:55", printerPreferences().getString("address", ""));
        tap("🔎 Scan nearby Bluetooth printers");
        closeAlert("Scanning for Bluetooth printers.");
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).setPackage(app.getPackageName())
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals("Bluetooth: Unknown printer (66:77:88:99:AA:BB)", spinner(1).getItemAtPosition(5));
    }

    @Test
    public void usbPrinterIsListedAndAsksForAccess() throws Exception {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22336, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        openPrinterSettings();
        assertEquals("USB: /dev/bus/usb/001/002 (VID 1155, PID 22336)", spinner(1).getItemAtPosition(4));
        spinner(1).setSelection(4);
        tap("🖨️ Test Print");
        closeAlert("Allow USB access, then tap Test Print again.");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void z100BuiltInPrinterGetsTheReceiptAsBitmap() throws Exception {
        File folder = printerFolder();
        openPrinterSettings();
        tap("🖨️ Test Print");
        closeAlert("Receipt sent to Z100 built-in 80mm printer.");
        byte[] png = Files.readAllBytes(new File(folder, "z100-receipt-1.png").toPath());
        Bitmap receipt = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(576, receipt.getWidth());
        int ink = 0;
        for (int y = 0; y < receipt.getHeight(); y += 2) for (int x = 0; x < 576; x += 2) if (receipt.getPixel(x, y) != Color.WHITE) ink++;
        assertTrue("ink " + ink, ink > 500);
    }
}
