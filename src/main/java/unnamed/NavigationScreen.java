/*
 * Keeps the application's pages as a list of page stacks, each shown as a tab, where the selected
 * stack's last page is the one painted and given keys. pushPage chooses a target stack, either a
 * stack saved in history or the current one. It drops a non-persistent top page and hands the new
 * page to the main screen's two-argument pushPage, which appends it or opens a new stack and arms
 * or clears the page timer. tick fires a timed page's packet once after its deadline. Left and
 * right keys switch stacks unless the focused control takes them, and the soft keys open the menu
 * or pop pages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class NavigationScreen extends BaseScreen2 {
    public NavigationScreen() {
        stacks = new Vector();
        history = new Vector();
    }

    /**
     * Clamps stackIndex into range first: a negative index becomes 0, and one past the end becomes
     * the last stack when any exist, e.g. 5 with three stacks becomes 2. It then returns that
     * stack's last page, or null when there are no stacks or the stack is empty. Callers that only
     * need the clamp call it and ignore the result.
     */
    public Page currentPage() {
        if (stackIndex < 0) {
            stackIndex = 0;
        } else if (stackIndex >= stacks.size()) {
            if (stacks.size() > 0) {
                stackIndex = stacks.size() - 1;
            }
        }

        if (stackIndex >= 0 && stackIndex < stacks.size()) {
            Vector stack = (Vector)stacks.elementAt(stackIndex);
            if (stack.size() > 0) {
                return (Page)stack.lastElement();
            }
        }

        return null;
    }

    /**
     * Reads stacks at stackIndex directly, so it needs at least one stack and an index already
     * clamped by currentPage.
     */
    public int currentStackSize() {
        return ((Vector)stacks.elementAt(stackIndex)).size();
    }

    /**
     * Shows Cancel while the menu or a message is open. It shows nothing on the only page of stack
     * 0 or 1, and Close on the only page of any later stack, e.g. stackIndex 3 with one page.
     * Everything else shows Back.
     */
    public final String getRightLabel() {
        String s = "Назад";
        if (menuOpen || messageVisible) {
            s = "Отмена";
        } else if (stackIndex < 2 && currentStackSize() < 2) {
            s = "";
        } else if (currentStackSize() < 2) {
            s = "Закрыть";
        }

        return s;
    }

    /**
     * Saves the current stack so the next pushPage takes it back through popHistory as its target,
     * even if stackIndex changes in between.
     */
    public final void pushHistory() {
        Vector v = (Vector)stacks.elementAt(stackIndex);
        history.addElement(v);
    }

    /**
     * Makes this screen current and starts the AppMain tick thread.
     */
    public final void start() {
        AppMain.showScreen(this);
        new Thread(AppMain.instance).start();
    }

    /**
     * Closes the popup. Unless cancelled, the popup's packet, if any, is handled.
     */
    public final void closePopup(boolean cancel) {
        MessagePopup popup = AppMain.popup;
        // The popup is cleared before its action runs, so a popup the action opens itself is not
        // wiped afterwards.
        AppMain.popup = null;
        if (!cancel && popup != null && popup.action != null) {
            ProtocolHandler.runAction(popup.action);
        }
        repaintNeeded = true;
    }

    /**
     * Saved stacks come back last-in first-out and are removed as they are returned. With no
     * history, the current stack is returned and nothing changes.
     */
    public final Vector popHistory() {
        Vector s = null;
        if (history.size() > 0) {
            s = (Vector)history.lastElement();
            history.removeElementAt(history.size() - 1);
        } else {
            s = (Vector)stacks.elementAt(stackIndex);
        }

        return s;
    }

    /**
     * The deadline is the current time in milliseconds plus the page's timeout, e.g. a timeout of
     * 3000 fires on the first tick more than three seconds later.
     */
    private void armTimer(Page p) {
        timedPage = p;
        if (timedPage != null) {
            this.timerDeadline = System.currentTimeMillis() + timedPage.timeout;
        }
    }

    /**
     * A deadline of Long.MAX_VALUE never tests as passed in tick, so no timer fires.
     */
    private void cancelTimer() {
        timedPage = null;
        timerDeadline = Long.MAX_VALUE;
    }

    /**
     * The timer only fires while its page is still current and neither the menu nor a message is
     * shown. Otherwise it stays armed and fires on a later tick. timedPage is cleared before
     * dispatch, which makes each arming fire at most once. Returns what the current page's animate
     * reports for the elapsed time, or false when there is no page.
     */
    public final boolean tick(long elapsed) {
        Page p = currentPage();
        if (timedPage != null && p == timedPage && timedPage.timerAction != null && !messageVisible && !menuOpen) {
            // the page's timed packet is handled once, after its deadline has passed
            if (timerDeadline < System.currentTimeMillis()) {
                byte[] packet = timedPage.timerAction;
                timedPage = null;
                timerDeadline = Long.MAX_VALUE;

                // A packet whose first byte is 0 is sent to the network, after the current stack
                // is saved in history for the next pushPage. Any other first byte is handled
                // locally by ProtocolHandler.
                if (packet[0] == 0) {
                    pushHistory();
                    NetworkSender.enqueue(new Packet(packet));
                } else
                {
                    ProtocolHandler.runAction(packet);
                }
            }
        }
        return p != null ? p.animate(elapsed) : false;
    }


    /**
     * The tab bar only takes space when there is more than one stack, and then its height is that
     * of the tab bar image.
     */
    private int getTabHeight()
    {
        int h = 0;
        if (stacks.size() > 1)
        {
            h = AppMain.tabBarImage.getHeight();
        }
        return h;
    }

    /**
     * Removes the current stack and selects the one before it, e.g. stackIndex 3 becomes 2 and
     * stack 3 is dropped. Stacks 0 and 1 are never removed here.
     */
    public void goBackStack()
    {
        if (stackIndex > 1)
        {
            stackIndex--;
            stacks.removeElementAt(stackIndex + 1);
        }
    }

    public final void paintContent(Graphics g) {
        Page p = currentPage();
        // Without a current page nothing is drawn, not even the background or the menu bar.
        if (p == null) {
            return;
        }

        g.setColor(p.background);
        g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);

        setFullScreen(isFullScreen());

        // The incoming clip is saved so the scrollbar, tab bar and menu bar are drawn with it
        // after the content has been clipped to its band.
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        // Maps page coordinates to the screen, e.g. top 20 and scrollY 100 give an offset of -80,
        // so a control at page y 130 is drawn at y 50.
        contentOffset = top - p.scrollY;

        g.setClip(0, top, AppMain.screenWidth, height);
        g.translate(0, contentOffset);

        if (p.items.size() > 0) {
            // Locking the item list keeps other code that synchronizes on it from changing it
            // while it is drawn.
            synchronized(p.items) {
                for(int i = 0; i < p.items.size(); ++i) {
                    // With scrollY 100 and height 200, a control at 90 of height 20 straddles the
                    // top edge and is drawn, while one at 310 is skipped.
                    UiControl c = (UiControl)p.items.elementAt(i);

                    // draw only controls that overlap the visible area
                    if (    (c.top < p.scrollY && c.top + c.getHeight() > p.scrollY) ||
                        (c.top < p.scrollY + height && c.top + c.getHeight() > p.scrollY + height) ||
                        (c.top >= p.scrollY && c.top + c.getHeight() <= p.scrollY + height))
                    {
                        if (i == p.focusIndex) {
                            c.paintSelected(g);
                        } else {
                            c.paint(g);
                        }
                    }
                }
            }
        }

        g.translate(0, -contentOffset);
        g.setClip(x, y, w, h);
        paintScrollbar(g);

        if (getTabHeight() > 0)
        {
            // The tab bar sits at the bottom of the content area, one pixel lower than a full
            // image height above getContentBottom.
            int ty = getContentBottom() - AppMain.tabBarImage.getHeight() + 1;

            g.drawImage(AppMain.tabBarImage, 0, ty, 0);
            {
                // Slots i = -1, 0 and 1 show the previous, current and next stacks, and slot i+1
                // begins at tabWidth*(i+1). The current title uses colour 69 and its neighbours
                // colour 70. A missing or empty neighbour stack leaves its slot blank.
                for(int i = -1; i <= 1; ++i) {
                    int color = i == 0 ? Colors.getColor(69) : Colors.getColor(70);

                    Page page = null;
                    String title = null;
                    int index = stackIndex + i;
                    if (index >= 0 && index < stacks.size()) {
                        Vector stack = (Vector)stacks.elementAt(index);
                        if (stack.size() > 0) {
                            page = (Page)stack.lastElement();
                            title = page.title;
                        }
                    }

                    if (title != null) {
                        int len = AppMain.stringWidth(title, AppMain.getFont());
                        // A title that fits is centred in its slot, e.g. tabWidth 60 and title
                        // width 40 in the middle slot gives x = 60 + 30 - 20 = 70. A longer title
                        // starts one pixel in and is limited to tabWidth-2.
                        if (len <= MessengerService.tabWidth) {
                            AppMain.drawText(g, MessengerService.tabWidth * (i + 1) + MessengerService.tabWidth / 2 - AppMain.stringWidth(title, AppMain.getFont()) / 2, ty, MessengerService.tabWidth, title, false, color);
                        } else {
                            AppMain.drawText(g, MessengerService.tabWidth * (i + 1) + 1, ty, MessengerService.tabWidth - 2, title, false, color);
                        }
                    }
                }
            }
        }

        paintMenuBar(g);
    }

    public int updateHeight()
    {
        // Full-screen mode measures from the top of the screen; otherwise the header and footer
        // area between getTop and getContentBottom is used.
        height = fullScreen ? (AppMain.screenHeight - getTabHeight()) : (getContentBottom() - getTop() - getTabHeight());
        // The stored height is also what paintContent, setScrollPosition and the page scroll
        // methods read. For example, top 20, content bottom 300 and a 16-pixel tab bar give 264.
        return height;
    }

    /**
     * Rebuilt each time the menu opens. A preset menu's children are copied into a new root, with
     * the current page's footer inserted just before the second-to-last preset child. For example,
     * preset A,B,C,D and a footer with the single child F give A,B,F,C,D. A footer with one child
     * contributes that child, and a larger footer is added only when enabled. A preset with fewer
     * than two children never gets the footer.
     */
    public void resolveMenu() {
        if (presetMenu != null) {
            MenuItem merged = new MenuItem("root");
            MenuItem pageMenu = null;
            Page page = currentPage();
            if (page != null) {
                if (page.footer != null) {
                    pageMenu = page.footer;
                }
            }

            for(int i = 0; i < presetMenu.getChildCount(); ++i) {
                if (i == presetMenu.getChildCount() - 2 && pageMenu != null) {
                    if (pageMenu.getChildCount() == 1) {
                        merged.addChild(pageMenu.getChild(0));
                    } else if (pageMenu.enabled) {
                        merged.addChild(pageMenu);
                    }

                    merged.addChild(presetMenu.getChild(i));
                } else {
                    merged.addChild(presetMenu.getChild(i));
                }
            }

            menu = merged;
        } else {
            menu = createMenu();
        }
    }

    /**
     * Only the library, settings and exit entries carry a packet, each built from a header for the
     * matching ProtocolHandler code. The submenu entries are created with no packet.
     */
    public MenuItem createMenu() {
        MenuItem m = new MenuItem("root");

        m.addChild(new MenuItem("Библиотека", Packet.buildHeaderPacket(ProtocolHandler.LIBRARY)));

        MenuItem browser = new MenuItem("Браузер");
        browser.addChild(new MenuItem("Перейти на...", null, false));
        browser.addChild(new MenuItem("Виджеты", null, false));
        m.addChild(browser);

        MenuItem mail = new MenuItem("Почта");
        mail.addChild(new MenuItem("Электро-почта", null, false));
        mail.addChild(new MenuItem("Аудио-почта", null, false));
        mail.addChild(new MenuItem("Видео-почта", null, false));
        m.addChild(mail);

        MenuItem more = new MenuItem("Ещё");
        more.addChild(new MenuItem("Пресса", null, false));
        more.addChild(new MenuItem("Музыка", null, false));
        more.addChild(new MenuItem("Знакомства", null, false));
        more.addChild(new MenuItem("Скидки", null, false));
        m.addChild(more);

        m.addChild(new MenuItem("Настройки", Packet.buildHeaderPacket(ProtocolHandler.SETTINGS)));
        m.addChild(new MenuItem("Выход", Packet.buildHeaderPacket(ProtocolHandler.EXIT)));

        return m;
    }

    /**
     * Read by resolveMenu on every open; a null preset brings back the menu from createMenu.
     */
    public void setMenu(MenuItem m) {
        presetMenu = m;
    }

    public int getScreenType() {
        return 1;
    }

    /**
     * Clamps the position to the range 0 through contentHeight-height, and content shorter than
     * the view stays at 0. For example, contentHeight 500, height 200 and position 400 give 300.
     * This needs a current page.
     */
    protected void setScrollPosition(int position) {
        Page p = currentPage();
        if (position < 0) {
            position = 0;
        } else if (position > p.contentHeight - height) {
            if (p.contentHeight < height) {
                position = 0;
            } else {
                position = p.contentHeight - height;
            }
        }

        p.scrollY = position;
    }

    protected void scrollBy(int delta) {
        Page p = currentPage();
        setScrollPosition(p.scrollY + delta);
    }

    /**
     * Each step moves by a whole visible page.
     */
    protected void scrollStep(boolean up) {
        if (up) {
            scrollUpPage();
        } else {
            scrollDownPage();
        }
    }

    /**
     * These page getters assume a current page exists.
     */
    public int getContentHeight() {
        Page p = currentPage();
        return p.contentHeight;
    }

    public int getScrollPosition() {
        Page p = currentPage();
        return p.scrollY;
    }

    public String getTitle() {
        Page p = currentPage();
        return p.title;
    }

    public void onSoftKeyLeft() {
        resolveMenu();
        menuOpen = true;
        AppMain.requestRepaint(4);
    }

    /**
     * The currentPage call clamps stackIndex before currentStackSize reads it.
     */
    public void onSoftKeyRight() {
        currentPage();
        if (currentStackSize() > 0) {
            messageVisible = true;
            popPage(false);
        }

    }

    public void onShow() {
    }

    /**
     * Scrolls up a page when no focusable control is focused, or when the focused control's
     * handleKey returns true for key 4.
     */
    public void onKey4() {
        UiControl current = currentItem();
        if (current == null || current.handleKey(Canvas.KEY_NUM4, Canvas.LEFT))
        {
            scrollUpPage();
        }
    }

    /**
     * Up and down, and keys 2 and 8, move focus within the current page rather than scrolling.
     */
    public void onUp() {
        triggerUpAction();
    }

    public void onKey2() {
        triggerUpAction();
    }

    public void onDown() {
        triggerDownAction();
    }

    public void onKey8() {
        triggerDownAction();
    }

    /**
     * Returns the focused control only when focusIndex is non-negative and that control is
     * focusable, otherwise null.
     */
    private UiControl currentItem() {
        Page page = currentPage();
        synchronized(page.items) {
            if (page.focusIndex >= 0 && page.items.elementAt(page.focusIndex) != null && ((UiControl)page.items.elementAt(page.focusIndex)).isFocusable()) {
                return (UiControl)page.items.elementAt(page.focusIndex);
            } else {
                return null;
            }
        }
    }

    public void onLeft() {
        goPrevious();
    }

    /**
     * With no focused control, or one that is not a PageSelector or ScrollableImage, this selects
     * the previous stack, never going below 0. A PageSelector or ScrollableImage gets the key
     * instead, and the view scrolls up a page when its handleKey returns true.
     */
    public void goPrevious()
    {
        UiControl current = currentItem();
        if (!(current instanceof PageSelector) && !(current instanceof ScrollableImage)) {
            if (stackIndex > 0) {
                --stackIndex;
            }
            repaintNeeded = true;
        } else if (current.handleKey(Canvas.KEY_NUM4, Canvas.LEFT))
        {
            scrollUpPage();
        }
    }

    public void goNext()
    {
        UiControl current = currentItem();
        if (!(current instanceof PageSelector) && !(current instanceof ScrollableImage)) {
            // At the last stack, the first page of stack 1 is pushed again as a new stack. This is
            // skipped when a stack past index 1 already shows that page on top. An exception, such
            // as from a missing or empty stack 1, is printed and the move is dropped.
            if (stackIndex < stacks.size() - 1) {
                ++stackIndex;
            } else {
                try {
                    Page pTop = currentPage();
                    Vector follow = (Vector)stacks.elementAt(1);
                    Page pFollow = (Page)follow.elementAt(0);

                    if (stackIndex < 2 || pTop != pFollow) {
                        pFollow.newStack = true;
                        pushPage(pFollow);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            repaintNeeded = true;
        }  else if (current.handleKey(Canvas.KEY_NUM6, Canvas.RIGHT))
        {
            scrollDownPage();
        }

    }

    public void onRight() {
        goNext();
    }

    public void onFire() {
        activateItem();
    }

    public void onKey6() {
        UiControl current = currentItem();
        // Scrolls down a page when no focusable control is focused, or when the focused control's
        // handleKey returns true for key 6.
        if (current == null || current.handleKey(Canvas.KEY_NUM6, Canvas.RIGHT))
        {
            scrollDownPage();
        }
    }

    public void activateItem()
    {
        UiControl current = currentItem();
        if (current != null)
        {
            // resetState runs before activate, so whatever the control sets up when activated is
            // not cleared by it.
            resetState();
            current.activate();
        }
    }

    public void onPointerPressed(int x, int y) {
        // A press at exactly the right soft key position while a message shows, with the menu
        // closed, sets ignoreNextPush so the next pushPage is dropped. Outside the menu, presses
        // beyond the current page's area are ignored.
        if (!menuOpen && messageVisible && x == AppSettings.rightSoftKey) {
            ignoreNextPush = true;
            resetState();
        } else if (menuOpen) {
            // The base handling gives the open menu its presses and the bar its soft keys.
            super.onPointerPressed(x, y);
        } else {
            Page p = currentPage();
            if (p.contains(x, y)) {
                super.onPointerPressed(x, y);
            }
        }

    }

    private void scrollDownPage() {
        Page cp = currentPage();
        int vis = updateHeight();
        if (vis < cp.contentHeight) {
            // With contentHeight 1000 and a view of 300, scrollY 0 moves to 300 and stays there.
            // scrollY 500 would pass 700, so it is pinned at 700. Content no taller than the view
            // resets scrollY to 0.
            if ((cp.scrollY + vis) >= cp.contentHeight - vis) {
                cp.scrollY = cp.contentHeight - vis;
            } else {
                cp.scrollY += vis;
            }
        }

        // The visible height is measured again after scrolling, and a view that now runs past the
        // end of the content is moved back to end there.
        if (cp.scrollY > 0) {
            vis = updateHeight();
        }

        if (vis < cp.contentHeight) {
            if ((cp.scrollY + vis) >= cp.contentHeight) {
                cp.scrollY = cp.contentHeight - vis;
            } else {
                return;
            }
        } else {
            cp.scrollY = 0;
        }
    }

    private void scrollUpPage() {
        Page cp = currentPage();
        int vis = updateHeight();
        // Moves back one view height, stopping at 0, e.g. scrollY 250 with a view of 300 becomes
        // 0.
        if (cp.scrollY >= vis) {
            cp.scrollY -= vis;
        } else {
            cp.scrollY = 0;
        }

    }

    private void triggerUpAction() {
        Page p = currentPage();
        if (p == null) {
            return;
        }
        p.focusPrevious();
    }

    private void triggerDownAction() {
        Page p = currentPage();
        if (p == null) {
            return;
        }
        p.focusNext();
    }

    public void pushPage(Page p) {
        // The page is dropped without layout or display, and the flag is consumed.
        if (ignoreNextPush) {
            ignoreNextPush = false;
            return;
        }

        if (!p.laidOut) {
            p.relayout();
        }

        // Makes sure a stack exists, so popHistory and currentPage have one to read.
        if (stacks.size() == 0) {
            stacks.addElement(new Vector(5));
        }

        Vector s = null;
        // An empty stack is inserted in front of all others, which shifts existing stacks up by
        // one. Index 1 is selected and the new stack becomes the target. Otherwise the target
        // comes from history, or is the current stack.
        if (newStackPending && stackLimit == 1) {
            s = new Vector(1);
            stacks.insertElementAt(s, 0);
            newStackPending = false;
            stackIndex = 1;
        } else {
            s = popHistory();
        }

        Page previous = s == null ? currentPage() : (s.size() > 0 ? (Page)s.lastElement() : null);
        // The target's top page is dropped unless it is persistent and the new page does not set
        // replaceTop.
        if (previous != null && (!previous.persistent || p.replaceTop)) {
            s.removeElementAt(s.size() - 1);
        }

        switch (p.type) {
            // A type 2 page selects the messenger by its flags and bypasses the target stack. Only
            // when that messenger needs a login is the page placed on the main screen, either as a
            // new stack or by replacing or extending the top of the current stack.
            case 2:
                MessengerService.setCurrentIndex(p.flags);
                if (MessengerService.getCurrent().isLoginNeeded()) {
                    NavigationScreen target = AppMain.mainScreen;
                    if (p.newStack) {
                        Vector n = new Vector(5);
                        n.addElement(p);
                        target.stacks.addElement(n);
                        target.stackIndex = target.stacks.size() - 1;
                    } else {
                        Vector topStack = (Vector)target.stacks.elementAt(target.stackIndex);
                        if (p.replaceTop) {
                            topStack.setElementAt(p, topStack.size() - 1);
                        } else {
                            topStack.addElement(p);
                        }
                    }

                    if (p.timeout > 0 && p.timerAction != null) {
                        target.armTimer(p);
                    } else {
                        target.cancelTimer();
                    }
                    resetState();
                }
                break;
            default:
                // On the main screen, a non-empty target while stack 0 is selected is dropped, so
                // the page opens a new stack. On another screen the same happens only with more
                // than one stack, stackIndex below 2 and stackLimit above 1.
                if (AppMain.mainScreen == this) {
                    if (stacks.size() > 0 && s.size() > 0 && stackIndex == 0) {
                        s = null;
                    }
                } else if (stacks.size() <= 1 || stackIndex >= 2 || stackLimit <= 1) {

                } else {
                    s = null;
                }

                AppMain.mainScreen.pushPage(p, s);
                resetState();
        }

        AppMain.pageShown(p.type);
    }

    protected void pushPage(Page p, Vector s) {
        // A null stack or a page marked focused starts a new stack, which becomes current.
        if (!p.newStack && s != null) {
            s.addElement(p);
        } else {
            Vector n = new Vector(5);
            n.addElement(p);
            stacks.addElement(n);
            stackIndex = stacks.size() - 1;
        }

        // Arming replaces any earlier timed page and any other push cancels it, so at most one
        // page's timer is pending.
        if (p.timeout > 0 && p.timerAction != null) {
            armTimer(p);
        } else {
            cancelTimer();
        }
    }

    public void popPage(boolean playsound) {
        // Called only for its clamp of stackIndex.
        currentPage();
        int last = currentStackSize() - 1;
        if (currentStackSize() > 0) {
            Vector stack = (Vector)stacks.elementAt(stackIndex);
            Page p = (Page)stack.elementAt(last);

            Page current = currentPage();
            if (current.rememberScroll) {
                // The current page's scroll position is kept through RecordStorage under the store
                // name and slot shown.
                RecordStorage.saveInt("YappStorage", 15, currentPage().scrollY);
            }

            switch (p.type) {
                case 2:
                    AppMain.pushScreen(new RefreshAction());
                    MessengerService.setCurrentIndex(p.flags);
                    MessengerService.refresh();
                    messageVisible = false;
                    break;
                default:
                    if (!p.laidOut) {
                        p.relayout();
                    }
                    resetState();
            }

            // Past stack 1, the top page is removed, or the whole stack when it held one page,
            // e.g. stackIndex 3 with one page becomes 2. Stacks 0 and 1 always keep their last
            // page.
            if (stackIndex > 1) {
                if (stack.size() > 1) {
                    stack.removeElementAt(stack.size() - 1);
                } else {
                    stacks.removeElementAt(stackIndex);
                    --stackIndex;
                }
            } else {
                if (stack.size() > 1) {
                    stack.removeElementAt(stack.size() - 1);
                }
            }
        }

    }

    public void selectItem(PositionListener item) {
        Page p = currentPage();
        synchronized(p.items) {
            for(int i = 0; i < p.items.size(); ++i) {
                // The control is matched by identity and focused only if it is focusable. A
                // repaint is requested only when the focus actually moves.
                if (item == p.items.elementAt(i) && ((UiControl)p.items.elementAt(i)).isFocusable() && p.focusIndex != i) {
                    p.focusIndex = i;
                    repaintNeeded = true;
                }
            }

        }
    }

    public PositionListener getItemAt(int x, int y) {
        Page page = currentPage();
        // Pointer y is relative to the content top (the callers take off top) and is shifted into
        // page coordinates before hit testing.
        y += page.scrollY;
        synchronized(page.items) {

            for(Enumeration e = page.items.elements(); e.hasMoreElements();) {
                UiControl ui = (UiControl)e.nextElement();

                // The first control in list order that contains the point wins.
                if (ui.contains(x, y)) {
                    return ui;
                }
            }
        }

        return null;
    }

    /**
     * Each element is a Vector of Page whose last element is the page shown for that tab.
     */
    public Vector stacks;
    /**
     * May drift out of range, and is clamped by currentPage.
     */
    public int stackIndex;
    /**
     * At 1 with newStackPending, pushPage inserts a front stack. Above 1, it lets other screens
     * open new stacks on the main screen.
     */
    public int stackLimit;
    public boolean hasPendingUpdate;
    public boolean newStackPending;
    /**
     * Last-in first-out list of stacks saved by pushHistory.
     */
    private Vector history;
    public static Page defaultPage;
    /**
     * Milliseconds since the epoch, or Long.MAX_VALUE with no timer. It is volatile so a write on
     * one thread is seen by another.
     */
    private volatile long timerDeadline = Long.MAX_VALUE;
    private volatile Page timedPage;
    private boolean ignoreNextPush;
}
