/*
 * Sends one JSON-RPC 2.0 'setup' call through an HttpStreamProxy and turns the reply into a
 * RecordHolder. invokeSetup streams the request with a JsonStreamWriter: jsonrpc, optional headers
 * from the key/value store, method, params, then id. It closes the writer, opens the response, and
 * reads it in a fixed key order: readPreamble, an optional error branch, optional headers,
 * readSetupResult, then readEpilogue. The headers table is shared state: entries added with put go
 * out with the next request, and a reply without an error member replaces them with the response's
 * headers. Stream and parse failures reach the caller as StatusException.
 */
package hr.lib.remoting.core.services.session.json.rpc.client;

import app.codec.Log;
import hr.a.a.a.a.a.a.json.JsonStreamReader;
import hr.a.a.a.a.a.a.json.JsonStreamWriter;
import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.a.a.a.a.a.streamproxy.ProxyException;
import hr.brisarex.api.model.jsonrpc.record.data.value.holder.core.RecordHolder;
import hr.telleza.android.AppFlags;
import hr.telleza.android.security.StatusException;
import hr.welvavan.core.remoting.jsonrpc.service.setup.api.client.KeyValueStore;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class JsonRpcSessionClient implements KeyValueStore {
    /**
     * Source of both streams; a new output stream and a new input stream are opened from it on
     * each invokeSetup call.
     */
    private HttpStreamProxy connection;
    /**
     * Holds the id for the next request; it starts at 0 and only nextRequestId changes it.
     */
    private Long requestCounter;
    /**
     * Replaced on every invokeSetup call. writeRequestEnding closes it once the request object is
     * complete.
     */
    private JsonStreamWriter writer;
    /**
     * Attribute table shared by put, get and invokeSetup; it holds request attributes until a
     * reply without an error replaces it with response headers.
     */
    private Hashtable headers;

    /**
     * Created per call from the response stream. readEpilogue closes it on success, and each
     * failure path closes it quietly.
     */
    private JsonStreamReader reader;

    /**
     * Set attribute at {@code key} to a new value.
     * Note that invocation of this method before a remote interaction will introduce the
     * attribute to that interaction.
     *
     * @param key   key in the attribute store.
     * @param value value to be inserted in the attribute store.
     * @throws NullPointerException if {@code key} or {@code value} is null.
     */
    @Override
    public final void put(String key, Object value) {
        // Whatever is stored here is written unchanged by writer.writeValue inside the request's
        // "headers" object on the next invokeSetup call.
        headers.put(key, value);
    }

    /**
     * Get attribute at {@code key} in this context.
     * Note that invocation of this method has no effect on the interoperation.
     *
     * @param key key in the attribute store.
     * @return attribute of interest, or null if there is no attribute at {@code key}.
     */
    @Override
    public final Object get(String key) {
        // After a reply without an error, this reads from the table rebuilt from the response, so
        // any value found is a String read with readStringValue.
        return headers.get(key);
    }

    /**
     * Consumes the opening of the response, the object start and the pair "jsonrpc":"2.0", in that
     * exact order; invokeSetup wraps any ProxyException from these reads.
     */
    private void readPreamble() throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing response beginning.");
        }

        reader.beginObject();

        reader.readExpectedKey("jsonrpc");

        reader.readExpectedString("2.0");

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing response beginning sucessfully completed.");
        }
    }

    /**
     * Reads the trailing "id" member and then closes the reader. The id value is read only to move
     * past it and is not compared with the id that was sent.
     */
    private void readEpilogue() throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing response ending.");
        }

        reader.readExpectedKey("id");

        reader.readNumberValue();

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing response beginning sucessfully completed.");
        }

        reader.close();

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Input reader sucessfully closed.");
        }
    }

    /**
     * Only stores the proxy and resets state; no stream is opened until invokeSetup runs.
     */
    public JsonRpcSessionClient(HttpStreamProxy httpProxy) {
        requestCounter = 0L;
        headers = new Hashtable();
        connection = httpProxy;
    }

    /**
     * Reads the error member and always ends by throwing a StatusException, either the remote
     * error or a wrapper for a read failure. The finally block closes the reader on both paths.
     */
    private void readErrorResponse() throws StatusException {
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing response error message.");
        }

        StatusException remoteError;

        try {
            reader.readExpectedKey("error");

            reader.beginObject();

            reader.readExpectedKey("code");

            // The code arrives as text and is turned into an int with Integer.parseInt below, for
            // example "42" becomes 42.
            String code = reader.readNumberValue();

            reader.readExpectedKey("message");

            String message;

            // A JSON null message is consumed with readNullValue and gives a StatusException with
            // a null message.
            if (!reader.isNull()) {
                message = reader.readStringValue();
            } else {
                message = null;
                reader.readNullValue();
            }

            // Moves the reader on from the error object after "message"; any further members
            // inside it are not read.
            reader.skipObject();

            reader.readExpectedKey("id");

            if (!reader.isNull()) {
                reader.readNumberValue();
            }

            reader.skipObject();

            if (AppFlags.debugEnabled) {
                // Builds a separate exception only so the warning log carries it; the one actually
                // thrown is created on the next line.
                remoteError = new StatusException(Integer.parseInt(code), message);
                Log.warn("AnyClient_JSONRPCClient", "The remote server returned an error.", remoteError);
            }
            throw new StatusException(Integer.parseInt(code), message);
        } catch (ProxyException readException) {
            if (AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while parsing received error messasge.", readException);
            }
            throw new StatusException("Error while parsing received error messasge.", readException);
        } finally {
            reader.closeQuietly();
        }
    }

    /**
     * Returns the counter's value from before the increment, so the first request gets id 0 and
     * the second gets 1. The method is synchronized so two callers cannot receive the same id.
     */
    private synchronized Long nextRequestId() {
        requestCounter += 1L;
        return requestCounter - 1L;
    }

    /**
     * Sends a JSON-RPC 'setup' request and parses the returned SetupResult.
     *
     * @param userKey  value of the 'userKey' parameter.
     * @param initData value of the 'initData' parameter.
     * @return the parsed setup result.
     */
    public final RecordHolder invokeSetup(String userKey, ArrayList initData) throws StatusException {

        // The request is written fully and the writer closed before the response stream is opened.
        // Each write failure closes the writer quietly and rethrows as a StatusException.
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Method 'setup' invoked.");
        }

        try {
            // A fresh writer per call replaces the previous one, so earlier streams are not
            // reused.
            writer = new JsonStreamWriter(connection.openOutputStream());

            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Output stream writer sucessfully created.");
            }
        } catch (ProxyException connectionException) {
            if (AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while obtaining request stream.", connectionException);
            }
            throw new StatusException("Error while obtaining request stream.", connectionException);
        }

        try {
            // Opens the top-level object that the header, method, params and id writes below go
            // into.
            this.writeRequestBeginning();
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while serializing bethod beginning.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while serializing bethod beginning.", writeException);
        }

        // ------------------------------------------
        //  Writing headers
        // ------------------------------------------

        if (headers != null && headers.size() != 0) {
            // This block writes only when the table has entries; an empty table sends no "headers"
            // member at all.
            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Reading headers.");
            }

            try {
                writer.writeName("headers");
                writer.beginObject();
            } catch (ProxyException writeException) {
                if (AppFlags.debugEnabled) {
                    Log.error("AnyClient_JSONRPCClient", "Error while serializing headers block.", writeException);
                }
                writer.closeQuietly();
                throw new StatusException("Error while serializing headers block.", writeException);
            }

            // Hashtable iteration order decides the order of header members in the JSON, not the
            // order in which put was called.
            Iterator entries = headers.entrySet().iterator();

            String name;
            Object value;
            Map.Entry entry;

            while (entries.hasNext()) {
                entry = (Map.Entry) entries.next();
                // The cast holds because entries come only through put(String, Object) or from the
                // response parse, which uses String keys.
                name = (String) entry.getKey();
                value = entry.getValue();

                if (AppFlags.debugEnabled) {
                    Log.debug("AnyClient_JSONRPCClient", "  Received a header: '" + name + "' with value: '" + value + "'");
                }

                if (name == null) {
                    throw new StatusException("Header with null key found.");
                } else {
                    try {
                        writer.writeName(name);
                        writer.writeValue(value);
                    } catch (ProxyException writeException) {
                        if (AppFlags.debugEnabled) {
                            Log.error("AnyClient_JSONRPCClient", "Error while serializing header.", writeException);
                        }
                        writer.closeQuietly();
                        throw new StatusException("Error while serializing header.", writeException);
                    }
                }
            }

            try {
                writer.endObject();
            } catch (ProxyException writeException) {
                if (AppFlags.debugEnabled) {
                    Log.error("AnyClient_JSONRPCClient", "Error while serializing headers end block.", writeException);
                }
                writer.closeQuietly();
                throw new StatusException("Error while serializing headers end block.", writeException);
            }
        }

        // ------------------------------------------
        //  Writing params beginning.
        // ------------------------------------------

        try {
            // "method" and "params" follow "headers", so the request object always has the order
            // jsonrpc, headers (if any), method, params, id.
            writer.writeName("method");
            writer.writeString("setup");
            writer.writeName("params");
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while writing params key.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while writing params key.", writeException);
        }

        try {
            // Params are sent by name as an object, not as a positional array.
            writer.beginObject();
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while writing param object beginning.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while writing param object beginning.", writeException);
        }

        // ------------------------------------------
        //  Writing params
        // ------------------------------------------

        try {
            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Serializing primitive param type for key: 'userKey'.");
            }

            writer.writeName("userKey");
            writer.writeValue(userKey);
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while preparing request message.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while preparing request message.", writeException);
        }
        try {
            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Serializing primitive param type for key: 'initData'.");
            }

            writer.writeName("initData");
            // The list is passed as a single value to writeValue, which serializes it as the
            // "initData" member.
            writer.writeValue(initData);
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while preparing request message.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while preparing request message.", writeException);
        }
