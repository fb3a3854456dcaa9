/*
 * Renders invoices to PDF in two ways. save_view_as_pdf takes the on-screen JavaFX invoice view,
 * moves it out of its scroll pane into a temporary scene, snapshots it at double resolution and
 * writes that image as a one-page PDF sized to the view, then restores the view. generate_pdf
 * draws an Invoice directly with PDFBox on A4 pages. It moves a y coordinate down from the top
 * margin through the header, customer cards, item table, totals and the optional notes and terms
 * cards. Each section takes the y to start at and returns the y where it ended. A PdfPage holder
 * carries the current page's content stream, which sections read again after any page break.
 */
package com.belvolin.apps.invoicemanager.services;

import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Holds only constants, so one instance can serve both export paths. All coordinates are PDF
 * points with the origin at the page's bottom-left, so moving down the page means subtracting from
 * y.
 */
public class InvoicePdfService {

    /**
     * A4 size in PDF points, roughly 595 by 842; every page generate_pdf creates uses it.
     */
    private static final float page_width = PDRectangle.A4.getWidth();
    private static final float page_height = PDRectangle.A4.getHeight();
    /**
     * Space kept clear on every side; content_width is what remains between the left and right
     * margins, about 511 points.
     */
    private static final float page_margin = 42f;
    private static final float content_width = page_width - page_margin * 2;

    /**
     * Colors are RGB components from 0 to 1, as PDFBox's float color setters take them; this one
     * fills the page background.
     */
    private static final float bg_r = 0.965f;
    private static final float bg_g = 0.969f;
    private static final float bg_b = 0.976f;

    private static final float text_r = 0.10f;
    private static final float text_g = 0.12f;
    private static final float text_b = 0.16f;

    /**
     * Secondary color for labels and detail lines.
     */
    private static final float muted_r = 0.42f;
    private static final float muted_g = 0.45f;
    private static final float muted_b = 0.50f;

    /**
     * Used for card outlines, dividers and table row separators.
     */
    private static final float border_r = 0.88f;
    private static final float border_g = 0.89f;
    private static final float border_b = 0.91f;

    private static final float card_r = 1.0f;
    private static final float card_g = 1.0f;
    private static final float card_b = 1.0f;

    /**
     * Status text color; the status_bg values fill the pill behind it.
     */
    private static final float status_r = 0.13f;
    private static final float status_g = 0.60f;
    private static final float status_b = 0.36f;

    private static final float status_bg_r = 0.91f;
    private static final float status_bg_g = 0.97f;
    private static final float status_bg_b = 0.93f;

    private static final float header_bg_r = 0.97f;
    private static final float header_bg_g = 0.98f;
    private static final float header_bg_b = 0.99f;

    /**
     * Fill of the items table's column header band.
     */
    private static final float table_header_r = 0.96f;
    private static final float table_header_g = 0.97f;
    private static final float table_header_b = 0.98f;

    /**
     * Classpath resources for the embedded fonts; load_font falls back to a standard font when one
     * is absent.
     */
    private static final String FONT_REGULAR = "/fonts/Inter-Regular.ttf";
    private static final String FONT_MEDIUM = "/fonts/Inter-Medium.ttf";
    private static final String FONT_SEMI_BOLD = "/fonts/Inter-SemiBold.ttf";
    private static final String FONT_BOLD = "/fonts/Inter-Bold.ttf";

