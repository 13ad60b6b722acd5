/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator does not have. Only the members
 * that the camera screen calls. The working control is made by the stand-in Manager.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * JSR-135 extends GUIControl here, not Control.
 */
public interface VideoControl extends javax.microedition.media.Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
