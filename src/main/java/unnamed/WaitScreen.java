/*
 * Draws a full-screen wait message: the background in palette colour 50 and a centred line of text
 * in colour 51. The screen has no menu, and its scroll methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class WaitScreen extends BaseScreen2 {
    
    public final MenuItem createMenu() {
        return null;
    }
    
    protected final void scrollBy(int delta) {    
    }
    
    protected final void setScrollPosition(int position) {
    }
    
    protected final void scrollStep(boolean up) {
    }
    
    /**
     * Screen type 5. Key, pointer and focus events are all ignored, so this screen cannot be
     * dismissed by user input.
     */
    public final int getScreenType() {
        return 5;
    }
    
    public final void paintContent(Graphics g) {
        g.setColor(Colors.getColor(50));
        g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
        
        g.setColor(Colors.getColor(51));
        String text = "Пожалуйста подождите...";
        // Centring subtracts half the text size from half the screen size: a 240-pixel-wide screen
        // and 100-pixel-wide text give x = 70.
        AppMain.drawText(g, AppMain.screenWidth / 2 - AppMain.stringWidth(text, AppMain.getFont()) / 2,
                AppMain.screenHeight / 2 - AppMain.getFontHeight() / 2, text);
    }
}
