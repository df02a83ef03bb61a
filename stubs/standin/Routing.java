// Host-side routing for the backend stand-in: the app names fixed https hosts that differ from
// file to file; this URL stream handler sends every http(s) request to the address in the system
// property "recipe.backend" (the stand-in on loopback), keeping path and query. Loopback
// addresses pass through unchanged. The app's code is not changed.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Routing extends URLStreamHandler {
    public static final String PROPERTY = "recipe.backend";
    private static boolean installed;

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
        installed = true;
        System.setProperty(PROPERTY + ".installed", "true");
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
        String host = u.getHost();
        if (backend == null || host.equals("localhost") || host.startsWith("127.") || host.contains("::1")) {
            if (!"http".equals(u.getProtocol())) throw new IOException("no route for " + u);
            return new URL(carrier, "//" + u.getAuthority() + file);
        }
        return new URL(carrier, "//" + URI.create(backend).getRawAuthority() + file);
    }
}
