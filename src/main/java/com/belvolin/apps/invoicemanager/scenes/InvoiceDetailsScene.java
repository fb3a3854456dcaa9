/*
 * Builds a JavaFX detail page for one invoice, fetched by id through InvoiceService when the
 * object is constructed. From this page the user can change the invoice's status, save the
 * rendered view as a PDF, delete the invoice, or return to the home scene. The constructor creates
 * the root BorderPane and the service, then load_invoice fetches the invoice and create_page
 * assembles a top bar, a scrollable column of cards and a footer. Every builder reads the shared
 * invoice field, so that field must be set before any of them runs. status_dropdown and
 * scroll_pane are kept as fields so download_pdf can pass them, together with root, to
 * InvoicePdfService.
 */
package com.belvolin.apps.invoicemanager.scenes;

import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;
import com.belvolin.apps.invoicemanager.services.InvoicePdfService;
import com.belvolin.apps.invoicemanager.services.InvoiceService;
import com.belvolin.utility.Utility;

import java.io.File;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * One instance per displayed invoice; the page is built once, and navigating back swaps the scene
 * root rather than reusing this object.
 */
public class InvoiceDetailsScene {

    private final Stage stage;
    /**
     * Only used for the initial fetch; deletion and status updates use the id carried by the
     * loaded invoice instead.
     */
    private final int invoice_id;

    private final BorderPane root;
    /**
     * Assigned once in load_invoice and then read by every create_ method, so none of them may be
     * called before the fetch succeeds.
     */
    private Invoice invoice;
    private InvoiceService service;
    /**
     * Held as a field, not a local, because download_pdf hands it to the PDF service along with
     * the scroll pane.
     */
    private ComboBox<String> status_dropdown;
    private ScrollPane scroll_pane;

    public InvoiceDetailsScene(Stage stage, int invoice_id) {
        this.stage = stage;
        this.invoice_id = invoice_id;

        this.root = new BorderPane();
        this.root.setStyle("-fx-background-color: #f5f7fa;");

        this.service = new InvoiceService();

        // The page is built synchronously here, so root is already populated when a caller asks
        // for get_root.
        load_invoice();
    }

