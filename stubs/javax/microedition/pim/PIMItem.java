// Stand-in for javax.microedition.pim.PIMItem (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// Only the members PimTask calls; MemoryContact implements them.
package javax.microedition.pim;

public interface PIMItem {
    /** Data types of a field, as PIMList.getFieldDataType returns them. */
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    PIMList getPIMList();

    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    int getInt(int field, int index);

    boolean getBoolean(int field, int index);

    long getDate(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    void addBoolean(int field, int attributes, boolean value);

    void setBoolean(int field, int index, int attributes, boolean value);

    void addDate(int field, int attributes, long value);

    void setDate(int field, int index, int attributes, long value);

    void addInt(int field, int attributes, int value);

    void setInt(int field, int index, int attributes, int value);

    void addStringArray(int field, int attributes, String[] value);

    void setStringArray(int field, int index, int attributes, String[] value);

    void commit() throws PIMException;
}