// ------------------------------------------
//  Writing params ending.
// ------------------------------------------

        try {
            // Closes the params object only; the outer request object stays open for the id.
            writer.endObject();
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while writing param object ending.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while writing param object ending.", writeException);
        }

// ------------------------------------------
//  Finalizing request.
// ------------------------------------------

        try {
            // The id is drawn only after the params are written, so a call that fails earlier does
            // not consume an id.
            this.writeRequestEnding(nextRequestId());
        } catch (ProxyException writeException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while serializing method ending.", writeException);
            }
            writer.closeQuietly();
            throw new StatusException("Error while serializing method ending.", writeException);
        }

// ------------------------------------------
//  Parsing response.
// ------------------------------------------

// Getting response stream.

        try {
            // Opened only after writeRequestEnding has closed the writer, so the request is
            // complete before the reply is read.
            reader = new JsonStreamReader(connection.openInputStream());
        } catch (ProxyException connectionError) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while obtaining response stream.", connectionError);
            }
            throw new StatusException("Error while obtaining response stream.", connectionError);
        }

// Reading response header.

        try {
            // Any ProxyException here, such as an unexpected first key, closes the reader and is
            // wrapped.
            this.readPreamble();
        } catch (ProxyException readException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while parsing method response begining.", readException);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing method response begining.", readException);
        }

