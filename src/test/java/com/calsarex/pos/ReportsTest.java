/*
 * Seeds one day's bills on the server, then drives the shop and all-shops report screens and
 * compares their figures with those bills. billsOfToday creates an owner, one staff account and
 * two bills, then signs the owner in. Each test taps through the reports and checks the text.
 * Staff account creation from the owner's shop is checked as well.
 */
package com.calsarex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReportsTest extends ScreenDriver {
    /**
     * Owner's token, set by billsOfToday.
     */
    private String owner;

    /** Today: a CASH bill of 2 Tea by the owner and a SPLIT bill of 1 Cake (cash 6) by staff Sam. */
    private void billsOfToday() throws Exception {
        owner = ownerShop();
        addStaff(owner);
        // Two Tea make a 20.00 cash bill. One Cake shows as 26.00 in the reports, 6 in cash and 20
        // by UPI.
        bill(owner, 1, "a", 1, 2, "CASH");
        // The split bill is made with the staff token, so staff-wise sales credit Sam Staff.
        bill(token("staff1", "staff-pass"), 1, "b", 2, 1, "SPLIT");
        launch();
        signIn("owner1", "owner-pass");
    }

    @Test
    public void shopReportsShowTheDaysFigures() throws Exception {
        File printed = printerFolder();
        billsOfToday();
        tap("Main Street");
        tap("🧾 Mini Statement");
        // Sales are 20 + 26 = 46.00 and cash is 20 + 6 = 26.00. UPI is 20.00, and items are 2 Tea
        // + 1 Cake = 3.
        waitFor("Total bills: 2\nTotal sales: ₹46.00\nTotal cash: ₹26.00\nTotal UPI: ₹20.00\nTotal card: ₹0.00\nTotal GST: ₹0.00\nItems sold: 3");
        tap("🖨️ PRINT DIRECTLY");
        // Printing finishes later, so the test waits for the file.
        until(() -> printed.list().length > 0);
        assertEquals(1, printed.list().length);
        tap("← Dashboard");
        tap("📋 Total Report");
        waitFor("2 | SPLIT | ₹26.00");
        tap("← Dashboard");
        tap("📦 Item-wise Sales");
        waitFor("Tea\n2 x ₹10.00 = ₹20.00");
        assertTrue(screen().contains("Discount: ₹0.00\nGST: ₹0.00\nGRAND TOTAL: ₹46.00"));
        tap("← Dashboard");
        tap("👤 Staff-wise Sales");
        waitFor("Sam Staff | Bills: 1\nSales: ₹26.00 | Cash: ₹6.00 | UPI: ₹20.00 | Card: ₹0.00");
        tap("← Dashboard");
        tap("📅 Date Report");
        waitFor("1 | CASH\n₹20.00 | Olive Owner");
    }

    @Test
    public void reportDatePickerShowsAnotherDay() throws Exception {
        billsOfToday();
        tap("Main Street");
        tap("📦 Item-wise Sales");
        waitFor("Tea");
        tap("📅 Select report date");
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Picks the day before today, when no bills exist. Item sales are therefore empty, and the
        // label shows the date as %tF, that is yyyy-MM-dd.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("No item sales for this date.");
        assertTrue(screen().contains(String.format("Select report date: %tF", yesterday)));
    }

    @Test
    public void ownerReportsCoverEveryShop() throws Exception {
        billsOfToday();
        // Adds a second shop with its own category and product on the server. The test relies on
        // these being shop 2 and category 2.
        http("POST", "/shops", owner, new JSONObject().put("shop_name", "Harbour Road"));
        http("POST", "/shops/2/categories", owner, new JSONObject().put("category_name", "Food"));
        http("POST", "/shops/2/products", owner, new JSONObject().put("product_name", "Bun").put("price", "4").put("category_id", 2));
        // Five Bun at 4 make a 20.00 UPI bill. All shops then total 46 + 20 = 66, UPI 20 + 20 =
        // 40, 3 bills and 3 + 5 = 8 items.
        bill(owner, 2, "c", 3, 5, "UPI");
        tap("Main Street");
        tap("🏪 All Shops");
        waitFor("💰 TOTAL SALES\n₹66.00");
        for (String text : new String[]{"💵 CASH\n₹26.00", "📱 UPI\n₹40.00", "🧾 BILLS\n3", "📦 ITEMS SOLD\n8",
                "Main Street | ₹46.00 | Bills 2", "Harbour Road | ₹20.00 | Bills 1"})
            assertTrue(text, screen().contains(text));
        tap("📦 Item History");
        waitFor("Bun | Qty 5 | ₹20.00");
        assertTrue(screen().contains("Tea | Qty 2 | ₹20.00"));
        tap("← All Shops");
        waitFor("Harbour Road | ₹20.00");
        // Tapping a shop row opens that shop's dashboard.
        tap("Harbour Road");
        waitFor("CalsaRex  •  Harbour Road");
    }

    @Test
    public void staffAccountsForThisShop() throws Exception {
        ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("👥  Staff Accounts");
        type("Full name", "Ada Admin");
        type("Unique username", "admin2");
        // "short" has five characters, under the eight required.
        type("Password", "short");
        tap("Create Account");
        closeAlert("password of at least 8 characters");
        type("Password", "admin2-pass");
        tap("Create Account");
        closeAlert("Account created successfully");
        tap("Log out");
        signIn("admin2", "admin2-pass");
        // admin2 can open the staff screen for this shop.
        tap("👥  Staff Accounts");
        ArrayList<Spinner> roles = new ArrayList<>();
        find(app.getWindow().getDecorView(), Spinner.class, roles);
        // For this account the role spinner offers a single choice.
        assertEquals(1, roles.get(0).getCount());
        type("Full name", "Sam Staff");
        // Reusing admin2's username is refused.
        type("Unique username", "admin2");
        type("Password", "staff-pass");
        tap("Create Account");
        closeAlert("Username is already taken");
        type("Unique username", "staff1");
        tap("Create Account");
        closeAlert("Account created successfully");
        // The account created by admin2 signs in with role STAFF.
        assertEquals("STAFF", http("POST", "/login", null, new JSONObject().put("username", "staff1").put("password", "staff-pass"))
                .getJSONObject("user").getString("role"));
    }
}
