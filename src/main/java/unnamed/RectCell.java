package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * A fixed-size, non-focusable block, centred horizontally in the area left of the scrollbar.
 */
public final class RectCell extends UiControl {

	private int width;
	private int height;


	public RectCell(int width, int height, int style) {
		this.width = width;
		this.height = height;
		this.style = style;
		left = (AppMain.screenWidth - AppMain.scrollTrack.getWidth()) / 2 - width / 2 + 1;
	}

	protected final int contentWidth() {
		return width;
	}

	public final int getHeight2() {
		return height;
	}

	public final boolean isFocusable() {
		return false;
	}

	public final void paintSelected(Graphics g) {
	}

	public final void paint(Graphics g) {
		// Style -1 selects image drawing (the icon, when one is set), zero or more is an RGB fill
		// colour, and any other negative value draws nothing.
		if (style == -1 && icon != null) {
			g.drawImage(icon, left, top, 0);
		} else if (style >= 0) {
			g.setColor(style);
			g.fillRect(left, top, width, height);
		}
	}

}
