/*
 * Counts bytes as they pass from an underlying stream to a reader, keeping a private read-ahead
 * buffer that only the single-byte read refills. The array read empties whatever is buffered
 * first, then reads the rest straight from the source into the caller's array, so both paths add
 * to totalBytes and count. skip and available take the buffered bytes into account before passing
 * to the source. Mark and reset are not offered.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Wraps a stream and buffers it in 1024-byte chunks. totalBytes counts bytes taken from the
 * source, count adds up the bytes delivered through read, and close() adds count to
 * BrowserCanvas.totalRead.
 */
public final class CountingInputStream
        extends InputStream {

    /**
     * Holds the number of unread bytes in buffer, starting at bufferPos. fillBuffer sets it to -1
     * at end of stream, and read() and available() treat that as empty.
     */
    private int bufferRemaining = 0;
    private int bufferPos = 0;
    private byte[] buffer = new byte[1024];
    public InputStream source;
    public int totalBytes = 0;
    public int count = 0;

    static {
        MultiME.classLoaded("ep");
    }

    public CountingInputStream(InputStream inputStream) {
        this.source = inputStream;
    }

    /**
     * Resets the position and refills from the source. totalBytes grows only by a positive result,
     * so an end-of-stream -1 is never subtracted.
     */
    private final void fillBuffer() throws IOException {
        bufferPos = 0;
        bufferRemaining = source.read(buffer, 0,  1024);
        if( bufferRemaining > 0 )
            totalBytes += bufferRemaining;
    }

    public final int read() throws IOException {

        // Refills only when the buffer is used up. A negative count after refilling means the
        // source has ended.
        if( bufferRemaining < 1 ) {
            fillBuffer();
            if( bufferRemaining < 0 )
                return (-1);
        }

        --bufferRemaining;
        count++;
        // Masks to 0 to 255, so a stored byte 0xFF comes back as 255 instead of -1, which would
        // look like end of stream.
        return buffer[bufferPos++] & 0xFF;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read(final byte[] b, int offset, int len) throws IOException {

                int myReadCount = 0;

                if( bufferRemaining > 0 ) {

            // With 100 bytes buffered and len 250, this copies 100 bytes, and the loop below asks
            // the source for the other 150 at offset + 100.
            int readFromMyBuffer = Math.min(bufferRemaining, len);
            System.arraycopy(buffer, bufferPos, b, offset, readFromMyBuffer);

                         bufferRemaining -= readFromMyBuffer;
            bufferPos += readFromMyBuffer;
            offset += readFromMyBuffer;
            len -= readFromMyBuffer;
            myReadCount += readFromMyBuffer;
        }

                        // Remaining bytes skip the internal buffer and go straight from the source
                        // into b. The loop repeats until len is met or the source ends.
                        while( len > 0 ) {
            int readFromActualStream = source.read(b, offset, len);

                        if( readFromActualStream < 0 ) {
                                                // Returns -1 only if nothing was delivered.
                                                // Otherwise it returns the partial count, and the
                                                // caller gets -1 on the next call.
                                                if( myReadCount == 0 )
                    return (-1);
                                else
                    break;
            }
            totalBytes += readFromActualStream;
            myReadCount += readFromActualStream;
            len -= readFromActualStream;
            offset += readFromActualStream;

                                }

        this.count += myReadCount;
        return myReadCount;
    }

    /**
     * Skipped bytes are not added to count; buffered bytes are skipped first.
     */
    public final long skip(long l) throws IOException {
        // With 300 bytes buffered, skip(1000) takes 300 from the buffer and asks the source to
        // skip 700.
        int fromBuffer = (int) Math.min(bufferRemaining, l);
        bufferRemaining -= fromBuffer;
        bufferPos += fromBuffer;
        return fromBuffer + this.source.skip(l - fromBuffer);
    }

    public final int available() throws IOException {
        // Clamps at zero because bufferRemaining is -1 after fillBuffer reaches end of stream.
        return Math.max(bufferRemaining, 0) + this.source.available();
    }

    public final boolean markSupported() {
        return (false);
    }

    public final void close() throws IOException {
        BrowserCanvas.totalRead += count;
        // Closing zeroes count, so a second close adds nothing more to the total.
        this.count = 0;
        this.source.close();
    }

    public static void staticClinitSuperClone() {
        // Makes the same call as the static initializer.
        MultiME.classLoaded("ep");
    }

    public static void staticSuperCleaningRoutine() {}
}
