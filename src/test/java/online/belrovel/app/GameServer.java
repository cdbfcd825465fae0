/*
 * Runs a MockWebServer with TLS on loopback and points the JVM's https proxy properties at it, so
 * the app's HTTPS requests to the host of SERVER_URL arrive here as CONNECT tunnels. certificates
 * builds, once, a root CA and a certificate for that host, and installs the root as the JVM's
 * default trust store through a temporary PKCS12 file. dispatch answers a CONNECT by upgrading the
 * socket to TLS. It then serves each request sent through the tunnel from the answers map, matched
 * by exact path and query, and records it for hits.
 */
package online.belrovel.app;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The game server's stand-in: a MockWebServer that the app reaches, unchanged, through the JVM's
 * https proxy in tunnel mode, with a certificate for the app's host whose root the JVM trusts.
 * Answers each path with what the test set, 404 otherwise.
 */
final class GameServer extends Dispatcher {
    private static HandshakeCertificates certificates;

    final MockWebServer mock = new MockWebServer();
    /**
     * A concurrent map, because dispatch runs on server threads while the test thread adds or
     * replaces answers.
     */
    private final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    /** Paths (with query) of the requests served, CONNECT left out. */
    final List<String> paths = new CopyOnWriteArrayList<>();

    static GameServer start() throws Exception {
        GameServer server = new GameServer();
        server.mock.setDispatcher(server);
        // The true flag makes the server expect a CONNECT request before the TLS handshake.
        server.mock.useHttps(certificates().sslSocketFactory(), true);
        // Port 0 picks a free port, and proxyTo then aims the proxy at that port.
        server.mock.start(InetAddress.getLoopbackAddress(), 0);
        proxyTo(server.mock.getPort());
        return server;
    }

    /** No server: the proxy is a closed local port, so every request fails at once. */
    static void none() throws IOException {
        int port;
        // Binding to port 0 finds a free port; closing the socket right away leaves nothing
        // listening, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        proxyTo(port);
    }

    private static void proxyTo(int port) {
        // These are JVM-wide properties, so each start or none replaces the proxy set by the test
        // before.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    private static synchronized HandshakeCertificates certificates() throws Exception {
        // Built once and reused, so the trust store file and its system properties are written
        // only on the first call.
        if (certificates == null) {
            // A path length of 0 lets this root sign only leaf certificates.
            HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
            HeldCertificate host = new HeldCertificate.Builder()
                    .addSubjectAlternativeName(Uri.parse(BuildConfig.SERVER_URL).getHost())
                    .signedBy(root)
                    .build();
            certificates = new HandshakeCertificates.Builder()
                    .heldCertificate(host, root.certificate())
                    .build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with nulls initialises an empty keystore before the root entry is added.
            trust.load(null, null);
            trust.setCertificateEntry("belrovel-test-root", root.certificate());
            File file = File.createTempFile("belrovel-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, "belrovel".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // This password must match the one the store was written with.
            System.setProperty("javax.net.ssl.trustStorePassword", "belrovel");
        }
        return certificates;
    }

    void answer(String path, MockResponse response) {
        responses.put(path, response);
    }

    void answer(String path, String json) {
        answer(path, new MockResponse().setHeader("Content-Type", "application/json").setBody(json));
    }

    long hits(String path) {
        // The match is exact, query included; CONNECT requests are never recorded, so they never
        // count.
        return paths.stream().filter(path::equals).count();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The CONNECT that opens the tunnel gets the peek response and is kept out of paths.
        if ("CONNECT".equals(request.getMethod())) return peek();
        paths.add(request.getPath());
        MockResponse response = responses.get(request.getPath());
        // An answer is reused for every request to its path, and any path without one gets a 404.
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    @Override
    public MockResponse peek() {
        // After this response, the connection switches to TLS using the host certificate.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }
}
