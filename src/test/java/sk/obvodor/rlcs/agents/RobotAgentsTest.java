/*
 * Two servers, drive and obstacle, are started before all tests, each with its own temporary
 * directory holding a lab configuration and detection files; the imitate test starts a third.
 * Detection files give robots as image pixels with a heading. ReadDetectionAgent maps them to lab
 * millimetres through three reference points paired with the points in VLABCFG. Other agents then
 * pass positions, collisions and movements through named blocks, ending at a robot connection
 * whose commands appear in the server log. Tests poll blocks and the log rather than sleeping a
 * fixed time, except where they check that something does not happen.
 */
package sk.obvodor.rlcs.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.obvodor.rlcs.RlcsServer;
import sk.obvodor.rlcs.agents.beh.FollowAgent;
import sk.obvodor.rlcs.agents.beh.ImitateAgent;
import sk.obvodor.rlcs.agents.beh.PathAgent;
import sk.obvodor.rlcs.agents.beh.RoamAgent;
import sk.obvodor.rlcs.agents.camera.ReadDetectionAgent;
import sk.obvodor.rlcs.agents.robot.ApproachAgent;
import sk.obvodor.rlcs.agents.robot.AvoidAgent;
import sk.obvodor.rlcs.agents.robot.CollisionAgent;
import sk.obvodor.rlcs.agents.robot.ConnectionAgent;
import sk.obvodor.rlcs.agents.robot.IdentifyAgent;
import sk.obvodor.rlcs.agents.robot.MovementAgent;
import sk.obvodor.rlcs.agents.robot.OdometryAgent;
import sk.obvodor.rlcs.agents.space.CopierAgent;

/**
 * Camera detection, robot and behaviour agents, on the native stand-ins. The reference points map
 * image pixel (100, 100) to the lab's (0, 0), one pixel being 3.75 mm across and 4 mm down.
 * "drive": robot 1 at (750, 160) faces the wall at y = 0 and drives toward (750, 60) till the
 * collision stops it. "obstacle": robot 1 at (750, 600) faces +x with two other robots just ahead.
 * The imitate test's own server drives robot 1 from (750, 600) along the x axis, to and fro.
 */
class RobotAgentsTest {
  @TempDir
  static Path driveDir, obstacleDir, imitateDir;
  static RlcsServer drive, obstacle;

  /**
   * The three lab points (0, 0), (1500, 0) and (0, 1200) pair with pixels (100, 100), (500, 100)
   * and (100, 400). 400 pixels then span 1500 mm (3.75 mm each), and 300 pixels span 1200 mm (4 mm
   * each).
   */
  static final String VLABCFG = "refpoint1_pos_x 1 0\nrefpoint1_pos_y 1 0\nrefpoint2_pos_x 1 1500\n"
      + "refpoint2_pos_y 1 0\nrefpoint3_pos_x 1 0\nrefpoint3_pos_y 1 1200\n";

  /**
   * Each robot line is "[x y heading]" in pixels. For example, [357 250 0] maps to lab x = (357 -
   * 100) * 3.75 = 963.75 and y = (250 - 100) * 4 = 600.
   */
  static String detection(String... robots) {
    return "Reference points\n[100 100]\n[500 100]\n[100 400]\nPositions of robots\n" + String.join("\n", robots)
        + "\nDetect time\n2026 12 17 12 0 0 0.5\nFrame download time\n12345678 5 7\n";
  }

  /**
   * Extra name/value pairs are appended after these defaults.
   */
  static String readDetection(Path dir, String file, String block, String... more) throws Exception {
    return agent(ReadDetectionAgent.Cfg.class, RlcsServer.fields(new String[] { "timerPeriodMs", "100000",
        "detectionFileURL", dir.resolve(file).toUri().toString(), "blockDetectionData", block }, more));
  }

