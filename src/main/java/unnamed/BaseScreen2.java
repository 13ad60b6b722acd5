package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Base for application pages. It routes keys and pointer events, and draws the soft key bar and a
 * scrollbar sized from getContentHeight and getScrollPosition.
 */
public abstract class BaseScreen2 implements PositionListener
{
    public static final MenuItem mainMenu = new MenuItem("Главное меню", Packet.buildHeaderPacket((short)8));
    public static volatile boolean repaintNeeded = true;
    public static volatile boolean fullScreen = false;
    public volatile boolean menuOpen = false;
    protected MenuItem menu;
    protected MenuItem presetMenu;
    protected volatile int top = 0;
    protected volatile int height;
    private static String message = "";
    private static int messageIcon = -1;
    public static boolean messageVisible = false;
    protected boolean initialized;
    public BaseScreen2 parent = null;
    protected int scrollGrabOffset = -1;
    protected int lastDragY = -1;
    protected int dragStartY = -1;
    protected PositionListener grabbedItem;
    public int contentOffset;

    public BaseScreen2()
    {
        initialized = false;
        parent = null;
        height = AppMain.screenHeight;
    }

    public static void resetState()
    {
        message = "";
        messageIcon = -1;
        messageVisible = false;
        repaintNeeded = true;
    }

    public boolean tick(long elapsed)
    {
        return false;
    }

    public final int getTop()
    {
        return top;
    }

    public static boolean isFullScreen()
    {
        return fullScreen;
    }

    /**
     * fullScreen is set first because updateHeight and getContentTop both read it.
     */
    protected final void setFullScreen(boolean on)
    {
        fullScreen = on;
        height = updateHeight();
        top = getContentTop();
    }

    /**
     * The y where the content starts: the title bar's height, or 0 in full screen.
     */
    public static int getContentTop()
    {
        if(fullScreen)
            return 0;
        else
            return AppMain.topBar.getHeight();
    }

    /**
     * The y where the bottom bar starts, or the screen's height in full screen.
     */
    public static int getContentBottom()
    {
        if(fullScreen)
            return AppMain.screenHeight;
        else
            return AppMain.screenHeight - AppMain.bottomBar.getHeight();
    }

    public int updateHeight()
    {
        height = fullScreen ? AppMain.screenHeight : getContentBottom() - getContentTop();
        return height;
    }

    public static boolean isOutside(int x, int y)
    {
        // The bars belong to the screen too: presses on them reach the soft keys.
        return x < 0 || x >= AppMain.screenWidth || y < 0 || y >= AppMain.screenHeight;
    }

    protected String getTitle()
    {
        return AppSettings.version;
    }

    /**
     * While the menu is open, every key goes to the menu. Key codes equal to AppSettings.leftSoftKey
     * and rightSoftKey act as the soft keys and are checked before the digits. repaintNeeded is set
     * after any key.
     */
    public void handleKey(int keyCode, int gameAction)
    {
        if(!menuOpen)
        {
            if(keyCode == AppSettings.leftSoftKey)
                onSoftKeyLeft();
            else
            if(keyCode == AppSettings.rightSoftKey)
                onSoftKeyRight();
            else
            switch(keyCode)
            {
            case Canvas.KEY_NUM0:
                // The '0' key toggles full screen.
                setFullScreen(!fullScreen);
                break;

            case Canvas.KEY_NUM1:
                onKey1();
                break;

            case Canvas.KEY_NUM2:
                onKey2();
                break;

            case Canvas.KEY_NUM3:
                onKey3();
                break;

            case Canvas.KEY_NUM4:
                onKey4();
                break;

            case Canvas.KEY_NUM5:
                onKey5();
                break;

            case Canvas.KEY_NUM6:
                onKey6();
                break;

            case Canvas.KEY_NUM7:
                onKey7();
                break;

            case Canvas.KEY_NUM8:
                onKey8();
                break;

            case Canvas.KEY_NUM9:
                onKey9();
                break;

            default:
                switch(gameAction)
                {
                case Canvas.UP:
                    onUp();
                    break;

                case Canvas.LEFT:
                    onLeft();
                    break;

                case Canvas.RIGHT:
                    onRight();
                    break;

                case Canvas.DOWN:
                    onDown();
                    break;

                case Canvas.FIRE:
                    onFire();
                    break;
                }
                break;
            }
        } else
        if(menu != null)
            menu.keyPressed(keyCode, gameAction);
        repaintNeeded = true;
    }

