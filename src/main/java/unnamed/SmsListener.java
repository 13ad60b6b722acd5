package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Listen for messages.
 */
public final class SmsListener implements MessageListener {
	/**
	 * Protocol handler
	 */
	private ProtocolHandler owner;
	/**
	 * Flag if the listener is busy
	 */
	private boolean busy = false;
	/**
	 * Incoming message queue
	 */
	private Vector queue = new Vector( 10 );
	/**
	 * Constructor
	 * 
	 * @param owner - Protocol handler
	 */
	public SmsListener( ProtocolHandler owner ) {
		this.owner = owner;
		try {
			connection = (MessageConnection)Connector.open( "sms://:10000", Connector.READ );
			connection.setMessageListener( this );
		} catch( Exception e ) {
			Log.log( "SMS listener not started: " + e );
			try {
				// If open failed, connection is still null and there is nothing to close.
				if( this.connection != null )
					this.connection.close();
			} catch( Exception ex ) {
			}
		}
	}
	/**
	 * SMS message connection
	 */
	private MessageConnection connection = null;
	/**
	 * Listen for incoming messages
	 * 
	 * @param connection - Message connection
	 */
	public final void notifyIncomingMessage( final MessageConnection connection ) {
		Message message = null;
		try {
			// Reads one message per notification; messages that are not text are dropped.
			message = connection.receive();
			if( message instanceof TextMessage ) {
				queue.addElement( message );
				drainQueue();
			}
		} catch( Exception e ) {
		}
	}
	/**
	 * Process message queue
	 */
	private void drainQueue() {
		try {
			// Calls made while a message is being handled return at once; the active call drains
			// the queue.
			if( busy ) {
				return;
			}
			busy = true;
			// Checking whether there are any more incoming messages and
			// processing them
			if( queue != null && queue.size() > 0 ) {
				Object next = queue.elementAt( 0 );
				queue.removeElementAt( 0 );
				TextMessage message = (TextMessage)next;
				String address = message.getAddress();
				if( address != null ) {
					if( address.startsWith( "sms://" ) )
						address = address.substring( 6 );
					int portStart = address.indexOf( ":" );
					if( portStart > 0 ) {
						address = address.substring( 0, portStart );
					}
				}
				String text = message.getPayloadText();
				Date sent = message.getTimestamp();
				// The platform may give no timestamp.
				if( sent != null )
					sent.toString();
				ProtocolHandler.showMessage( address, text );
			} else {
				return;
			}
		} catch( Throwable ex ) {
		} finally {
			busy = false;
		}
		// Handles one message per call and recurses until the queue is empty, even after an error.
		drainQueue();
	}

	public final void close() {
		try {
			if( connection != null )
				connection.close();
		} catch( IOException ex ) {
		}
	}

}
