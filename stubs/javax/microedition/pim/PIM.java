// Stand-in for javax.microedition.pim.PIM (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// It offers one in-memory contact list (MemoryContactList) that lives as long as the JVM; event
// and to-do lists are not supported. Only the members the MIDlet calls (PimTask) are declared,
// with the JSR-75 constant values. For Yapp to use PIM at all, the system property
// microedition.pim.version must be set (Yapp.startApp checks it), e.g. -Dmicroedition.pim.version=1.0.
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    private final MemoryContactList contacts = new MemoryContactList();

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /** Every call for CONTACT_LIST returns the same list; the mode is checked but not enforced. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (mode < READ_ONLY || mode > READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type " + pimListType + " is not supported");
        }
        return contacts;
    }
}
