package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.AppMain;

/**
 * Text input field.
 */
public final class TextField extends UiControl {

  /**
   * Field hint.
   */
  public final String hint;

  /**
   * Input mode.
   */
  public final int inputMode;

  /**
   * Maximum length.
   */
  public final short maxLength;

  /**
   * Height of the box images.
   */
  private static int innerHeight =
      AppMain.getRowHeight() + AppMain.getRowHeight() / 4;

  /**
   * @see #innerHeight
   */
  private static final int textOffset =
        (TextField.innerHeight - AppMain.getFontHeight(AppMain.getFont())) / 2;

  /**
   * Images.
   */
  public static Image normalLeft,
      normalMiddle,
      normalRight,
      focusLeft,
      focusMiddle,
      focusRight;

  /**
   * Box width.
   */
  private int width = 0;

  /**
   * @param hint hint
   * @param text text
   * @param inputMode input mode
   */
  public TextField(final String hint, final String text, final int inputMode) {
    // 512 is also the fallback whenever maxLength is not positive.
    this((byte) 0, text, hint, 0, (short) 512, inputMode);
  }

  /**
   * @param flags bit 0: inline in the current row
   * @param text text
   * @param hint hint
   * @param color text colour
   * @param maxLength maximum input length
   * @param inputMode input mode
   */
  public TextField(final byte flags, final String text, final String hint,
                   final int color, final short maxLength, final int inputMode) {
    super(flags);
    this.text = text;
    this.hint = hint;
    this.color = color;
    this.maxLength = maxLength > 0 ? maxLength : (short) 512;
    this.inputMode = inputMode;

    // The box images are shared statics and are built once, by the first field created.
    if (normalLeft == null) {
      TextField.createImages();
    }
  }


  /**
   * @return width
   */
  protected final int contentWidth() {
    return width;
  }

  /**
   * @return height
   */
  public final int getHeight() {
    // Comes from a shared image, so every field is one box height tall whatever the layout height.
    return normalMiddle.getHeight();
  }

  /**
   * @return focusable
   */
  public final boolean isFocusable() {
    return true;
  }

  /**
   * @param left left
   * @param top top
   * @param height row height
   * @param right right bound
   */
  public final void layout(final int left, final int top, final int height, final int right) {
    super.layout(left, top, height, right);
    // The box fills the layout span. For example, left 10 and right 230 give a width of 220.
    width = right - left;
  }

