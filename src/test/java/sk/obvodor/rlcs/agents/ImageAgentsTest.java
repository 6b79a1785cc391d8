/*
 * One server, started once before all tests, loads picture files and runs the image filters and
 * camera agents on them. Each picture is loaded by a FileLoaderAgent and ImageLoaderAgent pair.
 * Each result is published on its own ImageServerAgent port. Tests read a frame from that port and
 * compare its pixels with values computed from the source picture. The ports map, filled while the
 * configuration is built, ties block names to ports, so served must run before image is used. The
 * tests share files and the server, and one of them rewrites stream.png. The last test starts its
 * own empty server to check that PUTCFG refuses invalid agent fields.
 */
package sk.obvodor.rlcs.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;
import static sk.obvodor.rlcs.RlcsServer.imageServer;
import static sk.obvodor.rlcs.RlcsServer.streamedImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.obvodor.rlcs.RlcsServer;
import sk.obvodor.rlcs.agents.beh.PathAgent;
import sk.obvodor.rlcs.agents.camera.ImageTransformAgent;
import sk.obvodor.rlcs.agents.camera.ViewPosAgent;
import sk.obvodor.rlcs.agents.image.ConvolutionAgent;
import sk.obvodor.rlcs.agents.image.GrayScaleAgent;
import sk.obvodor.rlcs.agents.image.ImageLoaderAgent;
import sk.obvodor.rlcs.agents.image.ImageServerAgent;
import sk.obvodor.rlcs.agents.image.InvertAgent;
import sk.obvodor.rlcs.agents.image.SobelAgent;
import sk.obvodor.rlcs.agents.image.TransformAgent;
import sk.obvodor.rlcs.agents.image.TresholdAgent;
import sk.obvodor.rlcs.agents.os.FileLoaderAgent;

/**
 * Image agents on a 6 x 5 picture (small.png) and on a 600 x 500 camera picture, white with a blue
 * square round pixel (300, 250), where the detection file puts robot 1: lab (750, 600).
 */
class ImageAgentsTest {
  @TempDir
  static Path dir;
  static RlcsServer server;
  static BufferedImage small;
  static Map<String, Integer> ports = new HashMap<>();

  /**
   * Two agents per picture: the raw file bytes go to "raw/" plus the name, and the decoded image
   * goes to the block with the plain name.
   */
  static String load(String file, String image) {
    return agent(FileLoaderAgent.Cfg.class, "path", dir.resolve(file).toString(), "blockContent", "raw/" + image)
        + agent(ImageLoaderAgent.Cfg.class, "blockRawData", "raw/" + image, "blockImage", image);
  }

  /**
   * Puts the source and target image fields first and appends any further name/value pairs after
   * them.
   */
  static String filter(Class<?> cfgClass, String source, String target, String... more) {
    return agent(cfgClass, RlcsServer.fields(new String[] { "blockSourceImage", source, "blockTargetImage", target }, more));
  }

  /**
   * Reserves a fresh port for each block and records it in ports. Each server streams PNG frames
   * prefixed with their length and a newline, the format streamedImage reads.
   */
  static String served(String... blocks) throws Exception {
    StringBuilder agents = new StringBuilder();
    for (String block : blocks) {
      ports.put(block, RlcsServer.freePort());
      agents.append(imageServer(ports.get(block), block));
    }
    return agents.toString();
  }

  static BufferedImage image(String block) throws Exception {
    return streamedImage(ports.get(block));
  }

  static void writePng(String file, BufferedImage image) throws Exception {
    ImageIO.write(image, "png", dir.resolve(file).toFile());
  }

