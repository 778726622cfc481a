/*
 * Stand-in for the game's passport server, payment server and BI/RUM collectors, which cannot be
 * had here. It serves on 127.0.0.1 only and keeps all state in memory.
 */
package com.obterex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers POST /passport/client, /passport/server, /payment, /bi and /rum.
 */
public class GameServer {

    static final int INVALID_SESSION = 1102;
    static final int UNKNOWN_ACCOUNT_TYPE = 1106;
    static final int EMAIL_NOT_FOUND = 1108;
    static final int WRONG_PASSWORD = 1109;
    static final int EMAIL_ALREADY_EXISTS = 1111;
    static final int BAD_SIGNATURE = 1119;
    static final int ERROR_UNSPECIFIC = 9999;

    private static final String[] PAYMENT_REQUIRED =
            {"appid", "uid", "product_id", "signature", "signed_data", "through_cargo", "extension"};
    private static final String[] PAYMENT_ECHOED = {"uid", "product_id", "through_cargo", "amount", "currency_code"};

    private static class Account {
        String fpid;
        long createdTs;
        String email;
        String password;
        String guid;
        final Set<String> sns = new HashSet<>();
    }

    private record Session(String fpid, long expiresAt) {}

    /** Ends a request with {"status":0,"error":code}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String gameId;
    private final String gameKey;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private final List<String> biRecords = new ArrayList<>();
    private final List<String> rumRecords = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private long nextFpid = 1000001;
    private long sessionExpireIn = 86400;
    private List<String> signinMethods = List.of("express", "email", "vk", "wechat", "facebook");
    private boolean paymentDown;

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public GameServer(int port, String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/passport/client", this::passport);
        route("/passport/server", this::passport);
        route("/payment", (ex, body) -> payment(parseForm(body)));
        route("/bi", (ex, body) -> record(biRecords, "bi", body));
        route("/rum", (ex, body) -> record(rumRecords, "rum", body));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setSessionExpireIn(long seconds) {
        sessionExpireIn = seconds;
    }

    public synchronized void setSigninMethods(List<String> methods) {
        signinMethods = List.copyOf(methods);
    }

    /** While down, /payment answers HTTP 503 with an empty body. */
    public synchronized void setPaymentDown(boolean down) {
        paymentDown = down;
    }

    public synchronized int accountCount() {
        return accounts.size();
    }

    public synchronized String findFpidByEmail(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.fpid;
    }

    /** Accepted payments: the request parameters plus order_id and purchase_token. */
    public synchronized List<Map<String, String>> getPayments() {
        return new ArrayList<>(payments);
    }

    public synchronized List<String> getBiRecords() {
        return new ArrayList<>(biRecords);
    }

    public synchronized List<String> getRumRecords() {
        return new ArrayList<>(rumRecords);
    }

    /** Emails for which reset_password was accepted, in order. */
    public synchronized List<String> getResetRequests() {
        return new ArrayList<>(resetRequests);
    }

