// Stand-in for a Kerberos 4 KDC and the client's krb_mk_req, written from the formats that
// mit.krb4.Authenticate reads: it makes a srvtab with a fresh key, and the requests that a client sends.
package mit.krb4;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class Kdc {
    private static final SecureRandom random = new SecureRandom();

    public static void main( String [] args ) throws Exception {
        if ( 3 == args.length && "srvtab".equals( args[ 0 ] ) ) {
            Files.write( Paths.get( args[ 1 ] ), srvtab( args[ 2 ] ) );
        } else if ( 5 == args.length && "request".equals( args[ 0 ] ) ) {
            long now = System.currentTimeMillis() / 1000;
            Files.write( Paths.get( args[ 4 ] ), request( Files.readAllBytes( Paths.get( args[ 1 ] ) ), args[ 2 ], args[ 2 ],
                         InetAddress.getByName( args[ 3 ] ).getAddress(), now, now ) );
        } else {
            System.out.println( "Usage: srvtab <file> <service[.instance]@realm> | request <srvtab> <client[.instance]@realm> <address> <file>" );
        }
    }

    // a srvtab entry for the service, with a fresh random key and key version 1
    public static byte [] srvtab( String service ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes( names( service ) );
        out.write( 1 );
        out.writeBytes( key() );
        return out.toByteArray();
    }

    // a request for the first service of the srvtab: a ticket for client issued at issued, an authenticator
    // that names authClient made at time (seconds since 1970), both with big-endian numbers
    public static byte [] request( byte [] srvtab, String client, String authClient, byte [] address,
                                   long issued, long time ) throws Exception {
        String [] service = new String( srvtab, ISO_8859_1 ).split( "\0", 4 );
        int at = service[ 0 ].length() + service[ 1 ].length() + service[ 2 ].length() + 3;
        byte [] sessionKey = key();
        ByteArrayOutputStream ticket = new ByteArrayOutputStream(), authenticator = new ByteArrayOutputStream();
        ticket.write( 0 );
        ticket.writeBytes( names( client ) );
        ticket.writeBytes( address );
        ticket.writeBytes( sessionKey );
        ticket.write( 96 );   // lifetime: 8 hours
        ticket.writeBytes( ByteBuffer.allocate( 4 ).putInt( ( int ) issued ).array() );
        ticket.writeBytes( Arrays.copyOf( srvtab, service[ 0 ].length() + service[ 1 ].length() + 2 ) );
        authenticator.writeBytes( names( authClient ) );
        authenticator.writeBytes( ByteBuffer.allocate( 9 ).putInt( 5, ( int ) time ).array() );   // checksum and ms 0
        byte [] t = encrypt( ticket, Arrays.copyOfRange( srvtab, at + 1, at + 9 ) ), a = encrypt( authenticator, sessionKey );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes( new byte [] { 4, 6, srvtab[ at ] } );   // version, AUTH_MSG_APPL_REQUEST, key version
        out.writeBytes( ( service[ 2 ] + "\0" ).getBytes( ISO_8859_1 ) );
        out.writeBytes( new byte [] { ( byte ) t.length, ( byte ) a.length } );
        out.writeBytes( t );
        out.writeBytes( a );
        return out.toByteArray();
    }

    // name[.instance]@realm as three NUL-terminated strings
    private static byte [] names( String principal ) {
        return principal.replaceFirst( "^([^.@]*)\\.?([^@]*)@(.*)$", "$1\0$2\0$3\0" ).getBytes( ISO_8859_1 );
    }

    private static byte [] key() {
        byte [] key = new byte[ 8 ];
        random.nextBytes( key );
        return key;
    }

    // zero-padded to a multiple of 8, then DES in PCBC mode with the key itself as the IV
    private static byte [] encrypt( ByteArrayOutputStream plain, byte [] key ) throws Exception {
        Cipher des = Cipher.getInstance( "DES/PCBC/NoPadding" );
        des.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "DES" ), new IvParameterSpec( key ) );
        return des.doFinal( Arrays.copyOf( plain.toByteArray(), ( plain.size() + 7 ) / 8 * 8 ) );
    }
}