  @BeforeAll
  static void start() throws Exception {
    // Each channel depends on the pixel position, so every pixel differs; for example, (2, 3) is
    // red 80, green 150, blue 120.
    small = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 6; x++)
      for (int y = 0; y < 5; y++)
        small.setRGB(x, y, new Color(x * 40, y * 50, 100 + x * 10).getRGB());
    writePng("small.png", small);
    // stream.png starts as the same picture and is replaced later in the streaming test.
    writePng("stream.png", small);
    BufferedImage camera = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = camera.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 600, 500);
    g.setColor(Color.BLUE);
    // The 21 x 21 square spans pixels 290 to 310 on each axis and is centred on (300, 250), the
    // robot's detected pixel.
    g.fillRect(290, 240, 21, 21);
    writePng("camera.png", camera);
    // A 1500 x 1500 picture at 3 bytes per pixel makes the 6.75 MB BMP frame used for the
    // slow-client check.
    writePng("big.png", new BufferedImage(1500, 1500, BufferedImage.TYPE_INT_RGB));
    // a JPEG picture whose end marker is missing
    ImageIO.write(small, "jpg", dir.resolve("whole.jpg").toFile());
    byte[] jpeg = Files.readAllBytes(dir.resolve("whole.jpg"));
    // Dropping the last two bytes removes the JPEG's end marker while keeping the picture data.
    Files.write(dir.resolve("cut.jpg"), Arrays.copyOf(jpeg, jpeg.length - 2));
    Files.writeString(dir.resolve("text.txt"), "no picture here");
    // The lab configuration and the detection file come from RobotAgentsTest, which puts robot 1
    // at pixel (300, 250).
    Files.writeString(dir.resolve("vlabcfg.txt"), RobotAgentsTest.VLABCFG);
    Files.writeString(dir.resolve("robots.txt"), RobotAgentsTest.detection("[300 250 0.0]"));
    // These two ports are reserved by hand because their servers use the default frame prefix
    // rather than the one served sets up.
    ports.put("stream", RlcsServer.freePort());
    ports.put("big", RlcsServer.freePort());

    // The configuration chains filters: gray is built from small, and sobel and bw are then built
    // from gray. The camera picture feeds both the lab transform and the view drawing.
    server = RlcsServer.startWith(dir, config(load("small.png", "small"), load("text.txt", "bad"),
        load("camera.png", "camera"), load("stream.png", "stream"), load("big.png", "big"), load("cut.jpg", "cut"),
        filter(GrayScaleAgent.Cfg.class, "small", "gray"),
        filter(InvertAgent.Cfg.class, "small", "inv"),
        filter(ConvolutionAgent.Cfg.class, "small", "conv", "matrixWidth", "1", "matrixHeight", "1", "matrixData", "0.5"),
        filter(SobelAgent.Cfg.class, "gray", "sobel"),
        filter(TransformAgent.Cfg.class, "small", "trans", "interpolation", "NEAREST", "scaleX", "2", "outputWidth", "12"),
        filter(TresholdAgent.Cfg.class, "gray", "bw"),
        RobotAgentsTest.readDetection(dir, "robots.txt", "detectionData"),
        RobotAgentsTest.identify("detectionData"),
        RobotAgentsTest.path("400:300 1100:900"),
        filter(ImageTransformAgent.Cfg.class, "camera", "lab", "blockDetectionData", "detectionData",
            "interpolation", "NEAREST", "outputWidth", "750", "outputHeight", "600"),
        filter(ViewPosAgent.Cfg.class, "camera", "view", "blocksPosition", "actualPos/robot1", "blocksDestination",
            "destination/robot1"),
        served("small", "gray", "inv", "conv", "sobel", "trans", "bw", "lab", "view"),
        agent(ImageServerAgent.Cfg.class, "listenAddress", "localhost", "listenPort", String.valueOf(ports.get("stream")),
            "imageFormat", "png", "blockImage", "stream"),
        agent(ImageServerAgent.Cfg.class, "listenAddress", "localhost", "listenPort", String.valueOf(ports.get("big")),
            "imageFormat", "bmp", "blockImage", "big")));
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  /**
   * Weighted sum truncated to int; for pixel (2, 3): 80 * 0.2125 + 150 * 0.7154 + 120 * 0.0721 =
   * 132.96, giving 132.
   */
  static int gray(int rgb) {
    Color c = new Color(rgb);
    return (int) (c.getRed() * 0.2125 + c.getGreen() * 0.7154 + c.getBlue() * 0.0721);
  }

  @Test
  void imageLoaderTurnsImageBytesIntoAnImageAndLogsOtherBytes() throws Exception {
    BufferedImage image = image("small");
    for (int x = 0; x < 6; x++)
      for (int y = 0; y < 5; y++)
        assertEquals(small.getRGB(x, y), image.getRGB(x, y));
    // text.txt holds no picture, so the loader logs the format error and the "bad" block is never
    // written.
    server.awaitLog("The image file is in unknown format.");
    assertTrue(server.readSpace("bad").startsWith("error"));
    // Even without its end marker, the cut JPEG still yields an image in its block.
    server.awaitBlock("cut", "xclass=\"java.awt.image.BufferedImage\"");
  }

  @Test
  void grayScaleInvertAndConvolutionFilterEachPixel() throws Exception {
    BufferedImage gray = image("gray"), inv = image("inv"), conv = image("conv");
    assertEquals(BufferedImage.TYPE_BYTE_GRAY, gray.getType());
    for (int x = 0; x < 6; x++)
      for (int y = 0; y < 5; y++) {
        Color c = new Color(small.getRGB(x, y));
        // The grey image has a single band, so sample 0 is the whole grey value.
        assertEquals(gray(small.getRGB(x, y)), gray.getRaster().getSample(x, y, 0));
        assertEquals(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()).getRGB(), inv.getRGB(x, y));
        Color half = new Color(conv.getRGB(x, y));
        // A 1 x 1 kernel of 0.5 halves each channel; a difference of 1 is allowed for rounding,
        // for example red 80 may come out as 40 or 39.
        assertTrue(Math.abs(half.getRed() - c.getRed() / 2) <= 1 && Math.abs(half.getBlue() - c.getBlue() / 2) <= 1);
      }
  }

  @Test
  void sobelAndTresholdWorkOnTheGrayImage() throws Exception {
    BufferedImage gray = image("gray"), sobel = image("sobel"), bw = image("bw");
    int[][] g = new int[6][5];
    for (int x = 0; x < 6; x++)
      for (int y = 0; y < 5; y++) {
        g[x][y] = gray.getRaster().getSample(x, y, 0);
        // The threshold is 100: grey values below it give sample 0, and all others give 1.
        assertEquals(g[x][y] < 100 ? 0 : 1, bw.getRaster().getSample(x, y, 0));
      }
    // The Sobel sums at interior pixel (2, 2) use only its 3 x 3 neighbourhood, so how the image
    // edges are handled does not matter. h compares column 1 with column 3, v compares row 1 with
    // row 3, and their sum is capped at 255.
    int h = Math.abs(g[1][1] + 2 * g[1][2] + g[1][3] - (g[3][1] + 2 * g[3][2] + g[3][3]));
    int v = Math.abs(g[1][1] + 2 * g[2][1] + g[3][1] - (g[1][3] + 2 * g[2][3] + g[3][3]));
    assertEquals(Math.min(h + v, 255), sobel.getRaster().getSample(2, 2, 0));
  }

  @Test
  void transformAgentScalesTheImage() throws Exception {
    BufferedImage trans = image("trans");
    assertEquals(12, trans.getWidth());
    // With scaleX 2 and nearest-neighbour sampling, output column x takes source column x / 2; for
    // example, column 5 comes from column 2.
    for (int x = 0; x < 12; x++)
      assertEquals(small.getRGB(x / 2, 3), trans.getRGB(x, 3));
  }

  @Test
  void imageTransformAgentMapsTheCameraImageIntoTheLab() throws Exception {
    BufferedImage lab = image("lab");
    assertEquals(750, lab.getWidth());
    // The 750 x 600 output covers the 1500 x 1200 mm lab at 2 mm per pixel, with rows counted down
    // from lab y = 1200. So pixel (375, 300) is lab (750, 600), where the blue square lands.
    assertEquals(Color.BLUE.getRGB(), lab.getRGB(375, 300)); // lab (750, 600)
    assertEquals(Color.WHITE.getRGB(), lab.getRGB(100, 100)); // lab (200, 1000)
  }

  @Test
  void viewPosAgentDrawsPositionsAndDestinationsOnACopy() throws Exception {
    // Waiting for the path's first point (400, 300) ensures that the view already has a
    // destination to draw.
    server.awaitBlock("destination/robot1", "x=\"400.0\"");
    BufferedImage view = image("view");
    assertEquals(Color.RED.getRGB(), view.getRGB(300, 250)); // robot 1
    assertEquals(Color.RED.getRGB(), view.getRGB(160, 375)); // its destination, lab (400, 300)
    assertEquals(Color.WHITE.getRGB(), view.getRGB(500, 50));
  }

  /** One frame: the header lines, the image and the suffix. */
  static BufferedImage frame(DataInputStream in) throws Exception {
    // The header text is fixed; comparing it byte for byte catches any shift in the framing before
    // the length is parsed.
    String expected = "\r\n===boundary===\r\nContent-Type: image/jpeg\r\nContent-Length: ";
    byte[] head = new byte[expected.length()];
    in.readFully(head);
    assertEquals(expected, new String(head, StandardCharsets.US_ASCII));
    StringBuilder length = new StringBuilder();
    for (int c; (c = in.read()) != '\r';)
      length.append((char) c);
    assertEquals('\n', in.read());
    assertEquals('\r', in.read());
    assertEquals('\n', in.read());
    // After the length come CR LF CR LF, then exactly that many image bytes, then a closing CR LF.
    byte[] data = new byte[Integer.parseInt(length.toString())];
    in.readFully(data);
    assertEquals('\r', in.read());
    assertEquals('\n', in.read());
    return ImageIO.read(new ByteArrayInputStream(data));
  }

  @Test
  void imageServerStreamsEachWriteToEveryClient() throws Exception {
    // streamedImage retries until a connection succeeds, so once it returns, the configured image
    // servers are listening.
    streamedImage(ports.get("small")); // the servers listen
    try (Socket a = new Socket("localhost", ports.get("stream")); Socket b = new Socket("localhost", ports.get("stream"))) {
      DataInputStream inA = new DataInputStream(a.getInputStream()), inB = new DataInputStream(b.getInputStream());
      // Each client gets the current 6-pixel-wide frame on connecting and the next frame only
      // after the file changes.
      assertEquals(6, frame(inA).getWidth());
      assertEquals(6, frame(inB).getWidth());
      // Rewriting the file makes the loader publish a 3 x 2 image, which both open clients must
      // receive.
      writePng("stream.png", new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB));
      assertEquals(3, frame(inA).getWidth());
      assertEquals(3, frame(inB).getWidth());
    }
    // a frame of 6.75 MB, more than the socket takes at once, reaches a client that reads late whole
    try (Socket late = new Socket("localhost", ports.get("big"))) {
      late.setSoTimeout(10000);
      // The client waits before reading while the server is already writing, so the whole frame
      // must arrive although it cannot fit in the socket buffer at once.
      Thread.sleep(1000);
      assertEquals(1500, frame(new DataInputStream(late.getInputStream())).getWidth());
    }
  }

  @Test
  void aConfigurationThatValidateRefusesIsRefused() throws Exception {
    // Started without -c, this server has no agents of its own, so each PUTCFG below is judged
    // only on the one element it carries.
    try (RlcsServer fresh = RlcsServer.start()) {
      // Each element breaks one rule. For example, a 2 x 1 matrix given three values is refused,
      // while the same matrix given two values is accepted at the end.
      String[] refused = {
          filter(ConvolutionAgent.Cfg.class, "a", "b", "matrixWidth", "2", "matrixHeight", "1", "matrixData", "1 2 3"),
          filter(GrayScaleAgent.Cfg.class, "a", "b", "outputImageType", "RGB"),
          filter(SobelAgent.Cfg.class, "a", "b", "outputWidth", "10"),
          filter(TransformAgent.Cfg.class, "a", "b", "outputImageType", "GRAY"),
          filter(TresholdAgent.Cfg.class, "a", "b", "inputImageType", "RGB"),
          agent(ImageServerAgent.Cfg.class, "imageFormat", "nope"),
          // the fields' own @Limited and @Required checks
          filter(ConvolutionAgent.Cfg.class, "a", "b", "matrixWidth", "11", "matrixHeight", "1", "matrixData",
              "1 1 1 1 1 1 1 1 1 1 1"),
          agent(ConvolutionAgent.Cfg.class, "blockSourceImage", "a", "matrixWidth", "1", "matrixHeight", "1",
              "matrixData", "1"),
          agent(ImageServerAgent.Cfg.class, "listenPort", "70000"),
          agent(FileLoaderAgent.Cfg.class, "blockContent", "c") };
      for (String agent : refused)
        assertEquals("ERR\n", fresh.send("PUTCFG", config(agent)), agent);
      assertEquals("OK\n", fresh.send("PUTCFG", config(filter(ConvolutionAgent.Cfg.class, "a", "b", "matrixWidth", "2",
          "matrixHeight", "1", "matrixData", "1 2"))));
    }
  }
}
