package com.melrinex.software.sfrphone.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Стенд сервера онлайн-результатов Orgeo (вместо http://orgeo.ru/online/sv?id=...) для тестов и
 * запусков под Robolectric.
 *
 * Локальный HTTP-сервер на 127.0.0.1, порт свободный. Ссылка в программе остается прежней:
 * zapusk() ставит JVM-настройки http.proxyHost/http.proxyPort на этот сервер, OkHttp шлет запрос
 * через «прокси» с абсолютным URI, стенд его и принимает (close() настройки снимает).
 * POST {"persons":[...]} (так шлет RequestOrgeo): участники запоминаются, ответ 200
 * {"response":"OK: N persons"} (RequestOrgeo берет текст из поля response). Участник без ref_id или
 * bib, или не JSON - плохие данные: 400 {"response":"ERROR ..."}, из такого запроса ничего не
 * запоминается (RequestOrgeo смотрит "ERROR" только в ответе не 200 и тогда прекращает повторы).
 * kod задает код ответа на правильные данные (например 500), ostanov() - сервер недоступен (прокси
 * указывает на закрытый порт), snova() - снова работает на том же порту.
 */
public final class OrgeoServer implements AutoCloseable {
    private final int port;
    private HttpServer server;
    private final List<JsonObject> persons = Collections.synchronizedList(new ArrayList<>());
    private final List<String> zaprosy = Collections.synchronizedList(new ArrayList<>());
    /** код ответа на правильные данные */
    public volatile int kod = 200;

    public static OrgeoServer zapusk() throws IOException {
        OrgeoServer s = new OrgeoServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port));
        return s;
    }

    private OrgeoServer() throws IOException {
        server = sozdat(0);
        port = server.getAddress().getPort();
    }

    private HttpServer sozdat(int p) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
        s.createContext("/", this::otvet);
        s.start();
        return s;
    }

    /** участники из всех принятых запросов, по порядку */
    public List<JsonObject> persons() {
        synchronized (persons) {
            return new ArrayList<>(persons);
        }
    }

    /** запросы (метод и URI) */
    public List<String> zaprosy() {
        synchronized (zaprosy) {
            return new ArrayList<>(zaprosy);
        }
    }

    public void ostanov() {
        server.stop(0);
    }

    public void snova() throws IOException {
        server = sozdat(port);
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void otvet(HttpExchange ex) throws IOException {
        zaprosy.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        String telo;
        try (InputStream in = ex.getRequestBody()) {
            telo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = kod;
        String text;
        try {
            JsonArray arr = JsonParser.parseString(telo).getAsJsonObject().getAsJsonArray("persons");
            List<JsonObject> prinjato = new ArrayList<>();
            String oshibka = null;
            for (JsonElement e : arr) {
                JsonObject p = e.getAsJsonObject();
                if (pusto(p, "ref_id") || pusto(p, "bib")) {
                    oshibka = "ERROR: participant without ref_id or bib: " + p;
                    break;
                }
                prinjato.add(p);
            }
            if (oshibka != null) {
                code = 400;
                text = oshibka;
            } else if (code == 200) {
                persons.addAll(prinjato);
                text = "OK: " + prinjato.size() + " persons";
            } else {
                text = "Server error " + code;
            }
        } catch (RuntimeException e) {
            code = 400;
            text = "ERROR: bad json";
        }
        JsonObject o = new JsonObject();
        o.addProperty("response", text);
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static boolean pusto(JsonObject p, String pole) {
        JsonElement e = p.get(pole);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty();
    }
}
