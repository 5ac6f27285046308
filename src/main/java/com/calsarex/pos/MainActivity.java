/*
 * Runs a point-of-sale app whose screens are built in code: setup() replaces the content view with
 * a fixed toolbar and a scrolling body, which helpers such as field and button fill in call order.
 * run() calls Api on a single-thread pool and gives the JSON reply to a handler on the UI thread;
 * uploads, image loads and most prints share that pool, so they run in submission order. The role
 * and the chosen shop decide what the dashboard offers. Billing reloads the catalog, estimates tax
 * with BigDecimal, posts the cart, formats a fixed-width receipt from the reply and prints it
 * through the transport saved for the shop.
 */
package com.calsarex.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zcs.sdk.DriverManager;
import com.zcs.sdk.Printer;
import com.zcs.sdk.Sys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult matches to tell the add-product image picker from the
     * edit-product picker; REQUEST_BT_SCAN is passed with the Bluetooth scan permission request.
     */
    private static final int PICK_PRODUCT_IMAGE = 730;
    private static final int PICK_EDIT_IMAGE = 731;
    private static final int REQUEST_BT_SCAN = 812;
    /**
     * Photo chosen on the add-product screen and the preview that shows it; addProduct clears the
     * Uri and creates a fresh preview each time, and onActivityResult fills both in when the
     * gallery returns.
     */
    private Uri selectedPhoto;
    private ImageView selectedPreview;
    /**
     * Same pair for the edit screen: editProduct resets editPhoto to null, so a save without a new
     * pick sends no image change.
     */
    private Uri editPhoto;
    private ImageView editPreview;
    /**
     * Text of the most recently built receipt. submitPayment also saves it to the shop's
     * preferences for the reprint button, while the settings preview overwrites this field with
     * the sample so Preview and Test Print can read it.
     */
    private String lastReceipt = "";
    private WebView printView;
    /**
     * All three are replaced by every setup() call, so a helper that adds to body always targets
     * the screen built most recently.
     */
    private LinearLayout root, body, toolbar;
    private TextView title;
    private TextView cartStatus;
    private LinearLayout productGrid;
    /**
     * At most one Bluetooth discovery receiver is held; a new scan unregisters the old one first,
     * and onDestroy unregisters whatever remains.
     */
    private BroadcastReceiver bluetoothScanReceiver;
    /**
     * One worker thread runs every background job in submission order; logOut depends on this to
     * send /logout before the token is removed, and product photos wait behind any API calls
     * queued ahead of them.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * role holds the server's role string and is compared against STAFF, SHOP_ADMIN, SHOP_MANAGER,
     * OWNER and MAIN_ADMIN; customerName belongs to the bill in progress and is cleared after a
     * bill is saved.
     */
    private String role = "", shopName = "", cashierName = "", customerName = "";
    /**
     * Zero means no shop is chosen yet; dashboard and createShopUser send the user back to the
     * shop list in that case.
     */
    private int shopId = 0;
    /**
     * Cached catalog for the current shop, replaced whole by productList, refreshProductsThen and
     * refreshProductsForBill; cart totals, tax estimates and findProduct all read it.
     */
    private JSONArray products = new JSONArray();
    /**
     * Maps product id to quantity. Insertion order is kept, so bill rows and the posted items
     * array follow the order in which products were first tapped; changeQty and checkout remove an
     * entry instead of storing zero, so stored quantities stay at one or more.
     */
    private final LinkedHashMap<Integer, Integer> cart = new LinkedHashMap<>();
    private final int NAVY = Color.rgb(15, 31, 55), BLUE = Color.rgb(37, 99, 235), GREY = Color.rgb(100, 116, 139);
    /**
     * Category tab on the bill screen; showMyBill falls back to "All" when the remembered name no
     * longer appears among active products.
     */
    private String selectedCategory = "All";

    /**
     * Read from preferences on every call, so a change saved in screenViewSettings takes effect on
     * the next screen built; it widens the bill grid to four columns, enlarges text by 2 and adds
     * body padding.
     */
    private boolean tabletView() {
        return getSharedPreferences("tt_display", MODE_PRIVATE).getBoolean("tablet_10inch", false);
    }

    /**
     * The two radio buttons get ids 100 and 101, so the saved flag is shown by checking one of
     * them and written back by comparing the checked id with 101.
     */
    private void screenViewSettings() {
        setup("Screen View Settings");
        section("Choose device layout");
        info("Mobile View: 2 products per row (default). 10-inch Tablet View: 4 products per row and roomier dashboard and form text.");
        String[] options = {"Mobile View (Default)", "10-inch Tablet View (4 columns)"};
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < options.length; i++) {
            RadioButton option = new RadioButton(this);
            option.setId(100 + i);
            option.setText(options[i]);
            option.setTextSize(18);
            group.addView(option);
        }
        group.check(tabletView() ? 101 : 100);
        body.addView(group);
        button("Save Screen View", () -> {
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so the dashboard built right after already uses the new layout.
            getSharedPreferences("tt_display", MODE_PRIVATE).edit()
                    .putBoolean("tablet_10inch", group.getCheckedRadioButtonId() == 101).apply();
            dashboard();
        });
        button("Back to Dashboard", this::dashboard);
    }

    /**
     * Restores the role and cashier name kept in the activity's own preferences, then opens the
     * shop list directly when Api reports a stored token, otherwise the sign-in screen.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);
        role = getPreferences(MODE_PRIVATE).getString("role", "");
        cashierName = getPreferences(MODE_PRIVATE).getString("cashier_name", "");
        if (Api.token(this).isEmpty()) loginScreen(); else loadShops();
    }

    /**
     * Converts density-independent units to pixels, truncating toward zero; at a density of 2.75,
     * dp(18) is 49.5 and becomes 49.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared text factory: in tablet view the requested size grows by 2, so a size-19 heading
     * renders at 21; the fixed vertical padding spaces stacked lines apart.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size + (tabletView() ? 2 : 0));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(3), dp(8), dp(3), dp(8));
        return view;
    }

    /**
     * Starts a new screen from scratch. activeScreen records the title for onBackPressed, and the
     * whole view tree, including body, is new, so views from the previous screen are no longer
     * shown.
     */
    private void setup(String screen) {
        activeScreen = screen;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(245, 247, 251));
        setContentView(root);

        toolbar = new LinearLayout(this);
        toolbar.setPadding(dp(18), dp(12), dp(18), dp(12));
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setBackgroundColor(NAVY);
        title = text("CalsaRex  •  " + screen, 22, Color.WHITE, true);
        toolbar.addView(title);
        root.addView(toolbar);

        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll area take the height left after the toolbar and
        // any views added to root later; showMyBill relies on this to pin its bill panel below the
        // scrolling grid.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        body = new LinearLayout(this);
        body.setPadding(dp(tabletView() ? 22 : 16), dp(15), dp(tabletView() ? 22 : 16), dp(30));
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
    }

    private void section(String value) {
        body.addView(text(value, 19, NAVY, true));
    }

    private void info(String value) {
        body.addView(text(value, 14, GREY, false));
    }

    /**
     * Adds a single-line input to body right away and returns it, so a button action can read its
     * text when pressed; every field spans the width at 55dp tall.
     */
    private EditText field(String hint, String value, boolean password) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setTextSize(16);
        edit.setHint(hint);
        edit.setText(value);
        if (password) edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(55)));
        return edit;
    }

    /**
     * Full-width blue button appended to body; the action runs on the UI thread when tapped.
     */
    private Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(BLUE));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        params.setMargins(0, dp(7), 0, dp(7));
        body.addView(button, params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Done handlers may throw because they parse JSON with methods such as getJSONObject; run
     * catches anything they throw and shows the message instead of crashing.
     */
    interface Done { void ok(JSONObject response) throws Exception; }
    interface Failed { void err(String message); }

    /**
     * Performs one API call off the UI thread and delivers the reply to done on the UI thread. A
     * network or server error and an exception thrown by done both end in an alert with the error
     * message; nothing is retried, and done is skipped when the call fails.
     */
    private void run(String method, String path, JSONObject data, Done done) {
        pool.execute(() -> {
            try {
                JSONObject response = Api.call(this, method, path, data);
                runOnUiThread(() -> {
                    try { done.ok(response); } catch (Exception error) { alert(error.getMessage()); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> alert(error.getMessage()));
            }
        });
    }

    /**
     * Shows a plain OK dialog; a null message, as from exceptions without detail, is shown as
     * "Unknown error".
     */
    private void alert(String message) {
        new AlertDialog.Builder(this).setMessage(message == null ? "Unknown error" : message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Builds a JSONObject from alternating keys and values, e.g. json("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}, with keys converted by String.valueOf. Any exception stops the loop but
     * keeps the pairs already added, so an odd trailing key is dropped.
     */
    private JSONObject json(Object... values) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) data.put(String.valueOf(values[i]), values[i + 1]);
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Shop-switch and log-out buttons shown at the foot of the dashboard for roles that can move
     * between shops.
     */
    private void topNav() {
        button("← Shops", this::loadShops);
        button("Log out", this::logOut);
    }

    private void logOut() {
        run("POST", "/logout", new JSONObject(), result -> {});
        // The single-thread pool sends /logout with the token before it is dropped
        pool.execute(() -> getSharedPreferences("tt", MODE_PRIVATE).edit().remove("token").apply());
        // Local role, shop and cart are reset at once, and the sign-in screen is shown without
        // waiting for the logout reply, whose handler does nothing.
        role = "";
        shopId = 0;
        cart.clear();
        loginScreen();
    }

    /**
     * Sign-in form. The username is trimmed but the password is sent exactly as typed. The reply
     * must contain user and token, or getJSONObject and getString throw and run shows the error
     * instead of continuing.
     */
    private void loginScreen() {
        setup("Sign In");
        section("Welcome back");
        info("Manage your shops, sales and customers in one place.");
        EditText username = field("Username", "", false);
        EditText password = field("Password", "", true);
        button("Sign In", () -> run("POST", "/login", json(
                "username", username.getText().toString().trim(),
                "password", password.getText().toString()
        ), response -> {
            role = response.getJSONObject("user").optString("role");
            // The cashier name printed on receipts is full_name when present, otherwise the
            // username, otherwise empty.
            cashierName = response.getJSONObject("user").optString("full_name", response.getJSONObject("user").optString("username", ""));
            getPreferences(MODE_PRIVATE).edit().putString("cashier_name", cashierName).apply();
            // The token goes into the shared "tt" preferences, while role and cashier name stay in
            // the activity's own preferences that onCreate reads.
            getSharedPreferences("tt", MODE_PRIVATE).edit().putString("token", response.getString("token")).apply();
            getPreferences(MODE_PRIVATE).edit().putString("role", role).apply();
            loadShops();
        }));
        button("Create Customer Account", this::registrationInfo);
        button("Forgot Password", this::forgotPasswordInfo);
    }

    /**
     * Roles bound to a single shop, compared ignoring case; loadShops takes them straight to their
     * first shop, and dashboard gives them a log-out button in place of shop navigation.
     */
    private boolean isStaffOrAdmin() {
        return role.equalsIgnoreCase("STAFF") || role.equalsIgnoreCase("SHOP_ADMIN") || role.equalsIgnoreCase("SHOP_MANAGER");
    }

    /**
     * Fetches the shops visible to the token. Staff-type roles go straight to the first shop in
     * the reply; other roles get one button per shop, and choosing one clears the cart so it holds
     * no items from the previous shop.
     */
    private void loadShops() {
        run("GET", "/shops", null, response -> {
            JSONArray shops = response.optJSONArray("shops");
            if (isStaffOrAdmin() && shops != null && shops.length() > 0) {
                JSONObject shop = shops.getJSONObject(0);
                shopId = shop.getInt("shop_id");
                shopName = shop.optString("shop_name", "Shop");
                cart.clear();
                dashboard();
                return;
            }
            setup("My Shops");
            section("Choose your branch");
            if (shops == null || shops.length() == 0) info("No shops yet. Create one if you are an owner.");
            // Each button captures its own id and name, so a tap switches shopId and shopName
            // together before the dashboard loads.
            if (shops != null) for (int i = 0; i < shops.length(); i++) {
                JSONObject shop = shops.getJSONObject(i);
                int id = shop.getInt("shop_id");
                String name = shop.optString("shop_name", "Shop");
                button("" + name + "", () -> { shopId = id; shopName = name; cart.clear(); dashboard(); });
            }
            // Only OWNER and MAIN_ADMIN may register shops, and only MAIN_ADMIN sees owner
            // management; these checks are exact and case-sensitive.
            if (role.equals("OWNER") || role.equals("MAIN_ADMIN"))
                button("+ Register Shop", this::createShop);
            if (role.equals("MAIN_ADMIN")) button("Manage Owners", this::ownerList);
            button("Log out", this::logOut);
        });
    }

    /**
     * Shop form; the Owner ID field exists only for MAIN_ADMIN, so for every other role owner is
     * null and the request carries no owner_id.
     */
    private void createShop() {
        setup("New Shop");
        EditText name = field("Shop name", "", false);
        EditText phone = field("Phone", "", false);
        EditText address = field("Address", "", false);
        EditText owner = role.equals("MAIN_ADMIN") ? field("Owner ID", "", false) : null;
        button("Save Shop", () -> {
            JSONObject data = json("shop_name", name.getText().toString(), "phone", phone.getText().toString(), "address", address.getText().toString());
            // A non-numeric owner ID stops the save with an alert before any request is sent.
            if (owner != null) try {
                data.put("owner_id", Integer.parseInt(owner.getText().toString().trim()));
            } catch (Exception error) { alert("Enter numeric owner ID"); return; }
            run("POST", "/shops", data, response -> {
                alert("Shop created: " + response.optString("shop_code"));
                loadShops();
            });
        });
        button("Cancel", this::loadShops);
    }

    /**
     * Requires a chosen shop, then fetches today's summary before building anything, so the screen
     * appears only after the reply arrives; a failed request leaves the previous screen in place
     * behind the alert.
     */
    private void dashboard() {
        if (shopId <= 0) { loadShops(); return; }
        run("GET", "/shops/" + shopId + "/dashboard", null, response -> {
            setup(shopName);
            JSONObject s = response.getJSONObject("summary");
            section("Today's Overview");
            // The summary cards are shortcuts: bills open the recent bill list, and the money
            // cards open the transaction list for the current report day.
            dashboardRow("🧾 BILLS\n" + s.optInt("bill_count"), this::billList,
                    "💰 TOTAL SALES\n" + money(s.optDouble("total_sales")), this::dateReport);
            dashboardRow("💵 CASH\n" + money(s.optDouble("cash_sales")), this::dateReport,
                    "📱 UPI\n" + money(s.optDouble("upi_sales")), this::dateReport);

            section("⚡ Quick Actions");
            dashboardRow("🛒  New Bill", this::productList,
                    "📦  Products", this::addProduct);
            dashboardRow("🗂️  Categories", this::categoryList,
                    "🧾  Recent Bills", this::billList);
            // The rows below are added only when role is not exactly STAFF.
            if (!role.equals("STAFF")) {
                dashboardRow("➕  Add Product", this::addProduct,
                        "👥  Staff Accounts", this::createShopUser);
            }

            if (role.equals("OWNER") || role.equals("MAIN_ADMIN")) {
                dashboardRow("🏪 All Shops", this::allShopSummary,
                        "📅 Date Report", this::dateReport);
            }
            dashboardRow("📦 Item-wise Sales", this::itemWiseReport,
                    "👤 Staff-wise Sales", this::staffWiseReport);
            dashboardRow("📋 Total Report", this::totalReport,
                    "🧾 Mini Statement", this::miniStatement);

            if (!role.equals("STAFF")) {
                // The catalog is reloaded before the GST screen so its checkbox labels show the
                // rates currently stored on the server.
                dashboardRow("🧮  GST Settings", () -> refreshProductsThen(this::gstSettings),
                        "🖨️  Printer Settings", this::printerSettings);
            }

            if (!role.equals("STAFF"))
                button("📱  Screen View — Mobile / 10-inch Tablet", this::screenViewSettings);
            else
                dashboardRow("🖨️  Printer Settings", this::printerSettings, "📅  Date Report", this::dateReport);

            // Staff only see the reprint button when the shop allows it
            SharedPreferences printerPrefs = getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE);
            if (!role.equalsIgnoreCase("STAFF") ||
                    printerPrefs.getBoolean("last", false)) {

                // Reprints the receipt text saved by the last successful bill in this shop's
                // printer preferences, without a success alert; the text goes to whichever
                // transport is configured at the time of the tap.
                button("🧾 Print Last Bill", () -> {

                    String last =
                            printerPrefs.getString(
                                    "last_receipt",
                                    "");

                    if (last.isEmpty()) {

                        alert("No previous receipt saved");
                        return;
                    }

                    printReceipt(last, false);
                });
            }

            // Single-shop roles get only log-out here, since loadShops would send them straight
            // back to this dashboard.
            if (!isStaffOrAdmin())
                topNav();
            else
                button("🚪 Log out", this::logOut);
        });
    }

    /**
     * Adds a 122dp row holding two equal-width cards; each card is 106dp tall with vertical
     * margins, which fill the rest of the row height.
     */
    private void dashboardRow(String leftLabel, Runnable leftAction,
                              String rightLabel, Runnable rightAction) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(122)));
        dashboardCard(row, leftLabel, leftAction);
        dashboardCard(row, rightLabel, rightAction);
    }

    /**
     * Card built from the shared text factory, centred, with a rounded white background and a thin
     * border; the whole card is the tap target.
     */
    private void dashboardCard(LinearLayout row, String value, Runnable action) {
        TextView card = text(value, 19, NAVY, true);
        card.setGravity(Gravity.CENTER);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(dp(16));
        cardBackground.setStroke(dp(1), Color.rgb(221, 229, 240));
        card.setBackground(cardBackground);
        card.setElevation(dp(3));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(106), 1);
        params.setMargins(dp(4), dp(6), dp(4), dp(6));
        row.addView(card, params);
        card.setOnClickListener(view -> action.run());
    }

    /**
     * Report date as yyyy-MM-dd, where empty means today. It lasts as long as the activity, so
     * after a date is picked every report screen uses it until another date is picked.
     */
    private String reportDay = "";

    /**
     * Locale.US keeps the digits ASCII whatever the device language, since the value goes into
     * report query strings.
     */
    private String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Resolves the day on every call, so an empty reportDay follows the clock past midnight.
     */
    private String chosenDay() {
        return reportDay.isEmpty() ? today() : reportDay;
    }

    /**
     * Builds a per-shop report URL such as /shops/5/reports/items?date= followed by the day;
     * callers that need more parameters append them after an ampersand.
     */
    private String reportPath(String kind, String day) {
        return "/shops/" + shopId + "/reports/" + kind + "?date="
                + day;
    }

    /**
     * Button that opens a date picker set to the current report day; picking a day stores it and
     * reruns the given loader, so the report is fetched again for that day.
     */
    private void reportDatePicker(Runnable reload) {
        button("📅 Select report date: " + chosenDay(), () -> {
            Calendar calendar = Calendar.getInstance();
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .parse(chosenDay());
                // If parsing fails, the calendar stays at the current date, so the picker still
                // opens.
                if (date != null) calendar.setTime(date);
            } catch (Exception ignored) {}
            new DatePickerDialog(this, (view, year, month, day) -> {
                // DatePickerDialog months start at 0, so month index 0 and day 5 become "01" and
                // "05" after the four-digit year.
                reportDay = String.format(Locale.US, "%04d-%02d-%02d",
                        year, month + 1, day);
                reload.run();
            }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /**
     * Whole quantities print without decimals and others with two: 3.0 becomes "3" and 2.5 becomes
     * "2.50"; the 0.00001 tolerance absorbs floating-point noise, so 2.9999999 also prints as "3".
     */
    private String fmtQty(double number) {
        if (Math.abs(number - Math.rint(number)) < 0.00001)
            return String.format(Locale.US, "%.0f", number);
        return String.format(Locale.US, "%.2f", number);
    }

    /**
     * Adds a print button for report text; three blank lines are appended so the last report line
     * clears the printer, and success is not announced.
     */
    private void reportPrint(String body) {
        button("🖨️ PRINT DIRECTLY", () -> printReceipt(body + "\n\n\n", false));
    }

    /**
     * Shared by the mini statement and the total report. The summary request comes first; for the
     * detailed report a second request for up to 200 transactions is made from inside the first
     * reply, so the transaction lines, print button and back button appear only after both replies
     * arrive.
     */
    private void showStatement(boolean detailed) {
        String day = chosenDay();
        run("GET", reportPath("summary", day), null, response -> {
            JSONObject s = response.optJSONObject("summary");
            // A reply without a summary object stops here, leaving the previous screen visible
            // behind the alert.
            if (s == null) {
                alert("Missing report summary");
                return;
            }
            setup(detailed ? "📋 Total Report" : "🧾 Mini Statement");
            // The date picker reruns this method with the same detailed flag, so the chosen report
            // stays selected across date changes.
            reportDatePicker(() -> showStatement(detailed));
            String head = shopName + "\n"
                    + (detailed ? "TOTAL REPORT" : "MINI STATEMENT")
                    + "\nDate: " + day
                    + "\n------------------------------\n"
                    + "Total bills: " + s.optInt("bill_count")
                    + "\nTotal sales: "
                    + money(s.optDouble("total_sales"))
                    + "\nTotal cash: "
                    + money(s.optDouble("cash_sales")) + "\nTotal UPI: "
                    + money(s.optDouble("upi_sales")) + "\nTotal card: "
                    + money(s.optDouble("card_sales")) + "\nTotal GST: "
                    + money(s.optDouble("tax_total")) + "\nItems sold: "
                    + fmtQty(s.optDouble("items_sold")) + "\n";
            section("Sales Summary");
            body.addView(text(head, 20, NAVY, true));
            if (detailed) {
                run("GET", reportPath(
                                "transactions", day)
                                + "&page_size=200", null,
                        tx -> {
                            JSONArray rows = tx.optJSONArray("transactions");
                            StringBuilder all =
                                    new StringBuilder(head)
                                            .append("\nTRANSACTIONS\n");
                            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                                JSONObject t = rows.optJSONObject(i);
                                if (t != null) {
                                    String line = t.optString("bill_no") + " | "
                                            + t.optString("payment_mode") + " | "
                                            + money(t.optDouble("total"));
                                    info(line);
                                    all.append(line).append("\n");
                                }
                            }
                            // count is the server's total for the day; above 200 the screen and
                            // printout hold only the first page, and a notice says so.
                            if (tx.optInt("count") > 200)
                                info("Only the first 200 transactions are shown. Choose a smaller date range for a complete printout.");
                            reportPrint(all.toString());
                            button("← Dashboard", this::dashboard);
                        });
                return;
            }
            reportPrint(head);
            button("← Dashboard", this::dashboard);
        });
    }

    private void miniStatement() {
        showStatement(false);
    }

    private void totalReport() {
        showStatement(true);
    }

    /**
     * Item-wise report: each product line shows quantity, rate and amount, and the same lines are
     * collected under a column heading for printing; totals are added only when the reply has a
     * totals object.
     */
    private void itemWiseReport() {
        String day = chosenDay();
        run("GET", reportPath("items", day), null, r -> {
            setup("📦 Item-wise Sales");
            reportDatePicker(this::itemWiseReport);
            StringBuilder printout = new StringBuilder(shopName
                    + "\nITEM-WISE SALES\nDate: " + day
                    + "\n------------------------------\n"
                    + "Item       Qty  Rate  Amount\n");
            JSONArray rows = r.optJSONArray("items");
            if (rows == null || rows.length() == 0)
                info("No item sales for this date.");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String line = row.optString("product_name") + "\n"
                        + fmtQty(row.optDouble("qty"))
                        + " x " + money(row.optDouble("rate"))
                        + " = " + money(row.optDouble("amount"));
                body.addView(text(line, 18, NAVY, true));
                printout.append(line).append("\n");
            }
            JSONObject t = r.optJSONObject("totals");
            if (t != null) {
                String total = "Subtotal: "
                        + money(t.optDouble("subtotal"))
                        + "\nDiscount: "
                        + money(t.optDouble("discount")) + "\nGST: "
                        + money(t.optDouble("tax_total"))
                        + "\nGRAND TOTAL: "
                        + money(t.optDouble("grand_total"));
                section(total);
                printout.append("").append(total).append("\n");
            }
            reportPrint(printout.toString());
            button("← Dashboard", this::dashboard);
        });
    }

    /**
     * Staff-wise report with one two-line entry per staff member; with no rows the printout holds
     * only the heading.
     */
    private void staffWiseReport() {
        String day = chosenDay();
        run("GET", reportPath("staff", day), null, r -> {
            setup("👤 Staff-wise Sales");
            reportDatePicker(this::staffWiseReport);
            StringBuilder sb = new StringBuilder(shopName
                    + "\nSTAFF-WISE SALES\nDate: "
                    + day + "\n------------------------------\n");
            JSONArray rows = r.optJSONArray("staff");
            if (rows == null || rows.length() == 0)
                info("No staff sales for this date.");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String line = row.optString("staff_name")
                        + " | Bills: "
                        + row.optInt("bill_count")
                        + "\nSales: "
                        + money(row.optDouble("total_sales"))
                        + " | Cash: "
                        + money(row.optDouble("cash_sales"))
                        + " | UPI: " + money(row.optDouble("upi_sales"))
                        + " | Card: " + money(row.optDouble("card_sales"));
                body.addView(text(line, 18, NAVY, true));
                sb.append(line).append("\n");
            }
            reportPrint(sb.toString());
            button("← Dashboard", this::dashboard);
        });
    }

    /**
     * Lists up to 200 transactions for the chosen day with bill number, payment mode, total,
     * cashier and timestamp, and builds the printout from the same lines.
     */
    private void dateReport() {
        String day = chosenDay();
        run("GET", reportPath("transactions", day)
                        + "&page_size=200", null, r -> {
            setup("📅 Transactions • " + day);
            reportDatePicker(this::dateReport);
            StringBuilder sb = new StringBuilder(shopName
                    + "\nTRANSACTIONS\nDate: " + day + "\n------------------------------\n");
            JSONArray rows = r.optJSONArray("transactions");
            if (rows == null || rows.length() == 0)
                info("No transactions for this date.");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String line = row.optString("bill_no")
                        + " | "
                        + row.optString("payment_mode")
                        + "\n"
                        + money(row.optDouble("total"))
                        + " | "
                        + row.optString("cashier_name")
                        + " | "
                        + row.optString("created_at");
                body.addView(text(line, 16, NAVY, true));
                sb.append(line).append("\n");
            }
            // When the server reports more than 200, the screen says how many exist; only the
            // first page is fetched.
            if (r.optInt("count") > 200) info("Showing 200 of " + r.optInt("count") + " transactions. Full history requires additional pages.");
            reportPrint(sb.toString());
            button("← Dashboard", this::dashboard);
        });
    }

    /**
     * Lists category names; roles other than STAFF also get a field to add one, and a successful
     * add reloads this screen so the new name appears.
     */
    private void categoryList() {
        run("GET", "/shops/" + shopId + "/categories", null, response -> {
            setup("Categories");
            JSONArray categories = response.optJSONArray("categories");
            if (categories != null) for (int i = 0; i < categories.length(); i++)
                info("" + categories.getJSONObject(i).optString("category_name"));
            if (!role.equals("STAFF")) {
                EditText category = field("New category name", "", false);
                button("Add Category", () -> run("POST", "/shops/" + shopId + "/categories",
                        json("category_name", category.getText().toString()), r -> categoryList()));
            }
            button("← Dashboard", this::dashboard);
        });
    }


    /**
     * Receives gallery picks. The Uri is stored even when no preview exists, and the preview is
     * shown only when its screen has created one; cancelled picks and null data leave the earlier
     * choice untouched.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_PRODUCT_IMAGE && result == Activity.RESULT_OK && data != null) {
            selectedPhoto = data.getData();
            if (selectedPhoto != null && selectedPreview != null) {
                selectedPreview.setImageURI(selectedPhoto);
                selectedPreview.setVisibility(View.VISIBLE);
            }
        } else if (request == PICK_EDIT_IMAGE && result == Activity.RESULT_OK && data != null) {
            editPhoto = data.getData();
            if (editPhoto != null && editPreview != null) {
                editPreview.setImageURI(editPhoto);
                editPreview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Product manager screen. selectedPhoto is cleared before the categories request so a photo
     * chosen for an earlier product is not reused; the form, spinner and gallery are built only
     * after the categories reply.
     */
    private void addProduct() {
        selectedPhoto = null;
        run("GET", "/shops/" + shopId + "/categories", null, r -> {
            setup("Product Manager");
            section("Add a new product");
            info("Add or update your shop catalog. Photos are optional; all devices load products from the server.");

            selectedPreview = new ImageView(this);
            selectedPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            selectedPreview.setVisibility(View.GONE);
            body.addView(selectedPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(155)));
            button("📷  Choose Photo from Gallery", () -> {
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                picker.setType("image/*");
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(picker, "Choose product image"), PICK_PRODUCT_IMAGE);
            });

            EditText name = field("Product name", "", false);
            EditText price = field("Price (₹)", "", false);
            price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            JSONArray categories = r.optJSONArray("categories");
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            // Position 0 is a placeholder paired with id 0 in the parallel ids list, and the save
            // step treats id 0 as no choice.
            labels.add("Select category");
            ids.add(0);
            if (categories != null) for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    labels.add(category.optString("category_name"));
                    ids.add(category.optInt("category_id"));
                }
            }
            Spinner categorySpinner = new Spinner(this);
            categorySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            body.addView(categorySpinner);
            EditText newCategory = field("New category name (optional)", "", false);

            // Validates before any request: the name must be non-blank and the price must parse,
            // be finite and not negative. A typed new category wins over the spinner; it is
            // created first, and the product is saved with the id from that reply.
            button("✓  Save Product", () -> {
                String productName = name.getText().toString().trim();
                String productPrice = price.getText().toString().trim();
                double numericPrice;
                try {
                    numericPrice = Double.parseDouble(productPrice);
                } catch (Exception error) {
                    alert("Enter a valid price");
                    return;
                }
                if (productName.isEmpty() || !Double.isFinite(numericPrice) || numericPrice < 0) {
                    alert("Enter product name and valid price");
                    return;
                }
                String typedCategory = newCategory.getText().toString().trim();
                if (!typedCategory.isEmpty()) {
                    run("POST", "/shops/" + shopId + "/categories", json("category_name", typedCategory), created ->
                            saveProductWithPhoto(productName, productPrice, created.optInt("category_id")));
                    return;
                }
                // The spinner position indexes ids directly, because labels and ids were filled in
                // step.
                int selectedCategory = ids.get(categorySpinner.getSelectedItemPosition());
                if (selectedCategory == 0) {
                    alert("Select a category or enter a new one");
                    return;
                }
                saveProductWithPhoto(productName, productPrice, selectedCategory);
            });

            section("Saved Products · Edit / Delete");
            info("Products below are loaded from your online MySQL database.");
            loadProductGallery();
            button("← Dashboard", this::dashboard);
        });
    }

    /**
     * Uploads the optional photo and then creates the product in one pool job, in that order.
     * selectedPhoto is copied first so a later pick does not change this save, and the price goes
     * out as the trimmed text that was typed, not the parsed number. Success reloads addProduct,
     * which also clears the chosen photo.
     */
    private void saveProductWithPhoto(String productName, String productPrice, int categoryId) {
        Uri localPhoto = selectedPhoto;
        pool.execute(() -> {
            try {
                String imageUrl = "";
                if (localPhoto != null) {
                    JSONObject uploaded = Api.uploadPhoto(this,
                            "/shops/" + shopId + "/product-image", localPhoto);
                    imageUrl = uploaded.getString("image_url");
                }
                JSONObject created = json(
                        "product_name", productName,
                        "price", productPrice,
                        "category_id", categoryId,
                        "image_url", imageUrl);
                // Reached only after a successful upload, so no product is created when the upload
                // throws; without a photo, image_url is sent as an empty string.
                Api.call(this, "POST", "/shops/" + shopId + "/products", created);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Product saved and synced", Toast.LENGTH_LONG).show();
                    addProduct();
                });
            } catch (Exception error) {
                runOnUiThread(() -> alert("Unable to save product: " + error.getMessage()));
            }
        });
    }

    /**
     * Adds an empty container to body at once, so the gallery keeps its place between the form and
     * the back button while the request runs; the reply then fills it with a category filter, a
     * name search and grouped product cards.
     */
    private void loadProductGallery() {
        LinearLayout gallery = new LinearLayout(this);
        gallery.setOrientation(LinearLayout.VERTICAL);
        body.addView(gallery);
        run("GET", "/shops/" + shopId + "/products", null, response -> {
            gallery.removeAllViews();
            JSONArray rows = response.optJSONArray("products");
            ArrayList<JSONObject> loadedProducts = new ArrayList<>();
            TreeMap<String, ArrayList<JSONObject>> groupedProducts =
                    new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Inactive products are skipped; a row without is_active counts as active.
                if (row == null || row.optInt("is_active", 1) != 1) continue;
                loadedProducts.add(row);
                String category = row.optString("category_name", "").trim();
                // A blank category, or the literal text "null" in any letter case, is grouped as
                // Uncategorized.
                if (category.isEmpty() || category.equalsIgnoreCase("null")) {
                    category = "Uncategorized";
                }
                // The TreeMap orders groups alphabetically ignoring case, and names that differ
                // only in case share one group under the spelling seen first.
                if (!groupedProducts.containsKey(category)) {
                    groupedProducts.put(category, new ArrayList<>());
                }
                groupedProducts.get(category).add(row);
            }
            if (loadedProducts.isEmpty()) {
                gallery.addView(text("No products added yet. Add your first product above.", 14, GREY, false));
                return;
            }
            // Products inside each group are sorted by name, ignoring case.
            for (ArrayList<JSONObject> categoryProducts : groupedProducts.values()) {
                Collections.sort(categoryProducts, (left, right) ->
                        left.optString("product_name", "")
                                .compareToIgnoreCase(right.optString("product_name", "")));
            }

            gallery.addView(text("Browse by category (" + loadedProducts.size() + " products)", 16, NAVY, true));
            // filterKeys runs parallel to filterLabels; the empty key at position 0 stands for all
            // categories.
            ArrayList<String> filterLabels = new ArrayList<>();
            filterLabels.add("All Categories (" + loadedProducts.size() + ")");
            ArrayList<String> filterKeys = new ArrayList<>();
            filterKeys.add("");
            for (Map.Entry<String, ArrayList<JSONObject>> group : groupedProducts.entrySet()) {
                filterKeys.add(group.getKey());
                filterLabels.add(group.getKey() + " (" + group.getValue().size() + ")");
            }

            Spinner categoryFilter = new Spinner(this);
            categoryFilter.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, filterLabels));
            gallery.addView(categoryFilter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

            EditText productSearch = new EditText(this);
            productSearch.setSingleLine(true);
            productSearch.setHint("🔎 Search product by name");
            productSearch.setTextSize(15);
            gallery.addView(productSearch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));

            LinearLayout filteredList = new LinearLayout(this);
            filteredList.setOrientation(LinearLayout.VERTICAL);
            gallery.addView(filteredList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Rebuilds the visible list from scratch on every filter or search change. The search
            // is a case-insensitive substring of the product name, and an empty search matches
            // every product because every string contains the empty string.
            Runnable renderProducts = () -> {
                filteredList.removeAllViews();
                String selectedCategory = filterKeys.get(categoryFilter.getSelectedItemPosition());
                String search = productSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
                int visibleCount = 0;
                for (Map.Entry<String, ArrayList<JSONObject>> group : groupedProducts.entrySet()) {
                    if (!selectedCategory.isEmpty() && !group.getKey().equals(selectedCategory)) continue;
                    ArrayList<JSONObject> matchingProducts = new ArrayList<>();
                    for (JSONObject item : group.getValue()) {
                        if (item.optString("product_name", "").toLowerCase(Locale.ROOT).contains(search)) {
                            matchingProducts.add(item);
                        }
                    }
                    if (matchingProducts.isEmpty()) continue;
                    visibleCount += matchingProducts.size();

                    TextView categoryTitle = text("" + group.getKey() + "  ·  "
                            + matchingProducts.size() + " products", 17, NAVY, true);
                    categoryTitle.setPadding(dp(9), dp(12), dp(9), dp(10));
                    categoryTitle.setBackgroundColor(Color.rgb(225, 235, 250));
                    LinearLayout.LayoutParams categoryParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    categoryParams.setMargins(0, dp(12), 0, dp(4));
                    filteredList.addView(categoryTitle, categoryParams);

                    for (JSONObject row : matchingProducts) {
                        LinearLayout card = new LinearLayout(this);
                        card.setOrientation(LinearLayout.HORIZONTAL);
                        card.setPadding(dp(10), dp(10), dp(10), dp(10));
                        GradientDrawable cardSurface = new GradientDrawable();
                        cardSurface.setColor(Color.WHITE);
                        cardSurface.setCornerRadius(dp(14));
                        card.setBackground(cardSurface);
                        LinearLayout.LayoutParams cardParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        cardParams.setMargins(0, dp(5), 0, dp(5));
                        filteredList.addView(card, cardParams);

                        ImageView photo = new ImageView(this);
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        photo.setBackgroundColor(Color.rgb(239, 243, 249));
                        photo.setImageResource(android.R.drawable.ic_menu_gallery);
                        card.addView(photo, new LinearLayout.LayoutParams(dp(76), dp(76)));
                        // Each render starts a new image download for every visible card on the
                        // shared pool, behind any jobs already queued.
                        loadProductImage(photo, row.optString("image_url", ""));

                        LinearLayout details = new LinearLayout(this);
                        details.setOrientation(LinearLayout.VERTICAL);
                        details.setPadding(dp(12), 0, 0, 0);
                        card.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        details.addView(text(row.optString("product_name"), 16, NAVY, true));
                        details.addView(text(money(row.optDouble("price"))
                                + (row.optString("image_url", "").trim().isEmpty()
                                ? "  ·  No photo" : "  ·  Photo added"), 13, GREY, false));

                        // productId and row are captured per card, so edit and delete act on that
                        // card's product.
                        int productId = row.optInt("product_id");
                        buttonIn(details, "📷  Edit / Change Photo", () -> editProduct(row));
                        // Delete asks for confirmation, sends DELETE and then reloads the whole
                        // product manager.
                        buttonIn(details, "Delete", () -> new AlertDialog.Builder(this)
                                .setTitle("Delete product?")
                                .setMessage("This removes the product from new bills. Existing bill history is retained.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Delete", (dialog, selection) ->
                                        run("DELETE", "/shops/" + shopId + "/products/" + productId, null,
                                                ignored -> addProduct())).show());
                    }
                }
                if (visibleCount == 0) {
                    filteredList.addView(text("No products match this category or search.", 14, GREY, false));
                }
            };
            categoryFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    renderProducts.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Each keystroke reruns the filter, so typing narrows the list as it goes.
            productSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start,
                                          int before, int count) {
                    renderProducts.run();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Initial render with all categories and an empty search.
            renderProducts.run();
        });
    }

    /**
     * Button added to a given parent instead of body, with default styling and a 44dp height.
     */
    private void buttonIn(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(event -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
    }

    /**
     * Edit form prefilled from the product JSON. The category is typed as a name and resolved to
     * an id on save, creating it when no category of that name exists; with a new photo the upload
     * runs first and its image_url joins the PATCH, otherwise the PATCH carries no image_url.
     */
    private void editProduct(JSONObject product) {
        setup("Edit Product");
        section("Update product details");
        editPhoto = null;
        editPreview = new ImageView(this);
        editPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        body.addView(editPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)));
        loadProductImage(editPreview, product.optString("image_url", ""));
        button("📷 Change Product Photo", () -> {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.setType("image/*");
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(picker, "Select replacement photo"), PICK_EDIT_IMAGE);
        });
        EditText name = field("Product name", product.optString("product_name"), false);
        // String.valueOf on the double shows whole prices with one decimal, so 25 appears as
        // "25.0".
        EditText price = field("Price (₹)", String.valueOf(product.optDouble("price")), false);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText category = field("Category name", product.optString("category_name"), false);
        info("Changes sync to other POS devices after their next refresh.");
        button("Save Changes", () -> {
            String newName = name.getText().toString().trim();
            String categoryName = category.getText().toString().trim();
            double number;
            try { number = Double.parseDouble(price.getText().toString().trim()); } catch (Exception error) { alert("Enter a valid price"); return; }
            if (newName.isEmpty() || categoryName.isEmpty() || !Double.isFinite(number) || number < 0) { alert("Name, category and valid price required"); return; }
            // The update is built only after the category id is known, because resolving may take
            // one or two requests.
            resolveCategoryForEdit(categoryName, categoryId -> {
                JSONObject update = json("product_name", newName, "price", price.getText().toString().trim(), "category_id", categoryId);
                Uri pending = editPhoto;
                if (pending == null) {
                    run("PATCH", "/shops/" + shopId + "/products/" + product.optInt("product_id"), update,
                            response -> addProduct());
                    return;
                }
                // Upload and PATCH run in one pool job, so the PATCH is sent only after the upload
                // returned a URL; either failure ends in a single alert.
                pool.execute(() -> {
                    try {
                        JSONObject uploaded = Api.uploadPhoto(this,
                                "/shops/" + shopId + "/product-image", pending);
                        update.put("image_url", uploaded.getString("image_url"));
                        Api.call(this, "PATCH", "/shops/" + shopId + "/products/" +
                                product.optInt("product_id"), update);
                        runOnUiThread(this::addProduct);
                    } catch (Exception error) {
                        runOnUiThread(() -> alert("Product update failed: " + error.getMessage()));
                    }
                });
            });
        });
        button("Cancel", this::addProduct);
    }

    /**
     * Looks up a category whose trimmed name matches, ignoring case, and passes its id to then;
     * with no match it creates the category and passes the new id. then runs on the UI thread in
     * both cases, and not at all when a request fails.
     */
    private void resolveCategoryForEdit(String name, Consumer<Integer> then) {
        run("GET", "/shops/" + shopId + "/categories", null, response -> {
            JSONArray categories = response.optJSONArray("categories");
            if (categories != null) for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null && name.equalsIgnoreCase(category.optString("category_name").trim())) {
                    then.accept(category.optInt("category_id")); return;
                }
            }
            run("POST", "/shops/" + shopId + "/categories", json("category_name", name),
                    created -> then.accept(created.optInt("category_id")));
        });
    }

    /**
     * Display amount with the rupee sign and two decimals; Locale.US keeps the decimal point, e.g.
     * 12.5 becomes ₹12.50.
     */
    private String money(double value) {
        return "₹" + String.format(Locale.US, "%.2f", value);
    }

    /**
     * Entry to billing: reloads the catalog, treats a missing list as empty and opens the bill
     * screen.
     */
    private void productList() {
        run("GET", "/shops/" + shopId + "/products", null, response -> {
            products = response.optJSONArray("products");
            if (products == null) products = new JSONArray();
            showMyBill();
        });
    }


    /**
     * Quick on-screen total in double arithmetic, price times quantity with no GST or discount;
     * cart entries whose product is not in the catalog add nothing. Bills are priced by
     * estimateTax instead.
     */
    private double cartTotal() {
        double total = 0;
        for (Map.Entry<Integer, Integer> item : cart.entrySet()) {
            JSONObject product = findProduct(item.getKey());
            if (product != null) total += item.getValue() * product.optDouble("price");
        }
        return total;
    }

    /**
     * Adds delta to the current quantity and drops the entry at zero or below, e.g. quantity 1
     * with delta -1 removes the product. The whole bill screen is rebuilt afterwards, product grid
     * included.
     */
    private void changeQty(int id, int delta) {
        int next = cart.getOrDefault(id, 0) + delta;
        if (next <= 0) cart.remove(id); else cart.put(id, next);
        showMyBill();
    }

    /**
     * Views of the current bill screen; showMyBill recreates them and refreshCartStatus fills
     * them. Both are null until the first bill screen is shown.
     */
    private LinearLayout billItemsPanel;
    private TextView billTotalPanel;

    /**
     * Equal-weight coloured button placed in a horizontal row, used for the three payment modes.
     */
    private Button paymentButton(String labelText, int color, LinearLayout row, Runnable action) {
        Button button = new Button(this);
        button.setText(labelText);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        row.addView(button, params);
        button.setOnClickListener(event -> action.run());
        return button;
    }

    /**
     * Dialog for the bill's customer name. Save trims the text and Clear empties it, and both
     * redraw the bill screen so the customer line appears or disappears; Cancel keeps the earlier
     * value.
     */
    private void showCustomerDialog() {
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint("Enter customer name");
        name.setText(customerName);
        name.setSelectAllOnFocus(true);
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(20), dp(10), dp(20), dp(4));
        box.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(55)));
        new AlertDialog.Builder(this)
                .setTitle("Customer Details")
                .setMessage("Enter the customer name for this bill")
                .setView(box)
                .setPositiveButton("Save", (dialog, which) -> {
                    customerName = name.getText().toString().trim();
                    showMyBill();
                })
                .setNeutralButton("Clear", (dialog, which) -> {
                    customerName = "";
                    showMyBill();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Bill screen. The cart panel, total and payment buttons go into a section added to root after
     * the scroll area, so they stay fixed below the scrolling product grid. Category tabs come
     * from active products in catalog order, with "Other" for products lacking a category name,
     * and tapping a card adds one unit of that product.
     */
    private void showMyBill() {
        setup("🧾 My Bill");
        LinearLayout topSection = new LinearLayout(this);
        topSection.setOrientation(LinearLayout.VERTICAL);
        topSection.setPadding(dp(12), dp(8), dp(12), dp(12));
        topSection.setBackgroundColor(Color.rgb(236, 231, 238));
        root.addView(topSection);

        billItemsPanel = new LinearLayout(this);
        billItemsPanel.setOrientation(LinearLayout.VERTICAL);
        topSection.addView(billItemsPanel);

        billTotalPanel = text("", 23, NAVY, true);
        topSection.addView(billTotalPanel);

        LinearLayout paymentRow = new LinearLayout(this);
        paymentRow.setOrientation(LinearLayout.HORIZONTAL);
        topSection.addView(paymentRow);
        paymentButton("CASH", Color.rgb(19, 139, 72), paymentRow, () -> directPayment("CASH"));
        paymentButton("UPI", Color.rgb(26, 104, 222), paymentRow, () -> directPayment("UPI"));
        paymentButton("SPLIT", Color.rgb(233, 119, 22), paymentRow,
                () -> directPayment("SPLIT"));

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(searchRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));
        searchRow.addView(text("🍽️ Choose products", 19, NAVY, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button customerButton = new Button(this);
        customerButton.setText("+ Customer");
        customerButton.setAllCaps(false);
        customerButton.setTextColor(Color.WHITE);
        customerButton.setBackgroundTintList(ColorStateList.valueOf(BLUE));
        searchRow.addView(customerButton, new LinearLayout.LayoutParams(dp(125), dp(49)));
        customerButton.setOnClickListener(view -> showCustomerDialog());

        if (!customerName.isEmpty()) {
            TextView customerLine = text("Customer: " + customerName, 14, NAVY, true);
            body.addView(customerLine);
        }

        HorizontalScrollView categoriesScroll = new HorizontalScrollView(this);
        LinearLayout categories = new LinearLayout(this);
        categories.setOrientation(LinearLayout.HORIZONTAL);
        categoriesScroll.addView(categories);
        body.addView(categoriesScroll);
        // A LinkedHashSet drops repeated category names while keeping first-seen order, with All
        // first.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("All");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optInt("is_active", 1) == 1) names.add(product.optString("category_name", "Other"));
        }
        // A category that disappeared after a catalog refresh falls back to "All", so the grid is
        // not left empty.
        if (!names.contains(selectedCategory)) selectedCategory = "All";
        for (String name : names) {
            Button tab = new Button(this);
            tab.setAllCaps(false);
            tab.setText((name.equals(selectedCategory) ? "" : "") + name);
            tab.setTextColor(Color.WHITE);
            tab.setBackgroundTintList(ColorStateList.valueOf(name.equals(selectedCategory) ? BLUE : GREY));
            categories.addView(tab);
            tab.setOnClickListener(v -> { selectedCategory = name; showMyBill(); });
        }

        productGrid = new LinearLayout(this);
        productGrid.setOrientation(LinearLayout.VERTICAL);
        body.addView(productGrid);
        LinearLayout row = null;
        int count = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null || product.optInt("is_active", 1) != 1) continue;
            if (!selectedCategory.equals("All") && !selectedCategory.equals(product.optString("category_name", "Other"))) continue;
            // A new row starts every 2 cards, or every 4 in tablet view, so on a tablet cards 0, 4
            // and 8 open rows; cards share a row by weight, so a last row with fewer cards
            // stretches them across the width.
            if (count % (tabletView() ? 4 : 2) == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                productGrid.addView(row);
            }
            int id = product.optInt("product_id");
            String name = product.optString("product_name");
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(8), dp(8), dp(8), dp(8));
            card.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, dp(tabletView() ? 218 : 194), 1);
            cardParams.setMargins(dp(4), dp(5), dp(4), dp(5));
            // row is never null here, because the first counted card has count 0 and always starts
            // a row.
            row.addView(card, cardParams);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.rgb(238, 243, 250));
            card.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(tabletView() ? 126 : 105)));
            loadProductImage(image, product.optString("image_url", ""));
            TextView productName = text(name, tabletView() ? 15 : 14, NAVY, true);
            productName.setMaxLines(2);
            card.addView(productName);
            card.addView(text(money(product.optDouble("price")) + "  ·  Qty " + cart.getOrDefault(id, 0), 13, BLUE, true));
            card.setOnClickListener(v -> changeQty(id, 1));
            count++;
        }
        if (count == 0) info("No products in this category.");
        button("💳 Checkout", this::checkout);
        button("← Dashboard", this::dashboard);
        // Fills the pinned panel now that billItemsPanel and billTotalPanel point at this screen's
        // views.
        refreshCartStatus();
    }

    /**
     * Redraws the cart panel with a minus and plus control and the line amount for each cart
     * entry; products missing from the catalog are left out and add nothing to the count.
     */
    private void refreshCartStatus() {
        if (billItemsPanel == null || billTotalPanel == null) return;
        billItemsPanel.removeAllViews();
        int itemCount = 0;
        for (Map.Entry<Integer, Integer> item : new ArrayList<>(cart.entrySet())) {
            JSONObject product = findProduct(item.getKey());
            if (product == null) continue;
            int productId = item.getKey();
            int quantity = item.getValue();
            itemCount += quantity;

            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            billItemsPanel.addView(line);

            TextView name = text(product.optString("product_name"), 13, NAVY, true);
            name.setMaxLines(2);
            line.addView(name, new LinearLayout.LayoutParams(0, dp(48), 1));

            Button minus = new Button(this);
            minus.setText("−");
            minus.setAllCaps(false);
            minus.setOnClickListener(v -> changeQty(productId, -1));
            line.addView(minus, new LinearLayout.LayoutParams(dp(42), dp(46)));

            TextView qty = text(String.valueOf(quantity), 17, NAVY, true);
            qty.setGravity(Gravity.CENTER);
            line.addView(qty, new LinearLayout.LayoutParams(dp(30), dp(46)));

            Button plus = new Button(this);
            plus.setText("+");
            plus.setAllCaps(false);
            plus.setOnClickListener(v -> changeQty(productId, 1));
            line.addView(plus, new LinearLayout.LayoutParams(dp(42), dp(46)));

            line.addView(text(money(quantity * product.optDouble("price")), 13, NAVY, true));
        }
        // itemCount sums quantities, so the hint shows only when no listed product is in the cart.
        if (itemCount == 0) {
            billItemsPanel.addView(text("Tap a product to add it to your bill", 13, GREY, false));
        }
        // This total is the plain price sum from cartTotal, without discount or GST.
        billTotalPanel.setText("TOTAL  " + money(cartTotal()));
    }

    /**
     * Fast payment from the bill screen, with no discount. It is ignored while a bill is being
     * saved, and the catalog is reloaded before the estimate so amounts use current prices and
     * GST. CASH and UPI save straight away, while SPLIT first asks for the cash part.
     */
    private void directPayment(String mode) {
        if (savingBill) return;
        if (cart.isEmpty()) { alert("Please select at least one product"); return; }
        // Hidden inputs holding "0" let these modes reuse savePayment, which reads amounts from
        // EditText fields.
        EditText discountInput = new EditText(this); discountInput.setText("0");
        EditText cashInput = new EditText(this); cashInput.setText("0");
        refreshProductsThen(() -> {
            TaxEstimate estimate;
            try { estimate = estimateTax(BigDecimal.ZERO); } catch (Exception error) { alert(error.getMessage()); return; }
            // For SPLIT a dialog collects the cash part; Cancel leaves the cart untouched and
            // starts no save.
            if (mode.equals("SPLIT")) {
                EditText split = new EditText(this); split.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); split.setHint("Cash amount less than " + money(estimate.total.doubleValue()));
                // The typed cash is copied into the hidden cash field, after which savePayment
                // reloads products again and submitPayment rejects cash of zero or not below the
                // payable total.
                new AlertDialog.Builder(this).setTitle("Split payment • " + money(estimate.total.doubleValue())).setMessage("Cash paid; remainder will be UPI.").setView(split).setNegativeButton("Cancel", null).setPositiveButton("Save & Print", (dialog, which) -> { cashInput.setText(split.getText().toString()); savePayment(mode, estimate.subtotal.doubleValue(), discountInput, cashInput, false, 0.0); }).show(); return; }
            savePayment(mode, estimate.subtotal.doubleValue(), discountInput, cashInput, false, 0.0);
        });
    }

    /**
     * An empty URL shows the placeholder icon; otherwise the image is downloaded on the pool and
     * set on the UI thread. Relative URLs are joined to Api.base with exactly one slash:
     * "uploads/a.jpg" and "/uploads/a.jpg" both become the base followed by "/uploads/a.jpg".
     * Connect and read each time out after 6 seconds.
     */
    private void loadProductImage(ImageView target, String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            target.setImageResource(android.R.drawable.ic_menu_gallery);
            return;
        }
        String source = imageUrl.startsWith("http")
                ? imageUrl
                : Api.base(this) + (imageUrl.startsWith("/") ? "" : "/") + imageUrl;
        pool.execute(() -> {
            try {
                URL address = new URL(source);
                URLConnection connection = address.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                Bitmap image;
                try (InputStream input = connection.getInputStream()) {
                    image = BitmapFactory.decodeStream(input);
                }
                // BitmapFactory returns null for data it cannot decode, and the view is then left
                // as it was; exceptions reset it to the placeholder.
                if (image != null) runOnUiThread(() -> target.setImageBitmap(image));
            } catch (Exception error) {
                runOnUiThread(() -> target.setImageResource(android.R.drawable.ic_menu_gallery));
            }
        });
    }

    /**
     * Reloads the catalog and runs next only when the reply contains a products array; otherwise
     * an alert is shown and next is skipped.
     */
    private void refreshProductsThen(Runnable next) {
        run("GET", "/shops/" + shopId + "/products", null, response -> {
            JSONArray fresh = response.optJSONArray("products");
            if (fresh == null) { alert("Server did not return products"); return; }
            products = fresh; next.run();
        });
    }

    /**
     * GST editor over the cached catalog: one checkbox per product labelled with its current rate
     * and mode, a select-all box, a rate choice with a custom field and a mode choice. Saves go to
     * the batch endpoint, and the screen is then rebuilt from a fresh catalog.
     */
    private void gstSettings() {
        setup("Product GST Settings");
        section("Select products and assign GST");
        info("GST rules are stored on the server and shared by every POS device for this shop.");
        button("Refresh GST from Server", () -> refreshProductsThen(this::gstSettings));
        // With an empty catalog only reload and back buttons are offered.
        if (products.length() == 0) { button("Load Products", () -> refreshProductsThen(this::gstSettings)); button("Back", this::dashboard); return; }

        ArrayList<Integer> selectedIds = new ArrayList<>(); ArrayList<CheckBox> boxes = new ArrayList<>();
        CheckBox all = new CheckBox(this); all.setText("Select All Products"); all.setTextSize(17); all.setTypeface(null, Typeface.BOLD); body.addView(all);
        TextView count = new TextView(this); count.setText("0 products selected"); count.setTextSize(13); body.addView(count);
        // Single-element array so the listeners can change the flag; it marks changes made by
        // code, so the select-all box and the product boxes do not keep re-triggering each other.
        boolean[] updating = {false};
        // Checking select-all sets every product box, and each box's own listener updates
        // selectedIds; the flag stops those listeners from writing select-all back during the
        // loop.
        all.setOnCheckedChangeListener((b, checked) -> { if (updating[0]) return; updating[0] = true; for (CheckBox box : boxes) box.setChecked(checked); updating[0] = false; count.setText(selectedIds.size() + " of " + boxes.size() + " products selected"); });

        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i); if (p == null) continue; int id = p.optInt("product_id"); CheckBox box = new CheckBox(this);
            box.setText(p.optString("product_name") + "  |  " + p.optDouble("gst_rate", 0) + "% " + p.optString("gst_mode", "EXCLUSIVE"));
            box.setTextSize(15); body.addView(box); boxes.add(box);
            // Keeps selectedIds free of duplicates and, outside a select-all pass, ticks
            // select-all only when every box is checked. remove is given Integer.valueOf so the id
            // is removed as a value, not as a list index.
            box.setOnCheckedChangeListener((b, isChecked) -> { if (isChecked) { if (!selectedIds.contains(id)) selectedIds.add(id); } else selectedIds.remove(Integer.valueOf(id)); if (!updating[0]) { updating[0] = true; all.setChecked(!boxes.isEmpty() && selectedIds.size() == boxes.size()); updating[0] = false; } count.setText(selectedIds.size() + " of " + boxes.size() + " products selected"); });
        }
        // The counter is reset after building, since no box starts checked.
        count.setText("0 of " + boxes.size() + " products selected");
        section("Apply to selected products");
        String[] choices = {"0", "5", "12", "18", "28", "Custom"};
        Spinner rate = new Spinner(this); rate.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices)); body.addView(rate);
        EditText custom = field("Custom GST % (only for Custom)", "", false); custom.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        String[] modes = {"Exclusive - GST added to price", "Inclusive - GST included in price"};
        Spinner mode = new Spinner(this); mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, modes)); body.addView(mode);

        button("Save GST for Selected Products", () -> {
            if (selectedIds.isEmpty()) { alert("Select at least one product"); return; }
            String selectedRate = choices[rate.getSelectedItemPosition()];
            if (selectedRate.equals("Custom")) selectedRate = custom.getText().toString().trim();
            // Accepts 0 to 100 with at most two decimals: "18" and "12.50" pass, while "12.345",
            // "-1" and "100.5" are rejected, as is a blank custom field, which BigDecimal cannot
            // parse.
            final BigDecimal gst; try { gst = new BigDecimal(selectedRate); if (gst.scale() > 2 || gst.compareTo(BigDecimal.ZERO) < 0 || gst.compareTo(new BigDecimal("100")) > 0) throw new Exception(); } catch (Exception e) { alert("GST must be 0 to 100 with at most 2 decimals"); return; }
            String selectedMode = mode.getSelectedItemPosition() == 1 ? "INCLUSIVE" : "EXCLUSIVE";
            JSONArray ids = new JSONArray(); for (Integer id : selectedIds) ids.put(id);
            // After the batch update the catalog is reloaded and the screen rebuilt, and the
            // confirmation with the server's updated count is shown over the new screen.
            run("POST", "/shops/" + shopId + "/products/gst/batch", json("product_ids", ids, "gst_rate", gst.doubleValue(), "gst_mode", selectedMode), r -> refreshProductsThen(() -> { gstSettings(); alert("GST saved on server for " + r.optInt("updated") + " products."); }));
        });
        button("Clear GST for Selected Products", () -> {
            if (selectedIds.isEmpty()) { alert("Select at least one product"); return; }
            JSONArray ids = new JSONArray(); for (Integer id : selectedIds) ids.put(id);
            // Clearing sends rate 0 in EXCLUSIVE mode, which estimateTax turns into zero tax.
            run("POST", "/shops/" + shopId + "/products/gst/batch", json("product_ids", ids, "gst_rate", 0, "gst_mode", "EXCLUSIVE"), r -> refreshProductsThen(() -> { gstSettings(); alert("GST cleared for " + r.optInt("updated") + " products."); }));
        });
        button("Back", this::dashboard);
    }

    /**
     * Money totals for a cart: subtotal is before discount, total is what the customer pays, and
     * cgst plus sgst equals tax.
     */
    private static class TaxEstimate { BigDecimal subtotal = BigDecimal.ZERO, tax = BigDecimal.ZERO, total = BigDecimal.ZERO, cgst = BigDecimal.ZERO, sgst = BigDecimal.ZERO; }
    /**
     * Builds a BigDecimal from the text form of the value, so a JSON string such as "12.50" keeps
     * its exact digits and an Integer quantity such as 3 becomes exactly 3.
     */
    private static BigDecimal bd(Object value) { return new BigDecimal(String.valueOf(value)); }
    /**
     * Rounds to two decimals with HALF_UP: 2.345 becomes 2.35 and 2.344 becomes 2.34.
     */
    private static BigDecimal round2(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP); }

    /**
     * Prices the cart for billing. Each line's gross is price times quantity rounded to two
     * decimals and summed into subtotal; the discount is then shared across lines, and each line's
     * GST comes from its own rate and mode. Example: one item at 118.00 with 18% INCLUSIVE and no
     * discount gives taxable value 100.00, tax 18.00 split 9.00 and 9.00, and total 118.00; the
     * same price EXCLUSIVE gives tax 21.24 and total 139.24.
     */
    private TaxEstimate estimateTax(BigDecimal discount) {
        TaxEstimate estimate = new TaxEstimate();
        ArrayList<JSONObject> lineProducts = new ArrayList<>();
        ArrayList<BigDecimal> lineGross = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : cart.entrySet()) {
            JSONObject product = findProduct(entry.getKey());
            if (product == null) continue;
            // The price is read as text so its decimal digits stay exact; a product without a
            // price counts as 0.
            BigDecimal gross = round2(bd(product.optString("price", "0")).multiply(bd(entry.getValue())));
            lineProducts.add(product); lineGross.add(gross); estimate.subtotal = estimate.subtotal.add(gross);
        }
        // A negative discount, or one above the subtotal, throws; callers catch it and show the
        // message.
        if (discount.signum() < 0 || discount.compareTo(estimate.subtotal) > 0) throw new IllegalArgumentException("Invalid discount");
        // The discount is spread pro rata over the lines; the last line takes the rounding remainder
        BigDecimal allocated = BigDecimal.ZERO;
        for (int i = 0; i < lineProducts.size(); i++) {
            JSONObject product = lineProducts.get(i); BigDecimal gross = lineGross.get(i);
            // Lines of 10.00, 10.00 and 10.00 with a 1.00 discount get 0.33, 0.33 and then 1.00 -
            // 0.66 = 0.34, so the shares add up to the discount exactly; a zero subtotal gives the
            // earlier lines nothing.
            BigDecimal lineDiscount = i == lineProducts.size() - 1 ? discount.subtract(allocated) : (estimate.subtotal.signum() == 0 ? BigDecimal.ZERO : round2(discount.multiply(gross).divide(estimate.subtotal, 12, RoundingMode.HALF_UP)));
            allocated = allocated.add(lineDiscount); BigDecimal taxable = gross.subtract(lineDiscount);
            BigDecimal rate = bd(product.optString("gst_rate", "0")); boolean inclusive = "INCLUSIVE".equalsIgnoreCase(product.optString("gst_mode", "EXCLUSIVE"));
            // For INCLUSIVE lines the tax is taken out of the price: 59.00 at 18% gives 59 x 100 /
            // 118 = 50.00 taxable and 9.00 tax, and the customer pays the 59.00 unchanged.
            BigDecimal taxableValue = inclusive ? round2(taxable.multiply(bd(100)).divide(bd(100).add(rate), 12, RoundingMode.HALF_UP)) : taxable;
            // For EXCLUSIVE lines the tax is added on top: 30.00 at 5% gives 1.50.
            BigDecimal tax = inclusive ? taxable.subtract(taxableValue) : round2(taxableValue.multiply(rate).divide(bd(100), 12, RoundingMode.HALF_UP));
            // CGST takes the rounded half and SGST the rest, so the two sum to the line tax: 0.25
            // splits into 0.13 CGST and 0.12 SGST.
            BigDecimal half = round2(tax.divide(bd(2), 12, RoundingMode.HALF_UP));
            estimate.cgst = estimate.cgst.add(half); estimate.sgst = estimate.sgst.add(tax.subtract(half));
            // Inclusive lines add the discounted price as it is, and exclusive lines add price
            // plus tax.
            estimate.tax = estimate.tax.add(tax); estimate.total = estimate.total.add(inclusive ? taxable : taxable.add(tax));
        }
        return estimate;
    }

    /**
     * Linear search of the cached catalog by product_id; returns null when absent, and callers
     * then leave that cart line out.
     */
    private JSONObject findProduct(int id) {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optInt("product_id") == id) return product;
        }
        return null;
    }

    /**
     * Full checkout screen: cart lines with a remove-one button each, discount and split-cash
     * inputs with a live estimate, and one save button per payment mode. Every change to the cart
     * redraws this screen.
     */
    private void checkout() {
        setup("💳 Checkout");
        section("🛒 Your bill");
        // Save and Clear both rebuild checkout, so the button label shows the new name.
        button("👤 Customer name (optional): " + (customerName.isEmpty() ? "Tap to enter" : customerName), () -> {
            EditText name = new EditText(this);
            name.setSingleLine(true);
            name.setText(customerName);
            new AlertDialog.Builder(this)
                    .setTitle("Customer name (optional)")
                    .setView(name)
                    .setPositiveButton("Save", (dialog, which) -> {
                        customerName = name.getText().toString().trim();
                        checkout();
                    })
                    .setNeutralButton("Clear", (dialog, which) -> {
                        customerName = "";
                        checkout();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        double total = 0;
        // The subtotal built here is the double price sum, before discount and GST.
        for (Map.Entry<Integer, Integer> item : new ArrayList<>(cart.entrySet())) {
            JSONObject product = findProduct(item.getKey());
            if (product == null) continue;
            int quantity = item.getValue();
            double lineValue = quantity * product.optDouble("price");
            total += lineValue;
            info(product.optString("product_name") + " x " + quantity + "     " + money(lineValue));
            // Removes a single unit, dropping the line when it reaches zero, then redraws
            // checkout.
            button("➖ Remove one • " + product.optString("product_name"), () -> {
                int currentQuantity = cart.getOrDefault(item.getKey(), 0);
                if (currentQuantity <= 1) cart.remove(item.getKey());
                else cart.put(item.getKey(), currentQuantity - 1);
                checkout();
            });
        }
        section("Subtotal: " + money(total));

        // Amount fields start at "0", so the estimate and savePayment parse a number when nothing
        // is typed.
        EditText discount = field("Discount amount", "0", false);
        discount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); info("GST is calculated separately for each product by the server.");
        EditText cashAmount = field("For Split: enter cash amount", "0", false);
        cashAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView split = text("UPI remainder will be calculated at payment", 14, BLUE, true);
        body.addView(split);
        // Live preview: parses both fields as doubles and runs estimateTax with the discount,
        // showing cash, the UPI remainder and the total; e.g. total 250.00 with cash 100 shows UPI
        // 150.00, and cash above the total shows UPI 0.00. Blank or invalid input, or a discount
        // above the subtotal, shows "Enter valid amounts".
        Runnable updateSplit = () -> {
            try {
                double discountValue = Double.parseDouble(discount.getText().toString());
                double cashValue = Double.parseDouble(cashAmount.getText().toString());
                // The double is turned into text before BigDecimal, so 5.0 becomes exactly 5.0
                // rather than a long binary expansion.
                double finalTotal = estimateTax(bd(discountValue)).total.doubleValue();
                split.setText("Cash " + money(cashValue) + "   UPI "
                        + money(Math.max(0, finalTotal - cashValue)) + "   Total "
                        + money(finalTotal));
            } catch (Exception error) {
                split.setText("Enter valid amounts");
            }
        };
        // One watcher serves both fields and recomputes after every edit.
        TextWatcher refresh = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { updateSplit.run(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        discount.addTextChangedListener(refresh); cashAmount.addTextChangedListener(refresh);
        updateSplit.run();

        final double finalTotal = total;
        button("💵 CASH • Save & Print", () -> savePayment("CASH", finalTotal, discount, cashAmount, false, 0.0));
        button("📱 UPI • Save & Print", () -> savePayment("UPI", finalTotal, discount, cashAmount, false, 0.0));
        button("💳 SPLIT • Save & Print", () -> savePayment("SPLIT", finalTotal, discount, cashAmount, false, 0.0));
        button("← Back to products", this::showMyBill);
    }

    /**
     * Set in savePayment once the amounts pass validation and cleared after printing is started or
     * on the failure paths in refreshProductsForBill, submitPayment and runBillSave; while it is
     * set, directPayment and savePayment return early, so a double tap does not post two bills.
     */
    private boolean savingBill = false;
    /**
     * Checks the amounts before anything is sent: both must parse as BigDecimal with at most two
     * decimals and must not be negative, so "10.005", "-5" and a blank field are rejected.
     */
    private void savePayment(String method, double total, EditText discountInput,
                             EditText cashInput, boolean ignoredQrShown,
                             double ignoredOnlineAmount) {
        if (cart.isEmpty()) { alert("Cart is empty"); return; }
        final BigDecimal discount, cash;
        try {
            discount = bd(discountInput.getText().toString().trim());
            cash = bd(cashInput.getText().toString().trim());
        } catch (Exception e) { alert("Enter valid payment amounts"); return; }
        if (discount.scale() > 2 || cash.scale() > 2 || discount.signum() < 0 || cash.signum() < 0) { alert("Invalid payment amounts"); return; }
        // The in-progress check comes after validation, so a bad amount is still reported during a
        // save.
        if (savingBill) return; savingBill = true;
        refreshProductsForBill(method, discount, cash);
    }

    /**
     * Reloads the catalog on the pool so prices and GST in the estimate match the server, then
     * prices and submits on the UI thread. A missing products array makes getJSONArray throw,
     * which clears savingBill and reports the refresh failure.
     */
    private void refreshProductsForBill(String method, BigDecimal discount, BigDecimal cash) {
        pool.execute(() -> {
            try {
                JSONObject result = Api.call(this, "GET", "/shops/" + shopId + "/products", null);
                JSONArray fresh = result.getJSONArray("products");
                runOnUiThread(() -> {
                    products = fresh;
                    try { submitPayment(method, discount, cash); }
                    catch (Exception error) { savingBill = false; alert(error.getMessage()); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> { savingBill = false; alert("Could not refresh GST: " + error.getMessage()); });
            }
        });
    }

    /**
     * Prices the cart with the given discount and splits the payment: CASH pays everything in
     * cash, UPI nothing, and SPLIT uses the entered cash. Example: payable 250.00 with split cash
     * 100.00 leaves UPI 150.00, while cash 0 or 250.00 is rejected. The bill then goes to the
     * server, and the receipt is built from its reply.
     */
    private void submitPayment(String paymentMode, BigDecimal discount, BigDecimal enteredCash) {
        TaxEstimate estimate = estimateTax(discount);
        BigDecimal payable = estimate.total;
        BigDecimal cash = paymentMode.equals("CASH") ? payable : paymentMode.equals("UPI") ? BigDecimal.ZERO : enteredCash;
        if (paymentMode.equals("SPLIT") && (cash.signum() <= 0 || cash.compareTo(payable) >= 0)) {
            savingBill = false; alert("Split cash must be greater than zero and less than " + money(payable.doubleValue())); return;
        }
        BigDecimal upi = payable.subtract(cash);
        // Local figures kept as fallbacks for receipt fields the reply may lack.
        double localSubtotal = estimate.subtotal.doubleValue(); double localTotal = payable.doubleValue(); double localCash = cash.doubleValue(); double localUpi = upi.doubleValue(); double localDiscount = discount.doubleValue();

        // Only ids and quantities are posted; the item rows on the receipt come from the server's
        // reply.
        JSONArray billItems = new JSONArray();
        for (Map.Entry<Integer, Integer> item : cart.entrySet())
            billItems.put(json("product_id", item.getKey(), "quantity", item.getValue()));
        // client_bill_id is a new random UUID on every submit.
        JSONObject billRequest = json(
                "client_bill_id", UUID.randomUUID().toString(), "items", billItems,
                "payment_mode", paymentMode,
                "discount", localDiscount,
                "", 0);
        // Cash and UPI go out as plain decimal strings, e.g. "150.00" rather than a double or
        // scientific notation, keeping the exact BigDecimal values.
        try { billRequest.put("cash_amount", cash.toPlainString()); billRequest.put("upi_amount", upi.toPlainString()); } catch (Exception ignored) {}

        runBillSave(billRequest, response -> {
            // A duplicate flag or a missing items array stops before printing or clearing the
            // cart, so the cart stays for checking against Recent Bills.
            boolean duplicate = response.optBoolean("duplicate", false);
            JSONArray savedItems = response.optJSONArray("items");
            if (duplicate || savedItems == null) {
                savingBill = false;
                alert("Bill already exists or receipt details unavailable. Check Recent Bills: " + response.optString("bill_no"));
                return;
            }
            // Receipt design comes from this shop's printer preferences; width index 0 (58 mm)
            // gives 32 columns, and any other value, including the default 1, gives 40.
            SharedPreferences preferences = getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE);
            StringBuilder receipt = new StringBuilder();
            String shopTextName = preferences.getString("header", shopName);
            String footer = preferences.getString("footer", "Thank you! Visit again.");
            String gstin = preferences.getString("gstin", "").trim();
            String shopAddress = preferences.getString("shop_address", "").trim();
            String shopPhone = preferences.getString("shop_phone", "").trim();
            int paperWidth = preferences.getInt("width", 1) == 0 ? 32 : 40;

            // Header lines are centred; the address, phone and GSTIN lines appear only when set.
            receipt.append(centerReceipt(shopTextName, paperWidth)).append("\n");
            if (!shopAddress.isEmpty())
                receipt.append(centerReceipt(shopAddress, paperWidth)).append("\n");
            if (!shopPhone.isEmpty())
                receipt.append(centerReceipt("Phone: " + shopPhone, paperWidth)).append("\n");
            if (!gstin.isEmpty())
                receipt.append(centerReceipt("GSTIN: " + gstin, paperWidth)).append("\n");

            String receiptDate = new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date());
            receipt.append("Bill No: ").append(response.optString("bill_no")).append("\n");
            receipt.append("Date: ").append(receiptDate).append("\n");
            receipt.append("Cashier: ")
                    .append(cashierName.isEmpty() ? "-" : cashierName).append("\n");
            receipt.append("Customer: ")
                    .append(customerName.isEmpty() ? "-" : customerName).append("\n");
            receipt.append(receiptLine(paperWidth)).append("\n");
            // Column heading with an empty number column, framed by dotted lines.
            receipt.append(itemColumns("", "Item", "Qty", "Total", paperWidth)).append("\n");
            receipt.append(receiptLine(paperWidth)).append("\n");
            int receiptRow = 0;
            // Rows are numbered from 1 over the items the server returned; null entries are
            // skipped without using a number.
            for (int i = 0; i < savedItems.length(); i++) {
                JSONObject item = savedItems.optJSONObject(i);
                if (item == null) continue;
                receiptRow++;
                receipt.append(itemColumns(String.valueOf(receiptRow),
                        item.optString("product_name"),
                        item.optString("quantity"),
                        receiptMoney(item.optDouble("line_total")),
                        paperWidth)).append("\n");
            }
            receipt.append(receiptLine(paperWidth)).append("\n");
            // Server figures are preferred, and local estimates fill in only when a key is
            // missing.
            receipt.append(totalLine("Subtotal", response.optDouble("subtotal", localSubtotal), paperWidth)).append("\n");
            if (localDiscount > 0) receipt.append(totalLine("Discount", localDiscount, paperWidth)).append("\n");
            // Tax lines appear only when the reply has a positive cgst or sgst; the CGST and SGST
            // lines both print the smaller of the two server values.
            boolean taxShown = response.optDouble("cgst", 0) > 0 || response.optDouble("sgst", 0) > 0;
            if (taxShown) {
                receipt.append(totalLine("Taxable", response.optDouble("taxable_amount"), paperWidth)).append("\n");
                double cgst = Math.min(response.optDouble("cgst"), response.optDouble("sgst"));
                receipt.append(totalLine("CGST", cgst, paperWidth)).append("\n");
                receipt.append(totalLine("SGST", cgst, paperWidth)).append("\n");
            }
            if (taxShown) {
                double cgst = Math.min(response.optDouble("cgst"),
                        response.optDouble("sgst"));
                double taxable = response.optDouble("taxable_amount", 0);
                // Round off is the total minus the taxable amount and both tax lines: total 32.00,
                // taxable 30.00 and CGST 0.75 give 32.00 - 30.00 - 1.50 = 0.50.
                double roundOff = BigDecimal.valueOf(response.optDouble("total", localTotal))
                        .subtract(BigDecimal.valueOf(taxable))
                        .subtract(BigDecimal.valueOf(cgst).multiply(BigDecimal.valueOf(2)))
                        .setScale(2, RoundingMode.HALF_UP).doubleValue();
                receipt.append(totalLine("Round Off", roundOff, paperWidth)).append("\n");
            } else {
                double totalValue = response.optDouble("total", localTotal);
                double subtotalValue = response.optDouble("subtotal", localSubtotal);
                double roundOffValue;
                // Without tax lines the server's round_off or roundoff is used; otherwise it is
                // derived as total minus (subtotal minus discount), so total 100.00, subtotal
                // 105.00 and discount 5.00 give 0.00.
                if (response.has("round_off"))
                    roundOffValue = response.optDouble("round_off", 0);
                else if (response.has("roundoff"))
                    roundOffValue = response.optDouble("roundoff", 0);
                else
                    roundOffValue = totalValue - (subtotalValue - localDiscount);
                receipt.append(totalLine("Round Off", BigDecimal.valueOf(roundOffValue)
                        .setScale(2, RoundingMode.HALF_UP).doubleValue(), paperWidth)).append("\n");
            }
            receipt.append(receiptLine(paperWidth)).append("\n");
            // The "TOTAL BILL" label from finalBillLine is what escPosReceipt and
            // thermalReceiptBitmap look for when emphasising and enlarging this line.
            receipt.append(finalBillLine(response.optDouble("total", localTotal), paperWidth));
            receipt.append("\nPayment: ").append(paymentMode).append("\n");
            // Only split bills list the cash and UPI parts.
            if (paymentMode.equals("SPLIT")) {
                receipt.append(totalLine("Cash", response.optDouble("cash_amount", localCash), paperWidth)).append("\n");
                receipt.append(totalLine("UPI", response.optDouble("upi_amount", localUpi), paperWidth)).append("\n");
            }
            receipt.append("\n").append(centerReceipt(footer, paperWidth)).append("\n");
            // The finished text is kept in memory and saved for the shop's reprint button before
            // the cart is cleared.
            lastReceipt = receipt.toString();
            preferences.edit().putString("last_receipt", lastReceipt).apply();
            // Cart and customer are cleared and the bill screen redrawn before printing, so the
            // next sale can start while a pool-based print job runs.
            cart.clear(); customerName = ""; showMyBill();
            // savingBill is released once the print has been handed off; print errors arrive later
            // as their own alerts and leave the saved bill as it is.
            printReceipt(lastReceipt, false); savingBill = false;
        });
    }

    /**
     * Posts the bill on the pool like run, but a failed post also clears savingBill and warns that
     * the bill may still have been saved; after a successful post, clearing savingBill is left to
     * the handler.
     */
    private void runBillSave(JSONObject data, Done then) {
        pool.execute(() -> {
            try {
                JSONObject response = Api.call(this, "POST",
                        "/shops/" + shopId + "/bills", data);
                runOnUiThread(() -> {
                    try { then.ok(response); } catch (Exception error) { alert(error.getMessage()); }
                });
            } catch (Exception error) {
                // savingBill is reset here so a retry can be made after checking Recent Bills.
                runOnUiThread(() -> {
                    savingBill = false;
                    alert("Bill was not confirmed saved: " + error.getMessage() + ". Check Recent Bills before retrying to avoid duplicates.");
                });
            }
        });
    }

    /**
     * Recent bills for the shop as plain lines; the total is shown from the raw double, so 12.5
     * appears as ₹12.5.
     */
    private void billList() {
        run("GET", "/shops/" + shopId + "/bills", null, response -> {
            setup("Recent Bills");
            JSONArray rows = response.optJSONArray("bills");
            if (rows == null || rows.length() == 0) info("No bills found.");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                info(row.optString("bill_no") + "  |  ₹" + row.optDouble("total") + "  |  " + row.optString("payment_mode") + "\n" + row.optString("created_at"));
            }
            button("← Dashboard", this::dashboard);
        });
    }

    /**
     * Owner list for MAIN_ADMIN, showing each owner's status and shops used against the allowance.
     */
    private void ownerList() {
        run("GET", "/owners", null, response -> {
            setup("Owners");
            JSONArray owners = response.optJSONArray("owners");
            if (owners != null) for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.getJSONObject(i);
                info("#" + owner.optInt("owner_id") + "  " + owner.optString("full_name") + "  |  " + owner.optString("status") + "  |  shops " + owner.optInt("registered_shops") + "/" + owner.optInt("shop_limit"));
            }
            button("+ Register Owner", this::createOwner);
            button("← Shops", this::loadShops);
        });
    }

    /**
     * Owner form; only the allowance is checked here, as an integer, and the other fields are sent
     * as typed, without trimming.
     */
    private void createOwner() {
        setup("Register Owner");
        EditText name = field("Full name", "", false);
        EditText mobile = field("Mobile", "", false);
        EditText username = field("Username", "", false);
        EditText password = field("Password (8+ chars)", "", true);
        EditText limit = field("Shop allowance", "1", false);
        button("Create Owner", () -> {
            int quota;
            try { quota = Integer.parseInt(limit.getText().toString()); } catch (Exception error) { alert("Enter numeric shop allowance"); return; }
            run("POST", "/owners", json(
                    "full_name", name.getText().toString(), "mobile", mobile.getText().toString(),
                    "username", username.getText().toString(), "password", password.getText().toString(),
                    "shop_limit", quota), response -> { alert("Owner created"); ownerList(); });
        });
        button("← Owners", this::ownerList);
    }

    /**
     * Self-registration form, checked locally before sending: a non-blank name, a username of at
     * least four letters, digits, dots or underscores, an address matching Android's email
     * pattern, a mobile of at least 8 characters, a password of at least 8 and a shop count from 1
     * to 10000. The server's message, or a default one, is shown with a sign-in button.
     */
    private void registrationInfo() {
        setup("New Customer Registration");
        section("Register your CalsaRex POS account");
        info("Create an account to get started. Your account will be activated after approval.");

        EditText fullName = field("Full name", "", false);
        EditText username = field("Username (4+ characters)", "", false);
        EditText email = field("Email address", "", false);
        EditText mobile = field("Mobile number", "", false);
        EditText password = field("Password (8+ characters)", "", true);
        EditText shopLimit = field("Requested number of shops", "1", false);

        button("Submit Registration", () -> {
            String nameText = fullName.getText().toString().trim();
            String usernameText = username.getText().toString().trim();
            String emailText = email.getText().toString().trim();
            String mobileText = mobile.getText().toString().trim();
            String passwordText = password.getText().toString();
            int shops;
            try { shops = Integer.parseInt(shopLimit.getText().toString().trim()); }
            catch (Exception error) { alert("Enter a valid shop count"); return; }
            if (nameText.isEmpty()
                    || !usernameText.matches("[A-Za-z0-9._]{4,}")
                    || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()
                    || mobileText.length() < 8
                    || passwordText.length() < 8
                    || shops < 1
                    || shops > 10000) {
                alert("Enter a full name, username (4+ characters), valid email, "
                        + "mobile, password (8+ characters), and shop count.");
                return;
            }
            run("POST", "/register", json(
                    "full_name", nameText,
                    "username", usernameText,
                    "email", emailText,
                    "mobile", mobileText,
                    "password", passwordText,
                    "shop_limit", shops), response -> new AlertDialog.Builder(this)
                    .setTitle("Registration Submitted")
                    .setMessage(response.optString(
                            "message",
                            "Account registered. Await administrator approval."))
                    .setPositiveButton("Sign In", (dialog, which) -> loginScreen())
                    .show());
        });
        button("Back to Sign In", this::loginScreen);
    }

    /**
     * Requests a reset token for an address that matches the email pattern; the server's message,
     * or a generic one, is shown either way.
     */
    private void forgotPasswordInfo() {
        setup("Password Recovery");
        info("Enter your registered email address. If SMTP is configured on the VPS, a one-time reset token will be emailed to you.");
        EditText email = field("Registered email", "", false);
        button("Request Reset Token", () -> {
            String address = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                alert("Enter a valid email address");
                return;
            }
            run("POST", "/forgot-password", json("email", address),
                    response -> alert(response.optString(
                            "message",
                            "If this email is registered, reset instructions will be sent.")));
        });
        button("I Have a Reset Token", this::resetPasswordScreen);
        button("Back to Sign In", this::loginScreen);
    }

    /**
     * Sends a reset token with a new password; tokens shorter than 30 characters and passwords
     * shorter than 8 are refused before any request.
     */
    private void resetPasswordScreen() {
        setup("Reset Password");
        EditText token = field("Reset token from email", "", false);
        EditText newPassword = field("New password (8+ characters)", "", true);
        button("Reset Password", () -> {
            String tokenText = token.getText().toString().trim();
            String passwordText = newPassword.getText().toString();
            if (tokenText.length() < 30 || passwordText.length() < 8) {
                alert("Enter a valid reset token and password of at least 8 characters");
                return;
            }
            run("POST", "/reset-password", json(
                    "token", tokenText, "new_password", passwordText), response ->
                    new AlertDialog.Builder(this)
                            .setMessage("Password updated. Sign in with your new password.")
                            .setPositiveButton("Sign In", (dialog, which) -> loginScreen())
                            .show());
        });
        button("Back", this::forgotPasswordInfo);
    }

    /**
     * Creates a manager or staff login bound to the current shop. STAFF is refused; a SHOP_ADMIN
     * may create only STAFF, while other roles may choose SHOP_ADMIN or STAFF. The local Spinner
     * named role hides the field, so this.role is used to read the signed-in role.
     */
    private void createShopUser() {
        if (shopId <= 0) { loadShops(); return; }
        if (role.equals("STAFF")) { alert("Permission denied"); return; }

        setup("Manager / Staff Account");
        info("Accounts created here are assigned only to " + shopName);
        EditText fullName = field("Full name", "", false);
        EditText username = field("Unique username", "", false);
        EditText password = field("Password (8+ characters)", "", true);
        Spinner role = new Spinner(this);
        String[] choices = this.role.equals("SHOP_ADMIN")
                ? new String[]{"STAFF"}
                : new String[]{"SHOP_ADMIN", "STAFF"};
        role.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, choices));
        body.addView(role);

        // Name and username must be non-blank and the password at least 8 characters; after the
        // success alert the dashboard is rebuilt.
        button("Create Account", () -> {
            if (fullName.getText().toString().trim().isEmpty()
                    || username.getText().toString().trim().isEmpty()
                    || password.getText().length() < 8) {
                alert("Enter name, username and password of at least 8 characters");
                return;
            }
            run("POST", "/shops/" + shopId + "/users", json(
                    "full_name", fullName.getText().toString().trim(),
                    "username", username.getText().toString().trim(),
                    "password", password.getText().toString(),
                    "role", role.getSelectedItem().toString()), response -> {
                alert("Account created successfully");
                dashboard();
            });
        });
        button("Back", this::dashboard);
    }
    /**
     * Cross-shop report for OWNER and MAIN_ADMIN on the chosen day: total cards that open the item
     * history, one line and button per shop, and a printout of the totals and shop lines. A shop
     * button switches the current shop and opens its dashboard.
     */
    private void allShopSummary() {
        if (!role.equals("OWNER") && !role.equals("MAIN_ADMIN")) {
            alert("Permission denied"); return;
        }
        String day = chosenDay();
        run("GET", "/owner/reports/shops?date=" + day,
                null, r -> {
                    setup("🏪 All Shops Report");
                    reportDatePicker(this::allShopSummary);
                    JSONObject totals = r.optJSONObject("totals");
                    if (totals == null) {
                        alert("Owner totals unavailable");
                        return;
                    }
                    section("All shops • " + day);
                    dashboardRow("💰 TOTAL SALES\n" + money(totals.optDouble("total_sales")), this::ownerItemHistory,
                            "💵 CASH\n" + money(totals.optDouble("cash_sales")), this::ownerItemHistory);
                    dashboardRow("📱 UPI\n" + money(totals.optDouble("upi_sales")), this::ownerItemHistory,
                            "🧾 BILLS\n" + totals.optInt("bill_count"), this::ownerItemHistory);
                    dashboardRow("📦 ITEMS SOLD\n" + fmtQty(totals.optDouble("items_sold")), this::ownerItemHistory,
                            "📦 Item History", this::ownerItemHistory);
                    JSONArray shops = r.optJSONArray("shops");
                    StringBuilder sb = new StringBuilder(
                            "ALL SHOPS\nDate: " + day
                                    + "\nTotal sales: "
                                    + money(totals.optDouble("total_sales"))
                                    + "\nCash: "
                                    + money(totals.optDouble("cash_sales")) + "\nUPI: "
                                    + money(totals.optDouble("upi_sales"))
                                    + "\nBills: "
                                    + totals.optInt("bill_count")
                                    + "\nItems: "
                                    + fmtQty(totals.optDouble("items_sold"))
                                    + "\n"
                    );
                    if (shops != null) for (int i = 0; i < shops.length(); i++) {
                        JSONObject s = shops.optJSONObject(i);
                        if (s == null) continue;
                        String line = s.optString("shop_name")
                                + " | "
                                + money(s.optDouble("total_sales"))
                                + " | Bills "
                                + s.optInt("bill_count");
                        info(line);
                        sb.append(line).append("\n");
                        int id = s.optInt("shop_id");
                        String name = s.optString("shop_name");
                        button("" + name,
                                () -> {
                                    shopId = id;
                                    shopName = name;
                                    dashboard();
                                });
                    }
                    reportPrint(sb.toString());
                    button("← Shops", this::loadShops);
                });
    }

    /**
     * Items sold across all shops on the chosen day, with quantity and amount for each product.
     */
    private void ownerItemHistory() {
        String day = chosenDay();
        run("GET", "/owner/reports/items?date=" + day,
                null, r -> {
                    setup("📦 All-Shop Item History");
                    reportDatePicker(this::ownerItemHistory);
                    StringBuilder sb = new StringBuilder(
                            "ALL-SHOP ITEM SALES\nDate: " + day + "\n------------------------------\n");
                    JSONArray rows = r.optJSONArray("items");
                    if (rows == null || rows.length() == 0)
                        info("No items sold on this date.");
                    if (rows != null) for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        if (row != null) {
                            String line = row.optString("product_name")
                                    + " | Qty "
                                    + fmtQty(row.optDouble("qty"))
                                    + " | "
                                    + money(row.optDouble("amount"));
                            body.addView(text(line, 18, NAVY, true));
                            sb.append(line).append("\n");
                        }
                    }
                    reportPrint(sb.toString());
                    button("← All Shops",
                            this::allShopSummary);
                });
    }

    /**
     * Receipt amount with two decimals and no currency sign.
     */
    private String receiptMoney(double value) {
        return "" + String.format(Locale.US, "%.2f", value);
    }

    private String receiptRate(double value) {
        return String.format(Locale.US, "", value);
    }

    /**
     * A row of dots exactly width characters long, used as the receipt separator.
     */
    private String receiptLine(int width) {
        char[] dots = new char[width];
        Arrays.fill(dots, '.');
        return new String(dots);
    }

    /**
     * Fits text into an exact width: newlines become spaces, the text is trimmed, cut at width and
     * padded with spaces on the right, or on the left when alignRight; e.g. ("Qty", 5, true) gives
     * two spaces followed by Qty.
     */
    private String padReceipt(String value, int width, boolean alignRight) {
        String safe = value == null ? "" : value.replace('\n', ' ').trim();
        if (safe.length() > width) safe = safe.substring(0, width);
        StringBuilder spaces = new StringBuilder();
        for (int i = safe.length(); i < width; i++) spaces.append(' ');
        return alignRight ? spaces + safe : safe + spaces;
    }

    /**
     * Centres each line of value within width, hard-wrapping long lines into uncentred width-sized
     * pieces and centring the last piece. At width 32, "Cafe" gets 14 leading spaces, and a
     * 40-character line prints its first 32 characters, then the remaining 8 after 12 spaces. No
     * trailing spaces are added.
     */
    private String centerReceipt(String value, int width) {
        if (value == null) return "";
        StringBuilder lines = new StringBuilder();
        for (String part : value.split("\n")) {
            String line = part.trim();
            while (line.length() > width) {
                lines.append(line, 0, width).append('\n');
                line = line.substring(width);
            }
            int spaces = Math.max(0, (width - line.length()) / 2);
            for (int i = 0; i < spaces; i++) lines.append(' ');
            lines.append(line).append('\n');
        }
        // Drops the final newline so callers decide how the block ends.
        if (lines.length() > 0) lines.setLength(lines.length() - 1);
        return lines.toString();
    }

    /**
     * Formats one item row in four columns: 5 for the row number, the item name, 5 for the
     * right-aligned quantity and the right-aligned total. At 32 columns that is 5+12+5+10 and at
     * 40 it is 5+18+5+12, so rows match the paper width. Long names wrap onto further lines
     * holding only name text; an empty name still yields one row.
     */
    private String itemColumns(String number, String item, String quantity, String total, int width) {
        int qtyWidth = width == 32 ? 10 : 12;
        int itemWidth = width - 10 - qtyWidth;
        StringBuilder out = new StringBuilder();
        String remaining = item == null ? "" : item.trim();
        if (remaining.isEmpty()) remaining = " ";
        boolean first = true;
        // Each pass takes up to itemWidth characters of the name; number, quantity and total
        // appear only on the first line.
        while (!remaining.isEmpty()) {
            String chunk = remaining.substring(0, Math.min(itemWidth, remaining.length()));
            remaining = remaining.substring(chunk.length());
            out.append(padReceipt(first ? number : "", 5, false));
            out.append(padReceipt(chunk, itemWidth, false));
            out.append(padReceipt(first ? quantity : "", 5, true));
            out.append(padReceipt(first ? total : "", qtyWidth, true));
            if (!remaining.isEmpty()) out.append('\n');
            first = false;
        }
        return out.toString();
    }

    private String receiptPair(String left, String right, int width) {
        int half = width / 2;
        int second = width - half;
        if (left == null) left = "";
        if (right == null) right = "";
        if (left.length() > half || right.length() > second) return left + "\n" + right;
        return padReceipt(left, half, false) + padReceipt(right, second, false);
    }

    /**
     * Label on the left, amount at the right edge: at width 32, "CGST" with 0.75 pads the label to
     * 28 characters before "0.75". An amount as wide as the line or wider keeps only the label's
     * first character, and the line then runs past width.
     */
    private String totalLine(String label, double amount, int width) {
        String value = receiptMoney(amount);
        int labelWidth = Math.max(1, width - value.length());
        return padReceipt(label, labelWidth, false) + value;
    }

    /**
     * Same layout with the fixed "TOTAL BILL" label, which the two printer renderers detect to
     * emphasise the line.
     */
    private String finalBillLine(double amount, int width) {
        String value = receiptMoney(amount);
        int labelWidth = Math.max(1, width - value.length());
        return padReceipt("TOTAL BILL", labelWidth, false) + value;
    }

    /**
     * Header size option for ESC/POS output, 0 when nothing has been saved.
     */
    private int settingsHeaderScale() {
        return getSharedPreferences("tt_printer_" + shopId,
                MODE_PRIVATE).getInt("header_scale", 0);
    }

    // Builds the raw ESC/POS byte stream for network, Bluetooth and USB printers
    private byte[] escPosReceipt(String receipt) {
        ByteArrayOutputStream output =
                new ByteArrayOutputStream();
        try {
            // ESC @ resets the printer to its default mode before any text.
            output.write(new byte[]{27, 64});
            // The -1 limit keeps trailing empty strings, so blank lines at the end of the receipt
            // still produce line feeds.
            String[] lines = receipt.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // Emphasis is on for the first line, the TOTAL BILL line and the Bill No line, and
                // sent as off for every other line so it does not carry over.
                byte emphasize = (byte) (i == 0
                        || line.trim().startsWith("TOTAL BILL")
                        || line.trim().startsWith("Bill No") ? 1 : 0);
                // Only the first line takes the saved header size: scale 2 sends 0x11 and scale 1
                // sends 0x01 with GS !, and every other line goes back to 0x00.
                int scale = settingsHeaderScale();
                byte size = (byte) (i == 0
                        ? (scale == 2 ? 0x11 : scale == 1 ? 0x01 : 0x00)
                        : 0x00);
                output.write(new byte[]{27, 69, emphasize});
                output.write(new byte[]{29, 33, size});
                // Encoded as US-ASCII, so characters outside it, such as the rupee sign or
                // accented letters, are sent as '?'.
                output.write(line.getBytes(StandardCharsets.US_ASCII));
                output.write('\n');
            }
            output.write(new byte[]{});
            SharedPreferences preferences =
                    getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE);
            // ESC d feeds the saved number of lines, capped at 5; zero skips the feed.
            int feedLines = preferences.getInt("feed_lines", 1);
            if (feedLines > 0)
                output.write(new byte[]{27, 100,
                        (byte) Math.min(feedLines, 5)});
            // The GS V cut command is sent when auto-cut is on, which is also the setting when
            // nothing has been saved.
            if (preferences.getBoolean("", true))
                output.write(new byte[]{29, 86, 66, 0});
        } catch (IOException error) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, so it is rethrown
            // unchecked for the pool-side callers to report.
            throw new RuntimeException(error);
        }
        return output.toByteArray();
    }

    /**
     * Printer settings for the current shop: paper width, a printer list with a transport code per
     * entry, a network address, receipt text, header size, feed, auto-cut and staff reprint.
     * Nothing is stored until Save Settings or Test Print runs saveSettings.
     */
    private void printerSettings() {
        setup("🖨️ Printer Settings");
        SharedPreferences preferences = getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE);
        section("🖨️ Available printers");
        info("For the Z100, choose SmartPos Built-in (80mm) with 80 mm (3 inch). Direct printing uses the supplied vendor SDK.");
        Spinner width = new Spinner(this);
        width.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"58 mm (2 inch)", "80 mm (3 inch)"}));
        // The stored width is the spinner index, 0 for 58 mm and 1 for 80 mm, which submitPayment
        // maps to 32 or 40 columns.
        width.setSelection(preferences.getInt("width", 1)); body.addView(width);

        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> addresses = new ArrayList<>();
        final ArrayList<Integer> transports = new ArrayList<>();
        // The first four entries are fixed choices with empty addresses and transport codes 4
        // (built-in), 3 (system print), 1 (network) and 5 (USB); names, addresses and transports
        // are parallel lists indexed by the spinner position.
        names.add("Z100 SmartPos Built-in (80mm)"); addresses.add(""); transports.add(4);
        names.add("Android system print chooser (PDF / print service)"); addresses.add(""); transports.add(3);
        names.add("Wi-Fi / IP printer (enter address below)"); addresses.add(""); transports.add(1);
        names.add("USB thermal printer (direct ESC/POS)"); addresses.add(""); transports.add(5);
        final Spinner printerList = new Spinner(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names);
        printerList.setAdapter(adapter); body.addView(printerList);
        // Used only when the network entry is selected, in which case its text becomes the saved
        // address.
        final EditText address = field("Network printer IP:port (e.g. 192.168.1.100:9100)", preferences.getString("address", ""), false);

        final Runnable refreshPrinters = () -> {
            // Drops everything after the four fixed entries before listing paired Bluetooth and
            // attached USB devices again, so repeated refreshes do not duplicate devices.
            for (int i = names.size() - 1; i >= 4; i--) { names.remove(i); addresses.remove(i); transports.remove(i); }
            try {
                // On Android 12 and later without BLUETOOTH_CONNECT, permission is requested and
                // paired devices are not listed this time; they appear on a refresh after the
                // permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 201);
                } else {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
                    if (bluetoothAdapter != null) for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                        names.add("Bluetooth: " + device.getName() + " (" + device.getAddress() + ")"); addresses.add(device.getAddress()); transports.add(0);
                    }
                }
            } catch (Exception error) { info("Bluetooth discovery: " + error.getMessage()); }
            try {
                UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
                if (usbManager != null) for (UsbDevice device : usbManager.getDeviceList().values()) {
                    names.add("USB: " + device.getDeviceName() + " (VID " + device.getVendorId() + ", PID " + device.getProductId() + ")"); addresses.add(device.getDeviceName()); transports.add(5);
                }
            } catch (Exception error) { info("USB discovery: " + error.getMessage()); }
            // Reselects the saved printer: the first entry with the saved transport wins, except
            // that Bluetooth and USB entries must also match the saved address. A saved USB device
            // therefore picks its own row rather than the generic USB row, whose address is empty,
            // unless the saved address is itself empty.
            adapter.notifyDataSetChanged(); int current = preferences.getInt("transport", 4); String currentAddress = preferences.getString("address", "");
            int selected = 0; for (int i = 0; i < transports.size(); i++) if (transports.get(i) == current && ((current != 0 && current != 5) || currentAddress.equals(addresses.get(i)))) { selected = i; break; }
            printerList.setSelection(selected);
        };
        button("🔄 Refresh paired printers", refreshPrinters); refreshPrinters.run();

        // Starts Bluetooth discovery and appends each newly found device to the list. On Android
        // 12 and later both scan and connect permissions are requested first and the user must tap
        // again; a missing or disabled adapter stops with an alert.
        final Runnable scanBluetoothPrinters = () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (checkSelfPermission(
                            Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(
                                    Manifest.permission.BLUETOOTH_CONNECT) !=
                                    PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, REQUEST_BT_SCAN);
                alert("Allow Nearby devices, then tap Scan again.");
                return;
            }

            BluetoothManager manager =
                    (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = manager == null ? null : manager.getAdapter();

            if (bluetoothAdapter == null) {
                alert("Bluetooth is not supported on this Android terminal.");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                alert("Turn on Bluetooth in Android Settings and scan again.");
                return;
            }

            try {
                // An earlier receiver is removed before a new one is registered, so repeated scans
                // keep a single receiver.
                if (bluetoothScanReceiver != null) {
                    unregisterReceiver(bluetoothScanReceiver);
                    bluetoothScanReceiver = null;
                }

                bluetoothScanReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (BluetoothDevice.ACTION_FOUND
                                .equals(intent.getAction())) {

                            BluetoothDevice found =
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

                                            ? intent.getParcelableExtra(
                                                BluetoothDevice.EXTRA_DEVICE,
                                                BluetoothDevice.class)

                                            : intent.getParcelableExtra(
                                            BluetoothDevice.EXTRA_DEVICE);

                            if (found == null) return;

                            try {
                                String mac = found.getAddress();

                                // A device already listed, whether paired or found earlier, is
                                // skipped by MAC address.
                                if (!addresses.contains(mac)) {
                                    String deviceName = found.getName();
                                    names.add("Bluetooth: "
                                            + (deviceName == null
                                            ? "Unknown printer"
                                            : deviceName)
                                            + " ("
                                            + mac
                                            + ")");

                                    addresses.add(mac);
                                    transports.add(0);

                                    adapter.notifyDataSetChanged();
                                }
                            } catch (SecurityException ignored) {}
                        }
                    }
                };

                IntentFilter filter =
                        new IntentFilter(BluetoothDevice.ACTION_FOUND);

                // From Android 13 the receiver is registered as not exported, so other apps cannot
                // send broadcasts to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(bluetoothScanReceiver,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(bluetoothScanReceiver,
                            filter);
                }

                // Cancelling first restarts discovery when one is already running.
                bluetoothAdapter.cancelDiscovery();
                boolean started = bluetoothAdapter.startDiscovery();

                if (!started) {
                    alert("Bluetooth scan did not start. Check Bluetooth permissions and settings.");
                    return;
                }

                // Results keep arriving through the receiver while this alert is open, and
                // notifyDataSetChanged updates the spinner as they do.
                alert("Scanning for Bluetooth printers. Return to this list after a few seconds, select your printer, and save. Pair in Android Bluetooth Settings if required.");

            } catch (Exception error) {
                alert("Bluetooth scanning failed: " + error.getMessage());
            }
        };
        button("🔎 Scan nearby Bluetooth printers", scanBluetoothPrinters);

        section("🧾 Receipt design");
        // Receipt text fields prefilled from the saved values, with the shop name as the default
        // header and a stock thank-you footer.
        EditText header = field("Printer header", preferences.getString("header", shopName), false);
        EditText gstin = field("GSTIN (optional)", preferences.getString("gstin", ""), false);
        EditText phone = field("Shop phone number", preferences.getString("shop_phone", ""), false);
        EditText addressLine = field("Shop address", preferences.getString("shop_address", ""), false);
        EditText footer = field("Printer footer", preferences.getString("footer", "Thank you! Visit again."), false);

        section("✂️ Paper feed and cutting");
        Spinner headerSize = new Spinner(this);
        headerSize.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Normal shop name", "Bold / wide shop name",
                        "Double width and height"}));
        headerSize.setSelection(preferences.getInt("header_scale", 2));
        body.addView(headerSize);

        Spinner feedLines = new Spinner(this);
        feedLines.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"No extra feed", "1 line after footer",
                        "2 lines after footer", "3 lines after footer"}));
        // Clamped to 3 because the spinner has four options, indexes 0 to 3, although
        // escPosReceipt accepts up to 5.
        feedLines.setSelection(Math.min(3, preferences.getInt("feed_lines", 1)));
        body.addView(feedLines);

        CheckBox autoCut = new CheckBox(this);
        autoCut.setText("Auto cut (only for printers with cutter)");
        // The same preference that escPosReceipt and printBuiltIn read for auto-cut.
        autoCut.setChecked(preferences.getBoolean("", true));
        body.addView(autoCut);
        info("SmartPos SDK checks for a fitted built-in cutter. If one is fitted and Auto cut is enabled, it will be activated after printing. Other printers need supported cutter hardware.");

        // Staff never see this box, but it is still set from the saved value and written back by
        // saveSettings, so a save made by staff keeps the existing setting.
        CheckBox allowStaffReprint = new CheckBox(this);
        allowStaffReprint.setText("Allow staff to print the last bill");
        allowStaffReprint.setChecked(preferences.getBoolean("last", false));

        if (!role.equalsIgnoreCase("STAFF"))
            body.addView(allowStaffReprint);

        // Stores the selection and all receipt options in one apply. Bluetooth and USB entries
        // save their listed address, network saves the typed address, and the built-in and system
        // print choices save an empty one; nothing is saved when no printer is selected.
        final Runnable saveSettings = () -> {
            int selected = printerList.getSelectedItemPosition();
            if (selected < 0) return;
            int transport = transports.get(selected);
            String selectedAddress = "";
            if (transport == 0 || transport == 5) selectedAddress = addresses.get(selected);
            else if (transport == 1) selectedAddress = address.getText().toString().trim();
            preferences.edit().putInt("width", width.getSelectedItemPosition())
                    .putInt("transport", transport).putString("address", selectedAddress)
                    .putString("header", header.getText().toString())
                    .putString("footer", footer.getText().toString())
                    .putString("gstin", gstin.getText().toString().trim())
                    .putString("shop_address", addressLine.getText().toString().trim())
                    .putString("shop_phone", phone.getText().toString().trim())
                    .putBoolean("last", allowStaffReprint.isChecked())
                    .putInt("header_scale", headerSize.getSelectedItemPosition())
                    .putInt("feed_lines", feedLines.getSelectedItemPosition())
                    .putBoolean("", autoCut.isChecked()).apply();
        };

        // Builds a sample receipt from the current, unsaved form values with the same helpers used
        // for real bills, a fixed sample item and fixed totals, and stores it in lastReceipt.
        Runnable preview = () -> {
            int paperWidth = width.getSelectedItemPosition() == 0 ? 32 : 40;
            StringBuilder receipt = new StringBuilder();
            receipt.append(centerReceipt(header.getText().toString(),
                    paperWidth)).append("\n");
            if (addressLine.length() > 0)
                receipt.append(centerReceipt(addressLine.getText().toString(),
                        paperWidth)).append("\n");
            if (phone.length() > 0)
                receipt.append(centerReceipt("Phone: " + phone.getText(),
                        paperWidth)).append("\n");
            if (gstin.length() > 0)
                receipt.append(centerReceipt("GSTIN: " + gstin.getText(),
                        paperWidth)).append("\n");
            receipt.append("Bill No: 7\n");
            receipt.append("Date: 13-10-2026\n");
            receipt.append("Cashier: staff1\n");
            receipt.append("Customer: -\n");
            receipt.append(receiptLine(paperWidth)).append("\n");
            receipt.append(itemColumns("", "Item", "Qty", "Total", paperWidth)).append("\n");
            receipt.append(receiptLine(paperWidth)).append("\n");
            receipt.append(itemColumns("1", "Masala Tea", "2", "30.00", paperWidth)).append("\n");
            receipt.append(receiptLine(paperWidth)).append("\n");
            receipt.append(totalLine("Subtotal", 30.00, paperWidth)).append("\n");
            receipt.append(totalLine("Taxable", 30.00, paperWidth)).append("\n");
            receipt.append(totalLine("CGST", 0.75, paperWidth)).append("\n");
            receipt.append(totalLine("SGST", 0.75, paperWidth)).append("\n");
            receipt.append(totalLine("Round Off", 0.50, paperWidth)).append("\n");
            receipt.append(receiptLine(paperWidth)).append("\n");
            receipt.append(finalBillLine(32.00, paperWidth)).append("\n\n");
            receipt.append(centerReceipt(footer.getText().toString(),
                    paperWidth)).append("\n");
            lastReceipt = receipt.toString();
        };
        button("👁️ Preview sample receipt", () -> {
            preview.run();
            new AlertDialog.Builder(this).setTitle("Receipt Preview")
                    .setMessage(lastReceipt).setPositiveButton("Close", null).show();
        });
        // Saves first so printReceipt reads the chosen transport and layout, then prints the
        // sample with a success alert.
        button("🖨️ Test Print", () -> { saveSettings.run(); preview.run(); printReceipt(lastReceipt); });
        button("💾 Save Settings", () -> { saveSettings.run(); alert("Printer settings saved"); });
        button("← Dashboard", this::dashboard);
    }

    /**
     * Prints through the com.zcs.sdk driver on the pool: the receipt is drawn as a 576-pixel-wide
     * bitmap, the SDK is initialised with one power-on and one-second wait if the first try fails,
     * the printer status must be 0, then the bitmap is printed and the cutter optionally opened.
     * Any non-zero SDK code becomes an alert, and the bitmap is recycled in every case.
     */
    private void printBuiltIn(String receipt, boolean shouldAlert) {
        pool.execute(() -> {
            Bitmap receiptImage = null;
            try {
                receiptImage = thermalReceiptBitmap(receipt, 576);
                DriverManager driverManager = DriverManager.getInstance();
                Sys system = driverManager.getBaseSysDevice();
                int status = system.sdkInit();
                if (status != 0) {
                    system.sysPowerOn();
                    Thread.sleep(1000);
                    status = system.sdkInit();
                }
                if (status != 0)
                    throw new IllegalStateException("SDK initialization returned " + status);

                Printer printer = driverManager.getPrinter();
                int printerStatus = printer.getPrinterStatus();
                if (printerStatus != 0)
                    throw new IllegalStateException("Printer status " + printerStatus +
                            ". Check paper and cover.");

                printer.setPrinterWidthType(true);
                printer.setPrintAppendBitmap(receiptImage, Layout.Alignment.ALIGN_CENTER);
                int printResult = printer.setPrintStart();
                if (printResult != 0)
                    throw new IllegalStateException("Printer returned SDK code " + printResult);

                // A cut is tried only when auto-cut is on and the printer reports a cutter, after
                // a short pause; a cutter error only shows a toast, because the bill has already
                // printed.
                if (getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE)
                        .getBoolean("", true)) {
                    if (printer.isSuppoerCutter()) {
                        Thread.sleep(250);
                        int cutterResult = printer.openPrnCutter((byte) 0x01);
                        if (cutterResult != 0)
                            runOnUiThread(() -> Toast.makeText(this,
                                    "Bill printed; cutter returned code " + cutterResult,
                                    Toast.LENGTH_LONG).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(this,
                                "Bill printed. No cutter detected on this printer; tear manually.",
                                Toast.LENGTH_LONG).show());
                    }
                }

                if (shouldAlert) runOnUiThread(() ->
                        alert("Receipt sent to Z100 built-in 80mm printer."));
            } catch (Throwable error) {
                // Throwable is caught so that errors thrown from the SDK are reported too; an
                // error without a message shows its class name.
                String detail = error.getMessage() == null
                        ? error.getClass().getSimpleName() : error.getMessage();
                runOnUiThread(() -> alert("Z100 SmartPos print failed: " + detail));
            } finally {
                if (receiptImage != null) receiptImage.recycle();
            }
        });
    }

    // Renders the receipt text as a monochrome bitmap; the first line is the header and the last lines the centered footer
    private Bitmap thermalReceiptBitmap(String receipt, int widthPixels) {
        int bodyTextSize = widthPixels >= 500 ? 24 : 19;
        int headerTextSize = widthPixels >= 500 ? 48 : 33;
        int totalTextSize = widthPixels >= 500 ? 29 : 24;
        // Carriage returns are removed and trailing empty lines are kept, matching the newline
        // that submitPayment puts after the footer.
        String[] sourceLines = receipt.replace("\r", "").split("\n", -1);
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<Integer> textSizes = new ArrayList<>();
        ArrayList<Boolean> logicalCenteredLines = new ArrayList<>();

        Paint measurement = new Paint(Paint.ANTI_ALIAS_FLAG);
        measurement.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        int totalHeight = 24;
        for (int i = 0; i < sourceLines.length; i++) {
            String line = sourceLines[i];
            boolean header = i == 0;
            // A footer line is one of the last two lines that is neither blank nor the Payment
            // line; a receipt ending in the footer and a newline splits into the footer and an
            // empty string, so only the footer is centred.
            boolean footer = i > sourceLines.length - 3 &&
                    !line.trim().isEmpty() &&
                    !line.trim().startsWith("Payment:");
            boolean totalBill = line.trim().startsWith("TOTAL BILL");
            boolean logicallyCentered = header || footer;
            if (logicallyCentered) line = line.trim();

            int textSize = header ? headerTextSize
                    : totalBill ? totalTextSize : bodyTextSize;
            measurement.setTextSize(textSize);
            // Oversized lines shrink one step at a time, down to size 12, until they fit within 24
            // pixels of the width; they are never wrapped.
            while (textSize > 12 &&
                    measurement.measureText(line) > widthPixels - 24) {
                textSize--;
                measurement.setTextSize(textSize);
            }

            lines.add(line);
            textSizes.add(textSize);
            logicalCenteredLines.add(logicallyCentered);
            // This height mirrors the y step in the drawing loop: 7 pixels of spacing, 12 more
            // after the header and 8 more after TOTAL BILL.
            int lineHeight = textSize + 7 + (header ? 12 : 0) + (totalBill ? 8 : 0);
            totalHeight += lineHeight;
        }

        int feed = Math.max(0, getSharedPreferences("tt_printer_" + shopId,
                MODE_PRIVATE).getInt("feed_lines", 1));
        // Adds 23 pixels per feed line plus a bottom margin, with 96 pixels as the smallest
        // height.
        int bitmapHeight = Math.max(96, totalHeight + feed * 23 + 26);
        Bitmap bitmap = Bitmap.createBitmap(widthPixels, bitmapHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        // y tracks the top of the next line, and each baseline sits one text size below it.
        float y = 14;
        for (int i = 0; i < lines.size(); i++) {
            int size = textSizes.get(i);
            String line = lines.get(i);
            textPaint.setTextSize(size);
            if (i == 0) y += 8;
            float baseline = y + size;
            // Centred lines start at half the free width but never less than 4 pixels from the
            // left edge.
            float x = logicalCenteredLines.get(i)
                    ? Math.max(4, (widthPixels - textPaint.measureText(line)) / 2)
                    : 12;
            canvas.drawText(line, x, baseline, textPaint);
            y = baseline + 7 + (i == 0 ? 12 : 0) +
                    (line.trim().startsWith("TOTAL BILL") ? 8 : 0);
        }
        return bitmap;
    }

    /**
     * Unregisters the scan receiver and stops the pool; shutdownNow interrupts the running job and
     * drops queued ones, so pending requests, downloads and prints are abandoned.
     */
    @Override
    protected void onDestroy() {
        if (bluetoothScanReceiver != null) {
            try { unregisterReceiver(bluetoothScanReceiver); } catch (Exception ignored) {}
            bluetoothScanReceiver = null;
        }
        pool.shutdownNow();
        super.onDestroy();
    }

    /**
     * Sends ESC/POS bytes to a USB printer. The saved device name picks the device, and with no
     * saved name and exactly one attached device that one is used. Without USB permission a
     * request dialog is triggered and the user must print again; the pool job then finds the first
     * bulk OUT endpoint, claims its interface and writes in chunks.
     */
    private void printUsbDirect(String receipt, boolean shouldAlert) {
        UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
        if (usb == null) { alert("USB host unavailable"); return; }
        String address = getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE).getString("address", "");
        UsbDevice selectedDevice = usb.getDeviceList().get(address);
        if (selectedDevice == null && address.isEmpty() && usb.getDeviceList().size() == 1) selectedDevice = usb.getDeviceList().values().iterator().next();
        final UsbDevice device = selectedDevice;
        if (device == null) { alert("USB printer not found. Refresh and select a USB device."); return; }
        if (!usb.hasPermission(device)) {
            Intent permission = new Intent(getPackageName() + ".USB_PERMISSION");
            permission.setPackage(getPackageName());
            // The broadcast PendingIntent is marked immutable, as recent Android versions require
            // an explicit mutability flag.
            usb.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_IMMUTABLE));
            alert("Allow USB access, then tap Test Print again."); return;
        }
        pool.execute(() -> {
            UsbDeviceConnection connection = null; UsbInterface iface = null; UsbEndpoint out = null;
            try {
                for (int ifaceIndex = 0; ifaceIndex < device.getInterfaceCount() && out == null; ifaceIndex++) {
                    UsbInterface candidate = device.getInterface(ifaceIndex);
                    for (int epIndex = 0; epIndex < candidate.getEndpointCount(); epIndex++) {
                        UsbEndpoint ep = candidate.getEndpoint(epIndex);
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { iface = candidate; out = ep; break; }
                    }
                }
                if (out == null) throw new Exception("No USB bulk OUT endpoint: device may not be a printer");
                connection = usb.openDevice(device);
                // claimInterface with force set detaches a kernel driver that holds the interface,
                // if there is one.
                if (connection == null || !connection.claimInterface(iface, true)) throw new Exception("Cannot claim USB printer interface");
                byte[] data = escPosReceipt(receipt); int offset = 0;
                // Writes pieces of at most 2048 bytes with a 5-second timeout, advancing by the
                // count bulkTransfer returns; zero or a negative count stops with the offset
                // reached.
                while (offset < data.length) {
                    int len = Math.min(2048, data.length - offset);
                    int written = connection.bulkTransfer(out, data, offset, len, 5000);
                    if (written <= 0) throw new Exception("USB write failed at " + offset);
                    offset += written;
                }
                if (shouldAlert) runOnUiThread(() -> alert("Receipt sent to USB printer"));
            } catch (Exception error) { runOnUiThread(() -> alert("USB printing failed: " + error.getMessage())); }
            finally { if (connection != null) { if (iface != null) try { connection.releaseInterface(iface); } catch (Exception ignored) {} connection.close(); } }
        });
    }

    /**
     * Hands the receipt to Android's print framework: the text is HTML-escaped into a monospace
     * pre block in a WebView, and printing starts once the page has finished loading. A missing
     * print service ends with an alert.
     */
    private void systemPrint(String receipt) {
        try {
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            if (printManager == null) { alert("Android printing service is unavailable on this terminal."); return; }
            // Held in a field until the page finishes, so it is not collected before printing
            WebView view = printView = new WebView(this);
            // htmlEncode escapes characters such as < and & so receipt text cannot alter the
            // markup, and pre-wrap keeps the column spacing while wrapping long lines.
            String html = "<html><body><pre style='font-family:monospace;font-size:12px;font-weight:600;white-space:pre-wrap'>" + TextUtils.htmlEncode(receipt) + "</pre></body></html>";
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView page, String url) {
                    printManager.print("CalsaRex Receipt", page.createPrintDocumentAdapter("CalsaRex Receipt"), new PrintAttributes.Builder().build());
                }
            });
        } catch (Exception error) { alert("Android print chooser failed: " + error.getMessage()); }
    }

    // Tries a secure RFCOMM socket first, then an insecure one
    private void printBluetoothWithRetry(String selectedAddress, byte[] data) throws Exception {
        // Requires an enabled adapter and a bonded device, and cancels discovery first because a
        // running discovery slows connections. Both attempts use the standard Serial Port Profile
        // UUID; data goes out in 512-byte writes, and a 350 ms pause before closing gives the
        // printer time to receive it. When both attempts fail, the last error is wrapped into the
        // message.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new Exception("Turn on Bluetooth and retry.");
        BluetoothDevice device = adapter.getRemoteDevice(selectedAddress);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) throw new Exception("Pair the printer in Android Bluetooth settings first.");
        adapter.cancelDiscovery();
        UUID serial = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        Exception last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            BluetoothSocket socket = null;
            try {
                socket = attempt == 0 ? device.createRfcommSocketToServiceRecord(serial) : device.createInsecureRfcommSocketToServiceRecord(serial);
                socket.connect();
                OutputStream output = socket.getOutputStream();
                for (int offset = 0; offset < data.length; offset += 512) output.write(data, offset, Math.min(512, data.length - offset));
                output.flush();
                try { Thread.sleep(350); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                return;
            } catch (Exception error) {
                last = error;
            } finally {
                if (socket != null) try { socket.close(); } catch (Exception ignored) {}
            }
        }
        throw new Exception("Bluetooth connection failed (secure and compatible retry). Check printer power, pairing and other connected apps. Details: " + last.getMessage(), last);
    }

    /**
     * Convenience form that reports success with an alert.
     */
    private void printReceipt(String receipt) { printReceipt(receipt, true); }

    /**
     * Picks the transport saved for this shop: 3 system print, 4 built-in (the default), 5 USB,
     * and 0 Bluetooth or 1 network, which both need a saved address. Bluetooth on Android 12 and
     * later also needs BLUETOOTH_CONNECT; without it, permission is requested and printing stops.
     */
    private void printReceipt(String receipt, boolean shouldAlert) {
        SharedPreferences preferences = getSharedPreferences("tt_printer_" + shopId, MODE_PRIVATE);
        int transport = preferences.getInt("transport", 4);
        if (transport == 3) { systemPrint(receipt); return; }
        if (transport == 4) { printBuiltIn(receipt, shouldAlert); return; }
        if (transport == 5) { printUsbDirect(receipt, shouldAlert); return; }
        if (transport != 0 && transport != 1) { alert("Unsupported printer connection"); return; }
        String selectedAddress = preferences.getString("address", "").trim();
        if (selectedAddress.isEmpty()) { alert("Enter the printer IP or paired Bluetooth MAC in Printer Preferences."); return; }
        if (transport == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 201);
            alert("Allow Nearby devices, then retry printing."); return;
        }
        pool.execute(() -> {
            try {
                byte[] data = escPosReceipt(receipt);
                if (transport == 1) {
                    // The address is host:port; with no colon, or with more than one, the text
                    // before the first colon is the host and port 9100 is used. A non-numeric port
                    // throws and is reported as a printing failure.
                    String[] parts = selectedAddress.split(":"); String host = parts[0]; int port = parts.length == 2 ? Integer.parseInt(parts[1]) : 9100;
                    // Connect and read each time out after 5 seconds, and try-with-resources
                    // closes the socket after the flush.
                    try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress(host, port), 5000); socket.setSoTimeout(5000); socket.getOutputStream().write(data); socket.getOutputStream().flush(); }
                } else printBluetoothWithRetry(selectedAddress, data);
                if (shouldAlert) runOnUiThread(() -> alert("Receipt sent to printer."));
            } catch (Exception error) { runOnUiThread(() -> alert("Printing failed: " + error.getMessage())); }
        });
    }

    /**
     * Lets hardware up, down and page keys scroll the current screen, 110dp per arrow press and
     * 320dp per page key; text fields and spinners keep the keys for themselves.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP)) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText || focused instanceof Spinner) return super.dispatchKeyEvent(event);
            ScrollView scroll = findScroll(root);
            if (scroll != null) {
                scroll.smoothScrollBy(0, (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN ? 1 : -1) * dp(event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP ? 320 : 110));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Depth-first search for the first ScrollView under view; on screens built by setup this is
     * the body's scroll area.
     */
    private ScrollView findScroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) { ScrollView found = findScroll(group.getChildAt(i)); if (found != null) return found; }
        }
        return null;
    }

    /**
     * Title of the last screen passed to setup; onBackPressed compares it with shopName to
     * recognise the dashboard.
     */
    private String activeScreen = "";

    /**
     * With a shop chosen, Back from any screen other than the dashboard returns to the dashboard;
     * from the dashboard, or with no shop, finishAffinity closes the app's activities in this
     * task.
     */
    @Override
    public void onBackPressed() {
        if (shopId > 0 && !activeScreen.equals(shopName)) {
            dashboard();
        } else {
            finishAffinity();
        }
    }
}
