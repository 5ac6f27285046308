// Stand-in for the shop's server (a VPS with a MySQL database, not part of this repository): a small working
// replacement on the JDK's HTTP server, data held in memory, with only the calls the app makes (see README).
// Mail it would send (password reset tokens) is written to its console instead of SMTP.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=shopserver.ShopServer -Dexec.args="--port 8080 --admin admin --password admin12345"
package shopserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small in-memory server on the JDK HttpServer, bound to 127.0.0.1. Every request goes through
 * handle, which under one lock either serves a stored upload or passes method, path, query,
 * headers and body to route. route answers the sign-in and password calls without a token. Other
 * calls need a bearer token issued by login; for /shops/{id}/... paths it also checks that the
 * user may use that shop. Ids are list size plus one, so they start at 1 in creation order, and
 * the constructor's admin is user 1. A Fail becomes its own status with an error object, and any
 * other exception becomes 400.
 */
public final class ShopServer {
    static final class User { int id, shopLimit, shopId; String username, fullName, email, mobile, password, role, status; }
    static final class Shop { int id, ownerId, nextBillNo = 1; String code, name, phone, address; }
    static final class Category { int id, shopId; String name; }
    static final class Product { int id, shopId, categoryId; String name, imageUrl = "", gstMode = "EXCLUSIVE"; BigDecimal price, gstRate = BigDecimal.ZERO; boolean active = true; }
    static final class Line { String productName; int quantity; BigDecimal rate, lineTotal; }
    static final class Bill {
        int shopId, billNo; String clientBillId, mode, cashierName; LocalDateTime createdAt; List<Line> lines = new ArrayList<>();
        BigDecimal subtotal, discount, taxable = BigDecimal.ZERO, cgst = BigDecimal.ZERO, sgst = BigDecimal.ZERO, tax = BigDecimal.ZERO, roundOff, total, cash, upi;
    }
    static final class Reset { int userId; long expires; boolean used; }
    static final class Upload { String type; byte[] bytes; }
    record Answer(int status, JSONObject body) {}
    static final class Fail extends Exception { final int status; Fail(int status, String message) { super(message); this.status = status; } }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final List<Shop> shops = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Bill> bills = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Reset> resets = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final HttpServer http;

