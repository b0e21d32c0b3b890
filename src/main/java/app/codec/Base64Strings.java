package app.codec;

import java.io.UnsupportedEncodingException;

public class Base64Strings {

    private Base64Strings() {
    }

    public static String encode(byte[] input, int flags) {
        try {
            // the flags argument is not used; encoding always runs with flag value 2
            return new String(encode(input, 0, input.length, 2),
                    "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // Since US-ASCII is guaranteed to be available, this should
            // never be reached.
            throw new AssertionError(e);
        }
    }

    private static byte[] encode(byte[] input, int offset, int len, int flags) {
        Base64Encoder encoder = new Base64Encoder(flags, null);

        // Full groups of 3 input bytes give 4 output bytes each. For example, len 10 gives 12
        // here. Padding then adds 4 for a total of 16, while the unpadded case adds 2 for a total
        // of 14.
        int output_len = len / 3 * 4;

        if (encoder.padded) {
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
            case 0:
                break;
            case 1:
                output_len += 2;
                break;
            case 2:
                output_len += 3;
                break;
            }
        }

        // For example, len 100 gives (99/57)+1 = 2 breaks, which adds 2 bytes, or 4 with crlf.
        if (encoder.lineBreaks && len > 0) {
            // one line break per 57 input bytes
            output_len += (((len - 1) / 57) + 1)
                    * (encoder.crlf ? 2 : 1);
        }

        encoder.output = new byte[output_len];
        encoder.process(input, offset, len, true);

        // The whole array is returned, so the computed size must match what was written. This is
        // checked only when assertions are enabled.
        assert encoder.outputLength == output_len;
        return encoder.output;
    }
}
