/*
 * Wraps another stream so that at most limit bytes can be read or skipped from it. bytesRead
 * counts the bytes consumed so far, and once it reaches limit every read returns -1 without
 * calling the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

public final class LimitedInputStream extends InputStream {

	private InputStream source;

	// limit, bytes read so far
	public long limit, bytesRead;

	static {
		MultiME.classLoaded("bt");
	}

	public LimitedInputStream(InputStream in, long lm) {
		source = in;
		limit = lm;
		bytesRead = 0;
	}

	public final int read() throws java.io.IOException {
		if (limit <= bytesRead) {
			return -1;
		}
		int value = source.read();
		// Reaching the source's end sets bytesRead to limit, so later reads report end of stream
		// without calling the source again.
		if (value == -1)
			bytesRead = limit;
		else
			++bytesRead;
		return value;
	}

	public final int read(byte[] b) throws java.io.IOException {
		return read(b, 0, b.length);
	}

	public final int read(byte[] b, int off, int len) throws java.io.IOException {
		if (limit <= bytesRead) {
			return -1;
		}
		// Shrinks the request to what remains; e.g. limit 100, bytesRead 90 and len 32 ask the
		// source for at most 10 bytes.
		if (limit <= bytesRead + len)
			len = (int) (limit - bytesRead);
		len = source.read(b, off, len);
		if (len > 0)
			bytesRead += len;
		return len;
	}

	public final long skip(long n) throws java.io.IOException {
		// Skipped bytes count toward the limit, and like read, skip stops at it.
		if (limit <= bytesRead + n)
			n = limit - bytesRead;
		n = source.skip(n);
		if (n > 0) {
			bytesRead += (int) n;
		}
		return n;
	}

	public final void close() throws java.io.IOException {
		bytesRead = 0;
		source.close();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bt");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
