package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Wrapped or clipped text.
 */
public class WrappedText extends UiControl {

  /**
   * Wrap mode.
   */
  private int wrapMode = WRAP_WORD;

  private int spacing = 0;


  /**
   * Split lines.
   */
  protected final Vector lines = new Vector();

  /**
   * Lines y's.
   */
  protected final Vector lineTops = new Vector();

  /**
   * Lines x's.
   */
  protected final Vector lineLefts = new Vector();


  /**
   * No wrap - text is clipped at the end.
   */
  private static int WRAP_NONE = 0;

  /**
   * Wrap - split by words.
   */
  private static int WRAP_WORD = 1;


  /**
   * @param text text
   */
  public WrappedText(final String text) {
    // Defaults to a label on its own row in the default style.
    this(text, false);
  }

  /**
   * @param text text
   * @param inline flows inline in the current row
   */
  public WrappedText(final String text, final boolean inline) {
    this(inline ? (byte) 0x01 : (byte) 0, text, (byte) AppMain.getDefaultStyle(), (byte) 0, 0);
  }


  /**
   * Label text.
   *
   * @param text text
   * @param flags unused
   */
  public WrappedText(final String text, final byte flags) {
    super((byte) 0);
    this.text = text;
    // This constructor ignores flags, so the label is never inline and always uses the bold font
    // style.
    font = AppMain.getFont(Font.STYLE_BOLD);
  }

  /**
   * @param flags bit 0: inline in the current row
   * @param text text
   * @param fontStyle font style, required
   * @param alignment alignment
   * @param color text colour
   */
  public WrappedText(final byte flags, final String text, final byte fontStyle,
                     final byte alignment, final int color) {
    super(flags);
    this.text = text;
    this.font = AppMain.getFont(fontStyle);
    this.alignment = alignment;
    this.color = color;
  }


  protected final int contentWidth() {
    // Returns 0 once layout has split the text into lines. Only single-line text reports its
    // string width.
    return lines.size() != 0 ? 0 : AppMain.stringWidth(text, font);
  }

  public final int getHeight() {
    // Runs from the top of the control to the bottom of the last line. For example, top 10, a last
    // line at 40 and height 12 give 42.
    return getLastLineTop() + getLastLineHeight() - top;
  }

  public boolean isFocusable() {
    return false;
  }

