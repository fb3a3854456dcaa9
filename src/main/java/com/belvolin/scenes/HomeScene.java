/*
 * Builds the launcher screen: a BorderPane with a title bar, a scrollable center of app cards, and
 * the shared footer. App cards are laid out in a FlowPane, and a click handler chooses the action
 * from the card's display name. Opening the Invoice Manager swaps the root of the stage's existing
 * scene rather than creating a new scene, so the stage must already have one. A sidebar builder
 * with navigation buttons and hover styling is also defined, placing its result in the left
 * region.
 */
package com.belvolin.scenes;

import com.belvolin.apps.invoicemanager.scenes.InvoiceManagerHomeScene;
import com.belvolin.utility.Utility;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class HomeScene
{
    /**
     * Kept so an app can be opened by swapping the root of this stage's scene.
     */
    private final Stage      stage;
    private final BorderPane root;

    public HomeScene( Stage stage )
    {

        this.stage = stage;

        root = new BorderPane();

        root.setStyle( "-fx-background-color: -bg-color;" );

        // Each builder fills a different BorderPane region, so the calls do not overwrite one
        // another.
        create_top_bar();
        create_content();
        root.setBottom( Utility.create_footer() );
    }

    public Parent get_root()
    {
        return root;
    }

    // =========================================================
    // SIDEBAR
    // =========================================================
    private void create_sidebar()
    {
        // Assembles the logo, four navigation buttons, a growing spacer and a Settings button,
        // then installs the column in the left region.
        VBox sidebar = new VBox();
        sidebar.setPrefWidth( 230 );
        sidebar.setPadding( new Insets( 25, 15, 25, 15 ) );
        sidebar.setSpacing( 8 );
        sidebar.setStyle( "-fx-background-color: #ffffff;" +
                          "-fx-border-color: #e7eaf0;" +
                          "-fx-border-width: 0 1 0 0;" );

        Label logo = new Label( "BelvoLin" );
        logo.setFont( Font.font( "System", FontWeight.BOLD, 22 ) );
        logo.setTextFill( Color.web( "#22a1f9" ) );
        VBox.setMargin( logo, new Insets( 0, 10, 25, 10 ) );

        sidebar.getChildren().add( logo );

        // Only Home is passed active=true, so it alone gets the highlighted style and no hover
        // handlers.
        Button home_button       = create_sidebar_button( "⌂", "Home", true );
        Button my_apps_button    = create_sidebar_button( "▦", "My Apps", false );
        Button categories_button = create_sidebar_button( "◈", "Categories", false );
        Button updates_button    = create_sidebar_button( "↻", "Updates", false );
        Button settings_button   = create_sidebar_button( "⚙", "Settings", false );

        // Settings is left out here because it goes after the spacer.
        sidebar.getChildren().addAll(
                home_button,
                my_apps_button,
                categories_button,
                updates_button
        );

        VBox spacer = new VBox();
        // The spacer takes all spare height, pushing Settings to the bottom of the sidebar.
        VBox.setVgrow( spacer, Priority.ALWAYS );

        sidebar.getChildren().add( spacer );
        sidebar.getChildren().add( settings_button );

        root.setLeft( sidebar );
    }

    /**
     * Builds a left-aligned button whose graphic is an icon label beside a text label, styled
     * active or inactive.
     */
    private Button create_sidebar_button(
            String icon_text,
            String label_text,
            boolean active )
    {

        Button button = new Button();

        HBox content = new HBox();
        content.setSpacing( 14 );
        content.setAlignment( Pos.CENTER_LEFT );

        Label icon = new Label( icon_text );
        icon.setFont( Font.font( "System", 18 ) );

        Label text = new Label( label_text );
        text.setFont( Font.font( "System", FontWeight.MEDIUM, 14 ) );

        content.getChildren().addAll( icon, text );

        button.setGraphic( content );
        // An unbounded max width lets each button stretch to the sidebar's full width instead of
        // hugging its content.
        button.setMaxWidth( Double.MAX_VALUE );
        button.setAlignment( Pos.CENTER_LEFT );
        button.setPadding( new Insets( 12, 14, 12, 14 ) );

        if (active)
        {
            button.setStyle( "-fx-background-color: #e8f6ff;" +
                             "-fx-background-radius: 9;" +
                             "-fx-text-fill: #22a1f9;" +
                             "-fx-cursor: hand;" );
        }
        else
        {

            // Inline styles replace each other wholesale, so the exit handler must repeat this
            // exact string to restore the resting look.
            button.setStyle( "-fx-background-color: transparent;" +
                             "-fx-text-fill: #555;" +
                             "-fx-cursor: hand;" );

            // Hover sets a full style string including a radius, which the resting style lacks, so
            // the rounded background appears only on hover.
            button.setOnMouseEntered( e ->
                                      button.setStyle( "-fx-background-color: #f3f5f8;" +
                                                       "-fx-background-radius: 9;" +
                                                       "-fx-text-fill: #222;" +
                                                       "-fx-cursor: hand;" ) );

            button.setOnMouseExited( e ->
                                             button.setStyle( "-fx-background-color: transparent;" +
                                                              "-fx-text-fill: #555;" +
                                                              "-fx-cursor: hand;" ) );
        }

        return button;

    }

    private void create_content()
    {
        VBox main_container = new VBox( 24 );
        // Left padding is zero because create_apps_section adds its own 40-pixel left padding.
        main_container.setPadding( new Insets( 30, 40, 40, 0 ) );

        create_apps_section( main_container );

        ScrollPane scroll_pane = new ScrollPane( main_container );
        // Fitting to width with no horizontal bar keeps the content as wide as the viewport, so
        // the FlowPane wraps cards instead of overflowing sideways.
        scroll_pane.setFitToWidth( true );
        scroll_pane.setHbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
        scroll_pane.setVbarPolicy( ScrollPane.ScrollBarPolicy.AS_NEEDED );
        // Both properties are cleared so the root's background color shows through the scroll pane
        // and its viewport.
        scroll_pane.setStyle( "-fx-background-color: transparent;" +
                              "-fx-background: transparent;" );

        root.setCenter( scroll_pane );
    }

    private void create_top_bar()
    {
        HBox top_bar = new HBox( 20 );
        top_bar.setAlignment( Pos.CENTER_LEFT );
        top_bar.setPadding( new Insets( 18, 30, 18, 30 ) );
        top_bar.getStyleClass().setAll( "top-bar" );

        VBox title_container = new VBox( 2 );

        Label title = new Label( "Welcome to BelvoLin" );
        title.setStyle( "-fx-font-size: 20px;-fx-font-weight: bold;" +
                        "-fx-text-fill: #111827;" );

        Label subtitle = new Label( "Everything you need, in one place." );
        subtitle.setStyle( "-fx-font-size: 12px;" +
                           "-fx-text-fill: #6b7280;" );

        title_container.getChildren().addAll( title, subtitle );

        top_bar.getChildren().addAll(
                title_container
        );

        root.setTop( top_bar );

    }

    private void create_apps_section( VBox parent )
    {
        VBox section = new VBox( 15 );
        section.setPadding( new Insets( 0, 40, 40, 40 ) );

        Label heading = create_section_title( "All Apps" );

        // Cards flow left to right and wrap into new rows when the width runs out, with 15 pixels
        // between cards in both directions.
        FlowPane apps = new FlowPane();
        apps.setHgap( 15 );
        apps.setVgap( 15 );

        VBox invoice_card = create_app_card(
                "Invoice Manager",
                "Invoices & billing",
                "INV"
        );

        apps.getChildren().addAll(
                invoice_card
        );

        section.getChildren().addAll( heading, apps );
        parent.getChildren().add( section );

    }

    /**
     * Reusing the current Scene keeps the window size and any scene-level stylesheets; this fails
     * if the stage has no scene yet.
     */
    private void open_invoice_manager()
    {
        InvoiceManagerHomeScene scene = new InvoiceManagerHomeScene( stage );

        stage.getScene().setRoot( scene.get_root() );
    }

    // =========================================================
    // APP CARD
    // =========================================================
    private VBox create_app_card(
            String name,
            String description,
            String icon_text )
    {

        VBox card = new VBox( 8 );

        card.setPrefWidth( 200 );
        card.setPadding( new Insets( 18 ) );

        // setAll replaces all style classes, including any default ones, with this one class.
        card.getStyleClass().setAll( "app-card" );

        Label icon = new Label( icon_text );
        icon.setPrefSize( 42, 42 );

        icon.setAlignment( Pos.CENTER );

        icon.getStyleClass().setAll( "app-icon" );

        Label title = new Label( name );
        title.setStyle( "-fx-font-size: 14px;-fx-font-weight: bold;" +
                        "-fx-text-fill: -text-primary;" );

        Label desc = new Label( description );
        desc.setStyle( "-fx-font-size: 12px;" +
                       "-fx-text-fill: -text-secondary;" );

        card.getChildren().addAll(
                icon,
                title,
                desc
        );

        // The action is chosen by the display name, so renaming the card's title changes behavior;
        // any other name makes the click do nothing.
        card.setOnMouseClicked( e ->
                                {
                                    if (name.equals( "Invoice Manager" ))
                                    {
                                        open_invoice_manager();
                                    }
                                } );

        // The hover handlers replace the class list each time, so after the first exit the card
        // carries app-card-mouse-exit rather than app-card.
        card.setOnMouseEntered( e ->
                                        card.getStyleClass().setAll( "app-card-hover" ) );

        card.setOnMouseExited( e ->
                                       card.getStyleClass().setAll( "app-card-mouse-exit" ) );

        return card;
    }

    private Label create_section_title( String text )
    {
        Label label = new Label( text );
        label.setStyle( "-fx-font-size: 18px;-fx-font-weight: bold;" +
                        "-fx-text-fill: #111827;" );
        return label;

    }

}
