/*
 * Streams one JSON-RPC request object straight into an HttpStreamProxy request body and parses the
 * reply into a JSONObject. Each public call method follows the same order: listener preRequest,
 * openOutputStream, the version member, headers, method, params, footers and id, then readResponse
 * and listener postResponse. Any failure closes the writer, reaches postResponse and leaves as a
 * StatusException. The MAC variants wrap the body in a switchable stream that feeds only the
 * headers, method and params bytes to a digest or Mac, then send the result as a footer. The
 * headers and footers maps persist across calls and absorb each response's members.
 */
package hr.a.a.a.jsonrpc;

import app.codec.Log;

import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.a.a.a.a.a.streamproxy.ProxyException;
import hr.a.a.a.a.a.a.json.JsonStreamWriter;
import hr.telleza.android.AppFlags;
import hr.telleza.android.security.JsonStatusException;
import hr.telleza.android.security.RequestInterceptor;
import hr.telleza.android.security.StatusException;
import hr.telleza.android.stream.DigestOutputStream;
import hr.telleza.android.stream.MacOutputStream;
import hr.telleza.android.stream.SwitchableOutputStream;
import hr.telleza.android.token.protocol.ErrorCodes;
import hr.telleza.android.token.protocol.ProtocolStates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * One instance serves one method name. The writer field is replaced on each call, so calls on one
 * instance must not overlap, even though nextId is synchronized.
 */
public final class JsonRpcClient implements JsonRpcService {
    private String methodName;
    /**
     * Sent as the "footers" object. It is filled by setFooter with the mac, shmac or hmac result
     * and by footers from responses. Nothing removes entries, so a footer stored in one call is
     * sent again in every later call on this instance.
     */
    private Map footers;
    /**
     * Sent as the "headers" object of each request. It is filled by put and overwritten with
     * string values from response headers, so a value the server returns is echoed back in the
     * next request.
     */
    private Map headers;
    /**
     * Writer over the current request body. Each call method sets it anew, and writeRequestEnd or
     * closeWriter closes it.
     */
    private JsonStreamWriter writer;
    /**
     * Source of request ids: the first completed request sends id 0, the next 1, and so on.
     */
    private long requestCounter;
    private RequestInterceptor listener;
    private HttpStreamProxy proxy;

    public JsonRpcClient(String methodName, HttpStreamProxy proxy, RequestInterceptor listener) {
        super();
        this.requestCounter = 0;
        this.methodName = methodName;
        this.proxy = proxy;
        this.headers = new HashMap();
        this.footers = new HashMap();
        this.listener = listener;
    }

    /**
     * Stores a header sent with every later request from this instance. A null key makes the next
     * request fail in writeHeaders with code 1001.
     */
    public final void put(String key, Object value) {
        this.headers.put(key, value);
    }

    /**
     * After a response this may return the string the server sent rather than the value put
     * stored.
     */
    public final Object get(String key) {
        return this.headers.get(key);
    }

    /**
     * Only the MAC variants call this, after the digest or Mac has been fed, so the footer value
     * never enters its own input.
     */
    private void setFooter(String key, Object value) {
        this.footers.put(key, value);
    }

    /**
     * Unlike the method name, which goes through writeString, params text is handed to writeBytes
     * as its UTF-8 bytes, and null params becomes a JSON null. A ProxyException from the writer is
     * rewrapped as a StatusException without a code, which the call methods rethrow unchanged.
     */
    private void writeParams(String params) throws StatusException {
        try {
            if(params == null) {
                this.writer.writeNull();
            }
            else {
                byte[] bytes = params.getBytes(StandardCharsets.UTF_8);
                this.writer.writeBytes(bytes, 0, bytes.length);
            }
        }
        catch (ProxyException e) {
            if(AppFlags.debugEnabled) {
                Log.warn("AnyClient_JSONRPCClient", "Error while writing param object.", e);
            }
            throw new StatusException("Error while writing param object.", e);
        }
    }

