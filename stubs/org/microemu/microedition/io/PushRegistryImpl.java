// Stand-in for the phone's push registry (MIDP 2.0 javax.microedition.io.PushRegistry), whose
// MicroEmulator 2.0.4 implementation forgets every registration (it lists none).
//
// MicroEmulator's PushRegistry hands each call to the class org.microemu.microedition.io.
// PushRegistryImpl, which it loads by name; this class takes that name, so it must come before
// the MicroEmulator jar on the class path (target/classes does). As on a phone, registrations
// outlive the MIDlet: they are kept in a text file, one "connection<TAB>midlet<TAB>filter" a line,
// named by the system property push.file (default ~/.microemulator/push-registry.txt). Nothing
// wakes the MIDlet when a message arrives; only listConnections and registerConnection work.
package org.microemu.microedition.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.microemu.microedition.Implementation;

public class PushRegistryImpl implements PushRegistryDelegate, Implementation {

    private static File file() {
        return new File(System.getProperty("push.file",
                System.getProperty("user.home") + "/.microemulator/push-registry.txt"));
    }

    /** The registered connections (the flag, "only those with input waiting", is not kept apart). */
    public synchronized String[] listConnections(boolean available) {
        List<String> connections = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
                connections.add(line.split("\t")[0]);
            }
        } catch (IOException e) {
            // no file yet: nothing registered
        }
        return connections.toArray(new String[0]);
    }

    /** Adds the registration; as in MIDP 2.0, a connection registered already gives IOException. */
    public synchronized void registerConnection(String connection, String midlet, String filter)
            throws ClassNotFoundException, IOException {
        // The MIDlet class name is not checked; MIDP 2.0 throws ClassNotFoundException when it is
        // not in the suite.
        for (String c : listConnections(false)) {
            if (c.equals(connection)) {
                throw new IOException("connection already registered: " + connection);
            }
        }
        File f = file();
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Files.write(f.toPath(), (connection + "\t" + midlet + "\t" + filter + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * MIDP 2.0 returns false for an unknown connection; here every call throws.
     */
    public boolean unregisterConnection(String connection) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public String getMIDlet(String connection) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public String getFilter(String connection) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public long registerAlarm(String midlet, long time) {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
