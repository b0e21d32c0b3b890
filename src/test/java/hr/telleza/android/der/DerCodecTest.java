/*
 * Round-trips a mixed tree through DerCodec.encode and DerCodec.decode and checks that malformed
 * input is refused. Trees are Object arrays of strings, ints, longs, booleans, null, byte arrays
 * and nested arrays. Decode returns byte values as ByteArray, so unwrap turns them back into
 * byte[] at every depth before the comparison.
 */
package hr.telleza.android.der;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hr.telleza.android.utils.ByteArray;

import org.junit.jupiter.api.Test;

class DerCodecTest {

    /** A nested tree comes back equal; byte[] values come back as ByteArray. */
    @Test
    void encodeThenDecodeGivesTheTreeBack() throws Exception {
        // Zero, one, minus one and both ends of the signed byte range.
        byte[] small = {0, 1, -1, 127, -128};
        // 300 bytes and a 200-character string need the two- and one-byte long length forms.
        byte[] large = new byte[300];
        for (int i = 0; i < large.length; i++) {
            // The cast wraps, so values run 0 to 127, then -128 to -1, then start again.
            large[i] = (byte) i;
        }
        String longText = "x".repeat(200);
        Object[] tree = {
                "text", "ends in space ", "", longText,
                0, -123, 1000000000, Integer.MIN_VALUE, Integer.MAX_VALUE,
                0L, -1L, 1234567890123L, 1000000000000000000L, Long.MIN_VALUE, Long.MAX_VALUE,
                Boolean.TRUE, Boolean.FALSE, null,
                small.clone(), large.clone(),
                new Object[] {"inner", new Object[] {}, new Object[] {null, 7, small.clone()}},
        };
        // Holds the original arrays while tree gets clones, so the comparison does not depend on
        // encode leaving its input untouched.
        Object[] expected = {
                "text", "ends in space ", "", longText,
                0, -123, 1000000000, Integer.MIN_VALUE, Integer.MAX_VALUE,
                0L, -1L, 1234567890123L, 1000000000000000000L, Long.MIN_VALUE, Long.MAX_VALUE,
                Boolean.TRUE, Boolean.FALSE, null,
                small, large,
                new Object[] {"inner", new Object[] {}, new Object[] {null, 7, small}},
        };

        Object[] decoded = DerCodec.decode(DerCodec.encode(tree, true), true);

        // assertArrayEquals compares nested arrays deeply and uses equals on elements, so ints
        // must come back as Integer and longs as Long.
        assertArrayEquals(expected, unwrap(decoded));
    }

    /** An unknown tag inside a sequence, or a length past the end, is refused. */
    @Test
    void malformedInputIsRefused() {
        // A sequence (tag 48) of length 2 holding tag 9 with length 0, a tag the decoder does not
        // accept inside a sequence.
        assertThrows(Exception.class, () -> DerCodec.decode(new byte[] {48, 2, 9, 0}, true));
        // A sequence of length 3 holding tag 4 that claims 9 content bytes while only one follows,
        // so reading runs off the array.
        assertThrows(IndexOutOfBoundsException.class, () -> DerCodec.decode(new byte[] {48, 3, 4, 9, 'a'}, true));
    }

    /**
     * Builds a new array rather than changing the input; nested arrays recurse and all other
     * values pass through unchanged.
     */
    private static Object[] unwrap(Object[] values) {
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            out[i] = v instanceof ByteArray ? ((ByteArray) v).getBytes()
                    : v instanceof Object[] ? unwrap((Object[]) v) : v;
        }
        return out;
    }
}
