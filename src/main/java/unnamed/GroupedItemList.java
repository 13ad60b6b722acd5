package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public final class GroupedItemList extends ContactList
{
    SortedVector groups;
    private int groupIndex;
    private int itemIndex;
    private int contentHeight;
	
    public GroupedItemList(final MessengerService service, final DataInputStream stream) throws IOException
	{
        super(service, stream);
        selected = getGroup2(0);
    }
    
    public GroupedItemList(final ItemList legacy)
	{
        super(legacy);
        Item current = legacy.getCurrent();
        SortedVector src_groups = legacy.entries;
        SortedVector src_contacts = legacy.items;
        int group_qty = src_groups.size();
        SortedVector out_vectors[];
        out_vectors = new SortedVector[group_qty];
        for (int i = 0; i < group_qty; i++) {
            // Initial capacity is twice the average contacts per group; group_qty 0 would divide
            // by zero.
            out_vectors[i] = new SortedVector((src_contacts.size() << 1) / group_qty, (byte) 1);
        }
        for (int i = 0; i < src_contacts.size(); ++i)
		{
            Buddy element = (Buddy)src_contacts.elementAt(i);
            boolean out = true;
            for (int pos = 0; pos < group_qty; ++pos)
			{
                GroupItem group = (GroupItem)src_groups.elementAt(pos);
                if (element.getGroupId() == group.groupId)
				{
                    if (element.matches(current))
					{
                        groupIndex = pos;
                    }
                    out_vectors[pos].addSorted(element);
                    out = false;
					break;
                }
            }
            // Contacts of unknown groups go to the first group
            if (out) {
                out_vectors[0].addSorted(element);
            }
        }
        // The index is looked up once all are in, as each sorted insert may shift the contact.
        if (current != null) {
            itemIndex = out_vectors[groupIndex].indexOf(current);
        }
        setCapacity(group_qty);
        for (int pos = 0; pos < group_qty; pos++) {
            groups.addSorted(new ItemCategory((GroupItem)src_groups.elementAt(pos), out_vectors[pos]));
        }
        selected = legacy.selected;
    }
    
    public final ContactList duplicate()
	{
        ItemList copy;
        (copy = createMenu()).setCapacity(groups.size());
        // Eight slots per group are reserved on the copy.
        copy.reserveGroups(groups.size() << 3);
        for(int i = 0; i < groups.size(); i++)
        {
            ItemCategory group;
            if((group = getGroup2(i)) != null)
            {
                Enumeration enumsrc = group.getItems().elements();
                do
                {
                    if(!enumsrc.hasMoreElements()) {
                        break;
                    }
                    Object buddy;
                    if((buddy = enumsrc.nextElement()) != null) {
                        copy.addContact((Buddy)buddy);
                    }
                } while(true);
            }
        }
        // Only a contact selection carries over, matched by name; a group selection becomes null.
        copy.selected = selected == null || selected.isGroup() ? null : copy.findContact(selected.getName());
        return copy;
    }
    
    protected final void setCapacity(final int capacity)
	{
        groups = new SortedVector(capacity, (byte) 1);
    }
    
    protected final void reserveGroups(final int capacity)
	{
    }
    
    protected final GroupItem addGroup(final int groupId, final String name, final int memberQty)
	{
        ItemCategory category = new ItemCategory(parent, groupId, name, memberQty);
        // An existing group with the same identity is replaced in place so its position is kept;
        // the replacement drops the old members.
        final int index = groups.indexOf(category);
        if (index >= 0)
		{
            groups.removeElementAt(index);
            groups.insertItem(category, index);
        }
		else {
            groups.addSorted(category);
        }
        return category;
    }
    
    public final void addContact(final Buddy contact)
	{
		// Iterate over groups
        final Enumeration entries = groups.elements();
        // Group ids of 0 or below skip the search and go straight to the fallback.
        if (contact.groupId > 0)
		{
			/*
			 * Find group by groupId
			 * and add entry
			 */
			while (entries.hasMoreElements())
			{
		        ItemCategory group;
		        group = (ItemCategory)entries.nextElement();
				if (group.groupId == contact.groupId)
				{
					group.addEntry(contact);
	                return;
	            }
	        }
		}
		
		// This id routes to the default group; any unmatched id falls to group 0, which must
		// exist.
		if (contact.groupId == 999999999) {
            ((ItemCategory) getDefaultGroup()).addEntry(contact);
        }
		else {
			getGroup2(0).addEntry(contact);
        }
	}
	
    public final boolean hasContacts()
	{
		return true;
	}
	
    public final Buddy findContact(final String userId)
	{
		Buddy item;
		for (int i=0; i < groups.size(); ++i) {
			
			ItemCategory group;
			group = getGroup2(i);
			if((item = group.findItemByName(userId)) != null) {
				return item;
			}
		}
		return null;
	}
	
    protected final GroupItem findGroup(final int groupId)
	{
		for (int i=0; i < groups.size(); ++i)
		{
			ItemCategory group;
			group = getGroup2(i);
			if (group.groupId == groupId) {
				return group;
			}
		}
		return null;
	}
	
    public final Item getCurrent()
	{
		ItemCategory current_group;
		if( (current_group = currentGroup()) == null) {
			return null;
		}
		else if (itemIndex < 0) {
			return current_group;
		}
		else {
			return getCurrentContact();
		}
	}
	
    public final Buddy getCurrentContact()
	{
		ItemCategory current_group;
		if( (current_group = currentGroup()) == null) {
			return null;
		}
		else {
			return current_group.getItem(itemIndex);
		}
	}
	
    private ItemCategory currentGroup()
	{
		return getGroup2(groupIndex);
	}
	
    public final ItemCategory getGroup2(final int groupIndex)
	{
		if (groupIndex >= 0 && groupIndex < groups.size()) {
			return (ItemCategory)groups.elementAt(groupIndex);
		}
		else {
			return null;
		}
	}
	
    protected final Enumeration items(final boolean all)
	{
		return new GLItemEnumerator(this);
	}
	
    protected final Item getDefaultSelection()
	{
		ItemCategory group;
		if ( (group = getGroup2(0)) == null) {
			return null;
		}
		else {
			return group.getItem(0);
		}
	}
	
    protected final int moveContactTo(final Buddy contact, final GroupItem target)
	{
		ItemCategory source;
        source = (ItemCategory) findGroup(contact.getGroupId());
        ItemCategory destination;
		destination = (ItemCategory) target;
		
        // Source group must exist for the contact's current id, or this throws.
        source.removeItemByName(contact.getUserId());
        destination.addEntry(contact);
		
        // Returns the new group id after updating the contact.
        return contact.groupId = target.groupId;
    }
	
    protected final boolean removeGroupAt(final int groupId)
	{
        return groups.removeElement(findGroup(groupId));
    }
	
    public final boolean movePrev()
	{
        // A negative groupIndex means nothing selected yet; the first move selects the first
        // group.
        if(groupIndex < 0)
        {
            groupIndex = 0;
            itemIndex = 0;
        } 
		else if(itemIndex < -1)
        {
            itemIndex = -1;
        } 
		else
        {
            boolean flag;
            ItemCategory group;
            if((group = currentGroup()) != null && group.isExpanded() && itemIndex >= 0)
            {
                flag = false;
            }
            else
            {
                // Leaving a group header wraps to the last group and lands on its last item when
                // expanded.
                if(groupIndex <= 0)
                    groupIndex = groups.size() - 1;
                else
                    groupIndex--;
                group = currentGroup();
                itemIndex = group == null || !group.isExpanded() ? -1 : group.getSize() - 1;
                flag = true;
            }
            // Step back over entries that cannot be selected
            do
            {
                if(flag)
                {
                    // Stops on a header or an item that needsAttention; other items are skipped.
                    if(itemIndex < 0 || getCurrent() == null || getCurrent().needsAttention())
                        break;
                    flag = false;
                } else
                {
                    itemIndex--;
                    flag = true;
                }
            } while(true);
        }
        return true;
    }
	
    public final boolean moveNext()
	{		
        if(groupIndex < 0)
        {
            itemIndex = 0;
            groupIndex = 0;
        } 
		else
        {
            ItemCategory group = currentGroup();
            if(group != null)
                do
                    itemIndex++;
                while(itemIndex < group.getSize() && getCurrent() != null && !getCurrent().needsAttention());
            // Collapsed or exhausted groups move to the next group's header, wrapping to 0.
            if(group == null || !group.isExpanded() || itemIndex >= group.getSize())
            {
                groupIndex++;
                if(groupIndex >= groups.size())
                    groupIndex = 0;
                itemIndex = -1;
            }
        }
        return true;
    }
	
    protected final boolean isAtFirst()
	{
        return groupIndex == 0 && itemIndex == -1;
    }
	
    protected final boolean isAtLast()
	{
        int last = groups.size() - 1;
        // An empty group list (last is -1) counts as being at its end.
        return last < 0 || groupIndex >= last && itemIndex >= ((ItemCategory)groups.elementAt(last)).getItemCount() - 1;
    }
	
    protected final MenuItem layoutItems(final Graphics g)
	{
        MenuItem menu = null;
        int y = BaseScreen2.getContentTop() - scrollOffset;
        // A top row removed from the list gives way to the first group.
        if (selected != null && selected != (selected.isGroup() ? (Item) findGroup(((GroupItem) selected).groupId) : findContact(((Buddy) selected).userId))) {
            selected = getGroup2(0);
        }
        // Nothing is drawn until the selected entry has been reached
        boolean flag = selected != null;
        int total_height = 0;
        int items_height = parent.getIconHeight() < AppMain.getFontHeight() ? AppMain.getFontHeight() : (int) parent.getIconHeight();
        for(int j = 0; j < groups.size(); j++)
        {			
            ItemCategory group;
			if( (group = getGroup2(j)) == null) {
				continue;
			}
			
            int box_paint_color = Colors.getColor(16);
			
            if(flag && group == selected) {
				flag = false;
			}
			
			if (y < BaseScreen2.getContentBottom() - AppMain.tabBarImage.getHeight())
			{
				if (!flag)
				{
					if (groupIndex == j)
					{
						if (itemIndex < 0)
						{
							g.setColor(Colors.getColor(78));
							g.fillRect(0, y, AppMain.screenWidth - 1, items_height);
							menu = group.buildMenu();
							box_paint_color = Colors.getColor(16);
						}
						else
						{
							Buddy contact;
							if( (contact = group.getItem(itemIndex)) != null) {
								menu = contact.buildMenu();
							}
						}
					}
					
					// Icon 1 for an expanded group, 2 for a collapsed one with unread messages, else 0
					int icon_id;
					try
					{
						if (!group.isExpanded())
						{
							
							final Enumeration contacts = group.getItems().elements();
							for(icon_id = 0; contacts.hasMoreElements();)
							{
								final Buddy contact;
								if((contact = (Buddy)contacts.nextElement()).getUnreadCount() > 0)
								{
									icon_id = 2;
									break;
								}
							}
						}
						else {
							icon_id = 1;
						}
						g.drawImage(parent.getGroupIcon(icon_id), 5, y, 0);
					} 
					catch(Exception exception) { }
					int count = group.getItemCount();
					int unread_slots;
					unread_slots = group.countSelected();
					AppMain.drawText(g, 5 + parent.getIconWidth() + 2, y, ((GroupItem) group).name + " (" + unread_slots + "/" + count + ")", box_paint_color);
					y += getItemHeight();
				}
				if (group.isExpanded())
				{
					final int indent = 5 + parent.getIconWidth();
					y = paintContacts(g, group.getItems(), indent, y, groupIndex != j ? -1 : itemIndex, flag);
					int match;
					if(((match = group.indexOfMatch(selected)) >= 0) && flag) {
						flag = false;
					}
					
				}
			}
			
            // total_height counts all rows, drawn or not, and feeds getContentHeight.
            total_height += getItemHeight();
            if(group.isExpanded()) {
                total_height += getItemHeight() * group.getItemCount();
			}
        }
		
        contentHeight = total_height;
        AppMain.currentScreen.paintScrollbar(g);
        return menu;
    }
    public final int getContentHeight()
	{
        return contentHeight;
    }
	
    public final int getScrollPos()
	{
        final Enumeration entries = items(true);
        int result = 0;
		
        while (entries.hasMoreElements())
		{
            Item item;
            if((item = (Item) entries.nextElement()) == selected)
			{
				// Position is the selected entry's pixel offset plus the scroll; 0 when not found.
				return result + scrollOffset;
			}
			else {
				result += getItemHeight();
			}
        }
		
        return 0;
    }
	
    protected final void ensureLoaded()
	{
        ItemCategory group = currentGroup();
		
        // Walks back to the nearest existing group if groupIndex points past the end.
        do
        {
            if(group != null || groupIndex <= 0) {
				break;
			}
			
			groupIndex--;
			group = currentGroup();
			itemIndex = group == null || !group.isExpanded() ? -1 : group.getItemCount() - 1;
        } while(true);
		
        // Then moves the item index back to a header or an entry that needsAttention.
        do
        {
            if(itemIndex < 0 || (getCurrent() != null && getCurrent().needsAttention())) {
                break;
			}
			itemIndex--;
        } while(true);
    }
	
    public final GroupItem getGroup(final int index)
	{
        return getGroup2(index);
    }
	
    public final ContactList getRoot()
	{
        return this;
    }
	
    public final ContactList asList()
	{
        ItemList result;
		result = new ItemList(this);
        // Storing this flag records the flat-list choice per service type (key 17 + type).
        RecordStorage.saveBoolean("YappStorage", 17 + parent.getServiceType(), true);
        return result;
    }
	
    protected final boolean containsContact(final String userId)
	{
        for (int i = 0; i<groups.size(); ++i) {
			if (getGroup2(i).findItemByName(userId) != null) {
				return true;
			}
		}
		return false;
    }
	
    protected final boolean addContactEntry(final String userId, final String name, final int groupId, final byte status)
	{
        Buddy old = null;
        ItemCategory old_category = null;
        for(int i = 0; i < groups.size(); i++)
        {
            ItemCategory group;
            Buddy contact = (Buddy)(group = getGroup2(i)).findItemByName(userId);
			
			// remember the target category and the contact found in it
            if(group.groupId == groupId)
            {
                old_category = group;
                if(contact != null)
                    old = contact;
            }
			
			if (contact != null)
			{
				if (old == null) {
					old = contact;
				}
				group.removeItemByName(userId);
			}
			
        }
		
		ItemCategory c;
		// An emptied default group is removed from the list, unless it is the target.
		if ((c = (ItemCategory) getDefaultGroup()).getItemCount() == 0 && c != old_category) {
			groups.removeElement(c);
		}
				
		// Nothing to do if category was not found
        if(old_category == null) {
			return false;
		}
		
        // Returns true only when a new contact was created.
        if(old == null)
		{
			old_category.addEntry(new Buddy(parent, userId, name, groupId, status));
            return true;
        } 
		else
        {
            old.name = name;
            // Status 13 is never overwritten by an update.
            if(old.status != 13) {
				old.status = status;
			}
			old.groupId = groupId;
            old_category.addEntry(old);
            return false;
        }
    }
	
    protected final int groupIndex(final String userId)
	{
        int i = 0;
        for (int j = 0; j < groups.size(); ++j)
        {
            ItemCategory group;
            if((group = getGroup2(j)).removeItemByName(userId)) {
				++i;
			}
        }
        return i;
    }
	
    protected final SortedVector getContacts()
	{
        return groups;
    }
	
    protected final int indexOf(final int fromGroupId, final int toGroupId)
	{
		ItemCategory src, dst;
		src = (ItemCategory) findGroup(fromGroupId);
		dst = toGroupId < 0? null : (ItemCategory) findGroup(toGroupId);
		
		int i = 0;
		if (src != null)
		{
			// Walks backwards so that a removal does not skip the element after it.
			for(int j = src.getSize() - 1; j >= 0; j--)
			{
				final Buddy contact = src.getItem(j);
				if(src.getItems().removeElement(contact))
				{
					if(dst != null) {
						dst.addEntry(contact);
					}
					i++;
				}
			}
		}
		
		return i;
	}
	
    public final void onItemAction(final PositionListener selectedItem)
	{
		outter:
        for (int i = 0; i < groups.size(); i++)
		{
            ItemCategory g;
			if( (g = (ItemCategory) getGroup2(i)) == selectedItem)
			{
				groupIndex = i;
				itemIndex = -1;
				break outter;
			}
			else
            {			
                 for (int j = 0; j<g.getItemCount(); j++)
				 {
					 if (g.getItem(j) == selectedItem)
					 {
						 groupIndex = i;
						 itemIndex = j;
					 	 break outter;
					 }
				 }
            }
        }
		
        // Called after the selection indexes are updated, so it sees the new position.
        refreshSelection();
    }
}
