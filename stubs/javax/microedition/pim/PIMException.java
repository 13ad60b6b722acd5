// Stand-in for javax.microedition.pim.PIMException (JSR-75 PIM), which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