// Reading response.error?

        try {
            // The same key is read again with readExpectedKey inside readErrorResponse, so this
            // check is relied on to leave the key unread.
            if (!reader.matchesKey("error")) {
// Not an error
            } else {
                // The StatusException thrown here is not a ProxyException, so it leaves
                // invokeSetup unwrapped and the headers table is not reset.
                this.readErrorResponse();
            }
        } catch (ProxyException readException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while parsing response message headers.", readException);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing response message headers.", readException);
        }

        // From here on, attributes set before the call are gone; if the reply has no "headers"
        // member, the table stays empty.
        headers = new Hashtable();

// Reading response.headers?

        try {
            if (!reader.matchesKey("headers")) {
// the response carries no headers
            } else {
                reader.readExpectedKey("headers");

                reader.beginObject();

                // Each value is read with readStringValue, so every response header must be a JSON
                // string.
                while (!reader.isObjectEnd()) {
                    String key = reader.readName();
                    String value = reader.readStringValue();

                    headers.put(key, value);
                }

                // Used after the loop reaches the object end, finishing the headers object before
                // "result" is read.
                reader.skipObject();
            }
        } catch (ProxyException readException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while parsing response message headers.", readException);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing response message headers.", readException);
        }

// Reading response.result.

        RecordHolder result;

        // Catches Throwable, so even a StatusException from readSetupResult is wrapped again under
        // "Error while parsing response data.".
        try {
            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Parsing compound return type.");
            }

            reader.readExpectedKey("result");

            result = readSetupResult();

            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Parsing of compound return type sucessfully completed.");
            }
        } catch (Throwable readException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while parsing response data.", readException);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing response data.", readException);
        }

