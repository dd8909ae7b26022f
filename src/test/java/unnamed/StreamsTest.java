/*
 * Checks the counting and limiting input streams against in-memory data. CountingInputStream
 * counts every byte it delivers, returns -1 at the end, and adds its count to
 * BrowserCanvas.totalRead on close only once, even when closed twice. LimitedInputStream ends
 * reads and skips at its limit without taking bytes past it from the source.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StreamsTest {
    @Test
    public void countingStreamCountsDeliveredBytesOnceAndStopsAtEnd() throws Exception {
        byte[] data = new byte[3000];
        data[2999] = (byte) 0xFF;
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(data));
        assertEquals(0, in.read());
        byte[] buf = new byte[5000];
        // After the single-byte read, one bulk read returns the remaining 2999 bytes. The 0xFF
        // from index 2999 lands at buf[2998].
        assertEquals(2999, in.read(buf, 0, buf.length));
        assertEquals(0xFF, buf[2998] & 0xFF);
        assertEquals(-1, in.read(buf, 0, 10));
        assertEquals(-1, in.read());
        assertEquals(3000, in.count);
        int before = BrowserCanvas.totalRead;
        in.close();
        in.close();
        // Two closes add 3000 to the total only once.
        assertEquals(before + 3000, BrowserCanvas.totalRead);
    }

    @Test
    public void limitedStreamEndsAtItsLimit() throws Exception {
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[100]), 10);
        byte[] buf = new byte[50];
        assertEquals(10, in.read(buf, 0, 50));
        assertEquals(-1, in.read(buf, 0, 50));
        assertEquals(-1, in.read());
        ByteArrayInputStream source = new ByteArrayInputStream(new byte[] {1, 2, 3, 4});
        // The skip is capped at the limit, so it reports 2 and not 10.
        assertEquals(2, new LimitedInputStream(source, 2).skip(10));
        // The next byte of the source is 3, so the limited stream read nothing past its two bytes.
        assertEquals("what follows the section stays", 3, source.read());
    }
}
