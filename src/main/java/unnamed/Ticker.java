package unnamed;

import multime.MultiME;

/**
 * Paints a filled rectangle whose position comes from MapElement and whose size comes from width
 * and height.
 */
public final class Ticker extends MapElement {

	public int color;
	private int width;
	public int height;

	static {
		MultiME.classLoaded("en");
	}

	public Ticker(int x, int y, int width, int height, int color) {
		super(x, y);
		this.color = color;
		this.width = width;
		this.height = height;
	}

	public final int getLineHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}

	public final void setX(int x) {
		// Keeps height positive. With y 10, x 25 gives 15, while x of 10 or less leaves it
		// unchanged.
		if (x - this.y > 0)
			this.height = x - this.y;
	}

	public final void draw(Graphics2 context, boolean selected, int background) {
		// save color and clip, paint the own area, then restore both
		int savedColor = context.getColor();
		context.setColor(this.color);

		int clipX = context.getClipX();
		int clipY = context.getClipY();
		int clipWidth = context.getClipWidth();
		int clipHeight = context.getClipHeight();

		context.setClip(this.x, this.y, this.width, this.height);
		context.fillRect(this.x, this.y, this.width, this.height);

		context.setColor(savedColor);
		// The caller's clip is restored last so that later drawing is not confined to this
		// rectangle.
		context.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final String getText() {
		return "";
	}

	public final int getColor() {
		return this.color;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("en");
	}

	public static void staticSuperCleaningRoutine() {}
}
