/*
 * Sends one JSON-RPC 2.0 "download" call over an HttpStreamProxy and parses the reply into a
 * LazyList of bytes. download drives the whole exchange: it writes the request through the write
 * helpers, closes the output, then opens the response stream and reads it through the read
 * helpers, readErrorResponse and readDownloadResult. The reader, writer and headers fields are
 * shared by these methods and replaced on each call, and only nextId is synchronized, so one
 * instance carries one call at a time. The headers map is both the outgoing request headers and,
 * after a call, the headers the server returned.
 */
package hr.fenvomex.sdk.remote.jsonrpc.services.download.client;

import app.codec.Log;

import hr.a.a.a.a.a.a.json.JsonStreamReader;
import hr.a.a.a.a.a.a.json.JsonStreamWriter;
import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.a.a.a.a.a.streamproxy.ProxyException;
import hr.welvavan.core.remoting.jsonrpc.data.types.collections.lazy.LazyList;
import hr.telleza.android.AppFlags;
import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.StatusException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as an AttributeStore so callers can set request headers with put before download and read
 * response headers with get after it.
 */
public class JsonRpcDownloadClient implements AttributeStore {
    /**
     * Request id counter, starting at 0 and advanced only by nextId.
     */
    Long requestId = Long.valueOf(0);
    /**
     * Created fresh in download once the request is sent, and read from the start of the response
     * object up to the closing id.
     */
    JsonStreamReader reader;
    /**
     * Created fresh at the start of each download call and closed by writeRequestEnd.
     */
    JsonStreamWriter writer;
    /**
     * Emptied and refilled with the server's headers during download, so headers set before one
     * call are gone after it and any returned headers are sent with the next call.
     */
    Hashtable headers = new Hashtable();

