package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilTest {
    @Test
    public void pageTextRoundTripsThroughUtf8AndATooSmallBufferThrows() {
        String text = "Save As\u2026 caf\u00e9 \u4f60\u597d";
        byte[] bytes = Util.stringToBytes(text);
        assertEquals(23, bytes.length);
        assertEquals(text, Util.decodeText(bytes));
        char[] small = new char[4];
        try {
            Util.decodeChars(bytes, 0, bytes.length, small, 0);
            fail("PageView decodes into a shared buffer and needs an exception to take a bigger one");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void recordNumbersAreBigEndianAndSigned() {
        byte[] record = new byte[] { (byte) 0xFF, (byte) 0xFE, 0x01, 0x02 };
        assertEquals(-2, Util.readShort(record, 0));
        assertEquals(0xFFFE0102, Util.readInt(record, 0));
        Util.writeShort(record, 2, (short) -1111);
        assertEquals(-1111, Util.readShort(record, 2));
    }
}
