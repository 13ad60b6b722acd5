/*
 * Builds a tree of menu entries and handles its drawing, key navigation and pointer input. Each
 * item keeps the index of its selected child and each child its own expanded flag, so an open
 * submenu is the selected child with expanded set, and keys and pointer events are forwarded down
 * to it. activate either toggles a submenu and returns true or runs a leaf's action and returns
 * false, and that result becomes AppMain.currentScreen.menuOpen; once false, resetSelection
 * collapses every level. paint stores the box position in x and y, which contains and childAt
 * read, so pointer handling relies on a previous paint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class MenuItem {

    /**
     * Values above 100 make activate pass the type to executeMenuAction of the current contact
     * entry.
     */
    private final byte itemType;
    private final String label;
    private byte[] action;
    private final Vector children;
    public boolean enabled = true;
    private boolean expanded = false;
    /**
     * Index into children of this level's selected entry; with that entry's expanded flag it marks
     * the open path.
     */
    private int selectedIndex = 0;

    // layout params
    private int x = 0, y = 0, width = 0, depth = 0;

    public MenuItem(String name) {
        this((byte) 0, name);
    }

    public MenuItem(byte type, String name) {
        itemType = type;
        label = name;
        action = null;
        children = type < 100 ? new Vector() : new Vector(0);
    }

    /**
     * Простой элемент меню, действие выполняется пришедшим пакетом.
     */
    public MenuItem(String name, byte[] action) {
        itemType = 0;
        label = name;
        this.action = action;
        children = new Vector(0);
    }

    /*
     * Создает неактивную строку меню
     */
    public MenuItem(String name, byte[] action, boolean enabled) {
        itemType = 0;
        label = name;
        action = null;
        children = new Vector(0);
        enabled = false;
    }

    /**
     * width is the widest child label plus the arrow image width and never shrinks; the " > "
     * suffix is measured only if the child already has children when added.
     */
    public final void addChild(MenuItem child) {
        children.addElement(child);
        String text = child.label;
        if (child.hasChildren()) {
            text += " > ";
        }
        width = Math.max(width, AppMain.stringWidth(text, AppMain.getFont()) + AppMain.arrowImage.getWidth());
    }

    private boolean hasChildren() {
        return (children != null && children.size() > 0);
    }

    public final int getChildCount() {
        return children != null ? children.size() : 0;
    }

    /**
     * UP and DOWN return before the closing check, so navigation never collapses the menu; confirm
     * keys are forwarded to the deepest expanded level, while back keys go to reduce at this
     * level.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            moveSelection(false);
            return;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            moveSelection(true);
            return;
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 ||
                gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT || keyCode == AppSettings.leftSoftKey) {
            MenuItem child = (MenuItem) children.elementAt(selectedIndex);
            if (child.hasChildren() && child.expanded) {
                child.keyPressed(keyCode, gameAction);
            } else {
                AppMain.currentScreen.menuOpen = activate();
            }
        } else if (keyCode == AppSettings.rightSoftKey || keyCode == Canvas.KEY_NUM4 ||
                gameAction == Canvas.LEFT) {
            BaseScreen2 screen = AppMain.currentScreen;
            screen.menuOpen = reduce();
        }
        if (!AppMain.currentScreen.menuOpen) {
            resetSelection();
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // The box is width plus 4 pixels of border and is pushed left to fit: with screenWidth
        // 240, width 100 and x 150, 254 exceeds 240 so this.x becomes 136.
        if (x + width + 2 + 2 > AppMain.screenWidth) {
            this.x = AppMain.screenWidth - width - 2 - 2;
            if (this.x < 0) {
                this.x = 0;
            }
        } else {
            this.x = x;
        }
        if (y + AppMain.getRowHeight() > AppMain.screenHeight) {
            y = AppMain.screenHeight - y;
            if (y < 0) {
                y = 0;
            }
        }
        // y counts upward from the bottom bar: with screenHeight 320, three rows of 20, a bar of
        // 30 and y 0, the box top is 320 - 60 - 30 - 4 = 226.
        this.y = AppMain.screenHeight - children.size() * AppMain.getRowHeight() - AppMain.bottomBar.getHeight() - 2 - 2 - y;

        g.setColor(Colors.getColor(42));
        g.fillRect(this.x, this.y, width + 2 + 2, children.size() * AppMain.getRowHeight() + 2 + 2);
        g.setColor(Colors.getColor(43));
        g.drawRect(this.x + 1, this.y + 1, width + 1 + 1 - 1, children.size() * AppMain.getRowHeight() + 2 - 1);

        // vertical position passed to an expanded submenu
        int offset = y;
        final int textX = this.x + 1 + 1 + 2;
        x = this.x + 2;
        y = this.y + 2;
        String text;
        int expandedIndex = -1;

        for (int i = 0; i < children.size(); ++i) {
            MenuItem child = (MenuItem) children.elementAt(i);
            text = child.label;

            if (selectedIndex == i) {
                g.setColor(Colors.getColor(44));
                g.drawRect(x, y, width - 1, AppMain.getRowHeight() - 1);
                g.setColor(Colors.getColor(45));
                g.fillRect(x + 1, y + 1, width - 2, AppMain.getRowHeight() - 2);
                // Adding the rows below the selected one raises the submenu so its bottom edge
                // lines up with the selected row, within the 2-pixel border; selecting the first
                // of three rows adds two row heights.
                offset += AppMain.getRowHeight() * (children.size() - i - 1);
            }
            if (child.hasChildren()) {
                if (selectedIndex == i) {
                    g.drawImage(AppMain.arrowFocused, x + width - AppMain.arrowFocused.getWidth() - 4, y + AppMain.getRowHeight() / 2 - AppMain.arrowFocused.getHeight() / 2, 0);
                } else {
                    g.drawImage(AppMain.arrowImage, x + width - AppMain.arrowImage.getWidth() - 4, y + AppMain.getRowHeight() / 2 - AppMain.arrowImage.getHeight() / 2, 0);
                }
                if (child.expanded) {
                    expandedIndex = i;
                }
            }
            if (child.enabled) {
                if (selectedIndex == i) {
                    AppMain.drawText(g, textX, y, text, Colors.getColor(47));
                } else {
                    AppMain.drawText(g, textX, y, text, Colors.getColor(47));
                }
            } else {
                AppMain.drawText(g, textX, y, text, Colors.getColor(46));
            }
            y += AppMain.getRowHeight();
        }

        // The open submenu is drawn after the loop, so it covers this box, and starts just right
        // of it; its own paint pulls it left if it does not fit.
        if (expandedIndex > -1) {
            MenuItem child = (MenuItem) children.elementAt(expandedIndex);
            child.paint(g, this.x + width + 2 + 2, offset);
        }
    }

    private void moveSelection(boolean forward) {
        // depth exceeds the child count only after each entry has been skipped as disabled; the
        // selection then falls back to 0 and the recursion stops.
        if (depth > children.size()) {
            selectedIndex = 0;
        } else {
            // When the selected child is expanded, the move happens inside that submenu instead of
            // at this level.
            MenuItem menu = (MenuItem) children.elementAt(selectedIndex);
            if (!menu.expanded) {
                menu = this;
            }
            menu.selectedIndex += forward ? 1 : -1;
            // Moving down from the last of three entries gives 0, moving up from 0 gives 2.
            if (menu.selectedIndex == menu.children.size()) {
                // wrap around
                menu.selectedIndex = 0;
            } else if (menu.selectedIndex < 0) {
                menu.selectedIndex = menu.children.size() - 1;
            }
            MenuItem next = (MenuItem) menu.children.elementAt(menu.selectedIndex);
            if (!next.enabled) {
                // skip disabled entries
                ++depth;
                menu.moveSelection(forward);
                --depth;
            }
        }
    }

    /**
     * Returns true when a submenu was toggled, keeping the menu open, and false after a leaf,
     * which closes it; a leaf with neither a type above 100 nor an action just closes the menu.
     */
    private boolean activate() {
        MenuItem child = (MenuItem) children.elementAt(selectedIndex);
        if (child.hasChildren()) {
            child.expanded = !child.expanded;
        } else {
            child.selectedIndex = 0;
            child.expanded = false;

            // The current screen of MessengerService must be a ContactList here, or the cast
            // throws.
            if (child.itemType > 100) {
                ((ContactList) MessengerService.getCurrentScreen()).getCurrent().executeMenuAction(child.itemType);
            }
            if (child.action != null) {
                // An action whose first byte is 0 records the page history before the packet is
                // handled.
                if (child.action[0] == 0) {
                    AppMain.mainScreen.pushHistory();
                }
                ProtocolHandler.runAction(child.action);
            }

            return false;
        }
        return true;
    }

    /**
     * Collapses only the selected child's submenu and keeps the menu open; with none open it
     * returns false and the menu closes.
     */
    private boolean reduce() {
        MenuItem child = (MenuItem) children.elementAt(selectedIndex);
        if (child.expanded) {
            child.selectedIndex = 0;
            child.expanded = false;
            return true;
        } else {
            selectedIndex = 0;
            return false;
        }
    }

    /**
     * Walks down the chain of expanded selected children, collapsing each and setting its
     * selection to 0.
     */
    public final void resetSelection() {
        MenuItem child = (MenuItem) children.elementAt(selectedIndex);
        if (child.expanded) {
            selectedIndex = 0;
            child.expanded = false;
            child.resetSelection();
        } else {
            selectedIndex = 0;
        }
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    public final MenuItem getChild(int index) {
        if (null != children && index >= 0 && index < children.size()) {
            return (MenuItem) children.elementAt(index);
        } else {
            return null;
        }
    }

    public final void clearChildren() {
        children.removeAllElements();
    }

    /**
     * Uses the bounds from the last paint and includes the open submenu, so a point inside any
     * open level counts.
     */
    public final boolean contains(int x, int y) {
        boolean contains = (x >= this.x && x <= (this.x + width) &&
                y >= this.y && y <= (this.y + 2 + children.size() * AppMain.getRowHeight()));
        final MenuItem child = (MenuItem) children.elementAt(selectedIndex);
        if (child.expanded) {
            contains = contains || child.contains(x, y);
        }
        return contains;
    }

    private MenuItem childAt(int x, int y) {
        if (x >= this.x && x <= (this.x + width)) {
            final int h = AppMain.getRowHeight();
            // Negative y offsets truncate toward zero, so a point just above the first row still
            // maps to row 0; a point further above maps to no row.
            int i = (y - (this.y + 2)) / h;

            if (i >= 0 && i < children.size()) {
                MenuItem child = (MenuItem) children.elementAt(i);
                if (child.enabled) {
                    return child;
                }
            }

        }
        return null;
    }

    public final void pointerPressed(int x, int y) {
        MenuItem child = (MenuItem) children.elementAt(selectedIndex);
        // A press inside the open submenu is handled there; otherwise a press on an enabled row
        // here only moves the selection, and activation waits for the release.
        if (child.hasChildren() && child.expanded && child.contains(x, y)) {
            child.pointerPressed(x, y);
        } else {
            MenuItem hit = childAt(x, y);
            if (hit != null && children != null) {
                int i = children.indexOf(hit);
                if (i >= 0) {
                    // Pressing the row already selected changes nothing; moving to another row
                    // first collapses any open submenu.
                    if (selectedIndex != i) {
                        Enumeration e = children.elements();
                        while (e.hasMoreElements()) {
                            child = (MenuItem) e.nextElement();
                            if (child.expanded) {
                                this.resetSelection();
                                child.resetSelection();
                                child.expanded = false; // collapse all
                            }
                        }
                        selectedIndex = i;
                        BaseScreen2.repaintNeeded = true;
                    }
                }
            }
        }
    }

    /**
     * activate acts on selectedIndex, not on hit, so it relies on pointerPressed having moved the
     * selection onto the row under the pointer.
     */
    public final void pointerReleased(int x, int y) {
        BaseScreen2 screen = AppMain.currentScreen;
        MenuItem child = (MenuItem) children.elementAt(selectedIndex);
        if (child.hasChildren() && child.expanded && child.contains(x, y)) {
            child.pointerReleased(x, y);
            // The submenu stays expanded only while the menu remains open after the nested
            // release.
            child.expanded = screen.menuOpen;
        } else {
            MenuItem hit = childAt(x, y);
            if (hit != null) {
                screen.menuOpen = activate();
                if (!screen.menuOpen) {
                    resetSelection();
                }
            }
        }
    }
}