    protected void onKey1()
    {
    }

    protected void onKey2()
    {
    }

    protected void onKey3()
    {
    }

    protected void onKey4()
    {
    }

    protected void onKey5()
    {
    }

    protected void onKey6()
    {
    }

    protected void onKey7()
    {
    }

    protected void onKey8()
    {
    }

    protected void onKey9()
    {
    }

    protected void onFire()
    {
    }

    protected void onUp()
    {
    }

    protected void onDown()
    {
    }

    protected void onLeft()
    {
    }

    protected void onRight()
    {
    }

    public void onSoftKeyLeft()
    {
    }

    public void onSoftKeyRight()
    {
    }

    public abstract void paintContent(Graphics g);

    /**
     * A fixed id for each kind of screen, such as 1 for NavigationScreen and 5 for WaitScreen.
     */
    public abstract int getScreenType();

    protected abstract MenuItem createMenu();

    public void resolveMenu()
    {
        if(presetMenu != null)
            menu = presetMenu;
        else
            menu = createMenu();
    }

    public final void paintScrollbar(Graphics g)
    {
        // The thumb is moved up if it would run past the end of the track.
        int thumbLength = getThumbLength();
        int thumbOffset;
        if((thumbOffset = getThumbOffset()) + thumbLength > height)
            thumbOffset = height - thumbLength;
        int x = AppMain.screenWidth - AppMain.scrollTrack.getWidth();
        int trackWidth = AppMain.screenWidth - x;
        g.drawRegion(AppMain.scrollTrack, 0, 0, trackWidth, height, 0, x, top, Graphics.TOP | Graphics.LEFT);
        int thumbWidth = AppMain.scrollThumb.getWidth();
        g.drawRegion(AppMain.scrollThumb, 0, 0, thumbWidth, thumbLength, 0, x, top + thumbOffset, Graphics.TOP | Graphics.LEFT);
    }

    protected final int getThumbOffset()
    {
        // A content height of 0 or less gives offset 0 instead of dividing by zero. Example:
        // scroll position 100, height 200 and content height 400 give offset 50.
        if(getContentHeight() <= 0)
            return 0;
        else
            return (getScrollPosition() * height) / getContentHeight();
    }

    protected final int getThumbLength()
    {
        // Thumb length scales with the visible share: height 200 with content height 400 gives
        // 100. Content no taller than the track gives a thumb that fills it.
        if(getContentHeight() > height)
            return (height * height) / getContentHeight();
        else
            return height;
    }

    protected final void paintMenuBar(Graphics g)
    {
        if(!fullScreen || menuOpen)
            AppMain.drawSoftKeys(g, getTitle(), getLeftLabel(), getRightLabel(), fullScreen, messageIcon, message, messageVisible);
        if(menuOpen && menu != null)
            menu.paint(g, 0, 0);
    }

    public String getLeftLabel()
    {
        if(!menuOpen)
            return "Меню";
        else
            return "Выбрать";
    }

    public String getRightLabel()
    {
        String s = "Назад";
        if(menuOpen || messageVisible)
            s = "Отмена";
        return s;
    }

    /**
     * The message and icon change only while the message is shown. Setting an icon while it is
     * hidden resets the icon to -1.
     */
    public static void setMessage(String s)
    {
        if(messageVisible)
        {
            message = s;
            repaintNeeded = true;
        }
    }

    public static void setMessageIcon(int icon)
    {
        if(messageVisible)
        {
            messageIcon = icon;
            repaintNeeded = true;
        } else
        {
            messageIcon = -1;
        }
    }

    protected abstract void scrollBy(int delta);

    protected final void scrollToFraction(int y)
    {
        // Maps a track position back to a scroll position: y 50 with content height 400 and height
        // 200 gives 100.
        setScrollPosition((getContentHeight() * y) / height);
    }

    protected abstract void setScrollPosition(int position);

    protected abstract void scrollStep(boolean up);

    /**
     * The height of all the content, which the scrollbar measures; by default the view's height.
     */
    public int getContentHeight()
    {
        return height;
    }

    public int getScrollPosition()
    {
        return 0;
    }

    /**
     * Selects the item under the pointer while it is pressed or dragged.
     */
    public void selectItem(PositionListener item)
    {
    }

