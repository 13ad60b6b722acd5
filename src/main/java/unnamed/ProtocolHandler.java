package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

/**
 * Reads the server's frames (u8 kind | s16 code | s32 len | payload, big-endian) from the stream
 * NetworkSender hands over, builds pages and controls from them, and interprets action arrays.
 * The numbers below are the protocol; the stand-in server (stubs/standin/Codes.java) copies them.
 */
public final class ProtocolHandler implements Runnable {

	// Frame codes, server to client.
	/** Page, see readPage. */
	public static final short PAGE = 3;
	/** utf title, utf text, u8 kind (1 = error). */
	public static final short NOTIFY = 4;
	/** Menu tree (readMenu) that becomes the main screen's menu; page menus are shown inside it. */
	public static final short MENU = 5;
	/** s16 encoding (0 guess, 2 amr, 3 mpeg, 4 wav, 5 x-wav), s32 n, n bytes sound. */
	public static final short PLAY_AUDIO = 7;

	// Messenger frames, both ways; each payload starts with u8 service index. Replies reuse the
	// request's code (ContactList and MessengerService readers give the fields).
	public static final short LOGIN = 101;
	public static final short LOGIN_STATE = 102;
	public static final short CONTACT_LIST = 103;
	public static final short MESSAGES = 104;
	public static final short ADD_CONTACT = 105;
	public static final short CONTACT_STATUS = 106;
	public static final short STATUS = 107;
	public static final short RENAME_CONTACT = 108;
	public static final short MOVE_CONTACT = 109;
	public static final short ADD_GROUP = 110;
	public static final short DELETE_GROUP = 111;
	public static final short RENAME_GROUP = 112;
	public static final short DELETE_CONTACT = 113;
	public static final short RICH_MESSAGES = 114;

	// Frame codes, client to server.
	/** Local commands 51 and 96 forwarded with their s32 argument. */
	public static final short LIBRARY = 51;
	public static final short HELP = 96;
	/** s16 1, u8 type (1 picture, 2 sound), then the file's bytes up to the end of the frame. */
	public static final short UPLOAD = 5502;
	/** s16 page id. */
	public static final short OPEN_PAGE = 6201;

	// Action arrays: u8 kind | s16 code | [s32 len | payload] for kinds 0 and 2, [s32 arg] for kind 1.
	/** Sent to the server. */
	public static final byte NETWORK = 0;
	/** Handled here, see runLocal. */
	public static final byte LOCAL = 1;
	/** Sent to the server with the current page's form block appended. */
	public static final byte FORM = 2;

	// Local command codes chosen here (the others are fixed by the screens that build them).
	public static final short RECONNECT = 1;
	public static final short CAMERA = 5;
	public static final short MESSENGER = 10;
	public static final short PHONE_BOOK = 11;
	/** s32 arg: FileManagerCanvas mode, 0 browse, 1 pick a picture to upload. */
	public static final short FILE_MANAGER = 12;
	public static final short RECORDER = 13;
	public static final short SETTINGS = 52;
	public static final short EXIT = 53;

	// Page flags (type 1 pages; a type 2 page's flags byte is its service index).
	public static final byte PERSISTENT = 0x01;
	public static final byte REPLACE_TOP = 0x02;
	public static final byte NEW_STACK = 0x04;
	public static final byte REMEMBER_SCROLL = 0x08;
	public static final byte CLOSABLE = 0x10;

	// Element types: u8 type | s32 len | body.
	public static final byte TEXT = 1;
	public static final byte LINK = 2;
	public static final byte RECT = 3;
	public static final byte TEXT_FIELD = 4;
	public static final byte CHECK = 5;
	public static final byte CHOICE = 6;
	public static final byte IMAGE_CELL = 7;
	public static final byte IMAGE = 8;
	public static final byte PAGER = 9;
	public static final byte LIST_ITEM = 10;
	public static final byte BUTTON = 11;
	public static final byte SPRITE = 12;

	/**
	 * Static, so clearing it stops the one reader. The inner loop checks it only between frames,
	 * so a blocked read holds the thread until the stream ends.
	 */
	public static boolean running = false;
	/**
	 * Guards the handed-over stream and serverPageShown. Page pushes that depend on
	 * serverPageShown are made under it too.
	 */
	private static final Object lock = new Object();
	/**
	 * Stream of the current connection, waiting for the reader thread to take it.
	 */
	private static DataInputStream input = null;
	/**
	 * Set by the first server page, so the welcome page is not pushed over it.
	 */
	private static boolean serverPageShown = false;
	private SmsListener sms;

