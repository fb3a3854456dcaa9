/*
 * Holds shared settings and UI helpers used across the screens. The constants fix the relative
 * location of the SQLite database and the window size. show_limit_dialog asks the user whether to
 * activate and, if they agree, swaps the current scene root for a new ActivationScene, passing
 * along the caller's callbacks. create_footer builds the read-only footer bar that the screens
 * install in their bottom region.
 */
package com.belvolin.utility;

import com.belvolin.scenes.ActivationScene;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class Utility
{
    // DATABASE PROPERTIES
    public static final String DATABASE_DIRECTORY = "data";
    /**
     * Relative paths resolve against the process working directory; the JDBC URL below points to
     * the same file and must stay in step with it.
     */
    public static final String DATABASE_FILE      = "data/belvolin.db";
    public static final String DATABASE_URL       = "jdbc:sqlite:data/belvolin.db";

    // WINDOW SIZE
    public static final double SCENE_WIDTH  = 1400;
    public static final double SCENE_HEIGHT = 850;

    /**
     * Blocks until the dialog closes; only choosing Activate opens the activation screen, while
     * Cancel or closing the window leaves the current screen unchanged.
     */
    public static void show_limit_dialog( String title, String header_text, String content_text,
                                          Stage stage,
                                          Runnable on_back,
                                          Runnable on_activate )
    {
        // ButtonData.LEFT places this button on the left side of the dialog's button bar, apart
        // from Cancel.
        ButtonType activate_button = new ButtonType( "Activate", ButtonBar.ButtonData.LEFT );

        Alert alert = new Alert( Alert.AlertType.WARNING, content_text, activate_button, ButtonType.CANCEL );

        alert.setTitle( title );
        alert.setHeaderText( header_text );

        Optional<ButtonType> result = alert.showAndWait();

        // Identity comparison works because the alert returns the same ButtonType instance it was
        // given.
        if (result.isPresent() && result.get() == activate_button)
        {
            open_activation( stage, on_back, on_activate );
        }

    }

    private static void open_activation( Stage stage, Runnable on_back, Runnable on_activate )
    {
        ActivationScene scene = new ActivationScene( stage, on_back, on_activate );

        // Replaces the root of the existing scene, so the stage must already have a scene.
        stage.getScene().setRoot( scene.get_root() );

    }

    public static HBox create_footer()
    {
        TextField footer = new TextField( "Developed by Jordan Vale | support@vendor.example" );
        footer.setEditable( false );
        // The preferred width follows the text length, keeping the whole footer line visible
        // inside the centered box.
        footer.setPrefColumnCount( footer.getText().length() );
        footer.getStyleClass().setAll( "footer_field" );
        footer.setFocusTraversable( false );

        HBox footer_box = new HBox( footer );
        footer_box.getStyleClass().setAll( "footer_box" );
        footer_box.setAlignment( Pos.CENTER );
        return footer_box;
    }

}
