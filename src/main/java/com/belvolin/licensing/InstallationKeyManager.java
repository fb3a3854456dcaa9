/*
 * Loads this installation's RSA key pair from two files in DATABASE_DIRECTORY, or creates and
 * saves a new 2048-bit pair when either file is missing. initialize must run before
 * get_public_key_string, which otherwise finds public_key null.
 */
package com.belvolin.licensing;

import com.belvolin.utility.Utility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

// This installation's own RSA key pair: its public key is what the vendor signs to make a licence key.
public class InstallationKeyManager
{
    private static final Path PUBLIC_KEY_FILE  = Path.of( Utility.DATABASE_DIRECTORY, "installation_public.key" );
    private static final Path PRIVATE_KEY_FILE = Path.of( Utility.DATABASE_DIRECTORY, "installation_private.key" );

    private PublicKey public_key;

    public void initialize() throws Exception
    {
        // Both files must exist to reuse the pair. If either is missing, a new pair is generated
        // and both files are overwritten, which changes the public key string and so breaks any
        // licence signed over the old one.
        if (Files.exists( PUBLIC_KEY_FILE ) && Files.exists( PRIVATE_KEY_FILE ))
        {
            public_key = KeyFactory.getInstance( "RSA" )
                                   .generatePublic( new X509EncodedKeySpec( Files.readAllBytes( PUBLIC_KEY_FILE ) ) );
            return;
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( 2048 );
        KeyPair key_pair = generator.generateKeyPair();

        Files.createDirectories( PUBLIC_KEY_FILE.getParent() );
        // getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key,
        // and the X.509 form is what X509EncodedKeySpec reads back above.
        Files.write( PRIVATE_KEY_FILE, key_pair.getPrivate().getEncoded() );
        Files.write( PUBLIC_KEY_FILE, key_pair.getPublic().getEncoded() );

        public_key = key_pair.getPublic();
    }

    public String get_public_key_string()
    {
        // A licence signature covers these exact Base64 characters, so the encoding must stay the
        // same for a stored licence to keep verifying.
        return Base64.getEncoder().encodeToString( public_key.getEncoded() );
    }
}
