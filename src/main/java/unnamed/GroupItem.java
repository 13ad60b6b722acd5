/*
 * A contact-list entry for one group of a messenger service. It keeps the group's id and name, and
 * whether it is expanded. It builds the group's menu and its info, rename and delete screens.
 * Rename and delete requests go out as packets built by the owning service's createPacket and
 * queued on NetworkSender. Several item actions do nothing or return null for groups.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Provides buddy group functionality.
 */
public class GroupItem extends Item {
    final int groupId;
    String name;
    /**
     * Starts true, so a new group shows its members until the first activate() call.
     */
    private boolean expanded = true;

    public GroupItem(MessengerService service, int groupId, String name, int level) {
        super(service);
        super.level = level;
        this.groupId = groupId;
        this.name = name;
    }

    /**
     * Returns the other id minus this id; with this as group 3 and other as group 5 the result is
     * 2. The cast throws ClassCastException for any item that is not a GroupItem.
     */
    public final int compareWith(Item other) {
        return ((GroupItem) other).groupId - groupId;
    }

    public final boolean matches(Item other) {
        // The isGroup() test runs before the cast, so null or a non-group item gives false instead
        // of an exception.
        return (other != null && other.isGroup() &&
                groupId == ((GroupItem) other).groupId);
    }

    public final MenuItem buildMenu() {
        MenuItem menu = new MenuItem("Pazhosch menu");
        menu.addChild(BaseScreen2.mainMenu);

        MenuItem group = new MenuItem("Группа");
        group.addChild(renameItem);

        // Only groups at level 0 get the delete entry; nested groups can only be renamed or
        // inspected.
        if (level == 0) {
            group.addChild(deleteItem);
        }

        group.addChild(infoItem);
        menu.addChild(group);

        MenuItem add = new MenuItem("Добавить");
        add.addChild(addUserItem);
        add.addChild(addGroupItem);
        menu.addChild(add);

        MenuItem tools = new MenuItem("Инструменты");
        tools.addChild(clearItem);
        tools.addChild(myStatusItem);
        menu.addChild(tools);

        menu.addChild(new MenuItem("Настройки", Packet.buildHeaderPacket(ProtocolHandler.SETTINGS)));

        menu.addChild(new MenuItem("Помощь", Packet.buildHeaderPacket(ProtocolHandler.HELP)));
        return menu;
    }

    public final void quoteMessage() {
    }

    public void applyTo(Buddy target) {
        // The buddy's level takes this group's id; its groupId is left as it is.
        target.level = groupId;
    }

    public final boolean isVisible() {
        return true;
    }

    protected final int getGroupId() {
        return groupId;
    }

    void decorate(Alert alert) {
    }

    public final Displayable createInfoScreen() {
        Alert alert = new Alert("Группа: " + name + " (" + groupId + ")");
        decorate(alert);
        alert.addCommand(acceptCmd);
        return alert;
    }

    protected final Displayable createGroupSelectScreen() {
        return null;
    }

    public final void clearHistory() {
    }

    public final Displayable createHistoryScreen() {
        return null;
    }

    public final String getName() {
        return name;
    }

    public final void activate() {
        // Each call flips the state, so the first activation collapses the group and the second
        // expands it again.
        expanded = !expanded;
    }

    public final boolean isGroup() {
        return true;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return name + " #" + groupId;
    }

    public final Displayable createRenameScreen() {
        // The box is prefilled with the current name and limited to 25 characters; TextBox throws
        // IllegalArgumentException if that name is already longer.
        TextBox tb = new TextBox("Переименовать группу ", name, 25, TextField.ANY);
        tb.addCommand(cancelCmd);
        tb.addCommand(renameCmd);
        return tb;
    }

    public final Displayable createAddToListScreen() {
        return null;
    }

    public final Displayable createDeleteScreen() {
        Alert alert = new Alert("Удалить группу " + name + "?");
        alert.addCommand(cancelCmd);
        alert.addCommand(deleteCmd);
        return alert;
    }

    public final void sendRename(String name) {
        // The packet holds the service byte written by createPacket, then the group id, then the
        // new name. The local name is left unchanged; setName does that separately.
        Packet p = owner.createPacket(ProtocolHandler.RENAME_GROUP);
        p.writeInt(groupId);
        p.writeString(name);
        NetworkSender.enqueue(p);
    }

    public final void moveToGroup(int newGroup) {
    }

    public final void sendRequest(int newGroup) {
    }

    public final void removeContacts(int listId, byte mode) {
        Packet p = owner.createPacket(ProtocolHandler.DELETE_GROUP);
        p.writeInt(groupId);
        // The -1 in the second int slot refers to no single buddy, so the request targets the
        // group as a whole; listId is ignored.
        p.writeInt(-1);
        p.writeByte(mode);
        NetworkSender.enqueue(p);
    }
}
