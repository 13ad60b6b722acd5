// Stand-in for the phone's SMS radio: the "sms://" transport (WMA, JSR-120), which MicroEmulator
// 2.0.4 lacks.
//
// MicroEmulator's Connector (org.microemu.microedition.io.ConnectorImpl.openSecure) resolves a URL
// "scheme://..." by loading the class org.microemu.cldc.<scheme>.Connection with Class.forName,
// creating it with its no-argument constructor and, as it is an
// org.microemu.microedition.io.ConnectionImplementation, calling openConnection(url, mode,
// timeouts). So this class must be on the emulator's own class path (not only inside the MIDlet
// jar), together with the javax.wireless.messaging stand-ins.
//
// Connector.open("sms://:10000") returns a MessageConnection that receives text messages (server
// mode; sending is not there). They come from a TCP server socket on the loopback address:
//   port = system property "sms.port" if set, otherwise the SMS port of the URL (10000 for
//          "sms://:10000"), e.g. java -Dsms.port=10001 ...
//   each line (UTF-8) is one message, "sender text", e.g. "+79991234567 Hello there";
//   the sender runs up to the first space, the rest of the line is the text. Empty lines are ignored.
//   A sender may carry the port it sent from, "+79991234567:5000", as a network address does.
// Try it with: echo "+79991234567 Hello" | nc -q1 127.0.0.1 10000
// Each message is a TextMessage with the address "sms://<sender>" and the arrival time as timestamp.
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        // name is the whole URL, "sms://:port"
        int smsPort = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        return new ServerMessageConnection(Integer.getInteger("sms.port", smsPort));
    }

    /** A received text message. */
    static final class SmsTextMessage implements TextMessage {
        private final String address;
        private final String text;
        private final Date timestamp;

        SmsTextMessage(String address, String text, Date timestamp) {
            this.address = address;
            this.text = text;
            this.timestamp = timestamp;
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }
    }

    /** Server-mode message connection fed by the loopback TCP port. */
    static final class ServerMessageConnection implements MessageConnection, Runnable {
        private final ServerSocket server;
        private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
        private volatile MessageListener listener;
        private volatile boolean closed;

        ServerMessageConnection(int tcpPort) throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
            Thread t = new Thread(this, "sms-stand-in:" + server.getLocalPort());
            t.setDaemon(true);
            t.start();
        }

        /** Accepts one client at a time and reads its lines until it disconnects. */
        public void run() {
            while (!closed) {
                try (Socket client = server.accept();
                     BufferedReader in = new BufferedReader(
                             new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while (!closed && (line = in.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            deliver(line.trim());
                        }
                    }
                } catch (IOException e) {
                    // closed, or the client went away; keep accepting unless closed
                }
            }
        }

        private void deliver(String line) {
            int space = line.indexOf(' ');
            String sender = space >= 0 ? line.substring(0, space) : line;
            String text = space >= 0 ? line.substring(space + 1) : "";
            queue.add(new SmsTextMessage("sms://" + sender, text, new Date()));
            MessageListener l = listener;
            if (l != null) {
                l.notifyIncomingMessage(this);
            }
        }

        /**
         * The listener is stored even after close; JSR-120 throws IOException on a closed
         * connection.
         */
        public void setMessageListener(MessageListener l) throws IOException {
            listener = l;
        }

        public Message receive() throws IOException {
            try {
                return queue.take();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException("receive interrupted");
            }
        }

        /**
         * A receive() already waiting keeps blocking after close; JSR-120 ends it with
         * InterruptedIOException.
         */
        public void close() throws IOException {
            closed = true;
            listener = null;
            server.close();
        }
    }
}
