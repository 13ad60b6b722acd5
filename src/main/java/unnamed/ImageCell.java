package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.AppMain;

/**
 * A focusable cell showing one image, carrying an index and a raw payload alongside it.
 */
public final class ImageCell extends UiControl {
	public final int index;
	private Image image;

	public ImageCell(int index, byte[] payload, Image image) {

		this.index = index;
		this.payload = payload;
		this.image = image;
	}


	public final void paint(Graphics g){
		g.drawImage(image, left + 1, top, 0);
	}
	
	public final void paintSelected(Graphics g){
            g.setColor(Colors.getColor(52));
            // The highlight spans from x 1 to the screen edge with two pixels of margin above and
            // below the image.
            g.fillRect(1, top - 2, AppMain.screenWidth, image.getHeight() + 4);
            g.drawImage(image, left + 1, top, 0);
	}

	protected final int contentWidth(){
		return image.getWidth();
	}


	public final int getHeight() {
		return image.getHeight();
	}

	public final boolean isFocusable() {
		return true;
	}


	/**
	 * The given bounds are ignored; the image is centred in the width left after the scroll bar
	 * and pinned 3 pixels from the top.
	 */
	public final void layout(int left, int top, int height, int right) {
		this.left = (AppMain.screenWidth - image.getWidth() - AppMain.scrollTrack
				.getWidth()) >> 1;
		this.top = 3;
	}

}
