// Stand-in for javax.wireless.messaging.MessageListener (WMA, JSR-120), which MicroEmulator 2.0.4
// lacks.
package javax.wireless.messaging;

public interface MessageListener {
    /** Called when a message has arrived on the connection; the listener then calls receive(). */
    void notifyIncomingMessage(MessageConnection conn);
}
