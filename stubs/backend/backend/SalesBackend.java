// Stands in for the company's sales backend (serverAPIURL): the endpoints APIManager calls, served from seed.json in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class SalesBackend {
    private static final int PAGE_SIZE = 2;
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JsonObject users;
    private final JsonObject tables;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** Documents the summary reports are computed from: seed invoices and DOs, then posted orders and payments. */
    private final List<JsonObject> documents = new ArrayList<>();
    private final Map<String, JsonArray> documentLines = new HashMap<>();
    private long nextTransId = 9000;
    private long nextPaymentId = 5000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        SalesBackend b = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/backend"));
        System.out.println("Sales backend stand-in at " + b.apiUrl());
    }

    /** Port 0 picks a free loopback port. */
    public static SalesBackend start(int port, Path seedDir) throws IOException {
        return new SalesBackend(port, JsonParser.parseString(Files.readString(seedDir.resolve("seed.json"))).getAsJsonObject());
    }

    private SalesBackend(int port, JsonObject seed) throws IOException {
        users = seed.getAsJsonObject("users");
        tables = seed.getAsJsonObject("tables");
        addDocuments("sales_inv_history", "sales_inv_history_dtl");
        addDocuments("sales_do_history", "sales_do_history_dtl");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void addDocuments(String table, String lineTable) {
        for (JsonElement e : tables.getAsJsonArray(table)) {
            JsonObject doc = e.getAsJsonObject().deepCopy();
            JsonArray lines = new JsonArray();
            for (JsonElement l : tables.getAsJsonArray(lineTable)) {
                if (l.getAsJsonObject().get("trans_id").getAsLong() == doc.get("trans_id").getAsLong()) lines.add(l);
            }
            documents.add(doc);
            documentLines.put(doc.get("company_id").getAsInt() + "|" + doc.get("trans_no").getAsString(), lines);
        }
    }

    private static final class Req {
        HttpExchange ex;
        String path;
        Map<String, String> query = new HashMap<>();
        JsonObject user;
        Set<Integer> companies = new HashSet<>();
        Set<Integer> pivots = new HashSet<>();
        int userId;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.path = ex.getRequestURI().getPath().replaceFirst("^/api/", "");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                r.query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            if (r.path.startsWith("images/")) {
                image(ex, r.path.substring("images/".length()));
                return;
            }
            if (r.path.equals("login")) {
                login(ex, body(ex));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            r.user = sessions.get(token);
            if (r.user == null) {
                JsonObject o = new JsonObject();
                o.addProperty("status", 401);
                o.addProperty("message", "Unauthenticated.");
                send(ex, 401, o);
                return;
            }
            r.userId = r.user.get("id").getAsInt();
            for (JsonElement e : tables.getAsJsonArray("user_has_company")) {
                JsonObject uc = e.getAsJsonObject();
                if (uc.get("user_id").getAsInt() == r.userId) {
                    r.companies.add(uc.get("company_id").getAsInt());
                    r.pivots.add(uc.get("id").getAsInt());
                }
            }
            synchronized (this) {
                route(r, token);
            }
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("status", 500);
            o.addProperty("message", String.valueOf(e));
            send(ex, 500, o);
        }
    }

    private void route(Req r, String token) throws IOException {
        switch (r.path) {
            case "logout": sessions.remove(token); send(r.ex, 200, status(200, "Logged out")); break;
            case "user/active": {
                JsonObject o = status(200, "OK");
                o.addProperty("is_active", r.user.get("active").getAsInt());
                send(r.ex, 200, o);
                break;
            }
            case "company": send(r.ex, 200, tablesFor(r, "company", "company_info", "user_has_company", "user_info", "module")); break;
            case "gst": send(r.ex, 200, tablesFor(r, "company_info")); break;
            case "customer": send(r.ex, 200, tablesFor(r, "customer", "customer_info", "customer_payment_knockoff", "sales_outstanding_so")); break;
            case "setting": send(r.ex, 200, tablesFor(r, "setting", "user_has_setting", "app_label", "trans_type", "trans_number", "payment_method")); break;
            case "stock": send(r.ex, 200, tablesFor(r, "stock")); break;
            case "stock/uom": send(r.ex, 200, tablesFor(r, "stock_uom")); break;
            case "stock/misc": send(r.ex, 200, tablesFor(r, "stock_group", "stock_category", "stock_brand")); break;
            case "stock/image": send(r.ex, 200, tablesFor(r, "stock_img")); break;
            case "stock/price-tag": send(r.ex, 200, tablesFor(r, "stock_price_tag")); break;
            case "report": send(r.ex, 200, tablesFor(r, "report_section", "report_has_module")); break;
            case "aging": send(r.ex, 200, tablesFor(r, "customer_aging")); break;
            case "sync-log": send(r.ex, 200, tablesFor(r, "sync_log")); break;
            case "sales/invoice": send(r.ex, 200, page(r, "sales_inv_history")); break;
            case "sales/invoice-detail": send(r.ex, 200, page(r, "sales_inv_history_dtl")); break;
            case "sales/delivery": send(r.ex, 200, wrap("delivery_history", page(r, "sales_do_history"))); break;
            case "sales/delivery-detail": send(r.ex, 200, wrap("delivery_history_detail", page(r, "sales_do_history_dtl"))); break;
            case "trans": postTrans(r, body(r.ex)); break;
            case "payment": postPayment(r, body(r.ex)); break;
            case "summary/sales": summarySales(r); break;
            case "summary/header": summaryHeader(r); break;
            case "summary/detail": summaryDetail(r); break;
            default: send(r.ex, 404, status(404, "Not found"));
        }
    }

    private void login(HttpExchange ex, JsonObject b) throws IOException {
        String name = str(b, "username");
        JsonObject u = users.has(name) ? users.getAsJsonObject(name) : null;
        if (u == null || !u.get("password").getAsString().equals(str(b, "password"))) {
            send(ex, 401, status(401, "Invalid username or password."));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        JsonObject o = status(200, "Login successful");
        o.addProperty("access_token", token);
        o.addProperty("username", name);
        o.addProperty("company_id", u.get("company_id").getAsInt());
        o.addProperty("image_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/images/");
        send(ex, 200, o);
    }

    /** The rows of each table that belong to the user's companies, pivots and id. */
    private JsonObject tablesFor(Req r, String... names) {
        JsonObject o = status(200, "OK");
        for (String t : names) o.add(t, rows(r, t));
        return o;
    }

    private JsonArray rows(Req r, String table) {
        JsonArray out = new JsonArray();
        for (JsonElement e : tables.getAsJsonArray(table)) {
            JsonObject row = e.getAsJsonObject();
            if (table.equals("company") && !r.companies.contains(row.get("id").getAsInt())) continue;
            if (row.has("company_id") && !r.companies.contains(row.get("company_id").getAsInt())) continue;
            if (row.has("user_id") && row.get("user_id").getAsInt() != r.userId) continue;
            if (row.has("pivot_id") && !r.pivots.contains(row.get("pivot_id").getAsInt())) continue;
            out.add(row);
        }
        return out;
    }

    private JsonObject page(Req r, String table) {
        JsonArray all = rows(r, table);
        int p = Integer.parseInt(r.query.getOrDefault("page", "1"));
        JsonArray data = new JsonArray();
        for (int i = (p - 1) * PAGE_SIZE; i < Math.min(all.size(), p * PAGE_SIZE); i++) data.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("current_page", p);
        o.add("data", data);
        if (p * PAGE_SIZE < all.size()) {
            o.addProperty("next_page_url", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/api/" + r.path + "?page=" + (p + 1));
        } else {
            o.add("next_page_url", null);
        }
        return o;
    }

    private static JsonObject wrap(String key, JsonObject inner) {
        JsonObject o = status(200, "OK");
        o.add(key, inner);
        return o;
    }

    /** Numbers an order from the server's trans_number row for its type and the user's company pivot. */
    private void postTrans(Req r, JsonObject t) throws IOException {
        int company = t.get("company_id").getAsInt();
        if (!r.companies.contains(company)) {
            send(r.ex, 200, status(403, "Company not assigned to user"));
            return;
        }
        JsonObject number = transNumber(r, company, t.get("trans_type").getAsInt());
        if (number == null) {
            send(r.ex, 200, status(422, "No transaction numbering for this type"));
            return;
        }
        int next = Math.max(number.get("next_number").getAsInt(), t.has("next_number") ? t.get("next_number").getAsInt() : 0);
        String transNo = number.get("prefix").getAsString() + String.format("%0" + number.get("digit").getAsInt() + "d", next);
        number.addProperty("next_number", next + 1);
        long id = nextTransId++;
        JsonObject doc = t.deepCopy();
        JsonArray lines = doc.has("trans_dtl") ? doc.remove("trans_dtl").getAsJsonArray() : new JsonArray();
        JsonArray payments = doc.has("payment") ? doc.remove("payment").getAsJsonArray() : new JsonArray();
        doc.addProperty("trans_id", id);
        doc.addProperty("trans_no", transNo);
        doc.addProperty("trans_status", "new");
        doc.addProperty("sent_at", DATE_FMT.format(new Date()));
        documents.add(doc);
        documentLines.put(company + "|" + transNo, lines);
        JsonArray paid = new JsonArray();
        for (JsonElement p : payments) {
            JsonObject pay = storePayment(p.getAsJsonObject());
            pay.addProperty("trans_no", transNo);
            paid.add(pay);
        }
        JsonObject o = status(200, "Transaction received");
        o.addProperty("trans_id", id);
        o.addProperty("trans_no", transNo);
        o.add("payment", paid);
        send(r.ex, 200, o);
    }

    private void postPayment(Req r, JsonObject p) throws IOException {
        if (!r.companies.contains(p.get("company_id").getAsInt())) {
            send(r.ex, 200, status(403, "Company not assigned to user"));
            return;
        }
        JsonObject number = transNumber(r, p.get("company_id").getAsInt(), p.get("trans_type").getAsInt());
        if (number != null && p.has("next_number")) {
            number.addProperty("next_number", Math.max(number.get("next_number").getAsInt(), p.get("next_number").getAsInt() + 1));
        }
        JsonArray paid = new JsonArray();
        paid.add(storePayment(p));
        JsonObject o = status(200, "Payment received");
        o.add("payment", paid);
        send(r.ex, 200, o);
    }

    private JsonObject storePayment(JsonObject p) {
        long id = nextPaymentId++;
        JsonObject doc = p.deepCopy();
        doc.remove("payment_dtl");
        doc.addProperty("trans_id", id);
        doc.addProperty("trans_status", "new");
        documents.add(doc);
        JsonObject res = new JsonObject();
        res.addProperty("payment_id", id);
        return res;
    }

    private JsonObject transNumber(Req r, int company, int type) {
        for (JsonElement e : tables.getAsJsonArray("user_has_company")) {
            JsonObject uc = e.getAsJsonObject();
            if (uc.get("user_id").getAsInt() != r.userId || uc.get("company_id").getAsInt() != company) continue;
            for (JsonElement n : tables.getAsJsonArray("trans_number")) {
                JsonObject tn = n.getAsJsonObject();
                if (tn.get("trans_type_id").getAsInt() == type && tn.get("pivot_id").getAsInt() == uc.get("id").getAsInt()) return tn;
            }
        }
        return null;
    }

    /** The documents of the user's companies (all of them when company_id is 0) created from date_from to the end of date_to's day (epoch seconds; the app sends midnights). */
    private List<JsonObject> documentsIn(Req r) {
        int company = Integer.parseInt(r.query.getOrDefault("company_id", "0"));
        double from = Double.parseDouble(r.query.getOrDefault("date_from", "0"));
        double to = Double.parseDouble(r.query.getOrDefault("date_to", String.valueOf(Long.MAX_VALUE)));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : documents) {
            int c = d.get("company_id").getAsInt();
            if (!r.companies.contains(c) || (company != 0 && company != c)) continue;
            double at;
            try {
                at = DATE_FMT.parse(str(d, "created_at")).getTime() / 1000.0;
            } catch (java.text.ParseException e) {
                continue;
            }
            if (at >= from && at < to + 86400) out.add(d);
        }
        return out;
    }

    private void summarySales(Req r) throws IOException {
        Map<String, double[]> totals = new LinkedHashMap<>();
        for (JsonObject d : documentsIn(r)) {
            if (d.has("is_cancelled") && d.get("is_cancelled").getAsInt() == 1) continue;
            String key = d.get("trans_type").getAsInt() + "|" + d.get("company_id").getAsInt() + "|" + str(d, "agent");
            totals.computeIfAbsent(key, k -> new double[1])[0] += d.get("total_amt").getAsDouble();
        }
        JsonObject summary = new JsonObject();
        for (int type = 1; type <= 6; type++) summary.add(String.valueOf(type), new JsonArray());
        for (Map.Entry<String, double[]> e : totals.entrySet()) {
            String[] k = e.getKey().split("\\|", 3);
            if (!summary.has(k[0])) continue;
            JsonObject row = new JsonObject();
            row.addProperty("agent", k[2]);
            row.addProperty("company_id", Integer.parseInt(k[1]));
            row.addProperty("total", String.format("%.2f", e.getValue()[0]));
            row.addProperty("trans_type", Integer.parseInt(k[0]));
            summary.getAsJsonArray(k[0]).add(row);
        }
        JsonObject o = status(200, "OK");
        o.add("summary", summary);
        send(r.ex, 200, o);
    }

    private static final String[] HEADER_STRINGS = {"cust_code", "cust_name", "cust_name2", "area", "trans_no", "created_at", "sent_at",
            "app_version", "address1", "address2", "address3", "address4", "agent", "term", "trans_status"};

    private void summaryHeader(Req r) throws IOException {
        String agent = r.query.getOrDefault("agent", "0");
        String search = r.query.getOrDefault("search", "").toLowerCase();
        int importStatus = Integer.parseInt(r.query.getOrDefault("import_status", "0"));
        List<JsonObject> rows = new ArrayList<>();
        JsonArray agents = new JsonArray();
        Set<String> seenAgents = new HashSet<>();
        for (JsonObject d : documentsIn(r)) {
            if (seenAgents.add(d.get("company_id").getAsInt() + "|" + str(d, "agent"))) {
                JsonObject a = new JsonObject();
                a.addProperty("code", str(d, "agent"));
                a.addProperty("company_id", d.get("company_id").getAsInt());
                agents.add(a);
            }
            if (!agent.equals("0") && !agent.equals(str(d, "agent"))) continue;
            if (!search.isEmpty() && !(str(d, "trans_no") + " " + str(d, "cust_name")).toLowerCase().contains(search)) continue;
            boolean isNew = str(d, "trans_status").equals("new");
            if ((importStatus == 1 && !isNew) || (importStatus == 2 && isNew)) continue;
            JsonObject h = new JsonObject();
            h.addProperty("company_id", d.get("company_id").getAsInt());
            h.addProperty("trans_type", d.get("trans_type").getAsInt());
            h.addProperty("is_cancelled", d.has("is_cancelled") ? d.get("is_cancelled").getAsInt() : 0);
            h.addProperty("total_amt", d.get("total_amt").getAsDouble());
            for (String k : HEADER_STRINGS) h.addProperty(k, str(d, k));
            rows.add(h);
        }
        rows.sort((a, b) -> str(a, "created_at").compareTo(str(b, "created_at")));
        if (r.query.getOrDefault("date_order", "asc").equals("desc")) java.util.Collections.reverse(rows);
        JsonArray header = new JsonArray();
        rows.forEach(header::add);
        JsonObject o = status(200, "OK");
        o.add("header", header);
        o.add("agents", agents);
        send(r.ex, 200, o);
    }

    /** A document laid out for its PDF: company, billing (B) and delivery (D) addresses, and its lines. */
    private void summaryDetail(Req r) throws IOException {
        int company = Integer.parseInt(r.query.getOrDefault("company_id", "0"));
        String transNo = r.query.getOrDefault("trans_no", "");
        JsonObject doc = null;
        for (JsonObject d : documents) {
            if (d.get("company_id").getAsInt() == company && str(d, "trans_no").equals(transNo) && r.companies.contains(company)) doc = d;
        }
        if (doc == null) {
            send(r.ex, 404, status(404, "Transaction not found"));
            return;
        }
        JsonObject rep = new JsonObject();
        for (JsonElement e : tables.getAsJsonArray("company_info")) {
            JsonObject ci = e.getAsJsonObject();
            if (ci.get("company_id").getAsInt() != company) continue;
            rep.addProperty("company_name", str(ci, "company_name"));
            for (int i = 1; i <= 4; i++) rep.addProperty("comp_address" + i, str(ci, "address_" + i));
        }
        for (JsonElement e : tables.getAsJsonArray("trans_type")) {
            if (e.getAsJsonObject().get("id").getAsInt() == doc.get("trans_type").getAsInt()) rep.addProperty("trans_type", str(e.getAsJsonObject(), "trans_type"));
        }
        rep.addProperty("trans_no", transNo);
        rep.addProperty("trans_date", str(doc, "created_at"));
        rep.addProperty("currency", str(doc, "currency_code"));
        rep.addProperty("term", str(doc, "term"));
        rep.addProperty("agent", str(doc, "agent"));
        rep.addProperty("remark1", str(doc, "remark1"));
        rep.addProperty("b_cust_name", str(doc, "cust_name"));
        rep.addProperty("s_cust_name", str(doc, "cust_name"));
        for (int i = 1; i <= 4; i++) {
            rep.addProperty("b_cust_address" + i, str(doc, "address" + i));
            rep.addProperty("s_cust_address" + i, str(doc, "d_address" + i).isEmpty() ? str(doc, "address" + i) : str(doc, "d_address" + i));
        }
        JsonArray dtl = new JsonArray();
        double gross = 0, discount = 0;
        int n = 1;
        for (JsonElement e : documentLines.getOrDefault(company + "|" + transNo, new JsonArray())) {
            JsonObject l = e.getAsJsonObject();
            JsonObject d = new JsonObject();
            d.addProperty("number", n++);
            d.addProperty("item_code", str(l, "stock_code"));
            d.addProperty("item_desc", str(l, "description"));
            d.addProperty("item_desc2", str(l, "description2"));
            d.addProperty("item_remark1", str(l, "remark_dtl1"));
            d.addProperty("qty", num(l, "quantity"));
            d.addProperty("price", num(l, "unit_price"));
            d.addProperty("uom", str(l, "uom"));
            d.addProperty("disc_pattern", str(l, "disc_pattern"));
            d.addProperty("tax_code", str(l, "tax_code"));
            d.addProperty("sub_total", num(l, "sub_total"));
            d.addProperty("disc_amt", num(l, "disc_total_amt"));
            d.addProperty("disc_total_amt", num(l, "disc_total_amt"));
            gross += num(l, "quantity") * num(l, "unit_price");
            discount += num(l, "disc_total_amt");
            dtl.add(d);
        }
        rep.addProperty("gross", gross);
        rep.addProperty("discount", String.format("%.2f", discount));
        rep.addProperty("rounding", num(doc, "one_cent_adj") + num(doc, "five_cent_adj"));
        rep.addProperty("total_amount", String.format("%.2f", num(doc, "total_amt")));
        JsonObject o = status(200, "OK");
        o.add("report", rep);
        o.add("detail", dtl);
        send(r.ex, 200, o);
    }

    /** A blank PNG for every image path the seed names. */
    private void image(HttpExchange ex, String path) throws IOException {
        boolean known = false;
        for (JsonElement e : tables.getAsJsonArray("stock_img")) known |= str(e.getAsJsonObject(), "img_path").equals(path);
        if (!known) {
            send(ex, 404, status(404, "Not found"));
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) {
            png.writeTo(os);
        }
    }

    private static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code);
        o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0.0;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, JsonObject o) throws IOException {
        byte[] b = new Gson().toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
