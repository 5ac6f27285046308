// Stand-in for the Z100 terminal's built-in printer (a device that is not here): it reports a ready printer
// with a cutter, keeps the bitmaps it is given, and on print start writes them as PNG files into the folder
// named by the system property zcs.printer.dir (default java.io.tmpdir), so a run can look at the receipt.
package com.zcs.sdk;

import android.graphics.Bitmap;
import android.text.Layout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Printer {
    private final List<Bitmap> pending = new ArrayList<>();
    private int printed = 0;

    public int getPrinterStatus() {
        return 0;
    }

    public void setPrinterWidthType(boolean wide) {
    }

    public int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment alignment) {
        pending.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        return 0;
    }

    public synchronized int setPrintStart() {
        File folder = new File(System.getProperty("zcs.printer.dir", System.getProperty("java.io.tmpdir")));
        folder.mkdirs();
        for (Bitmap bitmap : pending) {
            File file = new File(folder, "z100-receipt-" + (++printed) + ".png");
            try (OutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } catch (Exception error) {
                return -1;
            }
        }
        pending.clear();
        return 0;
    }

    public boolean isSuppoerCutter() {
        return true;
    }

    public int openPrnCutter(byte mode) {
        return 0;
    }
}
