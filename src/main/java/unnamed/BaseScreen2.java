package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * Base for application pages. It routes keys and pointer events, and draws the soft key bar and a
 * scrollbar sized from getVisibleHeight and getScrollTotal.
 */
public abstract class BaseScreen2 implements PositionListener
{
    public static final MenuItem mainMenu = new MenuItem("Главное меню", Packet.buildHeaderPacket((short)8));
    public static volatile boolean repaintNeeded = true;
    public static volatile boolean fullScreen = false;
    public volatile boolean menuOpen = false;
    protected MenuItem activeItem;
    protected MenuItem initialItem;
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
    public int scrollPosition;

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

    public boolean handleLong(long l)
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
     * fullScreen is set first because updateHeight and getBottomBarHeight both read it.
     */
    protected final void setFullScreen(boolean flag)
    {
        fullScreen = flag;
        height = updateHeight();
        top = getBottomBarHeight();
    }

    public static int getBottomBarHeight()
    {
        if(fullScreen)
            return 0;
        else
            return AppMain.topBar.getHeight();
    }

    public static int getContentHeight()
    {
        if(fullScreen)
            return AppMain.screenHeight;
        else
            return AppMain.screenHeight - AppMain.bottomBar.getHeight();
    }

    public int updateHeight()
    {
        height = fullScreen ? AppMain.screenHeight : getContentHeight() - getBottomBarHeight();
        return height;
    }

    public static boolean isOutside(int i, int j)
    {
        // The bars belong to the screen too: presses on them reach the soft keys.
        return i < 0 || i >= AppMain.screenWidth || j < 0 || j >= AppMain.screenHeight;
    }

    protected String getTitle()
    {
        return AppSettings.version;
    }

