/*
 * Wraps every backend call in one blocking pattern. request() builds an OkHttp request carrying
 * the current accessToken as a bearer header, call() or historyPage() enqueues it, and the calling
 * thread parks on a CountDownLatch until the code and body come back. Table syncs run fetch and
 * then store, which maps each JSON array name to a model class through Gson and hands the list to
 * the matching DatabaseManager insert. Paged history runs through pagedSync and a temp_ copy of
 * each table. accessToken, syncResult and userActive are shared by every call on one instance, and
 * each call blocks until its reply or failure, so none belongs on the main thread.
 */
package com.galletix.rainsales.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galletix.rainsales.database.DatabaseManager;
import com.galletix.rainsales.model.AppLabel;
import com.galletix.rainsales.model.Company;
import com.galletix.rainsales.model.CompanyInfo;
import com.galletix.rainsales.model.CustPaymentKnockOff;
import com.galletix.rainsales.model.Customer;
import com.galletix.rainsales.model.CustomerAging;
import com.galletix.rainsales.model.CustomerInfo;
import com.galletix.rainsales.model.Module;
import com.galletix.rainsales.model.PDFReport;
import com.galletix.rainsales.model.PDFReportDtl;
import com.galletix.rainsales.model.Payment;
import com.galletix.rainsales.model.PaymentMethod;
import com.galletix.rainsales.model.ReportHasModule;
import com.galletix.rainsales.model.ReportSection;
import com.galletix.rainsales.model.SalesDoHist;
import com.galletix.rainsales.model.SalesDoHistDtl;
import com.galletix.rainsales.model.SalesInvHist;
import com.galletix.rainsales.model.SalesInvHistDtl;
import com.galletix.rainsales.model.SalesOutstandingSO;
import com.galletix.rainsales.model.Setting;
import com.galletix.rainsales.model.Stock;
import com.galletix.rainsales.model.StockBrand;
import com.galletix.rainsales.model.StockCategory;
import com.galletix.rainsales.model.StockGroup;
import com.galletix.rainsales.model.StockImage;
import com.galletix.rainsales.model.StockPriceTag;
import com.galletix.rainsales.model.StockUOM;
import com.galletix.rainsales.model.SummaryReport;
import com.galletix.rainsales.model.SyncLog;
import com.galletix.rainsales.model.Trans;
import com.galletix.rainsales.model.TransNumber;
import com.galletix.rainsales.model.TransType;
import com.galletix.rainsales.model.UserHasCompany;
import com.galletix.rainsales.model.UserHasSetting;
import com.galletix.rainsales.model.UserInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Deferred;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to the backend at serverAPIURL (or the system property "rainsales.api"). Each request
 * runs on OkHttp's threads and the call waits for its reply (enqueue, then the latch). Syncs replace the
 * rows of the tables they fetch. syncResult holds a status code after the ...FromServerAsync calls ("200", "401", "420"
 * no connection, "500"), and one line per step after the other syncs.
 */
public class APIManager {
    /**
     * The content type of every POST body that post() builds.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Base URL of the images that stock_img paths name. */
    public final String MAIN_DIR;

    private final Context context;
    private final DatabaseManager dbManager;
    private final String apiURL;
    /**
     * One client serves every request of this instance, so all calls share its connection pool and
     * dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    /**
     * request() reads this at the moment each request is built. Sign-in and the token-taking
     * methods overwrite it, and every later call on this instance sends the new value.
     */
    private String accessToken = "";
    /**
     * Only setSyncResult clears this. note() appends lines, and code() writes only while the value
     * is empty or "200". A caller must therefore reset it before a Home sync: if it still holds
     * "Stock: done\n" from a step sync, code() changes nothing and no status code appears.
     */
    private String syncResult = "";
    /**
     * Starts true and turns false on a 401 from user/active or from posting an order; only an
     * is_active of 1 from user/active sets it back.
     */
    private boolean userActive = true;

    /** The HTTP status of a call (420 when the server can't be reached) and the server's message. */
    public static class RequestResult {
        /**
         * An HTTP status, or 420 when no reply arrived, or 400 from historyCheck when the history
         * callback returned no body.
         */
        public int response;
        public String message = "";
    }

