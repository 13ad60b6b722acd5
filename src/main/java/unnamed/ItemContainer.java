package unnamed;

/**
 * What holds page controls (UiControl.container): the page.
 */
public interface ItemContainer {
    /** Background colour of the container. */
    int getBackground();
}
