package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Provides buddy group functionality.
 */
public class GroupItem extends Item {
    final int groupId;
    String name;
    private boolean expanded = true;

    public GroupItem(MessengerService service, int groupId, String name, int level) {
        super(service);
        super.level = level;
        this.groupId = groupId;
        this.name = name;
    }

    public final int compareByGroupId(Item other) {
        // Compares in reverse order (other minus this), so higher group ids sort first. Large ids
        // of opposite sign can overflow the subtraction.
        return ((GroupItem) other).groupId - groupId;
    }

    public final boolean sameGroup(Item other) {
        // The cast is safe only because isGroup() is checked first; null never matches.
        return (other != null && other.isGroup() &&
                groupId == ((GroupItem) other).groupId);
    }

    public final MenuItem buildMenu() {
        MenuItem menu = new MenuItem("Pazhosch menu");
        menu.addChild(BaseScreen2.defaultMenuItem);

        MenuItem group = new MenuItem("Группа");
        group.addChild(renameGroupItem);

        // Only top-level groups (level 0) get a delete entry in the menu.
        if (level == 0) {
            group.addChild(deleteGroupItem);
        }

        group.addChild(groupInfoItem);
        menu.addChild(group);

        MenuItem add = new MenuItem("Добавить");
        add.addChild(addContactItem);
        add.addChild(addGroupItem);
        menu.addChild(add);

        menu.addChild(toolsItem);

        menu.addChild(new MenuItem("Настройки", Packet.action((short) 52)));

        menu.addChild(new MenuItem("Помощь", Packet.action((short) 96)));
        return menu;
    }

    public final void citeMessage() {
    }

    public void applyTo(Buddy target) {
        // The buddy's level takes the group id, which makes the buddy a member of this group.
        target.level = groupId;
    }

    public final boolean needsAttention() {
        return true;
    }

    public final int getLevel() {
        // Returns the group id rather than the nesting level set in the constructor.
        return groupId;
    }

    void decorate(Alert alert) {
    }

    public final Displayable buildInfoAlert() {
        Alert alert = new Alert("Группа: " + name + " (" + groupId + ")");
        decorate(alert);
        alert.addCommand(closeCommand);
        return alert;
    }

    protected final Displayable createGroupChoice() {
        return null;
    }

    public final void clearEntries() {
    }

    public final Displayable requestInfo() {
        return null;
    }

    public final String getName() {
        return name;
    }

    public final void toggleExpanded() {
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

    public final Displayable buildRenameForm() {
        // Group names are limited to 25 characters, with no input constraints.
        TextBox tb = new TextBox("Переименовать группу ", name, 25, 0);
        tb.addCommand(cancelCommand);
        tb.addCommand(okCommand);
        return tb;
    }

    public final Displayable createGroupList() {
        return null;
    }

    public final Displayable buildDeleteAlert() {
        Alert alert = new Alert("Удалить группу " + name + "?");
        alert.addCommand(cancelCommand);
        alert.addCommand(deleteCommand);
        return alert;
    }

    public final void renameOnServer(String name) {
        Packet p = service.createPacket((short) 112);
        p.writeInt(groupId);
        p.writeString(name);
        NetworkSender.send(p);
    }

    public final void assignGroup(int newGroup) {
    }

    public final void sendGroupId(int newGroup) {
    }

    public final void removeFromList(int globalId, byte spam) {
        Packet p = service.createPacket((short) 111);
        p.writeInt(groupId);
        // The -1 in the second int slot refers to no single buddy, so the request targets the
        // group as a whole; globalId is ignored.
        p.writeInt(-1);
        p.writeByte(spam);
        NetworkSender.send(p);
    }
}
