// Stand-in for the SDK's game server (https://api.gamesdk.example), for tests and runs; it is not
// the real server. A plain HTTP server on 127.0.0.1 that answers every endpoint NetWorkMgr calls, in
// the JSON shape EGParserJson reads ({"code": "<string>", "result": {...}, "reason": "<text>"}),
// from its own in-memory users, binds, balances, prices, orders and settings; nothing is a fixed
// answer. It cannot verify Google's purchase signatures, so it refuses every Google receipt (4010);
// the billing key it hands out is a public key whose private half was thrown away at start.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Every setup and query method and handle() lock this one instance, so requests are answered one
 * at a time and a test's setup calls never interleave with an answer.
 */
public class GameServer {

    /**
     * clear() puts activityPage back to this value.
     */
    public static final String DEFAULT_ACTIVITY_PAGE = "https://center.studio-portal.example/activity";
    private static final String EMAIL_PATTERN = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    /**
     * One account of any kind: a device visitor, an EG account, or a type "2"/"4" third-party
     * login. Logins and binds change its fields while it stays in users.
     */
    private static class User {
        final String uid;       // long uid
        final String shortUid;  // cp uid
        String username;        // EG account name, null until it has one
        String password;        // as sent (md5 of the password)
        String email;
        String fbId;            // Facebook app-scoped id sent at /login/fb
        /**
         * A TreeMap, so bindInfo lists types in key order. Each type holds at most one bind,
         * because bindThird refuses a second one.
         */
        final Map<String, String[]> third = new TreeMap<>(); // "2"/"4" -> {third id, third name}
        /**
         * An id is added only when no user holds it yet, so each device id belongs to at most one
         * user.
         */
        final Set<String> deviceIds = new LinkedHashSet<>();
        /**
         * Counts login() calls; the first one reports isRegistEvent "1".
         */
        int logins;

        /**
         * With seq 1, uid is 20000000001 and shortUid is 100001. Both stay unique because userSeq
         * only grows.
         */
        User(long seq) {
            uid = String.valueOf(20000000000L + seq);
            shortUid = String.valueOf(100000 + seq);
        }

        /**
         * Only the EG name and third binds count; an e-mail or device ids do not end visitor
         * status.
         */
        boolean isVisitor() {
            return username == null && third.isEmpty();
        }
    }

    /**
     * createOrder makes it unpaid for one user, and payByPoints sets paid once.
     */
    private static class Order {
        final String id;
        final User user;
        final String goodsId;
        boolean paid;

        Order(String id, User user, String goodsId) {
            this.id = id;
            this.user = user;
            this.goodsId = goodsId;
        }
    }

    /** A refusal: the answer carries this code and reason instead of a result. */
    private static class Refusal extends RuntimeException {
        /**
         * Sent as a string in the JSON "code" field. handle() still replies with HTTP 200 and puts
         * the message in "reason".
         */
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    /**
     * Null while stopped; start() and stop() swap it under the lock.
     */
    private HttpServer http;
    /**
     * Made again each time start() finds no running server, so a restart hands out a different
     * key.
     */
    private String googleKey;
    // Id counters keep counting across clear(), so an id saved by an earlier run never names a new user.
    private long userSeq;
    private long orderSeq;

    /**
     * A LinkedHashMap, so every byName/byDevice/byThird lookup returns the earliest-created match.
     */
    private final Map<String, User> users = new LinkedHashMap<>();      // long uid -> user
    /**
     * Only clear() removes entries. Each login adds a token, and a user's older tokens keep
     * working.
     */
    private final Map<String, User> tokens = new HashMap<>();           // access token -> user
    /**
     * Keyed by EG name, so a user without one has no balance at all.
     */
    private final Map<String, Integer> balances = new HashMap<>();      // username -> points
    private final Map<String, String> prices = new LinkedHashMap<>();   // goods id -> price
    /**
     * Besides /param/confirm, key in_review also drives /app/in_review.
     */
    private final Map<String, String> params = new LinkedHashMap<>();   // config key -> value
    private final List<String[]> adverts = new ArrayList<>();           // {id, img, url}
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /**
     * Keyed by URL path; handle() adds to it for every request, including refused and unknown
     * ones.
     */
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private String activityPage = DEFAULT_ACTIVITY_PAGE;

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:41234". */
    public synchronized String start() throws IOException {
        // A second call while running changes nothing and returns the same URL.
        if (http == null) {
            googleKey = newOrphanPublicKey();
            // Port 0 lets the system pick a free port. The single "/" context receives every path,
            // and answer() routes it.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            http.start();
        }
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Users, orders and the rest survive a stop, because only clear() drops them. A later start()
     * gets a new port and a new key.
     */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = http;
            http = null;
        }
        // Outside the lock: stop() waits for the dispatcher thread, which may be waiting for it.
        if (running != null) {
            // A delay of 0 closes the server without waiting for exchanges still in progress.
            running.stop(0);
        }
    }

