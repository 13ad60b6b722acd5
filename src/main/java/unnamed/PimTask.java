/*
 * Runs operations on the device's contact book on a background thread and reports the results to a
 * ContactScreen. Each start method stores what the operation needs (the mode, and a Record or
 * target id) in instance fields and then starts a new thread on run. run opens the shared contact
 * list if needed and branches on mode: 5 builds an empty field template, 3 creates a contact, 0
 * lists every contact, 4 updates and 6 deletes the contact whose id equals target. readContact
 * turns a contact into a Record of ValueRecord entries, and writeFields copies such a Record back
 * into a contact and commits it.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;

import ru.calravo.mobile.AppMain;

public final class PimTask implements Runnable
{

    /**
     * A null screen throws IllegalArgumentException. The screen receives every result, through
     * addRecord for each record or through reload after an update or delete.
     */
    public PimTask(ContactScreen screen)
    {
        errorMessage = null;
        statusText = null;
        target = null;
        searchType = -1;
        mode = 0;
        callback = null;
        fieldsToWrite = null;
        if(screen == null)
        {
            throw new IllegalArgumentException("PimLister is empty!");
        } else
        {
            callback = screen;
            return;
        }
    }

    /**
     * Mode 0 makes run pass every contact to the screen. The type argument is not read. searchType
     * is fixed at 1023 and appears only in the text of a scan error.
     */
    public final void startSearch(int type)
    {
        searchType = 1023;
        mode = 0;
        (new Thread(this)).start();
    }

    /**
     * Mode 5 makes run deliver a blank template of the list's supported fields instead of a stored
     * contact.
     */
    public final void startFieldListing()
    {
        mode = 5;
        (new Thread(this)).start();
    }

    public final void run()
    {
        // The list is opened once, as PIM.CONTACT_LIST in READ_WRITE mode, and is then
        // kept in a static field shared by all tasks. If opening fails, the task shows the error
        // and ends without calling the screen.
        try
        {
            if(pim == null)
                pim = PIM.getInstance();
            if(contactList == null)
                contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        }
        catch(Exception e) { e.printStackTrace(); AppMain.showAlert("Ошибка", e.toString(), (byte)1); return; }
        if(mode == 5)
        {
            // A field with several supported attributes gets one blank entry per attribute, so a
            // TEL field with three attributes gives three TEL entries. A field with one attribute
            // or none gets a single entry with attribute 0.
            Record record = new Record();
            int fields[] = contactList.getSupportedFields();
            for(int j = 0; j < fields.length; j++)
            {
                int field = fields[j];
                // ADDR, BIRTHDAY, CLASS and UID never appear in the template. UID is the field that
                // run uses as the contact key and that writeFields never writes.
                if(field == Contact.CLASS || field == Contact.BIRTHDAY || field == Contact.ADDR || field == Contact.UID)
                    continue;
                int attributes[] = contactList.getSupportedAttributes(field);
                if(attributes.length > 1)
                {
                    for(int k = 0; k < attributes.length; k++)
                        record.addAttribute(new ValueRecord(field, attributes[k], contactList.getFieldDataType(field), (String)null));

                } else
                {
                    record.addAttribute(new ValueRecord(field, 0, contactList.getFieldDataType(field), (String)null));
                }
            }

            // The template has no contact behind it, so its id is null.
            callback.addRecord(null, record);
            return;
        }
        // Create fills a new contact and commits it through writeFields, then adds it to the
        // screen's list under the UID the commit gave it.
        if(mode == 3)
        {
            try
            {
                Contact contact = contactList.createContact();
                writeFields(contact, contactList, fieldsToWrite);
                // The record is read back from the committed contact, so it holds the values the
                // store actually kept.
                callback.addRecord(contact.getString(Contact.UID, 0), readContact(contact, true));
            }
            catch(Exception e)
            {
                e.printStackTrace();
                StringBuffer buffer = new StringBuffer();
                buffer.append(errorMessage).append("\n\n").append(e.toString());
                AppMain.showAlert("Ошибка", buffer.toString(), (byte)1);
            }
            fieldsToWrite = null;
            return;
        }
        try
        {
            // items() enumerates every contact in the list. Each one gets its id computed before
            // the mode is checked.
            Enumeration enumeration = contactList.items();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                Contact contact = (Contact)enumeration.nextElement();
                String uid = "";
                // The id is read according to the declared type of the UID field. A string UID is
                // used as is, and an int UID becomes decimal text, so 42 gives "42". Any other type
                // gives an empty id.
                switch(contactList.getFieldDataType(Contact.UID))
                {
                case PIMItem.STRING:
                    uid = contact.getString(Contact.UID, 0);
                    break;

                case PIMItem.INT:
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(uid).append(contact.getInt(Contact.UID, 0));
                    uid = buffer.toString();
                    break;

                default:
                    uid = "";
                    break;
                }
                if(mode == 0)
                {
                    // Each contact reaches the screen as a full record built by readContact, keyed
                    // by its id.
                    callback.addRecord(uid, readContact(contact, true));
                    continue;
                }
                if(mode == 1)
                {
                    int phoneCount = contact.countValues(Contact.TEL);
                    for(int j = 0; j < phoneCount; j++)
                    {
                        String phone = contact.getString(Contact.TEL, j);
                        if(phone != null && phone.indexOf(null) >= 0)
                        {
                            lastContact = contact;
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("cc = ").append(lastContact);
                            System.out.println(buffer.toString());
                            callback.addRecord(uid, readContact(contact, true));
                        }
                    }

                    continue;
                }
                // Update and delete act only on the first contact whose id equals target, then
                // stop and have the screen list the book again. If no contact matches, nothing
                // changes.
                if(mode == 4)
                {
                    if(target != null && target.equals(uid))
                    {
                        // writeFields commits the changes, so the reload that follows lists the
                        // updated values.
                        writeFields(contact, contactList, fieldsToWrite);
                        callback.reload();
                        return;
                    }
                    continue;
                }
                if(mode == 6)
                    if(target != null && target.equals(uid))
                    {
                        contactList.removeContact(contact);
                        callback.reload();
                        return;
                    }
            } while(true);
        }
        catch(Exception e)
        {
            // Any PIM failure ends the scan and is shown to the user.
            StringBuffer buffer = new StringBuffer();
            // The same alert covers failures in listing, updating and deleting.
            buffer.append("Search for type ").append(searchType);
            buffer.append(" in PIM:\n\r").append(e.toString());
            errorMessage = buffer.toString();
            AppMain.showAlert("Ошибка", errorMessage, (byte)1);
            return;
        }
    }

    /**
     * Copies each entry of the record into the contact and commits once at the end. An exception
     * in any entry skips the commit, sets errorMessage and goes on to the caller. Unsupported
     * fields are logged and skipped.
     */
    private void writeFields(Contact contact, ContactList list, Record record) throws Exception
    {
        try
        {
            // Entries are applied in record order. Fields that are unsupported, as well as UID and
            // REVISION, are never written.
            for(int i = 0; i < record.entries.size(); i++)
            {
                ValueRecord value = record.getAttribute(i);
                if(!list.isSupportedField(value.field))
                {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("Not supported: ").append(value.field);
                    Log.log(buffer.toString());
                } else
                if(value.field != Contact.UID && value.field != Contact.REVISION)
                {
                    int count = contact.countValues(value.field);
                    // A string entry is matched to the existing value whose attribute mask equals
                    // its attributes exactly. It replaces that value only if the text differs, and is
                    // added only if there is no match and the text is non-empty, so blank template
                    // entries create no values.
                    if(value.type == PIMItem.STRING)
                    {
                        String text = value.stringValue != null ? value.stringValue : "";
                        if(count == 0)
                        {
                            if(!text.equals(""))
                                contact.addString(value.field, value.attributes, text);
                        } else
                        {
                            int index = -1;
                            for(int k = 0; k < count; k++)
                            {
                                int attributes = contact.getAttributes(value.field, k);
                                if(attributes == value.attributes)
                                {
                                    index = k;
                                    break;
                                }
                            }

                            if(index >= 0)
                            {
                                String current;
                                if((current = contact.getString(value.field, index)) != null && !current.equals(text))
                                    contact.setString(value.field, index, value.attributes, text);
                            } else
                            if(!text.equals(""))
                                contact.addString(value.field, value.attributes, text);
                        }
                    } else
                    if(value.type == PIMItem.BOOLEAN)
                    {
                        // One existing value is overwritten in place. With no values or with
                        // several, a new value is added instead.
                        if(count == 1)
                            contact.setBoolean(value.field, 0, value.attributes, value.boolValue);
                        else
                            contact.addBoolean(value.field, value.attributes, value.boolValue);
                    } else
                    if(value.type == PIMItem.DATE)
                    {
                        // A date of 0 or less is not written, so an entry without a date leaves
                        // the field unchanged.
                        if(value.longValue > 0L)
                            if(count == 1)
                                contact.setDate(value.field, 0, value.attributes, value.longValue);
                            else
                                contact.addDate(value.field, value.attributes, value.longValue);
                    } else
                    if(value.type == PIMItem.INT)
                    {
                        // Follows the same rule as booleans: a single existing value is replaced,
                        // and any other count adds a value.
                        if(count == 1)
                            contact.setInt(value.field, 0, value.attributes, value.intValue);
                        else
                            contact.addInt(value.field, value.attributes, value.intValue);
                    } else
                    if(value.type == PIMItem.STRING_ARRAY && value.stringArray != null)
                        if(count == 1)
                        {
                            // The stored array is replaced only when a non-null entry of the new
                            // array differs from it.
                            String current[] = contact.getStringArray(value.field, 0);
                            if(!matchesStrings(value.stringArray, current))
                                contact.setStringArray(value.field, 0, value.attributes, value.stringArray);
                        } else
                        {
                            // An array is added only if it holds some non-empty element, so the
                            // seven blank strings that readContact gives an unset address create
                            // no value.
                            boolean hasText = false;
                            for(int k = 0; k < value.stringArray.length; k++)
                                if(value.stringArray[k] != null && !value.stringArray[k].equals(""))
                                    hasText = true;

                            if(hasText)
                                contact.addStringArray(value.field, value.attributes, value.stringArray);
                        }
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("added ").append(value.field).append(" with type ").append(value.type);
                    Log.log(buffer.toString());
                }
            }

            // Nothing is saved until this single commit, so a failure in any entry leaves the
            // stored contact unchanged.
            contact.commit();
            return;
        }
        catch(Exception e)
        {
            // The mode 3 handler puts this text in front of the exception in its alert.
            errorMessage = "error setting contact";
            e.printStackTrace();
            throw e;
        }
    }

    // Non-null entries of the first array must equal the entries of the second at the same index.
    private static boolean matchesStrings(String expected[], String actual[])
    {
        // Null entries in the first array match anything. So {"a", null} matches {"a", "b"}, but
        // {"a"} does not match {"x"}. If either array is null the result is false, which makes the
        // caller replace the stored array.
        if(expected != null && actual != null)
        {
            for(int i = 0; i < expected.length; i++)
            {
                if(expected[i] == null || expected[i].equals(actual[i]))
                    continue;
                return false;
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Mode 4 writes the record into the first contact whose id equals uid, then has the screen
     * reload.
     */
    public final void startUpdate(Record record, String uid)
    {
        fieldsToWrite = record;
        target = uid;
        mode = 4;
        (new Thread(this)).start();
    }

    /**
     * Mode 3 creates a new contact. The screen learns its id from the commit, not from this
     * argument.
     */
    public final void startCreate(Record record, String uid)
    {
        fieldsToWrite = record;
        target = uid;
        mode = 3;
        (new Thread(this)).start();
    }

    /**
     * Mode 6 removes the first contact whose id equals uid, then has the screen reload.
     */
    public final void startDelete(String uid)
    {
        target = uid;
        mode = 6;
        (new Thread(this)).start();
    }

    /**
     * Lists every supported field of the contact's list except CLASS. Fields without a value get
     * blank entries, so the record also serves as an editing form.
     */
    private static Record readContact(Contact contact, boolean unused)
    {
        Record record = new Record();
        PIMList list = contact.getPIMList();
        int fields[] = list.getSupportedFields();
        for(int i = 0; i < fields.length; i++)
        {
            int field = fields[i];
            if((contact instanceof Contact) && field == Contact.CLASS || (contact instanceof Event) && field == Event.CLASS || (contact instanceof ToDo) && field == ToDo.CLASS)
                continue;
            int count = contact.countValues(field);
            // TEL and ADDR skip the empty placeholder. TEL gets per-attribute entries below, and an
            // ADDR of string-array type gets seven empty strings in the switch.
            if(count == 0 && field != Contact.TEL && field != Contact.ADDR)
            {
                // The blank entry keeps the field's declared type, so writeFields later handles it
                // by type. A blank string adds nothing.
                int emptyType = list.getFieldDataType(field);
                record.addAttribute(new ValueRecord(field, 0, emptyType, ""));
                continue;
            }
            int dataType = list.getFieldDataType(field);
            if((contact instanceof Contact) && field == Contact.TEL)
            {
                // One entry per attribute bit of each phone number, then empty entries for unused bits
                int seenAttributes = 0;
                // Example: a number with attributes 0b101 gives two entries, with attributes 1 and
                // 4 and the same text. A number with no attribute bits gives no entry.
                for(int n = 0; n < count; n++)
                {
                    int attributes = contact.getAttributes(Contact.TEL, n);
                    String text = contact.getString(Contact.TEL, n);
                    for(int bit = 0; bit < 10; bit++)
                    {
                        int attribute;
                        if((attribute = attributes & 1 << bit) > 0)
                            record.addAttribute(new ValueRecord(field, attribute, dataType, text));
                    }

                    seenAttributes |= attributes;
                }

                // Bits 0 to 9 that no number used get one blank entry each, which gives an empty
                // slot for every other kind of number.
                for(int bit = 0; bit < 10; bit++)
                    if((seenAttributes >> bit & 1) == 0)
                        record.addAttribute(new ValueRecord(field, 1 << bit, dataType, ""));

                continue;
            }
            switch(dataType)
            {
            // Only the first value of a field is read. Any further values of the field do not
            // appear in the record.
            case PIMItem.STRING:
                String value;
                if((value = contact.getString(field, 0)) == null)
                    value = "";
                record.addAttribute(new ValueRecord(field, 0, dataType, value));
                break;

            case PIMItem.BOOLEAN:
                record.addAttribute(new ValueRecord(field, 0, dataType, contact.getBoolean(field, 0)));
                break;

            case PIMItem.INT:
                record.addAttribute(new ValueRecord(field, 0, dataType, contact.getInt(field, 0)));
                break;

            case PIMItem.DATE:
            {
                long date = contact.getDate(field, 0);
                record.addAttribute(new ValueRecord(field, 0, dataType, date));
                break;
            }

            case PIMItem.STRING_ARRAY:
            {
                // An address with no value becomes seven blank strings.
                String values[];
                if(count > 0)
                    values = contact.getStringArray(field, 0);
                else
                    values = new String[] {"", "", "", "", "", "", ""};
                StringBuffer arrayBuffer = new StringBuffer();
                arrayBuffer.append("a = ").append(values);
                System.out.println(arrayBuffer.toString());
                // A null array from the store adds no entry for that field.
                if(values != null)
                    record.addAttribute(new ValueRecord(field, 0, dataType, values));
                break;
            }
            }
        }

        return record;
    }

    /**
     * Set when a write or a scan fails. The mode 3 handler shows it as the start of its alert.
     */
    private String errorMessage;
    private String statusText;
    /**
     * The contact id that update and delete look for.
     */
    private String target;
    private int searchType;
    /**
     * Chosen by the start method before each thread starts, and read by run to pick the operation.
     */
    private int mode;
    private ContactScreen callback;
    /**
     * The record that create or update writes. Create clears it when it finishes.
     */
    private Record fieldsToWrite;
    private static Contact lastContact;
    /**
     * Opened by the first run and then kept for every later task, because the field is static.
     */
    private static ContactList contactList;
    private static PIM pim = PIM.getInstance();
}