  /**
   * @param left      left
   * @param top       top
   * @param height    height
   * @param right     right bound
   */
  public final void layout(int left, int top, int height, final int right) {
    this.left = left;
    this.top = top;

    // The three vectors are parallel: entry i of each describes line i, so they must always grow
    // and shrink together.
    lines.setSize(0);
    lineLefts.setSize(0);
    lineTops.setSize(0);

    // Encoding smiles before everything else.
    text = SmileSet.encodeSmiles(text);

    // Width taken by the icon.
    int iconWidth = 0;
    // Starts at the given row height and grows to fit the icon or a taller line.
    int maxSymbolHeight = height;

    if (icon != null) {
      iconWidth += icon.getWidth();
      if (icon.getHeight() > maxSymbolHeight) {
        maxSymbolHeight = icon.getHeight();
      }
    }

    // All fits in one line.
    if (iconWidth + AppMain.stringWidth(text, font) < right - left) {
      if (maxSymbolHeight < AppMain.stringHeight(text, font)) {
        maxSymbolHeight = AppMain.stringHeight(text, font);
      }
      return;
    }

    // Split into lines.
    int currentLineWidth = 0;
    // The first line starts right of the icon, and later lines start at left or 2.
    int lineLeft = icon == null ? left : left + icon.getWidth();
    int lineTop = top;
    // The room left on a line: right minus where the line starts, right of the icon on the first.
    int currentRight = right - lineLeft;
    StringBuffer line = new StringBuffer();

    int len = text.length();

    int i = 0;
    while (i < len) {
      char c = text.charAt(i);

      switch (c) {
        case '\n':
          currentLineWidth = 0;
          i++;

          String str = line.toString();
          int th = AppMain.stringHeight(str, font);
          if (maxSymbolHeight < th) {
            maxSymbolHeight = th;
          }

          lines.addElement(str);
          lineLefts.addElement(new Integer(lineLeft));
          lineTops.addElement(new Integer(lineTop));

          line = new StringBuffer("");
          if (th < maxSymbolHeight) {
            lineLeft = left;
            lineTop += th;
          } else {
            lineLeft = 2;
            lineTop += maxSymbolHeight;
          }

          currentRight = right - lineLeft;
          maxSymbolHeight = 0;
          break;

        case '\r':
          i++;
          break;

        default:
          // Word mode measures a whole run of characters above space, and a zero char together
          // with the char after it counts as one unit.
          if (wrapMode == WRAP_WORD && (c > ' ' || c == 0)) {
            String word = wordAt(text, i);
            int wordWidth = AppMain.stringWidth(word, font);
            // The word does not fit, so the current line is flushed and the word is handled on the
            // next pass, unless it is a long word.
            if (currentLineWidth + wordWidth > currentRight) {

              // A word wider than the whole line is split by characters.
              boolean longword = currentLineWidth == 0 && wordWidth > 0;

              currentLineWidth = 0;
              str = line.toString();
              // Delimiters at both ends are removed before the line is stored.
              str = StringUtils.trimChars(str, "\n\r\t ");

              int th2 = AppMain.stringHeight(str, font);
              if (maxSymbolHeight < th2) {
                maxSymbolHeight = th2;
              }

              lines.addElement(str);
              lineLefts.addElement(new Integer(lineLeft));
              lineTops.addElement(new Integer(lineTop));

              line = new StringBuffer();
              if (lineTop + th2 < top + height) {
                lineLeft = left;
                if (!longword) {
                  lineTop += th2;
                }
              } else {
                lineLeft = 2;
                if (!longword) {
                  lineTop += maxSymbolHeight;
                }
                // Once the lines go past the given height, lineTop is held at least at the bottom
                // of that area.
                if (lineTop < top + height) {
                  lineTop = top + height;
                }
              }

              currentRight = right - lineLeft;
              maxSymbolHeight = 0;
              if (!longword) {
                // The word is not consumed here. The loop comes back to it with an empty line.
                break;
              } else {
                // fitCount returns at least 1, so each pass makes progress even if a single char
                // is too wide.
                word = word.substring(0, fitCount(word, currentRight, font));
                line.append(word);

                currentLineWidth += AppMain.stringWidth(word, font);
                i += word.length();
                break;
              }
            }

            line.append(word);
            i += word.length();
            currentLineWidth += wordWidth;

          } else if (wrapMode != WRAP_NONE &&
                  currentLineWidth + font.charWidth(c) > currentRight && currentLineWidth != 0) {

            str = StringUtils.trimChars(line.toString(), "\n\r\t ");


            if (maxSymbolHeight < AppMain.stringHeight(str, font)) {
              maxSymbolHeight = AppMain.stringHeight(str, font);
            }

            lines.addElement(str);
            lineLefts.addElement(new Integer(lineLeft));
            lineTops.addElement(new Integer(lineTop));

            line = new StringBuffer("");
            currentLineWidth = 0;
            lineLeft = 2;
            lineTop += maxSymbolHeight;

            currentRight = right - lineLeft;
            maxSymbolHeight = 0;
            break;
          } else {
            line.append(c);
            currentLineWidth += font.charWidth(c);
            i++;
          }
      }

    }
    // The remaining text is always flushed, so after wrapping there is at least one line.
    String str = StringUtils.trimChars(line.toString(), "\n\r\t ");

    if (maxSymbolHeight < AppMain.stringHeight(str, font)) {
      maxSymbolHeight = AppMain.stringHeight(str, font);
    }

    lines.addElement(str);
    lineLefts.addElement(new Integer(lineLeft));
    lineTops.addElement(new Integer(lineTop));
  }

  /**
   *
   * @param text in
   * @param width max width
   * @param f font
   * @return amount of chars &lt; width
   */
  private static int fitCount(final String text, final int width, final Font f) {
    // Starts at 1 and stops at the text length. For example, with "abcd" and room for two chars it
    // returns 2, the longest prefix that fits.
    int k = 1;
    while (k < text.length() && AppMain.stringWidth(text.substring(0, k + 1), f) <= width) {
      k++;
    }
    return k;
  }

