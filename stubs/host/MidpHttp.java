import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the MIDP rule on closing a connection, which MicroEmulator 2.0.4's http: connection
 * does not keep. MIDP says open streams hold a closed connection open until they are closed
 * themselves (unity.ClientServices returns reply streams after closing their connection); the
 * host instead disconnects at once, closing the reply stream too. This opens http: through the
 * host's own connection and only puts its close off until the reply stream is closed. The host
 * loads it with its options "--impl MidpHttp" (and "--classpath" to the folder holding it).
 */
public final class MidpHttp extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new HttpConnection().openConnection(name, mode, timeouts);
    }

    static final class HttpConnection extends org.microemu.cldc.http.Connection {
        private InputStream reply;
        private boolean closing;

        public InputStream openInputStream() throws IOException {
            reply = new FilterInputStream(super.openInputStream()) {
                public void close() throws IOException {
                    super.close();
                    reply = null;
                    if (closing) {
                        HttpConnection.super.close();
                    }
                }
            };
            return reply;
        }

        public void close() throws IOException {
            closing = true;
            if (reply == null) {
                super.close();
            }
        }
    }
}
