/*
 * Calls four remote methods over JSON-RPC 2.0 on one HttpStreamProxy. Each public call writes its
 * request to the proxy's output stream and then parses the reply from its input stream. Each call
 * opens a new writer and writes, in order: the envelope start (writeRequestBegin), an optional
 * "headers" object taken from the shared headers table, the method name and its params, and the
 * closing id (writeRequestEnd). It then opens a reader, checks the version, turns an "error"
 * member into a StatusException, replaces the headers table with the response headers, reads
 * "result" and ends with readResponseEnd. Headers stored with put therefore go out on the next
 * call. After a successful call the table holds what the server sent back, which get returns and
 * which the following call sends again. Stream failures are logged when debugging is on and
 * rethrown as StatusException with the ProxyException as cause.
 */
package hr.lib.remoting.core.services.mts.json.client;

import app.codec.Log;

import hr.a.a.a.a.a.a.json.JsonStreamReader;
import hr.a.a.a.a.a.a.json.JsonStreamWriter;
import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.a.a.a.a.a.streamproxy.ProxyException;
import hr.brisarex.api.model.jsonrpc.list.data.value.holder.ListHolder;
import hr.telleza.android.AppFlags;
import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.StatusException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class JsonRpcClient implements AttributeStore {
	/**
	 * Request id counter shared by all calls; nextRequestId hands out its value before
	 * incrementing, so ids run 0, 1, 2 and so on.
	 */
	Long requestId = 0L;

	/**
	 * Header table shared between requests and responses. It is sent as the request's "headers"
	 * object only when non-empty, and each call replaces it with the headers of its response.
	 */
	Hashtable headers = new Hashtable();

	/**
	 * Source of both streams; every call opens the output stream first and opens the input stream
	 * only after the request has been written and closed.
	 */
	HttpStreamProxy connection = null;
	/**
	 * Writer and reader are replaced at the start of each call's request and response phase; the
	 * helper methods below use whichever instance is current, so they only work inside a call.
	 */
	JsonStreamWriter writer;
	JsonStreamReader reader;

	/**
	 * Stores a header for the next request. Hashtable rejects null keys and values with
	 * NullPointerException.
	 */
	@Override
	public void put(String key, Object value)
	{
		headers.put(key, value);
	}

	/**
	 * Returns a header from the table; after a completed call this is a response header, read as a
	 * String.
	 */
	@Override
	public Object get(String key)
	{
		return headers.get(key);
	}

	/**
	 * Opens the request object and writes "jsonrpc":"2.0", leaving the object open so headers,
	 * method and params can follow.
	 */
	void writeRequestBegin() throws ProxyException
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Serializing request beginning.");

		writer.beginObject();
		writer.writeName("jsonrpc");
		writer.writeString("2.0");

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Serializing request begin sucessfully completed.");
	}

	/**
	 * Writes the id as raw JSON, so the number is not quoted, then closes the object and the
	 * writer. Closing ends the request body, which must happen before the response stream is
	 * opened.
	 */
	void writeRequestEnd(Long id) throws ProxyException
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Serializing request ending.");

		writer.writeName("id");
		if (id != null)
			writer.writeRaw(id.toString());

		writer.endObject();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Serializing request ending sucessfully completed.");

		writer.close();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Output stream sucessfully closed.");
	}

	/**
	 * The response must open with the "jsonrpc" key first and the value "2.0"; the member after it
	 * decides between the error path and the normal path.
	 */
	void readResponseBegin() throws ProxyException
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing response beginning.");

		reader.beginObject();
		reader.readExpectedKey("jsonrpc");
		reader.readExpectedString("2.0");

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing response beginning sucessfully completed.");
	}

	/**
	 * Reads the trailing "id" as a number and discards it without comparing it to the id that was
	 * sent, then closes the reader, which ends the call's use of the input stream.
	 */
	void readResponseEnd() throws ProxyException
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing response ending.");

		reader.readExpectedKey("id");
		reader.readNumberValue();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing response beginning sucessfully completed.");

		reader.close();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Input reader sucessfully closed.");
	}

	/**
	 * The constructor only stores the proxy; no stream is opened until a method is called.
	 */
	public JsonRpcClient(HttpStreamProxy connection)
	{
		headers = new Hashtable();

		this.connection = connection;
	}

	/**
	 * Parses {"error":{"code":N,"message":S or null,...},"id":N or null} and ends by throwing:
	 * either a StatusException carrying the server's code and message, or one wrapping the
	 * ProxyException if parsing fails. The finally block closes the reader on both paths. The code
	 * text must fit Integer.parseInt, for example "-32601" gives status -32601.
	 */
	public void readErrorResponse() throws StatusException
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing response error message.");

		try
		{
			String message;

			reader.readExpectedKey("error");
			reader.beginObject();

			reader.readExpectedKey("code");
			String code = reader.readNumberValue();

			reader.readExpectedKey("message");
			// A null message is consumed with readNullValue so the reader moves past it, and the
			// exception then carries a null message.
			if (!reader.isNull())
			{
				message = reader.readStringValue();
			}
			else
			{
				message = null;
				reader.readNullValue();
			}

			// Skips whatever follows "message" inside the error object and closes it, so extra
			// members there are tolerated.
			reader.skipObject();
			reader.readExpectedKey("id");

			// A null id is left in place and not consumed; the skipObject call that follows moves
			// past the rest of the outer object in either case.
			if (!reader.isNull())
				reader.readNumberValue();

			reader.skipObject();


			// The logged exception is a separate instance built for the log; the one thrown next
			// is built the same way from the same code and message.
			if (AppFlags.debugEnabled)
				Log.warn("MTS_JSONRPCClient", "The remote server returned an error.", new StatusException(Integer.parseInt(code), message));

			throw new StatusException(Integer.parseInt(code), message);
		}
		catch (ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.warn("MTS_JSONRPCClient", "Error while parsing received error messasge.", e);

			throw new StatusException("Error while parsing received error messasge.", e);
		}
		finally
		{
			reader.closeQuietly();
		}
	}

	/**
	 * Synchronized so that two calls on one client never get the same id; returning requestId - 1
	 * yields the value from before the increment, so the first request carries id 0.
	 */
	synchronized Long nextRequestId()
	{
		requestId = requestId + 1;

		return requestId - 1;
	}

	/**
	 * Sends activateToken with "params":null and expects "result":null; it returns nothing, and
	 * server failures arrive only as StatusException.
	 */
	public void activateToken() throws StatusException
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Method 'activateToken' invoked.");

		// A fresh writer wraps a newly opened output stream; if opening fails there is nothing to
		// close yet, so the exception is only wrapped.
		try {this.writer = new JsonStreamWriter(connection.openOutputStream());
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Output stream writer sucessfully created.");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while obtaining request stream.", e);

		throw new StatusException("Error while obtaining request stream.", e);
	}

	try {
		writeRequestBegin();}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing bethod beginning.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing bethod beginning.", e);
	}



	// With an empty table the "headers" member is left out, which happens right after a response
	// that carried no headers block.
	if (this.headers != null && this.headers.size() != 0)
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Reading headers.");

		try
		{
			this.writer.writeName("headers");
			this.writer.beginObject();
		} catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers block.", e);
		}

		// Header values are written with writeValue in whatever type they were stored; values
		// copied from a response are Strings.
		for(Map.Entry e1 : (Set<Map.Entry>)this.headers.entrySet())
		{
			String key = (String)e1.getKey();
			Object val = e1.getValue();

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "  Received a header: '"+key+"' with value: '"+val+ "'");

			// A null key aborts the request with a StatusException; the writer is not closed on
			// this path.
			if (key == null)
				throw new StatusException("Header with null key found.");

			try {
				this.writer.writeName(key);
				this.writer.writeValue(val);
			} catch(ProxyException e) {
				if (AppFlags.debugEnabled)
					Log.error("MTS_JSONRPCClient", "Error while serializing header.", e);

				writer.closeQuietly();
				throw new StatusException("Error while serializing header.", e);
			}
		}

		try
		{
			this.writer.endObject();
		}

		catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers end block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers end block.", e);}
	}

	try
	{
		this.writer.writeName("method");
		this.writer.writeString("activateToken");
		this.writer.writeName("params");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing params key.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing params key.", e);
	}

	try {
		this.writer.writeNull();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing null value.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing null value.", e);
	}

	try {
		// The id is taken before the ending is written, so a failed write still uses up that id.
		this.writeRequestEnd(this.nextRequestId());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing method ending.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing method ending.", e);
	}

	try {
		// Opened only after writeRequestEnd has closed the writer, so the full request has been
		// handed to the proxy before its reply is read.
		this.reader = new JsonStreamReader(this.connection.openInputStream());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while obtaining response stream.", e);

		throw new StatusException("Error while obtaining response stream.", e);
	}

	try {
		this.readResponseBegin();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response begining.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response begining.", e);
	}

	try {
		// An "error" member directly after "jsonrpc" sends control to readErrorResponse, which
		// always throws. Its StatusException is not a ProxyException, so it passes this catch and
		// leaves the method with the headers table still holding the request headers.
		if (this.reader.matchesKey("error"))
		{
			this.readErrorResponse();
		}
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}

	// The table is cleared before response headers are parsed, so a response without a "headers"
	// member leaves it empty, and a failure partway through leaves only the headers read so far.
	this.headers = new Hashtable();



	try
	{
		// matchesKey looks ahead, and the key is then consumed by readExpectedKey. Every header
		// value is read as a string, and skipObject moves past the headers object once isObjectEnd
		// reports its end.
		if (this.reader.matchesKey("headers"))
		{
			this.reader.readExpectedKey("headers");
			this.reader.beginObject();
			while(!this.reader.isObjectEnd())
			{
				String key = this.reader.readName();
				String val = this.reader.readStringValue();
				this.headers.put(key, val);
			}

			this.reader.skipObject();
		}
	} catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}



	try
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing void return type.");

		// For a void method the result must be a JSON null. Catching Throwable means any failure
		// here, not only stream errors, becomes a StatusException.
		this.reader.readExpectedKey("result");
		this.reader.readNullValue();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing of void return type sucessfully completed.");
	}
	catch(Throwable e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response data.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response data.", e);}

	try
	{
		// readResponseEnd reads the id and closes the reader, so the call is complete once this
		// returns.
		this.readResponseEnd();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response ending.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response ending.", e);
	}

	if (AppFlags.debugEnabled)
		Log.debug("MTS_JSONRPCClient", "Execution of method 'activateToken' sucessfully completed.");
}



	/**
	 * Same exchange as activateToken with method name getChallenge: null params are sent, a null
	 * result is expected, and nothing is returned; any challenge data can only arrive in the
	 * response headers.
	 */
	public void getChallenge() throws StatusException
	{

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Method 'getChallenge' invoked.");

		try {this.writer = new JsonStreamWriter(connection.openOutputStream());
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Output stream writer sucessfully created.");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while obtaining request stream.", e);

		throw new StatusException("Error while obtaining request stream.", e);
	}

	try {
		writeRequestBegin();}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing bethod beginning.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing bethod beginning.", e);
	}



	if (this.headers != null && this.headers.size() != 0)
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Reading headers.");

		try
		{
			this.writer.writeName("headers");
			this.writer.beginObject();
		} catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers block.", e);
		}

		for(Map.Entry e1 : (Set<Map.Entry>)this.headers.entrySet())
		{
			String key = (String)e1.getKey();
			Object val = e1.getValue();

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "  Received a header: '"+key+"' with value: '"+val+ "'");

			if (key == null)
				throw new StatusException("Header with null key found.");

			try {
				this.writer.writeName(key);
				this.writer.writeValue(val);
			} catch(ProxyException e) {
				if (AppFlags.debugEnabled)
					Log.error("MTS_JSONRPCClient", "Error while serializing header.", e);

				writer.closeQuietly();
				throw new StatusException("Error while serializing header.", e);
			}
		}

		try
		{
			this.writer.endObject();
		}

		catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers end block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers end block.", e);}
	}

	try
	{
		this.writer.writeName("method");
		this.writer.writeString("getChallenge");
		this.writer.writeName("params");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing params key.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing params key.", e);
	}

	try {
		this.writer.writeNull();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing null value.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing null value.", e);
	}

	try {
		this.writeRequestEnd(this.nextRequestId());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing method ending.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing method ending.", e);
	}

	try {
		this.reader = new JsonStreamReader(this.connection.openInputStream());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while obtaining response stream.", e);

		throw new StatusException("Error while obtaining response stream.", e);
	}

	try {
		this.readResponseBegin();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response begining.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response begining.", e);
	}

	try {
		if (this.reader.matchesKey("error"))
		{
			this.readErrorResponse();
		}
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}

	this.headers = new Hashtable();



	try
	{
		if (this.reader.matchesKey("headers"))
		{
			this.reader.readExpectedKey("headers");
			this.reader.beginObject();
			while(!this.reader.isObjectEnd())
			{
				String key = this.reader.readName();
				String val = this.reader.readStringValue();
				this.headers.put(key, val);
			}

			this.reader.skipObject();
		}
	} catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}



	try
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing void return type.");

		this.reader.readExpectedKey("result");
		this.reader.readNullValue();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing of void return type sucessfully completed.");
	}
	catch(Throwable e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response data.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response data.", e);}

	try
	{
		this.readResponseEnd();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response ending.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response ending.", e);
	}

	if (AppFlags.debugEnabled)
		Log.debug("MTS_JSONRPCClient", "Execution of method 'getChallenge' sucessfully completed.");
}



	/**
	 * Sends check1 with null params and returns the "result" array as a list of Byte elements read
	 * by readArray(Byte.class).
	 */
	public ArrayList check1() throws StatusException
	{

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Method 'check1' invoked.");

		try {this.writer = new JsonStreamWriter(connection.openOutputStream());
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Output stream writer sucessfully created.");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while obtaining request stream.", e);

		throw new StatusException("Error while obtaining request stream.", e);
	}

	try {
		writeRequestBegin();}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing bethod beginning.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing bethod beginning.", e);
	}



	if (this.headers != null && this.headers.size() != 0)
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Reading headers.");

		try
		{
			this.writer.writeName("headers");
			this.writer.beginObject();
		} catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers block.", e);
		}

		for(Map.Entry e1 : (Set<Map.Entry>)this.headers.entrySet())
		{
			String key = (String)e1.getKey();
			Object val = e1.getValue();

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "  Received a header: '"+key+"' with value: '"+val+ "'");

			if (key == null)
				throw new StatusException("Header with null key found.");

			try {
				this.writer.writeName(key);
				this.writer.writeValue(val);
			} catch(ProxyException e) {
				if (AppFlags.debugEnabled)
					Log.error("MTS_JSONRPCClient", "Error while serializing header.", e);

				writer.closeQuietly();
				throw new StatusException("Error while serializing header.", e);
			}
		}

		try
		{
			this.writer.endObject();
		}

		catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers end block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers end block.", e);}
	}

	try
	{
		this.writer.writeName("method");
		this.writer.writeString("check1");
		this.writer.writeName("params");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing params key.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing params key.", e);
	}

	try {
		this.writer.writeNull();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing null value.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing null value.", e);
	}

	try {
		this.writeRequestEnd(this.nextRequestId());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing method ending.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing method ending.", e);
	}

	try {
		this.reader = new JsonStreamReader(this.connection.openInputStream());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while obtaining response stream.", e);

		throw new StatusException("Error while obtaining response stream.", e);
	}

	try {
		this.readResponseBegin();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response begining.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response begining.", e);
	}

	try {
		if (this.reader.matchesKey("error"))
		{
			this.readErrorResponse();
		}
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}

	this.headers = new Hashtable();

	try
	{
		if (this.reader.matchesKey("headers"))
		{
			this.reader.readExpectedKey("headers");
			this.reader.beginObject();
			while(!this.reader.isObjectEnd())
			{
				String key = this.reader.readName();
				String val = this.reader.readStringValue();
				this.headers.put(key, val);
			}

			this.reader.skipObject();
		}
	} catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}

	// Assigned only inside the try below; every failing path there throws, so result is set when
	// it is returned.
	ArrayList result;


	try
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing primitive return type.");

		this.reader.readExpectedKey("result");
		// The cast to ArrayList is inside the Throwable catch, so a list of another type ends as a
		// StatusException rather than a ClassCastException.
		result = (ArrayList)this.reader.readArray(Byte.class);

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing of primitive array return type sucessfully completed.");
	}
	catch(Throwable e)
	{
		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while parsing response data.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response data.", e);
	}

	try
	{
		this.readResponseEnd();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response ending.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response ending.", e);
	}

	return result;
}

	/**
	 * Sends check2 with params {"clientData": clientData}. The result is either null when the
	 * response has no "result" member, or a list of ListHolder items built by readTokenDataItem
	 * from an array of objects.
	 */
	public ArrayList check2(ArrayList clientData) throws StatusException
	{

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Method 'check2' invoked.");

		try {this.writer = new JsonStreamWriter(connection.openOutputStream());
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Output stream writer sucessfully created.");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while obtaining request stream.", e);

		throw new StatusException("Error while obtaining request stream.", e);
	}

	try {
		writeRequestBegin();}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing bethod beginning.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing bethod beginning.", e);
	}



	if (this.headers != null && this.headers.size() != 0)
	{
		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Reading headers.");

		try
		{
			this.writer.writeName("headers");
			this.writer.beginObject();
		} catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers block.", e);
		}

		for(Map.Entry e1 : (Set<Map.Entry>)this.headers.entrySet())
		{
			String key = (String)e1.getKey();
			Object val = e1.getValue();

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "  Received a header: '"+key+"' with value: '"+val+ "'");

			if (key == null)
				throw new StatusException("Header with null key found.");

			try {
				this.writer.writeName(key);
				this.writer.writeValue(val);
			} catch(ProxyException e) {
				if (AppFlags.debugEnabled)
					Log.error("MTS_JSONRPCClient", "Error while serializing header.", e);

				writer.closeQuietly();
				throw new StatusException("Error while serializing header.", e);
			}
		}

		try
		{
			this.writer.endObject();
		}

		catch(ProxyException e)
		{
			if (AppFlags.debugEnabled)
				Log.error("MTS_JSONRPCClient", "Error while serializing headers end block.", e);

			writer.closeQuietly();
			throw new StatusException("Error while serializing headers end block.", e);}
	}

	try
	{
		this.writer.writeName("method");
		this.writer.writeString("check2");
		this.writer.writeName("params");
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while writing params key.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing params key.", e);
	}

	try {
		// Unlike the other methods, params here is an object, so it is opened after the "params"
		// name and closed once clientData has been written.
		this.writer.beginObject();

	}
	catch(ProxyException e) {

		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while writing param object beginning.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing param object beginning.", e);
	}

	try {

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Serializing primitive param type for key: 'clientData'.");

		this.writer.writeName("clientData");
		// The whole list is handed to writeValue, which decides how its elements are encoded.
		this.writer.writeValue(clientData);
	}
	catch(ProxyException e) {
		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while preparing request message.", e);

		writer.closeQuietly();
		throw new StatusException("Error while preparing request message.", e);
	}

	try {
		this.writer.endObject();
	}
	catch(ProxyException e) {

		if (AppFlags.debugEnabled)
			Log.warn("MTS_JSONRPCClient", "Error while writing param object ending.", e);

		writer.closeQuietly();
		throw new StatusException("Error while writing param object ending.", e);
	}
	try {
		this.writeRequestEnd(this.nextRequestId());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while serializing method ending.", e);

		writer.closeQuietly();
		throw new StatusException("Error while serializing method ending.", e);
	}

	try {
		this.reader = new JsonStreamReader(this.connection.openInputStream());
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while obtaining response stream.", e);

		throw new StatusException("Error while obtaining response stream.", e);
	}

	try {
		this.readResponseBegin();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response begining.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response begining.", e);
	}

	try {
		if (this.reader.matchesKey("error"))
		{
			this.readErrorResponse();
		}
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}

	// Response headers replace the table here just as in the other methods, before the optional
	// result is examined.
	this.headers = new Hashtable();

	try
	{
		if (this.reader.matchesKey("headers"))
		{
			this.reader.readExpectedKey("headers");
			this.reader.beginObject();
			while(!this.reader.isObjectEnd())
			{
				String key = this.reader.readName();
				String val = this.reader.readStringValue();
				this.headers.put(key, val);
			}

			this.reader.skipObject();
		}
	} catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing response message headers.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing response message headers.", e);
	}

	// Stays unassigned on the path that returns null early; on the other path it is set before
	// readResponseEnd runs.
	ArrayList result;

	try
	{
		// In this method the result is optional. Without it the method closes the reader and
		// returns null before readResponseEnd, so the id is not read.
		if (this.reader.matchesKey("result"))
		{
			this.reader.readExpectedKey("result");
			// parse optional return values
			try {

				if (AppFlags.debugEnabled)
					Log.debug("MTS_JSONRPCClient", "Parsing compound array return type.");

				// An empty "result":[] yields an empty list, while a missing "result" yields null,
				// so callers can tell the two apart.
				result = new ArrayList();

				this.reader.beginArray();
				while(!this.reader.isArrayEnd())
				{
					// Each element must be an object in the shape readTokenDataItem accepts; an
					// element of another shape fails the whole call.
					ListHolder item = readTokenDataItem();

					result.add(item);
				}

				this.reader.endArray();

				if (AppFlags.debugEnabled)
					Log.debug("MTS_JSONRPCClient", "Parsing of compound array return type.");
			} catch(Throwable e)
			{
				if (AppFlags.debugEnabled)
					Log.warn("MTS_JSONRPCClient", "Error while parsing response data.", e);

				reader.closeQuietly();
				throw new StatusException("Error while parsing response data.", e);}
		}
		else
		{
			reader.closeQuietly();
			return null;
		}
	} catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while reading results.", e);

		reader.closeQuietly();
		throw new StatusException("Error while reading results.", e);
	}



	try
	{
		// Runs only when a result array was read; it consumes the id and closes the reader.
		this.readResponseEnd();
	}
	catch(ProxyException e)
	{
		if (AppFlags.debugEnabled)
			Log.error("MTS_JSONRPCClient", "Error while parsing method response ending.", e);

		reader.closeQuietly();
		throw new StatusException("Error while parsing method response ending.", e);
	}

	return result;
}


	/**
	 * Reads one object whose first member must be "type" holding a string, optionally followed by
	 * "data", an array of bytes, and then skips the rest. For example {"type":"x","data":[1,2]}
	 * gives a ListHolder with type "x" and items [1, 2]. Because each check only looks at the next
	 * key, "data" placed before "type" makes the item fail as missing type.
	 */
	ListHolder readTokenDataItem() throws ProxyException, StatusException
	{

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing compound type for key: 'TokenDataItem'.");

		ListHolder result = new ListHolder();

		Object typeValue;
		Object element;

		this.reader.beginObject();

		if (this.reader.matchesKey("type"))
		{

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "Parsing primitive type for key: 'type'.");

			this.reader.readExpectedKey("type");
			typeValue = this.reader.readValue(String.class);
			// readValue is asked for a String but its return is still checked, so a value of
			// another JSON type rejects the item instead of being stored.
			if (typeValue instanceof String)
			{
				result.type = (String)typeValue;

				if (AppFlags.debugEnabled)
					Log.debug("MTS_JSONRPCClient", "Simple type sucessfully parsed.");
			}
			else
			{
				if (AppFlags.debugEnabled)
					Log.error("MTS_JSONRPCClient", "Received an invalid type while parsing parameter: type");

				throw new StatusException("Received an invalid type while parsing parameter: type");
			}
		}
		else
			throw new StatusException("Missing required response data filed: type");
		// "data" is optional; without it the holder keeps whatever item list ListHolder starts
		// with.
		if (this.reader.matchesKey("data"))
		{

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "Parsing primitive array type for key: 'data'.");

			this.reader.readExpectedKey("data");
			this.reader.beginArray();
			while(!this.reader.isArrayEnd())
			{
				// Every array element must come back as a Byte; the first one that does not aborts
				// the whole item with a StatusException.
				element = this.reader.readValue(Byte.class);
				if (element instanceof Byte)
					result.getItems().add(element);
				else
					throw new StatusException("Received an invalid type while parsing parameter: data");
			}

			this.reader.endArray();

			if (AppFlags.debugEnabled)
				Log.debug("MTS_JSONRPCClient", "Parsing of primitive array type sucessfully completed.");
		}

		// Moves past any members left in the item and its closing brace, so the next array element
		// or the array end is what the caller sees next.
		this.reader.skipObject();

		if (AppFlags.debugEnabled)
			Log.debug("MTS_JSONRPCClient", "Parsing of compound type sucessfully completed.");

		return result;
	}
}
