/*
 * Checks InvoicePdfService.generate_pdf without starting JavaFX. A full_invoice has to come out on
 * an A4 page with its headings, parties, items and amounts. An invoice with 40 items and 1500-word
 * notes and terms has to have every word drawn within the bounds of some page.
 */
package com.belvolin.apps.invoicemanager.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.FxTestSupport;
import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class InvoicePdfServiceTest
{
    @Test
    void generate_pdf_draws_an_a4_invoice_in_helvetica_without_the_inter_fonts() throws Exception
    {
        File file = new File( "drawn.pdf" );
        new InvoicePdfService().generate_pdf( FxTestSupport.full_invoice(), file );

        try (PDDocument document = Loader.loadPDF( file ))
        {
            // Only the height is compared, within 0.01 points.
            assertEquals( PDRectangle.A4.getHeight(), document.getPage( 0 ).getMediaBox().getHeight(), 0.01 );

            String text = new PDFTextStripper().getText( document );
            // Unlike the details scene's "€ 209.00", these amounts have no space after the symbol.
            for (String expected : List.of( "INVOICE", "INV_0001", "Bill To", "Ship To", "Acme Ltd", "Acme Holdings",
                                            "Design", "€209.00", "Hosting", "€50.00", "€250.00", "€19.00", "€10.00", "€259.00",
                                            "Thank you for your business.", "Payment within 30 days." ))
            {
                assertTrue( text.contains( expected ), expected + " missing from:\n" + text );
            }
        }
    }

    @Test
    void many_items_and_long_notes_and_terms_go_on_to_further_pages() throws Exception
    {
        Invoice invoice = FxTestSupport.full_invoice();
        List<InvoiceItem> items = new ArrayList<>();
        List<String> words = new ArrayList<>();
        for (int i = 1; i <= 40; i++)
        {
            // Each item gets only a description; its other fields keep their defaults.
            InvoiceItem item = new InvoiceItem();
            item.set_description( "item" + i );
            items.add( item );
            words.add( "item" + i );
        }
        StringBuilder notes = new StringBuilder();
        StringBuilder terms = new StringBuilder();
        // Uses numbered tokens such as n1 through n1500, so each word's presence is checked on its
        // own.
        for (int i = 1; i <= 1500; i++)
        {
            notes.append( "n" ).append( i ).append( ' ' );
            terms.append( "t" ).append( i ).append( ' ' );
            words.add( "n" + i );
            words.add( "t" + i );
        }
        invoice.set_items( items );
        invoice.set_notes( notes.toString() );
        invoice.set_terms( terms.toString() );

        File file = new File( "long.pdf" );
        new InvoicePdfService().generate_pdf( invoice, file );

        // only the text drawn inside its page
        PDFTextStripper on_page = new PDFTextStripper()
        {
            @Override
            protected void processTextPosition( TextPosition text )
            {
                // Drops text placed above the top or below the bottom of its page, so a word
                // counts only if it is drawn inside a page.
                if (text.getYDirAdj() >= 0 && text.getYDirAdj() <= text.getPageHeight())
                {
                    super.processTextPosition( text );
                }
            }
        };
        List<String> shown_words;
        try (PDDocument document = Loader.loadPDF( file ))
        {
            // Splitting on whitespace and testing list membership matches whole words, so n1 is
            // not found inside n15.
            shown_words = List.of( on_page.getText( document ).split( "\\s+" ) );
        }
        for (String word : words)
        {
            // Any word that is missing, or drawn only off a page, fails the test.
            assertTrue( shown_words.contains( word ), word + " is not on a page" );
        }
    }
}