	/**
	 * Starts the reader thread and the SMS listener; returns at once.
	 */
	public ProtocolHandler() {
		// Set before the thread starts; otherwise run could see false and return at once.
		running = true;
		sms = new SmsListener( this );
		new Thread( this ).start();
	}

	/**
	 * Hands the input stream of a new connection to the reader thread.
	 */
	static void listen( DataInputStream in ) {
		// The reader takes the stream within one wait. A stream handed over before it is taken is
		// replaced, not queued.
		synchronized( lock ) {
			input = in;
			lock.notifyAll();
		}
	}

	public final void run() {
		while( running ) {
			DataInputStream in;
			synchronized( lock ) {
				if( input == null ) {
					try {
						// The timeout lets a cleared running flag end the thread within 500 ms
						// even when no connection comes.
						lock.wait( 500 );
					} catch( InterruptedException e ) {
					}
				}
				in = input;
				// Clearing the slot means each stream is read by one pass of the outer loop only.
				input = null;
			}
			if( in == null ) {
				continue;
			}
			try {
				while( running ) {
					// The kind byte is skipped; frames are dispatched on their code alone.
					in.readByte();
					short code = in.readShort();
					// A negative length throws, and the catch below then ends this connection.
					byte[] payload = new byte[in.readInt()];
					in.readFully( payload );
					// Each handler gets its own payload stream. A handler that reads too little or
					// fails cannot leave the connection stream mid-frame.
					dispatch( code, new DataInputStream( new ByteArrayInputStream( payload ) ) );
				}
			} catch( Throwable e ) {
			}
			// Any end of the inner loop comes here: end of stream, a read error, or a bad frame
			// header.
			NetworkSender.linkDown( in );
			if( running ) {
				// Offline: the welcome page shows until the server answers again.
				serverPageShown = false;
				showWelcomePage();
			}
		}
		sms.close();
	}

	/**
	 * Handles one frame; dis holds exactly its payload.
	 */
	private static void dispatch( short code, DataInputStream dis ) {
		try {
			switch( code ) {
				case PAGE:
					Page page = readPage( dis );
					synchronized( lock ) {
						// Setting the flag and pushing under one lock keeps showWelcomePage from
						// pushing between them over the server page.
						serverPageShown = true;
						AppMain.mainScreen.pushPage( page );
					}
					BaseScreen2.resetState();
					break;
				case NOTIFY:
					AppMain.showAlert( dis.readUTF(), dis.readUTF(), dis.readByte() );
					// A notice that answers a request uses up the history entry the request left.
					AppMain.mainScreen.popHistory();
					break;
				case MENU:
					AppMain.mainScreen.setMenu( readMenu( dis ) );
					break;
				case PLAY_AUDIO:
					// The encoding comes before the sound's length prefix.
					short encoding = dis.readShort();
					AudioRecorder.playEncoded( readBytes( dis ), encoding );
					break;
				case LOGIN:
					// Messenger payloads start with the service index, which picks the service
					// instance.
					MessengerService.getInstance( dis.readByte() ).readLoginReply( dis );
					break;
				case LOGIN_STATE:
					MessengerService.getInstance( dis.readByte() ).readLoginState( dis );
					break;
				case CONTACT_LIST:
					MessengerService.getInstance( dis.readByte() ).readContactList( dis );
					BaseScreen2.resetState();
					break;
				case STATUS:
					MessengerService.getInstance( dis.readByte() ).readStatus( dis );
					break;
				default:
					// Every code not handled above lands here, unknown ones included, and reads a
					// service byte first.
					BaseScreen screen = MessengerService.getInstance( dis.readByte() ).getScreen();
					// Contact list frames are dropped while the service shows no contact list.
					if( screen instanceof ContactList ) {
						readList( code, (ContactList)screen, dis );
					}
			}
		} catch( Throwable e ) {
		}
		// Set after every frame, including one that failed.
		BaseScreen2.repaintNeeded = true;
	}

	private static void readList( short code, ContactList list, DataInputStream dis ) throws Exception {
		switch( code ) {
			case MESSAGES:
				list.readMessages( dis, false );
				break;
			case RICH_MESSAGES:
				list.readMessages( dis, true );
				break;
			case ADD_CONTACT:
				list.readAddContact( dis );
				break;
			case CONTACT_STATUS:
				list.readContactStatus( dis );
				break;
			case RENAME_CONTACT:
				list.readRenameContact( dis );
				break;
			case MOVE_CONTACT:
				list.readMoveContact( dis );
				break;
			case ADD_GROUP:
				list.readAddGroup( dis );
				break;
			case DELETE_GROUP:
				list.readDeleteGroup( dis );
				break;
			case RENAME_GROUP:
				list.readRenameGroup( dis );
				break;
			case DELETE_CONTACT:
				list.readDeleteContact( dis );
				break;
		}
	}

