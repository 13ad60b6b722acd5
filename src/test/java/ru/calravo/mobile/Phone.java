package ru.calravo.mobile;

import javax.microedition.lcdui.Canvas;

import unnamed.BaseScreen2;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless device, on the
 * system class loader so that the tests see the MIDlet's statics, and presses its keys.
 */
public final class Phone {

    /**
     * Guards start so the MIDlet is launched once per JVM.
     */
    private static boolean started;

    /** Free ports for this test JVM: the server link (the JAD's PORT) and the SMS stand-in. */
    public static final int serverPort = freePort();
    public static final int smsPort = freePort();

    /**
     * The socket is closed so the server can bind the port. The port is not held between here and
     * that bind.
     */
    private static int freePort() {
        try {
            java.net.ServerSocket s = new java.net.ServerSocket(0);
            int port = s.getLocalPort();
            s.close();
            return port;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Phone() {
    }

    /** The stand-in server on serverPort, started once per JVM by startServer. */
    public static standin.StandInServer server;

    /**
     * Synchronized with a null check, so concurrent callers get one server per JVM.
     */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = new standin.StandInServer(serverPort);
            server.start();
        }
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Set before launching, so a second call returns at once even while the first is still
        // waiting.
        started = true;
        // These properties must be in place before the emulator starts the MIDlet, which reads
        // them then.
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("sms.port", String.valueOf(smsPort));
        System.setProperty("push.file", "target/test-push.txt"); // the push registry stand-in, empty at first start
        new java.io.File("target/test-push.txt").delete();
        java.io.File jad = new java.io.File("target/test-Yapp.jad");
        String text = new String(java.nio.file.Files.readAllBytes(new java.io.File("Yapp.jad").toPath()), "UTF-8");
        // The copy points the JAD at this JVM's port. The replace matches only a line reading
        // exactly "PORT: 6666".
        java.nio.file.Files.write(jad.toPath(), text.replace("PORT: 6666", "PORT: " + serverPort).getBytes("UTF-8"));
        // The emulator runs on its own thread, so this method can poll for the MIDlet and return.
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                        "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "target/test-Yapp.jad", "ru.calravo.mobile.Yapp" });
            }
        }).start();
        waitFor(new Check() {
            public boolean ok() {
                return Yapp.instance != null && AppMain.mainScreen != null && AppMain.mainScreen.currentPage() != null;
            }
        }, 20000);
        Thread.sleep(3500); // the splash stays up for 3 s
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls until the check holds; fails the test after the timeout. */
    public static void waitFor(Check check, long timeoutMs) throws Exception {
        // Polls every 50 ms. An exception from the check ends the wait and reaches the caller.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Presses a key on the main canvas, as the device would. */
    public static void key(int keyCode) {
        // Calls the canvas directly on the caller's thread rather than through the device's event
        // queue.
        AppMain.instance.keyPressed(keyCode);
    }

    public static void fire() {
        key(AppMain.instance.getKeyCode(Canvas.FIRE));
    }

    public static void down() {
        key(AppMain.instance.getKeyCode(Canvas.DOWN));
    }

    public static BaseScreen2 screen() {
        return AppMain.currentScreen;
    }
}
