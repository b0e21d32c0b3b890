package app.codec;

/**
 * Base64 encoder over the standard alphabet. Flag 1 drops the '=' padding, flag 2 drops the line
 * breaks and flag 4 ends each line with CRLF instead of LF. With line breaks, a break follows every
 * 76 characters (57 input bytes) and ends the last line. Bytes that do not fill a group of 3 are
 * kept for the next call until a call with finish set.
 */
final class Base64Encoder extends Coder {
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    // groups of 4 characters on one line
    private static final int LINE_GROUPS = 19;

    public final boolean padded;
    public final boolean lineBreaks;
    public final boolean crlf;

    private final byte[] tail = new byte[2];
    private int tailLength = 0;
    // groups written on the current line
    private int lineGroups = 0;

    public Base64Encoder(int flags, byte[] output) {
        this.output = output;
        this.padded = (flags & 1) == 0;
        this.lineBreaks = (flags & 2) == 0;
        this.crlf = (flags & 4) != 0;
    }

    @Override
    public int maxOutputLength(int len) {
        int groups = (tailLength + len) / 3 + 1;
        return groups * 4 + (groups / LINE_GROUPS + 2) * 2;
    }

    @Override
    public boolean process(byte[] input, int offset, int len, boolean finish) {
        byte[] out = this.output;
        int op = 0;
        int end = offset + len;
        int p = offset;

        while (tailLength + (end - p) >= 3) {
            int v = 0;
            for (int k = 0; k < 3; k++) {
                v = (v << 8) | ((k < tailLength ? tail[k] : input[p++]) & 0xFF);
            }
            tailLength = 0;
            out[op++] = ALPHABET[(v >>> 18) & 0x3F];
            out[op++] = ALPHABET[(v >>> 12) & 0x3F];
            out[op++] = ALPHABET[(v >>> 6) & 0x3F];
            out[op++] = ALPHABET[v & 0x3F];
            if (lineBreaks && ++lineGroups == LINE_GROUPS) {
                op = newline(out, op);
            }
        }
        while (p < end) {
            tail[tailLength++] = input[p++];
        }

        if (finish) {
            if (tailLength > 0) {
                int v = (tail[0] & 0xFF) << 16 | (tailLength > 1 ? (tail[1] & 0xFF) << 8 : 0);
                out[op++] = ALPHABET[(v >>> 18) & 0x3F];
                out[op++] = ALPHABET[(v >>> 12) & 0x3F];
                if (tailLength > 1) {
                    out[op++] = ALPHABET[(v >>> 6) & 0x3F];
                } else if (padded) {
                    out[op++] = '=';
                }
                if (padded) {
                    out[op++] = '=';
                }
                lineGroups++;
                tailLength = 0;
            }
            if (lineBreaks && lineGroups > 0) {
                op = newline(out, op);
            }
        }
        this.outputLength = op;
        return true;
    }

    private int newline(byte[] out, int op) {
        if (crlf) {
            out[op++] = '\r';
        }
        out[op++] = '\n';
        lineGroups = 0;
        return op;
    }
}