    /**
     * While the menu is open, every key goes to the active menu item. Key codes equal to
     * AppSettings.leftSoftKey and rightSoftKey act as the soft keys and are checked before the
     * digits. repaintNeeded is set after any key.
     */
    public void handleKey(int i, int j)
    {
        if(!menuOpen)
        {
            if(i == AppSettings.leftSoftKey)
                onSoftKeyLeft();
            else
            if(i == AppSettings.rightSoftKey)
                onSoftKeyRight();
            else
            switch(i)
            {
            case 48: // '0'
                // The '0' key toggles full screen.
                setFullScreen(!fullScreen);
                break;

            case 49: // '1'
                onKey1();
                break;

            case 50: // '2'
                onKey2();
                break;

            case 51: // '3'
                onKey3();
                break;

            case 52: // '4'
                onKey4();
                break;

            case 53: // '5'
                onKey5();
                break;

            case 54: // '6'
                onKey6();
                break;

            case 55: // '7'
                onKey7();
                break;

            case 56: // '8'
                onKey8();
                break;

            case 57: // '9'
                onKey9();
                break;

            default:
                switch(j)
                {
                case 1: // '\001'
                    onUp();
                    break;

                case 2: // '\002'
                    onDown();
                    break;

                case 5: // '\005'
                    onLeft();
                    break;

                case 6: // '\006'
                    onRight();
                    break;

                case 8: // '\b'
                    onFire();
                    break;
                }
                break;
            }
        } else
        if(activeItem != null)
            activeItem.keyPressed(i, j);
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

    protected void onRight()
    {
    }

    protected void onDown()
    {
    }

    protected void onLeft()
    {
    }

    public void onSoftKeyLeft()
    {
    }

    public void onSoftKeyRight()
    {
    }

    public abstract void paintContent(Graphics g);

    public abstract int getItemCount();

    protected abstract MenuItem createMenu();

    public void resolveMenu()
    {
        if(initialItem != null)
            activeItem = initialItem;
        else
            activeItem = createMenu();
    }

    public final void paintScrollbar(Graphics g)
    {
        // The thumb is moved up if it would run past the end of the track. Anchor 20 is TOP|LEFT.
        int i = getThumbLength();
        int j;
        if((j = getThumbOffset()) + i > height)
            j = height - i;
        int k = AppMain.screenWidth - AppMain.scrollTrack.getWidth();
        int l = AppMain.screenWidth - k;
        g.drawRegion(AppMain.scrollTrack, 0, 0, l, height, 0, k, top, 20);
        int i1 = AppMain.scrollThumb.getWidth();
        g.drawRegion(AppMain.scrollThumb, 0, 0, i1, i, 0, k, top + j, 20);
    }

    protected final int getThumbOffset()
    {
        // A visible height of 0 or less gives offset 0 instead of dividing by zero. Example:
        // scroll total 100, height 200 and visible height 400 give offset 50.
        if(getVisibleHeight() <= 0)
            return 0;
        else
            return (getScrollTotal() * height) / getVisibleHeight();
    }

    protected final int getThumbLength()
    {
        // Thumb length scales with the visible share: height 200 with visible height 400 gives
        // 100. Content no taller than the track gives a thumb that fills it.
        if(getVisibleHeight() > height)
            return (height * height) / getVisibleHeight();
        else
            return height;
    }

    protected final void paintMenuBar(Graphics g)
    {
        if(!fullScreen || menuOpen)
            AppMain.drawSoftKeys(g, getTitle(), getLeftLabel(), getRightLabel(), fullScreen, messageIcon, message, messageVisible);
        if(menuOpen && activeItem != null)
            activeItem.paint(g, 0, 0);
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

    public static void setMessageIcon(int i)
    {
        if(messageVisible)
        {
            messageIcon = i;
            repaintNeeded = true;
        } else
        {
            messageIcon = -1;
        }
    }

    protected abstract void scrollBy(int i);

    protected final void scrollToFraction(int i)
    {
        // Maps a track position back to a scroll position: y 50 with visible height 400 and height
        // 200 gives 100.
        setScrollPosition((getVisibleHeight() * i) / height);
    }

    protected abstract void setScrollPosition(int i);

    protected abstract void scrollStep(boolean flag);

    public int getVisibleHeight()
    {
        return height;
    }

    public int getScrollTotal()
    {
        return 0;
    }

    public void onChildChanged(PositionListener positionlistener)
    {
    }

    /**
     * Handles a pointer press. Presses above top are ignored, and the bar below the content holds
     * the soft keys. A press outside an open menu closes it, and a press in the content is made
     * relative to top.
     */
    public void onPointerPressed(int i, int j)
    {
        if(j < top)
            return;
        if(j > AppMain.screenHeight - AppMain.bottomBar.getHeight())
        {
            if(i >= 1 && i < 1 + AppMain.stringWidth(getLeftLabel(), AppMain.getFont(true)))
            {
                handleKey(AppSettings.leftSoftKey, 0);
                return;
            }
            if(i >= AppMain.getRightSoftKeyX(getRightLabel()))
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
        if(menuOpen && activeItem != null)
        {
            if(activeItem.contains(i, j))
            {
                activeItem.pointerPressed(i, j);
            } else
            {
                activeItem.resetSelection();
                menuOpen = false;
            }
        } else
        {
            int k = j - top;
            grabbedItem = getItemAt(i, k);
            if(grabbedItem != null)
            {
                onChildChanged(grabbedItem);
                grabbedItem.onPointerPressed(i, k);
            }
            // The right strip, twice the track width, belongs to the scrollbar. A press above the
            // thumb calls scrollStep(true), a press below calls scrollStep(false), and a press on
            // the thumb records the grab offset. Setting dragStartY to -1 keeps these presses from
            // also starting a content drag.
            if(i >= getScrollbarX())
            {
                int thumbOffset = getThumbOffset();
                int thumbLength = getThumbLength();
                if(k < thumbOffset)
                    scrollStep(true);
                else
                if(k > thumbOffset + thumbLength)
                    scrollStep(false);
                else
                {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("Grabbed scrollbar cursor at ").append(scrollGrabOffset);
                    System.out.println(buffer.toString());
                    scrollGrabOffset = k - thumbOffset;
                }
                dragStartY = -1;
            } else
            {
                dragStartY = k;
                lastDragY = -1;
            }
        }
    }

    protected static int getScrollbarX()
    {
        return AppMain.screenWidth - (AppMain.scrollTrack.getWidth() << 1);
    }

    public void onPointerDragged(int i, int j)
    {
        if(menuOpen && activeItem != null)
        {
            activeItem.pointerPressed(i, j);
            return;
        }
        if(j >= top && j < top + height)
        {
            int k = j - top;
            PositionListener positionlistener;
            if((positionlistener = getItemAt(i, k)) != null)
                onChildChanged(positionlistener);
            if(dragStartY != -1)
            {
                // Dragging starts only after the pointer moved more than 5 pixels
                if(lastDragY == -1 && (dragStartY - k > 5 || k - dragStartY > 5))
                    lastDragY = k;
                // Content moves against the pointer: dragging up 10 pixels calls scrollBy(10).
                if(lastDragY != -1 && lastDragY != k)
                {
                    scrollBy(lastDragY - k);
                    repaintNeeded = true;
                    lastDragY = k;
                }
            } else
            if(scrollGrabOffset >= 0)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("target y: ").append((k - top) - scrollGrabOffset);
                System.out.println(buffer.toString());
                // Subtracting the grab offset keeps the thumb at the same point under the pointer.
                scrollToFraction(k - scrollGrabOffset);
                repaintNeeded = true;
                return;
            }
        }
    }

    /**
     * Handles pointer release. onPointerHold must run before grabbedItem is cleared, because it
     * compares against it. A release anywhere ends the press and any scrollbar grab.
     */
    public void onPointerReleased(int i, int j)
    {
        if(menuOpen && activeItem != null)
        {
            activeItem.pointerReleased(i, j);
            return;
        }
        if(j >= top && j < top + height)
            onPointerHold(i, j - top);
        grabbedItem = null;
        if(scrollGrabOffset >= 0)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Released scrollbar at ").append(scrollGrabOffset);
            System.out.println(buffer.toString());
            scrollGrabOffset = -1;
        }
    }

    public void onPointerHold(int i, int j)
    {
        PositionListener positionlistener;
        // An item receives the release only if it is the item that was pressed and no drag has
        // started.
        if((positionlistener = getItemAt(i, j)) != null && positionlistener == grabbedItem && lastDragY == -1)
            positionlistener.onPointerReleased(i, j);
    }

    public PositionListener getItemAt(int i, int j)
    {
        return null;
    }
}
