package unnamed;

/**
 * A pointer target: screens, controls, list items and popups.
 */
public interface PositionListener {
    /** Pointer pressed at (x, y). */
    void onPointerPressed(int x, int y);

    /** Pointer released at (x, y): a tap. */
    void onPointerReleased(int x, int y);
}
