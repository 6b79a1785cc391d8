/*
 * One server, started once before all tests, runs file loaders, a file toucher and a command
 * executer over files in a temporary directory. Tests watch the loaded blocks, the touched file's
 * modification time, and a log that the executed script appends to. The script sleeps between its
 * start and end lines, and the executer runs every 50 ms. Pairs of lines therefore show whether
 * runs overlap.
 */
package sk.obvodor.rlcs.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.obvodor.rlcs.RlcsServer;
import sk.obvodor.rlcs.agents.os.ExecuterAgent;
import sk.obvodor.rlcs.agents.os.FileLoaderAgent;
import sk.obvodor.rlcs.agents.os.FileToucherAgent;

class OsAgentsTest {
  @TempDir
  static Path dir;
  static RlcsServer server;

  /**
   * Puts the path and content block first and appends any further name/value pairs after them.
   */
  static String loader(String file, String block, String... more) {
    return agent(FileLoaderAgent.Cfg.class,
        RlcsServer.fields(new String[] { "path", dir.resolve(file).toString(), "blockContent", block }, more));
  }

  @BeforeAll
  static void start() throws Exception {
    Files.write(dir.resolve("bin.dat"), new byte[] { 1, 2, 3 });
    // Java's UTF-16 encoder writes a byte order mark, so the loader's UTF-16 charset must honour
    // it to read "hello".
    Files.writeString(dir.resolve("utf16.txt"), "hello", StandardCharsets.UTF_16);
    Files.writeString(dir.resolve("word.txt"), "marker");
    Files.writeString(dir.resolve("touched.txt"), "");
    // An old modification time means that a recent one can only come from the toucher.
    dir.resolve("touched.txt").toFile().setLastModified(946684800000L);
    // each run also prints more than a pipe holds
    Files.writeString(dir.resolve("run.sh"), "echo start $1 $2 >> " + dir.resolve("runs.log") + "\nsleep 0.3\nseq 20000\n"
        + "echo end >> " + dir.resolve("runs.log") + "\n");
    // The executer replaces each %s with the value of a parameter block. Block "none" is never
    // written, so the value after the colon, "fallback", is used and the run logs "start marker
    // fallback".
    server = RlcsServer.startWith(dir, config(
        loader("bin.dat", "bin"),
        loader("utf16.txt", "text", "fileType", "TEXT", "charset", "UTF-16"),
        loader("word.txt", "word", "fileType", "TEXT", "charset", "US-ASCII"),
        loader("missing.txt", "missing", "id", "missing"),
        agent(FileToucherAgent.Cfg.class, "timerPeriodMs", "200", "filePath", dir.resolve("touched.txt").toString()),
        agent(ExecuterAgent.Cfg.class, "timerPeriodMs", "50", "command", "sh " + dir.resolve("run.sh") + " %s %s",
            "parameters", "word none:fallback")));
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  @Test
  void fileLoaderLoadsBytesAndTextAgainWhenChangedAndLogsAMissingFileOnce() throws Exception {
    // A byte array is written as one item element per byte, here 1, 2 and 3.
    server.awaitBlock("bin", "xclass=\"byte\\[\\]\">\\s*<item>1</item>\\s*<item>2</item>\\s*<item>3</item>\\s*</value>");
    server.awaitBlock("text", ">hello</value>");
    // Rewriting the file with new content makes the loader publish it again.
    Files.writeString(dir.resolve("utf16.txt"), "again", StandardCharsets.UTF_16);
    server.awaitBlock("text", ">again</value>");
    assertTrue(server.readSpace("missing").startsWith("error"));
    String log = server.log();
    assertTrue(log.contains("[missing] - The file does not exist."), log);
    // The first and last occurrence coincide only if the missing file was logged exactly once,
    // despite repeated attempts.
    assertEquals(log.indexOf("The file does not exist."), log.lastIndexOf("The file does not exist."), log);
  }

  @Test
  void fileToucherSetsTheModificationTimeOnEachTick() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Polls without sleeping until the file was modified within the last 5 seconds, or fails after
    // 10 seconds.
    while (dir.resolve("touched.txt").toFile().lastModified() < System.currentTimeMillis() - 5000)
      assertTrue(System.currentTimeMillis() < end, "never touched");
  }

  @Test
  void executerRunsItsCommandWithTheParameterBlocksOneAtATime() throws Exception {
    Path runs = dir.resolve("runs.log");
    long end = System.currentTimeMillis() + 10000;
    // Six lines are three runs, each of which writes one start line and one end line.
    while (!Files.exists(runs) || Files.readAllLines(runs).size() < 6) {
      assertTrue(System.currentTimeMillis() < end, "ran too seldom");
      Thread.sleep(100);
    }
    List<String> lines = Files.readAllLines(runs);
    // Strict start/end alternation means that no run began before the previous one had ended.
    for (int i = 0; i + 1 < lines.size(); i += 2) {
      assertTrue(lines.get(i).startsWith("start "), lines.toString());
      assertEquals("end", lines.get(i + 1), lines.toString());
    }
    assertTrue(lines.contains("start marker fallback"), lines.toString());
  }
}
