// Stand-in for javax.microedition.pim.Event (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// PimTask tests items with instanceof and skips the CLASS field, so only that field is declared.
package javax.microedition.pim;

public interface Event extends PIMItem {
    int CLASS = 101;
}