  /**
   * Ties robot 1 to the detection block and names the blocks for its communication, history,
   * movement, detected position and actual position.
   */
  static String identify(String detection) {
    return agent(IdentifyAgent.Cfg.class, "robotNum", "1", "blockComm", "comm/robot1", "blockDetectionData", detection,
        "blockPosHistory", "posHistory/robot1", "blockMovement", "movement/robot1", "blockDetectedPos",
        "detectedPos/robot1", "blockActualPos", "actualPos/robot1");
  }

  static String collision(String detection) {
    return agent(CollisionAgent.Cfg.class, "robotNum", "1", "blockDetectionData", detection, "blockActualPos",
        "actualPos/robot1", "blockCollision", "collision/robot1");
  }

  static String path(String points) {
    return agent(PathAgent.Cfg.class, "path", points, "blockActualPos", "actualPos/robot1", "blockDestination",
        "destination/robot1");
  }

  /** Robot 1, as robots.txt in dir detects it, driven along the points, with the more agents beside it. */
  static String driving(Path dir, String points, String... more) throws Exception {
    return config(readDetection(dir, "robots.txt", "detectionData"),
        agent(ConnectionAgent.Cfg.class, "robotdPort", "3333", "blockComm", "comm/robot1"),
        identify("detectionData"),
        agent(OdometryAgent.Cfg.class, "blockComm", "comm/robot1", "blockDetectedPos", "detectedPos/robot1",
            "blockActualPos", "actualPos/robot1", "blockPosHistory", "posHistory/robot1", "blockCollision",
            "collision/robot1"),
        collision("detectionData"),
        agent(MovementAgent.Cfg.class, "blockMovement", "movement/robot1", "blockCollision", "collision/robot1",
            "blockComm", "comm/robot1"),
        agent(ApproachAgent.Cfg.class, "blockActualPos", "actualPos/robot1", "blockDestination", "destination/robot1",
            "blockMovement", "movement/robot1"),
        path(points), String.join("", more));
  }

  @BeforeAll
  static void startBoth() throws Exception {
    RlcsServer.write(driveDir, "vlabcfg.txt", VLABCFG);
    // Pixel (300, 140) is lab (750, 160). The path first heads to (750, 60), toward the wall at y
    // = 0.
    RlcsServer.write(driveDir, "robots.txt", detection("[300 140 -1.5708]"));
    // launchWith does not wait, so both servers start in parallel; the waits for "listening on
    // port" come after both launches.
    drive = RlcsServer.launchWith(driveDir, driving(driveDir, "750:60 750:600"));

    RlcsServer.write(obstacleDir, "vlabcfg.txt", VLABCFG);
    // The three robots land at lab (750, 600), (963.75, 600) and (787.5, 600), all on one line
    // ahead of robot 1.
    RlcsServer.write(obstacleDir, "robots.txt", detection("[300 250 0.0]", "[357 250 3.1416]", "[310 250 3.1]"));
    RlcsServer.write(obstacleDir, "still.txt", detection("[300 250 0.0]"));
    // The second reference point line cannot be parsed, so reading this file fails.
    RlcsServer.write(obstacleDir, "bad.txt", "Reference points\n[1 2]\nnot a point\n");
    obstacle = RlcsServer.launchWith(obstacleDir, config(
        readDetection(obstacleDir, "robots.txt", "detection/self", "singleRobot", "true"),
        readDetection(obstacleDir, "robots.txt", "detection/all"),
        readDetection(obstacleDir, "bad.txt", "detection/bad"),
        agent(ConnectionAgent.Cfg.class, "robot", "SIM2", "blockComm", "comm/robot2"),
        // odometry for a robot that is not detected, its detected position watched by a copier
        agent(OdometryAgent.Cfg.class, "id", "unseen", "blockComm", "comm/robot2", "blockDetectedPos", "detectedPos/unseen",
            "blockActualPos", "actualPos/unseen", "blockPosHistory", "posHistory/unseen", "blockCollision", "collision/unseen"),
        agent(CopierAgent.Cfg.class, "blockSource", "detectedPos/unseen", "blockTarget", "copy/unseen"),
        identify("detection/self"),
        readDetection(obstacleDir, "still.txt", "detection/still", "timerPeriodMs", "300"),
        agent(IdentifyAgent.Cfg.class, "robotNum", "2", "exclusive", "false", "blockComm", "comm/robot2",
            "blockDetectionData", "detection/still", "blockPosHistory", "posHistory/robot2", "blockMovement",
            "movement/robot2", "blockDetectedPos", "detectedPos/robot2", "blockActualPos", "actualPos/robot2"),
        collision("detection/all"),
        path("1300:600 1300:900"),
        agent(AvoidAgent.Cfg.class, "blockActualPos", "actualPos/robot1", "blockDestination", "destination/robot1",
            "blockMovement", "movement/robot1", "blockCollision", "collision/robot1"),
        agent(FollowAgent.Cfg.class, "blockFollowedPos", "actualPos/robot1", "blockDestination", "destination/follower"),
        agent(RoamAgent.Cfg.class, "blockActualPos", "actualPos/robot1", "blockDestination", "destination/roamer")));
    drive.awaitLog("listening on port");
    obstacle.awaitLog("listening on port");
  }

