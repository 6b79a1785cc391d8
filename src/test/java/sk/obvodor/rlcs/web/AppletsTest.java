package sk.obvodor.rlcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;
import static sk.obvodor.rlcs.web.editor.EditorTest.awaitDialog;
import static sk.obvodor.rlcs.web.editor.EditorTest.find;
import static sk.obvodor.rlcs.web.editor.EditorTest.message;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.obvodor.rlcs.RlcsServer;
import sk.obvodor.rlcs.agents.image.ImageLoaderAgent;
import sk.obvodor.rlcs.agents.image.ImageServerAgent;
import sk.obvodor.rlcs.agents.os.FileLoaderAgent;
import sk.obvodor.rlcs.web.display.Display;
import sk.obvodor.rlcs.web.spaceview.SpaceView;
import standin.AppletHost;

/** The applets, each in the host that AppletHost gives it, against a running server. */
class AppletsTest {
  @TempDir
  static Path dir;
  static RlcsServer server;
  static int imagePort;

  @BeforeAll
  static void start() throws Exception {
    BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 40; x++)
      for (int y = 0; y < 30; y++)
        red.setRGB(x, y, Color.RED.getRGB());
    ImageIO.write(red, "png", dir.resolve("red.png").toFile());
    Files.writeString(dir.resolve("text.txt"), "shown in the applet");
    imagePort = RlcsServer.freePort();
    server = RlcsServer.startWith(dir, config(
        agent(FileLoaderAgent.Cfg.class, "path", dir.resolve("text.txt").toString(), "fileType", "TEXT", "charset",
            "UTF-8", "blockContent", "text"),
        agent(FileLoaderAgent.Cfg.class, "path", dir.resolve("red.png").toString(), "blockContent", "raw"),
        agent(ImageLoaderAgent.Cfg.class, "blockRawData", "raw", "blockImage", "image"),
        agent(ImageServerAgent.Cfg.class, "listenAddress", "localhost", "listenPort", String.valueOf(imagePort),
            "blockImage", "image")));
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void displayShowsTheImageStream() throws Exception {
    Display display = (Display) AppletHost.show(Display.class.getName(), "port=" + imagePort, "bgcolor=00ff00");
    try {
      BufferedImage shown = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
      long end = System.currentTimeMillis() + 15000;
      Color c;
      do {
        assertTrue(System.currentTimeMillis() < end, "no image shown");
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> display.paint(shown.getGraphics()));
        c = new Color(shown.getRGB(10, 10));
      } while (!(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60));
      assertEquals(Color.GREEN.getRGB(), shown.getRGB(100, 100)); // the background beside it
    } finally {
      display.stop();
      SwingUtilities.getWindowAncestor(display).dispose();
    }
  }

  @Test
  void spaceViewReadsABlockAndAsksForAMissingName() throws Exception {
    server.awaitBlock("text", "shown in the applet");
    SpaceView view = (SpaceView) AppletHost.show(SpaceView.class.getName(), "port=" + server.port);
    try {
      JTextField name = find(view, JTextField.class);
      JButton load = find(view, JButton.class);
      JTextArea result = find(view, JTextArea.class);
      SwingUtilities.invokeAndWait(() -> {
        name.setText("text");
        load.doClick();
      });
      assertTrue(result.getText().contains(">shown in the applet</value>"), result.getText());

      SwingUtilities.invokeLater(() -> {
        name.setText("");
        load.doClick();
      });
      assertEquals("Fill the block name!", message(awaitDialog()));
    } finally {
      SwingUtilities.getWindowAncestor(view).dispose();
    }
  }
}
