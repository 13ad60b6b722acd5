package ru.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppSettings;
import unnamed.Packet;
import unnamed.Page;
import unnamed.ProtocolHandler;
import unnamed.UiControl;

/** The server link and the stand-in server's pages, through the app's own classes. */
public class ServerPagesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
        Phone.waitFor(() -> shown("Главная"), 10000);
    }

    /**
     * This runs before and after each test. It drops any popup and closes the menu so that key
     * presses reach the page, and the main screen is shown again.
     */
    @Before
    @After
    public void mainScreen() {
        AppMain.popup = null;
        AppMain.mainScreen.menuOpen = false;
        AppMain.showMainScreen();
    }

    private static Page page() {
        return AppMain.mainScreen.currentPage();
    }

    /**
     * page() can be null while the current stack is empty, so the null check comes first.
     */
    private static void waitTitle(String title) throws Exception {
        Phone.waitFor(() -> page() != null && title.equals(page().title), 8000);
    }

    /**
     * Each control's text is followed by '\n', so a contains() check can span several controls, as
     * the form test does.
     */
    private static String text() {
        StringBuilder b = new StringBuilder();
        for (Object o : page().items) {
            b.append(((UiControl) o).getText()).append('\n');
        }
        return b.toString();
    }

    /**
     * Returns the first match. An absent label throws AssertionError with the label, so a bare
     * call works as an assertion.
     */
    private static int indexOf(String label) {
        for (int i = 0; i < page().items.size(); i++) {
            if (label.equals(((UiControl) page().items.elementAt(i)).getText())) {
                return i;
            }
        }
        throw new AssertionError(label);
    }

    /** Focuses the control with this text and presses FIRE. */
    private static void press(String label) {
        // The focus is set directly, with no scrolling, and FIRE then acts on that control.
        page().focusIndex = indexOf(label);
        Phone.fire();
    }

    /** The server's home page, asked for with the action its menu entry "Главная" carries. */
    private static void home() throws Exception {
        Page before = page();
        ProtocolHandler.runAction(Packet.buildDataPacket((short) 6201, new byte[] { 0, 1 }));
        // The wait needs a different Page object, because the previous home page already has the
        // same title.
        Phone.waitFor(() -> page() != before && "Главная".equals(page().title), 8000);
    }

    private static boolean shown(String title) {
        for (Object stack : AppMain.mainScreen.stacks) {
            for (Object p : (java.util.Vector) stack) {
                if (title.equals(((Page) p).title)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void homePageReplacesWelcomePage() throws Exception {
        // The welcome page, titled with the app version, must be gone from every stack once the
        // start has finished.
        assertTrue(!shown(AppSettings.version));
        home();
        for (String s : new String[] { "Мессенджер", "Телефонная книга", "Файл-менеджер", "Камера", "Диктофон", "Мои файлы", "Настройки" }) {
            indexOf(s);
        }
    }

    @Test
    public void linkOpensPageAndBackReturns() throws Exception {
        home();
        Page home = page();
        press("Помощь");
        waitTitle("Помощь");
        assertTrue(text().contains("Мои файлы — загруженные картинки и звуки"));
        // Back is the right soft key when it has a label; otherwise it is the LEFT game key.
        if (AppMain.mainScreen.getRightLabel().length() > 0) {
            Phone.key(AppSettings.rightSoftKey);
        } else {
            Phone.key(AppMain.instance.getKeyCode(Canvas.LEFT));
        }
        assertSame(home, page());
    }

    @Test
    public void formSubmitShowsSubmittedValues() throws Exception {
        home();
        press("Анкета");
        waitTitle("Анкета");
        ((UiControl) page().items.elementAt(indexOf("Имя:") + 1)).setText("Иван");
        press("Подписаться на новости");
        press("Почта");
        ((UiControl) page().items.elementAt(indexOf("Город:") + 1)).setText("Казань");
        press("Отправить");
        waitTitle("Анкета отправлена");
        assertTrue(text(), text().contains("Имя: Иван\nПодписаться на новости: да\nСвязь: Почта\nГород: Казань"));
    }

    @Test
    public void pagerMovesThroughList() throws Exception {
        home();
        press("Анкета");
        waitTitle("Анкета");
        // This action is run directly, not through a control on the page.
        ProtocolHandler.runAction(Packet.buildHeaderPacket((short) 51));
        waitTitle("Библиотека");
        // The stack depth is taken before paging, to check that the next page does not push.
        int depth = AppMain.mainScreen.currentStackSize();
        assertTrue(text().startsWith("Страница 1 из 4"));
        Phone.key(Canvas.KEY_NUM6);
        Phone.fire();
        // The new page replaces the pager's page, in its own stack.
        Phone.waitFor(() -> text().startsWith("Страница 2 из 4"), 8000);
        assertEquals(depth, AppMain.mainScreen.currentStackSize());
        assertTrue(shown("Главная"));
    }

    @Test
    public void pageTimerFiresOnce() throws Exception {
        home();
        press("Таймер");
        waitTitle("Таймер сработал");
        Page fired = page();
        // 3.5 s gives a repeating timer the chance to replace the page; the same page and one
        // count show it fired once.
        Thread.sleep(3500);
        assertSame(fired, page());
        assertTrue(text().contains("срабатываний: 1"));
    }

    @Test
    public void pageMenuRunsEntry() throws Exception {
        home();
        press("Библиотека");
        waitTitle("Библиотека");
        Phone.key(AppSettings.leftSoftKey);
        assertTrue(AppMain.mainScreen.menuOpen);
        // Root: Главная, Мои файлы, Помощь, then the page's "Сортировка" before the last two.
        for (int i = 0; i < 3; i++) {
            Phone.down();
        }
        // This opens "Сортировка"; the next down and FIRE pick its second entry.
        Phone.fire();
        Phone.down();
        Phone.fire();
        Phone.waitFor(() -> text().startsWith("Страница 1 из 4, по автору"), 8000);
        assertTrue(!AppMain.mainScreen.menuOpen);
    }

    @Test
    public void unknownPageGivesNotice() throws Exception {
        home();
        // On the home tab, with the home stack alone.
        Page home = page();
        // This leaves one stack, holding only the home page, and makes it current.
        AppMain.mainScreen.stacks.removeAllElements();
        AppMain.mainScreen.stackIndex = 0;
        AppMain.mainScreen.stacks.addElement(new java.util.Vector(java.util.Arrays.asList(home)));
        press("Старая ссылка");
        Phone.waitFor(() -> AppMain.popup != null, 8000);
        // FIRE dismisses the notice.
        Phone.fire();
        assertEquals(null, AppMain.popup);
        // The notice used up the request's history entry: the next pages go on the current stack.
        press("Мои файлы");
        waitTitle("Мои файлы");
        // No wait here: this action must have shown "Настройки" by the time runAction returns.
        ProtocolHandler.runAction(new byte[] { 1, 0, 52 });
        assertEquals("Настройки", page().title);
    }

    @Test
    public void reconnectsAfterServerRestartAndKeepsThePage() throws Exception {
        home();
        press("Анкета");
        waitTitle("Анкета");
        Page form = page();
        ((UiControl) form.items.elementAt(indexOf("Имя:") + 1)).setText("Иван");
        // Stopping the server must bring up the version-titled page whose text starts "Нет
        // соединения".
        Phone.server.stop();
        waitTitle(AppSettings.version);
        assertTrue(text().startsWith("Нет соединения"));
        Phone.server.start();
        press("Повторить");
        waitTitle("Главная");
        // After reconnecting, the new home page must have a focused control.
        assertNotNull(page().getFocusedItem());
        // Back must reach the same form object, with the typed name still in it.
        Phone.key(AppSettings.rightSoftKey);
        assertSame(form, page());
        assertEquals("Иван", ((UiControl) form.items.elementAt(indexOf("Имя:") + 1)).getText());
    }
}
