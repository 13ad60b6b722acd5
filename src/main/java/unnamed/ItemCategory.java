/*
 * Holds one group's contacts as a sorted list of Buddy entries, inheriting the group's owner, id,
 * name and level, and answers lookups by index, user id or match, plus counts of all and of online
 * members. A category either wraps an existing group with a list the caller supplies or starts
 * with an empty list of its own.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;

public final class ItemCategory extends GroupItem {
    /**
     * Copies the owner, group id, name and level of the given group. Leaves items unset until the
     * public wrapping constructor assigns it.
     */
    private ItemCategory(GroupItem group) {
        super(group.owner, group.groupId, group.name, group.getLevel());
    }

    /**
     * The given list is stored by reference, so this category and the caller share the same list
     * object.
     */
    public ItemCategory(GroupItem group, SortedVector items) {
        this(group);
        this.items = items;
    }

    public ItemCategory(MessengerService service, int groupId, String name, int level) {
        super(service, groupId, name, level);
        items = new SortedVector(8, (byte)1);
    }

    /**
     * An index outside 0..size-1 yields null rather than an exception.
     */
    public Buddy getItem(int i) {
        return i >= 0 && i < items.size() ? (Buddy)items.elementAt(i) : null;
    }

    /**
     * Linear scan that returns the first Buddy whose user id equals the argument, or null when
     * none does.
     */
    public Buddy findContact(String userId) {
        for(int i = 0; i < items.size(); ++i) {
            Buddy el = getItem(i);
            if (el.getUserId().equals(userId)) {
                return el;
            }
        }

        return null;
    }

    public int indexOfMatch(Item element) {
        for(int i = 0; i < items.size(); ++i) {
            if (element.matches(getItem(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Passes on whatever findContact returns, which is null when no contact has this user id.
     */
    public boolean removeContact(String userId) {
        return items.removeElement(findContact(userId));
    }

    public int getItemCount() {
        // A category built by the private constructor alone has no list yet, and counts as zero
        // here.
        return items == null ? 0 : items.size();
    }

    public SortedVector getItems() {
        return items;
    }

    /**
     * The contact is placed at its sorted position and then re-tagged with this category's group
     * id.
     */
    public void addContact(Buddy item) {
        items.addSorted(item);
        item.groupId = groupId;
    }

    /**
     * A contact counts as online when its status is anything other than 0.
     */
    public int countOnline() {
        int count = 0;

        for(Enumeration e = items.elements(); e.hasMoreElements();) {
            Buddy item = (Buddy)e.nextElement();
            if (item.getStatus() != 0) {
                ++count;
            }
        }

        return count;
    }

    public String toString() {
        return name + " (" + items.size() + ")";
    }

    protected void decorate(Alert alert) {
        alert.setString("Количество пользователей: " + getItemCount());
    }

    private SortedVector items;
}
