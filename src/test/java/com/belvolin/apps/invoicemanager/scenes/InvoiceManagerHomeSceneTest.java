/*
 * Checks the invoice manager's list scene: the summary cards, newest-first order, text search, the
 * status filter buttons and how filters and search combine. It also checks the demo limit, where
 * Create Invoice opens a dialog that leads to the activation screen. Invoices are stored with
 * save_invoice before the scene is opened, and the list is reopened after further saves.
 */
package com.belvolin.apps.invoicemanager.scenes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.FxTestSupport;

import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class InvoiceManagerHomeSceneTest extends FxTestSupport
{
    private String card_value( String title ) throws Exception
    {
        Label title_label = all( Label.class ).stream().filter( label -> title.equals( label.getText() ) ).findFirst().orElseThrow();
        // The card's value is the second child of the title label's grandparent, so this depends
        // on how the card is nested.
        return fx( () -> ((Label) title_label.getParent().getParent().getChildrenUnmodifiable().get( 1 )).getText() );
    }

    private TextField search_field() throws Exception
    {
        return all( TextField.class ).stream().filter( field -> "Search invoices...".equals( field.getPromptText() ) ).findFirst().orElseThrow();
    }

    @Test
    void list_shows_summary_cards_and_invoices_newest_first() throws Exception
    {
        // Added in double arithmetic, 0.1 + 0.2 + 0.3 comes to 0.6000000000000001, so the expected
        // "0.6" shows the revenue card does not print the raw sum.
        save_invoice( "INV_0001", "Acme Ltd", "UNPAID", 0.1 );
        save_invoice( "INV_0002", "Globex", "OVERDUE", 0.2 );
        save_invoice( "INV_0003", "Initech", "PAID", 0.3 );

        open_invoice_manager();

        assertEquals( "3", card_value( "TOTAL INVOICES" ) );
        // OUTSTANDING counts the UNPAID and OVERDUE invoices, which here gives 2.
        assertEquals( "2", card_value( "OUTSTANDING" ) );
        assertEquals( "1", card_value( "PAID" ) );
        assertEquals( "0.6", card_value( "TOTAL REVENUE" ) );

        // The invoice saved last comes first.
        assertEquals( List.of( "INV_0003", "INV_0002", "INV_0001" ), shown_invoice_numbers() );
        // Amounts show the currency symbol, a space and two decimals, so 0.2 becomes "$ 0.20".
        assertTrue( shows( "OVERDUE" ) && shows( "Globex" ) && shows( "2026-03-01" ) && shows( "$ 0.20" ) );
    }

    @Test
    void search_keeps_invoices_whose_number_or_customer_contains_the_text() throws Exception
    {
        save_invoice( "INV_0001", "Acme Ltd", "UNPAID", 10 );
        save_invoice( "INV_0002", "Globex", "UNPAID", 20 );
        open_invoice_manager();

        TextField search = search_field();

        // "  gLoB " still finds Globex, so the search ignores surrounding spaces and letter case.
        fx( () -> { search.setText( "  gLoB " ); return null; } );
        assertEquals( List.of( "INV_0002" ), shown_invoice_numbers() );

        // "0001" matches on the invoice number rather than the customer.
        fx( () -> { search.setText( "0001" ); return null; } );
        assertEquals( List.of( "INV_0001" ), shown_invoice_numbers() );

        fx( () -> { search.setText( "nobody" ); return null; } );
        assertTrue( shows( "No invoices found." ) );

        fx( () -> { search.setText( "" ); return null; } );
        assertEquals( List.of( "INV_0002", "INV_0001" ), shown_invoice_numbers() );
    }

    @Test
    void status_filters_show_only_their_status() throws Exception
    {
        save_invoice( "INV_0001", "Acme Ltd", "UNPAID", 10 );
        save_invoice( "INV_0002", "Globex", "PAID", 20 );
        save_invoice( "INV_0003", "Initech", "OVERDUE", 30 );
        open_invoice_manager();

        fire( button( "Paid" ) );
        assertEquals( List.of( "INV_0002" ), shown_invoice_numbers() );
        // The active and inactive style classes follow whichever filter was selected.
        assertTrue( fx( () -> button( "Paid" ).getStyleClass().contains( "filter_button_active" ) ) );
        assertTrue( fx( () -> button( "All" ).getStyleClass().contains( "filter_button_inactive" ) ) );

        fire( button( "Unpaid" ) );
        assertEquals( List.of( "INV_0001" ), shown_invoice_numbers() );

        fire( button( "Overdue" ) );
        assertEquals( List.of( "INV_0003" ), shown_invoice_numbers() );

        fire( button( "Cancelled" ) );
        assertTrue( shows( "No invoices found." ) );

        fire( button( "All" ) );
        assertEquals( List.of( "INV_0003", "INV_0002", "INV_0001" ), shown_invoice_numbers() );

        // a filter and a search narrow the list together, whichever comes first
        TextField search = search_field();
        fx( () -> { search.setText( "globex" ); return null; } );
        // Globex is PAID, so with the search set, Unpaid hides it and Paid shows it.
        fire( button( "Unpaid" ) );
        assertTrue( shows( "No invoices found." ) );
        fire( button( "Paid" ) );
        assertEquals( List.of( "INV_0002" ), shown_invoice_numbers() );
        fx( () -> { search.setText( "acme" ); return null; } );
        assertTrue( shows( "No invoices found." ) );
        fx( () -> { search.setText( "" ); return null; } );
        // Clearing the search keeps the Paid filter in force.
        assertEquals( List.of( "INV_0002" ), shown_invoice_numbers() );
    }

    @Test
    void tenth_invoice_is_the_demo_limit_and_its_dialog_leads_to_activation() throws Exception
    {
        // Stores nine invoices, one below the limit.
        for (int i = 1; i <= 9; i++)
        {
            save_invoice( "INV_000" + i, "Customer " + i, "UNPAID", 10 );
        }
        open_invoice_manager();

        fire( button( "+  Create Invoice" ) );
        // With nine invoices, Create Invoice still opens the form.
        assertTrue( shows( "Create Invoice" ) );
        fire( button( "←" ) );

        // The tenth invoice is stored directly; going home and reopening the manager makes the
        // list see it.
        save_invoice( "INV_00010", "Customer 10", "UNPAID", 10 );
        fire( button( "←" ) );
        open_invoice_manager();

        later( button( "+  Create Invoice" )::fire );
        DialogPane limit = dialog();
        assertEquals( "Limit Reached", fx( () -> ((Stage) limit.getScene().getWindow()).getTitle() ) );
        assertEquals( "Invoice limit reached", fx( limit::getHeaderText ) );

        answer( limit, "Activate" );
        // The activation screen opens with its text area already filled.
        assertTrue( shows( "Activation" ) && shows( "Enter the license key provided by vendor:" ) );
        assertTrue( fx( () -> !all( TextArea.class ).get( 0 ).getText().isEmpty() ) );

        fire( button( "←" ) );
        assertTrue( shows( "Invoices" ) );
        // All ten invoices are still listed; reaching the limit hides none of them.
        assertEquals( 10, shown_invoice_numbers().size() );
    }
}
