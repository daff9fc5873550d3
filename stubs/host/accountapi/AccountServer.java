/*
 * A small working replacement for the hotel's account API (https://api.service.example), which
 * cannot be had here. HTTPS with JSON: sign-up, sign-in, session, logout, attendance and history.
 * Companies come from companies.json beside this file; users, tokens and attendance records are
 * kept in memory. The server makes its own certificate for api.service.example with keytool.
 */
package accountapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer {
    public static final String HOST = "api.service.example";
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    private static final char[] SECRET = "hoteldesk".toCharArray();

    private final Map<String, JSONObject> companies = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class User {
        JSONObject company;
        String username, password, name, extension, sipPassword;
        final List<Instant[]> records = new ArrayList<>();
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    AccountServer(File companiesFile) throws Exception {
        JSONArray list = new JSONArray(Files.readString(companiesFile.toPath()));
        for (int i = 0; i < list.length(); i++) {
            companies.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
        }
    }

    /** Starts the server on port; returns the certificate file that clients are to trust. */
    public static File start(File companiesFile, File workDirectory, int port) throws Exception {
        File store = new File(workDirectory, "server.p12"), certificate = new File(workDirectory, "server.crt");
        if (!store.exists() || !certificate.exists()) {
            workDirectory.mkdirs();
            store.delete();
            keytool("-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(SECRET));
            keytool("-exportcert", "-rfc", "-alias", "api", "-keystore", store.getPath(),
                    "-storepass", new String(SECRET), "-file", certificate.getPath());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, SECRET); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, SECRET);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        AccountServer api = new AccountServer(companiesFile);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", api::handle);
        server.start();
        return certificate;
    }

    private static void keytool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = route(exchange).toString();
        } catch (Exception failure) {
            status = failure instanceof Refusal ? ((Refusal) failure).status : 400;
            reply = JSONObject.quote(failure instanceof Refusal ? failure.getMessage() : "요청 형식을 확인해 주세요.");
            reply = "{\"detail\":" + reply + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private synchronized JSONObject route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        JSONObject body = method.equals("POST")
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : null;
        if (method.equals("POST") && path.equals("/v1/signup")) return signup(body);
        if (method.equals("POST") && path.equals("/v1/login")) return login(body);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        User user = tokens.get(token);
        if (user == null) throw new Refusal(401, "다시 로그인해 주세요.");
        if (method.equals("GET") && path.equals("/v1/me")) return session(user, null);
        if (method.equals("POST") && path.equals("/v1/logout")) {
            tokens.remove(token);
            return new JSONObject();
        }
        if (method.equals("GET") && path.equals("/v1/attendance")) {
            String month = query != null && query.startsWith("month=") ? query.substring(6) : "";
            return attendance(user, YearMonth.parse(month));
        }
        if (method.equals("POST") && path.equals("/v1/attendance/clock-in")) return clock(user, body, true);
        if (method.equals("POST") && path.equals("/v1/attendance/clock-out")) return clock(user, body, false);
        throw new Refusal(404, "찾을 수 없는 요청입니다.");
    }

    private JSONObject signup(JSONObject body) throws Exception {
        JSONObject company = companies.get(body.optString("company_code"));
        String username = body.optString("username"), password = body.optString("password");
        String name = body.optString("name").trim();
        if (company == null) throw new Refusal(404, "회사코드를 찾을 수 없습니다.");
        if (!username.matches("[A-Za-z0-9_.-]{2,32}") || password.length() < 4 || name.isEmpty()) {
            throw new Refusal(400, "아이디·암호·이름을 확인해 주세요.");
        }
        for (User other : users) {
            if (other.company == company && other.username.equals(username)) {
                throw new Refusal(409, "이미 사용 중인 아이디입니다.");
            }
        }
        User user = new User();
        user.company = company;
        user.username = username;
        user.password = password;
        user.name = name;
        user.extension = nextExtension(company);
        user.sipPassword = secret(12);
        users.add(user);
        return session(user, newToken(user));
    }

    private String nextExtension(JSONObject company) throws Exception {
        int extension = company.getInt("first_extension");
        while (taken(company, String.valueOf(extension))) extension++;
        return String.valueOf(extension);
    }

    private boolean taken(JSONObject company, String extension) throws Exception {
        for (User user : users) if (user.company == company && user.extension.equals(extension)) return true;
        JSONArray directory = company.getJSONArray("directory");
        for (int i = 0; i < directory.length(); i++) {
            if (directory.getJSONObject(i).getString("number").equals(extension)) return true;
        }
        return false;
    }

    private JSONObject login(JSONObject body) throws Exception {
        for (User user : users) {
            if (user.company.getString("code").equals(body.optString("company_code"))
                    && user.username.equals(body.optString("username"))
                    && user.password.equals(body.optString("password"))) {
                return session(user, newToken(user));
            }
        }
        // 403 rather than 401: the JDK's HttpsURLConnection, which the app uses on this host, cannot
        // read a 401 answer to a streamed POST body (HttpRetryException), where Android's can.
        throw new Refusal(403, "회사코드·아이디·암호가 맞지 않습니다.");
    }

    private String newToken(User user) {
        String token = secret(24);
        tokens.put(token, user);
        return token;
    }

    private String secret(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private JSONObject session(User user, String token) throws Exception {
        JSONObject company = user.company, sip = company.getJSONObject("sip");
        JSONObject session = new JSONObject()
                .put("profile", new JSONObject().put("name", user.name).put("extension", user.extension)
                        .put("company_name", company.getString("name")))
                .put("sip", new JSONObject().put("host", sip.getString("host")).put("port", sip.getInt("port"))
                        .put("username", user.extension).put("password", user.sipPassword))
                .put("directory", company.getJSONArray("directory"));
        return token == null ? session : session.put("token", token);
    }

    private JSONObject attendance(User user, YearMonth month) throws Exception {
        Instant now = Instant.now();
        JSONArray records = new JSONArray();
        Object active = JSONObject.NULL;
        long total = 0;
        for (Instant[] record : user.records) {
            JSONObject entry = record(record, now);
            if (record[1] == null) active = entry;
            if (!YearMonth.from(record[0].atZone(SEOUL)).equals(month)) continue;
            records.put(entry);
            total += entry.getLong("duration_seconds");
        }
        return new JSONObject().put("month", month.toString()).put("active", active)
                .put("policy", user.company.getJSONObject("policy"))
                .put("summary", new JSONObject().put("month_seconds", total)).put("records", records);
    }

    private static JSONObject record(Instant[] record, Instant now) throws Exception {
        return new JSONObject().put("clock_in", OffsetDateTime.ofInstant(record[0], SEOUL).toString())
                .put("clock_out", record[1] == null ? JSONObject.NULL : OffsetDateTime.ofInstant(record[1], SEOUL).toString())
                .put("duration_seconds", Duration.between(record[0], record[1] == null ? now : record[1]).getSeconds());
    }

    private JSONObject clock(User user, JSONObject evidence, boolean in) throws Exception {
        checkEvidence(user.company.getJSONObject("policy"), evidence);
        Instant[] open = null;
        for (Instant[] record : user.records) if (record[1] == null) open = record;
        if (in && open != null) throw new Refusal(409, "이미 출근 중입니다.");
        if (!in && open == null) throw new Refusal(409, "출근 기록이 없습니다.");
        if (in) user.records.add(new Instant[] {Instant.now(), null});
        else open[1] = Instant.now();
        return new JSONObject().put("ok", true);
    }

    private static void checkEvidence(JSONObject policy, JSONObject evidence) throws Exception {
        String mode = policy.optString("mode", "button");
        if (mode.equals("wifi")) {
            if (!listed(policy.optJSONArray("wifi_ssids"), evidence.optString("wifi_ssid"))
                    || !listed(policy.optJSONArray("wifi_bssids"), evidence.optString("wifi_bssid"))) {
                throw new Refusal(403, "회사 Wi-Fi에 연결된 상태에서 다시 시도해 주세요.");
            }
        } else if (mode.equals("gps")) {
            if (!evidence.has("latitude") || !evidence.has("longitude")) {
                throw new Refusal(400, "위치 정보가 필요합니다.");
            }
            double distance = meters(policy.getDouble("latitude"), policy.getDouble("longitude"),
                    evidence.getDouble("latitude"), evidence.getDouble("longitude"));
            if (distance > policy.getDouble("radius_meters")) {
                throw new Refusal(403, "근무지 반경 밖입니다. (" + Math.round(distance) + "m)");
            }
        }
    }

    /** An empty or missing list checks nothing. */
    private static boolean listed(JSONArray allowed, String value) throws Exception {
        if (allowed == null || allowed.length() == 0) return true;
        for (int i = 0; i < allowed.length(); i++) if (allowed.getString(i).equalsIgnoreCase(value)) return true;
        return false;
    }

    /** Great-circle distance in meters. */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
