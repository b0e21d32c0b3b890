/*
 * Converts trees of Object[] holding nulls, Booleans, Integers, Longs, Doubles, Strings,
 * CharArrays, ByteArrays and byte[] into tag-length-value bytes and reads them back. encode first
 * gets the exact size from encodedLength. Then encodeInto and writeLength fill the buffer from its
 * end toward its start, so each length field is written after its contents are known. Numbers
 * travel as decimal text, and padded strings carry one extra trailing space byte that decoding
 * strips again. decodeValue and readLength share one AtomicInteger position that each read
 * advances, and a sequence is scanned once to count its elements before they are decoded.
 */
package hr.telleza.android.der;

import app.codec.Log;

import app.remoting.util.RemotingUtils;

import hr.telleza.android.utils.ByteArray;
import hr.telleza.android.utils.CharArray;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class DerCodec {
    /**
     * Returned for every zero-length decoded string, so all such results are this one instance.
     */
    private static String emptyString = new String("");

    /**
     * Both sizing and writing run with padding on, so a String or CharArray always gains a
     * trailing space byte; when the two agree, writing ends exactly at offset 0.
     */
    public static byte[] encode(Object values, boolean padded) throws UnsupportedEncodingException {
        byte[] value = new byte[encodedLength(values, true)];
        encodeInto(values, true, value, value.length);
        return value;
    }

    // Writes the value backwards, ending at offset; returns the offset of its first byte.
    private static int encodeInto(Object val, boolean padded, byte[] buffer, int offset) throws UnsupportedEncodingException {
        int tag = 5;
        if (val == null) {
            offset--;
            buffer[offset] = 0;
            offset--;
            buffer[offset] = 5;
        } else if (val instanceof Object[]) {
            // Children are written last to first because the buffer fills backwards, which leaves
            // them in their original order; the distance the offset moved is then the content
            // length for the header.
            int originalOffset = offset;
            for (int i = ((Object[]) val).length - 1; i >= 0; i--) {
                offset = encodeInto(((Object[]) val)[i], padded, buffer, offset);
            }
            offset = writeLength(buffer, offset, originalOffset - offset);
            offset--;
            buffer[offset] = 48;
        } else if (val instanceof Boolean) {
            // A Boolean takes three bytes: tag 80, a length byte of 1, then 1 for true or 0 for
            // false, written here in reverse.
            offset--;
            buffer[offset] = ((Boolean) val).booleanValue() ? (byte) 1 : (byte) 0;
            offset--;
            buffer[offset] = 1;
            offset--;
            buffer[offset] = 80;
        } else {
            byte[] arr = null;
            if (val instanceof Integer) {
                arr = ((Integer) val).toString().getBytes("UTF-8");
                tag = 2;
            } else if (val instanceof String) {
                if (padded) {
                    // Writing runs backwards, so this space byte ends up after the text; the
                    // length field below counts it.
                    offset--;
                    buffer[offset] = 32;
                }
                arr = ((String) val).getBytes("UTF-8");
                tag = 4;
            } else if (val instanceof CharArray) {
                if (padded) {
                    offset--;
                    buffer[offset] = 32;
                }
                arr = CharArray.toByteArray((CharArray) val);
                tag = 4;
            } else if (val instanceof ByteArray) {
                arr = ((ByteArray) val).getBytes();
                tag = 82;
            } else if (val instanceof byte[]) {
                arr = (byte[]) val;
                tag = 82;
            } else if (val instanceof Long) {
                arr = ((Long) val).toString().getBytes("UTF-8");
                tag = 81;
            } else if (val instanceof Double) {
                arr = ((Double) val).toString().getBytes("UTF-8");
                tag = 83;
            }
            offset -= arr.length;
            System.arraycopy(arr, 0, buffer, offset, arr.length);
            // The payload array is zero-filled once copied, except for a ByteArray; for a raw
            // byte[] value this is the caller's own array, which comes back cleared.
            if (false == val instanceof ByteArray) {
                Arrays.fill(arr, (byte) 0);
            }
            // Only String and CharArray payloads (tag 4) include the pad byte, e.g. "ab" padded
            // gets length 3.
            if (tag == 4 && padded) {
                offset = writeLength(buffer, offset, arr.length + 1);
            } else {
                offset = writeLength(buffer, offset, arr.length);
            }
            offset--;
            buffer[offset] = (byte) tag;
        }
        return offset;
    }

    // Writes the length field backwards, ending at offset; returns the offset of its first byte.
    private static int writeLength(byte[] buffer, int offset, int length) {
        // Up to 127 the length is one byte; above that a marker byte 0x81 to 0x84 tells how many
        // big-endian length bytes follow, e.g. 300 becomes 0x82 0x01 0x2C, written lowest byte
        // first because the offset moves down.
        if (length <= 127) {
            offset--;
            buffer[offset] = (byte) length;
        } else if (length <= 255) {
            offset--;
            buffer[offset] = (byte) length;
            offset--;
            buffer[offset] = -127;
        } else if (length <= 65535) {
            offset--;
            buffer[offset] = (byte) length;
            offset--;
            buffer[offset] = (byte) (length >> 8 & 0xff);
            offset--;
            buffer[offset] = -126;
        } else if (length <= 16777215) {
            offset--;
            buffer[offset] = (byte) length;
            offset--;
            buffer[offset] = (byte) (length >> 8 & 0xff);
            offset--;
            buffer[offset] = (byte) (length >> 16 & 0xff);
            offset--;
            buffer[offset] = -125;
        } else {
            offset--;
            buffer[offset] = (byte) length;
            offset--;
            buffer[offset] = (byte) (length >> 8 & 0xff);
            offset--;
            buffer[offset] = (byte) (length >> 16 & 0xff);
            offset--;
            buffer[offset] = (byte) (length >> 24);
            offset--;
            buffer[offset] = -124;
        }
        return offset;
    }

    /**
     * Returns the full encoded size of val including tag and length field, and must match
     * encodeInto exactly because encode allocates just this many bytes; Integers and Longs are
     * measured by counting decimal digits instead of building their text.
     */
    private static int encodedLength(Object val, boolean padded) {
        int length = 0;
        if (val == null) {
            length = 2;
        } else if (val instanceof Integer) {
            int intValue = ((Integer) val).intValue();
            int numberLength;
            // Negating MIN_VALUE overflows, so its text "-2147483648", 11 characters, is sized
            // directly.
            if (intValue == Integer.MIN_VALUE) {
                numberLength = 11;
            } else {
                int magnitude = intValue > 0 ? intValue : intValue * -1;
                if (magnitude < 1000000000) {
                    // count the decimal digits
                    int limit = 10;
                    int sizeCounter = 1;
                    while (sizeCounter < 10 && magnitude >= limit) {
                        // Multiplies limit by ten using shifts (8x + 2x); e.g. 12345 passes the
                        // limits 10, 100, 1000 and 10000 and stops at 100000, giving 5 digits.
                        limit = (limit << 3) + (limit << 1);
                        sizeCounter++;
                    }
                    numberLength = sizeCounter + (intValue < 0 ? 1 : 0);
                } else {
                    // A magnitude of at least 10^9 has exactly ten digits in an int; a minus sign
                    // adds one.
                    numberLength = 10 + (intValue < 0 ? 1 : 0);
                }
            }
            length = lengthFieldSize(numberLength);
        } else if (val instanceof String) {
            int stringLen = utf8Length((String) val);
            if (padded) {
                stringLen++;
            }
            length = lengthFieldSize(stringLen);
        } else if (val instanceof CharArray) {
            int i;
            // A recycled CharArray counts as empty; otherwise its bytes are produced once to learn
            // their length and then wiped.
            if (((CharArray) val).isRecycled()) {
                i = 0;
            } else {
                byte[] data = CharArray.toByteArray((CharArray) val);
                if (data != null) {
                    i = data.length;
                    Arrays.fill(data, (byte) 0);
                } else {
                    i = 0;
                }
            }
            int charArrayLen = i;
            if (padded) {
                charArrayLen++;
            }
            length = lengthFieldSize(charArrayLen);
        } else if (val instanceof ByteArray) {
            length = lengthFieldSize(((ByteArray) val).getBytes().length);
        } else if (val instanceof Long) {
            long longValue = ((Long) val).longValue();
            int numberLength;
            // Long.MIN_VALUE cannot be negated, so its 20-character text is sized directly.
            if (Long.MIN_VALUE == longValue) {
                numberLength = 20;
            } else {
                long magnitude = longValue > 0 ? longValue : longValue * -1;
                // Magnitudes from 10^18 up have 19 digits, which is also the loop's cap, plus one
                // for a minus sign.
                if (magnitude < 1000000000000000000L) {
                    // count the decimal digits
                    long limit = 10L;
                    int sizeCounter = 1;
                    while (sizeCounter < 19 && magnitude >= limit) {
                        limit = (limit << 3) + (limit << 1);
                        sizeCounter++;
                    }
                    numberLength = sizeCounter + (longValue < 0 ? 1 : 0);
                } else {
                    numberLength = 19 + (longValue < 0 ? 1 : 0);
                }
            }
            length = lengthFieldSize(numberLength);
        } else if (val instanceof Boolean) {
            length = lengthFieldSize(1);
        } else if (val instanceof Object[]) {
            // A sequence's content length is the sum of its children's full encodings, which is
            // then wrapped in its own header.
            for (int i2 = 0; i2 < ((Object[]) val).length; i2++) {
                length += encodedLength(((Object[]) val)[i2], padded);
            }
            length = lengthFieldSize(length);
        } else if (val instanceof byte[]) {
            length = lengthFieldSize(((byte[]) val).length);
        } else if (val instanceof Double) {
            length = lengthFieldSize(((Double) val).toString().getBytes().length);
        } else {
            try {
                length = lengthFieldSize(val.toString().getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                length = lengthFieldSize(val.toString().getBytes().length);
            }
        }
        return length;
    }

    // Size of payload plus its length field and tag byte.
    private static int lengthFieldSize(int payloadLength) {
        // e.g. a 200-byte payload needs the 0x81 marker and one length byte, giving 200 + 2, plus
        // the tag: 203.
        int length;
        if (payloadLength <= 127) {
            length = payloadLength + 1;
        } else if (payloadLength <= 255) {
            length = payloadLength + 2;
        } else if (payloadLength <= 65535) {
            length = payloadLength + 3;
        } else if (payloadLength <= 16777215) {
            length = payloadLength + 4;
        } else {
            length = payloadLength + 5;
        }
        return length + 1;
    }

    private static int utf8Length(String s) {
        try {
            return s.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            return s.getBytes().length;
        }
    }

    /**
     * Always decodes with padding on, starting at offset 0, and expects the buffer to begin with a
     * sequence, since the result is cast to Object[].
     */
    public static Object[] decode(byte[] buffer, boolean padded) {
        return (Object[]) decodeValue(buffer, new AtomicInteger(0), true);
    }

    private static Object decodeValue(byte[] buffer, AtomicInteger position, boolean padded) {
        try {
            byte tag = buffer[position.getAndIncrement()];
            if (tag == 48) {
                int length = readLength(buffer, position);
                int startOffset = position.intValue();
                int endOffset = position.intValue() + length;
                int count = 0;
                // first pass: count the elements of the sequence
                AtomicInteger cursor = new AtomicInteger(startOffset);
                // The scan uses its own cursor so the shared position stays at the first element
                // for the second pass.
                while (cursor.intValue() < endOffset) {
                    byte elementTag = buffer[cursor.getAndIncrement()];
                    // A null element is its tag plus one length byte, so only one more byte is
                    // skipped; a Boolean below skips two.
                    if (elementTag == 5) {
                        cursor.incrementAndGet();
                        count++;
                        continue;
                    }
                    if (elementTag == 80) {
                        cursor.incrementAndGet();
                        cursor.incrementAndGet();
                        count++;
                        continue;
                    }
                    // Any unknown tag stops the scan, after logging the whole buffer in hex.
                    if (elementTag != 82 && elementTag != 81 && elementTag != 2 && elementTag != 4 && elementTag != 48 && elementTag != 83) {
                        Log.error("FastDER.TRACE", RemotingUtils.byteArrayToHexString(buffer));
                        throw new Exception("Invalid DER tag " + elementTag + " @ " + (cursor.intValue() - 1)
                                + " startOffest=" + startOffset + " endOffset=" + endOffset);
                    }
                    // Other elements, nested sequences included, are skipped whole by their
                    // length, so their inner elements are not counted here.
                    cursor.addAndGet(readLength(buffer, cursor));
                    count++;
                }
                Object[] values = new Object[count];
                for (int i = 0; i < values.length; i++) {
                    // Each recursive call moves the shared position past one element, so after the
                    // loop it rests at the end of this sequence.
                    values[i] = decodeValue(buffer, position, padded);
                }
                return values;
            }
            if (tag == 5) {
                position.incrementAndGet();
                return null;
            }
            if (tag == 80) {
                position.incrementAndGet();
                // Only a value byte of 1 means true; any other value reads as false.
                if (buffer[position.getAndIncrement()] == 1) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            int length = readLength(buffer, position);
            int start = position.intValue();
            // The position moves past the payload before it is converted, so the branches below
            // read by start and length.
            position.addAndGet(length);
            if (tag == 4) {
                // Drops one trailing space added by encoding; e.g. the padded "ab " of length 3
                // decodes to "ab", and text that itself ends in a space keeps that space.
                if (padded && buffer[start + length - 1] == 32) {
                    length--;
                }
                if (length == 0) {
                    return emptyString;
                }
                return new String(buffer, start, length, "UTF-8");
            }
            if (tag == 2) {
                // Integers and Longs are parsed from their decimal text, so non-numeric content
                // throws NumberFormatException.
                return Integer.valueOf(new String(buffer, start, length));
            }
            if (tag == 82) {
                byte[] data = new byte[length];
                System.arraycopy(buffer, start, data, 0, length);
                return new ByteArray(data, false);
            }
            if (tag == 81) {
                return Long.valueOf(new String(buffer, start, length));
            }
            if (tag == 83) {
                return Double.valueOf(new String(buffer, start, length));
            }
            // Any other tag has its payload skipped and yields null.
            return null;
        } catch (Throwable t) {
            // Lets the original throwable escape unwrapped, checked ones included; the return type
            // only lets the call be written as a throw.
            throw sneakyThrow(t);
        }
    }

    private static int readLength(byte[] buffer, AtomicInteger position) {
        // Lengths up to 127 are a single byte; e.g. 0x82 0x01 0x2C reads as 300, with the
        // fall-through below accumulating big-endian bytes.
        int first = buffer[position.getAndIncrement()] & 0xff;
        if (first <= 127) {
            return first;
        }
        int length = 0;
        // long form: 0x81..0x84 give the number of following length bytes
        switch (first) {
            case 132:
                length = 0 | buffer[position.getAndIncrement()] << 24 & 0xff000000;
            case 131:
                length |= buffer[position.getAndIncrement()] << 16 & 0xff0000;
            case 130:
                length |= buffer[position.getAndIncrement()] << 8 & 0xff00;
            case 129:
                length |= buffer[position.getAndIncrement()] & 0xff;
                break;
            // 0x80 and markers above 0x84 read no bytes and give length 0.
            default:
                break;
        }
        // Rejects a length that would run past the buffer end; a negative result comes from a
        // fourth byte with its top bit set.
        if (length < 0 || length > buffer.length - position.intValue()) {
            throw new IndexOutOfBoundsException("Invalid DER length " + length + " @ " + position.intValue());
        }
        return length;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so any throwable is thrown as is.
        throw (T) thrown;
    }
}
