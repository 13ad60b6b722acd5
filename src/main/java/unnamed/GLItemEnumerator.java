package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the rows of a GroupedItemList in display order: each group, then the members of an
 * expanded group that are visible (hidden offline contacts are skipped, as paintContacts
 * skips them).
 */
final class GLItemEnumerator implements Enumeration {
    private final GroupedItemList list;
    private int groupIndex = 0;
    /**
     * Next member index in the current group; -1 while its header is still to come.
     */
    private int itemIndex = -1;
    private Item next;

    GLItemEnumerator(GroupedItemList list) {
        this.list = list;
        // The first row is fetched here so hasMoreElements answers without moving on.
        next = advance();
    }

    public boolean hasMoreElements() {
        return next != null;
    }

    public Object nextElement() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        Item current = next;
        next = advance();
        return current;
    }

    private Item advance() {
        ItemCategory group;
        // getCategory gives null past the last group, which ends the walk.
        while ((group = list.getCategory(groupIndex)) != null) {
            if (itemIndex < 0) {
                itemIndex = 0;
                return group;
            }
            // A collapsed group, or one whose members are used up, moves on to the next header.
            if (group.isExpanded() && itemIndex < group.getItemCount()) {
                Buddy member = group.getItem(itemIndex++);
                if (member.isVisible()) {
                    return member;
                }
            } else {
                groupIndex++;
                itemIndex = -1;
            }
        }
        return null;
    }
}
