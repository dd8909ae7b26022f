import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers the source in 1024-byte chunks. totalBytes counts bytes taken from the source,
 * sessionBytes counts bytes handed to the caller, and close() adds sessionBytes to
 * Browser.totalRead.
 */
public final class CountingInputStream extends InputStream {

    private int bufferRemaining = 0;
    private int bufferPos = 0;
    private byte[] buffer = null;
    public InputStream in = null;
    public int totalBytes = 0;
    public int sessionBytes = 0;

    public CountingInputStream(final InputStream source) throws IOException {
        bufferRemaining = 0;
        buffer = new byte[1024];
        this.in = source;
        totalBytes = 0;
    }

    private final void fillBuffer() throws IOException {
        bufferPos = 0;
        bufferRemaining = in.read(buffer, 0,  1024);
        if( bufferRemaining > 0 )
            totalBytes += bufferRemaining;
    }

    public final int read() throws IOException {

        if( bufferRemaining < 1 ) {
            fillBuffer();
            if( bufferRemaining < 0 )
                return (-1);
        }

        --bufferRemaining;
        ++sessionBytes;
        // Masking yields 0 to 255, so -1 only ever means end of stream.
        return (int) (buffer[bufferPos++] & 0xFF);
    }

    /**
     * Empties the internal buffer first, then reads straight from the source until len bytes
     * arrive or the source ends. For example, with 100 bytes buffered and len 300, 100 are copied
     * and 200 are read directly. Buffered bytes were already counted in totalBytes when filled, so
     * only direct reads add to it below.
     */
    public final int read(final byte[] b, int offset, int len) throws IOException {

                int myReadCount = 0;

                if( bufferRemaining > 0 ) {

            int readFromMyBuffer = Math.min(bufferRemaining, len);
            System.arraycopy(buffer, bufferPos, b, offset, readFromMyBuffer);

                         bufferRemaining -= readFromMyBuffer;
            bufferPos += readFromMyBuffer;
            offset += readFromMyBuffer;
            len -= readFromMyBuffer;
            myReadCount += readFromMyBuffer;
        }

                        while( len > 0 ) {
            int readFromActualStream = in.read(b, offset, len);

                        // Returns -1 only when nothing at all was copied; otherwise returns the
                        // partial count.
                        if( readFromActualStream < 0 ) {
                                                if( myReadCount == 0 )
                    return (-1);
                                else
                    return (myReadCount);
            }
            totalBytes += readFromActualStream;
            myReadCount += readFromActualStream;
            len -= readFromActualStream;
            offset += readFromActualStream;

                                }

                sessionBytes += myReadCount;
        return myReadCount;
    }

    public final boolean markSupported() {
        return (false);
    }

    public final void close() throws IOException {
        Browser.totalRead += sessionBytes;
        // Reset so that a second close adds nothing more to the total.
        sessionBytes = 0;

                in.close();
    }



}
