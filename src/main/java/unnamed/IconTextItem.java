package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class IconTextItem extends WrappedText {
    private final int selectedColor;
    
    public IconTextItem(String text, byte[] payload) {
        // Uses no flags, the default font style, alignment 0, and palette entries 56 and 57 for
        // the normal and selected colours.
        this((byte) 0, text, (byte) AppMain.getDefaultStyle(),(byte)0x00, Colors.getColor(56), Colors.getColor(57), payload);
    }
    
    public IconTextItem(byte flags, String text, byte fontStyle, byte alignment,
            int color, int selectedColor, byte[] payload) {
        super(flags, text, fontStyle, alignment, color);
        this.selectedColor = selectedColor;
        
        this.payload = payload;
        if (payload != null && payload.length > 2) {
            // The two bytes after the first are read as a big-endian id. Byte promotion is signed,
            // so a negative payload[2] subtracts instead of adding; an id in 10001..10099 switches
            // the text colour to grey.
            short id = (short) ((payload[1] << 8) + payload[2]);
            if (id > 10000 && id < 10100) {
                this.color = 0x848484;
            }
        }
    }
    
    public final boolean isFocusable() {
        return true;
    }
    
    public final void paint(Graphics g) {
        drawContent(g, false);
    }
    
    public final void paintSelected(Graphics g) {
        drawContent(g, true);
    }
    
    /**
     * When highlighted, the background is filled with the text colour and the text is drawn in
     * selectedColor, giving inverted colours. Unhighlighted text gets an underline instead.
     */
    private void drawContent(Graphics g, boolean highlighted) {
        int shift = 0;
        if (icon != null) {
            g.drawImage(icon, left, top, Graphics.LEFT|Graphics.TOP);
            shift = icon.getWidth() + 2;
        }
        
        if (lines.size() != 0) {
            BaseScreen2 screen = AppMain.currentScreen;
            for (int i = 0; i < lines.size(); i++) {
                int ly = ((Integer) lineTops.elementAt(i)).intValue();
                // Lines whose top, shifted by the screen scroll offset, falls at or above 0 or at
                // or below the screen height are skipped, so a line partly above the top edge is
                // not drawn.
                if ((ly + screen.contentOffset) <= 0) {
                    continue;
                }
                if ((ly + screen.contentOffset) >= AppMain.screenHeight) {
                    continue;
                }
                int lx = ((Integer) lineLefts.elementAt(i)).intValue();
                String s = lines.elementAt(i).toString();
                int w = AppMain.stringWidth(s, font);
                int h = font.getHeight();
                
                g.setColor(highlighted ? color : container.getBackground());
                // The fill starts one pixel below the line top, while the underline sits exactly
                // at ly+h.
                g.fillRect(lx, ly+1, w, h);
                AppMain.drawText(g, lx, ly, s, font, highlighted ? selectedColor : color);
                if (!highlighted) {
                    g.setColor(color);
                    g.drawLine(lx, (ly+h), (lx+w), (ly+h));
                }
            }
        } else {
            g.setColor(highlighted ? color : container.getBackground());
            // With no wrapped lines, the single text is drawn to the right of the icon, offset by
            // the icon width plus 2 pixels.
            g.fillRect(left+shift, top, AppMain.stringWidth(text, font), font.getHeight());
            AppMain.drawText(g, left+shift, top, text, font, highlighted ? selectedColor : color);
            if (!highlighted) {
                g.setColor(color);
                g.drawLine(left+shift, top+font.getHeight()-1,
                        left+shift+AppMain.stringWidth(text,font), top+font.getHeight()-1);
            }
        }
    }
}