    /**
     * Returns true when the file was written, and false on any exception after printing the stack
     * trace. Either way, the finally block restores the toolbar, the dropdown, the widths and the
     * scroll-pane content. The page size in points equals the view's layout size, while the bitmap
     * has twice as many pixels per side. A 600 by 900 view gives a 1200 by 1800 image drawn onto a
     * 600 by 900 point page. Node.snapshot must run on the JavaFX application thread.
     */
    public boolean save_view_as_pdf(BorderPane border_pane, ScrollPane scroll_pane, ComboBox<String> status_dropdown, File output_file) {
        // The originals are captured before anything changes so the finally block can put them
        // back.
        Node original_toolbar = border_pane.getTop();
        Region invoice = (Region) scroll_pane.getContent();
        Scene original_scene = scroll_pane.getScene();

        // Pixels per layout unit in the snapshot; a higher value gives a sharper image and a
        // larger file.
        double render_scale = 2.0;

        double original_invoice_width = invoice.getPrefWidth();
        double original_invoice_min = invoice.getMinWidth();
        double original_invoice_max = invoice.getMaxWidth();

        // Uses the visible viewport width so the exported page matches what the user sees rather
        // than the region's own preferred width.
        double exact_invoice_width = scroll_pane.getViewportBounds().getWidth();

        try {
            // The toolbar and status dropdown are taken out so they do not appear in the export;
            // setManaged(false) also removes the dropdown's space from layout, not just its
            // pixels.
            border_pane.setTop(null);

            status_dropdown.setVisible(false);
            status_dropdown.setManaged(false);

            // The region is detached from the scroll pane first so it has a single parent when
            // placed in the snapshot group.
            scroll_pane.setContent(null);

            // A node gets CSS and can be laid out at full size only inside a scene; this throwaway
            // scene holds it outside the scroll pane's clipped viewport.
            Group snapshot_group = new Group(invoice);
            Scene snapshot_scene = new Scene(snapshot_group);

            // The region no longer inherits styles from the window's scene or the border pane, so
            // both sets of stylesheets are copied to keep its look.
            snapshot_scene.getStylesheets().addAll(original_scene.getStylesheets());
            snapshot_scene.getStylesheets().addAll(border_pane.getStylesheets());

            // Pinning min, pref and max to the same width forces layout to wrap content at exactly
            // the viewport width.
            invoice.setMinWidth(exact_invoice_width);
            invoice.setPrefWidth(exact_invoice_width);
            invoice.setMaxWidth(exact_invoice_width);

            // CSS is applied before layout so sizes that come from styles are known; the group is
            // then styled and laid out as well.
            invoice.applyCss();
            invoice.layout();

            snapshot_group.applyCss();
            snapshot_group.layout();

            // This is the height the region needs at that width, and it becomes the page height.
            // Content needing 900 units at width 600 gives a 600 by 900 page.
            double exact_invoice_height = invoice.prefHeight(exact_invoice_width);

            // The region is resized to that height and laid out again so nothing is cut off at the
            // bottom.
            invoice.resize(exact_invoice_width, exact_invoice_height);
            invoice.layout();

            SnapshotParameters params = new SnapshotParameters();

            // The scale transform renders at double resolution. The viewport is given in the
            // scaled coordinates, so it starts at the origin and spans width and height times
            // render_scale.
            Scale crop_scale = new Scale(render_scale, render_scale);
            params.setTransform(crop_scale);

            params.setViewport(
                    new Rectangle2D(
                            0,
                            0,
                            exact_invoice_width * render_scale,
                            exact_invoice_height * render_scale
                    )
            );

            // The target image is rounded up to whole pixels so the scaled viewport fits; a width
            // of 600.5 becomes 1201 pixels.
            WritableImage image = new WritableImage(
                    (int) Math.ceil(exact_invoice_width * render_scale),
                    (int) Math.ceil(exact_invoice_height * render_scale)
            );

            invoice.snapshot(params, image);

            // Converted to an AWT image because LosslessFactory takes a BufferedImage; lossless
            // encoding avoids compression artifacts on text.
            BufferedImage buffered_image = SwingFXUtils.fromFXImage(image, null);

            // The page uses the unscaled view size in points, so drawing the double-size image
            // into it packs two pixels into each point.
            float pdf_width = (float) exact_invoice_width;
            float pdf_height = (float) exact_invoice_height;

            try (PDDocument document = new PDDocument()) {
                PDPage page = new PDPage(new PDRectangle(pdf_width, pdf_height));
                document.addPage(page);

                PDImageXObject pdf_image = LosslessFactory.createFromImage(document, buffered_image);

                try (PDPageContentStream content_stream = new PDPageContentStream(document, page)) {
                    // The image fills the page from the bottom-left origin. The content stream
                    // closes before save so its drawing is part of the page.
                    content_stream.drawImage(pdf_image, 0, 0, pdf_width, pdf_height);
                }

                document.save(output_file);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Restoring runs even after a failure. The region is first taken out of the temporary
            // group, then its width limits are reset before it goes back into the scroll pane.
            snapshot_group_cleanup(invoice);

            invoice.setMinWidth(original_invoice_min);
            invoice.setPrefWidth(original_invoice_width);
            invoice.setMaxWidth(original_invoice_max);

            scroll_pane.setContent(invoice);
            border_pane.setTop(original_toolbar);

            // The dropdown is made managed again before being shown, and a final CSS and layout
            // pass lays the restored view out at once.
            status_dropdown.setManaged(true);
            status_dropdown.setVisible(true);

            border_pane.applyCss();
            border_pane.layout();
        }
    }

    /**
     * Removes the node only when its parent is a Group, which after a snapshot is the temporary
     * group; any other parent is left alone.
     */
    private void snapshot_group_cleanup(Node invoice) {
        if (invoice.getParent() instanceof Group group) {
            group.getChildren().remove(invoice);
        }
    }

    /**
     * Throws IOException on font, drawing or save failures; try-with-resources closes the document
     * either way. Sections run in a fixed order, and each starts at the previous section's
     * returned y minus a gap. Page breaks before the totals, notes and terms are decided here,
     * while the items table and text cards break on their own.
     */
    public void generate_pdf(Invoice invoice, File output_file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            FontSet fonts = load_fonts(document);

            PdfPage pdf_page = new PdfPage(document, fonts);

            // Only the first page gets its background here; next_page paints it for every later
            // page.
            draw_background(pdf_page.content);

            // The header's first baseline sits one margin below the top of the page, about 842
            // minus 42 points.
            float y = draw_header(pdf_page, invoice, page_height - page_margin);
            y = draw_customer_cards(pdf_page, invoice, y - 22);

            // The table may add pages itself and returns its last bottom edge on whichever page is
            // current.
            y = draw_items_table(pdf_page, invoice, invoice.get_items(), y - 22);

            // The totals card is 148 points tall and must stay above the 42-point bottom margin,
            // so any y below 190 starts a new page; the totals are never split.
            if (y < 190f) {
                pdf_page.next_page();
                y = page_height - page_margin;
            }

            y = draw_totals(pdf_page, invoice, y);

            // Notes and terms are drawn only when they contain text other than whitespace.
            if (invoice.get_notes() != null && !invoice.get_notes().trim().isEmpty()) {
                y -= 20;

                // At y = 130 the notes card has room for (130 - 42 - 50) / 13 = 2 lines, so a new
                // page is started when fewer than two would fit.
                if (y < 130f) {
                    pdf_page.next_page();
                    y = page_height - page_margin;
                }

                y = draw_text_card(pdf_page, "Notes", invoice.get_notes(), y);
            }

            if (invoice.get_terms() != null && !invoice.get_terms().trim().isEmpty()) {
                y -= 16;

                // At y = 110 the terms card has room for (110 - 42 - 50) / 13 = 1 line; below that
                // a new page is started.
                if (y < 110f) {
                    pdf_page.next_page();
                    y = page_height - page_margin;
                }

                draw_text_card(pdf_page, "Terms & Conditions", invoice.get_terms(), y);
            }

            // The last page's content stream is closed before saving so its drawing is written.
            pdf_page.close();
            document.save(output_file);
        }
    }

