/*
 * Stand-in for org.xngr.browser.editor.XmlContext, which no registry serves: how the XML source
 * pane shows each kind of token. The kinds are this stand-in's own numbers (TAG, ATTRIBUTE,
 * VALUE, COMMENT, TEXT); other numbers are kept but no token has them.
 */
package org.xngr.browser.editor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class XmlContext {
  public static final int TAG = 1;
  public static final int ATTRIBUTE = 3;
  public static final int VALUE = 5;
  public static final int COMMENT = 7;
  public static final int TEXT = 10;

  private final Map<Integer, Color> colours = new HashMap<Integer, Color>();
  private final Map<Integer, Integer> fontStyles = new HashMap<Integer, Integer>();

  public void setAttributes(int style, Color colour, int fontStyle) {
    colours.put(style, colour);
    fontStyles.put(style, fontStyle);
  }

  Color getColour(int style) {
    Color colour = colours.get(style);
    return colour == null ? Color.BLACK : colour;
  }

  int getFontStyle(int style) {
    Integer fontStyle = fontStyles.get(style);
    return fontStyle == null ? 0 : fontStyle;
  }

  /** The token kind of each character of the text, from its start. */
  int[] scan(CharSequence text) {
    int[] kinds = new int[text.length()];
    int state = TEXT;
    char quote = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int kind = state;
      switch (state) {
        case TEXT:
          if (c == '<') {
            state = text.subSequence(i, Math.min(i + 4, text.length())).toString().equals("<!--") ? COMMENT : TAG;
            kind = state;
          }
          break;
        case COMMENT:
          if (c == '>' && i >= 2 && text.charAt(i - 1) == '-' && text.charAt(i - 2) == '-')
            state = TEXT;
          break;
        case TAG:
          if (Character.isWhitespace(c))
            state = ATTRIBUTE;
          else if (c == '>')
            state = TEXT;
          break;
        case ATTRIBUTE:
          if (c == '"' || c == '\'') {
            quote = c;
            state = kind = VALUE;
          } else if (c == '>' || c == '/' || c == '?' || c == '=') {
            kind = TAG;
            if (c == '>')
              state = TEXT;
          }
          break;
        case VALUE:
          if (c == quote)
            state = ATTRIBUTE;
          break;
        default:
          break;
      }
      kinds[i] = kind;
    }
    return kinds;
  }
}
