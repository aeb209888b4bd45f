/*
 * Runs as an RMI activatable object that carries out reflective method calls for remote callers,
 * gated by a per-host authentication step. The constructor takes the byte array held in the
 * activation data, turns off open access when that array is present, and exports itself with
 * custom client and server socket factories. authenticate passes a client ticket, the caller's
 * address bytes and the stored srvtab to Authenticate.isValidClient, then records the returned tag
 * against the caller's host in the clients table. invoke allows a call only when open access is on
 * or the calling host is already in that table, so authenticate must succeed from a host before
 * its invoke calls run.
 */
package mit.rmi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.util.Date;
import java.util.Hashtable;

import mit.krb4.Authenticate;
import mit.util.ThreadContext;

public class Server implements Interface {
    protected String service = null;
    protected transient byte [] srvtab = null;
    /**
     * Starts true, so calls are admitted without a ticket unless the constructor finds activation
     * data.
     */
    protected transient boolean isAuthenticated = true;
    protected String tag  = null;
    /**
     * Keyed by the caller's host string, valued by the tag from the ticket check; nothing here
     * removes entries, so a host stays admitted for the life of this object.
     */
    protected transient Hashtable clients = new Hashtable();
    private Remote exportedObject;

    private final String clientHost = null;

    // weaknesses:  authentication is not per method; any within session

    private ActivationID id;

    public Server ( ActivationID id, MarshalledObject data ) throws Exception {
        srvtab = (byte[]) data.get();
        System.out.println( "DEBUG: in Server( java.rmi.activation.ActivationID " +
                    id + ", java.rmi.MarshalledObject      " + data + ") -- srvtab length = " +
                    srvtab.length );
        if ( null != srvtab ) {
            isAuthenticated = false;
        }
        Activatable.exportObject( this, id, 0, new ClientSocketFactory(), new ServerSocketFactory() );
    }


    /**
     * Activatable.getClientHost only works inside a thread serving a remote call; any failure
     * yields null.
     */
    private final String getClientHost () {
        try {
            return Activatable.getClientHost ();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            return null;
        }
    }

  public Boolean authenticate( byte [] ticket ) {
      System.out.println( "In authenticate( byte[] ticket at " + new Date() );
      try {
          Authenticate a = new Authenticate();
          // The caller's host is resolved to its raw IP address bytes, which the ticket check
          // compares against.
          byte [] clientAddress = InetAddress.getByName( getClientHost() ).getAddress();
          String host = InetAddress.getLocalHost().getHostName();

          String tag = a.isValidClient( ticket, clientAddress, srvtab );

          System.out.println( "In authenticate ticket length = " + ticket.length +
                     ", from client " + getClientHost() );
          System.out.println( "Client address = " + new String( clientAddress ) );
          System.out.println( "srvtab length = " + srvtab.length );
          System.out.println( "Tag = " + tag );
                        System.out.flush();
          ThreadContext.setProperty( "Tag", tag );
          // Hashtable rejects null keys and values, so a null tag or host throws here and the
          // method reports false.
          clients.put( getClientHost(), tag );
          return new Boolean( true );
      }
      catch ( Throwable t ) {
          // Every failure is reported as false rather than propagated to the remote caller.
          return new Boolean( false );
      }
  }

  public Object invoke( final Serializable object, final String methName, final Class[] argTypes,
                        final Object[] args ) {
     Object response = null;
     try {
         if ( isAuthenticated || clients.containsKey( getClientHost() ) ) {
             Method m = null;
             // For a Class argument the method is looked up on that class and invoked with the
             // Class object as target, which suits static methods.
             if ( ! ( object instanceof Class ) ) {
                 m = object.getClass().getMethod( methName, argTypes );
             }
             else {
                 m = ( ( Class ) object ).getMethod( methName, argTypes );
             }
             response = m.invoke( object, args );
         }
         else {
             response = new AuthenticateException();
         }
     } catch ( Throwable e ) {
         // Errors are returned as the result, not thrown; an exception raised by the called method
         // arrives wrapped in an InvocationTargetException.
         response = e;
     }

     return response;
  }

   public String test() {
      return ( "Test successful" );
   }
}
