package unnamed;

public final class AppSettings {

	public static boolean cameraSupported = false;

	public static boolean connected = false;

	public static String version = "Yapp! beta 2.40";


	public static int sendCount = 0;
	public static String lastStatus = "";
	
	public static int leftSoftKey;

	public static boolean autoReconnect = true;

	public static int rightSoftKey = 0;

	public static int retryCount = 0;

	/**
	 * Scroll speeds to choose from, in px per second; the default is the largest, 275.
	 */
	public static final int[] scrollSpeeds = { 50, 95, 125, 220, 275 };

	public static int scrollSpeed = scrollSpeeds[4];
                /**
                 * Socket connection string used as the default server address.
                 */
                public static String serverUrl = "socket://localhost:6666";

                
	public static boolean notifyEnabled = true;

	public static boolean smsPushPending = true;

	/**
	 * Set when the PIM API (JSR-75) is present, i.e. the microedition.pim.version property exists.
	 */
	public static boolean pimSupported = false;

	public static short phoneVendor = 0;

}
