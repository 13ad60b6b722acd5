package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.AppMain;

/**
 * Base for drawable, positioned controls. Coordinates are absolute pixels in left and top, and the
 * width comes from contentWidth in each subclass.
 */
public abstract class UiControl implements PositionListener {
  public byte[] payload = null;
  public Image icon = null;
  public byte alignment = 0;

  public int left = 0;
  public int top = 0;
  public ItemContainer container;
  public boolean inline = false;
  public Font font = AppMain.getFont();
  public int color = 0;
  protected String text = null;

  protected UiControl() {
  }

  /**
   * @param flags bit 0: the control flows inline in the current row
   */
  protected UiControl(byte flags) {
    // Only bit 0 of flags is read. For example, 0x03 and 0x01 both make the control inline.
    inline = (flags & 0x01) != 0;
  }

  /**
   * Reloads the font with the current default font size.
   */
  public final void refreshFont() {
    // Keeps the face and style and takes only the size from the current default font, so a size
    // change does not reset bold or italic.
    font = Font.getFont(font.getFace(), font.getStyle(), AppMain.getFont().getSize());
  }

  public abstract void paint(final Graphics g);

  public abstract void paintSelected(final Graphics g);

  protected abstract int contentWidth();

  public abstract int getHeight();

  /**
   * @param keyCode key code
   * @param gameAction game action of the key
   */
  public boolean handleKey(final int keyCode, final int gameAction) {
    return true;
  }


  public String getText() {
    return text;
  }

  /**
   * @return focusable
   */
  public abstract boolean isFocusable();

  /**
   * Passes the payload to the protocol handler.
   */
  public void activate() {
    // Nothing happens unless the control is focusable and the payload has at least one byte. An
    // empty payload is ignored.
    if (isFocusable() && payload != null && payload.length > 0) {
      try {
        // A payload that starts with zero records the page history before the packet is handled.
        if (payload[0] == 0) {
          AppMain.mainScreen.pushHistory();
        }
        // Any exception from the history step or the handler is swallowed, so activation never
        // throws.
        ProtocolHandler.runAction(payload);
      } catch (final Exception e) {
        // ignored
      }
    }
  }


  /**
   * @param delta pixels delta
   */
  public void moveY(final int delta) {
    top = top + delta;
  }


  /**
   * @param out output
   * @throws IOException on write error
   */
  public void write(final DataOutputStream out) throws IOException {
  }

  /**
   * @param left left
   * @param top top
   * @param height height
   * @param right right bound
   */
  public void layout(final int left, final int top, final int height, final int right) {
  }


  /**
   * @return right edge of the last line, where inline content continues
   */
  public int getLastLineRight() {
    return left + contentWidth();
  }

  /**
   * @return top of the last line
   */
  public int getLastLineTop() {
    return top;
  }

  /**
   * @return height of the last line
   */
  public int getLastLineHeight() {
    return getHeight();
  }


  /**
   * @param text text
   */
  public final void setText(final String text) {
    this.text = text;
  }


  /**
   * @param x pointer x
   * @param y pointer y
   * @return inside
   */
  public boolean contains(final int x, final int y) {
    // Both bounds are half-open: left and top are inside, left plus width and top plus height are
    // outside.
    if (x >= left && x < left + contentWidth()) {
      if (y >= top && y < top + getHeight()) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param x pointer x
   * @param y pointer y
   */
  public void onPointerPressed(final int x, final int y) {
  }

  /**
   * @param x pointer x
   * @param y pointer y
   */
  public void onPointerReleased(final int x, final int y) {
    // By default a pointer release activates the control. PageSelector overrides this to select a
    // page first.
    activate();
  }
}
