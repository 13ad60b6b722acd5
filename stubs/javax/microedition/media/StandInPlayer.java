/*
 * Stand-in for the phone's camera, microphone and speaker behind JSR-135 players; MicroEmulator
 * has no capture devices, and no sound line on a machine without audio. Made by the stand-in
 * Manager:
 * - camera: a VideoControl whose getSnapshot gives a blank picture in the asked encoding
 *   ("encoding=png&width=W&height=H"; by default a png of the camera's size);
 * - microphone: a RecordControl whose commit writes silence, as long as the recording ran, as a
 *   WAV stream (8 kHz, 16 bit, mono);
 * - speaker: passes through its states while the sound's length elapses, then reports
 *   END_OF_MEDIA to its listeners.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;

final class StandInPlayer implements Player, VideoControl, RecordControl, Runnable {

    static final int CAMERA = 1;
    static final int MICROPHONE = 2;
    static final int SPEAKER = 3;

    private static final int CAMERA_WIDTH = 320;
    private static final int CAMERA_HEIGHT = 240;
    private static final AudioFormat MICROPHONE_FORMAT = new AudioFormat(8000, 16, 1, true, false);

    private final int device;
    /** The speaker's sound length in microseconds. */
    private final long duration;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private Thread playing;
    private int displayWidth = CAMERA_WIDTH;
    private int displayHeight = CAMERA_HEIGHT;
    private OutputStream recordStream;
    private long recordStart;

    StandInPlayer(int device, long duration) {
        this.device = device;
        this.duration = duration;
    }

    /** Length of a sound Java can read (WAV, AU, AIFF); any other is taken as AMR at 12.2 kbit/s. */
    static long duration(byte[] data) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            return (long) (in.getFrameLength() * 1000000L / in.getFormat().getFrameRate());
        } catch (Exception e) {
            return data.length * 8000000L / 12200;
        }
    }

    /**
     * Like prefetch and start, this revives a CLOSED player; JSR-135 throws IllegalStateException
     * instead.
     */
    public synchronized void realize() {
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        // No STARTED event reaches the listeners, nor STOPPED in stop or CLOSED in close; JSR-135
        // posts each.
        if (state != STARTED) {
            state = STARTED;
            if (device == SPEAKER) {
                playing = new Thread(this);
                playing.start();
            }
        }
    }

    /** The speaker plays its sound's length, then stops at the end. */
    public void run() {
        try {
            Thread.sleep(duration / 1000);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (playing != Thread.currentThread()) {
                return;
            }
            playing = null;
            state = PREFETCHED;
        }
        update(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public synchronized void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            playing = null;
        }
    }

    public void close() {
        synchronized (this) {
            state = CLOSED;
            playing = null;
        }
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Not positionable");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return device == SPEAKER ? duration : TIME_UNKNOWN;
    }

    public String getContentType() {
        return device == CAMERA ? "image/png" : "audio/x-wav";
    }

    /**
     * The count is ignored and the sound plays once; JSR-135 repeats it, or without end for -1.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void update(String event, Object data) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((PlayerListener) all[i]).playerUpdate(this, event, data);
        }
    }

    public Control[] getControls() {
        Control c = getControl(device == CAMERA ? "VideoControl" : "RecordControl");
        return c == null ? new Control[0] : new Control[] { c };
    }

    public Control getControl(String type) {
        if (device == CAMERA && type.endsWith("VideoControl") || device == MICROPHONE && type.endsWith("RecordControl")) {
            return this;
        }
        return null;
    }

    // ------------------------------------------------------------------ camera: VideoControl

    /** The picture is the canvas's own; nothing is drawn over it. */
    public Object initDisplayMode(int mode, Object arg) {
        // Null for every mode; JSR-135 returns the GUI item for USE_GUI_PRIMITIVE.
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setDisplayFullScreen(boolean fullScreen) {
    }

    public void setVisible(boolean visible) {
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        int width = CAMERA_WIDTH;
        int height = CAMERA_HEIGHT;
        String[] params = imageType == null ? new String[0] : imageType.split("&");
        for (int i = 0; i < params.length; i++) {
            if (params[i].startsWith("encoding=")) {
                encoding = params[i].substring("encoding=".length());
            } else if (params[i].startsWith("width=")) {
                width = Integer.parseInt(params[i].substring("width=".length()));
            } else if (params[i].startsWith("height=")) {
                height = Integer.parseInt(params[i].substring("height=".length()));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), encoding, out)) {
                throw new MediaException("Unsupported encoding " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ microphone: RecordControl

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
        recordStart = System.currentTimeMillis();
    }

    /** Writes the silence recorded since startRecord. */
    public void commit() throws IOException {
        long frames = (System.currentTimeMillis() - recordStart) * 8;
        byte[] silence = new byte[(int) frames * MICROPHONE_FORMAT.getFrameSize()];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), MICROPHONE_FORMAT, frames),
                AudioFileFormat.Type.WAVE, recordStream);
    }
}
