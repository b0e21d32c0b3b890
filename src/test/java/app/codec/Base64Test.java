package app.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.telleza.android.stream.Base64InputStream;
import hr.telleza.android.stream.LengthLimitedStream;
import hr.telleza.android.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Base64Test {

    /** Each encoder's text decodes back through utils.Base64 and LengthLimitedStream. */
    @Test
    void encodersAndDecodersAgree() throws IOException {
        // 1 and 2 leave a partial group, 57 fills exactly one line, 200 spans several lines.
        for (int n : new int[] {1, 2, 57, 200}) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                data[i] = (byte) (i * 37 + 11);
            }
            String plain = java.util.Base64.getEncoder().encodeToString(data);

            // Base64Strings never wraps; its computed size must match the text exactly.
            String base64Strings = Base64Strings.encode(data, 0);
            assertEquals(plain, base64Strings);
            assertEquals(plain, Base64.encodeNoWrap(data));

            // utils.Base64 puts CRLF after every 19th group; Base64InputStream gives the same text.
            String utils = Base64.encode(data);
            assertEquals(wrap(plain, "\r\n", n % 57 == 0), utils);
            Base64InputStream bin = new Base64InputStream(new ByteArrayInputStream(data));
            int announced = bin.encodedLength;
            String streamed = new String(readAll(bin), StandardCharsets.US_ASCII);
            assertEquals(utils, streamed);
            assertEquals(streamed.length(), announced);

            // Base64OutputStream ends every line, the last one too, with LF; written in odd chunks.
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            Base64OutputStream bout = new Base64OutputStream(sink, 0);
            bout.write(data[0]);
            bout.write(data, 1, (n - 1) / 2);
            bout.write(data, 1 + (n - 1) / 2, n - 1 - (n - 1) / 2);
            bout.close();
            String lf = sink.toString("US-ASCII");
            assertEquals(wrap(plain, "\n", true), lf);

            for (String text : new String[] {base64Strings, utils, streamed, lf}) {
                assertArrayEquals(data, Base64.decode(text));
                // The stream reads only its length of characters: the '#' after it is never seen.
                byte[] bytes = (text + "#").getBytes(StandardCharsets.US_ASCII);
                LengthLimitedStream lls = new LengthLimitedStream(new ByteArrayInputStream(bytes), text.length());
                byte[] decoded = readAll(lls);
                assertArrayEquals(data, decoded);
                assertTrue(decoded.length <= lls.limit);
            }
        }
    }

    /** Text outside the alphabet, or cut inside a group, is refused rather than misread. */
    @Test
    void badTextIsRefused() {
        assertNull(Base64.decode("TW!u"));
        assertNull(Base64.decode("TWF"));
        assertNull(Base64.decode("TQ="));
        assertArrayEquals("Ma".getBytes(StandardCharsets.US_ASCII), Base64.decode("TWE="));
        LengthLimitedStream lls = new LengthLimitedStream(
                new ByteArrayInputStream("TW!u".getBytes(StandardCharsets.US_ASCII)), 4);
        assertThrows(Base64Exception.class, () -> readAll(lls));
    }

    /** A wrapped stream that gives a few bytes per read still gives whole lines; its read error is not lost. */
    @Test
    void wrappedStreamShortReadsAndErrors() throws IOException {
        byte[] data = new byte[100];
        InputStream trickle = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 10));
            }
        };
        assertEquals(Base64.encode(data), new String(readAll(new Base64InputStream(trickle)), StandardCharsets.US_ASCII));
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertThrows(IOException.class, () -> readAll(new Base64InputStream(failing)));
    }

    private static String wrap(String text, String newline, boolean lastToo) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i += 76) {
            sb.append(text, i, Math.min(text.length(), i + 76));
            if (i + 76 < text.length() || lastToo) {
                sb.append(newline);
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[50];
        int r;
        while ((r = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
