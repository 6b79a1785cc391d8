/*
 * Stand-in for org.xngr.browser.editor.XmlEditorPane, which no registry serves: an editor pane
 * for XML text whose editor kit is an XmlEditorKit.
 */
package org.xngr.browser.editor;

import javax.swing.JEditorPane;
import javax.swing.text.EditorKit;

public class XmlEditorPane extends JEditorPane {
  public XmlEditorPane() {
    setEditorKit(new XmlEditorKit());
  }

  @Override
  protected EditorKit createDefaultEditorKit() {
    return new XmlEditorKit();
  }
}
