package ru.calravo.mobile;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import unnamed.AppSettings;
import unnamed.ProtocolHandler;
import unnamed.RecordStorage;

/** Exit: local action 53 ends the MIDlet, so it runs in a VM of its own. */
public class ExitTest {

    @Test
    public void exitSavesSettingsAndStopsTheThreads() throws Exception {
        File log = new File("target/exit-test.log");
        // The child JVM runs JUnitCore on InOwnVm, so the exit ends only that MIDlet and not the
        // one the other tests share. Its output goes to the log file.
        Process vm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dpush.file=target/exit-push.txt", "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", InOwnVm.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // JUnitCore exits with 0 only when every test in InOwnVm passed.
        assertEquals(0, vm.waitFor());
    }

    public static class InOwnVm {

        /**
         * A thread counts as the app's while its stack holds a run frame of one of these classes.
         */
        private static boolean appThreadsAlive() {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    String c = e.getClassName();
                    if (e.getMethodName().equals("run") && (c.equals("unnamed.NetworkSender")
                            || c.equals("unnamed.ProtocolHandler") || c.equals("unnamed.IdleWatchdog")
                            || c.equals("ru.calravo.mobile.AppMain"))) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Test
        public void exit() throws Exception {
            Phone.startServer();
            Phone.start();
            Phone.waitFor(() -> AppSettings.connected && appThreadsAlive(), 10000);
            // A value other than the default, so reading 1 back after the exit proves the settings
            // were saved on exit.
            AppMain.colorSchemeIndex = 1;
            // Local command 53 with no phone book on screen ends the MIDlet.
            ProtocolHandler.runAction(new byte[] { 1, 0, 53 });
            Phone.waitFor(() -> !appThreadsAlive(), 10000);
            assertEquals(1, RecordStorage.loadInt("YappStorage", 2));
        }
    }
}
