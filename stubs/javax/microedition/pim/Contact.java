// Stand-in for javax.microedition.pim.Contact (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// PimTask calls only the PIMItem members; it uses the field numbers as literals.
package javax.microedition.pim;

public interface Contact extends PIMItem {
}
