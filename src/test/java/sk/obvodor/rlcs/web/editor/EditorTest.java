/*
 * Runs the Editor through its main beside a server started with one copier, and finds the frame,
 * property sheet, tabs and XML source pane by walking component trees. The helpers find
 * components, click buttons by their text on the event thread, read and close modal dialogs, and
 * copy the sheet's properties. AppletsTest reuses find, awaitDialog and message. Before each test
 * the first tab is selected and Clear is pressed, so each test starts from an empty sheet. Tests
 * add agents and behaviours through dialogs, send the XML back and forth by switching tabs, and
 * apply the result to the server.
 */
package sk.obvodor.rlcs.web.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.obvodor.rlcs.RlcsServer.agent;
import static sk.obvodor.rlcs.RlcsServer.config;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xngr.browser.editor.XmlEditorPane;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.propertysheet.PropertySheetTableModel.Item;

import sk.obvodor.rlcs.RlcsServer;
import sk.obvodor.rlcs.agents.space.CopierAgent;

/** The editor as its main starts it, beside a server on the default port. */
public class EditorTest {
  @TempDir
  static Path dir;
  static RlcsServer server;
  static Editor editor;
  static PropertySheetPanel sheet;
  static JTabbedPane tabs;
  static XmlEditorPane source;

  /**
   * One CopierAgent, copier, from a to b, in the group that config() builds. The editor shows that
   * group as category test.
   */
  static final String COPIER = config(agent(CopierAgent.Cfg.class, "id", "copier", "blockSource", "a",
      "blockTarget", "b"));
  /**
   * A second group, zeta, holding copier2 from c to d, is spliced in before </groups>. This needs
   * config() output to close its groups with that tag.
   */
  static final String TWO_COPIERS = COPIER.replace("</groups>", "<item name=\"zeta\"><agents>"
      + agent(CopierAgent.Cfg.class, "id", "copier2", "blockSource", "c", "blockTarget", "d") + "</agents></item></groups>");

  @BeforeAll
  static void start() throws Exception {
    server = RlcsServer.startWith(dir, COPIER, "-p", "35759");
    Editor.main(new String[0]);
    // Each frame is searched, but the null check keeps the first Editor found.
    for (Frame frame : Frame.getFrames())
      if (editor == null)
        editor = find(frame, Editor.class);
    sheet = find(editor, PropertySheetPanel.class);
    tabs = find(editor, JTabbedPane.class);
    source = find(editor, XmlEditorPane.class);
  }

  @AfterAll
  static void stop() {
    SwingUtilities.getWindowAncestor(editor).dispose();
    server.close();
  }

  @BeforeEach
  void clear() throws Exception {
    // A test may leave the XML tab selected, so the first tab is shown before Clear.
    onEdt(() -> tabs.setSelectedIndex(0));
    click(editor, "Clear");
  }

  /**
   * Returns the first match in depth-first order, or null when there is none.
   */
  public static <T extends Component> T find(Container container, Class<T> type) {
    List<T> all = findAll(container, type);
    return all.isEmpty() ? null : all.get(0);
  }