    /** Serves POSTs on path under the lock; a null answer is HTTP 503 with an empty body. */
    private void route(String path, BiFunction<HttpExchange, String, String> handler) {
        server.createContext(path, ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean isPost = "POST".equals(ex.getRequestMethod());
            String answer = null;
            if (isPost) {
                synchronized (this) {
                    answer = handler.apply(ex, body);
                }
            }
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            if (answer != null) {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(!isPost ? 405 : answer == null ? 503 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String passport(HttpExchange ex, String body) {
        Map<String, String> p = parseForm(body);
        try {
            check(signatureOk(ex.getRequestHeaders().getFirst("Authorization"), p), BAD_SIGNATURE);
            return ok(dispatch(p));
        } catch (Fail f) {
            return error(f.code);
        }
    }

    private Map<String, Object> dispatch(Map<String, String> p) {
        switch (p.getOrDefault("method", "")) {
            case "express_signin": {
                String guid = p.containsKey("guid") ? p.get("guid") : need(p, "origin_guid");
                Account a = find(x -> guid.equals(x.guid));
                boolean isNew = a == null;
                if (isNew) {
                    a = create();
                    a.guid = guid;
                }
                Map<String, Object> d = login(a, isNew);
                if (a.email != null) {
                    d.put("email", a.email);
                }
                return d;
            }
            case "signin": {
                Account a = byEmail(need(p, "email"));
                check(a != null, EMAIL_NOT_FOUND);
                return login(checkPassword(a, need(p, "password")), false);
            }
            case "signup": {
                String email = need(p, "email");
                String password = need(p, "password");
                Account owner = byEmail(email);
                if (p.containsKey("fpid")) {
                    // a bind: answers the owner's login when the email is taken, the SDK compares fpids
                    Account self = account(p.get("fpid"));
                    if (owner != null) {
                        return login(checkPassword(owner, password), false);
                    }
                    self.email = email;
                    self.password = password;
                    return login(self, false);
                }
                check(owner == null, EMAIL_ALREADY_EXISTS);
                Account a = create();
                a.email = email;
                a.password = password;
                return login(a, true);
            }
            case "login_with_sns": {
                String platformId = need(p, "platform_id");
                need(p, "access_token");
                Account owner = find(x -> x.sns.contains(platformId));
                if (owner == null && p.containsKey("fpid")) {
                    owner = account(p.get("fpid"));
                    owner.sns.add(platformId);
                }
                if (owner != null) {
                    return login(owner, false);
                }
                check(!"true".equals(p.get("do_not_create")), UNKNOWN_ACCOUNT_TYPE);
                Account a = create();
                a.sns.add(platformId);
                return login(a, true);
            }
            case "check_session": {
                Session s = session(need(p, "session_key"));
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("fpid", s.fpid());
                d.put("expire_in", s.expiresAt() - now());
                return d;
            }
            case "unbind": {
                Account a = account(session(need(p, "session_key")).fpid());
                if (p.containsKey("email")) {
                    check(p.get("email").equals(a.email), ERROR_UNSPECIFIC);
                    a.email = null;
                    a.password = null;
                } else {
                    check(a.sns.remove(need(p, "platform_id")), ERROR_UNSPECIFIC);
                }
                return login(a, false);
            }
            case "change_password": {
                Account a = account(need(p, "fpid"));
                String oldPassword = need(p, "old_password");
                String newPassword = need(p, "new_password");
                check(a.password != null, ERROR_UNSPECIFIC);
                checkPassword(a, oldPassword).password = newPassword;
                return data("fpid", a.fpid);
            }
            case "reset_password": {
                String email = need(p, "email");
                Account a = byEmail(email);
                check(a != null, EMAIL_NOT_FOUND);
                resetRequests.add(email);
                return data("fpid", a.fpid);
            }
            case "retrieve_signin_methods":
                need(p, "game_id");
                return data("signin_methods", signinMethods);
            default:
                throw new Fail(ERROR_UNSPECIFIC);
        }
    }

    private String payment(Map<String, String> p) {
        if (paymentDown) {
            return null;
        }
        String orderId = jsonString(p.get("signed_data"), "orderId");
        for (String name : PAYMENT_REQUIRED) {
            if (!p.containsKey(name) || orderId == null) {
                return error(ERROR_UNSPECIFIC);
            }
        }
        Map<String, String> payment = new LinkedHashMap<>(p);
        payment.put("order_id", orderId);
        payment.put("purchase_token", jsonString(p.get("signed_data"), "purchaseToken"));
        payments.add(payment);
        Map<String, Object> d = data("order_id", orderId);
        for (String name : PAYMENT_ECHOED) {
            if (p.containsKey(name)) {
                d.put(name, p.get(name));
            }
        }
        return ok(d);
    }

    private String record(List<String> records, String name, String body) {
        records.add(body);
        System.out.println("[" + name + "] " + body.replace('\n', ' '));
        return "{\"status\":1}";
    }

    /** A new session for the account, as every login-like answer carries it. */
    private Map<String, Object> login(Account a, boolean isNew) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String key = HexFormat.of().formatHex(bytes);
        long now = now();
        sessions.put(key, new Session(a.fpid, now + sessionExpireIn));
        Map<String, Object> d = data("fpid", a.fpid);
        d.put("session_key", key);
        d.put("session_expire_in", sessionExpireIn);
        d.put("server_time", now);
        d.put("created_ts", a.createdTs);
        d.put("is_new", isNew);
        return d;
    }

    private Account create() {
        Account a = new Account();
        a.fpid = String.valueOf(nextFpid++);
        a.createdTs = now();
        accounts.put(a.fpid, a);
        return a;
    }

    private Account find(Predicate<Account> test) {
        return accounts.values().stream().filter(test).findFirst().orElse(null);
    }

    private Account byEmail(String email) {
        return find(x -> email.equals(x.email));
    }

    private static Account checkPassword(Account a, String password) {
        check(password.equals(a.password), WRONG_PASSWORD);
        return a;
    }

    /** The account of this fpid; an unknown fpid fails with 9999. */
    private Account account(String fpid) {
        Account a = accounts.get(fpid);
        check(a != null, ERROR_UNSPECIFIC);
        return a;
    }

    /** The live session of this key; an unknown or expired key fails with 1102. */
    private Session session(String key) {
        Session s = sessions.get(key);
        check(s != null && s.expiresAt() > now(), INVALID_SESSION);
        return s;
    }

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        check(value != null, ERROR_UNSPECIFIC);
        return value;
    }

    private static void check(boolean ok, int code) {
        if (!ok) {
            throw new Fail(code);
        }
    }

    /** Checks "FP <game_id>:<hmac>" over "k1=v1&k2=v2..." in body order, unencoded. */
    private boolean signatureOk(String header, Map<String, String> p) {
        String prefix = "FP " + gameId + ":";
        if (header == null || !header.startsWith(prefix)) {
            return false;
        }
        String signed = p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(header.substring(prefix.length()));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** The string value of a field of a flat JSON text, or null. */
    private static String jsonString(String json, String field) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, Object> data(String key, Object value) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put(key, value);
        return d;
    }

    private static String ok(Map<String, Object> data) {
        return "{\"status\":1,\"data\":" + json(data) + "}";
    }

    private static String error(int code) {
        return "{\"status\":0,\"error\":" + code + "}";
    }

    /** Writes maps, lists, strings, numbers and booleans as JSON. */
    private static String json(Object o) {
        if (o instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List<?> list) {
            return list.stream().map(GameServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (!(o instanceof String s)) {
            return String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        }
        return sb.append('"').toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Serves alone on -Dpassport.port (default 18080), with -Dpassport.game_id and -Dpassport.game_key. */
    public static void main(String[] args) throws IOException {
        String gameId = System.getProperty("passport.game_id", "1");
        String gameKey = System.getProperty("passport.game_key", "example-game-key");
        GameServer s = new GameServer(Integer.getInteger("passport.port", 18080), gameId, gameKey);
        System.out.println("game_id=" + gameId + " game_key=" + gameKey);
        for (String path : new String[] {"/passport/client", "/passport/server", "/payment", "/bi", "/rum"}) {
            System.out.println("http://127.0.0.1:" + s.getPort() + path);
        }
    }
}
