/*
 * Shows a scrollable form of labelled text fields for a record; addItem stacks controls top to
 * bottom and records each one's y position. Up and down keys move the selection to the next
 * focusable control and shift scrollOffset just enough to keep it in view. paintContent draws
 * every control in that shifted space, with the selected one highlighted. The soft keys return to
 * the parent ContactScreen, and the left one saves the record first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class ListScreen extends BaseScreen2
{
    private ContactScreen contactScreen = null;
    /**
     * Controls in top-to-bottom order; selectedIndex and findSelectableIndex index into this
     * Vector.
     */
    private Vector items = null;
    private int backgroundColor = Colors.getColor(50);
    /**
     * Added to each control's top when drawing, so it becomes negative as the view moves down the
     * form.
     */
    private int scrollOffset = 0;
    private int selectedIndex = 0;
    /**
     * Y position for the next control: each control adds its height plus a 6-pixel gap.
     */
    private int totalHeight = 0;
    private String leftLabel;
    private String rightLabel;
    private Record record = null;

    public ListScreen(ContactScreen contactScreen, Record record, String leftLabel, String rightLabel)
    {
        this.contactScreen = contactScreen;
        items = new Vector();
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.record = record;
    }

    public final TextField addItem(String label, String value, String hint, short maxLength, int inputMode)
    {
        WrappedText labelControl;

        if (label != null)
        {
            labelControl = new WrappedText((byte) 1, label, (byte) 0, (byte) 0, 0);
            labelControl.left = 2;
            labelControl.top = totalHeight;
            // For example, a label 14 high placed at top 0 leaves the next control at top 20.
            totalHeight += (labelControl.getHeight() + 6);
            items.addElement(labelControl);
        }

        // hint, maxLength and inputMode are not applied; the field uses fixed settings
        TextField result = new TextField((byte) 1, value, null, 16711680, (short) 64, 0);
        result.left = 2;
        result.top = totalHeight;
        // Lays the field out from x 2 with width contentWidth - 2, so it spans the content area.
        result.layout(result.left, result.top, 0, AppMain.contentWidth - 2);
        totalHeight += (result.getHeight() + 6);
        items.addElement(result);

        // While the list holds at most two items, selection is the field just added: index 1
        // after a label, index 0 without one.
        if (items.size() <= 2)
        {
            selectedIndex = items.size() - 1;
        }

        return result;
    }

    /**
     * Searches from start + step through the first or the last index. Returns start when no
     * focusable control lies in that range.
     */
    private int findSelectableIndex(int start, int step)
    {
        for (int i = (start + step); (i >= 0) && (i < items.size()); i += step)
        {
            UiControl control = (UiControl) items.elementAt(i);

            if (control.isFocusable())
                return i;
        }
        return start;
    }

    public final void onSoftKeyLeft()
    {
        // Saves the record through the parent before showing it. The right soft key only switches
        // back.
        contactScreen.saveRecord(record);
        AppMain.showScreen(contactScreen);
    }

    /**
     * Scrolling comes only from onUp and onDown; these three overrides leave scrollOffset
     * unchanged.
     */
    protected final void scrollBy(int amount)
    {
        return;
    }

    protected final void setScrollPosition(int position)
    {
        return;
    }

    protected final void scrollStep(boolean up)
    {
        return;
    }

    protected final void onFire()
    {
        // With an empty list, elementAt throws ArrayIndexOutOfBoundsException.
        UiControl selected = (UiControl) items.elementAt(selectedIndex);
        selected.activate();
    }

    protected final void onLeft()
    {
    }

    protected final void onUp()
    {
        selectedIndex = findSelectableIndex(selectedIndex, -1);
        // Targets the control just above the selection, or index 0 at the top, so a field's label
        // scrolls into view with it.
        int aboveIndex = selectedIndex - 1;

        if (aboveIndex < 0)
            aboveIndex = 0;

        int index = Math.min(aboveIndex, selectedIndex);

        UiControl above = (UiControl) items.elementAt(index);

        // Example: that control's top is 40 and scrollOffset is -60, so over is -20 and the offset
        // becomes -40, which puts it at the top edge.
        int over = above.top + scrollOffset;

        if (over < 0)
            scrollOffset -= over;
    }

    protected final void onRight()
    {
    }

    protected final void onDown()
    {
        selectedIndex = findSelectableIndex(selectedIndex, 1);

        UiControl selected = (UiControl) items.elementAt(selectedIndex);

        // Visible height minus the selection's bottom edge in view coordinates: with height 100,
        // top 90, control height 20 and offset 0, over is -10, and the offset becomes -10 so the
        // bottom edge sits at 100.
        int over = getContentHeight() - (selected.top + scrollOffset + selected.getHeight());

        if (over < 0)
            scrollOffset += over;
    }

    public final void selectItem(PositionListener child)
    {
    }

    public final PositionListener getItemAt(int x, int y)
    {
        return null;
    }

    public final String getLeftLabel()
    {
        return leftLabel;
    }

    public final String getRightLabel()
    {
        return rightLabel;
    }

    public final int getScreenType()
    {
        return 10;
    }

    public final void onSoftKeyRight()
    {
        AppMain.showScreen(contactScreen);
    }

    public final void paintContent(Graphics g)
    {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
        setFullScreen(isFullScreen());

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Maps form y 0 to screen y top + scrollOffset.
        int scroll = scrollOffset + top;

        // Limits drawing to the screen's band, so controls scrolled out of the band are cut off.
        g.setClip(0, top, AppMain.screenWidth, height);
        g.translate(0, scroll);

        if (items.size() > 0)
        {
            // Holds the Vector's lock while iterating.
            synchronized (items)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    UiControl item = (UiControl) items.elementAt(i);

                    if (i == selectedIndex)
                    {
                        item.paintSelected(g);
                    }
                    else
                    {
                        item.paint(g);
                    }
                }
            }

        }
        // Restores the translation and the caller's clip so the scrollbar and menu bar are drawn
        // in screen coordinates.
        g.translate(0, -scroll);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        paintScrollbar(g);
        paintMenuBar(g);
    }

    protected final MenuItem createMenu()
    {
        return null;
    }

    /**
     * onDown uses this as the visible band height.
     */
    public final int getContentHeight()
    {
        return height;
    }
}
