package unnamed;

/**
 * A pointer target: screens, controls, list items and popups.
 */
public interface PositionListener {
    /** Pointer pressed at (x, y). */
    void onSizeChanged(int x, int y);

    /** Pointer released at (x, y): a tap. */
    void onMove(int x, int y);
}
