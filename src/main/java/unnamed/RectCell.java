package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.AppMain;

/**
 * A fixed-size, non-focusable block, centred horizontally in the area left of the scrollbar.
 */
public final class RectCell extends UiControl {

	private int width;
	private int height;


	public RectCell(int width, int height, int color) {
		this.width = width;
		this.height = height;
		this.color = color;
		left = (AppMain.screenWidth - AppMain.scrollTrack.getWidth()) / 2 - width / 2 + 1;
	}

	protected final int contentWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final boolean isFocusable() {
		return false;
	}

	public final void paintSelected(Graphics g) {
	}

	public final void paint(Graphics g) {
		// Colour -1 selects image drawing (the icon, when one is set), zero or more is an RGB fill
		// colour, and any other negative value draws nothing.
		if (color == -1 && icon != null) {
			g.drawImage(icon, left, top, 0);
		} else if (color >= 0) {
			g.setColor(color);
			g.fillRect(left, top, width, height);
		}
	}

}
