/*
 * Does the part of an applet viewer, which this JDK no longer has: puts the applet class named on
 * the command line into a frame, with an AppletStub whose document base is http://localhost/ and
 * whose parameters come from name=value arguments, then calls init() and start(), as Editor.main
 * does for the Editor.
 *
 * java -cp "target/classes:target/lib/*" standin.AppletHost sk.obvodor.rlcs.web.display.Display port=35755
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost {
  public static void main(String[] args) throws Exception {
    String[] params = new String[args.length - 1];
    System.arraycopy(args, 1, params, 0, params.length);
    final Applet applet = show(args[0], params);
    ((Frame) applet.getParent()).addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        applet.stop();
        System.exit(0);
      }
    });
  }

  /** Shows the applet in a frame of its own and answers it, started. */
  public static Applet show(String className, String... params) throws Exception {
    final Map<String, String> parameters = new HashMap<>();
    for (String param : params) {
      String[] nameValue = param.split("=", 2);
      parameters.put(nameValue[0], nameValue[1]);
    }
    final URL base = new URL("http://localhost/");
    Applet applet = (Applet) Class.forName(className).getConstructor().newInstance();
    applet.setStub(new AppletStub() {
      @Override
      public void appletResize(int width, int height) {
      }

      @Override
      public URL getDocumentBase() {
        return base;
      }

      @Override
      public URL getCodeBase() {
        return base;
      }

      @Override
      public String getParameter(String name) {
        return parameters.get(name);
      }

      @Override
      public AppletContext getAppletContext() {
        return null;
      }

      @Override
      public boolean isActive() {
        return true;
      }
    });
    Frame frame = new Frame(className);
    frame.add(applet);
    applet.init();
    frame.setSize(640, 520);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    applet.start();
    return applet;
  }
}
