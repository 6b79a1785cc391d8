/*
 * A Swing applet, also runnable as a desktop window through main, for editing a configuration of
 * agents and behaviours grouped under names. The configuration is shown in two views kept in step:
 * a property sheet built by reflection over each agent config's public fields, and an XML text
 * editor. Switching tabs converts the configuration from one view to the other, and leaving the
 * XML tab is refused while its text does not parse. The current configuration is read from a
 * server over a socket with a GETCFG request, and the edited one is validated and sent back with
 * PUTCFG. init must run before start and before any button is used, because it loads the agent and
 * behaviour descriptions and builds both views.
 */
package sk.obvodor.rlcs.web.editor;

import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertyEditorRegistry;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.propertysheet.PropertySheetTableModel.Item;
import com.microstepmis.xplatform.X2O;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import org.xngr.browser.editor.XmlContext;
import org.xngr.browser.editor.XmlEditorKit;
import org.xngr.browser.editor.XmlEditorPane;

import sk.obvodor.rlcs.agentspace.Agent.Cfg;
import sk.obvodor.rlcs.agentspace.Agent.Cfg.Limited;
import sk.obvodor.rlcs.agentspace.Agent.Cfg.Required;
import sk.obvodor.rlcs.agentspace.Scheduler;

public class Editor extends JApplet {
  /**
   * Hosts the applet in a JFrame and supplies a minimal AppletStub, so init and start run the same
   * way they would inside a browser.
   */
  public static void main(String[] args) {
    final JFrame frame = new JFrame();
    final Editor ed = new Editor();
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        ed.stop();
        System.exit(0);
      }
    });
    // The URL here is built from a constant, so its exception path only leaves url null.
    URL url = null;
    try {
      url = new URL("http://localhost/");
    } catch (Exception e) {
    }
    final URL documentBase = url;
    // getParameter always returns null here, so init falls back to the document base host
    // "localhost" and, because parsing a null port throws, to DEFAULT_PORT.
    ed.setStub(new AppletStub() {
      @Override
      public void appletResize(int width, int height) {
      }
      @Override
      public URL getDocumentBase() {
        return documentBase;
      }
      @Override
      public URL getCodeBase() {
        return documentBase;
      }
      @Override
      public String getParameter(String name) {
        return null;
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
    frame.add(ed);
    // init runs before pack so that the components it adds set the frame's preferred size.
    ed.init();
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    // start runs after the frame is visible, because it places the split pane divider from the
    // pane's laid-out height, which is 0 before layout.
    ed.start();
  }
  
  /**
   * Server port used when the "port" applet parameter is missing or is not an integer.
   */
  private static final int DEFAULT_PORT = 35759;
  
  /**
   * Filled once in init from the bundled descriptions.xml and behaviours.xml resources; the Add
   * dialogs list these arrays in their original order.
   */
  private AgentDesc[] agentDescriptions;
  private BehaviourDesc[] behaviourDescriptions;

  /**
   * Lookup tables built in init: agent descriptions keyed by the agent config class name,
   * behaviour descriptions keyed by behaviour name. A later entry with the same key replaces an
   * earlier one.
   */
  private Map<String, AgentDesc> agentDescMap = new HashMap<String, AgentDesc>();
  private Map<String, BehaviourDesc> behaviourDescMap = new HashMap<String, BehaviourDesc>();
  
  private JTabbedPane tabs;
  private JTextComponent xmlSourceEditor;
  private PropertySheetPanel propertySheet;
  
  /**
   * Server address for GETCFG and PUTCFG, taken from the "host" and "port" parameters, with
   * fallbacks.
   */
  private String rlcsHost;
  private int rlcsPort;
  
  @Override
  public void init() {
    // An absent or empty "host" parameter falls back to the host the applet was loaded from.
    rlcsHost = getParameter("host");
    if ((rlcsHost == null) || (rlcsHost.length() == 0))
      rlcsHost = getDocumentBase().getHost();
    
    // Any failure to parse the parameter, including a null value, selects DEFAULT_PORT.
    try {
      rlcsPort = Integer.parseInt(getParameter("port"));
    } catch (Exception e) {
      rlcsPort = DEFAULT_PORT;
    }

    // A missing or unparsable descriptions resource stops init with an unchecked exception,
    // because the editor cannot work without it.
    try {
      agentDescriptions = (AgentDesc[]) X2O.mapFromXML(Editor.class.getResourceAsStream("descriptions.xml"));
      behaviourDescriptions = (BehaviourDesc[]) X2O.mapFromXML(Editor.class.getResourceAsStream("behaviours.xml"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    // Each description is put into the map before its init is called, so at that point the map
    // holds it and every description listed before it.
    for (AgentDesc desc : agentDescriptions) {
      agentDescMap.put(desc.configClassName, desc);
      desc.init(agentDescMap);
    }
    for (BehaviourDesc desc : behaviourDescriptions) {
      behaviourDescMap.put(desc.name, desc);
      desc.init();
    }
    
    setLayout(new BorderLayout());
    
    JPanel tb = new JPanel();
    add(tb, BorderLayout.NORTH);
    
    tb.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    JButton b;
    tb.add(b = new JButton("Load current config"), c);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionLoadCurrent();
      }
    });
    tb.add(b = new JButton("Apply config"), c);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionApply();
      }
    });
    tb.add(b = new JButton("Clear"), c);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setCurrentConfig(null);
      }
    });

    // The selection model is replaced so that each tab change first passes through
    // tabSelectionChange, which converts the configuration between views and can veto the change.
    tabs = new JTabbedPane();
    tabs.setModel(new DefaultSingleSelectionModel() {
      @Override
      public void setSelectedIndex(int index) {
        if (tabSelectionChange(index))
          super.setSelectedIndex(index);
      }
    });
    add(tabs, BorderLayout.CENTER);

    // Tab index 0 is the property sheet and index 1 the XML source; tabSelectionChange,
    // getCurrentConfig and setCurrentConfig all depend on this order.
    tabs.add("Agents", propertySheet = new PropertySheetPanel());
    propertySheet.setDescriptionVisible(true);
    propertySheet.setToolBarVisible(false);
    propertySheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
    
    JPanel tb2 = new JPanel();
    propertySheet.add(tb2, BorderLayout.NORTH);
    tb2.setLayout(new GridBagLayout());
    tb2.add(b = new JButton("Add agent..."), c);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionAddAgent();
      }
    });
    tb2.add(b = new JButton("Add behaviour..."), c);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        actionAddBehaviour();
      }
    });
    // Remove deletes the whole agent or behaviour on the selected row; the selection listener
    // below enables it only for top-level rows.
    tb2.add(b = new JButton("Remove"), c);
    final JButton btnRem = b;
    btnRem.setEnabled(false);
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int rowIndex = propertySheet.getTable().getSelectedRow();
        Property p = ((Item) propertySheet.getTable().getSheetModel().getObject(rowIndex)).getProperty();
        propertySheet.removeProperty(p);
      }
    });
    // Keeps Remove enabled only while the selected row holds a property with no parent, that is, a
    // whole agent or behaviour. Rows without a property, and single field rows, leave it disabled.
    propertySheet.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        int rowIndex = propertySheet.getTable().getSelectedRow(); 
        // The index is -1 when the selection is cleared; there is then nothing to remove.
        if (rowIndex == -1) {
          btnRem.setEnabled(false);
          return;
        }
        
        Property p = ((Item) propertySheet.getTable().getSheetModel().getObject(rowIndex)).getProperty();
        btnRem.setEnabled((p != null) && (p.getParentProperty() == null));
      }
    });
    
    // The XML source view; its text is replaced whenever the user switches to this tab.
    JScrollPane sc = new JScrollPane(xmlSourceEditor = new XmlEditorPane());
    sc.setPreferredSize(new Dimension(600, 500));
    tabs.add("XML Source", sc);
    xmlSourceEditor.getDocument().putProperty("tabSize", 2);
    xmlSourceEditor.setFont(new Font("Monospaced", Font.PLAIN, 12));
    XmlContext ctx = (XmlContext) ((XmlEditorKit) ((XmlEditorPane) xmlSourceEditor).getEditorKit()).getContext();
    // syntax highlighting colours per token style
    ctx.setAttributes(1,  new Color(0, 128, 128), 1);
    ctx.setAttributes(3,  Color.BLACK,            1);
    ctx.setAttributes(5,  new Color(0, 0, 128),   1);
    ctx.setAttributes(7,  new Color(255, 0, 255), 1);
    ctx.setAttributes(10, Color.BLACK,            1);
    ctx.setAttributes(12, Color.BLACK,            1);
    ctx.setAttributes(15, Color.BLACK,            1);
    ctx.setAttributes(16, Color.BLACK,            1);
    ctx.setAttributes(17, Color.BLACK,            1);
    ctx.setAttributes(20, Color.BLACK,            1);
    ctx.setAttributes(21, Color.BLACK,            1);
    
    // Undo history covers every edit to the XML document, including the full text replacement done
    // by updateSourceEditor when switching tabs.
    final UndoManager undo = new UndoManager();
    xmlSourceEditor.getDocument().addUndoableEditListener(new UndoableEditListener() {
      @Override
      public void undoableEditHappened(UndoableEditEvent e) {
        undo.addEdit(e.getEdit());
      }
    });
    xmlSourceEditor.getActionMap().put("Undo", new AbstractAction("Undo") {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          if (undo.canUndo())
            undo.undo();
        }
        catch (javax.swing.undo.CannotUndoException exc) { }
      }
    });
    xmlSourceEditor.getActionMap().put("Redo", new AbstractAction("Redo") {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          if (undo.canRedo())
            undo.redo();
        }
        catch (javax.swing.undo.CannotRedoException exc) { }
      }
    });
    // Binds Ctrl+Z and Ctrl+Y to the Undo and Redo actions registered just above.
    xmlSourceEditor.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
    xmlSourceEditor.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
  }
  
  /**
   * Relies on the property sheet panel placing a JSplitPane in its BorderLayout centre, with the
   * description area in the lower part.
   */
  @Override
  public void start() {
    JSplitPane c = (JSplitPane) ((BorderLayout) propertySheet.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    // Leaves about 100 pixels below the divider for the description; for example, a height of 500
    // and a divider size of 5 put the divider at 395.
    c.setDividerLocation(c.getHeight() - c.getDividerSize() - 100);
  }
  
  /**
   * Returns whether the tab change may go ahead. Moving from the sheet to the XML tab serialises
   * the sheet's contents into the text; moving back parses the text and rebuilds the sheet.
   */
  private boolean tabSelectionChange(int newIndex) {
    int oldIndex = tabs.getSelectedIndex();
    if ((oldIndex == 0) && (newIndex == 1)) {
      updateSourceEditor(getFromPropertyEditor());
    }
    else if ((oldIndex == 1) && (newIndex == 0)) {
      Config cfg = getFromSourceEditor();
      if (cfg == null)
        return false;
      updatePropertyEditor(cfg);
    }
    return true;
  }
  
  /**
   * Reads the configuration from the visible view only, since the hidden view is refreshed only on
   * a tab change and may be out of date. Returns null when the XML cannot be parsed.
   */
  private Config getCurrentConfig() {
    switch (tabs.getSelectedIndex()) {
      case 0:
        return getFromPropertyEditor();
      case 1:
        return getFromSourceEditor();
      default:
        JOptionPane.showMessageDialog(this, "Bad tab selection!", "Error", JOptionPane.ERROR_MESSAGE);
        return null;
    }
  }
  
  /**
   * Null is treated as an empty Config, which is how the Clear button empties the visible view.
   */
  private void setCurrentConfig(Config cfg) {
    if (cfg == null)
      cfg = new Config();
    
    switch (tabs.getSelectedIndex()) {
      case 0:
        updatePropertyEditor(cfg);
        break;
      case 1:
        updateSourceEditor(cfg);
        break;
      default:
        JOptionPane.showMessageDialog(this, "Bad tab selection!", "Error", JOptionPane.ERROR_MESSAGE);
        break;
    }
  }
  
  /**
   * Stops at the first problem, shows it in a dialog and returns false. Behaviours are checked
   * against their parameter descriptions, and then every agent config they generate is validated
   * like a directly listed agent.
   */
  private boolean validateConfig(Config cfg) {
    for (Config.Group g : cfg.groups) {
      for (Cfg ac : g.agents)
        if (!validateAgentCfg(ac, null))
          return false;
      
      for (Config.Behaviour b : g.behaviours) {
        BehaviourDesc bi = behaviourDescMap.get(b.name);
        if (bi == null) {
          JOptionPane.showMessageDialog(this, "Unknown behaviour: " + b.name, "Error in config", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // A missing parameter takes the description's default; it is an error only when there is
        // still no value and the parameter is required.
        for (String paramName : bi.getParamNames()) {
          BehaviourDesc.ParamDesc pi = bi.getParamDesc(paramName);
          Object value = b.params.get(paramName);
          if (value == null)
            value = pi.def;
          if ((value == null) && pi.required) {
            JOptionPane.showMessageDialog(this, "Parameter '" + paramName + "' in behaviour '" + b.name + "' must be filled.", "Error in config", JOptionPane.ERROR_MESSAGE);
            return false;
          }
          // The type check compares exact class names, so a subclass does not match; for example,
          // a Long value for a parameter typed java.lang.Integer is rejected.
          if ((value != null) && (!value.getClass().getName().equals(pi.type))) {
            JOptionPane.showMessageDialog(this, "Parameter '" + paramName + "' in behaviour '" + b.name + "' must be of type " + pi.type, "Error in config", JOptionPane.ERROR_MESSAGE);
            return false;
          }
        }
        
        // The generated agents are validated with the behaviour passed in, so that error messages
        // name the behaviour they came from.
        for (Cfg ac : bi.generateAgentConfigs(b.params))
          if (!validateAgentCfg(ac, b))
            return false;
      }
    }
    
    return true;
  }
  
  /**
   * Looks up the agent description by the config's class name and fills in defaults before
   * validating. Returns false after showing a dialog when the class is unknown or validate throws.
   */
  private boolean validateAgentCfg(Cfg ac, Config.Behaviour behaviour) {
    AgentDesc ai = agentDescMap.get(ac.getClass().getName());
    if (ai == null) {
      JOptionPane.showMessageDialog(this, "Unknown agent config class: " + ac.getClass().getName(), "Error in config", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    // Defaults are set on the config object itself, so the config that actionApply sends carries
    // them as well.
    ai.setDefaults(ac);
    
    // Disabled agents are not validated, so they may hold incomplete settings.
    if (!ac.enabled)
      return true;
    
    try {
      ac.validate();
    } catch (Exception e) {
      e.printStackTrace();
      // Builds a label such as "class/id in behaviour name", with each part added only when it is
      // present.
      String agentName = ac.getClass().getName();
      if (ac.id != null)
        agentName += "/" + ac.id;
      if (behaviour != null)
        agentName += " in behaviour " + behaviour.name;
      
      JOptionPane.showMessageDialog(this, "Error in configuration of agent " + agentName + ":\n" + e, "Error in config", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    return true;
  }
  

  /**
   * Removes every existing property first, then adds one top-level property per agent and per
   * behaviour, with the group name as its category.
   */
  private void updatePropertyEditor(Config c) {
    for (Property p : propertySheet.getProperties())
      propertySheet.removeProperty(p);
    for (Config.Group g : c.groups) {
      for (Cfg ac : g.agents) {
        // An agent class with no description still gets shown, using an empty AgentDesc for its
        // defaults and help text.
        AgentDesc ai = agentDescMap.get(ac.getClass().getName());
        if (ai == null)
          ai = new AgentDesc();
        addAgentToPropertyEditor(ai, ac, g.name);
      }
      for (Config.Behaviour b : g.behaviours)
        addBehaviourToPropertyEditor(b, g.name);
    }
  }
  
  /**
   * Builds one top-level property named by the agent config class name, with one editable
   * sub-property per public field. getFromPropertyEditor later uses that class to rebuild the
   * config by reflection.
   */
  private void addAgentToPropertyEditor(AgentDesc ai, Cfg ac, String category) {
    Class classAC = ac.getClass();
    Cfg defAC = ai.getDefaultCfg();
    
    DefaultProperty pAgent = new DefaultProperty();
    pAgent.setCategory(category);
    pAgent.setType(classAC);
    pAgent.setName(classAC.getName());
    pAgent.setDisplayName(ai.displayName);
    pAgent.setShortDescription(ai.description);
    
    // getFields returns only public fields, including inherited ones; final fields, static fields
    // and fields the config reports as hidden are left out of the sheet.
    Set hiddenFields = ac.getHiddenFields();
    for (Field field : classAC.getFields()) {
      if (Modifier.isFinal(field.getModifiers()))
        continue;
      if (Modifier.isStatic(field.getModifiers()))
        continue;
      if (hiddenFields.contains(field.getName()))
        continue;
      
      // Each field's value in the description's default config is used both for the help text and
      // for filling a null Boolean.
      Object defValue;
      try {
        defValue = field.get(defAC);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      
      DefaultProperty p = new DefaultProperty();
      p.setName(field.getName());
      p.setDisplayName(field.getName());
      p.setType(field.getType());
      p.setEditable(true);
      registerPropertyEditor(p.getType());
      
      try {
        Object fieldValue = field.get(ac);
        // Strings are shown escaped by encodeString, so control characters such as line breaks
        // stay visible and editable in a one-line cell.
        if ((fieldValue != null) && (field.getType().equals(String.class)))
          fieldValue = encodeString((String) fieldValue);
        // A null Boolean shows the default value instead of an empty cell.
        if ((fieldValue == null) && (field.getType().equals(Boolean.class)))
          fieldValue = defValue;
        p.setValue(fieldValue);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      
      // Help text is HTML, built from the field description, its type, any block settings, any
      // range and either the default or whether the field is required.
      StringBuilder desc = new StringBuilder(512);
      AgentDesc.FieldDesc fi = ai.getField(field.getName());
      if ((fi != null) && (fi.description != null))
        desc.append("<p>").append(fi.description).append("<p>");
      desc.append("<i>Type:</i> ").append(field.getType().getName()).append("<br>");
      if ((fi != null) && (fi.blockType != null))
        desc.append("<i>Block data type:</i> ").append(fi.blockType).append("<br>");
      if ((fi != null) && (fi.blockAccess != null))
        desc.append("<i>Block access:</i> ").append(fi.blockAccess).append("<br>");
      // The range in the help text comes from the field's Limited annotation, printed as min -
      // max.
      if (field.isAnnotationPresent(Limited.class)) {
        Limited r = field.getAnnotation(Limited.class);
        desc.append("<i>Range:</i> ").append(r.min()).append(" - ").append(r.max()).append("<br>");
      }
      // Only fields without a default report whether they are required, based on the Required
      // annotation.
      if (defValue == null) {
        boolean reqd = field.isAnnotationPresent(Required.class);
        desc.append("<i>Required:</i> ").append(reqd ? "yes" : "no").append("<br>");
      }
      else
        desc.append("<i>Default value:</i> ").append(defValue).append("<br>");
      if (desc.length() > 0)
        p.setShortDescription(desc.toString());
      
      pAgent.addSubProperty(p);
    }
    
    propertySheet.addProperty(pAgent);
  }
  
  /**
   * Behaviours are added with a null type; getFromPropertyEditor relies on that to tell them apart
   * from agents. One sub-property is created for each parameter in the behaviour description.
   */
  private void addBehaviourToPropertyEditor(Config.Behaviour b, String category) {
    BehaviourDesc bi = behaviourDescMap.get(b.name);
    DefaultProperty pBehaviour = new DefaultProperty();
    pBehaviour.setCategory(category);
    pBehaviour.setName(b.name);
    pBehaviour.setType(null);
    pBehaviour.setDisplayName(b.name);
    pBehaviour.setShortDescription(bi.description);
    
    for (String paramName : bi.getParamNames()) {
      BehaviourDesc.ParamDesc pi = bi.getParamDesc(paramName);
      DefaultProperty p = new DefaultProperty();
      p.setName(paramName);
      p.setDisplayName(paramName);
      // A parameter type that names no loadable class aborts the whole addition with an unchecked
      // exception.
      try {
        p.setType(Class.forName(pi.type));
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      Object value = b.params.get(paramName);
      // String parameters are escaped for display the same way agent fields are.
      if (p.getType().equals(String.class) && (value != null))
        value = encodeString((String) value);
      p.setValue(value);
      p.setEditable(true);
      registerPropertyEditor(p.getType());
      
      StringBuilder desc = new StringBuilder();
      desc.append("<p>").append(pi.description).append("<p>");
      desc.append("<i>Type:</i> ").append(p.getType().getName()).append("<br>");
      if (pi.def != null)
        desc.append("<i>Default value:</i> ").append(pi.def);
      else
        desc.append("<i>Required:</i> ").append(pi.required ? "yes" : "no");
      p.setShortDescription(desc.toString());
      
      pBehaviour.addSubProperty(p);
    }
    
    propertySheet.addProperty(pBehaviour);
  }
  
  /**
   * Gives each enum type a combo box editor, registered the first time the type is seen, whose
   * first entry "(not set)" maps to null. Other types keep the editor factory's own editors.
   */
  private void registerPropertyEditor(Class type) {
    PropertyEditorRegistry registry = (PropertyEditorRegistry) propertySheet.getEditorFactory();
    if (type.isEnum() && (registry.getEditor(type) == null)) {
      Collection values = new ArrayList();
      values.add(new ComboBoxPropertyEditor.Value(null, "(not set)"));
      for (Object value : type.getEnumConstants())
        values.add(new ComboBoxPropertyEditor.Value(value, value));
      ComboBoxPropertyEditor editor = new ComboBoxPropertyEditor();
      editor.setAvailableValues(values.toArray());
      registry.registerEditor(type, editor);
    }
  }
  
  /**
   * Rebuilds a Config from the sheet: typed top-level properties become agent configs filled by
   * reflection, untyped ones become behaviours, and both are grouped by category.
   */
  private Config getFromPropertyEditor() {
    // Commits any cell still being edited, so that a value typed but not yet confirmed is
    // included.
    propertySheet.getTable().commitEditing();
    
    // Growable per-group lists, converted to Config.Group arrays once every property has been
    // read.
    class Group {
      Collection<Config.Behaviour> behaviours = new ArrayList<Config.Behaviour>();
      Collection<Cfg> agents = new ArrayList<Cfg>();
    }
    // Insertion order keeps the groups in the order in which their categories first appear in the
    // sheet.
    Map<String, Group> groups = new LinkedHashMap<String, Group>();
    
    Iterator it = propertySheet.propertyIterator();
    while (it.hasNext()) {
      Property pAgent = (Property) it.next();
      Group g = groups.get(pAgent.getCategory());
      if (g == null)
        groups.put(pAgent.getCategory(), g = new Group());
      // The type was set to the agent config class by addAgentToPropertyEditor, and to null for
      // behaviours.
      Class classAC = pAgent.getType();

      // properties without a type are behaviours
      if (classAC == null) {
        Config.Behaviour b = new Config.Behaviour();
        b.name = pAgent.getName();
        b.params = new HashMap<String, Object>();
        // String values are unescaped from the form shown in the sheet, as the agents' are.
        for (Property p : pAgent.getSubProperties())
          if (p.getValue() != null)
            b.params.put(p.getName(), p.getValue() instanceof String ? decodeString((String) p.getValue()) : p.getValue());
        g.behaviours.add(b);
        
        continue;
      }
      
      AgentDesc ai = agentDescMap.get(classAC.getName());
      // Starts from an empty config so that fields with no sub-property keep the values
      // createEmptyCfg gives them.
      Cfg ac = ai.createEmptyCfg();
      
      for (Property p : pAgent.getSubProperties()) {
        try {
          Field field = classAC.getField(p.getName());
          Object value = p.getValue();
          // An empty String cell is stored as null for agent fields; any other string is unescaped
          // with decodeString.
          if (field.getType().equals(String.class) && (value != null)) {
            if (value.equals(""))
              value = null;
            else
              value = decodeString((String) value);
          }
          
          field.set(ac, value);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      
      // clearDefaults is applied here as in getFromSourceEditor, so both views produce configs
      // prepared the same way.
      ai.clearDefaults(ac);
      
      g.agents.add(ac);
    }
    
    Config ret = new Config();
    // Groups are copied into the array in the LinkedHashMap's order.
    ret.groups = new Config.Group[groups.size()];
    int i = 0;
    for (Map.Entry<String, Group> e : groups.entrySet()) {
      Config.Group g = new Config.Group();
      g.name = e.getKey();
      g.behaviours = e.getValue().behaviours.toArray(new Config.Behaviour[0]);
      g.agents = e.getValue().agents.toArray(new Cfg[0]);
      ret.groups[i++] = g;
    }
    
    return ret;
  }
  
  /**
   * Null shows an empty Config. Errors from serialising are rethrown unchecked.
   */
  private void updateSourceEditor(Config c) {
    if (c == null)
      c = new Config();
    try {
      xmlSourceEditor.setText(X2O.mapToXML(c));
      // Moves the caret to the start so the view shows the top of the new text.
      xmlSourceEditor.setCaretPosition(0);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Parses the XML text into a Config and checks that every agent class and behaviour name is
   * known. On any problem it shows a dialog and returns null, which callers treat as a veto or an
   * abort.
   */
  private Config getFromSourceEditor() {
    String xml = xmlSourceEditor.getText();
    // Blank or whitespace-only text means an empty configuration, not a parse error.
    if (xml.trim().length() == 0)
      return new Config();
    
    Config ret;
    try {
      ret = (Config) X2O.mapFromXML(xml);
    } catch (Exception e) { 
      e.printStackTrace();
      StringBuilder msg = new StringBuilder("The XML is malformed:");
      // The exception text is split at each colon onto its own line, so long nested parser
      // messages stay readable in the dialog.
      for (String part : e.toString().split(":"))
        msg.append('\n').append(part);
      JOptionPane.showMessageDialog(this, msg, "Oops!", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    for (Config.Group g : ret.groups) {
      for (Cfg ac : g.agents) {
        AgentDesc ai = agentDescMap.get(ac.getClass().getName());
        if (ai == null) {
          JOptionPane.showMessageDialog(this, "Unknown agent config class " + ac.getClass().getName(), "Oops!", JOptionPane.ERROR_MESSAGE);
          return null;
        }
        // Agent configs read from XML are passed through clearDefaults, as those built from the
        // sheet are.
        ai.clearDefaults(ac);
      }
      for (Config.Behaviour b : g.behaviours) {
        if (behaviourDescMap.get(b.name) == null) {
          JOptionPane.showMessageDialog(this, "Unknown behaviour " + b.name, "Oops!", JOptionPane.ERROR_MESSAGE);
          return null;
        }
      }
    }
    return ret;
  }
  
  /**
   * Escapes a string for one-line display: a backslash becomes two, CR, LF and tab become \r, \n
   * and \t, and any other character below space becomes \x followed by two hex digits. For
   * example, the character 27 gives \x1b: 27 is at least 16, so the high digit is 1, and 27 & 0x0F
   * is 11, which gives b.
   */
  public static String encodeString(String string) {
    // Reserves 10% extra capacity for escapes; a 100-character input starts with room for 110.
    StringBuilder sb = new StringBuilder((int) (string.length() * 1.1));
    for (int i = 0; i < string.length(); i++) {
      char ch = string.charAt(i);
      // Backslash is tested first, since it is itself at or above space and would otherwise be
      // copied unescaped.
      if (ch == '\\')
        sb.append("\\\\");
      else if (ch >= ' ')
        sb.append(ch);
      else if (ch == '\r')
        sb.append("\\r");
      else if (ch == '\n')
        sb.append("\\n");
      else if (ch == '\t')
        sb.append("\\t");
      else {
        // Only characters below space reach this branch, so the high digit can only be 0 or 1.
        sb.append("\\x");
        sb.append(ch >= 16 ? '1' : '0');
        int lo = ch & 0x0F;
        sb.append(lo >= 10 ? (char) ('a' + lo - 10) : (char) ('0' + lo));
      }
    }
    return sb.toString();
  }
  
  /**
   * Reverses encodeString: \r, \n, \t and \xHH become the characters they name, and a backslash
   * before any other character yields that character, so a double backslash yields one backslash.
   */
  public static String decodeString(String string) {
    StringBuilder sb = new StringBuilder(string.length());
    for (int i = 0; i < string.length(); i++) {
      char ch = string.charAt(i);
      if (ch != '\\')
        sb.append(ch);
      else {
        // A backslash at the very end of the input has nothing to escape and is dropped.
        i++;
        if (i >= string.length())
          break;
        ch = string.charAt(i);
        if (ch == 'r')
          sb.append('\r');
        else if (ch == 'n')
          sb.append('\n');
        else if (ch == 't')
          sb.append('\t');
        else if (ch == 'x') {
          // \x needs two more characters after the x. If they are missing or not hex digits, the
          // backslash and x are dropped and the following characters are copied as plain text.
          // getNumericValue maps a to f to 10 to 15, so "1b" gives (1 << 4) | 11 = 27.
          if (i < string.length() - 2) {
            int hi = Character.getNumericValue(string.charAt(i + 1));
            int lo = Character.getNumericValue(string.charAt(i + 2));
            if ((hi >= 0) && (hi <= 15) && (lo >= 0) && (lo <= 15)) {
              sb.append((char) ((hi << 4) | lo));
              i += 2;
            }
          }
        }
        else
          sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Implemented by the agent and behaviour descriptions so that AddDialog can list either kind.
   * allowAdd decides whether an entry is offered at all.
   */
  interface ItemInfo {
    String getDisplayName();
    String getDescription();
    boolean allowAdd();
  }
  
  /**
   * The dialog is modal and its constructor returns only once it is hidden, so the result and
   * group name can be read right after construction.
   */
  private void actionAddAgent() {
    AddDialog sel = new AddDialog("Add agent", "Agent:", Arrays.asList(agentDescriptions));
    AgentDesc ai = (AgentDesc) sel.getResult();
    // A null result means the dialog was cancelled, closed or dismissed with Escape.
    if (ai == null)
      return;

    try {
      addAgentToPropertyEditor(ai, ai.createEmptyCfg(), sel.getGroup());
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Adds a behaviour with no parameter values set; the user fills them in the sheet.
   */
  private void actionAddBehaviour() {
    AddDialog sel = new AddDialog("Add group of agents", "Behaviour:", Arrays.asList(behaviourDescriptions));
    BehaviourDesc bi = (BehaviourDesc) sel.getResult();
    if (bi == null)
      return;

    Config.Behaviour b = new Config.Behaviour();
    b.name = bi.name;
    try {
      addBehaviourToPropertyEditor(b, sel.getGroup());
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Modal picker for a group name and one item. The constructor shows the dialog and blocks;
   * getResult stays null unless OK is pressed with an item selected.
   */
  private class AddDialog extends JDialog {
    /**
     * Wraps an ItemInfo so that the combo box, which renders entries with toString, shows its
     * display name.
     */
    private class ComboItem {
      private ItemInfo itemInfo;
      public ComboItem(ItemInfo itemInfo) {
        this.itemInfo = itemInfo;
      }
      public ItemInfo getItemInfo() {
        return itemInfo;
      }
      @Override
      public String toString() {
        return itemInfo.getDisplayName();
      }
    }
    
    private JTextField textGroup;
    private JComboBox comboItems;
    private JEditorPane textDesc;
    /**
     * Set only by the OK button.
     */
    private ItemInfo result;
    
    public ItemInfo getResult() {
      return result;
    }
    
    public String getGroup() {
      return textGroup.getText();
    }
    
    /**
     * Only items whose allowAdd returns true are offered. All components and listeners are set up
     * before the final setVisible, because with setModal the constructor does not return until the
     * dialog is closed.
     */
    public AddDialog(final String title, String description, Collection<? extends ItemInfo> itemInfos) {
      Vector comboItems = new Vector(itemInfos.size());
      for (ItemInfo ii : itemInfos)
        if (ii.allowAdd())
          comboItems.add(new ComboItem(ii));
      
      setTitle(title);
      ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      
      c.anchor = GridBagConstraints.WEST;
      c.gridy = 0;
      c.gridx = 0;
      c.insets.right = 4;
      add(new JLabel("Group name:"), c);
      c.insets.right = 0;
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      add(textGroup = new JTextField(), c);
      
      c.gridy++;
      c.gridx = 0;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      c.insets.top = c.insets.bottom = 4;
      c.insets.right = 4;
      add(new JLabel(description), c);
      c.insets.right = 0;
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      add(this.comboItems = new JComboBox(comboItems), c);
      c.insets.top = c.insets.bottom = 0;
      
      c.gridy++;
      c.gridx = 0;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      add(new JLabel("Description:"), c);
      c.gridy++;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;
      add(new JScrollPane(this.textDesc = new JEditorPane()), c);
      this.textDesc.setEditable(false);
      this.textDesc.setContentType("text/html");
      
      Box tb = Box.createHorizontalBox();
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      c.weighty = 0;
      c.weightx = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.insets.top = 4;
      add(tb, c);
      
      JButton ok = new JButton("OK");
      JButton cancel = new JButton("Cancel");
      tb.add(ok);
      tb.add(Box.createHorizontalStrut(4));
      tb.add(cancel);
      
      this.comboItems.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() != ItemEvent.SELECTED)
            return;
          ComboItem sel = (ComboItem) e.getItem();
          textDesc.setText(sel.getItemInfo().getDescription());
          textDesc.setCaretPosition(0);
        }
      });
      // The item listener fires only on later changes, so the description for the initial
      // selection is filled in here.
      ComboItem sel = (ComboItem) this.comboItems.getSelectedItem();
      if (sel != null) {
        textDesc.setText(sel.getItemInfo().getDescription());
        textDesc.setCaretPosition(0);
      }
      
      ok.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ComboItem sel = (ComboItem) AddDialog.this.comboItems.getSelectedItem();
          if (sel == null) {
            JOptionPane.showMessageDialog(AddDialog.this, "Nothing selected.", title, JOptionPane.ERROR_MESSAGE);
            return;
          }
          // The dialog is hidden rather than disposed, so getResult and getGroup still work after
          // the constructor returns.
          result = sel.getItemInfo();
          setVisible(false);
        }
      });
      
      ActionListener cancelAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
        }
      };
      
      cancel.addActionListener(cancelAction);
      // Escape anywhere in the window acts like Cancel.
      getRootPane().registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
          JComponent.WHEN_IN_FOCUSED_WINDOW);
      
      setPreferredSize(new Dimension(400, 400));
      pack();
      setLocationRelativeTo(Editor.this);
      // Modality is set just before showing, so setVisible blocks the calling code until the
      // dialog is hidden.
      setModal(true);
      setVisible(true);
    }
  }

  /**
   * Requests the running configuration with a GETCFG line, reads the reply as XML into a
   * Scheduler.Cfg, wraps it in a Config and shows it in the visible view. Any failure is reported
   * in a dialog.
   */
  private void actionLoadCurrent() {
    Socket socket = null;
    try {
      System.err.printf("Connecting to %s:%d...", rlcsHost, rlcsPort);
      socket = new Socket(rlcsHost, rlcsPort);
      Writer writer = new OutputStreamWriter(socket.getOutputStream());
      // The request is flushed before reading, because the server must receive it before it sends
      // the configuration.
      writer.write("GETCFG\n");
      writer.flush();
      // X2O.mapFromXML reads the reply from the socket's input stream.
      Scheduler.Cfg cfg = (Scheduler.Cfg) X2O.mapFromXML(new BufferedReader(new InputStreamReader(socket.getInputStream())));
      setCurrentConfig(new Config(cfg));
      if (cfg.groups.length == 0)
        JOptionPane.showMessageDialog(this, "Current config is empty (no agents).");
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e, "Error", JOptionPane.ERROR_MESSAGE);
    }
    // The socket is closed in every case once the exchange has ended or failed.
    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
    }
  }
  
  /**
   * Takes the configuration from the visible view, validates it, and sends it to the server with
   * PUTCFG. It then waits for a one-line reply: OK means success, while ERR, another reply or none
   * are shown as errors.
   */
  private void actionApply() {
    Config config = getCurrentConfig();
    if (config == null)
      return;
    if (!validateConfig(config))
      return;
    
    Socket socket = null;
    // Marks failures reported by the server's reply, which need no stack trace, apart from I/O and
    // serialisation errors.
    class ServerReplyException extends Exception {
      public ServerReplyException(String msg) {
        super(msg);
      }
    }
    try {
      socket = new Socket(rlcsHost, rlcsPort);
      Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
      writer.write("PUTCFG\n");
      writer.write(X2O.mapToXML(config.asSchedulerCfg(behaviourDescMap)));
      writer.flush();
      // Half-closing the output marks the end of the XML for the server while keeping the input
      // open for the reply.
      socket.shutdownOutput();
      System.err.println(X2O.mapToXML(config.asSchedulerCfg(behaviourDescMap)));
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The reply is awaited for at most 10 seconds; a timeout surfaces as an exception and is
      // reported like any other failure.
      socket.setSoTimeout(10000);
      // Null means the server closed the connection without sending a line.
      String reply = reader.readLine();
      if (reply == null)
        throw new ServerReplyException("No reply from server.");
      if (reply.equals("ERR"))
        throw new ServerReplyException("Error on server.");
      if (!reply.equals("OK"))
        throw new ServerReplyException("Unexpected reply from server.");
      JOptionPane.showMessageDialog(this, "OK");
    } catch (Exception e) {
      // Reply errors are shown with their message only; other exceptions also print a stack trace
      // to stderr.
      if (!(e instanceof ServerReplyException))
        e.printStackTrace();
      JOptionPane.showMessageDialog(this, e, "Error", JOptionPane.ERROR_MESSAGE);
    }
    try {
      if (socket != null)
        socket.close();
    } catch (IOException e) {
    }
  }
}
