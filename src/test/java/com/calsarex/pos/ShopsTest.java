/*
 * Screen tests for choosing, registering and managing shops, the dashboard's daily figures and
 * role-based actions, the product-grid layout setting, and back-key and page-key handling. Each
 * test lays out server data with ScreenDriver's helpers, launches the activity, signs in, and
 * checks the screen or alerts, with the server's own answers as an extra check in one case.
 */
package com.calsarex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ShopsTest extends ScreenDriver {
    @Test
    public void chooseShopOpensItsDashboard() throws Exception {
        String owner = ownerShop();
        // A second shop for owner1, still within the allowance of 2, so the shop list offers a
        // choice.
        http("POST", "/shops", owner, new JSONObject().put("shop_name", "Harbour Road"));
        launch();
        signIn("owner1", "owner-pass");
        tap("Harbour Road");
        waitFor("Today's Overview");
        assertTrue(screen().contains("CalsaRex  •  Harbour Road"));
    }

    @Test
    public void ownerRegistersShopsUpToTheAllowance() throws Exception {
        ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        tap("+ Register Shop");
        type("Shop name", "Harbour Road");
        type("Phone", "555");
        type("Address", "2 Harbour Rd");
        tap("Save Shop");
        // SHOP0002 follows from the new shop getting id 2, printed as SHOP plus four digits.
        closeAlert("Shop created: SHOP0002");
        waitFor("Harbour Road");
        tap("+ Register Shop");
        type("Shop name", "Third Shop");
        tap("Save Shop");
        // owner1 now has Main Street and Harbour Road, so with an allowance of 2 a third shop is
        // refused with 403.
        closeAlert("Shop allowance reached (2)");
    }

    @Test
    public void mainAdminManagesOwners() throws Exception {
        ownerShop();
        launch();
        signIn("admin", "admin12345");
        tap("Manage Owners");
        // owner1 is user #2 because the admin is #1; "1/2" means one shop of an allowance of 2.
        waitFor("#2  Olive Owner  |  ACTIVE  |  shops 1/2");
        tap("+ Register Owner");
        type("Full name", "Neil New");
        type("Mobile", "99887766");
        type("Username", "owner2");
        type("Password", "owner2-pass");
        type("Shop allowance", "3");
        tap("Create Owner");
        closeAlert("Owner created");
        waitFor("#3  Neil New  |  ACTIVE  |  shops 0/3");
        tap("← Shops");
        tap("+ Register Shop");
        type("Shop name", "Neil's Shop");
        // A main admin owns no shop, so it names the owner by id; Neil is user 3.
        type("Owner ID", "3");
        tap("Save Shop");
        closeAlert("Shop created");
        // owner2 sees only shops it owns, so its one new shop comes first.
        JSONArray shops = http("GET", "/shops", token("owner2", "owner2-pass"), null).getJSONArray("shops");
        assertEquals("Neil's Shop", shops.getJSONObject(0).getString("shop_name"));
    }

    @Test
    public void dashboardShowsTodaysFiguresAndRoleActions() throws Exception {
        String owner = ownerShop();
        // Three Tea at 10.00 make a total of 30; a SPLIT with cash 4 leaves UPI at 26. The tiles
        // below expect exactly these figures.
        http("POST", "/shops/1/bills", owner, new JSONObject().put("client_bill_id", "a").put("payment_mode", "SPLIT")
                .put("cash_amount", "4").put("items", new JSONArray().put(new JSONObject().put("product_id", 1).put("quantity", 3))));
        addStaff(owner);
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        waitFor("Today's Overview");
        String dashboard = screen();
        // A label and its value are separate text views next to each other in the tree, so
        // screen() shows them joined by a newline.
        for (String tile : new String[]{"🧾 BILLS\n1", "💰 TOTAL SALES\n₹30.00", "💵 CASH\n₹4.00", "📱 UPI\n₹26.00", "👥  Staff Accounts", "🏪 All Shops"})
            assertTrue(tile, dashboard.contains(tile));
        tap("Log out");
        // staff1 is shop 1's STAFF account; it reaches the overview without choosing a shop, and
        // its screen must lack the owner-only actions.
        signIn("staff1", "staff-pass");
        waitFor("Today's Overview");
        assertFalse(screen().contains("Staff Accounts"));
        assertFalse(screen().contains("All Shops"));
    }

    @Test
    public void screenViewSwitchesToFourProductsPerRow() throws Exception {
        String owner = ownerShop();
        // With Tea and Cake this makes five products; four per row gives rows of 4 and 1, so the
        // widest row is 4.
        for (String name : new String[]{"Coffee", "Juice", "Water"})
            http("POST", "/shops/1/products", owner, new JSONObject().put("product_name", name).put("price", "5").put("category_id", 1));
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("📱  Screen View");
        ArrayList<RadioGroup> groups = new ArrayList<>();
        find(app.getWindow().getDecorView(), RadioGroup.class, groups);
        // Selects by view id in the first RadioGroup found; the assertion below expects this
        // choice to lay out four products per row.
        groups.get(0).check(101);
        tap("Save Screen View");
        tap("🛒  New Bill");
        waitFor("Choose products");
        ArrayList<LinearLayout> rows = new ArrayList<>();
        find(app.getWindow().getDecorView(), LinearLayout.class, rows);
        int widest = 0;
        // A product row is taken to be a horizontal LinearLayout whose first child is clickable.
        for (LinearLayout row : rows)
            if (row.getOrientation() == LinearLayout.HORIZONTAL && row.getChildCount() > 0 && row.getChildAt(0).hasOnClickListeners())
                widest = Math.max(widest, row.getChildCount());
        assertEquals(4, widest);
    }

    @Test
    public void backReturnsToDashboardThenLeavesAndKeysScroll() throws Exception {
        ownerShop();
        launch();
        signIn("owner1", "owner-pass");
        tap("Main Street");
        tap("🗂️  Categories");
        waitFor("Add Category");
        // Back from a section returns to the dashboard rather than closing the app.
        app.onBackPressed();
        waitFor("Today's Overview");
        ArrayList<ScrollView> scrolls = new ArrayList<>();
        find(app.getWindow().getDecorView(), ScrollView.class, scrolls);
        // Gives the first ScrollView a fixed 480 by 400 frame, so a page-down has a viewport
        // height to scroll by.
        scrolls.get(0).layout(0, 0, 480, 400);
        // true means the activity handled the key.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)));
        // Lets any smooth-scroll animation started by the page key run to its end before
        // getScrollY() is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(scrolls.get(0).getScrollY() > 0);
        // A second back from the dashboard finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