  @AfterAll
  static void stopBoth() {
    drive.close();
    obstacle.close();
  }

  @Test
  void readDetectionWritesTheRobotsInLabCoordinatesAndLogsAMalformedFile() throws Exception {
    // Waiting for 963.75 ensures that the second robot has been detected before the first robot's
    // attributes are checked.
    String all = obstacle.awaitBlock("detection/all", "963\\.75");
    assertTrue(all.contains("x=\"750.0\" y=\"600.0\" h=\"1.5707963"), all);
    assertTrue(all.contains("timestamp=\"12345\""), all);
    obstacle.awaitLog("parse error: expected reference point coordinates");
    assertTrue(obstacle.readSpace("detection/bad").startsWith("error"));
  }

  @Test
  void connectionAgentPublishesARobotAtThePortOrThePredefinedRobot() throws Exception {
    drive.awaitBlock("comm/robot1", "xclass=\"sk.obvodor.robot.Robot\"");
    drive.awaitLog("robot 0: connect 127.0.0.1:3333");
    obstacle.awaitLog("robot 0: connect 127.0.0.1:3334");
    // Setting both robot and robotdPort is refused at startup, and the process exits with code 1.
    try (RlcsServer both = RlcsServer.launchWith(driveDir, config(agent(ConnectionAgent.Cfg.class, "robot", "SIM1",
        "robotdPort", "3333", "blockComm", "comm/robot1")))) {
      assertEquals(1, both.awaitExit());
      assertTrue(both.log().contains("Either robot or robotdPort (but not both) must be set."), both.log());
    }
  }

  @Test
  void identifyAgentMarksItsRobotAndWritesItsPositions() throws Exception {
    // IdentifyAgent's mark shows up on its robot's entry in the detection block, naming the robot
    // and its actual-position block.
    obstacle.awaitBlock("detection/self", "robotNum=\"1\" blockActualPos=\"actualPos/robot1\"");
    obstacle.awaitBlock("detectedPos/robot1", "x=\"750.0\" y=\"600.0\"");
    obstacle.awaitBlock("actualPos/robot1", "x=\"750.0\" y=\"600.0\"");
    obstacle.awaitBlock("posHistory/robot1", "timestamp=");

    // robot 2 stands still; of two detections beside it, the one with its heading far off is refused
    obstacle.awaitBlock("actualPos/robot2", "x=\"750.0\" y=\"600.0\"");
    // Robot 2 was detected with heading 0.0. Of the new detections, the one at pixel 301 with
    // heading 0.1 is accepted and gives x = 753.75. The one with heading 2.0 is refused.
    RlcsServer.write(obstacleDir, "still.tmp", detection("[300 250 2.0]", "[301 250 0.1]"));
    // The atomic move means the reader never sees a half-written detection file.
    Files.move(obstacleDir.resolve("still.tmp"), obstacleDir.resolve("still.txt"), StandardCopyOption.ATOMIC_MOVE);
    obstacle.awaitBlock("detection/still", "<item robotNum=\"2\"[^>]*>\\s*<position x=\"753.75\"");
  }

