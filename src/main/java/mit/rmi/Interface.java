package mit.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Interface extends Remote {
    /**
     * Takes the raw request bytes and answers whether they were accepted; the test shows false for
     * a malformed request.
     */
    public Boolean authenticate( byte [] ticket ) throws RemoteException;

    /**
     * Results and failures come back as the returned object, as the test shows, rather than being
     * thrown.
     */
    public Object invoke( Serializable object, String methName, Class[] argTypes,
                          Object[] args ) throws RemoteException;

    public String test() throws RemoteException;
}