  /**
   * @return right edge of the last line, where inline content continues
   */
  public final int getLastLineRight() {
    if (lines.size() == 0) {
      return left + AppMain.stringWidth(text, font) + (icon == null ? 0 : icon.getWidth());
    }
    // The right edge of the last line, where following inline content continues.
    return ((Integer) lineLefts.lastElement()).intValue() + 
                AppMain.stringWidth((String) lines.lastElement(), font);
  }

  /**
   * @return top of the last line
   */
  public final int getLastLineTop() {
    if (lines.size() == 0) {
      return top;
    }
    return ((Integer) lineTops.lastElement()).intValue();
  }

  /**
   * @return height of the last line
   */
  public final int getLastLineHeight() {
    int maxSymbolHeight = AppMain.stringHeight(lines.size() == 0 ?
            text : (String) lines.lastElement(), font);
    if (icon != null && icon.getHeight() > maxSymbolHeight) {
      maxSymbolHeight = icon.getHeight();
    }
    return maxSymbolHeight;
  }


  /**
   * @param delta pixels deltas
   */
  public final void moveY(final int delta) {
    // Line tops are absolute, so they shift together with top. Line lefts do not change.
    for (int i = 0; i < lineTops.size(); i++) {
      int y = ((Integer) lineTops.elementAt(i)).intValue();
      lineTops.setElementAt(new Integer(y + delta), i);
    }
    top = top + delta;
  }

  /**
   * @param g g
   */
  public void paintSelected(final Graphics g) {
  }

  /**
   * @param g g
   */
  public void paint(final Graphics g) {
    if (icon != null && top > -icon.getHeight()) {
      g.drawImage(icon, left, top, Graphics.LEFT | Graphics.TOP);
    }

    if (lines.size() != 0) {
      BaseScreen2 screen = AppMain.currentScreen;

      for (int i = 0; i < lines.size(); i++) {
        int lineTop = ((Integer) lineTops.elementAt(i)).intValue();
        int lineLeft = ((Integer) lineLefts.elementAt(i)).intValue();
        // A line is drawn if it is on screen either after adding the screen scroll offset (only
        // when container is set) or at raw coordinates.
        if (lines.elementAt(i) != null && (
                (container != null && lineTop + screen.contentOffset > 0 && lineTop + screen.contentOffset < AppMain.screenHeight) ||
                (lineTop < AppMain.screenHeight && lineTop > -font.getHeight()))) {
          String line = lines.elementAt(i).toString();
          AppMain.drawTextRange(g, lineLeft, lineTop, line, 0, line.length(), font, color);
        }
      }
      return;
    }

    AppMain.drawText(g, left + (icon != null ? icon.getWidth() : 0), top, 
            text, font, color);
  }


  /**
   * @param x x
   * @param y y
   * @return contains
   */
  public final boolean contains(final int x, final int y) {
    if (lines.size() != 0) {
      for (int i = 0; i < lines.size(); i++) {
        int lineLeft = ((Integer) lineLefts.elementAt(i)).intValue();
        int lineTop = ((Integer) lineTops.elementAt(i)).intValue();
        String line = (String) lines.elementAt(i);
        if (y >= lineTop && y < lineTop + AppMain.stringHeight(line, font) && x >= lineLeft
                && x < lineLeft + AppMain.stringWidth(line, font)) {
          return true;
        }
      }
      return false;
    }

    if (y >= top && y < top + getHeight() && x >= left && x < left + contentWidth()) {
      return true;
    }

    return false;
  }


  /**
   * @param text text
   * @param offset start offset
   * @return word at the specified position
   */
  private static String wordAt(final String text, final int offset) {
    // Collects chars above space from offset. A zero char also takes the char after it and ends
    // the word.
    int start = offset;
    StringBuffer word = new StringBuffer();
    char c = text.charAt(start);
    while (start < text.length() && c > ' ') {
      word.append(c);
      if (c == 0) {
        start = start + 1;
        word.append(text.charAt(start));
        break;
      }
      start = start + 1;
      if (start < text.length()) {
        c = text.charAt(start);
      }
    }

    // A zero at offset is itself not above space, so the loop skips it. This adds it with its
    // following char. A zero as the last char throws.
    if (c == 0 && word.length() == 0) {
      word.append(c);
      start = start + 1;
      word.append(text.charAt(start));
    }

    return word.toString();
  }
}
