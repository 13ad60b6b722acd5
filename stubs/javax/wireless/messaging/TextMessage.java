// Stand-in for javax.wireless.messaging.TextMessage (WMA, JSR-120), which MicroEmulator 2.0.4 lacks.
// Only the members the MIDlet calls (SmsListener) are declared.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();
}
