/*
 * Base class for Robolectric screen tests. Before each test a ShopServer is started on port 8080
 * with main admin admin/admin12345; after the test the activity is finished and the server is
 * stopped. A test first lays out its data through the static helpers, which send JSON over HTTP to
 * that server. It then calls launch() and drives the screen, and launch() must come first because
 * every screen helper reads app. The waiting helpers idle the main looper in a loop so that posted
 * callbacks get to run. waitFor and field fail after 15 seconds, while until stops quietly after
 * about 10.
 */
package com.calsarex.pos;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

// Drives MainActivity as a person would (taps by label, types by hint) against the server stand-in on 127.0.0.1:8080.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenDriver {
    /**
     * Each test gets a new server, so data laid out by one test never reaches the next; http() and
     * token() hard-code the same address and port.
     */
    ShopServer server;
    /**
     * Null until launch() is called; screen, tap, field and find all read its window, so they
     * throw before then.
     */
    MainActivity app;

    @Before
    public void startServer() throws Exception {
        // ownerShop() signs in with these same admin credentials, so the two must stay in step.
        server = ShopServer.start(8080, "admin", "admin12345");
    }

    @After
    public void stopServer() {
        // Tests that only lay out data and never call launch() leave app null, hence the check.
        if (app != null) app.finish();
        server.stop();
    }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // first screen is built when this returns.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        return app;
    }

    /** Every text on the activity's screen, one view a line. */
    String screen() {
        StringBuilder all = new StringBuilder();
        // An alert is drawn in its own window and is not under this decor view, which is why
        // waitFor also checks dialog().
        collect(app.getWindow().getDecorView(), all);
        return all.toString();
    }

    static void collect(View view, StringBuilder all) {
        // isShown() is false when the view or any ancestor is not VISIBLE, so hidden parts are
        // skipped; a Button is a TextView, so button labels are collected too.
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    /** The open alert's message, or "" when none is showing. */
    String dialog() {
        // The latest alert is returned even after it has been dismissed, hence the isShowing()
        // check.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown == null || !shown.isShowing()) return "";
        CharSequence message = shadowOf(shown).getMessage();
        return message == null ? "" : message.toString();
    }

    /** Idles the main looper until the screen or an open alert shows the text. */
    void waitFor(String text) {
        // The deadline is wall-clock time. Each pass runs posted main-thread work, checks for the
        // text, then sleeps 15 ms so other threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // This is a substring match: waitFor("Harbour Road") is also satisfied by a title such
            // as "CalsaRex  •  Harbour Road".
            if (screen().contains(text) || dialog().contains(text)) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("Not shown: " + text + "\nScreen:\n" + screen() + "\nAlert: " + dialog());
    }

    /** Waits for the alert with the text, and closes it with its positive button. */
    void closeAlert(String text) {
        waitFor(text);
        // waitFor may have been satisfied by the text on the screen; this check makes sure the
        // text is in the alert itself.
        assertTrue("alert: " + dialog(), dialog().contains(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling here runs the click listener and the dismissal before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String label) {
        waitFor(label);
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches a TextView whose text contains the label, ignoring case, so
        // several views may be found.
        app.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            // The first match in tree order that has a visible clickable ancestor is clicked, and
            // the others are ignored.
            if (view != null && view.isShown()) { view.performClick(); idle(); return; }
        }
        // Reached when the label is shown but no match has a visible clickable ancestor.
        fail("No button " + label + " in\n" + screen());
    }

    void type(String hint, String value) {
        EditText field = field(hint);
        // setText replaces the whole content and fires text watchers, but it sends no key events
        // and moves no focus.
        field.setText(value);
    }

    /** Idles until a field with the hint shows. */
    EditText field(String hint) {
        // Busy-polls with no sleep: each failed pass idles the looper and searches the tree again,
        // for up to 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; idle()) {
            ArrayList<EditText> fields = new ArrayList<>();
            find(app.getWindow().getDecorView(), EditText.class, fields);
            // The hint is compared as a prefix and the first visible field in tree order wins. A
            // null hint becomes the string "null".
            for (EditText field : fields) if (field.isShown() && String.valueOf(field.getHint()).startsWith(hint)) return field;
        }
        throw new AssertionError("No field " + hint + " in\n" + screen());
    }

    <T extends View> void find(View view, Class<T> type, ArrayList<T> into) {
        // Adds the view itself before its descendants (depth-first, tree order); callers rely on
        // this order when they take get(0).
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, into);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on the app's pool ends on the main thread). */
    void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. On timeout it returns without failing, so
        // the caller must check the condition again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
    }

    void signIn(String username, String password) {
        // Needs the sign-in screen; type waits up to 15 seconds for each field.
        type("Username", username);
        type("Password", password);
        tap("Sign In");
    }

    /** A call straight to the server stand-in, to lay out the data a job starts from. */
    static JSONObject http(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // getInputStream throws for a status of 400 or more, so the error stream is read instead.
        // The ShopServer answers errors with an {"error": ...} object too, so callers get that
        // object rather than an exception.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (in) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    static String token(String username, String password) throws Exception {
        // When the login fails, getString throws, since the error body has no "token".
        return http("POST", "/login", null, new JSONObject().put("username", username).put("password", password)).getString("token");
    }

    /** A bill saved straight on the server; a SPLIT bill pays 6.00 of it in cash. */
    static void bill(String token, int shop, String id, int product, int quantity, String mode) throws Exception {
        // cash_amount is always sent, but the ShopServer reads it only for SPLIT, where it must be
        // above 0 and below the total. For example, one Tea gives a total of 10, so cash is 6 and
        // UPI is 4.
        http("POST", "/shops/" + shop + "/bills", token, new JSONObject().put("client_bill_id", id).put("payment_mode", mode)
                .put("cash_amount", "6").put("items", new JSONArray().put(new JSONObject().put("product_id", product).put("quantity", quantity))));
    }

    /** A new folder that the Z100 printer stand-in writes its receipts into. */
    static File printerFolder() throws Exception {
        File folder = Files.createTempDirectory("z100").toFile();
        // The folder path is passed on through the JVM-wide system property zcs.printer.dir.
        System.setProperty("zcs.printer.dir", folder.getPath());
        return folder;
    }

    /** Staff account "staff1" (Sam Staff) of shop 1. */
    static void addStaff(String owner) throws Exception {
        // Posts to shop 1, so ownerShop() must run first and owner must be that shop's owner's
        // token.
        http("POST", "/shops/1/users", owner, new JSONObject().put("full_name", "Sam Staff").put("username", "staff1")
                .put("password", "staff-pass").put("role", "STAFF"));
    }

    /** An owner "owner1" with shop "Main Street" (shop 1), category "Drinks" and products Tea 10.00 and Cake 25.50. */
    static String ownerShop() throws Exception {
        // The server numbers each kind of record by list size plus one, so the ids here are fixed:
        // admin is user 1, owner1 is user 2, Main Street is shop 1 (SHOP0001), Drinks is category
        // 1, Tea is product 1 and Cake is product 2.
        String admin = token("admin", "admin12345");
        http("POST", "/owners", admin, new JSONObject().put("full_name", "Olive Owner").put("mobile", "98765432")
                .put("username", "owner1").put("password", "owner-pass").put("shop_limit", 2));
        String owner = token("owner1", "owner-pass");
        http("POST", "/shops", owner, new JSONObject().put("shop_name", "Main Street").put("phone", "1234").put("address", "1 Main St"));
        // The new category's id is read from the reply and reused for both products.
        int category = http("POST", "/shops/1/categories", owner, new JSONObject().put("category_name", "Drinks")).getInt("category_id");
        for (String[] product : new String[][]{{"Tea", "10.00"}, {"Cake", "25.50"}})
            http("POST", "/shops/1/products", owner, new JSONObject().put("product_name", product[0])
                    .put("price", product[1]).put("category_id", category));
        return owner;
    }
}
