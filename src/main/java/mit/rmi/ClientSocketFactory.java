/*
 * Gives RMI clients plain TCP sockets to the requested host and port; it is Serializable so it can
 * travel with a remote stub.
 */
package mit.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class ClientSocketFactory implements RMIClientSocketFactory, Serializable {
    public Socket createSocket( String host, int port ) throws IOException {
        return new Socket( host, port );
    }
}
