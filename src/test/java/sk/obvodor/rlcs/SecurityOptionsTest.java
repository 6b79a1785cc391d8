/*
 * Runs the server with -l, which names a file of classes to preload, and with -s, which names a
 * file of permissions granted per agent class. The preload test expects a count of loaded classes
 * in the log. A missing class must end the process with exit code 1 before it ever listens. The
 * permission test runs two loaders of the same class, only one of whose files is granted. It
 * checks that the refused loader dies and leaves its block empty, and that sending the same
 * configuration again through PUTCFG starts it once more.
 */
package sk.obvodor.rlcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;
import static sk.obvodor.rlcs.RlcsServer.textLoader;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.obvodor.rlcs.agents.os.FileLoaderAgent;
import sk.obvodor.rlcs.agents.space.CopierAgent;

/** The options -l (preload classes) and -s (per-agent permissions). */
class SecurityOptionsTest {
  @TempDir
  Path dir;

  /**
   * Writes the names as an X2O String array to classes.xml, overwriting the list of any earlier
   * call in the same directory.
   */
  private Path classes(String... names) throws Exception {
    StringBuilder xml = new StringBuilder("<object xclass=\"java.lang.String[]\">");
    for (String name : names)
      xml.append("<item>").append(name).append("</item>");
    return RlcsServer.write(dir, "classes.xml", xml.append("</object>").toString());
  }

  @Test
  void preloadsTheListedClassesAndStopsOnAMissingOne() throws Exception {
    Path list = classes(CopierAgent.class.getName(), FileLoaderAgent.Cfg.FileType.class.getName());
    try (RlcsServer server = RlcsServer.start("-l", list.toString())) {
      assertTrue(server.log().contains("Preloaded 2 classes"), server.log());
    }
    list = classes(CopierAgent.class.getName(), "sk.obvodor.NoSuchClass");
    // Uses launch, not start, because start waits for "listening on port", which never appears
    // here; awaitExit then returns the process's own exit code.
    try (RlcsServer server = RlcsServer.launch(null, "-l", list.toString())) {
      assertEquals(1, server.awaitExit());
      assertTrue(server.log().contains("sk.obvodor.NoSuchClass"), server.log());
      assertFalse(server.log().contains("listening"));
    }
  }

  @Test
  void anAgentReadsOnlyTheFileItsClassIsGranted() throws Exception {
    Path granted = RlcsServer.write(dir, "granted.txt", "allowed");
    Path other = RlcsServer.write(dir, "other.txt", "secret");
    // The grant names FileLoaderAgent and only granted.txt, so both loaders share the class, but
    // the one reading other.txt is refused.
    Path permissions = RlcsServer.write(dir, "permissions.xml",
        "<object xclass=\"sk.obvodor.rlcs.security.PermissionDesc[]\"><item agent=\"" + FileLoaderAgent.class.getName()
            + "\" perm=\"java.io.FilePermission\" name=\"" + granted + "\" action=\"read\"/></object>");
    String config = config(textLoader("granted", granted, "granted"), textLoader("other", other, "other"),
        agent(CopierAgent.Cfg.class, "blockSource", "granted", "blockTarget", "copy"));
    try (RlcsServer server = RlcsServer.startWith(dir, config, "-s", permissions.toString())) {
      server.awaitBlock("copy", "allowed");
      server.awaitLog("Permission denied (agent: class " + FileLoaderAgent.class.getName());
      assertTrue(server.log().contains(other.toString()), server.log());
      assertTrue(server.readSpace("other").startsWith("error"));
      assertTrue(server.send("GETCFG", null).contains("granted.txt"));

      // the refused agent has stopped; the same configuration again starts it anew
      String started = "starting agent: " + FileLoaderAgent.class.getName() + "/other";
      // Waiting for the died message first ensures that the PUTCFG below meets an agent that has
      // already stopped.
      server.awaitLog("agent " + FileLoaderAgent.class.getName() + "/other died!");
      assertEquals("OK\n", server.send("PUTCFG", config));
      // Splitting on the start message gives three pieces when it occurs twice: once at launch and
      // once after PUTCFG.
      assertEquals(3, server.log().split(started).length, server.log());
    }
  }
}
