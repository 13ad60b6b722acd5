// Stand-in for the messenger server's protocol table: the numbers are ProtocolHandler's
// (src/main/java/unnamed/ProtocolHandler.java), taken from there; the last two blocks are the server's own.
package standin;

import unnamed.ProtocolHandler;

public final class Codes {

	private Codes() {
	}

	// Server to client.
	public static final short PAGE = ProtocolHandler.PAGE;
	public static final short NOTIFY = ProtocolHandler.NOTIFY;
	public static final short MENU = ProtocolHandler.MENU;
	public static final short PLAY_AUDIO = ProtocolHandler.PLAY_AUDIO;

	// Messenger frames, both ways (101..114).
	public static final short LOGIN = ProtocolHandler.LOGIN;
	public static final short RICH_MESSAGES = ProtocolHandler.RICH_MESSAGES;

	// Client to server.
	public static final short LIBRARY = ProtocolHandler.LIBRARY;
	public static final short HELP = ProtocolHandler.HELP;
	public static final short UPLOAD = ProtocolHandler.UPLOAD;
	public static final short OPEN_PAGE = ProtocolHandler.OPEN_PAGE;

	// Action kinds.
	public static final byte NETWORK = ProtocolHandler.NETWORK;
	public static final byte LOCAL = ProtocolHandler.LOCAL;
	public static final byte FORM = ProtocolHandler.FORM;

	// Local commands.
	public static final short CAMERA = ProtocolHandler.CAMERA;
	public static final short MESSENGER = ProtocolHandler.MESSENGER;
	public static final short PHONE_BOOK = ProtocolHandler.PHONE_BOOK;
	public static final short FILE_MANAGER = ProtocolHandler.FILE_MANAGER;
	public static final short RECORDER = ProtocolHandler.RECORDER;
	public static final short SETTINGS = ProtocolHandler.SETTINGS;
	public static final short EXIT = ProtocolHandler.EXIT;

	// Page flags.
	public static final byte PERSISTENT = ProtocolHandler.PERSISTENT;
	public static final byte REPLACE_TOP = ProtocolHandler.REPLACE_TOP;

	// Element types.
	public static final byte TEXT = ProtocolHandler.TEXT;
	public static final byte TEXT_FIELD = ProtocolHandler.TEXT_FIELD;
	public static final byte CHECK = ProtocolHandler.CHECK;
	public static final byte CHOICE = ProtocolHandler.CHOICE;
	public static final byte IMAGE = ProtocolHandler.IMAGE;
	public static final byte PAGER = ProtocolHandler.PAGER;
	public static final byte LIST_ITEM = ProtocolHandler.LIST_ITEM;
	public static final byte BUTTON = ProtocolHandler.BUTTON;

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
