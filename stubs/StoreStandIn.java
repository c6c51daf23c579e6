/*
 * The store stand-in. The servers the client talks to (catalogue feeds, descriptions, icons,
 * sign-in, APK downloads and the client self-update) cannot be had here, so this small program
 * replaces them on this machine: 127.0.0.1 port 80, and port 443 with TLS. It answers by Host
 * header and path, computing every answer from the plain-text catalogue it is given. It is a
 * sign-in and billing stand-in too: it answers unpaid, so a paid app counts as bought only after
 * a test's own call to /stand-in/bought.
 *
 * Run: java stubs/StoreStandIn.java stubs/catalogue.txt target/store.jks
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the client's HTTP and HTTPS requests from one handler, answering by Host header and
 * directory path, and builds every answer from a pipe-separated catalogue parsed into records by
 * kind. Each feed is the encoded fields of its records after a 4-byte big-endian size; reloading a
 * catalogue re-encodes all feeds and raises one serial per changed feed, and those serials are
 * served as their own feed. Requests are answered under the object's lock, so a reload and a
 * request never interleave. A test's calls reset or replace the catalogue, or mark an app as
 * bought for an account. Sign-in returns the free apps listed for the account plus its bought
 * ones, and a paid app's download gets 403 unless some account has bought it.
 */
public class StoreStandIn {

    /** The feeds, with the index of the serial that rises when each changes. */
    private static final Map<String, Integer> FEED_SERIALS = new LinkedHashMap<>();
    static {
        FEED_SERIALS.put("/chart.dat", 2);
        FEED_SERIALS.put("/categories.dat", 3);
        FEED_SERIALS.put("/rel.dat", 5);
        FEED_SERIALS.put("/puf.dat", 7);
        FEED_SERIALS.put("/raf.dat", 8);
        FEED_SERIALS.put("/apps5.dat", 11);
    }

    private final Path cataloguePath;
    private final long[] serials = new long[12];
    private Map<String, byte[]> feeds = new HashMap<>();
    /** Records by kind, each record its fields. */
    private Map<String, List<String[]>> records = new HashMap<>();
    /** The app ids each account has bought through a test's call. */
    private final Map<String, Set<Integer>> bought = new HashMap<>();

    private StoreStandIn(final Path cataloguePath) throws IOException {
        this.cataloguePath = cataloguePath;
        load(Files.readString(cataloguePath));
    }

    public static void main(final String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final StoreStandIn store = new StoreStandIn(Path.of(args[0]));

        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", store::handle);

        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", store::handle);

        http.start();
        https.start();
        System.out.println("Store stand-in listening on 127.0.0.1:80 and :443");
    }

    /** Reads a catalogue, re-encodes the feeds and raises the serial of each feed that changed. */
    private synchronized void load(final String text) throws IOException {
        final Map<String, List<String[]>> parsed = new HashMap<>();
        for (final String line : text.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            final String[] fields = line.strip().split("\\|", -1);
            parsed.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
        }
        records = parsed;
        final Map<String, byte[]> encoded = new HashMap<>();
        encoded.put("/categories.dat", feed("category", r -> new Object[] {i4(r[1]), i4(r[2]), s1(r[3])}));
        encoded.put("/puf.dat", feed("publisher", r -> new Object[] {i4(r[1]), s1(r[2])}));
        encoded.put("/apps5.dat", feed("app", r -> new Object[] {i4(r[1]), i4(r[2]), i4(r[3]), s2(r[4]), i1(r[5])}));
        encoded.put("/chart.dat", feed("app", r -> new Object[] {i4(r[1]), i4(r[6])}));
        encoded.put("/raf.dat", feed("app", r -> new Object[] {i4(r[1]), i4(r[7]), i4(r[8])}));
        encoded.put("/rel.dat", feed("release", r -> new Object[] {i4(r[1]), i4(r[2]), i8(r[3]), i4(r[4]),
                i4(r[5]), s1(r[6]), s1(r[7]), s2(r[8])}));
        for (final Map.Entry<String, Integer> feed : FEED_SERIALS.entrySet()) {
            if (!Arrays.equals(feeds.get(feed.getKey()), encoded.get(feed.getKey()))) {
                serials[feed.getValue()]++;
            }
        }
        final Object[] serialFields = new Object[serials.length];
        for (int i = 0; i < serials.length; i++) {
            serialFields[i] = i8(Long.toString(serials[i]));
        }
        encoded.put("/serials.dat", payload(List.of(serialFields)));
        feeds = encoded;
    }

    private interface Fields {
        Object[] of(String[] record) throws IOException;
    }

    /** A feed: the records of a kind, each encoded in the order the client's loaders read them. */
    private byte[] feed(final String kind, final Fields fields) throws IOException {
        final List<Object> all = new ArrayList<>();
        for (final String[] record : records.getOrDefault(kind, List.of())) {
            all.addAll(Arrays.asList(fields.of(record)));
        }
        return payload(all);
    }

