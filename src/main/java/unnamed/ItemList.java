package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class ItemList extends ContactList {
    
    SortedVector items;
    SortedVector groups;
	
	/**
	 * The list this unread-only view was made from; null for a plain flat list.
	 */
	protected ContactList fullList;
    
    private int selectedIndex;
    
    public ItemList(MessengerService owner, DataInputStream in) throws IOException {
        super(owner, in);
        
        this.topItem = (items.size() > 0) ? (Buddy) items.elementAt(0) : null;
    }
    
    public ItemList(MessengerService owner) {
        super(owner);
    }
	
	/**
	 * When fullList is set it is returned as is, not copied. Otherwise groups are copied first,
	 * then contacts, and the selection is remapped by name through findContact, which compares
	 * user ids.
	 */
	public final ContactList toggleUnreadOnly() {
		if (this.fullList != null) {
			return this.fullList;
		}
		
		ItemList copy = createUnreadOnlyList();
		copy.initGroups(this.groups.size());
		for (int i = 0; i < this.groups.size(); i++) {
			GroupItem group = (GroupItem) this.groups.elementAt(i);
			copy.addGroup(group.groupId, group.name, group.level);
		}
		
		copy.initContacts(this.items.size());
		for (Enumeration e = this.items.elements(); e.hasMoreElements(); ) {
			Object contact = e.nextElement();
			if (contact != null) {
				copy.addContact((Buddy) contact);
			}
		}
		
		copy.topItem = (this.topItem != null) ? copy.findContact(this.topItem.getName()) : null;
		
		return copy;
	}
    
    public ItemList(GroupedItemList grouped) {
        super(grouped);
        
        if (grouped != null) {
            Buddy current = grouped.getCurrentContact();
            int totalItemCount = 0;
            
            initGroups(grouped.groups.size());
            for (int i = 0; i < grouped.groups.size(); i++) {
                ItemCategory group = (ItemCategory) grouped.groups.elementAt(i);
                
                GroupItem item = new GroupItem(owner, group.groupId, group.name, group.level);
                groups.addSorted(item);
                
                totalItemCount += group.getItemCount();
            }
            
            initContacts(totalItemCount);
            for (int i = 0; i < grouped.groups.size(); i++) {
                ItemCategory group = (ItemCategory) grouped.groups.elementAt(i);
                Enumeration e = group.getItems().elements();
                while (e.hasMoreElements()) {
                    Buddy item = (Buddy) e.nextElement();
                    items.addSorted(item);
                }
            }
            // Looked up once all are in, as each sorted insert may shift the contact.
            if (current != null) {
                selectedIndex = items.indexOf(current);
            }
            
            Item firstRow = grouped.topItem;
            if (firstRow == null || !firstRow.isGroup()) {
                this.topItem = firstRow;
            } else {
                this.topItem = ((ItemCategory) firstRow).getItem(0);
            }
        }
    }
	
	protected final void initGroups(int count) {
		groups = new SortedVector(count, (byte) 1);
    }
	
	protected final void initContacts(int count) {
		// With fullList set, the items vector is built with mode -127 instead of 1.
		items = new SortedVector(count, (this.fullList != null) ? (byte) -127 : (byte) 1);
	}
	
	protected final GroupItem addGroup(int groupId, String name, int level) {
		GroupItem group = new GroupItem(this.owner, groupId, name, level);
		groups.addSorted(group);
		return group;
	}
    
    /**
     * With fullList set (the unread-only view), only items with unread messages are kept locally,
     * and every new user is forwarded to fullList. Without it, everything is added, including null.
     */
    public final void addContact(Buddy item) {
		if (this.fullList != null) {
			if (item != null) {
				if(item.getUnreadCount() > 0) {
					this.items.addSorted(item);
				}
				if (!this.fullList.containsContact(item.userId)) {
					this.fullList.addContact(item);
				}
			}
		} else {
			this.items.addSorted(item);
		}
    }
    
    public final boolean isGrouped() {
        return false;
    }
    
    public final Buddy findContact(String userId) {
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            Buddy item = (Buddy) e.nextElement();
            if (item.getUserId().equals(userId)) {
                return item;
            }
        }
        
        return null;
    }
    
    protected final GroupItem findGroup(int groupId) {
        for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            GroupItem group = (GroupItem) e.nextElement();
            if (group.groupId == groupId) {
                return group;
            }
        }
        
        return null;
    }
	
	protected final boolean containsContact(String userId) {
		for (int i = 0; i < items.size(); i++) {
			Buddy item = (Buddy) items.elementAt(i);
			if (item.getUserId().equals(userId)) {
				return true;
			}
		}
		
		return false;
	}
	
	protected final boolean addOrUpdateContact(String userId, String name, int groupId, byte status) {
		Buddy item = (this.findContact(userId));
		if (item == null) {
			this.getOrAddContact(userId, name, groupId, status);
			return true;
		}
		
		item.name = name;
		item.groupId = groupId;
		item.status = status;
		
		return false;
	}
	
	protected final int moveContactTo(Buddy item, GroupItem group) {
		return (item.groupId = group.groupId);
	}
	
	protected final boolean removeGroup(int groupId) {
        GroupItem group = findGroup(groupId);
        
        // Walks backwards so that a removal does not shift an unvisited element into slot i.
        for (int i = items.size() - 1; i >= 0; i--) {
            Buddy item = (Buddy) items.elementAt(i);
            if (item.getGroupId() == groupId) {
                items.removeElement(item);
            }
        }
        
        return groups.removeElement(group);
    }
	
	protected final SortedVector getGroups() {
		return this.groups;
	}
    
    /**
     * A negative destGroupId removes the group's contacts. Otherwise they are moved, but only if
     * the destination group exists. Returns how many were affected.
     */
    protected final int emptyGroup(int groupId, int destGroupId) {
        int count = 0;
        
        GroupItem group = this.findGroup(groupId);
        if (group != null) {
            GroupItem destGroup = ((destGroupId < 0) ? null : this.findGroup(destGroupId));
            
            for (int i = items.size() - 1; i >= 0; i--) {
                Buddy item = (Buddy) items.elementAt(i);
                if (item.groupId == groupId) {
                    if (destGroupId < 0) {
                        items.removeElementAt(i);
                        count++;
                    } else if (destGroup != null) {
                        item.groupId = destGroupId;
                        count++;
                    }
                }
            }
        }
        
        return count;
    }

	protected final ContactList getFullList() {
		return this.fullList;
	}
	
    public final ContactList toOtherLayout() {
		return this.toGrouped();
	}
    
	/**
	 * With fullList set, this list stays the result and fullList is turned grouped.
	 * Otherwise it is wrapped in a new GroupedItemList. Either way, the grouped choice (false) is
	 * saved in slot 17 plus the service type.
	 */
	public final ContactList toGrouped() {
		ContactList result;
		if (this.fullList != null) {
			this.fullList = this.fullList.toGrouped();
			
			result = this;
		} else {
			result = new GroupedItemList(this);
		}
        
        RecordStorage.saveBoolean("YappStorage", 17 + this.owner.getServiceType(), false);
		
		return result;
	}
	
    protected final int removeContact(String userId) {
        int removed = 0;
        
        for (int i = items.size() - 1; i >= 0; i--) {
            Buddy item = (Buddy) items.elementAt(i);
            if (item.getUserId().equals(userId)) {
                items.removeElementAt(i);
                removed++;
            }
        }
        
        return removed;
    }
	
	public final Enumeration items(boolean all) {
		return this.items.elements();
	}
    
    public final Item getCurrent() {
        // Past the end (after removals) gives null, so paint calls ensureCurrentShown to move back.
        if (selectedIndex >= items.size()) return null;
        return (Item) items.elementAt(selectedIndex);
    }
    
    protected final Item getDefaultTopItem() {
        return items.getItem(0);
    }
    
    public final boolean movePrev() {
        int startingIndex = selectedIndex;
        if (items.size() == 0) return false;
        
        // Wraps around and stops on the first visible item, or back at the start.
        do {
            if (selectedIndex <= 0) {
                selectedIndex = items.size() - 1;
            } else {
                selectedIndex--;
            }
        } while (!getCurrent().isVisible() && startingIndex != selectedIndex); 
        
        return startingIndex != selectedIndex;
    }
    
    public final boolean moveNext() {
        int startingIndex = selectedIndex;
        if (items.size() == 0) return false;
        
        do {
            selectedIndex++;
            if (selectedIndex >= items.size()) {
                selectedIndex = 0;
            }
        } while (!getCurrent().isVisible() && startingIndex != selectedIndex);
        
        return startingIndex != selectedIndex;
    }
    
    protected final boolean isAtFirst() {
        return selectedIndex <= 0;
    }
    
    protected final boolean isAtLast() {
        return selectedIndex >= items.size() - 1;
    }
            
    protected final MenuItem paintItems(Graphics g) {
        // A top row removed from the list gives way to the first one.
        if (topItem != null && findContact(((Buddy) topItem).userId) != topItem) {
            topItem = getDefaultTopItem();
        }
        paintContacts(g, items, 5, BaseScreen2.getContentTop() - scrollOffset, selectedIndex, topItem != null);
        AppMain.currentScreen.paintScrollbar(g);
        // The menu is taken from the item at selectedIndex, none while that is past the end.
        return (selectedIndex >= items.size()) ? null : ((Buddy) items.elementAt(selectedIndex)).buildMenu();
    }
    
    public final int getContentHeight() {
        return items.size() * getItemHeight();
    }
    
    public final int getScrollPos() {
        return selectedIndex * getItemHeight();
    }
    
    public final void selectItem(PositionListener target) {
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i) == target) {
                selectedIndex = i;
            }
        }
        
        scrollToCurrent();
    }
    
    protected final void ensureCurrentShown() {
        // search backwards, then forwards, for a visible item
        int index = selectedIndex;
        
        // Searches backwards first, then forwards from the current index. If nothing is
        // visible, the selection is left unchanged.
        while (index >= 0 && (index >= items.size() || items.elementAt(index) == null || !((Item) items.elementAt(index)).isVisible())) {
            --index;
        }
        if (index < 0) {
            index = selectedIndex;
            while (index < items.size() && (items.elementAt(index) == null || !((Item) items.elementAt(index)).isVisible())) {
                ++index;
            }
            if (index >= items.size()) {
                return;
            }
        }
        selectedIndex = index;
    }
    
    public final GroupItem getGroup(int index) {
        return (GroupItem) groups.elementAt(index);
    }
    
    public final ContactList getCurrentGroupsRoot() {
        return null;
    }
    
    public final BaseScreen toggleLayout() {
        if (this.fullList != null) {
			this.fullList = this.fullList.toOtherLayout();
			
			return this;
		}
		
		return super.toggleLayout();
    }
}