  /**
   * Creates images required for the boxes.
   */
  public static void createImages() {
    // Must match innerHeight, so that textOffset centers the text inside these images.
    int h = AppMain.getRowHeight() + AppMain.getRowHeight() / 4;

    normalLeft = Image.createImage(4, h);
    Graphics g = normalLeft.getGraphics();

    g.setColor(Colors.getColor(36));
    g.fillRect(0, 0, 4, h);
    g.setColor(Colors.getColor(37));
    g.drawRect(0, 0, 5, h - 1);
    // top-left
    g.setColor(Colors.getColor(37));
    g.drawLine(0, 2, 2, 0);
    // btm-left
    g.drawLine(0, h - 3, 2, h);
    // line patches
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(0, h, 0, h - 1);

    normalRight = Image.createImage(4, h);
    g = normalRight.getGraphics();

    g.setColor(Colors.getColor(36));
    g.fillRect(0, 0, 4, h);
    g.setColor(Colors.getColor(37));
    g.drawRect(-1, 0, 4, h - 1);
    // top-right
    g.setColor(Colors.getColor(37));
    g.drawLine(1, 0, 4, 2);
    // btm-right
    g.drawLine(1, h - 1, 4, h - 3);
    // line patches
    g.setColor(Colors.getColor(50));
    g.drawLine(3, 0, 3, 0);
    g.drawLine(3, h - 1, 3, h - 1);

    normalMiddle = Image.createImage(2, h);
    g = normalMiddle.getGraphics();

    g.setColor(Colors.getColor(36));
    g.fillRect(0, 0, 2, h);
    g.setColor(Colors.getColor(37));
    g.drawRect(-1, 0, 3, h - 1);

    focusLeft = Image.createImage(2, h);
    g = focusLeft.getGraphics();

    g.setColor(Colors.getColor(39));
    g.fillRect(0, 0, 2, h);
    g.setColor(Colors.getColor(40));
    g.drawRect(0, 0, 2, h - 1);
    // inner contour
    g.setColor(Colors.getColor(41));
    g.drawRect(1, 1, 2, h - 3);
    // top-left
    g.setColor(Colors.getColor(40));
    g.drawLine(0, 2, 2, 0);
    // btm-left
    g.drawLine(0, h - 3, 2, h);
    // line patches
    g.setColor(Colors.getColor(50));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(0, h, 0, h - 1);

    focusRight = Image.createImage(2, h);
    g = focusRight.getGraphics();

    g.setColor(Colors.getColor(39));
    g.fillRect(-1, 0, 2, h);
    g.setColor(Colors.getColor(40));
    g.drawRect(-1, 0, 2, h - 1);
    g.setColor(Colors.getColor(41));
    g.setColor(Colors.getColor(40));
    // top-right
    g.drawLine(-1, 0, 2, 2);
    // btm-right
    g.drawLine(-1, h - 1, 2, h - 3);
    // line patches
    g.setColor(Colors.getColor(50));
    g.drawLine(1, 0, 1, 0);
    g.drawLine(1, h - 1, 1, h - 1);

    focusMiddle = Image.createImage(2, h);
    g = focusMiddle.getGraphics();

    g.setColor(Colors.getColor(39));
    g.fillRect(-1, 0, 3, h);
    g.setColor(Colors.getColor(40));
    g.drawRect(-1, 0, 3, h - 1);
    g.setColor(Colors.getColor(41));
    g.drawRect(-1, 1, 3, h - 3);
  }


  /**
   * Opens the input handler for this field.
   */
  public final void activate() {
    new TextEditBox(this);
  }


  /**
   * @param o output
   * @throws IOException on write error
   */
  public final void write(final DataOutputStream o) throws IOException {
    // A field with null text is written as empty, as the editor shows it.
    o.writeUTF(this.text == null ? "" : this.text);
  }


  /**
   * @param g g
   */
  public final void paint(final Graphics g) {
    drawField(g, false);
  }

  /**
   * @param g g
   */
  public final void paintSelected(final Graphics g) {
    drawField(g, true);
  }

  /**
   * @param g g
   * @param focused focused
   */
  private void drawField(final Graphics g, final boolean focused) {
    String shown = hint;
    if (text != null && text.length() > 0) {
      shown = text;
      // Password mode masks the text.
      if (inputMode == javax.microedition.lcdui.TextField.PASSWORD) {
        shown = "";
        for (int i = 0; i < text.length(); i++) {
          shown = shown + "*";
        }
      }
    }

    if (focused) {
      g.drawImage(focusLeft, left, top, Graphics.LEFT | Graphics.TOP);

      int x = left + focusLeft.getWidth();
      int tileWidth = focusMiddle.getWidth();
      // The middle slices are tiled until they reach or pass the right edge. The right cap is
      // anchored RIGHT at the final x, so it ends there.
      while (x < left + width) {
        g.drawImage(focusMiddle, x, top, Graphics.LEFT | Graphics.TOP);
        x += tileWidth;
      }

      g.drawImage(focusRight, x, top, Graphics.RIGHT | Graphics.TOP);
    } else {
      g.drawImage(normalLeft, left, top, Graphics.LEFT | Graphics.TOP);

      int x = left + normalLeft.getWidth();
      int tileWidth = normalMiddle.getWidth();
      while (x < left + width) {
        g.drawImage(normalMiddle, x, top, Graphics.LEFT | Graphics.TOP);
        x += tileWidth;
      }

      g.drawImage(normalRight, x, top, Graphics.RIGHT | Graphics.TOP);
    }

    if (shown != null) {
      // Shows the hint when the text is null or empty, inset 2 pixels and centered vertically by
      // textOffset.
      AppMain.drawText(g, left + 2, top + textOffset, width - 2, shown,
              false, Colors.getColor(38));
    }
  }
}
