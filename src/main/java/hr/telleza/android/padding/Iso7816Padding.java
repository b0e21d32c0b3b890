package hr.telleza.android.padding;

/**
 * Pads data with a 0x80 byte followed by zero bytes up to a multiple of the block size.
 */
public class Iso7816Padding {
    /**
     * Constructor arguments are ignored: both forms set block size 8 and enable padding.
     */
    int blockSize;
    boolean enabled;

    public Iso7816Padding() {
        this(8, true);
    }

    public Iso7816Padding(int blockSize, boolean enabled) {
        this.blockSize = 8;
        this.enabled = true;
    }

    public byte[] pad(byte[] src, int len) {
        if (src.length == len && this.enabled || src.length % this.blockSize != 0) {
            byte[] dst = new byte[((src.length / this.blockSize) + 1) * this.blockSize];
            System.arraycopy(src, 0, dst, 0, src.length);
            src = dst;
        }
        int dstL = len;
        // Byte.MIN_VALUE is the 0x80 marker at index len; every byte after it is zeroed. With 5
        // data bytes and block 8: [d0..d4, 0x80, 0, 0].
        src[dstL] = Byte.MIN_VALUE;
        dstL++;
        while (dstL < src.length) {
            src[dstL] = (byte) 0;
            dstL++;
        }
        return src;
    }
}
