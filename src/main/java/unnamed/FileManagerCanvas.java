/*
 * Browses the device file system through the JSR-75 FileConnection API and, in mode 1, uploads a
 * chosen PNG or JPEG image over the network. The listing starts at the file-system roots; onFire
 * descends into a folder through updateFolder and pushes the previous path onto history, while
 * '..' and the right soft key climb back through goToParent. currentPath decides what paintContent
 * draws and what onUp, onDown and onFire index: the roots when it is empty, otherwise entries.
 * selectedIndex and scrollOffset are shared by painting and key handling, and construction fails
 * with an exception when the FileConnection version property is absent.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class FileManagerCanvas
    extends BaseScreen2
    implements CommandListener {

    /**
     * Read once in the static initialiser from the system property that the FileConnection API
     * defines.
     */
    private static final boolean fileApiAvailable;
    
    /**
     * Only mode 1 has behaviour in onFire; with any other value the screen just browses.
     */
    private final byte mode;
    
    /**
     * Names in the open folder, '..' first; shown only while currentPath is non-empty.
     */
    private final Vector entries = new Vector();
    
    /**
     * Registry roots, shown while currentPath is empty; onFire opens one as a folder only when its
     * name ends in '/'.
     */
    private final Vector roots = new Vector();
    
    /**
     * Paths pushed when moving away from a folder; cleared when a root is entered, and
     * onSoftKeyRight reads only its size.
     */
    private final Vector history = new Vector();
    
    private String currentPath = "";
    
    private int selectedIndex = 0;
    
    /**
     * Added to every row's y; onUp and onDown only ever move it to zero or below.
     */
    private int scrollOffset = 0;
    
    /**
     * Font height plus 2 pixels of spacing, fixed at construction.
     */
    private int rowHeight;

    static {
        // these commands are created but never attached to the screen
        new Command("Создать", Command.OK, 0);
        new Command("Переименовать", Command.OK, 0);
        new Command("Удалить", Command.OK, 0);
        new Command("Отмена", Command.CANCEL, 0);
        new Command("Ок", Command.OK, 0);
        fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * Returns null for every point, so no row is exposed as a PositionListener.
     */
    public final PositionListener getItemAt(int x, int y) {
        return null;
    }

    /**
     * Throws before any setup when the file API is missing; otherwise fixes the row height and
     * loads the roots so the first paint shows them.
     */
    public FileManagerCanvas(byte mode) {
        try {
            if (!fileApiAvailable) {
                throw new Exception("Unable to use FileManagerCanvas!");
            }
            this.mode = mode;
            rowHeight = AppMain.getFontHeight() + 2;
            loadRoots();
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked Exception leave the constructor without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    public final String getTitle() {
        return "Файловый менеджер";
    }

    /**
     * Clears roots before refilling it, so repeated calls never duplicate entries.
     */
    private void loadRoots() {
        Enumeration enumeration = FileSystemRegistry.listRoots();
        roots.removeAllElements();
        while (enumeration.hasMoreElements()) {
            roots.addElement(enumeration.nextElement());
        }
    }

    /**
     * A null path re-lists the current folder and keeps the selection; any other path resets it to
     * the top. Returns true only when a folder was listed; a failure is reported and leaves
     * currentPath, entries and the selection as they were.
     */
    private boolean updateFolder(String path) {
        boolean listed = false;
        int oldSelected = selectedIndex;
        int oldOffset = scrollOffset;
        // Reset up front and restored only in the catch, so a successful re-list also scrolls back
        // to the top.
        scrollOffset = 0;
        Log.log("updateFolder " + path);
        try {
            if (path == null) {
                path = currentPath;
            } else {
                selectedIndex = 0;
            }
            // An empty path re-reads the roots; listed stays false on this branch.
            if (path.equals("")) {
                loadRoots();
                currentPath = path;
            } else if (path.endsWith("/")) {
                FileConnection connection = (FileConnection) Connector.open("file:///" + path,
                        Connector.READ);
                try {
                    Enumeration enumeration = connection.list();
                    // Cleared only after list() succeeds, so a failing open or list keeps the old
                    // entries.
                    entries.removeAllElements();
                    // ".." is always entry 0 of a folder, so onFire can treat it as the way up.
                    entries.addElement("..");
                    while (enumeration.hasMoreElements()) {
                        entries.addElement(enumeration.nextElement());
                    }
                    listed = true;
                    currentPath = path;
                } finally {
                    // Closes on success and on failure; an exception from close is caught below
                    // like any other.
                    connection.close();
                }
            }
        } catch (Exception e) {
            selectedIndex = oldSelected;
            scrollOffset = oldOffset;
            AppMain.showAlert("Ошибка", "Не удалось открыть папку " + path);
        }
        return listed;
    }

    /**
     * Builds a new unnamed root menu on each call: the inherited mainMenu plus an about entry
     * whose action is a packet from Packet.buildHeaderPacket.
     */
    public final MenuItem createMenu() {
        MenuItem menuItem = new MenuItem("");
        menuItem.addChild(mainMenu);
        menuItem.addChild(new MenuItem("О Файл-Менедже" + "ре", Packet
                .buildHeaderPacket((short) 35)));
        return menuItem;
    }

    /**
     * The BaseScreen2 scrolling hooks do nothing here; this screen scrolls only through
     * scrollOffset in onUp and onDown.
     */
    protected final void scrollBy(int delta) {     
    }

    protected final void setScrollPosition(int position) {
    }

    protected final void scrollStep(boolean up) {
    }

    public final void selectItem(PositionListener item) {
    }

    public final int getScreenType() {
        return 6;
    }

    /**
     * Rows start at getTop() shifted by scrollOffset; the path bar is then painted over any rows
     * that reach it, and the menu bar comes last.
     */
    public final void paintContent(Graphics g) {
        setFullScreen(isFullScreen());

        if (AppMain.topBar != null) {
            g.setColor(Colors.getColor(50));
            g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
        }

        int y = getTop() + scrollOffset;
        Enumeration e = null;
        if (currentPath.equals("")) {
            // An open folder always holds '..', so this message appears only for an empty root
            // list.
            if (roots.size() == 0) {
                g.setColor(Colors.getColor(77));
                g.drawString("Нет папок", 3, y, 0);
            } else {
                e = roots.elements();
            }
        } else {
            e = entries.elements();
        }
        if (e != null) {
            g.setColor(Colors.getColor(77));
            for (int idx = 0; e.hasMoreElements(); idx++) {
                String file = (String)e.nextElement();
                if (idx == selectedIndex) {
                    // Two half-row gradients make up the highlight; with an odd rowHeight, say 15,
                    // each band is 7 high and the row's last pixel line stays unfilled.
                    int h = rowHeight >> 1;
                    AppMain.fillGradient(g,
                                 0, y, AppMain.screenWidth,
                                 h, 1, h, Colors.getColor(17), Colors.getColor(18));
                    AppMain.fillGradient(g,
                                 0, y + h, AppMain.screenWidth,
                                 h, 1, h, Colors.getColor(19), Colors.getColor(20));
                    g.setColor(Colors.getColor(35));
                    g.drawString(file, 3, y, 0);
                    g.setColor(Colors.getColor(77));
                } else {
                    g.drawString(file, 3, y, 0);
                }
                y += rowHeight;
            }
        }


        g.setColor(Colors.getColor(50));
        // One row above the bottom bar; y++ moves the text one pixel down and leaves the rect's
        // top line for the separator drawn at y - 1.
        y = AppMain.screenHeight - AppMain.bottomBar.getHeight() - rowHeight;
        g.fillRect(0, y++, AppMain.screenWidth, rowHeight);
        g.setColor(Colors.getColor(5));
        g.drawLine(0, y - 1, AppMain.screenWidth, y - 1);
        g.setColor(Colors.getColor(77));
        g.drawString(">" + currentPath, 3, y, 0);
        paintMenuBar(g);
    }

    /**
     * Strips the last path component: for "root1/dir/sub/" the trailing slash at 13 is skipped,
     * the previous '/' is found at 9 and the parent is "root1/dir/"; "root1/" has no earlier slash
     * and yields the root list.
     */
    private void goToParent() {
        String path = currentPath;
        String parentPath;
        if (path == null) {
            parentPath = "";
        } else {
            int slash = path.lastIndexOf('/');
            if (slash == path.length() - 1) {
                slash = path.lastIndexOf('/', slash - 1);
            }
            if (slash < 0) {
                parentPath = "";
            } else {
                slash++;
                parentPath = path.substring(0, slash);
            }
        }
        // From the root list the parent is the same empty path, so nothing is pushed or reloaded.
        if (!currentPath.equals(parentPath)) {
            history.addElement(currentPath);
            updateFolder(parentPath);
        }
    }

    public final void onFire() {
        String name;
        Vector list = (currentPath.equals("")) ? roots : entries;
        // An empty list or an index past its end does nothing.
        if (selectedIndex < list.size() && (name = (String) list.elementAt(selectedIndex)) != null) {
            if (name.equals("..")) {
                goToParent();
                return;
            }
            // Roots are whole paths; folder entries are relative and appended to currentPath,
            // which ends in '/'.
            String fullPath = (currentPath.equals("")) ? name : currentPath + name;
            try {
                if (fullPath.endsWith("/")) {
                    if (currentPath.equals("")) {
                        // Entering a root from the root list starts a fresh history.
                        history.removeAllElements();
                    }
                    history.addElement(currentPath);
                    // The path is pushed before the open, so it stays on history even when
                    // updateFolder fails.
                    updateFolder(fullPath);
                    return;
                }
                try {
                    switch (mode) {
                        case 1: // upload the chosen image
                            boolean isImage = false;
                            if (fullPath != null) {
                                String lower = fullPath.toLowerCase();
                                if (lower.endsWith(".png") || lower.endsWith(".jpg")
                                    || lower.endsWith(".jpeg")) {
                                    isImage = true;
                                }
                            }
                            if (!isImage) {
                                AppMain.showAlert("Ошибка", "Вы выбрали не графический файл, к загрузке допустимы файлы с расширениями .jpg и .png");
                                return;
                            }
                            FileConnection connection 
                                    = (FileConnection) Connector.open("file:///" + fullPath);
                            try {
                                long fileSize = connection.fileSize();
                                    // Only files below 1024768 bytes are read and sent, which also
                                    // keeps the int casts in range; larger files are skipped
                                    // without a message.
                                    if (fileSize < 1024768L) {
                                        byte[] data = new byte[(int) fileSize];
                                        DataInputStream stream = connection.openDataInputStream();
                                        try {
                                            stream.readFully(data, 0,
                                                    (int) fileSize);
                                        } finally {
                                            stream.close();
                                        }
                                        // The packet holds a short 1, a byte 1 and then the raw
                                        // file bytes, and NetworkSender queues it for sending.
                                        Packet packet = new Packet(ProtocolHandler.UPLOAD);
                                        packet.writeShort((short) 1);
                                        packet.writeByte((byte) 1);
                                        packet.writeBytes(data);
                                        NetworkSender.enqueue(packet);
                                    }
                            } finally {
                                connection.close();
                            }
                            break;

                    }
                } catch (Exception ex) {
                    // Open and read failures are reported here; the outer catch silences whatever
                    // escapes this block.
                    AppMain.showAlert("Ошибка", "Не удалось прочитать файл " + fullPath);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds the menu through resolveMenu, marks it open and asks for a repaint.
     */
    public final void onSoftKeyLeft() {
        resolveMenu();
        menuOpen = true;
        AppMain.requestRepaint(4);
    }

    /**
     * Goes up while history is non-empty and a folder is open; otherwise returns to the main
     * screen and closes its popup with false.
     */
    public final void onSoftKeyRight() {
        if ((history.size() > 0) && (!currentPath.equals(""))) {
            goToParent();
            scrollOffset = 0;
        } else {
            AppMain.showMainScreen();
            AppMain.mainScreen.closePopup(false);
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    /**
     * When the selected row's top falls above the list start, raises scrollOffset by that
     * overshoot: selectedIndex 2, rows of 16 and offset -48 give top -16, so the offset becomes
     * -32.
     */
    public final void onUp() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        int top = selectedIndex * rowHeight + scrollOffset;
        if (top < 0) {
            scrollOffset -= top;
        }
    }

    public final void onDown() {
        int lastIndex;
        // For an empty list lastIndex is -1, so the selection never moves.
        if (currentPath.equals("")) {
            lastIndex = roots.size() - 1;
        } else {
            lastIndex = entries.size() - 1;
        }
        if (selectedIndex < lastIndex) {
            selectedIndex++;
        }
        // The list's top on screen: no title bar in full-screen mode, shifted by scrollOffset in
        // both modes.
        int listTop = ((fullScreen) ? 0 : AppMain.topBar.getHeight()) + scrollOffset;
        int pathBarTop = AppMain.screenHeight - AppMain.bottomBar.getHeight() - rowHeight;
        // Negative when the selected row's bottom passes the path bar; for example a path bar at
        // 300, listTop 30, selectedIndex 17 and rows of 16 give 300 - 318 + 1 = -17.
        int overflow = pathBarTop -
                (listTop + (selectedIndex + 1) * rowHeight) + 1;
        if (overflow < 0) {
            scrollOffset += overflow;
        }
    }

    /**
     * Re-lists the open folder keeping the selection, though the scroll returns to the top.
     */
    public final void refresh() {
        updateFolder(null);
    }

    public final void onDestroy() {
    }

    public final void onPause() {
    }

    public final void commandAction(Command command,
                                    Displayable displayable) {
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
