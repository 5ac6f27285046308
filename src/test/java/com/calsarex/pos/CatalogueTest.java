/*
 * Drives the categories, products and GST settings screens of shop 1 as owner and as staff.
 * Products are added, edited, deleted and given GST through the screens, then read back from the
 * server with the owner's token. The photo test also fetches the stored image from the local
 * server. Check boxes and spinners are found by walking the window's view tree.
 */
package com.calsarex.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogueTest extends ScreenDriver {
    private void openShop(String username, String password) {
        launch();
        signIn(username, password);
        // Owners pass through the branch chooser and staff do not, so both end on the dashboard.
        if (username.startsWith("owner")) tap("Main Street");
        waitFor("Today's Overview");
    }

    private JSONArray products(String token) throws Exception {
        return http("GET", "/shops/1/products", token, null).getJSONArray("products");
    }

    @Test
    public void categoriesListAndAdd() throws Exception {
        ownerShop();
        openShop("owner1", "owner-pass");
        tap("🗂️  Categories");
        waitFor("Drinks");
        type("New category name", "Snacks");
        tap("Add Category");
        waitFor("Snacks");
    }

    @Test
    public void staffSeeCategoriesButCannotAdd() throws Exception {
        String owner = ownerShop();
        addStaff(owner);
        openShop("staff1", "staff-pass");
        tap("🗂️  Categories");
        waitFor("Drinks");
        // Staff see the category list but not the form for adding one.
        assertFalse(screen().contains("Add Category"));
    }

    @Test
    public void addProductWithPhotoAndNewCategory() throws Exception {
        String owner = ownerShop();
        openShop("owner1", "owner-pass");
        tap("📦  Products");
        // Small fixed image bytes; only their exact value matters, compared after a round trip
        // through the server.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri picked = Uri.parse("content://gallery/photos/1");
        // The content resolver serves these bytes for the picked URI, which is what the app reads
        // after the pick.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        tap("📷  Choose Photo from Gallery");
        // Hands the picked URI to the activity as a gallery pick result would.
        app.onActivityResult(730, Activity.RESULT_OK, new Intent().setData(picked));
        type("Product name", "Samosa");
        type("Price", "15.5");
        type("New category name", "Snacks");
        tap("✓  Save Product");
        // Saving with a new category name creates that category, so Snacks appears holding the one
        // new product.
        waitFor("Snacks  ·  1 products");
        assertTrue(screen().contains("Samosa\n₹15.50  ·  Photo added"));
        // Index 2 is the third product, after Tea and Cake.
        JSONObject saved = products(owner).getJSONObject(2);
        assertEquals("Snacks", saved.getString("category_name"));
        // The image fetched from the local server must equal the bytes that were picked.
        try (InputStream stored = new URL("http://127.0.0.1:8080" + saved.getString("image_url")).openStream()) {
            assertArrayEquals(photo, stored.readAllBytes());
        }
        // "TE" matches Tea whatever its case, but not Samosa or Cake.
        type("🔎 Search product by name", "TE");
        assertTrue(screen().contains("Drinks  ·  1 products\nTea"));
        assertFalse(screen().contains("Samosa"));
        type("🔎 Search product by name", "");
        // With search cleared, choosing the third entry of the second spinner shows Samosa and
        // hides the Drinks group. idle lets the selection listener run first.
        spinners().get(1).setSelection(2);
        idle();
        assertTrue(screen().contains("Samosa"));
        assertFalse(screen().contains("Drinks  ·"));
    }

    @Test
    public void productFormAsksForWhatIsMissing() throws Exception {
        ownerShop();
        openShop("owner1", "owner-pass");
        tap("📦  Products");
        // Each tap fixes one field, so the alerts come in order: the price first, then the name,
        // then the category.
        type("Price", "abc");
        tap("✓  Save Product");
        closeAlert("Enter a valid price");
        type("Price", "12");
        tap("✓  Save Product");
        closeAlert("Enter product name and valid price");
        type("Product name", "Bun");
        tap("✓  Save Product");
        closeAlert("Select a category or enter a new one");
    }

    @Test
    public void editThenDeleteProductKeepsBillHistory() throws Exception {
        String owner = ownerShop();
        // A bill for two of product 2, Cake, is saved first so its history can be checked after
        // the product is deleted.
        bill(owner, 1, "a", 2, 1, "CASH");
        openShop("owner1", "owner-pass");
        tap("📦  Products");
        waitFor("Cake");
        tap("📷  Edit / Change Photo");
        waitFor("Update product details");
        type("Product name", "Plum Cake");
        type("Price", "30");
        type("Category name", "Bakery");
        tap("Save Changes");
        waitFor("Bakery  ·  1 products");
        assertTrue(screen(), screen().contains("Plum Cake\n₹30.00"));
        tap("Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion only one product remains, on screen and on the server.
        waitFor("Browse by category (1 products)");
        assertFalse(screen().contains("Plum Cake"));
        assertEquals(1, products(owner).length());
        // The item report still names the sale Cake, its name when billed, not the edited Plum
        // Cake.
        JSONObject sold = http("GET", "/shops/1/reports/items", owner, null).getJSONArray("items").getJSONObject(0);
        assertEquals("Cake", sold.getString("product_name"));
    }

    @Test
    public void gstSetAndClearedForSelectedProducts() throws Exception {
        String owner = ownerShop();
        openShop("owner1", "owner-pass");
        tap("🧮  GST Settings");
        waitFor("0 of 2 products selected");
        // Checking a box updates the selected count.
        checkBox("Tea").setChecked(true);
        waitFor("1 of 2 products selected");
        // Index 3 of the first spinner gives 18% and index 1 of the second gives INCLUSIVE, as the
        // Tea line then shows. The unchecked Cake keeps 0% EXCLUSIVE.
        spinners().get(0).setSelection(3);
        spinners().get(1).setSelection(1);
        tap("Save GST for Selected Products");
        closeAlert("GST saved on server for 1 products.");
        waitFor("Tea  |  18.0% INCLUSIVE");
        assertTrue(screen().contains("Cake  |  0.0% EXCLUSIVE"));
        checkBox("Tea").setChecked(true);
        tap("Clear GST for Selected Products");
        closeAlert("GST cleared for 1 products.");
        // Clearing sets Tea's rate on the server back to 0.
        assertEquals(0, products(owner).getJSONObject(0).getDouble("gst_rate"), 0);
    }

    @Test
    public void gstRateMustBeZeroToHundredWithTwoDecimals() throws Exception {
        ownerShop();
        openShop("owner1", "owner-pass");
        tap("🧮  GST Settings");
        // Saving with nothing checked is refused.
        tap("Save GST for Selected Products");
        closeAlert("Select at least one product");
        checkBox("Select All").setChecked(true);
        waitFor("2 of 2 products selected");
        spinners().get(0).setSelection(5);
        // 12.345 has three decimals and 100.5 is above 100, so both get the same alert.
        for (String rate : new String[]{"12.345", "100.5"}) {
            type("Custom GST", rate);
            tap("Save GST for Selected Products");
            closeAlert("GST must be 0 to 100 with at most 2 decimals");
        }
    }

    /**
     * Returns the first box whose text starts with the label, and fails the test if none does.
     */
    private CheckBox checkBox(String label) {
        ArrayList<CheckBox> boxes = new ArrayList<>();
        find(app.getWindow().getDecorView(), CheckBox.class, boxes);
        for (CheckBox box : boxes) if (box.getText().toString().startsWith(label)) return box;
        throw new AssertionError("No box " + label);
    }

    /**
     * Spinners are listed in the order find adds them, which the tests index into.
     */
    private ArrayList<Spinner> spinners() {
        ArrayList<Spinner> found = new ArrayList<>();
        find(app.getWindow().getDecorView(), Spinner.class, found);
        return found;
    }
}