    /**
     * An empty or null map omits the "headers" member entirely. Members come out in HashMap
     * iteration order, which is unspecified, and in the MAC variants the digest covers the bytes
     * in exactly that order.
     */
    private void writeHeaders() throws ProxyException, StatusException {
        if(this.headers != null && this.headers.size() != 0) {
            this.writer.writeName("headers");
            this.writer.beginObject();
            Iterator iterator = this.headers.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry set = (Map.Entry)iterator.next();
                String key = (String) set.getKey();
                Object value = set.getValue();
                // A null key aborts mid-object with code 1001; the call method's catch then closes
                // the half-written body.
                if(key == null) {
                    throw new StatusException(1001, "Header with null key found.");
                }
                this.writer.writeName(key);
                this.writer.writeValue(value);
            }
            this.writer.endObject();
        }
    }

    /**
     * Uses the same layout and null-key rule as writeHeaders, under the "footers" name. It runs
     * after the digest stream is disabled, so footers never enter the MAC input.
     */
    private void writeFooters() throws ProxyException, StatusException {
        if(this.footers != null && this.footers.size() != 0) {
            this.writer.writeName("footers");
            this.writer.beginObject();
            Iterator iterator = this.footers.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry set = (Map.Entry)iterator.next();
                String key = (String)set.getKey();
                Object value = set.getValue();
                if(key == null) {
                    throw new StatusException(1001, "Footer with null key found.");
                }
                this.writer.writeName(key);
                this.writer.writeValue(value);
            }
            this.writer.endObject();
        }
    }

    /**
     * Post-increments under the instance lock, so concurrent callers never receive the same id;
     * the long is boxed to Long for writeRequestEnd.
     */
    private synchronized Long nextId() {
        return this.requestCounter++;
    }

    /**
     * Opens the request object and writes the "jsonrpc" member with version 2.1; every call method
     * runs it right after the body stream is opened.
     */
    private void writeRequestBegin() throws ProxyException {
        if(AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request beginning.");
        }
        this.writer.beginObject();
        this.writer.writeName("jsonrpc");
        this.writer.writeString("2.1");
        if(AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request begin sucessfully completed.");
        }
    }

    /**
     * Writes the id member last, closes the object and then closes the writer. This must come
     * before readResponse, which asks the connection for its response code.
     */
    private void writeRequestEnd(Long id) throws ProxyException {
        if(AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request ending.");
        }
        this.writer.writeName("id");
        if(id != null) {
            this.writer.writeRaw(id.toString());
        }

        this.writer.endObject();
        if(AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Serializing request ending sucessfully completed.");
        }

        this.writer.close();
        if(AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Output stream sucessfully closed.");
        }
    }

    /**
     * Closes the request body of a failed call, if one was opened.
     */
    private void closeWriter() {
        if(this.writer != null) {
            this.writer.closeQuietly();
        }
    }

    /**
     * Sends the request with no digest and reports it to the listener as stepFour.
     */
    public final JSONObject call(String params) throws StatusException {
        try {
            if(this.listener != null) {
                this.listener.preRequest(this, this.methodName, ProtocolStates.stepFour);
            }
            // A ProxyException from opening the body falls to the catch below and becomes code
            // 1002, whereas the MAC variants map open failures to 1001.
            this.writer = new JsonStreamWriter(this.proxy.openOutputStream());
            this.writeRequestBegin();
            this.writeHeaders();
            this.writer.writeName("method");
            this.writer.writeString(this.methodName);
            this.writer.writeName("params");
            this.writeParams(params);
            this.writeFooters();
            // The id is drawn only once the body is fully written, so a call that fails earlier
            // does not use up an id.
            this.writeRequestEnd(this.nextId());
            JSONObject response = this.readResponse();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, null, ProtocolStates.stepFour);
            }
            return response;
        }
        catch(Exception e) {
            this.closeWriter();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, e, ProtocolStates.stepFour);
            }
            if((e instanceof StatusException)) {
                if((((StatusException)e).getCode() != null) && (((StatusException)e).getCode().equals(ErrorCodes.retryCode)) && (this.listener != null)) {
                    this.listener.sessionExpired(this, this.methodName);
                }
                throw (StatusException)e;
            }
            // Anything else is wrapped as code 1002. For example, a ProxyException "500 - Internal
            // Server Error" from openInputStream leaves as "Unable to execute method: 500 -
            // Internal Server Error".
            throw new StatusException(1002, "Unable to execute method: " + e.getMessage(), e);
        }
    }

    /**
     * Runs processSession first, then takes a Mac from prepareSHMACInput. It reports stepTwo and
     * stores the result as the "shmac" footer.
     */
    public final JSONObject callWithShmac(String params) throws StatusException {
        try {
            if(this.listener != null) {
                this.listener.preRequest(this, this.methodName, ProtocolStates.stepTwo);
            }
            if(this.listener != null) {
                this.listener.processSession(this, this.methodName);
            }

            Mac mac = this.listener.prepareSHMACInput(this);
            SwitchableOutputStream macStream = null;
            try {
                // Opening failures become code 1001 right here, so the outer catch rethrows them
                // unchanged.
                macStream = new MacOutputStream(this.proxy.openOutputStream(), mac);
            }
            catch(Exception openError) {
                Log.warn("AnyClient_JSONRPCClient", openError.getMessage(), openError);
                throw new StatusException(1001, openError.getMessage(), openError);
            }

            // The stream stays disabled while the object opening and the version member are
            // written, so the Mac input starts at the headers.
            macStream.setEnabled(false);
            this.writer = new JsonStreamWriter(macStream);
            this.writeRequestBegin();
            this.writer.writeComma();
            Log.debug("AnyClient_JSONRPCClient", "Start calculating SHMAC input data.");
            // only headers, method and params are fed into the SHMAC
            macStream.setEnabled(true);
            this.writeHeaders();
            this.writer.writeName("method");
            this.writer.writeString(this.methodName);
            this.writer.writeName("params");
            this.writeParams(params);
            Log.debug("AnyClient_JSONRPCClient", "Stop calculating SHMAC input data.");
            macStream.setEnabled(false);
            if(this.listener != null) {
                // calculateHMAC reads the Mac only after the stream is disabled, so the footer
                // covers exactly the headers, method and params.
                this.setFooter("shmac", this.listener.calculateHMAC(mac));
            }

            this.writeFooters();
            this.writeRequestEnd(this.nextId());
            JSONObject response = this.readResponse();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, null, ProtocolStates.stepTwo);
            }
            return response;
        }
        catch(Exception e) {
            this.closeWriter();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, e, ProtocolStates.stepTwo);
            }

            if((e instanceof StatusException)) {
                if((((StatusException)e).getCode() != null) && (((StatusException)e).getCode().equals(ErrorCodes.retryCode)) && (this.listener != null)) {
                    this.listener.sessionExpired(this, this.methodName);
                }
                throw (StatusException)e;
            }
            throw new StatusException(1002, "Unable to execute method: " + e.getMessage(), e);
        }
    }

    /**
     * Takes a MessageDigest from prepareMACInput, reports stepOne and stores calculateMAC's result
     * as the "mac" footer.
     */
    public final JSONObject callWithMac(String params) throws StatusException {
        try {
            if(this.listener != null) {
                this.listener.preRequest(this, this.methodName, ProtocolStates.stepOne);
            }

            MessageDigest digest = this.listener.prepareMACInput(this);
            SwitchableOutputStream digestStream = null;
            try {
                digestStream = new DigestOutputStream(this.proxy.openOutputStream(), digest);
            }
            catch(Exception openError) {
                Log.warn("AnyClient_JSONRPCClient", openError.getMessage(), openError);
                throw new StatusException(1001, openError.getMessage(), openError);
            }

            digestStream.setEnabled(false);
            this.writer = new JsonStreamWriter(digestStream);
            this.writeRequestBegin();
            // writeComma runs before the digest is enabled, so whatever it emits stays out of the
            // digest input.
            this.writer.writeComma();

            Log.debug("AnyClient_JSONRPCClient", "Start calculating MAC input data.");
            // only headers, method and params are fed into the MAC
            digestStream.setEnabled(true);
            this.writeHeaders();
            this.writer.writeName("method");
            this.writer.writeString(this.methodName);
            this.writer.writeName("params");
            this.writeParams(params);

            Log.debug("AnyClient_JSONRPCClient", "Stop calculating MAC input data.");
            digestStream.setEnabled(false);
            if(this.listener != null) {
                this.setFooter("mac", this.listener.calculateMAC(digest));
            }

            this.writeFooters();
            this.writeRequestEnd(this.nextId());
            // readResponse runs after the footer is set; an "error" member in the reply leaves as
            // a JsonStatusException through the catch below.
            JSONObject response = this.readResponse();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, null, ProtocolStates.stepOne);
            }
            return response;
        }
        catch(Exception e) {
            this.closeWriter();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, e, ProtocolStates.stepOne);
            }

            if((e instanceof StatusException)) {
                if((((StatusException)e).getCode() != null) && (((StatusException)e).getCode().equals(ErrorCodes.retryCode)) && (this.listener != null)) {
                    this.listener.sessionExpired(this, this.methodName);
                }
                throw (StatusException)e;
            }
            throw new StatusException(1002, "Unable to execute method: " + e.getMessage(), e);
        }
    }

    /**
     * Combines the session step and the MAC step in one request: stepTwo and processSession first,
     * then stepOne, with the same digest body as callWithMac.
     */
    public final JSONObject callWithSessionMac(String params) throws StatusException {
        try {
            if(this.listener != null) {
                this.listener.preRequest(this, this.methodName, ProtocolStates.stepTwo);
                this.listener.processSession(this, this.methodName);
                this.listener.preRequest(this, this.methodName, ProtocolStates.stepOne);
            }

            MessageDigest digest = this.listener.prepareMACInput(this);
            SwitchableOutputStream digestStream = null;
            try {
                digestStream = new DigestOutputStream(this.proxy.openOutputStream(), digest);
            }
            catch(Exception openError) {
                Log.warn("AnyClient_JSONRPCClient", openError.getMessage(), openError);
                throw new StatusException(1001, openError.getMessage(), openError);
            }

            digestStream.setEnabled(false);
            this.writer = new JsonStreamWriter(digestStream);
            this.writeRequestBegin();
            this.writer.writeComma();
            Log.debug("AnyClient_JSONRPCClient", "Start calculating MAC input data.");
            // only headers, method and params are fed into the MAC
            digestStream.setEnabled(true);
            this.writeHeaders();
            this.writer.writeName("method");
            this.writer.writeString(this.methodName);
            this.writer.writeName("params");
            this.writeParams(params);
            Log.debug("AnyClient_JSONRPCClient", "Stop calculating MAC input data.");
            digestStream.setEnabled(false);
            if(this.listener != null) {
                this.setFooter("mac", this.listener.calculateMAC(digest));
            }

            this.writeFooters();
            this.writeRequestEnd(this.nextId());
            JSONObject response = this.readResponse();
            // Success reports both steps, stepTwo first, while the catch below reports only
            // stepOne.
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, null, ProtocolStates.stepTwo);
                this.listener.postResponse(this, this.methodName, null, ProtocolStates.stepOne);
            }
            return response;
        }
        catch(Exception e) {
            this.closeWriter();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, e, ProtocolStates.stepOne);
            }

            if((e instanceof StatusException)) {
                if((((StatusException)e).getCode() != null) && (((StatusException)e).getCode().equals(ErrorCodes.retryCode)) && (this.listener != null)) {
                    this.listener.sessionExpired(this, this.methodName);
                }
                throw (StatusException)e;
            }

            throw new StatusException(1002, "Unable to execute method: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the same body as callWithShmac, but the Mac comes from prepareHMACInput and
     * processSession does not run. It reports stepThree, and the footer is named "hmac".
     */
    public final JSONObject callWithHmac(String params) throws StatusException {
        try {
            if(this.listener != null) {
                this.listener.preRequest(this, this.methodName, ProtocolStates.stepThree);
            }

            Mac mac = this.listener.prepareHMACInput(this);

            SwitchableOutputStream macStream = null;
            try {
                macStream = new MacOutputStream(this.proxy.openOutputStream(), mac);
            }
            catch(Exception openError) {
                Log.warn("AnyClient_JSONRPCClient", openError.getMessage(), openError);
                throw new StatusException(1001, openError.getMessage(), openError);
            }

            macStream.setEnabled(false);
            this.writer = new JsonStreamWriter(macStream);
            this.writeRequestBegin();
            this.writer.writeComma();
            Log.debug("AnyClient_JSONRPCClient", "Start calculating MAC input data.");
            // only headers, method and params are fed into the HMAC
            macStream.setEnabled(true);
            this.writeHeaders();
            this.writer.writeName("method");
            this.writer.writeString(this.methodName);
            this.writer.writeName("params");
            this.writeParams(params);
            Log.debug("AnyClient_JSONRPCClient", "Stop calculating MAC input data.");
            macStream.setEnabled(false);
            if(this.listener != null) {
                this.setFooter("hmac", this.listener.calculateHMAC(mac));
            }

            this.writeFooters();
            this.writeRequestEnd(this.nextId());
            JSONObject response = this.readResponse();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, null, ProtocolStates.stepThree);
            }
            return response;
        }
        catch(Exception e) {
            this.closeWriter();
            if(this.listener != null) {
                this.listener.postResponse(this, this.methodName, e, ProtocolStates.stepThree);
            }

            if((e instanceof StatusException)) {
                if((((StatusException)e).getCode() != null) && (((StatusException)e).getCode().equals(ErrorCodes.retryCode)) && (this.listener != null)) {
                    this.listener.sessionExpired(this, this.methodName);
                }
                throw (StatusException)e;
            }
            throw new StatusException(1002, "Unable to execute method: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the whole reply as one JSON object. openInputStream has already rejected any status
     * other than 200 with a ProxyException, which propagates to the caller.
     */
    private JSONObject readResponse() throws ProxyException, StatusException {
        if(AppFlags.debugEnabled) {
            Log.debug("AnyClient_JSONRPCClient", "Parsing compound type for method: \'" + this.methodName + "\'.");
        }

        JSONParser parser = new JSONParser(960);
        InputStream stream = this.proxy.openInputStream();
        try {
            // A reply whose top level is not an object fails this cast with a ClassCastException,
            // which the call methods wrap as code 1002.
            JSONObject response = (JSONObject)parser.parse(stream);
            if(AppFlags.debugEnabled) {
                Log.debug("JSONStreamReader", "read: " + response.toString());
            }
            // An "error" member wins over everything else. Its code is optional, and an error
            // without "code" gives a JsonStatusException with a null code, which never triggers
            // sessionExpired.
            JSONObject error = (JSONObject)response.get("error");
            if(error != null) {
                Integer code = error.containsKey("code") ? Integer.valueOf(error.getAsNumber("code").intValue()) : null;
                String message = error.getAsString("message");
                throw new JsonStatusException(code, message, null, response);
            }

            // Response headers overwrite local ones as strings. For example,
            // {"headers":{"token":"a1"}} makes the next request send "token":"a1", and a numeric 5
            // comes back as the string "5".
            JSONObject responseHeaders = (JSONObject)response.get("headers");
            if(responseHeaders != null) {
                for(String key : responseHeaders.keySet()) {
                    this.headers.put(key, responseHeaders.getAsString(key));
                }
            }

            // Footers are merged the same way, so they are also sent back with the next request.
            JSONObject responseFooters = (JSONObject)response.get("footers");
            if(responseFooters != null) {
                for(String key : responseFooters.keySet()) {
                    this.footers.put(key, responseFooters.getAsString(key));
                }
            }

            return response;
        }
        catch(IOException e) {
            throw new StatusException("Error parsing response", e);
        }
        catch(ParseException e) {
            throw new StatusException("Error parsing response", e);
        }
        finally {
            try {
                stream.close();
            }
            catch(IOException ignored) {
            }
        }
    }
}
