package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class ItemList extends ContactList {
    
    SortedVector items;
    SortedVector entries;
	
	protected ContactList delegate;
    
    private int selectedIndex;
    
    public ItemList(MessengerService parent, DataInputStream in) throws IOException {
        super(parent, in);
        
        this.selected = (items.size() > 0) ? (Buddy) items.elementAt(0) : null;
    }
    
    public ItemList(MessengerService parent) {
        super(parent);
    }
	
	/**
	 * When a delegate exists it is returned as is, not copied. Otherwise groups are copied first,
	 * then contacts, and the selection is remapped by name through findContact, which compares
	 * user ids.
	 */
	public final ContactList duplicate() {
		if (this.delegate != null) {
			return this.delegate;
		}
		
		ItemList dupl = createMenu();
		dupl.setCapacity(this.entries.size());
		for (int i = 0; i < this.entries.size(); i++) {
			GroupItem gi = (GroupItem) this.entries.elementAt(i);
			dupl.addGroup(gi.groupId, gi.name, gi.index);
		}
		
		dupl.reserveGroups(this.items.size());
		for (Enumeration e = this.items.elements(); e.hasMoreElements(); ) {
			Object obj = e.nextElement();
			if (obj != null) {
				dupl.addContact((Buddy) obj);
			}
		}
		
		dupl.selected = (this.selected != null) ? dupl.findContact(this.selected.getName()) : null;
		
		return dupl;
	}
    
    public ItemList(GroupedItemList menu) {
        super(menu);
        
        if (menu != null) {
            Buddy selectedItem = menu.getCurrentContact();
            int totalItemCount = 0;
            
            setCapacity(menu.groups.size());
            for (int i = 0; i < menu.groups.size(); i++) {
                ItemCategory group = (ItemCategory) menu.groups.elementAt(i);
                
                GroupItem item = new GroupItem(parent, group.groupId, group.name, group.index);
                entries.addSorted(item);
                
                totalItemCount += group.getItemCount();
            }
            
            reserveGroups(totalItemCount);
            for (int i = 0; i < menu.groups.size(); i++) {
                ItemCategory group = (ItemCategory) menu.groups.elementAt(i);
                Enumeration e = group.getItems().elements();
                while (e.hasMoreElements()) {
                    Buddy item = (Buddy) e.nextElement();
                    items.addSorted(item);
                }
            }
            // Looked up once all are in, as each sorted insert may shift the contact.
            if (selectedItem != null) {
                selectedIndex = items.indexOf(selectedItem);
            }
            
            Item selected = (Item) menu.selected;
            if (selected == null || !selected.isGroup()) {
                this.selected = selected;
            } else {
                this.selected = (Item) ((ItemCategory) selected).getItem(0);
            }
        }
    }
	
	protected final void setCapacity(int count) {
		entries = new SortedVector(count, (byte) 1);
    }
	
	protected final void reserveGroups(int count) {
		// With a delegate, the items vector is built with mode -127 instead of 1.
		items = new SortedVector(count, (this.delegate != null) ? (byte) -127 : (byte) 1);
	}
	
	protected final GroupItem addGroup(int groupId, String name, int expanded) {
		GroupItem group = new GroupItem(this.parent, groupId, name, expanded);
		entries.addSorted(group);
		return group;
	}
    
    /**
     * With a delegate, only items with unread messages are kept locally, and every new user is
     * forwarded to the delegate. Without one, everything is added, including null.
     */
    public final void addContact(Buddy item) {
		if (this.delegate != null) {
			if (item != null) {
				if(item.getUnreadCount() > 0) {
					this.items.addSorted(item);
				}
				if (!this.delegate.containsContact(item.userId)) {
					this.delegate.addContact(item);
				}
			}
		} else {
			this.items.addSorted(item);
		}
    }
    
    public final boolean hasContacts() {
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
        for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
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
	
	protected final boolean addContactEntry(String userId, String name, int groupId, byte status) {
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
	
	protected final boolean removeGroupAt(int groupId) {
        GroupItem group = findGroup(groupId);
        
        // Walks backwards so that a removal does not shift an unvisited element into slot i.
        for (int i = items.size() - 1; i >= 0; i--) {
            Buddy item = (Buddy) items.elementAt(i);
            if (item.getGroupId() == groupId) {
                items.removeElement(item);
            }
        }
        
        return entries.removeElement(group);
    }
	
	protected final SortedVector getContacts() {
		return this.entries;
	}
    
    /**
     * A negative destGroupId removes the group's contacts. Otherwise they are moved, but only if
     * the destination group exists. Returns how many were affected.
     */
    protected final int indexOf(int groupId, int destGroupId) {
        int nEntries = 0;
        
        GroupItem group = this.findGroup(groupId);
        if (group != null) {
            GroupItem destGroup = ((destGroupId < 0) ? null : this.findGroup(destGroupId));
            
            for (int i = items.size() - 1; i >= 0; i--) {
                Buddy item = (Buddy) items.elementAt(i);
                if (item.groupId == groupId) {
                    if (destGroupId < 0) {
                        items.removeElementAt(i);
                        nEntries++;
                    } else if (destGroup != null) {
                        item.groupId = destGroupId;
                        nEntries++;
                    }
                }
            }
        }
        
        return nEntries;
    }

	protected final ContactList getParentList() {
		return this.delegate;
	}
	
    public final ContactList asList() {
		return this.getRoot();
	}
    
	/**
	 * With a delegate, this list stays the result and the delegate is collapsed to its root.
	 * Otherwise it is wrapped in a new GroupedItemList. Either way, the grouped choice (false) is
	 * saved in slot 17 plus the service type.
	 */
	public final ContactList getRoot() {
		ContactList result;
		if (this.delegate != null) {
			this.delegate = this.delegate.getRoot();
			
			result = this;
		} else {
			result = new GroupedItemList(this);
		}
        
        RecordStorage.saveBoolean("YappStorage", 17 + this.parent.getServiceType(), false);
		
		return result;
	}
	
    protected final int groupIndex(String nickname) {
        int nEntries = 0;
        
        for (int i = items.size() - 1; i >= 0; i--) {
            Buddy item = (Buddy) items.elementAt(i);
            if (item.getUserId().equals(nickname)) {
                items.removeElementAt(i);
                nEntries++;
            }
        }
        
        return nEntries;
    }
	
	public final Enumeration items(boolean forSend) {
		return this.items.elements();
	}
    
    public final Item getCurrent() {
        // Past the end (after removals) gives null, so paint calls ensureLoaded to move back.
        if (selectedIndex >= items.size()) return null;
        return (Item) items.elementAt(selectedIndex);
    }
    
    protected final Item getDefaultSelection() {
        return items.getItem(0);
    }
    
    public final boolean movePrev() {
        int startingIndex = selectedIndex;
        if (items.size() == 0) return false;
        
        // Wraps around and stops on the first item needing attention, or back at the start.
        do {
            if (selectedIndex <= 0) {
                selectedIndex = items.size() - 1;
            } else {
                selectedIndex--;
            }
        } while (!getCurrent().needsAttention() && startingIndex != selectedIndex); 
        
        return (startingIndex != selectedIndex) ? true : false;
    }
    
    public final boolean moveNext() {
        int startingIndex = selectedIndex;
        if (items.size() == 0) return false;
        
        do {
            selectedIndex++;
            if (selectedIndex >= items.size()) {
                selectedIndex = 0;
            }
        } while (!getCurrent().needsAttention() && startingIndex != selectedIndex);
        
        return (startingIndex != selectedIndex) ? true : false;
    }
    
    protected final boolean isAtFirst() {
        return (selectedIndex <= 0) ? true : false;
    }
    
    protected final boolean isAtLast() {
        return (selectedIndex >= items.size() - 1) ? true : false;
    }
            
    protected final MenuItem layoutItems(Graphics g) {
        // A top row removed from the list gives way to the first one.
        if (selected != null && findContact(((Buddy) selected).userId) != selected) {
            selected = getDefaultSelection();
        }
        paintContacts(g, items, 5, NavigationScreen.getContentTop() - scrollOffset, selectedIndex, selected != null);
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
    
    public final void onItemAction(PositionListener target) {
        for (int i = 0; i < items.size(); i++) {
            Object p = items.getItem(i);
            if (p == target) {
                selectedIndex = i;
            }
        }
        
        refreshSelection();
    }
    
    protected final void ensureLoaded() {
        // search backwards, then forwards, for an item that needs attention
        int index = selectedIndex;
        
        // Searches backwards first, then forwards from the current index. If nothing needs
        // attention, the selection is left unchanged.
        while (index >= 0 && (index >= items.size() || items.elementAt(index) == null || !((Item) items.elementAt(index)).needsAttention())) {
            --index;
        }
        if (index < 0) {
            index = selectedIndex;
            while (index < items.size() && (items.elementAt(index) == null || !((Item) items.elementAt(index)).needsAttention())) {
                ++index;
            }
            if (index >= items.size()) {
                return;
            }
        }
        selectedIndex = index;
    }
    
    public final GroupItem getGroup(int index) {
        return (GroupItem) entries.elementAt(index);
    }
    
    public final ContactList getCurrentGroupsRoot() {
        return null;
    }
    
    public final BaseScreen toBase() {
        if (this.delegate != null) {
			this.delegate = this.delegate.asList();
			
			return this;
		}
		
		return super.toBase();
    }
}
