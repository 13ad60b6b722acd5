// Stand-in for javax.microedition.pim.PIM (JSR-75 PIM), which MicroEmulator 2.0.4 lacks: the phone's
// contact book, kept in memory (MemoryContactList) for as long as the JVM runs. Only the members
// PimTask calls. Yapp uses PIM only when the system property microedition.pim.version is set,
// e.g. java -Dmicroedition.pim.version=1.0 ...
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    private final MemoryContactList contacts = new MemoryContactList();

    public static PIM getInstance() {
        return instance;
    }

    /** Only the contact list (CONTACT_LIST) exists; every call returns the same one. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        // The mode is ignored; JSR-75 enforces READ_ONLY and WRITE_ONLY.
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type " + pimListType + " is not supported");
        }
        return contacts;
    }
}
