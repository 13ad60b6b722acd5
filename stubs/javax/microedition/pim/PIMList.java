// Stand-in for javax.microedition.pim.PIMList (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// Only the members the MIDlet calls (PimTask) are declared.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    int[] getSupportedFields();

    int[] getSupportedAttributes(int field);

    int getFieldDataType(int field);

    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;
}
