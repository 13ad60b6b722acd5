// Stand-in for javax.microedition.pim.Contact (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// Only the constants the in-memory list uses are declared, with their JSR-75 values.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    // fields
    int ADDR = 100;
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;
    int UID = 117;

    // attributes (of TEL)
    int ATTR_ASST = 1;
    int ATTR_AUTO = 2;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PAGER = 64;
    int ATTR_PREFERRED = 128;
    int ATTR_SMS = 256;
    int ATTR_WORK = 512;
}
