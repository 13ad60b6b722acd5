/*
 * A full-screen camera canvas that shows live video, captures still images and lists them on a
 * page. detectCaptureSupport has to run first: it sets the static capture URL, encoding list and
 * snapshot options, and startPreview does nothing while the URL is empty. The constructor starts a
 * repaint thread and the preview. Taking a shot stores the encoded bytes in the static snapshots
 * list, shows a scaled copy and closes the player. In that state the left key discards the last
 * shot and restarts the preview, and the right key pushes the photo page. The static fields carry
 * state across instances.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import ru.calravo.mobile.AppMain;
import ru.calravo.mobile.Yapp;

public final class SnapshotCanvas extends Canvas implements Runnable {
	/**
	 * Holds the encoded bytes of each shot in the order taken. An index into this list is what
	 * getSnapshot takes and what each photo page entry carries in the last byte of its payload.
	 */
	private static final  Vector snapshots    = new Vector();
	/**
	 * True while live video is shown. It decides the soft-key labels and what each key does.
	 */
	private static 		  boolean   previewing;
	private static 		  Image     previewImage;
	
	private Player        			player;
	private VideoControl  			videoControl;
	private static	      String[]  encodings;
	private static 	      String    snapshotOptions;
		
	/**
	 * Controls the repaint loop in run; leaveCamera clears it.
	 */
	private static	   boolean	    running 			   = false;
	/**
	 * An empty string means no capture URL was found.
	 */
	private static 	   String       captureUrl 			   = "";
	private			   boolean 	    needsBackground		   = true;	
	
	public SnapshotCanvas() {
		super();
		// Without camera support nothing starts: no thread and no preview.
		if(AppSettings.cameraSupported) {
			running = true;
			setFullScreenMode(true);
			new Thread(this).start();
			startPreview();
        }
	}
	
	public static boolean detectCaptureSupport()  
	{	
		snapshotOptions = null;
		String encodingStr = null;
		// The property holds entries separated by spaces. An entry with '&' after its first
		// character is rewritten into display form: for example,
		// "encoding=jpeg&width=640&height=480" becomes "jpeg 640x480", and a plain "encoding=png"
		// becomes "png".
		if((encodingStr = System.getProperty("video.snapshot.encodings")) != null) { 
            encodings = StringUtils.splitString(encodingStr, " ");
            for (int i = 0; i < encodings.length; i++) 
            {
                if (encodings[i].indexOf("&") > 0) 
                {
                    String[] params = StringUtils.splitString(encodings[i], "&");
                    String encoding = null;
                    String width = null;
                    String height = null;
                    for (int j = 0; j < params.length; j++) 
                    {
                        if (params[j].startsWith("encoding=")) 
                        {
                            encoding = params[j].substring("encoding=".length());
                        } 
                        else if (params[j].startsWith("width=")) 
                        {
                            width = params[j].substring("width=".length());
                        } 
                        else if (params[j].startsWith("height=")) 
                        {
                            height = params[j].substring("height=".length());
                        }
                    }

                    // If the encoding is missing, only the size is kept; if either dimension is
                    // missing, the value is just the encoding followed by a space.
                    String value = (encoding != null) ? (encoding + " ") : "";
                    if ((width != null) && (height != null)) 
                    {
                        value += width + "x" + height;
                    }
                    encodings[i] = value;
                } 
                else if (encodings[i].startsWith("encoding=")) 
                {
                    encodings[i] = encodings[i].substring("encoding=".length());
                }
            }
        }
	
		// Converts a stored choice from display form back into snapshot option syntax: "jpeg
		// 640x480" becomes "encoding=jpeg&width=640&height=480". If there is no record,
		// snapshotOptions stays null, which VideoControl.getSnapshot takes to mean the default
		// format.
		byte[] snapshotConfig = RecordStorage.loadRecord("YappStorage", 21);
        if (snapshotConfig != null) 
        {
            snapshotOptions = new String(snapshotConfig);
            String[] fields = StringUtils.splitString(snapshotOptions, " ");
            snapshotOptions = "encoding=" + fields[0];
            if (fields.length > 1) 
            {
                String[] resolution = StringUtils.splitString(fields[1], "x");
                snapshotOptions = (snapshotOptions + "&width=") + resolution[0] + "&height=" + resolution[1];
            }
        }
		String[] contentTypes;
		// The encodings and options above are already set even when this returns false.
		if((contentTypes = Manager.getSupportedContentTypes("capture")) == null || contentTypes.length == 0) return false;   
		String[] urls = { "capture://image", "capture://camera", "capture://video", "capture://devcam0" };
		
		// The first URL for which a player can be created wins; the loop breaks on success and
		// moves to the next URL on any exception. The test player is closed at once, so the camera
		// stays free for the preview.
		for(int i = 0; i< urls.length; ++i)
		{
			try {
				Manager.createPlayer(urls[i]).close(); 
				captureUrl = urls[i];
			} catch (Exception exception) { 
				continue;
			}
			break;
		}
		
		if(captureUrl.equals("")) return false;  
		
		return true;
	}
	
	public static String[] getEncodings() {
		return encodings;
	}
	
	public static byte[] getSnapshot(int index) {
		if(snapshots == null || snapshots.size() <= index) return null;
		return (byte[]) snapshots.elementAt(index);
	}
	
	/**
	 * Creates and realizes a player for the detected URL, sizes and centres the video, then starts
	 * it and makes this canvas current.
	 */
	private void startPreview() { 
		try 
        {			
			if(captureUrl.equals("")) {
				return;
			}
			player = Manager.createPlayer(captureUrl);
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
		}
        catch (IOException ioe) { }
        catch (MediaException me) {
			// A player that could not be realized is closed, so the camera is not held.
			if(player != null) {
				player.close();
				player = null;
			}
		}
		
		// If the player could not be created or realized in this call, videoControl was not set
		// here and the display setup is skipped.
		if(videoControl != null) 
        {
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			int videoHeight = videoControl.getDisplayHeight();
			int videoWidth =  videoControl.getDisplayWidth();
			Log.log("dWidth = " + videoWidth + " dHeight = " + videoHeight);
			// fall back to a default size when the control reports none
			if(videoHeight == 0 && videoWidth == 0) {
				videoHeight = 132;
				videoWidth  = 176;
			}
			
			// For portrait video, the available height is the screen minus twice the taller of the
			// two bars.
			int defaultDispHeight = AppMain.screenHeight - Math.max(AppMain.topBar.getHeight(), AppMain.bottomBar.getHeight()) * 2;
			int dispWidth = AppMain.screenWidth;
			int dispHeight = AppMain.screenHeight;
			
			// fit the preview on screen, keeping the camera's aspect ratio
			if(videoWidth < videoHeight) {
				dispHeight = defaultDispHeight;
				dispWidth = (videoWidth * dispHeight) / videoHeight;
			} else  {
				dispHeight = (videoHeight * dispWidth) / videoWidth;
			}
			
			try {
				videoControl.setDisplayLocation((AppMain.screenWidth - dispWidth) >> 1, (AppMain.screenHeight - dispHeight) >> 1);
				videoControl.setDisplaySize(dispWidth, dispHeight);
				Log.log("dispWidth = " + dispWidth + " dispHeight = " + dispHeight);
			} catch(Exception e) {
				// If the control rejects the location or size, it falls back to full-screen
				// display.
				try {
					videoControl.setDisplayFullScreen(true);
				} catch (MediaException me) {}
			}
			
			videoControl.setVisible(true);
			try {
				player.prefetch();
				player.start();
				// The canvas becomes current only after the player has started without an
				// exception.
				Yapp.display.setCurrent(this);
			} catch (MediaException me) {}
			previewing = true;
		}
	}	
	
	/**
	 * Releases the camera. With previewing now false, the labels switch to reset and save, and
	 * paint shows the captured image.
	 */
	private void stopPreview() {
		try {
			player.stop();
		} catch (MediaException me) { }
		player.close();
		player       = null;
		videoControl = null;
		previewing   = false;
		Log.log("restore() ok");
	}
	
	private void takeShot() {		
		try {
			// Uses the options prepared by detectCaptureSupport.
			byte[] snapshot = videoControl.getSnapshot(snapshotOptions);
			Image image = Image.createImage(snapshot, 0, snapshot.length); 
			
			int previewHeight;
			int previewWidth;
			
			int defaultDispHeight = AppMain.screenHeight - AppMain.topBar.getHeight() - AppMain.bottomBar.getHeight();
	        // Compares aspect ratios by cross-multiplying. Example: a 240x260 area and a 640x480
	        // shot give 166400 against 115200, so the width limits the image and it becomes
	        // 240x180. A 480x640 shot gives 124800 against 153600, so the height limits it and it
	        // becomes 195x260.
	        if (defaultDispHeight * image.getWidth() < AppMain.screenWidth * image.getHeight()) {
	        	previewHeight = defaultDispHeight;
	        	previewWidth = previewHeight * image.getWidth() / image.getHeight();
	        }

	        else {
                int defaultDispWidth = AppMain.screenWidth;
                previewHeight = (defaultDispWidth * image.getHeight()) / image.getWidth();
                previewWidth = defaultDispWidth;
            }
			
			previewImage = ScrollableImage.scaleImage(image, previewWidth, previewHeight);
			// The shot is stored before the preview stops. If getSnapshot throws a MediaException,
			// nothing is stored and the preview keeps running.
			snapshots.addElement(snapshot);
			stopPreview();
		} catch (MediaException me) { 
			Log.log("makeShot exception:\n" + me.getMessage());
		}
	}
	
	/**
	 * Soft keys are checked first; FIRE also takes a shot while the preview is running.
	 */
	public final void keyPressed(int key) {
		if(key == AppSettings.leftSoftKey) retakeShot();
		else if(key == AppSettings.rightSoftKey) leaveCamera();
		
		switch(getGameAction(key)) {
		case Canvas.FIRE: {
			if(previewing) takeShot();
			break;
		}
		}
	}
	
	/**
	 * During the preview this takes a shot. Afterwards it discards the most recent shot, which is
	 * the one on screen, and reopens the camera.
	 */
	private void retakeShot() {
		if(previewing) takeShot();
		else {
			if(previewImage != null) previewImage = null;
			if(snapshots != null && snapshots.size() > 0)  snapshots.removeElementAt(snapshots.size() - 1);
			startPreview(); 
		}
	}
	
	/**
	 * Stops the repaint loop. If the preview is still running, it is closed and no page is pushed;
	 * after a shot, the photo page with every stored shot is pushed. Either way the display
	 * returns to the main screen.
	 */
	private void leaveCamera() {
		running = false;
		if(previewing) {
			stopPreview();
		} else {
		 	AppMain.requestRepaint(1);
		 	AppMain.mainScreen.pushPage(buildPhotoPage());
		}
		if(previewImage != null) previewImage = null;
		AppMain.refresh();
		Yapp.display.setCurrent(AppMain.instance);
	}
	
	public final void paint(Graphics g) {
		// The area between the bars is cleared only on the first paint of each canvas; after that,
		// the video or the image covers it.
		if(needsBackground) {
			g.setColor(Colors.getColor(50));
			g.fillRect(0, AppMain.topBar.getHeight(), AppMain.screenWidth, AppMain.screenHeight - AppMain.topBar.getHeight() - AppMain.bottomBar.getHeight());
			needsBackground = false;
		}
		// The captured image is drawn centred only after the preview has stopped.
		if(previewImage != null && !previewing) 
        {
			g.drawImage(previewImage, (AppMain.screenWidth - previewImage.getWidth())  / 2, 
                                      (AppMain.screenHeight - previewImage.getHeight()) / 2, 
                                      0);
		}
		// The left soft key's label serves as the title as well.
		AppMain.drawSoftKeys(g, getLeftLabel(), getLeftLabel(), getRightLabel(), false, -1, "", false);
	}
	
	private static String getRightLabel() {
		if(previewing) return "Отмена";
		return "Сохранить";
	}
    
    private static String getLeftLabel() {
		if(previewing) return "Снять";
		return "Сброс";
	}
	
	/**
	 * Adds four items per stored shot: the image, its size in bytes, an action item sharing the
	 * image's payload, and a spacer. With no shots, it adds a message and an item that opens the
	 * camera.
	 */
	public static Page buildPhotoPage() 
	{
		Page page = new Page("Мои фотографии");
		
		if(snapshots != null && snapshots.size() > 0) 
		{
			for(int i = 0 ; i < snapshots.size() ; i++)
			{
				byte[]          snapshot = (byte[]) snapshots.elementAt(i);
				ScrollableImage snapImage = new ScrollableImage(snapshot);
				// The last byte carries the shot's index into snapshots; the same array is passed
				// to the action item below.
				snapImage.payload        = new byte[] {ProtocolHandler.LOCAL, 0, 9, 0, 0, 0, (byte)i};
				
				page.addItem(snapImage);
				page.addItem(new WrappedText("Размер:" + snapshot.length));
				page.addItem(new IconTextItem("Загрузить в Yapp!", snapImage.payload));
				page.addItem(new RectCell(20, 6, -2));
			}
		} else {
			page.addItem(new WrappedText("К сожалению, у Вас нет фотографий, но Вы можете их легко сделать."));
			page.addItem(new IconTextItem("Сделать снимок", new byte[] {ProtocolHandler.LOCAL, 
					                                                                       0, 
                                                                                    ProtocolHandler.CAMERA}));
		}
		return page;
	}

	/**
	 * Repaints about every 30 ms until leaveCamera clears running.
	 */
	public final void run() {
		while(running) {
				repaint();
	            try {
	                Thread.sleep(30L);
	            } catch (InterruptedException e) { }
		}
	}
	
	protected final void pointerPressed(int x, int y) { 
		// Taps below the menu act as soft keys. The left-hand strip matches the width of the left
		// label; anything at or past the right label's x counts as the right key.
		if(y > AppMain.menu.top + AppMain.menu.height) {
			if(x >= 1 && x < 1 + AppMain.stringWidth(getLeftLabel(), AppMain.getFont(true))) retakeShot();
			else if(x >= AppMain.getRightSoftKeyX(getRightLabel())) leaveCamera();
		}
	}
    
    protected final void pointerReleased(int x, int y) {}
	protected final void pointerDragged (int x, int y) {}
}
