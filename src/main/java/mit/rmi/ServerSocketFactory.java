/*
 * Makes the plain TCP server sockets that RMI listens on; port 0 lets the system pick one.
 */
package mit.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class ServerSocketFactory implements RMIServerSocketFactory {
    public ServerSocket createServerSocket( int port ) throws IOException {
        return new ServerSocket( port );
    }
}
