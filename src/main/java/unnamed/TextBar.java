/*
 * Shows a selection bar whose text is the current value, or the caption while no value is set,
 * drawn over skin images shared with TextField. Layout fixes the bar width to the span it is
 * given. Painting tiles the skin across that width and adds an arrow near the right end.
 * Activating the bar opens a ChoiceForm on it, and write stores the current value as UTF.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class TextBar extends UiControl {
    private final String label;
    public final String[] items;
    private final int inset;
    private final int textY;
    private int barWidth = 0;

    public TextBar(byte flags, String caption, String value, int length, String[] values) {
        super((byte) 0);
        this.label = caption;
        this.text = value;
        this.color = 0;
        this.items = values;
        this.inset = 3;
        // The skin images are static and created on demand; getHeight and textY both read
        // focusMiddle, so it must exist before either is used.
        if (TextField.focusMiddle == null) {
            TextField.createImages();
        }
        // Centers the font vertically in the bar: a 24-pixel skin with a 14-pixel font gives textY
        // 5.
        this.textY = (TextField.focusMiddle.getHeight() - AppMain.getFontHeight(AppMain.getFont())) / 2;
    }

    protected final int contentWidth() {
        return this.barWidth;
    }

    public final int getHeight() {
        return TextField.focusMiddle.getHeight();
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void activate() {
        new ChoiceForm(this);
    }

    /* Overridden Methods */

    public final void layout(int left, int top, int height, int right) {
        super.layout(left, top, height, right);
        // The bar fills the layout span, from left to the right bound.
        this.barWidth = right - left;
    }

    public final void write(DataOutputStream dataOut) throws IOException {
        dataOut.writeUTF(this.text);
    }

    public final void paint(Graphics g) {
        paintBar(g, false);
    }

    public final void paintSelected(Graphics g) {
        paintBar(g, true);
    }

    /* Private Methods */

    private void paintBar(Graphics g, boolean focused) {
        String value = label;
        // A null or empty value falls back to the caption.
        if (this.text != null && this.text.length() > 0) {
            value = this.text;
        }
        if (focused) {
            g.drawImage(TextField.focusLeft, left, top, Graphics.TOP | Graphics.LEFT);
            int x = left + TextField.focusLeft.getWidth();
            // Tiling stops once x reaches the bar's right edge, so the last middle tile can run
            // past it by up to one tile width less a pixel.
            while (x < left + barWidth) {
                g.drawImage(TextField.focusMiddle, x, top, Graphics.TOP | Graphics.LEFT);
                x += TextField.focusMiddle.getWidth();
            }
            // Anchored RIGHT, the cap ends at x and covers the tail of the last tile.
            g.drawImage(TextField.focusRight, x, top, Graphics.TOP | Graphics.RIGHT);
            // The arrow sits two arrow widths in from the right edge, centered on the bar's
            // height.
            g.drawImage(AppMain.arrowFocused, left + barWidth - (AppMain.arrowFocused.getWidth() << 1), top + TextField.focusMiddle.getHeight() / 2 - AppMain.arrowFocused.getHeight() / 2,
                    0);
        } else {
            g.drawImage(TextField.normalLeft, left, top, Graphics.TOP | Graphics.LEFT);
            int x = left + TextField.normalLeft.getWidth();
            while (x < left + barWidth) {
                g.drawImage(TextField.normalMiddle, x, top, Graphics.TOP | Graphics.LEFT);
                x += TextField.normalMiddle.getWidth();
            }
            g.drawImage(TextField.normalRight, x, top, Graphics.TOP | Graphics.RIGHT);
            // Centering uses the focused middle tile height, the same height getHeight reports.
            g.drawImage(AppMain.arrowImage, left + barWidth - (AppMain.arrowImage.getWidth() << 1), top + TextField.focusMiddle.getHeight() / 2 - AppMain.arrowImage.getHeight() / 2,
                    0);
        }
        // Text starts inset pixels in from the left edge and textY below the top.
        AppMain.drawText(g, left + inset, top + textY, barWidth, value, false, Colors.getColor(38));
    }

}
