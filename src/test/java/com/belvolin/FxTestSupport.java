/*
 * Gives every UI test a shared harness: the JavaFX toolkit is started once per JVM, each test gets
 * a newly started program over an emptied database file, and every window is hidden afterwards.
 * Scene access goes through fx, which runs a task on the FX thread and waits for its result, so
 * the helpers that walk the node tree see a scene that is not changing under them. A dialog is
 * driven in three steps: later starts the action that shows it, dialog polls until the DialogPane
 * is showing, and answer presses one of its buttons. save_invoice and full_invoice build invoice
 * models that tests store or render.
 */
package com.belvolin;

import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;
import com.belvolin.apps.invoicemanager.services.InvoiceService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

// Starts the program on a real Stage, as BelvoLin.start does, with a fresh data/belvolin.db
// under the tests' working directory, and drives its scenes on the FX thread.
public abstract class FxTestSupport
{
    /**
     * Guards against a second Platform.startup, which throws once the toolkit is running; being
     * static, the flag lasts across test classes run in the same JVM.
     */
    private static boolean started;

    /**
     * The program's window for the current test, replaced before each test by start_program.
     */
    protected Stage stage;

    @BeforeAll
    static void start_toolkit()
    {
        if (!started)
        {
            Platform.startup( () -> {} );
            // Without this, hiding every window after a test would end the FX platform, and the
            // next test class could not start it again.
            Platform.setImplicitExit( false );
            started = true;
        }
    }

    @BeforeEach
    protected void start_program() throws Exception
    {
        // Deleting the file first means the counts and ids a test sees come only from what that
        // test stores.
        Files.deleteIfExists( Path.of( "data/belvolin.db" ) );
        stage = fx( () ->
                    {
                        Stage program_stage = new Stage();
                        // BelvoLin.start builds and shows scenes, which JavaFX allows only on the
                        // FX thread, so it runs inside fx.
                        new BelvoLin().start( program_stage );
                        return program_stage;
                    } );
    }

    @AfterEach
    void close_windows() throws Exception
    {
        fx( () ->
            {
                // Iterates over a copy because hiding a window removes it from Window.getWindows
                // while the loop is still running.
                new ArrayList<>( Window.getWindows() ).forEach( Window::hide );
                return null;
            } );
    }

    /**
     * Runs the task on the FX thread and returns its value. A caller already on that thread runs
     * it directly, because queueing it with runLater and then waiting for it would deadlock.
     */
    protected static <T> T fx( Callable<T> task ) throws Exception
    {
        if (Platform.isFxApplicationThread())
        {
            return task.call();
        }

        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater( () ->
                           {
                               try
                               {
                                   result.complete( task.call() );
                               }
                               catch (Throwable e)
                               {
                                   result.completeExceptionally( e );
                               }
                           } );
        // A task that does not finish within 20 seconds, such as one blocked on an unanswered
        // modal dialog, fails the test with a TimeoutException instead of hanging it; a failure
        // inside the task arrives wrapped in an ExecutionException.
        return result.get( 20, TimeUnit.SECONDS );
    }

    // for an action that opens a modal dialog, which the test then answers
    protected static void later( Runnable action )
    {
        // Queued without waiting: a dialog shown with showAndWait keeps its action from finishing
        // until the dialog is answered, so waiting through fx would time out.
        Platform.runLater( action );
    }

    protected static void fire( Button button ) throws Exception
    {
        fx( () ->
            {
                // Button.fire runs the button's action handlers as a click would, without the
                // button being laid out; it does nothing if the button is disabled.
                button.fire();
                return null;
            } );
    }

    protected static void click( Node node ) throws Exception
    {
        fx( () ->
            {
                // A synthetic single click at the origin with the primary button marked down,
                // delivered straight to the node; it is used for nodes such as app cards, which
                // react to mouse clicks rather than to an action.
                Event.fireEvent( node, new MouseEvent( MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                                                       false, false, false, false, true, false, false, false, false, false, null ) );
                return null;
            } );
    }

