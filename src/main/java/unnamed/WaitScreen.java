package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class WaitScreen extends BaseScreen2 {
    
    public final MenuItem createMenu() {
        return null;
    }
    
    protected final void onKeyCode(int code) {    
    }
    
    protected final void onPointerPress(int action) {
    }
    
    protected final void onFocusChange(boolean focused) {
    }
    
    /**
     * Layout type 5. Key, pointer and focus events are all ignored, so this screen cannot be
     * dismissed by user input.
     */
    public final int getLayoutType() {
        return 5;
    }
    
    public final void paint(Graphics g) {
        g.setColor(Colors.getColor(50));
        g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
        
        g.setColor(Colors.getColor(51));
        // The text x position subtracts the full text width from the screen centre, not half of
        // it, so the message sits left of centre.
        String text = "Пожалуйста подождите...";
        AppMain.drawText(g, AppMain.screenWidth / 2 - AppMain.textWidth(text, AppMain.getFont()),
                AppMain.screenHeight / 2 - AppMain.getFontHeight() / 2, text);
    }
}
