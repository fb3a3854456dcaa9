/*
 * Opens the details scene for a stored full_invoice and checks its contents, status changes,
 * deletion and saving the view as a PDF. The failing status case forces a database error by
 * renaming the invoices table with raw SQL through InvoiceDatabase, then renames it back before
 * the next checks. The PDF test calls InvoicePdfService directly with the scene's own nodes and
 * then checks that the view is put back as it was.
 */
package com.belvolin.apps.invoicemanager.scenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.FxTestSupport;
import com.belvolin.apps.invoicemanager.database.InvoiceDatabase;
import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.services.InvoicePdfService;
import com.belvolin.apps.invoicemanager.services.InvoiceService;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class InvoiceDetailsSceneTest extends FxTestSupport
{
    /**
     * Every test works on the same database file, which is emptied before each test.
     */
    private final InvoiceService service = new InvoiceService();

    private Invoice save_full_invoice() throws Exception
    {
        Invoice invoice = full_invoice();
        service.save_invoice( invoice );
        return invoice;
    }

    private void open_details() throws Exception
    {
        open_invoice_manager();
        // The list holds one invoice, so there is one "View  →" button; with more invoices, the
        // first in tree order would open.
        fire( button( "View  →" ) );
    }

    private Label status_badge() throws Exception
    {
        ComboBox<?> dropdown = all( ComboBox.class ).get( 0 );
        // The badge is taken as the fourth child of the dropdown's parent, so this breaks if that
        // row's children are reordered.
        return fx( () -> (Label) dropdown.getParent().getChildrenUnmodifiable().get( 3 ) );
    }

    private static void execute( String sql ) throws Exception
    {
        // Runs raw SQL on a connection of its own, closed when the statement is done.
        try (Connection connection = InvoiceDatabase.get_connection())
        {
            connection.createStatement().execute( sql );
        }
    }

    @Test
    void details_show_logo_parties_items_totals_notes_and_terms() throws Exception
    {
        save_full_invoice();
        open_details();

        List<String> texts = texts();
        // "€ 209.00" is Design's line total (2 x 100 = 200, less 5% gives 190, plus 10% gives
        // 209); the discount is shown with a leading minus.
        assertTrue( texts.containsAll( List.of( "INV_0001", "UNPAID", "2026-03-01", "2026-03-31",
                                                "BILL TO", "Acme Ltd", "Acme Holdings", "billing@acme.test", "555-0100", "1 Billing Road",
                                                "SHIP TO", "2 Dock Street",
                                                "Design", "2.0", "€ 100.00", "€ 209.00", "Hosting", "€ 50.00",
                                                "€ 250.00", "€ 19.00", "- € 10.00", "€ 259.00",
                                                "Thank you for your business.", "Payment within 30 days." ) ), texts.toString() );

        ImageView logo = all( ImageView.class ).get( 0 );
        // The width of 40 matches the PNG built by full_invoice, so the stored logo bytes decode
        // back to that image.
        assertEquals( 40, fx( () -> logo.getImage().getWidth() ) );
    }

    @Test
    void status_change_is_saved_restyles_the_badge_and_reaches_the_list() throws Exception
    {
        Invoice invoice = save_full_invoice();
        open_details();

        // The style is kept now so the check after the change to PAID can show that the badge was
        // restyled.
        String unpaid_style = fx( status_badge()::getStyle );
        ComboBox<String> dropdown = all( ComboBox.class ).get( 0 );
        Parent details = root();

        // a status that can't be stored is not shown as the invoice's
        execute( "ALTER TABLE invoices RENAME TO invoices_away" );
        // Goes through later because the update opens an error alert that blocks until answered;
        // applyCss first gives the dropdown its skin.
        later( () -> { details.applyCss(); dropdown.setValue( "OVERDUE" ); } );
        DialogPane error = dialog();
        assertEquals( "Failed to update status.", fx( error::getContentText ) );
        answer( error, ButtonType.OK.getText() );
        // The table is renamed back before the lookups below, which need it.
        execute( "ALTER TABLE invoices_away RENAME TO invoices" );
        // After the failed update, the badge, the dropdown and the stored value all keep the old
        // status.
        assertEquals( "UNPAID", fx( status_badge()::getText ) );
        assertEquals( "UNPAID", fx( dropdown::getValue ) );
        assertEquals( "UNPAID", service.get_invoice( invoice.get_id() ).get_status() );

        // the dropdown fires its action once the CSS pass has given it a skin, as on screen
        fx( () -> { root().applyCss(); dropdown.setValue( "PAID" ); return null; } );

        assertEquals( "PAID", fx( status_badge()::getText ) );
        assertNotEquals( unpaid_style, fx( status_badge()::getStyle ) );
        assertEquals( "PAID", service.get_invoice( invoice.get_id() ).get_status() );

        fire( button( "←" ) );
        // Back on the list, the filters show the list picked up the new status: Unpaid shows
        // nothing and Paid shows the invoice.
        fire( button( "Unpaid" ) );
        assertTrue( shows( "No invoices found." ) );
        fire( button( "Paid" ) );
        assertEquals( List.of( "INV_0001" ), shown_invoice_numbers() );
    }

    @Test
    void delete_asks_first_and_yes_removes_the_invoice_with_its_items() throws Exception
    {
        Invoice invoice = save_full_invoice();
        open_details();
        Parent details = root();

        later( button( "Delete" )::fire );
        DialogPane confirm = dialog();
        assertEquals( "Are you sure you want to delete invoice 'INV_0001'?", fx( confirm::getContentText ) );
        // Answering NO leaves the same details root object in place and the invoice still stored.
        answer( confirm, ButtonType.NO.getText() );
        assertSame( details, root() );
        assertEquals( 1, service.get_total_count() );

        later( button( "Delete" )::fire );
        answer( dialog(), ButtonType.YES.getText() );
        assertTrue( shows( "No invoices found." ) );
        // Any exception is accepted, since the only requirement is that looking up the deleted id
        // fails.
        assertThrows( Exception.class, () -> service.get_invoice( invoice.get_id() ) );

        try (Connection connection = InvoiceDatabase.get_connection();
             ResultSet rs = connection.createStatement().executeQuery( "SELECT COUNT(*) FROM invoice_items" ))
        {
            // No invoice_items rows remain, so deleting an invoice removes its items as well.
            assertEquals( 0, rs.getInt( 1 ) );
        }
        // A second delete of the same id returns false, because nothing is left to remove.
        assertFalse( service.delete_invoice( invoice.get_id() ) );
    }

    @Test
    void download_pdf_saves_the_details_view_and_restores_it() throws Exception
    {
        save_full_invoice();
        open_details();

        BorderPane details = (BorderPane) root();
        ScrollPane scroll_pane = all( ScrollPane.class ).get( 0 );
        ComboBox<String> dropdown = all( ComboBox.class ).get( 0 );
        File file = new File( "details.pdf" );
        // Removing any earlier file ensures the PDF loaded below is the one written here.
        file.delete();

        // the viewport's width comes from a layout pass, as on screen before Download PDF is clicked
        fx( () ->
            {
                details.applyCss();
                details.layout();
                // Called on the FX thread because it reads and changes live scene nodes.
                new InvoicePdfService().save_view_as_pdf( details, scroll_pane, dropdown, file );
                return null;
            } );

        try (PDDocument document = Loader.loadPDF( file ))
        {
            assertEquals( 1, document.getNumberOfPages() );
            // A single page more than 300 points tall shows the whole details view went onto one
            // page.
            assertTrue( document.getPage( 0 ).getMediaBox().getHeight() > 300 );
        }
        // The top bar, the scroll content and the dropdown's visibility are all back after the
        // export.
        assertNotNull( fx( details::getTop ) );
        assertNotNull( fx( scroll_pane::getContent ) );
        assertTrue( fx( dropdown::isVisible ) );

        // a file that can't be written is reported to the caller, and the view is still restored
        assertFalse( fx( () -> new InvoicePdfService().save_view_as_pdf( details, scroll_pane, dropdown, new File( "no_such_folder/details.pdf" ) ) ) );
        assertNotNull( fx( details::getTop ) );
        assertTrue( fx( dropdown::isVisible ) );
    }
}
