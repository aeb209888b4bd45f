/*
 * Registers Server with the RMI activation system once, then ends the VM. main reads the whole
 * file named by its first argument into a byte array and hands it to the constructor. The
 * constructor installs a security manager if none is set, wraps the bytes in a MarshalledObject,
 * registers and creates an activation group whose properties carry the policy path, registers an
 * activation descriptor for Server carrying that data, and binds the returned stub in the registry
 * under the class name. The constructor exits with status 1 on any exception and 0 otherwise, so
 * no code after it runs.
 */
package mit.rmi;

import java.io.FileInputStream;
import java.rmi.MarshalledObject;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;
import java.util.Properties;

public class Setup{
   private String policyProp = "java.security.policy";
   private String policy = "./mit/rmi/policy";
   private String location = "file://./";
   private String server = "mit.rmi.Server";
   private MarshalledObject data = null;

   public Setup( byte[] srvtab ) {
      try {
         // create a security manager 
         if ( null == System.getSecurityManager() ) {
            System.setSecurityManager( new RMISecurityManager() );
         }

         // ActivationDesc takes a MarshalledObject, not byte[], so wrap it.
         data = new MarshalledObject( srvtab );

         Properties props = new Properties();
         props.put( policyProp, policy );
 
         // A null command environment leaves the activation system's defaults for starting the
         // group VM.
         ActivationGroupDesc.CommandEnvironment env = null;
         ActivationGroupDesc agd =
             new ActivationGroupDesc( props, env );
         
         ActivationGroupID id =
           ActivationGroup.getSystem().registerGroup( agd );
         
         // create the activation group in this VM from the registered descriptor
         ActivationGroup.createGroup( id, agd, 0 );

         // register the activation descriptor, specifying the class name
         // and the location of the code, and bind the stub by name
         ActivationDesc adesc =
             new ActivationDesc( server, location, data );
         // Activation data travels with the descriptor, so each activation hands these bytes to
         // the Server constructor.
         Remote stub = Activatable.register( adesc );
         // rebind replaces whatever was already bound under this name.
         Naming.rebind( server, stub );
         System.out.println("Exported Server");
      } catch ( Exception e ) {
          e.printStackTrace();
          System.exit( 1 );
      }

      System.exit( 0 );
   }

   public static void main(String[] args) {
       try {
           if ( 0 < args.length ) {
               FileInputStream in = new FileInputStream( args[ 0 ] );
               byte [] srvtab = new byte[0];
               byte [] newsrvtab = null;
               int offset = 0;
               int length = 0;
               // The array grows by what available() reports each pass; for a 100-byte file
               // reported at once, a 100-byte array is read in full, offset becomes 100 and the
               // loop stops when available() returns 0.
               while ( 0 != in.available() ) {
                   length = in.available();
                   newsrvtab = new byte[ offset + length ];
                   System.arraycopy( srvtab, 0, newsrvtab, 0, offset );
                   length = in.read( newsrvtab, offset, length );
                   srvtab = newsrvtab;
                   offset += length;
               }
               in.close();
             
               new Setup( srvtab );
           }
           else {
               // Without a path nothing is registered and the VM is left running to its normal
               // end.
               System.out.println ( "Usage: java mit.rmi.Setup <srvtab_pathname>" );
           }
       }
       catch ( Exception ex ) {
           ex.printStackTrace();
       }
   }

}
