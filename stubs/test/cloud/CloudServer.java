/*
 * Stand-in for the vendor's cloud account and network API (the base URL of Manager's HttpApiPool,
 * https://api.meshlight.example), which can't be had. A small working replacement on the JDK's
 * HTTP server: it keeps accounts and mesh networks in memory and answers the nine endpoints that
 * Manager calls, with rspCode 0 on success, 100 unknown, 101 exists, 200 bad parameters,
 * 210 wrong password and 220 wrong check code. There is no SMS or mail service: check codes are
 * printed and can be read with checkCode(account). Point the SDK at it with
 * -Dmeshlight.api=http://127.0.0.1:PORT. Start it alone with: java -cp target/test-classes cloud.CloudServer PORT
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {
    private static final class Account {
        String sig;
        boolean active;
        String code;
        final Map<String, Map<String, Object>> networks = new LinkedHashMap<>();
    }

    /**
     * Accounts and the networks uploaded under them are kept only in this map, so all of them are
     * lost when the process ends, unlike the vendor's cloud, which keeps accounts from one session
     * to the next.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public CloudServer(int port) throws IOException {
        // Serves plain HTTP on the loopback address only, so only programs on the same machine can
        // reach it, unlike the vendor's cloud service, which is reached over the network at its
        // own host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The check code last made for an account by register or forget, or null. */
    public synchronized String checkCode(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.code;
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("CloudServer on http://127.0.0.1:" + s.port());
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> rsp;
        try {
            String method = ex.getRequestMethod();
            String body;
            if (method.equals("GET") || method.equals("DELETE")) {
                String q = ex.getRequestURI().getQuery(); // %-decoded; '+' stays '+'
                body = q != null && q.startsWith("body=") ? q.substring(5) : "{}";
            } else {
                body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            String[] p = ex.getRequestURI().getPath().split("/");
            Object req = new Json(body).parse();
            if (p.length < 4 || !p[1].equals("easyAccount") || !(req instanceof Map)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // A phone account's leading '+' arrives as a space on GET and DELETE.
            String account = p[3].startsWith(" ") ? "+" + p[3].substring(1) : p[3];
            String route = method + " " + p[2] + (p.length > 4 ? "/" + p[4] : "") + (p.length == 6 ? "/" : "");
            String net = p.length == 6 ? unhex(p[5]) : null;
            synchronized (this) {
                rsp = answer(route, account, net, (Map<String, Object>) req);
            }
        } catch (RuntimeException e) { // a body or a name that can't be read
            rsp = code(200);
        }
        if (rsp == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        StringBuilder out = new StringBuilder();
        Json.write(out, rsp);
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(String route, String account, String net, Map<String, Object> req) {
        Account a = accounts.get(account);
        switch (route) {
            case "PUT newUsers": // register
                if (a != null && a.active) return code(101);
                a = new Account();
                a.sig = str(req, "password");
                a.active = account.contains("@");
                if (!a.active) a.code = newCode(account);
                accounts.put(account, a);
                return code(0);
            case "DELETE newUsers": // validate
                if (a == null) return code(100);
                if (a.active) return code(101);
                if (a.code == null || !a.code.equals(str(req, "checkCode"))) return code(220);
                a.active = true;
                a.code = null;
                return code(0);
            case "PUT users": { // login
                if (a == null || !a.active) return code(100);
                if (!a.sig.equals(str(req, "password"))) return code(210);
                Map<String, Object> rsp = code(0);
                rsp.put("accessToken", token(32));
                return rsp;
            }
            case "GET users/password": // forget
                if (a == null || !a.active) return code(100);
                a.code = newCode(account);
                return code(0);
            case "POST users/password": // update password, by check code or by the old one
                if (a == null || !a.active) return code(100);
                boolean byCode = req.containsKey("checkCode");
                if (byCode ? !str(req, "checkCode").equals(a.code) : !a.sig.equals(req.get("password"))) {
                    return code(byCode ? 220 : 210);
                }
                a.sig = str(req, "newPassword");
                a.code = null;
                return code(0);
        }
        if (a == null || !a.active) return code(100);
        if (!a.sig.equals(req.get("password"))) return code(210);
        switch (route) {
            case "GET users": { // network list
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> n : a.networks.values()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    for (String k : new String[]{"name", "createUtc", "lastUploadUtc", "lastChangeUtc"}) {
                        if (n.containsKey(k)) item.put(k, n.get(k));
                    }
                    list.add(item);
                }
                Map<String, Object> rsp = code(0);
                rsp.put("networks", list);
                return rsp;
            }
            case "PUT users/networks/": { // upload: network comes as a JSON string, kept as an object
                Object n = new Json(str(req, "network")).parse();
                if (!(n instanceof Map)) return code(200);
                a.networks.put(net, (Map<String, Object>) n);
                return code(0);
            }
            case "GET users/networks/": { // download
                Map<String, Object> n = a.networks.get(net);
                if (n == null) return code(100);
                Map<String, Object> rsp = code(0);
                long since = req.get("lastChangeUtc") instanceof Number ? ((Number) req.get("lastChangeUtc")).longValue() : 0;
                long changed = n.get("lastChangeUtc") instanceof Number ? ((Number) n.get("lastChangeUtc")).longValue() : 0;
                if (since > 0 && changed > 0 && changed <= since) {
                    rsp.put("noChanges", true);
                } else {
                    rsp.put("network", n);
                }
                return rsp;
            }
            case "DELETE users/networks/":
                return code(a.networks.remove(net) == null ? 100 : 0);
        }
        return null;
    }

    private static Map<String, Object> code(int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rspCode", code);
        if (code != 0) {
            String reason = code == 100 ? "not exist" : code == 101 ? "already exist" : code == 210 ? "password error"
                    : code == 220 ? "check code error" : "parameter error";
            m.put("reason", reason);
            m.put("errorDispMsg", reason);
        }
        return m;
    }

    private static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (!(v instanceof String)) throw new IllegalArgumentException(key);
        return (String) v;
    }

    /**
     * The six-digit code only goes to standard output and stays on the account for
     * checkCode(account); nothing is sent to the phone number or mail address, whereas the
     * vendor's service has to get the code to the user for register and forget to be completed.
     */
    private String newCode(String account) {
        String code = String.format("%06d", random.nextInt(1000000));
        System.out.println("CloudServer: check code for " + account + ": " + code);
        return code;
    }

    private String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    private static String unhex(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException(hex);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The little JSON this server needs: objects, arrays, strings, numbers, true/false/null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("JSON: trailing text");
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void need(char c) {
            if (!eat(c)) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    need(':');
                    m.put(k, value());
                } while (eat(','));
                need('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do {
                    l.add(value());
                } while (eat(','));
                need(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("JSON: bad value at " + start);
            if (num.matches("-?\\d+")) {
                long l = Long.parseLong(num);
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
            return Double.parseDouble(num);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("JSON: expected string at " + i);
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("JSON: open string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v); // number, boolean or null
            }
        }
    }
}