	/**
	 * s32 n, then n bytes.
	 */
	private static byte[] readBytes( DataInputStream dis ) throws Exception {
		// A negative count throws NegativeArraySizeException; callers that catch it drop the
		// element or frame.
		byte[] b = new byte[dis.readInt()];
		dis.readFully( b );
		return b;
	}

	/**
	 * Action array from s32 n, n bytes; an empty one gives null.
	 */
	private static byte[] readAction( DataInputStream dis ) throws Exception {
		byte[] b = readBytes( dis );
		// Empty becomes null, so controls and menus can test for "no action" with one check.
		return b.length > 0 ? b : null;
	}

	private static Image readImage( DataInputStream dis ) throws Exception {
		byte[] b = readBytes( dis );
		// Undecodable bytes make createImage throw. Inside readElement that turns the element into
		// null.
		return Image.createImage( b, 0, b.length );
	}

	/**
	 * Reads one element, u8 type | s32 len | body, and builds its control. An unknown type, or a
	 * body the control cannot be built from, gives null; the stream stays after the element.
	 */
	public static UiControl readElement( DataInputStream dis ) throws java.io.IOException {
		// readByte is signed, so types above 127 come out negative, match no case and give null.
		int type = dis.readByte();
		byte[] body = new byte[dis.readInt()];
		// The whole body is read before any field is parsed. A failure inside it then still leaves
		// dis after the element, but a body shorter than its length throws IOException to the
		// caller.
		dis.readFully( body );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( body ) );
		try {
			// Java evaluates constructor arguments left to right, so the argument order here is
			// the field order on the wire.
			switch( type ) {
				case TEXT:
					return new WrappedText( in.readByte(), in.readUTF(), in.readByte(), in.readByte(), in.readInt() );
				case LINK:
					return new IconTextItem( in.readByte(), in.readUTF(), in.readByte(), in.readByte(), in.readInt(), in.readInt(), readAction( in ) );
				case RECT:
					return new RectCell( in.readInt(), in.readInt(), in.readInt() );
				case TEXT_FIELD:
					return new TextField( in.readByte(), in.readUTF(), in.readUTF(), in.readInt(), in.readShort(), in.readInt() );
				case CHECK:
					return new CheckItem( in.readByte(), in.readBoolean(), in.readUTF(), in.readInt(), in.readByte() );
				case CHOICE:
					byte flags = in.readByte();
					String caption = in.readUTF();
					String value = in.readUTF();
					int length = in.readInt();
					// The value count is s16. A negative count throws, and the element becomes
					// null.
					String[] values = new String[in.readShort()];
					for( int i = 0; i < values.length; i++ ) {
						values[i] = in.readUTF();
					}
					return new TextBar( flags, caption, value, length, values );
				case IMAGE_CELL:
					return new ImageCell( in.readInt(), readAction( in ), readImage( in ) );
				case IMAGE:
					return new ScrollableImage( in.readByte(), in.readByte(), readAction( in ), readImage( in ) );
				case PAGER:
					return new PageSelector( in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readUTF() );
				case LIST_ITEM:
					return new ListItem( in.readByte(), in.readUTF(), in.readUTF(), in.readByte(), readAction( in ) );
				case BUTTON:
					// A button is an IconTextItem built from only a label and an action.
					return new IconTextItem( in.readUTF(), readAction( in ) );
				case SPRITE:
					return new AnimatedSprite( in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF() );
			}
		} catch( Exception e ) {
		}
		return null;
	}

	/**
	 * utf title, u8 type, u8 flags, s32 background (-1 theme), s32 timeout ms, bytes timer action,
	 * s16 focus index, s16 n, n elements, bool has menu, [menu].
	 */
	static Page readPage( DataInputStream dis ) throws Exception {
		Page page = new Page( dis.readUTF(), dis.readByte(), dis.readByte() );
		// Type 2 pages keep the flag fields at their defaults, since their flags byte is a service
		// index.
		if( page.type != 2 ) {
			page.persistent = (page.flags & PERSISTENT) != 0;
			page.replaceTop = (page.flags & REPLACE_TOP) != 0;
			page.newStack = (page.flags & NEW_STACK) != 0;
			page.rememberScroll = (page.flags & REMEMBER_SCROLL) != 0;
			page.closable = (page.flags & CLOSABLE) != 0;
		}
		int background = dis.readInt();
		// With -1 the page keeps its own default background.
		if( background != -1 ) {
			page.background = background;
		}
		int timeout = dis.readInt();
		// The action is read whatever the timeout is, so the following fields stay aligned.
		byte[] action = readAction( dis );
		// The timer runs only with both a timeout and an action.
		if( timeout > 0 && action != null ) {
			page.timeout = timeout;
			page.timerAction = action;
			// The deadline is absolute. A 5000 ms timeout read at time T fires at T + 5000.
			page.timerDeadline = System.currentTimeMillis() + timeout;
		}
		page.focusIndex = dis.readShort();
		// A negative count reads no elements. Dropped elements shift the later ones down, so
		// focusIndex counts only the kept controls.
		for( int n = dis.readShort(), i = 0; i < n; i++ ) {
			UiControl c = readElement( dis );
			if( c != null ) {
				page.addItem( c );
			}
		}
		if( dis.readBoolean() ) {
			page.footer = readMenu( dis );
		}
		return page;
	}

	/**
	 * utf label, bytes action, bool enabled, s16 n, n menus.
	 */
	static MenuItem readMenu( DataInputStream dis ) throws Exception {
		String label = dis.readUTF();
		byte[] action = readAction( dis );
		boolean enabled = dis.readBoolean();
		// Children are still read for disabled items and for items with an action, so the stream
		// stays aligned.
		int n = dis.readShort();
		MenuItem m;
		// A disabled item loses its action. An action is kept only on a leaf; an item with
		// children opens them instead.
		if( !enabled ) {
			m = new MenuItem( label, null, false );
		} else if( n == 0 && action != null ) {
			m = new MenuItem( label, action );
		} else {
			m = new MenuItem( label );
		}
		// Recursion depth follows the data.
		for( int i = 0; i < n; i++ ) {
			m.addChild( readMenu( dis ) );
		}
		return m;
	}

	/**
	 * Pushes the local page shown until the server's first page replaces it.
	 */
	public static void showWelcomePage() {
		Page page = new Page( AppSettings.version );
		page.persistent = false;
		page.addItem( new WrappedText( AppSettings.connected || AppSettings.lastStatus.length() == 0 ? "Соединение с сервером…" : AppSettings.lastStatus + ". Повторная попытка…" ) );
		// Kind 1 (LOCAL), code bytes 0 and 1 give local command RECONNECT; with no argument bytes
		// the argument is 0.
		page.addItem( new IconTextItem( "Повторить", new byte[] { LOCAL, 0, RECONNECT } ) );
		// Focus goes to the retry link, the second item.
		page.focusIndex = 1;
		synchronized( lock ) {
			// Once a server page is shown, the welcome page is not pushed over it.
			if( !serverPageShown ) {
				AppMain.mainScreen.pushPage( page );
			}
		}
	}

	/**
	 * Shows an SMS; a link that is down is opened again at once.
	 */
	public static void showMessage( String from, String text ) {
		AppMain.showAlert( from != null ? "Сообщение от " + from : "Сообщение", text );
		if( !AppSettings.connected ) {
			NetworkSender.reconnect();
		}
	}

	/**
	 * Interprets an action array; never throws.
	 */
	public static void runAction( byte[] action ) {
		try {
			// Fewer than 3 bytes cannot hold a kind and a code, so the action is ignored.
			if( action == null || action.length < 3 ) {
				return;
			}
			switch( action[0] ) {
				case NETWORK:
					// The callers (controls, menus) have pushed the history already.
					NetworkSender.enqueue( new Packet( action ) );
					break;
				case FORM:
					// The form is taken from the page current before the history push.
					Page page = AppMain.mainScreen.currentPage();
					AppMain.mainScreen.pushHistory();
					NetworkSender.enqueueForm( action, page );
					break;
				case LOCAL:
					int arg = 0;
					// The argument is used only when all four bytes are present; shorter actions
					// get 0. Example: {1, 0, 52, 0, 0, 0, 1} gives command 52 with argument 1.
					if( action.length >= 7 ) {
						arg = ((action[3] & 0xFF) << 24) | ((action[4] & 0xFF) << 16) | ((action[5] & 0xFF) << 8) | (action[6] & 0xFF);
					}
					// The code is unsigned 16-bit, big-endian. Example: bytes 1 and 245 give 256 +
					// 245 = 501.
					runLocal( ((action[1] & 0xFF) << 8) | (action[2] & 0xFF), arg );
					break;
			}
		} catch( Throwable e ) {
		}
	}

	private static void runLocal( int code, int arg ) {
		switch( code ) {
			case RECONNECT:
				NetworkSender.reconnect();
				break;
			case CAMERA:
				Yapp.display.setCurrent( new SnapshotCanvas() );
				break;
			case 8:
				AppMain.showMainScreen();
				break;
			case 9:
				// The argument is passed to getSnapshot to pick the snapshot.
				upload( (byte)1, SnapshotCanvas.getSnapshot( arg ) );
				break;
			case MESSENGER:
				AppMain.pushScreen( new RefreshAction() );
				break;
			case PHONE_BOOK:
				AppMain.pushScreen( new ContactScreen() );
				break;
			case FILE_MANAGER:
				AppMain.pushScreen( new FileManagerCanvas( (byte)arg ) );
				break;
			case RECORDER:
				AppMain.mainScreen.pushPage( Yapp.audioRecorder.createPage( true ) );
				break;
			case 14:
				Yapp.audioRecorder.startRecording( 0 );
				showRecorder();
				break;
			case 15:
				Yapp.audioRecorder.stopRecording();
				showRecorder();
				break;
			case 16:
				Yapp.audioRecorder.startPlayback();
				showRecorder();
				break;
			case 17:
				Yapp.audioRecorder.stopPlayback();
				showRecorder();
				break;
			case 19:
				// The recorder page's 500 ms timer.
				Yapp.audioRecorder.onTick( 500 );
				showRecorder();
				break;
			case 20:
				upload( (byte)2, Yapp.audioRecorder.getRecordedData() );
				break;
			case 35:
				AppMain.showAlert( "О Файл-Менеджере", "Просмотр папок телефона и загрузка картинок (.jpg, .png) в «Мои файлы»." );
				break;
			case LIBRARY:
			case HELP:
				// The local code becomes the frame code, and the argument its s32 payload.
				Packet p = new Packet( (short)code );
				p.writeInt( arg );
				// The history is pushed before sending, as for network actions.
				AppMain.mainScreen.pushHistory();
				NetworkSender.enqueue( p );
				break;
			case SETTINGS:
				// Argument 1 applies the edited settings; any other value opens the settings page.
				if( arg == 1 ) {
					AppMain.applySettings();
				} else {
					AppMain.showSettings();
				}
				break;
			case EXIT:
				// The phone book's own "Выход" only leaves that screen.
				if( AppMain.currentScreen instanceof ContactScreen ) {
					AppMain.back();
					break;
				}
				Yapp.instance.exit();
				break;
			case 101:
				login();
				break;
			case 501:
			case 502:
			case 503:
			case 504:
			case 505:
			case 506:
				// Phone book commands only act while the phone book is the current screen;
				// otherwise they are dropped.
				if( AppMain.currentScreen instanceof ContactScreen ) {
					((ContactScreen)AppMain.currentScreen).handleCommand( (short)code );
				}
				break;
		}
	}

	/**
	 * Replaces the recorder page on top with a fresh one.
	 */
	private static void showRecorder() {
		Page page = Yapp.audioRecorder.createPage( true );
		// replaceTop makes each refresh take the place of the old page, so the 500 ms ticks do not
		// pile up pages.
		page.replaceTop = true;
		AppMain.mainScreen.pushPage( page );
	}

	private static void upload( byte type, byte[] data ) {
		// Null data, such as no snapshot or no recording, sends nothing.
		if( data != null ) {
			Packet p = new Packet( UPLOAD );
			p.writeShort( (short)1 );
			p.writeByte( type );
			// No length prefix; the server takes the file as the rest of the frame.
			p.writeBytes( data );
			NetworkSender.enqueue( p );
		}
	}

	/**
	 * Login form of the current service (MessengerService.buildLoginForm): [1] uin, [3] password,
	 * [4] "Запомнить".
	 */
	private static void login() {
		Page page = ((ChatScreen)MessengerService.getCurrentScreen()).getPage();
		// The login page is type 2, so its flags byte is the service index.
		byte svc = page.flags;
		String uin = ((UiControl)page.items.elementAt( 1 )).getText();
		String password = ((UiControl)page.items.elementAt( 3 )).getText();
		boolean remember = ((CheckItem)page.items.elementAt( 4 )).checked;
		// The record ids depend on the service: service 0 uses 11 and 13, service 1 uses 12 and
		// 14. Without "Запомнить" an empty string overwrites what was stored.
		RecordStorage.saveString( "YappStorage", 11 + svc, remember ? uin : "" );
		RecordStorage.saveString( "YappStorage", 13 + svc, remember ? password : "" );
		BaseScreen2.messageVisible = true;
		MessengerService.getInstance( svc ).login( uin, password );
	}
}
