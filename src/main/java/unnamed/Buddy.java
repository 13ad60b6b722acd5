package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

/**
 * Контакт в контакт-листе сервиса
 */
public final class Buddy extends Item {
    /**
     * Названия статусов; позиция в списке - код статуса (пакет 107)
     */
    static final String[] STATUS_NAMES = {"Не в сети", "В сети", "Свободен для чата", "Отошёл",
            "Недоступен", "Занят", "Не беспокоить", "Невидимый"};

    /**
     * Идентификатор пользователя (UIN)
     */
    String userId;

    /**
     * Имя контакта
     */
    String name;

    /**
     * Идентификатор группы
     */
    int groupId;

    /**
     * Статус, он же номер иконки статуса
     */
    byte status;

    /**
     * История сообщений (ChatMessage)
     */
    private final Vector history = new Vector();

    public Buddy(MessengerService service, String userId, String name, int groupId, byte status) {
        super(service);
        this.userId = userId;
        this.name = name;
        this.groupId = groupId;
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public byte getStatus() {
        return status;
    }

    public Image getIcon() {
        // The status value doubles as the index of the icon.
        return owner.getStatusIcon(status);
    }

    /**
     * @return Число непрочитанных сообщений
     */
    public int getUnreadCount() {
        int count = 0;
        for (int i = 0; i < history.size(); i++) {
            if (!((ChatMessage) history.elementAt(i)).read) {
                count++;
            }
        }
        return count;
    }

    /**
     * Добавляет сообщение в историю
     *
     * @param message Сообщение
     */
    public void addMessage(ChatMessage message) {
        history.addElement(message);
        // activate titles the chat page with this buddy's own name String, so == tells its chat from a namesake's
        Page page = owner.chatView == AppMain.currentScreen ? ((MenuScreen) owner.chatView).currentPage() : null;
        if (page != null && page.title == name) {
            // A message shown at once counts as read and is not added to owner.unread.
            message.read = true;
            Vector entries = message.getEntries();
            for (int j = 0; j < entries.size(); j++) {
                page.addItem((UiControl) entries.elementAt(j));
            }
            page.relayout();
            BaseScreen2.repaintNeeded = true;
        }
        if (!message.read) {
            // owner.unread grows only for messages not shown at once; activate and clearHistory
            // take back this contact's share.
            owner.unread++;
        }
    }

    /**
     * Отправляет сообщение этому контакту (пакет 104)
     *
     * @param text Текст сообщения
     */
    public void sendMessage(String text) {
        // Payload: the contact's userId, then the text.
        Packet p = owner.createPacket(ProtocolHandler.MESSAGES);
        p.writeString(userId);
        p.writeString(text);
        NetworkSender.enqueue(p);
    }

    public int compareWith(Item other) {
        // SortedVector puts the new item before the first element this is greater than, so a
        // positive result for a smaller name gives alphabetical order.
        return ((Buddy) other).name.toLowerCase().compareTo(name.toLowerCase());
    }

    public int compareByUnread(Item other) {
        // More unread messages come first.
        return getUnreadCount() - ((Buddy) other).getUnreadCount();
    }

    public boolean matches(Item other) {
        // Groups never match; contacts match by userId alone, whatever their name.
        return other != null && !other.isGroup() && userId.equals(((Buddy) other).userId);
    }

    public MenuItem buildMenu() {
        MenuItem menu = new MenuItem("Меню");
        menu.addChild(BaseScreen2.mainMenu);
        menu.addChild(writeItem);

        MenuItem user = new MenuItem("Пользователь");
        user.addChild(renameItem);
        user.addChild(infoItem);
        user.addChild(historyItem);
        user.addChild(deleteItem);
        user.addChild(moveToGroupItem);
        user.addChild(addToListItem);
        menu.addChild(user);

        MenuItem add = new MenuItem("Добавить");
        add.addChild(addUserItem);
        add.addChild(addGroupItem);
        menu.addChild(add);

        // Offers detach for an attached contact, attach otherwise.
        menu.addChild(owner.attachedContacts.contains(this) ? detachItem : attachItem);
        menu.addChild(clearHistoryItem);
        menu.addChild(quoteItem);
        menu.addChild(myStatusItem);

        menu.addChild(new MenuItem("Настройки", Packet.buildHeaderPacket(ProtocolHandler.SETTINGS)));
        menu.addChild(new MenuItem("Помощь", Packet.buildHeaderPacket(ProtocolHandler.HELP)));
        return menu;
    }

    public boolean isVisible() {
        // Offline contacts with nothing unread are hidden while record 16 is set.
        return !(MessengerService.isHideOffline() && status == 0 && getUnreadCount() == 0);
    }

    protected Displayable createRenameScreen() {
        TextBox tb = new TextBox("Переименовать пользователя ", name, 50, javax.microedition.lcdui.TextField.ANY);
        tb.addCommand(cancelCmd);
        tb.addCommand(renameCmd);
        return tb;
    }

    protected Displayable createGroupSelectScreen() {
        return createGroupList(moveCmd);
    }

    protected Displayable createAddToListScreen() {
        return createGroupList(sendRequestCmd);
    }

    /**
     * Список групп в порядке getScreen().getGroup(i), с командой {@code cmd}
     */
    private Displayable createGroupList(Command cmd) {
        List list = new List("Выберите группу", List.IMPLICIT);
        SortedVector groups = getScreen().getGroups();
        for (int i = 0; i < groups.size(); i++) {
            // List positions follow the order of getGroups(), so a selected index maps back to the
            // same group.
            list.append(((GroupItem) groups.elementAt(i)).name, null);
        }
        list.addCommand(cancelCmd);
        list.addCommand(cmd);
        return list;
    }

    protected Displayable createDeleteScreen() {
        Alert alert = new Alert("Удалить пользователя " + name + "?");
        alert.addCommand(cancelCmd);
        alert.addCommand(deleteCmd);
        return alert;
    }

    protected Displayable createInfoScreen() {
        Alert alert = new Alert("Пользователь: " + name + " (" + userId + ")");
        alert.addCommand(acceptCmd);
        return alert;
    }

    protected Displayable createHistoryScreen() {
        // Each message as the chat shows it: its header ("< (hh:mm)" own, "> (hh:mm)" received,
        // or the date of an offline one), then its text.
        Form form = new Form("История сообщений");
        for (int i = 0; i < history.size(); i++) {
            Vector entries = ((ChatMessage) history.elementAt(i)).getEntries();
            for (int j = 0; j < entries.size(); j++) {
                String text = ((UiControl) entries.elementAt(j)).getText();
                if (text != null) {
                    form.append(text);
                }
            }
        }
        form.addCommand(acceptCmd);
        return form;
    }

    public void clearHistory() {
        // Taken from owner.unread before the messages go, so the total stays in step.
        owner.unread -= getUnreadCount();
        history.removeAllElements();
    }

    public void quoteMessage() {
        // Quotes the last message received from this contact (own messages have outgoing set).
        String quote = "";
        // Newest first; the quote stays empty when nothing was received.
        for (int i = history.size() - 1; i >= 0; i--) {
            ChatMessage message = (ChatMessage) history.elementAt(i);
            if (!message.outgoing) {
                quote = message.getPreview();
                break;
            }
        }
        write(quote);
    }

    /**
     * Открывает окно сообщения этому контакту; его команды получает owner
     *
     * @param text Начальный текст
     */
    void write(String text) {
        // Remembers the recipient; the text box's commands go to owner.
        owner.chatTarget = userId;
        TextBox textBox = new TextBox(name, text, 1024, javax.microedition.lcdui.TextField.ANY);
        textBox.addCommand(TextEditBox.okCommand);
        textBox.addCommand(TextEditBox.smileysCommand);
        textBox.addCommand(TextEditBox.cancelCommand);
        textBox.setCommandListener(owner);
        Yapp.display.setCurrent(textBox);
    }

    protected void setName(String newValue) {
        name = newValue;
    }

    protected void sendRequest(int groupId) {
        getScreen().addContactToGroup(userId, groupId);
    }

    protected void moveToGroup(int groupId) {
        Packet p = owner.createPacket(ProtocolHandler.MOVE_CONTACT);
        p.writeString(userId);
        p.writeInt(groupId);
        NetworkSender.enqueue(p);
    }

    protected void removeContacts(int listId, byte addMode) {
        Packet p = owner.createPacket(ProtocolHandler.DELETE_CONTACT);
        p.writeString(userId);
        p.writeByte(addMode);
        NetworkSender.enqueue(p);
    }

    protected void sendRename(String newName) {
        Packet p = owner.createPacket(ProtocolHandler.RENAME_CONTACT);
        p.writeString(userId);
        p.writeString(newName);
        NetworkSender.enqueue(p);
    }

    /**
     * Открывает переписку: все сообщения помечаются прочитанными и показываются на одной странице
     */
    public void activate() {
        // Must run before the loop marks the messages read, since getUnreadCount counts only
        // unread ones.
        owner.unread -= getUnreadCount();
        Page page = new Page(name);
        for (int i = 0; i < history.size(); i++) {
            ChatMessage message = (ChatMessage) history.elementAt(i);
            message.read = true;
            Vector entries = message.getEntries();
            for (int j = 0; j < entries.size(); j++) {
                page.addItem((UiControl) entries.elementAt(j));
            }
        }
        // Laid out once, after all entries are in.
        page.relayout();
        MenuScreen view = new MenuScreen(0, null);
        view.addItem(page);
        view.setMenu(buildMenu());
        owner.setView(view);
    }

    public boolean isGroup() {
        return false;
    }
}
