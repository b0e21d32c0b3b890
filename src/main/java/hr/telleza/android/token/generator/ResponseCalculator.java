/*
 * Computes a challenge-response code from up to eight hexadecimal challenge strings, a seed, DES
 * keys and a flag word that picks each variant. validateChallenges checks counts, lengths, hex
 * characters and check digits, and uppercases the entries in place. generateResponse then seeds an
 * eight-byte state from the seed and the time, and mixes each challenge in by DES encryption,
 * either as one packed block per field or chained across fields with a carry. It hands the state
 * to computeOutput, which optionally re-encrypts, folds and decimalizes it, renders it as
 * characters and cuts it to the configured length, after which a check digit may be appended. The
 * working bytes live in the shared CalcState and the seed in KeyBuffer, and init must run first
 * because it stores the KeyState and allocates the pad.
 */
package hr.telleza.android.token.generator;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.utils.CharArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ResponseCalculator extends TokenGenerator
{
    /**
     * bytes[0..7] hold the cipher state; bytes[8..9] are written only by output mode 2.
     */
    protected CalcState state;
    /**
     * The low nibble is the time shift and bits 4-7 the pad nibble; bits 8-15 are single switches;
     * bits 16-22 choose how each challenge is packed and mixed.
     */
    protected int flags;
    /**
     * Seed source: seed[0..3] directly, and seed[4..7] through getByte, feed the state.
     */
    protected KeyBuffer key;
    /**
     * Supplies the DES key, a second key named iv, and the enabled switch for an extra
     * decrypt-then-encrypt pass.
     */
    protected KeyState keyState;

    public final int getFlags() {
        return this.flags;
    }

    @Override
    void init(final KeyState keyState, final FieldTable format, final FieldDescriptor responseFormat) {
        super.init(keyState, format, responseFormat);
        if (keyState != null && keyState instanceof KeyState) {
            this.keyState = keyState;
        }
        // Three pad bytes, the most chained mode can append per field, since the count comes from
        // two flag bits.
        this.pad = new byte[3];
    }

    /**
     * Bit 15 selects time input: generateResponse mixes the shifted time into the right half, and
     * computeOutput writes time mod 10 into the first digit.
     */
    protected boolean isBit15Set() {
        if ((this.flags & 0x8000) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * generateResponse copies seed[0..3] into the cleared left half when this is set.
     */
    protected final boolean isBit14Set() {
        if ((this.flags & 0x4000) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * computeOutput then replaces the first byte's low nibble with seed[0..3], read as an unsigned
     * big-endian number, mod 10.
     */
    protected boolean isBit13Set() {
        if ((this.flags & 0x2000) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * generateResponse copies seed[4..7] into the cleared right half when this is set.
     */
    protected final boolean isBit12Set() {
        if ((this.flags & 0x1000) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Selects the substitution-and-rotation output path and makes the state's last byte the seed
     * byte passed to computeOutput.
     */
    protected boolean isBit9Set() {
        if ((this.flags & 0x200) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Forces a DES encryption at the start of computeOutput, and with an empty format it skips
     * mixing challenges.
     */
    private boolean isBit8Set() {
        if ((this.flags & 0x100) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Pad nibble 0-15 used to fill challenge blocks; for example, flags 0xA5 gives 10.
     */
    private int getNibbleField() {
        return (this.flags & 0xF0) >> 4;
    }

    /**
     * seedByte matters only on the bit 9 path, and time only for the bit 15 digit. Output mode 2
     * yields decimal digits taken from the right; the other paths yield hex or decimalized hex
     * taken from the left.
     */
    private CharArray computeOutput(final byte seedByte, final long time) {
        // bytes holds the swapped seed halves for flag 0x400, digits the 20 decimal digits of mode
        // 2, and hex the rendered characters.
        final byte[] bytes = new byte[8];
        final byte[] digits = new byte[20];
        final byte[] hex = new byte[20];
        // When the state last went through encryption under keyState.key, decrypting under iv and
        // encrypting under key again gives the encrypt-decrypt-encrypt order of two-key triple
        // DES.
        if (this.keyState.enabled) {
            try {
                final byte[] in = new byte[8];
                System.arraycopy(this.state.bytes, 0, in, 0, 8);
                final byte[] out = decryptDes(this.keyState.iv, in, false);
                System.arraycopy(out, 0, this.state.bytes, 0, 8);
            }
            catch (Exception e) {
                // Any failure, including the RuntimeException from decryptDes, is caught here and
                // logged only in debug builds; the state then continues undecrypted.
                if (AppFlags.debugEnabled) {
                    Log.warn("VASCO", e.getMessage(), e);
                }
            }
        }
        if (this.keyState.enabled || this.isBit8Set()) {
            final byte[] in = new byte[8];
            System.arraycopy(this.state.bytes, 0, in, 0, 8);
            final byte[] out = encryptDes(this.keyState.key, in, false);
            System.arraycopy(out, 0, this.state.bytes, 0, 8);
        }
        // Flag 0x800 folds the right half into the left by XOR.
        if ((this.flags & 0x800) != 0x0) {
            this.state.bytes[0] ^= this.state.bytes[4];
            this.state.bytes[1] ^= this.state.bytes[5];
            this.state.bytes[2] ^= this.state.bytes[6];
            this.state.bytes[3] ^= this.state.bytes[7];
        }
        // Each half is read as an unsigned 32-bit big-endian number and written as ten decimal
        // digits; the largest, 4294967295, fits.
        if (this.responseFormat.outputMode == 2) {
            long suml = 0L;
            for (int i = 0; i < 4; ++i) {
                suml = (suml << 8) + (this.state.bytes[i] & 0xFF);
            }
            long sumr = 0L;
            for (int j = 0; j < 4; ++j) {
                sumr = (sumr << 8) + (this.state.bytes[j + 4] & 0xFF);
            }
            // Example: a left half of 12 34 56 78 is 305419896, giving digits 0305419896.
            for (int k = 0; k < 10; ++k) {
                digits[9 - k] = (byte) (suml % 10L);
                suml /= 10L;
            }
            for (int l = 0; l < 10; ++l) {
                digits[19 - l] = (byte) (sumr % 10L);
                sumr /= 10L;
            }
            // Packs the 20 digits two per byte into all ten bytes, which is why the block is ten
            // long; hex rendering then shows plain decimal digits.
            for (int k = 0; k < 10; ++k) {
                this.state.bytes[k] = (byte) ((digits[k << 1] << 4) + digits[(k << 1) + 1]);
            }
        }
        else if (this.isBit9Set()) {
            // Folds bytes 0-1 into 2-3 and bytes 6-7 into 4-5 before decimalizing.
            this.state.bytes[2] ^= this.state.bytes[0];
            this.state.bytes[3] ^= this.state.bytes[1];
            this.state.bytes[4] ^= this.state.bytes[6];
            this.state.bytes[5] ^= this.state.bytes[7];
            // Maps nibbles A-F to 4-9 by subtracting 6 per nibble, e.g. 0xB7 becomes 0x57 and 0x3C
            // becomes 0x36; no borrow crosses nibbles, since each reduced nibble is at least 10.
            if (this.responseFormat.outputMode == 1) {
                for (int i = 0; i < 8; ++i) {
                    if ((this.state.bytes[i] & 0xF0) >= 160) {
                        this.state.bytes[i] = (byte) ((this.state.bytes[i] & 0xFF) - 96);
                    }
                    if ((this.state.bytes[i] & 0xF) >= 10) {
                        this.state.bytes[i] = (byte) ((this.state.bytes[i] & 0xFF) - 6);
                    }
                }
            }
            // Byte 6 is replaced by the value generateResponse took from the last byte before any
            // challenge was mixed in.
            this.state.bytes[6] = seedByte;
            final byte[] keySeed = new byte[] { this.state.bytes[4], this.state.bytes[5], this.state.bytes[6] };
            byte[] dd = new byte[] { keySeed[0], keySeed[1], keySeed[2] };
            // Six rounds of table substitution followed by a one-nibble rotation across the three bytes
            for (int i = 0; i < 6; ++i) {
                for (int l = 0; l < 3; ++l) {
                    // The unsigned byte value 0-255 indexes the table.
                    dd[l] = ResponseCalculator.substitutionTable[dd[l] & 0xFF];
                }
                // extra saves dd[2]'s low nibble before dd[2] is overwritten; the three lines must
                // run in this order, each reading a neighbour not yet changed, to rotate right,
                // e.g. 12 34 56 becomes 61 23 45.
                final int extra = (byte) (dd[2] & 0xF);
                dd[2] = (byte) (((dd[1] & 0xF) << 4) + ((dd[2] & 0xF0) >> 4));
                dd[1] = (byte) (((dd[0] & 0xF) << 4) + ((dd[1] & 0xF0) >> 4));
                dd[0] = (byte) (((extra & 0xF) << 4) + ((dd[0] & 0xF0) >> 4));
            }
            this.state.bytes[4] = dd[0];
            this.state.bytes[5] = dd[1];
            this.state.bytes[6] = dd[2];
            // Shifts the 64-bit state left one nibble per digit below 14, zero-filling the end, so
            // the characters taken later are the last length nibbles of the first 14; for length
            // 12, bytes[0] drops out.
            if (this.responseFormat.length < 14) {
                for (int i = 0; i < 14 - this.responseFormat.length; ++i) {
                    for (int l = 0; l < 8; ++l) {
                        // Each byte takes its own low nibble and the next byte's high nibble, so
                        // the loop must run upward.
                        if (l < 7) {
                            this.state.bytes[l] = (byte) ((this.state.bytes[l] & 0xFF) << 4 | (this.state.bytes[l + 1] & 0xFF) >> 4);
                        }
                        else {
                            this.state.bytes[l] = (byte) ((this.state.bytes[l] & 0xFF) << 4);
                        }
                    }
                }
            }
        }
        else {
            // Maps high nibbles A-F to 0-5 by subtracting 160 and low nibbles A-F to 0-5 by
            // subtracting 10: 0xB7 becomes 0x17 and 0x3C becomes 0x32.
            if (this.responseFormat.outputMode == 1) {
                for (int i = 0; i < 8; ++i) {
                    if ((this.state.bytes[i] & 0xFF) >= 160) {
                        this.state.bytes[i] = (byte) ((this.state.bytes[i] & 0xFF) - 160);
                    }
                    if ((this.state.bytes[i] & 0xF) >= 10) {
                        this.state.bytes[i] = (byte) ((this.state.bytes[i] & 0xFF) - 10);
                    }
                }
            }
            if (this.isBit15Set()) {
                // Puts time mod 10 in the high nibble and keeps the low nibble; time is the
                // shifted value, so 31 gives high nibble 1.
                this.state.bytes[0] = (byte) (this.state.bytes[0] & 0xF | time % 10L << 4);
            }
            // Runs after the bit 15 step and touches only the low nibble, so both digits can
            // coexist.
            if (this.isBit13Set()) {
                long suml = 0L;
                for (int i = 0; i < 4; ++i) {
                    suml = (suml << 8) + (this.key.seed[i] & 0xFF);
                }
                this.state.bytes[0] = (byte) (this.state.bytes[0] & 0xF0 | suml % 10L);
            }
            // Combines the state with the seed halves swapped: seed[4..7] meets bytes 0-3 and
            // seed[0..3] meets bytes 4-7.
            if ((this.flags & 0x400) != 0x0) {
                bytes[0] = this.key.getByte(0);
                bytes[1] = this.key.getByte(1);
                bytes[2] = this.key.getByte(2);
                bytes[3] = this.key.getByte(3);
                bytes[4] = this.key.seed[0];
                bytes[5] = this.key.seed[1];
                bytes[6] = this.key.seed[2];
                bytes[7] = this.key.seed[3];
                for (int i = 0; i < 8; ++i) {
                    if (this.responseFormat.outputMode == 1) {
                        // Adds nibble by nibble mod 10 without carry, e.g. 0x58 with 0x76 gives
                        // 0x24; other modes XOR.
                        this.state.bytes[i] = (byte) (((this.state.bytes[i] & 0xF0) + (bytes[i] & 0xF0)) % 160 + ((this.state.bytes[i] & 0xF) + (bytes[i] & 0xF)) % 10);
                    }
                    else {
                        this.state.bytes[i] ^= bytes[i];
                    }
                }
            }
        }
        // Renders bytes 0-9 as 20 characters, high nibble first: 0-9 add 48 for '0'-'9', and 10-15
        // add 55 for 'A'-'F'.
        for (int i = 0; i < 20; ++i) {
            byte hx;
            if ((i & 0x1) != 0x0) {
                hx = (byte) (this.state.bytes[i >> 1] & 0xF);
            }
            else {
                hx = (byte) ((this.state.bytes[i >> 1] & 0xFF) >> 4);
            }
            byte base;
            if (hx < 10) {
                base = 48;
            }
            else {
                base = 55;
            }
            hex[i] = (byte) (hx + base);
        }
        CharArray response = null;
        // Mode 2 keeps the rightmost length characters, where the decimal digits end; other modes
        // keep the leftmost.
        if (this.responseFormat.outputMode == 2) {
            response = CharArray.valueOf(hex, 20 - this.responseFormat.length, this.responseFormat.length);
        }
        else {
            response = CharArray.valueOf(hex, 0, this.responseFormat.length);
        }
        return response;
    }

    /**
     * challenges[0] is always read, since the loop body runs before its test, and the packed modes
     * decode hex letters only in upper case, as validateChallenges leaves them.
     */
    final CharArray generateResponse(final String[] challenges, final long time) {
        // x stays 0 unless the bit 15 time path runs, and through stays 0 unless bit 9 is set;
        // both go to computeOutput.
        long[] x = { 0L };
        final byte[] through = { 0 };
        // Clears the carry and state bytes 0-7 so nothing from an earlier call mixes in.
        for (int i = 0; i < this.state.carry.length; ++i) {
            this.state.carry[i] = 0;
        }
        this.state.carryLength = 0;
        for (int i = 0; i < 8; ++i) {
            this.state.bytes[i] = 0;
        }
        // On the cleared state these XORs amount to copying seed bytes in.
        if (this.isBit14Set()) {
            this.state.bytes[0] ^= this.key.seed[0];
            this.state.bytes[1] ^= this.key.seed[1];
            this.state.bytes[2] ^= this.key.seed[2];
            this.state.bytes[3] ^= this.key.seed[3];
        }
        if (this.isBit12Set()) {
            this.state.bytes[4] ^= this.key.getByte(0);
            this.state.bytes[5] ^= this.key.getByte(1);
            this.state.bytes[6] ^= this.key.getByte(2);
            this.state.bytes[7] ^= this.key.getByte(3);
        }
        if (this.isBit9Set()) {
            // Bit 9 with bit 15 overwrites the last byte with byte 6, and the result is saved
            // before challenges change the state.
            if ((this.flags & 0x8000) != 0x0) {
                this.state.bytes[7] = this.state.bytes[6];
            }
            through[0] = this.state.bytes[7];
        }
        else if (this.isBit15Set()) {
            // Shift binds looser than + and -, so this is time >> (flags & 0xF); e.g. low nibble 5
            // and time 1000 give 31, whose low 32 bits are XORed big-endian into bytes 4-7.
            x[0] = time >> 4 + (this.flags & 0xF) - 4;
            this.state.bytes[4] ^= (byte) (x[0] >> 24 & 0xFFL);
            this.state.bytes[5] ^= (byte) (x[0] >> 16 & 0xFFL);
            this.state.bytes[6] ^= (byte) (x[0] >> 8 & 0xFFL);
            this.state.bytes[7] ^= (byte) (x[0] & 0xFFL);
        }
        // Processing stops at eight fields, at the format size, or at a missing, empty or
        // space-led challenge.
        int i = 0;
        do {
            // Skipped only when the format has no fields and bit 8 is set; the loop then ends
            // after one pass, since 1 is not below 0.
            if (this.format.size != 0 || !this.isBit8Set()) {
                byte[] field;
                if (this.format.hasCheckDigit(i)) {
                    // The trailing check digit is dropped before encoding.
                    field = challenges[i].substring(0, challenges[i].length() - 1).getBytes();
                }
                else {
                    field = challenges[i].getBytes();
                }
                final int fieldLength = field.length;
                processField: {
                    // 32 bytes covers the worst case of 7 carried bytes, a 16-character field and
                    // 3 pad bytes.
                    final byte[] block = new byte[32];
                    if ((this.flags & 0x400000) != 0x0) {
                        // Chained mode: carried bytes plus the field are fed through DES eight bytes at a time
                        for (int j = 0; j < this.state.carryLength; ++j) {
                            block[j] = this.state.carry[j];
                        }
                        for (int j = 0; j < fieldLength; ++j) {
                            block[j + this.state.carryLength] = field[j];
                            // Lowercase a-f (97-102) become A-F by subtracting 32; other bytes
                            // pass unchanged.
                            if (block[j + this.state.carryLength] >= 97 && block[j + this.state.carryLength] <= 102) {
                                block[j + this.state.carryLength] = (byte) (block[j + this.state.carryLength] - 32);
                            }
                        }
                        // k counts bytes in block; the pad count is bits 20-21 of flags, 0 to 3,
                        // matching pad's three bytes.
                        int k = this.state.carryLength + fieldLength;
                        for (int j = 0; j < (this.flags & 0x300000) >> 20; ++j, ++k) {
                            block[k] = this.pad[j];
                        }
                        // Example: 3 carried bytes, a 10-character field and 1 pad byte give k =
                        // 14, one DES block, and 6 bytes carried to the next field.
                        this.state.carryLength = (short)(k % 8);
                        // Each full eight bytes is XORed into the state before encryption, so
                        // every block depends on all earlier ones, as in CBC.
                        while (k >= 8) {
                            for (int j = 0; j < 8; ++j) {
                                this.state.bytes[j] ^= block[j];
                            }
                            final byte[] in = new byte[8];
                            System.arraycopy(this.state.bytes, 0, in, 0, 8);
                            final byte[] out = encryptDes(this.keyState.key, in, false);
                            System.arraycopy(out, 0, this.state.bytes, 0, 8);
                            k -= 8;
                            // Moves the unprocessed bytes to the front for the next round.
                            for (int j = 0; j < k; ++j) {
                                block[j] = block[j + 8];
                            }
                        }
                        // When k is a multiple of eight nothing is saved, and carryLength 0 makes
                        // the next field ignore the old carry bytes.
                        if (this.state.carryLength != 0) {
                            for (int j = 0; j < k; ++j) {
                                this.state.carry[j] = block[j];
                            }
                        }
                        break processField;
                    }
                    // Bits 18-19: 0 packs hex nibbles left-aligned, 1 copies characters padded
                    // with a doubled nibble, 2 copies characters padded with an ASCII digit, 3
                    // packs hex nibbles right-aligned.
                    switch ((this.flags & 0xC0000) >> 18) {
                        case 0: {
                            // Characters above '9' (57) lose 55, so 'A' becomes 10; others lose
                            // 48. Example: "1A3" with pad nibble F gives 1A 3F FF FF FF FF FF FF.
                            for (int j = 0; j < fieldLength; ++j) {
                                if ((j & 0x1) != 0x0) {
                                    block[j >> 1] |= (byte)(field[j] - ((field[j] > 57) ? 55 : 48));
                                }
                                else {
                                    block[j >> 1] = (byte)(field[j] - ((field[j] > 57) ? 55 : 48) << 4);
                                }
                            }
                            for (int j = fieldLength; j < 16; ++j) {
                                if ((j & 0x1) != 0x0) {
                                    block[j >> 1] |= (byte)this.getNibbleField();
                                }
                                else {
                                    block[j >> 1] = (byte)(this.getNibbleField() << 4);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Only the first eight characters are copied; longer fields lose the
                            // rest, and the padding loop then does not run.
                            for (int j = 0; j < fieldLength; ++j) {
                                block[j] = field[j];
                                if (j == 7) {
                                    break;
                                }
                            }
                            // The pad byte repeats the nibble, e.g. 3 gives 0x33.
                            for (int j = fieldLength; j < 8; ++j) {
                                block[j] = (byte)(this.getNibbleField() | this.getNibbleField() << 4);
                            }
                            break;
                        }
                        case 2: {
                            for (int j = 0; j < fieldLength; ++j) {
                                block[j] = field[j];
                                if (j == 7) {
                                    break;
                                }
                            }
                            // The pad byte is 0x30 plus the nibble, e.g. 5 gives 0x35, the ASCII
                            // digit 5.
                            for (int j = fieldLength; j < 8; ++j) {
                                block[j] = (byte)(this.getNibbleField() | 0x30);
                            }
                            break;
                        }
                        case 3: {
                            // Leading nibbles are padding and the field fills the last ones, e.g.
                            // "1A3" with pad nibble 0 gives 00 00 00 00 00 00 01 A3.
                            for (int j = 0; j < 16 - fieldLength; ++j) {
                                if ((j & 0x1) != 0x0) {
                                    block[j >> 1] |= (byte)this.getNibbleField();
                                }
                                else {
                                    block[j >> 1] = (byte)(this.getNibbleField() << 4);
                                }
                            }
                            for (int j = 16 - fieldLength; j < 16; ++j) {
                                if ((j & 0x1) != 0x0) {
                                    // The field index j + fieldLength - 16 starts at 0 when j
                                    // starts at 16 - fieldLength.
                                    block[j >> 1] |= (byte)(field[j + fieldLength - 16] - ((field[j + fieldLength - 16] > 57) ? 55 : 48));
                                }
                                else {
                                    block[j >> 1] = (byte)(field[j + fieldLength - 16] - ((field[j + fieldLength - 16] > 57) ? 55 : 48) << 4);
                                }
                            }
                            break;
                        }
                    }
                    // Bits 17 and 16 choose which half of the block reaches the state; with
                    // neither, the block is discarded but the state is still encrypted.
                    if ((this.flags & 0x20000) != 0x0) {
                        this.state.bytes[0] ^= block[0];
                        this.state.bytes[1] ^= block[1];
                        this.state.bytes[2] ^= block[2];
                        this.state.bytes[3] ^= block[3];
                    }
                    if ((this.flags & 0x10000) != 0x0) {
                        this.state.bytes[4] ^= block[4];
                        this.state.bytes[5] ^= block[5];
                        this.state.bytes[6] ^= block[6];
                        this.state.bytes[7] ^= block[7];
                    }
                    final byte[] in2 = new byte[8];
                    System.arraycopy(this.state.bytes, 0, in2, 0, 8);
                    final byte[] out2 = encryptDes(this.keyState.key, in2, false);
                    System.arraycopy(out2, 0, this.state.bytes, 0, 8);
                }
            }
            ++i;
        } while (i < 8 && i < this.format.size && i < challenges.length && challenges[i] != null && challenges[i].length() != 0 && challenges[i].charAt(0) != ' ');
        // through and x were fixed before any challenge was mixed in.
        final CharArray response = this.computeOutput(through[0], x[0]);
        if (this.responseFormat.appendCheckDigit) {
            // The check digit is computed over the finished response, in the output mode's base.
            response.padRight(computeCheckDigit(this.responseFormat.outputMode, response), 1);
        }
        return response;
    }

    // Check digit over the first length characters; a non-zero mode works in base 10, zero in base 16
    private static char computeCheckDigitUpTo(final int mode, final CharArray response, final int length) {
        int modulus;
        int key;
        if (mode != 0) {
            modulus = 10;
            key = 11;
        }
        else {
            modulus = 16;
            key = 17;
        }
        // smallkey starts at the modulus; each character is added, reduced once by the modulus,
        // doubled and reduced by key. In base 10, "12" gives 1 then 2, then 4 then 8, so the digit
        // is 11 - 8 = 3.
        byte smallkey = (byte) modulus;
        for (int j = 0; j < length; j++) {
            final byte b2 = RemotingUtils.hexCharToByte(response.charAt(j));
            // A negative value from hexCharToByte ends the scan with '?', which no computed digit
            // equals.
            if (b2 < 0) {
                return '?';
            }
            byte b = (byte)(smallkey + b2);
            if (b > modulus) {
                b -= modulus;
            }
            smallkey = (byte)(b << 1);
            if (smallkey > key) {
                smallkey -= key;
            }
        }
        // The digit is key minus the final value, with the modulus itself mapped to 0; values
        // 10-15 render as 'A'-'F'.
        byte checkDigit = (byte)(key - smallkey);
        if (checkDigit == modulus) {
            checkDigit = 0;
        }
        if (checkDigit < 10) {
            return (char)(checkDigit + 48);
        }
        return (char)(checkDigit + 65 - 10);
    }

    /**
     * Covers the whole response; generateResponse uses it when the format asks for an appended
     * digit.
     */
    static char computeCheckDigit(final int mode, final CharArray response) {
        return computeCheckDigitUpTo(mode, response, response.length());
    }

    /**
     * Because a format size of 0 fails the count test, only 1 to format.size entries pass, with
     * format.size at most 8. Checking stops at the first null or empty entry, and errors escape as
     * plain Exceptions through sneakyThrow.
     */
    final void validateChallenges(final String[] in) {
        try {
            if (this.format.size < 0 || this.format.size > 8 || in.length == 0) {
                throw new Exception("Number of challenges wrong.");
            }
            if (in.length > this.format.size) {
                throw new Exception("Number of challenges wrong.");
            }
            final int len = Math.min(this.format.size, in.length);
            // Each checked entry's length, minus its check digit, must lie between the format's
            // min and max, and both bounds must be 1-16.
            for (int i = 0; i < len && in[i] != null && in[i].length() != 0; ++i) {
                final int min = this.format.getMinLength(i);
                final int max = this.format.getMaxLength(i);
                if (min <= 0 || min > 16) {
                    throw new Exception("Min length not allowed.");
                }
                if (max > 16 || max <= 0) {
                    throw new Exception("Max length not allowed.");
                }
                if (in[i].length() - this.format.checkDigitLength(i) < min) {
                    throw new Exception("Length too small.");
                }
                if (in[i].length() - this.format.checkDigitLength(i) > max) {
                    throw new Exception("Length too big.");
                }
                in[i] = in[i].toUpperCase();
                // The check-digit character must also be hexadecimal.
                for (int j = 0; j < in[i].length(); ++j) {
                    final char tmp = in[i].charAt(j);
                    if (tmp < '0' || tmp > '9') {
                        if (tmp < 'A' || tmp > 'F') {
                            throw new Exception("Contains not hexadecimal character.");
                        }
                    }
                }
                // The last character must equal the digit computed over the rest in
                // format.checkDigitMode.
                if (this.format.hasCheckDigit(i)) {
                    final char tmp2 = in[i].charAt(in[i].length() - 1);
                    final char computed = computeCheckDigitUpTo(this.format.checkDigitMode, CharArray.valueOf(in[i]), in[i].length() - 1);
                    if (tmp2 != computed) {
                        throw new Exception("Checkdigit wrong.");
                    }
                }
            }
        }
        catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }
    
    /**
     * Encrypts one eight-byte block with single DES in ECB mode without padding; any provider or
     * key failure comes back as a RuntimeException.
     */
    private static byte[] encryptDes(byte[] key, byte[] input, boolean pad)
    {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            SecretKeySpec desKey = new SecretKeySpec(key, "DES");
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            return cipher.doFinal(input);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Inverse of encryptDes for one block; computeOutput passes keyState.iv as the key.
     */
    private static byte[] decryptDes(byte[] key, byte[] input, boolean pad)
    {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            SecretKeySpec desKey = new SecretKeySpec(key, "DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            return cipher.doFinal(input);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed, while
        // the erased cast lets the original throwable through; the return type only lets callers
        // write throw.
        throw (T) thrown;
    }

    private byte[] pad;
    /**
     * Applied six times to each of three bytes on the bit 9 output path.
     */
    private static final byte[] substitutionTable;

    static {
        substitutionTable = new byte[] { -110, -126, 85, 35, -112, 113, 34, 99, 55, 37, -2, -1, -6, -5, -4, -3, 89, 83, 6, 68, 121, 117, -120, 19, 100, 54, -17, -22, -21, -20, -19, -18, 52, 70, 53, 33, 87, 39, 32, 101, 119, 3, -38, -37, -36, -35, -34, -33, 16, 120, -127, 73, -124, 1, 50, -106, 17, 2, -53, -52, -51, -50, -49, -54, 4, 36, 0, 84, 69, 114, -121, 9, 115, -125, -68, -67, -66, -65, -70, -69, 118, -104, 18, 66, 56, 51, -108, 5, -111, -122, -83, -82, -81, -86, -85, -84, 40, 57, 104, 71, 21, 86, 96, 23, -103, 7, -98, -97, -102, -101, -100, -99, 38, 24, 80, 116, -109, -119, 112, 97, 49, 88, -113, -118, -117, -116, -115, -114, 22, 105, 48, 8, 67, -123, 103, 98, -107, 72, 122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, -105, 81, 64, -128, 65, 107, 108, 109, 110, 111, 106, -27, -12, -93, -78, -63, -48, -23, -8, -89, -74, 92, 93, 94, 95, 90, 91, -11, -92, -77, -62, -47, -32, -7, -88, -73, -58, 77, 78, 79, 74, 75, 76, -91, -76, -61, -46, -31, -16, -87, -72, -57, -42, 62, 63, 58, 59, 60, 61, -75, -60, -45, -30, -15, -96, -71, -56, -41, -26, 47, 42, 43, 44, 45, 46, -59, -44, -29, -14, -95, -80, -55, -40, -25, -10, 26, 27, 28, 29, 30, 31, -43, -28, -13, -94, -79, -64, -39, -24, -9, -90, 11, 12, 13, 14, 15, 10 };
    }
}
