// Part of the javax.microedition.pim stand-in (JSR-75 PIM), not a JSR-75 type: the in-memory
// contact list that PIM.openPIMList(PIM.CONTACT_LIST, mode) returns.
//
// Supported fields (in this order): FORMATTED_NAME (105, STRING), TEL (115, STRING, attributes
// ATTR_ASST..ATTR_WORK = 1..512), EMAIL (103, STRING), ADDR (100, STRING_ARRAY of 7 elements),
// UID (117, STRING). Contacts are stored as committed copies; items() hands out fresh copies, so
// changes reach the list only through commit(). commit() of a new contact assigns a UID
// ("1", "2", ...) when the contact has none. The list starts empty and lives as long as the JVM.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class MemoryContactList implements ContactList {
    private static final int[] FIELDS = {
            Contact.FORMATTED_NAME, Contact.TEL, Contact.EMAIL, Contact.ADDR, Contact.UID };
    private static final int[] TYPES = {
            PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING_ARRAY, PIMItem.STRING };
    private static final int[] TEL_ATTRIBUTES = {
            Contact.ATTR_ASST, Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_HOME,
            Contact.ATTR_MOBILE, Contact.ATTR_OTHER, Contact.ATTR_PAGER, Contact.ATTR_PREFERRED,
            Contact.ATTR_SMS, Contact.ATTR_WORK };
    /** ADDR array size (ADDR_POBOX, ADDR_EXTRA, ADDR_STREET, ADDR_LOCALITY, ADDR_REGION, ADDR_POSTALCODE, ADDR_COUNTRY). */
    static final int ADDR_SIZE = 7;

    private final List<MemoryContact> contacts = new ArrayList<MemoryContact>();
    private int nextUid = 1;

    private int fieldIndex(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return i;
            }
        }
        return -1;
    }

    /** Throws IllegalArgumentException for an unsupported field. */
    void checkField(int field) {
        if (fieldIndex(field) < 0) {
            throw new IllegalArgumentException("field " + field + " is not supported");
        }
    }

    public int[] getSupportedFields() {
        return FIELDS.clone();
    }

    public int[] getSupportedAttributes(int field) {
        checkField(field);
        return field == Contact.TEL ? TEL_ATTRIBUTES.clone() : new int[0];
    }

    /** Keeps only the attribute bits the field supports. */
    int maskAttributes(int field, int attributes) {
        int supported = 0;
        int[] all = getSupportedAttributes(field);
        for (int i = 0; i < all.length; i++) {
            supported |= all[i];
        }
        return attributes & supported;
    }

    public int getFieldDataType(int field) {
        checkField(field);
        return TYPES[fieldIndex(field)];
    }

    public boolean isSupportedField(int field) {
        return fieldIndex(field) >= 0;
    }

    public synchronized Enumeration items() throws PIMException {
        List<MemoryContact> copies = new ArrayList<MemoryContact>();
        for (MemoryContact stored : contacts) {
            copies.add(stored.copy(stored));
        }
        return Collections.enumeration(copies);
    }

    public Contact createContact() {
        return new MemoryContact(this);
    }

    public synchronized void removeContact(Contact contact) throws PIMException {
        MemoryContact item = contact instanceof MemoryContact ? (MemoryContact) contact : null;
        if (item == null || item.stored == null || !contacts.remove(item.stored)) {
            throw new PIMException("contact is not in the list");
        }
        item.stored = null;
    }

    /** Stores the item's values: a new item is added (with a fresh UID), a listed one replaced. */
    synchronized void commit(MemoryContact item) throws PIMException {
        if (item.stored == null) {
            if (item.countValues(Contact.UID) == 0) {
                item.addString(Contact.UID, PIMItem.ATTR_NONE, String.valueOf(nextUid++));
            }
            MemoryContact stored = item.copy(null);
            contacts.add(stored);
            item.stored = stored;
        } else {
            if (!contacts.contains(item.stored)) {
                throw new PIMException("contact was removed from the list");
            }
            item.stored.takeValuesOf(item);
        }
    }
}
