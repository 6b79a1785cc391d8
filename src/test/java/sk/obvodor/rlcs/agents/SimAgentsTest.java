/*
 * Starts four child JVMs, two Simd and two ImgGen servers, each on its own free port, and one
 * RlcsServer that connects simulator detection agents, simulator image loaders and ImgGen image
 * loaders to them. Image servers then stream the image/sim, image/gen and image/raw blocks. All
 * tests but one share this server and these processes, which stop() closes and destroys after the
 * last test. The test of stopping in time builds its own second server against a socket that never
 * answers.
 */
package sk.obvodor.rlcs.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;
import static sk.obvodor.rlcs.RlcsServer.imageServer;
import static sk.obvodor.rlcs.RlcsServer.streamedImage;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.obvodor.rlcs.RlcsServer;
import sk.obvodor.rlcs.agents.sim.ImageLoaderImgGenAgent;
import sk.obvodor.rlcs.agents.sim.ImageLoaderSimAgent;
import sk.obvodor.rlcs.agents.sim.SimDetectionAgent;
import sk.obvodor.rlcs.agents.sim.SimDetectionAgent2;
import standin.ImgGen;
import standin.Simd;

/**
 * The simulator agents against the simd and imgGen stand-ins. The still simd holds a red turtle at
 * (500, 400) mm and a green one at (1000, 800), both heading along +y; the moving one drives its
 * turtle along +y at 200 mm/s.
 */
class SimAgentsTest {
  @TempDir
  static Path dir;
  /**
   * Every launched process is kept here so that stop() can destroy it.
   */
  static List<Process> standIns = new ArrayList<>();
  static RlcsServer server;
  /**
   * Free ports for the three image servers, which tests read back through streamedImage.
   */
  static int simImagePort, genImagePort, rawImagePort;
  /**
   * The picture written to served.png for both ImgGen processes, and the expected value for every
   * pixel in the ImgGen test.
   */
  static BufferedImage served;

  /**
   * Takes a free port, puts "-p" and that port ahead of the given arguments, runs main in a new
   * JVM that shares this console, and returns the port so the config can point agents at it.
   */
  static int startStandIn(Class<?> main, String... args) throws Exception {
    int port = RlcsServer.freePort();
    List<String> all = new ArrayList<>(Arrays.asList("-p", String.valueOf(port)));
    all.addAll(Arrays.asList(args));
    standIns.add(new ProcessBuilder(RlcsServer.javaCommand(main, all)).inheritIO().start());
    return port;
  }

  /**
   * Every simulator image agent draws a 750×600 image, so the pixel checks below depend on these
   * two sizes.
   */
  static String simImage(int simdPort, String image, String positions) {
    return agent(ImageLoaderSimAgent.Cfg.class, "simdHost", "localhost", "simdPort", String.valueOf(simdPort),
        "imageWidth", "750", "imageHeight", "600", "blockImage", image, "blockPositions", positions);
  }

  @BeforeAll
  static void start() throws Exception {
    served = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 5; x++)
      for (int y = 0; y < 4; y++)
        served.setRGB(x, y, x * 50 << 16 | y * 80 << 8 | 200);
    ImageIO.write(served, "png", dir.resolve("served.png").toFile());

