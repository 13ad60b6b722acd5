/*
 * Keeps one group object per byte id in a static registry, so every CheckItem created with the
 * same id shares the same list of items. getGroup first checks a one-entry cache of the group it
 * returned last, then searches the registry, and creates and registers the group if it is not
 * found. Groups and their items are never removed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class RadioGroup {
    
    private static final Vector groups = new Vector();
    
    /**
     * Consecutive lookups for the same id, as when building one radio set, return this entry
     * without searching the registry.
     */
    private static RadioGroup lastGroup;
    
    private final byte groupId;
    
    private final Vector items;
    
    private RadioGroup(final byte groupId) {
        super();
        
        this.items = new Vector();
        
        this.groupId = groupId;
    }
    
    public static RadioGroup getGroup(final byte groupId) {
        if ((lastGroup == null) || (lastGroup.groupId != groupId)) {
            Enumeration e = RadioGroup.groups.elements();
            while (e.hasMoreElements()) {
                RadioGroup entry;
                if ((entry = (RadioGroup) e.nextElement()).groupId != groupId) {
                } else {
                    lastGroup = entry;
                    break;
                }
            }
            
            // A failed search leaves lastGroup pointing at a group with a different id, so this
            // second check decides whether a new group is needed.
            if ((lastGroup == null) || (lastGroup.groupId != groupId)) {
                RadioGroup.lastGroup = new RadioGroup(groupId);
                RadioGroup.groups.addElement(RadioGroup.lastGroup);
            }
        }
        
        return RadioGroup.lastGroup;
    }
    
    final void addItem(final CheckItem item) {
        // The contains check keeps a repeated addItem call from listing the same item twice.
        if (!items.contains(item)) {
            items.addElement(item);
        }
    }
    
    public final void uncheckAll() {
        Enumeration e = items.elements();
        while (e.hasMoreElements())
            ((CheckItem) e.nextElement()).checked = false;
    }
    
}
