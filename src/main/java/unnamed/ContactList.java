package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

public abstract class ContactList extends BaseScreen {
  protected int scrollOffset;
  final MessengerService parent;
  Item selected;
    
  public abstract ContactList duplicate();
  protected abstract void setCapacity(int n);
  protected abstract void reserveGroups(int n);
  protected abstract GroupItem addGroup(int id, String name, int n3);
  protected abstract int indexOf(int id, int n3);
  protected abstract void addContact(Buddy item);
    
  /**
   * Reuses the parent list's item for the same id so both lists share one object; with no parent a
   * fresh item is created.
   */
  final Buddy getOrAddContact(String id, String name, int groupId, byte status) {
    final ContactList list = this.getParentList();
    Buddy item;
    if (list != null) {
      if (list.containsContact(id)) {
	item = list.findContact(id);
      } else {
	item = new Buddy(this.parent, id, name, groupId, status);
	list.addContact(item);
      }
    } else {
      item = new Buddy(this.parent, id, name, groupId, status);
    }
    // The item is always added to this list, even when it was found in the parent.
    this.addContact(item);
    return item;
  }
    
  public abstract boolean hasContacts();
  public abstract Buddy findContact(String id);
  protected abstract GroupItem findGroup(int groupId);
  public abstract Item getCurrent();
  protected abstract Enumeration items(boolean withEmpty);
    
  /**
   * Counts the attention items from the first of selected or current to the other one. A negative
   * count means the current item is above the top, so it becomes the top; otherwise the top moves
   * down just enough to keep current on screen.
   */
  public final void refreshSelection() {
    if (this.selected == null)
      this.selected = this.getDefaultSelection();
    Enumeration enuElements = this.items(true);
    Item start = null;
    Item end = null;
    final Item currentItem = this.getCurrent();
    int n2 = 0;
    int n = 0;
    // Count the visible items between the first visible item and the current one
    while (enuElements.hasMoreElements()) {
      final Item item = (Item)enuElements.nextElement();
      if (start == null) {
	if (item == this.selected) {
	  start = item;
	  end = currentItem;
	}
	if (item == currentItem) {
	  start = currentItem;
	  end = this.selected;
	}
	continue;
      }
      if (item.needsAttention()) n2++;
      if (item == end) {
	// The sign records the direction: negative when current comes before selected.
	n = end == this.selected ? -n2 : n2;
	break;
      }
    }
    if (n < 0) {
      this.selected = this.getCurrent();
      this.scrollOffset = 0;
      return;
    }
    // Number of rows the current item lies past the last fully visible row; e.g. 10 rows after the
    // top with room for 8 gives 3.
    final int n3 = n - (AppMain.screenHeight - AppMain.getFontHeight()) / this.getItemHeight() + 1;
    if (n3 > 0) {
      enuElements = this.items(true);
      Item item = null;
      int n4 = -1;
      while (enuElements.hasMoreElements()) {
	item = (Item)enuElements.nextElement();
	if (n4 < 0) {
	  if (item == this.selected) n4 = 0;
	  continue;
	}
	if (!item.needsAttention()) continue;
	if (n4 == n3) break;
	n4++;
      }
      // If the loop ran out, item is the last element, so the top clamps to the end of the list.
      if (item != null) {
	this.selected = item;
	this.scrollOffset = 0;
      }
    }
  }
    
  protected abstract Item getDefaultSelection();
    
  public final boolean selectPrevious() {
    boolean bl = this.movePrev();
    this.refreshSelection();
    return bl;
  }
    
  protected abstract boolean movePrev();
    
  protected final void onFire() {
    final Item item = this.getCurrent();
    if (item != null) item.refresh();
  }
    
  public final boolean selectNext() {
    boolean bl = this.moveNext();
    this.refreshSelection();
    return bl;
  }
    
  protected abstract boolean moveNext();
    
  /**
   * Steps in one direction until it reaches a contact with unread messages or comes back to the
   * starting item; true only if it moved to a different item.
   */
  public final boolean moveSkipping(boolean bl) {
    final Item current = this.getCurrent();
    Item item;
    do {
      if (bl) this.movePrev();
      else this.moveNext();
      item = this.getCurrent();
    } while (item != current && (item == null || item.isGroup() || ((Buddy)item).getUnreadCount() == 0));
    this.refreshSelection();
    if (item != current) return true;
    return false;
  }
    
