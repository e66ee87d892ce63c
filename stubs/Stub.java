/*
 * Stand-in for the servers the app talks to (API, COS origins, relay, cover hosts): one HTTPS
 * server on port 443 of this machine. It serves files/<Host>/<path>, records posted bodies
 * (answering postStatus), adds the SHA-256 of the file that a version answer's "url" names, and
 * serves <path> as a signed notice {payload, signature} when <path>.payload exists, signed with
 * the stand-in key notice-key.pem. Its certificate (stub.p12) is issued by the self-made ISRG
 * Root YE stand-in that the app bundles.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Runs one HTTPS server on port 443 that answers GET by host and path from files under root, adds
 * a SHA-256 to the version answer when it has none, and signs "<path>.payload" files with
 * SHA256withRSA into {payload, signature}; requested and posted record what it saw.
 */
public final class Stub {
    public final List<String> posted = new CopyOnWriteArrayList<>();
    public final List<String> requested = new CopyOnWriteArrayList<>();
    public volatile int postStatus = 204;
    private final Path root;
    private final HttpsServer server;

    public Stub(Path root) throws Exception {
        this.root = root;
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = exchange.getRequestURI().getPath();
        requested.add(host + path);
        byte[] body = new byte[0];
        int status = 404;
        // Any POST, whatever its path, is recorded and answered with postStatus and an empty body,
        // so callers see only the status they set.
        if ("POST".equals(exchange.getRequestMethod())) {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            status = postStatus;
        } else {
            Path file = root.resolve(host + path).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
                if (path.equals("/api/v1/public/version")) body = withChecksum(new String(body, StandardCharsets.UTF_8));
            } else if (file.startsWith(root) && Files.isRegularFile(Path.of(file + ".payload"))) {
                body = signed(Files.readAllBytes(Path.of(file + ".payload")));
                status = 200;
            }
        }
        exchange.getResponseHeaders().set("Connection", "close");
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private byte[] withChecksum(String answer) throws IOException {
        try {
            JSONObject version = new JSONObject(answer);
            if (!version.has("sha256")) {
                URI url = new URI(version.getString("url"));
                version.put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(root.resolve(url.getHost() + url.getPath())))));
            }
            return version.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] signed(byte[] payload) throws IOException {
        try {
            String pem = Files.readString(Path.of("stubs/notice-key.pem"));
            byte[] key = Base64.getMimeDecoder().decode(pem.substring(pem.indexOf("KEY-----") + 8, pem.indexOf("-----END")));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
            signer.update(payload);
            return new JSONObject().put("payload", new String(payload, StandardCharsets.UTF_8))
                    .put("signature", hex(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new Stub(Path.of("stubs/files").toAbsolutePath());
        System.out.println("stub listening on 443");
    }
}
