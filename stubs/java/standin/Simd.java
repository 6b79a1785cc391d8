/*
 * Stand-in for simd, the simulator daemon, which cannot be had. It holds the turtles given on its
 * command line and, with -s, moves them along their heading (0 along +y, as Position takes it)
 * at that speed in mm/s. It listens on this machine only, TCP and UDP, on one port (-p, default
 * 35753):
 *   TCP "posi": one "x;y;a" line per turtle (mm, radians), then closes;
 *   TCP "view\n<udp port>\n": each turtle as a "turtle" record (positions in steps), "end", a blank
 *     desk (CRC32 of the bit map in hex, the zlib length, the zlib bytes), "end"; the connection
 *     stays open and, while turtles move, that UDP port gets "move" datagrams;
 *   UDP "ping\n<id>\n": answers "echo\n<id>\n<seconds>\n<milliseconds>\n".
 *
 * java -cp target/classes standin.Simd [-p port] [-s mm/s] id:x:y:heading:rrggbb ...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import sk.obvodor.rlcs.constants.TurtleConstants;

public class Simd {
  private static final int DESK_WIDTH = 1500, DESK_HEIGHT = 1200;
  private static final long TICK_MS = 100;

  private static class Turtle {
    int id;
    String colour;
    double x, y, heading; // mm, radians
  }

  private final List<Turtle> turtles = new ArrayList<>();
  private final Set<SocketAddress> viewers = new CopyOnWriteArraySet<>();
  private final DatagramSocket udp;
  private final double speed;

  private Simd(int port, double speed, List<Turtle> turtles) throws IOException {
    this.speed = speed;
    this.turtles.addAll(turtles);
    udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
  }

  public static void main(String[] args) throws Exception {
    int port = 35753;
    double speed = 0;
    List<Turtle> turtles = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-p"))
        port = Integer.parseInt(args[++i]);
      else if (args[i].equals("-s"))
        speed = Double.parseDouble(args[++i]);
      else {
        String[] f = args[i].split(":");
        Turtle t = new Turtle();
        t.id = Integer.parseInt(f[0]);
        t.x = Double.parseDouble(f[1]);
        t.y = Double.parseDouble(f[2]);
        t.heading = Double.parseDouble(f[3]);
        t.colour = f[4];
        turtles.add(t);
      }
    }
    new Simd(port, speed, turtles).run(port);
  }

  private void run(int port) throws Exception {
    ServerSocket server = new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    daemon(this::answerPings);
    if (speed != 0)
      daemon(this::moveTurtles);
    System.err.println("simd stand-in listening on " + server.getLocalSocketAddress());
    while (true) {
      Socket client = server.accept();
      daemon(() -> serve(client));
    }
  }

  private static void daemon(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
  }

  private void serve(Socket client) {
    try (Socket socket = client) {
      InputStream in = socket.getInputStream();
      String command = readLine(in);
      OutputStream out = socket.getOutputStream();
      if (command.equals("posi")) {
        StringBuilder answer = new StringBuilder();
        synchronized (turtles) {
          for (Turtle t : turtles)
            answer.append(t.x).append(';').append(t.y).append(';').append(t.heading).append('\n');
        }
        out.write(answer.toString().getBytes(StandardCharsets.US_ASCII));
      } else if (command.equals("view")) {
        SocketAddress viewer = new InetSocketAddress(socket.getInetAddress(), Integer.parseInt(readLine(in)));
        StringBuilder answer = new StringBuilder();
        synchronized (turtles) {
          for (Turtle t : turtles)
            answer.append("turtle\n").append(t.id).append("\n0\n").append(t.colour).append('\n')
                .append(t.x * TurtleConstants.STEPS_PER_MM).append('\n').append(t.y * TurtleConstants.STEPS_PER_MM)
                .append('\n').append(t.heading).append("\n0\n");
        }
        out.write((answer + "end\n").getBytes(StandardCharsets.US_ASCII));
        writeBlankDesk(out);
        out.write("end\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        viewers.add(viewer);
        while (in.read() != -1) {
          // the viewer keeps the connection open till it leaves
        }
        viewers.remove(viewer);
      }
    } catch (IOException e) {
      System.err.println("simd stand-in: " + e);
    }
  }

  private static void writeBlankDesk(OutputStream out) throws IOException {
    byte[] bits = new byte[(DESK_WIDTH * DESK_HEIGHT + 7) / 8];
    CRC32 crc = new CRC32();
    crc.update(bits);
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(zipped)) {
      deflater.write(bits);
    }
    out.write((Long.toHexString(crc.getValue()) + "\n" + zipped.size() + "\n").getBytes(StandardCharsets.US_ASCII));
    zipped.writeTo(out);
  }

  /** A line of a request, ended by a newline or by the end of the stream. */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != -1 && c != '\n';)
      line.append((char) c);
    return line.toString();
  }

  private void answerPings() {
    byte[] buffer = new byte[512];
    while (true) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        udp.receive(packet);
        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split("\n");
        if (lines.length >= 2 && lines[0].equals("ping")) {
          long now = System.currentTimeMillis();
          send("echo\n" + lines[1] + "\n" + now / 1000 + "\n" + now % 1000 + "\n", packet.getSocketAddress());
        }
      } catch (IOException e) {
        System.err.println("simd stand-in: " + e);
      }
    }
  }

  private void send(String text, SocketAddress to) throws IOException {
    byte[] data = text.getBytes(StandardCharsets.US_ASCII);
    udp.send(new DatagramPacket(data, data.length, to));
  }

  private void moveTurtles() {
    while (true) {
      try {
        Thread.sleep(TICK_MS);
        long now = System.currentTimeMillis();
        synchronized (turtles) {
          for (Turtle t : turtles) {
            t.x += speed * TICK_MS / 1000.0 * Math.sin(t.heading);
            t.y += speed * TICK_MS / 1000.0 * Math.cos(t.heading);
            String move = "move\n" + t.id + "\n" + now / 1000 + "\n" + now % 1000 + "\n"
                + t.x * TurtleConstants.STEPS_PER_MM + "\n" + t.y * TurtleConstants.STEPS_PER_MM + "\n" + t.heading
                + "\nnoshape\n";
            for (SocketAddress viewer : viewers)
              send(move, viewer);
          }
        }
      } catch (InterruptedException | IOException e) {
        System.err.println("simd stand-in: " + e);
      }
    }
  }
}
