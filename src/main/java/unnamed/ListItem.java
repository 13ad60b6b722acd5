package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ru.calravo.mobile.AppMain;

/**
 * List row drawn as a three-part background (left edge, tiled middle, right edge) with a title
 * line and up to two subtitle lines in the lower half.
 */
public final class ListItem extends UiControl {

  private final String title, subtitle;
  private int scrollTick = 0;
  /**
   * Shared by all instances and built once on first construction, so every item shares one height;
   * createImages must run before any paint or getHeight call.
   */
  private static Image leftEdge, middleTile, rightEdge;
  private static Image leftEdgeSelected, middleTileSelected, rightEdgeSelected;

  private static Image leftEdgeAlt, middleTileAlt, rightEdgeAlt;
  private static Image leftEdgeSelectedAlt, middleTileSelectedAlt, rightEdgeSelectedAlt;
  private boolean classicTheme = true;

  private int width = 0;

  public ListItem(byte type, String title, String subtitle, byte alignment, byte[] payload) {
    super((byte) 0);
    this.alignment = alignment;
    this.title = title;
    this.subtitle = subtitle;
    this.payload = payload;

    // Default icon for alignment 0
    if (alignment == 0) {
      icon = AppMain.defaultIcon;
    }

    // Background image selection
    if (payload != null && payload.length > 2) {
      // Bytes are sign-extended before the shift, so a payload byte of 0x80 or above makes the sum
      // negative and it never falls in the alternate range.
      short colorScheme = (short) ((payload[1] << 8) + payload[2]);
      // Only values 10001 to 10099 switch the item to the grey alternate background set.
      if (colorScheme > 10000 && colorScheme < 10100) {
        classicTheme = false;
      }
    }
    // Create static images when first object created
    if (leftEdge == null) {
      createImages();
    }
  } // ListItem

  /**
   * Overrides contentWidth() in UiControl class
   * Returns full available width of the item
   * @return int width of the item's contents
   */
  protected final int contentWidth() {
    return width;
  }

  public final int getHeight() {
    // Item height always equals the background tile height, which is two line heights plus a
    // quarter, e.g. 18 + 18 + 4 = 40 for a 18-pixel line.
    return middleTile.getHeight();
  }

  public final boolean isFocusable() {
    return true;
  }