    /**
     * Draws the title, invoice number, status pill, dates and a divider, with y as the baseline of
     * the 24-point title. Returns the divider's y, 72 points below the start, whether or not the
     * due-date row is present.
     */
    private float draw_header(PdfPage pdf_page, Invoice invoice, float y) throws IOException {
        PDPageContentStream content_stream = pdf_page.content;

        draw_text(
                content_stream,
                pdf_page.fonts.bold,
                "INVOICE",
                page_margin,
                y,
                24,
                text_r,
                text_g,
                text_b
        );

        String invoice_number = safe_text(invoice.get_invoice_number());

        draw_text(
                content_stream,
                pdf_page.fonts.semi_bold,
                invoice_number,
                page_margin,
                y - 30,
                11,
                muted_r,
                muted_g,
                muted_b
        );

        // The pill is 58 by 24 with corner radius 12, half its height, so its ends are fully
        // round. status_y is its bottom edge, 5 points below the title baseline, so it spans y - 5
        // to y + 19.
        float status_x = page_width - page_margin - 58;
        float status_y = y - 5;

        draw_rounded_rect(
                content_stream,
                status_x,
                status_y,
                58,
                24,
                12,
                status_bg_r,
                status_bg_g,
                status_bg_b,
                true
        );

        // The status text is centered on the pill's midline, 29 points in, with its baseline 7
        // points above the pill's bottom.
        draw_centered_text(
                content_stream,
                pdf_page.fonts.semi_bold,
                safe_text(invoice.get_status()),
                status_x + 58 / 2f,
                status_y + 7,
                8,
                status_r,
                status_g,
                status_b
        );

        // The dates column starts 145 points left of the right margin; each value sits 55 points
        // right of its label on the same baseline.
        float meta_x = page_width - page_margin - 145;
        float meta_y = y - 43;

        draw_text(
                content_stream,
                pdf_page.fonts.medium,
                "Issue date",
                meta_x,
                meta_y,
                8,
                muted_r,
                muted_g,
                muted_b
        );

        draw_text(
                content_stream,
                pdf_page.fonts.semi_bold,
                safe_text(invoice.get_issue_date()),
                meta_x + 55,
                meta_y,
                9,
                text_r,
                text_g,
                text_b
        );

        // The due-date row is skipped when the value is null or prints as blank. The issue date
        // has no such check and shows as empty for null through safe_text.
        if (invoice.get_due_date() != null && !invoice.get_due_date().toString().trim().isEmpty()) {
            draw_text(
                    content_stream,
                    pdf_page.fonts.medium,
                    "Due date",
                    meta_x,
                    meta_y - 17,
                    8,
                    muted_r,
                    muted_g,
                    muted_b
            );

            draw_text(
                    content_stream,
                    pdf_page.fonts.semi_bold,
                    safe_text(invoice.get_due_date()),
                    meta_x + 55,
                    meta_y - 17,
                    9,
                    text_r,
                    text_g,
                    text_b
            );
        }

        y -= 72;

        draw_line(
                content_stream,
                page_margin,
                y,
                page_width - page_margin,
                y,
                border_r,
                border_g,
                border_b,
                0.8f
        );

        return y;
    }

