/*
 * Starts rmiregistry and rmid as child JVMs and waits for their ports. It then runs Setup once
 * with a temporary srvtab and drives the bound server over RMI. It checks that invoke is refused
 * until a Kerberos request is accepted, and that the ticket is not logged.
 */
package mit.rmi;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.Naming;

import mit.krb4.Kdc;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// rmiregistry, rmid and Setup as the README starts them, from target/classes
public class ServerTest {
    private static final File classes = new File( "target/classes" ).getAbsoluteFile(), log = new File( "target/service.log" );
    private static final byte [] srvtab = Kdc.srvtab( "rcmd.localhost@TEST.REALM" );
    private static Process registry, rmid;
    private static String setup;

    @BeforeClass
    public static void start() throws Exception {
        Files.deleteIfExists( log.toPath() );
        registry = jdk( "rmiregistry" ).start();
        rmid = jdk( "rmid", "-J-Djava.security.policy=mit/rmi/policy",
                     "-log", Files.createTempDirectory( "rmid" ) + "/log" ).start();
        // Waits for the registry (1099) and rmid (1098) to accept connections, retrying every 100
        // ms and rethrowing after about 30 seconds.
        for ( int port : new int [] { 1099, 1098 } ) {
            for ( int i = 0; ; i++ ) {
                try ( Socket s = new Socket( InetAddress.getLoopbackAddress(), port ) ) {
                    break;
                } catch ( Exception e ) {
                    if ( i > 300 ) throw e;
                    Thread.sleep( 100 );
                }
            }
        }
        // Runs Setup only once for the whole class; its output is kept for the test that checks
        // it.
        setup = run( "java", "-Djava.security.policy=mit/rmi/policy", "mit.rmi.Setup",
                     Files.write( Files.createTempFile( "srvtab", "" ), srvtab ).toString() );
    }

    @AfterClass
    public static void stop() {
        for ( Process p : new Process [] { rmid, registry } ) {
            // Child processes go first, since destroying only the parent could leave JVMs it
            // started running.
            p.descendants().forEach( ProcessHandle::destroy );
            p.destroy();
        }
    }

    private static ProcessBuilder jdk( String... command ) {
        // Changes the caller's array, putting the running JDK's bin path in front of the tool
        // name.
        command[ 0 ] = System.getProperty( "java.home" ) + "/bin/" + command[ 0 ];
        // Working in target/classes makes the relative policy path resolve, and all output is
        // appended to the shared log.
        ProcessBuilder builder = new ProcessBuilder( command ).directory( classes ).redirectErrorStream( true )
            .redirectOutput( ProcessBuilder.Redirect.appendTo( log ) );
        builder.environment().put( "CLASSPATH", classes.getPath() );
        return builder;
    }

    private static String run( String... command ) throws Exception {
        // Replaces the log redirect with a pipe so the output, stderr included, can be captured.
        Process p = jdk( command ).redirectOutput( ProcessBuilder.Redirect.PIPE ).start();
        // Reads to end of stream before waitFor, so a full pipe cannot block the child.
        String out = new String( p.getInputStream().readAllBytes() );
        p.waitFor();
        return out;
    }

    private static Interface server() throws Exception {
        return ( Interface ) Naming.lookup( "mit.rmi.Server" );
    }

    @Test
    public void setupWithoutArgumentsPrintsUsage() throws Exception {
        assertEquals( "Usage: java mit.rmi.Setup <srvtab_pathname>\n", run( "java", "mit.rmi.Setup" ) );
    }

    @Test
    public void setupBindsAServerThatAnswersTest() throws Exception {
        assertEquals( "Exported Server\n", setup );
        assertEquals( "Test successful", server().test() );
    }

    @Test
    public void invokeRunsOnlyAfterAuthenticate() throws Exception {
        Interface server = server();
        Class [] none = {};
        // Before authentication, invoke returns the exception as its result.
        assertTrue( server.invoke( "hello", "length", none, none ) instanceof AuthenticateException );
        assertFalse( server.authenticate( "no request".getBytes() ) );
        long now = System.currentTimeMillis() / 1000;
        // The ticket carries the loopback address because the RMI call arrives from there; it uses
        // the srvtab given to Setup.
        assertTrue( server.authenticate( Kdc.request( srvtab, "alice@TEST.REALM", "alice@TEST.REALM",
                                                      InetAddress.getLoopbackAddress().getAddress(), now, now ) ) );
        assertEquals( 5, server.invoke( "hello", "length", none, none ) );
        // A Class object as the target allows a static call, Math.max(3, 7).
        assertEquals( 7, server.invoke( Math.class, "max", new Class [] { int.class, int.class }, new Object [] { 3, 7 } ) );
        assertTrue( server.invoke( "hello", "nothing", none, none ) instanceof NoSuchMethodException );
        String out;
        while ( ! ( out = Files.readString( log.toPath() ) ).contains( "Tag = " ) ) Thread.sleep( 100 );
        assertFalse( out.contains( "ticket = " ) );
    }
}
