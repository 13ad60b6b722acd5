/*
 * A screen that shows pages of UiControl items in one of three layouts chosen by mode: a single
 * root page, a stack whose last page is shown, or columns that each hold their own stack, with
 * columnIndex picking the visible column. addItem places pages according to mode, and currentPage
 * resolves the visible page that the key, pointer, tick and paint handlers all work on. Vertical
 * navigation moves page.focusIndex among focusable items and asks for scrolling through
 * page.scrollDelta. The right soft key pops pages or columns and leaves the screen once nothing is
 * left to pop. tick fires each shown page's one-shot timer action and drives its animation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class MenuScreen extends BaseScreen2 {

    /**
     * Starts in single-page mode with no pages and registers itself with AppMain; parentScreen is
     * the screen exitMenu returns to. The int argument is not used.
     */
    public MenuScreen(int i, BaseScreen2 parentScreen) {
        mode = 0;
        columns = null;
        stack = null;
        payload = null;
        parent = parentScreen;
        AppMain.addScreen(this);
    }

    /**
     * In mode 0 the page replaces root. Mode 1 needs a non-null stack and pushes onto it. Mode 2
     * needs a non-null columns list: a page with newStack opens a new column at the end without
     * moving columnIndex, and any other page is pushed onto the column at columnIndex.
     */
    public final void addItem(Page page) {
        switch (mode) {
            case 0:
                root = page;
                columns = null;
                stack = null;
                return;

            case 1:
                stack.addElement(page);
                return;

            case 2:
                if (page.newStack) {
                    Vector col = new Vector();
                    col.addElement(page);
                    columns.addElement(col);
                    return;
                } else {
                    Vector col = (Vector) columns.elementAt(columnIndex);
                    col.addElement(page);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The current page sees the key first, and the superclass handling runs only when the page's
     * handleKey returns true.
     */
    public final void handleKey(int keyCode, int gameAction) {
        Page page = currentPage();
        boolean handled = page.handleKey(keyCode, gameAction);
        if (handled) {
            super.handleKey(keyCode, gameAction);
        }
    }

    /**
     * A focusable selected item takes the fire action; the screen's own payload runs only when
     * nothing is selected.
     */
    protected final void onFire() {
        UiControl selectedElement = getSelectedElement();
        if (selectedElement != null) {
            selectedElement.activate();
            return;
        }
        if (payload != null) {
            ProtocolHandler.runAction(payload);
        }
    }

    /**
     * A focused PageSelector receives KEY_NUM4 with LEFT. Otherwise, in column mode, this moves to
     * the previous column and stops at index 0.
     */
    public final void onLeft() {
        UiControl selectedElement = getSelectedElement();
        if (selectedElement instanceof PageSelector) {
            selectedElement.handleKey(Canvas.KEY_NUM4, Canvas.LEFT);
        } else if (mode == 2 && columnIndex > 0) {
            columnIndex--;
        }
        // Both branches set the repaint flag. In onRight the PageSelector branch returns before
        // this point.
        repaintNeeded = true;
    }

    /**
     * Mirror of onLeft: a PageSelector gets KEY_NUM6 with RIGHT. Otherwise this moves to the next
     * column and stops at the last one.
     */
    public final void onRight() {
        UiControl selectedElement = getSelectedElement();
        if (selectedElement instanceof PageSelector) {
            selectedElement.handleKey(Canvas.KEY_NUM6, Canvas.RIGHT);
            return;
        }
        if (mode == 2 && columnIndex < columns.size() - 1) {
            columnIndex++;
        }
        repaintNeeded = true;
    }

    /**
     * The candidate is the next focusable item after the focus if the focus is on screen,
     * otherwise the first focusable item overlapping the view. If the candidate starts above the
     * view's bottom it gets focus, and scrollDelta is set to its height when it sticks out below.
     * Example: scrollY 0, view 200, item top 180 and height 40, so it is focused and its bottom at
     * 220 asks for a 40 px scroll. With no such item the page scrolls 40 px, scrollY is clamped to
     * contentHeight minus viewHeight, and advanceSelection runs.
     */
    public final void onDown() {
        Page page = currentPage();
        if (page == null) {
            return;
        }
        int viewHeight = updateHeight();
        int i = isSelectedInView() ? findNextSelectable() : findOverlappingForward(page.scrollY, viewHeight);
        synchronized (page.items) {
            if (i != -1 && ((UiControl) page.items.elementAt(i)).top < page.scrollY + viewHeight) {
                UiControl element = (UiControl) page.items.elementAt(i);
                page.focusIndex = i;
                if (element.top + element.getHeight() > page.scrollY + viewHeight) {
                    if (element.top + element.getHeight() > page.scrollY + updateHeight()) {
                        page.scrollDelta = element.getHeight();
                    }
                }
            } else {
                if (viewHeight < page.contentHeight) {
                    page.scrollDelta = 40;
                }
                if (page.scrollY + viewHeight > page.contentHeight && viewHeight < page.contentHeight) {
                    page.scrollY = page.contentHeight - viewHeight;
                }
                advanceSelection();
            }
        }
    }

    /**
     * Backward counterpart of onDown. A target counts if its bottom edge reaches scrollY or
     * below.
     */
    public final void onUp() {
        // If the candidate's bottom edge is at or below scrollY it takes focus, and when its top
        // is above the view the scroll goes 6 px past it. Example: scrollY 100, item top 80, so
        // scrollDelta is 80 - 100 - 6 = -26. Otherwise, if the page is scrolled down at all, it
        // asks for a 40 px step upward.
        Page page = currentPage();
        if (page == null) {
            return;
        }
        int viewHeight = updateHeight();
        boolean inView = isSelectedInView();
        int i = inView ? findPrevSelectable() : findOverlappingBackward(page.scrollY, viewHeight);
        synchronized (page.items) {
            if (i != -1 && ((UiControl) page.items.elementAt(i)).top + ((UiControl) page.items.elementAt(i)).getHeight() >= page.scrollY) {
                page.focusIndex = i;
                if (((UiControl) page.items.elementAt(i)).top < page.scrollY) {
                    page.scrollDelta = ((UiControl) page.items.elementAt(i)).top - page.scrollY - 6;
                }
            } else if (page.scrollY > 0) {
                page.scrollDelta = -40;
                if (page.scrollY <= 0) {
                    page.scrollY = 0;
                }
            }
        }
    }

    /**
     * Runs after onDown's page scroll. It focuses the next focusable item only if nothing was
     * focused or that item's bottom fits inside the view as measured with the current scrollY.
     */
    private void advanceSelection() {
        Page page = currentPage();
        int viewHeight = updateHeight();
        int i = findNextSelectable();
        synchronized (page.items) {
            if (i != -1 && (page.focusIndex == -1 || ((UiControl) page.items.elementAt(i)).top + ((UiControl) page.items.elementAt(i)).getHeight() <= page.scrollY + viewHeight)) {
                page.focusIndex = i;
            }
        }
    }

    /**
     * True when the focused item overlaps the band [scrollY, scrollY + view height). The
     * focusIndex > -1 test short-circuits before elementAt is called with -1.
     */
    private boolean isSelectedInView() {
        Page page = currentPage();
        synchronized (page.items) {
            return page.focusIndex > -1 && ((UiControl) page.items.elementAt(page.focusIndex)).top + ((UiControl) page.items.elementAt(page.focusIndex)).getHeight() > page.scrollY && ((UiControl) page.items.elementAt(page.focusIndex)).top < page.scrollY + updateHeight();
        }
    }

    /**
     * Linear scan from focusIndex + 1 that skips null and unfocusable items. With focusIndex -1 it
     * starts at 0, and it returns -1 for an empty page or when nothing follows.
     */
    private int findNextSelectable() {
        Page page = currentPage();
        if (page != null && page.items.size() > 0) {
            boolean found = false;

            int index = page.focusIndex + 1;
            synchronized (page.items) {
                while (index < page.items.size() && !found) {
                    UiControl element = (UiControl) page.items.elementAt(index);
                    if (element == null || !element.isFocusable()) {
                        index++;
                    } else {
                        found = true;
                    }
                }
            }
            if (found) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest index of a focusable item overlapping the band. The comparisons are
     * strict, so an item ending exactly at scrollY does not count.
     */
    private int findOverlappingForward(int scrollY, int viewHeight) {
        Page page = currentPage();
        if (page != null && page.items.size() > 0) {
            boolean found = false;

            int index = 0;
            synchronized (page.items) {
                while (index < page.items.size() && !found) {
                    UiControl element = (UiControl) page.items.elementAt(index);
                    if (element.top + element.getHeight() > scrollY && element.top < scrollY + viewHeight && element.isFocusable()) {
                        found = true;
                    } else {
                        index++;
                    }
                }
            }
            if (found) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Mirror of findNextSelectable scanning downward. A focusIndex of 0 or -1 gives a negative
     * start, so the result is -1.
     */
    private int findPrevSelectable() {
        Page page = currentPage();
        if (page != null && page.items.size() > 0) {
            boolean found = false;

            int index = page.focusIndex - 1;
            synchronized (page.items) {
                while (index >= 0 && !found) {
                    UiControl element = (UiControl) page.items.elementAt(index);
                    if (element == null || !element.isFocusable()) {
                        index--;
                    } else {
                        found = true;
                    }
                }
            }
            if (found) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scans from the last item toward 0, so it returns the lowest-placed focusable item in the
     * list order that overlaps the band. The size is read inside the lock so the start index
     * matches the list being scanned.
     */
    private int findOverlappingBackward(int scrollY, int viewHeight) {
        Page page = currentPage();
        if (page != null && page.items.size() > 0) {
            boolean found = false;

            int index;
            synchronized (page.items) {
                index = page.items.size() - 1;
                while (index >= 0 && !found) {
                    UiControl element = (UiControl) page.items.elementAt(index);
                    if (element.top + element.getHeight() > scrollY && element.top < scrollY + viewHeight && element.isFocusable()) {
                        found = true;
                    } else {
                        index--;
                    }
                }
            }
            if (found) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns null for an empty stack, no columns, or a null or empty selected column, and in mode
     * 0 before any page is added. Many callers use the result without a null check.
     */
    public final Page currentPage() {
        Page result = null;
        switch (mode) {
            case 0:
                result = root;
                break;

            case 1:
                if (stack.size() > 0) {
                    result = (Page) stack.lastElement();
                }
                break;

            case 2:
                if (columns.size() > 0) {
                    Vector col = (Vector) columns.elementAt(columnIndex);
                    if (col != null && col.size() > 0) {
                        result = (Page) col.lastElement();
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Returns null when nothing is focused or the focused item cannot take focus. onFire, onLeft
     * and onRight branch on that null.
     */
    private UiControl getSelectedElement() {
        // The current page must exist here, because page.items is locked without a null check.
        Page page = currentPage();
        synchronized (page.items) {
            if (page.focusIndex < 0 || page.items.elementAt(page.focusIndex) == null || !((UiControl) page.items.elementAt(page.focusIndex)).isFocusable())
                return null;
            return (UiControl) page.items.elementAt(page.focusIndex);
        }
    }

    /**
     * Fires the page's timer action once its deadline has passed, then always animates the page by
     * deltaTime and returns animate's result.
     */
    private static boolean tickPage(Page page, long deltaTime) {
        if (page.timerAction != null && page.timerDeadline < System.currentTimeMillis()) {
            byte[] payload = page.timerAction;
            // Pushing timerDeadline to Long.MAX_VALUE makes the pending action fire only once,
            // because later ticks never see timerDeadline below the current time.
            page.timerDeadline = Long.MAX_VALUE;
            // The first byte of the action routes it: 0 hands the page to NetworkSender, and any
            // other value runs the whole array as a protocol action.
            if (payload[0] == 0)
                NetworkSender.enqueueFrom(page);
            else
                ProtocolHandler.runAction(payload);
        }
        return page.animate(deltaTime);
    }

    /**
     * Only shown pages are ticked: the root, the top of the stack, or in column mode the top page
     * of every column, not just the visible one. The result is true if any ticked page's animate
     * returned true.
     */
    public final boolean tick(long deltaTime) {
        boolean result = false;
        switch (mode) {
            case 0:
                result = tickPage(root, deltaTime);
                break;

            case 1:
                if (stack.size() > 0) {
                    Page topPage = (Page) stack.lastElement();
                    result = tickPage(topPage, deltaTime);
                }
                break;

            case 2:
                if (columns.size() > 0) {
                    for (int i = 0; i < columns.size(); i++) {
                        Vector col = (Vector) columns.elementAt(i);
                        if (col != null && col.size() > 0) {
                            Page topPage = (Page) col.lastElement();
                            // tickPage is called before the || so every column's top page is
                            // ticked, even after an earlier column has returned true.
                            result = tickPage(topPage, deltaTime) || result;
                        }
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Once a menu is set, onSoftKeyLeft can open it and getLeftLabel returns a label.
     */
    public final void setMenu(MenuItem menu) {
        this.menu = menu;
    }

    public final String getLeftLabel() {
        Page page = currentPage();
        // No label without a menu to open: no page footer and no menu set.
        if (page != null && page.footer != null || menu != null) {
            // The label while the menu is open is the select label; otherwise it is the menu
            // label.
            if (menuOpen)
                return "Выбрать";
            else
                return "Меню";
        }
        return null;
    }

    /**
     * Never returns null: the cancel label shows while a page exists and a message or the menu is
     * visible, otherwise the back label.
     */
    public final String getRightLabel() {
        String result = null;
        Page page = currentPage();
        if (page != null && (messageVisible || menuOpen))
            result = "Отмена";
        if (result == null)
            result = "Назад";
        return result;
    }

    /**
     * Falls back to an empty string only when there is no page; a page's own null title is
     * returned as is.
     */
    public final String getTitle() {
        Page page = currentPage();
        if (page != null) return page.title;
        return "";
    }

    /**
     * The menu opens only when one has been set with setMenu.
     */
    public final void onSoftKeyLeft() {
        // The returned page is not used.
        currentPage();
        if (menu != null) {
            menuOpen = true;
            AppMain.requestRepaint(4);
        }
    }

    /**
     * Acts as back. Mode 0 leaves the screen. Mode 1 pops the top page and leaves when only one
     * remains. Mode 2 with several columns pops the current column's top page, or removes the
     * column if it held one page, then clamps columnIndex. Example: 3 columns, index 2, single
     * page, so the column is removed, size becomes 2 and the index drops to 1. With one column the
     * screen is left even if that column holds several pages.
     */
    public final void onSoftKeyRight() {
        currentPage();
        switch (mode) {
            case 0:
                exitMenu();
                break;

            case 1:
                if (stack.size() > 1)
                    stack.removeElementAt(stack.size() - 1);
                else
                    exitMenu();
                break;

            case 2:
                if (columns.size() > 1) {
                    Vector col = (Vector) columns.elementAt(columnIndex);
                    if (col != null) {
                        if (col.size() > 1)
                            col.removeElementAt(col.size() - 1);
                        else
                            columns.removeElementAt(columnIndex);
                        if (columnIndex >= columns.size())
                            columnIndex--;
                    }
                } else {
                    exitMenu();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The screen is unregistered before control passes to the parent, or to the main screen when
     * there is no parent.
     */
    private void exitMenu() {
        AppMain.removeScreen(this);
        if (parent != null) {
            AppMain.showScreen(parent);
            return;
        } else {
            AppMain.showMainScreen();
            return;
        }
    }

    /**
     * Paints only when a page exists. Items are drawn in page coordinates by clipping to the
     * content area and translating by top - scrollY, which is also kept in contentOffset for other
     * code.
     */
    public final void paintContent(Graphics g) {
        Page page = currentPage();
        if (page != null) {
            g.setColor(page.background);
            g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
            setFullScreen(isFullScreen());
            int saveX = g.getClipX();
            int saveY = g.getClipY();
            int saveW = g.getClipWidth();
            int saveH = g.getClipHeight();
            int translateY = -page.scrollY + top;
            contentOffset = translateY;
            g.setClip(0, top, AppMain.screenWidth, height);
            g.translate(0, translateY);
            if (page.items.size() > 0)
                synchronized (page.items) {
                    for (int i = 0; i < page.items.size(); i++) {
                        UiControl element = (UiControl) page.items.elementAt(i);
                        // An item is drawn if it straddles the top edge, straddles the bottom
                        // edge, or lies fully inside. An item taller than the view falls under the
                        // first test.
                        if ((element.top < page.scrollY && element.top + element.getHeight() > page.scrollY) || (element.top < page.scrollY + height && element.top + element.getHeight() > page.scrollY + height) || (element.top >= page.scrollY && element.top + element.getHeight() <= page.scrollY + height))
                            if (i == page.focusIndex)
                                element.paintSelected(g);
                            else
                                element.paint(g);
                    }

                }
            // Translation and clip are restored before the scrollbar and bars are drawn in screen
            // coordinates.
            g.translate(0, -translateY);
            g.setClip(saveX, saveY, saveW, saveH);
            paintScrollbar(g);
            // The tab bar appears only in column mode with more than one column.
            int h = 0;
            switch (mode) {
                case 2:
                    if (columns.size() > 1)
                        h = AppMain.tabBarImage.getHeight();
                    break;
            }
            if (h > 0) {
                int tabY = getContentBottom();
                // Places the image so its last row lies on the content bottom.
                tabY -= AppMain.tabBarImage.getHeight() - 1;
                g.drawImage(AppMain.tabBarImage, 0, tabY, 0);
                // Three tab slots show the previous, current and next column titles at x =
                // tabWidth * (i + 1), with the current one in a different colour.
                for (int i = -1; i <= 1; i++) {
                    int color = i == 0 ? Colors.getColor(69) : Colors.getColor(70);
                    int colIndex = columnIndex + i;
                    String title = null;
                    switch (mode) {
                        case 0:
                        case 1:
                            title = getTitle();
                            break;

                        case 2:
                            if (columns.size() > 0 && colIndex >= 0 && colIndex < columns.size()) {
                                Vector col = (Vector) columns.elementAt(colIndex);
                                if (col != null && col.size() > 0) {
                                    Page columnTop = (Page) col.lastElement();
                                    title = columnTop.title;
                                }
                            }
                            break;
                    }
                    if (title != null) {
                        int width = AppMain.stringWidth(title, AppMain.getFont());
                        // A title wider than a tab is drawn from the slot's left edge inside
                        // tabWidth - 2; otherwise it is centred. Example: tabWidth 80, middle
                        // slot, title width 40, so x = 80 + 40 - 20 = 100.
                        if (width > MessengerService.tabWidth)
                            AppMain.drawText(g, MessengerService.tabWidth * (i + 1) + 1, tabY, MessengerService.tabWidth - 2, title, false, color);
                        else
                            AppMain.drawText(g, (MessengerService.tabWidth * (i + 1) + MessengerService.tabWidth / 2) - AppMain.stringWidth(title, AppMain.getFont()) / 2, tabY, MessengerService.tabWidth, title, false, color);
                    }
                }

            }
            paintMenuBar(g);
        }
    }

    public final int getScreenType() {
        return 0;
    }

    /**
     * The menu comes from the current page's footer and is null with no page.
     */
    protected final MenuItem createMenu() {
        Page page = currentPage();
        if (page != null) return page.footer;
        return null;
    }

    /**
     * Taps above the content area are ignored. In the soft-key bar, taps map to the left soft key
     * for the left label area and the right soft key from the right label's x onward.
     */
    public final void onPointerPressed(int x, int y) {
        if (y < top)
            return;
        // Taps in the bottom bar act as soft keys. The left key covers x from 1 to 1 plus the left
        // label's width.
        if (y > AppMain.screenHeight - AppMain.bottomBar.getHeight()) {
            if (x >= 1 && x < 1 + AppMain.stringWidth(getLeftLabel(), AppMain.getFont(true))) {
                handleKey(AppSettings.leftSoftKey, 0);
                return;
            }
            if (x >= AppMain.getRightSoftKeyX(getRightLabel())) {
                handleKey(AppSettings.rightSoftKey, 0);
                return;
            }
        } else {
            // While the menu is open it takes every tap in this area, and a tap outside it clears
            // the selection and closes it.
            if (menuOpen && menu != null) {
                if (menu.contains(x, y))
                    menu.pointerPressed(x, y);
                else {
                    menu.resetSelection();
                    menuOpen = false;
                }
                return;
            }
            // From here y is relative to the top of the content area.
            y -= top;
            grabbedItem = getItemAt(x, y);
            if (grabbedItem != null) {
                selectItem(grabbedItem);
                grabbedItem.onPointerPressed(x, y);
            }
            // Taps in the scrollbar column step toward the side of the thumb they hit. A tap on
            // the thumb records its distance from the thumb's top for dragging, and dragStartY =
            // -1 stops content drag-scrolling.
            if (x >= getScrollbarX()) {
                int offset = getThumbOffset();
                int length = getThumbLength();
                if (y < offset)
                    scrollStep(true);
                else if (y > offset + length)
                    scrollStep(false);
                else {
                    System.out.println("Grabbed scrollbar cursor at " + scrollGrabOffset);
                    scrollGrabOffset = y - offset;
                }
                dragStartY = -1;
                return;
            } else {
                // Starts a possible content drag. lastDragY stays -1 until the pointer has moved
                // more than 5 px.
                dragStartY = y;
                lastDragY = -1;
                return;
            }
        }
    }

    public final void onPointerDragged(int x, int y) {
        // While the menu is open, drags are passed to it as presses so its selection follows the
        // pointer.
        if (menuOpen && menu != null) {
            menu.pointerPressed(x, y);
            return;
        }
        if (y < top || y >= top + height) {
            return;
        }
        y -= top;
        PositionListener item = getItemAt(x, y);
        if (item != null)
            selectItem(item);
        // Drag scrolling begins once the pointer moves more than 5 px from dragStartY; the event
        // that crosses the threshold only records the position. After that, each move scrolls by
        // the change, so moving up scrolls down. Example: lastDragY 94, y 90, so scrollBy(4).
        if (dragStartY != -1) {
            if (lastDragY == -1 && (dragStartY - y > 5 || y - dragStartY > 5))
                lastDragY = y;
            if (lastDragY != -1 && lastDragY != y) {
                scrollBy(lastDragY - y);
                repaintNeeded = true;
                lastDragY = y;
                return;
            }
        } else if (scrollGrabOffset >= 0) {
            System.out.println("target y: " + (y - top - scrollGrabOffset));
            scrollToFraction(y - scrollGrabOffset);
            repaintNeeded = true;
            return;
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (menuOpen && menu != null) {
            menu.pointerReleased(x, y);
            return;
        }
        // Only releases inside the content area clear the grabbed item and reset scrollGrabOffset
        // to -1, its value for no grab.
        if (y >= top && y < top + height) {
            onContentReleased(x, y - top);
            grabbedItem = null;
            if (scrollGrabOffset >= 0) {
                System.out.println("Released scrollbar at " + scrollGrabOffset);
                scrollGrabOffset = -1;
                return;
            }
        }
    }

    /**
     * Requires a current page; y is content-relative, as the pointer handlers pass it.
     */
    public final PositionListener getItemAt(int x, int y) {
        Page page = currentPage();
        return page.itemAt(x, y);
    }

    protected final void setScrollPosition(int position) {
    }

    protected final void scrollStep(boolean up) {
    }

    /**
     * Overwrites any pending scroll request rather than adding to it.
     */
    protected final void scrollBy(int delta) {
        Page page = currentPage();
        page.scrollDelta = delta;
    }

    /**
     * Page shown in mode 0.
     */
    private Page root;
    /**
     * Pages pushed in mode 1; the last element is shown.
     */
    private Vector stack;
    /**
     * Vector of Vectors of Pages for mode 2, each inner Vector being one column's stack.
     */
    private Vector columns;
    /**
     * Index into columns. onLeft, onRight and onSoftKeyRight keep it inside 0 to columns.size() -
     * 1.
     */
    private int columnIndex;
    // 0 - одна страница, 1 - стек страниц, 2 - колонки страниц
    private int mode;
    /**
     * Action run by onFire when no focusable item is selected.
     */
    public byte[] payload;

}