    int still = startStandIn(Simd.class, "1:500:400:0:ff0000", "2:1000:800:0:00ff00");
    int moving = startStandIn(Simd.class, "-s", "200", "3:300:300:0:0000ff");
    int gen = startStandIn(ImgGen.class, dir.resolve("served.png").toString());
    int raw = startStandIn(ImgGen.class, "-raw", dir.resolve("served.png").toString());
    // Nothing listens on noSimd, so the second detection agent cannot connect and writes an error
    // into detection/none.
    int noSimd = RlcsServer.freePort();
    simImagePort = RlcsServer.freePort();
    genImagePort = RlcsServer.freePort();
    rawImagePort = RlcsServer.freePort();
    // SimDetectionAgent2 reads simPositions, which the simulator image loader for the still Simd
    // writes. The image/moving loader has no image server and is checked only through its
    // positions block.
    server = RlcsServer.startWith(dir, config(
        agent(SimDetectionAgent.Cfg.class, "simdHost", "localhost", "simdPort", String.valueOf(still),
            "blockDetectionData", "detection/simd"),
        agent(SimDetectionAgent.Cfg.class, "simdHost", "localhost", "simdPort", String.valueOf(noSimd),
            "timerPeriodMs", "100", "blockDetectionData", "detection/none"),
        simImage(still, "image/sim", "simPositions"),
        simImage(moving, "image/moving", "simPositions/moving"),
        agent(SimDetectionAgent2.Cfg.class, "timerPeriodMs", "500", "delayMs", "700", "blockPositions", "simPositions",
            "blockDetectionData", "detection/delayed"),
        agent(ImageLoaderImgGenAgent.Cfg.class, "imgGenHost", "localhost", "imgGenPort", String.valueOf(gen),
            "blockImage", "image/gen"),
        agent(ImageLoaderImgGenAgent.Cfg.class, "imgGenHost", "localhost", "imgGenPort", String.valueOf(raw),
            "rawImage", "true", "blockImage", "image/raw"),
        imageServer(simImagePort, "image/sim"), imageServer(genImagePort, "image/gen"),
        imageServer(rawImagePort, "image/raw")));
  }

  @AfterAll
  static void stop() {
    server.close();
    standIns.forEach(Process::destroy);
  }

  @Test
  void simDetectionAgentWritesTheTurtlesAndWithoutSimdNothing() throws Exception {
    // The pattern needs the red turtle's item to be followed directly by the green one's, so it
    // checks their order as well as their values.
    server.awaitBlock("detection/simd", "<position x=\"500.0\" y=\"400.0\" h=\"0.0\" />\\s*</item>\\s*<item>\\s*"
        + "<position x=\"1000.0\" y=\"800.0\"");
    // This gives the failing agent, with its 100 ms timer, several periods to write its error
    // first.
    Thread.sleep(500);
    assertTrue(server.readSpace("detection/none").startsWith("error"));
    assertTrue(!server.log().contains("died"), server.log());
  }

  @Test
  void simDetectionAgent2WritesThePositionsBlockDelayMsLater() throws Exception {
    String block = server.awaitBlock("detection/delayed", "x=\"1000.0\" y=\"800.0\"");
    // [\s\S]* is greedy, so group 1 is the first validFrom and group 2 is the last timestamp. With
    // timestamp 1000, validFrom must be at least 1700, because delayMs is 700.
    Matcher m = Pattern.compile("validFrom=\"(\\d+)\"[\\s\\S]*timestamp=\"(\\d+)\"").matcher(block);
    assertTrue(m.find(), block);
    assertTrue(Long.parseLong(m.group(1)) - Long.parseLong(m.group(2)) >= 700, block);
  }

  @Test
  void imageLoaderSimAgentDrawsTheDeskAndTheTurtlesWhereTheyStand() throws Exception {
    // This waits for the positions, so the streamed image already shows the turtles.
    server.awaitBlock("simPositions", "x=\"500.0\" y=\"400.0\"");
    BufferedImage image = streamedImage(simImagePort);
    // The pixel checks imply half a pixel per millimetre with y flipped in the 600-pixel height.
    // Lab (500, 400) lands at (250, 600 − 200) = (250, 400), lab (1000, 800) lands at (500, 200),
    // and each head lies 26 pixels up the image.
    assertEquals(750, image.getWidth());
    assertEquals(0xc0c0c0, image.getRGB(50, 50) & 0xffffff); // the desk
    assertEquals(0x000000, image.getRGB(250, 400) & 0xffffff); // the red turtle's body, lab (500, 400)
    assertEquals(0xff0000, image.getRGB(250, 374) & 0xffffff); // its head, ahead along +y
    assertEquals(0x00ff00, image.getRGB(500, 174) & 0xffffff); // the green one's head, lab (1000, 800)
  }

  @Test
  void imageLoaderSimAgentFollowsTheMovesOfTheTurtles() throws Exception {
    // x must stay 300.0, and y must reach 400 or more: three digits led by 4 to 9, or four digits
    // or more. So 512.3 matches and 398.0 does not. At 200 mm/s from 300, that takes about half a
    // second.
    server.awaitBlock("simPositions/moving", "x=\"300\\.0\\d*\" y=\"([4-9]\\d\\d|\\d{4,})\\.");
  }

  @Test
  void imageLoaderSimAgentStopsInTimeWhileSimdKeepsItWaiting() throws Exception {
    // A loopback socket on a free port, with a backlog of one, plays a Simd that accepts a
    // connection but sends nothing. The lone server's only agent is a simulator image loader aimed
    // at it.
    try (ServerSocket slowSimd = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        RlcsServer alone = RlcsServer.startWith(dir, config(simImage(slowSimd.getLocalPort(), "image", "positions")))) {
      // If the agent never connects, accept gives up after 15 s, so the test fails rather than
      // hangs.
      slowSimd.setSoTimeout(15000);
      try (Socket view = slowSimd.accept()) { // takes the view request and never answers it
        // The empty config stops the agent while it waits on the unanswered request. The log must
        // then lack "forcefully killing".
        assertEquals("OK\n", alone.send("PUTCFG", config()));
        assertFalse(alone.log().contains("forcefully killing"), alone.log());
      }
    }
  }

  @Test
  void imageLoaderImgGenAgentWritesTheServedImageEncodedAndRaw() throws Exception {
    // The encoded path (gen) and the raw path (raw) must both give back every pixel exactly, alpha
    // included.
    for (int port : new int[] { genImagePort, rawImagePort }) {
      BufferedImage image = streamedImage(port);
      for (int x = 0; x < 5; x++)
        for (int y = 0; y < 4; y++)
          assertEquals(served.getRGB(x, y), image.getRGB(x, y), "port " + port + " pixel " + x + "," + y);
    }
  }
}
