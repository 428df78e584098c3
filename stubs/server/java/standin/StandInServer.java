// Stand-in for the web: the app's own server (mt.guideapi.example, files.example, guides.example ...)
// and the outside APIs it calls (geocoding, venue tips, hotel search and photos, city search, weather).
// None of them can be reached here; the JVM's proxy settings point the app's clients at this server.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A small HTTP proxy on a free loopback port that answers every request itself from the sample
 * data (see {@link Answers}). Requests arrive with absolute URIs (http.proxyHost); https arrives as
 * CONNECT, answered with TLS under a certificate made at run time that the JVM is told to trust.
 */
public class StandInServer {
    private static final String TAG = "StandInServer";
    /** The https hosts the app calls; the certificate names each. */
    static final String[] TLS_HOSTS = {"api.foursquare.com", "igx.4sqi.net", "photo.hotellook.com"};
    private static final String PASSWORD = "stand-in";
    private static StandInServer running;

    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final SSLContext tls;
    private final Answers answers;

    private StandInServer() throws Exception {
        File dir = Sample.workDir();
        // each server builds into a folder of its own, removed when the JVM ends
        File run = Files.createTempDirectory(dir.toPath(), "run").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(run.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                // left in target/
            }
        }));
        Sample sample = new Sample(run);
        answers = new Answers(sample);
        tls = makeTls(dir);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
        pool.execute(sample::build);
    }

    /**
     * Starts the server once per JVM on a free loopback port and points the JVM's http and https
     * proxy settings and trust store at it. Returns the port.
     */
    public static synchronized int start() {
        if (running == null) {
            System.setProperty("java.awt.headless", "true");
            try {
                running = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        int port = running.serverSocket.getLocalPort();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        return port;
    }

    /** Runs the server alone until killed and prints the JVM settings a client needs. */
    public static void main(String[] args) throws Exception {
        int port = start();
        String trust = System.getProperty("javax.net.ssl.trustStore");
        System.out.println("stand-in server on 127.0.0.1:" + port + "; client JVM flags:\n"
                + "  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
                + " -Djavax.net.ssl.trustStore=" + trust + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }

    /** Makes (once) a key pair and certificate for the https hosts and trusts it in this JVM. */
    private static SSLContext makeTls(File dir) throws Exception {
        File keys = new File(dir, "tls-keys.p12");
        File trust = new File(dir, "tls-trust.p12");
        if (!keys.exists() || !trust.exists()) {
            keys.delete();
            StringBuilder san = new StringBuilder("SAN=dns:localhost");
            for (String host : TLS_HOSTS)
                san.append(",dns:").append(host);
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in", "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stand-in", load(keys).getCertificate("stand-in"));
            try (OutputStream out = new java.io.FileOutputStream(trust)) {
                trustStore.store(out, PASSWORD.toCharArray());
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trust));
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys), PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: plain proxied requests, or a CONNECT tunnel that carries TLS. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Request request = Request.read(in, null);
            if (request == null)
                return;
            if (request.method.equals("CONNECT")) {
                String host = request.target.split(":")[0];
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                try (SSLSocket tunnel = ssl) {
                    InputStream tin = new BufferedInputStream(tunnel.getInputStream());
                    OutputStream tout = tunnel.getOutputStream();
                    Request inner;
                    while ((inner = Request.read(tin, host)) != null)
                        answer(inner, tout);
                }
            } else {
                do {
                    answer(request, out);
                } while ((request = Request.read(in, null)) != null);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void answer(Request request, OutputStream out) throws IOException {
        Answers.Reply reply;
        try {
            reply = answers.answer(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Answers.Reply.json(500, "{\"error\":\"" + e + "\"}");
        }
        String head = "HTTP/1.1 " + reply.status + " " + (reply.status < 300 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (!request.method.equals("HEAD"))
            out.write(reply.body);
        out.flush();
    }

    /** One parsed request: method, host (lower case, no port), path and decoded query. */
    static class Request {
        String method;
        String target;
        String host;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();

        /** Reads the next request, or null at the end of the stream. */
        static Request read(InputStream in, String tunnelHost) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty())
                return null;
            String[] parts = line.split(" ");
            Request r = new Request();
            r.method = parts[0];
            r.target = parts[1];
            long length = 0;
            String hostHeader = null;
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-length"))
                    length = Long.parseLong(value);
                else if (name.equals("host"))
                    hostHeader = value;
            }
            in.skip(length);
            if (r.method.equals("CONNECT"))
                return r;
            URI uri = URI.create(r.target.replace(" ", "%20"));
            String host = uri.getHost() != null ? uri.getHost() : tunnelHost != null ? tunnelHost : hostHeader;
            r.host = host == null ? "" : host.split(":")[0].toLowerCase(Locale.ROOT);
            r.path = uri.getRawPath() == null ? "/" : uri.getPath();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("[&;]")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return r;
        }

        String param(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                if (c != '\r')
                    line.write(c);
            return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
        }
    }
}
