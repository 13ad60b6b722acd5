// Stand-in for javax.microedition.pim.ToDo (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
// PimTask only tests items with instanceof, so no members are declared.
package javax.microedition.pim;

public interface ToDo extends PIMItem {
}
