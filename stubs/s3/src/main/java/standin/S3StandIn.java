/*
 * Stand-in for an S3-compatible object store (Amazon S3), answering with path-style addressing
 * (http://host:port/bucket/key). It keeps each bucket as a folder under its root folder and each
 * object as a file in it: PUT /bucket creates a bucket, PUT /bucket/key stores an object (plain
 * or aws-chunked body, as the AWS SDK sends it) and answers its MD5 as ETag, GET /bucket/key
 * returns it. Signatures are not checked.
 * Run: java -cp standin-s3-1.0.jar standin.S3StandIn [port (9000)] [root folder (s3data)]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class S3StandIn {

    private final File root;
    private HttpServer server;

    public S3StandIn(File root) {
        this.root = root;
    }

    /**
     * Starts serving on the loopback address; port 0 takes a free port.
     *
     * @return the port it listens on
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String[] parts = path.substring(1).split("/", 2);
            File bucket = new File(root, parts[0]);
            String method = ex.getRequestMethod();
            // Any bucket or key that contains ".." gets 400 InvalidRequest here, while Amazon S3
            // accepts such keys.
            if (parts[0].isEmpty() || parts[0].contains("..") || (parts.length > 1 && parts[1].contains(".."))) {
                error(ex, 400, "InvalidRequest");
            } else if (parts.length == 1 || parts[1].isEmpty()) {
                if (method.equals("PUT")) {
                    bucket.mkdirs();
                    ex.sendResponseHeaders(200, -1);
                } else {
                    // A GET on a bucket answers 501 here, while Amazon S3 lists the bucket's
                    // objects.
                    error(ex, bucket.isDirectory() ? 501 : 404, bucket.isDirectory() ? "NotImplemented" : "NoSuchBucket");
                }
            } else if (!bucket.isDirectory()) {
                error(ex, 404, "NoSuchBucket");
            } else if (method.equals("PUT")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-")) {
                    body = decodeChunks(body);
                }
                File object = new File(bucket, parts[1]);
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), body);
                ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                ex.sendResponseHeaders(200, -1);
            } else if (method.equals("GET")) {
                File object = new File(bucket, parts[1]);
                if (!object.isFile()) {
                    error(ex, 404, "NoSuchKey");
                    return;
                }
                byte[] body = Files.readAllBytes(object.toPath());
                ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                // HEAD, DELETE and every other method on an object answer 501 here, while Amazon
                // S3 supports HEAD and DELETE.
                error(ex, 501, "NotImplemented");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void error(HttpExchange ex, int code, String s3code) throws IOException {
        // The Message element repeats the error code here, while Amazon S3 puts a readable
        // sentence there.
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + s3code + "</Code><Message>" + s3code
                + "</Message><Resource>" + ex.getRequestURI().getPath() + "</Resource></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/xml");
        ex.sendResponseHeaders(code, xml.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(xml);
        }
    }

    /**
     * aws-chunked body: "hex-size;chunk-signature=...\r\n", the data, "\r\n", ending with a
     * chunk of size 0.
     */
    static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
                eol++;
            }
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        File root = new File(args.length > 1 ? args[1] : "s3data");
        root.mkdirs();
        S3StandIn s3 = new S3StandIn(root);
        System.out.println("S3 stand-in on http://127.0.0.1:" + s3.start(port) + "/ storing in " + root.getAbsolutePath());
    }
}