    private ShopServer(int port, String adminUsername, String adminPassword) throws Exception {
        User admin = new User();
        admin.id = 1; admin.username = adminUsername; admin.password = adminPassword; admin.fullName = "Main Admin";
        admin.email = ""; admin.mobile = ""; admin.role = "MAIN_ADMIN"; admin.status = "ACTIVE";
        users.add(admin);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ShopServer start(int port, String adminUsername, String adminPassword) throws Exception {
        return new ShopServer(port, adminUsername, adminPassword);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        int port = Integer.parseInt(options.getOrDefault("--port", "8080"));
        start(port, options.getOrDefault("--admin", "admin"), options.getOrDefault("--password", "admin12345"));
        System.out.println("Shop server stand-in on http://127.0.0.1:" + port + " (main admin: " + options.getOrDefault("--admin", "admin") + ")");
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) method = override.toUpperCase();
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            Answer answer;
            Upload file = null;
            try {
                synchronized (this) {
                    if (method.equals("GET") && path.startsWith("/uploads/")) file = uploads.get(path.substring(9));
                    answer = file != null ? null : route(method, path, query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), raw);
                }
            } catch (Fail fail) {
                answer = new Answer(fail.status, new JSONObject().put("error", fail.getMessage()));
            } catch (Exception error) {
                answer = new Answer(400, new JSONObject().put("error", "Bad request: " + error.getMessage()));
            }
            byte[] out = file != null ? file.bytes : answer.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file != null ? file.type : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(file != null ? 200 : answer.status, out.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(out); }
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private Answer route(String method, String path, Map<String, String> query, Headers headers, byte[] raw) throws Exception {
        boolean multipart = String.valueOf(headers.getFirst("Content-Type")).startsWith("multipart/");
        JSONObject body = raw.length == 0 || multipart ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String call = method + " " + path;
        switch (call) {
            case "POST /login": return login(body);
            case "POST /register": return register(body);
            case "POST /forgot-password": return forgotPassword(body);
            case "POST /reset-password": return resetPassword(body);
            default: break;
        }
        String header = String.valueOf(headers.getFirst("Authorization"));
        Integer userId = header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (userId == null) throw new Fail(401, "Sign in again: your session has ended");
        User user = userById(userId);
        switch (call) {
            case "POST /logout": tokens.remove(header.substring(7)); return ok(new JSONObject().put("message", "Logged out"));
            case "GET /owners": return owners(user);
            case "POST /owners": return createOwner(user, body);
            case "GET /shops": return listShops(user);
            case "POST /shops": return createShop(user, body);
            case "GET /owner/reports/shops": return ownerShops(user, day(query));
            case "GET /owner/reports/items": return ownerItems(user, day(query));
            default: break;
        }
        Matcher match = Pattern.compile("/shops/(\\d+)(/.*)").matcher(path);
        if (!match.matches()) throw new Fail(404, "Not found: " + call);
        Shop shop = shops.stream().filter(s -> s.id == Integer.parseInt(match.group(1))).findFirst().orElse(null);
        if (shop == null) throw new Fail(404, "Shop not found");
        if (!mayUse(user, shop)) throw new Fail(403, "You may not use this shop");
        String rest = method + " " + match.group(2);
        switch (rest) {
            case "GET /dashboard": return ok(new JSONObject().put("summary", summary(billsOn(List.of(shop), day(Map.of())))));
            case "GET /categories": return listCategories(shop);
            case "POST /categories": return createCategory(shop, body);
            case "GET /products": return listProducts(shop);
            case "POST /products": return saveProduct(shop, new Product(), body);
            case "POST /product-image": return upload(headers, raw);
            case "POST /products/gst/batch": return gstBatch(shop, body);
            case "POST /bills": return createBill(user, shop, body);
            case "GET /bills": return listBills(shop);
            case "POST /users": return createShopUser(user, shop, body);
            default: break;
        }
        if (rest.startsWith("GET /reports/")) {
            List<Bill> dated = billsOn(List.of(shop), day(query));
            switch (rest) {
                case "GET /reports/summary": return ok(new JSONObject().put("summary", summary(dated)));
                case "GET /reports/transactions": return transactions(dated, Integer.parseInt(query.getOrDefault("page_size", "50")));
                case "GET /reports/items": return items(dated, true);
                case "GET /reports/staff": return staff(dated);
                default: break;
            }
        }
        Matcher item = Pattern.compile("(PATCH|DELETE) /products/(\\d+)").matcher(rest);
        if (!item.matches()) throw new Fail(404, "Not found: " + call);
        Product product = productOf(shop, Integer.parseInt(item.group(2)));
        if (item.group(1).equals("DELETE")) { product.active = false; return ok(new JSONObject().put("message", "Product deleted")); }
        return saveProduct(shop, product, body);
    }

    // ---- accounts ----
    private Answer login(JSONObject body) throws Exception {
        User user = users.stream().filter(u -> u.username.equalsIgnoreCase(body.optString("username"))).findFirst().orElse(null);
        if (user == null || !user.password.equals(body.optString("password"))) throw new Fail(401, "Invalid username or password");
        if (!user.status.equals("ACTIVE")) throw new Fail(403, "Your account is awaiting approval");
        String token = secret(24);
        tokens.put(token, user.id);
        return ok(new JSONObject().put("token", token).put("user", new JSONObject().put("user_id", user.id)
                .put("username", user.username).put("full_name", user.fullName).put("role", user.role)));
    }

    private Answer register(JSONObject body) throws Exception {
        if (users.stream().anyMatch(u -> u.email.equalsIgnoreCase(body.optString("email").trim())))
            throw new Fail(409, "This email is already registered");
        User owner = newUser(body, "OWNER", "PENDING");
        owner.email = body.optString("email").trim();
        return new Answer(201, new JSONObject().put("message", "Account registered. Await administrator approval.").put("user_id", owner.id));
    }

