package com.fendanex.plugins.tables;

import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
    /* The JFXPanel starts JavaFX, which can fail on a thread of its own (e.g. without GTK): wait until it runs */
    CountDownLatch running = new CountDownLatch(1);
    Thread probe = new Thread(() -> Platform.runLater(running::countDown));
    probe.setDaemon(true);
    probe.start();
    try
    {
      if (!running.await(5, TimeUnit.SECONDS))
        throw new UnsupportedOperationException("JavaFX did not start");
    }
    catch (InterruptedException e)
    {
      throw new UnsupportedOperationException(e);
    }
  }

  void addToPanel(JPanel p, Object constraints)
  {
    p.add(fxPanel);
    Platform.setImplicitExit(false);
    Platform.runLater(new Runnable()
    {
      @Override
      public void run()
      {
        BorderPane borderPane = new BorderPane();
        webview = new WebView();
        borderPane.setCenter(webview);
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
