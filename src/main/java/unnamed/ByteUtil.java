package unnamed;

/**
 * Byte array helpers.
 */
public final class ByteUtil {

    /**
     * Returns a new array holding length bytes of data starting at offset.
     */
    public static byte[] copyRange(byte[] data, int offset, int length) {
        // A negative length fails here at allocation, before anything is copied.
        byte[] copy = new byte[length];
        // Throws when offset plus length runs past the end of data, leaving no partial copy.
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }
}
