// Stand-in for the messenger server's protocol table: the numbers are ProtocolHandler's
// (src/main/java/unnamed/ProtocolHandler.java), copied once here; the last block is the server's own.
package standin;

public final class Codes {

	private Codes() {
	}

	// Server to client.
	public static final short PAGE = 3;
	public static final short NOTIFY = 4;
	public static final short MENU = 5;
	public static final short PLAY_AUDIO = 7;

	// Messenger frames, both ways (101..114).
	public static final short LOGIN = 101;
	public static final short RICH_MESSAGES = 114;

	// Client to server.
	public static final short ITEM_REPLACED = 68;
	public static final short LIBRARY = 51;
	public static final short HELP = 96;
	public static final short UPLOAD = 5502;
	public static final short OPEN_PAGE = 6201;

	// Action kinds.
	public static final byte NETWORK = 0;
	public static final byte LOCAL = 1;
	public static final byte FORM = 2;

	// Local commands.
	public static final short CAMERA = 5;
	public static final short MESSENGER = 10;
	public static final short PHONE_BOOK = 11;
	public static final short FILE_MANAGER = 12;
	public static final short RECORDER = 13;
	public static final short SETTINGS = 52;
	public static final short EXIT = 53;

	// Page flags.
	public static final byte PERSISTENT = 0x01;
	public static final byte REPLACE_TOP = 0x02;

	// Element types.
	public static final byte TEXT = 1;
	public static final byte TEXT_FIELD = 4;
	public static final byte CHECK = 5;
	public static final byte CHOICE = 6;
	public static final byte IMAGE = 8;
	public static final byte PAGER = 9;
	public static final byte LIST_ITEM = 10;
	public static final byte BUTTON = 11;

	// The server's own action codes; the client only sends them back.
	/** Tagged strings (NetworkSender.encodeTagged): "library", sort key, page number. */
	public static final short LIST = 7001;
	/** No payload of its own; the form block (s16 n, the values) follows. */
	public static final short SUBMIT = 7002;
	/** s16 index of an upload to play. */
	public static final short PLAY = 7003;

	// Page ids of OPEN_PAGE.
	public static final short HOME = 1;
	public static final short FILES = 2;
	public static final short FORM_PAGE = 3;
	public static final short TIMER = 4;
	public static final short TIMER_DONE = 5;
}
