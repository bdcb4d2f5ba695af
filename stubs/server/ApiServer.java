// Stand-in for the module's API server (LanritixProperties.integrationsHost): a small real HTTP
// server on the JDK's com.sun.net.httpserver that answers the requests the module builds in
// service/http (stream URLs, Napster start/stop reports, ad lists and their tracking hits) and
// serves the files and an endless ICY radio stream from a media folder.
//
// Run (Java 17 single-file launch): java stubs/server/ApiServer.java [port=18089] [mediaDir=stubs/media]
// Media folder: <id>.<ext> answers /media/<type>/<id>/<name>; ads/*.mp3 (with ads/<same name>.png as
// companion) make the ad list; <file>.titles.txt beside a radio file holds its ICY titles, one per
// line, "{base}" standing for this server's http://host:port.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    // The secret LanritixAudioRequestBuilder signs with (HMAC_SECRET).
    static final String HMAC_SECRET = "YOUR_HMAC_SECRET";
    static final int META_INT = 16000;
    static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    static final String[] EVENT_KEYS = {"startEventUrls", "firstQuartileEventUrls", "mediumEventUrls",
            "thirdQuartileEventUrls", "completeEventUrls"};
    static final List<String> napsterReports = Collections.synchronizedList(new ArrayList<>());
    static final List<String> trackingHits = Collections.synchronizedList(new ArrayList<>());
    static Path media;
    static int port, radioPort;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        media = Paths.get(args.length > 1 ? args[1] : "stubs/media").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ApiServer::handle);
        // Radio streams hold their thread, so each request gets one.
        ExecutorService pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        // HttpServer capitalises header names ("Icy-metaint"), while ExoPlayer off-device looks up
        // "icy-metaint" in a JDK HttpURLConnection's case-sensitive header map. So /radio/ answers
        // with a redirect to this plain socket listener, which writes the stream and its headers.
        ServerSocket radioSocket = new ServerSocket(0);
        radioPort = radioSocket.getLocalPort();
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = radioSocket.accept();
                    pool.execute(() -> radio(s));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + " (radio streams on " + radioPort + "), media " + media);
    }

    static void handle(HttpExchange ex) {
        StringBuilder line = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI());
        for (String h : new String[]{"X-User", "X-Timestamp", "X-HMAC", "Range", "Icy-MetaData"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) line.append("  ").append(h).append('=').append(v);
        }
        System.out.println(line);
        String path = ex.getRequestURI().getPath();
        String[] seg = path.split("/");
        try {
            if (path.startsWith("/media/") && seg.length == 5) {
                media(ex, seg);
            } else if (path.matches("/audio-ads/(ad-list|list)/[^/]+/[^/]+")) {
                ads(ex, seg[2].equals("ad-list"), seg[3], seg[4]);
            } else if (path.startsWith("/track/")) {
                trackingHits.add(path.substring(7));
                System.out.println("  tracking hit: " + path.substring(7));
                send(ex, 200, "text/plain", "ok");
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring(7));
            } else if (path.startsWith("/radio/")) {
                String host = base(ex).replaceFirst(":\\d+$", "");
                ex.getResponseHeaders().set("Location", host + ":" + radioPort + ex.getRequestURI().getRawPath());
                send(ex, 302, "text/plain", "stream at port " + radioPort);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            System.out.println("  " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    /** GET /media/<type>/<id>/<name> gives the stream URL; PUT /media/song/<uuid>/start|stop is a Napster report. */
    static void media(HttpExchange ex, String[] seg) throws Exception {
        if (!signed(ex)) {
            send(ex, 401, "text/plain", "missing or wrong X-User/X-HMAC/X-Timestamp");
        } else if (ex.getRequestMethod().equals("PUT") && seg[2].equals("song") && seg[4].matches("start|stop")) {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            napsterReports.add(seg[4] + " " + body);
            System.out.println("  napster " + seg[4] + " report #" + napsterReports.size() + " for " + seg[3] + ": " + body);
            send(ex, 200, "application/json", "{}");
        } else if (ex.getRequestMethod().equals("GET")) {
            Path f = mediaFile(seg[3]);
            if (f == null) {
                send(ex, 404, "text/plain", "no media " + seg[3]);
            } else {
                // Stream URLs carry a query, as the API's signed ones do: the module appends its
                // CCPA parameter to episode URLs with '&'. This one echoes the request's query.
                String query = ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery();
                send(ex, 200, "application/json", "{\"streamUrl\":" + q(base(ex) + "/files/" + f.getFileName() + query) + "}");
            }
        } else {
            send(ex, 405, "text/plain", "method not allowed");
        }
    }

    /** The ads in <media>/ads, starting at songNumber; amountOfMockedAds asks for that many. */
    static void ads(HttpExchange ex, boolean daast, String session, String songNumber) throws Exception {
        if (!signed(ex)) {
            send(ex, 401, "text/plain", "missing or wrong X-User/X-HMAC/X-Timestamp");
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(media.resolve("ads"))) {
            files = s.filter(p -> type(p).startsWith("audio/")).sorted().collect(Collectors.toList());
        }
        String mocked = query(ex).get("amountOfMockedAds");
        int n = files.isEmpty() ? 0 : mocked != null ? Integer.parseInt(mocked) : files.size();
        int first = songNumber.matches("\\d+") ? Integer.parseInt(songNumber) : 0;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Path f = files.get((first + i) % files.size());
            String base = base(ex), stem = stem(f);
            String mediaUrl = base + "/files/ads/" + f.getFileName();
            String image = Files.exists(f.resolveSibling(stem + ".png")) ? base + "/files/ads/" + stem + ".png" : "";
            String track = base + "/track/" + session + "/" + songNumber + "/" + stem + "/";
            if (daast) {
                StringBuilder events = new StringBuilder();
                for (int k = 0; k < EVENTS.length; k++) {
                    events.append(k == 0 ? "" : ",").append(q(EVENT_KEYS[k])).append(":[").append(q(track + EVENTS[k])).append(']');
                }
                items.add("{\"mediaUrl\":" + q(mediaUrl) + ",\"companionImageUrl\":" + q(image)
                        + ",\"duration\":" + Math.max(1, Math.round(Files.size(f) / (double) byteRate(Files.readAllBytes(f))))
                        + ",\"impressions\":[" + q(track + "impression") + "],\"trackingEvents\":{" + events + "}}");
            } else {
                items.add("{\"content\":{\"mediaUrl\":" + q(mediaUrl) + ",\"companionAd\":{\"htmlUrl\":" + q(image)
                        + "},\"trackingUrl\":" + q(track + "impression") + "}}");
            }
        }
        send(ex, 200, "application/json", "{\"" + (daast ? "ads" : "zones") + "\":[" + String.join(",", items) + "]}");
    }

    /** A media file, with Range support. */
    static void file(HttpExchange ex, String rel) throws IOException {
        Path f = media.resolve(rel).normalize();
        if (!f.startsWith(media) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "no file " + rel);
            return;
        }
        long len = Files.size(f), from = 0, to = len - 1;
        int status = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", type(f));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        long count = to - from + 1;
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            out.write(in.readNBytes((int) count));
        }
        System.out.println("  -> " + status + " " + count + " of " + len + " bytes");
    }

    /** GET /radio/<name>: the file looped as an endless stream at 1.5x its bit rate, with ICY titles when asked for. */
    static void radio(Socket socket) {
        long sent = 0;
        String name = "?";
        try (socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
            String request = in.readLine(), host = "127.0.0.1";
            boolean icy = false;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                icy |= h.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
                if (h.regionMatches(true, 0, "Host:", 0, 5)) host = h.substring(5).trim().replaceFirst(":\\d+$", "");
            }
            System.out.println(request + (icy ? "  Icy-MetaData=1" : ""));
            String path = request == null ? "" : URLDecoder.decode(request.split(" ")[1].replaceFirst("\\?.*", ""), UTF_8);
            Path f = media.resolve(path.replaceFirst("^/radio/", "")).normalize();
            name = f.getFileName().toString();
            if (!path.startsWith("/radio/") || !f.startsWith(media) || !Files.isRegularFile(f)) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
                System.out.println("  -> 404 no station " + path);
                return;
            }
            byte[] audio = Files.readAllBytes(f);
            Path titleFile = f.resolveSibling(name + ".titles.txt");
            List<String> titles = new ArrayList<>();
            for (String t : Files.exists(titleFile) ? Files.readAllLines(titleFile, UTF_8) : List.of(name)) {
                if (!t.isBlank()) titles.add(t.replace("{base}", "http://" + host + ":" + port));
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type(f) + "\r\n"
                    + (icy ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
            double bytesPerMs = byteRate(audio) * 1.5 / 1000;
            long start = System.currentTimeMillis();
            int pos = 0, untilMeta = META_INT, next = 0;
            while (true) {
                int n = Math.min(4096, audio.length - pos);
                if (icy) n = Math.min(n, untilMeta);
                out.write(audio, pos, n);
                pos = (pos + n) % audio.length;
                sent += n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    String title = titles.get(next++ % titles.size());
                    out.write(icyBlock(title));
                    untilMeta = META_INT;
                    System.out.println("  radio " + name + " title: " + title);
                }
                out.flush();
                long ahead = (long) (sent / bytesPerMs) - (System.currentTimeMillis() - start);
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (Exception e) {
            System.out.println("  radio " + name + " ended after " + sent + " bytes: " + e);
        }
    }

    /** Length byte (len/16) then StreamTitle='...'; padded with zeros to a multiple of 16. */
    static byte[] icyBlock(String title) {
        byte[] t = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        int blocks = Math.min(255, (t.length + 15) / 16);
        byte[] b = new byte[1 + blocks * 16];
        b[0] = (byte) blocks;
        System.arraycopy(t, 0, b, 1, Math.min(t.length, blocks * 16));
        return b;
    }

    /** Checks X-User and X-HMAC over the URL from its first path segment on, plus X-Timestamp, as the module signs. */
    static boolean signed(HttpExchange ex) throws Exception {
        String user = ex.getRequestHeaders().getFirst("X-User");
        String ts = ex.getRequestHeaders().getFirst("X-Timestamp");
        String hmac = ex.getRequestHeaders().getFirst("X-HMAC");
        if (user == null || user.isEmpty() || ts == null || hmac == null) return false;
        String prefix = "/" + ex.getRequestURI().getPath().split("/")[1] + "/";
        String[] split = ex.getRequestURI().toString().split(prefix);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HMAC_SECRET.getBytes(), "HmacSHA1"));
        return hmac.equals(HexFormat.of().formatHex(mac.doFinal((prefix + split[split.length - 1] + ts).getBytes())));
    }

    /** Bytes per second from the first MPEG Layer III frame header (CBR); 16000 when none is found. */
    static int byteRate(byte[] a) {
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int i = a.length > 10 && a[0] == 'I' && a[1] == 'D' && a[2] == '3'
                ? 10 + ((a[6] & 0x7f) << 21 | (a[7] & 0x7f) << 14 | (a[8] & 0x7f) << 7 | (a[9] & 0x7f)) : 0;
        for (; i + 2 < a.length; i++) {
            int idx = (a[i + 2] >> 4) & 0x0f;
            if ((a[i] & 0xff) == 0xff && (a[i + 1] & 0xe6) == 0xe2 && idx > 0 && idx < 15) {
                return ((a[i + 1] >> 3 & 3) == 3 ? v1 : v2)[idx] * 125;
            }
        }
        return 16000;
    }

    static Path mediaFile(String id) throws IOException {
        try (Stream<Path> s = Files.list(media)) {
            return s.filter(Files::isRegularFile).filter(p -> stem(p).equals(id)).sorted().findFirst().orElse(null);
        }
    }

    static String stem(Path p) {
        String n = p.getFileName().toString();
        return n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
    }

    static String type(Path p) {
        String n = p.getFileName().toString().toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        return Map.of("mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/wav", "ogg", "audio/ogg",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "txt", "text/plain; charset=utf-8")
                .getOrDefault(ext, "application/octet-stream");
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return q;
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        System.out.println("  -> " + status + " " + (body.length() > 300 ? body.substring(0, 300) + "..." : body));
    }
}
