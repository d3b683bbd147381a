/*
 * Copies the bytes from index from (inclusive) to index to (exclusive) into a new array.
 */
package collections;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
