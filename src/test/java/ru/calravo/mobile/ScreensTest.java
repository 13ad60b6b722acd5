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
import unnamed.ListScreen;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.MessagePopup;
import unnamed.Page;
import unnamed.RectCell;
import unnamed.ProtocolHandler;
import unnamed.RecordStorage;
import unnamed.SmileSet;
import unnamed.TextEditBox;
import unnamed.TextField;
import unnamed.UiControl;
import unnamed.WrappedText;

/** The main canvas and its screens, driven through AppMain's own key and paint calls. */
public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Clears any popup and open menu and returns to the main screen, so each test starts from the
     * same state.
     */
    @After
    public void home() {
        AppMain.popup = null;
        AppMain.mainScreen.menuOpen = false;
        AppMain.showMainScreen();
    }

    private static Page pageWithTwoLinks() {
        Page p = new Page("Test");
        // Action {1, 0, 8} is local command 8, which shows the main screen.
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
        // Pixel (1, 1) of the painted screen must match the same pixel of the title bar image.
        img.getRGB(got, 0, 1, 1, 1, 1, 1);
        AppMain.topBar.getRGB(bar, 0, 1, 1, 1, 1, 1);
        assertEquals(bar[0], got[0]);
        // An encoded smiley measures as the smiley image, not as the characters of its code.
        String smile = SmileSet.encodeSmiles(SmileSet.codeOf(0));
        assertEquals(SmileSet.widthOf(0), AppMain.stringWidth(smile, AppMain.getFont()));
    }

    @Test
    public void keysMoveFocusOpenMenuAndToggleFullScreen() {
        Page p = pageWithTwoLinks();
        Phone.down();
        assertEquals(1, p.focusIndex);
        Phone.key(AppSettings.leftSoftKey);
        assertTrue(AppMain.mainScreen.menuOpen);
        Phone.key(AppSettings.rightSoftKey);
        assertTrue(!AppMain.mainScreen.menuOpen);
        boolean full = BaseScreen2.isFullScreen();
        // The 0 key toggles full screen, so pressing it twice restores the starting mode.
        Phone.key(Canvas.KEY_NUM0);
        assertNotEquals(full, BaseScreen2.isFullScreen());
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(full, BaseScreen2.isFullScreen());
    }

    @Test
    public void popupClosesOnItsNumberAndActsOnOtherKeys() {
        AppMain.pushScreen(new unnamed.MenuScreen(0, null));
        // Popup number 5: its own key closes it without running the action. Any other key closes
        // it and runs {1, 0, 8}, which returns to the main screen.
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
        // One stack holding only home, so the settings page goes over home and applying returns to
        // it.
        AppMain.mainScreen.stacks.removeAllElements();
        AppMain.mainScreen.stackIndex = 0;
        AppMain.mainScreen.stacks.addElement(new java.util.Vector(java.util.Arrays.asList(home)));
        ProtocolHandler.runAction(new byte[] { 1, 0, 52 });
        Page p = AppMain.mainScreen.currentPage();
        assertEquals("Настройки", p.title);
        // The odd items of the settings page are its editable fields: scheme, font size and scroll
        // speed.
        String[] schemes = Colors.getSchemeNames();
        ((UiControl) p.items.elementAt(1)).setText(schemes[1]);
        ((UiControl) p.items.elementAt(3)).setText("Крупный");
        ((UiControl) p.items.elementAt(5)).setText(String.valueOf(AppSettings.scrollSpeeds[0]));
        // Local 52 with argument 1 applies the fields just set.
        ProtocolHandler.runAction(new byte[] { 1, 0, 52, 0, 0, 0, 1 });
        assertEquals(1, AppMain.colorSchemeIndex);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, AppMain.getFont().getSize());
        assertEquals(AppSettings.scrollSpeeds[0], AppSettings.scrollSpeed);
        assertSame(home, AppMain.mainScreen.currentPage());
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, ((UiControl) home.items.elementAt(0)).font.getSize());
        ((UiControl) p.items.elementAt(1)).setText(schemes[0]);
        // The scheme is switched back and forth so the last stored value is 1.
        ProtocolHandler.runAction(new byte[] { 1, 0, 52, 0, 0, 0, 1 });
        assertEquals(0, AppMain.colorSchemeIndex);
        ((UiControl) p.items.elementAt(1)).setText(schemes[1]);
        ProtocolHandler.runAction(new byte[] { 1, 0, 52, 0, 0, 0, 1 });

        // Defaults first, so the values checked below can only come from storage.
        AppMain.loadDefaults();
        AppMain.loadSettings();
        assertEquals(1, AppMain.colorSchemeIndex);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, AppMain.fontSize);
        assertEquals(AppSettings.scrollSpeeds[0], AppSettings.scrollSpeed);
        // Restores the defaults and stores them, so later tests do not start with these settings.
        AppMain.loadDefaults();
        AppMain.initFonts();
        AppMain.saveSettings();
    }

    @Test
    public void softKeysAreDetectedWhenNotStored() {
        // Record 0 holding a single zero byte carries no stored soft keys, so loadSettings must
        // detect them.
        RecordStorage.saveRecord("YappStorage", 0, new byte[] { 0 });
        AppSettings.leftSoftKey = 0;
        AppMain.loadSettings();
        assertTrue(AppSettings.leftSoftKey != 0);
    }

    @Test
    public void smileyPickerInsertsAtTheCaret() throws Exception {
        TextField field = new TextField("hint", "ab", 0);
        final TextEditBox box = new TextEditBox(field);
        // The smileys command opens the picker. Fire picks the first smiley and inserts it at the
        // caret, here the end of "ab".
        box.commandAction(TextEditBox.smileysCommand, box);
        assertTrue(AppMain.currentScreen instanceof CellPickerScreen);
        Phone.fire();
        assertEquals("ab" + SmileSet.codeOf(0), box.getString());
        // setCurrent takes effect later, so the test waits for the box to be shown again.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Yapp.display.getCurrent() == box;
            }
        }, 5000);
        box.commandAction(TextEditBox.okCommand, box);
        assertEquals("ab" + SmileSet.codeOf(0), field.getText());
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void mainScreenPagesDownWithoutSkippingAndTakesTapsOnTheWholeBar() {
        Page p = new Page("Long");
        AppMain.mainScreen.pushPage(p);
        // With content 3 * vis + 10, paging goes 0 → vis → 2 * vis, then stops at the end, 2 * vis
        // + 10, without skipping the last 10 pixels.
        int vis = AppMain.mainScreen.updateHeight();
        p.contentHeight = 3 * vis + 10;
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(2 * vis, p.scrollY);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(2 * vis + 10, p.scrollY);
        // The left end of the "Меню" label opens the menu.
        AppMain.mainScreen.onPointerPressed(3, AppMain.screenHeight - 2);
        assertTrue(AppMain.mainScreen.menuOpen);
        // "Отмена" closes it again.
        AppMain.mainScreen.onPointerPressed(AppMain.screenWidth - 3, AppMain.screenHeight - 2);
        assertTrue(!AppMain.mainScreen.menuOpen);
    }

    @Test
    public void menusLabelTheirSoftKeysAndTakeTapsOnTheirWholeRows() throws Exception {
        MenuScreen view = new MenuScreen(0, null);
        // With no items there is nothing to select, so no left label.
        assertNull(view.getLeftLabel());
        view.addItem(new Page("chat"));
        view.setMenu(new MenuItem("root"));
        view.menuOpen = true;
        assertEquals("Выбрать", view.getLeftLabel());
        assertEquals("Отмена", view.getRightLabel());

        MenuItem menu = new MenuItem("root");
        for (int i = 0; i < 5; i++) {
            menu.addChild(new MenuItem("item " + i, null));
        }
        menu.paint(Image.createImage(AppMain.screenWidth, AppMain.screenHeight).getGraphics(), 0, 0);
        int rh = AppMain.getRowHeight();
        // Five rows end 2 pixels above the bottom bar. Row i spans rowsTop + i * rh to rowsTop +
        // (i + 1) * rh - 1.
        int rowsTop = AppMain.screenHeight - 5 * rh - AppMain.bottomBar.getHeight() - 2;
        menu.pointerPressed(5, rowsTop + 3 * rh - 1); // the last pixel row of item 2
        assertEquals(2, field(menu, "selectedIndex"));
        // A press above the rows leaves the selection where it was.
        menu.pointerPressed(5, rowsTop - 3 * rh); // dragged above the menu
        assertEquals(2, field(menu, "selectedIndex"));
    }

    @Test
    public void drawingPlacesPopupIconAndTextWithinTheirBounds() {
        Image icon = Image.createImage(40, 20);
        javax.microedition.lcdui.Graphics ig = icon.getGraphics();
        ig.setColor(0x00FF00);
        ig.fillRect(0, 0, 40, 20);
        Image img = Image.createImage(AppMain.screenWidth, AppMain.screenHeight);
        new MessagePopup("t", "x", (byte) -1, null, icon, (byte) 0).paint(img.getGraphics());
        int[] column = new int[AppMain.screenHeight];
        img.getRGB(column, 0, 1, AppMain.screenWidth / 2, 0, 1, AppMain.screenHeight);
        int top = 0;
        // From the top, skip the white background to the popup's top edge, then go on down to the
        // green icon.
        while ((column[top] & 0xFFFFFF) == 0xFFFFFF) {
            top++;
        }
        int iconTop = top;
        while ((column[iconTop] & 0xFFFFFF) != 0x00FF00) {
            iconTop++;
        }
        assertTrue(iconTop - top >= 5 + 20); // below the 20 px header picture
        // A RectCell with -1 as its third value must paint without throwing.
        new RectCell(10, 10, -1).paint(img.getGraphics());

        WrappedText text = new WrappedText("aaaa bbbb");
        text.icon = Image.createImage(10, 10);
        // The width is the text's width plus 9, narrower than the text plus its 10 px icon, so the
        // text must wrap to stay within it.
        int right = AppMain.stringWidth("aaaa bbbb", text.font) + 9;
        text.layout(0, 0, 0, right);
        assertTrue(text.getLastLineRight() <= right);
    }

    @Test
    public void colourSchemesTakeEightDigitColours() throws Exception {
        java.lang.reflect.Method parse = Colors.class.getDeclaredMethod("parseSchemes", String.class,
                java.util.Vector.class, java.util.Vector.class);
        parse.setAccessible(true);
        java.util.Vector names = new java.util.Vector();
        java.util.Vector schemes = new java.util.Vector();
        // An eight-digit value sets the top byte: 0xFF0000FF is a negative int. A six-digit value
        // is stored as is.
        parse.invoke(null, "[a]\n80 = 0xFF0000FF\n[b]\n1 = 0x123456\n", names, schemes);
        assertEquals(2, names.size());
        assertEquals(0xFF0000FF, ((int[]) schemes.elementAt(0))[80]);
        assertEquals(0x123456, ((int[]) schemes.elementAt(1))[1]);
    }

    /** The text of the editor the fire key opened; the canvas is shown again. */
    private static String editorText() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Yapp.display.getCurrent() instanceof TextEditBox;
            }
        }, 5000);
        String text = ((TextEditBox) Yapp.display.getCurrent()).getString();
        // Shows the canvas again so the keys that follow reach it.
        Yapp.display.setCurrent(AppMain.instance);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Yapp.display.getCurrent() == AppMain.instance;
            }
        }, 5000);
        return text;
    }

    @Test
    public void formReachesItsLastFieldAndSavesEmptyText() throws Exception {
        ListScreen form = new ListScreen(null, null, "Сохранить", "Назад");
        // A single field without a caption still opens the editor with its text.
        form.addItem(null, "only", null, (short) 64, 0);
        AppMain.pushScreen(form);
        Phone.fire();
        assertEquals("only", editorText());

        form = new ListScreen(null, null, "Сохранить", "Назад");
        form.addItem("A:", "1", null, (short) 64, 0);
        form.addItem("B:", "2", null, (short) 64, 0);
        AppMain.pushScreen(form);
        // Down moves to the second and last field.
        Phone.down();
        Phone.fire();
        assertEquals("2", editorText());

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new TextField("hint", null, 0).write(new java.io.DataOutputStream(out));
        // A null text is still written, as 2 bytes, rather than failing.
        assertEquals(2, out.size());
    }
}
