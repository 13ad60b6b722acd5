// Stand-in for javax.wireless.messaging.MessageConnection (WMA, JSR-120), which MicroEmulator 2.0.4
// lacks. Only the members the MIDlet calls (SmsListener) are declared; close() comes from
// javax.microedition.io.Connection. The working "sms://" transport is
// org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    /** Registers the listener notified on each incoming message; null stops the notifications. */
    void setMessageListener(MessageListener listener) throws IOException;

    /** Blocks until a message arrives. */
    Message receive() throws IOException;
}
