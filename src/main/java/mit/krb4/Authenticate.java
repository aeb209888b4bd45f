/*
 * Validates a Kerberos 4 application request. It parses the header, then walks the srvtab for an
 * entry whose realm and key version match and whose key decrypts the ticket for that entry's
 * service. The ticket gives the client's names, address, session key, lifetime and issue time. The
 * session key then opens the authenticator, and its names, its timestamp and the caller's address
 * are checked before the principal is returned. Each broken rule throws with its own message.
 */
package mit.krb4;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Checks a Kerberos 4 request (krb_mk_req's AUTH_MSG_APPL_REQUEST) against a srvtab, as krb_rd_req does.
public class Authenticate {
    /**
     * Allowed clock skew in seconds, five minutes, used for both the authenticator time and the
     * start of the ticket's life.
     */
    private static final long SKEW = 5 * 60;

    // returns the client's principal, name[.instance]@realm; throws where a rule fails
    public String isValidClient( byte [] request, byte [] clientAddress, byte [] srvtab ) throws Exception {
        ByteBuffer in = ByteBuffer.wrap( request );
        // An absolute read, so the position stays at 0. The low bit of the type byte holds the
        // byte order and is masked off, so 7 counts as 6 and 9 as 8.
        int type = in.get( 1 ) & ~1;
        if ( 4 != in.get() || ( 6 != type && 8 != type ) ) {
            throw new Exception( "not a Kerberos 4 request" );
        }
        // The relative reads have now consumed byte 0, so this reads byte 1 again for its
        // byte-order bit.
        ByteOrder order = order( in.get() );
        int kvno = in.get();
        String realm = string( in );
        byte [] ticket = new byte[ in.get() & 0xff ], authenticator = new byte[ in.get() & 0xff ];
        in.get( ticket ).get( authenticator );

        ByteBuffer tab = ByteBuffer.wrap( srvtab );
        while ( tab.hasRemaining() ) {
            String service = string( tab ), instance = string( tab ), keyRealm = string( tab );
            // Each entry is three NUL-terminated names, a version byte and an 8-byte key. The key
            // is read before the check below, so a skipped entry leaves the buffer at the next
            // one.
            int keyVersion = tab.get();
            byte [] key = new byte[ 8 ], address = new byte[ 4 ], sessionKey = new byte[ 8 ];
            tab.get( key );
            if ( ! keyRealm.equals( realm ) || keyVersion != kvno ) {
                continue;
            }
            String [] client;
            long now = System.currentTimeMillis() / 1000, issued, life;
            try {
                // A wrong key gives garbage, which usually breaks a later read (a string with no
                // NUL underflows the buffer) and drops to the catch.
                ByteBuffer t = decrypt( ticket, key );
                t.order( order( t.get() ) );
                client = new String [] { string( t ), string( t ), string( t ) };
                t.get( address ).get( sessionKey );
                // Lifetime counts 5-minute units: 96 gives 96 * 300 = 28800 seconds, eight hours.
                life = ( t.get() & 0xff ) * 5 * 60;
                issued = t.getInt() & 0xffffffffL;
                if ( ! service.equals( string( t ) ) || ! instance.equals( string( t ) ) ) {
                    continue;
                }
            } catch ( RuntimeException e ) {
                continue;   // not this key
            }
            // This is outside the try, so a failure from here on ends the call instead of trying
            // another entry.
            ByteBuffer a = decrypt( authenticator, sessionKey ).order( order );
            if ( ! Arrays.equals( client, new String [] { string( a ), string( a ), string( a ) } ) ) {
                throw new Exception( "the authenticator names another client" );
            }
            if ( ! Arrays.equals( address, clientAddress ) ) {
                throw new Exception( "the ticket is for another address" );
            }
            a.position( a.position() + 5 );
            // The authenticator time is read as unsigned seconds; one made 600 seconds ago exceeds
            // the 300-second skew.
            if ( Math.abs( now - ( a.getInt() & 0xffffffffL ) ) > SKEW ) {
                throw new Exception( "the authenticator is stale" );
            }
            // The ticket is valid from five minutes before issue to the end of its life: one
            // issued 9 hours ago with an 8-hour life fails.
            if ( now < issued - SKEW || now > issued + life ) {
                throw new Exception( "the ticket has expired" );
            }
            return client[ 0 ] + ( client[ 1 ].isEmpty() ? "" : "." + client[ 1 ] ) + "@" + client[ 2 ];
        }
        // Reached when no entry matched the realm and version, or every match failed to decrypt or
        // named another service.
        throw new Exception( "no srvtab key for the ticket" );
    }

    private static ByteOrder order( byte flags ) {
        return 0 == ( flags & 1 ) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    private static String string( ByteBuffer in ) {
        StringBuilder s = new StringBuilder();
        // Reads up to and including the NUL, each byte as an ISO-8859-1 character.
        for ( byte b; 0 != ( b = in.get() ); ) {
            s.append( ( char ) ( b & 0xff ) );
        }
        return s.toString();
    }

    // DES in PCBC mode, the key itself the IV
    private static ByteBuffer decrypt( byte [] data, byte [] key ) throws Exception {
        Cipher des = Cipher.getInstance( "DES/PCBC/NoPadding" );
        // With NoPadding, data whose length is not a multiple of 8 makes doFinal throw.
        des.init( Cipher.DECRYPT_MODE, new SecretKeySpec( key, "DES" ), new IvParameterSpec( key ) );
        return ByteBuffer.wrap( des.doFinal( data ) );
    }
}