    /** A 4-byte big-endian payload size, then the encoded fields. */
    private static byte[] payload(final List<Object> fields) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (final Object field : fields) {
            body.writeBytes((byte[]) field);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(number(body.size(), 4));
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] number(final long value, final int bytes) {
        final byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            b[i] = (byte) (value >>> (8 * (bytes - 1 - i)));
        }
        return b;
    }

    private static byte[] i1(final String value) {
        return number(Long.parseLong(value), 1);
    }

    private static byte[] i4(final String value) {
        return number(Long.parseLong(value), 4);
    }

    private static byte[] i8(final String value) {
        return number(Long.parseLong(value), 8);
    }

    /** A UTF-8 string after its length in lengthBytes bytes. */
    private static byte[] string(final String value, final int lengthBytes) {
        final byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(number(utf8.length, lengthBytes));
        out.writeBytes(utf8);
        return out.toByteArray();
    }

    private static byte[] s1(final String value) {
        return string(value, 1);
    }

    private static byte[] s2(final String value) {
        return string(value, 2);
    }

    private String[] find(final String kind, final int field, final String value) {
        for (final String[] record : records.getOrDefault(kind, List.of())) {
            if (record[field].equals(value)) {
                return record;
            }
        }
        return null;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                answer(exchange, host, path, form, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(final HttpExchange exchange, final String host, final String path,
            final Map<String, String> form, final byte[] body) throws IOException {
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        switch (host + path.substring(0, path.lastIndexOf('/') + 1)) {
            case "catalog-feeds.example/":
            case "ralvovan.s3.amazonaws.com/":
                if (feeds.containsKey(path)) {
                    send(exchange, 200, "application/octet-stream", feeds.get(path));
                    return;
                }
                break;
            case "client.storefront.example/":
                final String[] described = find("app", 1, id);
                if (described != null && name.endsWith(".desc")) {
                    sendTagged(exchange, "text/plain", described[9].getBytes(StandardCharsets.UTF_8));
                    return;
                }
                break;
            case "icons.storefront.example/":
                if (find("app", 1, id) != null && name.endsWith(".png")) {
                    sendTagged(exchange, "image/png", icon(Integer.parseInt(id)));
                    return;
                }
                break;
            case "appstore.example/AndroidApplications/client-support/":
                if ("authenticate".equals(name)) {
                    signIn(exchange, form);
                    return;
                }
                break;
            case "storefront.example/AndroidApplications/client/":
                if ("!download".equals(name)) {
                    download(exchange, form.get("versionId"));
                    return;
                }
                break;
            case "storefront.example/stand-in/":
                if ("catalogue".equals(name)) {
                    if (body.length == 0) {
                        bought.clear();
                        load(Files.readString(cataloguePath));
                    } else {
                        load(new String(body, StandardCharsets.UTF_8));
                    }
                    send(exchange, 200, "text/plain", new byte[0]);
                    return;
                }
                if ("bought".equals(name)) {
                    bought.computeIfAbsent(form.get("user"), k -> new HashSet<>()).add(Integer.valueOf(form.get("app")));
                    send(exchange, 200, "text/plain", new byte[0]);
                    return;
                }
                break;
            case "client.example/":
                final String code = records.get("client").get(0)[1];
                if ("code".equals(name)) {
                    send(exchange, 200, "text/plain", (code + "\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if ("location.txt".equals(name)) {
                    send(exchange, 200, "text/plain", "http://client.example/client.apk\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if ("client.apk".equals(name)) {
                    send(exchange, 200, "application/vnd.android.package-archive",
                            ("client version " + code + "\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                break;
            default:
                break;
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /** 200 with the account's apps when the login matches an account, 403 otherwise. */
    private void signIn(final HttpExchange exchange, final Map<String, String> form) throws IOException {
        final String[] account = find("account", 1, String.valueOf(form.get("u")));
        if (account == null || !account[2].equals(form.get("p"))) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        final Set<Integer> apps = new HashSet<>(bought.getOrDefault(account[1], Set.of()));
        for (final String appId : account[3].split(",")) {
            final String[] app = find("app", 1, appId.strip());
            if (app != null && "0".equals(app[5])) {
                apps.add(Integer.valueOf(app[1]));
            }
        }
        final List<Object> fields = new ArrayList<>();
        for (final Integer appId : apps) {
            fields.add(number(appId, 4));
            fields.add(number(1, 1));
        }
        send(exchange, 200, "application/octet-stream", payload(fields));
    }

    /** A version's APK: a free app's for anyone, a paid app's only once bought. */
    private void download(final HttpExchange exchange, final String versionId) throws IOException {
        final String[] release = find("release", 2, String.valueOf(versionId));
        final String[] app = release == null ? null : find("app", 1, release[1]);
        if (app == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean paidFor = "0".equals(app[5]);
        for (final Set<Integer> apps : bought.values()) {
            paidFor |= apps.contains(Integer.valueOf(app[1]));
        }
        if (!paidFor) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive",
                ("APK " + release[7] + " " + release[6] + " (" + release[4] + ")\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A plain placeholder icon: one solid disc, its colour taken from the app id. */
    private static byte[] icon(final int appId) throws IOException {
        final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((appId * 0.137f) % 1f, 0.7f, 0.85f));
        g.fillOval(0, 0, 48, 48);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 200 with an ETag of the content, or 304 when the client already holds that ETag. */
    private static void sendTagged(final HttpExchange exchange, final String type, final byte[] content)
            throws IOException {
        final String eTag;
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
            eTag = "\"" + String.format("%040x", new java.math.BigInteger(1, digest)) + "\"";
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        } else {
            send(exchange, 200, type, content);
        }
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] content)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static Map<String, String> form(final String encoded) {
        final Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