    private static class Reply {
        /**
         * Only a received response overwrites these, so a connection failure leaves code 420 and
         * an empty body.
         */
        int code = 420;
        String body = "";
    }

    /**
     * Paths are appended straight to apiURL (apiURL + "login"), so the base URL, from the property
     * or from serverAPIURL, has to end with a slash.
     */
    public APIManager(Context context) {
        this.context = context;
        this.dbManager = DatabaseManager.Companion.getInstance(context);
        this.apiURL = System.getProperty("rainsales.api", APIManagerKt.serverAPIURL);
        this.MAIN_DIR = apiURL + "images/";
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        // null becomes "", so the Authorization header never carries the text "null".
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public String getSyncResult() {
        return syncResult;
    }

    public void setSyncResult(String syncResult) {
        this.syncResult = syncResult;
    }

    public boolean isUserActive() {
        return userActive;
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline; no
     * other method in this class consults this before a request.
     */
    public boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Both steps only log their exceptions; the caller gets no sign that either one failed.
     */
    public void initializeSSLContext(Context ctx) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Error", e.toString());
        }
        try {
            ProviderInstaller.installIfNeeded(ctx);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e("Error", e.toString());
        }
    }

    // ---- Sign-in and out

    /** Signs in; on success stores the session in MyPref (accessToken, username, companyID, imageURL, isLogin 1, fromLogin). */
    public RequestResult postLoginAPI(String username, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        Reply reply = call(post("login", body));
        RequestResult result = result(reply);
        // Only a 200 reply updates the token and MyPref. Any other status leaves the earlier
        // session in place, and only the RequestResult tells what happened.
        if (reply.code == 200) {
            JsonObject o = JsonParser.parseString(reply.body).getAsJsonObject();
            setAccessToken(o.get("access_token").getAsString());
            // apply() writes the preferences in the background, while later calls on this instance
            // use the field copy of the token at once.
            context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                    .putString("accessToken", accessToken)
                    .putString("username", username)
                    .putInt("companyID", o.get("company_id").getAsInt())
                    .putString("imageURL", o.get("image_url").getAsString())
                    .putInt("isLogin", 1)
                    .putBoolean("fromLogin", true)
                    .apply();
        }
        return result;
    }

    public boolean postLogoutAPI() {
        // Sends whatever accessToken holds at the time; a connection failure (420) counts as
        // false, just like a server refusal.
        return call(post("logout", new JsonObject())).code == 200;
    }

    public boolean logoutUser(String token) {
        // The given token stays in place after logout, so later calls on this instance send it
        // too.
        setAccessToken(token);
        return postLogoutAPI();
    }

    // ---- Step syncs: each adds a line to syncResult

    public void getIsActiveFromAPI() {
        // Only 200 and 401 change userActive, so a 420 or 500 keeps the last known value. note()
        // then reports the error rather than that value; for example, a 401 adds "Account: session
        // expired (401)".
        Reply reply = call(get("user/active"));
        if (reply.code == 200) {
            userActive = JsonParser.parseString(reply.body).getAsJsonObject().get("is_active").getAsInt() == 1;
        } else if (reply.code == 401) {
            userActive = false;
        }
        note("Account", reply.code, userActive ? "active" : "not active");
    }

    /**
     * Each step makes one GET. Only on a 200 does it refill the listed tables, one
     * delete-and-insert at a time, in the order given.
     */
    public void getCompanyInfoFromAPI() {
        step("Company", "company", "company", "company_info", "user_has_company", "user_info", "module");
    }

    public void getCustFromAPI() {
        step("Customer", "customer", "customer", "customer_info", "customer_payment_knockoff", "sales_outstanding_so");
    }

    public void getSettingFromAPI() {
        step("Setting", "setting", "setting", "user_has_setting", "app_label", "trans_type", "trans_number", "payment_method");
    }

    public void getStkOnlyFromAPI() {
        step("Stock", "stock", "stock");
    }

    public void getStkUOMOnlyFromAPI() {
        step("Stock UOM", "stock/uom", "stock_uom");
    }

