/*
 * Starts the JavaFX desktop application: start first creates the invoice tables, then wraps the
 * home screen's root node in a Scene, attaches the stylesheet and shows the stage maximized, so
 * the tables exist before any screen is built.
 */
package com.belvolin;

import com.belvolin.apps.invoicemanager.database.InvoiceDatabase;
import com.belvolin.licensing.LicenseManager;
import com.belvolin.scenes.HomeScene;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

public class BelvoLin extends Application
{
    private LicenseManager license_manager;
    
    private Button activate_button;
    private Button fresh_start_button;
    
    @Override
    public void start(Stage stage)
    {
        InvoiceDatabase.initialize();
        
        HomeScene home = new HomeScene(stage);
        
        Scene  scene = new Scene(home.get_root());
        
        // If the stylesheet is missing from the classpath, getResource returns null and this line
        // throws before the window appears.
        scene.getStylesheets().addAll(BelvoLin.class.getResource("/com/belvolin/styles/styles.css").toExternalForm());
        
        stage.setScene(scene);
        stage.setTitle("BelvoLin");
        stage.show();
        stage.setMaximized(true);
    }
    
    public static void main(String[] args)
    {
        launch(args);
    }
}