  @Test
  void odometryMovesTheActualPositionAsTheRobotDrives() throws Exception {
    drive.awaitBlock("detectedPos/robot1", "x=\"750.0\" y=\"160.0\"");
    // The robot was detected at y = 160 and drives toward y = 60, so an actual y from 100 to 149
    // shows that odometry has moved it.
    drive.awaitBlock("actualPos/robot1", "y=\"1[0-4]\\d\\.\\d+\"");
    // without a detected position yet, odometry waits for one
    obstacle.awaitBlock("comm/robot2", "sk.obvodor.robot.Robot");
    // Gives the odometry agent for the undetected robot time to act; no log line under its id
    // means it kept waiting.
    Thread.sleep(300);
    assertFalse(obstacle.log().contains("OdometryAgent [unseen]"), obstacle.log());
  }

  @Test
  void collisionAgentWritesTheWallsAndTheOtherRobots() throws Exception {
    // Once robot 1's actual position is in the 740s or 750s, the collision block must list four
    // wall items.
    drive.awaitBlock("collision/robot1", "<actualPos x=\"7[45]\\d[^>]*>[\\s\\S]*<walls[^>]*>(\\s*<item direction=[^>]*>){4}");
    obstacle.awaitBlock("collision/robot1", "<robots[^>]*>\\s*<item x=\"963.75\" y=\"600.0\"");
    // an unknown robot 37.5 mm ahead, facing back, is no mirror of robot 1 but an obstacle
    obstacle.awaitBlock("collision/robot1", "<item x=\"787.5\" y=\"600.0\"");
  }

  @Test
  void movementAgentDrivesTheRobotAndStopsItBeforeTheWall() throws Exception {
    drive.awaitLog("robot 0: fdspeed 99 99");
    drive.awaitLog("robot 0: fdspeed 0 0");
  }

  @Test
  void approachAndAvoidWriteTheirMovements() throws Exception {
    drive.awaitBlock("movement/robot1", "dir=\"FD\" lspeed=\"99\"");
    // Avoid's movement carries priority 1.0 and turns left or right, because robots stand ahead of
    // robot 1.
    obstacle.awaitBlock("movement/robot1", "priority=\"1.0\">\\s*<value[^>]* dir=\"(LT|RT)\"");
  }

  @Test
  void behaviourAgentsWriteDestinations() throws Exception {
    drive.awaitBlock("destination/robot1", "x=\"750.0\" y=\"60.0\"");
    // a live view of the followed Position, which has no fields of its own to show
    obstacle.awaitBlock("destination/follower", "xclass=\"sk.obvodor.rlcs.data.Position\\$Point2DAdapter\"");
    // The roamer writes a Point2D.Double, whose x attribute is pulled out and checked against the
    // bounds 115 to 1385.
    String roam = obstacle.awaitBlock("destination/roamer", "Point2D\\$Double");
    double x = Double.parseDouble(roam.replaceAll("(?s).* x=\"([^\"]+)\".*", "$1"));
    assertTrue(x >= 115 && x <= 1385, roam);
  }

  @Test
  void imitateAgentFollowsTheOtherRobotsHistory() throws Exception {
    // robot 1 keeps driving along the x axis, longer than the 5 s an agent waits after a failed act
    RlcsServer.write(imitateDir, "vlabcfg.txt", VLABCFG);
    RlcsServer.write(imitateDir, "robots.txt", detection("[300 250 0.0]"));
    // The path sends robot 1 to x = 1300 and back to 400, so it keeps moving and ImitateAgent at
    // log level 2 has a history to follow and log.
    try (RlcsServer imitate = RlcsServer.launchWith(imitateDir, driving(imitateDir, "1300:600 400:600",
        agent(ImitateAgent.Cfg.class, "id", "imitator", "logLevel", "2", "blockTargetHistory", "posHistory/robot1",
            "blockActualPos", "actualPos/robot1", "blockMovement", "movement/imitator")))) {
      imitate.awaitLog("ImitateAgent [imitator] - movement FD");
    }
  }
}
