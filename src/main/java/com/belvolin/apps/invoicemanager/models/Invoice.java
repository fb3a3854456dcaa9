/*
 * Mutable data holder for one invoice, with one field for each column of the invoices table plus
 * the list of its line items. Nothing in it computes or validates values: dates are kept as
 * LocalDate although the table stores TEXT, and the money fields hold whatever a caller sets. Each
 * getter returns the field as stored and each setter replaces it.
 */
package com.belvolin.apps.invoicemanager.models;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Invoice
{
    /**
     * Stays 0 until set_id is called, for example with the key the table generated.
     */
    private int id;
    /**
     * Raw image bytes, or null when the invoice has no logo, which matches the column's NULL
     * default.
     */
    private byte[] logo;
    
    private String invoice_number;
    private LocalDate issue_date;
    /**
     * May be null, since due_date is the one date column that allows NULL.
     */
    private LocalDate due_date;
    
    private String customer_name;
    private String customer_company;
    private String customer_email;
    private String customer_phone;
    
    private String billing_address;
    private String shipping_address;
    
    private String currency_code;
    private String currency_symbol;
    
    /**
     * subtotal, tax, discount and total are independent stored amounts; changing one does not
     * recompute total, so whoever fills them keeps them consistent.
     */
    private double subtotal;
    private double tax;
    private double discount;
    private double total;
    
    private String notes;
    private String terms;
    /**
     * Free text with no fixed set of values here; null unless set.
     */
    private String status;
    
    /**
     * Starts as an empty list, so a new invoice has zero items instead of a null list.
     */
    private List<InvoiceItem> items = new ArrayList<>();

    public int get_id() {
        return id;
    }

    public void set_id(int id) {
        this.id = id;
    }

    public byte[] get_logo() {
        return logo;
    }

    public void set_logo(byte[] logo) {
        this.logo = logo;
    }

    public String get_invoice_number() {
        return invoice_number;
    }

    public void set_invoice_number(String invoice_number) {
        this.invoice_number = invoice_number;
    }

    public LocalDate get_issue_date() {
        return issue_date;
    }

    public void set_issue_date(LocalDate issue_date) {
        this.issue_date = issue_date;
    }

    public LocalDate get_due_date() {
        return due_date;
    }

    public void set_due_date(LocalDate due_date) {
        this.due_date = due_date;
    }

    public String get_customer_name() {
        return customer_name;
    }

    public void set_customer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String get_customer_company() {
        return customer_company;
    }

    public void set_customer_company(String customer_company) {
        this.customer_company = customer_company;
    }

    public String get_customer_email() {
        return customer_email;
    }

    public void set_customer_email(String customer_email) {
        this.customer_email = customer_email;
    }

    public String get_customer_phone() {
        return customer_phone;
    }

    public void set_customer_phone(String customer_phone) {
        this.customer_phone = customer_phone;
    }

    public String get_billing_address() {
        return billing_address;
    }

    public void set_billing_address(String billing_address) {
        this.billing_address = billing_address;
    }

    public String get_shipping_address() {
        return shipping_address;
    }

    public void set_shipping_address(String shipping_address) {
        this.shipping_address = shipping_address;
    }

    public String get_currency_code() {
        return currency_code;
    }

    public void set_currency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public String get_currency_symbol() {
        return currency_symbol;
    }

    public void set_currency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public double get_subtotal() {
        return subtotal;
    }

    public void set_subtotal(double subtotal) {
        this.subtotal = subtotal;
    }

    public double get_tax() {
        return tax;
    }

    public void set_tax(double tax) {
        this.tax = tax;
    }

    public double get_discount() {
        return discount;
    }

    public void set_discount(double discount) {
        this.discount = discount;
    }

    public double get_total() {
        return total;
    }

    public void set_total(double total) {
        this.total = total;
    }

    public String get_notes() {
        return notes;
    }

    public void set_notes(String notes) {
        this.notes = notes;
    }

    public String get_terms() {
        return terms;
    }

    public void set_terms(String terms) {
        this.terms = terms;
    }

    public String get_status()
    {
        return status;
    }

    public void set_status(String status)
    {
        this.status = status;
    }

    /**
     * Returns the live list, so adding or removing through it changes this invoice's items
     * directly.
     */
    public List<InvoiceItem> get_items() {
        return items;
    }

    /**
     * Replaces the list reference with the one passed in, so a null argument makes get_items
     * return null.
     */
    public void set_items(List<InvoiceItem> items) {
        this.items = items;
    }
}
