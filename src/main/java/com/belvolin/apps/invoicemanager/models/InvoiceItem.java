/*
 * One line item of an invoice. It stores quantity, unit price and whole-number percentages for
 * discount and tax, links to its parent through invoice_id, and derives subtotal and total on
 * demand from the current field values, without rounding.
 */
package com.belvolin.apps.invoicemanager.models;

public class InvoiceItem
{
    private int id;
    private int invoice_id;
    private String description;
    private double quantity;
    private double unit_price;
    private double tax_percent;
    private double discount_percent;

    public int get_id() {
        return id;
    }

    public void set_id(int id) {
        this.id = id;
    }

    public int get_invoice_id() {
        return invoice_id;
    }

    public void set_invoice_id(int invoice_id) {
        this.invoice_id = invoice_id;
    }

    public String get_description() {
        return description;
    }

    public void set_description(String description) {
        this.description = description;
    }

    public double get_quantity() {
        return quantity;
    }

    public void set_quantity(double quantity) {
        this.quantity = quantity;
    }

    public double get_unit_price() {
        return unit_price;
    }

    public void set_unit_price(double unit_price) {
        this.unit_price = unit_price;
    }

    public double get_tax_percent() {
        return tax_percent;
    }

    public void set_tax_percent(double tax_percent) {
        this.tax_percent = tax_percent;
    }

    public double get_discount_percent() {
        return discount_percent;
    }

    public void set_discount_percent(double discount_percent) {
        this.discount_percent = discount_percent;
    }
    
    /**
     * Plain quantity times unit price, before any discount or tax, in double arithmetic.
     */
    public double get_subtotal()
    {
        return quantity * unit_price;
    }

    /**
     * The discount is taken off the subtotal before tax is added on the discounted amount; for
     * example quantity 2 at 50 gives 100, a 10 percent discount leaves 90, and 20 percent tax
     * makes 108.
     */
    public double get_total()
    {
        double subtotal = get_subtotal();
    
        double discounted_amount = subtotal - ((subtotal * discount_percent) / 100);
    
        return discounted_amount + ((discounted_amount * tax_percent) / 100);
    }
}
