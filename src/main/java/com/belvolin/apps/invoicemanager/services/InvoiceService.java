/*
 * Stores and reads invoices and their line items in a SQL database, opening a fresh connection
 * from InvoiceDatabase.get_connection for every call and closing it through try-with-resources, so
 * no connection or state is shared between methods. Counts and revenue all go through
 * query_number. save_invoice writes the invoice row first to learn its generated id, then the
 * items tagged with that id, in one transaction. Rows become Invoice objects through read_invoice,
 * and only get_invoice adds the logo and items to them. Two JavaFX helpers turn an invoice's
 * status and logo into styled nodes.
 */
package com.belvolin.apps.invoicemanager.services;

import com.belvolin.apps.invoicemanager.database.InvoiceDatabase;
import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class InvoiceService {

    public int get_total_count() {
        // query_number returns a double, so the count is cast back to int; a failed query gives 0.
        return (int) query_number("SELECT COUNT(*) FROM invoices");
    }

    public int get_outstanding_count() {
        // Outstanding means UNPAID or OVERDUE; PAID and CANCELLED invoices fall outside this
        // count.
        return (int) query_number("SELECT COUNT(*) FROM invoices WHERE status IN ('UNPAID', 'OVERDUE')");
    }

    public int get_paid_count() {
        return (int) query_number("SELECT COUNT(*) FROM invoices WHERE status = 'PAID'");
    }

    public double get_total_revenue() {
        // SUM over no rows is NULL, so COALESCE turns an empty table into 0. The result is rounded
        // to cents, for example 1234.5678 * 100 = 123456.78, which rounds to 123457 and gives
        // 1234.57.
        return Math.round(query_number("SELECT COALESCE(SUM(total), 0) FROM invoices") * 100) / 100.0;
    }

    // AUTOINCREMENT keeps the last id given in sqlite_sequence, even after deletes
    public int get_next_id() {
        // The inner COALESCE gives 1 when sqlite_sequence has no row for invoices yet, and a
        // stored seq of 7 gives 8. If the query fails, query_number returns 0, so the result is 0
        // rather than 1.
        return (int) query_number("SELECT COALESCE((SELECT seq FROM sqlite_sequence WHERE name = 'invoices'), 0) + 1");
    }

    /**
     * Newest invoices come first because the query sorts by id descending. Each row goes through
     * read_invoice, so these invoices carry no logo and no items.
     */
    public List<Invoice> get_all_invoices() throws Exception {
        List<Invoice> invoices = new ArrayList<>();

        try (Connection connection = InvoiceDatabase.get_connection();
             Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM invoices ORDER BY id DESC")) {

            while (rs.next()) {
                invoices.add(read_invoice(rs));
            }
        }

        return invoices;
    }

    public void save_invoice(Invoice invoice) throws Exception {
        // The default status is written onto the caller's object, not only into the row.
        if (invoice.get_status() == null) {
            invoice.set_status("UNPAID");
        }

        try (Connection connection = InvoiceDatabase.get_connection()) {
            // With auto-commit off, the invoice row and all its items are committed together at
            // the commit below. An exception on the way skips that commit.
            connection.setAutoCommit(false);

            try (PreparedStatement ps = connection.prepareStatement("""
                    INSERT INTO invoices (logo, invoice_number, issue_date, due_date,
                        customer_name, customer_company, customer_email, customer_phone,
                        billing_address, shipping_address, currency_code, currency_symbol,
                        subtotal, tax, discount, total, notes, terms, status)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """, Statement.RETURN_GENERATED_KEYS)) {

                ps.setBytes(1, invoice.get_logo());
                ps.setString(2, invoice.get_invoice_number());
                // Dates are stored as ISO yyyy-MM-dd text, the same form that parse_date reads
                // back with LocalDate.parse.
                ps.setString(3, invoice.get_issue_date() == null ? null : invoice.get_issue_date().toString());
                ps.setString(4, invoice.get_due_date() == null ? null : invoice.get_due_date().toString());
                ps.setString(5, invoice.get_customer_name());
                ps.setString(6, invoice.get_customer_company());
                ps.setString(7, invoice.get_customer_email());
                ps.setString(8, invoice.get_customer_phone());
                ps.setString(9, invoice.get_billing_address());
                ps.setString(10, invoice.get_shipping_address());
                ps.setString(11, invoice.get_currency_code());
                ps.setString(12, invoice.get_currency_symbol());
                ps.setDouble(13, invoice.get_subtotal());
                ps.setDouble(14, invoice.get_tax());
                ps.setDouble(15, invoice.get_discount());
                ps.setDouble(16, invoice.get_total());
                ps.setString(17, invoice.get_notes());
                ps.setString(18, invoice.get_terms());
                ps.setString(19, invoice.get_status());
                ps.executeUpdate();

                // The generated id is copied back onto the invoice here because each item row
                // below needs it as its invoice_id.
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    invoice.set_id(keys.getInt(1));
                }
            }

            // One prepared statement is reused for every item, and each pass overwrites all six
            // parameters before executing.
            try (PreparedStatement ps = connection.prepareStatement("""
                    INSERT INTO invoice_items (invoice_id, description, quantity, unit_price, tax_percent, discount_percent)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {

                for (InvoiceItem item : invoice.get_items()) {
                    // The in-memory item is given the new invoice id as well, so the caller's
                    // objects match what was stored.
                    item.set_invoice_id(invoice.get_id());

                    ps.setInt(1, item.get_invoice_id());
                    ps.setString(2, item.get_description());
                    ps.setDouble(3, item.get_quantity());
                    ps.setDouble(4, item.get_unit_price());
                    ps.setDouble(5, item.get_tax_percent());
                    ps.setDouble(6, item.get_discount_percent());
                    ps.executeUpdate();
                }
            }

            connection.commit();
        }
    }

    /**
     * Reads the invoice row and then its items with two statements on one connection. An id with
     * no row throws an Exception naming that id.
     */
    public Invoice get_invoice(int id) throws Exception {
        try (Connection connection = InvoiceDatabase.get_connection();
             PreparedStatement ps = connection.prepareStatement("SELECT * FROM invoices WHERE id = ?");
             PreparedStatement items_ps = connection.prepareStatement("SELECT * FROM invoice_items WHERE invoice_id = ? ORDER BY id")) {

            ps.setInt(1, id);

            Invoice invoice;

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Invoice " + id + " not found.");
                }

                invoice = read_invoice(rs);
                // The logo is read only here, not in read_invoice, so invoices from
                // get_all_invoices never carry logo bytes.
                invoice.set_logo(rs.getBytes("logo"));
            }

            // Items come back sorted by their own id, which is the order save_invoice inserted
            // them.
            items_ps.setInt(1, id);

            try (ResultSet rs = items_ps.executeQuery()) {
                while (rs.next()) {
                    InvoiceItem item = new InvoiceItem();
                    item.set_id(rs.getInt("id"));
                    item.set_invoice_id(rs.getInt("invoice_id"));
                    item.set_description(rs.getString("description"));
                    item.set_quantity(rs.getDouble("quantity"));
                    item.set_unit_price(rs.getDouble("unit_price"));
                    item.set_tax_percent(rs.getDouble("tax_percent"));
                    item.set_discount_percent(rs.getDouble("discount_percent"));
                    invoice.get_items().add(item);
                }
            }

            return invoice;
        }
    }

    /**
     * The number of changed rows is not checked, so an unknown id changes nothing and raises no
     * error.
     */
    public void update_status(int id, String status) throws Exception {
        try (Connection connection = InvoiceDatabase.get_connection();
             PreparedStatement ps = connection.prepareStatement("UPDATE invoices SET status = ? WHERE id = ?")) {

            ps.setString(1, status);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }

    public boolean delete_invoice(int id) throws Exception {
        try (Connection connection = InvoiceDatabase.get_connection();
             Statement st = connection.createStatement();
             PreparedStatement ps = connection.prepareStatement("DELETE FROM invoices WHERE id = ?")) {

            // the items go with their invoice through ON DELETE CASCADE
            st.execute("PRAGMA foreign_keys = ON");

            ps.setInt(1, id);
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Switching on a null String would throw NullPointerException, so null is mapped to "" and
     * falls to the grey default, as does any unknown status.
     */
    public void apply_status_style(Label label, String status) {
        String colors = switch (status == null ? "" : status) {
            case "PAID" -> "-fx-background-color: #dcfce7;-fx-text-fill: #15803d;";
            case "UNPAID" -> "-fx-background-color: #fef3c7;-fx-text-fill: #b45309;";
            case "OVERDUE" -> "-fx-background-color: #fee2e2;-fx-text-fill: #b91c1c;";
            case "CANCELLED" -> "-fx-background-color: #e5e7eb;-fx-text-fill: #4b5563;";
            default -> "-fx-background-color: #f3f4f6;-fx-text-fill: #6b7280;";
        };

        // Every status shares the same rounded pill shape and small bold font; only the colors
        // differ.
        label.setStyle(colors + "-fx-background-radius: 20;-fx-font-size: 10px;-fx-font-weight: bold;");
    }

    /**
     * Returns null when there is no logo or it is empty, so callers must handle a null node.
     * Otherwise the image is scaled to fit 160 by 80 with its ratio kept, for example a 400x100
     * image shows at 160x40.
     */
    public Node create_logo_node(Invoice invoice) {
        if (invoice.get_logo() == null || invoice.get_logo().length == 0) {
            return null;
        }

        ImageView logo = new ImageView(new Image(new ByteArrayInputStream(invoice.get_logo())));
        logo.setFitWidth(160);
        logo.setFitHeight(80);
        logo.setPreserveRatio(true);

        return logo;
    }

    /**
     * Reads the row the cursor is on, so the caller must already have called next(). It fills
     * neither the logo nor the items.
     */
    private Invoice read_invoice(ResultSet rs) throws Exception {
        Invoice invoice = new Invoice();

        invoice.set_id(rs.getInt("id"));
        invoice.set_invoice_number(rs.getString("invoice_number"));
        invoice.set_issue_date(parse_date(rs.getString("issue_date")));
        invoice.set_due_date(parse_date(rs.getString("due_date")));
        invoice.set_customer_name(rs.getString("customer_name"));
        invoice.set_customer_company(rs.getString("customer_company"));
        invoice.set_customer_email(rs.getString("customer_email"));
        invoice.set_customer_phone(rs.getString("customer_phone"));
        invoice.set_billing_address(rs.getString("billing_address"));
        invoice.set_shipping_address(rs.getString("shipping_address"));
        invoice.set_currency_code(rs.getString("currency_code"));
        invoice.set_currency_symbol(rs.getString("currency_symbol"));
        invoice.set_subtotal(rs.getDouble("subtotal"));
        invoice.set_tax(rs.getDouble("tax"));
        invoice.set_discount(rs.getDouble("discount"));
        invoice.set_total(rs.getDouble("total"));
        invoice.set_notes(rs.getString("notes"));
        invoice.set_terms(rs.getString("terms"));
        invoice.set_status(rs.getString("status"));

        return invoice;
    }

    private LocalDate parse_date(String text) {
        // Null or empty text gives a null date. Anything else must be ISO yyyy-MM-dd, or
        // LocalDate.parse throws DateTimeParseException.
        return text == null || text.isEmpty() ? null : LocalDate.parse(text);
    }

    /**
     * Returns the first column of the first row as a double, or 0 when there is no row or any
     * exception occurs. The stack trace is printed, so callers cannot tell a failure from a real
     * zero.
     */
    private double query_number(String sql) {
        try (Connection connection = InvoiceDatabase.get_connection();
             Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {

            return rs.next() ? rs.getDouble(1) : 0;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
