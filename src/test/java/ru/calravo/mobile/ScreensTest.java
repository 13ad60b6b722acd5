package ru.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppSettings;
import unnamed.BaseScreen2;
import unnamed.CellPickerScreen;
import unnamed.Colors;
import unnamed.IconTextItem;
import unnamed.Page;
import unnamed.ProtocolHandler;
import unnamed.RecordStorage;
import unnamed.SmileSet;
import unnamed.TextEditBox;
import unnamed.TextField;
import unnamed.UiControl;

/** Issue 3: the main canvas and its screens, driven through AppMain's own key and paint calls. */
public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @After
    public void home() {
        AppMain.popup = null;
        AppMain.mainScreen.menuOpen = false;
        AppMain.showMainScreen();
    }

    private static Page pageWithTwoLinks() {
        Page p = new Page("Test");
        p.addItem(new IconTextItem("A", new byte[] { 1, 0, 8 }));
        p.addItem(new IconTextItem("B", new byte[] { 1, 0, 8 }));
        p.focusIndex = 0;
        AppMain.mainScreen.pushPage(p);
        return p;
    }

    @Test
    public void paintDrawsTitleBarAndSmileysWiden() {
        Image img = Image.createImage(AppMain.screenWidth, AppMain.screenHeight);
        AppMain.instance.paint(img.getGraphics());
        int[] got = new int[1];
        int[] bar = new int[1];
        img.getRGB(got, 0, 1, 1, 1, 1, 1);
        AppMain.topBar.getRGB(bar, 0, 1, 1, 1, 1, 1);
        assertEquals(bar[0], got[0]);
        String smile = SmileSet.encodeSmiles(SmileSet.codeOf(0));
        assertEquals(SmileSet.widthOf(0), AppMain.stringWidth(smile, AppMain.getFont()));
    }

    @Test
    public void keysMoveFocusOpenMenuAndToggleFullScreen() {
        Page p = pageWithTwoLinks();
        Phone.down();
        assertEquals(1, p.focusIndex);
        Phone.key(AppSettings.errorCount);
        assertTrue(AppMain.mainScreen.menuOpen);
        Phone.key(AppSettings.pendingCount);
        assertTrue(!AppMain.mainScreen.menuOpen);
        boolean full = BaseScreen2.isFullScreen();
        Phone.key(Canvas.KEY_NUM0);
        assertNotEquals(full, BaseScreen2.isFullScreen());
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(full, BaseScreen2.isFullScreen());
    }

    @Test
    public void popupClosesOnItsNumberAndActsOnOtherKeys() {
        AppMain.pushScreen(new unnamed.MenuScreen(0, null));
        AppMain.popup = new unnamed.MessagePopup("t", "x", (byte) 5, new byte[] { 1, 0, 8 }, null, (byte) 0);
        Phone.key(Canvas.KEY_NUM5);
        assertNull(AppMain.popup);
        assertTrue(AppMain.currentScreen != AppMain.mainScreen);
        AppMain.popup = new unnamed.MessagePopup("t", "x", (byte) 5, new byte[] { 1, 0, 8 }, null, (byte) 0);
        Phone.key(Canvas.KEY_NUM1);
        assertNull(AppMain.popup);
        assertSame(AppMain.mainScreen, AppMain.currentScreen);
    }

    @Test
    public void backReturnsToTheScreenBelow() {
        BaseScreen2 menu = new unnamed.MenuScreen(0, null);
        AppMain.pushScreen(menu);
        assertSame(menu, AppMain.currentScreen);
        AppMain.back();
        assertSame(AppMain.mainScreen, AppMain.currentScreen);
    }

    @Test
    public void settingsPageChangesSchemeFontAndSpeedAndStoresThem() {
        // Opened from the home tab, with the home stack alone.
        Page home = pageWithTwoLinks();
        AppMain.mainScreen.stacks.removeAllElements();
        AppMain.mainScreen.stackIndex = 0;
        AppMain.mainScreen.stacks.addElement(new java.util.Vector(java.util.Arrays.asList(home)));
        ProtocolHandler.onPacket(new byte[] { 1, 0, 52 });
        Page p = AppMain.mainScreen.currentPage();
        assertEquals("Настройки", p.title);
        String[] schemes = Colors.getSchemeNames();
        ((UiControl) p.items.elementAt(1)).setText(schemes[1]);
        ((UiControl) p.items.elementAt(3)).setText("Крупный");
        ((UiControl) p.items.elementAt(5)).setText(String.valueOf(AppSettings.sizeLevels[0]));
        ProtocolHandler.onPacket(new byte[] { 1, 0, 52, 0, 0, 0, 1 });
        assertEquals(1, AppMain.colorSchemeIndex);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, AppMain.getFont().getSize());
        assertEquals(AppSettings.sizeLevels[0], AppSettings.defaultSize);
        assertSame(home, AppMain.mainScreen.currentPage());
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, ((UiControl) home.items.elementAt(0)).font.getSize());
        ((UiControl) p.items.elementAt(1)).setText(schemes[0]);
        ProtocolHandler.onPacket(new byte[] { 1, 0, 52, 0, 0, 0, 1 });
        assertEquals(0, AppMain.colorSchemeIndex);
        ((UiControl) p.items.elementAt(1)).setText(schemes[1]);
        ProtocolHandler.onPacket(new byte[] { 1, 0, 52, 0, 0, 0, 1 });

        AppMain.loadDefaults();
        AppMain.loadSettings();
        assertEquals(1, AppMain.colorSchemeIndex);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, AppMain.fontSize);
        assertEquals(AppSettings.sizeLevels[0], AppSettings.defaultSize);
        AppMain.loadDefaults();
        AppMain.initFonts();
        AppMain.saveSettings();
    }

    @Test
    public void softKeysAreDetectedWhenNotStored() {
        RecordStorage.saveRecord("YappStorage", 0, new byte[] { 0 });
        AppSettings.errorCount = 0;
        AppMain.loadSettings();
        assertTrue(AppSettings.errorCount != 0);
    }

    @Test
    public void smileyPickerInsertsAtTheCaret() throws Exception {
        TextField field = new TextField("hint", "ab", 0);
        final TextEditBox box = new TextEditBox(field);
        box.commandAction(TextEditBox.smileysCommand, box);
        assertTrue(AppMain.currentScreen instanceof CellPickerScreen);
        Phone.fire();
        assertEquals("ab" + SmileSet.codeOf(0), box.getString());
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Yapp.display.getCurrent() == box;
            }
        }, 5000);
        box.commandAction(TextEditBox.okCommand, box);
        assertEquals("ab" + SmileSet.codeOf(0), field.getText());
    }
}