    public void getStkMISCOnlyFromAPI() {
        step("Stock group, category, brand", "stock/misc", "stock_group", "stock_category", "stock_brand");
    }

    public void getStkImgFromAPI() {
        step("Stock image", "stock/image", "stock_img");
    }

    public void getStkPriceTagFromAPI() {
        step("Price tag", "stock/price-tag", "stock_price_tag");
    }

    public void getReportFromAPI() {
        step("Report", "report", "report_section", "report_has_module");
    }

    public void getAgingFromAPI() {
        step("Aging", "aging", "customer_aging");
    }

    public void getSyncLogFromAPI() {
        step("Sync log", "sync-log", "sync_log");
    }

    /** The aging report's refresh: aging, then the sync log. */
    public void fetchAgingData() {
        // Adds two lines to syncResult, one per step; the sync log is fetched even when aging
        // failed.
        getAgingFromAPI();
        getSyncLogFromAPI();
    }

    /** Sales invoice and delivery order headers, through every page. */
    public void callAndWaitSalesHistAPI() {
        // Each pagedSync either swaps in the complete history table or leaves the old one and
        // reports the failing status. The delivery sync runs even when the invoice sync failed.
        note("Sales history", pagedSync("sales/invoice", "sales_inv_history", false, false), "");
        note("Delivery history", pagedSync("sales/delivery", "sales_do_history", true, false), "");
    }

    /** Sales invoice and delivery order lines, through every page. */
    public void callAndWaitSalesHistDtlAPI() {
        note("Sales history detail", pagedSync("sales/invoice-detail", "sales_inv_history_dtl", false, true), "");
        note("Delivery history detail", pagedSync("sales/delivery-detail", "sales_do_history_dtl", true, true), "");
    }

    // ---- Home's sync: each sets syncResult to the first failing status code, or "200"

    public Deferred<Unit> getStockDataFromServerAsync(String token) {
        // All five fetches run whatever the earlier ones returned, and each one that gets a 200
        // still replaces its tables. code() keeps only the first non-200 status: if stock fails
        // with 401 and the rest succeed, syncResult stays "401".
        setAccessToken(token);
        code(fetch("stock", "stock"));
        code(fetch("stock/uom", "stock_uom"));
        code(fetch("stock/misc", "stock_group", "stock_category", "stock_brand"));
        code(fetch("stock/image", "stock_img"));
        // done() returns an already completed Deferred. The work has finished by the time this
        // method returns, so awaiting the result never suspends.
        return done(fetch("stock/price-tag", "stock_price_tag"));
    }

    public Deferred<Unit> getCompanyDataFromServerAsync(String token) {
        setAccessToken(token);
        return done(fetch("company", "company", "company_info", "user_has_company", "user_info", "module"));
    }

    public Deferred<Unit> getSettingDataFromServerAsync(String token, int compID) {
        setAccessToken(token);
        return done(fetch("setting", "setting", "user_has_setting", "app_label", "trans_type", "trans_number", "payment_method"));
    }

    /**
     * Uses whatever accessToken an earlier call set. The reply's company_info array replaces that
     * table, the same one the company sync fills.
     */
    public Deferred<Unit> getGSTDataFromServerAsync() {
        return done(fetch("gst", "company_info"));
    }

    public Deferred<Unit> getCustomerDataFromServerAsync(String token, int compID) {
        setAccessToken(token);
        return done(fetch("customer", "customer", "customer_info", "customer_payment_knockoff", "sales_outstanding_so"));
    }

    public Deferred<Unit> getTransHeaderDataFromServerAsync(String token, int compID, int page, String pageURL) {
        setAccessToken(token);
        // Runs invoice headers, invoice lines, delivery headers and delivery lines, each fetched
        // through all its pages and swapped in on its own. A failure in one leaves the ones before
        // it already replaced.
        code(pagedSync("sales/invoice", "sales_inv_history", false, false));
        code(pagedSync("sales/invoice-detail", "sales_inv_history_dtl", false, true));
        code(pagedSync("sales/delivery", "sales_do_history", true, false));
        return done(pagedSync("sales/delivery-detail", "sales_do_history_dtl", true, true));
    }

