/*
 * Shows an image as a focusable control that can be scrolled sideways with keys when it is wider
 * than the screen. An image built from raw bytes is decoded on the first layout and shrunk to fit
 * the area between the top and bottom bars. Its alignment then sets its left edge. paint and
 * paintSelected draw the image shifted by offsetX, which handleKey keeps within bounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.AppMain;

public final class ScrollableImage extends UiControl {
  private byte[] imageData;
  
  private int offsetX = 0;
  private Image image = null;
  
  // Resamples the source image to the target size pixel by pixel (a zero size means the available screen area)
  public static Image scaleImage(final Image source, int targetWidth, int targetHeight) {
    final int sourceWidth = source.getWidth();
    final int sourceHeight = source.getHeight();
    
    if (targetWidth == 0) targetWidth = AppMain.screenWidth;
    if (targetHeight == 0) targetHeight = (AppMain.screenHeight - AppMain.topBar.getHeight() - AppMain.bottomBar.getHeight());
    
    // Nearest-pixel scaling: each target pixel is clipped to 1x1 and the whole source is drawn
    // offset so that source pixel x * sourceWidth / targetWidth falls on it. Example: source 200
    // wide, target 100, x 10 draws the source at 10 - 20 = -10.
    Image target = Image.createImage(targetWidth, targetHeight);
    Graphics g = target.getGraphics();
    for (int y = 0; y < targetHeight; ++y)
      for (int x = 0; x < targetWidth; ++x) {
	g.setClip(x, y, 1, 1);
	g.drawImage(source, x - (x * sourceWidth / targetWidth), y - (y * sourceHeight / targetHeight), Graphics.LEFT | Graphics.TOP);
      }
    // Returns an immutable copy of the mutable drawing buffer.
    return Image.createImage(target);
  }
  
  /**
   * Built from encoded image bytes, decoded later in layout, and centred by default.
   */
  public ScrollableImage(final byte[] imageData) {
    this.imageData = imageData;
    this.alignment = 1;
  }
  
  public ScrollableImage(byte flags, byte alignment, byte[] payload, Image image) {
    super((byte) 0);
    this.alignment = alignment;
    this.payload = payload;
    this.image = image;
  }
  
  public final int getLastLineTop() {
    return top;
  }
  
  public final boolean handleKey(int keyCode, int gameAction) {
    // Images narrower than screen width minus 10 do not scroll. Returning true means the key was
    // not used here.
    if (image.getWidth() < AppMain.screenWidth - 10)
      return true;
    
    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
      {
	offsetX += 10;
	// Scrolling left stops at offset 0, the image's own left edge.
	if (offsetX > 0) offsetX = 0;
	return false;
      }
    
    if (gameAction != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
      return true;
    
    offsetX -= 10;
    // Scrolling right stops once the right edge meets screen width minus 10. Example: a 240px
    // screen and a 400px image give a minimum offset of 230 - 400 = -170.
    if (offsetX + image.getWidth() < (AppMain.screenWidth - 10))
      offsetX = AppMain.screenWidth - 10 - image.getWidth();
    return false;
  }
  
  public final void onPointerPressed(int x, int y) {
    super.onPointerPressed(x, y);
  }
  
  public final void onPointerReleased(int x, int y) {
    super.onPointerReleased(x, y);
  }
  
  public final void paint(Graphics g) {
    if (image != null) 
      g.drawImage(image, offsetX + left, top, Graphics.LEFT | Graphics.TOP);
  }
  
  public final void paintSelected(Graphics g) {
    if (image != null) 
      g.drawImage(image, offsetX + left, top, Graphics.LEFT | Graphics.TOP);
    
    g.setColor(Colors.getColor(75));
    // The focus frame is one pixel outside the image on each side and moves with offsetX.
    g.drawRect(offsetX + left - 1, top - 1, image.getWidth() + 1, image.getHeight() + 1);
  }
  
  protected final int contentWidth() {
    return image.getWidth();
  }
  
  public final int getHeight() {
    return image.getHeight();
  }
  
  public final boolean isFocusable() {
    return true;
  }
  
  public final void layout(int x, int y, int rowHeight, int right) {
    if (image == null) {
      image = Image.createImage(imageData, 0, imageData.length);
      final int availableHeight = AppMain.screenHeight - AppMain.topBar.getHeight() - AppMain.bottomBar.getHeight();
      int height = availableHeight;
      // Starts from full available height with width kept in proportion. Scaling happens only when
      // the image is taller or wider than the area.
      int width = image.getWidth() * height / image.getHeight();
      if (image.getHeight() > availableHeight || image.getWidth() > AppMain.screenWidth) {
	// When fitting the height would leave it too wide, the width is fitted instead. Example:
	// 480x320 into 240x280 gives 134400 >= 76800, so the result is 240x160.
	if (height * image.getWidth() >= AppMain.screenWidth * image.getHeight()) {
	  width = AppMain.screenWidth;
	  height = image.getHeight() * AppMain.screenWidth / image.getWidth();
	}
	image = scaleImage(image, width, height);
      }
    }
    // Alignment 1 centres the image (less the arrow width), 0 puts it 2px from the left and 2 puts
    // it against the right, inside the arrow and a 2px margin. Other values leave left unchanged.
    switch (alignment) {
    case 1:
      left = (AppMain.screenWidth - image.getWidth()) / 2 - AppMain.arrowImage.getWidth();
      return;
    case 0:
      left = 2;
      return;
    case 2:
      left = AppMain.screenWidth - 2 - AppMain.arrowImage.getWidth() - image.getWidth();
      return;
    }
  }
}
