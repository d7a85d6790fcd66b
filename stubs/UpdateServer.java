/*
 * Stand-in for the app's update server (updates.example), so that the in-app update can be tried
 * here. It is not that server: it serves the info JSON from one file and the APK from another,
 * both given at its start and read anew on each request, over HTTPS on loopback with a
 * self-signed certificate that it makes for updates.example.
 *
 *   java stubs/UpdateServer.java INFO.json APP.apk DIR [PORT]      (PORT 443 by default)
 *
 * DIR receives server.p12 (key and certificate) and trust.p12, the trust store for the app's JVM
 * (password "changeit"); the app's JVM finds the name through stubs/hosts (-Djdk.net.hosts.file).
 * Routes: ?info=1 gives the info, ?get=1 or a path ending in .apk gives the APK, anything else 404.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final String PASS = "changeit";

    public static void main(String[] args) throws Exception {
        Path info = Path.of(args[0]), apk = Path.of(args[1]), dir = Path.of(args[2]);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        Path keys = dir.resolve("server.p12"), cert = dir.resolve("server.crt"), trust = dir.resolve("trust.p12");
        if (!Files.exists(keys)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=updates.example", "-ext", "san=dns:updates.example",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASS);
            keytool("-exportcert", "-alias", "updates", "-keystore", keys.toString(), "-storepass", PASS,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "updates", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            Path file = q.contains("info=1") ? info
                    : q.contains("get=1") || ex.getRequestURI().getPath().endsWith(".apk") ? apk : null;
            if (file == null || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type",
                    file == info ? "application/json" : "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        System.out.println("update server on https://updates.example:" + port + ", trust store " + trust);
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", args));
    }
}