    /** Checks the session against the sales history (response 400 when it can't be read). */
    public RequestResult getTransactionHistoryData(String token, String pageURL) {
        setAccessToken(token);
        // An empty pageURL means the first page; any other URL is requested as is, with the
        // current token.
        return historyCheck(pageURL.isEmpty() ? apiURL + "sales/invoice" : pageURL, false);
    }

    public RequestResult getDOHistoryData(String token, String pageURL) {
        setAccessToken(token);
        return historyCheck(pageURL.isEmpty() ? apiURL + "sales/delivery" : pageURL, true);
    }

    // ---- Posting

    /** Posts an order with its lines; the callback gets the server's id and the reply (trans_no). */
    public void postTransDataAPI(Trans trans, int nextNumber, int paymentNextNumber, Function4<String, Long, Boolean, JSONObject, Unit> callback) {
        // The order goes out as Gson's field-by-field JSON of Trans. Its lines and its
        // temp_payment rows (those whose doc_trans_id is the order's id) are attached as arrays.
        JsonObject body = gson.toJsonTree(trans).getAsJsonObject();
        body.add("trans_dtl", gson.toJsonTree(dbManager.getAllTransDtl("", trans)));
        body.add("payment", gson.toJsonTree(dbManager.getAllPayment("temp_payment", "AND doc_trans_id = " + trans.getId(), "ORDER BY ID")));
        body.addProperty("next_number", nextNumber);
        body.addProperty("payment_next_number", paymentNextNumber);
        Reply reply = call(post("trans", body));
        // A 401 here marks the user inactive, and the callback still runs afterwards.
        if (reply.code == 401) userActive = false;
        try {
            // On 420 the body is empty, so "{}" is parsed instead. Any other body that is not a
            // JSON object throws and ends in the "No response from server" call.
            JSONObject json = new JSONObject(reply.code == 420 ? "{}" : reply.body);
            // Success needs both an HTTP 200 and a status of 200 inside the body, and optInt gives
            // 0 when status is missing. Example: HTTP 200 with {"status":422,"message":"x"} gives
            // message "x", id 0 and false.
            boolean ok = reply.code == 200 && json.optInt("status") == 200;
            String message = reply.code == 420 ? "Failed to connect server" : json.optString("message");
            callback.invoke(message, ok ? json.optLong("trans_id") : 0L, ok, json);
        } catch (JSONException e) {
            callback.invoke("No response from server", 0L, false, new JSONObject());
        }
    }

    public void postPaymentDataAPI(Payment payment, int nextNumber, Function3<String, Long, Boolean, Unit> callback) {
        JsonObject body = gson.toJsonTree(payment).getAsJsonObject();
        body.add("payment_dtl", gson.toJsonTree(dbManager.getAllPaymentDtl("temp_payment_dtl", payment.getId())));
        body.addProperty("next_number", nextNumber);
        // await() has no timeout, so PaymentDataCallback has to count the latch down on every
        // path, failure included, or this call never returns.
        CountDownLatch latch = new CountDownLatch(1);
        client.newCall(post("payment", body)).enqueue(new PaymentDataCallback(callback, latch));
        await(latch);
    }

    // ---- Summary reports

    public void getSummarySalesFromAPI(int compId, double dateFrom, double dateTo, Function1<ArrayList<SummaryReport>, Unit> callback) {
        // Dates are sent as Double.toString text. For example, 12345678.0 goes out as
        // "1.2345678E7", and whole values keep their ".0".
        HttpUrl url = HttpUrl.get(apiURL + "summary/sales").newBuilder()
                .addQueryParameter("company_id", String.valueOf(compId))
                .addQueryParameter("date_from", String.valueOf(dateFrom))
                .addQueryParameter("date_to", String.valueOf(dateTo)).build();
        CountDownLatch latch = new CountDownLatch(1);
        client.newCall(request(url.toString()).build()).enqueue(new SummarySalesCallback(callback, latch));
        await(latch);
    }

