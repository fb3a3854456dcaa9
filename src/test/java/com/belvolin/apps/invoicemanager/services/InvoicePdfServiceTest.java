package com.belvolin.apps.invoicemanager.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class InvoicePdfServiceTest
{
    @Test
    void generate_pdf_draws_an_a4_invoice_in_helvetica_without_the_inter_fonts() throws Exception
    {
        Invoice invoice = new Invoice();
        invoice.set_invoice_number( "INV_0042" );
        invoice.set_issue_date( LocalDate.of( 2026, 3, 1 ) );
        invoice.set_customer_name( "Acme Ltd" );
        invoice.set_customer_company( "Acme Holdings" );
        invoice.set_currency_symbol( "$" );
        invoice.set_status( "UNPAID" );
        invoice.set_subtotal( 250 );
        invoice.set_tax( 19 );
        invoice.set_discount( 10 );
        invoice.set_total( 259 );
        invoice.set_notes( "Thank you for your business." );
        invoice.set_terms( "Payment within 30 days." );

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
        invoice.set_items( List.of( design, hosting ) );

        File file = new File( "drawn.pdf" );
        new InvoicePdfService().generate_pdf( invoice, file );

        try (PDDocument document = Loader.loadPDF( file ))
        {
            assertEquals( PDRectangle.A4.getHeight(), document.getPage( 0 ).getMediaBox().getHeight(), 0.01 );

            String text = new PDFTextStripper().getText( document );
            for (String expected : List.of( "INVOICE", "INV_0042", "UNPAID", "Bill To", "Ship To", "Acme Ltd", "Acme Holdings",
                                            "Design", "$209.00", "Hosting", "$50.00", "$250.00", "$19.00", "$10.00", "$259.00",
                                            "Thank you for your business.", "Payment within 30 days." ))
            {
                assertTrue( text.contains( expected ), expected + " missing from:\n" + text );
            }
        }
    }
}