  /**
   * Returns the number of steps actually taken, signed. Starting at an end still moves one step,
   * which lets the list wrap around.
   */
  public final int moveBy(int n) {
    int n2 = 0;
    if (n < 0) {
      if (!this.isAtFirst()) {
	while (n2 > n) {
	  this.movePrev();
	  if (this.isAtFirst()) break;
	  n2--;
	}
      } else {
	this.movePrev();
	n2--;
      }
    }
    if (n > 0) {
      if (!this.isAtLast()) {
	while (n2 < n) {
	  this.moveNext();
	  // Stops on reaching either end, so a wrap to the first item also halts the walk.
	  if (this.isAtLast() || this.isAtFirst()) break;
	  n2++;
	}
      } else {
	this.moveNext();
	n2++;
      }
    }
    this.refreshSelection();
    return n2;
  }
    
  protected abstract boolean isAtFirst();
    
  protected abstract boolean isAtLast();
    
  protected abstract boolean containsContact(String id);
    
  protected abstract boolean addContactEntry(String id, String name, int groupId, byte status);
    
  protected abstract int groupIndex(String id);
    
  protected abstract SortedVector getContacts();
    
  protected abstract int moveContactTo(Buddy contact, GroupItem group);
    
  protected abstract boolean removeGroupAt(int index);
    
  public final MenuItem getMenu() {
    return this.getCurrent() == null ? RefreshAction.createDefaultMenu() : this.getCurrent().buildMenu();
  }
    
  public final PositionListener getItemAt(int i) {
    Item item = null;
    int n = Integer.MIN_VALUE;
    for (final Enumeration enu = this.items(true); enu.hasMoreElements();) {
      item = (Item)enu.nextElement();
      // Y positions, relative to the screen's top, start from the selected top item.
      if (item == this.selected) n = -this.scrollOffset;
      if (n == Integer.MIN_VALUE || i < n) continue;
      n += this.getItemHeight();
      if (i < n) {
	// Rows that would reach into the soft-key bar are not hit-testable.
	if (n > BaseScreen2.getContentBottom() - BaseScreen2.getContentTop() - AppMain.tabBarImage.getHeight())
	  return null;
	return item;
      }
    }
    return null;
  }
    
  protected abstract MenuItem layoutItems(Graphics g);
    
  public final void paint(Graphics g) {
    if (AppMain.topBar != null) {
      g.setColor(Colors.getColor(50));
      g.fillRect(0, 0, AppMain.screenWidth, AppMain.screenHeight);
    }
    if (this.getCurrent() == null) this.ensureLoaded();
    this.layoutItems(g);
    drawTabs(g);
  }
    
  final int getItemHeight() {
    // A row is the taller of the font and the icon, plus 2 px.
    return (AppMain.getFontHeight() > parent.getIconHeight()? AppMain.getFontHeight(): (int)parent.getIconHeight()) + 1 + 1;
  }
    
  final int paintContacts(Graphics g, SortedVector vector, int x, int y, int selectedIndex, boolean bl) {
    final int n3 = (parent.getIconHeight() < AppMain.getFontHeight()? AppMain.getFontHeight(): (int)parent.getIconHeight());
    for (int i = 0; i < vector.size(); i++) {
      final Buddy item = (Buddy)vector.elementAt(i);
      int textColor = Colors.getColor(82);
      // While bl is true, contacts are skipped until the selected one is reached; from there on
      // they are drawn.
      if (bl && item == selected) {
	bl = false;
      }
      if (!item.needsAttention() || bl) 
	continue;
      if (selectedIndex == i) {
	g.setColor(Colors.getColor(78));
	g.fillRect(0, y - 1, AppMain.screenWidth - 1, n3);
	textColor = Colors.getColor(82);
      }
      if (y >= 0) {
	// Drawing stops at the soft-key bar; the current y is returned so the caller can continue from
	// it.
	if (y >= BaseScreen2.getContentBottom() - AppMain.tabBarImage.getHeight()) return y;
	g.drawImage(item.getIcon(), x, y, 0);
	String s = parent.contactList.contains(item)? String.valueOf(item.getName()) + " √":
	  item.getName();
	AppMain.drawText(g, x + parent.getIconWidth() + 2, y, s, textColor);
	int unreadCount;
	if ((unreadCount = item.getUnreadCount()) > 0) {
	  int textWidth = x + parent.getIconWidth() + 2;
	  textWidth += AppMain.stringWidth(s, AppMain.getFont()) + 5;
	  
	  AppMain.drawText(g, textWidth, y, Integer.toString(unreadCount), textColor);
	  // The icon sits after the count text plus the width of one more digit, which leaves a gap.
	  g.drawImage(MessengerService.getDefaultIcon(), textWidth + AppMain.stringWidth(new StringBuffer().append(Integer.toString(unreadCount)).append(1).toString(), AppMain.getFont()), y, 0);
	}
      }
      y += getItemHeight();
    }
    return y;
  }
    
