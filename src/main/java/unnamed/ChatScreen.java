package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Screen showing a page, such as the login form, above the tabs bar.
 */
public final class ChatScreen extends BaseScreen {
    /**
     * The shown page.
     */
    private Page page;

    /**
     * Builds a new ChatScreen for the specified page, laying the page out if
     * needed.
     *
     * @param page the page to show
     */
    public ChatScreen(Page page) {
        this.page = page;
        // The page is laid out only once; pages that are already laid out are reused as they
        // are.
        if(!page.laidOut) {
            page.relayout();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final MenuItem getMenu() {
        return (page != null) ? page.footer : null;
    }

    public final Page getPage() {
        return page;
    }

    public final PositionListener getItemAt(int y) {
        return null;
    }

    /**
     * Paints the visible controls of the page, then the tabs bar.
     */
    public final void paint(Graphics g) {
        g.setColor(page.background);
        g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int topY = BaseScreen2.getContentTop();
        int botY = AppMain.screenHeight;
        int dy = -page.scrollY + topY;

        // Painting is clipped to the area below the top bar, and the page is shifted up by its
        // scroll offset.
        g.setClip(0, topY, AppMain.screenWidth, botY);
        g.translate(0, dy);

        if(page.items.size() > 0) {
            synchronized(page.items) {
                for(int i = 0; i < page.items.size(); i++) {
                    UiControl at = (UiControl) page.items.elementAt(i);
                    // A control is painted if it crosses the top edge, crosses the bottom edge, or
                    // lies fully inside the visible window.
                    if(((at.top < page.scrollY) && (at.top + at.getHeight() > page.scrollY))
                            || ((at.top < page.scrollY + botY) && (at.top + at.getHeight() > page.scrollY + botY))
                            || ((at.top >= page.scrollY) && (at.top + at.getHeight() <= page.scrollY + botY))) {
                        if(i == page.focusIndex) {
                            at.paintSelected(g);
                        }else {
                            at.paint(g);
                        }
                    }
                }
            }
        }

        // The translation and clip are restored before the overlay and tabs are drawn in screen
        // coordinates.
        g.translate(0, -dy);
        g.setClip(clipX, clipY, clipW, clipH);
        AppMain.currentScreen.paintScrollbar(g);

        drawTabs(g);
    }

    /**
     * {@inheritDoc}
     */
    protected final void onFire() {
        page.handleKey(0, Canvas.FIRE);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean selectNext() {
        // Scrolling is done by the page itself; false is always returned, so the caller never
        // treats the move as handled.
        page.focusNext();
        return false;
    }

    public final boolean selectPrevious() {
        page.focusPrevious();
        return false;
    }
}
