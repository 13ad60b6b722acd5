/*
 * A focusable control that acts as a check box or, when given a non-negative group id, as a radio
 * button that registers itself in the shared RadioGroup for that id. activate toggles a check box;
 * for a radio item it clears the whole group and then checks this one. Painting draws a square for
 * check boxes and a circle for radio items, filled when checked, then draws the label to the
 * right. write stores only the checked state.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class CheckItem extends UiControl {
    public  boolean    checked;
    private RadioGroup group;
    private int        boxSize;
    
    public CheckItem(final String text, final boolean checked) {
        // Passes group id -1, so this item is always a plain check box.
        this((byte) 0, checked, text, 0, (byte) -1);
    }

    /**
     * A negative group id makes a plain check box; otherwise the item joins that radio group.
     */
    public CheckItem(final byte flags, final boolean checked, final String text, final int unused, final byte groupId) {
        super((byte)0);
        
        this.checked   = checked;
        this.text      = text;
        this.color     = 0;
        
        // The box is half the height of the focus image; the shift truncates, so a height of 25
        // gives 12.
        this.boxSize = TextField.focusMiddle.getHeight() >> 1;
        
        if(groupId >= 0) {
        	this.group = RadioGroup.getGroup(groupId);
        	this.group.addItem(this);
        }
    }
    
    @Override
	protected final int contentWidth() {
        // Matches the layout in paintBox: the box, then padding, then the label.
        return (this.boxSize + AppMain.stringWidth(this.text, AppMain.getFont()) + AppMain.padding);
    }
    
    @Override
	public final int getHeight() {
        return Math.max(this.boxSize, AppMain.getFont().getHeight());
    }
    
    @Override
	public final boolean isFocusable() {
        return true;
    }
    
    @Override
	public final void write(final DataOutputStream dataOutputStream) throws IOException {
        // Only the checked flag is written; the label is not.
        dataOutputStream.writeBoolean(this.checked);
    }
    
    @Override
	public final void activate() {
        boolean checked;
        if (this.group != null) {
            // Activating a radio item that is already checked changes nothing, so it cannot be
            // turned off by activating it again.
            if (this.checked) {
                return;
            }
            // The group is cleared before this item is set. Doing it the other way round would
            // also clear this item, because it is a member of the group.
            this.group.uncheckAll();
            checked = true;
        }
        else {
            checked = !this.checked;
        }
        this.checked = checked;
    }
    
    @Override
	public final void paint(final Graphics graphics) {
        this.paintBox(graphics, false);
    }
    
    @Override
	public final void paintSelected(final Graphics graphics) {
        this.paintBox(graphics, true);
    }
    
    private void paintBox(final Graphics graphics, final boolean focused) {
        // Subtraction binds tighter than the shift, so this is (fontHeight - boxSize) / 2. It
        // centres the box vertically: a font 16 high with a 12-pixel box gives an offset of 2.
        final int boxOffset = AppMain.getFontHeight(AppMain.getFont()) - this.boxSize >> 1;
        if (this.checked) {
            graphics.setColor(Colors.getColor(62));
            if (this.group != null) {
                graphics.fillArc(this.left, this.top + boxOffset, this.boxSize, this.boxSize, 0, 360);
            }
            else {
                graphics.fillRect(this.left, this.top + boxOffset, this.boxSize, this.boxSize);
            }
        }
        else {
            // Only an unchecked box changes its fill when focused; a checked box uses one fill
            // colour either way.
            graphics.setColor(focused ? Colors.getColor(59) : Colors.getColor(58));
            if (this.group != null) {
                graphics.fillArc(this.left, this.top + boxOffset, this.boxSize, this.boxSize, 0, 360);
            }
            else {
                graphics.fillRect(this.left, this.top + boxOffset, this.boxSize, this.boxSize);
            }
        }
        graphics.setColor(focused ? Colors.getColor(61) : Colors.getColor(60));
        if (this.group != null) {
            // The size is reduced by one because drawArc and drawRect cover one pixel more than
            // the given width and height; this keeps the outline inside the filled area.
            graphics.drawArc(this.left, this.top + boxOffset, this.boxSize - 1, this.boxSize - 1, 0, 360);
        }
        else {
            graphics.drawRect(this.left, this.top + boxOffset, this.boxSize - 1, this.boxSize - 1);
        }
        
        if (this.text != null) {
            // The label starts where contentWidth puts it: after the box and the padding.
            AppMain.drawText(graphics, this.left + this.boxSize + AppMain.padding, this.top, AppMain.screenWidth - this.boxSize, this.text, false, Colors.getColor(77));
        }
    }
}