    /**
     * Both the fetch and the page building sit inside one try, so an exception from either is
     * printed and swallowed. The page can then be left blank, or with only the top bar if the
     * failure happened after it was set.
     */
    private void load_invoice() {
        try {
            invoice = service.get_invoice(invoice_id);
            create_page();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cards are stacked in a fixed order: header, customer, items, totals, then the optional notes
     * and terms.
     */
    private void create_page() {
        create_top_bar();

        VBox content = new VBox(24);
        content.setPadding(new Insets(30, 40, 40, 40));
        // The content column is capped at 1250 pixels wide, and the wrapper below centres it, so
        // wide windows show margins instead of stretched cards.
        content.setMaxWidth(1250);

        content.getChildren().add(create_invoice_header());
        content.getChildren().add(create_customer_section());
        content.getChildren().add(create_items_section());
        content.getChildren().add(create_totals_section());

        // Notes and terms are skipped only when null or empty; a string of spaces still produces a
        // card.
        if (invoice.get_notes() != null && !invoice.get_notes().isEmpty())
            content.getChildren().add(create_text_section("Notes", invoice.get_notes()));

        if (invoice.get_terms() != null && !invoice.get_terms().isEmpty())
            content.getChildren().add(create_text_section("Terms & Conditions", invoice.get_terms()));

        VBox wrapper = new VBox(content);
        wrapper.setAlignment(Pos.TOP_CENTER);

        scroll_pane = new ScrollPane(wrapper);
        // Fitting to width makes the content follow the viewport width, which is why the
        // horizontal bar can be turned off.
        scroll_pane.setFitToWidth(true);
        scroll_pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll_pane.setStyle("-fx-background-color: transparent;-fx-background: transparent;");

        root.setCenter(scroll_pane);
        root.setBottom(Utility.create_footer());
    }

    private void create_top_bar() {
        HBox top_bar = new HBox(15);
        top_bar.setAlignment(Pos.CENTER_LEFT);
        top_bar.setPadding(new Insets(16, 30, 16, 30));
        // setAll replaces the control's default style classes, so only the stylesheet's top-bar
        // rules apply; the buttons below follow the same pattern.
        top_bar.getStyleClass().setAll("top-bar");

        Button back_button = new Button("←");
        back_button.getStyleClass().setAll("back-button");
        back_button.setOnAction(event -> go_back());

        Label title = new Label("Invoice");
        title.setStyle("-fx-font-size: 18px;" + "-fx-font-weight: bold;" + "-fx-text-fill: #111827;");

        Label slash = new Label(" / ");
        slash.setStyle("-fx-text-fill: #9ca3af;");

        Label invoice_number_label = new Label(invoice.get_invoice_number());
        invoice_number_label.setStyle("-fx-font-size: 14px;" + "-fx-text-fill: #6b7280;");

        // The growing spacer pushes the download and delete buttons to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer,Priority.ALWAYS);

        Button download_button = new Button("↓  Download PDF");
        download_button.getStyleClass().setAll("primary-button");
        download_button.setOnAction(event -> download_pdf());

        Button delete_button = new Button("Delete");
        delete_button.getStyleClass().setAll("primary-button", "remove-item-button");
        delete_button.setOnAction(event -> delete_invoice());

        top_bar.getChildren().addAll(back_button, title, slash, invoice_number_label, spacer, download_button, delete_button);

        root.setTop(top_bar);
    }

    private void delete_invoice() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Are you sure you want to delete invoice '" + invoice.get_invoice_number() + "'?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Delete Invoice");
        confirm.setHeaderText(null);

        Optional<ButtonType> result = confirm.showAndWait();
        // Anything other than an explicit YES, including closing the dialog, aborts without
        // touching the data.
        if (result.isEmpty() || result.get() != ButtonType.YES) return;

        boolean success = false;
        // An exception from the service is treated the same as a false result, so both lead to the
        // error alert.
        try { success = service.delete_invoice(invoice.get_id()); } catch (Exception ignored) {}

        if (success) {
            // The view leaves this page only after a confirmed delete, so it never stays on a page
            // whose invoice is gone.
            go_back();
        } else {
            create_error_alert("Failed to delete invoice.").showAndWait();
        }
    }

    private VBox create_invoice_header() {
        VBox header_card = new VBox(18);
        header_card.setPadding(new Insets(28));
        header_card.getStyleClass().setAll("card");

        HBox top_row = new HBox();
        top_row.setAlignment(Pos.TOP_LEFT);

        VBox left = new VBox(7);

        Label invoice_text = new Label("INVOICE");
        invoice_text.setStyle("-fx-font-size: 12px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #6b7280;"+"-fx-letter-spacing: 1px;");

        Label invoice_number = new Label(invoice.get_invoice_number());
        invoice_number.setStyle("-fx-font-size: 30px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #111827;");

        left.getChildren().addAll(invoice_text, invoice_number);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label status_label = new Label(invoice.get_status());
        // Colouring comes from the service, so the label and the dropdown handler below share one
        // styling rule per status.
        service.apply_status_style(status_label, invoice.get_status());
        status_label.setPadding(new Insets(7, 13, 7, 13));

        status_dropdown = new ComboBox<>();
        status_dropdown.getItems().setAll("UNPAID", "PAID", "OVERDUE", "CANCELLED");
        status_dropdown.setValue(invoice.get_status());
        status_dropdown.getStyleClass().setAll("invoice_status_dropdown");
        HBox.setMargin(status_dropdown, new Insets(0, 12, 0, 0));

        // The label text is the last status known to be saved. A change is sent only when the
        // selection differs from it, and the label updates only after update_status succeeds. On
        // failure, resetting the dropdown to the label text fires this handler again, but the
        // equality check makes that second call return at once.
        status_dropdown.setOnAction(event -> {
            String new_status = status_dropdown.getValue();
            if (new_status == null || new_status.equals(status_label.getText())) return;
            try {
                service.update_status(invoice.get_id(), new_status);
                status_label.setText(new_status);
                service.apply_status_style(status_label, new_status);
            } catch (Exception ex) {
                ex.printStackTrace();
                status_dropdown.setValue(status_label.getText());
                // show() rather than showAndWait() lets the action handler return without waiting
                // for the dialog to close.
                create_error_alert("Failed to update status.").show();
            }
        });

        // The dropdown and badge sit at the right of the row, after the spacer, with the badge
        // outermost.
        top_row.getChildren().addAll(left, spacer, status_dropdown, status_label);

        HBox dates_row = new HBox(45);

        // String.valueOf turns a null date into the text "null" instead of throwing.
        dates_row.getChildren().add(create_info_block("ISSUE DATE", String.valueOf(invoice.get_issue_date())));
        dates_row.getChildren().add(create_info_block("DUE DATE", String.valueOf(invoice.get_due_date())));

        header_card.getChildren().addAll(top_row, dates_row);

        Node logo_node = service.create_logo_node(invoice);
        // The logo is inserted at index 0 so it appears above the invoice number; a null result
        // means no logo row.
        if (logo_node != null) header_card.getChildren().add(0, logo_node);

        return header_card;
    }

    private VBox create_info_block(String label, String value) {
        VBox box = new VBox(5);

        Label title = new Label(label);
        title.setStyle("-fx-font-size: 10px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #9ca3af;");

        Label value_label = new Label(value);
        value_label.setStyle("-fx-font-size: 14px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #374151;");

        box.getChildren().addAll(title, value_label);

        return box;
    }

    private HBox create_customer_section() {
        HBox row = new HBox(20);

        VBox bill_to = create_customer_card(
                "BILL TO",
                invoice.get_customer_name(),
                invoice.get_customer_company(),
                invoice.get_customer_email(),
                invoice.get_customer_phone(),
                invoice.get_billing_address()
        );

        // Empty email and phone values make the shipping card skip those rows, leaving name,
        // company and shipping address.
        VBox ship_to = create_customer_card(
                "SHIP TO",
                invoice.get_customer_name(),
                invoice.get_customer_company(),
                "",
                "",
                invoice.get_shipping_address()
        );

        HBox.setHgrow(bill_to, Priority.ALWAYS);
        HBox.setHgrow(ship_to, Priority.ALWAYS);

        row.getChildren().addAll(bill_to, ship_to);

        return row;
    }

    /**
     * The title and name are always shown, with a null name displayed as blank. Company, email,
     * phone and address each get a row only when non-empty after safe, so a null company adds
     * nothing.
     */
    private VBox create_customer_card(String title, String name, String company, String email, String phone, String address) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(22));
        card.getStyleClass().setAll("card");

