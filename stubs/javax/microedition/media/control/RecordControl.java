/*
 * Stand-in for the JSR-135 RecordControl, which MicroEmulator does not have. Only the members
 * that the voice recorder calls. The working control is made by the stand-in Manager.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

public interface RecordControl extends javax.microedition.media.Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
