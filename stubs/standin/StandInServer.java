// Stand-in for the messenger server, which can't be had: listens on a port (6666 by default),
// one thread per client, frames u8 kind | s16 code | s32 len | payload both ways (as ProtocolHandler
// and NetworkSender use them). Pages serves the pages and uploads, Messenger the codes 101..114.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class StandInServer {

	private final int port;
	private ServerSocket listener;
	private Thread acceptor;
	private final Vector clients = new Vector();
	final Pages pages = new Pages(this);
	final Messenger messenger;

	public StandInServer(int port) {
		this.port = port;
		messenger = new Messenger(this);
	}

	/** Binds the port, then accepts clients in a background thread. */
	public void start() throws IOException {
		final ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(port));
		listener = s;
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Client c = new Client(s.accept());
						clients.addElement(c);
						new Thread(c).start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "standin-accept");
		t.setDaemon(true);
		t.start();
		acceptor = t;
		System.out.println("stand-in server on port " + port);
	}

	/** Closes the port and every client link. */
	public void stop() {
		try {
			listener.close();
			// The port is free only once the accepting thread has left accept().
			acceptor.join();
		} catch (Exception e) {
		}
		Object[] all = clients.toArray();
		for (int i = 0; i < all.length; i++) {
			((Client) all[i]).close();
		}
	}

	/** The clients now connected. */
	public Vector clients() {
		return clients;
	}

	public static void main(String[] args) throws IOException {
		new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 6666).start();
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
		}
	}

	public class Client implements Runnable {
		private final Socket socket;
		private final DataOutputStream out;
		/** Free for Messenger. */
		public Object user;
		/** How often this client's page timer has fired. */
		int timerHits;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		public synchronized void send(byte kind, short code, byte[] payload) throws IOException {
			out.writeByte(kind);
			out.writeShort(code);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				pages.connected(this);
				messenger.connected(this);
				while (true) {
					in.readByte();
					short code = in.readShort();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					if (code >= Codes.LOGIN && code <= Codes.RICH_MESSAGES) {
						messenger.handle(this, code, payload);
					} else {
						pages.handle(this, code, payload);
					}
				}
			} catch (IOException e) {
				// link ended
			}
			close();
			clients.removeElement(this);
			messenger.disconnected(this);
		}
	}
}
