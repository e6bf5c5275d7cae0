/*
 * Stand-in for the print server that the app talks to through cz.obranix.mobile.ws.ApiService.
 * Written for this project, since the real server cannot be had here: a small HTTPS server on the
 * JDK alone (com.sun.net.httpserver) with users, projects and printers from a settings file,
 * tokens it issues and checks, stored print jobs, printer unlock, scan jobs and its own web pages.
 *
 * java -cp target/test-classes standin.printserver.PrintServer [settings file] [port]
 */
package standin.printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PrintServer {

    static final String[] SCAN_STATES = {"pending", "processing", "completed"};
    /** Mobile menu: id, name, icon, native. */
    static final String[][] MENU = {
            {"userDashboard", "Dashboard", "dashboard", "false"},
            {"jobs", "Jobs", "jobs", "false"},
            {"printFile", "Print file", "print", "true"},
            {"scanQRcode", "Scan QR code", "qr_code", "true"},
            {"printers", "Printers", "printer", "false"},
            {"servers", "Servers", "servers", "true"},
            {"creditRecharge", "Credit recharge", "credit", "false"},
            {"settings", "Settings", "settings", "false"}};
    static final Pattern JSON_PAIR = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?[0-9.eE+-]+)");

    static class Token {
        String token, type, user, session;
        long expires;
    }

    static class Scan {
        String id, printer, user;
        int polls;

        String state(int pollsPerState) {
            return SCAN_STATES[Math.min((Math.max(polls, 1) - 1) / pollsPerState, 2)];
        }
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    final Properties settings;
    final int port;
    final String base;
    final SecureRandom random = new SecureRandom();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final List<Map<String, Object>> jobs = new ArrayList<>();
    final List<Map<String, Object>> unlocks = new ArrayList<>();
    final Map<String, Scan> scans = new LinkedHashMap<>();

    PrintServer(Properties settings, int port) {
        this.settings = settings;
        this.port = port;
        this.base = "https://" + get("host", "localhost") + ":" + port;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        String file = args.length > 0 ? args[0] : "stubs/print-server/server.properties";
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        int port = Integer.parseInt(args.length > 1 ? args[1] : settings.getProperty("port", "8090"));
        PrintServer server = new PrintServer(settings, port);
        server.start();
        System.out.println("Stand-in print server on " + server.base);
    }

    void start() throws Exception {
        char[] password = get("keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(get("keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    void handle(HttpExchange ex) {
        try {
            byte[] body = readAll(ex.getRequestBody());
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                error(ex, 500, String.valueOf(e));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex, String path, byte[] body) throws IOException {
        String[] seg = path.split("/");
        if (path.equals("/api/v3/info")) {
            json(ex, 200, map("name", get("server.name", "Print Server"), "version", get("server.version", "8.2"),
                    "supported_formats", list("server.formats"), "currency", get("server.currency", "EUR"),
                    "projects", !list("projects").isEmpty()));
        } else if (path.equals("/api/v3/login")) {
            login(ex, parse(body));
        } else if (path.equals("/api/v3/token")) {
            String user = checkPassword(parse(body));
            if (user == null) {
                error(ex, 401, "Invalid user or password");
            } else {
                json(ex, 200, accessJson(issue("access", user, null)));
            }
        } else if (path.equals("/api/v3/validate")) {
            Token token = auth(ex);
            String user = checkPassword(parse(body));
            if (token == null || !token.user.equals(user)) {
                error(ex, 401, "Invalid user, password or token");
            } else {
                json(ex, 200, user(user));
            }
        } else if (path.equals("/api/v3/logout")) {
            Token token = auth(ex);
            if (token == null) {
                error(ex, 401, "Invalid token");
            } else {
                tokens.values().removeIf(t -> t.session.equals(token.session));
                send(ex, 204, "text/plain", new byte[0]);
            }
        } else if (path.equals("/api/v3/unlock")) {
            unlock(ex, parse(body));
        } else if (path.equals("/api/v3/print")) {
            print(ex, body);
        } else if (path.matches("/api/v3/printers/[^/]+/scans/[^/]+")) {
            Scan scan = scans.get(seg[6]);
            if (scan == null || !scan.printer.equals(seg[4])) {
                error(ex, 404, "No such scan");
            } else {
                scan.polls++;
                json(ex, 200, scanJson(scan));
            }
        } else if (path.equals("/api/v3/scans/sample")) {
            // The latest completed scan of the token's user.
            Token token = auth(ex);
            Scan done = null;
            for (Scan scan : scans.values()) {
                boolean own = token != null && scan.user.equals(token.user);
                done = own && scan.state(pollsPerState()).equals("completed") ? scan : done;
            }
            if (done == null) {
                error(ex, 404, "No completed scan");
            } else {
                send(ex, 200, "application/json", (toJson(scanJson(done)) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.matches("/scans/[^/]+\\.pdf")) {
            Scan scan = scans.get(seg[2].replace(".pdf", ""));
            if (scan == null || !scan.state(pollsPerState()).equals("completed")) {
                error(ex, 404, "No such scan");
            } else {
                send(ex, 200, "application/pdf", pdf("Scan " + scan.id + " from printer " + scan.printer + " for " + scan.user));
            }
        } else if (path.startsWith("/web/")) {
            page(ex, path.substring(5));
        } else if (path.equals("/standin/scans") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> query = query(ex);
            Scan scan = new Scan();
            scan.id = String.valueOf(scans.size() + 1);
            scan.printer = query.getOrDefault("printer", list("printers").get(0));
            scan.user = query.getOrDefault("user", list("users").get(0));
            scans.put(scan.id, scan);
            json(ex, 200, scanJson(scan));
        } else if (path.equals("/standin/scans")) {
            List<Object> all = new ArrayList<>();
            for (Scan scan : scans.values()) {
                all.add(map("scan", scanJson(scan), "user", scan.user, "polls", scan.polls));
            }
            json(ex, 200, all);
        } else if (path.equals("/standin/jobs")) {
            json(ex, 200, jobs);
        } else if (path.equals("/standin/unlocks")) {
            json(ex, 200, unlocks);
        } else if (path.equals("/standin/tokens")) {
            List<Object> valid = new ArrayList<>();
            for (Token t : tokens.values()) {
                if (t.expires > System.currentTimeMillis()) {
                    valid.add(map("token", t.token, "type", t.type, "user", t.user,
                            "expires_in", t.expires == Long.MAX_VALUE ? -1 : (t.expires - System.currentTimeMillis()) / 1000));
                }
            }
            json(ex, 200, valid);
        } else {
            error(ex, 404, "Not found: " + path);
        }
    }

    void login(HttpExchange ex, Map<String, String> request) throws IOException {
        String user = checkPassword(request);
        if (user == null) {
            error(ex, 401, "Invalid user or password");
            return;
        }
        Token access = issue("access", user, null);
        Token login = issue("login", user, access.session);
        List<Object> items = new ArrayList<>();
        for (String[] item : MENU) {
            boolean isNative = Boolean.parseBoolean(item[3]);
            items.add(map("id", item[0], "name", item[1], "icon", item[2], "native", isNative,
                    "link", isNative ? null : base + "/web/" + item[0] + "?token=" + login.token));
        }
        json(ex, 200, map("access_token", accessJson(access), "login_token", map("login_token", login.token),
                "user", user(user), "mobile_menu", map("items", items)));
    }

    void unlock(HttpExchange ex, Map<String, String> request) throws IOException {
        Token token = auth(ex);
        String printer = request.get("printer");
        if (token == null) {
            error(ex, 401, "Invalid token");
        } else if (!list("printers").contains(printer)) {
            error(ex, 404, "Unknown printer " + printer);
        } else {
            unlocks.add(map("printer", printer, "user", token.user, "time", System.currentTimeMillis()));
            json(ex, 200, map("page_url", base + "/web/printer/" + printer + "?token=" + token.token));
        }
    }

    void print(HttpExchange ex, byte[] body) throws IOException {
        Token token = auth(ex);
        Map<String, Part> parts = multipart(ex, body);
        Part file = parts.get("file");
        if (token == null) {
            error(ex, 401, "Invalid token");
        } else if (file == null || file.filename == null) {
            error(ex, 400, "No file in the request");
        } else {
            String text = new String(file.data, StandardCharsets.UTF_8);
            Part metadata = parts.get("metadata");
            Map<String, Object> job = map("id", jobs.size() + 1, "user", token.user, "file_name", file.filename,
                    "size", file.data.length, "metadata", metadata == null ? null : new String(metadata.data, StandardCharsets.UTF_8),
                    "url", text.startsWith("url=") ? text.substring(4) : null, "lang", query(ex).get("lang"),
                    "time", System.currentTimeMillis());
            jobs.add(job);
            json(ex, 200, map("job_id", job.get("id"), "file_name", file.filename));
        }
    }

    void page(HttpExchange ex, String page) throws IOException {
        Token token = tokens.get(query(ex).get("token"));
        if (token == null || token.expires < System.currentTimeMillis()) {
            html(ex, 401, "Not logged in", "<p>The session has ended. Log in again.</p>");
            return;
        }
        String user = token.user;
        String name = get("user." + user + ".fullname", user);
        StringBuilder sb = new StringBuilder();
        if (page.equals("userDashboard")) {
            int count = 0;
            for (Map<String, Object> job : jobs) {
                count += user.equals(job.get("user")) ? 1 : 0;
            }
            sb.append("<p>").append(esc(name)).append(" (").append(esc(get("user." + user + ".email", ""))).append(")</p>")
                    .append("<p>Credit: ").append(esc(credit(user) + " " + get("server.currency", "EUR"))).append("</p>")
                    .append("<p>Jobs: ").append(count).append("</p>");
        } else if (page.equals("jobs")) {
            sb.append("<table id=\"jobs\"><tr><th>Id</th><th>File</th><th>Size</th><th>URL</th></tr>");
            for (Map<String, Object> job : jobs) {
                if (user.equals(job.get("user"))) {
                    sb.append("<tr><td>").append(job.get("id")).append("</td><td>").append(esc(String.valueOf(job.get("file_name"))))
                            .append("</td><td>").append(job.get("size")).append("</td><td>")
                            .append(job.get("url") == null ? "" : esc((String) job.get("url"))).append("</td></tr>");
                }
            }
            sb.append("</table>");
        } else if (page.equals("printers")) {
            for (String printer : list("printers")) {
                sb.append("<p>").append(esc(printer)).append("</p>");
            }
        } else if (page.equals("creditRecharge")) {
            sb.append("<p>Credit of ").append(esc(name)).append(": ").append(esc(credit(user) + " " + get("server.currency", "EUR"))).append("</p>");
        } else if (page.equals("settings")) {
            sb.append("<p>").append(esc(name)).append("</p><p>E-mail: ").append(esc(get("user." + user + ".email", "")))
                    .append("</p><p>Code: ").append(esc(get("user." + user + ".code", ""))).append("</p>");
        } else if (page.startsWith("printer/") && list("printers").contains(page.substring(8))) {
            sb.append("<p>Printer ").append(esc(page.substring(8))).append(" is unlocked for ").append(esc(name)).append(".</p>");
        } else {
            html(ex, 404, "Not found", "<p>No such page.</p>");
            return;
        }
        String title = "Printer";
        for (String[] item : MENU) {
            title = item[0].equals(page) ? item[1] : title;
        }
        html(ex, 200, title, sb.toString());
    }

    String checkPassword(Map<String, String> request) {
        String user = request.get("username");
        String password = request.get("password");
        return list("users").contains(user) && get("user." + user + ".password", "").equals(password) ? user : null;
    }

    Token issue(String type, String user, String session) {
        Token token = new Token();
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        token.token = sb.toString();
        token.type = type;
        token.user = user;
        token.session = session == null ? token.token : session;
        token.expires = type.equals("access")
                ? System.currentTimeMillis() + Long.parseLong(get("token.expires_in", "3600")) * 1000 : Long.MAX_VALUE;
        tokens.put(token.token, token);
        return token;
    }

    /** The valid access token of the request's "Authorization: Bearer ..." header, or null. */
    Token auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Token token = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        return token != null && token.type.equals("access") && token.expires > System.currentTimeMillis() ? token : null;
    }

    Map<String, Object> accessJson(Token token) {
        return map("access_token", token.token, "expires_in", (token.expires - System.currentTimeMillis() + 500) / 1000);
    }

    Map<String, Object> user(String user) {
        String prefix = "user." + user + ".";
        List<Object> projects = new ArrayList<>();
        for (String id : list(prefix + "projects")) {
            projects.add(map("id", Integer.parseInt(id), "name", get("project." + id + ".name", id),
                    "code", get("project." + id + ".code", id), "description", get("project." + id + ".description", ""),
                    "is_active", true));
        }
        return map("username", user, "code", get(prefix + "code", ""), "fullname", get(prefix + "fullname", user),
                "email", get(prefix + "email", ""), "lang", get(prefix + "lang", "en"), "credit", credit(user),
                "is_active", true, "no_project_enabled", Boolean.parseBoolean(get(prefix + "no_project_enabled", "true")),
                "projects", projects);
    }

    Map<String, Object> scanJson(Scan scan) {
        return map("printer", map("id", scan.printer),
                "scan", map("id", scan.id, "state", scan.state(pollsPerState()), "filename", "/scans/" + scan.id + ".pdf"));
    }

    double credit(String user) {
        return Double.parseDouble(get("user." + user + ".credit", "0"));
    }

    int pollsPerState() {
        return Integer.parseInt(get("scan.polls_per_state", "2"));
    }

    String get(String key, String fallback) {
        return settings.getProperty(key, fallback).trim();
    }

    List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : get(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The name/value pairs of a flat JSON object, such as the app's requests. */
    static Map<String, String> parse(byte[] body) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = JSON_PAIR.matcher(new String(body, StandardCharsets.UTF_8));
        while (m.find()) {
            values.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2).equals("null") ? null : m.group(2));
        }
        return values;
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String toJson(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        if (o instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return sb.append('"').toString();
        }
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        for (Object item : (Iterable<?>) o) {
            sb.append(sb.length() == 0 ? "[" : ",").append(toJson(item));
        }
        return sb.length() == 0 ? "[]" : sb.append(']').toString();
    }

    static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < data.length && data[at + delimiter.length] != '-') {
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(data, at + delimiter.length, headersEnd - at - delimiter.length, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = header(headers, "name");
            part.filename = header(headers, "filename");
            part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
            parts.put(part.name, part);
            at = next;
        }
        return parts;
    }

    static String header(String headers, String param) {
        Matcher m = Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = from; i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) {
                if (data[i + j] != find[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A one-page PDF showing the given ASCII line. */
    static byte[] pdf(String line) {
        String text = "BT /F1 16 Tf 72 760 Td (" + line.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void html(HttpExchange ex, int code, String title, String content) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + content + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange ex, int code, String description) throws IOException {
        json(ex, code, map("code", code, "description", description));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            ex.getResponseBody().write(data);
        }
    }

}
