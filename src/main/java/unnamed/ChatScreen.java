package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Screen showing a page, such as the login form, above the tabs bar.
 */
public final class ChatScreen extends BaseScreen {
    /**
     * The shown page.
     */
    private Page conversation;

    /**
     * Builds a new ChatScreen for the specified page, laying the page out if
     * needed.
     *
     * @param rc the page to show
     */
    public ChatScreen(Page rc) {
        conversation = rc;
        // The page is laid out only once; pages that are already marked ready are reused as they
        // are.
        if(!conversation.laidOut) {
            conversation.relayout();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final MenuItem getMenu() {
        return (conversation != null) ? conversation.footer : null;
    }

    public final Page getConversation() {
        return conversation;
    }

    public final PositionListener getItemAt(int i) {
        return null;
    }

    /**
     * Paints the visible controls of the page, then the tabs bar.
     */
    public final void paint(Graphics g) {
        g.setColor(conversation.padding);
        g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int topY = BaseScreen2.getContentTop();
        int botY = AppMain.screenHeight;
        int dy = -conversation.scrollY + topY;

        // Painting is clipped to the area below the top bar, and the page is shifted up by its
        // scroll offset.
        g.setClip(0, topY, AppMain.screenWidth, botY);
        g.translate(0, dy);

        if(conversation.items.size() > 0) {
            synchronized(conversation.items) {
                for(int i = 0; i < conversation.items.size(); i++) {
                    UiControl at = (UiControl) conversation.items.elementAt(i);
                    // A control is painted if it crosses the top edge, crosses the bottom edge, or
                    // lies fully inside the visible window.
                    if(((at.top < conversation.scrollY) && (at.top + at.getHeight2() > conversation.scrollY))
                            || ((at.top < conversation.scrollY + botY) && (at.top + at.getHeight2() > conversation.scrollY + botY))
                            || ((at.top >= conversation.scrollY) && (at.top + at.getHeight2() <= conversation.scrollY + botY))) {
                        if(i == conversation.focusIndex) {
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
        conversation.handleKey(0, 8);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean selectNext() {
        // Scrolling is done by the page itself; false is always returned, so the caller never
        // treats the move as handled.
        conversation.updateFocus();
        return false;
    }

    public final boolean selectPrevious() {
        conversation.scrollToFocus();
        return false;
    }
}
