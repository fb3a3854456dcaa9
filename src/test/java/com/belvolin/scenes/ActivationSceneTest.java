/*
 * Tests for the activation screen, each reaching it the way a user would: by saving ten invoices,
 * opening the invoice manager, creating one more and choosing Activate in the resulting dialog.
 * The tests check four things: the read-only installation public key stays the same across a
 * restart and matches InstallationKeyManager, blank input is asked for again, and rejected keys
 * leave no license file behind. The last checks that a planted license file signed by a foreign
 * RSA key is refused at start.
 */
package com.belvolin.scenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.FxTestSupport;
import com.belvolin.licensing.InstallationKeyManager;
import com.belvolin.licensing.LicenseManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ActivationSceneTest extends FxTestSupport
{
    /**
     * Relative path, so it resolves against the working directory; tests either assert it is
     * absent or create it and delete it themselves.
     */
    private static final Path LICENSE_FILE = Path.of( "data/license.key" );

    // the way a user gets there: the demo limit's dialog, then Activate
    private void open_activation() throws Exception
    {
        for (int i = 1; i <= 10; i++)
        {
            // Ids run INV_0001 to INV_0009, then INV_00010, since the number is appended to a
            // fixed prefix.
            save_invoice( "INV_000" + i, "Customer " + i, "UNPAID", 10 );
        }
        open_invoice_manager();
        later( button( "+  Create Invoice" )::fire );
        answer( dialog(), "Activate" );
    }

    private TextArea area( boolean editable ) throws Exception
    {
        // The screen holds a read-only area with the public key and an editable one for the
        // license key; orElseThrow fails the test if neither matches.
        return all( TextArea.class ).stream().filter( area -> area.isEditable() == editable ).findFirst().orElseThrow();
    }

    private DialogPane activate_with( String key ) throws Exception
    {
        TextArea license_area = area( true );
        // The lambda returns null only because fx expects a value back.
        fx( () -> { license_area.setText( key ); return null; } );
        later( button( "Activate" )::fire );
        return dialog();
    }

    private String title( DialogPane pane ) throws Exception
    {
        return fx( () -> ((Stage) pane.getScene().getWindow()).getTitle() );
    }

    /**
     * Signs the UTF-8 bytes of the public key string with SHA256withRSA under a freshly generated
     * 2048-bit pair, giving a well-formed Base64 signature that must still be rejected because the
     * private key is not this installation's.
     */
    private String signature_by_another_key_pair( String public_key_string ) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( 2048 );
        KeyPair other = generator.generateKeyPair();

        Signature signature = Signature.getInstance( "SHA256withRSA" );
        signature.initSign( other.getPrivate() );
        signature.update( public_key_string.getBytes( StandardCharsets.UTF_8 ) );
        return Base64.getEncoder().encodeToString( signature.sign() );
    }

    @Test
    void activation_shows_the_installation_public_key_the_same_after_a_restart() throws Exception
    {
        open_activation();
        String shown = fx( area( false )::getText );
        assertTrue( shows( "Activate to get full access" ) );

        // Closing the stage and starting again stands in for a restart, so the matching key below
        // must come from persisted state.
        fx( () -> { stage.close(); return null; } );
        start_program();
        open_activation();
        assertEquals( shown, fx( area( false )::getText ) );

        InstallationKeyManager key_manager = new InstallationKeyManager();
        key_manager.initialize();
        assertEquals( shown, key_manager.get_public_key_string() );
        // Decoding as an X.509 key spec shows the shown text is a Base64 encoded RSA public key.
        assertEquals( "RSA", KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.getDecoder().decode( shown ) ) ).getAlgorithm() );
    }

    @Test
    void empty_key_is_asked_for() throws Exception
    {
        open_activation();

        // Whitespace-only input is treated as empty.
        DialogPane message = activate_with( "   " );
        assertEquals( "Activation", title( message ) );
        assertEquals( "Please enter your license key.", fx( message::getContentText ) );
        answer( message, ButtonType.OK.getText() );
    }

    @Test
    void wrong_keys_fail_and_leave_the_program_unlicensed() throws Exception
    {
        open_activation();
        String public_key = fx( area( false )::getText );

        // One value that is not a signature at all and one real signature made by the wrong key.
        for (String key : new String[] { "not a signature", signature_by_another_key_pair( public_key ) })
        {
            DialogPane failure = activate_with( key );
            assertEquals( "Activation Failed", title( failure ) );
            assertEquals( "The license key is not valid for this installation.", fx( failure::getContentText ) );
            answer( failure, ButtonType.OK.getText() );
        }

        assertTrue( fx( () -> button( "Activate" ).isVisible() ) );
        assertFalse( Files.exists( LICENSE_FILE ) );

        // A fresh manager reads state anew, confirming nothing was stored as licensed.
        LicenseManager license_manager = new LicenseManager();
        license_manager.initialize();
        assertFalse( license_manager.is_licensed() );
    }

    @Test
    void stored_license_is_checked_again_at_start() throws Exception
    {
        InstallationKeyManager key_manager = new InstallationKeyManager();
        key_manager.initialize();
        Files.writeString( LICENSE_FILE, signature_by_another_key_pair( key_manager.get_public_key_string() ) );

        try
        {
            LicenseManager license_manager = new LicenseManager();
            license_manager.initialize();
            assertFalse( license_manager.is_licensed() );

            // The demo limit still leads to activation, so the stored file was not accepted.
            open_activation();
            assertTrue( shows( "Activation" ) );
        }
        finally
        {
            // Deleted in finally so the planted file cannot affect other tests even when an
            // assertion fails.
            Files.delete( LICENSE_FILE );
        }
    }
}
