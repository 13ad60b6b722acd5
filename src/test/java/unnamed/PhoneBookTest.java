package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Phone;

/** The phone book (ContactScreen, PimTask, ListScreen) over the in-memory contact book. */
public class PhoneBookTest {

    private static javax.microedition.pim.ContactList book() throws Exception {
        return (javax.microedition.pim.ContactList) PIM.getInstance().openPIMList(1, 3);
    }

    private static Vector<String> bookNames() throws Exception {
        Vector<String> names = new Vector<String>();
        for (Enumeration e = book().items(); e.hasMoreElements();) {
            names.add(((Contact) e.nextElement()).getString(105, 0));
        }
        return names;
    }

    private static void addContact(String name, String mobile) throws Exception {
        Contact c = book().createContact();
        c.addString(105, 0, name);
        c.addString(115, 16, mobile);
        c.commit();
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The rows the phone book lists, "name phone" each. */
    private static Vector<String> rows() throws Exception {
        Vector<String> rows = new Vector<String>();
        for (Object it : ((Vector) field(AppMain.currentScreen, "items")).toArray()) {
            if (it instanceof ListItem) {
                rows.add(field(it, "title") + " " + field(it, "subtitle"));
            }
        }
        return rows;
    }

    private static void waitForRows(final String... expected) throws Exception {
        Phone.waitFor(() -> rows().equals(java.util.Arrays.asList(expected)), 5000);
    }

    private static void command(int code) {
        ProtocolHandler.runAction(Packet.buildHeaderPacket((short) code));
    }

    /** The edit form's field under the label. */
    private static UiControl formField(String label) throws Exception {
        Vector items = (Vector) field(AppMain.currentScreen, "items");
        for (int i = 0; i < items.size() - 1; i++) {
            if (label.equals(((UiControl) items.elementAt(i)).getText())) {
                return (UiControl) items.elementAt(i + 1);
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static void save() throws Exception {
        Phone.key(AppSettings.leftSoftKey);
        assertTrue(AppMain.currentScreen instanceof ContactScreen);
    }

    @Before
    public void emptyBook() throws Exception {
        Phone.start();
        AppMain.popup = null;
        for (Enumeration e = book().items(); e.hasMoreElements();) {
            book().removeContact((Contact) e.nextElement());
        }
    }

    @After
    public void home() {
        AppSettings.pimSupported = true;
        AppMain.showMainScreen();
    }

    @Test
    public void listsNameAndFirstPhone() throws Exception {
        addContact("Анна", "+7001");
        addContact("Борис", "+7002");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001", "Борис +7002");
    }

    @Test
    public void createShowsSupportedFieldsAndSaveAddsToList() throws Exception {
        addContact("Анна", "+7001");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001");
        command(502);
        Phone.waitFor(() -> AppMain.currentScreen instanceof ListScreen, 5000);
        formField("E-Mail:");
        formField("Рабочий:");
        formField("Полное имя:").setText("Вера");
        formField("Мобильный:").setText("+7003");
        save();
        waitForRows("Анна +7001", "Вера +7003");
    }

    @Test
    public void editChangesTheListedContact() throws Exception {
        addContact("Анна", "+7001");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001");
        command(501);
        formField("Полное имя:").setText("Анна Петрова");
        formField("День рождения:").setText("1 мая"); // text in a date field keeps the other edits
        save();
        waitForRows("Анна Петрова +7001");
        assertEquals(java.util.Arrays.asList("Анна Петрова"), bookNames());
    }

    @Test
    public void deleteRemovesFromBookAndList() throws Exception {
        addContact("Анна", "+7001");
        addContact("Борис", "+7002");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001", "Борис +7002");
        Phone.down();
        command(503);
        waitForRows("Анна +7001");
        assertEquals(java.util.Arrays.asList("Анна"), bookNames());
    }

    @Test
    public void saveToStoreAndRestoreBringsContactsBack() throws Exception {
        addContact("Анна", "+7001");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001");
        command(504);
        assertTrue(RecordStorage.loadString("YappStorage", 22).contains("4;105;Анна\n"));
        assertTrue(RecordStorage.loadString("YappStorage", 22).contains("4;115;16;+7001\n"));
        emptyBook();
        command(505);
        waitForRows("Анна +7001");
        assertEquals(java.util.Arrays.asList("Анна"), bookNames());
    }

    @Test
    public void restoreKeepsSemicolonsAndAOnePartAddress() throws Exception {
        Contact c = book().createContact();
        c.addString(105, 0, "Анна; соседка");
        c.addString(115, 16, "+7001");
        c.addStringArray(100, 0, new String[] { "ул. Мира; д. 5" });
        c.commit();
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна; соседка +7001");
        command(504);
        emptyBook();
        command(505);
        waitForRows("Анна; соседка +7001");
        Contact back = (Contact) book().items().nextElement();
        assertEquals("ул. Мира; д. 5", back.getStringArray(100, 0)[0]);
    }

    @Test
    public void restoreSelectsTheFirstRestoredRow() throws Exception {
        addContact("Анна", "+7001");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001");
        command(504);
        addContact("Борис", "+7002");
        addContact("Вера", "+7003");
        command(ProtocolHandler.PHONE_BOOK);
        waitForRows("Анна +7001", "Борис +7002", "Вера +7003");
        Phone.down();
        Phone.down();
        command(505);
        waitForRows("Анна +7001");
        command(501);
        assertTrue(AppMain.currentScreen instanceof ListScreen);
    }

    @Test
    public void exitLeavesOnlyTheScreen() throws Exception {
        command(ProtocolHandler.PHONE_BOOK);
        command(ProtocolHandler.EXIT);
        assertSame(AppMain.mainScreen, AppMain.currentScreen);
        assertTrue(ProtocolHandler.running);
    }

    @Test
    public void upAndDownWithoutRowsKeepTheScreen() throws Exception {
        command(ProtocolHandler.PHONE_BOOK);
        Phone.down();
        Phone.key(AppMain.instance.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        AppSettings.pimSupported = false;
        command(ProtocolHandler.PHONE_BOOK);
        Phone.down();
        Phone.key(AppMain.instance.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        assertTrue(AppMain.currentScreen instanceof ContactScreen);
    }

    @Test
    public void withoutPimShowsTheNotice() throws Exception {
        AppSettings.pimSupported = false;
        command(ProtocolHandler.PHONE_BOOK);
        Vector items = (Vector) field(AppMain.currentScreen, "items");
        assertEquals(1, items.size());
        assertEquals("Ваш телефон не поддерживает PIM API (JSR-75)", ((UiControl) items.elementAt(0)).getText());
        assertEquals(AppMain.topBar.getHeight(), AppMain.currentScreen.getTop());
        assertNull(((ContactScreen) AppMain.currentScreen).createMenu());
    }
}
