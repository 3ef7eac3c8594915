/*
 * Serves each POST under /api/ from one synchronized handler. failNext can make the next call to a
 * path return a bare status. Otherwise the body is decrypted and answer dispatches on the path,
 * and a body that fails to decrypt or parse gets a 400 reply. The /api/auth call checks that dt
 * decrypts to token and issues a random approval mapped to the request's scope. Every other call
 * must present such an approval, which is removed on first use. Login, forgotten-password and
 * web-cookie calls put new sessions into the shared sessions map and pass their Set-Cookie back
 * through the setCookie field, which is cleared at the start of each request. The remaining calls
 * find the member by uid. The public helpers let a test add members and notices and read back SMS
 * codes and orders.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valdanex.EHealthpay.network.ApiConfig;
import com.valdanex.EHealthpay.utils.AesCrypto;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the E-HealthPay API server, which cannot be had; used by the start and the tests.
 * A plain HTTP server on 127.0.0.1 (a free port) that answers every call of network.ApiService:
 * it decrypts the AES bodies with the app's AesCrypto, issues one-time approvals and accepts only
 * those, keeps members, SMS codes, Set-Cookie sessions, orders and notifications in memory.
 * Replies are HTTP 200 with status_code "200" on success, or an error code and msg.
 * Any other request (the pages WebViews load) gets an empty HTML page.
 * start() points the app at it through the system property ApiConfig.ROOT_PROPERTY.
 */
public class ApiServer {

    private static class Member {
        String uid;
        String account;
        String pwd;
        String smsCode = "";
        boolean verified;
    }

    private static class Notice {
        String id;
        String type;
        boolean read;
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Member> members = new HashMap<>();        // 帳號 -> 會員
    private final Map<String, String> approvals = new HashMap<>();      // 授權碼 -> 申請時的帳號
    private final Map<String, String> sessions = new HashMap<>();       // "名稱=值" -> 帳號
    private final Map<String, String> orders = new HashMap<>();         // 訂單編號 -> 醫院代碼
    private final Map<String, List<Notice>> notices = new HashMap<>();  // 帳號 -> 通知
    private final Map<String, Integer> failures = new HashMap<>();      // 路徑 -> 下一次回覆的 HTTP 狀態
    private int lastId = 10000;
    private String setCookie;
    private HttpServer server;

    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer();
        api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.server.createContext("/", api::handle);
        api.server.start();
        System.setProperty(ApiConfig.ROOT_PROPERTY, "http://127.0.0.1:" + api.server.getAddress().getPort() + "/");
        return api;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(ApiConfig.ROOT_PROPERTY);
    }

    /** Adds a member (password as typed in the app); returns its uid. */
    public synchronized String addMember(String account, String pwd, boolean verified) {
        Member m = new Member();
        m.uid = nextId();
        m.account = account;
        m.pwd = pwd;
        m.verified = verified;
        members.put(account, m);
        notices.put(account, new ArrayList<>());
        return m.uid;
    }

    /** Adds an unread notification of type "news" or "msg"; returns its id. */
    public synchronized String addNotification(String account, String type) {
        Notice n = new Notice();
        n.id = nextId();
        n.type = type;
        notices.get(account).add(n);
        return n.id;
    }

    /** The last SMS code sent to the account, as the phone would receive it. */
    public synchronized String lastSmsCode(String account) {
        return members.get(account).smsCode;
    }

    /** The hospital id an order was made for, or null. */
    public synchronized String hospitalOf(String order) {
        return orders.get(order);
    }

