/*
 * Shows a grid of smiles over a text box and inserts the chosen smile's code at its caret. The
 * constructor works out once, in the static perLine shared by every instance, how many cells fit
 * in a row, then derives cellCount and rowCount. The move methods wrap cursor inside those bounds.
 * paintContent and getItemAt lay the grid out with the same centring and scroll arithmetic, so a
 * touch is tested against what was drawn. Both soft keys hand the display back to the text box and
 * show the parent screen; the left one inserts first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

public final class CellPickerScreen extends BaseScreen2
{

    public CellPickerScreen(TextBox textBox, BaseScreen2 parentScreen)
    {
        cursor = 0;
        this.textBox = textBox;
        parent = parentScreen;
        // perLine is static, so only the first picker measures, and later instances reuse the
        // stored value.
        if(perLine == 0)
        {
            // Try 4 and then 3 smiles per line; 2 is used when neither fits the screen width
            perLine = 2;
            int i = 4;
            do
            {
                // Candidates stop at 3, so when neither 4 nor 3 passes, the loop exits with
                // perLine still 2.
                if(i <= 2)
                    break;
                boolean fits = true;
                Log.log(" i = " + i);
                // For candidate width i, rows start every i cells and the content widths counted
                // from each start are summed; any sum wider than the screen rejects that width.
                for(int start = 0; start < SmileSet.count(); start += i)
                {
                    int sum = 0;
                    for(int n = 0; n <= i; n++)
                        if(start + n < SmileSet.count())
                            sum += SmileSet.smileAt(start + n).contentWidth();

                    Log.log(" sum = " + sum);
                    if(sum > AppMain.screenWidth)
                    {
                        fits = false;
                        break;
                    }
                }

                if(fits)
                {
                    perLine = i;
                    break;
                }
                i--;
            } while(true);
            Log.log("smilesPerLine = " + perLine);
        }
        cellCount = SmileSet.count();
        // rowCount rounds up: 10 cells at 4 per line give 2 full rows plus a partial one, so 3.
        rowCount = cellCount / perLine;
        rowCount = rowCount + (cellCount % perLine <= 0 ? 0 : 1);
        // Switches the display from the text box to AppMain.instance, where this screen is
        // painted.
        Yapp.display.setCurrent(AppMain.instance);
    }

    /**
     * Example with 10 cells and perLine 4: cursor 1 gives i = 8 + 1 = 9, which is below 10, so the
     * cursor goes to 9; cursor 3 gives 11, which is past the end, so it goes to 7.
     */
    public final void moveUp()
    {
        // moveUp steps one row up, by perLine cells; from the first row it wraps to the same
        // column in the last row.
        int i = (cellCount - cellCount % perLine) + cursor;
        // If that wrapped slot lies past the last cell (partial row), it goes up perLine to the
        // row above.
        cursor = cursor - perLine >= 0 ? cursor - perLine : i >= cellCount ? i - perLine : i;
    }

    public final void onUp()
    {
        moveUp();
    }

    public final void moveDown()
    {
        // moveDown steps one row down; past the end it wraps to the first row, e.g.
        // perLine 4, rowCount 3, cursor 9 gives 9 - 12 + 4 = 1.
        int i = (cursor - perLine * rowCount) + perLine;
        // A column that is missing from the partial last row makes i negative, and adding perLine
        // gives that column in the first row: perLine 4, 10 cells, cursor 7 gives -1 + 4 = 3.
        cursor = cursor + perLine < cellCount ? cursor + perLine : i >= 0 ? i : i + perLine;
    }

    public final void onDown()
    {
        moveDown();
    }

    public final void stepBack()
    {
        // Left and right move through the cells as one sequence, wrapping between the first and
        // the last cell.
        cursor = cursor - 1 < 0 ? cellCount - 1 : cursor - 1;
    }

    public final void onLeft()
    {
        stepBack();
    }

    public final void stepForward()
    {
        cursor = cursor + 1 < cellCount ? cursor + 1 : 0;
    }

    public final void onRight()
    {
        stepForward();
    }

    public final void onSoftKeyRight()
    {
        Yapp.display.setCurrent(textBox);
        AppMain.showScreen(parent);
    }

    public final void onSoftKeyLeft()
    {
        int caret;
        // A caret at 0 on non-empty text is treated as the end, so the smile is appended there
        // instead of put in front.
        if((caret = textBox.getCaretPosition()) == 0 && textBox.getString().length() > 0)
            caret = textBox.getString().length();
        textBox.insert(SmileSet.codeOf(cursor), caret);
        Yapp.display.setCurrent(textBox);
        AppMain.showScreen(parent);
    }

    protected final String getTitle()
    {
        return SmileSet.nameOf(cursor);
    }

    public final void paintContent(Graphics g)
    {
        // The caller's clip is saved here so it can be restored before the menu bar is painted.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int top = getTop();
        g.setClip(0, getTop(), AppMain.screenWidth, updateHeight());
        g.translate(0, top);
        g.setColor(Colors.getColor(50));
        g.fillRect(0, 0, AppMain.screenWidth, updateHeight());
        // The grid is centred vertically in the content area and clamped to 0 when it is taller
        // than the area.
        int y = updateHeight() / 2 - (SmileSet.getMaxHeight() * rowCount) / 2;
        y = y >= 0 ? y : 0;
        // Scroll up so that the cursor row stays visible
        int hiddenRows = 1 + cursor / perLine;
        // When the cursor's 1-based row lies beyond the rows that fit, the grid shifts up by the
        // excess: with room for 3 rows and the cursor on row 5, it shifts up 2 rows.
        int visibleRows = updateHeight() / SmileSet.getMaxHeight();
        if(hiddenRows > visibleRows)
            hiddenRows -= visibleRows;
        else
            hiddenRows = 0;
        y -= SmileSet.getMaxHeight() * hiddenRows;
        // The grid is centred horizontally, with every cell as wide as the widest smile.
        int x = AppMain.screenWidth / 2 - (SmileSet.getMaxWidth() * perLine) / 2;
        for(int row = 0; row < rowCount; row++)
        {
            for(int col = 0; col < perLine; col++)
            {
                int index;
                if((index = perLine * row + col) >= SmileSet.count())
                    break;
                // Each smile is centred inside a cell of the largest smile width and height.
                int dx = SmileSet.getMaxWidth() / 2 - SmileSet.widthOf(index) / 2;
                int dy = SmileSet.getMaxHeight() / 2 - SmileSet.heightOf(index) / 2;
                if(index == cursor)
                {
                    g.setColor(Colors.getColor(76));
                    // The selection frame surrounds the smile itself with a 2-pixel margin, not
                    // the whole cell.
                    g.drawRect((x + dx) - 2, (y + dy) - 2, SmileSet.widthOf(index) + 4, SmileSet.heightOf(index) + 4);
                }
                SmileSet.drawSmile(g, index, x + dx, y + dy);
                x += SmileSet.getMaxWidth();
            }

            // Drawing stops once the next row would start below the content area.
            if((y += SmileSet.getMaxHeight()) > updateHeight())
                break;
            x = AppMain.screenWidth / 2 - (SmileSet.getMaxWidth() * perLine) / 2;
        }

        g.translate(0, -top);
        // Restores the caller's translation and clip before drawing the bars.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        paintMenuBar(g);
    }

    public final MenuItem createMenu()
    {
        return null;
    }

    /**
     * No-op, as the grid scrolls only by following cursor in paintContent.
     */
    protected final void scrollBy(int delta)
    {
    }

    protected final void onFire()
    {
        onSoftKeyLeft();
    }

    public final String getLeftLabel()
    {
        return "\u041E\u043A";
    }

    public final String getRightLabel()
    {
        return "\u041E\u0442\u043C\u0435\u043D\u0430";
    }

    protected final void setScrollPosition(int position)
    {
    }

    protected final void scrollStep(boolean up)
    {
    }

    /**
     * Matches by identity against each smile and leaves cursor unchanged when none matches.
     */
    public final void selectItem(PositionListener item)
    {
        for(int i = 0; i < SmileSet.count(); i++)
            if(SmileSet.smileAt(i) == item)
            {
                cursor = i;
                return;
            }

    }

    public final void onContentReleased(int x, int y)
    {
        // Acts only when the release lands on the smile that was grabbed, then leaves through
        // onSoftKeyRight.
        PositionListener hit;
        if((hit = getItemAt(x, y)) != null && hit == grabbedItem)
            onSoftKeyRight();
    }

    public final PositionListener getItemAt(int x, int y)
    {
        // Repeats paintContent's layout without its translate, so x and y are tested relative to
        // getTop(), and a hit needs the smile's own bounds, not the whole cell.
        int gridY = updateHeight() / 2 - (SmileSet.getMaxHeight() * rowCount) / 2;
        gridY = gridY >= 0 ? gridY : 0;
        int hiddenRows = 1 + cursor / perLine;
        int visibleRows = updateHeight() / SmileSet.getMaxHeight();
        if(hiddenRows > visibleRows)
            hiddenRows -= visibleRows;
        else
            hiddenRows = 0;
        gridY -= SmileSet.getMaxHeight() * hiddenRows;
        int left = AppMain.screenWidth / 2 - (SmileSet.getMaxWidth() * perLine) / 2;
        for(int row = 0; row < rowCount; row++)
        {
            for(int col = 0; col < perLine; col++)
            {
                int index;
                if((index = perLine * row + col) >= SmileSet.count())
                    break;
                int cellX = left + (SmileSet.getMaxWidth() / 2 - SmileSet.widthOf(index) / 2);
                int cellY = gridY + (SmileSet.getMaxHeight() / 2 - SmileSet.heightOf(index) / 2);
                if(x >= cellX && x < cellX + SmileSet.widthOf(index) && y >= cellY && y < cellY + SmileSet.heightOf(index))
                    return SmileSet.smileAt(index);
                left += SmileSet.getMaxWidth();
            }

            if((gridY += SmileSet.getMaxHeight()) > updateHeight())
                break;
            left = AppMain.screenWidth / 2 - (SmileSet.getMaxWidth() * perLine) / 2;
        }

        return null;
    }

    public final int getScreenType()
    {
        return 7;
    }
	
    /**
     * cursor is the index into SmileSet of the selected smile.
     */
    private int cursor;
    private final TextBox textBox;
    /**
     * Stays 0 until the first constructor measures it.
     */
    private static int perLine = 0;
    private int rowCount = 0;
    private int cellCount = 0;
}