    public void getSummaryHeaderFromAPI(int compId, double dateFrom, double dateTo, String dateOrder, String search, String agent, int importStatus,
                                        Function2<ArrayList<Trans>, ArrayList<SummaryReport>, Unit> callback) {
        // HttpUrl percent-encodes each value, so free text in search or agent is passed in
        // unescaped.
        HttpUrl url = HttpUrl.get(apiURL + "summary/header").newBuilder()
                .addQueryParameter("company_id", String.valueOf(compId))
                .addQueryParameter("date_from", String.valueOf(dateFrom))
                .addQueryParameter("date_to", String.valueOf(dateTo))
                .addQueryParameter("date_order", dateOrder)
                .addQueryParameter("search", search)
                .addQueryParameter("agent", agent)
                .addQueryParameter("import_status", String.valueOf(importStatus)).build();
        CountDownLatch latch = new CountDownLatch(1);
        client.newCall(request(url.toString()).build()).enqueue(new SummaryHeaderCallback(callback, latch));
        await(latch);
    }

    /** A document laid out for its PDF; the callback runs only when the server has it. */
    public void getSummaryDetailFromAPI(int companyId, String transNo, Function2<PDFReport, ArrayList<PDFReportDtl>, Unit> callback) {
        HttpUrl url = HttpUrl.get(apiURL + "summary/detail").newBuilder()
                .addQueryParameter("company_id", String.valueOf(companyId))
                .addQueryParameter("trans_no", transNo).build();
        Reply reply = call(request(url.toString()).build());
        // Any other status returns without calling back, so when the server fails or can't be
        // reached the caller gets no call at all.
        if (reply.code != 200) return;
        JsonObject o = JsonParser.parseString(reply.body).getAsJsonObject();
        // The reply's report object becomes the header and its detail array becomes the lines.
        callback.invoke(gson.fromJson(o.get("report"), PDFReport.class), list(o.getAsJsonArray("detail"), PDFReportDtl.class));
    }

    // ---- Helpers

    private void step(String name, String path, String... tables) {
        // The empty text makes a successful step read "Name: done".
        note(name, fetch(path, tables), "");
    }

    /**
     * Example: ("Stock", 404, "") adds "Stock: server error (404)", and ("Account", 200, "active")
     * adds "Account: active". Every entry ends with a newline.
     */
    private void note(String name, int code, String text) {
        String outcome = code == 200 ? (text.isEmpty() ? "done" : text) : code == 401 ? "session expired (401)"
                : code == 420 ? "connection error" : "server error (" + code + ")";
        syncResult += name + ": " + outcome + "\n";
    }

    /**
     * The first non-200 status sticks. From an empty syncResult, code(200) gives "200". A
     * following code(404) gives "500", since any code other than 200, 401 or 420 is reported as
     * 500, and a later code(401) leaves "500".
     */
    private void code(int code) {
        if (syncResult.isEmpty() || syncResult.equals("200")) {
            syncResult = String.valueOf(code == 200 || code == 401 || code == 420 ? code : 500);
        }
    }

    private Deferred<Unit> done(int code) {
        code(code);
        return CompletableDeferredKt.CompletableDeferred(Unit.INSTANCE);
    }

    /** GETs path and, on 200, replaces each named table's rows with the reply's array of that name. */
    private int fetch(String path, String... tables) {
        // A non-200 reply touches no table, so the local rows stay as they were.
        Reply reply = call(get(path));
        if (reply.code == 200) {
            JsonObject o = JsonParser.parseString(reply.body).getAsJsonObject();
            for (String table : tables) {
                // trans_number rows are never deleted here; compareTransNumber receives the
                // server's list and works against the rows already stored.
                if (!table.equals("trans_number")) dbManager.deleteTable(table);
                store(table, o.getAsJsonArray(table));
            }
        }
        return reply.code;
    }

