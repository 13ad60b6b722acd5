package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Base class of the service views; draws the tabs bar of the services.
 */
public abstract class BaseScreen {
    /**
     * Handles the fire key: acts on the selected item. Does nothing by default.
     */
    protected void onFire() {
    }

    /**
     * Handles the down key: selects the next item. Does nothing by default.
     *
     * @return whether the selection moved, false by default
     */
    public boolean selectNext() {
        return false;
    }

    /**
     * Handles the up key: selects the previous item. Does nothing by default.
     *
     * @return whether the selection moved, false by default
     */
    public boolean selectPrevious() {
        return false;
    }

    /**
     * Gets the item at the specified height.
     *
     * @param y a y relative to the top of the content
     *
     * @return the item, or null when none is there
     */
    public abstract PositionListener getItemAt(int y);

    /**
     * @return the height of the view's content in pixels, 0 by default
     */
    public int getContentHeight() {
        return 0;
    }

    /**
     * @return the menu of this view
     */
    public abstract MenuItem getMenu();

    /**
     * Paints the view; by default only the tabs bar.
     */
    public void paint(Graphics g) {
        drawTabs(g);
    }

    /**
     * Draws the tabs row shared by all views.
     *
     * @param g screen graphics context
     */
    public final void drawTabs(Graphics g) {
        // The tab bar is drawn so that its bottom row ends one pixel below
        // BaseScreen2.getContentBottom().
        int y = BaseScreen2.getContentBottom() - AppMain.tabBarImage.getHeight() + 1;
        g.drawImage(AppMain.tabBarImage, 0, y, 0);
        String refName = null;

        // Three tabs are drawn around the current service; the middle one (i == 1) is the current
        // one and is drawn in a different colour.
        for(int i = 0; i < 3; i++) {
            int idx = MessengerService.getTabServiceIndex(i);
            if(i == 0) {
                refName = MessengerService.SERVICE_NAMES[idx];
            }

            int color = (i == 1) ? Colors.getColor(69) : Colors.getColor(70);
            // With fewer than three services, the third tab reuses the name of the first tab.
            String name = (i < MessengerService.SERVICE_COUNT) ? MessengerService.SERVICE_NAMES[idx] : refName;
            // Each label is centred in its tab: the x position is the tab start plus half of
            // tabWidth minus half the text width.
            AppMain.drawText(g,
                      (i * MessengerService.tabWidth) + MessengerService.tabWidth / 2 - AppMain.stringWidth(name, AppMain.getFont()) / 2,
                      y,
                      MessengerService.tabWidth,
                      name,
                      false,
                      color);
        }
    }
}
