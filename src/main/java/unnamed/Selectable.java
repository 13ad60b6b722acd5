/*
 * Adds no members of its own to PositionListener.
 */
package unnamed;

public interface Selectable extends PositionListener {
}