    private void store(String table, JsonArray rows) {
        // The table name picks both the model class Gson parses into and the insert method. A name
        // with no case throws IllegalArgumentException, so a new table needs a case here and an
        // array of that name in the reply.
        switch (table) {
            case "company": dbManager.insertIntoCompany(list(rows, Company.class)); break;
            case "company_info": dbManager.insertIntoCompanyInfo(list(rows, CompanyInfo.class)); break;
            case "user_has_company": dbManager.insertIntoUserHasCompany(list(rows, UserHasCompany.class)); break;
            case "user_info": dbManager.insertIntoUserInfo(list(rows, UserInfo.class)); break;
            case "module": dbManager.insertIntoModule(list(rows, Module.class)); break;
            case "customer": dbManager.insertIntoCust(list(rows, Customer.class)); break;
            case "customer_info": dbManager.insertIntoCustInfo(list(rows, CustomerInfo.class)); break;
            case "customer_payment_knockoff": dbManager.insertIntoCustPaymentKnockOff(list(rows, CustPaymentKnockOff.class)); break;
            case "sales_outstanding_so": dbManager.insertIntoOutstandingSO(list(rows, SalesOutstandingSO.class)); break;
            case "setting": dbManager.insertIntoSetting(list(rows, Setting.class)); break;
            case "user_has_setting": dbManager.insertIntoUserHasSetting(list(rows, UserHasSetting.class)); break;
            case "app_label": dbManager.insertIntoAppLabel(list(rows, AppLabel.class)); break;
            case "trans_type": dbManager.insertIntoTransType(list(rows, TransType.class)); break;
            case "trans_number": dbManager.compareTransNumber(list(rows, TransNumber.class)); break;
            case "payment_method": dbManager.insertIntoPaymentMethod(list(rows, PaymentMethod.class)); break;
            case "stock": dbManager.insertIntoStock(list(rows, Stock.class)); break;
            case "stock_uom": dbManager.insertIntoStockUOM(list(rows, StockUOM.class)); break;
            case "stock_group": dbManager.insertIntoStockGroup(list(rows, StockGroup.class)); break;
            case "stock_category": dbManager.insertIntoStockCategory(list(rows, StockCategory.class)); break;
            case "stock_brand": dbManager.insertIntoStockBrand(list(rows, StockBrand.class)); break;
            case "stock_img": dbManager.insertIntoStockImg(list(rows, StockImage.class)); break;
            case "stock_price_tag": dbManager.insertIntoStockPriceTag(list(rows, StockPriceTag.class)); break;
            case "report_section": dbManager.insertIntoReportSection(list(rows, ReportSection.class)); break;
            case "report_has_module": dbManager.insertIntoReportHasModule(list(rows, ReportHasModule.class)); break;
            case "customer_aging": dbManager.insertIntoCustAging(list(rows, CustomerAging.class)); break;
            case "sync_log": dbManager.insertIntoSyncLog(list(rows, SyncLog.class)); break;
            case "sales_inv_history": dbManager.insertIntoSalesInvHistory(list(rows, SalesInvHist.class)); break;
            case "sales_inv_history_dtl": dbManager.insertIntoSalesInvHistoryDtl(list(rows, SalesInvHistDtl.class)); break;
            case "sales_do_history": dbManager.insertIntoSalesDoHistory(list(rows, SalesDoHist.class)); break;
            case "sales_do_history_dtl": dbManager.insertIntoSalesDoHistoryDtl(list(rows, SalesDoHistDtl.class)); break;
            default: throw new IllegalArgumentException(table);
        }
    }

    /**
     * Follows next_page_url from the first page, filling the temp_ table (which the insertInto...History
     * methods write), then replaces the history table with it once every page has come.
     */
    private int pagedSync(String path, String table, boolean delivery, boolean detail) {
        // Emptying the temp table first keeps rows left from an earlier, unfinished run out of
        // this one.
        dbManager.deleteTable("temp_" + table);
        // page[0] holds the last reply body and page[1] the URL to fetch next. The loop ends only
        // when a callback sets page[1] to an empty string.
        String[] page = {"", apiURL + path};
        while (!page[1].isEmpty()) {
            int code = historyPage(page[1], delivery, detail, page);
            // An empty body stops the sync before the swap. A 200 without a body returns 500,
            // other statuses such as 401 or 420 pass through, and the live table keeps its old
            // rows.
            if (page[0].isEmpty()) return code == 200 ? 500 : code;
            JsonObject o = JsonParser.parseString(page[0]).getAsJsonObject();
            // Invoice replies carry the data array at the top level; delivery replies nest it
            // under delivery_history or delivery_history_detail.
            store(table, (delivery ? o.getAsJsonObject(detail ? "delivery_history_detail" : "delivery_history") : o).getAsJsonArray("data"));
        }
        // The swap happens only after the last page. The copy uses SELECT *, so the temp_ table
        // must have the same columns in the same order as the live one.
        dbManager.deleteTable(table);
        dbManager.runAnySQLQuery("INSERT INTO " + table + " SELECT * FROM temp_" + table);
        dbManager.deleteTable("temp_" + table);
        return 200;
    }

