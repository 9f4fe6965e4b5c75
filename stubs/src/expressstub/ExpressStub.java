// Stand-in for the app's web service (redirect + express/ExpressControl.php + express/express.apk),
// for local runs and tests; not the real server. Works on the data of stubs/data.json, reloaded on each start.
package expressstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExpressStub {
    public static final int PORT = 8089;
    private static final String[] FIELDS = {"utposiz", "iuteid", "numerogiro", "progressivo", "ragionesociale", "indirizzo",
        "categoria", "numerocomponenti", "telefonofisso", "cellulare", "matricolamisuratore", "sfere", "calibro", "tipo",
        "accessibilita", "noteletturista", "noteubicazione", "datetimeultimalettura", "valoreultimalettura"};
    private static final String[] NEW = {"matricolanuovomisuratore", "sferenuovomisuratore", "calibronuovomisuratore",
        "tiponuovomisuratore", "accessibilitanuovomisuratore"};
    private static HttpServer server;
    private static JSONObject data;

    private ExpressStub() {}

    /** The data file: system property expressstub.data, default stubs/data.json; express.apk lies beside it. */
    public static Path dataFile() {
        return Paths.get(System.getProperty("expressstub.data", "stubs/data.json"));
    }

    /** Starts (or restarts) on 127.0.0.1:port (0 = any free port) with the data freshly read from dataFile(). */
    public static synchronized HttpServer start(int port) throws IOException {
        stop();
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/redirect", x -> reply(x, "application/json; charset=utf-8",
            json("result", "success", "ip", "http://127.0.0.1:" + port() + "/").toString().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/express/ExpressControl.php", ExpressStub::control);
        server.createContext("/express/express.apk", x -> reply(x, "application/vnd.android.package-archive",
            Files.readAllBytes(dataFile().resolveSibling("express.apk"))));
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static synchronized int port() {
        return server.getAddress().getPort();
    }

    /** The live data: operators, customers, "version", and "sessioni" (every synchronizeSessioneMisuratore received). */
    public static synchronized JSONObject data() {
        return data;
    }

    /** Args: [httpPort=8089] [ftpPort=21] [ftpHome=target/ftp-home]. Runs both stand-ins until killed. */
    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : PORT, ftpPort = a.length > 1 ? Integer.parseInt(a[1]) : 21;
        File home = new File(a.length > 2 ? a[2] : "target/ftp-home");
        start(port);
        FtpStub.start(ftpPort, home);
        System.out.println("Web service stand-in on http://127.0.0.1:" + port + "/, FTP stand-in on 127.0.0.1:" + ftpPort + " (home " + home + ")");
        Thread.currentThread().join();
    }

    private static void reply(HttpExchange x, String type, byte[] body) throws IOException {
        x.getRequestBody().readAllBytes();
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    private static void control(HttpExchange x) throws IOException {
        String action = "";
        JSONObject out;
        try {
            JSONObject q = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            action = s(q, "action");
            synchronized (ExpressStub.class) {
                out = act(action, q);
            }
        } catch (Exception e) {
            out = json("result", "servererror", "method", action, "message", String.valueOf(e));
        }
        reply(x, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject act(String a, JSONObject q) throws Exception {
        JSONObject op = find(data.getJSONArray("operatori"), "codice", s(q, "codiceoperatore")), u = utenza(q);
        switch (a) {
            case "loginOperatore":
                if (op == null) return json("result", "notfound");
                if (!s(op, "password").equals(s(q, "password"))) return json("result", "wrongpassword");
                op.put("logged", true);
                return json("result", "success", "codiceoperatore", s(op, "codice"), "descrizione", s(op, "descrizione"), "password", s(op, "password"));
            case "logoutOperatore":
            case "updateOpIdGoogle":
                if (op == null) return json("result", "notfound");
                if (a.startsWith("logout")) op.put("logged", false);
                else op.put("opidgoogle", s(q, "opidgoogle"));
                return json("result", "success");
            case "checkPrivateVersion":
                return json("result", "success", "version", data.getInt("version"));
            case "searchUtenza": {
                String k = s(q, "query").trim(), K = k.toUpperCase();
                JSONArray p = new JSONArray(), m = new JSONArray();
                for (JSONObject w : utenze()) {
                    if (s(w, "utposiz").equals(k)) p.put(row(w, true, k));
                    if (!k.isEmpty() && s(w, "matricolamisuratore").toUpperCase().contains(K)) m.put(row(w, false, k));
                }
                return json("result", "success", "utenzebyposizcount", p.length(), "utenzebyposiz", p,
                    "utenzebymisuratorecount", m.length(), "utenzebymisuratore", m);
            }
        }
        if (!a.matches("getUtenza|assegnaGiroProgressivo|localizzaUtenza|synchronizeSessioneMisuratore"))
            return json("result", "servererror", "method", a, "message", "unknown action");
        if (u == null) return json("result", "notfound");
        String giro = s(u, "numerogiro");
        switch (a) {
            case "getUtenza": {
                JSONObject r = json("result", "success");
                for (String k : FIELDS) r.put(k, v(u, k));
                if (s(q, "scope").equals("sostituzione")) for (String k : NEW) r.put(k, v(u, k));
                for (String k : new String[] {"tipimisuratore", "piombi", "causali"}) r.put(k, data.getJSONArray(k));
                return r;
            }
            case "assegnaGiroProgressivo": {
                JSONObject near = null;
                for (JSONObject w : utenze())
                    if (s(w, "stato").equals("A") && !s(w, "numerogiro").isEmpty() && s(w, "matricolamisuratore").equalsIgnoreCase(s(q, "matricola").trim())) near = w;
                if (near == null) return json("result", "notfound");
                int max = 0;
                for (JSONObject w : utenze()) if (s(w, "numerogiro").equals(s(near, "numerogiro"))) max = Math.max(max, w.optInt("progressivo"));
                u.put("numerogiro", near.get("numerogiro"));
                u.put("progressivo", max + 1);
                return json("result", "success", "giro", near.get("numerogiro"), "progressivo", max + 1);
            }
            case "localizzaUtenza": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject w : utenze()) if (!giro.isEmpty() && s(w, "numerogiro").equals(giro)) l.add(w);
                l.sort(Comparator.comparingInt(w -> w.optInt("progressivo")));
                JSONArray r = new JSONArray();
                for (JSONObject w : l)
                    r.put(json("progressivo", w.optInt("progressivo"), "utposiz", w.optInt("utposiz"), "ragsoc", v(w, "ragionesociale"),
                        "matricola", v(w, "matricolamisuratore"), "indirizzo", v(w, "indirizzo"), "telfisso", v(w, "telefonofisso"),
                        "telmobile", v(w, "cellulare"), "note", v(w, "noteletturista"), "ubicazione", v(w, "noteubicazione")));
                return json("result", "success", "utelist", r);
            }
            default: { // synchronizeSessioneMisuratore
                data.getJSONArray("sessioni").put(q);
                boolean sost = s(q, "scope").equals("sostituzione");
                String val = s(q, sost ? "letturainiziale" : "nuovalettura");
                if (!val.isEmpty()) {
                    u.put("valoreultimalettura", num(val));
                    u.put("datetimeultimalettura", s(q, sost ? "datetimeletturainiziale" : "datetimelettura"));
                }
                for (String k : new String[] {"sfere", "calibro", "tipo", "accessibilita"}) {
                    Object n = num(s(q, sost ? k + "nuovomisuratore" : k));
                    if (n instanceof Integer) u.put(k, n);
                }
                if (sost) {
                    u.put("matricolamisuratore", s(q, "matricolanuovomisuratore"));
                    for (String k : NEW) u.put(k, JSONObject.NULL);
                } else if (s(q, "scope").equals("nuovoAllaccio")) {
                    for (String k : new String[] {"giro", "progressivo"})
                        if (!s(q, k).matches("|null")) u.put(k.equals("giro") ? "numerogiro" : k, num(s(q, k)));
                    u.put("stato", "A");
                }
                return json("result", "success");
            }
        }
    }

    private static JSONObject row(JSONObject w, boolean byPosiz, String query) {
        return json("utposiz", w.optInt("utposiz"), "iuteid", w.optInt("iuteid"), "ututent", s(w, "ragionesociale"),
            "matricolamisuratore", s(w, "matricolamisuratore"), "statomisuratore", s(w, "stato"),
            "sostituzione", s(w, "matricolanuovomisuratore").isEmpty() ? "nonprevista" : "prevista",
            "address", s(w, "indirizzo"), "byposiz", byPosiz, "query", query);
    }

    private static List<JSONObject> utenze() throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.getJSONArray("utenze");
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static JSONObject utenza(JSONObject q) throws JSONException {
        for (JSONObject w : utenze())
            if (s(w, "utposiz").equals(s(q, "utposiz").trim()) && s(w, "iuteid").equals(s(q, "iuteid").trim())) return w;
        return null;
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (s(a.getJSONObject(i), key).equals(value)) return a.getJSONObject(i);
        return null;
    }

    /** The value as a string; "" when missing or null. */
    private static String s(JSONObject o, String k) {
        Object x = o.opt(k);
        return JSONObject.NULL.equals(x) ? "" : String.valueOf(x);
    }

    /** The value, or JSON null (which the app's getString reads as "null") when missing. */
    private static Object v(JSONObject o, String k) {
        Object x = o.opt(k);
        return x == null ? JSONObject.NULL : x;
    }

    private static Object num(String t) {
        try {
            return Integer.valueOf(t.trim());
        } catch (NumberFormatException e) {
            return t;
        }
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