    /**
     * Two equal cards share the content width with a 14-point gap, about (511 - 14) / 2 ≈ 249
     * points each. Card height is fixed at 118 however many lines are shown. Returns the cards'
     * bottom edge.
     */
    private float draw_customer_cards(PdfPage pdf_page, Invoice invoice, float y) throws IOException {
        PDPageContentStream content_stream = pdf_page.content;

        float gap = 14;
        float left_width = (content_width - gap) / 2f;
        float right_width = (content_width - gap) / 2f;
        float card_height = 118;

        draw_card(content_stream, page_margin, y - card_height, left_width, card_height, 10);
        draw_card(content_stream, page_margin + left_width + gap, y - card_height, right_width, card_height, 10);

        // Text starts 16 points inside each card; the heading baseline is 24 below the card top
        // and the name another 24 below that.
        float left_x = page_margin + 16;
        float left_y = y - 24;

        draw_text(content_stream, pdf_page.fonts.semi_bold, "Bill To", left_x, left_y, 10, text_r, text_g, text_b);
        draw_text(content_stream, pdf_page.fonts.semi_bold, safe_text(invoice.get_customer_name()), left_x, left_y - 24, 10, text_r, text_g, text_b);

        // Optional lines stack 15 points apart, and blank ones leave no gap. With all three
        // present, the phone lands at y - 95, inside the 118-point card.
        float text_y = left_y - 41;

        if (invoice.get_customer_company() != null && !invoice.get_customer_company().trim().isEmpty()) {
            draw_text(content_stream, pdf_page.fonts.regular, safe_text(invoice.get_customer_company()), left_x, text_y, 8.5f, muted_r, muted_g, muted_b);
            text_y -= 15;
        }

        if (invoice.get_customer_email() != null && !invoice.get_customer_email().trim().isEmpty()) {
            draw_text(content_stream, pdf_page.fonts.regular, safe_text(invoice.get_customer_email()), left_x, text_y, 8.5f, muted_r, muted_g, muted_b);
            text_y -= 15;
        }

        if (invoice.get_customer_phone() != null && !invoice.get_customer_phone().trim().isEmpty()) {
            draw_text(content_stream, pdf_page.fonts.regular, safe_text(invoice.get_customer_phone()), left_x, text_y, 8.5f, muted_r, muted_g, muted_b);
        }

        // The Ship To card repeats the customer's name, company and phone but not the email.
        float right_x = page_margin + left_width + gap + 16;
        float right_y = y - 24;

        draw_text(content_stream, pdf_page.fonts.semi_bold, "Ship To", right_x, right_y, 10, text_r, text_g, text_b);
        draw_text(content_stream, pdf_page.fonts.semi_bold, safe_text(invoice.get_customer_name()), right_x, right_y - 24, 10, text_r, text_g, text_b);

        text_y = right_y - 41;

        if (invoice.get_customer_company() != null && !invoice.get_customer_company().trim().isEmpty()) {
            draw_text(content_stream, pdf_page.fonts.regular, safe_text(invoice.get_customer_company()), right_x, text_y, 8.5f, muted_r, muted_g, muted_b);
            text_y -= 15;
        }

        if (invoice.get_customer_phone() != null && !invoice.get_customer_phone().trim().isEmpty()) {
            draw_text(content_stream, pdf_page.fonts.regular, safe_text(invoice.get_customer_phone()), right_x, text_y, 8.5f, muted_r, muted_g, muted_b);
        }

        return y - card_height;
    }

