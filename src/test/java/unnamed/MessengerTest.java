package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Phone;
import ru.calravo.mobile.Yapp;

/** The messenger against the stand-in server; a second user is a Peer speaking the frames. */
public class MessengerTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
    }

    @After
    public void home() {
        AppMain.popup = null;
        Yapp.display.setCurrent(AppMain.instance);
        AppMain.showMainScreen();
    }

    static void game(int action) {
        Phone.key(AppMain.instance.getKeyCode(action));
    }

    static void waitUntil(Phone.Check c) throws Exception {
        Phone.waitFor(c, 5000);
    }

    static MessengerService icq() {
        return MessengerService.getInstance((byte) 1);
    }

    /**
     * Opens the messenger screen (local action 10) on service 1's login form, as after a start:
     * service 1 gets a fresh MessengerService, the storage stays.
     */
    static Page openForm() throws Exception {
        // The private constructor and the static array are reached by reflection. Slot 1 gets a
        // new instance while the stored login stays, as after a restart.
        java.lang.reflect.Constructor<MessengerService> c = MessengerService.class.getDeclaredConstructor(byte.class);
        c.setAccessible(true);
        java.lang.reflect.Field f = MessengerService.class.getDeclaredField("instances");
        f.setAccessible(true);
        ((Object[]) f.get(null))[1] = c.newInstance((byte) 1);
        ProtocolHandler.runAction(new byte[] { 1, 0, 10 });
        // The service index is switched to 1 and refreshed so that the current screen is service
        // 1's form.
        MessengerService.setCurrentIndex(1);
        MessengerService.refresh();
        return ((ChatScreen) MessengerService.getCurrentScreen()).getPage();
    }

    /** Fills the login form and presses "Подключиться" (it carries local action 101). */
    static void submit(String uin, String password, boolean remember) throws Exception {
        // Form layout: control 1 is the number, 3 the password, 4 the "Запомнить" box, and 7 the
        // button.
        Page form = openForm();
        ((UiControl) form.items.elementAt(1)).setText(uin);
        ((UiControl) form.items.elementAt(3)).setText(password);
        ((CheckItem) form.items.elementAt(4)).checked = remember;
        ProtocolHandler.runAction(((IconTextItem) form.items.elementAt(7)).payload);
    }

    /** Logs in through the form; returns the list. */
    static ContactList login(String uin, String password, boolean remember) throws Exception {
        submit(uin, password, remember);
        // The login counts as done only with the contact list shown and status 1.
        waitUntil(() -> icq().getScreen() instanceof ContactList && icq().getStatus() == 1);
        return (ContactList) icq().getScreen();
    }

    /** A second user: a socket speaking the frames, logged in to service 1. */
    static final class Peer {
        final Socket socket;
        final DataOutputStream out;
        final LinkedBlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();

        Peer(String uin, String password) throws Exception {
            socket = new Socket("localhost", Phone.serverPort);
            out = new DataOutputStream(socket.getOutputStream());
            // Frame layout: one ignored byte, a short code, an int length, then the payload. Any
            // read error, such as the socket closing, ends the thread without a trace.
            new Thread() {
                public void run() {
                    try {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        while (true) {
                            in.readByte();
                            short code = in.readShort();
                            byte[] b = new byte[in.readInt()];
                            in.readFully(b);
                            frames.put(new Object[] { code, b });
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            send(101, uin, password);
            // An empty text in the 101 reply means success; any other text fails the constructor.
            assertEquals("", expect(101).readUTF());
            // The 103 reply is awaited so the peer is fully set up before a test uses it.
            send(103);
            expect(103);
        }

        /** Sends a service 1 frame: Strings as utf, Integers as s32. */
        void send(int code, Object... fields) throws Exception {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The service byte opens the payload, so the length written below counts it too.
            d.writeByte(1);
            for (Object f : fields) {
                if (f instanceof String) {
                    d.writeUTF((String) f);
                } else {
                    d.writeInt((Integer) f);
                }
            }
            // The outer frame starts with byte 0, unlike the payload's service byte 1.
            out.writeByte(0);
            out.writeShort(code);
            out.writeInt(b.size());
            b.writeTo(out);
            out.flush();
        }

        /** The payload of the next frame with this code, after its service byte. */
        DataInputStream expect(int code) throws Exception {
            // One 5 s deadline covers all skipped frames, and frames with other codes are dropped.
            // Once the time is used up, poll returns null and the assertion fails.
            long end = System.currentTimeMillis() + 5000;
            Object[] f;
            do {
                f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull("no frame " + code, f);
            } while ((Short) f[0] != code);
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) f[1]));
            // This skips the service byte.
            in.readByte();
            return in;
        }

        void close() throws Exception {
            socket.close();
        }
    }

    @Test
    public void messengerScreenOpensAndSwitchesServices() throws Exception {
        // The test starts from service 0, so the first RIGHT must reach 1.
        MessengerService.setCurrentIndex(0);
        ProtocolHandler.runAction(new byte[] { 1, 0, 10 });
        assertTrue(Phone.screen() instanceof RefreshAction);
        waitUntil(() -> MessengerService.getCurrentScreen() instanceof ContactList);
        game(Canvas.RIGHT);
        assertEquals(1, MessengerService.getCurrentIndex());
        game(Canvas.LEFT);
        assertEquals(0, MessengerService.getCurrentIndex());
        // y is the middle of the tab bar, just above the content bottom. A tap near the right edge
        // goes to service 1, one near the left edge back to 0.
        int y = BaseScreen2.getContentBottom() - AppMain.tabBarImage.getHeight() / 2;
        Phone.screen().onPointerPressed(AppMain.screenWidth - 10, y);
        Phone.screen().onPointerReleased(AppMain.screenWidth - 10, y);
        assertEquals(1, MessengerService.getCurrentIndex());
        Phone.screen().onPointerPressed(5, y);
        Phone.screen().onPointerReleased(5, y);
        assertEquals(0, MessengerService.getCurrentIndex());
    }

    @Test
    public void loginShowsErrorOrListAndRemembers() throws Exception {
        submit("111111", "wrong", true);
        // The error reply clears the password "Запомнить" has just stored.
        waitUntil(() -> RecordStorage.loadString("YappStorage", 14) == null);
        assertTrue(AppMain.popup != null);
        assertTrue(icq().getScreen() instanceof ChatScreen);

        login("111111", "pass1", true);
        Page form = openForm();
        assertEquals("111111", ((UiControl) form.items.elementAt(1)).getText());
        assertEquals("pass1", ((UiControl) form.items.elementAt(3)).getText());
        assertTrue(((CheckItem) form.items.elementAt(4)).checked);
        // Logging in with "Запомнить" off clears the stored number and the box.
        login("111111", "pass1", false);
        form = openForm();
        assertEquals("", ((UiControl) form.items.elementAt(1)).getText());
        assertTrue(!((CheckItem) form.items.elementAt(4)).checked);
    }

    @Test
    public void logoutWithoutReloginShowsTheForm() throws Exception {
        login("111111", "pass1", false);
        // The server's logout frame (102): not ok, no error text.
        icq().readLoginState(new DataInputStream(new java.io.ByteArrayInputStream(new byte[] { 0 })));
        MessengerService.refresh();
        assertTrue(icq().getScreen() instanceof ChatScreen);
    }

    /** Rows as drawn and walked (groups, then their shown members). */
    static int rows(ContactList list) {
        // The walk is counted, not taken from items, so folded or hidden rows are left out.
        int n = 0;
        for (java.util.Enumeration e = list.items(true); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    @Test
    public void listViewsFlatGroupedHiddenAndUnread() throws Exception {
        ContactList list = login("222222", "pass2", false);
        // Key 1 switches between the flat and grouped views. The choice survives a new login, and
        // a second press restores it.
        boolean flat = list instanceof ItemList;
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(!flat, icq().getScreen() instanceof ItemList);
        assertEquals(!flat, login("222222", "pass2", false) instanceof ItemList);
        Phone.key(Canvas.KEY_NUM1);
        list = login("222222", "pass2", false);
        assertEquals(flat, list instanceof ItemList);

        // 2 groups and 7 contacts, all offline; hiding offline leaves the groups (grouped view).
        if (flat) {
            Phone.key(Canvas.KEY_NUM1);
            list = (ContactList) icq().getScreen();
        }
        assertEquals(9, rows(list));
        // Key 7 hides offline contacts, and pressing it again shows them.
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(2, rows(list));
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(9, rows(list));

        Peer vika = new Peer("333333", "pass3");
        vika.send(104, "222222", "привет");
        Buddy b = unreadFrom(list, "333333", 1);
        vika.close();
        // Key 5 opens the unread-only list, and pressing it again returns to the same list object.
        Phone.key(Canvas.KEY_NUM5);
        ItemList unread = (ItemList) icq().getScreen();
        assertEquals(1, unread.items.size());
        assertEquals(b, unread.getCurrent());
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(list, icq().getScreen());
    }

    static Buddy unreadFrom(ContactList list, String id, int n) throws Exception {
        Buddy b = list.findContact(id);
        // The wait is for exactly n, so a higher count times out.
        waitUntil(() -> b.getUnreadCount() == n);
        return b;
    }

    /** Key 1 keeps the cursor on its contact both ways, also when a rename left the flat list unsorted. */
    @Test
    public void viewSwitchKeepsCursorOnItsContact() throws Exception {
        if (login("555555", "pass5", false) instanceof ItemList) {
            Phone.key(Canvas.KEY_NUM1);
        }
        ContactList list = (ContactList) icq().getScreen();
        Buddy vika = list.findContact("333333");
        list.selectItem(vika);
        Phone.key(Canvas.KEY_NUM1);
        ContactList flat = (ContactList) icq().getScreen();
        assertEquals(vika, flat.getCurrent());
        // Renaming to "Яна" leaves the flat list unsorted, which the switch back must cope with.
        menu(flat.findContact("111111"), 102, "Яна", Item.renameCmd);
        waitUntil(() -> flat.findContact("111111").name.equals("Яна"));
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(vika, ((ContactList) icq().getScreen()).getCurrent());
    }

    /** Flat view: after deleting the last contact the list paints on the new last; after the top one it taps. */
    @Test
    public void flatListShowsAfterLastOrTopContactDeleted() throws Exception {
        if (!(login("666666", "pass6", false) instanceof ItemList)) {
            Phone.key(Canvas.KEY_NUM1);
        }
        ItemList list = (ItemList) icq().getScreen();
        // An offscreen Graphics, so paint can be called directly.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(AppMain.screenWidth, AppMain.screenHeight).getGraphics();
        Buddy last = (Buddy) list.items.lastElement();
        list.selectItem(last);
        menu(last, 104, null, Item.deleteCmd);
        waitUntil(() -> list.findContact(last.userId) == null);
        list.paint(g);
        // Painting after the last contact was deleted must move the cursor to the new last one.
        assertEquals(list.items.lastElement(), list.getCurrent());
        Buddy top = (Buddy) list.topItem;
        menu(top, 104, null, Item.deleteCmd);
        waitUntil(() -> list.findContact(top.userId) == null);
        list.paint(g);
        // A tap on a row must still hit the right contact after the top one was deleted.
        chat(list, (Buddy) list.items.elementAt(1));
        Phone.key(AppSettings.rightSoftKey);
        Phone.key(Canvas.KEY_NUM1);
    }

    @Test
    public void listMovesByFiveToUnreadAndShowsStatus() throws Exception {
        ContactList list = login("444444", "pass4", false);
        assertEquals("Алиса", list.getCurrent().getName());
        // Keys 6 and 4 move forward and back between these two contacts.
        Phone.key(Canvas.KEY_NUM6);
        assertEquals("Борис", list.getCurrent().getName());
        Phone.key(Canvas.KEY_NUM4);
        assertEquals("Алиса", list.getCurrent().getName());

        Buddy dima = list.findContact("555555");
        // Icon 0 while offline, and icon 1 once the peer logs in.
        assertEquals(icq().getStatusIcon(0), dima.getIcon());
        Peer p1 = new Peer("555555", "pass5");
        Peer p2 = new Peer("888888", "pass8");
        waitUntil(() -> dima.getStatus() == 1);
        assertEquals(icq().getStatusIcon(1), dima.getIcon());
        p1.send(104, "444444", "раз");
        p2.send(104, "444444", "два");
        unreadFrom(list, "555555", 1);
        unreadFrom(list, "888888", 1);
        // Key 9 goes to the next contact with unread messages, and key 3 goes back.
        Phone.key(Canvas.KEY_NUM9);
        assertEquals("Дима", list.getCurrent().getName());
        Phone.key(Canvas.KEY_NUM9);
        assertEquals("Зоя", list.getCurrent().getName());
        Phone.key(Canvas.KEY_NUM3);
        assertEquals("Дима", list.getCurrent().getName());
        p1.close();
        p2.close();
        // Closing the peers must bring the status back to 0, so later logins see them offline.
        waitUntil(() -> dima.getStatus() == 0);
    }

    static Displayable shown() throws Exception {
        // Waits until a dialog replaces the app's canvas.
        waitUntil(() -> Yapp.display.getCurrent() != AppMain.instance);
        return Yapp.display.getCurrent();
    }

    /** One of Item's private dialog commands. */
    static Command cmd(String name) throws Exception {
        java.lang.reflect.Field f = Item.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(null);
    }

    /** Runs a menu action on an item and answers its dialog with a command. */
    static void menu(Item item, int action, String text, Command c) throws Exception {
        item.executeMenuAction(action);
        Displayable d = shown();
        if (text != null) {
            ((TextBox) d).setString(text);
        }
        answer(item, d, c);
    }

    /** Answers an item's dialog; the app goes back to its canvas. */
    static void answer(Item item, Displayable d, Command c) throws Exception {
        item.commandAction(c, d);
        waitUntil(() -> Yapp.display.getCurrent() == AppMain.instance);
    }

    @Test
    public void ownStatusIsSentAndShown() throws Exception {
        ContactList list = login("666666", "pass6", false);
        Peer dima = new Peer("555555", "pass5");
        // The status list opens with the current status (1) selected.
        list.getCurrent().executeMenuAction(124);
        List statuses = (List) shown();
        assertEquals(1, statuses.getSelectedIndex());
        statuses.setSelectedIndex(5, true);
        answer(list.getCurrent(), statuses, cmd("changeStatusCmd"));
        waitUntil(() -> icq().getStatus() == 5);
        DataInputStream in;
        // 106 frames about other users are skipped until one names this user.
        do {
            in = dima.expect(106);
        } while (!in.readUTF().equals("666666"));
        assertEquals(5, in.readByte());
        list.getCurrent().executeMenuAction(124);
        assertEquals(5, ((List) shown()).getSelectedIndex());
        dima.close();
    }

    @Test
    public void groupsAreAddedRenamedDeletedAndCleared() throws Exception {
        ContactList list = login("777777", "pass7", false);
        // list is reassigned below, so the lambdas use this fixed copy.
        ContactList first = list;
        menu(list.getCurrent(), 109, "Семья", cmd("addGroupCmd"));
        // The new group gets id 3.
        waitUntil(() -> first.findGroup(3) != null);
        assertEquals("Семья", list.findGroup(3).name);
        menu(list.findGroup(3), 102, "Родные", Item.renameCmd);
        menu(list.findGroup(2), 104, null, Item.deleteCmd);
        waitUntil(() -> first.findGroup(2) == null);
        ItemCategory friends = (ItemCategory) list.findGroup(1);
        assertEquals(7, friends.getItemCount());
        // This confirms clearing the group's contacts; the group itself stays.
        menu(friends, 106, null, cmd("deleteConfirmCmd"));
        waitUntil(() -> friends.getItemCount() == 0);

        // A fresh login shows that the server kept every change.
        list = login("777777", "pass7", false);
        assertEquals("Родные", list.findGroup(3).name);
        assertEquals(null, list.findGroup(2));
        assertEquals(0, ((ItemCategory) list.findGroup(1)).getItemCount());
    }

    /**
     * Grouped view: after deleting the group at the top, the list paints and a tap on its first row
     * folds that group; with every group deleted, keys 6 and 1 still work.
     */
    @Test
    public void deletedGroupsLeaveListShownAndWorking() throws Exception {
        ContactList list = login("999999", "pass9", false);
        menu(list.findGroup(1), 104, null, Item.deleteCmd);
        waitUntil(() -> list.findGroup(1) == null);
        list.paint(javax.microedition.lcdui.Image.createImage(AppMain.screenWidth, AppMain.screenHeight).getGraphics());
        // One pixel below the top lands inside the first row.
        int y = Phone.screen().top + 1;
        Phone.screen().onPointerPressed(20, y);
        Phone.screen().onPointerReleased(20, y);
        assertTrue(!list.findGroup(2).isExpanded());
        menu(list.findGroup(2), 104, null, Item.deleteCmd);
        waitUntil(() -> list.findGroup(2) == null);
        // With no groups left, keys 6 and 1 must not throw. Two toggles end in the grouped view.
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM1);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM1);
        assertTrue(icq().getScreen() instanceof GroupedItemList);
    }

    @Test
    public void contactsAreAddedRenamedMovedShownAndDeleted() throws Exception {
        ContactList list = login("888888", "pass8", false);
        // The server supplies the name "Игорь" for the number added.
        menu(list.findGroup(2), 108, "999999", cmd("addContactCmd"));
        waitUntil(() -> list.findContact("999999") != null);
        Buddy igor = list.findContact("999999");
        assertEquals("Игорь", igor.name);
        assertEquals(2, igor.getGroupId());
        menu(igor, 102, "Игорёк", Item.renameCmd);
        igor.executeMenuAction(105);
        List groups = (List) shown();
        // Entry 0 of the list is group 1.
        groups.setSelectedIndex(0, true);
        answer(igor, groups, Item.moveCmd);
        waitUntil(() -> igor.getGroupId() == 1);
        igor.executeMenuAction(103);
        assertEquals("Пользователь: Игорёк (999999)", shown().getTitle());

        ContactList again = login("888888", "pass8", false);
        Buddy kept = again.findContact("999999");
        assertEquals("Игорёк", kept.name);
        assertEquals(1, kept.getGroupId());
        menu(kept, 104, null, Item.deleteCmd);
        waitUntil(() -> again.findContact("999999") == null);
        assertEquals(null, login("888888", "pass8", false).findContact("999999"));
    }

    /** Opens a contact's chat with a tap on its row; returns the texts of the chat page. */
    static String[] chat(ContactList list, Buddy b) {
        int row = 0;
        // b must be among the walked rows; the loop has no other stop.
        for (java.util.Enumeration e = list.items(true); e.nextElement() != b; row++) {
        }
        // One pixel below the row's top, so the tap lands inside the row.
        int y = Phone.screen().top + row * list.getItemHeight() + 1;
        Phone.screen().onPointerPressed(20, y);
        Phone.screen().onPointerReleased(20, y);
        assertEquals(b, list.getCurrent());
        java.util.Vector items = ((MenuScreen) Phone.screen()).currentPage().items;
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((UiControl) items.elementAt(i)).getText();
        }
        return texts;
    }

    @Test
    public void chatSendsWithSmileyReceivesAndKeepsHistory() throws Exception {
        ContactList list = login("111111", "pass1", false);
        Peer boris = new Peer("222222", "pass2");
        Buddy b = list.findContact("222222");
        chat(list, b);
        b.executeMenuAction(123);
        TextBox box = (TextBox) shown();
        box.setString("Привет ");
        icq().commandAction(TextEditBox.smileysCommand, box);
        assertTrue(Phone.screen() instanceof CellPickerScreen);
        // The left soft key picks the first smiley, whose code is appended to the text.
        Phone.key(AppSettings.leftSoftKey);
        String text = box.getString();
        assertEquals("Привет " + SmileSet.codeOf(0), text);
        icq().commandAction(TextEditBox.okCommand, box);
        DataInputStream in = boris.expect(104);
        // A short before the sender's number is skipped.
        in.readShort();
        assertEquals("111111", in.readUTF());
        assertEquals(text, in.readUTF());
        // The open chat shows the own message, then a received one at once, read.
        Page page = ((MenuScreen) Phone.screen()).currentPage();
        // Each message takes two controls: 2 after sending, and 4 once the reply sits below.
        assertEquals(2, page.items.size());
        boris.send(104, "111111", "privet");
        waitUntil(() -> page.items.size() == 4 && ((UiControl) page.items.elementAt(3)).top > ((UiControl) page.items.elementAt(1)).top);
        assertEquals(0, b.getUnreadCount());

        Phone.key(AppSettings.rightSoftKey);
        // The right soft key leaves the chat for the messenger screen.
        assertTrue(Phone.screen() instanceof RefreshAction);
        boris.send(104, "111111", "Ответ");
        unreadFrom(list, "222222", 1);
        assertEquals(1, RefreshAction.countServicesWithUnread());
        chat(list, b);
        assertEquals(0, b.getUnreadCount());
        b.executeMenuAction(118);
        Form history = (Form) shown();
        // Own message under "< (hh:mm)", the received one under "> (hh:mm)".
        assertTrue(((StringItem) history.get(0)).getText().matches("< \\(\\d\\d:\\d\\d\\) "));
        assertTrue(((StringItem) history.get(2)).getText().matches("> \\(\\d\\d:\\d\\d\\) "));
        assertEquals("Ответ", ((StringItem) history.get(5)).getText());
        boris.close();
    }

    /** An update that keeps the only "not in list" contact in that group leaves it shown. */
    @Test
    public void strangerUpdatedIntoNotInListStaysShown() throws Exception {
        ContactList list = login("999999", "pass9", false);
        Peer gena = new Peer("444444", "pass4");
        gena.send(104, "999999", "привет");
        waitUntil(() -> list.findContact("444444") != null);
        gena.close();
        // Record order: number, name, int group id, status byte, then one more utf.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF("444444");
        d.writeUTF("Гена");
        d.writeInt(999999999);
        d.writeByte(1);
        d.writeUTF("");
        list.readAddContact(new DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())));
        assertEquals("Гена", list.findContact("444444").name);
        assertNotNull(list.findGroup(999999999));
    }

    @Test
    public void offlineMessageComesInHistoryAndStrangerIsNotInList() throws Exception {
        Peer boris = new Peer("222222", "pass2");
        boris.send(104, "333333", "пока тебя не было");
        // The 103 round trip follows the message on the same socket, so the close comes after its
        // reply.
        boris.send(103);
        boris.expect(103);
        boris.close();
        ContactList list = login("333333", "pass3", false);
        Buddy b = list.findContact("222222");
        assertEquals(1, b.getUnreadCount());
        String[] history = chat(list, b);
        assertTrue(history[0].contains("(оффлайн сообщение)"));
        assertEquals("пока тебя не было", history[1]);

        Peer igor = new Peer("999999", "pass9");
        igor.send(104, "333333", "кто я?");
        waitUntil(() -> list.findContact("999999") != null);
        Buddy stranger = list.findContact("999999");
        // A sender not in the list gets status 13 and group 999999999.
        assertEquals(13, stranger.getStatus());
        assertEquals(999999999, stranger.getGroupId());
        assertEquals("Не в списке", list.findGroup(999999999).name);
        igor.close();
    }
}
