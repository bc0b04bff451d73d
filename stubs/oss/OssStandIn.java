/*
 * A stand-in for the Aliyun OSS server, not the real service. It keeps objects in memory and answers,
 * on path-style addresses (http://localhost:PORT/bucket/key), the requests that the OSS SDK and its
 * signed URLs send for this project's calls: put, copy, get, head, delete and list. Every request must
 * carry a valid OSS V1 signature made with the one key pair the stand-in was started with.
 *
 * Run it alone: java stubs/oss/OssStandIn.java [port] [accessKeyId] [secret]
 */
package oss;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssStandIn {

    // Query parameters that are part of the signed resource, as the SDK signs them.
    private static final List<String> SIGNED_SUB_RESOURCES = List.of("acl", "objectMeta", "uploadId", "partNumber");

    private record StoredObject(byte[] data, String contentType, Map<String, String> userMetadata, String etag,
                                Instant lastModified) {
    }

    private final Map<String, NavigableMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();
    private final String accessKeyId;
    private final String secret;

    private OssStandIn(String accessKeyId, String secret) {
        this.accessKeyId = accessKeyId;
        this.secret = secret;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "stand-in-access-key-id", args.length > 2 ? args[2] : "stand-in-secret");
        System.out.println("OSS stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts a stand-in on the port (0 for a free one) of the loopback address.
     */
    public static HttpServer start(int port, String accessKeyId, String secret) throws IOException {
        OssStandIn standIn = new OssStandIn(accessKeyId, secret);
        // Answers go out at once on kept-alive connections, without waiting on the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                standIn.handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Content-MD5 only enters the signed string; the body is never checked against it, whereas
        // OSS answers InvalidDigest on a mismatch.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        String authError = checkSignature(exchange, method, path, query);
        if (authError != null) {
            sendError(exchange, 403, authError);
            return;
        }
        int slash = path.indexOf('/', 1);
        String bucketName = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Headers headers = exchange.getRequestHeaders();
        if (method.equals("PUT") && headers.containsKey("x-oss-copy-source")) {
            copy(exchange, bucketName, key);
        } else if (method.equals("PUT")) {
            StoredObject stored = store(bucketName, key, body, headers);
            exchange.getResponseHeaders().set("ETag", quoted(stored.etag()));
            send(exchange, 200, null, null);
        } else if (method.equals("DELETE")) {
            // A missing bucket still gets 204 here, unlike OSS, which answers NoSuchBucket.
            buckets.getOrDefault(bucketName, new TreeMap<>()).remove(key);
            send(exchange, 204, null, null);
        } else if (method.equals("GET") && key.isEmpty()) {
            list(exchange, bucketName, query);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            get(exchange, bucketName, key);
        } else {
            // POST, which OSS uses for multipart uploads and batch deletes, is answered 405 here.
            sendError(exchange, 405, "MethodNotAllowed");
        }
    }

    private String checkSignature(HttpExchange exchange, String method, String path, Map<String, String> query) {
        Headers headers = exchange.getRequestHeaders();
        String requestKeyId;
        String signature;
        String dateOrExpires;
        if (query.containsKey("Signature")) {
            requestKeyId = query.get("OSSAccessKeyId");
            signature = query.get("Signature");
            dateOrExpires = query.getOrDefault("Expires", "0");
            if (Long.parseLong(dateOrExpires) < Instant.now().getEpochSecond()) {
                return "AccessDenied";
            }
        } else {
            // Only the V1 "OSS " scheme is read; OSS also accepts V4 signatures.
            String authorization = headers.getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")) {
                return "AccessDenied";
            }
            requestKeyId = authorization.substring(4, authorization.lastIndexOf(':'));
            signature = authorization.substring(authorization.lastIndexOf(':') + 1);
            // The Date header is signed but never compared with the clock, while OSS rejects a
            // request dated more than 15 minutes off with RequestTimeTooSkewed.
            dateOrExpires = headerOrEmpty(headers, "Date");
        }
        if (!accessKeyId.equals(requestKeyId)) {
            return "InvalidAccessKeyId";
        }
        StringBuilder stringToSign = new StringBuilder(method).append('\n')
                .append(headerOrEmpty(headers, "Content-MD5")).append('\n')
                .append(headerOrEmpty(headers, "Content-Type")).append('\n')
                .append(dateOrExpires).append('\n');
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        headers.forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(), values.get(0).trim());
            }
        });
        ossHeaders.forEach((name, value) -> stringToSign.append(name).append(':').append(value).append('\n'));
        stringToSign.append(path);
        char separator = '?';
        // Only four sub-resources are signed; OSS also signs others, such as response-content-type
        // or x-oss-process, so URLs carrying them fail here.
        for (String subResource : new TreeMap<>(query).keySet()) {
            if (SIGNED_SUB_RESOURCES.contains(subResource)) {
                String value = query.get(subResource);
                stringToSign.append(separator).append(subResource).append(value.isEmpty() ? "" : "=" + value);
                separator = '&';
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder()
                    .encodeToString(mac.doFinal(stringToSign.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature) ? null : "SignatureDoesNotMatch";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StoredObject store(String bucketName, String key, byte[] data, Headers headers) {
        Map<String, String> userMetadata = new HashMap<>();
        headers.forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-oss-meta-")) {
                userMetadata.put(name.toLowerCase(), values.get(0));
            }
        });
        String contentType = headers.containsKey("Content-Type") ? headers.getFirst("Content-Type")
                : "application/octet-stream";
        return put(bucketName, key, data, contentType, userMetadata);
    }

    private StoredObject put(String bucketName, String key, byte[] data, String contentType,
                             Map<String, String> userMetadata) {
        try {
            String etag = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
            StoredObject stored = new StoredObject(data, contentType, userMetadata, etag,
                    Instant.now().truncatedTo(ChronoUnit.SECONDS));
            // A bucket is created by its first write, while OSS answers NoSuchBucket for a PUT to
            // a bucket that does not exist.
            buckets.computeIfAbsent(bucketName, name -> new ConcurrentSkipListMap<>()).put(key, stored);
            return stored;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void copy(HttpExchange exchange, String bucketName, String key) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String source = URLDecoder.decode(headers.getFirst("x-oss-copy-source"), StandardCharsets.UTF_8);
        int slash = source.indexOf('/', 1);
        StoredObject original = find(exchange, source.substring(1, slash), source.substring(slash + 1));
        if (original == null) {
            return;
        }
        StoredObject copied = "REPLACE".equalsIgnoreCase(headers.getFirst("x-oss-metadata-directive"))
                ? store(bucketName, key, original.data(), headers)
                : put(bucketName, key, original.data(), original.contentType(), original.userMetadata());
        sendXml(exchange, 200, "<CopyObjectResult><ETag>" + quoted(copied.etag())
                + "</ETag><LastModified>" + copied.lastModified() + "</LastModified></CopyObjectResult>");
    }

    private void get(HttpExchange exchange, String bucketName, String key) throws IOException {
        StoredObject stored = find(exchange, bucketName, key);
        if (stored == null) {
            return;
        }
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("ETag", quoted(stored.etag()));
        responseHeaders.set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(stored.lastModified().atOffset(ZoneOffset.UTC)));
        stored.userMetadata().forEach(responseHeaders::set);
        // A HEAD answer has no body, so it states the object's length itself.
        responseHeaders.set("Content-Length", String.valueOf(stored.data().length));
        // A Range header is ignored and the whole object is sent with 200, unlike OSS, which
        // answers 206 with the requested range.
        send(exchange, 200, stored.contentType(), stored.data());
    }

    private void list(HttpExchange exchange, String bucketName, Map<String, String> query) throws IOException {
        NavigableMap<String, StoredObject> bucket = buckets.get(bucketName);
        if (bucket == null) {
            sendError(exchange, 404, "NoSuchBucket");
            return;
        }
        // Marker and delimiter are ignored, so listings never resume or group keys into
        // CommonPrefixes as OSS does.
        String prefix = query.getOrDefault("prefix", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
        List<Map.Entry<String, StoredObject>> matching = bucket.tailMap(prefix, true).entrySet().stream()
                .takeWhile(entry -> entry.getKey().startsWith(prefix)).toList();
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(bucketName)
                .append("</Name><Prefix>").append(escape(prefix)).append("</Prefix><MaxKeys>").append(maxKeys)
                .append("</MaxKeys><IsTruncated>").append(matching.size() > maxKeys).append("</IsTruncated>");
        for (Map.Entry<String, StoredObject> entry : matching.subList(0, Math.min(maxKeys, matching.size()))) {
            StoredObject stored = entry.getValue();
            xml.append("<Contents><Key>").append(escape(entry.getKey())).append("</Key><LastModified>")
                    .append(stored.lastModified()).append("</LastModified><ETag>").append(quoted(stored.etag()))
                    .append("</ETag><Size>").append(stored.data().length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>").append(accessKeyId)
                    .append("</ID><DisplayName>").append(accessKeyId).append("</DisplayName></Owner></Contents>");
        }
        sendXml(exchange, 200, xml.append("</ListBucketResult>").toString());
    }

    /**
     * Returns the object, or answers NoSuchBucket or NoSuchKey and returns null.
     */
    private StoredObject find(HttpExchange exchange, String bucketName, String key) throws IOException {
        NavigableMap<String, StoredObject> bucket = buckets.get(bucketName);
        StoredObject stored = bucket == null ? null : bucket.get(key);
        if (stored == null) {
            sendError(exchange, 404, bucket == null ? "NoSuchBucket" : "NoSuchKey");
        }
        return stored;
    }

    private void sendError(HttpExchange exchange, int status, String code) throws IOException {
        sendXml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code
                + " (OSS stand-in)</Message><RequestId>" + requestId() + "</RequestId></Error>");
    }

    private void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the answer; the body is left out when there is none or the request is a HEAD.
     */
    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", requestId());
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0 || exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String headerOrEmpty(Headers headers, String name) {
        return headers.containsKey(name) ? headers.getFirst(name).trim() : "";
    }

    private static String quoted(String etag) {
        return "\"" + etag + "\"";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