  /**
   * Rebuilds every background image from the current colors and line height; calling it again
   * replaces the shared images for all items.
   */
  public static void createImages() {
    int height;

    // Two text lines plus a quarter line of padding, e.g. line height 16 gives 32 + 4 = 36.
    height = (AppMain.getRowHeight() << 1) + AppMain.getRowHeight() / 4;
    {
      Graphics g;
      int half;
      leftEdge = Image.createImage(4, height);
      g = leftEdge.getGraphics();
      // Gradients
      half = leftEdge.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ half, /*vx*/ 1, /*vy*/ half,
              Colors.getColor(10), Colors.getColor(11));
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ half, /*width*/ 4, /*height*/ half, /*vx*/ 1, /*vy*/ half,
              Colors.getColor(12), Colors.getColor(13));
      // Lines
      g.setColor(Colors.getColor(14));
      // The rectangle starts at y = -1 and x reaches 4, so its top edge and right edge fall
      // outside the 4-pixel image and only the left and bottom border lines show.
      g.drawRect(0, -1, 4, height);
      // Upper corner
      g.drawLine(0, 1, 2, -1);
      // Lower corner
      g.drawLine(0, height - 3, 3, height - 1);
      // Additional highlights
      g.setColor(Colors.getColor(10));
      g.drawLine(0, 0, 1, -1);
      g.drawLine(0, height - 2, 1, height - 1);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(0, 0, 0, 0);
      g.drawLine(0, height - 1, 0, height -1 );
    }
    {
      Graphics g;
      int half;
      rightEdge = Image.createImage(4, height);
      g = rightEdge.getGraphics();
      // Gradients
      half = rightEdge.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ half, /*vx*/ 1, /*vy*/ half,
              Colors.getColor(10), Colors.getColor(11));
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ half, /*width*/ 4, /*height*/ half, /*vx*/ 1, /*vy*/ half,
              Colors.getColor(12), Colors.getColor(13));
      // Lines
      g.setColor(Colors.getColor(14));
      // Starts at x = -1 so the left side is clipped away and the right edge at x = 3 closes the
      // row.
      g.drawRect(-1, -1, 4, height);
      // Upper corner
      g.drawLine(1, -1, 3, 1);
      // Lower corner
      g.drawLine(1, height - 1, 3, height - 3);
      // Additional highlights
      g.setColor(Colors.getColor(10));
      g.drawLine(2, -1, 4, 1);
      g.drawLine(2, height - 1, 3, height - 2);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(3, 0, 3, 0);
      g.drawLine(3, height - 1, 3, height -1 );
    }
    {
      Graphics g = (middleTile = Image.createImage(2, height)).getGraphics();
      int half = middleTile.getHeight() >> 1;
      // Fill width 4 exceeds the 2-pixel tile; the surplus is clipped by the image bounds.
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ half,
              /*vx*/ 1, /*vy*/ half, Colors.getColor(10), Colors.getColor(11));
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ half, /*width*/ 4, /*height*/ half,
              /*vx*/ 1, /*vy*/ half, Colors.getColor(12), Colors.getColor(13));
      g.setColor(Colors.getColor(14));
      // Both vertical sides and the top fall outside the tile, leaving only the bottom line, so
      // tiles join seamlessly.
      g.drawRect(-1, -1, 5, height);
    }
    {
      Graphics g;
      leftEdgeSelected = Image.createImage(4, height);
      g = leftEdgeSelected.getGraphics();
      // Gradients
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ height,
              /*vx*/ 1, /*vy*/ height, Colors.getColor(17), Colors.getColor(20));
      // Lines
      g.setColor(Colors.getColor(21));
      // Unlike the normal edge, the selected edge starts at y = 0, so its top border line is
      // visible.
      g.drawRect(0, 0, 4, height);
      // Upper corner
      g.drawLine(0, 2, 2, 0);
      // Lower corner
      g.drawLine(0, height - 3, 3, height - 1);
      // Additional highlights
      g.setColor(Colors.getColor(18));
      g.drawLine(0, 1, 1, 0);
      g.drawLine(0, height - 2, 1, height - 1);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(0, 0, 0, 0);
      g.drawLine(0, height - 1, 0, height -1 );
    }
    {
      Graphics g;
      rightEdgeSelected = Image.createImage(4, height);
      g = rightEdgeSelected.getGraphics();
      // Gradients
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ height,
              /*vx*/ 1, /*vy*/ height, Colors.getColor(17), Colors.getColor(20));

      // Lines
      g.setColor(Colors.getColor(21));
      g.drawRect(-1, 0, 4, height);
      // Upper corner
      g.drawLine(1, 0, 3, 2);
      // Lower corner
      g.drawLine(1, height - 1, 3, height - 3);
      // Additional highlights
      g.setColor(Colors.getColor(18));
      g.drawLine(2, 0, 4, 2);
      g.drawLine(2, height - 1, 3, height - 2);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(3, 0, 3, 0);
      g.drawLine(3, height - 1, 3, height -1 );
    }
    {
      Graphics g;
      middleTileSelected = Image.createImage(2, height);
      g = middleTileSelected.getGraphics();
      // Gradients
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ height,
              /*vx*/ 1, /*vy*/ height, Colors.getColor(17), Colors.getColor(20));
      // Lines
      g.setColor(Colors.getColor(21));
      // Top line kept at y = 0 and sides clipped, giving top and bottom borders only.
      g.drawRect(-1, 0, 5, height);
    }
    {
      Graphics g = (leftEdgeAlt = Image.createImage(4, height)).getGraphics();
      int half = leftEdgeAlt.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ half,
              /*vx*/ 1, /*vy*/ half, 0xD1D1D1, 0xD1D1D1);
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ half, /*width*/ 4, /*height*/ half,
              /*vx*/ 1, /*vy*/ half, 0xD1D1D1, 0xD1D1D1);
      // Lines
      g.setColor(Colors.getColor(14));
      g.drawRect(0, -1, 4, height);
      // Upper corner
      g.drawLine(0, 1, 2, -1);
      // Lower corner
      g.drawLine(0, height - 3, 3, height - 1);
      // Additional highlights
      g.setColor(Colors.getColor(10));
      g.drawLine(0, 0, 1, -1);
      g.drawLine(0, height - 2, 1, height - 1);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(0, 0, 0, 0);
      g.drawLine(0, height - 1, 0, height -1 );
    }
    {
      Graphics g = (rightEdgeAlt = Image.createImage(4, height)).getGraphics();
      int half = rightEdgeAlt.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ half, /*vx*/ 1,
              /*vy*/ half, 0xD1D1D1, 0xD1D1D1);
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ half, /*width*/ 4, /*height*/ half, /*vx*/ 1,
              /*vy*/ half, 0xD1D1D1, 0xD1D1D1);
     // Lines
      g.setColor(Colors.getColor(14));
      g.drawRect(-1, -1, 4, height);
      // Upper corner
      g.drawLine(1, -1, 3, 1);
      // Lower corner
      g.drawLine(1, height - 1, 3, height - 3);
      // Additional highlights
      g.setColor(Colors.getColor(10));
      g.drawLine(2, -1, 4, 1);
      g.drawLine(2, height - 1, 3, height - 2);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(3, 0, 3, 0);
      g.drawLine(3, height - 1, 3, height -1 );
    }
    {
      Graphics g = (middleTileAlt = Image.createImage(2, height)).getGraphics();
      int half = middleTileAlt.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ half,
              /*vx*/ 1, /*vy*/ half, 0xD1D1D1, 0xD1D1D1);
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ half, /*width*/ 4, /*height*/ half,
              /*vx*/ 1, /*vy*/ half, 0xD1D1D1, 0xD1D1D1);
      g.setColor(Colors.getColor(14));
      g.drawRect(-1, -1, 5, height);
    }
    {
      Graphics g = (leftEdgeSelectedAlt = Image.createImage(4, height)).getGraphics();
      int half = leftEdgeSelectedAlt.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ height,
              /*vx*/ 1, /*vy*/ height, 0xd0d0d0, 0x949494);
      // Lines
      g.setColor(0x949494);
      g.drawRect(0, 0, 4, height);
      // Upper corner
      g.drawLine(0, 2, 2, 0);
      // Lower corner
      g.drawLine(0, height - 3, 3, height - 1);
      // Additional highlights
      g.setColor(0xd0d0d0);
      g.drawLine(0, 1, 1, 0);
      g.drawLine(0, height - 2, 1, height - 1);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(0, 0, 0, 0);
      g.drawLine(0, height - 1, 0, height -1 );
    }
    {
      Graphics g = (rightEdgeSelectedAlt = Image.createImage(4, height)).getGraphics();
      int half = rightEdgeSelectedAlt.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ height,
              /*vx*/ 1, /*vy*/ height, 0xd0d0d0, 0x949494);
     // Lines
      g.setColor(0x949494);
      g.drawRect(-1, 0, 4, height);
      // Upper corner
      g.drawLine(1, 0, 3, 2);
      // Lower corner
      g.drawLine(1, height - 1, 3, height - 3);
      // Additional highlights
      g.setColor(0xd0d0d0);
      g.drawLine(2, 0, 4, 2);
      g.drawLine(2, height - 1, 3, height - 2);
      // Corner pixels
      g.setColor(Colors.getColor(50));
      g.drawLine(3, 0, 3, 0);
      g.drawLine(3, height - 1, 3, height -1 );
    }
    {
      Graphics g = (middleTileSelectedAlt = Image.createImage(2, height)).getGraphics();
      int half = middleTileSelectedAlt.getHeight() >> 1;
      AppMain.fillGradient(g, /*x*/ 0, /*y*/ 0, /*width*/ 4, /*height*/ height,
              /*vx*/ 1, /*vy*/ height, 0xd0d0d0, 0x949494);
      // Lines
      g.setColor(0x949494);
      g.drawRect(-1, 0, 5, height);
    }
  } // createImages

  public final void layout(int x, int y, int height, int width) {
    super.layout(x, y, height, width);
    // Stores width minus x, so the row ends x pixels short of the given width when x is non-zero.
    this.width = width - x;
  } // layout

  public final void paint(Graphics g) {
    paintItem(g, false);
  } // paint

  public final void paintSelected(Graphics g) {
    paintItem(g, true);
  }

  private void paintItem(Graphics g, boolean selected) {
    int paddingLeft = 4;

    color = Colors.getColor(16);
    int shade = Colors.getColor(82);
    if (selected) {
      color = Colors.getColor(23);
      shade = color;
      // Counts consecutive selected paints; drawWrappedText scrolls a subtitle too long for its
      // last line by it and returns its next value. Any unselected paint resets it to 0.
      scrollTick++;
    } else {
      scrollTick = 0;
    }

    // Background image
    int offset = 0;

    if (selected) {
      if (classicTheme) {
        g.drawImage(leftEdgeSelected, left, top, Graphics.LEFT | Graphics.TOP);
        offset += leftEdgeSelected.getWidth();
        int tileWidth = middleTileSelected.getWidth();
        // Tiles until the offset reaches the row width, so the last tile can overrun by up to one
        // tile width.
        while (left + offset < left + width) {
          g.drawImage(middleTileSelected, left + offset, top, Graphics.LEFT | Graphics.TOP);
          offset += tileWidth;
        }
        // Anchored RIGHT, so the right edge ends at left + offset and covers the last 4 pixels
        // already tiled.
        g.drawImage(rightEdgeSelected, left + offset, top, Graphics.RIGHT | Graphics.TOP);
      } else {
        g.drawImage(leftEdgeSelectedAlt, left, top, Graphics.LEFT | Graphics.TOP);
        // Widths come from the classic images, which match the alternate ones since all are
        // created with the same sizes.
        offset += leftEdgeSelected.getWidth();
        int tileWidth = middleTileSelected.getWidth();
        while (left + offset < left + width) {
          g.drawImage(middleTileSelectedAlt, left + offset, top, Graphics.LEFT | Graphics.TOP);
          offset += tileWidth;
        }
        g.drawImage(rightEdgeSelectedAlt, left + offset, top, Graphics.RIGHT | Graphics.TOP);
      }
    } else {
      if (classicTheme) {
        g.drawImage(leftEdge, left, top, Graphics.LEFT | Graphics.TOP);
        offset += leftEdge.getWidth();
        int tileWidth = middleTile.getWidth();
        while (left + offset < left + width) {
          g.drawImage(middleTile, left + offset, top, Graphics.LEFT | Graphics.TOP);
          offset += tileWidth;
        }
        g.drawImage(rightEdge, left + offset, top, Graphics.RIGHT | Graphics.TOP);
      } else {
        g.drawImage(leftEdgeAlt, left, top, Graphics.LEFT | Graphics.TOP);
        offset += leftEdge.getWidth();
        int tileWidth = middleTile.getWidth();
        while (left + offset < left + width) {
          g.drawImage(middleTileAlt, left + offset, top, Graphics.LEFT | Graphics.TOP);
          offset += tileWidth;
        }
        g.drawImage(rightEdgeAlt, left + offset, top, Graphics.RIGHT | Graphics.TOP);
      }
    }

    int marginLeft = 0;
    // Paint icon, if any
    if (icon != null && icon.getHeight() < middleTile.getHeight()) { // Icons not smaller than background are skipped
      marginLeft = icon.getWidth();
      // Centers the icon vertically, e.g. row 36 and icon 16 gives 10 pixels above.
      int padding = (middleTile.getHeight() - icon.getHeight()) / 2;
      g.drawImage(icon, left + paddingLeft, top + padding, /*align*/ Graphics.LEFT | Graphics.TOP);
    }

    // Title text
    int textLeft = paddingLeft + marginLeft + /*forGraphics*/ 2;
    // Centers one title font line in the upper half, e.g. (36 / 2 - 14) / 2 + 1 = 3.
    int textTop = (middleTile.getHeight() / 2 - AppMain.getFontHeight(AppMain.getFont(true))) / 2 + /*forGraphics*/ 1;
    if (title != null) {
      AppMain.drawText(g, left + textLeft, top + textTop, width - AppMain.rightMargin - 1, title, true, color);
    }

    // Subtitle text in the lower half
    textTop = middleTile.getHeight() / 2;
    // Centers one line in the lower half less one pixel; the subtitle may wrap onto a second line.
    textTop += (middleTile.getHeight() / 2 - AppMain.getRowHeight()) / 2 - /*forGraphics*/ 1;
    if (subtitle != null) {
      scrollTick = AppMain.drawWrappedText(g, left + textLeft, top + textTop,
              width - textLeft - AppMain.rightMargin, subtitle, false, shade, scrollTick, /*lines*/ 2);
    }
  } // paintItem

} // class
