// Stand-in for javax.wireless.messaging.Message (WMA, JSR-120), which MicroEmulator 2.0.4 lacks.
// Only the members the MIDlet calls (SmsListener) are declared.
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    /** Sender address for a received message, e.g. "sms://+79991234567". */
    String getAddress();

    /** Time the message was sent; JSR-120 allows null. */
    Date getTimestamp();
}
