package hr.a.a.a.a.a.a.json;

import app.remoting.util.RemotingUtils;
import app.cache.CacheValue;
import app.codec.Base64OutputStream;
import app.codec.Log;
import hr.telleza.android.AppFlags;
import hr.a.a.a.a.a.streamproxy.ProxyException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class JsonStreamWriter {
	private static final byte[] QUOTE;
	private static final byte[] OPEN_BRACE;
	private static final byte[] CLOSE_BRACE;
	private static final byte[] OPEN_BRACKET;
	private static final byte[] CLOSE_BRACKET;
	private static final byte[] COMMA;
	private static final byte[] COLON_SPACE;
	private static final byte[] NULL_BYTES;

	static {
		QUOTE = "\"".getBytes();
		OPEN_BRACE = "{".getBytes();
		CLOSE_BRACE = "}".getBytes();
		OPEN_BRACKET = "[".getBytes();
		CLOSE_BRACKET = "]".getBytes();
		COMMA = ",".getBytes();
		COLON_SPACE = ": ".getBytes();
		NULL_BYTES = "null".getBytes();
	}

	private OutputStream escapingOut;
	private RemotingUtils context;
	private StringBuilder log;
	private OutputStream out;
	private int state;
	private SimpleDateFormat dateFormat;


	public JsonStreamWriter(OutputStream out) {
		this(null, out, null);
	}

	private JsonStreamWriter(RemotingUtils context, OutputStream out,
			CacheValue cacheValue) {

		dateFormat = new SimpleDateFormat(
				"dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US);


		state = JsonState.START;
		this.out = out;
		this.context = null;
		escapingOut = new EscapingOutputStream(out);
		if (AppFlags.debugEnabled){
			log = new StringBuilder(8192);
		}

	}

	public final void beginObject() throws ProxyException {
		if (state == JsonState.OBJECT_START || state == JsonState.ARRAY_START || state == JsonState.NAME || state == JsonState.START) {
			// this is the first element
		} else {
			writeComma();
		}
		writeBytes(OPEN_BRACE, 0, OPEN_BRACE.length);
		state = JsonState.OBJECT_START;
	}

	public final void endObject() throws ProxyException {
		writeBytes(CLOSE_BRACE, 0, 1);
		state = JsonState.CONTAINER_END;
	}

	private void beginArray() throws ProxyException {
		if (state == JsonState.OBJECT_START || state == JsonState.NAME || state == JsonState.ARRAY_START || state == JsonState.START) {
			// this is the first element
		} else {
			writeComma();
		}
		writeBytes(OPEN_BRACKET, 0, OPEN_BRACKET.length);
		state = JsonState.ARRAY_START;
	}

	private void endArray() throws ProxyException {
		writeBytes(CLOSE_BRACKET, 0, CLOSE_BRACKET.length);
		state = JsonState.CONTAINER_END;
	}

	/**
	 * Writes a quoted string. A value with the file prefix is replaced by the
	 * Base64 contents of that file, a value with the string cache prefix by the
	 * contents of the cache file; any other value is written escaped.
	 */
	public final String writeString(String value) throws ProxyException {

		writeBytes(QUOTE, 0, QUOTE.length);

		if (value.startsWith("\u0000jsonrpc_fileasb64:")
				&& context != null) {
			final String file = value.substring(19);
			
			if (AppFlags.debugEnabled)
				Log.debug("JSONStreamWriter", "streaming file: " + file);
			InputStream in = null;
			Base64OutputStream b64Out = null;
			long bytesRead = 0;
			try {
				in = new FileInputStream(file);
				b64Out = new Base64OutputStream(out, 16);

				byte[] buffer = new byte[16384];
				int bytesReadInCurrentChunk = 0;
				while ((bytesReadInCurrentChunk = in.read(buffer)) != -1) {
					b64Out.write(buffer, 0, bytesReadInCurrentChunk);
					bytesRead += bytesReadInCurrentChunk;
				}
				if (AppFlags.debugEnabled) {
					Log.debug("JSONStreamWriter",
							"streaming finished, wrote " + (bytesRead / 1024)
									+ " KB");
					log.append("[" + file + "]");
				}
			} catch (Exception e) {
				if (AppFlags.debugEnabled)
					Log.error("JSONStreamWriter", "Error while streaming file",
							e);
				throw new ProxyException("Error while streaming file", e);
			} finally {
				try {
					if (b64Out != null) {
						in.close();
						b64Out.close();
					}
				} catch (IOException e) {
					// mute
				}
			}
			
		} else if (value != null && value.startsWith("\u0000stringcache_")) {
			writeFile(value != null ? new File(value.substring(13))
					: null);

		} else {
			byte[] bytes = value.getBytes();
			try {
				if (AppFlags.debugEnabled) {
					log.append(new String(bytes));
				}
				escapingOut.write(bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new ProxyException("Error while writing bytes.", e);
			}
		}

		writeBytes(QUOTE, 0, QUOTE.length);
		state = JsonState.STRING;
		return value;
	}
	



	public final String writeRaw(String value) throws ProxyException {
		byte[] bytes = value.getBytes();
		writeBytes(bytes, 0, bytes.length);
		state = JsonState.RAW;
		return value;
	}

	private String writeBoolean(String value) throws ProxyException {
		if (!value.equals("true") && !value.equals("false")) {
			throw new ProxyException(
					"Received an invalid bool value: " + value);
		}
		writeBytes(value.getBytes(), 0, value.length());
		state = JsonState.BOOLEAN;
		return value;
	}

	public final void writeNull() throws ProxyException {
		writeBytes(NULL_BYTES, 0, NULL_BYTES.length);
		state = JsonState.NULL_VALUE;
	}

	public final void writeComma() throws ProxyException {
		if (state != JsonState.COMMA) {
			writeBytes(COMMA, 0, COMMA.length);
			state = JsonState.COMMA;
		}
	}

	public final Object writeValue(Object value) throws ProxyException {
		if (value == null) {
			writeNull();
		} else if (value instanceof ArrayList) {
			ArrayList arr = (ArrayList) value;
			beginArray();
			if (arr != null)
				for (int i = 0; i < arr.size(); i++) {
					Object item = arr.get(i);
					if (i != 0) {
						writeComma();
					}
					writeValue(item);
				}
			endArray();
		} else {
			if (value instanceof Boolean) {
				writeBoolean(value.toString());
			} else if (value instanceof BigDecimal) {
				writeString(value.toString());
			} else if (value instanceof String || value instanceof Double
					|| value instanceof Float || value instanceof Character) {
				writeString(value.toString());
			} else if (value instanceof Calendar) {
				writeString(dateFormat.format(((Calendar) value).getTime()));
			} else if (value instanceof Byte) {
				String data = Integer.toHexString((Byte) value);
				if (data.length() > 2) {
					data = data.substring(data.length() - 2);
				}
				writeString(data);
			} else {
				writeRaw(value.toString());
			}
		}
		return value;
	}

	public final String writeName(String name) throws ProxyException {

		if (state == JsonState.OBJECT_START || state == JsonState.ARRAY_START) {
			// this is the first element
		} else {
			writeComma();
		}
		writeBytes(QUOTE, 0, QUOTE.length);
		
		byte[] bytes = name.getBytes();
		writeBytes(bytes, 0, bytes.length);
		writeBytes(QUOTE, 0, QUOTE.length);
		writeBytes(COLON_SPACE, 0, COLON_SPACE.length);
		state = JsonState.NAME;
		return name;
	}



	public final void writeBytes(byte[] bytes, int offset, int length) throws ProxyException {
		try {
			if (AppFlags.debugEnabled) {
				log.append(new String(bytes));
			}
			
			out.write(bytes, 0, length);
		} catch (IOException e) {
			throw new ProxyException("Error while writing bytes.", e);
		}
	}

	/**
	 * Closes the output of a failed call. An error while closing is dropped, so the caller keeps
	 * the error that stopped the call.
	 */
	public final void closeQuietly() {
		try {
			close();
		} catch (ProxyException ignored) {
		}
	}

	public final void close() throws ProxyException {
		if (AppFlags.debugEnabled) {
			Log.debug("JSONStreamWriter", "written: " + log.toString());
		}
		try {
			out.close();
		} catch (IOException e) {
			throw new ProxyException("Error while closing output stream.", e);
		}
	}
	
	private void writeFile(File file) throws ProxyException {

		if (AppFlags.debugEnabled)
			Log.debug("JSONStreamWriter", "streaming file: " + file.getPath());
		InputStream in = null;
		long bytesRead = 0;
		try {

			in = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[16384];
			int bytesReadInCurrentChunk = 0;
			while ((bytesReadInCurrentChunk = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesReadInCurrentChunk);
				bytesRead += bytesReadInCurrentChunk;
			}
			if (AppFlags.debugEnabled) {
				Log.debug("JSONStreamWriter", "streaming finished, wrote "
						+ (bytesRead / 1024) + " KB");
				log.append("[" + file.getPath() + "]");
			}
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error("JSONStreamWriter", "Error while streaming file", e);
			throw new ProxyException("Error while streaming file", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		
	}
}