    /**
     * Draws as many rows as fit on the current page, then starts a page and calls itself with the
     * remaining items, so each continuation card repeats the Items title and column header. The
     * content stream is read once at entry; this works because only a fresh recursive call follows
     * the page break. With no items the card holds only title and header, 16 + 32 + 34 + 16 = 98
     * points tall.
     */
    private float draw_items_table(PdfPage pdf_page, Invoice invoice, List<InvoiceItem> items, float y) throws IOException {
        PDPageContentStream content_stream = pdf_page.content;

        float table_width = content_width;
        float card_padding = 16;
        float title_height = 32;
        float header_height = 34;
        float row_height = 40;
        // the rows that fit above the bottom margin; the rest go on to the next page
        int rows_on_page = Math.min(items.size(), (int) ((y - page_margin - card_padding * 2 - title_height - header_height) / row_height));
        // With y at 500, (500 - 42 - 32 - 32 - 34) / 40 = 9 rows fit. The card is then 16 + 32 +
        // 34 + 9 × 40 + 16 = 458 points tall and ends at 42, exactly the margin.
        float card_height = card_padding + title_height + header_height + rows_on_page * row_height + card_padding;

        draw_card(content_stream, page_margin, y - card_height, table_width, card_height, 10);

        draw_text(content_stream, pdf_page.fonts.semi_bold, "Items", page_margin + card_padding, y - 22, 11, text_r, text_g, text_b);

        // header_y is the top of the header band, one padding plus the title height below the card
        // top; the band extends 34 points down from there.
        float header_x = page_margin + card_padding;
        float header_y = y - card_padding - title_height;
        float header_width = table_width - card_padding * 2;

        draw_rounded_rect(content_stream, header_x, header_y - header_height, header_width, header_height, 7, table_header_r, table_header_g, table_header_b, true);

        // Column widths are fractions of the inner width. The Amount column takes the remaining
        // 18% and is right-aligned 14 points in from the band's right edge.
        float description_width = header_width * 0.52f;
        float qty_width = header_width * 0.13f;
        float price_width = header_width * 0.17f;

        draw_text(content_stream, pdf_page.fonts.semi_bold, "Description", header_x + 14, header_y - 21, 8, muted_r, muted_g, muted_b);
        draw_text(content_stream, pdf_page.fonts.semi_bold, "Qty", header_x + description_width + 8, header_y - 21, 8, muted_r, muted_g, muted_b);
        draw_text(content_stream, pdf_page.fonts.semi_bold, "Unit Price", header_x + description_width + qty_width + 8, header_y - 21, 8, muted_r, muted_g, muted_b);
        draw_text_right(content_stream, pdf_page.fonts.semi_bold, "Amount", header_x + header_width - 14, header_y - 21, 8, muted_r, muted_g, muted_b);

        float row_y = header_y - header_height;

        // Each row draws a separator at its bottom edge and its text on a baseline 24 points below
        // its top. Prices are the currency symbol joined to a two-decimal amount.
        for (InvoiceItem item : items.subList(0, rows_on_page)) {
            draw_line(
                    content_stream,
                    header_x,
                    row_y - row_height,
                    header_x + header_width,
                    row_y - row_height,
                    border_r,
                    border_g,
                    border_b,
                    0.6f
            );

            draw_text(content_stream, pdf_page.fonts.medium, safe_text(item.get_description()), header_x + 14, row_y - 24, 8.5f, text_r, text_g, text_b);
            draw_text(content_stream, pdf_page.fonts.regular, safe_text(item.get_quantity()), header_x + description_width + 8, row_y - 24, 8.5f, muted_r, muted_g, muted_b);
            draw_text(content_stream, pdf_page.fonts.regular, invoice.get_currency_symbol() + format_amount(item.get_unit_price()), header_x + description_width + qty_width + 8, row_y - 24, 8.5f, muted_r, muted_g, muted_b);
            draw_text_right(content_stream, pdf_page.fonts.semi_bold, invoice.get_currency_symbol() + format_amount(item.get_total()), header_x + header_width - 14, row_y - 24, 8.5f, text_r, text_g, text_b);

            row_y -= row_height;
        }

        // Leftover rows continue at the top margin of a new page. The recursive call's result is
        // returned so the caller continues below the final card.
        if (rows_on_page < items.size()) {
            pdf_page.next_page();
            return draw_items_table(pdf_page, invoice, items.subList(rows_on_page, items.size()), page_height - page_margin);
        }

        return y - card_height;
    }

