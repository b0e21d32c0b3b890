package hr.a.a.a.a.a.a.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.junit.jupiter.api.Test;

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
}
