// Stands in for the app's server: every call the app makes, plus /stub/... endpoints for the other parties.
package xyz.garritro.rentgen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    static final class Err extends RuntimeException {
        final int code;
        Err(int code, String detail) { super(detail); this.code = code; }
    }

    static final class Acc {
        int id;
        String username, role = "user", salt, hash, email = "", totpSecret = "", totpPending = "";
        String tgId = "", tgUser = "", muteReason = "", avatar = "", plan = "free", planName = "Free", price = "0 ₽";
        boolean emailVerified, totpOn, tgNotify = true;
        int dailyLimit = 5;
        long mutedUntil;
        final List<JSONObject> notes = new ArrayList<>();
    }

    static final class Tg {
        String id, poll, mode, status = "pending", error = "", tgId, tgUser;
        Acc linkTo, result;
        long expires;
        boolean read;
    }

    static final class Ticket {
        int id;
        Acc author;
        String subject, status = "open";
        long updated;
        final List<JSONObject> messages = new ArrayList<>();
    }

    // role → level, badge, label (levels and badges as ApiClient.roleLevelFor / roleBadgeFor)
    private static final String[][] ROLES = {
        {"root", "7", "👑 ROOT", "Root"}, {"founder", "6", "🔥 ОСНОВАТЕЛЬ 6", "Основатель"},
        {"ga", "5", "💠 ГА 5", "Главный администратор"}, {"zga", "4", "⚡ ЗГА 4", "Заместитель ГА"},
        {"admin", "2", "🛡️ АДМИН 2", "Администратор"}, {"moderator", "1", "🛠️ МОДЕР 1", "Модератор"},
        {"user", "0", "👤 USER", "Пользователь"}};
    private static final Pattern BUILD = Pattern.compile("\\((\\d+)\\)");
    private static final Pattern APK = Pattern.compile("(\\d+)(?:-(.+))?\\.apk");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "rentgen-stub");
        t.setDaemon(true);
        return t;
    });
    private final File dir = new File(System.getProperty("rentgen.stub.dir", "stubs"));
    private final File uploads;
    private final List<Acc> accounts = new ArrayList<>();
    private final Map<String, Acc> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final JSONArray mailbox = new JSONArray();
    private final Map<String, Object[]> challenges = new HashMap<>();
    private final Map<String, Tg> telegram = new HashMap<>();
    private final Map<String, Object[]> qrs = new HashMap<>();
    private final List<JSONObject> bugs = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private int nextId = 1;

    private StubServer(int port) throws Exception {
        JSONArray seed = new JSONObject(read(new File(dir, "data/accounts.json"))).getJSONArray("accounts");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            Acc a = newAccount(s.getString("username"), s.getString("password"), s.optString("role", "user"));
            a.email = s.optString("email", "");
            a.emailVerified = s.optBoolean("email_verified", !a.email.isEmpty());
            a.avatar = s.optString("avatar", "");
            a.plan = s.optString("plan", a.plan);
            a.planName = s.optString("plan_name", a.planName);
            a.price = s.optString("price_display", a.price);
            a.dailyLimit = s.optInt("daily_limit", a.dailyLimit);
        }
        uploads = Files.createTempDirectory("rentgen-stub-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Rentgen stub server: " + s.base());
        Thread.currentThread().join();
    }

    // ── HTTP plumbing ──────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            JSONObject b = new JSONObject();
            if (!p.equals("/bugs/upload")) {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!raw.isEmpty()) {
                    try { b = new JSONObject(raw); } catch (Exception e) { throw new Err(400, "Некорректный JSON"); }
                }
            }
            Object res;
            synchronized (this) { res = route(ex, m, p, q, b); }
            if (res instanceof File) sendFile(ex, (File) res);
            else send(ex, 200, res.toString());
        } catch (Err e) {
            send(ex, e.code, o("detail", e.getMessage()).toString());
        } catch (Exception e) {
            send(ex, 500, o("detail", "Внутренняя ошибка сервера: " + e).toString());
        }
    }

    private static void send(HttpExchange ex, int code, String json) {
        try {
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {
        } finally { ex.close(); }
    }

    private static void sendFile(HttpExchange ex, File f) throws Exception {
        String n = f.getName();
        ex.getResponseHeaders().set("Content-Type", n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : n.endsWith(".png") ? "image/png"
                : n.endsWith(".css") ? "text/css; charset=utf-8" : "application/javascript; charset=utf-8");
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream os = ex.getResponseBody()) { in.transferTo(os); }
        ex.close();
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String read(File f) throws Exception { return Files.readString(f.toPath(), StandardCharsets.UTF_8); }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) { throw new IllegalStateException(e); }
        return j;
    }

    private static Err bad(String detail) { return new Err(400, detail); }

    private static int num(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { throw new Err(404, "Не найдено"); }
    }

    // ── Routes ─────────────────────────────────────────────────────────────

    private Object route(HttpExchange ex, String m, String p, Map<String, String> q, JSONObject b) throws Exception {
        String[] s = p.split("/");
        switch (m + " " + p) {
            case "GET /auth/captcha": {
                String id = StubCodes.token(12), answer = StubCodes.digits(5);
                captchas.put(id, answer);
                return o("captcha_id", id, "image_base64", StubCodes.captchaPng(answer));
            }
            case "POST /auth/login": return login(ex, b);
            case "POST /auth/2fa/verify": {
                Object[] c = challenge(b);
                Acc a = (Acc) c[0];
                boolean ok = "totp".equals(c[1]) ? StubCodes.totpOk(a.totpSecret, b.optString("code"))
                        : useCode(a.email, "login", b.optString("code"));
                if (!ok) throw bad("Неверный код подтверждения");
                challenges.remove(b.optString("challenge_token"));
                return session(a);
            }
            case "POST /auth/2fa/resend": {
                Object[] c = challenge(b);
                if (!"email".equals(c[1])) throw bad("Для этого входа код по почте не отправляется");
                mail(((Acc) c[0]).email, "login");
                return o();
            }
            case "POST /auth/email/send-code": return sendCode(ex, b);
            case "POST /auth/register": return register(b);
            case "POST /auth/password/forgot": {
                Acc a = byLoginOrEmail(b.optString("email"));
                mail(a.email, "reset");
                return o("email", a.email);
            }
            case "POST /auth/password/reset": {
                Acc a = byLoginOrEmail(b.optString("email"));
                String pw = b.optString("new_password");
                checkNewPassword(pw, b.optString("confirm_password"));
                if (!useCode(a.email, "reset", b.optString("code"))) throw bad("Неверный или устаревший код из письма");
                setPassword(a, pw);
                return o("username", a.username);
            }
            case "POST /auth/telegram/challenge": {
                Tg t = new Tg();
                t.mode = "link".equals(b.optString("mode")) ? "link" : "auth";
                if (t.mode.equals("link")) t.linkTo = auth(ex);
                t.id = StubCodes.token(8);
                t.poll = StubCodes.token(16);
                t.expires = StubCodes.now() + 5 * 60_000;
                telegram.put(t.id, t);
                return o("challenge_id", t.id, "poll_token", t.poll, "bot_url", "https://t.me/rentgen_stub_bot?start=" + t.id);
            }
            case "GET /auth/me": version(ex); return o("user", user(auth(ex)));
            case "POST /auth/email/bind": {
                Acc a = auth(ex);
                String email = b.optString("email").trim();
                emailFree(email, a);
                if (!useCode(email, "bind", b.optString("code"))) throw bad("Неверный или устаревший код из письма");
                a.email = email;
                a.emailVerified = true;
                return o("user", user(a));
            }
            case "POST /auth/email/unbind": {
                Acc a = auth(ex);
                if (a.email.isEmpty()) throw bad("Почта не привязана");
                if (!useCode(a.email, "unbind", b.optString("code"))) throw bad("Неверный или устаревший код из письма");
                a.email = "";
                a.emailVerified = false;
                return o("user", user(a));
            }
            case "POST /auth/telegram/unlink": {
                Acc a = auth(ex);
                if (a.tgId.isEmpty()) throw bad("Telegram не привязан");
                a.tgId = "";
                a.tgUser = "";
                return o("user", user(a));
            }
            case "POST /auth/telegram/notify": {
                Acc a = auth(ex);
                a.tgNotify = b.optBoolean("enabled", true);
                return o("user", user(a));
            }
            case "POST /auth/totp/setup": {
                Acc a = auth(ex);
                if (a.totpOn) throw bad("Google Authenticator уже подключён");
                a.totpPending = StubCodes.newSecret();
                String uri = "otpauth://totp/Rentgen:" + a.username + "?secret=" + a.totpPending + "&issuer=Rentgen";
                return o("secret", a.totpPending, "otpauth_uri", uri, "qr_image", StubCodes.qrPng(uri));
            }
            case "POST /auth/totp/enable": {
                Acc a = auth(ex);
                if (a.totpPending.isEmpty()) throw bad("Сначала получите ключ для Google Authenticator");
                if (!StubCodes.totpOk(a.totpPending, b.optString("code"))) throw bad("Неверный код из приложения");
                a.totpSecret = a.totpPending;
                a.totpPending = "";
                a.totpOn = true;
                return o("user", user(a));
            }
            case "POST /auth/totp/disable": {
                Acc a = auth(ex);
                if (!a.totpOn) throw bad("Google Authenticator не подключён");
                if (!passwordOk(a, b.optString("password"))) throw bad("Неверный текущий пароль");
                if (!StubCodes.totpOk(a.totpSecret, b.optString("code"))) throw bad("Неверный код из приложения");
                a.totpOn = false;
                a.totpSecret = "";
                return o("user", user(a));
            }
            case "POST /auth/change-password": {
                Acc a = auth(ex);
                if (!passwordOk(a, b.optString("current_password"))) throw bad("Неверный текущий пароль");
                checkNewPassword(b.optString("new_password"), b.optString("confirm_password"));
                setPassword(a, b.optString("new_password"));
                return o();
            }
            case "POST /auth/qr/create": {
                String t = StubCodes.token(16);
                long exp = StubCodes.now() + 5 * 60_000;
                qrs.put(t, new Object[]{exp, null});
                return o("token", t, "qr_image", StubCodes.qrPng(base() + "/qr-login?token=" + t), "expires_at", StubCodes.iso(exp));
            }
            case "POST /auth/qr/confirm": {
                Acc a = auth(ex);
                Object[] qr = qrs.get(b.optString("token").trim());
                if (qr == null) throw new Err(404, "QR-код не найден");
                if (qr[1] != null) throw new Err(409, "QR-код уже использован");
                if ((long) qr[0] < StubCodes.now()) throw new Err(410, "Срок действия QR-кода истёк");
                qr[1] = a;
                return o("username", a.username);
            }
            case "GET /notifications": {
                JSONArray arr = new JSONArray();
                List<JSONObject> n = auth(ex).notes;
                for (int i = n.size() - 1; i >= 0; i--) arr.put(n.get(i));
                return o("notifications", arr);
            }
            case "POST /notifications/read-all":
                for (JSONObject n : auth(ex).notes) n.put("is_read", 1);
                return o();
            case "POST /bugs/upload": return upload(ex);
            case "POST /bugs": {
                Acc a = auth(ex);
                if (b.optString("message").trim().length() < 5) throw bad("Опишите проблему подробнее (минимум 5 символов)");
                JSONObject bug = o("id", bugs.size() + 1, "username", a.username, "account_id", a.id,
                        "category", b.optString("category"), "message", b.optString("message"),
                        "product_url", b.optString("product_url"), "app_version", b.optString("app_version"),
                        "device_info", b.optString("device_info"),
                        "attachments", b.optJSONArray("attachments") != null ? b.optJSONArray("attachments") : new JSONArray(),
                        "created_at", StubCodes.iso(StubCodes.now()));
                bugs.add(bug);
                return o("id", bug.getInt("id"));
            }
            case "GET /support/tickets": {
                Acc a = auth(ex);
                JSONArray arr = new JSONArray();
                for (int i = tickets.size() - 1; i >= 0; i--)
                    if (tickets.get(i).author == a || staff(a)) arr.put(ticketJson(tickets.get(i)));
                return o("tickets", arr);
            }
            case "POST /support/tickets": {
                Acc a = auth(ex);
                String subject = b.optString("subject").trim(), text = b.optString("message").trim();
                if (subject.isEmpty()) throw bad("Укажите тему обращения");
                if (text.length() < 5) throw bad("Опишите вопрос подробнее (минимум 5 символов)");
                Ticket t = new Ticket();
                t.id = tickets.size() + 1;
                t.author = a;
                t.subject = subject;
                tickets.add(t);
                addMessage(t, a, text, false);
                return o("ticket", ticketJson(t));
            }
            case "GET /app/version": {
                Properties pr = appProps();
                return o("latest_version_code", Integer.parseInt(pr.getProperty("latest_version_code", "1")),
                        "latest_version_name", pr.getProperty("latest_version_name", ""),
                        "min_supported_version_code", Integer.parseInt(pr.getProperty("min_supported_version_code", "1")),
                        "download_url", base() + "/app/apk", "changelog", pr.getProperty("changelog", ""));
            }
            case "GET /app/apk": {
                TreeMap<Integer, File> apks = apks();
                if (apks.isEmpty()) throw new Err(404, "APK не найден на сервере");
                return apks.lastEntry().getValue();
            }
            case "GET /app/assets/manifest": return o("assets_version", assetsVersion());
            case "GET /app/assets/mobile_content.js":
            case "GET /app/assets/styles.css": {
                File f = new File(new File(dir, "assets"), s[3]);
                if (!f.isFile()) throw new Err(404, "Файл не найден");
                return f;
            }
            case "GET /admin/app/versions": {
                admin(ex, 2);
                JSONArray arr = new JSONArray();
                for (Map.Entry<Integer, File> e : apks().descendingMap().entrySet()) {
                    Matcher mm = APK.matcher(e.getValue().getName());
                    mm.find();
                    arr.put(o("version_code", e.getKey(), "version_name", mm.group(2) != null ? mm.group(2) : "build-" + e.getKey(),
                            "size_bytes", e.getValue().length()));
                }
                return o("versions", arr);
            }
            case "GET /admin/users": {
                admin(ex, 1);
                String f = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                JSONArray arr = new JSONArray();
                for (Acc a : accounts) if (a.username.toLowerCase(Locale.ROOT).contains(f)) arr.put(adminRow(a));
                return o("users", arr);
            }
            case "GET /stub/mailbox": {
                String e = q.getOrDefault("email", "").trim();
                JSONArray arr = new JSONArray();
                for (int i = 0; i < mailbox.length(); i++)
                    if (e.isEmpty() || mailbox.getJSONObject(i).getString("email").equalsIgnoreCase(e)) arr.put(mailbox.get(i));
                return o("messages", arr);
            }
            case "GET /stub/captcha": {
                String ans = captchas.get(q.getOrDefault("id", ""));
                if (ans == null) throw new Err(404, "Капча не найдена");
                return o("answer", ans);
            }
            case "GET /stub/totp": return o("code", StubCodes.totpNow(q.getOrDefault("secret", "")));
            case "POST /stub/telegram/decide": return tgDecide(b);
            case "GET /stub/bugs": return o("bugs", new JSONArray(bugs));
            default:
        }
        if (m.equals("GET") && s.length == 5 && p.startsWith("/auth/telegram/status/")) return tgStatus(s[4], q.get("poll_token"));
        if (m.equals("GET") && s.length == 5 && p.startsWith("/auth/qr/status/")) {
            Object[] qr = qrs.get(s[4]);
            if (qr == null) throw new Err(404, "QR-код не найден");
            if (qr[1] != null) return o("status", "confirmed", "username", ((Acc) qr[1]).username);
            return o("status", (long) qr[0] < StubCodes.now() ? "expired" : "pending");
        }
        if (m.equals("POST") && s.length == 4 && s[1].equals("notifications") && s[3].equals("read")) {
            for (JSONObject n : auth(ex).notes) if (n.getInt("id") == num(s[2])) { n.put("is_read", 1); return o(); }
            throw new Err(404, "Уведомление не найдено");
        }
        if (s.length >= 4 && s[1].equals("support") && s[2].equals("tickets")) {
            Acc a = auth(ex);
            int id = num(s[3]);
            if (id < 1 || id > tickets.size() || (tickets.get(id - 1).author != a && !staff(a)))
                throw new Err(404, "Обращение не найдено");
            Ticket t = tickets.get(id - 1);
            if (m.equals("POST") && s.length == 5 && s[4].equals("messages")) {
                String text = b.optString("text").trim();
                if (text.isEmpty()) throw bad("Введите текст сообщения");
                if (t.status.equals("closed")) throw new Err(409, "Обращение закрыто, ответить в него нельзя");
                boolean fromStaff = staff(a) && a != t.author;
                addMessage(t, a, text, fromStaff);
                t.status = fromStaff ? "answered" : "open";
                if (fromStaff) notify(t.author, "Ответ поддержки: " + t.subject, text, null);
                return o("ticket", ticketJson(t));
            }
            if (m.equals("GET") && s.length == 4) return o("ticket", ticketJson(t), "messages", new JSONArray(t.messages));
        }
        if (m.equals("GET") && s.length == 4 && p.startsWith("/media/avatars/"))
            for (Acc a : accounts) if (a.avatar.equals(s[3])) return new File(dir, "data/" + a.avatar);
        if (m.equals("GET") && s.length == 5 && p.startsWith("/admin/app/apk/")) {
            admin(ex, 2);
            File f = apks().get(num(s[4]));
            if (f == null) throw new Err(404, "Сборка " + s[4] + " не найдена на сервере");
            return f;
        }
        if (m.equals("POST") && s.length == 5 && s[1].equals("admin") && s[2].equals("users")) {
            admin(ex, 1);
            int id = num(s[3]);
            if (id < 1 || id > accounts.size()) throw new Err(404, "Пользователь не найден");
            Acc u = accounts.get(id - 1);
            if (s[4].equals("mute")) {
                int minutes = b.optInt("minutes", 0);
                String reason = b.optString("reason").trim();
                if (minutes <= 0) throw bad("Укажите срок мута");
                if (reason.isEmpty()) throw bad("Укажите причину мута");
                u.mutedUntil = StubCodes.now() + minutes * 60_000L;
                u.muteReason = reason;
                return o("user", adminRow(u));
            }
            if (s[4].equals("unmute")) {
                u.mutedUntil = 0;
                u.muteReason = "";
                return o("user", adminRow(u));
            }
        }
        if (m.equals("POST") && s.length == 5 && p.startsWith("/stub/bugs/") && s[4].equals("reply")) {
            int id = num(s[3]);
            if (id < 1 || id > bugs.size()) throw new Err(404, "Баг-репорт не найден");
            String text = b.optString("text").trim();
            if (text.isEmpty()) throw bad("Введите текст ответа");
            JSONObject bug = bugs.get(id - 1);
            bug.put("reply", text);
            notify(accounts.get(bug.getInt("account_id") - 1), "Баг-репорт #" + id + ": ответ разработчика", text, id);
            return o();
        }
        throw new Err(404, "Не найдено: " + m + " " + p);
    }

    // ── Accounts and sessions ──────────────────────────────────────────────

    private Acc newAccount(String username, String password, String role) {
        Acc a = new Acc();
        a.id = accounts.size() + 1;
        a.username = username;
        a.role = role;
        setPassword(a, password);
        accounts.add(a);
        return a;
    }

    private static void setPassword(Acc a, String pw) {
        a.salt = StubCodes.token(8);
        a.hash = StubCodes.sha256(a.salt + pw);
    }

    private static boolean passwordOk(Acc a, String pw) { return a.hash.equals(StubCodes.sha256(a.salt + pw)); }

    private static void checkNewPassword(String pw, String confirm) {
        if (!pw.equals(confirm)) throw bad("Новые пароли не совпадают");
        if (pw.length() < 6) throw bad("Пароль должен быть не короче 6 символов");
    }

    private Acc byName(String name) {
        for (Acc a : accounts) if (a.username.equalsIgnoreCase(name.trim())) return a;
        return null;
    }

    private Acc byLoginOrEmail(String v) {
        for (Acc a : accounts) if (!a.email.isEmpty() && a.email.equalsIgnoreCase(v.trim())) return a;
        Acc a = byName(v);
        if (a == null) throw new Err(404, "Аккаунт не найден");
        if (a.email.isEmpty()) throw bad("К аккаунту не привязана почта");
        return a;
    }

    private void emailFree(String email, Acc self) {
        if (email.isEmpty() || !email.contains("@")) throw bad("Введите корректный email");
        for (Acc a : accounts) if (a != self && a.email.equalsIgnoreCase(email)) throw new Err(409, "Эта почта уже занята");
    }

    private Acc auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Acc a = h != null && h.startsWith("Bearer ") ? sessions.get(h.substring(7).trim()) : null;
        if (a == null) throw new Err(401, "Требуется вход в аккаунт");
        return a;
    }

    private Acc admin(HttpExchange ex, int level) {
        Acc a = auth(ex);
        if (level(a) < level) throw new Err(403, "Недостаточно прав");
        return a;
    }

    private static String[] roleRow(String role) {
        for (String[] r : ROLES) if (r[0].equalsIgnoreCase(role.trim())) return r;
        return new String[]{role, "0", ROLES[ROLES.length - 1][2], ROLES[ROLES.length - 1][3]};
    }

    private static int level(Acc a) { return "root".equalsIgnoreCase(a.username.trim()) ? 7 : Integer.parseInt(roleRow(a.role)[1]); }

    private static boolean staff(Acc a) { return level(a) >= 1; }

    private static JSONObject user(Acc a) {
        boolean muted = a.mutedUntil > StubCodes.now();
        String[] r = roleRow(a.role);
        return o("id", a.id, "username", a.username, "role", a.role, "admin_level", level(a), "role_label", r[3],
                "role_badge", r[2], "is_staff", staff(a), "avatar_url", a.avatar.isEmpty() ? "" : "/media/avatars/" + a.avatar,
                "chat_muted", muted,
                "chat_muted_until", muted ? StubCodes.iso(a.mutedUntil) : "", "chat_mute_reason", muted ? a.muteReason : "",
                "plan", a.plan, "plan_name", a.planName, "price_display", a.price, "email", a.email,
                "email_verified", a.emailVerified, "totp_enabled", a.totpOn, "telegram_id", a.tgId,
                "telegram_username", a.tgUser, "telegram_notify", a.tgNotify, "used_today", 0, "daily_limit", a.dailyLimit);
    }

    private static JSONObject adminRow(Acc a) {
        JSONObject u = user(a);
        return o("id", a.id, "username", a.username, "role", a.role, "role_badge", u.opt("role_badge"),
                "chat_muted", u.opt("chat_muted"), "chat_muted_until", u.opt("chat_muted_until"),
                "chat_mute_reason", u.opt("chat_mute_reason"));
    }

    private JSONObject session(Acc a) {
        String t = StubCodes.token(24);
        sessions.put(t, a);
        return o("token", t, "user", user(a));
    }

    private void version(HttpExchange ex) throws Exception {
        String h = ex.getRequestHeaders().getFirst("X-App-Version");
        Matcher mm = BUILD.matcher(h == null ? "" : h);
        Properties pr = appProps();
        if (mm.find() && Integer.parseInt(mm.group(1)) < Integer.parseInt(pr.getProperty("min_supported_version_code", "1")))
            throw new Err(426, "Версия приложения устарела: обновите приложение до версии "
                    + pr.getProperty("latest_version_name", "") + ", чтобы продолжить");
    }

    private JSONObject login(HttpExchange ex, JSONObject b) throws Exception {
        version(ex);
        String answer = captchas.remove(b.optString("captcha_id"));
        if (answer == null || !answer.equals(b.optString("captcha_answer").trim())) throw bad("Неверный код с картинки");
        Acc a = byName(b.optString("username"));
        if (a == null || !passwordOk(a, b.optString("password"))) throw bad("Неверный логин или пароль");
        if (!a.totpOn && !(a.emailVerified && !a.email.isEmpty())) return session(a);
        String ct = StubCodes.token(16), method = a.totpOn ? "totp" : "email";
        challenges.put(ct, new Object[]{a, method});
        if (method.equals("email")) mail(a.email, "login");
        int at = a.email.indexOf('@');
        String masked = at > 0 ? a.email.charAt(0) + "***" + a.email.substring(at) : "";
        return o("requires_2fa", true, "challenge_token", ct, "two_factor_method", method, "masked_email", masked);
    }

    private Object[] challenge(JSONObject b) {
        Object[] c = challenges.get(b.optString("challenge_token"));
        if (c == null) throw bad("Подтверждение входа устарело, войдите заново");
        return c;
    }

    private JSONObject register(JSONObject b) {
        String name = b.optString("username").trim(), pw = b.optString("password"), email = b.optString("email").trim();
        if (!b.optBoolean("accepted_legal", false)) throw bad("Необходимо согласие с Политикой конфиденциальности и Пользовательским соглашением");
        if (!name.matches("[A-Za-z0-9_.-]{3,32}")) throw bad("Логин: от 3 до 32 латинских букв, цифр, «_», «.» или «-»");
        if (pw.length() < 6) throw bad("Пароль должен быть не короче 6 символов");
        if (byName(name) != null) throw new Err(409, "Этот логин уже занят");
        emailFree(email, null);
        if (!useCode(email, "register", b.optString("email_code"))) throw bad("Неверный или устаревший код из письма");
        Acc a = newAccount(name, pw, "user");
        a.email = email;
        a.emailVerified = true;
        return session(a);
    }

    // ── Mailbox and codes ──────────────────────────────────────────────────

    private JSONObject sendCode(HttpExchange ex, JSONObject b) {
        String purpose = b.optString("purpose"), email = b.optString("email").trim();
        switch (purpose) {
            case "register": emailFree(email, null); break;
            case "bind": emailFree(email, auth(ex)); break;
            case "unbind":
                email = auth(ex).email;
                if (email.isEmpty()) throw bad("Почта не привязана");
                break;
            default: throw bad("Неизвестное назначение кода");
        }
        mail(email, purpose);
        return o();
    }

    private void mail(String email, String purpose) {
        String code = StubCodes.digits(6);
        codes.put(email.toLowerCase(Locale.ROOT) + "|" + purpose, code);
        mailbox.put(o("email", email, "purpose", purpose, "code", code, "at", StubCodes.iso(StubCodes.now())));
        System.out.println("[stub mailbox] " + email + " " + purpose + " " + code);
    }

    private boolean useCode(String email, String purpose, String code) {
        String key = email.toLowerCase(Locale.ROOT) + "|" + purpose;
        if (code == null || !code.trim().equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    // ── Telegram ───────────────────────────────────────────────────────────

    private Tg tg(String id) {
        Tg t = telegram.get(id);
        if (t == null) throw new Err(404, "Запрос входа через Telegram не найден");
        if (t.status.equals("pending") && t.expires < StubCodes.now()) {
            t.status = "expired";
            t.error = "Время ожидания истекло. Попробуйте ещё раз.";
        }
        return t;
    }

    private JSONObject tgStatus(String id, String poll) {
        Tg t = tg(id);
        if (!t.poll.equals(poll)) throw new Err(403, "Неверный ключ опроса");
        if (t.status.equals("approved")) {
            if (t.read) return o("status", "consumed", "error", "Этот запрос уже использован. Попробуйте ещё раз.");
            t.read = true;
            if (t.mode.equals("link")) return o("status", "approved", "user", user(t.result));
            JSONObject sn = session(t.result);
            return o("status", "approved", "token", sn.opt("token"), "user", sn.opt("user"));
        }
        return t.error.isEmpty() ? o("status", t.status) : o("status", t.status, "error", t.error);
    }

    private JSONObject tgDecide(JSONObject b) {
        Tg t = tg(b.optString("challenge_id"));
        if (!t.status.equals("pending")) throw new Err(409, "Запрос уже обработан: " + t.status);
        String tgId = b.optString("telegram_id").trim(), tgUser = b.optString("telegram_username").trim().replace("@", "");
        if (!b.optBoolean("approve", false)) {
            t.status = "rejected";
            t.error = "Вход отклонён в Telegram";
            return o("status", t.status);
        }
        if (tgId.isEmpty()) throw bad("Укажите telegram_id");
        Acc owner = null;
        for (Acc a : accounts) if (a.tgId.equals(tgId)) owner = a;
        if (t.mode.equals("link")) {
            if (owner != null && owner != t.linkTo) {
                t.status = "rejected";
                t.error = "Этот Telegram уже привязан к другому аккаунту";
                return o("status", t.status);
            }
            owner = t.linkTo;
        } else if (owner == null) {
            String name = tgUser.matches("[A-Za-z0-9_]{3,32}") ? tgUser : "tg" + tgId;
            for (int i = 2; byName(name) != null; i++) name = (tgUser.isEmpty() ? "tg" + tgId : tgUser) + "_" + i;
            owner = newAccount(name, StubCodes.token(16), "user");
        }
        owner.tgId = tgId;
        owner.tgUser = tgUser;
        t.status = "approved";
        t.result = owner;
        return o("status", t.status, "username", owner.username);
    }

    // ── Notifications, uploads, tickets ────────────────────────────────────

    private void notify(Acc a, String title, String body, Integer bugId) {
        a.notes.add(o("id", nextId++, "title", title, "body", body, "created_at", StubCodes.iso(StubCodes.now()),
                "is_read", 0, "bug_id", bugId));
    }

    private JSONObject upload(HttpExchange ex) throws Exception {
        auth(ex);
        String name = ex.getRequestHeaders().getFirst("X-Filename");
        name = name == null || name.isEmpty() ? "file" : dec(name);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String id = StubCodes.token(12);
        File f = new File(uploads, id);
        Matcher bm = BOUNDARY.matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && bm.find()) {
            // ISO-8859-1 maps each byte to one char and back, so the file's bytes stay as sent.
            String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String part = null, head = "";
            Matcher fn = null;
            for (String p : body.split(Pattern.quote("\r\n--" + bm.group(1)))) {
                int end = p.indexOf("\r\n\r\n");
                head = end < 0 ? "" : new String(p.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if ((fn = FILENAME.matcher(head)).find()) { part = p.substring(end + 4); break; }
            }
            if (part == null) throw bad("В запросе нет файла");
            Matcher pt = PART_TYPE.matcher(head);
            name = fn.group(1).isEmpty() ? name : fn.group(1);
            type = pt.find() ? pt.group(1).trim() : null;
            Files.write(f.toPath(), part.getBytes(StandardCharsets.ISO_8859_1));
        } else {
            try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(f)) { in.transferTo(out); }
        }
        JSONObject m = o("id", id, "name", name, "size", f.length(), "content_type", type == null ? "application/octet-stream" : type);
        return o("media", m);
    }

    private JSONObject ticketJson(Ticket t) {
        JSONObject last = t.messages.get(t.messages.size() - 1);
        return o("id", t.id, "subject", t.subject, "status", t.status, "author", t.author.username,
                "updated_at", StubCodes.iso(t.updated), "last_message", last.optString("text"));
    }

    private void addMessage(Ticket t, Acc a, String text, boolean fromStaff) {
        t.updated = StubCodes.now();
        t.messages.add(o("id", nextId++, "text", text, "from_staff", fromStaff, "author", a.username,
                "created_at", StubCodes.iso(t.updated)));
    }

    // ── App files ──────────────────────────────────────────────────────────

    private Properties appProps() throws Exception {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(dir, "data/app.properties")), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** APKs in stubs/apk by build number: the first number in the file name (rentgen-31.apk, rentgen-31-2.0.7.apk). */
    private TreeMap<Integer, File> apks() {
        TreeMap<Integer, File> map = new TreeMap<>();
        File[] files = new File(dir, "apk").listFiles();
        if (files != null) for (File f : files) {
            Matcher mm = APK.matcher(f.getName());
            if (f.isFile() && mm.find()) map.put(Integer.parseInt(mm.group(1)), f);
        }
        return map;
    }

    private String assetsVersion() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String n : new String[]{"mobile_content.js", "styles.css"}) {
            File f = new File(new File(dir, "assets"), n);
            if (f.isFile() && f.length() > 0) sb.append(n).append('\n').append(read(f));
        }
        return sb.length() == 0 ? "" : StubCodes.sha256(sb.toString()).substring(0, 12);
    }
}
