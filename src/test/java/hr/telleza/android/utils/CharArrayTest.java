package hr.telleza.android.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.telleza.android.padding.Iso7816Padding;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CharArrayTest {

    /** subSequence takes an exclusive end, as CharSequence asks: whole, inner and empty ranges. */
    @Test
    void subSequenceEndIsExclusive() {
        CharArray text = CharArray.valueOf("abcde");
        assertEquals("abcde", new StringBuilder(text.subSequence(0, 5)).toString());
        assertEquals("bc", new StringBuilder(text.subSequence(1, 3)).toString());
        assertEquals("", new StringBuilder(text.subSequence(2, 2)).toString());
    }

    /** Adjacent matches are all replaced. */
    @Test
    void replaceTakesAdjacentMatches() {
        CharArray text = CharArray.valueOf("<x><x>").replace("<x>", CharArray.valueOf("12"));
        assertEquals("1212", new String(text.getBuffer()));
    }

    /** A lone surrogate becomes '?' as in String.getBytes; the text after it is kept. */
    @Test
    void loneSurrogateDoesNotCutTheBytes() {
        for (String s : new String[] {"a\uD800bc", "ab\uD800"}) {
            assertArrayEquals(s.getBytes(StandardCharsets.UTF_8), CharArray.toByteArray(CharArray.valueOf(s)));
        }
    }

    /** The no-argument padding pads to blocks of 8 like the DES callers' (8, true). */
    @Test
    void defaultPaddingUsesBlocksOfEight() {
        byte[] expected = {1, 2, 3, 4, 5, (byte) 0x80, 0, 0};
        assertArrayEquals(expected, new Iso7816Padding().pad(new byte[] {1, 2, 3, 4, 5}, 5));
        byte[] full = new byte[8];
        assertEquals(16, new Iso7816Padding().pad(full, 8).length);
    }
}
