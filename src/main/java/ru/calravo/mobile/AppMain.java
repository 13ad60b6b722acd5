package ru.calravo.mobile;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AppSettings;
import unnamed.BaseScreen2;
import unnamed.Colors;
import unnamed.IconTextItem;
import unnamed.IdleWatchdog;
import unnamed.MenuScreen;
import unnamed.MessagePopup;
import unnamed.MessengerService;
import unnamed.NavigationScreen;
import unnamed.Page;
import unnamed.ProtocolHandler;
import unnamed.RecordStorage;
import unnamed.RefreshAction;
import unnamed.SmileSet;
import unnamed.StringUtils;
import unnamed.TextBar;
import unnamed.UiControl;
import unnamed.WaitScreen;
import unnamed.WrappedText;

/**
 * The application's single canvas. It holds the screen geometry, the fonts and the images of the
 * bars, draws text with smileys, keeps the stack of screens, routes keys and pointer events to the
 * current screen, runs the tick loop and keeps the settings.
 */
public class AppMain extends Canvas implements Runnable {

	/**
	 * Record store of the settings; slots 2 to 4 are written by saveSettings, slots 0 and 1 are
	 * only read here.
	 */
	private static final String STORE = "YappStorage";

	public static AppMain instance;
	public static Displayable lastDisplayable;
	public final Calendar calendar = Calendar.getInstance();

	public static int screenWidth;
	public static int screenHeight;
	public static int canvasWidth;
	public static int contentWidth;
	public static int padding = 4;
	public static int rightMargin = 4;

	public static Image topBar;
	public static Image bottomBar;
	public static Image tabBarImage;
	public static Image scrollTrack;
	public static Image scrollThumb;
	public static Image arrowImage;
	public static Image arrowFocused;
	public static Image defaultIcon;

	public static NavigationScreen mainScreen;
	public static MenuScreen menu;
	public static BaseScreen2 currentScreen;
	public static MessagePopup popup;

	public static int colorSchemeIndex = 0;
	public static int fontSize = Font.SIZE_MEDIUM;
	public static long lastActivityTime = System.currentTimeMillis();

	private static Font plainFont;
	private static Font boldFont;
	private static final Vector screens = new Vector();
	private static volatile boolean running = false;
	private static BaseScreen2 splash;
	private static long splashEnd;

	public AppMain() {
		instance = this;
		lastDisplayable = this;
		setFullScreenMode(true);
		// Taken after the switch to full screen so the geometry covers the whole display;
		// sizeChanged stores it again later.
		setSize(getWidth(), getHeight());
		splash = new WaitScreen();
		// The splash is painted in place of any screen until run() sees this deadline pass.
		splashEnd = System.currentTimeMillis() + 3000L;
	}

