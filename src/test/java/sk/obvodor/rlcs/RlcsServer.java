package sk.obvodor.rlcs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import sk.obvodor.rlcs.agents.image.ImageServerAgent;
import sk.obvodor.rlcs.agents.os.FileLoaderAgent;

/** The server as README starts it, in its own JVM, spoken to over its TCP port. */
public class RlcsServer implements AutoCloseable {
  public final int port;
  private final Process process;
  private final StringBuffer log = new StringBuffer();
  private final Thread reader;
  private static final Set<Integer> givenPorts = new HashSet<>();

  private RlcsServer(int port, List<String> command, Path dir) throws IOException {
    this.port = port;
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    if (dir != null)
      builder.environment().put("VLABCFG_FILE", dir.resolve("vlabcfg.txt").toString());
    process = builder.start();
    reader = new Thread(() -> {
      try (InputStream in = process.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
          log.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
      } catch (IOException e) {
        // process ended
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** Starts Main with the given options and waits till it listens. */
  public static RlcsServer start(String... options) throws Exception {
    RlcsServer server = launch(null, options);
    server.awaitLog("listening on port");
    return server;
  }

  /**
   * Starts Main with the given options; adds -p with a free port unless they hold one. The lab
   * configuration of the vlabcfgjava stand-in is dir/vlabcfg.txt.
   */
  public static RlcsServer launch(Path dir, String... options) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList(options));
    int port = args.contains("-p") ? 35759 : freePort();
    if (!args.contains("-p")) {
      args.add("-p");
      args.add(String.valueOf(port));
    }
    return new RlcsServer(port, javaCommand(Main.class, args), dir);
  }

  /** Starts Main with the configuration written to a file in dir and waits till it listens. */
  public static RlcsServer startWith(Path dir, String config, String... options) throws Exception {
    RlcsServer server = launchWith(dir, config, options);
    server.awaitLog("listening on port");
    return server;
  }

  public static RlcsServer launchWith(Path dir, String config, String... options) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList("-c", write(dir, "config.xml", config).toString()));
    args.addAll(Arrays.asList(options));
    return launch(dir, args.toArray(new String[0]));
  }

  public static List<String> javaCommand(Class<?> main, List<String> args) {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + new File("target/native").getAbsolutePath(), main.getName()));
    command.addAll(args);
    return command;
  }

  /** A port that is free now and was not handed out before, so no two servers of a run share one. */
  public static synchronized int freePort() throws IOException {
    while (true)
      try (ServerSocket socket = new ServerSocket(0)) {
        if (givenPorts.add(socket.getLocalPort()))
          return socket.getLocalPort();
      }
  }

  public static Path write(Path dir, String name, String text) throws IOException {
    return Files.writeString(dir.resolve(name), text);
  }

  /** A Scheduler.Cfg with one group holding the given agent elements. */
  public static String config(String... agents) {
    return "<object xclass=\"sk.obvodor.rlcs.agentspace.Scheduler$Cfg\"><groups><item name=\"test\"><agents>"
        + String.join("", agents) + "</agents></item></groups></object>";
  }

  /** One agent element: its configuration class and its fields as alternating names and values. */
  public static String agent(Class<?> cfgClass, String... fields) {
    StringBuilder sb = new StringBuilder("<item xclass=\"" + cfgClass.getName() + "\">");
    for (int i = 0; i < fields.length; i += 2)
      sb.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
    return sb.append("</item>").toString();
  }

  /** A FileLoaderAgent with the id that reads the file as UTF-8 text into the block. */
  public static String textLoader(String id, Path file, String block) {
    return agent(FileLoaderAgent.Cfg.class, "id", id, "path", file.toString(), "fileType", "TEXT", "charset", "UTF-8",
        "blockContent", block);
  }

  /** The two lists of fields one after the other. */
  public static String[] fields(String[] first, String... more) {
    String[] all = Arrays.copyOf(first, first.length + more.length);
    System.arraycopy(more, 0, all, first.length, more.length);
    return all;
  }

  /** Sends one command line and an optional body, half-closes, and answers all the server said. */
  public String send(String command, String body) throws IOException {
    try (Socket socket = new Socket("localhost", port)) {
      socket.setSoTimeout(10000);
      OutputStream out = socket.getOutputStream();
      out.write((command + "\n" + (body == null ? "" : body)).getBytes(StandardCharsets.UTF_8));
      out.flush();
      socket.shutdownOutput();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      socket.getInputStream().transferTo(answer);
      return answer.toString(StandardCharsets.UTF_8);
    }
  }

  /** An ImageServerAgent configuration that streams the block as PNG, each frame after "length\n". */
  public static String imageServer(int port, String block) {
    return agent(ImageServerAgent.Cfg.class, "listenAddress", "localhost", "listenPort", String.valueOf(port),
        "imagePrefix", "%d\n", "imageSuffix", "", "imageFormat", "png", "blockImage", block);
  }

  /** The first frame an ImageServerAgent streams on the port. */
  public static BufferedImage streamedImage(int port) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      try (Socket socket = new Socket("localhost", port)) {
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        StringBuilder length = new StringBuilder();
        for (int c; (c = in.read()) != '\n';)
          length.append((char) c);
        byte[] data = new byte[Integer.parseInt(length.toString())];
        in.readFully(data);
        return ImageIO.read(new ByteArrayInputStream(data));
      } catch (ConnectException e) {
        if (System.currentTimeMillis() > end)
          throw e;
        Thread.sleep(200);
      }
    }
  }

  public String readSpace(String block) throws IOException {
    return send("READSPACE " + block, null);
  }

  /** Polls READSPACE until the answer holds a match of the regular expression. */
  public String awaitBlock(String block, String regex) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    Pattern pattern = Pattern.compile(regex);
    String answer;
    while (!pattern.matcher(answer = readSpace(block)).find()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("block " + block + " never held '" + regex + "', last: " + answer + "\nlog:\n" + log);
      Thread.sleep(100);
    }
    return answer;
  }

  public String log() {
    return log.toString();
  }

  public void awaitLog(String text) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!log.toString().contains(text)) {
      if (!process.isAlive())
        reader.join(2000);
      if (System.currentTimeMillis() > end || !process.isAlive() && !log.toString().contains(text))
        throw new AssertionError("the log never said '" + text + "':\n" + log);
      Thread.sleep(50);
    }
  }

  /** Waits for the process to end by itself and answers its exit code. */
  public int awaitExit() throws InterruptedException {
    int code = process.waitFor();
    reader.join(2000);
    return code;
  }

  @Override
  public void close() {
    process.destroy();
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      process.destroyForcibly();
    }
  }
}