    public synchronized void setParam(String key, String value) {
        params.put(key, value);
    }

    public synchronized void setPrice(String goodsId, String price) {
        prices.put(goodsId, price);
    }

    /** Points are cents: a price of 0.29 costs 29 points. */
    public synchronized void setBalance(String username, int points) {
        // For example, a balance of 100 after buying a 0.29 item leaves 71.
        balances.put(username, points);
    }

    public synchronized int balance(String username) {
        Integer points = balances.get(username);
        // An unknown name reads as 0, not as a refusal.
        return points == null ? 0 : points;
    }

    public synchronized void addAdvert(String id, String img, String url) {
        adverts.add(new String[]{id, img, url});
    }

    /** The page /activity/gene_url builds its finalUrl on (default DEFAULT_ACTIVITY_PAGE). */
    public synchronized void setActivityPage(String baseUrl) {
        activityPage = baseUrl;
    }

    /** The params received at this path (e.g. "/gameusersdk/login/eg"), one map per request, newest last. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        // A copy, so callers cannot change the log; each map in it is unmodifiable.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The feedback forms received and accepted, oldest first. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Forgets users, tokens, balances, prices, params, adverts, orders, feedback and the request log. */
    public synchronized void clear() {
        // userSeq, orderSeq, googleKey and the running server are kept.
        users.clear();
        tokens.clear();
        balances.clear();
        prices.clear();
        params.clear();
        adverts.clear();
        orders.clear();
        feedback.clear();
        requests.clear();
        activityPage = DEFAULT_ACTIVITY_PAGE;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        // Query string and body go into one map with the body parsed second, so a key sent in both
        // keeps the body's value.
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            // The request is logged before answering, so 404s and refusals also show up in
            // requests().
            requests.computeIfAbsent(path, k -> new ArrayList<>()).add(Collections.unmodifiableMap(p));

            JSONObject body = new JSONObject();
            try {
                JSONObject result = answer(path, p);
                // Only an unmatched path gives 404; its plain-text reply is not JSON.
                if (result == null) {
                    send(ex, 404, "not found");
                    return;
                }
                // "0" is sent as a string, like refusal codes.
                body.put("code", "0");
                body.put("result", result);
            } catch (Refusal r) {
                body.put("code", String.valueOf(r.code));
                body.put("reason", r.getMessage());
            }
            send(ex, 200, body.toString());
        } catch (JSONException | RuntimeException e) {
            // Any other failure in a handler, such as a price that is not a number, gives a
            // plain-text 500 with the exception text.
            send(ex, 500, "server error: " + e);
        } finally {
            // Runs on every path, including after a failed send.
            ex.close();
        }
    }

    /**
     * "a=1&b&c=x+y" gives a→1, b→"" and c→"x y". Empty pieces such as in "a&&b" are skipped, and a
     * repeated key keeps its last value.
     */
    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Only 200 replies are labelled JSON.
        ex.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        // Sends the exact byte length, so the body must be written in full below.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The result object for a known path (code 0), null for an unknown path; a Refusal for an error. */
    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        // Each path maps to one handler. A handler returns the result object or throws a Refusal.
        switch (path) {
            case "/gameusersdk/user/regist": return register(p);
            case "/gameusersdk/user/regist_bind": return registerBind(p);
            case "/gameusersdk/login/eg": return loginEg(p);
            case "/gameusersdk/login/android/device/v2": return loginDevice(p);
            // A fresh random id each call; nothing is stored.
            case "/gameusersdk/login/id/gene": return new JSONObject().put("android_id", UUID.randomUUID().toString());
            case "/gameusersdk/login/third": return loginThird(need(p, "third_id"), p.get("third_type"), p.get("third_name"), null);
            // The same as /login/third with the type fixed to "2"; in addition, fb_id is stored
            // for /login/cp_uid.
            case "/gameusersdk/login/fb": return loginThird(need(p, "third_id"), "2", p.get("third_name"), p.get("fb_id"));
            case "/gameusersdk/email/get": return emailGet(p);
            case "/gameusersdk/email/bind": return emailBind(p);
            case "/gameusersdk/user/email_reset_password": return emailResetPassword(p);
            case "/gameusersdk/bind/info": return bindInfo(p);
            case "/gameusersdk/bind/third": return bindThird(p);
            case "/gameusersdk/bind/rm": return bindRemove(p);
            case "/gameusersdk/param/confirm": return paramConfirm();
            case "/gameusersdk/app/in_review": return new JSONObject().put("review", inReview());
            case "/gamepaysdk/google_key/get": return new JSONObject().put("key", googleKey);
            case "/gamepaysdk/pay/sdk/google_pay":
                // Refused whatever parameters are sent.
                throw new Refusal(4010, "google purchase not verified: this server cannot check Google's signature");
            case "/gameusersdk/ad/get": return adverts();
            case "/gameusersdk/activity/gene_url": return activityUrl(p);
            case "/gamepaysdk/eg_pay/pre_data": return payPreData(p);
            case "/gamepaysdk/purchase_order/create": return createOrder(p);
            case "/gamepaysdk/pay/sdk/purchase_order/eg_pay": return payByPoints(p);
            case "/gamepaysdk/one_store/good": return oneStoreGood(p);
            case "/gameusersdk/feedback": return addFeedback(p);
            case "/gameusersdk/login/cp_uid": return cpUids(p);
            default: return null;
        }
    }

    // ---- users and logins ----

    private JSONObject register(Map<String, String> p) {
        // Name checks are exact and case-sensitive. No token is issued here, so the client logs in
        // afterwards through /login/eg.
        String name = need(p, "username");
        String password = need(p, "password");
        if (byName(name) != null) {
            throw new Refusal(2004, "username already exists");
        }
        User u = newUser();
        u.username = name;
        u.password = password;
        return new JSONObject();
    }

    private JSONObject registerBind(Map<String, String> p) {
        // Checks run in this order: token (3000), missing fields (2001), existing EG name (2009),
        // taken name (2004).
        User u = authed(p);
        String name = need(p, "username");
        String password = need(p, "password");
        if (u.username != null) {
            throw new Refusal(2009, "this user already has an EG account");
        }
        if (byName(name) != null) {
            throw new Refusal(2004, "username already exists");
        }
        u.username = name;
        u.password = password;
        return new JSONObject();
    }

    private JSONObject loginEg(Map<String, String> p) throws JSONException {
        User u = byName(need(p, "login_name"));
        if (u == null) {
            throw new Refusal(2002, "user does not exist");
        }
        // The stored password is compared exactly with the one sent, with no hashing here. A user
        // found by name always has one, because both register paths set it.
        if (!u.password.equals(p.get("password"))) {
            throw new Refusal(2007, "wrong password");
        }
        return login(u);
    }

    private JSONObject loginDevice(Map<String, String> p) throws JSONException {
        // The old id wins. Its user logs in if known; otherwise the new id's user does; otherwise
        // a new user is made.
        String oldId = p.get("old_device_id");
        String newId = p.get("new_device_id");
        if (empty(oldId) && empty(newId)) {
            throw new Refusal(2001, "no device id");
        }
        User u = empty(oldId) ? null : byDevice(oldId);
        if (u == null && !empty(newId)) {
            u = byDevice(newId);
        }
        if (u == null) {
            u = newUser();
        }
        // Ids not yet held by anyone are added to u. If old A belongs to user 3 and new B to user
        // 5, user 3 logs in and B stays with user 5. If A is unknown and B belongs to user 5, user
        // 5 logs in and gains A.
        for (String id : new String[]{oldId, newId}) {
            if (!empty(id) && byDevice(id) == null) {
                u.deviceIds.add(id);
            }
        }
        return login(u);
    }

    private JSONObject loginThird(String thirdId, String type, String name, String fbId) throws JSONException {
        // A bad type is refused before any lookup. /login/third passes third_type as sent, so null
        // is refused too.
        checkThirdType(type);
        User u = byThird(type, thirdId);
        if (u == null) {
            u = newUser();
            u.third.put(type, new String[]{thirdId, name == null ? "" : name});
        } else if (!empty(name)) {
            // Safe because byThird matched on this type. The stored name is replaced only by a
            // non-blank one.
            u.third.get(type)[1] = name;
        }
        if (!empty(fbId)) {
            u.fbId = fbId;
        }
        return login(u);
    }

    /** A new access token and the userinfo EGParserJson.parserLoginJson reads. */
    private JSONObject login(User u) throws JSONException {
        // Earlier tokens of this user are not revoked.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        u.logins++;
        JSONObject info = new JSONObject();
        info.put("isBindEmail", flag(u.email != null));
        info.put("isBindEgAccount", flag(u.username != null));
        info.put("isRegistEvent", flag(u.logins == 1));
        info.put("isVisitor", flag(u.isVisitor()));
        info.put("shortUid", u.shortUid);
        info.put("uid", u.uid);
        // Left out for users without an EG name.
        if (u.username != null) {
            info.put("username", u.username);
        }
        info.put("accessToken", token);
        return new JSONObject().put("userinfo", info);
    }

    // ---- e-mail ----

    private JSONObject emailGet(Map<String, String> p) throws JSONException {
        // The uid alone picks the user; no token is checked.
        User u = byUid(p);
        if (u.email == null) {
            throw new Refusal(2016, "no e-mail bound");
        }
        return new JSONObject().put("email", u.email);
    }

    private JSONObject emailBind(Map<String, String> p) {
        User u = byUid(p);
        String email = p.get("email");
        // The address is trimmed before matching and before storing. Format is checked before the
        // account's own e-mail (2026) and before use by another account (2006).
        if (email == null || !email.trim().matches(EMAIL_PATTERN)) {
            throw new Refusal(2017, "bad e-mail address");
        }
        email = email.trim();
        if (u.email != null) {
            throw new Refusal(2026, "this account already has an e-mail");
        }
        String address = email;
        // Compared without regard to case. u itself cannot match, because its e-mail is still null
        // here.
        if (users.values().stream().anyMatch(other -> address.equalsIgnoreCase(other.email))) {
            throw new Refusal(2006, "e-mail used by another account");
        }
        u.email = email;
        return new JSONObject();
    }

    private JSONObject emailResetPassword(Map<String, String> p) {
        String name = need(p, "username");
        String email = need(p, "email").trim();
        User u = byName(name);
        if (u == null) {
            throw new Refusal(2002, "user does not exist");
        }
        // Only checks that name and e-mail match, ignoring case; nothing is changed or sent. A
        // user without an e-mail gets 2017.
        if (!email.equalsIgnoreCase(u.email)) {
            throw new Refusal(2017, "e-mail does not match the account");
        }
        return new JSONObject();
    }

    // ---- binds ----

    private JSONObject bindInfo(Map<String, String> p) throws JSONException {
        User u = byUid(p);
        JSONObject binds = new JSONObject();
        // Key "0" is the EG name; keys "2"/"4" give the stored third name, which may be "".
        if (u.username != null) {
            binds.put("0", u.username);
        }
        for (Map.Entry<String, String[]> e : u.third.entrySet()) {
            binds.put(e.getKey(), e.getValue()[1]);
        }
        return new JSONObject().put("bind_info", binds);
    }

    private JSONObject bindThird(Map<String, String> p) {
        User u = byUid(p);
        String thirdId = need(p, "third_id");
        String type = p.get("third_type");
        checkThirdType(type);
        User owner = byThird(type, thirdId);
        // A third id may be bound to only one user. Binding the same one again to its owner still
        // fails below with 2028.
        if (owner != null && owner != u) {
            throw new Refusal(2027, "this third-party account is bound to another user");
        }
        if (u.third.containsKey(type)) {
            throw new Refusal(2028, "this user already has a bind of that type");
        }
        String name = p.get("third_name");
        u.third.put(type, new String[]{thirdId, name == null ? "" : name});
        return new JSONObject();
    }

    private JSONObject bindRemove(Map<String, String> p) {
        User u = byUid(p);
        String type = p.get("third_type");
        checkThirdType(type);
        if (!u.third.containsKey(type)) {
            throw new Refusal(2001, "no bind of that type");
        }
        // A user without an EG name must keep at least one bind; device ids do not count. A user
        // with an EG name may drop every bind.
        if (u.username == null && u.third.size() == 1) {
            throw new Refusal(2029, "this bind is the account's last way in");
        }
        u.third.remove(type);
        return new JSONObject();
    }

    // ---- config, adverts, activity page ----

    private JSONObject paramConfirm() throws JSONException {
        JSONArray list = new JSONArray();
        // Sent in the order the keys were first set.
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The SDK URL-decodes each value, so it is sent encoded and arrives as it was set.
            list.put(new JSONObject().put("paramKey", e.getKey())
                    .put("paramValue", URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)));
        }
        return new JSONObject().put("paramInfoList", list);
    }

    private String inReview() {
        String review = params.get("in_review");
        // Unset or blank gives "no"; any other value is passed through as set.
        return empty(review) ? "no" : review;
    }

    private JSONObject adverts() throws JSONException {
        JSONArray ads = new JSONArray();
        for (String[] ad : adverts) {
            ads.put(new JSONObject().put("id", ad[0]).put("img", ad[1]).put("url", ad[2]));
        }
        return new JSONObject().put("ads", ads);
    }

    private JSONObject activityUrl(Map<String, String> p) throws JSONException {
        String token = p.get("token");
        // This endpoint reads the token from "token" rather than "access_token", and no uid is
        // checked.
        User u = token == null ? null : tokens.get(token);
        if (u == null) {
            throw new Refusal(3000, "bad access token");
        }
        JSONObject game;
        try {
            game = new JSONObject(need(p, "params"));
        } catch (JSONException e) {
            throw new Refusal(2001, "params is not a JSON object");
        }
        // Base P gives "P?token=…", and base "P?x=1" gives "P?x=1&token=…".
        StringBuilder url = new StringBuilder(activityPage).append(activityPage.contains("?") ? "&" : "?");
        url.append("token=").append(enc(token));
        // Sorted by key so the URL is stable. For example, {"b":2,"a":"x y"} appends "&a=x+y&b=2".
        // Values go through String.valueOf, so nested objects appear as their JSON text.
        Map<String, String> sorted = new TreeMap<>();
        for (java.util.Iterator<String> keys = game.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sorted.put(key, String.valueOf(game.get(key)));
        }
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            url.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return new JSONObject().put("finalUrl", url.toString());
    }

    // ---- balances, prices, orders, payment ----

    private JSONObject payPreData(Map<String, String> p) throws JSONException {
        User u = authed(p);
        // Refused with 4017 when no price is set. Both values go back as strings, and a user
        // without an EG name shows 0 points.
        String price = priceOf(need(p, "good_id"));
        int points = u.username == null ? 0 : balance(u.username);
        return new JSONObject().put("egPoint", String.valueOf(points)).put("price", price);
    }

    private JSONObject createOrder(Map<String, String> p) throws JSONException {
        User u = authed(p);
        String goodsId = need(p, "goods_id");
        // The first order is "EG1000001" followed by the first 8 hex digits of a random UUID. The
        // price is not checked until payment.
        String id = "EG" + (1000000 + ++orderSeq) + UUID.randomUUID().toString().substring(0, 8);
        orders.put(id, new Order(id, u, goodsId));
        return new JSONObject().put("orderId", id);
    }

    private JSONObject payByPoints(Map<String, String> p) throws JSONException {
        User u = authed(p);
        Order order = orders.get(need(p, "order_id"));
        // Another user's order is refused the same way as an unknown id.
        if (order == null || order.user != u) {
            throw new Refusal(2001, "unknown order");
        }
        if (order.paid) {
            throw new Refusal(2001, "order already paid");
        }
        if (u.username == null) {
            throw new Refusal(2010, "no EG account bound");
        }
        // The pay password is the EG login password stored at registration.
        if (!u.password.equals(p.get("password"))) {
            throw new Refusal(2007, "wrong pay password");
        }
        // For example, a price of 0.29 costs 29 points, so a balance of 100 leaves 71.
        int cost = points(priceOf(order.goodsId));
        int have = balance(u.username);
        if (have < cost) {
            throw new Refusal(4003, "not enough points");
        }
        // The balance changes only after every check passes, so a refused payment leaves it and
        // the order untouched.
        balances.put(u.username, have - cost);
        order.paid = true;
        return new JSONObject().put("orderId", order.id).put("egPoint", String.valueOf(have - cost));
    }

    private JSONObject oneStoreGood(Map<String, String> p) throws JSONException {
        String goodsId = need(p, "good_id");
        // Called only to refuse goods without a price (4017); the price itself is not returned.
        priceOf(goodsId);
        // The goods id is echoed as the EG id, the store id and the title.
        JSONObject good = new JSONObject().put("egGoodsId", goodsId)
                .put("oneStoreGoodsId", goodsId).put("oneStoreGoodsTitle", goodsId);
        return new JSONObject().put("oneStoreGood", good);
    }

    private String priceOf(String goodsId) {
        String price = prices.get(goodsId);
        if (price == null) {
            throw new Refusal(4017, "no price set for goods " + goodsId);
        }
        return price;
    }

    private static int points(String price) {
        // "0.29" gives 29, "1" gives 100, and "0.295" rounds half-up to 30. A non-numeric price or
        // one beyond int range throws and becomes a 500 in handle().
        return new BigDecimal(price).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    // ---- feedback, Facebook ids ----

    private JSONObject addFeedback(Map<String, String> p) {
        // Subject and content are checked before the uid, and blank counts as missing.
        if (empty(p.get("subject")) || empty(p.get("content"))) {
            throw new Refusal(2001, "subject and content are needed");
        }
        // The SDK sends the cp uid (shortUid) here.
        String uid = need(p, "uid");
        // The long uid is accepted as well as the cp uid.
        if (users.values().stream().noneMatch(u -> uid.equals(u.shortUid) || uid.equals(u.uid))) {
            throw new Refusal(2002, "user does not exist");
        }
        // Stores every parameter sent, uid included, as an unmodifiable copy.
        feedback.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
        return new JSONObject();
    }

    private JSONObject cpUids(Map<String, String> p) throws JSONException {
        JSONArray fbIds;
        try {
            fbIds = new JSONArray(need(p, "fb_ids"));
        } catch (JSONException e) {
            throw new Refusal(2001, "fb_ids is not a JSON array");
        }
        JSONObject map = new JSONObject();
        for (int i = 0; i < fbIds.length(); i++) {
            // Non-string entries are read as their text. Ids that match no user are left out of
            // the map.
            String fbId = fbIds.optString(i);
            for (User u : users.values()) {
                // Only users who still hold a type "2" bind are mapped. When several users share
                // an fb id, the latest created wins, because put overwrites.
                if (fbId.equals(u.fbId) && u.third.containsKey("2")) {
                    map.put(fbId, u.shortUid);
                }
            }
        }
        return new JSONObject().put("fbIdMapCpUid", map);
    }

    // ---- helpers ----

    private User newUser() {
        // Pre-increment, so the first user gets sequence 1.
        User u = new User(++userSeq);
        users.put(u.uid, u);
        return u;
    }

    /** The user named by uid + access_token; 3000 when the token does not belong to that uid. */
    private User authed(Map<String, String> p) {
        String token = p.get("access_token");
        User u = token == null ? null : tokens.get(token);
        // Token and uid must name the same user; a valid token sent with another uid is refused.
        if (u == null || !u.uid.equals(p.get("uid"))) {
            throw new Refusal(3000, "bad access token");
        }
        return u;
    }

    /** The user named by the long uid alone (trusted); 2002 when unknown. */
    private User byUid(Map<String, String> p) {
        // No token is needed.
        User u = users.get(need(p, "uid"));
        if (u == null) {
            throw new Refusal(2002, "user does not exist");
        }
        return u;
    }

    private User byName(String name) {
        return users.values().stream().filter(u -> name.equals(u.username)).findFirst().orElse(null);
    }

    private User byDevice(String deviceId) {
        return users.values().stream().filter(u -> u.deviceIds.contains(deviceId)).findFirst().orElse(null);
    }

    private User byThird(String type, String thirdId) {
        return users.values().stream().filter(u -> u.third.containsKey(type) && u.third.get(type)[0].equals(thirdId))
                .findFirst().orElse(null);
    }

    private static void checkThirdType(String type) {
        // Null or any other value is refused.
        if (!"2".equals(type) && !"4".equals(type)) {
            throw new Refusal(2008, "third_type must be 2 (Facebook) or 4 (Google)");
        }
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        // Whitespace-only counts as missing, but a value that passes is returned untrimmed.
        if (empty(value)) {
            throw new Refusal(2001, "missing " + key);
        }
        return value;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String enc(String s) {
        // Spaces become "+", and reserved characters become %XX.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The base64 X.509 public half of a fresh RSA pair; the private half is dropped here, unseen. */
    private static String newOrphanPublicKey() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            // Java platforms must support 2048-bit RSA key pairs, so this is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