	private static void setSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		MessengerService.tabWidth = w / 3;
		canvasWidth = w;
	}

	// ----------------------------------------------------------------- life cycle and settings

	public static void loadDefaults() {
		colorSchemeIndex = 0;
		fontSize = Font.SIZE_MEDIUM;
		AppSettings.scrollSpeed = AppSettings.scrollSpeeds[4];
		Colors.applyScheme(colorSchemeIndex);
	}

	public static void initFonts() {
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
	}

	/**
	 * Slots 0 and 1 hold the soft-key codes, 2 the colour scheme, 3 the font size and 4 the
	 * scroll speed.
	 */
	public static void loadSettings() {
		byte[] left = RecordStorage.loadRecord(STORE, 0);
		byte[] right = RecordStorage.loadRecord(STORE, 1);
		// Soft-key codes are two-byte records; a missing record or one of another length makes the
		// keys be detected again.
		if (left == null || right == null || left.length != 2 || right.length != 2) {
			StringUtils.detectSoftKeys();
		} else {
			AppSettings.leftSoftKey = RecordStorage.loadShort(STORE, 0);
			AppSettings.rightSoftKey = RecordStorage.loadShort(STORE, 1);
		}
		int scheme = RecordStorage.loadInt(STORE, 2);
		if (scheme >= 0) {
			colorSchemeIndex = scheme;
		}
		Colors.applyScheme(colorSchemeIndex);
		int size = RecordStorage.loadInt(STORE, 3);
		// Fonts are rebuilt only when the stored size differs, so initFonts must already have run
		// for the current size.
		if (size >= 0 && size != fontSize) {
			fontSize = size;
			initFonts();
		}
		int speed = RecordStorage.loadInt(STORE, 4);
		if (speed > 0) {
			AppSettings.scrollSpeed = speed;
		}
	}

	/**
	 * The soft-key slots 0 and 1 are not written here.
	 */
	public static void saveSettings() {
		RecordStorage.saveInt(STORE, 2, colorSchemeIndex);
		RecordStorage.saveInt(STORE, 3, fontSize);
		RecordStorage.saveInt(STORE, 4, AppSettings.scrollSpeed);
	}

	private static final String[] FONT_NAMES = { "Мелкий", "Средний", "Крупный" };
	private static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
	private static Page settingsPage;

	/** Local action 52: the settings page; its button sends 52 with argument 1 (applySettings). */
	public static void showSettings() {
		String[] speeds = new String[AppSettings.scrollSpeeds.length];
		for (int i = 0; i < speeds.length; i++) {
			speeds[i] = String.valueOf(AppSettings.scrollSpeeds[i]);
		}
		String[] schemes = Colors.getSchemeNames();
		if (schemes == null) {
			schemes = new String[] { "" };
		}
		// applySettings reads the three bars back by position (items 1, 3 and 5), so this order
		// must stay.
		Page page = new Page("Настройки");
		page.addItem(new WrappedText("Цветовая схема"));
		// A stored scheme index past the end of the list shows the last name.
		page.addItem(new TextBar((byte) 0, "Цветовая схема", schemes[Math.min(colorSchemeIndex, schemes.length - 1)], 0, schemes));
		page.addItem(new WrappedText("Размер шрифта"));
		// An unknown font size shows as the middle entry, since the int indexOf falls back to 1.
		page.addItem(new TextBar((byte) 0, "Размер шрифта", FONT_NAMES[indexOf(FONT_SIZES, fontSize)], 0, FONT_NAMES));
		page.addItem(new WrappedText("Скорость прокрутки"));
		page.addItem(new TextBar((byte) 0, "Скорость прокрутки", String.valueOf(AppSettings.scrollSpeed), 0, speeds));
		page.addItem(new IconTextItem("Сохранить", new byte[] { ProtocolHandler.LOCAL, 0, ProtocolHandler.SETTINGS, 0, 0, 0, 1 }));
		page.focusIndex = 1;
		settingsPage = page;
		mainScreen.pushPage(page);
	}

	/** Takes the values of the settings page, stores them and leaves the page. */
	public static void applySettings() {
		Page page = settingsPage;
		if (page == null) {
			return;
		}
		String[] schemes = Colors.getSchemeNames();
		if (schemes != null) {
			// A name not in the list gives -1, which becomes scheme 0.
			colorSchemeIndex = Math.max(0, indexOf(schemes, ((UiControl) page.items.elementAt(1)).getText()));
			Colors.applyScheme(colorSchemeIndex);
		}
		fontSize = FONT_SIZES[Math.max(0, indexOf(FONT_NAMES, ((UiControl) page.items.elementAt(3)).getText()))];
		initFonts();
		AppSettings.scrollSpeed = Integer.parseInt(((UiControl) page.items.elementAt(5)).getText());
		saveSettings();
		// Runs after initFonts and applyScheme, because the bar heights follow the bold font and
		// their colours follow the scheme.
		buildImages();
		// The settings page leaves its stack; a stack that held only this page goes too.
		Vector stack = (Vector) mainScreen.stacks.elementAt(mainScreen.stackIndex);
		if (stack.size() > 1) {
			stack.removeElement(page);
		} else if (stack.contains(page) && mainScreen.stacks.size() > 1) {
			mainScreen.stacks.removeElement(stack);
			mainScreen.stackIndex--;
		}
		// The pages on the stacks are laid out again with the new font size.
		for (int i = 0; i < mainScreen.stacks.size(); i++) {
			stack = (Vector) mainScreen.stacks.elementAt(i);
			for (int j = 0; j < stack.size(); j++) {
				((Page) stack.elementAt(j)).relayout();
			}
		}
		refresh();
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unlike the String version, a miss gives 1, so the result always indexes the three font
	 * arrays.
	 */
	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return 1;
	}

	public static void initScreens() {
		// Fonts and colours must be set first: buildImages measures getFont(true) and reads the
		// scheme colours.
		buildImages();
		mainScreen = new NavigationScreen();
		menu = new MenuScreen(0, null);
	}

	public static void release() {
		running = false;
		screens.removeAllElements();
		popup = null;
	}

	/** The tick loop; release() ends it. */
	public final void run() {
		running = true;
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			try {
				boolean changed = false;
				BaseScreen2 s = currentScreen;
				if (s != null) {
					// The elapsed time includes the previous sleep, so ticks follow the clock
					// rather than the loop count.
					changed = s.tick(now - last);
				}
				if (SmileSet.advanceFrames(now)) {
					changed = true;
				}
				if (splash != null && now >= splashEnd) {
					splash = null;
					changed = true;
				}
				if (changed || BaseScreen2.repaintNeeded) {
					// Cleared before repaint(), so a request made while painting still brings
					// another pass.
					BaseScreen2.repaintNeeded = false;
					repaint();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			last = now;
			try {
				Thread.sleep(IdleWatchdog.getInterval());
			} catch (InterruptedException e) {
			}
		}
	}

	// ----------------------------------------------------------------- images

	private static void buildImages() {
		// The title and soft-key bars are the bold font height plus 4, e.g. 20 for a 16-pixel
		// font.
		int fh = getFontHeight(getFont(true));
		topBar = bar(fh + 4, Colors.getColor(30), Colors.getColor(33));
		bottomBar = bar(fh + 4, Colors.getColor(63), Colors.getColor(64));
		tabBarImage = bar(getFontHeight() + 4, Colors.getColor(65), Colors.getColor(68));
		scrollTrack = bar(4, screenHeight, Colors.getColor(28), Colors.getColor(28));
		scrollThumb = bar(4, screenHeight, Colors.getColor(29), Colors.getColor(29));
		arrowImage = arrow(Colors.getColor(38));
		arrowFocused = arrow(Colors.getColor(23));
		defaultIcon = bar(fh / 2, fh / 2, Colors.getColor(53), Colors.getColor(53));
		// Leaves room for the 4-pixel scroll track: 236 on a 240-pixel screen.
		contentWidth = screenWidth - scrollTrack.getWidth();
	}

	private static Image bar(int h, int c1, int c2) {
		return bar(Math.max(screenWidth, 1), h, c1, c2);
	}

	private static Image bar(int w, int h, int c1, int c2) {
		// Image.createImage rejects a zero or negative size, hence the minimum of 1.
		Image img = Image.createImage(Math.max(w, 1), Math.max(h, 1));
		fillGradient(img.getGraphics(), 0, 0, w, h, 1, h, c1, c2);
		return img;
	}

	private static Image arrow(int color) {
		// Half the font height with the low bit set, at least 5, so the tip sits on a middle row:
		// a 16-pixel font gives h 9, w 5 and the tip at (4, 4).
		int h = Math.max(getFontHeight() / 2 | 1, 5);
		int w = h / 2 + 1;
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		// A new mutable image is white, so it is filled with colour 50 first.
		g.setColor(Colors.getColor(50));
		g.fillRect(0, 0, w, h);
		g.setColor(color);
		g.fillTriangle(0, 0, w - 1, h / 2, 0, h - 1);
		return img;
	}

	public static void fillGradient(Graphics g, int x, int y, int w, int h, int vx, int vy, int c1, int c2) {
		// Rows from vy on repeat row vy - 1, and t never reaches steps, so c2 itself is never
		// drawn: a channel going 0 to 255 over 4 rows gives 0, 63, 127, 191.
		int steps = vy > 0 ? vy : 1;
		for (int i = 0; i < h; i++) {
			int t = i < steps ? i : steps - 1;
			int r = ((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * t / steps;
			int gr = ((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * t / steps;
			int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * t / steps;
			g.setColor(r, gr, b);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// ----------------------------------------------------------------- fonts and metrics

	public static Font getFont() {
		return plainFont;
	}

	public static Font getFont(boolean bold) {
		return bold ? boldFont : plainFont;
	}

	/** A page's style code: MIDP's STYLE_* bits at the current size. */
	public static Font getFont(int style) {
		return Font.getFont(Font.FACE_SYSTEM, style & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), fontSize);
	}

	public static int getDefaultStyle() {
		return Font.STYLE_PLAIN;
	}

	public static int getFontHeight() {
		return plainFont.getHeight();
	}

	public static int getFontHeight(Font f) {
		return f.getHeight();
	}

	public static int getRowHeight() {
		return plainFont.getHeight() + 2;
	}

	/** Width in pixels; an encoded smiley (char 0, then its index) counts its picture's width. */
	public static int stringWidth(String s, Font f) {
		int w = 0;
		int start = 0;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			// A zero as the last character has no index after it and is measured as text.
			if (s.charAt(i) == 0 && i + 1 < len) {
				w += f.substringWidth(s, start, i - start) + SmileSet.widthOf(s.charAt(i + 1));
				// Skips the index character: "a", char 0, char 3, "b" measures as width("a") +
				// widthOf(3) + width("b").
				start = ++i + 1;
			}
		}
		return w + f.substringWidth(s, start, len - start);
	}

	public static int stringHeight(String s, Font f) {
		int h = f.getHeight();
		for (int i = s.indexOf(0); i >= 0 && i + 1 < s.length(); i = s.indexOf(0, i + 2)) {
			h = Math.max(h, SmileSet.heightOf(s.charAt(i + 1)));
		}
		return h;
	}

	/** X of the right soft-key label. */
	public static int getRightSoftKeyX(String s) {
		return screenWidth - 1 - stringWidth(s, getFont(true));
	}

	// ----------------------------------------------------------------- drawing

	public static void drawTextRange(Graphics g, int x, int y, String s, int start, int len, Font f, int color) {
		g.setFont(f);
		g.setColor(color);
		int end = Math.min(start + len, s.length());
		int from = start;
		for (int i = start; i < end; i++) {
			// The index may lie just past the range end; the smiley is still drawn whole.
			if (s.charAt(i) == 0 && i + 1 < s.length()) {
				g.drawSubstring(s, from, i - from, x, y, Graphics.TOP | Graphics.LEFT);
				x += f.substringWidth(s, from, i - from);
				int idx = s.charAt(i + 1);
				SmileSet.drawSmile(g, idx, x, y);
				x += SmileSet.widthOf(idx);
				from = ++i + 1;
			}
		}
		if (end > from) {
			g.setColor(color);
			g.drawSubstring(s, from, end - from, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawText(Graphics g, int x, int y, String s, Font f, int color) {
		drawTextRange(g, x, y, s, 0, s.length(), f, color);
	}

	public static void drawText(Graphics g, int x, int y, String s, int color) {
		drawText(g, x, y, s, plainFont, color);
	}

	public static void drawText(Graphics g, int x, int y, String s) {
		drawText(g, x, y, s, plainFont, g.getColor());
	}

	/** One line, clipped to maxW. */
	public static void drawText(Graphics g, int x, int y, int maxW, String s, boolean bold, int color) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, maxW, screenHeight);
		drawText(g, x, y, s, getFont(bold), color);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Up to maxLines lines of width w. Text that does not fit scrolls in the last line while the
	 * row stays selected: counter counts the selected repaints, and the next value is returned.
	 */
	public static int drawWrappedText(Graphics g, int x, int y, int w, String s, boolean bold, int color, int counter, int maxLines) {
		Font f = getFont(bold);
		// One height for all lines: the font's, or that of the tallest smiley anywhere in the
		// string.
		int lineH = stringHeight(s, f);
		int start = 0;
		// Only maxLines - 1 lines are wrapped; everything left goes to the last line.
		for (int line = 0; line < maxLines - 1 && start < s.length(); line++) {
			int end = fit(s, start, w, f);
			if (end >= s.length()) {
				break;
			}
			drawTextRange(g, x, y, s, start, end - start, f, color);
			y += lineH;
			start = end;
			while (start < s.length() && s.charAt(start) == ' ') {
				start++;
			}
		}
		String rest = s.substring(start);
		int restW = stringWidth(rest, f);
		// Text that fits, or a counter of zero or less, is drawn clipped; 0 comes back when it
		// fits.
		if (restW <= w || counter <= 0) {
			drawText(g, x, y, w, rest, bold, color);
			return restW <= w ? 0 : counter;
		}
		// Moves 2 pixels per repaint and starts over; the extra 20 carry the end a little past the
		// right edge. restW 300 and w 200 give shifts 0 to 118.
		int shift = (counter * 2) % (restW - w + 20);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, lineH);
		drawText(g, x - shift, y, rest, f, color);
		g.setClip(cx, cy, cw, ch);
		return counter + 1;
	}

	/** End of the longest run from start that fits in w, broken after a space where one is. */
	private static int fit(String s, int start, int w, Font f) {
		// At least one character per line, so a character wider than w still moves on.
		int end = start + 1;
		int space = -1;
		while (end < s.length() && stringWidth(s.substring(start, end + 1), f) <= w) {
			if (s.charAt(end) == ' ') {
				space = end;
			}
			end++;
		}
		// The break at a space is used only when text follows; the caller skips the space.
		if (end < s.length() && space > start) {
			end = space;
		}
		// A line never ends between a zero and its smiley index.
		if (end < s.length() && s.charAt(end - 1) == 0) {
			end++;
		}
		return end;
	}

	/**
	 * The bars: the title bar on top (unless full screen) with the title, or the message and its
	 * icon while the message is shown; the soft-key bar at the bottom with the left label at x 1,
	 * the right one at getRightSoftKeyX and the service indicators between them.
	 */
	public static void drawSoftKeys(Graphics g, String title, String left, String right, boolean fullScreen, int icon, String msg, boolean msgVisible) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int textColor = Colors.getColor(69);
		Font bold = getFont(true);
		if (!fullScreen) {
			g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
			String t = msgVisible && msg != null ? msg : title;
			int x = 2;
			if (msgVisible && icon >= 0) {
				SmileSet.drawSmile(g, icon, x, 2);
				x += SmileSet.widthOf(icon) + 2;
			}
			if (t != null) {
				drawText(g, x, 2, screenWidth - x - 2, t, true, textColor);
			}
		}
		int y = screenHeight - bottomBar.getHeight();
		g.drawImage(bottomBar, 0, y, Graphics.TOP | Graphics.LEFT);
		if (left != null) {
			drawText(g, 1, y + 2, left, bold, textColor);
		}
		if (right != null) {
			drawText(g, getRightSoftKeyX(right), y + 2, right, bold, textColor);
		}
		RefreshAction.drawUnreadIcons(g);
	}

	// ----------------------------------------------------------------- screens

	public static void addScreen(BaseScreen2 s) {
		if (!screens.contains(s)) {
			screens.addElement(s);
		}
	}

	public static void removeScreen(BaseScreen2 s) {
		screens.removeElement(s);
	}

	/** Opens a new screen over the current one; back returns to the current one. */
	public static void pushScreen(BaseScreen2 s) {
		// The parent is set once, so a screen opened again returns to where it was first opened
		// from; this never makes a screen its own parent.
		if (s.parent == null && s != currentScreen) {
			s.parent = currentScreen;
		}
		addScreen(s);
		showScreen(s);
	}

	/** Makes a screen current on the canvas; null means the main screen. */
	public static void showScreen(BaseScreen2 s) {
		if (s == null) {
			s = mainScreen;
		}
		currentScreen = s;
		s.updateHeight();
		BaseScreen2.repaintNeeded = true;
	}

	public static void showMainScreen() {
		showScreen(mainScreen);
	}

	/** Leaves the current screen for the one it was opened from, or for the main screen. */
	public static void back() {
		BaseScreen2 s = currentScreen;
		removeScreen(s);
		// back() from the main screen stays on it; a screen without a parent falls back to it
		// through showScreen(null).
		showScreen(s == mainScreen ? mainScreen : s.parent);
	}

	/** A page was pushed on the main screen: bring the main screen forward. */
	public static void pageShown(int type) {
		if (currentScreen != mainScreen) {
			showMainScreen();
		}
	}

	public static void requestRepaint(int state) {
		BaseScreen2.repaintNeeded = true;
	}

	public static void refresh() {
		BaseScreen2.repaintNeeded = true;
		instance.repaint();
	}

	public static void showAlert(String title, String text, byte icon) {
		popup = new MessagePopup(title, text, icon);
		refresh();
	}

	public static void showAlert(String title, String text) {
		showAlert(title, text, (byte) 0);
	}

	// ----------------------------------------------------------------- canvas callbacks

	protected void paint(Graphics g) {
		BaseScreen2 s = splash != null ? splash : currentScreen;
		if (s == null) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		s.paintContent(g);
		MessagePopup p = popup;
		if (p != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			p.paint(g);
		}
	}

	protected void keyPressed(int key) {
		lastActivityTime = System.currentTimeMillis();
		MessagePopup p = popup;
		if (p != null) {
			// Any key closes the popup; the argument says whether it was the number key of
			// closeDigit.
			mainScreen.closePopup(key == Canvas.KEY_NUM0 + p.closeDigit);
			return;
		}
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for invalid key codes; such keys go on
			// with action 0.
			action = getGameAction(key);
		} catch (Exception e) {
		}
		if (currentScreen != null) {
			currentScreen.handleKey(key, action);
			refresh();
		}
	}

	protected void keyRepeated(int key) {
		keyPressed(key);
	}

	protected void pointerPressed(int x, int y) {
		lastActivityTime = System.currentTimeMillis();
		// Presses and drags are ignored while a popup is shown; the release goes to the popup.
		if (popup == null && currentScreen != null) {
			currentScreen.onPointerPressed(x, y);
			refresh();
		}
	}

	protected void pointerDragged(int x, int y) {
		lastActivityTime = System.currentTimeMillis();
		if (popup == null && currentScreen != null) {
			currentScreen.onPointerDragged(x, y);
			refresh();
		}
	}

	protected void pointerReleased(int x, int y) {
		lastActivityTime = System.currentTimeMillis();
		MessagePopup p = popup;
		if (p != null) {
			p.onPointerReleased(x, y);
		} else if (currentScreen != null) {
			currentScreen.onPointerReleased(x, y);
		}
		refresh();
	}

	protected void sizeChanged(int w, int h) {
		setSize(w, h);
		// Before initScreens only the geometry is stored; the images are built there.
		if (mainScreen != null) {
			buildImages();
			for (int i = 0; i < screens.size(); i++) {
				((BaseScreen2) screens.elementAt(i)).updateHeight();
			}
			mainScreen.updateHeight();
		}
		refresh();
	}

	protected void showNotify() {
		lastDisplayable = this;
		refresh();
	}
}