  protected abstract void ensureLoaded();
  public abstract GroupItem getGroup(int i);
    
  public final void readAddContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final String readUTF2 = dataInputStream.readUTF();
    final int readInt = dataInputStream.readInt();
    final byte readByte = dataInputStream.readByte();
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка добавления пользователя", message, (byte)1);
    } else {
      this.addContactEntry(id, readUTF2, readInt, readByte);
    }
  }
    
  public final void readAddGroup(DataInputStream dataInputStream) throws IOException {
    final int id = dataInputStream.readInt();
    final String name = dataInputStream.readUTF();
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка добавления группы", message, (byte)1);
    } else {
      addGroup(id, name, 0);
    }
  }
    
  public final void readContacts(DataInputStream dataInputStream, boolean bl) throws IOException {
    // For each id: a message made of elements when bl is set, otherwise plain text with smiles
    // encoded.
    for (int n = dataInputStream.readShort(), i = 0; i < n; i++) {
      String id = dataInputStream.readUTF();
      UiControl control = null;
      ChatMessage message;
      if (bl) {
	final int n2 = dataInputStream.readShort();
	final Vector vector = new Vector(n2);
	for (int j = 0; j < n2; j++) if ((control = ProtocolHandler.readElement(dataInputStream)) != null)
	  vector.addElement(control);
	message = new ChatMessage(vector, false, false, false, System.currentTimeMillis());
      } else {
	final String text = dataInputStream.readUTF();
	message = new ChatMessage(SmileSet.encodeSmiles(text), false, false, false, System.currentTimeMillis());
      }
      // The timestamp on the wire is read and dropped; the message uses the local time.
      dataInputStream.readLong();
      Buddy item = this.findContact(id);
      boolean isNew = item == null;
      if (isNew) {
	final ContactList list = this.getParentList();
	if (list != null) item = list.findContact(id);
	// Unknown ids go to the default group ("not in list", id 999999999) with status 13, which
	// creates the group if it is missing.
	if (item == null) {
	  this.getDefaultGroup();
	  item = this.getOrAddContact(id, id, 999999999, (byte)13);
	  isNew = false;
	}
      }
      if (item != null) {
	item.addEntry(message);
	// A contact that only the parent list knows is also added here.
	if (isNew) this.addContact(item);
      }
      AppMain.refresh();
      AppMain.setState(1);
    }
  }
    
  public final void readContactFlag(DataInputStream dataInputStream) throws IOException {
    final Buddy contact = this.findContact(dataInputStream.readUTF());
    if (contact != null) contact.status = dataInputStream.readByte();
  }
    
  public final void readRenameContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final String name = dataInputStream.readUTF();
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка переименования пользователя", message, (byte)1);
    } else {
      final Buddy contact = this.findContact(id);
      if (contact != null) contact.name = name;
    }
  }
    
  public final void readRenameGroup(DataInputStream dataInputStream) throws IOException {
    final int id = dataInputStream.readInt();
    final String name = dataInputStream.readUTF();
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка переименования группы", message, (byte)1);
    } else {
      final GroupItem group = this.findGroup(id);
      if (group != null) group.name = name;
    }
  }
    
  public final void readMoveContact(DataInputStream dataInputStream) throws IOException {
    final String id = dataInputStream.readUTF();
    final int groupId = dataInputStream.readInt();
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка переноса пользователя", message, (byte)1);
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
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка удаления пользователя", message, (byte)1);
    } else {
      this.groupIndex(id);
    }
  }
    
  public final void readDeleteGroup(DataInputStream dataInputStream) throws IOException {
    final int id = dataInputStream.readInt();
    final int groupId = dataInputStream.readInt();
    final String message = dataInputStream.readUTF();
    if (message != null && message.length() != 0) {
      AppMain.showAlert("Ошибка удаления группы", message, (byte)1);
    } else {
      this.indexOf(id, groupId);
      // Groups 0 and 999999999 are never removed.
      if (id != 0 && id != 999999999) this.removeGroupAt(id);
    }
  }
    
  public final void addContactToGroup(String id, int n) {
    final Packet packet = this.parent.createPacket((short)105);
    packet.writeString(id);
    packet.writeInt(n);
    NetworkSender.enqueue(packet);
  }
    
  public final GroupItem getDefaultGroup() {
    GroupItem group = this.findGroup(999999999);
    if (group == null) group = this.addGroup(999999999, "Не в списке", 0);
    return group;
  }
    
  public abstract ContactList getRoot();
    
  protected ContactList getParentList() {
    return null;
  }
    
  public abstract ContactList asList();
    
  public BaseScreen toBase() {
    return this.asList();
  }
    
  public abstract int getContentHeight();
    
  public abstract int getScrollPos();
    
  public abstract void onItemAction(PositionListener pos);
    
  public final void scrollBy(int n) {
    if (n != 0) this.scrollTo(this.getScrollPos() + n);
  }
    
  public final void scrollTo(int n) {
    int n2 = this.getContentHeight();
    // n2 becomes the largest scroll value; lists shorter than the view height minus the soft-key
    // bar pin it at 0.
    if (n2 <= AppMain.screenHeight - AppMain.tabBarImage.getHeight()) {
      n2 = 0;
    } else {
      n2 = n2 - AppMain.screenHeight + AppMain.tabBarImage.getHeight();
    }
    if (n2 < 0 || n < 0) n = 0;
    else if (n > n2) n = n2;
    Item selected = null;
    for (final Enumeration enu = this.items(true); enu.hasMoreElements();) {
      selected = (Item)enu.nextElement();
      // Walks rows until the remainder fits in one row; that item becomes the top and the
      // remainder its pixel offset.
      if (n < this.getItemHeight()) {
	this.selected = selected;
	this.scrollOffset = n;
	break;
      }
      n -= this.getItemHeight();
    }
  }
    
  protected ContactList(ContactList contactList) {
    super();
    BaseScreen2.resetState();
    this.selected = null;
    this.scrollOffset = 0;
    this.parent = contactList.parent;
  }
    
  protected ContactList(MessengerService parent) {
    super();
    BaseScreen2.resetState();
    this.selected = null;
    this.scrollOffset = 0;
    this.parent = parent;
  }
    
  protected final ItemList createMenu() {
    ItemList list = new ItemList(this.parent);
    list.delegate = this;
    return list;
  }
    
  protected ContactList(MessengerService parent, DataInputStream dataInputStream) throws IOException {
    super();
    BaseScreen2.resetState();
    this.selected = null;
    this.scrollOffset = 0;
    this.parent = parent;
    String message = dataInputStream.readUTF();
    // A non-empty message in the header means the server refused the list.
    if (message != null && message.length() > 0) throw new IOException(message);
    int readShort = dataInputStream.readShort();
    // Room for 4 more items on top of the count received.
    this.setCapacity(readShort + 4);
    for (int i = 0; i < readShort; i++) {
      message = dataInputStream.readUTF();
      this.addGroup(dataInputStream.readInt(), message, 0);
    }
    readShort = dataInputStream.readShort();
    this.reserveGroups(readShort + 4);
    for (int j = 0; j < readShort; j++) {
      final String id = dataInputStream.readUTF();
      final String name = dataInputStream.readUTF();
      final byte status = dataInputStream.readByte();
      final int groupId = dataInputStream.readInt();
      this.addContact(new Buddy(parent, id, name, groupId, status));
    }
    // The optional history block is read only if the flag is set and bytes remain.
    if (dataInputStream.readBoolean() && dataInputStream.available() > 0) {
      dataInputStream.readInt();
      dataInputStream.readByte();
      final int n2 = dataInputStream.readShort();
      for (int k = 0; k < n2; k++) {
	String id = dataInputStream.readUTF();
	final String text = dataInputStream.readUTF();
	final long long1 = dataInputStream.readLong();
	Buddy item;
	if ((item = this.findContact(id)) == null) item = this.getOrAddContact(id, id, 999999999, (byte)13);
	final ChatMessage obj = new ChatMessage(SmileSet.encodeSmiles(text), false, true, false, long1);
	item.addEntry(obj);
      }
    }
  }
}
