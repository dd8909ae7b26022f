package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Wraps a stream and adds up in count the bytes delivered through read.
 */
public final class CountingInputStream
        extends InputStream {

    public InputStream display;
    public int count = 0;

    static {
        MultiME.classLoaded("ep");
    }

    public CountingInputStream(InputStream inputStream) {
        this.display = inputStream;
    }

    public final int read() throws IOException {
        int b;
        // A result of -1 marks the end of the stream and is not counted.
        if ((b = this.display.read()) != -1) count++;
        return b;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int offset, int n) throws IOException {
        int nRead;
        // Only positive results are added. A 0 from an empty request changes nothing.
        if ((nRead = this.display.read(buffer, offset, n)) > 0) this.count += nRead;
        return nRead;
    }

    /**
     * Skipped bytes are not added to count.
     */
    public final long skip(long l) throws IOException {
        return this.display.skip(l);
    }

    public final int available() throws IOException {
        return this.display.available();
    }

    public final synchronized void mark(int readLimit) {
        this.display.mark(readLimit);
    }

    /**
     * count is not rewound, so bytes read again after reset are counted twice.
     */
    public final synchronized void reset() throws IOException {
        this.display.reset();
    }

    public final boolean markSupported() {
        return this.display.markSupported();
    }

    public final void close() throws IOException {
        // Closing zeroes count, so it must be read before close.
        this.count = 0;
        this.display.close();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ep");
    }

    public static void staticSuperCleaningRoutine() {}
}