        Label title_label = new Label(title);
        title_label.setStyle("-fx-font-size: 11px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #9ca3af;");

        Label name_label = new Label(safe(name));
        name_label.setStyle("-fx-font-size: 17px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #111827;");

        card.getChildren().addAll(title_label, name_label);

        if (!safe(company).isEmpty())
            card.getChildren().add(create_detail_label(company));

        if (!safe(email).isEmpty())
            card.getChildren().add(create_detail_label(email));


        if (!safe(phone).isEmpty())
            card.getChildren().add(create_detail_label(phone));

        if (!safe(address).isEmpty()) {
            Label address_label = create_detail_label(address);
            // Only the address wraps, since it is the one field likely to run long.
            address_label.setWrapText(true);
            card.getChildren().add(address_label);
        }

        return card;
    }

    private Label create_detail_label(String text) {
        Label label = new Label(safe(text));

        label.setStyle("-fx-font-size: 13px;"+"-fx-text-fill: #6b7280;");

        return label;
    }

    private VBox create_items_section() {
        VBox card = new VBox();
        card.getStyleClass().setAll("card");

        Label title = new Label("ITEMS");
        title.setPadding(new Insets(20, 22, 15, 22));
        title.setStyle("-fx-font-size: 11px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #6b7280;");

        GridPane table = new GridPane();
        table.setMaxWidth(Double.MAX_VALUE);

        ColumnConstraints column_1 = new ColumnConstraints();
        column_1.setHgrow(Priority.ALWAYS);
        // The percentages 55, 12, 16 and 17 add up to 100, so the four columns fill the table
        // width together.
        column_1.setPercentWidth(55);

        ColumnConstraints column_2 = new ColumnConstraints();
        column_2.setPercentWidth(12);

        ColumnConstraints column_3 = new ColumnConstraints();
        column_3.setPercentWidth(16);

        ColumnConstraints column_4 = new ColumnConstraints();
        column_4.setPercentWidth(17);

        table.getColumnConstraints().addAll(column_1, column_2, column_3, column_4);

        add_table_header(table, 0, "DESCRIPTION", Pos.CENTER_LEFT);
        add_table_header(table, 1, "QTY", Pos.CENTER_RIGHT);
        add_table_header(table, 2, "UNIT PRICE", Pos.CENTER_RIGHT);
        add_table_header(table, 3, "AMOUNT", Pos.CENTER_RIGHT);

        // Row 0 holds the headers, so items start at row 1; three items occupy rows 1 to 3, and an
        // empty list leaves only the header row.
        int row = 1;

        for (InvoiceItem item : invoice.get_items()) {
            add_item_row(table, row, item);
            row++;
        }

        card.getChildren().addAll(title, table);

        return card;
    }

    private void add_table_header(GridPane table, int column, String text, Pos alignment) {
        Label header = new Label(text);
        // Letting the label grow to the full cell width makes its background span the column and
        // lets its alignment take effect.
        header.setMaxWidth(Double.MAX_VALUE);
        header.setAlignment(alignment);
        header.setPadding(new Insets(12, 18, 12, 18));

        header.setStyle(
                "-fx-background-color: #f9fafb;"+
                "-fx-font-size: 10px;"+
                "-fx-font-weight: bold;"+
                "-fx-text-fill: #6b7280;");

        table.add(header, column, 0);
    }

    private void add_item_row(GridPane table, int row, InvoiceItem item) {
        Label description = create_item_cell(item.get_description(), Pos.CENTER_LEFT);
        Label quantity = create_item_cell(String.valueOf(item.get_quantity()), Pos.CENTER_RIGHT);
        // Prices are prefixed with the currency symbol and a space, then given two decimals, so
        // 12.5 becomes the symbol followed by 12.50.
        Label unit_price = create_item_cell(invoice.get_currency_symbol() + " " + format(item.get_unit_price()), Pos.CENTER_RIGHT);
        // The amount shown is the item's stored total, not quantity times unit price worked out
        // here.
        Label amount = create_item_cell(invoice.get_currency_symbol() + " " + format(item.get_total()), Pos.CENTER_RIGHT);

        table.add(description, 0, row);
        table.add(quantity, 1, row);
        table.add(unit_price, 2, row);
        table.add(amount, 3, row);
    }

    private Label create_item_cell(String text, Pos alignment) {
        Label label = new Label(safe(text));
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(alignment);
        label.setPadding(new Insets(16, 18, 16, 18));

        label.setStyle(
                "-fx-font-size: 13px;"+ "-fx-text-fill: #374151;"+ "-fx-border-color: #f3f4f6;"+"-fx-border-width: 0 0 1 0;");

        return label;
    }

    private HBox create_totals_section() {
        HBox row = new HBox();

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        VBox totals_card = new VBox(10);
        totals_card.setPadding(new Insets(22));
        // The spacer to the left pushes this 360-pixel card to the right edge, under the amount
        // column.
        totals_card.setPrefWidth(360);
        totals_card.getStyleClass().setAll("card");

        String currency = invoice.get_currency_symbol();

        totals_card.getChildren().add(create_total_row("Subtotal", currency + " " + format(invoice.get_subtotal()), false));
        totals_card.getChildren().add(create_total_row("Tax", currency + " " + format(invoice.get_tax()), false));
        // Discount is stored as a positive figure and shown with a leading minus; a discount of 5
        // reads as a minus sign, the symbol and 5.00.
        totals_card.getChildren().add(create_total_row("Discount", "- " + currency + " " + format(invoice.get_discount()), false));

        // A one-pixel grey region stands in as a rule between the breakdown and the total.
        Region divider = new Region();
        divider.setPrefHeight(1);
        divider.setStyle("-fx-background-color: #e5e7eb;");

        totals_card.getChildren().add(divider);
        totals_card.getChildren().add(create_total_row("Total", currency + " " + format(invoice.get_total()), true));

        row.getChildren().addAll(spacer, totals_card);

        return row;
    }

    /**
     * The total_row flag picks larger bold text for the final total line; the other lines use the
     * smaller muted style.
     */
    private HBox create_total_row(String label_text, String value_text, boolean total_row) {
        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label(label_text);
        Label value = new Label(value_text);

        if (total_row) {
            label.setStyle("-fx-font-size: 16px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #111827;");
            value.setStyle("-fx-font-size: 20px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #111827;");
        } else {
            label.setStyle("-fx-font-size: 13px;"+"-fx-text-fill: #6b7280;");
            value.setStyle("-fx-font-size: 13px;"+"-fx-text-fill: #374151;");
        }

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        row.getChildren().addAll(label, spacer, value);

        return row;
    }

    private VBox create_text_section(String title, String text) {
        VBox card = new VBox(10);
        card.setPadding(new Insets(22));
        card.getStyleClass().setAll("card");

        Label title_label = new Label(title);
        title_label.setStyle("-fx-font-size: 13px;"+"-fx-font-weight: bold;"+"-fx-text-fill: #374151;");

        // The text is not passed through safe, because create_page only calls this method with
        // non-empty strings.
        Label text_label = new Label(text);
        text_label.setWrapText(true);
        text_label.setStyle("-fx-font-size: 13px;"+"-fx-text-fill: #6b7280;"+"-fx-line-spacing: 3px;");

        card.getChildren().addAll(title_label, text_label);

        return card;
    }

    private Alert create_error_alert(String message) {
        Alert error = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        // Clearing the header text leaves just the message in the dialog body.
        error.setHeaderText(null);
        return error;
    }

    /**
     * Returns an empty string for null so labels and isEmpty checks never see null.
     */
    private String safe(String text) {
        return text == null ? "" : text;
    }

    /**
     * String.format uses the default locale, so the decimal separator can be a comma on some
     * systems.
     */
    private String format(double value) {
        return String.format("%.2f", value);
    }

    private void download_pdf() {
        FileChooser file_chooser = new FileChooser();
        file_chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF","*.pdf"));

        // The suggested file name is the invoice number plus .pdf, so INV-7 becomes INV-7.pdf.
        file_chooser.setInitialFileName(invoice.get_invoice_number() + ".pdf");

        File file = file_chooser.showSaveDialog(stage);

        // A null file means the user cancelled, and nothing happens. Otherwise a new
        // InvoicePdfService renders the current view, and a false return brings up the error
        // alert.
        if (file != null && !new InvoicePdfService().save_view_as_pdf(root, scroll_pane, status_dropdown, file)) {
            create_error_alert("Failed to save PDF.").showAndWait();
        }
    }

    private void go_back() {
        // A fresh home scene is built each time, so it shows current data such as a just-deleted
        // invoice being gone.
        InvoiceManagerHomeScene home_scene = new InvoiceManagerHomeScene(stage);

        // Only the root of the existing Scene is replaced, which requires the stage to already
        // have a scene set.
        stage.getScene().setRoot(home_scene.get_root());
    }

    /**
     * Returns the page container for the caller to set as its scene root.
     */
    public Parent get_root() {
        return root;
    }
}
