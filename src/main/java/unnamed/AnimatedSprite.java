/*
 * Plays a frame animation from one sprite sheet image, described by tab-separated strings parsed
 * once in the constructor. A caller drives timing by passing elapsed time to advanceFrame, which
 * steps the frame index. Painting uses that index to pick a sheet offset, which drawAt shows
 * through a one-frame clip. Sheet images are shared across instances through a lazily created
 * static cache keyed by resource path.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends UiControl implements PositionListener {

    private Image image;
    /**
     * Row i of the play order: [0] indexes frameOffsets and [1] is how long that frame stays
     * shown, in the same unit as the time passed to advanceFrame.
     */
    private int[][] frameTimes;
    /**
     * Top-left corner of each frame cell inside the sheet, as x,y pairs.
     */
    private int[][] frameOffsets;
    private int frameWidth;
    private int frameHeight;

    private int frameIndex = 0;
    /**
     * Time spent in the current frame; the remainder after a step is carried over rather than
     * reset.
     */
    private long elapsedTime = 0;

    public AnimatedSprite(String imageName, String frameSize, String frameOffsets, String frameSequence, String frameDuration) {
        this.image = loadCachedImage(imageName);
        // frameSize holds width then height, separated by a tab.
        String[] frameSizes = StringUtils.splitString(frameSize.trim(), "\t");
        this.frameWidth = Integer.parseInt(frameSizes[0]);
        this.frameHeight = Integer.parseInt(frameSizes[1]);
        // Each tab-separated entry is an x,y pair, so "0,0\t16,0" gives two cells, the second 16
        // pixels right of the first.
        String[] framesOffsetsString = StringUtils.splitString(frameOffsets.trim(), "\t");
        this.frameOffsets = new int[framesOffsetsString.length][2];
        for (int i = 0; i < framesOffsetsString.length; i++) {
            String[] frameOffset = StringUtils.splitString(framesOffsetsString[i], ",");
            this.frameOffsets[i][0] = Integer.parseInt(frameOffset[0]);
            this.frameOffsets[i][1] = Integer.parseInt(frameOffset[1]);
        }
        String[] sequence = StringUtils.splitString(frameSequence.trim(), "\t");
        // duration needs at least as many entries as sequence, since both are read by the same
        // index, and each sequence value must be a valid frameOffsets index.
        String[] duration = StringUtils.splitString(frameDuration.trim(), "\t");
        this.frameTimes = new int[sequence.length][2];
        for (int i = 0; i < frameTimes.length; i++) {
            this.frameTimes[i][0] = Integer.parseInt(sequence[i]);
            this.frameTimes[i][1] = Integer.parseInt(duration[i]);
        }
    }

    /* Private Static Fields */
    private static Hashtable imageCache;

    /* Private Static Methods */
    private static Image loadCachedImage(String path) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        Image image = null;
        // The leading slash makes "a.png" and "/a.png" share one cache key and load from the
        // resource root.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            if (imageCache.containsKey(path)) {
                image = (Image) imageCache.get(path);
            } else {
                // If loading throws IOException, null is returned and nothing is cached, so a
                // later call loads again.
                image = Image.createImage(path);
                imageCache.put(path, image);
            }
        } catch (IOException e) {
        }
        return image;
    }

    public final boolean advanceFrame(long time) {
        elapsedTime += time;
        // At most one frame step per call: with a duration of 100, passing 250 leaves 150 elapsed
        // and moves one frame, and the next call steps again even with 0.
        if (elapsedTime >= frameTimes[frameIndex][1]) {
            this.elapsedTime -= frameTimes[frameIndex][1];
            // After the last entry, play wraps to entry 0, so the animation loops.
            if (frameIndex < frameTimes.length - 1) {
                frameIndex++;
            } else {
                frameIndex = 0;
            }
            // Returns true only when the frame index changed.
            return true;
        }
        return false;
    }

    public final void drawAt(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clipping to one frame cell, within the caller's clip, lets the whole sheet be drawn
        // shifted so only the current frame shows.
        g.clipRect(x, y, frameWidth, frameHeight);
        // Shifting by the cell's offset puts that cell at (x, y); offset (32,0) draws the sheet at
        // x-32.
        g.drawImage(image, x - frameOffsets[frameTimes[frameIndex][0]][0], y - frameOffsets[frameTimes[frameIndex][0]][1], Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which clipRect had narrowed.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paint(Graphics g) {
        drawAt(g, left, top);
    }

    public final void paintSelected(Graphics g) {
        drawAt(g, left, top);
        g.setColor(Colors.getColor(75));
        // Border one pixel outside the frame on each side.
        g.drawRect(left - 1, top - 1, frameWidth + 2, frameHeight + 2);
    }

    public final int contentWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return frameHeight;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
    }

}