    private Answer forgotPassword(JSONObject body) throws Exception {
        String email = body.optString("email").trim();
        users.stream().filter(u -> !email.isEmpty() && u.email.equalsIgnoreCase(email)).findFirst().ifPresent(user -> {
            Reset reset = new Reset();
            reset.userId = user.id;
            reset.expires = System.currentTimeMillis() + 30 * 60 * 1000;
            String token = secret(20);
            resets.put(token, reset);
            System.out.println("[mail to " + email + "] Password reset token (valid 30 minutes): " + token);
        });
        return ok(new JSONObject().put("message", "If this email is registered, a reset token has been sent."));
    }

    private Answer resetPassword(JSONObject body) throws Exception {
        Reset reset = resets.get(body.optString("token").trim());
        if (reset == null || reset.used || reset.expires < System.currentTimeMillis()) throw new Fail(400, "Reset token is invalid or expired");
        String password = body.optString("new_password");
        if (password.length() < 8) throw new Fail(400, "Password must be at least 8 characters");
        reset.used = true;
        userById(reset.userId).password = password;
        return ok(new JSONObject().put("message", "Password updated"));
    }

    private Answer owners(User user) throws Exception {
        requireRole(user, "MAIN_ADMIN");
        JSONArray list = new JSONArray();
        for (User owner : users) if (owner.role.equals("OWNER"))
            list.put(new JSONObject().put("owner_id", owner.id).put("full_name", owner.fullName).put("username", owner.username)
                    .put("mobile", owner.mobile).put("status", owner.status).put("registered_shops", shopsOf(owner.id))
                    .put("shop_limit", owner.shopLimit));
        return ok(new JSONObject().put("owners", list));
    }

    private Answer createOwner(User user, JSONObject body) throws Exception {
        requireRole(user, "MAIN_ADMIN");
        return new Answer(201, new JSONObject().put("owner_id", newUser(body, "OWNER", "ACTIVE").id));
    }

    private Answer createShopUser(User user, Shop shop, JSONObject body) throws Exception {
        String role = body.optString("role");
        if (!role.equals("SHOP_ADMIN") && !role.equals("STAFF")) throw new Fail(400, "Role must be SHOP_ADMIN or STAFF");
        boolean allowed = user.role.equals("OWNER") || user.role.equals("MAIN_ADMIN") || (user.role.equals("SHOP_ADMIN") && role.equals("STAFF"));
        if (!allowed) throw new Fail(403, "You may not create " + role + " accounts");
        User created = newUser(body, role, "ACTIVE");
        created.shopId = shop.id;
        return new Answer(201, new JSONObject().put("user_id", created.id));
    }

    private User newUser(JSONObject body, String role, String status) throws Fail {
        String username = body.optString("username").trim();
        if (body.optString("full_name").trim().isEmpty() || username.isEmpty()) throw new Fail(400, "Full name and username are required");
        if (users.stream().anyMatch(u -> u.username.equalsIgnoreCase(username))) throw new Fail(409, "Username is already taken");
        if (body.optString("password").length() < 8) throw new Fail(400, "Password must be at least 8 characters");
        User user = new User();
        user.id = users.size() + 1; user.username = username; user.fullName = body.optString("full_name").trim();
        user.password = body.optString("password"); user.mobile = body.optString("mobile").trim(); user.email = "";
        user.role = role; user.status = status; user.shopLimit = body.optInt("shop_limit", 1);
        users.add(user);
        return user;
    }

    // ---- shops ----
    private boolean mayUse(User user, Shop shop) {
        if (user.role.equals("MAIN_ADMIN")) return true;
        return user.role.equals("OWNER") ? shop.ownerId == user.id : user.shopId == shop.id;
    }

