// Part of the javax.microedition.pim stand-in (JSR-75 PIM), not a JSR-75 type: one contact of
// MemoryContactList. Each field keeps its values in order, each value with its attribute bits.
package javax.microedition.pim;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

final class MemoryContact implements Contact {
    private final MemoryContactList list;
    /** field -> values, each {data, Integer attributes}; a String[] is kept as its own copy. */
    Map<Integer, Vector<Object[]>> values = new HashMap<Integer, Vector<Object[]>>();
    /** The list's stored copy this item was read as; null while the item is new. */
    MemoryContact original;

    MemoryContact(MemoryContactList list) {
        this.list = list;
    }

    /** A copy of the values that stands for the given stored copy. */
    MemoryContact copy(MemoryContact original) {
        MemoryContact c = new MemoryContact(list);
        for (Map.Entry<Integer, Vector<Object[]>> e : values.entrySet()) {
            for (Object[] v : e.getValue()) {
                c.valuesOf(e.getKey()).add(new Object[] { copyOf(v[0]), v[1] });
            }
        }
        c.original = original;
        return c;
    }

    private static Object copyOf(Object data) {
        return data instanceof String[] ? ((String[]) data).clone() : data;
    }

    private Vector<Object[]> valuesOf(int field) {
        Vector<Object[]> vs = values.get(field);
        if (vs == null) {
            vs = new Vector<Object[]>();
            values.put(field, vs);
        }
        return vs;
    }

    /**
     * A field of another type fails with ClassCastException; JSR-75 throws
     * IllegalArgumentException.
     */
    private Object get(int field, int index) {
        return copyOf(valuesOf(field).get(index)[0]);
    }

    /**
     * Any field number is stored; JSR-75 throws UnsupportedFieldException for a field the list
     * does not support.
     */
    private void add(int field, int attributes, Object data) {
        valuesOf(field).add(new Object[] { copyOf(data), attributes });
    }

    private void set(int field, int index, int attributes, Object data) {
        valuesOf(field).set(index, new Object[] { copyOf(data), attributes });
    }

    public PIMList getPIMList() {
        return list;
    }

    public int countValues(int field) {
        return valuesOf(field).size();
    }

    public int getAttributes(int field, int index) {
        return (Integer) valuesOf(field).get(index)[1];
    }

    public String getString(int field, int index) {
        return (String) get(field, index);
    }

    public int getInt(int field, int index) {
        return (Integer) get(field, index);
    }

    public boolean getBoolean(int field, int index) {
        return (Boolean) get(field, index);
    }

    public long getDate(int field, int index) {
        return (Long) get(field, index);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) get(field, index);
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, attributes, value);
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, attributes, value);
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        set(field, index, attributes, value);
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, value);
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, attributes, value);
    }

    public void addInt(int field, int attributes, int value) {
        add(field, attributes, value);
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, index, attributes, value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value);
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, index, attributes, value);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }
}
