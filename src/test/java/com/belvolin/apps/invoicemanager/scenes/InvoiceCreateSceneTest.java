/*
 * Drives the create-invoice form from the invoice list. The tests fill header fields and item rows
 * by label, add and remove rows, then check the live totals, what gets saved, and that an invalid
 * form stays open. The helpers find rows, inputs and total labels by style class or label text, so
 * they depend on the form keeping those classes and its label-above-input layout.
 */
package com.belvolin.apps.invoicemanager.scenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.FxTestSupport;
import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;
import com.belvolin.apps.invoicemanager.services.InvoiceService;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

class InvoiceCreateSceneTest extends FxTestSupport
{
    private HBox item_row( int index ) throws Exception
    {
        // Returns rows in tree order, which is the order they were added; an index past the last
        // row throws IndexOutOfBoundsException.
        return all( HBox.class ).stream().filter( row -> row.getStyleClass().contains( "invoice-item-row" ) ).toList().get( index );
    }

    private void type( Node within, String label, String text ) throws Exception
    {
        TextField field = field( within, label );
        // Setting the text on the FX thread triggers the field's listeners there, which is how the
        // live totals below are updated.
        fx( () -> { field.setText( text ); return null; } );
    }

    private List<String> totals() throws Exception
    {
        // The labels come in tree order: subtotal, tax, discount, total, as the expected lists
        // show.
        return all( Label.class ).stream().filter( label -> label.getStyleClass().contains( "total-value" ) ).map( Label::getText ).toList();
    }

    private void open_form() throws Exception
    {
        open_invoice_manager();
        fire( button( "+  Create Invoice" ) );
    }

    @Test
    void form_saves_the_invoice_with_its_described_items_and_totals() throws Exception
    {
        InvoiceService service = new InvoiceService();
        // Storing and then deleting one invoice first lets the form's next number show whether a
        // deleted id is handed out again.
        service.delete_invoice( save_invoice( "INV_0001", "Former customer", "PAID", 5 ).get_id() );
        open_form();

        // ids are not reused after a delete
        assertEquals( "INV_0002", fx( () -> this.<TextField>field( root(), "Invoice Number" ).getText() ) );
        type( root(), "Customer Name", "Acme Ltd" );
        type( root(), "Email", "billing@acme.test" );

        type( item_row( 0 ), "Description", "Design" );
        type( item_row( 0 ), "Quantity", "2" );
        type( item_row( 0 ), "Unit Price", "100" );
        type( item_row( 0 ), "Tax %", "10" );
        type( item_row( 0 ), "Discount %", "5" );

        fire( button( "+ Add Item" ) );
        type( item_row( 1 ), "Description", "Hosting" );
        type( item_row( 1 ), "Unit Price", "50" );

        fire( button( "+ Add Item" ) );
        type( item_row( 2 ), "Unit Price", "7" );

        fire( button( "+ Add Item" ) );
        type( item_row( 3 ), "Description", "Dropped" );
        type( item_row( 3 ), "Unit Price", "1000" );
        fire( button( item_row( 3 ), "Remove" ) );

        // tax is taken on the amount left after the discount; the live totals count every row
        assertEquals( List.of( "257.00", "19.00", "10.00", "266.00" ), totals() );

        fire( button( "Save Invoice" ) );
        assertEquals( List.of( "INV_0002" ), shown_invoice_numbers() );

        // The id is 2 because the first invoice took id 1 before it was deleted.
        Invoice saved = service.get_invoice( 2 );
        assertEquals( "Acme Ltd", saved.get_customer_name() );
        assertEquals( "billing@acme.test", saved.get_customer_email() );
        assertEquals( "UNPAID", saved.get_status() );
        // Left blank in the form, the due date comes out thirty days after the issue date.
        assertEquals( saved.get_issue_date().plusDays( 30 ), saved.get_due_date() );
        // The saved figures leave out the undescribed row's 7: 250 + 19 - 10 = 259, against the
        // 266 shown on screen.
        assertEquals( 250, saved.get_subtotal(), 1e-9 );
        assertEquals( 19, saved.get_tax(), 1e-9 );
        assertEquals( 10, saved.get_discount(), 1e-9 );
        assertEquals( 259, saved.get_total(), 1e-9 );

        // the row without a description is not saved
        assertEquals( List.of( "Design", "Hosting" ), saved.get_items().stream().map( InvoiceItem::get_description ).toList() );
        InvoiceItem design = saved.get_items().get( 0 );
        assertEquals( 2, design.get_invoice_id() );
        assertEquals( 2, design.get_quantity() );
        assertEquals( 100, design.get_unit_price() );
        assertEquals( 10, design.get_tax_percent() );
        assertEquals( 5, design.get_discount_percent() );
    }

    @Test
    void form_refuses_an_empty_customer_name_and_cancel_returns_to_the_list() throws Exception
    {
        open_form();
        // A whitespace-only name, which the message below shows is treated as empty.
        type( root(), "Customer Name", "   " );
        type( item_row( 0 ), "Description", "Design" );

        // Goes through later because the error alert keeps the save action from finishing until it
        // is answered.
        later( button( "Save Invoice" )::fire );
        DialogPane message = dialog();
        assertEquals( "Customer name is required.", fx( message::getContentText ) );
        answer( message, ButtonType.OK.getText() );

        assertTrue( shows( "Create Invoice" ) );
        // Nothing is stored, even though an item row was filled in.
        assertEquals( 0, new InvoiceService().get_total_count() );

        fire( button( "Cancel" ) );
        assertTrue( shows( "No invoices found." ) );
    }
}
