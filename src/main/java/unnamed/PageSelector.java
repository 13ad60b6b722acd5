package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Page selector.
 */
public final class PageSelector extends UiControl {

  /**
   * Form.
   */
  private final short formId;

  /**
   * Total pages.
   */
  private final short pageCount;

  /**
   * Currently selected page.
   */
  private short currentPage;

  /**
   * Currently hovered page.
   */
  private short hoverPage;

  /**
   * Initially selected page index.
   */
  private final short initialPage;

  /**
   * Request template; the \u0001 char is replaced by the page number.
   */
  private final String template;

  /**
   * @param formId form id
   * @param pageCount total pages
   * @param currentPage current page
   * @param initialPage initially selected page index
   * @param template request template
   */
  public PageSelector(final short formId, final short pageCount,
                      final short currentPage, final short initialPage, final String template) {
    this.formId = formId;
    this.pageCount = pageCount;
    this.currentPage = currentPage;
    this.initialPage = initialPage;
    this.template = template;
    
    hoverPage = -1;
  }

  /**
   * @return width
   */
  protected final int contentWidth() {
    return AppMain.screenWidth;
  }

  /**
   * @return height
   */
  public final int getHeight() {
    return AppMain.getRowHeight();
  }

  /**
   * @param g g
   * @param page page
   * @param left left
   * @param boxTop top of the background
   * @param textTop top of the text
   * @param width width
   */
  private void drawPage(final Graphics g, final int page,
                        final int left, final int boxTop, final int textTop, final int width) {
    final String stringPage = Integer.toString(page);

    if (page == initialPage) {
      g.setColor(Colors.getColor(5));
      g.fillRect(left, boxTop + 1, width, AppMain.getRowHeight() - 1);
    }

    int hOffset = (width - AppMain.stringWidth(stringPage, AppMain.getFont())) / 2;

    AppMain.drawText(g, left + hOffset, textTop, stringPage, 0);
  }

  /**
   * @param keyCode key code
   * @param gameAction game action of the key
   */
  public final boolean handleKey(final int keyCode, final int gameAction) {
    Log.log("PageScroller.keyPressed");
    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {

      // <<
      currentPage--;
      if (currentPage < 1) {
        currentPage = pageCount;
      }
      return false;

    } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {

      // >>
      currentPage++;
      if (currentPage > pageCount) {
        currentPage = 1;
      }
      return false;
    }

    return true;
  }


  /**
   * @return focusable
   */
  public final boolean isFocusable() {
    return true;
  }

  /**
   * Sends the request for the selected page.
   */
  public final void activate() {
    if (!"".equals(template)) {

      // Replace the \u0001 placeholder with the page number.
      final int placeholder = template.indexOf(1);
      final StringBuffer request = new StringBuffer(template);
      request.deleteCharAt(placeholder);
      request.insert(placeholder, currentPage);

      Packet packet = new Packet(formId);
      packet.writeBytes(NetworkSender.encodeTagged(request.toString()));
      NetworkSender.enqueue(packet);

      BaseScreen2.repaintNeeded = true;
    }
  }


  /**
   * @param g g
   */
  public final void paint(final Graphics g) {
    drawPages(g, false);
  }

  /**
   * @param g g
   */
  public final void paintSelected(final Graphics g) {
    drawPages(g, true);
  }

  private static int pageWidth(final int p) {
    String stringPage = " " + p + " ";
    Font f = AppMain.getFont();

    return AppMain.stringWidth(stringPage, f);
  }


  /**
   * @param g g
   * @param focused focused
   */
  private void drawPages(final Graphics g, final boolean focused) {
    final int selectedW = pageWidth(currentPage);
    final int centerX = AppMain.screenWidth / 2 - selectedW / 2;
    int i = currentPage;
    int width = selectedW;
    int x = centerX;

    g.setColor(11974326);
    g.fillRect(x, top + 1, width, AppMain.getRowHeight() - 1);

    while (x < AppMain.screenWidth) {
      if (hoverPage == i) {
        g.setColor(13027014);
        g.fillRect(x, top + 1, width, AppMain.getRowHeight() - 1);
      }

      drawPage(g, i, x, top, top, width);

      x += width;
      i += 1;
      if (i > pageCount) {
        i = 1;
      }
      width = pageWidth(i);
    }

    i = currentPage;
    x = centerX;
    width = pageWidth(i);
    do {
      i--;
      if (i < 1) {
        i = pageCount;
      }
      width = pageWidth(i);
      x -= width;
      if (hoverPage == i) {
        g.setColor(14079702);
        g.fillRect(x, top + 1, width, AppMain.getRowHeight() - 1);
      }

      drawPage(g, i, x, top, top, width);
    } while (x > 0);

    if (focused) {
      g.setColor(11776947);
      g.drawRect(-1, top - 1, AppMain.screenWidth, AppMain.getRowHeight() + 2);
    }
  }

  /**
   * @param x pointer x
   * @param y pointer y
   * @return inside
   */
  public final boolean contains(final int x, final int y) {
    if (y >= top && y < top + AppMain.getRowHeight()) {
      return true;
    }

    return false;
  }


  /**
   * @param x pointer x
   * @param y pointer y
   */
  public final void onPointerPressed(final int x, final int y) {
    hoverPage = pageAt(x);
  }

  /**
   * @param x pointer x
   * @param y pointer y
   */
  public final void onPointerReleased(final int x, final int y) {
    hoverPage = -1;

    final short p = pageAt(x);
    if (currentPage == p) {
      activate();
    } else {
      currentPage = p;
    }
  }

  private short pageAt(int x) {
    int i, edge, width;
    int centerX;

    i = currentPage;
    width = pageWidth(i);
    centerX = (AppMain.screenWidth >> 1) - (width >> 1);

    if (x > centerX && x < centerX + width) {
      return (short) i;

    } else if (x > centerX) {
      edge = centerX + width;

      while (edge < x) {
        i += 1;
        if (i > pageCount) {
          i = 1;
        }
        width = pageWidth(i);
        edge += width;
      }

    } else {
      edge = centerX;
      do {
        i--;
        if (i < 1) {
          i = pageCount;
        }
        width = pageWidth(i);
        edge -= width;
      } while (edge > x);

    }

    return (short) i;
  }
}
