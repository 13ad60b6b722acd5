package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ru.calravo.mobile.AppMain;

/**
 * Centered popup with a header image and title, either an icon or wrapped body text, and a hint
 * bar at the bottom.
 */
public final class MessagePopup implements PositionListener {

 private int x = -1, y = -1;
  private int width = 0, height = 0;
  private WrappedText bodyText, titleText;
  private final WrappedText hintText;
  private static Image[] popupImages;
  public final byte[] action;
  public final byte closeDigit;
  private Image icon;
  private boolean layoutDone = false;
  private byte imageIndex = 0;

  public MessagePopup(String title, String text, byte imageIndex) {
    this(title, text, (byte) -1, null, null, imageIndex);
  } // MessagePopup

  public MessagePopup(String title, String text, byte closeDigit, byte[] action, Image icon, byte imageIndex) {
    this.closeDigit = closeDigit;
    titleText = new WrappedText(title);
    bodyText = new WrappedText(text);
    // A non-negative digit shows a hint naming the key that closes the popup.
    if (closeDigit > -1) {
      hintText = new WrappedText(closeDigit + " - закрыть, любая клавиша - перейти");
    } else {
      hintText = new WrappedText("Нажмите любую клавишу");
    }
    this.action = action;
    this.icon = icon;
    this.imageIndex = imageIndex;
    if (popupImages == null) {
      // Loaded once for all popups; a file that fails to load leaves a null slot, and painting
      // with that imageIndex then fails.
      popupImages = new Image[5];
      for (int i = 0; i < popupImages.length; i++) {
        try {
          popupImages[i] = Image.createImage("/p" + i + ".png");
        } catch (Exception e) {}
      }
    }
  } // MessagePopup

  public final void paint(Graphics g) {
    // Layout depends on screen size and runs only on the first paint; later size changes are not
    // picked up.
    if (!layoutDone) {
      // Image vs. No image presentation has different layouting
      if (icon != null) {
        width = icon.getWidth();
      } else {
        width = (AppMain.screenWidth - AppMain.screenWidth / 6);
      }
      x = (AppMain.screenWidth / 2) - width / 2;

     // Title is laid out right of the header image,
     // at the top of the popup
      titleText.layout(/*x*/ 10 + popupImages[imageIndex].getWidth(), /*y*/ 5, /*height*/ 0,
              /*right*/ width - 10 - popupImages[imageIndex].getWidth());
      // Header height is the taller of title and header image, plus a 5-pixel gap.
      int paddingTop = Math.max(titleText.getHeight(), popupImages[imageIndex].getHeight()) + 5;
     // Vertically center the title within icon's boundaries
      titleText.moveY((popupImages[imageIndex].getHeight() - titleText.getHeight()) / 2);
      titleText.color = Colors.getColor(53);

      hintText.layout(3, 0, 0, width - 6);
      hintText.color = 0x747474;

      int popupContentHeight = 0;
      if (icon != null) {
        popupContentHeight = icon.getHeight();
        height = icon.getHeight() + paddingTop + hintText.getHeight();
      } else {
        // Without an icon the popup is five sixths of the screen in both directions.
        height = (AppMain.screenHeight - AppMain.screenHeight / 6);
        // Body alignment starts after title
        popupContentHeight = (AppMain.screenHeight - AppMain.screenHeight / 6) - paddingTop - hintText.getHeight();
        bodyText.layout(/*x*/ 3, /*y*/ paddingTop + 3, /*height*/ 0, /*right*/ width - 6);
        bodyText.color = 0x747474;
      }
      // Bottoming hint text
      hintText.moveY(paddingTop + popupContentHeight);

    // Centering the whole assembly (including hint text, but not including any margins)
      y = (AppMain.screenHeight - popupContentHeight - paddingTop - hintText.getHeight()) / 2;
      layoutDone = true;
    }
    // Everything below is drawn in popup-relative coordinates, undone by the closing translate.
    g.translate(x, y);

    // Paint header
    g.setColor(Colors.getColor(72));
    g.fillRect(0, 0, width, height);
    g.drawImage(popupImages[imageIndex], 5, 5, Graphics.TOP | Graphics.LEFT);
    titleText.paint(g);
 
    // Paint icon instead of body text if given
    if (icon != null) {
      g.setColor(Colors.getColor(72));
      // Below the header, ending where the hint starts.
      g.drawImage(icon, 0, hintText.top - icon.getHeight(), 0);
    } else {
      // Paint empty body
      g.setColor(Colors.getColor(73));
      g.fillRect(0, bodyText.top, width, hintText.top - bodyText.top);
      bodyText.paint(g);
    }
    g.setColor(Colors.getColor(74));
    g.fillRect(0, hintText.top, width, hintText.getHeight());
    hintText.paint(g);

    // Paint border
    g.setColor(Colors.getColor(76));
    g.drawRect(0, 0, width, hintText.top + hintText.getHeight());
    g.translate(-x, -y);
  } // paint

  public final void onPointerPressed(int x, int y) {}

  public final void onPointerReleased(int x, int y) {
    // Report to the handler whether the point lies outside the popup
    boolean shouldCancel = (x < this.x || x > this.x + width || y < this.y || y > this.y + this.height);
    AppMain.mainScreen.closePopup(shouldCancel);
  } // onPointerReleased
} // class
