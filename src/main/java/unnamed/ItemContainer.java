package unnamed;

/**
 * What holds page controls (UiControl.handler): the page.
 */
public interface ItemContainer {
    /** Background colour of the container. */
    int getColor();
}