    /**
     * The card is fixed at 245 by 148 and right-aligned to the margin. Rows fall at y - 25, y - 49
     * and y - 73, the divider at y - 90 and the total at y - 116. Returns the card's bottom, y -
     * 148.
     */
    private float draw_totals(PdfPage pdf_page, Invoice invoice, float y) throws IOException {
        PDPageContentStream content_stream = pdf_page.content;

        float box_width = 245;
        float row_height = 24;
        float card_height = 148;

        float box_x = page_width - page_margin - box_width;
        float box_y = y - card_height;

        draw_card(content_stream, box_x, box_y, box_width, card_height, 10);

        float label_x = box_x + 18;
        float value_x = box_x + box_width - 18;
        float row_y = y - 25;

        draw_text(content_stream, pdf_page.fonts.medium, "Subtotal", label_x, row_y, 9, muted_r, muted_g, muted_b);
        draw_text_right(content_stream, pdf_page.fonts.medium, invoice.get_currency_symbol() + format_amount(invoice.get_subtotal()), value_x, row_y, 9, text_r, text_g, text_b);

        row_y -= row_height;
        draw_text(content_stream, pdf_page.fonts.medium, "Tax", label_x, row_y, 9, muted_r, muted_g, muted_b);
        draw_text_right(content_stream, pdf_page.fonts.medium, invoice.get_currency_symbol() + format_amount(invoice.get_tax()), value_x, row_y, 9, text_r, text_g, text_b);

        row_y -= row_height;
        draw_text(content_stream, pdf_page.fonts.medium, "Discount", label_x, row_y, 9, muted_r, muted_g, muted_b);
        draw_text_right(content_stream, pdf_page.fonts.medium, invoice.get_currency_symbol() + format_amount(invoice.get_discount()), value_x, row_y, 9, text_r, text_g, text_b);

        row_y -= 17;

        draw_line(content_stream, label_x, row_y, value_x, row_y, border_r, border_g, border_b, 0.7f);

        row_y -= 26;
        draw_text(content_stream, pdf_page.fonts.bold, "Total", label_x, row_y, 12, text_r, text_g, text_b);
        draw_text_right(content_stream, pdf_page.fonts.bold, invoice.get_currency_symbol() + format_amount(invoice.get_total()), value_x, row_y, 13, text_r, text_g, text_b);

        return box_y;
    }

    /**
     * Wraps content to the card width minus 16 points of padding on each side and draws the lines
     * that fit. The rest is rejoined with spaces and passed to a recursive call on a new page,
     * which rewraps it and repeats the title. Each card is 50 points of padding and title plus 13
     * per line.
     */
    private float draw_text_card(PdfPage pdf_page, String title, String content, float y) throws IOException {
        PDPageContentStream content_stream = pdf_page.content;

        float card_width = content_width;
        List<String> lines = wrap_text(pdf_page.fonts.regular, content, 8.5f, card_width - 32);
        // the lines that fit above the bottom margin; the rest go on to the next page
        int lines_on_page = Math.min(lines.size(), (int) ((y - page_margin - 50) / 13));

        // With y at 300, (300 - 42 - 50) / 13 = 16 lines fit, giving a 258-point card that ends at
        // 42.
        float card_height = 50 + lines_on_page * 13;

        float card_x = page_margin;
        float card_y = y - card_height;

        draw_card(content_stream, card_x, card_y, card_width, card_height, 10);

        draw_text(content_stream, pdf_page.fonts.semi_bold, title, card_x + 16, y - 22, 10, text_r, text_g, text_b);

        float text_y = y - 43;

        for (String line : lines.subList(0, lines_on_page)) {
            draw_text(content_stream, pdf_page.fonts.regular, line, card_x + 16, text_y, 8.5f, muted_r, muted_g, muted_b);
            text_y -= 13;
        }

        // Lines were split on whitespace after newlines became spaces, so rejoining with single
        // spaces keeps every word in order.
        if (lines_on_page < lines.size()) {
            pdf_page.next_page();
            return draw_text_card(pdf_page, title, String.join(" ", lines.subList(lines_on_page, lines.size())), page_height - page_margin);
        }

        return y - card_height;
    }

    /**
     * Draws a fixed label 25 points above the page bottom, inside the 42-point margin that the
     * other sections keep clear.
     */
    private static void draw_footer(PdfPage pdf_page) throws IOException {
        PDPageContentStream content_stream = pdf_page.content;

        draw_text(
                content_stream,
                pdf_page.fonts.regular,
                "BelvoLin",
                page_margin,
                25,
                7.5f,
                muted_r,
                muted_g,
                muted_b
        );
    }

    /**
     * Fills a white rounded rectangle, then strokes the same shape in the border color. The stroke
     * uses the stream's current line width, which draw_line changes.
     */
    private static void draw_card(
            PDPageContentStream content_stream,
            float x,
            float y,
            float width,
            float height,
            float radius
    ) throws IOException {
        draw_rounded_rect(
                content_stream,
                x,
                y,
                width,
                height,
                radius,
                card_r,
                card_g,
                card_b,
                true
        );

        draw_rounded_rect(
                content_stream,
                x,
                y,
                width,
                height,
                radius,
                border_r,
                border_g,
                border_b,
                false
        );
    }

