/*
 * Stand-in for the restaurant panel (a server that can't be had), for trying the app on this
 * machine: java stubs/PanelSunucu.java <port> <orders.json> <versionCode>
 * POST /client/r/giris hands out a session cookie for any non-empty user and password;
 * GET /client/r/api/siparisler answers the orders file (a JSON array, read on every request) to
 * a known session, else 401; GET /client/r/api/surum offers the given versionCode.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PanelSunucu {
    static final Set<String> oturumlar = ConcurrentHashMap.newKeySet();

    public static void main(String[] a) throws IOException {
        int port = Integer.parseInt(a[0]);
        Path siparisler = Path.of(a[1]);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/client/r/giris", x -> {
            String kullanici = "", sifre = "";
            for (String p : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = p.split("=", 2);
                String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("kullanici")) kullanici = v;
                if (kv[0].equals("sifre")) sifre = v;
            }
            if (!"POST".equals(x.getRequestMethod()) || kullanici.isEmpty() || sifre.isEmpty()) { yanit(x, 401, ""); return; }
            String oturum = UUID.randomUUID().toString();
            oturumlar.add(oturum);
            x.getResponseHeaders().add("Set-Cookie", "oturum=" + oturum + "; Path=/client/r/");
            yanit(x, 200, "{}");
        });
        s.createContext("/client/r/api/siparisler", x -> {
            String c = x.getRequestHeaders().getFirst("Cookie");
            boolean tanidik = false;
            if (c != null) for (String p : c.split(";\\s*")) tanidik |= p.startsWith("oturum=") && oturumlar.contains(p.substring(7));
            if (!tanidik) { yanit(x, 401, ""); return; }
            yanit(x, 200, "{\"liste\":" + Files.readString(siparisler) + "}");
        });
        s.createContext("/client/r/api/surum", x -> yanit(x, 200,
                "{\"versionCode\":" + Integer.parseInt(a[2]) + ",\"url\":\"http://127.0.0.1:" + port + "/client/r/uygulama.apk\"}"));
        s.start();
        System.out.println("panel: http://127.0.0.1:" + port);
    }

    static void yanit(HttpExchange x, int kod, String govde) throws IOException {
        byte[] b = govde.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(kod, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }
}
