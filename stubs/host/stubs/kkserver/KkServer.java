/*
 * Stand-in for the kk backend (the server the native engine liba2zjni talks to), which cannot be
 * had. It does the backend's work on its own small catalogue (catalogue.txt next to this class):
 * accounts per android id with a number and a check-digit code, the signup and daily usage point
 * awards, the free daily trial service, orders with points or (after the billing stand-in said
 * paid) money, a backup service starting when the primary runs out, referrer codes, verification
 * codes (printed here instead of sent by SMS or email), usage accounting against the data limit,
 * free L2TP accounts, point and payment records. It also stands in for the VPN gateway: it echoes
 * the tunnel's packets back and counts them.
 *
 * Wire format (shared with stubs/a2zjni/a2zjni.c, whose top comment lists the keys): one TCP
 * connection per request on loopback; a request line `command` then tab-separated `key=value`
 * pairs; the reply is `key=value` lines then an empty line; `\`, tab and newline are escaped as
 * `\\`, `\t`, `\n`. After a `connect` reply the socket carries the tunnel: 2-byte length, packet.
 */
package stubs.kkserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KkServer {

    /** Reasons sent as end_session when the backend ends a premium session. */
    public static final int REASON_DATA_USED_UP = 30;
    public static final int REASON_TERM_ENDED = 31;

    private static final long DAY = 86400;
    private static final Set<String> IDENTITY = Set.of("android_id", "app_version", "os_release",
            "device", "model", "product", "language", "country", "use_premium_service",
            "current_region", "bytes_used", "region");
    private static final Set<String> AD_EVENTS = Set.of("banner_loaded", "banner_failed",
            "banner_clicked", "interstitial_loaded", "interstitial_failed", "interstitial_shown",
            "interstitial_clicked");

    private final int port;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> settings = new LinkedHashMap<>();
    /** Catalogue entries by kind (service, region, announcement, help_link, upgrade_link). */
    private final Map<String, List<Map<String, String>>> entries = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private long nextAccountNumber = 1001;
    private volatile ServerSocket serverSocket;

    private static final class Session {
        volatile boolean ended;
    }

    private static final class Account {
        long number;
        String code;
        long createdTs;
        int points;
        long referredBy;
        String email = "";
        String mobile = "";
        boolean emailVerified;
        boolean mobileVerified;
        boolean purchasedData;
        long currentServiceId;
        long backupServiceId;
        long termStart;
        long termEnd;
        long dataUsed;
        long appDataUsed;
        final List<String[]> pointTx = new ArrayList<>();   // ts, points, balance, note; 0 = newest
        final List<String[]> paymentTx = new ArrayList<>(); // ts, payment, currency, points_bought, service_id
        final List<Map<String, String>> l2tp = new ArrayList<>();
        int l2tpStatus;          // 0 none, 1 pending, 2 provisioned (both accounts alike)
        long l2tpRequestedAt;    // the check-in that asked
        long checkins;
        long lastUsageAwardDay = -1;
        int pointIncrease;       // points gained since the last check-in reply
        int operationStatus = -1;
        final Set<String> codeTargets = new HashSet<>();
        String verificationCode = "";
        String verificationTarget = "";
        final Map<String, Long> adEvents = new LinkedHashMap<>();
        long prolongedSeconds;
        String lastLog = "";
        long tunnelPackets;
        long tunnelBytes;
        Session session = new Session();
    }

    public KkServer(int port) {
        this.port = port;
        loadCatalogue();
    }

    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    s.setTcpNoDelay(true);
                    clients.add(s);
                    Thread c = new Thread(() -> serve(s), "KkServer-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (!ss.isClosed()) log("accept failed: " + e);
                }
            }
        }, "KkServer-accept");
        t.setDaemon(true);
        t.start();
        log("listening on 127.0.0.1:" + port);
    }

    public void stop() {
        ServerSocket ss = serverSocket;
        serverSocket = null;
        try {
            if (ss != null) ss.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : portFromEnv();
        new KkServer(port).start();
        Thread.currentThread().join();
    }

    /** The port of KK_BACKEND_ADDR ("host:port"), or 18765 when it is not set. */
    public static int portFromEnv() {
        String addr = System.getenv("KK_BACKEND_ADDR");
        if (addr != null && addr.lastIndexOf(':') >= 0) {
            return Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1));
        }
        return 18765;
    }

    /**
     * What the backend holds for the account of this android id: the state a check-in reply
     * carries, plus what it recorded under "recorded." keys (tunnel_packets, tunnel_bytes,
     * verification_code, verification_target, prolonged_seconds, log, ad_event.<name>).
     * Null when the android id has no account.
     */
    public Map<String, String> accountState(String androidId) {
        synchronized (lock) {
            Account a = accounts.get(androidId);
            if (a == null) return null;
            Map<String, String> r = state(a);
            r.put("recorded.tunnel_packets", Long.toString(a.tunnelPackets));
            r.put("recorded.tunnel_bytes", Long.toString(a.tunnelBytes));
            r.put("recorded.verification_code", a.verificationCode);
            r.put("recorded.verification_target", a.verificationTarget);
            r.put("recorded.prolonged_seconds", Long.toString(a.prolongedSeconds));
            r.put("recorded.log", a.lastLog);
            for (Map.Entry<String, Long> e : a.adEvents.entrySet())
                r.put("recorded.ad_event." + e.getKey(), Long.toString(e.getValue()));
            return Collections.unmodifiableMap(r);
        }
    }

    // ------------------------------------------------------------------ wire

    private static void log(String msg) {
        System.out.println("KkServer: " + msg);
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\') b.append("\\\\");
            else if (c == '\t') b.append("\\t");
            else if (c == '\n') b.append("\\n");
            else b.append(c);
        }
        return b.toString();
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 't' ? '\t' : c == 'n' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The key=value pairs after the first field of a tab-separated line. */
    static List<String[]> pairs(String[] fields) {
        List<String[]> r = new ArrayList<>();
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq > 0) r.add(new String[]{unesc(fields[i].substring(0, eq)), unesc(fields[i].substring(eq + 1))});
        }
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new EOFException();
            if (b.size() > (1 << 20)) throw new IOException("request line too long");
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static void writeReply(OutputStream out, Map<String, String> reply) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : reply.entrySet())
            b.append(esc(e.getKey())).append('=').append(esc(e.getValue())).append('\n');
        b.append('\n');
        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] fields = readLine(in).split("\t", -1);
            List<String[]> pairs = pairs(fields);
            Map<String, String> identity = new HashMap<>();
            for (String[] p : pairs) if (IDENTITY.contains(p[0])) identity.putIfAbsent(p[0], p[1]);
            String androidId = identity.getOrDefault("android_id", "");
            if (fields[0].equals("checkin")) {
                writeReply(out, checkin(androidId, identity, pairs));
            } else if (fields[0].equals("connect")) {
                Session session = new Session();
                Account a;
                Map<String, String> reply;
                synchronized (lock) {
                    a = account(androidId);
                    a.session.ended = true;
                    a.session = session;
                    reply = connect(a, identity);
                }
                writeReply(out, reply);
                tunnel(new DataInputStream(in), out, a, session);
            } else {
                writeReply(out, Map.of("error", "unknown command " + fields[0]));
            }
        } catch (EOFException ignored) {
            // the client went away
        } catch (IOException e) {
            if (serverSocket != null) log("connection ended: " + e);
        } finally {
            clients.remove(s);
        }
    }

    /** The VPN gateway's part: echo every packet of a live session back, and count it. */
    private void tunnel(DataInputStream in, OutputStream out, Account a, Session session) throws IOException {
        byte[] buf = new byte[65535];
        while (true) {
            int len = in.readUnsignedShort();
            in.readFully(buf, 0, len);
            if (session.ended) continue;
            synchronized (lock) {
                a.tunnelPackets++;
                a.tunnelBytes += len;
            }
            out.write(len >> 8);
            out.write(len);
            out.write(buf, 0, len);
            out.flush();
        }
    }

    // ------------------------------------------------------------------ catalogue

    private void loadCatalogue() {
        InputStream in = KkServer.class.getResourceAsStream("catalogue.txt");
        if (in == null) throw new IllegalStateException("stubs/kkserver/catalogue.txt is not on the class path");
        try (in) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] fields = line.split("\t", -1);
                Map<String, String> entry = new LinkedHashMap<>();
                for (String[] p : pairs(fields)) entry.put(p[0], p[1]);
                if (fields[0].equals("set")) settings.putAll(entry);
                else entries.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(entry);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read catalogue.txt", e);
        }
    }

    private List<Map<String, String>> entries(String kind) {
        return entries.getOrDefault(kind, List.of());
    }

    private Map<String, String> service(long id) {
        for (Map<String, String> s : entries("service"))
            if (parseLong(s.get("id")) == id) return s;
        return null;
    }

    private int setting(String key) {
        return (int) parseLong(settings.get(key));
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isTrial(Map<String, String> svc) {
        return svc != null && parseDouble(svc.get("list_price")) <= 0 && "day".equals(svc.get("length_unit"));
    }

    private static long unitSeconds(String unit) {
        switch (unit == null ? "" : unit) {
            case "day": return DAY;
            case "week": return 7 * DAY;
            case "month": return 30 * DAY;
            case "year": return 365 * DAY;
            default: return 0;
        }
    }

    // ------------------------------------------------------------------ account codes

    /** The Luhn check digit for these digits. */
    static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return (10 - sum % 10) % 10;
    }

    static boolean isCodeValid(String code) {
        return code != null && code.matches("[0-9]{2,18}")
                && checkDigit(code.substring(0, code.length() - 1)) == code.charAt(code.length() - 1) - '0';
    }

    private Account byCode(String code) {
        for (Account a : accounts.values()) if (a.code.equals(code)) return a;
        return null;
    }

    // ------------------------------------------------------------------ rules

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Account account(String androidId) {
        Account a = accounts.get(androidId);
        if (a != null) return a;
        a = new Account();
        a.number = nextAccountNumber++;
        do {
            String base = Integer.toString(1000000 + random.nextInt(9000000));
            a.code = base + checkDigit(base);
        } while (byCode(a.code) != null);
        a.createdTs = now();
        accounts.put(androidId, a);
        startService(a, service(setting("trial_service_id")));
        addPoints(a, setting("signup_award_points"), "Signup");
        log("new account " + a.number + " code " + a.code + " for android id " + androidId);
        return a;
    }

    private void addPoints(Account a, int points, String note) {
        if (points == 0) return;
        a.points += points;
        a.pointTx.add(0, new String[]{Long.toString(now()), Integer.toString(points), Integer.toString(a.points), note});
        if (points > 0) a.pointIncrease += points;
    }

    private void startService(Account a, Map<String, String> svc) {
        if (svc == null) return;
        long now = now();
        a.currentServiceId = parseLong(svc.get("id"));
        a.termStart = now;
        a.termEnd = now + parseLong(svc.get("length")) * unitSeconds(svc.get("length_unit"));
        if (isTrial(svc)) {
            a.appDataUsed = 0;
        } else {
            a.dataUsed = 0;
            a.purchasedData = true;
        }
    }

    private Map<String, String> checkin(String androidId, Map<String, String> identity, List<String[]> pairs) {
        synchronized (lock) {
            Account a = account(androidId);
            a.checkins++;
            for (String[] p : pairs) {
                if (!IDENTITY.contains(p[0])) command(a, androidId, p[0], p[1]);
            }
            a = accounts.get(androidId); // a migration may have changed it
            int end = usage(a, parseLong(identity.get("bytes_used")), "1".equals(identity.get("use_premium_service")));
            Map<String, String> r = state(a);
            r.put("point_increase", Integer.toString(a.pointIncrease));
            a.pointIncrease = 0;
            if (end > 0) {
                a.session.ended = true;
                r.put("end_session", Integer.toString(end));
                log("account " + a.number + ": session ended, reason " + end);
            }
            return r;
        }
    }

    private void command(Account a, String androidId, String key, String value) {
        switch (key) {
            case "switch_to_service_with_points":
                orderWithPoints(a, value, false);
                break;
            case "set_backup_service_with_points":
                orderWithPoints(a, value, true);
                break;
            case "switch_to_service":
                orderPaid(a, parseLong(value), false);
                break;
            case "set_backup_service":
                orderPaid(a, parseLong(value), true);
                break;
            case "referred_by_code":
                referrer(a, value.trim());
                break;
            case "verificationCodeByEmailOrMobile":
                sendCode(a, value);
                break;
            case "my_email":
                if (!value.equals(a.email)) {
                    a.email = value;
                    a.emailVerified = false;
                }
                break;
            case "my_verified_email":
                a.email = value;
                a.emailVerified = a.codeTargets.contains(target(value));
                break;
            case "email_verified":
                a.emailVerified = !value.equals("0") && !value.isEmpty() && a.codeTargets.contains(target(a.email));
                break;
            case "my_mobile":
                a.mobile = value;
                a.mobileVerified = !value.isEmpty() && a.codeTargets.contains(target(value));
                break;
            case "mobile_verified":
                a.mobileVerified = !value.equals("0") && !value.isEmpty() && a.codeTargets.contains(target(a.mobile));
                break;
            case "request_free_l2tp_acct":
                if (a.l2tp.isEmpty() && a.l2tpStatus == 0) {
                    a.l2tpStatus = 1;
                    a.l2tpRequestedAt = a.checkins;
                }
                break;
            case "sendMigrationAccountRequest":
                migrate(a, androidId, (int) parseLong(value));
                break;
            case "prolong_connection":
                a.prolongedSeconds += parseLong(value);
                break;
            case "LogE":
                a.lastLog = value;
                log("account " + a.number + " LogE: " + value);
                break;
            default:
                if (AD_EVENTS.contains(key)) a.adEvents.merge(key, 1L, Long::sum);
                else log("unknown command " + key);
        }
    }

    private void orderWithPoints(Account a, String value, boolean backup) {
        long id = parseLong(value.split(",")[0]);
        Map<String, String> svc = service(id);
        if (svc == null || !"1".equals(svc.get("type")) || !"1".equals(svc.get("orderable"))) {
            log("account " + a.number + ": no data service " + id + " to order");
            return;
        }
        int cost = (int) (parseDouble(svc.get("promotion_price")) * 100);
        if (a.points < cost || (backup && a.backupServiceId > 0)) {
            log("account " + a.number + ": order of " + id + " with " + cost + " points refused, balance " + a.points);
            return;
        }
        addPoints(a, -cost, "RD");
        if (backup) a.backupServiceId = id;
        else startService(a, svc);
        log("account " + a.number + (backup ? ": backup " : ": switched to ") + id + " for " + cost + " points");
    }

    /** An order the app paid with money (the billing stand-in answered paid). */
    private void orderPaid(Account a, long id, boolean backup) {
        Map<String, String> svc = service(id);
        if (svc == null) {
            log("account " + a.number + ": no service " + id);
            return;
        }
        double price = parseDouble(svc.get("promotion_price"));
        if ("2".equals(svc.get("type"))) {
            int bought = (int) parseLong(svc.get("length"));
            a.paymentTx.add(0, new String[]{Long.toString(now()), Double.toString(price), "USD", Integer.toString(bought), Long.toString(id)});
            addPoints(a, bought, "PU");
            return;
        }
        if (price > 0) {
            a.paymentTx.add(0, new String[]{Long.toString(now()), Double.toString(price), "USD", "0", Long.toString(id)});
            addPoints(a, (int) (price * 100 * parseDouble(settings.get("purchase_award_percent"))), "PA");
            Account referrer = a.referredBy > 0 ? byCode(Long.toString(a.referredBy)) : null;
            if (referrer != null)
                addPoints(referrer, (int) (price * 100 * parseDouble(settings.get("referral_purchase_award_percent"))), "RPA");
        }
        if (backup) a.backupServiceId = id;
        else startService(a, svc);
        log("account " + a.number + (backup ? ": backup " : ": switched to ") + id + " paid " + price);
    }

    private void referrer(Account a, String code) {
        if (a.referredBy != 0) return; // entered once
        Account referrer = isCodeValid(code) ? byCode(code) : null;
        if (referrer == null || referrer == a) {
            log("account " + a.number + ": referrer code " + code + " refused");
            return;
        }
        a.referredBy = Long.parseLong(code);
        addPoints(a, setting("award_points_referrer_entered"), "REA");
        addPoints(referrer, setting("referral_award_points_1st"), "RA");
        Account second = referrer.referredBy > 0 ? byCode(Long.toString(referrer.referredBy)) : null;
        if (second != null) addPoints(second, setting("referral_award_points_2nd"), "RA");
    }

    /** An email address lower-cased, a mobile number as its digits. */
    private static String target(String s) {
        return s.contains("@") ? s.trim().toLowerCase(Locale.ROOT) : s.replaceAll("[^0-9]", "");
    }

    /** value = "<code>|<email or mobile>": the stand-in for sending the code prints it. */
    private void sendCode(Account a, String value) {
        int bar = value.indexOf('|');
        String code = bar < 0 ? "" : value.substring(0, bar);
        String to = bar < 0 ? value : value.substring(bar + 1).trim();
        if (code.isEmpty()) {
            log("account " + a.number + ": no code to send to [" + to + "]");
            return;
        }
        int status;
        if (to.contains("@")) status = to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 0 : 52;
        else if (to.isEmpty()) status = 50;
        else status = to.matches("\\+?[0-9 ()-]{6,24}") ? 0 : 13;
        a.operationStatus = status;
        if (status != 0) {
            log("account " + a.number + ": no code sent to [" + to + "], status " + status);
            return;
        }
        a.codeTargets.add(target(to));
        a.verificationCode = code;
        a.verificationTarget = to;
        log("[stand-in for " + (to.contains("@") ? "email" : "SMS") + "] to " + to + ": your kk verification code is " + code);
    }

    /** Method 1 = by the verified email, 2 = by the verified mobile: the device takes over that account. */
    private void migrate(Account a, String androidId, int method) {
        List<Account> found = new ArrayList<>();
        for (Account o : new HashSet<>(accounts.values())) {
            if (o == a) continue;
            if (method == 1 && o.emailVerified && !a.email.isEmpty() && target(o.email).equals(target(a.email))) found.add(o);
            if (method == 2 && o.mobileVerified && !a.mobile.isEmpty() && target(o.mobile).equals(target(a.mobile))) found.add(o);
        }
        a.operationStatus = found.isEmpty() ? 1 : found.size() > 1 ? 2 : 0;
        if (found.size() == 1) {
            Account prior = found.get(0);
            if (prior.referredBy == 0) prior.referredBy = -1;
            prior.pointIncrease += a.pointIncrease;
            accounts.put(androidId, prior);
            log("android id " + androidId + " now uses account " + prior.number);
        }
    }

    /** Adds the reported bytes; returns the reason when a premium session has to end, else 0. */
    private int usage(Account a, long bytes, boolean premium) {
        long now = now();
        Map<String, String> svc = service(a.currentServiceId);
        if (premium && !isTrial(svc)) a.dataUsed += Math.max(bytes, 0);
        else a.appDataUsed += Math.max(bytes, 0);
        if (bytes > 0 && a.lastUsageAwardDay != now / DAY) {
            a.lastUsageAwardDay = now / DAY;
            addPoints(a, setting("daily_usage_point_award"), "UA");
        }
        renew(a, now);
        if (!premium) return 0;
        svc = service(a.currentServiceId);
        long limit = (long) (parseDouble(svc == null ? null : svc.get("data_limit")) * 1e9);
        if ((isTrial(svc) ? a.appDataUsed : a.dataUsed) >= limit) return REASON_DATA_USED_UP;
        if (!isTrial(svc) && now >= a.termEnd) return REASON_TERM_ENDED;
        return 0;
    }

    /** A new free day, the backup starting when the primary ran out, L2TP accounts provisioned. */
    private void renew(Account a, long now) {
        Map<String, String> svc = service(a.currentServiceId);
        if (isTrial(svc)) {
            if (now >= a.termEnd) startService(a, svc);
        } else if (a.backupServiceId > 0 && (now >= a.termEnd
                || a.dataUsed >= (long) (parseDouble(svc == null ? null : svc.get("data_limit")) * 1e9))) {
            startService(a, service(a.backupServiceId));
            a.backupServiceId = 0;
            log("account " + a.number + ": backup service started");
        }
        if (a.l2tpStatus == 1 && a.checkins > a.l2tpRequestedAt) {
            long expires = Math.max(a.termEnd, now + DAY);
            a.l2tp.clear();
            a.l2tp.add(l2tpAccount(a, "os", 1, now, expires));
            a.l2tp.add(0, l2tpAccount(a, "hs", 2, now, expires));
            a.l2tpStatus = 2;
            log("account " + a.number + ": L2TP accounts provisioned");
        }
    }

    private Map<String, String> l2tpAccount(Account a, String suffix, int speed, long now, long expires) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("username", "kk" + a.number + suffix);
        m.put("password", Long.toString(Math.abs(random.nextLong()), 36));
        m.put("server", settings.getOrDefault("l2tp_server", ""));
        m.put("psk", settings.getOrDefault("l2tp_psk", ""));
        m.put("expiration_ts", Long.toString(expires));
        m.put("delete_ts", Long.toString(expires + 7 * DAY));
        m.put("data_ts", Long.toString(now));
        m.put("used_mb", "0");
        m.put("network_speed", Integer.toString(speed));
        return m;
    }

    private Map<String, String> connect(Account a, Map<String, String> identity) {
        boolean premium = "1".equals(identity.get("use_premium_service"));
        Map<String, String> region = null;
        for (Map<String, String> r : entries("region"))
            if (r.get("code").equals(identity.getOrDefault("region", ""))) region = r;
        if (region == null || (!premium && !"0".equals(region.get("type")))) {
            for (Map<String, String> r : entries("region")) {
                boolean fits = premium || "0".equals(r.get("type"));
                if (fits && "1".equals(r.get(premium ? "default_paid" : "default_free"))) region = r;
                if (fits && region == null) region = r;
            }
        }
        Map<String, String> reply = state(a);
        if (region == null) {
            reply.put("error", "no region to connect to");
            return reply;
        }
        reply.put("vpn_options", "m,1400 a,10.8." + (a.number / 250 % 250) + "." + (2 + a.number % 250)
                + ",32 d,10.8.0.1 r,0.0.0.0,0");
        reply.put("connected_region", region.get("code"));
        reply.put("connection_status_code", "14");
        reply.put("isConnectionSuperFast", "2".equals(region.get("protocol")) ? "1" : "0");
        log("account " + a.number + " connected to " + region.get("code") + (premium ? " (premium)" : " (free)"));
        return reply;
    }

    /** The account's whole state as the native side stores it. */
    private Map<String, String> state(Account a) {
        Map<String, String> r = new LinkedHashMap<>(settings);
        r.put("account_number", Long.toString(a.number));
        r.put("account_code", a.code);
        r.put("created_ts", Long.toString(a.createdTs));
        r.put("points", Integer.toString(a.points));
        r.put("referred_by_code", Long.toString(a.referredBy));
        r.put("my_email", a.email);
        r.put("email_verified", a.emailVerified ? "1" : "0");
        r.put("my_mobile", a.mobile);
        r.put("mobile_verified", a.mobileVerified ? "1" : "0");
        r.put("purchased_data", a.purchasedData ? "1" : "0");
        r.put("banned", "0");
        if (a.operationStatus >= 0) r.put("server_operation_status", Integer.toString(a.operationStatus));

        List<Map<String, String>> services = entries("service");
        Map<String, String> svc = service(a.currentServiceId);
        r.put("current_service_index", Integer.toString(services.indexOf(svc)));
        r.put("backup_service_id", Long.toString(a.backupServiceId));
        for (String k : new String[]{"length", "length_unit", "list_price", "promotion_price", "data_limit"})
            r.put(k, svc == null ? "" : svc.getOrDefault(k, ""));
        r.put("service_name", svc == null ? "" : svc.getOrDefault("name", ""));
        r.put("service_desc", svc == null ? "" : svc.getOrDefault("desc", ""));
        r.put("term_start_ts", Long.toString(a.termStart));
        r.put("term_end_ts", Long.toString(a.termEnd));
        r.put("data_used", Long.toString(a.dataUsed));
        r.put("app_data_used", Long.toString(a.appDataUsed));

        for (String kind : entries.keySet()) putArray(r, kind, entries(kind));
        putRecords(r, "point_tx", a.pointTx, "ts", "points", "balance", "note");
        putRecords(r, "payment_tx", a.paymentTx, "ts", "payment", "currency", "points_bought", "service_id");
        putArray(r, "l2tp_acct", a.l2tp);
        r.put("l2tp_acct_hs_status", Integer.toString(a.l2tpStatus));
        r.put("l2tp_acct_os_status", Integer.toString(a.l2tpStatus));
        return r;
    }

    /** kinds_count, then kind.i.key for each entry (service -> services_count, service.0.name ...). */
    private static void putArray(Map<String, String> r, String kind, List<Map<String, String>> list) {
        r.put(kind + "s_count", Integer.toString(list.size()));
        for (int i = 0; i < list.size(); i++)
            for (Map.Entry<String, String> e : list.get(i).entrySet())
                r.put(kind + "." + i + "." + e.getKey(), e.getValue());
    }

    private static void putRecords(Map<String, String> r, String kind, List<String[]> list, String... fields) {
        r.put(kind + "_count", Integer.toString(list.size()));
        for (int i = 0; i < list.size(); i++)
            for (int f = 0; f < fields.length; f++)
                r.put(kind + "." + i + "." + fields[f], list.get(i)[f]);
    }
}
