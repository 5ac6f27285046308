/*
 * Drives the New Bill, Checkout, Recent Bills and Print Last Bill screens for shop 1. Each outcome
 * is checked three ways: the receipt text the app stores in preferences, the server's report
 * totals fetched with the owner's token, and files appearing in the printer folder. newBill leaves
 * the owner on the product picker and keeps the token in the owner field for later report calls.
 */
package com.calsarex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends ScreenDriver {
    /**
     * Token from ownerShop, used for server calls. It must be set, by newBill or by the test,
     * before summary() runs.
     */
    private String owner;

    private void newBill() throws Exception {
        owner = ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("🛒  New Bill");
        waitFor("Choose products");
    }

    private String receipt() {
        // The last receipt saved for shop 1's printer; it stays empty until a bill is printed.
        return app.getSharedPreferences("tt_printer_1", 0).getString("last_receipt", "");
    }

    private JSONObject summary() throws Exception {
        return http("GET", "/shops/1/reports/summary", owner, null).getJSONObject("summary");
    }

    @Test
    public void newCashBillIsSavedAndPrinted() throws Exception {
        File printed = printerFolder();
        newBill();
        // A UPI bill made on the server first takes number 1, so the on-screen bill must print as
        // Bill No: 2. Being UPI, it stays out of the 36 cash sales.
        bill(owner, 1, "other till", 1, 1, "UPI");
        tap("Tea");
        tap("Tea");
        tap("Cake");
        waitFor("Cake");
        // The minus removes one Tea: one Tea at 10.00 plus one Cake at 25.50 gives 35.50, which
        // the receipt rounds off to 36.00.
        tap("−");
        waitFor("TOTAL  ₹35.50");
        tap("CASH");
        waitFor("Tap a product to add it to your bill");
        String bill = receipt();
        for (String line : new String[]{"Main Street", "Bill No: 2", "Cashier: Olive Owner", "Tea", "Cake", "Round Off", "TOTAL BILL", "36.00", "Payment: CASH"})
            assertTrue(line + " in\n" + bill, bill.contains(line));
        assertEquals(36, summary().getDouble("cash_sales"), 0);
        // Printing finishes later, so the test waits for a file before checking that exactly one
        // exists.
        until(() -> printed.list().length > 0);
        assertEquals(1, printed.list().length);
    }

    @Test
    public void checkoutRemovesOneAndSplitsWithDiscount() throws Exception {
        newBill();
        tap("Tea");
        tap("Tea");
        tap("Cake");
        tap("💳 Checkout");
        // Two Tea and a Cake come to 45.50. Removing one Tea leaves 35.50, a 5 discount makes
        // 30.50, and 10 in cash leaves 20.50 for UPI in the app's estimate.
        waitFor("Tea x 2     ₹20.00");
        tap("➖ Remove one • Tea");
        waitFor("Tea x 1     ₹10.00");
        type("Discount amount", "5");
        type("For Split", "10");
        waitFor("Cash ₹10.00   UPI ₹20.50   Total ₹30.50");
        tap("💳 SPLIT • Save & Print");
        waitFor("Choose products");
        until(() -> !receipt().isEmpty());
        String bill = receipt();
        // The server rounds the total to 31.00, so the UPI part it keeps is 21.00
        assertTrue(bill, bill.matches("(?s).*Discount +5\\.00\n.*TOTAL BILL +31\\.00\n+Payment: SPLIT\nCash +10\\.00\nUPI +21\\.00\n.*"));
        assertEquals(10, summary().getDouble("cash_sales"), 0);
        assertEquals(21, summary().getDouble("upi_sales"), 0);
    }

    @Test
    public void appEstimateMatchesServerBillWithGstAndDiscount() throws Exception {
        newBill();
        // GST is set on the server after the picker loaded, so the test returns to the dashboard
        // and reopens New Bill to get the updated products.
        http("POST", "/shops/1/products/gst/batch", owner, new JSONObject().put("product_ids", new JSONArray().put(1))
                .put("gst_rate", 18).put("gst_mode", "EXCLUSIVE"));
        http("POST", "/shops/1/products/gst/batch", owner, new JSONObject().put("product_ids", new JSONArray().put(2))
                .put("gst_rate", 12).put("gst_mode", "INCLUSIVE"));
        tap("← Dashboard");
        tap("🛒  New Bill");
        for (int i = 0; i < 3; i++) tap("Tea");
        tap("Cake");
        tap("💳 Checkout");
        type("Discount amount", "5");
        // The app's estimate of 55.41 and the server's stored 55 grand total with 7.40 tax are
        // both pinned below.
        waitFor("Total ₹55.41");
        tap("📱 UPI • Save & Print");
        waitFor("Choose products");
        until(() -> !receipt().isEmpty());
        JSONObject totals = http("GET", "/shops/1/reports/items", owner, null).getJSONObject("totals");
        assertEquals(55, totals.getDouble("grand_total"), 0);
        assertEquals(7.40, totals.getDouble("tax_total"), 0.001);
        assertEquals(55, summary().getDouble("upi_sales"), 0);
        assertTrue(receipt(), receipt().contains("Taxable") && receipt().contains("48.01") && receipt().contains("CGST"));
    }

    @Test
    public void splitCashMustBeUnderTheTotal() throws Exception {
        newBill();
        // Paying with an empty cart is refused before anything reaches the server.
        tap("CASH");
        closeAlert("Please select at least one product");
        tap("Tea");
        tap("SPLIT");
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog split = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) split.findViewById(android.R.id.custom).getRootView().findFocus()).setText("10");
        split.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A cash part equal to the whole 10.00 total is refused, and the summary confirms no bill
        // was saved.
        closeAlert("Split cash must be greater than zero and less than ₹10.00");
        assertEquals(0, summary().getInt("bill_count"));
    }

    @Test
    public void recentBillsNewestFirst() throws Exception {
        owner = ownerShop();
        // A CASH bill of product 1, then a UPI bill of product 2, so the UPI bill is the later one
        // and is numbered 2.
        for (String mode : new String[]{"CASH", "UPI"})
            bill(owner, 1, mode, mode.equals("CASH") ? 1 : 2, 1, mode);
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("🧾  Recent Bills");
        waitFor("2  |  ₹26.0  |  UPI");
        String bills = screen();
        // The newer bill must be listed above the older one.
        assertTrue(bills.indexOf("2  |  ₹26.0") < bills.indexOf("1  |  ₹10.0  |  CASH"));
    }

    @Test
    public void printLastBillForOwnerAndAllowedStaff() throws Exception {
        File printed = printerFolder();
        newBill();
        addStaff(owner);
        tap("← Dashboard");
        tap("🧾 Print Last Bill");
        // Before any bill exists there is no saved receipt to reprint.
        closeAlert("No previous receipt saved");
        tap("🛒  New Bill");
        tap("Tea");
        tap("CASH");
        // Each print adds one file, so the count tracks prints: the bill makes 1 and the reprint
        // makes 2.
        until(() -> printed.list().length == 1);
        tap("← Dashboard");
        tap("🧾 Print Last Bill");
        until(() -> printed.list().length == 2);
        assertEquals(2, printed.list().length);
        tap("Log out");
        signIn("staff1", "staff-pass");
        waitFor("Today's Overview");
        // By default, staff do not see the reprint button.
        assertFalse(screen().contains("Print Last Bill"));
        // With the printer preference last set to true, staff see the button after signing in
        // again, and its print makes the third file.
        app.getSharedPreferences("tt_printer_1", 0).edit().putBoolean("last", true).apply();
        tap("🚪 Log out");
        signIn("staff1", "staff-pass");
        tap("🧾 Print Last Bill");
        until(() -> printed.list().length == 3);
        assertEquals(3, printed.list().length);
    }
}
