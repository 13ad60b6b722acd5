package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Owns the one socket to the server (AppSettings.serverUrl). Packets are queued FIFO and written by
 * the sender thread as frames u8 kind(0) | s16 code | s32 len | payload, big-endian. The input
 * stream of each connection is handed to ProtocolHandler's reader. While running holds, a dropped
 * link is opened again after a short delay; queued packets survive the drop.
 */
public final class NetworkSender implements Runnable {
	public static boolean running = false;
	/**
	 * Packets waiting to be written, oldest first. Also the lock the sender thread waits on.
	 */
	private static final Vector queue = new Vector();
	private static SocketConnection connection = null;
	private static DataInputStream input = null;
	private static DataOutputStream output = null;
	/**
	 * Set by reconnect() so a sender waiting out its delay connects at once.
	 */
	private static boolean reconnectNow = false;
	/**
	 * Delay in ms before a dropped or refused link is opened again.
	 */
	private static final int RETRY_DELAY = 3000;

	/**
	 * Starts the sender thread; the connection is opened by that thread, so this returns at once.
	 */
	public NetworkSender() {
		// Set before the thread starts so its loop runs from the first check.
		running = true;
		new Thread( this ).start();
	}

	/**
	 * Queues a packet and returns at once. A code-0 packet holds a whole action
	 * [0][code][len][payload] and is framed under that action's code.
	 */
	public static void enqueue( Packet p ) {
		synchronized( queue ) {
			queue.addElement( p );
			// Wakes a sender waiting for packets or waiting out its retry delay.
			queue.notifyAll();
		}
	}

	/**
	 * Sends the page's timer action with the page's form block appended.
	 */
	public static void enqueueFrom( Page page ) {
		enqueueForm( page.timerAction, page );
	}

	/**
	 * Sends the action's code and payload followed by the form block: s16 n, then the value written
	 * by each TextField, TextBar and CheckItem of the page, in page order.
	 */
	static void enqueueForm( byte[] action, Page page ) {
		Packet p = fromAction( action );
		Vector fields = new Vector();
		// Only the collection runs under the items lock; the controls write their values after it.
		synchronized( page.items ) {
			for( int i = 0; i < page.items.size(); i++ ) {
				Object it = page.items.elementAt( i );
				if( it instanceof TextField || it instanceof TextBar || it instanceof CheckItem ) {
					fields.addElement( it );
				}
			}
		}
		// The count comes first, then one value per control.
		p.writeShort( (short)fields.size() );
		try {
			for( int i = 0; i < fields.size(); i++ ) {
				((UiControl)fields.elementAt( i )).write( p.getOutput() );
			}
		} catch( IOException e ) {
		}
		enqueue( p );
	}

	/**
	 * Splits "a~b~c" into s16 n followed by n UTF strings.
	 */
	public static byte[] encodeTagged( String s ) {
		String[] parts = StringUtils.splitString( s, "~" );
		// Without a split result the whole string is sent as one part.
		if( parts == null ) {
			parts = new String[] { s };
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( buffer );
		try {
			out.writeShort( parts.length );
			for( int i = 0; i < parts.length; i++ ) {
				out.writeUTF( parts[i] );
			}
		} catch( IOException e ) {
		}
		return buffer.toByteArray();
	}

	/**
	 * Makes a sender waiting out its retry delay connect at once.
	 */
	public static void reconnect() {
		synchronized( queue ) {
			reconnectNow = true;
			queue.notifyAll();
		}
	}

	/**
	 * Called by the reader when its stream fails; a stream of an older connection is ignored.
	 */
	static void linkDown( DataInputStream in ) {
		synchronized( queue ) {
			// Only the current connection's reader can close it; a late failure from an older
			// stream does nothing.
			if( in == input ) {
				close();
				queue.notifyAll();
			}
		}
	}

	/**
	 * Packet from an action [kind][code] or [kind][code][s32 len][payload]; a 3-byte action has an
	 * empty payload.
	 */
	private static Packet fromAction( byte[] action ) {
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( action ) );
		Packet p = null;
		try {
			// The kind byte is skipped; the packet takes the code.
			in.readByte();
			p = new Packet( in.readShort() );
			if( in.available() >= 4 ) {
				// A length beyond the bytes left is cut down: len 10 with 4 bytes left reads 4.
				byte[] payload = new byte[Math.min( in.readInt(), in.available() )];
				in.readFully( payload );
				p.writeBytes( payload );
			}
		} catch( IOException e ) {
		}
		return p;
	}

	private static void close() {
		synchronized( queue ) {
			AppSettings.connected = false;
			AppSettings.lastStatus = "Нет соединения";
			try {
				if( input != null ) {
					input.close();
				}
			} catch( Exception e ) {
			}
			try {
				if( output != null ) {
					output.close();
				}
			} catch( Exception e ) {
			}
			try {
				if( connection != null ) {
					connection.close();
				}
			} catch( Exception e ) {
			}
			input = null;
			output = null;
			connection = null;
		}
	}

	public final void run() {
		while( running ) {
			try {
				SocketConnection c = (SocketConnection)Connector.open( AppSettings.serverUrl, Connector.READ_WRITE, true );
				DataOutputStream out = c.openDataOutputStream();
				DataInputStream in = c.openDataInputStream();
				// Published under the lock so linkDown compares against the new stream.
				synchronized( queue ) {
					connection = c;
					output = out;
					input = in;
					AppSettings.connected = true;
					AppSettings.lastStatus = "Соединение установлено";
					AppSettings.retryCount = 0;
				}
				// The reader starts before any packet is written.
				ProtocolHandler.listen( in );
				while( running && AppSettings.connected ) {
					Packet p = null;
					synchronized( queue ) {
						if( queue.isEmpty() ) {
							// Waking every 500 ms lets a drop seen by the reader end this loop
							// even with nothing to send.
							queue.wait( 500 );
						}
						if( !queue.isEmpty() && AppSettings.connected ) {
							// Peeked, not removed; removal waits until the write is done.
							p = (Packet)queue.firstElement();
						}
					}
					if( p != null ) {
						byte[] body = p.toByteArray();
						// A code-0 packet shorter than 3 bytes holds no action; it is dropped
						// without being written.
						if( p.getCode() != 0 || body.length >= 3 ) {
							if( p.getCode() == 0 ) {
								// A code-0 packet goes out under its embedded action's code and
								// payload.
								p = fromAction( body );
								body = p.toByteArray();
							}
							out.writeByte( ProtocolHandler.NETWORK );
							out.writeShort( p.getCode() );
							out.writeInt( body.length );
							out.write( body );
							out.flush();
							AppSettings.sendCount++;
						}
						// Only a written packet leaves the queue, so one cut off by a drop is sent
						// again after the reconnect.
						synchronized( queue ) {
							queue.removeElementAt( 0 );
						}
					}
				}
			} catch( Throwable e ) {
			}
			// Any failure, including a write cut off by a drop, ends here in close and a retry.
			close();
			if( running ) {
				try {
					synchronized( queue ) {
						AppSettings.retryCount++;
						// reconnect() skips the delay once; the flag is cleared either way.
						if( !reconnectNow ) {
							queue.wait( RETRY_DELAY );
						}
						reconnectNow = false;
					}
				} catch( InterruptedException e ) {
				}
			}
		}
		close();
	}
}
