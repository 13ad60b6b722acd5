/*
 * Keeps a scrollable list of contacts and groups and applies the server's contact-list updates to
 * it. Subclasses supply storage, grouping and cursor movement through the abstract methods. This
 * class builds scrolling, hit-testing, painting and the stream readers on top of them. topItem and
 * scrollOffset are the shared scroll state: scrollToCurrent, scrollTo and getItemAt write or read
 * them, and paintContacts starts drawing at topItem. A list may have a full list behind it;
 * getOrAddContact and readMessages then share one Buddy object between both lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public abstract class ContactList extends BaseScreen {
  /**
   * Pixels by which topItem is shifted up. It is 0 after any move that sets a new top item.
   */
  protected int scrollOffset;
  final MessengerService owner;
  /**
   * First item drawn at the top of the view; null until scrolling or painting picks one.
   */
  Item topItem;
    
  public abstract ContactList toggleUnreadOnly();
  protected abstract void initGroups(int capacity);
  protected abstract void initContacts(int capacity);
  protected abstract GroupItem addGroup(int id, String name, int level);
  protected abstract int emptyGroup(int groupId, int destGroupId);
  protected abstract void addContact(Buddy item);
    
  /**
   * Reuses the full list's item for the same id so both lists share one object; without a full
   * list a fresh item is created.
   */
  final Buddy getOrAddContact(String id, String name, int groupId, byte status) {
    final ContactList list = this.getFullList();
    Buddy item;
    if (list != null) {
      if (list.containsContact(id)) {
	item = list.findContact(id);
      } else {
	item = new Buddy(this.owner, id, name, groupId, status);
	list.addContact(item);
      }
    } else {
      item = new Buddy(this.owner, id, name, groupId, status);
    }
    // The item is always added to this list, even when it was found in the full list.
    this.addContact(item);
    return item;
  }
    
  public abstract boolean isGrouped();
  public abstract Buddy findContact(String id);
  protected abstract GroupItem findGroup(int groupId);
  public abstract Item getCurrent();
  protected abstract Enumeration items(boolean withEmpty);
    
  /**
   * Counts the visible items from the first of the top item or the current one to the other. A
   * negative count means the current item is above the top, so it becomes the top; otherwise the
   * top moves down just enough to keep current on screen.
   */
  public final void scrollToCurrent() {
    if (this.topItem == null)
      this.topItem = this.getDefaultTopItem();
    // Passing true includes empty entries, so positions match what getItemAt and scrollTo walk.
    Enumeration rows = this.items(true);
    Item start = null;
    Item end = null;
    final Item currentItem = this.getCurrent();
    int count = 0;
    int distance = 0;
    // Count the visible items between the first visible item and the current one
    while (rows.hasMoreElements()) {
      final Item item = (Item)rows.nextElement();
      // Until topItem or the current item is seen, items are only scanned; the one met first
      // becomes start and the other becomes end. When both are the same item, end is never met
      // again and distance stays 0.
      if (start == null) {
	if (item == this.topItem) {
	  start = item;
	  end = currentItem;
	}
	if (item == currentItem) {
	  start = currentItem;
	  end = this.topItem;
	}
	continue;
      }
      if (item.isVisible()) count++;
      if (item == end) {
	// The sign records the direction: negative when current comes before the top item.
	distance = end == this.topItem ? -count : count;
	break;
      }
    }
    if (distance < 0) {
      this.topItem = this.getCurrent();
      this.scrollOffset = 0;
      return;
    }
    // Rows by which current lies past the last row that fits. Example: screenHeight 320, font 20,
    // item height 22 gives 300 / 22 = 13 rows; a distance of 15 gives 15 - 13 + 1 = 3.
    final int rowsPast = distance - (AppMain.screenHeight - AppMain.getFontHeight()) / this.getItemHeight() + 1;
    if (rowsPast > 0) {
      rows = this.items(true);
      Item item = null;
      // steps stays -1 until the old top item is found. Visible items after it are then counted,
      // and the loop stops on the visible item reached when steps equals rowsPast. With rowsPast 3
      // that is the fourth visible item after the old top. If the enumeration runs out first, the
      // last item becomes the top.
      int steps = -1;
      while (rows.hasMoreElements()) {
	item = (Item)rows.nextElement();
	if (steps < 0) {
	  if (item == this.topItem) steps = 0;
	  continue;
	}
	if (!item.isVisible()) continue;
	if (steps == rowsPast) break;
	steps++;
      }
      if (item != null) {
	this.topItem = item;
	this.scrollOffset = 0;
      }
    }
  }
    
  protected abstract Item getDefaultTopItem();
    
  /**
   * Returns what movePrev reports, but always rescrolls so the new current item stays in view.
   */
  public final boolean selectPrevious() {
    boolean moved = this.movePrev();
    this.scrollToCurrent();
    return moved;
  }
    
  protected abstract boolean movePrev();
    
  protected final void onFire() {
    final Item item = this.getCurrent();
    if (item != null) item.activate();
  }
    
  public final boolean selectNext() {
    boolean moved = this.moveNext();
    this.scrollToCurrent();
    return moved;
  }
    
  protected abstract boolean moveNext();
    
  /**
   * Steps the cursor until it reaches a contact with unread messages, or comes back to the
   * starting item. Null items and groups are passed over. Returns true only when the cursor
   * stopped on a different item.
   */
  public final boolean moveToUnread(boolean backward) {
    final Item current = this.getCurrent();
    Item item;
    do {
      if (backward) this.movePrev();
      else this.moveNext();
      item = this.getCurrent();
    } while (item != current && (item == null || item.isGroup() || ((Buddy)item).getUnreadCount() == 0));
    this.scrollToCurrent();
    if (item != current) return true;
    return false;
  }
    
  /**
   * Moves the cursor up to |steps| places and returns the signed count. The move that lands on the
   * first item (or, going forward, on the last or first) ends the loop and is not counted.
   * Example: from the second item with steps -3, one movePrev reaches the first item and 0 is
   * returned. From the first item, exactly one movePrev is made and -1 is returned.
   */
  public final int moveBy(int steps) {
    int moved = 0;
    if (steps < 0) {
      if (!this.isAtFirst()) {
	while (moved > steps) {
	  this.movePrev();
	  if (this.isAtFirst()) break;
	  moved--;
	}
      } else {
	this.movePrev();
	moved--;
      }
    }
    if (steps > 0) {
      if (!this.isAtLast()) {
	while (moved < steps) {
	  this.moveNext();
	  // isAtFirst is checked as well, so a forward move that lands back on the first item stops
	  // the loop.
	  if (this.isAtLast() || this.isAtFirst()) break;
	  moved++;
	}
      } else {
	this.moveNext();
	moved++;
      }
    }
    this.scrollToCurrent();
    return moved;
  }
    
  protected abstract boolean isAtFirst();
    
  protected abstract boolean isAtLast();
    
  protected abstract boolean containsContact(String id);
    
  protected abstract boolean addOrUpdateContact(String id, String name, int groupId, byte status);
    
  protected abstract int removeContact(String userId);
    
  protected abstract SortedVector getGroups();
    
  protected abstract int moveContactTo(Buddy contact, GroupItem group);
    
  protected abstract boolean removeGroup(int groupId);
    
  public final MenuItem getMenu() {
    // With no current item, a default menu is returned instead of an item's own menu.
    return this.getCurrent() == null ? RefreshAction.createDefaultMenu() : this.getCurrent().buildMenu();
  }
    
  /**
   * Finds the item under screen y. Items before topItem are skipped. From topItem on, each item
   * takes one getItemHeight row. Example: scrollOffset 5 and item height 22 put the top row at
   * -5..17 and the next at 17..39, so y 30 hits the second item. Returns null past the content
   * area minus the tab bar.
   */
  public final PositionListener getItemAt(int y) {
    Item item = null;
    int rowY = Integer.MIN_VALUE;
    for (final Enumeration enu = this.items(true); enu.hasMoreElements();) {
      item = (Item)enu.nextElement();
      // Y positions, relative to the screen's top, start from the top item.
      if (item == this.topItem) rowY = -this.scrollOffset;
      if (rowY == Integer.MIN_VALUE || y < rowY) continue;
      rowY += this.getItemHeight();
      if (y < rowY) {
	if (rowY > BaseScreen2.getContentBottom() - BaseScreen2.getContentTop() - AppMain.tabBarImage.getHeight())
	  return null;
	return item;
      }
    }
    return null;
  }
    
  protected abstract MenuItem paintItems(Graphics g);
    
  public final void paint(Graphics g) {
    if (AppMain.topBar != null) {
      // The background is filled only when a top bar exists.
      g.setColor(Colors.getColor(50));
      g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
    }
    // Lets the subclass pick a current item before drawing when none is set.
    if (this.getCurrent() == null) this.ensureCurrentShown();
    this.paintItems(g);
    // Tabs are drawn last, so they cover any rows that reach them.
    drawTabs(g);
  }
    
  final int getItemHeight() {
    // The taller of the font and the icon plus two pixels. For example, a 16px font and 18px icon
    // give 20.
    return (AppMain.getFontHeight() > owner.getIconHeight()? AppMain.getFontHeight(): owner.getIconHeight()) + 1 + 1;
  }
    
  /**
   * Draws a vector of contacts from y and returns the y of the next row. Rows with y < 0 only
   * advance y. Drawing stops, returning the current y, once a row would start at or below the
   * content bottom minus the tab bar. selectedIndex is an index into vector, not a list position.
   */
  final int paintContacts(Graphics g, SortedVector vector, int x, int y, int selectedIndex, boolean beforeTop) {
    final int rowHeight = (owner.getIconHeight() < AppMain.getFontHeight()? AppMain.getFontHeight(): owner.getIconHeight());
    for (int i = 0; i < vector.size(); i++) {
      final Buddy item = (Buddy)vector.elementAt(i);
      int textColor = Colors.getColor(82);
      // While beforeTop is true, contacts are skipped until the top item is reached; from there on
      // they are drawn.
      if (beforeTop && item == topItem) {
	beforeTop = false;
      }
      if (!item.isVisible() || beforeTop) 
	continue;
      if (selectedIndex == i) {
	g.setColor(Colors.getColor(78));
	// The highlight uses the row height without the two-pixel gap and starts one pixel above y.
	g.fillRect(0, y - 1, AppMain.screenWidth - 1, rowHeight);
	textColor = Colors.getColor(82);
      }
      if (y >= 0) {
	if (y >= BaseScreen2.getContentBottom() - AppMain.tabBarImage.getHeight()) return y;
	g.drawImage(item.getIcon(), x, y, 0);
	// Contacts in the owner's attachedContacts get a check mark after their name.
	String label = owner.attachedContacts.contains(item)? item.getName() + " √":
	  item.getName();
	AppMain.drawText(g, x + owner.getIconWidth() + 2, y, label, textColor);
	int unreadCount;
	if ((unreadCount = item.getUnreadCount()) > 0) {
	  int countX = x + owner.getIconWidth() + 2;
	  // The unread count starts 5px after the label. The icon after it is placed using the width
	  // of the count with a digit 1 appended, which leaves about a digit's width of gap.
	  countX += AppMain.stringWidth(label, AppMain.getFont()) + 5;
	  
	  AppMain.drawText(g, countX, y, Integer.toString(unreadCount), textColor);
	  g.drawImage(MessengerService.getDefaultIcon(), countX + AppMain.stringWidth(new StringBuffer().append(Integer.toString(unreadCount)).append(1).toString(), AppMain.getFont()), y, 0);
	}
      }
      y += getItemHeight();
    }
    return y;
  }
    
  protected abstract void ensureCurrentShown();
  public abstract GroupItem getGroup(int i);
    
  /**
   * Record layout: id, name, int group id, status byte, then an error string. A non-empty error
   * shows an alert and the contact is not added.
   */
  public final void readAddContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final String name = dataInputStream.readUTF();
    final int groupId = dataInputStream.readInt();
    final byte status = dataInputStream.readByte();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка добавления пользователя", error, (byte)1);
    } else {
      this.addOrUpdateContact(id, name, groupId, status);
    }
  }
    
  public final void readAddGroup(DataInputStream dataInputStream) throws IOException {
    // Record layout: id, name, error. The new group is added at level 0.
    final int groupId = dataInputStream.readInt();
    final String name = dataInputStream.readUTF();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка добавления группы", error, (byte)1);
    } else {
      addGroup(groupId, name, 0);
    }
  }
    
  public final void readMessages(DataInputStream dataInputStream, boolean rich) throws IOException {
    // For each id: a message made of elements when rich is set, otherwise plain text with smiles
    // encoded.
    for (int n = dataInputStream.readShort(), i = 0; i < n; i++) {
      String id = dataInputStream.readUTF();
      UiControl control = null;
      ChatMessage message;
      if (rich) {
	final int count = dataInputStream.readShort();
	final Vector controls = new Vector(count);
	for (int j = 0; j < count; j++) if ((control = ProtocolHandler.readElement(dataInputStream)) != null)
	  controls.addElement(control);
	// The message time is the local receive time, not a value from the stream.
	message = new ChatMessage(controls, false, false, false, System.currentTimeMillis());
      } else {
	final String text = dataInputStream.readUTF();
	message = new ChatMessage(SmileSet.encodeSmiles(text), false, false, false, System.currentTimeMillis());
      }
      // This long is read only to keep the stream aligned; its value is ignored.
      dataInputStream.readLong();
      Buddy item = this.findContact(id);
      boolean isNew = item == null;
      if (isNew) {
	final ContactList list = this.getFullList();
	if (list != null) item = list.findContact(id);
	// Unknown ids go to the "not in list" group (id 999999999) with status 13, which
	// creates the group if it is missing.
	if (item == null) {
	  this.getNotInListGroup();
	  item = this.getOrAddContact(id, id, 999999999, (byte)13);
	  isNew = false;
	}
      }
      if (item != null) {
	item.addMessage(message);
	// A contact that only the full list knows is also added here.
	if (isNew) this.addContact(item);
      }
      // The screen is refreshed and repainted once per message, not once per batch.
      AppMain.refresh();
      AppMain.requestRepaint(1);
    }
  }
    
  public final void readContactStatus(DataInputStream dataInputStream) throws IOException {
    final Buddy contact = this.findContact(dataInputStream.readUTF());
    if (contact != null) contact.status = dataInputStream.readByte();
  }
    
  /**
   * Only the name field of an existing contact changes. Unknown ids are ignored.
   */
  public final void readRenameContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final String name = dataInputStream.readUTF();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка переименования пользователя", error, (byte)1);
    } else {
      final Buddy contact = this.findContact(id);
      if (contact != null) contact.name = name;
    }
  }
    
  public final void readRenameGroup(DataInputStream dataInputStream) throws IOException {
    final int groupId = dataInputStream.readInt();
    final String name = dataInputStream.readUTF();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка переименования группы", error, (byte)1);
    } else {
      final GroupItem group = this.findGroup(groupId);
      if (group != null) group.name = name;
    }
  }
    
  /**
   * The move happens only when both the contact and the target group exist locally.
   */
  public final void readMoveContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final int groupId = dataInputStream.readInt();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка переноса пользователя", error, (byte)1);
    } else {
      final Buddy contact = this.findContact(id);
      if (contact != null) {
	final GroupItem group = this.findGroup(groupId);
	if (group != null) this.moveContactTo(contact, group);
      }
    }
  }
    
  public final void readDeleteContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка удаления пользователя", error, (byte)1);
    } else {
      this.removeContact(id);
    }
  }
    
  public final void readDeleteGroup(DataInputStream dataInputStream) throws IOException {
    final int groupId = dataInputStream.readInt();
    final int destGroupId = dataInputStream.readInt();
    final String error = dataInputStream.readUTF();
    if (error != null && error.length() != 0) {
      AppMain.showAlert("Ошибка удаления группы", error, (byte)1);
    } else {
      // Contacts are moved out to destGroupId first. Group 0 and the "not in list" group are then
      // kept, and only the other groups are removed.
      this.emptyGroup(groupId, destGroupId);
      if (groupId != 0 && groupId != 999999999) this.removeGroup(groupId);
    }
  }
    
  /**
   * Only queues an add request to the network sender. The list itself is not changed here.
   */
  public final void addContactToGroup(String id, int groupId) {
    final Packet packet = this.owner.createPacket(ProtocolHandler.ADD_CONTACT);
    packet.writeString(id);
    packet.writeInt(groupId);
    NetworkSender.enqueue(packet);
  }
    
  /**
   * Finds the "not in list" group or creates it at level 0, so callers always get a group.
   */
  public final GroupItem getNotInListGroup() {
    GroupItem group = this.findGroup(999999999);
    if (group == null) group = this.addGroup(999999999, "Не в списке", 0);
    return group;
  }
    
  public abstract ContactList toGrouped();
    
  /**
   * The base list has no full list. getOrAddContact then always creates a new Buddy.
   */
  protected ContactList getFullList() {
    return null;
  }
    
  public abstract ContactList toOtherLayout();
    
  public BaseScreen toggleLayout() {
    return this.toOtherLayout();
  }
    
  public abstract int getContentHeight();
    
  public abstract int getScrollPos();
    
  public abstract void selectItem(PositionListener item);
    
  public final void scrollBy(int n) {
    if (n != 0) this.scrollTo(this.getScrollPos() + n);
  }
    
  /**
   * Clamps pos to 0..maxScroll, then walks all items (visible or not), one item height each, to
   * set topItem and scrollOffset. Example: content 500, screen 320, tab bar 20 gives max 200. pos
   * 250 becomes 200, and with 22px items that skips 9 items (198px), so the tenth item becomes the
   * top with offset 2.
   */
  public final void scrollTo(int pos) {
    int maxScroll = this.getContentHeight();
    // maxScroll becomes the largest scroll value; lists shorter than the view height minus the
    // soft-key bar pin it at 0.
    if (maxScroll <= AppMain.screenHeight - AppMain.tabBarImage.getHeight()) {
      maxScroll = 0;
    } else {
      maxScroll = maxScroll - AppMain.screenHeight + AppMain.tabBarImage.getHeight();
    }
    if (maxScroll < 0 || pos < 0) pos = 0;
    else if (pos > maxScroll) pos = maxScroll;
    Item item = null;
    for (final Enumeration enu = this.items(true); enu.hasMoreElements();) {
      item = (Item)enu.nextElement();
      if (pos < this.getItemHeight()) {
	this.topItem = item;
	this.scrollOffset = pos;
	break;
      }
      pos -= this.getItemHeight();
    }
  }
    
  /**
   * Builds a new layout for the same owner. Scroll state starts empty, so the next scroll picks a
   * default top.
   */
  protected ContactList(ContactList contactList) {
    super();
    BaseScreen2.resetState();
    this.topItem = null;
    this.scrollOffset = 0;
    this.owner = contactList.owner;
  }
    
  protected ContactList(MessengerService owner) {
    super();
    BaseScreen2.resetState();
    this.topItem = null;
    this.scrollOffset = 0;
    this.owner = owner;
  }
    
  /**
   * Creates the unread-only view and links it back to this list through its fullList field.
   */
  protected final ItemList createUnreadOnlyList() {
    ItemList list = new ItemList(this.owner);
    list.fullList = this;
    return list;
  }
    
  /**
   * Builds the list from a server reply. A non-empty leading string is thrown as an IOException
   * before anything is read.
   */
  protected ContactList(MessengerService owner, DataInputStream dataInputStream) throws IOException {
    super();
    BaseScreen2.resetState();
    this.topItem = null;
    this.scrollOffset = 0;
    this.owner = owner;
    String message = dataInputStream.readUTF();
    if (message != null && message.length() > 0) throw new IOException(message);
    int count = dataInputStream.readShort();
    // Four extra slots leave room for groups and contacts added later without growing at once.
    this.initGroups(count + 4);
    for (int i = 0; i < count; i++) {
      // Group records list the name before the id, the reverse of readAddGroup.
      message = dataInputStream.readUTF();
      this.addGroup(dataInputStream.readInt(), message, 0);
    }
    count = dataInputStream.readShort();
    this.initContacts(count + 4);
    for (int j = 0; j < count; j++) {
      final String id = dataInputStream.readUTF();
      final String name = dataInputStream.readUTF();
      // Contact records put status before group id, the reverse of readAddContact.
      final byte status = dataInputStream.readByte();
      final int groupId = dataInputStream.readInt();
      this.addContact(new Buddy(owner, id, name, groupId, status));
    }
    // History is read only when the flag is set and bytes remain. The int and byte before the
    // count are skipped.
    if (dataInputStream.readBoolean() && dataInputStream.available() > 0) {
      dataInputStream.readInt();
      dataInputStream.readByte();
      final int historyCount = dataInputStream.readShort();
      for (int k = 0; k < historyCount; k++) {
	String id = dataInputStream.readUTF();
	final String text = dataInputStream.readUTF();
	final long time = dataInputStream.readLong();
	Buddy item;
	// History for unknown ids creates a placeholder contact named by its id in the "not in list"
	// group.
	if ((item = this.findContact(id)) == null) item = this.getOrAddContact(id, id, 999999999, (byte)13);
	// The third flag is true for history entries and false for messages read by readMessages.
	item.addMessage(new ChatMessage(SmileSet.encodeSmiles(text), false, true, false, time));
      }
    }
  }
}
