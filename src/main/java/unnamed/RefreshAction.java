/*
 * Acts as a shell screen that forwards painting, navigation keys, scrolling and item lookup to the
 * screen of the current messenger service, found through MessengerService on each call, so it
 * keeps no contact-list state of its own. The left soft key opens the menu and sets menuOpen,
 * after which handleKey routes keys to the menu until the right soft key clears it. Number keys
 * and left/right switch or filter services, and taps in a strip just above the soft-key bar switch
 * services. Static helpers count services with unread messages and draw a row of their icons.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class RefreshAction extends BaseScreen2 {

    public final void onSoftKeyLeft() {
        resolveMenu();
        // While this flag is set, handleKey sends every key to the menu, and the right soft key
        // closes the menu instead of going back.
        menuOpen = true;
		AppMain.requestRepaint(4);
    }

    /**
     * With the menu open, the right soft key only closes it; otherwise it goes back through
     * AppMain.
     */
    public final void onSoftKeyRight() {
        if (menuOpen) {
            menuOpen = false;
            AppMain.requestRepaint(5);
        } else {
            AppMain.back();
        }
    }

    /**
     * Keys 1, 5 and 7 toggle layout, unread-only and hide-offline on the current service; the
     * handlers that look up the current service or screen do nothing when it is null.
     */
    public final void onKey1() {
        MessengerService current = MessengerService.getCurrent();

        if (current != null) {
            current.toggleLayout();
        }
    }

    /**
     * Keys 2 and 8 call selectAdjacent with true and false; keys 3 and 9 do the same for
     * moveToUnread.
     */
    public final void onKey2() {
        MessengerService current = MessengerService.getCurrent();

        if (current != null) {
            current.selectAdjacent(true);
        }
    }

    public final void onKey3() {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            contactList.moveToUnread(true);
        }
    }

    /**
     * Keys 4 and 6 move the list selection by -5 and +5 rows.
     */
    public final void onKey4() {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            contactList.moveBy(-5);
        }
    }

    public final void onKey5() {
        MessengerService current = MessengerService.getCurrent();

        if (current != null) {
            current.toggleUnreadOnly();
        }
    }

    public final void onKey6() {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            contactList.moveBy(5);
        }
    }

    public final void onKey7() {
        MessengerService svc = MessengerService.getCurrent();
        if (svc != null) {
            svc.toggleHideOffline();
        }
    }

    public final void onKey8() {
        MessengerService current = MessengerService.getCurrent();

        if (current != null) {
            current.selectAdjacent(false);
        }
    }

    public final void onKey9() {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            contactList.moveToUnread(false);
        }
    }

    public final void onFire() {
        BaseScreen current = MessengerService.getCurrentScreen();

        if (current != null) {
            current.onFire();
        }
    }

    public final void onUp() {
        BaseScreen current = MessengerService.getCurrentScreen();

        if (current != null) {
            current.selectPrevious();
        }
    }

    public final void onDown() {
        BaseScreen current = MessengerService.getCurrentScreen();

        if (current != null) {
            current.selectNext();
        }
    }

    /**
     * Left and right switch between services rather than moving within the list.
     */
    public final void onRight() {
        MessengerService.showNext();
    }

    public final void onLeft() {
        MessengerService.showPrevious();
    }

    public final int updateHeight() {
        // In full screen the height is the whole screen less one font line; otherwise it is the
        // span between content top and bottom. top is set in both cases.
        height = fullScreen ? AppMain.screenHeight - AppMain.getFontHeight() : getContentBottom() - getContentTop();
        top = getContentTop();
        return height;
    }

    public final void handleKey(int keyCode, int gameAction) {
        if (menuOpen) {
            menu.keyPressed(keyCode, gameAction);
        } else {
            super.handleKey(keyCode, gameAction);
        }
    }

    /**
     * Counts the services with unread messages. Any exception stops the count, and the total so
     * far is returned.
     */
    public static int countServicesWithUnread() {
		int count = 0;

		try {
			// Services are reached by position 0..count-1 here, while drawUnreadIcons looks them
			// up through serviceIds.
			for (byte i = 0; i < MessengerService.getServiceCount(); ++i) {
				MessengerService service = MessengerService.getInstance(i);

				if (service.hasUnread()) {
					++count;
				}
			}
		} catch (Exception e) {
        }

		return count;
	}

    public static boolean drawUnreadIcons(Graphics g) {
        int unreadServices;
		int iconX;

        if ((unreadServices = countServicesWithUnread()) > 0) {
            // The row starts n*10 px left of centre and steps 10 px right. For example, 3 services
            // with unread messages on a 240 px screen are drawn at x = 90, 100 and 110.
            iconX = unreadServices * 10;

			// Walks serviceIds in order, so icons appear left to right in that order.
			for (int i = 0; i < MessengerService.serviceIds.length; ++i) {
                MessengerService service;

				// Negative entries in serviceIds are skipped and take no slot.
				if (MessengerService.serviceIds[i] >= 0
						&& (service = MessengerService
								.getInstance(MessengerService.serviceIds[i])).hasUnread()) {
					// MIDP Graphics treats an anchor of 0 as TOP|LEFT, so each icon's top-left
					// corner sits on the content bottom.
					g.drawImage(service.getMessageIcon(), AppMain.screenWidth / 2 - iconX,
							getContentBottom(), 0);
					iconX -= 10;
				}
			}
        }

        // True when at least one service has unread messages.
        return unreadServices > 0;
    }

    /**
     * The service screen paints first, so the menu bar is drawn over it.
     */
    public final void paintContent(Graphics g) {
        BaseScreen current = MessengerService.getCurrentScreen();

        if (current != null) {
            current.paint(g);
        }

        paintMenuBar(g);
    }

    public final String getTitle() {
        return MessengerService.getTitle();
    }

    /**
     * With no current service screen, the default menu built below is offered.
     */
    public final MenuItem createMenu() {
        BaseScreen current = MessengerService.getCurrentScreen();
        return current == null ? createDefaultMenu() : current.getMenu();
    }

    /**
     * Root menu: the shared main menu, then Settings and Help entries, each carrying a header
     * packet built from a ProtocolHandler code.
     */
    public static MenuItem createDefaultMenu() {
        MenuItem root = new MenuItem("Pazhosch menu");
        root.addChild(BaseScreen2.mainMenu);
        root.addChild(new MenuItem("Настройки", Packet.buildHeaderPacket(ProtocolHandler.SETTINGS)));
        root.addChild(new MenuItem("Помощь", Packet.buildHeaderPacket(ProtocolHandler.HELP)));
        return root;
    }

    public final int getScreenType() {
        return 2;
    }

    public final int getContentHeight() {
        // Returns the current screen's content height, or 0 when there is no screen.
        BaseScreen current = MessengerService.getCurrentScreen();

        if (current == null) {
            return 0;
        } else {
            return current.getContentHeight();
        }
    }

    /**
     * 0 when no screen is current.
     */
    public final int getScrollPosition() {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList == null) {
            return 0;
        } else {
            return contactList.getScrollPos();
        }
    }

    public final void selectItem(PositionListener item) {
        MessengerService current = MessengerService.getCurrent();
        // Unlike the other forwarders, this needs a current service, and while login is needed it
        // passes the item to AppMain.mainScreen instead.
        if (current.isLoginNeeded()) {
            AppMain.mainScreen.selectItem(item);
            return;
        }

        ContactList contactList = (ContactList) current.getScreen();

        if (contactList != null) {
            contactList.selectItem(item);
        }
    }

    /**
     * scrollBy, setScrollPosition and scrollStep apply only to a contact list and do nothing with
     * no current screen.
     */
    protected final void scrollBy(int delta) {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            contactList.scrollBy(delta);
        }
    }

    protected final void setScrollPosition(int pos) {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            contactList.scrollTo(pos);
        }
    }

    protected final void scrollStep(boolean upward) {
        ContactList contactList = (ContactList) MessengerService.getCurrentScreen();

        if (contactList != null) {
            // One page less a font line and an item: with height 300, font 20 and items 30, each
            // step scrolls 250.
            int step = height - AppMain.getFontHeight() - contactList.getItemHeight();
            contactList.scrollBy(upward ? -step : step);
        }
    }

    public final PositionListener getItemAt(int x, int y) {
        MessengerService current = MessengerService.getCurrent();
        BaseScreen screen;
        // Hits count only left of the scrollbar, only while scrollGrabOffset is negative, and only
        // when the current service has a screen.
        if (x < getScrollbarX() && scrollGrabOffset < 0 && (screen = current.getScreen()) != null) {
            return screen.getItemAt(y);
        }
        return null;
    }

    public final void onContentReleased(int x, int y) {
        // Every tap is logged before it is routed.
        Log.log("Тык в " + x + "x" + y);
        boolean loginNeeded = MessengerService.getCurrent().isLoginNeeded();

        // Taps while the login form is shown, and taps above a strip one font line high just over
        // the soft-key bar, go to the superclass. Other taps inside the soft-key bar do nothing here.
        if (!loginNeeded && y + top >= AppMain.screenHeight - AppMain.bottomBar.getHeight()
                - AppMain.getFontHeight()) {
            Log.log("Прошел тык в " + x + "x" + y);

            if (y + top < AppMain.screenHeight - AppMain.bottomBar.getHeight()) {
                // tabWidth splits the strip. With a width of 80, x below 80 selects the
                // previous service, x above 160 the next, and the middle does nothing.
                if (x >= MessengerService.tabWidth) {
                    if (x > (MessengerService.tabWidth << 1)) {
                        MessengerService.showNext();
                    }
                } else {
                    MessengerService.showPrevious();
                }
            }
        } else {
            super.onContentReleased(x, y);
        }
    }
}