    /**
     * Handles a pointer press. Presses above top are ignored, and the bar below the content holds
     * the soft keys. A press outside an open menu closes it, and a press in the content is made
     * relative to top.
     */
    public void onPointerPressed(int x, int y)
    {
        if(y < top)
            return;
        if(y > AppMain.screenHeight - AppMain.bottomBar.getHeight())
        {
            if(x >= 1 && x < 1 + AppMain.stringWidth(getLeftLabel(), AppMain.getFont(true)))
            {
                handleKey(AppSettings.leftSoftKey, 0);
                return;
            }
            if(x >= AppMain.getRightSoftKeyX(getRightLabel()))
            {
                handleKey(AppSettings.rightSoftKey, 0);
                return;
            }
            if(RefreshAction.countServicesWithUnread() > 0)
            {
                Page page = MessengerService.getCurrent().buildLoginForm();
                AppMain.mainScreen.pushPage(page);
            }
        } else
        if(menuOpen && menu != null)
        {
            if(menu.contains(x, y))
            {
                menu.pointerPressed(x, y);
            } else
            {
                menu.resetSelection();
                menuOpen = false;
            }
        } else
        {
            int contentY = y - top;
            grabbedItem = getItemAt(x, contentY);
            if(grabbedItem != null)
            {
                selectItem(grabbedItem);
                grabbedItem.onPointerPressed(x, contentY);
            }
            // The right strip, twice the track width, belongs to the scrollbar. A press above the
            // thumb calls scrollStep(true), a press below calls scrollStep(false), and a press on
            // the thumb records the grab offset. Setting dragStartY to -1 keeps these presses from
            // also starting a content drag.
            if(x >= getScrollbarX())
            {
                int thumbOffset = getThumbOffset();
                int thumbLength = getThumbLength();
                if(contentY < thumbOffset)
                    scrollStep(true);
                else
                if(contentY > thumbOffset + thumbLength)
                    scrollStep(false);
                else
                {
                    System.out.println("Grabbed scrollbar cursor at " + scrollGrabOffset);
                    scrollGrabOffset = contentY - thumbOffset;
                }
                dragStartY = -1;
            } else
            {
                dragStartY = contentY;
                lastDragY = -1;
            }
        }
    }

    protected static int getScrollbarX()
    {
        return AppMain.screenWidth - (AppMain.scrollTrack.getWidth() << 1);
    }

    public void onPointerDragged(int x, int y)
    {
        if(menuOpen && menu != null)
        {
            menu.pointerPressed(x, y);
            return;
        }
        if(y >= top && y < top + height)
        {
            int contentY = y - top;
            PositionListener item;
            if((item = getItemAt(x, contentY)) != null)
                selectItem(item);
            if(dragStartY != -1)
            {
                // Dragging starts only after the pointer moved more than 5 pixels
                if(lastDragY == -1 && (dragStartY - contentY > 5 || contentY - dragStartY > 5))
                    lastDragY = contentY;
                // Content moves against the pointer: dragging up 10 pixels calls scrollBy(10).
                if(lastDragY != -1 && lastDragY != contentY)
                {
                    scrollBy(lastDragY - contentY);
                    repaintNeeded = true;
                    lastDragY = contentY;
                }
            } else
            if(scrollGrabOffset >= 0)
            {
                System.out.println("target y: " + ((contentY - top) - scrollGrabOffset));
                // Subtracting the grab offset keeps the thumb at the same point under the pointer.
                scrollToFraction(contentY - scrollGrabOffset);
                repaintNeeded = true;
                return;
            }
        }
    }

    /**
     * Handles pointer release. onContentReleased must run before grabbedItem is cleared, because
     * it compares against it. A release anywhere ends the press and any scrollbar grab.
     */
    public void onPointerReleased(int x, int y)
    {
        if(menuOpen && menu != null)
        {
            menu.pointerReleased(x, y);
            return;
        }
        if(y >= top && y < top + height)
            onContentReleased(x, y - top);
        grabbedItem = null;
        if(scrollGrabOffset >= 0)
        {
            System.out.println("Released scrollbar at " + scrollGrabOffset);
            scrollGrabOffset = -1;
        }
    }

    /**
     * Handles a release in the content; y is relative to top.
     */
    public void onContentReleased(int x, int y)
    {
        PositionListener item;
        // An item receives the release only if it is the item that was pressed and no drag has
        // started.
        if((item = getItemAt(x, y)) != null && item == grabbedItem && lastDragY == -1)
            item.onPointerReleased(x, y);
    }

    public PositionListener getItemAt(int x, int y)
    {
        return null;
    }
}
