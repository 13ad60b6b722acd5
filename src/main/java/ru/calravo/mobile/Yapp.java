package ru.calravo.mobile;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppSettings;
import unnamed.AudioRecorder;
import unnamed.Colors;
import unnamed.IdleWatchdog;
import unnamed.Log;
import unnamed.NetworkSender;
import unnamed.ProtocolHandler;
import unnamed.SmileSet;
import unnamed.SnapshotCanvas;
import unnamed.StringUtils;

/**
 * MIDlet entry point; startApp reads the application properties, builds the server address and
 * brings up the UI and network objects.
 */
public class Yapp extends MIDlet {

	private static boolean paused = false;
	public static AudioRecorder audioRecorder;
	public static String easterEgg;
	public static Display display;
	public static boolean ready = false;
	public static boolean started = false;
	public static Yapp instance;
	/**
	 * When set, service 0 (Yapp! Live) is not offered (MessengerService); nothing sets it.
	 */
	public static boolean isLive = false;

	public Yapp() {
		super();
	}

	protected void startApp() {

		easterEgg = getAppProperty( "Easter-Egg" );
		if( easterEgg == null ) {
			// Used when the application descriptor has no Easter-Egg property.
			easterEgg = "6666";
		}
		
		AppSettings.version = getAppProperty( "MIDlet-Name" );
		String builddate = getAppProperty( "Build" );

		if( builddate != null ) {
			// The version gets a build suffix, e.g. name "Yapp" and Build "42" give "Yapp#42".
			AppSettings.version += "#" + builddate;
		}

		String server_url = getAppProperty( "URL" );
		String server_port = getAppProperty( "PORT" );
		if( server_url != null && server_url.length() > 0 ) {
			AppSettings.serverUrl = "socket://" + server_url;
		} else {
			AppSettings.serverUrl = "socket://messenger.example";
		}
		if( server_port != null && server_port.length() > 0 ) {
			AppSettings.serverUrl += ":" + server_port;
		} else {
			AppSettings.serverUrl += ":6666";
		}

		System.out.println( "Host: " + AppSettings.serverUrl );

		instance = this;
		display = Display.getDisplay( this );
		// Once pauseApp has run, a later startApp only refreshes instance and display and skips
		// initialization.
		if( paused ) {
			return;
		}
		// Тут инициализация
		final long start = System.currentTimeMillis();
		Colors.loadSchemes();
		AppSettings.phoneVendor = StringUtils.detectPhoneVendor();
		Log.log( "PhoneBrand: " + AppSettings.phoneVendor );
		new IdleWatchdog();
		// Делаем defaultValues
		AppMain.loadDefaults();
		// Устанавливаем размер шрифта
		AppMain.initFonts();
		display.setCurrent( new AppMain() );

		// Дожидаемся, когда все вычислится.
		while( AppMain.canvasWidth == 0 ) {
			try {
				Thread.sleep( 100L );
			} catch( Exception e ) {
			}
		}
		// Проверяем на пуш
		// java-sms
		final String[] conn = PushRegistry.listConnections( false );
		// If the push entry for SMS port 10000 already exists, it is not registered again.
		if( conn.length > 0 ) {
			for( int i = 0; i < conn.length; i++ ) {
				if( conn[i].startsWith( "sms://:10000" ) ) {
					AppSettings.smsPushPending = false;
				}
			}
		}
		if( AppSettings.smsPushPending ) {
			try {
				PushRegistry.registerConnection( "sms://:10000", "ru.calravo.mobile.Yapp", "*" );

			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		// A failed load leaves the values from loadDefaults in place, so that call has to come
		// first.
		try {
			AppMain.loadSettings();
		} catch( Exception e ) {
		}
		AppSettings.cameraSupported = SnapshotCanvas.detectCaptureSupport();
		String pimVersion = System.getProperty( "microedition.pim.version" );
		if( pimVersion != null && pimVersion.length() > 0 ) {
			AppSettings.pimSupported = true;
		}
		SmileSet.init();

		AppMain.initScreens();
		AppMain.mainScreen.start();
		new ProtocolHandler();
		new NetworkSender();
		Yapp.audioRecorder = new AudioRecorder();
		ProtocolHandler.showWelcomePage();
		// Тормозим, пока не скажет что нужно двигаться дальше...
		while( ((start + 3000L) > System.currentTimeMillis()) || AppMain.canvasWidth == 0 ) {
			try {
				Thread.sleep( 100L );
			} catch( Exception e ) {
			}
		}
	}

	protected void pauseApp() {
		paused = true;
	}

	protected void destroyApp( boolean unconditional ) {
		exit();
	}

	public final void exit() {
		// Settings are saved before the sender and handler loops are told to stop.
		AppMain.saveSettings();
		NetworkSender.running = false;
		ProtocolHandler.running = false;
		IdleWatchdog.stop();
		AppMain.release();
		display.setCurrent( null );
		notifyDestroyed();
	}

	public static void openNativeMenu() {
		display.setCurrent( null );
		try {
			// Brand 4 uses its own native menu URL
			Yapp.instance.platformRequest( AppSettings.phoneVendor == 4 ? "native://NAT_MAIN_MENU" : "native://ELSE_STR_MYMENU" );
		} catch( Exception e ) {
		}
	}

}
