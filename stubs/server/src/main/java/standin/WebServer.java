/*
 * Stand-in for the program's web server: the file upload of the web API (Globals.APILink,
 * "/TachoSafe/fileUpload": OPTIONS probe, multipart POST with the file in the part "tacho",
 * JSON answer {result, fileType, newFile}) and the update folder that Main.CheckUpdate reads
 * ("/update/version.properties"). Uploaded files are stored in the upload folder; the answer
 * is computed from the file received (its kind from its first bytes, "new" from its MD5).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

final class WebServer {

    private final HttpServer http;
    private final Path uploads, update;
    private volatile byte[] versionOverride;

    WebServer(StandInServer srv, InetAddress bind, int port, Path uploads, Path update) throws IOException {
        this.uploads = uploads;
        this.update = update;
        http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        http.createContext("/TachoSafe/fileUpload", this::upload);
        http.createContext("/update/", this::updateFile);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    Path uploadDir() {
        return uploads;
    }

    void stop() {
        http.stop(0);
    }

    /** Console "version V B": the version.properties served from now on, so "newer" and "same" can both be tried. */
    String writeVersion(String version, String build) {
        versionOverride = ("VERSION=" + version + "\nBUILD=" + build + "\nBUILD_DATE=" + java.time.LocalDate.now() + "\n").getBytes(StandardCharsets.ISO_8859_1);
        return "/update/version.properties now offers " + version + "." + build;
    }

    private void updateFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/update/".length());
        Path f = update.resolve(name).normalize();
        byte[] b = name.equals("version.properties") && versionOverride != null ? versionOverride
                : f.startsWith(update) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        if (b == null) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        StandInServer.log("http: update file " + name);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        switch (ex.getRequestMethod()) {
            case "OPTIONS":
                ex.getResponseHeaders().set("Allow", "OPTIONS, POST");
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            case "POST":
                break;
            default:
                reply(ex, 405, "text/plain", "method not allowed");
                return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            reply(ex, 400, "text/plain", "multipart body expected");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = attr(head, "name");
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                if (name != null) {
                    parts.put(name, data);
                    String file = attr(head, "filename");
                    if (file != null) {
                        names.put(name, file);
                    }
                }
            }
            pos = next;
        }
        byte[] file = parts.get("tacho");
        if (file == null || names.get("tacho") == null) {
            reply(ex, 200, "application/json", "{\"result\":\"No file\",\"fileType\":0,\"newFile\":false}");
            return;
        }
        // 1 vehicle unit download (starts with a 0x76 answer), 2 card file (its EF blocks reach the end)
        int fileType = (file.length > 0 && file[0] == 0x76) ? 1 : cardBlocks(file) ? 2 : 0;
        String md5 = md5(file);
        Files.createDirectories(uploads);
        boolean isNew;
        try (Stream<Path> s = Files.list(uploads)) {
            isNew = s.noneMatch(p -> {
                try {
                    return md5(Files.readAllBytes(p)).equals(md5);
                } catch (IOException e) {
                    return false;
                }
            });
        }
        String name = Path.of(names.get("tacho")).getFileName().toString();
        if (isNew) {
            Path target = uploads.resolve(name);
            for (int i = 1; Files.exists(target); i++) {
                target = uploads.resolve(i + "_" + name);
            }
            Files.write(target, file);
        }
        String who = parts.containsKey("clientId") ? "company " + new String(parts.get("clientId"), StandardCharsets.UTF_8)
                : "user " + new String(parts.getOrDefault("userId", new byte[0]), StandardCharsets.UTF_8);
        StandInServer.log("http: upload " + name + " (" + file.length + " bytes, " + who + ", terminal "
                + new String(parts.getOrDefault("terminalMac", new byte[0]), StandardCharsets.UTF_8) + "): "
                + (fileType == 0 ? "unknown file type" : isNew ? "stored" : "already there"));
        String result = fileType == 0 ? "Unknown file type" : "OK";
        reply(ex, 200, "application/json", "{\"result\":\"" + result + "\",\"fileType\":" + fileType + ",\"newFile\":" + isNew + "}");
    }

    /** A card file is a chain of EF blocks: 2 bytes file id, 1 byte tag, 2 bytes length, then the data. */
    private static boolean cardBlocks(byte[] file) {
        int p = 0;
        while (p + 5 <= file.length) {
            p += 5 + ((file[p + 3] & 0xff) << 8 | (file[p + 4] & 0xff));
        }
        return p > 0 && p == file.length;
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String md5(byte[] b) {
        try {
            return StandInServer.hex(MessageDigest.getInstance("MD5").digest(b), 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
