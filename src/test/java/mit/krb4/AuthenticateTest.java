/*
 * Builds requests against a fresh one-entry srvtab and checks both the accepted principals and
 * each refusal message.
 */
package mit.krb4;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AuthenticateTest {
    /**
     * The same srvtab that signs each request is passed to the check, so the keys match.
     */
    private final byte [] srvtab = Kdc.srvtab( "rcmd.host@TEST.REALM" ), here = { 127, 0, 0, 1 };
    private final long now = System.currentTimeMillis() / 1000;

    private byte [] request( String client, String authClient, long issued, long time ) throws Exception {
        return Kdc.request( srvtab, client, authClient, here, issued, time );
    }

    private void assertRefused( String rule, byte [] request, byte [] address, byte [] srvtab ) {
        Exception e = assertThrows( Exception.class, () -> new Authenticate().isValidClient( request, address, srvtab ) );
        assertEquals( rule, e.getMessage() );
    }

    @Test
    public void acceptsTheServicesTicketAsTheClientsPrincipal() throws Exception {
        // A two-entry srvtab puts a different service first, so the loop has to pass over that
        // wrong key and reach the second entry.
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.writeBytes( Kdc.srvtab( "rcmd.other@TEST.REALM" ) );
        two.writeBytes( srvtab );
        assertEquals( "alice@TEST.REALM",
                      new Authenticate().isValidClient( request( "alice@TEST.REALM", "alice@TEST.REALM", now, now ), here, two.toByteArray() ) );
        assertEquals( "bob.admin@TEST.REALM",
                      new Authenticate().isValidClient( request( "bob.admin@TEST.REALM", "bob.admin@TEST.REALM", now, now ), here, srvtab ) );
    }

    @Test
    public void refusesARequestThatBreaksARule() throws Exception {
        byte [] good = request( "alice@TEST.REALM", "alice@TEST.REALM", now, now ), otherVersion = good.clone();
        // Byte 2 is the key version, and the srvtab holds version 1, so no entry matches.
        otherVersion[ 2 ] = 2;
        assertRefused( "the ticket is for another address", good, new byte [] { 127, 0, 0, 2 }, srvtab );
        // Issued 9 hours ago, past the 8-hour lifetime written into the ticket.
        assertRefused( "the ticket has expired", request( "alice@TEST.REALM", "alice@TEST.REALM", now - 9 * 3600, now ), here, srvtab );
        // The authenticator is 600 seconds old, twice the allowed skew.
        assertRefused( "the authenticator is stale", request( "alice@TEST.REALM", "alice@TEST.REALM", now, now - 600 ), here, srvtab );
        assertRefused( "no srvtab key for the ticket", otherVersion, here, srvtab );
        // A srvtab for another realm, so the realm check skips its only entry.
        assertRefused( "no srvtab key for the ticket", good, here, Kdc.srvtab( "rcmd.host@OTHER.REALM" ) );
        // The ticket names alice, but the authenticator names mallory.
        assertRefused( "the authenticator names another client", request( "alice@TEST.REALM", "mallory@TEST.REALM", now, now ), here, srvtab );
    }
}
