/*
 * Stand-in for Paymentwall's payment server (host side of the billing stand-in; nothing leaves
 * the machine): an https URL stream handler that serves the host api.paymentwall.com with
 * PaymentConnection and refuses every other https host. install() sets it for the JVM, so only
 * a JVM of its own (the app.* example, a test) installs it.
 */
package stubs.paymentwall;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class PaymentwallStreamHandler extends URLStreamHandler {
    public static final String HOST = "api.paymentwall.com";

    /** Sets this handler for https; a JVM takes one factory, so a second call changes nothing. */
    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new PaymentwallStreamHandler() : null);
        } catch (Error alreadySet) {
            // set before in this JVM
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOST.equals(url.getHost())) {
            throw new IOException("only " + HOST + " is served here: " + url);
        }
        return new PaymentConnection(url);
    }
}
