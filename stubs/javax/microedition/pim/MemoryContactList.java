// Part of the javax.microedition.pim stand-in (JSR-75 PIM), not a JSR-75 type: the phone's contact
// list that PIM.openPIMList(PIM.CONTACT_LIST, mode) returns, kept in memory while the JVM runs (it starts empty).
//
// Supported fields, with their JSR-75 numbers and data types: FORMATTED_NAME 105 (string),
// TEL 115 (string, attributes ATTR_ASST..ATTR_WORK = 1, 2, 4, ... 512), EMAIL 103 (string),
// ADDR 100 (string array of 7 parts), BIRTHDAY 101 (date), UID 117 (string). As on a phone, the
// list keeps committed copies: items() hands out copies, a change reaches the list only through
// commit(), and the commit of a new contact gives it a UID ("1", "2", ...).
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class MemoryContactList implements ContactList {
    private static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.TEL, Contact.EMAIL, Contact.ADDR, Contact.BIRTHDAY, Contact.UID };
    /** Data type per field. */
    private static final int[] TYPES = { PIMItem.STRING, PIMItem.STRING, PIMItem.STRING, PIMItem.STRING_ARRAY, PIMItem.DATE, PIMItem.STRING };
    private static final int[] TEL_ATTRIBUTES = { Contact.ATTR_ASST, Contact.ATTR_AUTO, Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE,
            Contact.ATTR_OTHER, Contact.ATTR_PAGER, Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_WORK };

    private final Vector<MemoryContact> stored = new Vector<MemoryContact>();
    private int nextUid = 1;

    private static int indexOf(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return i;
            }
        }
        return -1;
    }

    public int[] getSupportedFields() {
        return FIELDS.clone();
    }

    /**
     * An unsupported field also gets an empty array, where JSR-75 throws
     * UnsupportedFieldException.
     */
    public int[] getSupportedAttributes(int field) {
        return field == Contact.TEL ? TEL_ATTRIBUTES.clone() : new int[0];
    }

    /**
     * An unsupported field gives ArrayIndexOutOfBoundsException; JSR-75 throws
     * UnsupportedFieldException.
     */
    public int getFieldDataType(int field) {
        return TYPES[indexOf(field)];
    }

    public boolean isSupportedField(int field) {
        return indexOf(field) >= 0;
    }

    public synchronized Enumeration items() throws PIMException {
        Vector<MemoryContact> copies = new Vector<MemoryContact>();
        for (MemoryContact c : stored) {
            copies.add(c.copy(c));
        }
        return copies.elements();
    }

    public Contact createContact() {
        return new MemoryContact(this);
    }

    public synchronized void removeContact(Contact contact) throws PIMException {
        if (!stored.remove(((MemoryContact) contact).original)) {
            throw new PIMException("contact is not in the list");
        }
    }

    /** A new item is stored as a copy with a fresh UID; a listed one overwrites its stored copy. */
    synchronized void commit(MemoryContact item) throws PIMException {
        if (item.original == null) {
            item.addString(Contact.UID, 0, String.valueOf(nextUid++));
            item.original = item.copy(null);
            stored.add(item.original);
        } else if (stored.contains(item.original)) {
            item.original.values = item.copy(null).values;
        } else {
            throw new PIMException("contact was removed from the list");
        }
    }
}
