// Host-side routing for the backend stand-in: the app names fixed https hosts that differ from
// file to file; this URL stream handler sends every http(s) request to the address in the system
// property "recipe.backend" (the stand-in on loopback), keeping path and query. Loopback
// addresses pass through unchanged. The app's code is not changed.
// OkHttp (the control API's client) opens its own sockets and reads no URL handler: for it a default
// ProxySelector names a loopback proxy that carries each request to the same address. An https
// request reaches the proxy as CONNECT; the proxy answers the TLS handshake itself with a
// self-signed certificate for the hosts the stand-in's areas declare (tls(host)), made by the JDK's
// keytool once per process and made this process's trust store, and passes the plain bytes on.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class Routing extends URLStreamHandler {
    public static final String PROPERTY = "recipe.backend";
    private static boolean installed;
    private static final Set<String> TLS_HOSTS = new LinkedHashSet<>();
    private static final String STORE_PASSWORD = "standin";

    /** Made before the factory is set, so it carries the JDK's own http handler. */
    private final URL carrier;

    private Routing(URL carrier) {
        this.carrier = carrier;
    }

    public static synchronized void install() {
        if (installed || System.getProperty(PROPERTY + ".installed") != null) return;
        try {
            URL carrier = new URL("http://127.0.0.1/");
            Routing routing = new Routing(carrier);
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) || "https".equals(protocol) ? routing : null);
        } catch (IOException | Error e) {
            // another class loader of this process set the factory already: it reads the same property
        }
        try {
            proxy();
        } catch (Exception e) {
            throw new IllegalStateException("no proxy for the stand-in", e);
        }
        installed = true;
        System.setProperty(PROPERTY + ".installed", "true");
    }

    /** An https host whose requests come through a client that reads no URL handler (OkHttp); call before install(). */
    public static synchronized void tls(String host) {
        TLS_HOSTS.add(host);
    }

    private static boolean loopback(String host) {
        return host == null || host.equals("localhost") || host.startsWith("127.") || host.contains("::1");
    }

    /** Starts the loopback proxy and makes it the default ProxySelector's answer for every other host. */
    private static void proxy() throws Exception {
        SSLContext tls = tlsContext();
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
                return List.of(web && !loopback(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> carry(client, tls));
            }
        });
    }

    /** One proxied connection: a CONNECT tunnel ends in TLS here, a plain request goes on as it came. */
    private static void carry(Socket client, SSLContext tls) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) { client.close(); return; }
            head.write(b);
        }
        URI backend = URI.create(System.getProperty(PROPERTY));
        Socket target = new Socket(backend.getHost(), backend.getPort());
        Socket source = client;
        if (head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
            ssl.setUseClientMode(false);
            source = ssl;
        } else {
            target.getOutputStream().write(head.toByteArray());
        }
        Socket from = source;
        daemon(() -> pipe(from.getInputStream(), target.getOutputStream(), target));
        pipe(target.getInputStream(), from.getOutputStream(), from);
    }

    private static void pipe(InputStream in, OutputStream out, Socket closeAfter) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            closeAfter.close();
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A key and self-signed certificate for the declared hosts, made by keytool; it becomes the trust store too. */
    private static SSLContext tlsContext() throws Exception {
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File store = new File(dir, "standin.p12");
        List<String> names = new ArrayList<>();
        for (String host : TLS_HOSTS) names.add("dns:" + host);
        if (names.isEmpty()) names.add("dns:localhost");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=standin",
                "-ext", "SAN=" + String.join(",", names), "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        byte[] said = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + new String(said, StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return context;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return target(u).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return target(u).openConnection(p);
    }

    private URL target(URL u) throws IOException {
        String file = u.getFile().isEmpty() ? "/" : u.getFile();
        String backend = System.getProperty(PROPERTY);
        if (backend == null || loopback(u.getHost())) {
            if (!"http".equals(u.getProtocol())) throw new IOException("no route for " + u);
            return new URL(carrier, "//" + u.getAuthority() + file);
        }
        return new URL(carrier, "//" + URI.create(backend).getRawAuthority() + file);
    }
}
