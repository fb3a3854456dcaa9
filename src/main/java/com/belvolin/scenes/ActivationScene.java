/*
 * Builds the license activation screen as a BorderPane with a top bar, a center form and the
 * shared footer. The constructor first prepares a LicenseManager, then builds the regions, so the
 * Activate handler can reach the manager. The form shows this installation's public key for the
 * user to send out and takes the license key they get back. Activate trims the key, passes it to
 * the license manager, and on success hides itself and runs the on_activate callback. Failures at
 * each stage appear in modal error alerts rather than propagating. Callers show the screen by
 * installing get_root() in their scene, and on_back handles leaving it.
 */
package com.belvolin.scenes;

import com.belvolin.licensing.InstallationKeyManager;
import com.belvolin.licensing.LicenseManager;
import com.belvolin.utility.Utility;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ActivationScene
{
    private final Stage      stage;
    private final BorderPane root;
    /**
     * Navigation callbacks supplied by the caller; either may be null, and both are null-checked
     * before being run.
     */
    private       Runnable on_back;
    private       Runnable on_activate;

    private LicenseManager license_manager;
    private Button         activate_button;

    public ActivationScene( Stage stage, Runnable on_back, Runnable on_activate )
    {

        this.stage = stage;
        this.root  = new BorderPane();
        root.setStyle( "-fx-background-color: -bg-color;" );
        this.on_back     = on_back;
        this.on_activate = on_activate;

        // Initialization failure is reported in an alert but does not abort construction, so the
        // screen is still built and shown.
        try
        {
            this.license_manager = new LicenseManager();
            license_manager.initialize();
        }
        catch (Exception e)
        {
            show_error( "License Error", e.getMessage() );
        }

        create_top_bar();
        create_content();

        root.setBottom( Utility.create_footer() );

    }

    private void create_content()
    {
        try
        {
            // The key manager must be initialized before its public key string is read; any
            // exception in this block shows an alert and leaves the center region empty.
            InstallationKeyManager key_manager = new InstallationKeyManager();
            key_manager.initialize();
            String public_key_string = key_manager.get_public_key_string();
            TextField instruction_field = new TextField( "Send this public key to vendor: support@vendor.example" );
            instruction_field.setEditable( false );
            // Sizing the preferred column count to the message length makes the read-only field
            // roughly wide enough to show the whole line without scrolling.
            instruction_field.setPrefColumnCount( instruction_field.getText().length() );
            instruction_field.getStyleClass().setAll( "footer_field" );
            instruction_field.setFocusTraversable( false );
            instruction_field.setStyle( "-fx-alignment: left" );

            // Read-only but still selectable, so the user can copy the key; wrapping keeps a long
            // key inside five visible rows.
            TextArea public_key_area = new TextArea( public_key_string );
            public_key_area.setEditable( false );
            public_key_area.setWrapText( true );
            public_key_area.setPrefRowCount( 5 );

            Label activation_label = new Label( "Enter the license key provided by vendor:" );
            activation_label.getStyleClass().add( "activation-label" );

            TextArea license_key_area = new TextArea();
            license_key_area.setPromptText( "Paste license key here" );
            license_key_area.setWrapText( true );
            license_key_area.setPrefRowCount( 5 );

            Button activate_button = new Button( "Activate" );
            activate_button.setDefaultButton( true );
            activate_button.setOnAction( e ->
                                         {
                                             // Trimming strips stray whitespace from pasting and
                                             // makes whitespace-only input count as empty.
                                             String key = license_key_area.getText().trim();

                                             if (key.isEmpty())
                                             {
                                                 show_error( "Activation", "Please enter your license key." );
                                                 return;
                                             }

                                             try
                                             {
                                                 // Any exception thrown here skips the success steps
                                                 // and lands in the catch below, leaving the button
                                                 // visible so the user can retry.
                                                 license_manager.activate( key );

                                                 show_success( "BelvoLin has been activated successfully." );
                                                 // Hiding alone would still reserve space in the
                                                 // VBox; setManaged(false) also removes it from
                                                 // layout.
                                                 activate_button.setVisible( false );
                                                 activate_button.setManaged( false );

                                                 // Because show_success blocks in showAndWait, this
                                                 // callback runs only after the success alert is
                                                 // dismissed.
                                                 if (on_activate != null)
                                                 {
                                                     on_activate.run();
                                                 }
                                             }
                                             catch (Exception ex)
                                             {
                                                 show_error( "Activation Failed", ex.getMessage() );
                                             }
                                         } );

            VBox content = new VBox( 12, instruction_field, public_key_area, activation_label, license_key_area, activate_button );
            content.setPadding( new Insets( 30, 40, 40, 40 ) );
            // The form is capped at 700 pixels, and the outer TOP_CENTER container below centers
            // that capped box in wider windows.
            content.setMaxWidth( 700 );
            content.setAlignment( Pos.TOP_LEFT );

            VBox center_container = new VBox( content );
            center_container.setAlignment( Pos.TOP_CENTER );

            root.setCenter( center_container );

        }
        catch (Exception e)
        {
            show_error( "Activation Error", e.getMessage() );
        }
    }

    private void create_top_bar()
    {
        HBox top_bar = new HBox( 20 );
        top_bar.setAlignment( Pos.CENTER_LEFT );
        top_bar.setPadding( new Insets( 18, 30, 18, 30 ) );
        top_bar.getStyleClass().setAll( "top-bar" );

        Button back_button = new Button( "←" );
        back_button.setPrefSize( 38, 38 );
        back_button.getStyleClass().setAll( "back-button" );
        back_button.setOnAction( e ->
                                 {
                                     // Without a back callback the button is shown but does
                                     // nothing.
                                     if (on_back != null)
                                     {
                                         on_back.run();
                                     }
                                 } );

        VBox title_container = new VBox( 2 );
        Label  title         = new Label( "Activation" );
        title.setStyle( "-fx-font-size: 20px;-fx-font-weight: bold;" +
                        "-fx-text-fill: #111827;" );

        Label subtitle = new Label( "Activate to get full access" );
        subtitle.setStyle( "-fx-font-size: 12px;" +
                           "-fx-text-fill: #6b7280;" );

        title_container.getChildren().addAll( title, subtitle );
        top_bar.getChildren().addAll( back_button, title_container );
        root.setTop( top_bar );

    }

    public Parent get_root()
    {
        return root;
    }

    /**
     * showAndWait blocks until the user dismisses the alert; a null header leaves only the title
     * and the message.
     */
    private void show_success( String message )
    {
        Alert alert = new Alert( Alert.AlertType.INFORMATION );
        alert.setTitle( "Activation Successful" );
        alert.setHeaderText( null );
        alert.setContentText( message );
        alert.showAndWait();

    }

    /**
     * Used for every failure on this screen; the message may be null if the exception carried
     * none, giving an alert with no body text.
     */
    private void show_error( String title, String message )
    {
        Alert alert = new Alert( Alert.AlertType.ERROR );
        alert.setTitle( title );
        alert.setHeaderText( null );
        alert.setContentText( message );
        alert.showAndWait();

    }

}