    private RequestResult historyCheck(String url, boolean delivery) {
        String[] page = {"", ""};
        int code = historyPage(url, delivery, false, page);
        RequestResult result = new RequestResult();
        // A 401 passes through. Otherwise a missing body gives 400 and any body gives 200,
        // whatever the HTTP status was, and the message stays empty.
        result.response = code == 401 ? 401 : page[0].isEmpty() ? 400 : 200;
        return result;
    }

    /** One page through the history callbacks: page[0] gets the reply, page[1] the next page's URL; returns the HTTP status. */
    private int historyPage(String url, boolean delivery, boolean detail, String[] page) {
        CountDownLatch latch = new CountDownLatch(1);
        // Runs on an OkHttp thread. The waiting caller sees these writes provided the callback
        // calls this before counting the latch down.
        Function2<String, String, Unit> onPage = (json, next) -> {
            page[0] = json;
            page[1] = next;
            return Unit.INSTANCE;
        };
        // delivery and detail choose one of four callbacks, and each one is handed onPage and the
        // latch.
        Callback callback = delivery ? (detail ? new SalesDoHistDtlCallback(onPage, latch) : new SalesDoHistCallback(onPage, latch))
                : (detail ? new SalesHistDtlCallback(onPage, latch) : new SalesHistCallback(onPage, latch));
        // Keeps 420 unless a response arrives.
        Reply status = new Reply();
        // The wrapper records the HTTP status before delegating, since the history callbacks
        // report only the body and the next URL.
        client.newCall(request(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                status.code = response.code();
                callback.onResponse(call, response);
            }
        });
        await(latch);
        return status.code;
    }

    private <T> ArrayList<T> list(JsonArray rows, Class<T> cls) {
        // TypeToken.getParameterized rebuilds ArrayList<cls> at runtime because T is erased, so
        // Gson knows which class to create for each element.
        return gson.fromJson(rows, TypeToken.getParameterized(ArrayList.class, cls).getType());
    }

    private RequestResult result(Reply reply) {
        RequestResult result = new RequestResult();
        result.response = reply.code;
        // 420 gets a fixed message without parsing the empty body. Otherwise the message field is
        // used when the body is a JSON object that has one, and an empty body parses to JsonNull
        // and gives "".
        if (reply.code == 420) {
            result.message = "Failed to connect server";
        } else {
            JsonElement e = JsonParser.parseString(reply.body);
            result.message = e.isJsonObject() && e.getAsJsonObject().has("message") ? e.getAsJsonObject().get("message").getAsString() : "";
        }
        return result;
    }

    private Request.Builder request(String url) {
        // Every request carries the bearer header, read from accessToken when the request is
        // built, not when it is sent.
        return new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken);
    }

    private Request get(String path) {
        return request(apiURL + path).build();
    }

    private Request post(String path, JsonObject body) {
        return request(apiURL + path).post(RequestBody.create(JSON, gson.toJson(body))).build();
    }

    /** Enqueues the request and waits for its reply (code 420 when the server can't be reached). */
    private Reply call(Request request) {
        // The body is read before the code is set, so if reading throws, the Reply keeps 420 and
        // an empty body. finally releases the latch either way, so the caller is not left waiting
        // on this path.
        Reply reply = new Reply();
        CountDownLatch latch = new CountDownLatch(1);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Error", "Failed to connect: " + e);
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    reply.body = response.body().string();
                    reply.code = response.code();
                } finally {
                    latch.countDown();
                }
            }
        });
        await(latch);
        return reply;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and sets the interrupt flag again. The caller then
            // reads whatever the reply holds at that moment, usually still 420.
            Thread.currentThread().interrupt();
        }
    }
}
