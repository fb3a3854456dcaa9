package com.belvolin;

import com.belvolin.apps.invoicemanager.database.InvoiceDatabase;
import com.belvolin.licensing.LicenseManager;
import com.belvolin.scenes.HomeScene;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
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
        
        VBox temp =  new VBox(20, new Label("BelvoLin"));
        temp.setAlignment(Pos.CENTER);
        temp.setPadding(new Insets(40));
        
        HomeScene home = new HomeScene(stage);
        
        Scene  scene = new Scene(home.get_root());
        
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
