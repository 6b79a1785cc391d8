/*
 * Stand-in for org.xngr.browser.editor.XmlEditorKit, which no registry serves: a plain text kit
 * whose views colour XML tokens as its XmlContext says.
 */
package org.xngr.browser.editor;

import java.awt.Font;
import java.awt.Graphics2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class XmlEditorKit extends DefaultEditorKit {
  private final XmlContext context = new XmlContext();

  public XmlContext getContext() {
    return context;
  }

  @Override
  public String getContentType() {
    return "text/xml";
  }

  @Override
  public ViewFactory getViewFactory() {
    return new ViewFactory() {
      @Override
      public View create(Element element) {
        return new XmlView(element);
      }
    };
  }

  private class XmlView extends PlainView {
    XmlView(Element element) {
      super(element);
    }

    @Override
    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
      int[] kinds = context.scan(getDocument().getText(0, p1));
      Font font = g.getFont();
      Segment segment = new Segment();
      for (int start = p0, end; start < p1; start = end) {
        int kind = kinds[start];
        for (end = start + 1; end < p1 && kinds[end] == kind;)
          end++;
        g.setColor(context.getColour(kind));
        g.setFont(font.deriveFont(context.getFontStyle(kind)));
        getDocument().getText(start, end - start, segment);
        x = Utilities.drawTabbedText(segment, x, y, g, this, start);
      }
      g.setFont(font);
      return x;
    }
  }
}