    /**
     * Builds a closed rounded-rectangle path with (x, y) as the bottom-left corner, since PDF y
     * grows upward, and either fills or strokes it. Each corner is a cubic Bézier with control
     * points k = 0.5522848 × radius from its ends, the usual approximation of a quarter circle.
     * Radius must not exceed half the width or height, or the straight edges run backwards.
     */
    private static void draw_rounded_rect(
            PDPageContentStream content_stream,
            float x,
            float y,
            float width,
            float height,
            float radius,
            float r,
            float g,
            float b,
            boolean fill
    ) throws IOException {
        float k = 0.5522848f * radius;

        // Both colors are set so one call serves fill or stroke; they stay set for later drawing
        // on the stream.
        content_stream.setNonStrokingColor(r, g, b);
        content_stream.setStrokingColor(r, g, b);

        // The path starts on the bottom edge just right of the lower-left corner and runs
        // counterclockwise back to that point.
        content_stream.moveTo(x + radius, y);
        content_stream.lineTo(x + width - radius, y);
        content_stream.curveTo(x + width - radius + k, y, x + width, y + radius - k, x + width, y + radius);
        content_stream.lineTo(x + width, y + height - radius);
        content_stream.curveTo(x + width, y + height - radius + k, x + width - radius + k, y + height, x + width - radius, y + height);
        content_stream.lineTo(x + radius, y + height);
        content_stream.curveTo(x + radius - k, y + height, x, y + height - radius + k, x, y + height - radius);
        content_stream.lineTo(x, y + radius);
        content_stream.curveTo(x, y + radius - k, x + radius - k, y, x + radius, y);

        content_stream.closePath();

        if (fill) {
            content_stream.fill();
        } else {
            content_stream.stroke();
        }
    }

    /**
     * Paints the whole page; it must be the first drawing on a page because later operations paint
     * over it.
     */
    private static void draw_background(PDPageContentStream content_stream) throws IOException {
        content_stream.setNonStrokingColor(bg_r, bg_g, bg_b);
        content_stream.addRect(0, 0, page_width, page_height);
        content_stream.fill();
    }

    /**
     * The line width and stroke color stay in the stream's graphics state after this call.
     */
    private static void draw_line(
            PDPageContentStream content_stream,
            float x1,
            float y1,
            float x2,
            float y2,
            float r,
            float g,
            float b,
            float width
    ) throws IOException {
        content_stream.setStrokingColor(r, g, b);
        content_stream.setLineWidth(width);
        content_stream.moveTo(x1, y1);
        content_stream.lineTo(x2, y2);
        content_stream.stroke();
    }

    /**
     * Each call opens and closes its own text object, so (x, y) is an absolute baseline position
     * from the page origin rather than an offset from earlier text.
     */
    private static void draw_text(
            PDPageContentStream content_stream,
            PDFont font,
            String text,
            float x,
            float y,
            float size,
            float r,
            float g,
            float b
    ) throws IOException {
        content_stream.beginText();
        content_stream.setFont(font, size);
        content_stream.setNonStrokingColor(r, g, b);
        content_stream.newLineAtOffset(x, y);
        // safe_text turns null into an empty string and line breaks into spaces, so a multi-line
        // value is shown on one line.
        content_stream.showText(safe_text(text));
        content_stream.endText();
    }

    /**
     * Measures the text in the same font and size and starts it at right_x minus that width; 40
     * points of text ending at 539 starts at 499.
     */
    private static void draw_text_right(
            PDPageContentStream content_stream,
            PDFont font,
            String text,
            float right_x,
            float y,
            float size,
            float r,
            float g,
            float b
    ) throws IOException {
        float width = text_width(font, safe_text(text), size);
        draw_text(content_stream, font, text, right_x - width, y, size, r, g, b);
    }

    /**
     * Starts the text half its width left of center_x; a 30-point-wide label centered at 100
     * starts at 85.
     */
    private static void draw_centered_text(
            PDPageContentStream content_stream,
            PDFont font,
            String text,
            float center_x,
            float y,
            float size,
            float r,
            float g,
            float b
    ) throws IOException {
        float width = text_width(font, safe_text(text), size);
        draw_text(content_stream, font, text, center_x - width / 2f, y, size, r, g, b);
    }

    /**
     * PDFBox reports string width in thousandths of the font size, so 5000 units at 8 points gives
     * 5000 / 1000 × 8 = 40 points.
     */
    private static float text_width(PDFont font, String text, float size) throws IOException {
        return font.getStringWidth(safe_text(text)) / 1000f * size;
    }