    private Answer listShops(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (Shop shop : shops) if (mayUse(user, shop))
            list.put(new JSONObject().put("shop_id", shop.id).put("shop_code", shop.code).put("shop_name", shop.name)
                    .put("phone", shop.phone).put("address", shop.address).put("owner_id", shop.ownerId));
        return ok(new JSONObject().put("shops", list));
    }

    private Answer createShop(User user, JSONObject body) throws Exception {
        requireRole(user, "OWNER", "MAIN_ADMIN");
        User owner = user.role.equals("OWNER") ? user : users.stream()
                .filter(u -> u.id == body.optInt("owner_id") && u.role.equals("OWNER")).findFirst().orElse(null);
        if (owner == null) throw new Fail(400, "Owner ID is not an owner");
        if (body.optString("shop_name").trim().isEmpty()) throw new Fail(400, "Shop name is required");
        if (shopsOf(owner.id) >= owner.shopLimit) throw new Fail(403, "Shop allowance reached (" + owner.shopLimit + ")");
        Shop shop = new Shop();
        shop.id = shops.size() + 1; shop.code = String.format("SHOP%04d", shop.id); shop.ownerId = owner.id;
        shop.name = body.optString("shop_name").trim(); shop.phone = body.optString("phone"); shop.address = body.optString("address");
        shops.add(shop);
        return new Answer(201, new JSONObject().put("shop_id", shop.id).put("shop_code", shop.code));
    }

    private long shopsOf(int ownerId) {
        return shops.stream().filter(s -> s.ownerId == ownerId).count();
    }

    // ---- catalogue ----
    private Answer listCategories(Shop shop) throws Exception {
        JSONArray list = new JSONArray();
        List<Category> own = new ArrayList<>();
        for (Category category : categories) if (category.shopId == shop.id) own.add(category);
        own.sort(Comparator.comparing(c -> c.name.toLowerCase()));
        for (Category c : own) list.put(new JSONObject().put("category_id", c.id).put("category_name", c.name));
        return ok(new JSONObject().put("categories", list));
    }

    private Answer createCategory(Shop shop, JSONObject body) throws Exception {
        String name = body.optString("category_name").trim();
        if (name.isEmpty()) throw new Fail(400, "Category name is required");
        for (Category category : categories)
            if (category.shopId == shop.id && category.name.equalsIgnoreCase(name)) return ok(new JSONObject().put("category_id", category.id));
        Category category = new Category();
        category.id = categories.size() + 1; category.shopId = shop.id; category.name = name;
        categories.add(category);
        return new Answer(201, new JSONObject().put("category_id", category.id));
    }

    private Answer listProducts(Shop shop) throws Exception {
        JSONArray list = new JSONArray();
        for (Product p : products) if (p.shopId == shop.id && p.active)
            list.put(new JSONObject().put("product_id", p.id).put("product_name", p.name).put("price", p.price)
                    .put("category_id", p.categoryId).put("category_name", categories.get(p.categoryId - 1).name)
                    .put("image_url", p.imageUrl).put("is_active", 1).put("gst_rate", p.gstRate).put("gst_mode", p.gstMode));
        return ok(new JSONObject().put("products", list));
    }

    private Answer saveProduct(Shop shop, Product product, JSONObject body) throws Exception {
        String name = body.optString("product_name").trim();
        if (name.isEmpty()) throw new Fail(400, "Product name is required");
        BigDecimal price = number(body.opt("price"), "Price");
        if (price.signum() < 0) throw new Fail(400, "Price must be 0 or more");
        int categoryId = body.optInt("category_id");
        if (categories.stream().noneMatch(c -> c.id == categoryId && c.shopId == shop.id)) throw new Fail(400, "Choose a category of this shop");
        product.name = name; product.price = price; product.categoryId = categoryId; product.shopId = shop.id;
        if (!body.optString("image_url").isEmpty()) product.imageUrl = body.optString("image_url");
        if (product.id != 0) return ok(new JSONObject().put("product_id", product.id));
        product.id = products.size() + 1;
        products.add(product);
        return new Answer(201, new JSONObject().put("product_id", product.id));
    }