  /**
   * A component counts before its children, and every Container is searched in turn, so Swing
   * panels inside panels are all reached.
   */
  static <T extends Component> List<T> findAll(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component c : container.getComponents()) {
      if (type.isInstance(c))
        found.add(type.cast(c));
      if (c instanceof Container)
        found.addAll(findAll((Container) c, type));
    }
    return found;
  }

  static void onEdt(Runnable task) throws Exception {
    SwingUtilities.invokeAndWait(task);
  }

  /**
   * The text must match exactly, and the first hit in depth-first order wins. When nothing
   * matches, the AssertionError fails the test and names the button.
   */
  static AbstractButton button(Container in, String text) {
    for (AbstractButton b : findAll(in, AbstractButton.class))
      if (text.equals(b.getText()))
        return b;
    throw new AssertionError("no button " + text);
  }

  static void click(Container in, String text) throws Exception {
    onEdt(() -> button(in, text).doClick());
  }

  /** Clicks a button that opens a modal dialog and answers the dialog. */
  static JDialog clickForDialog(Container in, String text) throws Exception {
    // A click that opens a modal dialog blocks until the dialog closes, so it is queued rather
    // than waited for.
    SwingUtilities.invokeLater(() -> button(in, text).doClick());
    return awaitDialog();
  }

  public static JDialog awaitDialog() throws Exception {
    // Every 100 ms, for up to 10 s, this returns the first showing JDialog in Window.getWindows
    // order.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          return (JDialog) w;
    throw new AssertionError("no dialog");
  }

  /** Answers the message the dialog shows, and closes it. */
  public static String message(JDialog dialog) throws Exception {
    AtomicReference<String> message = new AtomicReference<>();
    onEdt(() -> {
      // String.valueOf turns a null message into "null". The dialog is disposed in the same task
      // as the read.
      message.set(String.valueOf(find(dialog, JOptionPane.class).getMessage()));
      dialog.dispose();
    });
    return message.get();
  }

  static List<Property> properties() throws Exception {
    List<Property> properties = new ArrayList<>();
    // The sheet is read on the event thread and copied into a list the test thread can use.
    onEdt(() -> properties.addAll(Arrays.asList(sheet.getProperties())));
    return properties;
  }

  /**
   * Looks for an exact name among the sub-properties, and returns null when none matches.
   */
  static Property sub(Property property, String name) {
    for (Property p : property.getSubProperties())
      if (p.getName().equals(name))
        return p;
    return null;
  }

  /** Adds an agent or a behaviour through its dialog and answers the description it showed. */
  static String add(String buttonText, String group, String displayName) throws Exception {
    // If no combo entry matches displayName, the selection stays as it was. The description is
    // read after the selection, so it belongs to the chosen entry.
    JDialog dialog = clickForDialog(editor, buttonText);
    AtomicReference<String> description = new AtomicReference<>();
    onEdt(() -> {
      find(dialog, JTextField.class).setText(group);
      JComboBox<?> combo = find(dialog, JComboBox.class);
      for (int i = 0; i < combo.getItemCount(); i++)
        if (combo.getItemAt(i).toString().equals(displayName))
          combo.setSelectedIndex(i);
      description.set(find(dialog, JEditorPane.class).getText());
      button(dialog, "OK").doClick();
    });
    return description.get();
  }

  @Test
  void loadCurrentConfigShowsTheRunningAgentsGrouped() throws Exception {
    // The two groups go to the server directly, so the editor must load them from the server and
    // not from its own state.
    assertEquals("OK\n", server.send("PUTCFG", TWO_COPIERS));
    click(editor, "Load current config");
    List<Property> shown = properties();
    // There is one property for each agent, with its group as the category, in config order.
    assertEquals(2, shown.size());
    assertEquals("test", shown.get(0).getCategory());
    assertEquals(CopierAgent.Cfg.class, shown.get(0).getType());
    assertEquals("a", sub(shown.get(0), "blockSource").getValue());
    assertEquals("zeta", shown.get(1).getCategory());
    assertEquals("c", sub(shown.get(1), "blockSource").getValue());
  }

  @Test
  void addAgentAndAddBehaviourAddOneUnderTheGroupWithItsDescription() throws Exception {
    assertTrue(add("Add agent...", "mine", "space.CopierAgent").contains("Copies one block to another"));
    assertTrue(add("Add behaviour...", "robots", "simulatedRobot").contains("finds it in the detection data"));
    add("Add agent...", "other", "space.CopierAgent");
    add("Add behaviour...", "robots2", "simulatedRobot");
    List<Property> shown = properties();
    assertEquals(4, shown.size());
    assertEquals("mine", shown.get(0).getCategory());
    assertEquals(CopierAgent.Cfg.class, shown.get(0).getType());
    assertEquals("robots", shown.get(1).getCategory());
    // A behaviour has no Cfg type, yet it carries its own sub-properties, such as robotNum.
    assertNull(shown.get(1).getType());
    assertNotNull(sub(shown.get(1), "robotNum"));
    assertEquals("other", shown.get(2).getCategory());
    assertEquals(CopierAgent.Cfg.class, shown.get(2).getType());
    assertEquals("robots2", shown.get(3).getCategory());
    assertTrue(shown.get(0).getSubProperties()[0].getShortDescription().contains("<i>Type:</i>"));
  }

  @Test
  void xmlSourceShowsTheConfigurationKeepsItAndRefusesMalformedXml() throws Exception {
    add("Add agent...", "mine", "space.CopierAgent");
    // The value set in the sheet must show up in the XML tab. Going back parses the XML into the
    // sheet again.
    onEdt(() -> sub(sheet.getProperties()[0], "blockSource").setValue("from"));
    onEdt(() -> tabs.setSelectedIndex(1));
    assertTrue(source.getText().contains("<blockSource>from</blockSource>"), source.getText());
    onEdt(() -> tabs.setSelectedIndex(0));
    assertEquals("from", sub(properties().get(0), "blockSource").getValue());

    // a behaviour that no description knows is refused, and the text stays
    add("Add behaviour...", "robots", "simulatedRobot");
    // Leaving the XML tab parses the text, and the error dialog is modal, so the switch is queued.
    // The tab stays at 1 after a refusal.
    onEdt(() -> tabs.setSelectedIndex(1));
    onEdt(() -> source.setText(source.getText().replace("\"simulatedRobot\"", "\"nope\"")));
    SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(0));
    assertEquals("Unknown behaviour nope", message(awaitDialog()));
    assertEquals(1, tabs.getSelectedIndex());

    onEdt(() -> tabs.setSelectedIndex(1));
    onEdt(() -> source.setText("<object xclass="));
    SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(0));
    assertTrue(message(awaitDialog()).startsWith("The XML is malformed"));
    assertEquals(1, tabs.getSelectedIndex());
    // The source is emptied here, before the next test's tab switch.
    onEdt(() -> source.setText(""));
  }

  @Test
  void applyValidatesThenSendsTheConfigurationWithItsBehaviours() throws Exception {
    add("Add agent...", "mine", "space.CopierAgent");
    // The server gets back the single copier, so the later apply can be seen stopping it.
    assertEquals("OK\n", server.send("PUTCFG", COPIER));
    // Split gives one part more than the number of occurrences: a log with 2 "PUTCFG command"
    // gives 3 parts. Equal counts afterwards mean the refused apply sent nothing.
    int sent = server.log().split("PUTCFG command").length;
    assertTrue(message(clickForDialog(editor, "Apply config")).contains("blockSource must be filled!"));
    // The 300 ms pause gives any stray send time to appear in the log.
    Thread.sleep(300);
    assertEquals(sent, server.log().split("PUTCFG command").length);

    onEdt(() -> {
      sub(sheet.getProperties()[0], "blockSource").setValue("x");
      sub(sheet.getProperties()[0], "blockTarget").setValue("y");
    });
    add("Add behaviour...", "robots", "simulatedRobot");
    // robotNum 7 names the agent connection7 and the block comm/robot7 awaited below.
    onEdt(() -> sub(sheet.getProperties()[1], "robotNum").setValue(7));
    assertEquals("OK", message(clickForDialog(editor, "Apply config")));
    server.awaitLog("starting agent: sk.obvodor.rlcs.agents.robot.ConnectionAgent/connection7");
    server.awaitLog("robot 0: connect 127.0.0.1:3333");
    // The applied config replaces the running one, so copier must be stopped.
    assertTrue(server.log().contains("stopping agent: " + CopierAgent.class.getName() + "/copier"));
    server.awaitBlock("comm/robot7", "sk.obvodor.robot.Robot");
  }

  @Test
  void clearEmptiesAndRemoveDropsTheSelectedItem() throws Exception {
    add("Add agent...", "mine", "space.CopierAgent");
    add("Add behaviour...", "robots", "simulatedRobot");
    onEdt(() -> {
      // Category rows have no property. Only the behaviour has a property whose type is null, so
      // only its row is selected.
      for (int row = 0; row < sheet.getTable().getRowCount(); row++) {
        Item item = (Item) sheet.getTable().getSheetModel().getObject(row);
        if (item.getProperty() != null && item.getProperty().getType() == null)
          sheet.getTable().getSelectionModel().setSelectionInterval(row, row);
      }
    });
    click(editor, "Remove");
    // After the removal nothing is selected, so Remove must be disabled again.
    assertFalse(button(editor, "Remove").isEnabled());
    List<Property> shown = properties();
    assertEquals(1, shown.size());
    assertEquals(CopierAgent.Cfg.class, shown.get(0).getType());
    click(editor, "Clear");
    assertTrue(properties().isEmpty());
  }
}
