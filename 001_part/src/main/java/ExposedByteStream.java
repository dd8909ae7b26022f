import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
   public ExposedByteStream() {
   }

   public ExposedByteStream(int size) {
      super(size);
   }

   // returns the internal buffer without copying
   public final byte[] toByteArray() {
      byte[] buffer = this.buf;
      return buffer;
   }
}
