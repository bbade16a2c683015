/*
 * Bundles one sheet image with the frame rectangles cut from it, the sprite size and its current
 * position.
 */
package taxi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

	private Sprite() {
	}

	public Sprite(Image bigImage, Rect[] srcFrames, int width, int height) {
		image = bigImage;
		// Narrowed to short, so sizes over 32767 wrap.
		this.width = (short) width;
		this.height = (short) height;
		frames = srcFrames;
	}

	public Image image = null;
	public Image mask = null;
	Graphics graphics;
	public short width; //общая ширина спрайта.
	public short height; //общая высота спрайта.
	public int posX; //текущая позиция
	public int posY;
	/**
	 * The same array the constructor received, not copied.
	 */
	Rect[] frames;
	public byte[] indexData;
	public byte[] maskData;
	public byte[] paletteData;
}
