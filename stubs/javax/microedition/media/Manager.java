/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (JSR-135), with the members the
 * MIDlet calls and playTone, which MicroEmulator's tone player calls. MicroEmulator's own Manager
 * has no camera or microphone (createPlayer returns null for every locator), so this class must
 * come before the MicroEmulator jar on the class path. Tones and sampled sound go to
 * MicroEmulator's own players as before; the camera, the microphone, and the speaker where
 * MicroEmulator finds no sound line, are StandInPlayer.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    private static final PCTone pcTone = new PCTone();

    /** What the stand-in capture devices deliver: the microphone's WAV and the camera's snapshots. */
    private static final String[] CAPTURE_TYPES = { "audio/x-wav", "image/png", "image/jpeg" };

    public static String[] getSupportedContentTypes(String protocol) {
        return "capture".equals(protocol) ? CAPTURE_TYPES : new String[0];
    }

    /** "capture://audio[?encoding=...]" is the microphone, "capture://image" the camera. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://audio")) {
            return register(new StandInPlayer(StandInPlayer.MICROPHONE, 0));
        }
        if (locator.equals("capture://image")) {
            return register(new StandInPlayer(StandInPlayer.CAMERA, 0));
        }
        throw new MediaException("No device for " + locator);
    }

    /**
     * Sampled sound is played by MicroEmulator's player when it can open a sound line; otherwise,
     * and for types MicroEmulator does not play, the stand-in speaker takes the sound.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = stream.read(b)) > 0;) {
            buffer.write(b, 0, n);
        }
        byte[] data = buffer.toByteArray();
        try {
            if ("audio/x-wav".equals(type) || "audio/wav".equals(type) || "audio/mpeg".equals(type)) {
                SampledAudioPlayer player = new SampledAudioPlayer();
                if (player.open(new ByteArrayInputStream(data), type)) {
                    return register(player);
                }
            }
        } catch (RuntimeException noSoundLine) {
        }
        return register(new StandInPlayer(StandInPlayer.SPEAKER, StandInPlayer.duration(data)));
    }

    /** As MicroEmulator does with its players, so that they are closed when the MIDlet ends. */
    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