    /** The next request to path (such as "/api/login") gets this HTTP status and no JSON, as a failing server gives. */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("POST") || !path.startsWith("/api/")) {
            send(ex, "text/html; charset=utf-8", "<html><body></body></html>");
            return;
        }
        Integer failure = failures.remove(path);
        if (failure != null) {
            // 出錯的回覆照樣帶 cookie（閘道所設，伺服器不保留）
            ex.getResponseHeaders().add("Set-Cookie", "gateway=" + UUID.randomUUID() + "; path=/");
            ex.sendResponseHeaders(failure, -1);
            ex.close();
            return;
        }
        setCookie = null;
        Map<String, String> out;
        try {
            out = answer(path, read(ex), ex.getRequestHeaders().getFirst("Cookie"));
        } catch (Exception e) {
            out = reply("400", "資料格式錯誤");
        }
        if (setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        send(ex, "application/json; charset=utf-8", gson.toJson(out));
    }

    // 表單取 data 欄位，其他為整個內容；解密後為 JSON
    private JsonObject read(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    body = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
        }
        return JsonParser.parseString(AesCrypto.decrypt(body)).getAsJsonObject();
    }

    private Map<String, String> answer(String path, JsonObject in, String cookie) throws Exception {
        if (path.equals("/api/auth")) {
            // 簽章為以協定金鑰加密的時間戳
            String token = str(in, "token");
            if (token.isEmpty() || !AesCrypto.decrypt(str(in, "dt")).equals(token)) {
                return reply("401", "簽章錯誤");
            }
            String approval = UUID.randomUUID().toString().replace("-", "");
            approvals.put(approval, str(in, "scope"));
            Map<String, String> out = reply("200", "授權成功");
            out.put("approval", approval);
            return out;
        }
        String scope = approvals.remove(str(in, "approval"));
        if (scope == null) {
            return reply("401", "授權碼無效，請重新操作");
        }
        Member m = members.get(str(in, "account"));
        Member byUid = null;
        for (Member each : members.values()) {
            if (each.uid.equals(str(in, "uid"))) {
                byUid = each;
            }
        }
        Map<String, String> out;
        switch (path) {
            case "/api/login":
                if (m == null || !m.pwd.equals(str(in, "pwd"))) {
                    // 如同網站，登入的回應一律帶 session cookie
                    setCookie = newSession("guest_session", "");
                    return reply("401", "帳號或密碼錯誤");
                }
                setCookie = newSession("member_session", m.account);
                out = reply("200", "登入成功");
                out.put("uid", m.uid);
                return out;
            case "/api/addMember":
                if (str(in, "account").isEmpty() || str(in, "pwd").isEmpty()) {
                    return reply("400", "請輸入帳號及密碼");
                }
                if (m != null) {
                    return reply("409", "此帳號已註冊");
                }
                String uid = addMember(str(in, "account"), str(in, "pwd"), false);
                m = members.get(str(in, "account"));
                out = reply("200", "註冊成功，請輸入簡訊驗證碼");
                out.put("uid", uid);
                out.put("code", sendSms(m));
                return out;
            case "/api/forgetPassword":
                if (m == null) {
                    // 如同登入，忘記密碼的回應一律帶 session cookie
                    setCookie = newSession("guest_session", "");
                    return reply("404", "查無此帳號");
                }
                setCookie = newSession("reset_session", m.account);
                out = reply("200", "驗證碼已發送");
                out.put("method", "sms");
                out.put("code", sendSms(m));
                return out;
            case "/api/resetPassword":
                // 以忘記密碼時設定的 cookie 找回帳號
                String key = cookie == null ? "" : cookie.split(";")[0].trim();
                String account = key.startsWith("reset_session=") ? sessions.get(key) : null;
                if (account == null) {
                    return reply("401", "請重新取得驗證碼");
                }
                m = members.get(account);
                if (!m.smsCode.equals(str(in, "sms_code"))) {
                    return reply("401", "驗證碼錯誤");
                }
                m.pwd = str(in, "pwd");
                sessions.remove(key);
                return reply("200", "密碼已重設，請重新登入");
            case "/api/webCookies":
                m = members.get(scope);
                if (m == null) {
                    return reply("401", "請先登入");
                }
                setCookie = newSession("web_session", m.account);
                return reply("200", "取得成功");
        }
        // 以下皆以 uid 指定會員
        if (byUid == null) {
            return reply("404", "查無此會員");
        }
        m = byUid;
        switch (path) {
            case "/api/checkVerified":
                out = reply("200", m.verified ? "已驗證" : "尚未驗證");
                out.put("hasVerified", String.valueOf(m.verified));
                return out;
            case "/api/smsResend":
                if (!m.account.equals(str(in, "account"))) {
                    return reply("404", "查無此會員");
                }
                out = reply("200", "驗證碼已發送");
                out.put("method", "sms");
                out.put("code", sendSms(m));
                return out;
            case "/api/checkResend":
                if (m.smsCode.isEmpty() || !m.smsCode.equals(str(in, "sms_code"))) {
                    return reply("401", "驗證碼錯誤");
                }
                m.verified = true;
                out = reply("200", "驗證成功");
                out.put("uid", m.uid);
                return out;
            case "/api/updatePassword":
                if (!m.pwd.equals(str(in, "old_pwd"))) {
                    return reply("401", "原密碼錯誤");
                }
                m.pwd = str(in, "pwd");
                return reply("200", "密碼已修改");
            case "/api/logout":
                sessions.values().removeIf(m.account::equals);
                return reply("200", "已登出");
            case "/api/order":
                if (str(in, "hospital").isEmpty()) {
                    return reply("400", "無效的醫院代碼");
                }
                String order = nextId();
                orders.put(order, str(in, "hospital"));
                out = reply("200", "訂單已建立");
                out.put("order", order);
                return out;
            case "/api/unRead":
                int count = 0;
                for (Notice n : notices.get(m.account)) {
                    if (!n.read) {
                        count++;
                    }
                }
                out = reply("200", "");
                out.put("un_read", String.valueOf(count));
                return out;
            case "/api/notifyState":
                // element 為以逗號分隔的通知編號，flag 為種類（news、msg）
                String act = str(in, "act");
                if (!act.equals("update") && !act.equals("delete")) {
                    return reply("400", "無效的動作");
                }
                List<String> ids = Arrays.asList(str(in, "element").split(","));
                Iterator<Notice> it = notices.get(m.account).iterator();
                while (it.hasNext()) {
                    Notice n = it.next();
                    if (n.type.equals(str(in, "flag")) && ids.contains(n.id)) {
                        if (act.equals("update")) {
                            n.read = true;
                        } else {
                            it.remove();
                        }
                    }
                }
                return reply("200", act.equals("update") ? "已設為已讀" : "已刪除");
        }
        return reply("404", "無此功能");
    }

    private String sendSms(Member m) {
        m.smsCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        return m.smsCode;
    }

    // 新的 session，一天後到期；回傳 Set-Cookie 的值
    private String newSession(String name, String account) {
        String pair = name + "=" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(pair, account);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return pair + "; expires=" + format.format(new Date(System.currentTimeMillis() + 86400000L)) + "; path=/";
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> reply(String status, String msg) {
        Map<String, String> out = new HashMap<>();
        out.put("status_code", status);
        out.put("msg", msg);
        return out;
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
