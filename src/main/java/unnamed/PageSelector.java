package unnamed;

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
   * @param xtop top of the background
   * @param ytop top of the text
   * @param width width
   */
  private void drawPage(final Graphics g, final int page,
                        final int left, final int xtop, final int ytop, final int width) {
    final String stringPage = Integer.toString(page);

    if (page == initialPage) {
      g.setColor(Colors.getColor(5));
      g.fillRect(left, xtop + 1, width, AppMain.getRowHeight() - 1);
    }

    int hOffset = (width - AppMain.stringWidth(stringPage, AppMain.getFont())) / 2;

    AppMain.drawText(g, left + hOffset, ytop, stringPage, 0);
  }

  /**
   * @param key key
   * @param type event type
   */
  public final boolean handleKey(final int key, final int type) {
    Log.log("PageScroller.keyPressed");
    if (type == 2 || key == 52) {

      // <<
      currentPage--;
      if (currentPage < 1) {
        currentPage = pageCount;
      }
      return false;

    } else if (type == 5 || key == 54) {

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

      final String pr1 = template;
      final short pageNum = currentPage;
      final short form = formId;

      final String template2 = pr1;
      final short pageNumber = pageNum;
      final short id = form;

      final short pn = pageNumber;
      final String template = template2;

      // Replace the \u0001 placeholder with the page number.
      final int oneidx = template.indexOf(1);
      final StringBuffer data = new StringBuffer(template);
      data.deleteCharAt(oneidx);
      data.insert(oneidx, pn);

      Packet toSend = new Packet(id);
      toSend.writeBytes(NetworkSender.encodeTagged(data.toString()));
      NetworkSender.enqueue(toSend);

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
    final int baseXY = top;
    int i = currentPage;
    int width = selectedW;
    int nx = centerX;

    g.setColor(11974326);
    g.fillRect(nx, baseXY + 1, width, AppMain.getRowHeight() - 1);

    while (nx < AppMain.screenWidth) {
      if (hoverPage == i) {
        g.setColor(13027014);
        g.fillRect(nx, baseXY + 1, width, AppMain.getRowHeight() - 1);
      }

      drawPage(g, i, nx, baseXY, baseXY, width);

      nx += width;
      i += 1;
      if (i > pageCount) {
        i = 1;
      }
      width = pageWidth(i);
    }

    i = currentPage;
    nx = centerX;
    width = pageWidth(i);
    do {
      i--;
      if (i < 1) {
        i = pageCount;
      }
      width = pageWidth(i);
      nx -= width;
      if (hoverPage == i) {
        g.setColor(14079702);
        g.fillRect(nx, baseXY + 1, width, AppMain.getRowHeight() - 1);
      }

      drawPage(g, i, nx, baseXY, baseXY, width);
    } while (nx > 0);

    if (focused) {
      g.setColor(11776947);
      g.drawRect(-1, baseXY - 1, AppMain.screenWidth, AppMain.getRowHeight() + 2);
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
   * @param w new w
   * @param h new h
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
    int sx, i, cx, w;
    int ox;

    i = currentPage;
    w = pageWidth(i);
    ox = (AppMain.screenWidth >> 1) - (w >> 1);

    if (x > ox && x < ox + w) {
      return (short) i;

    } else if (x > ox) {
      sx = ox + w;
      cx = sx;

      while (cx < x) {
        i += 1;
        if (i > pageCount) {
          i = 1;
        }
        w = pageWidth(i);
        cx += w;
      }

    } else {
      cx = ox;
      do {
        i--;
        if (i < 1) {
          i = pageCount;
        }
        w = pageWidth(i);
        cx -= w;
      } while (cx > x);

    }

    return (short) i;
  }
}
