package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.io.PushRegistry;

import org.junit.Before;
import org.junit.Test;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Phone;

/** Push registration, and text messages through the SMS stand-in to SmsListener. */
public class SmsTest {

    @Before
    public void start() throws Exception {
        Phone.start();
        AppMain.popup = null;
    }

    private static void sms(int port, String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port); OutputStream out = s.getOutputStream()) {
            out.write((line + "\n").getBytes("UTF-8"));
        }
    }

    private static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String popupText(String name) throws Exception {
        java.lang.reflect.Field f = MessagePopup.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((UiControl) f.get(AppMain.popup)).getText();
    }

    @Test
    public void pushIsRegisteredAtStartAndLeftAloneOnTheNext() throws Exception {
        assertTrue(java.util.Arrays.asList(PushRegistry.listConnections(false)).contains("sms://:10000"));
        // A second start of the MIDlet, in its own VM, on the same push registry.
        File jad = new File("target/second-Yapp.jad");
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("Yapp.jad").toPath()), "UTF-8")
                .replace("PORT: 6666", "PORT: " + freePort()).getBytes("UTF-8"));
        final int smsPort = freePort();
        File log = new File("target/second-start.log");
        Process vm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dpush.file=target/test-push.txt", "-Dsms.port=" + smsPort, "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--rms", "memory", "--propertiesjad", jad.getPath(), "ru.calravo.mobile.Yapp")
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // Its SMS listener opens after the push check.
            Phone.waitFor(() -> {
                try {
                    new Socket("127.0.0.1", smsPort).close();
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            }, 30000);
        } finally {
            vm.destroy();
        }
        assertFalse(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("already registered"));
        assertEquals(1, Files.readAllLines(new File("target/test-push.txt").toPath()).size());
    }

    @Test
    public void textMessageShowsWithTheSendersNumber() throws Exception {
        sms(Phone.smsPort, "+79991234567:5000 Привет");
        Phone.waitFor(() -> AppMain.popup != null, 5000);
        assertEquals("Сообщение от +79991234567", popupText("titleText"));
        assertEquals("Привет", popupText("bodyText"));
        AppMain.popup = null;
    }

    @Test
    public void messageWhileServerIsDownShowsAndTheAppReconnects() throws Exception {
        Phone.startServer();
        Phone.waitFor(() -> AppSettings.connected, 10000);
        Phone.server.stop();
        Phone.waitFor(() -> !AppSettings.connected, 5000);
        sms(Phone.smsPort, "+79990000000 Сервер снова работает");
        Phone.waitFor(() -> AppMain.popup != null, 5000);
        assertEquals("Сервер снова работает", popupText("bodyText"));
        Phone.server.start();
        Phone.waitFor(() -> AppSettings.connected, 5000);
        AppMain.popup = null;
        AppMain.showMainScreen();
    }
}
