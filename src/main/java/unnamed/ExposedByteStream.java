/*
 * A ByteArrayOutputStream whose toByteArray returns its own backing array, so only the first
 * size() bytes are written data and later writes may replace that array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

public final class ExposedByteStream
		extends ByteArrayOutputStream {

	public ExposedByteStream() {
	}

	public ExposedByteStream(int size) {
		super(size);
	}

	// Returns the internal buffer itself, without copying or trimming
	public final byte[] toByteArray() {
		return buf;
	}

	static {

		MultiME.classLoaded("ce");
}

	public static void staticClinitSuperClone() {
MultiME.classLoaded("ce");
}

	public static void staticSuperCleaningRoutine() {

	}
}