    /**
     * Must be the first write of a request: it opens the top-level object and writes the
     * "jsonrpc":"2.0" pair before headers, method and params.
     */
    void writeRequestStart() throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Serializing request beginning.");
        }
        this.writer.beginObject();
        this.writer.writeName("jsonrpc");
        this.writer.writeString("2.0");
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Serializing request begin sucessfully completed.");
        }
    }

    /**
     * Must be the last write of a request: it writes the "id" member, closes the top-level object
     * and then closes the writer, so no more writes are possible on it.
     */
    void writeRequestEnd(Long requestId) throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Serializing request ending.");
        }
        this.writer.writeName("id");
        if (requestId != null) {
            this.writer.writeRaw(requestId.toString());
        }
        this.writer.endObject();
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Serializing request ending sucessfully completed.");
        }
        this.writer.close();
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Output stream sucessfully closed.");
        }
    }

    /**
     * Opens the response object and requires "jsonrpc" with the string "2.0" as its first member;
     * any other shape raises ProxyException.
     */
    void readResponseStart() throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Parsing response beginning.");
        }
        this.reader.beginObject();
        this.reader.readExpectedKey("jsonrpc");
        this.reader.readExpectedString("2.0");
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Parsing response beginning sucessfully completed.");
        }
    }

    /**
     * Expects "id" as the last member and reads its number without comparing it to the id that was
     * sent, then closes the reader.
     */
    void readResponseEnd() throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Parsing response ending.");
        }
        this.reader.readExpectedKey("id");
        this.reader.readNumberValue();
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Parsing response beginning sucessfully completed.");
        }
        this.reader.close();
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Input reader sucessfully closed.");
        }
    }

    /**
     * Hashtable rejects null keys and null values with NullPointerException, so a null header
     * cannot be stored here.
     */
    @Override
    public void put(String attributeName, Object attributeValue) {
        this.headers.put(attributeName, attributeValue);
    }

    @Override
    public Object get(String attributeName) {
        return this.headers.get(attributeName);
    }

    /**
     * The transport supplies both the request output stream and the response input stream used by
     * download.
     */
    public JsonRpcDownloadClient(HttpStreamProxy transport) {
        this.headers = new Hashtable();
        this.transport = transport;
    }
    HttpStreamProxy transport;

    /**
     * Always ends by throwing StatusException: either one carrying the server's code and message,
     * or one wrapping a parse failure; in both cases the reader is closed in the finally block.
     */
    public void readErrorResponse() throws StatusException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Parsing response error message.");
        }
        try {
            this.reader.readExpectedKey("error");
            this.reader.beginObject();
            this.reader.readExpectedKey("code");
            // The code is read as text and later turned into an Integer with Integer.parseInt, so
            // "-32000" becomes -32000.
            String errorCode = this.reader.readNumberValue();
            this.reader.readExpectedKey("message");
            String errorMessage = null;
            // A null message is allowed; it is consumed and the StatusException then carries a
            // null message.
            if (!this.reader.isNull()) {
                errorMessage = this.reader.readStringValue();
            } else {
                this.reader.readNullValue();
            }
            this.reader.skipObject();
            this.reader.readExpectedKey("id");
            // A null response id is left unread here; a numeric id is read and discarded.
            if (!this.reader.isNull()) {
                this.reader.readNumberValue();
            }
            this.reader.skipObject();
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "The remote server returned an error.", new StatusException(Integer.valueOf(Integer.parseInt(errorCode)), errorMessage));
            }
            // Thrown from inside the try, but the catch handles only ProxyException, so this
            // server error reaches the caller unchanged.
            throw new StatusException(Integer.valueOf(Integer.parseInt(errorCode)), errorMessage);
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Error while parsing received error messasge.", e);
            }
            throw new StatusException("Error while parsing received error messasge.", e);
        } finally {
            reader.closeQuietly();
        }
    }

    // Returns the current request id and advances the counter.
    synchronized Long nextId() {
        // Example: with the counter at 5, the field becomes 6 and 5 is returned, so the first
        // request is sent with id 0.
        Long current = this.requestId;
        this.requestId = Long.valueOf(current.longValue() + 1);
        return Long.valueOf(this.requestId.longValue() - 1);
    }

    public LazyList download(String id) throws StatusException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Method 'download' invoked.");
        }
        try {
            // Each call opens a new output stream; on failure nothing has been written yet, so
            // there is no writer to close.
            this.writer = new JsonStreamWriter(this.transport.openOutputStream());
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Output stream writer sucessfully created.");
            }
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Error while obtaining request stream.", e);
            }
            throw new StatusException("Error while obtaining request stream.", e);
        }
        try {
            writeRequestStart();
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while serializing bethod beginning.", e);
            }
            writer.closeQuietly();
            throw new StatusException("Error while serializing bethod beginning.", e);
        }
        // The "headers" object is written only when at least one header is stored; with none, the
        // request goes straight from "jsonrpc" to "method".
        if (!(this.headers == null || this.headers.size() == 0)) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Reading headers.");
            }
            try {
                this.writer.writeName("headers");
                this.writer.beginObject();
            } catch (ProxyException e) {
                if (AppFlags.debugEnabled) {
                    Log.error("Download_JSONRPCClient", "Error while serializing headers block.", e);
                }
                writer.closeQuietly();
                throw new StatusException("Error while serializing headers block.", e);
            }
            Iterator valueIterator = this.headers.entrySet().iterator();
            while (true) {
                if (!valueIterator.hasNext()) {
                    break;
                }
                Map.Entry entry = (Map.Entry) valueIterator.next();
                // Keys are cast to String, so a non-String key stored in the map raises
                // ClassCastException here.
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                if (AppFlags.debugEnabled) {
                    Log.debug("Download_JSONRPCClient", "  Received a header: '" + key + "' with value: '" + value + "'");
                }
                if (key == null) {
                    throw new StatusException("Header with null key found.");
                }
                try {
                    this.writer.writeName(key);
                    this.writer.writeValue(value);
                } catch (ProxyException e) {
                    if (AppFlags.debugEnabled) {
                        Log.error("Download_JSONRPCClient", "Error while serializing header.", e);
                    }
                    writer.closeQuietly();
                    throw new StatusException("Error while serializing header.", e);
                }
            }
            try {
                this.writer.endObject();
            } catch (ProxyException e) {
                if (AppFlags.debugEnabled) {
                    Log.error("Download_JSONRPCClient", "Error while serializing headers end block.", e);
                }
                writer.closeQuietly();
                throw new StatusException("Error while serializing headers end block.", e);
            }
        }
        // The request ends up shaped as
        // {"jsonrpc":"2.0","headers":{...},"method":"download","params":{"id":...},"id":N}, in
        // that member order.
        try {
            this.writer.writeName("method");
            this.writer.writeString("download");
            this.writer.writeName("params");
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while writing params key.", e);
            }
            writer.closeQuietly();
            throw new StatusException("Error while writing params key.", e);
        }
        try {
            this.writer.beginObject();
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Error while writing param object beginning.", e);
            }
            writer.closeQuietly();
            throw new StatusException("Error while writing param object beginning.", e);
        }
        try {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Serializing primitive param type for key: 'id'.");
            }
            this.writer.writeName("id");
            // The id argument is the only parameter and is written as the value of the params
            // object's "id" member.
            this.writer.writeValue(id);
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Error while preparing request message.", e);
            }
            writer.closeQuietly();
            throw new StatusException("Error while preparing request message.", e);
        }
        try {
            this.writer.endObject();
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Error while writing param object ending.", e);
            }
            writer.closeQuietly();
            throw new StatusException("Error while writing param object ending.", e);
        }
        try {
            // The counter advances only once the whole body has been written, so a call that fails
            // earlier does not use up an id.
            writeRequestEnd(nextId());
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while serializing method ending.", e);
            }
            writer.closeQuietly();
            throw new StatusException("Error while serializing method ending.", e);
        }
        try {
            // The response stream is opened only after writeRequestEnd has closed the writer, so
            // the full request is sent before any reading starts.
            this.reader = new JsonStreamReader(this.transport.openInputStream());
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while obtaining response stream.", e);
            }
            throw new StatusException("Error while obtaining response stream.", e);
        }
        try {
            readResponseStart();
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while parsing method response begining.", e);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing method response begining.", e);
        }
        try {
            // If "error" follows "jsonrpc", readErrorResponse throws, so the code below runs only
            // for a normal result.
            if (this.reader.matchesKey("error")) {
                readErrorResponse();
            }
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while parsing response message headers.", e);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing response message headers.", e);
        }
        // Cleared before parsing even when the response carries no "headers" member, so in that
        // case the map ends up empty.
        this.headers = new Hashtable();
        try {
            if (this.reader.matchesKey("headers")) {
                this.reader.readExpectedKey("headers");
                this.reader.beginObject();
                while (!this.reader.isObjectEnd()) {
                    // Each header value is read as a string, so get returns Strings for response
                    // headers, whatever types were put for the request.
                    this.headers.put(this.reader.readName(), this.reader.readStringValue());
                }
                // Called after the loop sees the object's end, to move past the headers object
                // before "result".
                this.reader.skipObject();
            }
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while parsing response message headers.", e);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing response message headers.", e);
        }
        LazyList result;
        try {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Parsing compound return type.");
            }
            this.reader.readExpectedKey("result");
            result = readDownloadResult();
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Parsing of compound return type sucessfully completed.");
            }
        } catch (Throwable exception) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while parsing response data.", exception);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing response data.", exception);
        }
        try {
            // The result is returned only if the closing "id" member is read, so a reply cut off
            // after "result" still fails.
            readResponseEnd();
            return result;
        } catch (ProxyException e) {
            if (AppFlags.debugEnabled) {
                Log.error("Download_JSONRPCClient", "Error while parsing method response ending.", e);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing method response ending.", e);
        }
    }

    /**
     * Parses the "result" value: an optional "contentType" string, then a required "data" array of
     * bytes, in that order, copying each byte into the returned list's items.
     */
    LazyList readDownloadResult() throws ProxyException, StatusException {
        if (AppFlags.debugEnabled) {
            Log.debug("Download_JSONRPCClient", "Parsing compound type for key: 'DownloadResult'.");
        }
        LazyList result = new LazyList();
        this.reader.beginObject();
        String contentType = null;
        if (this.reader.matchesKey("contentType")) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Parsing primitive type for key: 'contentType'.");
            }
            this.reader.readExpectedKey("contentType");
            // Reading with String.class must yield a String; any other kind of value ends the
            // parse with StatusException.
            Object value = this.reader.readValue(String.class);
            if (value instanceof String) {
                contentType = (String) value;
                if (AppFlags.debugEnabled) {
                    Log.debug("Download_JSONRPCClient", "Simple type sucessfully parsed.");
                }
            } else {
                if (AppFlags.debugEnabled) {
                    Log.error("Download_JSONRPCClient", "Received an invalid type while parsing parameter: contentType");
                }
                throw new StatusException("Received an invalid type while parsing parameter: contentType");
            }
        }
        if (this.reader.matchesKey("data")) {
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Parsing primitive array type for key: 'data'.");
            }
            this.reader.readExpectedKey("data");
            this.reader.beginArray();
            // Each element must come back as a Byte; for example [1,2,3] adds three Byte items,
            // and the first element of another kind stops the parse.
            while (!this.reader.isArrayEnd()) {
                Object element = this.reader.readValue(Byte.class);
                if (element instanceof Byte) {
                    result.getItems().add(element);
                } else {
                    throw new StatusException("Received an invalid type while parsing parameter: data");
                }
            }
            this.reader.endArray();
            if (AppFlags.debugEnabled) {
                Log.debug("Download_JSONRPCClient", "Parsing of primitive array type sucessfully completed.");
            }
            // Moves past the end of the result object so readResponseEnd can read the top-level
            // "id" that follows.
            this.reader.skipObject();
            if (!AppFlags.debugEnabled) {
                return result;
            }
            Log.debug("Download_JSONRPCClient", "Parsing of compound type sucessfully completed.");
            return result;
        }
        // Reached whenever "data" is not the next member, including a result with only
        // "contentType" or an empty result object.
        throw new StatusException("Missing required response data filed: data");
    }
}