    /**
     * Greedy word wrap: each word joins the current line while the line's measured width stays
     * within max_width. Otherwise the line is stored and the word begins a new one. A single word
     * wider than max_width still gets a line of its own, and runs of whitespace collapse to one
     * space.
     */
    private static List<String> wrap_text(PDFont font, String text, float size, float max_width) throws IOException {
        List<String> lines = new ArrayList<>();
        String clean_text = safe_text(text);

        if (clean_text.isEmpty()) {
            return lines;
        }

        String[] words = clean_text.split("\\s+");
        StringBuilder current_line = new StringBuilder();

        for (String word : words) {
            String test_line;

            if (current_line.isEmpty()) {
                test_line = word;
            } else {
                test_line = current_line + " " + word;
            }

            float width = text_width(font, test_line, size);

            // With max_width 100, 'alpha beta' measuring 90 stays together. A next word that
            // pushes the line to 120 stores 'alpha beta' and starts a new line with that word.
            if (width <= max_width) {
                current_line = new StringBuilder(test_line);
            } else {
                // The emptiness check keeps an overlong first word from adding a blank line before
                // it.
                if (!current_line.isEmpty()) {
                    lines.add(current_line.toString());
                }

                current_line = new StringBuilder(word);
            }
        }

        // The last partial line is kept after the loop.
        if (!current_line.isEmpty()) {
            lines.add(current_line.toString());
        }

        return lines;
    }

    /**
     * Null shows as 0.00. Any other value is parsed from its string form and printed with two
     * decimals under Locale.US, so the separator is a dot; 12.5 becomes 12.50. A value that does
     * not parse as a number is shown as its own text.
     */
    private static String format_amount(Object value) {
        if (value == null) {
            return "0.00";
        }

        try {
            double amount = Double.parseDouble(String.valueOf(value));
            return String.format(Locale.US, "%.2f", amount);
        } catch (Exception e) {
            return safe_text(value);
        }
    }

    /**
     * Every string drawn passes through here via draw_text. Null becomes empty, and CR and LF each
     * become a space, so a CRLF pair turns into two spaces.
     */
    private static String safe_text(Object value) {
        if (value == null) {
            return "";
        }

        return String.valueOf(value)
                .replace("\n", " ")
                .replace("\r", " ");
    }

    /**
     * Loads the four weights into this document. The two lighter ones fall back to Helvetica and
     * the two heavier ones to Helvetica Bold when their files are not on the classpath.
     */
    private static FontSet load_fonts(PDDocument document) throws IOException {
        PDFont regular = load_font(document, FONT_REGULAR, Standard14Fonts.FontName.HELVETICA);
        PDFont medium = load_font(document, FONT_MEDIUM, Standard14Fonts.FontName.HELVETICA);
        PDFont semi_bold = load_font(document, FONT_SEMI_BOLD, Standard14Fonts.FontName.HELVETICA_BOLD);
        PDFont bold = load_font(document, FONT_BOLD, Standard14Fonts.FontName.HELVETICA_BOLD);

        return new FontSet(regular, medium, semi_bold, bold);
    }

    private static PDFont load_font(
            PDDocument document,
            String path,
            Standard14Fonts.FontName fallback
    ) throws IOException {
        // The paths start with a slash, so they resolve from the classpath root; a missing file
        // gives null, and the standard font is used instead.
        InputStream font_stream = InvoicePdfService.class.getResourceAsStream(path);

        if (font_stream != null) {
            try (InputStream stream = font_stream) {
                // Embeds the TrueType font as a subset holding only the glyphs used; the stream is
                // closed once loading returns.
                return PDType0Font.load(document, stream, true);
            }
        }

        return new PDType1Font(fallback);
    }

    /**
     * Groups the fonts loaded into one document so drawing methods can pick a weight by field.
     */
    private static class FontSet {
        private final PDFont regular;
        private final PDFont medium;
        private final PDFont semi_bold;
        private final PDFont bold;

        private FontSet(PDFont regular, PDFont medium, PDFont semi_bold, PDFont bold) {
            this.regular = regular;
            this.medium = medium;
            this.semi_bold = semi_bold;
            this.bold = bold;
        }
    }

    /**
     * Tracks the current page and its open content stream, with one stream open at a time. Drawing
     * methods take content from here when they start, so after next_page they must read it again
     * rather than use an older reference.
     */
    private static class PdfPage {
        private final PDDocument document;
        private PDPage page;
        private PDPageContentStream content;
        private final FontSet fonts;

        /**
         * The first page gets no background here; generate_pdf paints it.
         */
        private PdfPage(PDDocument document, FontSet fonts) throws IOException {
            this.document = document;
            this.fonts = fonts;
            this.page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            this.content = new PDPageContentStream(document, page);
        }

        private void close() throws IOException {
            content.close();
        }

        /**
         * Closes the old stream before opening the new page's stream, then paints the background
         * so later drawing lands on top of it.
         */
        private void next_page() throws IOException {
            close();
            page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            draw_background(content);
        }
    }
}
