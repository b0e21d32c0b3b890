package hr.a.a.a.a.a.a.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.remoting.util.RemotingUtils;
import hr.a.a.a.a.a.streamproxy.ProxyException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonStreamTest {

    private static final String TRICKY = "quote \" backslash \\ slash /";

    /** A request-shaped object written by JsonStreamWriter is read back by both readers. */
    @Test
    void writtenJsonReadsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JsonStreamWriter writer = new JsonStreamWriter(bytes);
        writer.beginObject();
        writer.writeName("jsonrpc");
        writer.writeString("2.1");
        writer.writeName("params");
        writer.writeValue(new ArrayList<Object>(Arrays.asList(
                TRICKY, 42, Boolean.TRUE, null, new ArrayList<Object>(Arrays.asList("a", "b")))));
        writer.writeName("headers");
        writer.beginObject();
        writer.writeName("k1");
        writer.writeValue("v1");
        writer.writeName("k2");
        writer.writeValue(Boolean.FALSE);
        writer.endObject();
        writer.writeName("id");
        writer.writeRaw("-5");
        writer.endObject();
        writer.close();
        byte[] json = bytes.toByteArray();

        JSONObject parsed = (JSONObject) new JSONParser(JSONParser.MODE_RFC4627).parse(json);
        assertEquals("2.1", parsed.get("jsonrpc"));
        JSONArray params = (JSONArray) parsed.get("params");
        assertEquals(Arrays.asList(TRICKY, 42, true, null, Arrays.asList("a", "b")), params);
        JSONObject headers = (JSONObject) parsed.get("headers");
        assertEquals("v1", headers.get("k1"));
        assertEquals(false, headers.get("k2"));
        assertEquals(-5, parsed.get("id"));

        JsonStreamReader reader = new JsonStreamReader(new ByteArrayInputStream(json));
        reader.beginObject();
        reader.readExpectedKey("jsonrpc");
        reader.readExpectedString("2.1");
        reader.readExpectedKey("params");
        reader.beginArray();
        assertEquals(TRICKY, reader.readValue(String.class));
        assertEquals(42, reader.readValue(Integer.class));
        assertEquals(Boolean.TRUE, reader.readValue(Boolean.class));
        assertTrue(reader.isNull());
        reader.readNullValue();
        assertEquals(Arrays.asList("a", "b"), (List<?>) reader.readArray(String.class));
        assertTrue(reader.isArrayEnd());
        reader.endArray();
        assertTrue(reader.matchesKey("headers"));
        reader.readExpectedKey("headers");
        reader.beginObject();
        assertFalse(reader.isObjectEnd());
        assertEquals("k1", reader.readName());
        assertEquals("v1", reader.readStringValue());
        assertEquals("k2", reader.readName());
        assertEquals(Boolean.FALSE, reader.readValue(Boolean.class));
        assertTrue(reader.isObjectEnd());
        reader.skipObject();
        reader.readExpectedKey("id");
        assertEquals("-5", reader.readNumberValue());
        assertTrue(reader.isObjectEnd());
        reader.skipObject();
        reader.close();
    }

    private static JsonStreamReader reader(String json) {
        return new JsonStreamReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static RemotingUtils cacheIn(File dir) {
        return new RemotingUtils() {
            @Override
            public File getCacheDir() {
                return dir;
            }
        };
    }

    @Test
    void unicodeEscapeIsDecoded() throws Exception {
        assertEquals("caf\u00e9", reader("\"caf\\u00e9\"]").readValue(String.class));
    }

    @Test
    void longNonAsciiStringIsRead() throws Exception {
        String text = "\u0436".repeat(600);
        assertEquals(new String(text.getBytes(StandardCharsets.UTF_8)), reader("\"" + text + "\"]").readValue(String.class));
    }

    /** What isNull read of a non-null token is put back as the same bytes. */
    @Test
    void notNullTokenIsPutBackUnchanged() throws Exception {
        JsonStreamReader reader = reader("nu}]");
        assertFalse(reader.isNull());
        reader.skipObject();
        assertTrue(reader.isArrayEnd());
    }

    @Test
    void rawNonAsciiValueIsWrittenWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JsonStreamWriter(bytes).writeRaw("\"\u0436\"");
        assertArrayEquals("\"\u0436\"".getBytes(), bytes.toByteArray());
    }

    @Test
    void cacheSpillsAtTheGivenSize(@TempDir Path dir) throws Exception {
        CachingStringBuilder sb = new CachingStringBuilder(cacheIn(dir.toFile()), 2);
        String cached = sb.append("ab").append('\u0436').toString();
        assertTrue(cached.startsWith("\u0000stringcache_"));
        assertEquals(new String("ab\u0436".getBytes()), new String(Files.readAllBytes(Path.of(cached.substring(13)))));
    }

    @Test
    void failedSpillIsAnError(@TempDir Path dir) {
        CachingStringBuilder sb = new CachingStringBuilder(cacheIn(dir.resolve("missing").toFile()), 2);
        assertThrows(ProxyException.class, () -> sb.append("ab"));
    }
}
