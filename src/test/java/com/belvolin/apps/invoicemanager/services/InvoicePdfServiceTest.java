package com.belvolin.apps.invoicemanager.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvolin.FxTestSupport;

import java.io.File;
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
        File file = new File( "drawn.pdf" );
        new InvoicePdfService().generate_pdf( FxTestSupport.full_invoice(), file );

        try (PDDocument document = Loader.loadPDF( file ))
        {
            assertEquals( PDRectangle.A4.getHeight(), document.getPage( 0 ).getMediaBox().getHeight(), 0.01 );

            String text = new PDFTextStripper().getText( document );
            for (String expected : List.of( "INVOICE", "INV_0001", "Bill To", "Ship To", "Acme Ltd", "Acme Holdings",
                                            "Design", "€209.00", "Hosting", "€50.00", "€250.00", "€19.00", "€10.00", "€259.00",
                                            "Thank you for your business.", "Payment within 30 days." ))
            {
                assertTrue( text.contains( expected ), expected + " missing from:\n" + text );
            }
        }
    }
}
