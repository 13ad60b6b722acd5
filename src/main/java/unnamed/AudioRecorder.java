/*
 * Records microphone audio into memory through the Mobile Media API, plays the clip back and
 * builds the page that controls both. The constructor runs detectSupport, which fixes
 * captureLocator and encIndex once; startRecording and startPlayback read them to form the capture
 * locator and the playback content type. A recording lasts until stopRecording runs, whether
 * called directly, from a new startRecording or from onTick once maxDuration is reached, and only
 * then is recordedData filled from the buffer. createPage reflects the recording, recorded and
 * playing states, and playEncoded plays any byte array with an encoding chosen by index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import ru.calravo.mobile.AppMain;

public final class AudioRecorder {

    /**
     * Indexed by encIndex and by the encoding argument of playEncoded; the two null slots mean no
     * named encoding, so index 0 gives a locator without parameter and playback with a null
     * content type, and the search in detectSupport starts at index 2.
     */
    private static String[] encNames = new String[]{null, null, "amr", "mpeg", "wav", "x-wav"};
    private String captureLocator;
    private int encIndex = 0;
    private Player recorder;
    private RecordControl recordControl;
    private ByteArrayOutputStream recordBuffer;
    /**
     * In the same units as the delta passed to onTick; 0 or less disables the limit.
     */
    private long maxDuration;
    private byte[] recordedData;
    private String message;
    private boolean recording = false;
    /**
     * Sum of onTick deltas since the last startRecording; it stops growing when recording ends and
     * is shown in whole seconds by createPage.
     */
    private long elapsedTime;

    private Player player;
    private ByteArrayInputStream playBuffer;

    public AudioRecorder() {
        detectSupport();

        new Vector(5);
        recordedData = null;
        message = null;
    }

    private boolean detectSupport() {
        String s = System.getProperty("supports.audio.capture");
        Log.log("supports.audio.capture: " + s);
        s = System.getProperty("audio.encodings");
        Log.log("audio.encodings: " + s);
        // 1. get capture device
        String[] locators = new String[]{"capture://audio", "capture://devmic", "capture://devmic0", "capture://devmic1"};
        captureLocator = locators[0];
        // Tries each capture locator in turn and keeps the first that Manager.createPlayer
        // accepts; if none do, the first locator stays as the default. The probe player is closed
        // at once, so the device stays free for recording.
        for (int i = 0; i < locators.length; i++) {
            try {
                Manager.createPlayer(locators[i]).close();
                captureLocator = locators[i];
                break;
            } catch (Exception e) {
            }
        }

        // 2. get supported encodings
        String[] contentTypes = Manager.getSupportedContentTypes("capture");
        // With no capture content types listed, encIndex stays 0 and recording uses the bare
        // locator.
        if (contentTypes == null) return false;
        if (contentTypes.length <= 0) return false;

        // pick the first known encoding the device can capture
        boolean found = false;
        // The outer loop runs over encNames, so their order sets priority, not the device's list:
        // a device reporting audio/x-wav and audio/amr gets amr at index 2. Matching is by prefix,
        // so a type with parameters after the name still counts, while audio/x-wav does not match
        // wav.
        check_list:
        for (int i = 2; i < encNames.length; i++) {
            for (int j = 0; j < contentTypes.length; j++) {
                if (contentTypes[j] == null) continue;
                if (contentTypes[j].startsWith("audio/" + encNames[i])) {
                    encIndex = i;
                    found = true;
                    break check_list;
                }
            }
        }
        return found;
    }

    /**
     * Starts recording.
     *
     * @param length maximum duration of recording in milliseconds, 0 for no limit
     */
    public final void startRecording(long length) {
        // A recording still running is stopped first, so its capture player is closed.
        stopRecording();
        maxDuration = length;
        elapsedTime = 0;
        recordedData = null;
        try {
            message = null;

            // Create and realize the player
            if (encIndex > 0 && AppSettings.phoneVendor != 10) {
                recorder = Manager.createPlayer(captureLocator +
                        "?encoding=" + encNames[encIndex]);
            } else {
                recorder = Manager.createPlayer(captureLocator);
            }
            recorder.realize();
            recordControl = (RecordControl) recorder.getControl("RecordControl");

            // Recording goes into memory, so the whole clip must fit in the heap;
            // recordBuffer.size() also feeds the live size shown on the page.
            recordBuffer = new ByteArrayOutputStream();
            recordControl.setRecordStream(recordBuffer);
            recordControl.startRecord();
            recorder.start();
            // Set only after every step succeeded; on any exception recording stays false, so
            // stopRecording and onTick do nothing, and the partly set-up player is closed.
            recording = true;
        } catch (Exception e) {
            if (recorder != null) {
                recorder.close();
                recorder = null;
            }
            AppMain.showAlert("Ошибка", "Не удалось начать запись");
        }
    }

    /**
     * Stops recording.
     */
    public final void stopRecording() {
        try {
            message = null;
            if (recording) {
                recording = false;
                // commit ends the recording and completes what was written to recordBuffer, so it
                // comes before toByteArray; recording is cleared first, so if a later step throws,
                // onTick and further stop calls skip this block.
                recordControl.commit();
                recorder.stop();
                recorder.close();
                recordedData = recordBuffer.toByteArray();
                recorder = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * With maxDuration 10000 and ticks of 500, the twentieth tick reaches 10000 and stops the
     * recording.
     */
    public final void onTick(long delta) {
        if (recording) {
            elapsedTime += delta;
            if (maxDuration > 0 && elapsedTime >= maxDuration) {
                stopRecording();
            }
        }
    }

    /**
     * Null until a recording has been stopped, and reset to null by startRecording.
     */
    public final byte[] getRecordedData() {
        return recordedData;
    }

    /**
     * Plays back the recording.
     */
    public final void startPlayback() {
        try {
            message = null;
            // An earlier player is stopped and closed before a new one is created over
            // recordedData.
            if (player != null) {
                stopPlayback();
            }
            if (recordedData != null) {
                playBuffer = new ByteArrayInputStream(recordedData);
                // The content type uses the encoding name chosen at construction; with none, the
                // player is left to work out the type from the data.
                if (encNames[encIndex] == null) {
                    player = Manager.createPlayer(playBuffer, null);
                } else {
                    player = Manager.createPlayer(playBuffer, "audio/" + encNames[encIndex]);
                }
                player.prefetch();
                player.realize();
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback.
     */
    public final void stopPlayback() {
        message = null;
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }
    }

    public final Page createPage(boolean closable) {

        Page page = new Page(AppSettings.version);
        // Seconds are whole: elapsedTime 2500 shows 2.
        String title = "Запись звука (" + encNames[encIndex] + ") " + (elapsedTime / 1000) + " секунд";
        page.addItem(new WrappedText(title));
        page.addItem(new RectCell(20, 6, -2));
        page.addItem(new RectCell(AppMain.contentWidth - 5, 1, Colors.getColor(14)));

        page.addItem(new IconTextItem("Начать запись", new byte[]{ProtocolHandler.LOCAL, 0, 14}));

        // Items count from 0: title, spacer, divider and the start entry take 0 to 3, so
        // focusIndex 4 is the stop entry added here.
        if (recording) {
            page.addItem(new IconTextItem("Остановить", new byte[]{ProtocolHandler.LOCAL, 0, 15}));
            page.addItem(new WrappedText("Записано " + (recordBuffer.size() / 1024) + " Кб"));
            page.focusIndex = 4;
        } else if (recordedData != null) {
            page.addItem(new WrappedText("Записано " + recordedData.length + " байт."));
            page.addItem(new RectCell(20, 6, -2));
            page.addItem(new RectCell(AppMain.contentWidth - 5, 1, Colors.getColor(14)));
            page.addItem(new IconTextItem("Прослушать", new byte[]{ProtocolHandler.LOCAL, 0, 16}));

            // The stop entry appears only while playback is running.
            if (player != null && player.getState() == Player.STARTED) {
                page.addItem(new IconTextItem("Остановить", new byte[]{ProtocolHandler.LOCAL, 0, 17}));
                // The size text, spacer, divider and play entry take 4 to 7, so index 8 is this
                // stop entry.
                page.focusIndex = 8;
            }
            page.addItem(new IconTextItem("Отправить", new byte[]{ProtocolHandler.LOCAL, 0, 20}));
        }

        page.addItem(new RectCell(20, 6, -2));
        page.addItem(new RectCell(AppMain.contentWidth - 5, 1, Colors.getColor(14)));
        page.addItem(new IconTextItem("Мои файлы", Packet.buildDataPacket(ProtocolHandler.OPEN_PAGE, new byte[]{0, 2})));

        page.closable = closable;

        // Only a page built during recording carries a timeout and timer action.
        if (recording) {
            page.timeout = 500;
            page.timerAction = new byte[]{ProtocolHandler.LOCAL, 0, 19};
        }

        return page;
    }

    /**
     * encoding indexes encNames like encIndex; an index outside it throws inside the try and is
     * dropped with any media error. The player is kept in no field, so here only the PlayerStopper
     * listener is attached to it.
     */
    public static void playEncoded(byte[] data, short encoding) {
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            Player player;

            if (encNames[encoding] == null) {
                player = Manager.createPlayer(buffer, null);
            } else {
                player = Manager.createPlayer(buffer, "audio/" + encNames[encoding]);
            }
            player.addPlayerListener(new PlayerStopper());
            player.prefetch();
            player.realize();
            player.start();
        } catch (Exception e) {

        }
    }
}
