/*
 * Stand-in for imgGen, the image generator, which cannot be had. It serves one image file, on
 * this machine only (-p, default 35754), one command a line: BOUNDS answers "width:height", TIME
 * the file's modification time, RESET "ok", LENGTH the byte count and DATA the bytes. With -raw,
 * LENGTH and DATA give the pixels instead, three bytes R, G, B each, column by column. The file
 * is read again for each frame, so a new modification time makes a new frame.
 *
 * java -cp target/classes standin.ImgGen [-p port] [-raw] image-file
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class ImgGen {
  public static void main(String[] args) throws Exception {
    int port = 35754;
    boolean raw = false;
    File file = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-p"))
        port = Integer.parseInt(args[++i]);
      else if (args[i].equals("-raw"))
        raw = true;
      else
        file = new File(args[i]);
    }
    ServerSocket server = new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    System.err.println("imgGen stand-in listening on " + server.getLocalSocketAddress());
    while (true) {
      Socket client = server.accept();
      final File image = file;
      final boolean rawImage = raw;
      Thread thread = new Thread(() -> serve(client, image, rawImage));
      thread.setDaemon(true);
      thread.start();
    }
  }

  private static void serve(Socket client, File file, boolean raw) {
    try (Socket socket = client) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
      OutputStream out = socket.getOutputStream();
      byte[] frame = null;
      for (String command; (command = in.readLine()) != null;) {
        byte[] answer;
        if (command.equals("BOUNDS")) {
          BufferedImage image = ImageIO.read(file);
          answer = (image.getWidth() + ":" + image.getHeight() + "\n").getBytes(StandardCharsets.US_ASCII);
        } else if (command.equals("TIME")) {
          answer = (file.lastModified() + "\n").getBytes(StandardCharsets.US_ASCII);
        } else if (command.equals("RESET")) {
          answer = "ok\n".getBytes(StandardCharsets.US_ASCII);
        } else if (command.equals("LENGTH")) {
          frame = raw ? pixels(ImageIO.read(file)) : Files.readAllBytes(file.toPath());
          answer = (frame.length + "\n").getBytes(StandardCharsets.US_ASCII);
        } else if (command.equals("DATA") && frame != null) {
          answer = frame;
        } else {
          answer = "unknown command\n".getBytes(StandardCharsets.US_ASCII);
        }
        out.write(answer);
        out.flush();
      }
    } catch (IOException e) {
      System.err.println("imgGen stand-in: " + e);
    }
  }

  private static byte[] pixels(BufferedImage image) {
    byte[] data = new byte[image.getWidth() * image.getHeight() * 3];
    int pos = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        int rgb = image.getRGB(x, y);
        data[pos++] = (byte) (rgb >> 16);
        data[pos++] = (byte) (rgb >> 8);
        data[pos++] = (byte) rgb;
      }
    return data;
  }
}
