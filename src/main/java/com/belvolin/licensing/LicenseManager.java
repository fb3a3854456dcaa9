/*
 * Holds whether this installation is licensed. initialize prepares the installation key pair, then
 * verifies any licence.key already saved, and activate verifies a new key before saving it. The
 * result is cached in licensed, and is_licensed returns that cached flag without checking again.
 */
package com.belvolin.licensing;

import com.belvolin.utility.Utility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

// Offline licensing: a licence key is the vendor's SHA256withRSA signature, in Base64,
// over this installation's public key string. Only the vendor holds the private key.
public class LicenseManager
{
    private static final String VENDOR_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtB6eyGpUxEM17TMGo0VT1rzmjz5/nJlyXEfyJULRyp71MKkm1go++AFvkbfTIeMay3Hm+9u/zFrTlUCxWgeW6K/lz3hVwrQNW1KdLmkv9KUC6oYlD97czP4SZwDdOIutIVsHvMGHJisOlLdFgT21sXqT2t6X" +
            "l0v1ILJEOX7cGRU3MNfOih7r84pfXqQk/IIhkcv4j4vbOr2FNTbjU1U6JF0YzhOddVDna/W+wGeNSmmS7Nn3lNhASzFSCp5+C4/AMrbOhHArx4wvYdPysOAeXtoEc2qCPrWlS/uUGu/hntW/zZOnlBxmyA6fyGknxytJW1JmKg640WKCmNq1TPZE0QIDAQAB";

    private static final Path LICENSE_FILE = Path.of( Utility.DATABASE_DIRECTORY, "license.key" );

    /**
     * Each LicenseManager owns its own key manager, and initialize sets it up before anything
     * calls is_valid, which reads its public key.
     */
    private final InstallationKeyManager key_manager = new InstallationKeyManager();
    private       boolean                licensed;

    public void initialize() throws Exception
    {
        key_manager.initialize();

        // A missing file gives false without reading anything. trim drops surrounding whitespace
        // such as a trailing newline before the Base64 is decoded.
        licensed = Files.exists( LICENSE_FILE ) && is_valid( Files.readString( LICENSE_FILE ).trim() );
    }

    public boolean is_licensed()
    {
        return licensed;
    }

    public void activate( String license_key ) throws Exception
    {
        // A key that fails verification leaves both the file and the licensed flag unchanged. A
        // valid key is saved exactly as given, without trimming.
        if (!is_valid( license_key ))
        {
            throw new Exception( "The license key is not valid for this installation." );
        }

        Files.writeString( LICENSE_FILE, license_key );
        licensed = true;
    }

    /**
     * Any failure returns false instead of throwing: bad Base64, a malformed signature, or a key
     * manager whose key was never loaded. The vendor key is rebuilt from its X.509 Base64 form on
     * every call.
     */
    private boolean is_valid( String license_key )
    {
        try
        {
            PublicKey vendor_key = KeyFactory.getInstance( "RSA" )
                                             .generatePublic( new X509EncodedKeySpec( Base64.getDecoder().decode( VENDOR_PUBLIC_KEY ) ) );

            Signature signature = Signature.getInstance( "SHA256withRSA" );
            signature.initVerify( vendor_key );
            // The signed message is the UTF-8 bytes of the Base64 public key string, not the raw
            // key bytes.
            signature.update( key_manager.get_public_key_string().getBytes( StandardCharsets.UTF_8 ) );

            return signature.verify( Base64.getDecoder().decode( license_key ) );
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
