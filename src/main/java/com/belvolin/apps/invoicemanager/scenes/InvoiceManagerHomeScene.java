/*
 * Builds the JavaFX invoice list screen: a top bar, summary cards, a search box with status
 * filters, and a scrollable list of invoice cards, all inside one BorderPane. The constructor
 * loads the invoice list once from InvoiceService into memory, and every later search or filter
 * change re-filters that list without another service call. Rebuilding goes through a shared VBox
 * that display_invoices and show_empty_state clear and refill. Navigation swaps the root of the
 * stage's current Scene, so the window and Scene object stay while the content changes.
 */
package com.belvolin.apps.invoicemanager.scenes;

import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.services.InvoiceService;
import com.belvolin.licensing.LicenseManager;
import com.belvolin.scenes.HomeScene;
import com.belvolin.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class InvoiceManagerHomeScene {

    /**
     * Used as the owner for the limit dialog and for swapping the scene root when navigating.
     */
    private final Stage stage;
    private BorderPane root;

    /**
     * Final and shared: only display_invoices, load_invoices and show_empty_state change its
     * children, always clearing first so cards never pile up across filter changes.
     */
    private final VBox invoices_box = new VBox(12);
    /**
     * Kept as a field because apply_invoice_filter reads its text whenever a filter button is
     * clicked, not only from its own listener.
     */
    private final TextField search_field = new TextField();

    private InvoiceService service;
    /**
     * Unfiltered invoices from the last load; filtering builds new lists from it and never changes
     * it.
     */
    private List<Invoice> all_invoices = new ArrayList<>();
    /**
     * Filled by create_filter_button during create_content, so it must exist before create_content
     * runs, which is why the constructor sets it up first.
     */
    private List<Button> filter_buttons;

    /**
     * Holds one of the codes passed to create_filter_button; any value other than "ALL" is
     * compared with Invoice.get_status() using exact, case-sensitive equals.
     */
    private String active_filter = "ALL";
    /**
     * Read once when the scene is built; the creation limit check uses this snapshot, so it
     * changes only when a new instance of this scene is constructed.
     */
    private int total_count = 0;

    // Licensing 
    private LicenseManager license_manager;

    /**
     * Order matters here: service, filter_buttons and total_count are set before the UI is built,
     * and load_invoices runs last, after create_content has put invoices_box into the layout.
     */
    public InvoiceManagerHomeScene(Stage stage) {

        this.stage = stage;
        this.root = new BorderPane();
        this.root.setStyle("-fx-background-color: -bg-color;");

        service = new InvoiceService();
        filter_buttons = new ArrayList<>();
        total_count = service.get_total_count();

        // Initialize license manager 
        try {
            license_manager = new LicenseManager();
            license_manager.initialize();
        } catch (Exception e) {
            // ignoring initialization errors 
        }

        create_top_bar();
        create_content();
        load_invoices();
    }

    // ═══════════════════════════════════════════════════════════════════════
    // TOP BAR
    // ═══════════════════════════════════════════════════════════════════════

    private void create_top_bar() {

        HBox top_bar = new HBox(20);
        top_bar.setAlignment(Pos.CENTER_LEFT);
        top_bar.setPadding(new Insets(18, 30, 18, 30));
        top_bar.getStyleClass().setAll("top-bar");

        Button back_button = new Button("←");
        back_button.setPrefSize(38, 38);
        back_button.getStyleClass().setAll("back-button");
        back_button.setOnAction(e -> go_home());

        VBox title_box = new VBox(2);

        Label title = new Label("Invoice Manager");
        title.setStyle(
                "-fx-font-size: 20px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #111827;");

        Label subtitle = new Label("Create, manage and track your invoices");
        subtitle.setStyle(
                "-fx-font-size: 12px;" +
                "-fx-text-fill: #6b7280;");

        title_box.getChildren().addAll(title, subtitle);
        top_bar.getChildren().addAll(back_button, title_box);

        root.setTop(top_bar);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // CONTENT
    // ═══════════════════════════════════════════════════════════════════════

    private void create_content() {

        VBox content = new VBox(24);
        content.setPadding(new Insets(30, 40, 40, 40));

        // ---------------------------------------------------------------
        // HEADER
        // ---------------------------------------------------------------

        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);

        VBox title_box = new VBox(5);

        Label page_title = new Label("Invoices");

        page_title.setStyle(
                "-fx-font-size: 30px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #111827;");

        Label page_subtitle = new Label("Keep track of your sales and payments");

        page_subtitle.setStyle(
                "-fx-font-size: 14px;" +
                "-fx-text-fill: #6b7280;");

        title_box.getChildren().addAll(page_title, page_subtitle);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button create_button = new Button("+  Create Invoice");
        create_button.getStyleClass().setAll("primary-button");

        // The count check runs on each click against the snapshot taken in the constructor; for
        // example, an unlicensed install with total_count 10 gets the dialog, while one with 9
        // opens the create screen.
        create_button.setOnAction(e -> {

            // enforce creation limits in demo mode 
            if (!license_manager.is_licensed() && total_count >= 10) {

                // The same rebuild method is passed for both callback arguments, so whichever one
                // the dialog calls, a fresh scene reloads the count and license state.
                Utility.show_limit_dialog(
                        "Limit Reached",
                        "Invoice limit reached",
                        "Invoice limit reached (10). Activate the full version to create unlimited invoices.",
                        stage,
                        this::callback_after_activation,
                        this::callback_after_activation
                );

                // Returning here keeps the create screen from opening once the dialog has been
                // shown.
                return;
            }

            open_create_invoice();
        });

        header.getChildren().addAll(title_box, spacer, create_button);
        content.getChildren().add(header);

        // ---------------------------------------------------------------
        // SUMMARY CARDS
        // ---------------------------------------------------------------

        HBox cards = new HBox(14);

        // Each value is read from the service when the content is built and turned into text by
        // string concatenation; the cards are not refreshed when the list reloads or is filtered.
        cards.getChildren().addAll(
                create_summary_card(
                        "TOTAL INVOICES",
                        service.get_total_count() + "",
                        "All invoices",
                        "▤"
                ),

                create_summary_card(
                        "OUTSTANDING",
                        service.get_outstanding_count() + "",
                        "Awaiting payment",
                        "◷"
                ),

                create_summary_card(
                        "PAID",
                        service.get_paid_count() + "",
                        "Completed payments",
                        "✓"
                ),

                create_summary_card(
                        "TOTAL REVENUE",
                        service.get_total_revenue() + "",
                        "Invoice value",
                        ""
                )
        );

        content.getChildren().add(cards);

        // ---------------------------------------------------------------
        // SEARCH + FILTERS
        // ---------------------------------------------------------------

        HBox controls = new HBox(12);
        controls.setAlignment(Pos.CENTER_LEFT);

        search_field.setPromptText("Search invoices...");
        search_field.setPrefHeight(42);

        search_field.setStyle(
                "-fx-background-color: white;" +
                "-fx-background-radius: 10;" +
                "-fx-border-color: #e2e5eb;" +
                "-fx-border-radius: 10;" +
                "-fx-padding: 0 14;" +
                "-fx-font-size: 13px;");

        HBox.setHgrow(search_field, Priority.ALWAYS);

        // Runs on every keystroke and re-filters the in-memory list, so typing does not call the
        // service.
        search_field.textProperty().addListener((obs, old_val, new_val) -> {
            apply_invoice_filter();
        });

        // ---------------------------------------------------------------
        // FILTERS
        // ---------------------------------------------------------------

        HBox filters = new HBox(8);

        // Each button stores its code as user data; "All" starts out styled as active because
        // active_filter begins as "ALL".
        filters.getChildren().addAll(
                create_filter_button("All", "ALL"),
                create_filter_button("Unpaid", "UNPAID"),
                create_filter_button("Paid", "PAID"),
                create_filter_button("Overdue", "OVERDUE"),
                create_filter_button("Cancelled", "CANCELLED")
        );

        controls.getChildren().addAll(search_field, filters);
        content.getChildren().add(controls);

        // ---------------------------------------------------------------
        // INVOICE LIST HEADER
        // ---------------------------------------------------------------

        HBox section_header = new HBox();
        section_header.setAlignment(Pos.CENTER_LEFT);

        Label section_title = new Label("Recent Invoices");

        section_title.setStyle(
                "-fx-font-size: 18px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #111827;");

        Region section_spacer = new Region();
        HBox.setHgrow(section_spacer, Priority.ALWAYS);

        Label section_info = new Label("Your invoices");

        section_info.setStyle(
                "-fx-font-size: 12px;" +
                "-fx-text-fill: #9ca3af;");

        section_header.getChildren().addAll(
                section_title,
                section_spacer,
                section_info
        );

        content.getChildren().add(section_header);

        // ---------------------------------------------------------------
        // LIST
        // ---------------------------------------------------------------

        content.getChildren().add(invoices_box);

        // ---------------------------------------------------------------
        // SCROLL PANE
        // ---------------------------------------------------------------

        ScrollPane scroll_pane = new ScrollPane(content);

        // Fitting the width stretches the content to the viewport, so the horizontal bar can stay
        // off while the vertical one appears only when the list is taller than the window.
        scroll_pane.setFitToWidth(true);
        scroll_pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll_pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // The transparent viewport lets the root's background colour show behind the content.
        scroll_pane.setStyle(
                "-fx-background-color: transparent;" +
                "-fx-background: transparent;");

        root.setCenter(scroll_pane);
        root.setBottom(Utility.create_footer());
    }

    // rebuilds this scene once the limit dialog is closed 
    private void callback_after_activation() {
        InvoiceManagerHomeScene new_scene = new InvoiceManagerHomeScene(stage);
        // Only the root node changes; the stage keeps its existing Scene.
        stage.getScene().setRoot(new_scene.get_root());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SUMMARY CARD
    // ═══════════════════════════════════════════════════════════════════════

    private VBox create_summary_card(
            String title,
            String value,
            String subtitle,
            String icon
    ) {

        VBox card = new VBox(8);

        card.setPadding(new Insets(18));
        card.setPrefHeight(115);

        card.setStyle(
                "-fx-background-color: white;" +
                "-fx-background-radius: 12;" +
                "-fx-border-color: #e6e9ef;" +
                "-fx-border-radius: 12;");

        HBox top = new HBox();
        top.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label(title);

        label.setStyle(
                "-fx-font-size: 10px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: -text-primary;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        top.getChildren().addAll(label, spacer);

        // Cards without an icon show only the title and spacer in their top row.
        if (!icon.isEmpty()) {

            Label icon_label = new Label(icon);

            icon_label.setPrefSize(30, 30);
            icon_label.setAlignment(Pos.CENTER);

            icon_label.setStyle(
                    "-fx-background-color: #f3f4f6;" +
                    "-fx-background-radius: 8;" +
                    "-fx-font-size: 14px;" +
                    "-fx-text-fill: -text-primary;");

            top.getChildren().add(icon_label);
        }

        Label value_label = new Label(value);

        value_label.setStyle(
                "-fx-font-size: 22px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: -text-primary;");

        Label subtitle_label = new Label(subtitle);

        subtitle_label.setStyle(
                "-fx-font-size: 11px;" +
                "-fx-text-fill: -text-secondary;");

        card.getChildren().addAll(top, value_label, subtitle_label);

        // Every card grows horizontally, so the four cards in the HBox share the extra width
        // between them.
        HBox.setHgrow(card, Priority.ALWAYS);

        return card;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // FILTERS
    // ═══════════════════════════════════════════════════════════════════════

    private Button create_filter_button(String text, String value) {

        Button button = new Button(text);

        // The code kept as user data lets the click handler restyle every button by comparing its
        // data with active_filter, without tracking which button was pressed before.
        button.setUserData(value);

        button.setPrefHeight(42);
        button.setPadding(new Insets(0, 18, 0, 18));

        apply_filter_button_style(button, value.equals(active_filter));

        button.setOnAction(e -> {

            active_filter = value;

            // Restyles all registered buttons so that exactly the one matching the new filter gets
            // the active class.
            for (Button filter_button : filter_buttons) {

                apply_filter_button_style(
                        filter_button,
                        filter_button.getUserData().equals(active_filter)
                );
            }

            apply_invoice_filter();
        });

        filter_buttons.add(button);

        return button;
    }

    private void apply_filter_button_style(Button button, boolean active) {

        // setAll replaces both classes at once, so the active and inactive classes are never on a
        // button together.
        button.getStyleClass().setAll(
                "filter_button",
                active ? "filter_button_active" : "filter_button_inactive"
        );
    }

    /**
     * Combines both conditions: an invoice passes if its status matches the selected filter (or
     * the filter is "ALL") and its number or customer name contains the lowercased, trimmed query.
     */
    private void apply_invoice_filter() {

        // For example, query " ACME " becomes "acme", which matches a customer name "Acme Ltd"
        // because safe_contains lowercases it to "acme ltd".
        String query = search_field.getText().trim().toLowerCase();

        List<Invoice> filtered =
                all_invoices.stream()

                        .filter(invoice ->

                                active_filter.equals("ALL")
                                        || invoice.get_status().equals(active_filter)
                        )

                        .filter(invoice ->

                                safe_contains(invoice.get_invoice_number(), query)
                                        || safe_contains(invoice.get_customer_name(), query)
                        )

                        .collect(Collectors.toList());

        display_invoices(filtered);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // LOAD INVOICES
    // ═══════════════════════════════════════════════════════════════════════

    private void load_invoices() {

        // Cleared before the try so that a failed load shows only the error message.
        invoices_box.getChildren().clear();

        try {

            all_invoices = service.get_all_invoices();

            // Called before display, though its body is empty, so the summary cards keep the
            // values set in create_content.
            update_summary_cards();

            display_invoices(all_invoices);

        } catch (Exception e) {

            e.printStackTrace();

            // Falls back to the same empty-state panel used for an empty list, with a different
            // message.
            show_empty_state("Unable to load invoices.");
        }
    }

    private void display_invoices(List<Invoice> invoices) {

        invoices_box.getChildren().clear();

        // Null and empty lists both show the empty state, so a search with no matches shows "No
        // invoices found." rather than an empty area.
        if (invoices == null || invoices.isEmpty()) {

            show_empty_state("No invoices found.");
            return;
        }

        for (Invoice invoice : invoices) {
            invoices_box.getChildren().add(
                    create_invoice_card(invoice)
            );
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // INVOICE CARD
    // ═══════════════════════════════════════════════════════════════════════

    private VBox create_invoice_card(Invoice invoice) {

        VBox card = new VBox();
        card.setPadding(new Insets(18, 20, 18, 20));
        card.setSpacing(14);

        card.setStyle(
                "-fx-background-color: white;" +
                "-fx-background-radius: 12;" +
                "-fx-border-color: #e6e9ef;" +
                "-fx-border-radius: 12;");

        HBox top = new HBox();
        top.setAlignment(Pos.CENTER_LEFT);

        VBox left = new VBox(5);

        HBox title_row = new HBox(10);
        title_row.setAlignment(Pos.CENTER_LEFT);

        Label invoice_number = new Label(invoice.get_invoice_number());

        invoice_number.setStyle(
                "-fx-font-size: 15px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #111827;");

        Label status = new Label(invoice.get_status());
        status.setPadding(new Insets(4, 9, 4, 9));

        // The service sets the badge look from the status text; the label itself shows the raw
        // status string.
        service.apply_status_style(status, invoice.get_status());

        title_row.getChildren().addAll(
                invoice_number,
                status
        );

        Label customer = new Label(invoice.get_customer_name());

        customer.setStyle(
                "-fx-font-size: 12px;" +
                "-fx-text-fill: #6b7280;");

        left.getChildren().addAll(
                title_row,
                customer
        );

        HBox.setHgrow(left, Priority.ALWAYS);

        VBox right = new VBox(3);
        right.setAlignment(Pos.CENTER_RIGHT);

        Label total_label = new Label("TOTAL");

        total_label.setStyle(
                "-fx-font-size: 9px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #9ca3af;");

        // Formats with two decimals using the default locale, so a total of 1234.5 with symbol "$"
        // shows as "$ 1234.50" (the decimal separator may differ by locale).
        Label total_value =
                new Label(
                        invoice.get_currency_symbol()
                                + " "
                                + String.format(
                                "%.2f",
                                invoice.get_total()
                        )
                );

        total_value.setStyle(
                "-fx-font-size: 17px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #111827;");

        right.getChildren().addAll(
                total_label,
                total_value
        );

        top.getChildren().addAll(left, right);

        Region divider = new Region();

        divider.setPrefHeight(1);
        divider.setMaxHeight(1);

        divider.setStyle(
                "-fx-background-color: #eef0f4;");

        HBox bottom = new HBox();
        bottom.setAlignment(Pos.CENTER_LEFT);

        // Calls toString on the date object, so the shown format is whatever that type produces.
        VBox issued = create_meta(
                "ISSUED",
                invoice.get_issue_date().toString()
        );

        VBox customer_meta = create_meta(
                "CUSTOMER",
                invoice.get_customer_name()
        );

        VBox invoice_meta = create_meta(
                "INVOICE",
                invoice.get_invoice_number()
        );

        bottom.getChildren().addAll(
                issued,
                customer_meta,
                invoice_meta
        );

        Region bottom_spacer = new Region();
        HBox.setHgrow(bottom_spacer, Priority.ALWAYS);

        Button view_button = new Button("View  →");

        view_button.setPrefHeight(34);
        view_button.setPadding(new Insets(0, 14, 0, 14));

        view_button.getStyleClass().setAll("primary-button");

        // The lambda captures this card's invoice, so each View button opens its own invoice by
        // id.
        view_button.setOnAction(e ->
                open_invoice(invoice.get_id()));

        bottom.getChildren().addAll(
                bottom_spacer,
                view_button
        );

        card.getChildren().addAll(
                top,
                divider,
                bottom
        );

        return card;
    }

    private VBox create_meta(String label_text, String value_text) {

        VBox box = new VBox(3);
        // The fixed preferred width lines the ISSUED, CUSTOMER and INVOICE columns up across
        // cards.
        box.setPrefWidth(150);

        Label label = new Label(label_text);

        label.setStyle(
                "-fx-font-size: 8px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #9ca3af;");

        Label value = new Label(value_text);

        value.setStyle(
                "-fx-font-size: 11px;" +
                "-fx-text-fill: #4b5563;");

        box.getChildren().addAll(label, value);

        return box;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SEARCH
    // ═══════════════════════════════════════════════════════════════════════

    private boolean safe_contains(Object value, String query) {

        // Null fields count as no match instead of matching the text "null", which String.valueOf
        // would produce.
        if (value == null) return false;

        // Only the value is lowercased here; callers must pass an already lowercased query, as
        // apply_invoice_filter does.
        return String.valueOf(value)
                .toLowerCase()
                .contains(query);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // EMPTY STATE
    // ═══════════════════════════════════════════════════════════════════════

    private void show_empty_state(String message) {

        // Added to invoices_box without clearing it; callers clear the box first.
        VBox empty = new VBox(10);

        empty.setAlignment(Pos.CENTER);
        empty.setPadding(new Insets(50));

        empty.setStyle(
                "-fx-background-color: white;" +
                "-fx-background-radius: 12;" +
                "-fx-border-color: #e6e9ef;" +
                "-fx-border-radius: 12;");

        Label icon = new Label("▤");

        icon.setStyle(
                "-fx-font-size: 28px;" +
                "-fx-text-fill: #d1d5db;");

        Label title = new Label(message);

        title.setStyle(
                "-fx-font-size: 15px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #374151;");

        Label subtitle =
                new Label("Create your first invoice to get started.");

        subtitle.setStyle(
                "-fx-font-size: 12px;" +
                "-fx-text-fill: #9ca3af;");

        empty.getChildren().addAll(
                icon,
                title,
                subtitle
        );

        invoices_box.getChildren().add(empty);
    }

    private void update_summary_cards() {

    }

    // ═══════════════════════════════════════════════════════════════════════
    // NAVIGATION
    // ═══════════════════════════════════════════════════════════════════════

    private void open_create_invoice() {

        // A new create scene is built on each click; this home scene is left behind and not
        // reused.
        InvoiceCreateScene scene = new InvoiceCreateScene(stage);

        stage.getScene().setRoot(scene.get_root());
    }

    private void open_invoice(int id) {

        InvoiceDetailsScene scene =
                new InvoiceDetailsScene(
                        stage,
                        id
                );

        stage.getScene().setRoot(scene.get_root());
    }

    private void go_home() {

        // Goes back to the shared home screen by replacing the root, just as the other navigation
        // methods do.
        HomeScene home = new HomeScene(stage);

        stage.getScene().setRoot(home.get_root());
    }

    /**
     * Returns the BorderPane built in the constructor; the navigation methods here use the same
     * getter on other scenes to place their roots in the stage's Scene.
     */
    public Parent get_root() {
        return root;
    }
}
