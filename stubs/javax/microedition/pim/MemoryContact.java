// Part of the javax.microedition.pim stand-in (JSR-75 PIM), not a JSR-75 type: one contact of
// MemoryContactList. Values are kept per field in insertion order, each with its attribute bits.
// As in JSR-75, a wrong data type or an unsupported field gives IllegalArgumentException and a
// bad index IndexOutOfBoundsException; changes reach the list only through commit().
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MemoryContact implements Contact {
    private static final class Value {
        final Object data;
        final int attributes;

        Value(Object data, int attributes) {
            this.data = data;
            this.attributes = attributes;
        }
    }

    private final MemoryContactList list;
    private final Map<Integer, List<Value>> values = new LinkedHashMap<Integer, List<Value>>();
    /** The list's stored copy this item stands for; null while the item is new or removed. */
    MemoryContact stored;

    MemoryContact(MemoryContactList list) {
        this.list = list;
    }

    /** A deep copy of the values, standing for the given stored copy. */
    MemoryContact copy(MemoryContact storedCopy) {
        MemoryContact c = new MemoryContact(list);
        for (Map.Entry<Integer, List<Value>> e : values.entrySet()) {
            List<Value> vs = new ArrayList<Value>();
            for (Value v : e.getValue()) {
                Object data = v.data instanceof String[] ? ((String[]) v.data).clone() : v.data;
                vs.add(new Value(data, v.attributes));
            }
            c.values.put(e.getKey(), vs);
        }
        c.stored = storedCopy;
        return c;
    }

    /** Replaces this item's values by a deep copy of the other item's values. */
    void takeValuesOf(MemoryContact other) {
        values.clear();
        values.putAll(other.copy(null).values);
    }

    private List<Value> valuesOf(int field) {
        list.checkField(field);
        List<Value> vs = values.get(field);
        if (vs == null) {
            vs = new ArrayList<Value>();
            values.put(field, vs);
        }
        return vs;
    }

    private Value value(int field, int index, int type) {
        checkType(field, type);
        return valuesOf(field).get(index);
    }

    private void checkType(int field, int type) {
        if (list.getFieldDataType(field) != type) {
            throw new IllegalArgumentException("field " + field + " is not of type " + type);
        }
    }

    private Value newValue(int field, int attributes, int type, Object data) {
        checkType(field, type);
        if (data == null) {
            throw new NullPointerException("value");
        }
        if (type == STRING_ARRAY && field == ADDR && ((String[]) data).length != MemoryContactList.ADDR_SIZE) {
            throw new IllegalArgumentException("ADDR needs " + MemoryContactList.ADDR_SIZE + " elements");
        }
        if (data instanceof String[]) {
            data = ((String[]) data).clone();
        }
        return new Value(data, list.maskAttributes(field, attributes));
    }

    private void add(int field, int attributes, int type, Object data) {
        Value v = newValue(field, attributes, type, data);
        valuesOf(field).add(v);
    }

    private void set(int field, int index, int attributes, int type, Object data) {
        Value v = newValue(field, attributes, type, data);
        valuesOf(field).set(index, v);
    }

    public PIMList getPIMList() {
        return list;
    }

    public int countValues(int field) {
        return valuesOf(field).size();
    }

    public int getAttributes(int field, int index) {
        return valuesOf(field).get(index).attributes;
    }

    public String getString(int field, int index) {
        return (String) value(field, index, STRING).data;
    }

    public int getInt(int field, int index) {
        return ((Integer) value(field, index, INT).data).intValue();
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) value(field, index, BOOLEAN).data).booleanValue();
    }

    public long getDate(int field, int index) {
        return ((Long) value(field, index, DATE).data).longValue();
    }

    public String[] getStringArray(int field, int index) {
        return ((String[]) value(field, index, STRING_ARRAY).data).clone();
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, STRING, value);
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, attributes, STRING, value);
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, attributes, BOOLEAN, Boolean.valueOf(value));
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        set(field, index, attributes, BOOLEAN, Boolean.valueOf(value));
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, DATE, Long.valueOf(value));
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, attributes, DATE, Long.valueOf(value));
    }

    public void addInt(int field, int attributes, int value) {
        add(field, attributes, INT, Integer.valueOf(value));
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, index, attributes, INT, Integer.valueOf(value));
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, STRING_ARRAY, value);
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, index, attributes, STRING_ARRAY, value);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }
}
