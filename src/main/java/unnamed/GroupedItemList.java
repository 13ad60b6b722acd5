/*
 * Keeps contacts split into ItemCategory groups held in a sorted vector, with a two-level
 * selection: groupIndex picks the group and itemIndex the contact inside it, where -1 stands for
 * the group header. It is built from a stream through the base class or by regrouping a flat
 * ItemList, and it converts to a flat or an unread-only list by copying contacts. The navigation
 * methods move that pair across headers and the visible contacts of expanded groups, wrapping
 * between the last and the first group. paintItems draws rows from topItem down and records the
 * total height that getContentHeight reports.
 */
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
    /**
     * Set on each paintItems pass and returned by getContentHeight.
     */
    private int contentHeight;
	
    public GroupedItemList(final MessengerService owner, final DataInputStream stream) throws IOException
	{
        super(owner, stream);
        // The first group's header becomes the top row.
        topItem = getCategory(0);
    }
    
    public GroupedItemList(final ItemList flat)
	{
        super(flat);
        // The current selection is taken before regrouping so it can be found again in the new
        // groups.
        Item current = flat.getCurrent();
        SortedVector src_groups = flat.groups;
        SortedVector src_contacts = flat.items;
        int group_qty = src_groups.size();
        SortedVector out_vectors[];
        out_vectors = new SortedVector[group_qty];
        for (int i = 0; i < group_qty; i++) {
            // Each group starts with room for twice the average contacts per group: 20 contacts in
            // 4 groups give 10.
            out_vectors[i] = new SortedVector((src_contacts.size() << 1) / group_qty, (byte) 1);
        }
        for (int i = 0; i < src_contacts.size(); ++i)
		{
            Buddy element = (Buddy)src_contacts.elementAt(i);
            boolean no_group = true;
            for (int pos = 0; pos < group_qty; ++pos)
			{
                GroupItem group = (GroupItem)src_groups.elementAt(pos);
                // A contact goes into the first group whose id equals its own.
                if (element.getGroupId() == group.groupId)
				{
                    if (element.matches(current))
					{
                        groupIndex = pos;
                    }
                    out_vectors[pos].addSorted(element);
                    no_group = false;
					break;
                }
            }
            // Contacts of unknown groups go to the first group
            if (no_group) {
                out_vectors[0].addSorted(element);
            }
        }
        // The index is looked up once all are in, as each sorted insert may shift the contact.
        if (current != null) {
            itemIndex = out_vectors[groupIndex].indexOf(current);
        }
        // The groups vector is created fresh, and each category wraps its source GroupItem
        // together with its sorted contacts.
        initGroups(group_qty);
        for (int pos = 0; pos < group_qty; pos++) {
            groups.addSorted(new ItemCategory((GroupItem)src_groups.elementAt(pos), out_vectors[pos]));
        }
        // The same Buddy objects are moved into the new groups, so the flat list's top row still
        // points at an entry here.
        topItem = flat.topItem;
    }
    
    /**
     * Copies every non-null contact of every group into a list from createUnreadOnlyList, whose
     * addContact decides where each lands, with room for eight contacts per group. A top row that
     * is a contact is looked up by name in the copy; a group header as top row becomes null.
     */
    public final ContactList toggleUnreadOnly()
	{
        ItemList copy;
        (copy = createUnreadOnlyList()).initGroups(groups.size());
        copy.initContacts(groups.size() << 3);
        for(int i = 0; i < groups.size(); i++)
        {
            ItemCategory group;
            if((group = getCategory(i)) != null)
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
        copy.topItem = topItem == null || topItem.isGroup() ? null : copy.findContact(topItem.getName());
        return copy;
    }
    
    protected final void initGroups(final int capacity)
	{
        groups = new SortedVector(capacity, (byte) 1);
    }
    
    protected final void initContacts(final int capacity)
	{
    }
    
    /**
     * A category that equals an existing one replaces it at the same index without re-sorting; any
     * other is inserted in sorted order.
     */
    protected final GroupItem addGroup(final int groupId, final String name, final int level)
	{
        ItemCategory category = new ItemCategory(owner, groupId, name, level);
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
        // Ids of 0 or below skip the search and fall straight to the checks below.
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
					group.addContact(contact);
	                return;
	            }
	        }
		}
		
		// This id routes to the "not in list" group; any unmatched id falls to group 0, which must
		// exist.
		if (contact.groupId == 999999999) {
            ((ItemCategory) getNotInListGroup()).addContact(contact);
        }
		else {
			getCategory(0).addContact(contact);
        }
	}
	
    public final boolean isGrouped()
	{
		return true;
	}
	
    /**
     * Groups are searched in order, so a userId present in several groups returns the copy in the
     * earliest group.
     */
    public final Buddy findContact(final String userId)
	{
		Buddy item;
		for (int i=0; i < groups.size(); ++i) {
			
			ItemCategory group;
			group = getCategory(i);
			if((item = group.findContact(userId)) != null) {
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
			group = getCategory(i);
			if (group.groupId == groupId) {
				return group;
			}
		}
		return null;
	}
	
    /**
     * An itemIndex of -1 means the group header is selected, so the group itself is returned.
     */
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
		return getCategory(groupIndex);
	}
	
    /**
     * Out-of-range indexes give null instead of throwing, and currentGroup relies on this when
     * groupIndex is past the end.
     */
    public final ItemCategory getCategory(final int index)
	{
		if (index >= 0 && index < groups.size()) {
			return (ItemCategory)groups.elementAt(index);
		}
		else {
			return null;
		}
	}
	
    /**
     * The all flag is ignored; the enumerator walks this list.
     */
    protected final Enumeration items(final boolean all)
	{
		return new GLItemEnumerator(this);
	}
	
    /**
     * Gives the first contact of the first group, or null when there is no group.
     */
    protected final Item getDefaultTopItem()
	{
		ItemCategory group;
		if ( (group = getCategory(0)) == null) {
			return null;
		}
		else {
			return group.getItem(0);
		}
	}
	
    /**
     * The source group is looked up by the contact's old groupId, so the removal must come before
     * groupId is reassigned; the new id is returned.
     */
    protected final int moveContactTo(final Buddy contact, final GroupItem target)
	{
		ItemCategory source;
        source = (ItemCategory) findGroup(contact.getGroupId());
        ItemCategory destination;
		destination = (ItemCategory) target;
		
        source.removeContact(contact.getUserId());
        destination.addContact(contact);
		
        return contact.groupId = target.groupId;
    }
	
    protected final boolean removeGroup(final int groupId)
	{
        return groups.removeElement(findGroup(groupId));
    }
	
    /**
     * A negative groupIndex selects the first contact of the first group, and an itemIndex below
     * -1 is reset to the header.
     */
    public final boolean movePrev()
	{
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
            boolean moved;
            ItemCategory group;
            // Inside an expanded group, on a contact, the loop below first decrements itemIndex;
            // otherwise the selection goes to the previous group, wrapping to the last one,
            // landing on its last contact if it is expanded or on its header.
            if((group = currentGroup()) != null && group.isExpanded() && itemIndex >= 0)
            {
                moved = false;
            }
            else
            {
                if(groupIndex <= 0)
                    groupIndex = groups.size() - 1;
                else
                    groupIndex--;
                group = currentGroup();
                itemIndex = group == null || !group.isExpanded() ? -1 : group.getItemCount() - 1;
                moved = true;
            }
            // Step back over entries that cannot be selected
            do
            {
                if(moved)
                {
                    // Stops on a header or a visible item; hidden items are skipped.
                    if(itemIndex < 0 || getCurrent() == null || getCurrent().isVisible())
                        break;
                    moved = false;
                } else
                {
                    itemIndex--;
                    moved = true;
                }
            } while(true);
        }
        return true;
    }
	
    /**
     * Skips hidden contacts going forward; a collapsed group, or running past the last contact,
     * moves on to the next group's header, wrapping to group 0.
     */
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
                while(itemIndex < group.getItemCount() && getCurrent() != null && !getCurrent().isVisible());
            if(group == null || !group.isExpanded() || itemIndex >= group.getItemCount())
            {
                groupIndex++;
                if(groupIndex >= groups.size())
                    groupIndex = 0;
                itemIndex = -1;
            }
        }
        return true;
    }
	
    /**
     * True only on the header of the first group.
     */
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
	
    protected final MenuItem paintItems(final Graphics g)
	{
        MenuItem menu = null;
        // Rows start at the content top, shifted up by the current scroll offset.
        int y = BaseScreen2.getContentTop() - scrollOffset;
        // A top row removed from the list gives way to the first group.
        if (topItem != null && topItem != (topItem.isGroup() ? (Item) findGroup(((GroupItem) topItem).groupId) : findContact(((Buddy) topItem).userId))) {
            topItem = getCategory(0);
        }
        // Nothing is drawn until the top item has been reached
        boolean skipping = topItem != null;
        int total_height = 0;
        // The highlight is as tall as the larger of the icon height and the font height.
        int items_height = owner.getIconHeight() < AppMain.getFontHeight() ? AppMain.getFontHeight() : owner.getIconHeight();
        for(int j = 0; j < groups.size(); j++)
        {			
            ItemCategory group;
			if( (group = getCategory(j)) == null) {
				continue;
			}
			
            int box_paint_color = Colors.getColor(16);
			
            // Skipping ends at the group that is the top row, so that header is drawn.
            if(skipping && group == topItem) {
				skipping = false;
			}
			
			// Rows at or below the content bottom, less the tab bar, are not drawn, but they still
			// count toward the height.
			if (y < BaseScreen2.getContentBottom() - AppMain.tabBarImage.getHeight())
			{
				if (!skipping)
				{
					// A selected header gets a filled background and the group's menu; a selected
					// contact supplies its own menu, and paintContacts draws its highlight.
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
								if(((Buddy)contacts.nextElement()).getUnreadCount() > 0)
								{
									icon_id = 2;
									break;
								}
							}
						}
						else {
							icon_id = 1;
						}
						g.drawImage(owner.getGroupIcon(icon_id), 5, y, 0);
					} 
					catch(Exception exception) { }
					int count = group.getItemCount();
					int online;
					online = group.countOnline();
					// The label shows online over total contacts, such as "name (3/10)".
					AppMain.drawText(g, 5 + owner.getIconWidth() + 2, y, group.name + " (" + online + "/" + count + ")", box_paint_color);
					y += getItemHeight();
				}
				if (group.isExpanded())
				{
					final int indent = 5 + owner.getIconWidth();
					// Groups that are not selected pass -1, so paintContacts highlights no contact
					// in them; the next free y comes back.
					y = paintContacts(g, group.getItems(), indent, y, groupIndex != j ? -1 : itemIndex, skipping);
					// Once the top row is found among this group's contacts, later groups are
					// drawn normally.
					if((group.indexOfMatch(topItem) >= 0) && skipping) {
						skipping = false;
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
        // The scrollbar is painted after contentHeight is set, so it uses the height from this
        // pass.
        AppMain.currentScreen.paintScrollbar(g);
        return menu;
    }
    public final int getContentHeight()
	{
        return contentHeight;
    }
	
    /**
     * Each entry before topItem adds one getItemHeight, so with rows 20 pixels high, a top row in
     * fourth place gives 60 plus scrollOffset.
     */
    public final int getScrollPos()
	{
        final Enumeration entries = items(true);
        int result = 0;
		
        while (entries.hasMoreElements())
		{
            if(entries.nextElement() == topItem)
			{
				// Position is the top item's pixel offset plus the scroll; 0 when not found.
				return result + scrollOffset;
			}
			else {
				result += getItemHeight();
			}
        }
		
        return 0;
    }
	
    protected final void ensureCurrentShown()
	{
        // While the current group is missing and groupIndex is above 0, the selection steps back a
        // group, landing on its last contact or its header.
        ItemCategory group = currentGroup();
		
        do
        {
            if(group != null || groupIndex <= 0) {
				break;
			}
			
			groupIndex--;
			group = currentGroup();
			itemIndex = group == null || !group.isExpanded() ? -1 : group.getItemCount() - 1;
        } while(true);
		
        // Then moves the item index back to a header or a visible entry.
        do
        {
            if(itemIndex < 0 || (getCurrent() != null && getCurrent().isVisible())) {
                break;
			}
			itemIndex--;
        } while(true);
    }
	
    public final GroupItem getGroup(final int index)
	{
        return getCategory(index);
    }
	
    public final ContactList toGrouped()
	{
        return this;
    }
	
    public final ContactList toOtherLayout()
	{
        ItemList result;
		result = new ItemList(this);
        // Stores true under a key derived from the service type before the flat ItemList built
        // from this one is returned.
        RecordStorage.saveBoolean("YappStorage", 17 + owner.getServiceType(), true);
        return result;
    }
	
    protected final boolean containsContact(final String userId)
	{
        for (int i = 0; i<groups.size(); ++i) {
			if (getCategory(i).findContact(userId) != null) {
				return true;
			}
		}
		return false;
    }
	
    /**
     * Removes userId from every group, remembering the group whose id matches groupId and
     * preferring the contact object found in it. That contact, or a new Buddy, is then added to
     * the target. The result is true only when a new Buddy is created, false when an existing one
     * is updated or no target exists.
     */
    protected final boolean addOrUpdateContact(final String userId, final String name, final int groupId, final byte status)
	{
        Buddy existing = null;
        ItemCategory target = null;
        for(int i = 0; i < groups.size(); i++)
        {
            ItemCategory group;
            Buddy contact = (group = getCategory(i)).findContact(userId);
			
			// remember the target category and the contact found in it
            if(group.groupId == groupId)
            {
                target = group;
                if(contact != null)
                    existing = contact;
            }
			
			if (contact != null)
			{
				if (existing == null) {
					existing = contact;
				}
				group.removeContact(userId);
			}
			
        }
		
		ItemCategory default_group;
		// An emptied "not in list" group is removed from the list, unless it is the target.
		if ((default_group = (ItemCategory) getNotInListGroup()).getItemCount() == 0 && default_group != target) {
			groups.removeElement(default_group);
		}
				
		// Nothing to do if category was not found
        if(target == null) {
			return false;
		}
		
        if(existing == null)
		{
			target.addContact(new Buddy(owner, userId, name, groupId, status));
            return true;
        } 
		else
        {
            existing.name = name;
            // A status of 13 is kept as it is; every other status is overwritten.
            if(existing.status != 13) {
				existing.status = status;
			}
			existing.groupId = groupId;
            target.addContact(existing);
            return false;
        }
    }
	
    /**
     * Returns how many groups the contact was removed from.
     */
    protected final int removeContact(final String userId)
	{
        int removed = 0;
        for (int j = 0; j < groups.size(); ++j)
        {
            if(getCategory(j).removeContact(userId)) {
				++removed;
			}
        }
        return removed;
    }
	
    protected final SortedVector getGroups()
	{
        return groups;
    }
	
    /**
     * A negative toGroupId drops the contacts instead of moving them; a missing source gives 0,
     * and otherwise the count of removed contacts is returned.
     */
    protected final int emptyGroup(final int fromGroupId, final int toGroupId)
	{
		ItemCategory src, dst;
		src = (ItemCategory) findGroup(fromGroupId);
		dst = toGroupId < 0? null : (ItemCategory) findGroup(toGroupId);
		
		int count = 0;
		if (src != null)
		{
			// Walks backwards so that a removal does not skip the element after it.
			for(int j = src.getItemCount() - 1; j >= 0; j--)
			{
				final Buddy contact = src.getItem(j);
				if(src.getItems().removeElement(contact))
				{
					if(dst != null) {
						dst.addContact(contact);
					}
					count++;
				}
			}
		}
		
		return count;
	}
	
    public final void selectItem(final PositionListener selectedItem)
	{
		// The labelled break ends both loops at the first identity match. A header match selects
		// that header; no match leaves the selection as it was, but it is still scrolled into
		// view.
		outter:
        for (int i = 0; i < groups.size(); i++)
		{
            ItemCategory group;
			if( (group = getCategory(i)) == selectedItem)
			{
				groupIndex = i;
				itemIndex = -1;
				break outter;
			}
			else
            {			
                 for (int j = 0; j<group.getItemCount(); j++)
				 {
					 if (group.getItem(j) == selectedItem)
					 {
						 groupIndex = i;
						 itemIndex = j;
					 	 break outter;
					 }
				 }
            }
        }
		
        scrollToCurrent();
    }
}
