/*
 * Checks that a freshly started program creates its database file, titles its window, loads the
 * shared stylesheet and shows the home screen. It then checks that the home screen's app card
 * opens the empty invoice list and that the list's back button returns home.
 */
package com.belvolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class BelvoLinTest extends FxTestSupport
{
    @Test
    void start_shows_styled_home_whose_card_opens_the_invoice_manager() throws Exception
    {
        assertTrue( Files.exists( Path.of( "data/belvolin.db" ) ) );
        assertEquals( "BelvoLin", fx( stage::getTitle ) );
        assertTrue( fx( () -> stage.getScene().getStylesheets().get( 0 ).endsWith( "/com/belvolin/styles/styles.css" ) ) );
        assertTrue( shows( "Welcome to BelvoLin" ) && shows( "All Apps" ) && shows( "Invoice Manager" ) );
        assertEquals( "Developed by Jordan Vale | support@vendor.example", fx( () -> all( TextField.class ).get( 0 ).getText() ) );

        // -bg-color comes from the stylesheet's .root
        Region home = (Region) root();
        // applyCss has to run before the background is read, because the region gets no fill from
        // the stylesheet until a CSS pass has been made.
        assertEquals( Color.web( "#f5f7fa" ), fx( () ->
            {
                home.applyCss();
                return home.getBackground().getFills().get( 0 ).getFill();
            } ) );

        open_invoice_manager();
        assertTrue( shows( "Invoices" ) && shows( "No invoices found." ) );
        assertFalse( fx( () ->
            {
                root().applyCss();
                // The CSS pass gives the button its background, so a non-null background shows
                // that styling reached the invoice list scene.
                return button( "+  Create Invoice" ).getBackground() == null;
            } ) );

        fire( button( "←" ) );
        assertTrue( shows( "Welcome to BelvoLin" ) );
    }
}
