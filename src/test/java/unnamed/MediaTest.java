package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Phone;
import ru.calravo.mobile.Yapp;

/** File manager, camera and voice recorder, against the stand-in server and media devices. */
public class MediaTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
    }

    @After
    public void backToMain() {
        AppMain.popup = null;
        Yapp.display.setCurrent(AppMain.instance);
        AppMain.showMainScreen();
        // The pages opened here went into stacks of their own; the home stack stays.
        AppMain.mainScreen.stacks.setSize(1);
        AppMain.mainScreen.stackIndex = 0;
    }

    @Test
    public void fileManagerListsEntersGoesBackAndUploadsOnlyPictures() throws Exception {
        // A folder name ending in nanoTime keeps runs apart. The file manager lists it as "name/".
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/media" + System.nanoTime());
        File png = new File(root, "a.png");
        File txt = new File(root, "b.txt");
        root.mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        java.nio.file.Files.write(txt.toPath(), "text".getBytes());
        // This is the count before the test; the same count is expected at the end.
        int openFiles = openFiles();
        try {
            ProtocolHandler.runAction(new byte[] { 1, 0, 12, 0, 0, 0, 1 });
            FileManagerCanvas fm = (FileManagerCanvas) Phone.screen();
            Vector roots = (Vector) field(fm, "roots");
            assertTrue(roots.contains(root.getName() + "/"));
            open(fm, roots.indexOf(root.getName() + "/"));
            assertEquals(root.getName() + "/", field(fm, "currentPath"));
            Vector entries = (Vector) field(fm, "entries");
            // Three rows: ".." and the two files.
            assertEquals(3, entries.size());
            // After open() the selection is on row 0, "..", and firing it returns to the root
            // list.
            Phone.fire(); // ".."
            assertEquals("", field(fm, "currentPath"));

            open(fm, roots.indexOf(root.getName() + "/"));
            // The text file gives an alert and no upload; only the picture goes on.
            open(fm, entries.indexOf("b.txt"));
            assertNotNull(AppMain.popup);
            Phone.key(Canvas.KEY_NUM1); // closes the alert
            assertNull(AppMain.popup);

            // Two ups bring the selection from b.txt (row 2) back to row 0, because open() counts
            // its downs from there.
            Phone.key(AppMain.instance.getKeyCode(Canvas.UP));
            Phone.key(AppMain.instance.getKeyCode(Canvas.UP));
            open(fm, entries.indexOf("a.png"));
            // Opening the picture leaves the file manager on screen.
            assertEquals(Phone.screen(), fm);
            myFiles(ScrollableImage.class, ", " + png.length() + " байт");
            // Listing folders and reading the picture leave no file connection open.
            assertEquals(openFiles, openFiles());
        } finally {
            png.delete();
            txt.delete();
            root.delete();
        }
    }

    @Test
    public void fileManagerKeepsTheSelectionOnScreenAndInTheList() throws Exception {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/many" + System.nanoTime());
        root.mkdirs();
        for (int i = 0; i < 40; i++) {
            new File(root, "f" + i + ".txt").createNewFile();
        }
        try {
            // The last action byte differs from the first test's.
            ProtocolHandler.runAction(new byte[] { 1, 0, 12, 0, 0, 0, 0 });
            FileManagerCanvas fm = (FileManagerCanvas) Phone.screen();
            open(fm, ((Vector) field(fm, "roots")).indexOf(root.getName() + "/"));
            Phone.key(Canvas.KEY_NUM0); // full screen
            for (int i = 0; i < 40; i++) {
                Phone.down();
            }
            // Row 40 is the last of 41 rows (".." plus 40 files). Its top in screen coordinates
            // must lie within the screen.
            int rowTop = (Integer) field(fm, "scrollOffset") + 40 * (Integer) field(fm, "rowHeight");
            assertTrue(rowTop >= 0 && rowTop < AppMain.screenHeight);

            // The selected last entry goes away before the folder is listed again.
            new File(root, (String) ((Vector) field(fm, "entries")).elementAt(40)).delete();
            fm.refresh();
            // FIRE on an index past the shortened list must not throw.
            Phone.fire();
        } finally {
            // fullScreen is static, so it is reset for the tests that follow.
            BaseScreen2.fullScreen = false;
            for (File f : root.listFiles()) {
                f.delete();
            }
            root.delete();
        }
    }

    @Test
    public void cameraShootsRetakesSavesAndUploads() throws Exception {
        // n becomes the first free snapshot slot, the one the next shot takes.
        int n = 0;
        while (SnapshotCanvas.getSnapshot(n) != null) {
            n++;
        }
        ProtocolHandler.runAction(new byte[] { 1, 0, 5 });
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Yapp.display.getCurrent() instanceof SnapshotCanvas;
            }
        }, 5000);
        SnapshotCanvas camera = (SnapshotCanvas) Yapp.display.getCurrent();
        assertEquals(Boolean.TRUE, field(camera, "previewing"));
        // FIRE stores the shot in slot n before keyPressed returns.
        camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
        byte[] shot = SnapshotCanvas.getSnapshot(n);
        // Bytes 1 to 3 of a PNG signature read "PNG".
        assertEquals("PNG", new String(shot, 1, 3));
        camera.keyPressed(AppSettings.leftSoftKey); // "Сброс"
        assertNull(SnapshotCanvas.getSnapshot(n));
        camera.keyPressed(AppSettings.leftSoftKey); // "Снять"
        assertNotNull(SnapshotCanvas.getSnapshot(n));
        camera.keyPressed(AppSettings.rightSoftKey); // "Сохранить"

        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return Yapp.display.getCurrent() == AppMain.instance;
            }
        }, 5000);
        // The camera's repaint thread ends with it.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals(SnapshotCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, 5000);
        Page photos = AppMain.mainScreen.currentPage();
        assertEquals("Мои фотографии", photos.title);
        // The page must hold a control whose payload ends in n, the slot just saved.
        press(photos, new byte[] { 1, 0, 9, 0, 0, 0, (byte) n }); // "Загрузить в Yapp!"
        myFiles(ScrollableImage.class, ", " + SnapshotCanvas.getSnapshot(n).length + " байт");
    }

    @Test
    public void recorderRecordsPlaysUploadsAndPlaysFromMyFiles() throws Exception {
        ProtocolHandler.runAction(new byte[] { 1, 0, 13 });
        // The open players before recording, compared after stopping.
        List before = players();
        press(AppMain.mainScreen.currentPage(), new byte[] { 1, 0, 14 }); // "Начать запись"
        // A second start while recording must not leave a second microphone player open.
        press(AppMain.mainScreen.currentPage(), new byte[] { 1, 0, 14 }); // again, while recording
        // The page's own 500 ms timer refreshes it while recording.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return text(AppMain.mainScreen.currentPage(), 0).endsWith(" 1 секунд");
            }
        }, 5000);
        press(AppMain.mainScreen.currentPage(), new byte[] { 1, 0, 15 }); // "Остановить"
        assertEquals(before, players()); // both microphone players are closed
        byte[] wav = Yapp.audioRecorder.getRecordedData();
        assertEquals("RIFF", new String(wav, 0, 4));
        // Control 4 reports the recorded WAV's exact length.
        assertEquals("Записано " + wav.length + " байт.", text(AppMain.mainScreen.currentPage(), 4));

        press(AppMain.mainScreen.currentPage(), new byte[] { 1, 0, 16 }); // "Прослушать"
        Page playing = AppMain.mainScreen.currentPage();
        // The playing page focuses control 8.
        assertEquals(8, playing.focusIndex);
        press(playing, new byte[] { 1, 0, 17 }); // "Остановить"
        // After stopping, the stop control is gone from the new page.
        assertEquals(-1, find(AppMain.mainScreen.currentPage(), new byte[] { 1, 0, 17 }));

        press(AppMain.mainScreen.currentPage(), new byte[] { 1, 0, 20 }); // "Отправить"
        Page files = myFiles(ListItem.class, null);
        UiControl sound = (UiControl) files.items.elementAt(files.items.size() - 1);
        sound.activate();
        // The server answers with the sound, which plays through AudioRecorder.playEncoded.
        final Player[] player = new Player[1];
        // The last STARTED player found is kept, and the wait ends once there is one.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() throws Exception {
                for (Object p : players()) {
                    if (((Player) p).getState() == Player.STARTED) {
                        player[0] = (Player) p;
                    }
                }
                return player[0] != null;
            }
        }, 5000);
        // The sound must end and its player close on its own within 5 s.
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return player[0].getState() == Player.CLOSED;
            }
        }, 5000);
    }

    /** Selects row i of the file manager and fires it. */
    private static void open(FileManagerCanvas fm, int i) throws Exception {
        // Downs are counted from the current selection; the check on selectedIndex fails unless it
        // was row 0.
        for (int k = 0; k < i; k++) {
            Phone.down();
        }
        assertEquals(i, field(fm, "selectedIndex"));
        Phone.fire();
    }

    /** Opens "Мои файлы" with the recorder page's button and waits for the upload as its last entry. */
    private static Page myFiles(final Class entry, final String caption) throws Exception {
        final Page before = AppMain.mainScreen.currentPage();
        // A fresh recorder page is built only to activate its last control.
        Page recorder = Yapp.audioRecorder.createPage(true);
        ((UiControl) recorder.items.elementAt(recorder.items.size() - 1)).activate();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                Page p = AppMain.mainScreen.currentPage();
                int n = p.items.size();
                // The caption is checked on the row before the new last entry.
                return p != before && "Мои файлы".equals(p.title) && entry.isInstance(p.items.elementAt(n - 1))
                        && (caption == null || String.valueOf(text(p, n - 2)).endsWith(caption));
            }
        }, 5000);
        return AppMain.mainScreen.currentPage();
    }

    private static int find(Page p, byte[] action) {
        for (int i = 0; i < p.items.size(); i++) {
            if (java.util.Arrays.equals(action, ((UiControl) p.items.elementAt(i)).payload)) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the action of the page's control that carries it. */
    private static void press(Page p, byte[] action) {
        int i = find(p, action);
        assertTrue(i >= 0);
        ProtocolHandler.runAction(((UiControl) p.items.elementAt(i)).payload);
    }

    private static String text(Page p, int i) {
        return ((UiControl) p.items.elementAt(i)).getText();
    }

    /**
     * getDeclaredField looks only at the runtime class, so fields of a superclass are not found.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** How many file connections MicroEmulator's file system holds open. */
    private static int openFiles() throws Exception {
        // MicroEmulator's file connection implementation is reached by reflection, through its
        // private "openConnection" list.
        Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///");
        java.lang.reflect.Field f = files.getClass().getDeclaredField("openConnection");
        f.setAccessible(true);
        return ((List) f.get(files)).size();
    }

    /** MicroEmulator's list of open players, where the stand-in Manager puts them as well. */
    private static List players() throws Exception {
        java.lang.reflect.Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        // The list is copied so that a later comparison is not against a list that keeps changing.
        return new java.util.ArrayList((List) f.get(null));
    }
}