// Reading response ending.

        try {
            // Reads the id and closes the reader; the result is returned only if this step
            // succeeds.
            this.readEpilogue();
        } catch (ProxyException readException) {
            if (AppFlags.debugEnabled) {
                Log.error("AnyClient_JSONRPCClient", "Error while parsing method response ending.", readException);
            }
            reader.closeQuietly();
            throw new StatusException("Error while parsing method response ending.", readException);
        }

        return result;
    }

    /**
     * Parses the SetupResult object of the response.
     */
    private RecordHolder readSetupResult() throws ProxyException, StatusException {
        // Reads the result object with "sessionID" required and first, then an optional
        // "sessionKey" array of bytes, and returns them in a new RecordHolder.
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing compound type for key: 'SetupResult'.");
        }

        RecordHolder holder = new RecordHolder();

        reader.beginObject();

// Reading primitive sessionID.

        if (!reader.matchesKey("sessionID")) {
            // A missing sessionID, or any other key in first position, rejects the whole result.
            throw new StatusException("Missing required response data filed: sessionID");
        } else {
            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Parsing primitive type for key: 'sessionID'.");
            }

            reader.readExpectedKey("sessionID");

            // The value comes back as Object, so the type check below decides whether it is
            // accepted.
            Object sessionID = reader.readValue(String.class);

            if (sessionID instanceof String) {
                holder.sessionId = (String) sessionID;

                if (AppFlags.debugEnabled) {
                    Log.debug("AnyClient_JSONRPCClient", "Simple type sucessfully parsed.");
                }
            } else {
                if (AppFlags.debugEnabled) {
                    Log.error("AnyClient_JSONRPCClient", "Received an invalid type while parsing parameter: sessionID");
                }
                throw new StatusException("Received an invalid type while parsing parameter: sessionID");
            }
        }

// Reading primitive sessionKey.

        if (!reader.matchesKey("sessionKey")) {
// optional field
        } else {
            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Parsing primitive array type for key: 'sessionKey'.");
            }

            reader.readExpectedKey("sessionKey");
            reader.beginArray();

            Object readObject;

            // The list is created lazily, so "[]" leaves holder.sessionKey null, while "[1,2]"
            // gives a list of two Byte values.
            while (!reader.isArrayEnd()) {
                readObject = reader.readValue(Byte.class);

                if (readObject instanceof Byte) {
                    if (holder.sessionKey == null) {
                        holder.sessionKey = new ArrayList();
                    }

                    holder.sessionKey.add(readObject);
                } else {
                    // A non-byte element stops parsing; elements already added stay in the holder,
                    // which is then discarded.
                    throw new StatusException("Received an invalid type while parsing parameter: sessionKey");
                }
            }

            reader.endArray();

            if (AppFlags.debugEnabled) {
                Log.debug("AnyClient_JSONRPCClient", "Parsing of primitive array type sucessfully completed.");
            }
        }

        // Finishes the result object; any members after sessionID and sessionKey are not read.
        reader.skipObject();

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing of compound type sucessfully completed.");
        }

        return holder;
    }

// ------------------------------------------
// Request writing methods...
// ------------------------------------------

    private void writeRequestBeginning() throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request beginning.");
        }

        // Leaves the top-level object open; writeRequestEnding writes the matching endObject.
        this.writer.beginObject();

        this.writer.writeName("jsonrpc");
        this.writer.writeString("2.0");

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request begin sucessfully completed.");
        }
    }

    private void writeRequestEnding(Long requestId) throws ProxyException {
        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request ending.");
        }

        this.writer.writeName("id");
        // nextRequestId never returns null, so on the invokeSetup path the id is always written,
        // as a bare number such as 0.
        if (requestId != null) {
            this.writer.writeRaw(requestId.toString());
        }

        // Closes the top-level request object, then the writer itself, which ends the request
        // body.
        this.writer.endObject();

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request ending sucessfully completed.");
        }

        this.writer.close();

        if (AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Output stream sucessfully closed.");
        }
    }

}
