/*
 * Shows a JavaFX WebView inside Swing through a JFXPanel. addToPanel adds the panel and builds the
 * scene on the JavaFX thread, and both updatePreview methods queue a URL or HTML load on that same
 * thread. addToPanel must run first, since webview is only created there and queued tasks run in
 * order.
 */
package com.fendanex.plugins.tables;

import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import javax.swing.JPanel;

public class JFXPreviewPanel
{

  JFXPanel fxPanel = new JFXPanel();
  private WebView webview;

  public JFXPreviewPanel()
  {
    super();
  }

  void addToPanel(JPanel p, Object constraints)
  {
    p.add(fxPanel);
    // Keeps the JavaFX runtime alive when its last window closes, so later runLater tasks still
    // run.
    Platform.setImplicitExit(false);
    Platform.runLater(new Runnable()
    {
      @Override
      public void run()
      {
        BorderPane borderPane = new BorderPane();
        webview = new WebView();
        borderPane.setCenter(webview);
        // The scene starts at 450 by 450 pixels.
        Scene scene = new Scene(borderPane, 450, 450);
        fxPanel.setScene(scene);
      }
    });
  }

  void updatePreview(URL url)
  {
    Platform.runLater(new Runnable()
    {
      @Override
      public void run()
      {
        webview.getEngine().load(url.toString());
      }
    });
  }

  void updatePreview(String content)
  {
    Platform.runLater(new Runnable()
    {
      @Override
      public void run()
      {
       webview.getEngine().loadContent(content);
      }
    });
  }

}
