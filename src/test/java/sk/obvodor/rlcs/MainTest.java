/*
 * Starts the server as a separate process from a generated Scheduler configuration and checks its
 * TCP commands end to end. READSPACE shows a block once the agents have written it. GETCFG returns
 * the running configuration. PUTCFG swaps agents while leaving unchanged ones running, and refuses
 * malformed XML. A bad -p value falls back to the default port. Each test owns its server through
 * try-with-resources, so the process is destroyed when the test ends, even on failure.
 */
package sk.obvodor.rlcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;
import static sk.obvodor.rlcs.RlcsServer.textLoader;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.microstepmis.xplatform.X2O;

import sk.obvodor.rlcs.agents.os.FileLoaderAgent;
import sk.obvodor.rlcs.agents.space.CopierAgent;
import sk.obvodor.rlcs.agentspace.Scheduler;

class MainTest {
  @TempDir
  Path dir;

  /**
   * The copier always reads block "text", which is where each loader in these tests writes, so the
   * target block ends up holding the file's contents.
   */
  private String copier(String id, String target) {
    return agent(CopierAgent.Cfg.class, "id", id, "blockSource", "text", "blockTarget", target);
  }

  @Test
  void runsTheConfiguredAgentsAndAnswersGetcfgAndReadspace() throws Exception {
    Path file = RlcsServer.write(dir, "in.txt", "hello");
    // The loader reads in.txt into "text" and the copier copies that into "copy"; awaitBlock polls
    // until "hello" shows up there.
    String config = config(textLoader("loader", file, "text"), copier("copier", "copy"));
    try (RlcsServer server = RlcsServer.startWith(dir, config)) {
      String block = server.awaitBlock("copy", "hello");
      assertTrue(block.contains("name=\"copy\"") && block.contains("validTo=") && block.contains("priority=\"0.0\""), block);

      // a client that resets its connection before its command does not stop the server
      try (Socket reset = new Socket("localhost", server.port)) {
        // A linger time of 0 makes close send a reset instead of a normal close; the GETCFG below
        // only succeeds if the server survived it.
        reset.setSoLinger(true, 0);
      }

      // Both configurations are parsed with X2O so the agent lists can be compared element by
      // element rather than as XML text.
      Scheduler.Cfg running = (Scheduler.Cfg) X2O.mapFromXML(server.send("GETCFG", null));
      Scheduler.Cfg given = (Scheduler.Cfg) X2O.mapFromXML(config);
      assertEquals("test", running.groups[0].name);
      assertArrayEquals(given.groups[0].agents, running.groups[0].agents);

      // No agent writes "nothing", and reading an absent block answers text beginning with
      // "error".
      String unknown = server.readSpace("nothing");
      assertTrue(unknown.startsWith("error"), unknown);
    }
  }

  @Test
  void putcfgRunsTheNewAgentsKeepsUnchangedOnesAndRefusesMalformedXml() throws Exception {
    Path file = RlcsServer.write(dir, "in.txt", "hello");
    try (RlcsServer server = RlcsServer.startWith(dir, config(textLoader("loader", file, "text"), copier("first", "a")))) {
      server.awaitBlock("a", "hello");
      // The loader element is identical in both configurations, while the copier gets a new id and
      // target, so only the copier should be replaced.
      assertEquals("OK\n", server.send("PUTCFG", config(textLoader("loader", file, "text"), copier("second", "b"))));
      // Rewriting the file makes the still-running loader publish again, and "again" reaching "b"
      // proves the new copier is running.
      Files.writeString(file, "again");
      server.awaitBlock("b", "again");
      // Stopped agents are logged as class name, slash, id: the old copier stopped and no
      // FileLoaderAgent did.
      assertTrue(server.log().contains("stopping agent: " + CopierAgent.class.getName() + "/first"));
      assertFalse(server.log().contains("stopping agent: " + FileLoaderAgent.class.getName()), server.log());

      // The truncated XML is answered with ERR, and GETCFG still shows the configuration accepted
      // before it.
      assertEquals("ERR\n", server.send("PUTCFG", "<object xclass="));
      assertTrue(server.send("GETCFG", null).contains("second"));
    }
  }

  @Test
  void aBadPortIsLoggedAndTheDefaultUsed() throws Exception {
    // Because the options already hold -p, launch adds no port of its own and expects the server
    // on 35759.
    try (RlcsServer server = RlcsServer.start("-p", "not-a-port")) {
      assertTrue(server.log().contains("invalid TCP port: not-a-port"));
      assertTrue(server.log().contains("listening on port 35759"), server.log());
    }
  }
}
