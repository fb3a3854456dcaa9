/*
 * Builds a JavaFX form for entering a new invoice, keeps its running totals in step with the item
 * rows, and passes the finished invoice to InvoiceService. The constructor lays out a top bar, a
 * scrolling form and a footer in one BorderPane, then adds a first item row. Callers show the form
 * by placing get_root() in the stage's scene. Each ItemRow is tracked both in item_rows and in
 * items_box, and every edit to a numeric field recomputes the totals labels from item_rows. Saving
 * copies the field values into an Invoice, recomputes totals from the rows, stores the invoice and
 * returns to the home scene.
 */
package com.belvolin.apps.invoicemanager.scenes;

import com.belvolin.apps.invoicemanager.models.Invoice;
import com.belvolin.apps.invoicemanager.models.InvoiceItem;
import com.belvolin.apps.invoicemanager.services.InvoiceService;
import com.belvolin.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class InvoiceCreateScene
{
	/**
	 * Stage whose current scene gets its root swapped when the user leaves; go_back relies on the
	 * stage already having a scene.
	 */
	private final Stage stage;
	private final BorderPane root;

	private final TextField invoice_number_field =
		new TextField();

	private final DatePicker issue_date_picker =
		new DatePicker(LocalDate.now());

	private final DatePicker due_date_picker =
		new DatePicker(LocalDate.now().plusDays(30));

	private final TextField customer_name_field =
		new TextField();

	private final TextField customer_company_field =
		new TextField();

	private final TextField customer_email_field =
		new TextField();

	private final TextField customer_phone_field =
		new TextField();

	private final TextArea billing_address_field =
		new TextArea();

	private final TextArea shipping_address_field =
		new TextArea();

	private final TextField currency_code_field =
		new TextField("USD");

	private final TextField currency_symbol_field =
		new TextField("$");

	private final VBox items_box =
		new VBox(10);

	private final TextArea notes_field =
		new TextArea();

	private final TextArea terms_field =
		new TextArea();

	private final Label subtotal_label =
		new Label("0.00");

	private final Label tax_label =
		new Label("0.00");

	private final Label discount_label =
		new Label("0.00");

	private final Label total_label =
		new Label("0.00");

	/**
	 * Holds the same ItemRow objects, in the same order, as the row containers in items_box.
	 * Adding and removing rows updates both, and both totals computations read this list.
	 */
	private final List<ItemRow> item_rows =
		new ArrayList<>();

	/**
	 * Raw bytes of the chosen logo file, null until a file is read. They are saved with the
	 * invoice as they are, and only a later successful read replaces them.
	 */
	private byte[] logo_bytes;

	private final ImageView logo_preview =
		new ImageView();

	/**
	 * Assigned in the constructor before the form is built, because building the invoice section
	 * asks it for the next id.
	 */
	private InvoiceService service;

	public InvoiceCreateScene(Stage stage)
	{
		this.stage = stage;

		root = new BorderPane();
		root.setStyle("-fx-background-color: -bg-color;");

		// Must run before create_page(), since create_invoice_section calls service.get_next_id()
		// to fill the invoice number.
		service = new InvoiceService();

		create_top_bar();
		create_page();

		// Starts the form with one row (quantity 1, price 0), so the totals read 0.00 and the user
		// has a row to fill in.
		add_item_row();
	}

	//--------------------------------------------------
	// TOP BAR
	//--------------------------------------------------

	private void create_top_bar()
	{
		// The back arrow and title sit in one left-aligned row at the top of the BorderPane; the
		// arrow leaves without saving, as Cancel does.
		HBox top = new HBox(20);

		top.setAlignment(Pos.CENTER_LEFT);
		top.setPadding(new Insets(18, 30, 18, 30));

		top.getStyleClass().setAll("top-bar");

		Button back =
			new Button("←");

		back.setPrefSize(38, 38);

		back.getStyleClass().setAll("back-button");

		back.setOnAction(e -> go_back());

		VBox title_box =
			new VBox(2);

		Label title =
			new Label("Create Invoice");

		title.setStyle(
			"-fx-font-size: 20px;" +
				"-fx-font-weight: bold;" +
				"-fx-text-fill: #111827;"
		);

		Label subtitle =
			new Label(
				"Create a new invoice for your customer"
			);

		subtitle.setStyle(
			"-fx-font-size: 12px;" +
				"-fx-text-fill: #6b7280;"
		);

		title_box.getChildren().addAll(
			title,
			subtitle
		);

		top.getChildren().addAll(
			back,
			title_box
		);

		root.setTop(top);
	}

	//--------------------------------------------------
	// CREATE PAGE
	//--------------------------------------------------

	private void create_page()
	{
		// Sections are stacked in display order, followed by the Cancel and Save buttons, all
		// inside one vertically scrolling pane.
		VBox content =
			new VBox(25);

		content.setPadding(
			new Insets(30, 40, 40, 40)
		);

		content.getChildren().add(
			create_invoice_section()
		);

		content.getChildren().add(
			create_customer_section()
		);

		content.getChildren().add(
			create_currency_section()
		);

		content.getChildren().add(
			create_items_section()
		);

		content.getChildren().add(
			create_notes_section()
		);

		content.getChildren().add(
			create_totals_section()
		);

		HBox buttons =
			new HBox(10);

		buttons.setAlignment(Pos.CENTER_RIGHT);

		Button cancel =
			new Button("Cancel");

		cancel.getStyleClass().setAll(
			"primary-button",
			"cancel-button"
		);

		Button save =
			new Button("Save Invoice");

		save.getStyleClass()
			.setAll("primary-button",
				"save-button"
			);

		cancel.setOnAction(
			e -> go_back()
		);

		save.setOnAction(
			e -> save_invoice()
		);

		buttons.getChildren().addAll(
			cancel,
			save
		);

		content.getChildren().add(
			buttons
		);

		ScrollPane scroll =
			new ScrollPane(content);

		// Fitting to width with no horizontal bar makes the form stretch to the window width
		// instead of scrolling sideways.
		scroll.setFitToWidth(true);

		scroll.setHbarPolicy(
			ScrollPane.ScrollBarPolicy.NEVER
		);

		scroll.setVbarPolicy(
			ScrollPane.ScrollBarPolicy.AS_NEEDED
		);

		scroll.getStyleClass().setAll(
			"content-scroll"
		);

		root.setCenter(scroll);

		root.setBottom(
			Utility.create_footer()
		);
	}

	//--------------------------------------------------
	// INVOICE SECTION
	//--------------------------------------------------

	private VBox create_invoice_section()
	{
		VBox section =
			create_section("Invoice Information");

		// Only this section gets explicit padding here; the other sections keep whatever their
		// style class gives them.
		section.setPadding(
			new Insets(30, 40, 40, 0)
		);

		GridPane grid =
			create_grid();

		// The id is appended after a fixed prefix, not zero-padded: an id of 7 gives INV_0007 and
		// an id of 123 gives INV_000123. The field stays editable, so the saved number is whatever
		// text it holds at save time.
		invoice_number_field.setText("INV_000" + service.get_next_id());

		// add_field takes the column before the row, so these four fields run across a single row.
		add_field(
			grid,
			"Logo",
			create_logo_field(),
			0,
			0
		);

		add_field(
			grid,
			"Invoice Number",
			invoice_number_field,
			1,
			0
		);

		add_field(
			grid,
			"Issue Date",
			issue_date_picker,
			2,
			0
		);

		add_field(
			grid,
			"Due Date",
			due_date_picker,
			3,
			0
		);

		section.getChildren().add(grid);

		return section;
	}

	//--------------------------------------------------
	// CUSTOMER SECTION
	//--------------------------------------------------

	private VBox create_customer_section()
	{
		VBox section =
			create_section("Customer Information");

		GridPane grid =
			create_grid();

		// The customer grid is two columns by three rows: name and company, then email and phone,
		// then the billing and shipping addresses.
		add_field(grid,
			"Customer Name",
			customer_name_field,
			0,
			0
		);

		add_field(grid,
			"Company",
			customer_company_field,
			1,
			0
		);

		add_field(grid,
			"Email",
			customer_email_field,
			0,
			1
		);

		add_field(grid,
			"Phone",
			customer_phone_field,
			1,
			1
		);

		add_field(grid,
			"Billing Address",
			billing_address_field,
			0,
			2
		);

		add_field(grid,
			"Shipping Address",
			shipping_address_field,
			1,
			2
		);

		section.getChildren().add(grid);

		return section;
	}

	//--------------------------------------------------
	// CURRENCY SECTION
	//--------------------------------------------------

	private VBox create_currency_section()
	{
		VBox section =
			create_section("Currency");

		GridPane grid =
			create_grid();

		add_field(
			grid,
			"Currency Code",
			currency_code_field,
			0,
			0
		);

		add_field(
			grid,
			"Currency Symbol",
			currency_symbol_field,
			1,
			0
		);

		section.getChildren().add(grid);

		return section;
	}

	//--------------------------------------------------
	// ITEMS SECTION
	//--------------------------------------------------

	private VBox create_items_section()
	{
		VBox section =
			create_section("Invoice Items");

		HBox header =
			new HBox();

		header.setAlignment(Pos.CENTER_RIGHT);

		Button add_item =
			new Button("+ Add Item");

		add_item.getStyleClass().setAll(
			"primary-button"
		);

		// Each click appends another row with no upper limit; Remove on each row can take the list
		// down to none.
		add_item.setOnAction(
			e -> add_item_row()
		);

		header.getChildren().add(
			add_item
		);

		section.getChildren().add(header);

		section.getChildren().add(items_box);

		return section;
	}

	//--------------------------------------------------
	// NOTES SECTION
	//--------------------------------------------------

	private VBox create_notes_section()
	{
		VBox section =
			create_section("Notes & Terms");

		notes_field.setPrefRowCount(4);

		terms_field.setPrefRowCount(4);

		notes_field.getStyleClass().setAll(
			"form-text-area"
		);

		terms_field.getStyleClass().setAll(
			"form-text-area"
		);

		Label notes_label =
			new Label("Notes");

		notes_label.getStyleClass().setAll(
			"field-label"
		);

		Label terms_label =
			new Label("Terms & Conditions");

		terms_label.getStyleClass().setAll(
			"field-label"
		);

		section.getChildren().addAll(
			notes_label,
			notes_field,
			terms_label,
			terms_field
		);

		return section;
	}

	//--------------------------------------------------
	// TOTALS SECTION
	//--------------------------------------------------

	private VBox create_totals_section()
	{
		VBox section =
			create_section("Totals");

		GridPane grid =
			create_grid();

		// The totals labels are fields so update_totals can rewrite them later; this step only
		// places them beside their captions.
		add_total(
			grid,
			"Subtotal",
			subtotal_label,
			0
		);

		add_total(
			grid,
			"Tax",
			tax_label,
			1
		);

		add_total(
			grid,
			"Discount",
			discount_label,
			2
		);

		add_total(
			grid,
			"Total",
			total_label,
			3
		);

		section.getChildren().add(grid);

		return section;
	}

	private void add_item_row()
	{
		// The row joins item_rows before update_totals runs, so its default amounts (1 × 0)
		// already count in the totals.
		ItemRow row =
			new ItemRow();

		item_rows.add(row);

		items_box.getChildren().add(
			row.container
		);

		update_totals();
	}

	//--------------------------------------------------
	// ITEM ROW
	//--------------------------------------------------

	private class ItemRow
	{
		/**
		 * Root node of this row; removing it from items_box is what makes the row disappear from
		 * the form.
		 */
		private final HBox container;

		private final TextField description =
			new TextField();

		/**
		 * Defaults give a new row an amount of 1 × 0 = 0, with no tax or discount.
		 */
		private final TextField quantity =
			new TextField("1");

		private final TextField unit_price =
			new TextField("0");

		private final TextField tax_percent =
			new TextField("0");

		private final TextField discount_percent =
			new TextField("0");

		ItemRow()
		{
			container =
				new HBox(10);

			container.getStyleClass().setAll(
				"invoice-item-row"
			);

			container.setAlignment(
				Pos.CENTER_LEFT
			);

			VBox description_box =
				new VBox(5);

			Label description_label =
				new Label("Description");

			description_label.getStyleClass().setAll(
				"field-label"
			);

			description.setPrefWidth(300);

			description.getStyleClass().setAll(
				"form-text-field"
			);

			description_box.getChildren().addAll(
				description_label,
				description
			);

			VBox quantity_box =
				new VBox(5);

			Label quantity_label =
				new Label("Quantity");

			quantity_label.getStyleClass().setAll(
				"field-label"
			);

			quantity.setPrefWidth(80);

			quantity.getStyleClass().setAll(
				"form-text-field"
			);

			quantity_box.getChildren().addAll(
				quantity_label,
				quantity
			);

			VBox price_box =
				new VBox(5);

			Label price_label =
				new Label("Unit Price");

			price_label.getStyleClass().setAll(
				"field-label"
			);

			unit_price.setPrefWidth(110);

			unit_price.getStyleClass().setAll(
				"form-text-field"
			);

			price_box.getChildren().addAll(
				price_label,
				unit_price
			);

			VBox tax_box =
				new VBox(5);

			Label tax_percent_label =
				new Label("Tax %");

			tax_percent_label.getStyleClass().setAll(
				"field-label"
			);

			tax_percent.setPrefWidth(80);

			tax_percent.getStyleClass().setAll(
				"form-text-field"
			);

			tax_box.getChildren().addAll(
				tax_percent_label,
				tax_percent
			);

			VBox discount_box =
				new VBox(5);

			Label discount_percent_label =
				new Label("Discount %");

			discount_percent_label.getStyleClass().setAll(
				"field-label"
			);

			discount_percent.setPrefWidth(100);

			discount_percent.getStyleClass().setAll(
				"form-text-field"
			);

			discount_box.getChildren().addAll(
				discount_percent_label,
				discount_percent
			);

			VBox remove_box =
				new VBox(5);

			Button remove =
				new Button("Remove");

			remove.getStyleClass().setAll(
				"primary-button",
				"remove-item-button"
			);

			remove_box.getChildren().addAll(
				remove
			);

			remove_box.setAlignment(
				Pos.BOTTOM_LEFT
			);

			remove.setOnAction(
				e ->
				{
					// Removing the row from both the list and the box keeps them in step, and the
					// totals then drop this row's amounts.
					item_rows.remove(this);

					items_box.getChildren().remove(
						container
					);

					update_totals();
				}
			);

			container.getChildren().addAll(
				description_box,
				quantity_box,
				price_box,
				tax_box,
				discount_box,
				remove_box
			);

			// Each keystroke in a numeric field recomputes the totals over all rows. The
			// description has no listener because it affects no amount.
			quantity.textProperty().addListener(
				(obs, old_val, new_val) -> update_totals()
			);

			unit_price.textProperty().addListener(
				(obs, old_val, new_val) -> update_totals()
			);

			tax_percent.textProperty().addListener(
				(obs, old_val, new_val) -> update_totals()
			);

			discount_percent.textProperty().addListener(
				(obs, old_val, new_val) -> update_totals()
			);
		}

		/**
		 * Builds a new InvoiceItem from the current text on each call. Numeric fields go through
		 * parse_double, so blank or malformed entries become 0 instead of failing.
		 */
		InvoiceItem get_item()
		{
			InvoiceItem item =
				new InvoiceItem();

			item.set_description(
				description.getText()
			);

			item.set_quantity(
				parse_double(
					quantity.getText()
				)
			);

			item.set_unit_price(
				parse_double(
					unit_price.getText()
				)
			);

			item.set_tax_percent(
				parse_double(
					tax_percent.getText()
				)
			);

			item.set_discount_percent(
				parse_double(
					discount_percent.getText()
				)
			);

			return item;
		}

		private double parse_double(
			String value
		)
		{
			try
			{
				// Empty text, letters, a lone minus sign or null all throw here and yield 0; for
				// example, quantity abc with price 10 counts as 0. Exponent forms parse, so 1e2
				// gives 100.
				return Double.parseDouble(value);
			}catch(Exception e)
			{
				return 0;
			}
		}
	}

	//--------------------------------------------------
	// HELPERS
	//--------------------------------------------------

	private VBox create_section(
		String title
	)
	{
		// The title label is the first child, so callers append their content below it.
		VBox section =
			new VBox(12);

		section.getStyleClass().setAll(
			"form-section"
		);

		Label label =
			new Label(title);

		label.getStyleClass().setAll(
			"section-title"
		);

		section.getChildren().add(label);

		return section;
	}

	private GridPane create_grid()
	{
		GridPane grid =
			new GridPane();

		grid.setHgap(15);
		grid.setVgap(10);

		return grid;
	}

	private VBox create_logo_field()
	{
		// Bounds the preview to 150 by 150 while keeping the image's proportions.
		logo_preview.setFitWidth(150);
		logo_preview.setFitHeight(150);
		logo_preview.setPreserveRatio(true);

		Button upload_button =
			new Button("Upload Logo");

		upload_button.setOnAction(e -> {

			FileChooser chooser =
				new FileChooser();

			chooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter(
					"Images",
					"*.png",
					"*.jpg",
					"*.jpeg"
				)
			);

			// The dialog is owned by the button's window, which exists because the button can only
			// be clicked while it is shown.
			File file =
				chooser.showOpenDialog(
					upload_button.getScene().getWindow()
				);

			// Cancelling the dialog leaves any earlier logo and preview in place.
			if(file == null) return;

			try
			{
				// If the read throws, logo_bytes keeps its previous value and the user sees an
				// error message.
				logo_bytes =
					Files.readAllBytes(file.toPath());

				Image image =
					new Image(
						new ByteArrayInputStream(logo_bytes)
					);

				logo_preview.setImage(image);

			}catch(Exception ex)
			{
				ex.printStackTrace();
				show_message("Unable to read the logo.");
			}

		});

		VBox box =
			new VBox(10,
				upload_button,
				logo_preview
			);

		box.setAlignment(
			Pos.CENTER_LEFT
		);

		return box;
	}

	private void add_field(
		GridPane grid,
		String label_text,
		Node input,
		int column,
		int row
	)
	{
		VBox box =
			new VBox(5);

		Label label =
			new Label(label_text);

		label.getStyleClass().setAll(
			"field-label"
		);

		// Text fields and areas have their style classes replaced, while a DatePicker has one
		// added so it keeps its own classes. Other nodes, such as the logo box, are left
		// unchanged.
		if(input instanceof TextField)
		{
			input.getStyleClass().setAll(
				"form-text-field"
			);
		}
		else if(input instanceof TextArea)
		{
			input.getStyleClass().setAll(
				"form-text-area"
			);
		}
		else if(input instanceof DatePicker)
		{
			input.getStyleClass().add(
				"form-date-picker"
			);
		}

		box.getChildren().addAll(
			label,
			input
		);

		grid.add(box, column, row);
	}

	private void add_total(
		GridPane grid,
		String text,
		Label value,
		int row
	)
	{
		Label left =
			new Label(text);

		left.getStyleClass().setAll(
			"total-name"
		);

		value.getStyleClass().setAll(
			"total-value"
		);

		// The caption goes in column 0 and the amount in column 1 of the given row.
		grid.add(left, 0, row);
		grid.add(value, 1, row);
	}

	private void go_back()
	{
		// A new home scene is built on each call and set as the root of the existing scene, so
		// this form and its entries are discarded.
		InvoiceManagerHomeScene home =
			new InvoiceManagerHomeScene(stage);

		stage.getScene().setRoot(
			home.get_root()
		);
	}

	private void save_invoice()
	{
		try
		{
			// Only the customer name is checked. Because it is trimmed, a name of spaces alone is
			// refused and nothing is saved.
			if(
				customer_name_field
					.getText()
					.trim()
					.isEmpty()
			)
			{
				show_message("Customer name is required.");
				return;
			}

			Invoice invoice =
				new Invoice();

			invoice.set_invoice_number(
				invoice_number_field.getText()
			);

			// Stays null when no logo was uploaded.
			invoice.set_logo(
				logo_bytes
			);

			invoice.set_issue_date(
				issue_date_picker.getValue()
			);

			invoice.set_due_date(
				due_date_picker.getValue()
			);

			invoice.set_customer_name(
				customer_name_field.getText()
			);

			invoice.set_customer_company(
				customer_company_field.getText()
			);

			invoice.set_customer_email(
				customer_email_field.getText()
			);

			invoice.set_customer_phone(
				customer_phone_field.getText()
			);

			invoice.set_billing_address(
				billing_address_field.getText()
			);

			invoice.set_shipping_address(
				shipping_address_field.getText()
			);

			invoice.set_currency_code(
				currency_code_field.getText()
			);

			invoice.set_currency_symbol(
				currency_symbol_field.getText()
			);

			invoice.set_notes(
				notes_field.getText()
			);

			invoice.set_terms(
				terms_field.getText()
			);

			double subtotal = 0;
			double tax = 0;
			double discount = 0;

			List<InvoiceItem> items =
				new ArrayList<>();

			// Unlike update_totals, this loop skips rows with a blank description, leaving their
			// amounts out of both the items and the saved totals. The item subtotal comes from the
			// item's own get_subtotal.
			for(ItemRow row : item_rows)
			{
				InvoiceItem item =
					row.get_item();

				// rows without a description are not saved
				if(
					item.get_description().trim().isEmpty()
				)
					continue;

				items.add(item);

				double item_subtotal =
					item.get_subtotal();

				double item_discount =
					item_subtotal *
						item.get_discount_percent() / 100;

				// tax applies to the amount after the discount
				double taxable_amount =
					item_subtotal - item_discount;

				double item_tax =
					taxable_amount *
						item.get_tax_percent() / 100;

				subtotal += item_subtotal;

				discount += item_discount;

				tax += item_tax;
			}

			// Worked example: quantity 2 at 50 with a 10% discount and 5% tax gives subtotal 100,
			// discount 10, tax 4.50 on the remaining 90, and a total of 94.50.
			double total =
				subtotal - discount + tax;

			invoice.set_items(items);

			invoice.set_subtotal(subtotal);

			invoice.set_tax(tax);

			invoice.set_discount(discount);

			invoice.set_total(total);

			// The form returns to the home scene only after the service call returns. An exception
			// from building or saving falls to the catch, which keeps the form open with its
			// entries.
			service.save_invoice(invoice);

			go_back();

		}catch(Exception e)
		{
			e.printStackTrace();
			show_message("Unable to save invoice.");
		}
	}

	private void show_message(String message)
	{
		// showAndWait blocks until the user closes the dialog; the same information-style alert
		// serves for both validation and error messages.
		Alert alert =
			new Alert(Alert.AlertType.INFORMATION);

		alert.setContentText(message);

		alert.showAndWait();
	}

	private void update_totals()
	{
		double subtotal = 0;
		double tax = 0;
		double discount = 0;

		// Every row counts here, including rows with no description, and each item subtotal is
		// quantity times unit price.
		for(ItemRow row : item_rows)
		{
			InvoiceItem item =
				row.get_item();

			double item_subtotal =
				item.get_quantity() *
					item.get_unit_price();

			double item_discount =
				item_subtotal *
					item.get_discount_percent() / 100;

			// tax applies to the amount after the discount
			double taxable_amount =
				item_subtotal - item_discount;

			double item_tax =
				taxable_amount *
					item.get_tax_percent() / 100;

			subtotal += item_subtotal;

			discount += item_discount;

			tax += item_tax;
		}

		double total =
			subtotal - discount + tax;

		// Amounts are shown with two decimals. String.format without a locale uses the default
		// one, so the decimal mark depends on the system settings.
		subtotal_label.setText(
			String.format("%.2f", subtotal)
		);

		tax_label.setText(
			String.format("%.2f", tax)
		);

		discount_label.setText(
			String.format("%.2f", discount)
		);

		total_label.setText(
			String.format("%.2f", total)
		);
	}

	public Parent get_root()
	{
		// Returns the same BorderPane on every call; callers set it as a scene root.
		return root;
	}
}
