// Stand-in for the app's backend server: the .jsp endpoints of api.example, the upload folders that
// files.example, app.example, avatars.example, chat-server.example and test.app.example serve, and
// the push service's /fcm/send. It is no part of the app.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS stand-in for the app's backend, holding its data in memory, seeded from
 * {@code backend/seed.json}. {@link #start()} starts it once per JVM on port 443 of the address
 * that api.example resolves to (every host of the hosts file gives the same one; requests are
 * routed by path); {@link #reset()} goes back to the seed.
 * <p>Tests read what it holds (copies): {@link #users()} (email nombre nick color token),
 * {@link #products()} (idProducto producto descripcion tipo marca autor isbn foto empresa
 * distribuidor [seriales]), {@link #scans()} (email idProducto producto pathFoto pathTicket serial
 * valido), {@link #rooms()} (idComunicacion idProducto titulo descripcion tipo creador usuario
 * color nick empresa distribuidor fecha email [ocultos]), {@link #messages(String)} (_id autor
 * texto fecha pathFoto pathVideo tipo color nick link email), {@link #readMark(String, String)},
 * {@link #typing(String)}, {@link #file(String, String)}, {@link #pushes()} and
 * {@link #pushesTo(String)} (topic title body data json).
 */
public class BackendServer {
    private static final String FILES = "https://files.example/android/uploads/";
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss");
    private static BackendServer running;

    private final List<JsonObject> users = new ArrayList<>(), scans = new ArrayList<>(),
            rooms = new ArrayList<>(), pushes = new ArrayList<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    private final Map<String, String> reads = new HashMap<>();
    private final Map<String, Set<String>> typing = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final InetSocketAddress address;
    private long ids, lastRequest;

    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    /** Starts the server and keeps running (its threads keep the JVM alive). */
    public static void main(String[] args) {
        System.out.println("Stand-in server listening on " + start().address);
    }

    private BackendServer() throws Exception {
        reset();
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = BackendServer.class.getResourceAsStream("server.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        address = new InetSocketAddress(InetAddress.getByName("api.example"), 443);
        // A test sandbox of its own loads this class again: the new one takes the port over.
        Object earlier = System.getProperties().get(BackendServer.class.getName());
        if (earlier instanceof HttpsServer) ((HttpsServer) earlier).stop(0);
        HttpsServer server = HttpsServer.create(address, 0);
        System.getProperties().put(BackendServer.class.getName(), server);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Waits until no request has come for this long: one that a test left in flight ends before the next test. */
    public void awaitQuiet(long millis) throws InterruptedException {
        long quiet;
        while ((quiet = System.currentTimeMillis() - lastRequest()) < millis) Thread.sleep(millis - quiet);
    }

    private synchronized long lastRequest() {
        return lastRequest;
    }

    /** Back to the seed: everything stored, uploaded, typed, read or pushed since is dropped. */
    public synchronized void reset() {
        users.clear(); scans.clear(); rooms.clear(); pushes.clear(); products.clear();
        messages.clear(); reads.clear(); typing.clear(); files.clear();
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonArray("usuarios").forEach(u -> users.add(u.getAsJsonObject()));
        seed.getAsJsonArray("productos").forEach(p -> products.put(s(p.getAsJsonObject(), "idProducto"), p.getAsJsonObject()));
        seed.getAsJsonArray("scans").forEach(sc -> scans.add(sc.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("comunicaciones")) {
            JsonObject r = e.getAsJsonObject();
            String id = s(r, "idComunicacion");
            List<JsonObject> list = new ArrayList<>();
            r.remove("mensajes").getAsJsonArray().forEach(m -> list.add(m.getAsJsonObject()));
            messages.put(id, list);
            r.remove("leidos").getAsJsonObject().entrySet().forEach(l -> reads.put(id + " " + l.getKey(), l.getValue().getAsString()));
            rooms.add(r);
        }
    }

    // ---- what tests may read ----

    public synchronized List<JsonObject> users() { return copy(users); }
    public synchronized List<JsonObject> products() { return copy(products.values()); }
    public synchronized List<JsonObject> scans() { return copy(scans); }
    public synchronized List<JsonObject> rooms() { return copy(rooms); }
    public synchronized List<JsonObject> messages(String room) { return copy(messages.getOrDefault(room, List.of())); }
    public synchronized String readMark(String room, String email) { return reads.get(room + " " + email); }
    public synchronized Set<String> typing(String room) { return new HashSet<>(typing.getOrDefault(room, Set.of())); }
    public synchronized List<JsonObject> pushes() { return copy(pushes); }

    public synchronized List<JsonObject> pushesTo(String topic) {
        return copy(pushes.stream().filter(p -> topic.equals(s(p, "topic"))).collect(Collectors.toList()));
    }

    /** A stored file of a folder (products, tickets, chat, avatar, sugerencias), uploaded or seeded; null if none. */
    public synchronized byte[] file(String folder, String name) {
        byte[] f = files.get(folder + "/" + name);
        if (f != null) return f.clone();
        try (InputStream in = BackendServer.class.getResourceAsStream("files/" + folder + "/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) { lastRequest = System.currentTimeMillis(); }
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] out;
            String outType = "application/json; charset=utf-8";
            int code = 200;
            try {
                // Any request to /fcm/send is taken, whatever its Authorization header holds or
                // lacks; Firebase Cloud Messaging's legacy HTTP endpoint answers 401 unless the
                // request carries a valid server key.
                if (path.equals("/fcm/send")) {
                    out = json(push(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
                } else if (path.startsWith("/android/uploads/") && type.startsWith("multipart/form-data")) {
                    out = json(upload(path.substring(17, path.indexOf('/', 17)), body, type));
                } else if (path.startsWith("/android/uploads/")) {
                    String name = path.substring(17);
                    out = file(name.substring(0, Math.max(0, name.indexOf('/'))), name.substring(name.indexOf('/') + 1));
                    outType = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                            : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                    if (out == null) { out = new byte[0]; code = 404; }
                } else if (path.endsWith(".jsp")) {
                    Map<String, String> p = new HashMap<>();
                    form(ex.getRequestURI().getRawQuery(), p);
                    form(new String(body, StandardCharsets.UTF_8), p);
                    out = json(answer(path.substring(1, path.length() - 4), p));
                } else {
                    out = new byte[0];
                    code = 404;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = json(o("error", String.valueOf(e)));
                code = 500;
            }
            ex.getResponseHeaders().set("Content-Type", outType);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        }
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** JSON text with every non-ASCII character escaped, so any client charset reads it alike. */
    private static byte[] json(JsonObject o) {
        StringBuilder b = new StringBuilder();
        for (char c : o.toString().toCharArray()) {
            if (c < 0x80) b.append(c); else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Multipart POST to a folder: the first part with a file name is stored under that name. */
    private synchronized JsonObject upload(String folder, byte[] body, String type) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int f = text.indexOf("filename=\"") + 10;
        String name = text.substring(f, text.indexOf('"', f));
        name = name.substring(name.lastIndexOf('/') + 1);
        int start = text.indexOf("\r\n\r\n", f) + 4;
        files.put(folder + "/" + name, text.substring(start, text.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
        return o("respuesta", "ok", "archivo", name);
    }

    private synchronized JsonObject push(JsonObject sent) {
        JsonObject n = sent.has("notification") ? sent.getAsJsonObject("notification") : new JsonObject();
        // Whatever "to" holds is kept as a topic name once a leading /topics/ is dropped, so a
        // device token becomes a topic here; FCM would send to that one device instead.
        JsonObject p = o("topic", s(sent, "to").replaceFirst("^/topics/", ""), "title", s(n, "title"), "body", s(n, "body"));
        p.add("data", sent.has("data") ? sent.get("data") : new JsonObject());
        p.add("json", sent);
        // The push is only recorded, and nothing reaches a device from here; FCM would deliver it
        // to every device subscribed to the topic, which the tests do from this list through
        // Host.deliverPushes.
        pushes.add(p);
        JsonObject answer = new JsonObject();
        // The answer always takes the topic form with a message_id alone; FCM answers a send to a
        // device token with multicast_id, success, failure and results instead.
        answer.addProperty("message_id", 6000000000000000000L + pushes.size());
        return answer;
    }

    // ---- the endpoints ----

    private synchronized JsonObject answer(String endpoint, Map<String, String> p) {
        String email = p.getOrDefault("email", ""), id = p.getOrDefault("idProducto", ""),
                room = p.getOrDefault("idComunicacion", "");
        JsonObject r = room(room), scan = scan(email, id), product = products.get(id), user = user(email);
        switch (endpoint) {
            case "getUsuario":
                return user == null ? o("error", "Usuario desconocido") : usuario(user);
            case "setUsuario":
                if (user == null) users.add(user = new JsonObject());
                for (String k : new String[]{"email", "nombre", "nick", "color", "token"}) user.addProperty(k, p.getOrDefault(k, ""));
                return usuario(user);
            case "editUsuario":
                if (user != null) user.addProperty(p.get("columna"), p.get("valor"));
                return o("respuesta", String.valueOf(user != null));
            case "getProductosUsuario": {
                JsonArray list = new JsonArray();
                for (int i = scans.size() - 1; i >= 0; i--) {
                    JsonObject sc = scans.get(i);
                    if (!email.equals(s(sc, "email"))) continue;
                    int n = visibleRooms(s(sc, "idProducto"), email, null).stream().mapToInt(x -> countNew(x, email)).sum();
                    list.add(o("idProducto", s(sc, "idProducto"), "producto", s(sc, "producto"), "countNew", "" + n));
                }
                if (list.size() == 0) list.add(o("idProducto", "", "producto", "Sin productos", "countNew", "0"));
                return with(new JsonObject(), "listaproductos", list);
            }
            case "getMessagesCount": {
                int total = 0;
                for (JsonObject sc : scans) {
                    if (email.equals(s(sc, "email"))) {
                        total += visibleRooms(s(sc, "idProducto"), email, null).stream().mapToInt(x -> countNew(x, email)).sum();
                    }
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("total", total);
                return answer;
            }
            case "getComunicacionesDelete": {
                JsonArray list = new JsonArray();
                visibleRooms(id, email, null).forEach(x -> list.add(o("idComunicacion", s(x, "idComunicacion"))));
                return with(new JsonObject(), "listacomunicaciones", list);
            }
            case "rmScan":
                return o("respuesta", String.valueOf(scans.remove(scan)));
            case "getProductoReal":
                return product == null ? o("error", "Producto desconocido") : with(new JsonObject(), "producto", o(
                        "idProducto", id, "producto", s(product, "producto"), "descripcion", s(product, "descripcion"),
                        "tipo", s(product, "tipo"), "marca", s(product, "marca"), "autor", s(product, "autor"),
                        "isbn", s(product, "isbn"), "imgProducto", photo(product)));
            case "getProducto":
                return with(new JsonObject(), "producto", o(
                        "idProducto", id,
                        "producto", scan != null ? s(scan, "producto") : product != null ? s(product, "producto") : "",
                        "numPreguntas", "" + visibleRooms(id, email, "pregunta").size(),
                        "numConsejos", "" + visibleRooms(id, email, "consejo").size(),
                        "favorito", String.valueOf(product != null && product.has("seriales")),
                        "valido", scan != null ? s(scan, "valido") : "false",
                        "empresa", product != null ? s(product, "empresa") : "",
                        "distribuidor", product != null ? s(product, "distribuidor") : "",
                        "pathFoto", scan != null ? s(scan, "pathFoto") : "",
                        "pathTicket", scan != null ? s(scan, "pathTicket") : "",
                        "serial", scan != null ? s(scan, "serial") : ""));
            case "existScan":
                return o("respuesta", String.valueOf(scan != null));
            case "setProducto": {
                String ean = p.getOrDefault("idBarcode", "");
                if (!products.containsKey(ean)) {
                    products.put(ean, o("idProducto", ean, "producto", p.getOrDefault("producto", ""), "descripcion", "",
                            "tipo", p.getOrDefault("tipo", ""), "marca", p.getOrDefault("marca", ""),
                            "autor", p.getOrDefault("autor", p.getOrDefault("autorProd", "")),
                            "isbn", p.getOrDefault("isbn", ""), "foto", "", "empresa", "", "distribuidor", ""));
                }
                return o("respuesta", "true");
            }
            case "getUsuarioProductoCount":
                return o("respuesta", "" + scans.stream().filter(x -> id.equals(s(x, "idProducto"))).map(x -> s(x, "email")).distinct().count());
            case "setScan":
                if (scan == null) scans.add(scan = o("email", email, "idProducto", id, "pathTicket", "", "serial", "", "valido", "false"));
                scan.addProperty("producto", p.getOrDefault("producto", ""));
                scan.addProperty("pathFoto", p.getOrDefault("pathFoto", ""));
                if (!p.getOrDefault("serial", "").isEmpty()) scan.addProperty("serial", p.get("serial"));
                return o("respuesta", "true");
            case "editScan":
                if (scan != null) scan.addProperty(p.get("columna"), p.get("valor"));
                return o("respuesta", String.valueOf(scan != null));
            case "getItemSearchJson":
                return p.containsKey("keyword") ? search(p.get("keyword")) : lookup(product);
            case "checkFavorito": {
                String serial = p.getOrDefault("serial", "");
                if (product == null || !product.has("seriales") || !product.getAsJsonArray("seriales").contains(new JsonPrimitive(serial))) {
                    return o("correcto", "false");
                }
                if (scan == null) scans.add(scan = o("email", email, "idProducto", id, "producto", s(product, "producto"), "pathFoto", "", "pathTicket", ""));
                scan.addProperty("serial", serial);
                scan.addProperty("valido", "true");
                String nombre = user == null ? "" : s(user, "nombre");
                return o("correcto", !nombre.isEmpty() && nombre.equals(s(product, "distribuidor")) ? nombre : "true");
            }
            case "getComunicaciones": {
                JsonArray list = new JsonArray();
                visibleRooms(id, email, p.getOrDefault("tipo", "")).forEach(x -> list.add(o(
                        "idComunicacion", s(x, "idComunicacion"), "fecha", reads.getOrDefault(s(x, "idComunicacion") + " " + email, ""),
                        "lastFecha", lastFecha(x), "titulo", s(x, "titulo"), "creador", s(x, "creador"), "color", s(x, "color"),
                        "nick", s(x, "nick"), "countNew", "" + countNew(x, email), "empresa", s(x, "empresa"),
                        "distribuidor", s(x, "distribuidor"), "descripcion", s(x, "descripcion"))));
                JsonObject answer = o("numPre", "" + visibleRooms(id, email, "pregunta").size(), "numCon", "" + visibleRooms(id, email, "consejo").size());
                return with(answer, "listacomunicaciones", list);
            }
            case "getEmpresaDistribuidor":
                return with(new JsonObject(), "empresaDistribuidor", o("empresa", product == null ? "" : s(product, "empresa"),
                        "distribuidor", product == null ? "" : s(product, "distribuidor")));
            case "getLogos":
                return o("logos", users.stream().map(u -> s(u, "nombre")).filter(n -> file("avatar", n + ".png") != null).collect(Collectors.joining(",")));
            case "existComunicaciones":
                return o("respuesta", String.valueOf(rooms.stream().anyMatch(x -> id.equals(s(x, "idProducto"))
                        && s(x, "tipo").equalsIgnoreCase(p.get("tipo")) && !"PRIVADO".equals(s(x, "descripcion")))));
            case "setComunicacion": {
                String created = newId();
                rooms.add(o("idComunicacion", created, "idProducto", id, "titulo", p.getOrDefault("titulo", ""),
                        "descripcion", p.getOrDefault("descripcion", ""), "tipo", p.getOrDefault("tipo", "").toLowerCase(),
                        "creador", p.getOrDefault("creador", ""), "usuario", p.getOrDefault("usuario", ""),
                        "color", p.getOrDefault("color", ""), "nick", p.getOrDefault("nick", ""),
                        "empresa", p.getOrDefault("empresa", product == null ? "" : s(product, "empresa")),
                        "distribuidor", p.getOrDefault("distribuidor", product == null ? "" : s(product, "distribuidor")),
                        "fecha", now(), "email", email));
                messages.put(created, new ArrayList<>());
                return o("idComunicacion", created);
            }
            case "setPost":
                if (r == null) return o("respuesta", "false");
                messages.get(room).add(o("_id", newId(), "autor", p.getOrDefault("user", ""), "texto", p.getOrDefault("texto", ""),
                        "fecha", now(), "pathFoto", p.getOrDefault("pathFoto", ""), "pathVideo", "", "tipo", "null",
                        "color", p.getOrDefault("color", ""), "nick", p.getOrDefault("nick", ""), "link", "", "email", email));
                return o("respuesta", "true");
            case "getMessages": {
                if (r == null) return o("error", "Sala desconocida");
                String fecha = fecha(p.getOrDefault("fecha", ""));
                String me = p.getOrDefault("user", user == null ? "" : s(user, "nombre"));
                JsonArray list = new JsonArray();
                if (s(r, "fecha").compareTo(fecha) >= 0) {
                    list.add(o("_id", room, "autor", "null", "texto", s(r, "titulo"), "fecha", s(r, "fecha"), "pathFoto", "",
                            "pathVideo", "", "tipo", "null", "color", s(r, "color"), "nick", s(r, "nick")));
                }
                for (JsonObject m : messages.get(room)) {
                    if (s(m, "fecha").compareTo(fecha) >= 0) {
                        list.add(o("_id", s(m, "_id"), "autor", s(m, "autor"), "texto", s(m, "texto"), "fecha", s(m, "fecha"),
                                "pathFoto", s(m, "pathFoto"), "pathVideo", s(m, "pathVideo"), "tipo", s(m, "tipo"),
                                "color", s(m, "color"), "nick", s(m, "nick"), "empresa", s(r, "empresa"), "distribuidor", s(r, "distribuidor")));
                    }
                }
                boolean other = typing.getOrDefault(room, Set.of()).stream().anyMatch(u -> !u.equals(me));
                return with(o("escribiendo", String.valueOf(other)), "listaMessages", list);
            }
            case "getManuals": {
                if (r == null) return o("error", "Sala desconocida");
                String fecha = fecha(p.getOrDefault("fecha", ""));
                JsonArray list = new JsonArray();
                for (JsonObject m : messages.get(room)) {
                    if (s(m, "fecha").compareTo(fecha) > 0) {
                        list.add(o("_id", s(m, "_id"), "texto", s(m, "texto"), "pathFoto", s(m, "pathFoto"), "pathVideo", s(m, "pathVideo"),
                                "fecha", s(m, "fecha"), "autor", s(m, "autor"), "tipo", s(m, "tipo"), "link", s(m, "link")));
                    }
                }
                return with(new JsonObject(), "listaMessages", list);
            }
            case "setCache":
                typing.computeIfAbsent(room, k -> new HashSet<>()).add(p.getOrDefault("user", ""));
                return o("respuesta", "true");
            case "rmCache":
                typing.getOrDefault(room, new HashSet<>()).remove(p.getOrDefault("user", ""));
                return o("respuesta", "true");
            case "updateComunicacion":
                reads.put(room + " " + email, fecha(p.getOrDefault("fecha", "")));
                return o("respuesta", "true");
            case "getParticipantes": {
                if (r == null) return o("error", "Sala desconocida");
                JsonObject answer = new JsonObject();
                String[][] roles = {{"empresa", s(r, "empresa")}, {"distribuidor", s(r, "distribuidor")}, {"usuario", s(r, "creador")}};
                for (String[] role : roles) {
                    JsonObject u = users.stream().filter(x -> !role[1].isEmpty() && role[1].equals(s(x, "nombre"))).findFirst().orElse(new JsonObject());
                    answer.addProperty(role[0], role[1]);
                    answer.addProperty(role[0] + "_color", s(u, "color"));
                    answer.addProperty(role[0] + "_nick", s(u, "nick"));
                }
                return with(new JsonObject(), "participantes", answer);
            }
            case "rmComunicacion":
                if (r == null) return o("respuesta", "false");
                if (user != null && s(user, "nombre").equals(s(r, "creador")) && !"PRIVADO".equals(s(r, "descripcion"))) {
                    rooms.remove(r);
                    messages.remove(room);
                } else {
                    if (!r.has("ocultos")) r.add("ocultos", new JsonArray());
                    r.getAsJsonArray("ocultos").add(email);
                }
                return o("respuesta", "true");
            default:
                return o("error", "Endpoint desconocido: " + endpoint);
        }
    }

    private JsonObject search(String keyword) {
        JsonArray list = new JsonArray();
        String[] words = keyword.toLowerCase().trim().split("\\s+");
        for (JsonObject p : products.values()) {
            String text = (s(p, "producto") + " " + s(p, "descripcion") + " " + s(p, "marca") + " " + s(p, "autor") + " " + s(p, "idProducto")).toLowerCase();
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) {
                list.add(o("idProducto", s(p, "idProducto"), "titulo", s(p, "producto"), "descripcion", s(p, "descripcion"), "imgProducto", photo(p)));
            }
        }
        // No match comes without a result list: the search screen then shows its "Sin resultado" row.
        return list.size() == 0 ? o("error", "Sin resultado") : with(new JsonObject(), "result", list);
    }

    private JsonObject lookup(JsonObject p) {
        JsonArray items = new JsonArray();
        if (p != null) {
            JsonObject item = o("ean", s(p, "idProducto"), "title", s(p, "producto"), "brand", s(p, "marca"), "description", s(p, "descripcion"));
            JsonArray images = new JsonArray();
            if (!photo(p).isEmpty()) images.add(photo(p));
            items.add(with(item, "images", images));
        }
        return with(new JsonObject(), "result", with(new JsonObject(), "items", items));
    }

    // ---- helpers ----

    /** The product's rooms of a tipo (any tipo if null) that the user sees, latest activity first. */
    private List<JsonObject> visibleRooms(String idProducto, String email, String tipo) {
        JsonObject u = user(email);
        String nombre = u == null ? "" : s(u, "nombre");
        return rooms.stream()
                .filter(r -> idProducto.equals(s(r, "idProducto")) && (tipo == null || s(r, "tipo").equalsIgnoreCase(tipo)))
                .filter(r -> !r.has("ocultos") || !r.getAsJsonArray("ocultos").contains(new JsonPrimitive(email)))
                .filter(r -> !"PRIVADO".equals(s(r, "descripcion")) || (!nombre.isEmpty() && (nombre.equals(s(r, "empresa"))
                        || nombre.equals(s(r, "distribuidor")) || nombre.equals(s(r, "creador")) || nombre.equals(s(r, "usuario")))))
                .sorted(Comparator.comparing(this::lastFecha).thenComparing(r -> s(r, "idComunicacion")).reversed())
                .collect(Collectors.toList());
    }

    /** Messages of the room after the user's last read mark (all if none). */
    private int countNew(JsonObject r, String email) {
        String mark = reads.getOrDefault(s(r, "idComunicacion") + " " + email, "");
        return (int) messages.get(s(r, "idComunicacion")).stream().filter(m -> s(m, "fecha").compareTo(mark) > 0).count();
    }

    private String lastFecha(JsonObject r) {
        List<JsonObject> list = messages.getOrDefault(s(r, "idComunicacion"), List.of());
        return list.isEmpty() ? s(r, "fecha") : s(list.get(list.size() - 1), "fecha");
    }

    private JsonObject user(String email) {
        return users.stream().filter(u -> email.equals(s(u, "email"))).findFirst().orElse(null);
    }

    private JsonObject scan(String email, String id) {
        return scans.stream().filter(x -> email.equals(s(x, "email")) && id.equals(s(x, "idProducto"))).findFirst().orElse(null);
    }

    private JsonObject room(String id) {
        return rooms.stream().filter(x -> id.equals(s(x, "idComunicacion"))).findFirst().orElse(null);
    }

    private static JsonObject usuario(JsonObject u) {
        return with(new JsonObject(), "usuario", o("nombre", s(u, "nombre"), "nick", s(u, "nick"), "color", s(u, "color"), "email", s(u, "email")));
    }

    private static String photo(JsonObject p) {
        return s(p, "foto").isEmpty() ? "" : FILES + "products/" + s(p, "foto");
    }

    /** Ids like the app expects: 24 hex digits, the first ones from the time. */
    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++ids);
    }

    private static String now() {
        return LocalDateTime.now().format(FECHA);
    }

    /** The app sends dates as yyyy/MM/dd HH:mm:ss or yyyy-MM-dd_HH:mm:ss; they are kept in the second form. */
    private static String fecha(String f) {
        return f.replace('/', '-').replace(' ', '_');
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject o(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    private static List<JsonObject> copy(java.util.Collection<JsonObject> list) {
        return list.stream().map(JsonObject::deepCopy).collect(Collectors.toList());
    }
}
