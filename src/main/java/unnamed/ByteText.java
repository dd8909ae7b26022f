/*
 * Holds raw bytes and turns them into text on request through Utils.decodeText. getText returns
 * null when there are no bytes or when decoding throws.
 */
package unnamed;

import multime.MultiME;

public final class ByteText {

	public byte[] data;

	static {
		MultiME.classLoaded("bw");
	}

	public ByteText(byte[] data) {
		this.data = data;
	}

	public final String getText() {
		if (data == null) {
			return null;
		} else {
			try {
				return Utils.decodeText(data);
			} catch (Exception exception) {
				return null;
			}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bw");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
