/*
 * Sets up local invoice storage: initialize makes sure the database directory exists, then opens
 * one connection and creates the invoices table and the invoice_items table, whose rows point back
 * to an invoice by id. Because both statements use IF NOT EXISTS, calling initialize on every
 * startup is harmless. get_connection is the single place that opens connections, from
 * Utility.DATABASE_URL.
 */
package com.belvolin.apps.invoicemanager.database;

import com.belvolin.utility.Utility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class InvoiceDatabase
{
    public static void initialize()
    {
        File f = new File(Utility.DATABASE_DIRECTORY);
        
        // mkdirs also creates missing parent directories; its boolean result is ignored, so a
        // failure here only shows up later as a connection or SQL error.
        if(!f.exists()) f.mkdirs();
        
        // Try-with-resources closes the statement and then the connection, even when a CREATE
        // fails.
        try(Connection connection = get_connection(); Statement st = connection.createStatement())
        {
            // An existing invoices table is left exactly as it is, so adding a column here does
            // not alter databases that were created earlier. Dates are stored as TEXT and money as
            // REAL.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS invoices (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        logo BLOB DEFAULT NULL,
                        
                        invoice_number TEXT NOT NULL,
                        issue_date TEXT NOT NULL,
                        due_date TEXT,
                        
                        customer_name TEXT NOT NULL,
                        customer_company TEXT,
                        customer_email TEXT,
                        customer_phone TEXT,
                        
                        billing_address TEXT,
                        shipping_address TEXT,
                        
                        currency_code TEXT NOT NULL,
                        currency_symbol TEXT NOT NULL,
                        
                        subtotal REAL NOT NULL DEFAULT 0,
                        tax REAL NOT NULL DEFAULT 0,
                        discount REAL NOT NULL DEFAULT 0,
                        total REAL NOT NULL DEFAULT 0,
                        
                        notes TEXT,
                        terms TEXT,
                        status VARCHAR(255) DEFAULT NULL
                    )
                    """);
            
             // Runs after invoices is created because its foreign key references invoices(id), and
             // it declares that deleting or renumbering an invoice carries over to its items.
             st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS invoice_items (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    invoice_id INTEGER NOT NULL,
                    
                    description TEXT NOT NULL,
                    quantity REAL NOT NULL,
                    unit_price REAL NOT NULL,
                    tax_percent REAL NOT NULL DEFAULT 0,
                    discount_percent REAL NOT NULL DEFAULT 0,
                    FOREIGN KEY(invoice_id)
                        REFERENCES invoices(id)
                        ON UPDATE CASCADE
                        ON DELETE CASCADE
                )
            """);
        }
        catch(Exception e)
        {
            // Errors are only printed; initialize still returns normally and startup carries on.
            e.printStackTrace();
        }
    }
    
    /**
     * Each call opens a new connection that the caller owns and must close, as initialize does
     * with try-with-resources.
     */
    public static Connection get_connection() throws Exception
    {
        return DriverManager.getConnection(Utility.DATABASE_URL);
    }
}
