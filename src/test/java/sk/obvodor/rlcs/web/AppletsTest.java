/*
 * Starts one RlcsServer that loads a text file into the block text. Each red PNG, 40×30 and 40×10,
 * passes through a file loader, an image loader and an image server on its own free port. Display
 * and SpaceView run inside AppletHost against this server, and the tests check what they paint or
 * show. awaitRed polls by painting the display into an off-screen image on the Swing thread. Each
 * test disposes the applet's window in a finally block, so a failed assertion leaves no window
 * open.
 */
package sk.obvodor.rlcs.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;
import static sk.obvodor.rlcs.web.editor.EditorTest.awaitDialog;
import static sk.obvodor.rlcs.web.editor.EditorTest.find;
import static sk.obvodor.rlcs.web.editor.EditorTest.message;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
  /**
   * Ports of the image servers for the 40×30 and the 40×10 pictures.
   */
  static int imagePort, widePort;

  /** A red picture of the size, loaded and served on the port. */
  static String red(String name, int width, int height, int port) throws Exception {
    BufferedImage red = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++)
        red.setRGB(x, y, Color.RED.getRGB());
    ImageIO.write(red, "png", dir.resolve(name + ".png").toFile());
    // The file's bytes go into raw/name, are decoded into the block name, and are served on the
    // port. The three agent strings are joined, so config takes them alongside other agents.
    return agent(FileLoaderAgent.Cfg.class, "path", dir.resolve(name + ".png").toString(), "blockContent", "raw/" + name)
        + agent(ImageLoaderAgent.Cfg.class, "blockRawData", "raw/" + name, "blockImage", name)
        + agent(ImageServerAgent.Cfg.class, "listenAddress", "localhost", "listenPort", String.valueOf(port),
            "blockImage", name);
  }

  @BeforeAll
  static void start() throws Exception {
    // SpaceView later looks for this exact text in the block.
    Files.writeString(dir.resolve("text.txt"), "shown in the applet");
    imagePort = RlcsServer.freePort();
    widePort = RlcsServer.freePort();
    server = RlcsServer.startWith(dir, config(
        agent(FileLoaderAgent.Cfg.class, "path", dir.resolve("text.txt").toString(), "fileType", "TEXT", "charset",
            "UTF-8", "blockContent", "text"),
        red("image", 40, 30, imagePort), red("wide", 40, 10, widePort)));
  }

  /** Paints the display till the point shows red, and answers what it painted. */
  static BufferedImage awaitRed(Display display, int x, int y) throws Exception {
    // The buffer takes the display's size at the time of the call. Each loop iteration repaints
    // all of it.
    BufferedImage shown = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
    // The deadline is 15 s, with a 200 ms pause before each paint.
    long end = System.currentTimeMillis() + 15000;
    Color c;
    do {
      assertTrue(System.currentTimeMillis() < end, "no image shown");
      Thread.sleep(200);
      // Painting waits on the event thread, so the buffer is complete before the pixel is read.
      SwingUtilities.invokeAndWait(() -> display.paint(shown.getGraphics()));
      c = new Color(shown.getRGB(x, y));
    } while (!(c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60));
    return shown;
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void displayShowsTheImageStream() throws Exception {
    // The 40×30 picture is unscaled. So (10, 10) must turn red, while (100, 100), beyond its
    // edges, must show the green bgcolor.
    Display display = (Display) AppletHost.show(Display.class.getName(), "port=" + imagePort, "bgcolor=00ff00");
    try {
      BufferedImage shown = awaitRed(display, 10, 10);
      assertEquals(Color.GREEN.getRGB(), shown.getRGB(100, 100)); // the background beside it
    } finally {
      display.stop();
      SwingUtilities.getWindowAncestor(display).dispose();
    }
    // scaled to the width and centred, a wide picture fills the middle band
    display = (Display) AppletHost.show(Display.class.getName(), "port=" + widePort, "bgcolor=00ff00",
        "scaleImage=true", "centerImage=true");
    try {
      BufferedImage shown = awaitRed(display, display.getWidth() / 2, display.getHeight() / 2);
      assertEquals(Color.GREEN.getRGB(), shown.getRGB(display.getWidth() / 2, 5));
    } finally {
      display.stop();
      SwingUtilities.getWindowAncestor(display).dispose();
    }
  }

  @Test
  void displayTriesAgainAfterAConnectThatCannotStart() throws Exception {
    // The applet reports its errors on System.err. They are captured here and the stream is
    // restored in the finally block.
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    // 70000 is above 65535, so creating the socket throws IllegalArgumentException with "port out
    // of range".
    Display display = (Display) AppletHost.show(Display.class.getName(), "port=70000");
    try {
      // For 2.2 s the applet keeps running against the bad port. Its output must show the range
      // error and no NullPointerException.
      Thread.sleep(2200);
    } finally {
      display.stop();
      SwingUtilities.getWindowAncestor(display).dispose();
      System.setErr(err);
    }
    assertTrue(printed.toString().contains("port out of range"), printed.toString());
    assertFalse(printed.toString().contains("NullPointerException"), printed.toString());
  }

  @Test
  void spaceViewReadsABlockAndAsksForAMissingName() throws Exception {
    server.awaitBlock("text", "shown in the applet");
    // SpaceView is pointed at the server's own command port.
    SpaceView view = (SpaceView) AppletHost.show(SpaceView.class.getName(), "port=" + server.port);
    try {
      JTextField name = find(view, JTextField.class);
      JButton load = find(view, JButton.class);
      JTextArea result = find(view, JTextArea.class);
      // The result is read right after invokeAndWait, so the load is expected to finish within
      // doClick.
      SwingUtilities.invokeAndWait(() -> {
        name.setText("text");
        load.doClick();
      });
      assertTrue(result.getText().contains(">shown in the applet</value>"), result.getText());

      // With an empty name, a modal dialog opens and would block invokeAndWait. So the click is
      // queued and awaitDialog polls for the dialog from the test thread.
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