    protected static DialogPane dialog() throws Exception
    {
        // Polls up to 200 times at 50 ms, about ten seconds in all, because the dialog appears
        // only after the action queued by later has run on the FX thread.
        for (int i = 0; i < 200; i++)
        {
            // Looks for a showing window whose scene root is a DialogPane, as an Alert's window
            // has.
            DialogPane pane = fx( () -> Window.getWindows().stream()
                                              .filter( Window::isShowing )
                                              .map( window -> window.getScene().getRoot() )
                                              .filter( DialogPane.class::isInstance )
                                              .map( DialogPane.class::cast )
                                              .findFirst().orElse( null ) );
            if (pane != null)
            {
                return pane;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no dialog showed" );
    }

    protected static void answer( DialogPane pane, String button_text ) throws Exception
    {
        fx( () ->
            {
                // Matches on the button's visible text, so callers pass the shown text, such as
                // "Activate" or ButtonType.OK.getText(). orElseThrow fails the test if the dialog
                // has no such button.
                pane.getButtonTypes().stream()
                    .filter( type -> type.getText().equals( button_text ) )
                    .map( type -> (Button) pane.lookupButton( type ) )
                    .findFirst().orElseThrow()
                    .fire();
                return null;
            } );
        // Waits one more turn of the FX thread, so the code that showed the dialog can resume past
        // it before the test looks at the scene again.
        fx( () -> null );
    }

    protected Parent root() throws Exception
    {
        return fx( () -> stage.getScene().getRoot() );
    }

    /**
     * Returns a snapshot of the node and all its descendants in depth-first,
     * parent-before-children order, taken on the FX thread.
     */
    protected static List<Node> nodes( Node node ) throws Exception
    {
        return fx( () ->
                   {
                       List<Node> all = new ArrayList<>();
                       collect( node, all );
                       return all;
                   } );
    }

    private static void collect( Node node, List<Node> all )
    {
        all.add( node );

        // A ScrollPane is entered only through getContent. This works whether or not a skin has
        // placed the content among its children, and it skips the skin's own nodes.
        if (node instanceof ScrollPane scroll_pane)
        {
            if (scroll_pane.getContent() != null)
            {
                collect( scroll_pane.getContent(), all );
            }
        }
        else if (node instanceof Parent parent)
        {
            parent.getChildrenUnmodifiable().forEach( child -> collect( child, all ) );
        }
    }

    /**
     * root() is read on each call, so a lookup made after a scene switch searches the new scene.
     */
    protected <T extends Node> List<T> all( Class<T> type ) throws Exception
    {
        return nodes( root() ).stream().filter( type::isInstance ).map( type::cast ).toList();
    }

    protected List<String> texts() throws Exception
    {
        // TextField is not a Labeled, so text typed into fields is not part of this list.
        return all( Labeled.class ).stream().map( Labeled::getText ).toList();
    }

    protected boolean shows( String text ) throws Exception
    {
        // Matches whole text exactly, so "Invoices" does not match "No invoices found.".
        return texts().contains( text );
    }

    protected Button button( String text ) throws Exception
    {
        return button( root(), text );
    }

    protected static Button button( Node within, String text ) throws Exception
    {
        // Takes the first match in tree order; orElseThrow raises NoSuchElementException when no
        // button has exactly this text.
        return nodes( within ).stream()
                              .filter( node -> node instanceof Button button && text.equals( button.getText() ) )
                              .map( Button.class::cast )
                              .findFirst().orElseThrow();
    }

    // the input that a form places under its label
    @SuppressWarnings("unchecked")
    protected static <T extends Node> T field( Node within, String label ) throws Exception
    {
        // Relies on each input being wrapped in a VBox that holds exactly a label followed by the
        // input. The unchecked cast lets the caller choose the input type, so a wrong choice fails
        // only where the result is used.
        return (T) nodes( within ).stream()
                                  .filter( node -> node instanceof VBox box && box.getChildren().size() == 2
                                                   && box.getChildren().get( 0 ) instanceof Labeled name
                                                   && label.equals( name.getText() ) )
                                  .map( node -> ((VBox) node).getChildren().get( 1 ) )
                                  .findFirst().orElseThrow();
    }

    protected void open_invoice_manager() throws Exception
    {
        // Clicks the first VBox with the app-card style class, which BelvoLinTest shows opens the
        // invoice manager.
        click( all( VBox.class ).stream().filter( card -> card.getStyleClass().contains( "app-card" ) ).findFirst().orElseThrow() );
    }

    // the invoice numbers that the list shows, in its order
    protected List<String> shown_invoice_numbers() throws Exception
    {
        // Any text beginning with INV_ counts, wherever it appears in the scene; distinct keeps
        // each number once, at its first position.
        return texts().stream().filter( text -> text != null && text.startsWith( "INV_" ) ).distinct().toList();
    }

    /**
     * Stores a one-item invoice directly through InvoiceService, bypassing the form, with subtotal
     * and total both set to the amount and no tax or discount. The tests then look the invoice up
     * by the get_id of the returned object.
     */
    protected static Invoice save_invoice( String number, String customer, String status, double total ) throws Exception
    {
        Invoice invoice = new Invoice();
        invoice.set_invoice_number( number );
        invoice.set_issue_date( LocalDate.of( 2026, 3, 1 ) );
        invoice.set_customer_name( customer );
        invoice.set_currency_code( "USD" );
        invoice.set_currency_symbol( "$" );
        invoice.set_status( status );
        invoice.set_subtotal( total );
        invoice.set_total( total );

        InvoiceItem item = new InvoiceItem();
        item.set_description( "Service" );
        item.set_quantity( 1 );
        item.set_unit_price( total );
        invoice.get_items().add( item );

        new InvoiceService().save_invoice( invoice );
        return invoice;
    }

    // an invoice with every field, a logo and two items: 250 + 19 tax - 10 discount = 259
    public static Invoice full_invoice() throws Exception
    {
        // Makes an all-black 40 by 20 image encoded as PNG bytes; the details test compares the
        // shown logo's width against this 40.
        BufferedImage image = new BufferedImage( 40, 20, BufferedImage.TYPE_INT_RGB );
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );

        Invoice invoice = new Invoice();
        invoice.set_logo( png.toByteArray() );
        invoice.set_invoice_number( "INV_0001" );
        invoice.set_issue_date( LocalDate.of( 2026, 3, 1 ) );
        invoice.set_due_date( LocalDate.of( 2026, 3, 31 ) );
        invoice.set_customer_name( "Acme Ltd" );
        invoice.set_customer_company( "Acme Holdings" );
        invoice.set_customer_email( "billing@acme.test" );
        invoice.set_customer_phone( "555-0100" );
        invoice.set_billing_address( "1 Billing Road" );
        invoice.set_shipping_address( "2 Dock Street" );
        invoice.set_currency_code( "EUR" );
        invoice.set_currency_symbol( "€" );
        invoice.set_subtotal( 250 );
        invoice.set_tax( 19 );
        invoice.set_discount( 10 );
        invoice.set_total( 259 );
        invoice.set_notes( "Thank you for your business." );
        invoice.set_terms( "Payment within 30 days." );

        // Design: 2 x 100 = 200, less 5% leaves 190, plus 10% tax on that gives 209. This item
        // supplies all of the invoice's 19 tax and 10 discount; Hosting adds 50 with neither.
        InvoiceItem design = new InvoiceItem();
        design.set_description( "Design" );
        design.set_quantity( 2 );
        design.set_unit_price( 100 );
        design.set_tax_percent( 10 );
        design.set_discount_percent( 5 );

        InvoiceItem hosting = new InvoiceItem();
        hosting.set_description( "Hosting" );
        hosting.set_quantity( 1 );
        hosting.set_unit_price( 50 );

        // List.of is immutable, so nothing can be added to this item list afterwards; tests that
        // need other items call set_items again.
        invoice.set_items( List.of( design, hosting ) );
        return invoice;
    }
}
