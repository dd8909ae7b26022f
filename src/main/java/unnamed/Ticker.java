package unnamed;

import multime.MultiME;

/**
 * Paints a filled rectangle whose position comes from MapElement and whose size comes from limit
 * and remaining.
 */
public final class Ticker extends MapElement {

	public int width;
	private int limit;
	public int remaining;

	static {
		MultiME.classLoaded("en");
	}

	public Ticker(int x, int y, int limit, int remaining, int width) {
		super(x, y);
		this.width = width;
		this.limit = limit;
		this.remaining = remaining;
	}

	public final int getLineHeight() {
		return this.remaining;
	}

	public final int getWidth() {
		return this.limit;
	}

	public final void setX(int x) {
		// Keeps remaining positive. With layer 10, x 25 gives 15, while x of 10 or less leaves it
		// unchanged.
		if (x - this.layer > 0)
			this.remaining = x - this.layer;
	}

	public final void draw(Graphics2 context, boolean suppressName, int zoom) {
		// save color and clip, paint the own area, then restore both
		int color = context.getColor();
		// width is used as the fill color here, and getColor returns the same field.
		context.setColor(width);

		int clipX = context.getClipX();
		int clipY = context.getClipY();
		int clipWidth = context.getClipWidth();
		int clipHeight = context.getClipHeight();

		context.setClip(this.kind, this.layer, this.limit, this.remaining);
		context.fillRect(this.kind, this.layer, this.limit, this.remaining);

		context.setColor(color);
		// The caller's clip is restored last so that later drawing is not confined to this
		// rectangle.
		context.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final String getText() {
		return "";
	}

	public final int getColor() {
		return this.width;
	}

	public final void setY(int width) {
		this.limit = width;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("en");
	}

	public static void staticSuperCleaningRoutine() {}
}