    private Answer upload(Headers headers, byte[] raw) throws Exception {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(headers.getFirst("Content-Type")));
        if (!boundary.find()) throw new Fail(400, "Send the photo as multipart/form-data");
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String marker = "--" + boundary.group(1);
        int start = text.indexOf(marker), head = text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n" + marker, head);
        if (start < 0 || head < 0 || end < 0) throw new Fail(400, "No file part in the upload");
        Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\r\n]+)").matcher(text.substring(start, head));
        Upload file = new Upload();
        file.type = type.find() ? type.group(1).trim() : "application/octet-stream";
        file.bytes = text.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        String name = secret(8) + (file.type.contains("png") ? ".png" : file.type.contains("jpeg") ? ".jpg" : "");
        uploads.put(name, file);
        return new Answer(201, new JSONObject().put("image_url", "/uploads/" + name));
    }

    private Answer gstBatch(Shop shop, JSONObject body) throws Exception {
        BigDecimal rate = number(body.opt("gst_rate"), "GST rate");
        String mode = body.optString("gst_mode");
        if (rate.signum() < 0 || rate.compareTo(HUNDRED) > 0) throw new Fail(400, "GST rate must be 0 to 100");
        if (!mode.equals("EXCLUSIVE") && !mode.equals("INCLUSIVE")) throw new Fail(400, "GST mode must be EXCLUSIVE or INCLUSIVE");
        JSONArray ids = body.optJSONArray("product_ids");
        if (ids == null || ids.length() == 0) throw new Fail(400, "Select products");
        List<Product> chosen = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) chosen.add(productOf(shop, ids.getInt(i)));
        for (Product product : chosen) { product.gstRate = rate; product.gstMode = mode; }
        return ok(new JSONObject().put("updated", chosen.size()));
    }

    private Product productOf(Shop shop, int id) throws Fail {
        return products.stream().filter(p -> p.id == id && p.shopId == shop.id && p.active).findFirst()
                .orElseThrow(() -> new Fail(400, "Product " + id + " is not an active product of this shop"));
    }

    // ---- bills ----
    private Answer createBill(User user, Shop shop, JSONObject body) throws Exception {
        String clientId = body.optString("client_bill_id");
        for (Bill saved : bills)
            if (saved.shopId == shop.id && !clientId.isEmpty() && saved.clientBillId.equals(clientId))
                return ok(new JSONObject().put("duplicate", true).put("bill_no", saved.billNo));
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) throw new Fail(400, "Add at least one item");
        Bill bill = new Bill();
        List<Product> lineProducts = new ArrayList<>();
        List<BigDecimal> gross = new ArrayList<>();
        bill.subtotal = BigDecimal.ZERO;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Product product = productOf(shop, item.optInt("product_id"));
            int quantity = item.optInt("quantity");
            if (quantity < 1) throw new Fail(400, "Quantity must be at least 1");
            Line line = new Line();
            line.productName = product.name; line.quantity = quantity; line.rate = product.price;
            line.lineTotal = round2(product.price.multiply(new BigDecimal(quantity)));
            bill.lines.add(line); lineProducts.add(product); gross.add(line.lineTotal);
            bill.subtotal = bill.subtotal.add(line.lineTotal);
        }
        bill.discount = number(body.opt("discount") == null ? 0 : body.opt("discount"), "Discount");
        if (bill.discount.signum() < 0 || bill.discount.compareTo(bill.subtotal) > 0) throw new Fail(400, "Discount must be between 0 and the subtotal");
        BigDecimal allocated = BigDecimal.ZERO;
        for (int i = 0; i < lineProducts.size(); i++) {
            Product product = lineProducts.get(i);
            BigDecimal lineDiscount = i == lineProducts.size() - 1 ? bill.discount.subtract(allocated)
                    : bill.subtotal.signum() == 0 ? BigDecimal.ZERO
                    : round2(bill.discount.multiply(gross.get(i)).divide(bill.subtotal, 12, RoundingMode.HALF_UP));
            allocated = allocated.add(lineDiscount);
            BigDecimal amount = gross.get(i).subtract(lineDiscount);
            boolean inclusive = product.gstMode.equals("INCLUSIVE");
            BigDecimal taxable = inclusive ? round2(amount.multiply(HUNDRED).divide(HUNDRED.add(product.gstRate), 12, RoundingMode.HALF_UP)) : amount;
            BigDecimal tax = inclusive ? amount.subtract(taxable) : round2(taxable.multiply(product.gstRate).divide(HUNDRED, 12, RoundingMode.HALF_UP));
            BigDecimal half = round2(tax.divide(new BigDecimal(2), 12, RoundingMode.HALF_UP));
            bill.taxable = bill.taxable.add(taxable); bill.tax = bill.tax.add(tax);
            bill.cgst = bill.cgst.add(half); bill.sgst = bill.sgst.add(tax.subtract(half));
        }
        BigDecimal exact = bill.taxable.add(bill.tax);
        bill.total = exact.setScale(0, RoundingMode.HALF_UP);
        bill.roundOff = bill.total.subtract(exact);
        bill.mode = body.optString("payment_mode");
        switch (bill.mode) {
            case "CASH": bill.cash = bill.total; break;
            case "UPI": bill.cash = BigDecimal.ZERO; break;
            case "SPLIT":
                bill.cash = number(body.opt("cash_amount"), "Cash amount");
                if (bill.cash.signum() <= 0 || bill.cash.compareTo(bill.total) >= 0)
                    throw new Fail(400, "Split cash must be more than 0 and less than the total " + bill.total);
                break;
            default: throw new Fail(400, "Payment mode must be CASH, UPI or SPLIT");
        }
        bill.upi = bill.total.subtract(bill.cash);
        bill.shopId = shop.id; bill.billNo = shop.nextBillNo++; bill.clientBillId = clientId;
        bill.cashierName = user.fullName; bill.createdAt = LocalDateTime.now();
        bills.add(bill);
        JSONArray lines = new JSONArray();
        for (Line line : bill.lines)
            lines.put(new JSONObject().put("product_name", line.productName).put("quantity", line.quantity)
                    .put("rate", line.rate).put("line_total", line.lineTotal));
        return new Answer(201, new JSONObject().put("bill_no", bill.billNo).put("duplicate", false).put("items", lines)
                .put("subtotal", bill.subtotal).put("discount", bill.discount).put("taxable_amount", bill.taxable)
                .put("cgst", bill.cgst).put("sgst", bill.sgst).put("tax_total", bill.tax).put("round_off", bill.roundOff)
                .put("total", bill.total).put("payment_mode", bill.mode).put("cash_amount", bill.cash)
                .put("upi_amount", bill.upi).put("created_at", bill.createdAt.format(STAMP)));
    }

    private Answer listBills(Shop shop) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = bills.size() - 1; i >= 0; i--) if (bills.get(i).shopId == shop.id) list.put(billRow(bills.get(i)));
        return ok(new JSONObject().put("bills", list));
    }

    private static JSONObject billRow(Bill bill) throws Exception {
        return new JSONObject().put("bill_no", bill.billNo).put("total", bill.total).put("payment_mode", bill.mode)
                .put("cashier_name", bill.cashierName).put("created_at", bill.createdAt.format(STAMP));
    }

    // ---- reports (a SPLIT bill counts its cash part as cash and its UPI part as UPI) ----
    private static String day(Map<String, String> query) {
        String day = query.get("date");
        return day == null || day.isEmpty() ? LocalDateTime.now().format(STAMP).substring(0, 10) : day;
    }

    private List<Bill> billsOn(List<Shop> of, String day) {
        List<Bill> found = new ArrayList<>();
        for (int i = bills.size() - 1; i >= 0; i--) {
            Bill bill = bills.get(i);
            if (bill.createdAt.format(STAMP).startsWith(day) && of.stream().anyMatch(s -> s.id == bill.shopId)) found.add(bill);
        }
        return found;
    }

    private static BigDecimal sum(List<Bill> of, Function<Bill, BigDecimal> field) {
        return of.stream().map(field).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static BigDecimal itemsSold(List<Bill> of) {
        return new BigDecimal(of.stream().flatMap(b -> b.lines.stream()).mapToInt(l -> l.quantity).sum());
    }

    private static JSONObject summary(List<Bill> of) throws Exception {
        return new JSONObject().put("bill_count", of.size()).put("total_sales", sum(of, b -> b.total))
                .put("cash_sales", sum(of, b -> b.cash)).put("upi_sales", sum(of, b -> b.upi)).put("card_sales", 0)
                .put("tax_total", sum(of, b -> b.tax)).put("items_sold", itemsSold(of));
    }

    private static Answer transactions(List<Bill> of, int pageSize) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(pageSize, of.size()); i++) list.put(billRow(of.get(i)));
        return ok(new JSONObject().put("transactions", list).put("count", of.size()));
    }

    private static Answer items(List<Bill> of, boolean withTotals) throws Exception {
        Map<String, BigDecimal[]> byName = new LinkedHashMap<>();
        for (Bill bill : of) for (Line line : bill.lines) {
            BigDecimal[] row = byName.computeIfAbsent(line.productName, name -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, line.rate});
            row[0] = row[0].add(new BigDecimal(line.quantity)); row[1] = row[1].add(line.lineTotal);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, BigDecimal[]> row : byName.entrySet())
            list.put(new JSONObject().put("product_name", row.getKey()).put("qty", row.getValue()[0])
                    .put("rate", row.getValue()[2]).put("amount", row.getValue()[1]));
        JSONObject answer = new JSONObject().put("items", list);
        if (withTotals) answer.put("totals", new JSONObject().put("subtotal", sum(of, b -> b.subtotal))
                .put("discount", sum(of, b -> b.discount)).put("tax_total", sum(of, b -> b.tax)).put("grand_total", sum(of, b -> b.total)));
        return ok(answer);
    }

    private static Answer staff(List<Bill> of) throws Exception {
        Map<String, List<Bill>> byCashier = new LinkedHashMap<>();
        for (Bill bill : of) byCashier.computeIfAbsent(bill.cashierName, name -> new ArrayList<>()).add(bill);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Bill>> row : byCashier.entrySet())
            list.put(summary(row.getValue()).put("staff_name", row.getKey()));
        return ok(new JSONObject().put("staff", list));
    }

    private List<Shop> ownerScope(User user) throws Fail {
        requireRole(user, "OWNER", "MAIN_ADMIN");
        List<Shop> scope = new ArrayList<>();
        for (Shop shop : shops) if (mayUse(user, shop)) scope.add(shop);
        return scope;
    }

    private Answer ownerShops(User user, String day) throws Exception {
        List<Shop> scope = ownerScope(user);
        List<Bill> all = billsOn(scope, day);
        JSONArray list = new JSONArray();
        for (Shop shop : scope) {
            List<Bill> own = billsOn(List.of(shop), day);
            list.put(new JSONObject().put("shop_id", shop.id).put("shop_name", shop.name)
                    .put("total_sales", sum(own, b -> b.total)).put("bill_count", own.size()));
        }
        return ok(new JSONObject().put("totals", summary(all)).put("shops", list));
    }

    private Answer ownerItems(User user, String day) throws Exception {
        return items(billsOn(ownerScope(user), day), false);
    }

    // ---- helpers ----
    private static Answer ok(JSONObject body) {
        return new Answer(200, body);
    }

    private static void requireRole(User user, String... roles) throws Fail {
        for (String role : roles) if (user.role.equals(role)) return;
        throw new Fail(403, "Permission denied");
    }

    private User userById(int id) {
        return users.get(id - 1);
    }

    private String secret(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static BigDecimal number(Object value, String name) throws Fail {
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (Exception error) {
            throw new Fail(400, name + " must be a number");
        }
    }

    private static BigDecimal round2(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
