/*
 * Reads JSON from an InputStream in pull style: the caller walks the expected document by calling
 * beginObject, beginArray, readName or matchesKey, readValue and the is...End checks in the same
 * order the data has. Bytes come from a 16384-byte read buffer that is refilled from the stream on
 * demand, with a 1024-byte pushback stack in front of it so peek methods can return what they
 * consumed. Value readers consume the value and the separator after it, pushing a '}' or ']' back
 * so the container-end checks still see it, while a ',' is swallowed. Failures surface as
 * ProxyException, logged first when the debug flag is on; debug mode also records raw bytes, total
 * size and timing, which close reports.
 */
package hr.a.a.a.a.a.a.json;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import app.cache.CacheValue;
import hr.a.a.a.a.a.streamproxy.ProxyException;
import hr.telleza.android.AppFlags;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one mutable cursor over one stream with no locking; every public call advances that shared
 * cursor, so calls must follow the document's structure.
 */
public final class JsonStreamReader {
	
	/**
	 * Index of the next unread byte in readBuffer; starts at -1 together with bufferLength so the
	 * first readByte sees the buffer as used up and fills it.
	 */
	private int readPos;
	/**
	 * Number of valid bytes from the last stream read, or -1 once the stream has reported its end.
	 */
	private int bufferLength;
	private byte[] readBuffer;
	/**
	 * Top of the pushback stack, which grows downward: 1024 (the array length) means empty, and
	 * readByte takes bytes from here upward, so the most recently pushed block is read first.
	 */
	private int pushbackPos;
	private byte[] pushbackBuffer;
	/**
	 * Handed to CachingStringBuilder in readString; the constructor always stores null here.
	 */
	private RemotingUtils context;
	private InputStream input;
	
	/**
	 * Allocated only when the debug flag is on at construction; readByte and close use it under
	 * the same flag, so the flag has to stay the same for the reader's lifetime.
	 */
	private StringBuilder debugLog;
	/**
	 * Collects bytes with the high bit set (negative as Java bytes) inside a string until the next
	 * ASCII byte arrives; it doubles its capacity when full and is shared across readString calls.
	 */
	private ByteBuffer utf8Buffer = ByteBuffer.allocate(1024);
	
	/**
	 * Set only in debug mode, so the elapsed time logged by close is measured from construction.
	 */
	private long startTime = -1;
	/**
	 * Counts bytes pulled from the stream, not bytes handed out, so pushed-back bytes are not
	 * counted twice.
	 */
	private long totalBytes = 0;
	/**
	 * Parses Calendar values in readValue; its time zone is reset before every parse to the offset
	 * written in the value.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US);
	
	/**
	 * Only public entry point; the context and cache value are passed as null.
	 */
	public JsonStreamReader(InputStream inputStream) {
		this(null, inputStream, null);
	}

	private JsonStreamReader(RemotingUtils context, InputStream inputStream, CacheValue cacheValue) {
		this.input = inputStream;
		this.context = null;
		// Marks the pushback stack as empty, because pushbackPos equals the array length.
		this.pushbackPos = 1024;
		this.pushbackBuffer = new byte[1024];
		this.readBuffer = new byte[16384];
		// The -1 sentinels make readPos >= bufferLength true, so the first read fills the buffer.
		this.readPos = -1;
		this.bufferLength = -1;
		
		if(AppFlags.debugEnabled) {
			this.debugLog = new StringBuilder(8192);
			this.startTime = System.currentTimeMillis();	
		}
	}

	/**
	 * Returns the next byte above 32 (the space code), skipping space, tab, CR, LF and other
	 * control bytes; returns null only at end of stream.
	 */
	private Byte nextNonWhitespace() throws ProxyException {
		Byte t;
		while(true) {
			t = this.readByte();
			if(t == null) {
				return null;
			}
			if(t > 32) {
				break;
			}
		}
		return t;
	}
	
	/**
	 * Serves pushed-back bytes first, then buffered bytes, refilling from the stream whenever the
	 * buffer is used up; returns null at end of stream.
	 */
	private Byte readByte() throws ProxyException {
		try {
			byte retVal;
			// Pushback takes priority so that bytes returned by peek methods are read again before
			// any new stream data.
			if(this.pushbackPos < 1024) {
				retVal = this.pushbackBuffer[this.pushbackPos];
				this.pushbackPos++;
			} else {
				if(this.readPos >= this.bufferLength) {
					// InputStream.read on a non-empty array returns at least one byte or -1, so
					// after this either data is present or the end is reported.
					this.bufferLength = this.input.read(this.readBuffer);
					// bufferLength stays -1 here, so every later call tries the stream again and
					// returns null again at its end.
					if(this.bufferLength == -1) {
						return null;
					} 
					this.readPos = 0;
					if(AppFlags.debugEnabled) {
						this.totalBytes += this.bufferLength;
					}
				}
				retVal = this.readBuffer[this.readPos++];
				// Each stream byte enters the debug log exactly once, since bytes served from
				// pushback skip this branch; the log is flushed in chunks of about 4096 chars to
				// keep it bounded.
				if(AppFlags.debugEnabled) {
					this.debugLog.append((char)retVal);
					if(this.debugLog.length() >= 4096) {
						Log.debug("JSONStreamReader", "read\n"+this.debugLog.toString());
						this.debugLog.delete(0, this.debugLog.length());
					}
				}
			}
			return retVal;
		} catch(Exception ex) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading byte from stream", ex);
			}
			throw new ProxyException("Error while reading byte from stream", ex);
		}
	}


	/**
	 * Pushes one byte so the next readByte returns it; throws once all 1024 pushback slots are
	 * taken.
	 */
	private void pushBack(byte b) throws ProxyException {
		if(this.pushbackPos <= 0) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "No more space in pushback buffer.");
			}
			throw new ProxyException("No more space in pushback buffer.");
		}
		this.pushbackPos--;
		this.pushbackBuffer[this.pushbackPos] = b;
	}
	
	/**
	 * Places the whole array just below the current top so that buff[0] is read first; for example
	 * pushing {'n','u'} onto an empty stack leaves pushbackPos at 1022 and readByte returns 'n'
	 * then 'u'.
	 */
	private void pushBackBytes(byte buff[]) throws ProxyException {
		try {
			// The capacity ProxyException thrown here is caught by the catch below and rethrown
			// wrapped inside a second ProxyException.
			if(this.pushbackPos - buff.length < 0) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "No more space in pushback buffer.");
				}
				throw new ProxyException("No more space in pushback buffer.");
			}
			System.arraycopy(buff, 0, this.pushbackBuffer, this.pushbackPos - buff.length, buff.length);
			this.pushbackPos -= buff.length;
		} catch (Exception ex) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while pushing back bytes to stream", ex);
			}
			throw new ProxyException("Error while pushing back bytes to stream", ex);
		}
	}
	
	/**
	 * Consumes leading whitespace and exactly one '{'; end of stream counts as a mismatch.
	 */
	public final void beginObject() throws ProxyException {
		Byte t;
		if((t = this.nextNonWhitespace()) == null || t != '{') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON string value. Expecting {");
			}
			throw new ProxyException("Error while reading JSON string value. Expecting {");
		}
	}
	
	/**
	 * Expects the opening '{' to be consumed already, so depth starts at 1 and the loop ends at
	 * the matching '}'. Braces inside strings are ignored, and a backslash in a string skips the
	 * byte after it so an escaped quote does not end the string. End of stream anywhere returns
	 * quietly. Afterwards it consumes the following separator the same way the value readers do.
	 */
	public final void skipObject() throws ProxyException {
		Byte t = null;
		int depth = 1;
		while(depth > 0) {
			if((t = this.nextNonWhitespace()) == null) {
				// end of stream reached
				return;
			}
			switch(t) {
			// Scans the string until an unescaped quote; only quote and backslash change state
			// here.
			case '"':
				boolean inString = true;
				while(inString) {
					if((t = this.nextNonWhitespace()) == null) {
						// end of stream reached
						return;
					}
					switch(t) {
					case '\\':
						this.nextNonWhitespace();
						break;
					case '"':
						inString = false;
						break;
					}
				}
				break;
			// Nested objects raise the depth so their closing braces do not end the skip early.
			case '{':
				depth++;
				break;
			case '}':
				depth--;
				break;
			}
		}
		// The loop only ends when depth reaches 0, which happens on a '}', so t holds that brace
		// here.
		if(t != '}') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON string value. Expecting }");
			}
			throw new ProxyException("Error while reading JSON string value. Expecting }");
		}
		// A missing separator at end of stream is accepted, so an object at the very end of input
		// can be skipped.
		if((t = this.nextNonWhitespace()) == null) {
			// end of stream reached
			return;
		}
		if(t != ',' && t != ']' && t != '}') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON string value. Expecting ',', ']', or '}'");
			}
			throw new ProxyException("Error while reading JSON string value. Expecting ',', ']', or '}'");
		}
		// Closers are pushed back so the enclosing isObjectEnd or isArrayEnd sees them; a ',' is
		// consumed.
		if(t == ']' || t == '}') { 
			this.pushBack(t.byteValue());
		}
	}
	
	/**
	 * Peeks the next non-whitespace byte and pushes it back, so only the skipped whitespace is
	 * consumed; end of stream throws instead of returning.
	 */
	public final Boolean isObjectEnd() throws ProxyException {
		Byte t;
		if((t = this.nextNonWhitespace()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while looking for JSON array end tag. No data available");
			}
			throw new ProxyException("Error while looking for JSON array end tag. No data available");
		} 
		this.pushBack(t.byteValue());
		if(t == '}') {
			return true;
		}
		return false;
	}
	
	/**
	 * Consumes leading whitespace and exactly one '['.
	 */
	public final void beginArray() throws ProxyException {
		Byte t;
		if((t = this.nextNonWhitespace()) == null || t != '[') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON array value. Expecting [");
			}
			throw new ProxyException("Error while reading JSON array value. Expecting [");
		}
	}
	
	/**
	 * Peek used by readArray's loop: the byte is always pushed back, so a true result still leaves
	 * the ']' for endArray.
	 */
	public final Boolean isArrayEnd() throws ProxyException {
		Byte t;
		if((t = this.nextNonWhitespace()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while looking for JSON array end tag. No data available");
			}
			throw new ProxyException("Error while looking for JSON array end tag. No data available");
		}
		this.pushBack(t.byteValue());
		if(t == ']') {
			return true;
		}
		return false;
	}
	
	/**
	 * Consumes the ']' and then the separator after it, pushing a '}' or ']' back for the
	 * enclosing container and swallowing a ','.
	 */
	public final void endArray() throws ProxyException {
		Byte t;
		if((t = this.nextNonWhitespace().byteValue()) != ']') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON array value. Expecting ]");
			}
			throw new ProxyException("Error while reading JSON array value. Expecting ]");
		}
		if((t = this.nextNonWhitespace()) == null) {
			// end of stream reached
			return;
		}
		if(t != ',' && t != ']' && t != '}') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON string value. Expecting ',', ']', or '}'");
			}
			throw new ProxyException("Error while reading JSON string value. Expecting ',', ']', or '}'");
		}
		if(t == ']' || t == '}') { 
			this.pushBack(t.byteValue());
		}
	}
	
	/**
	 * Reads a quoted string with a three-state machine: 1 for plain bytes, 2 just after a
	 * backslash, 3 at the closing quote. Bytes inside the quotes are read raw with readByte, so
	 * whitespace in the value is kept. ASCII bytes are appended as chars; bytes with the high bit
	 * set are gathered in utf8Buffer and turned into a String in one piece when the next ASCII
	 * byte arrives, so a multi-byte character is decoded as a whole.
	 */
	private String readString() throws ProxyException {
		Byte currentByte;
		if ((currentByte = this.nextNonWhitespace()) == null || currentByte != '"') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON string value. Expecting '\"' character but found: "+currentByte);
			}
			throw new ProxyException("Error while reading JSON string value. Expecting '\"' character but found: "+currentByte);
		}
		
		CachingStringBuilder sb = new CachingStringBuilder(this.context, 2048);
		int state = 1;
		
		outer: while (state != 3) {
			Byte inputChar;
			// End of stream before the closing quote is an error.
			if ((inputChar = this.readByte()) == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Error while reading JSON string value.");
				}
				throw new ProxyException("Error while reading JSON string value.");
			}
			
				switch (state) {
				case 1: // plain characters
					// A negative byte has its high bit set, so it belongs to a multi-byte
					// character and is held back.
					if(inputChar < 0) {
						if(!this.utf8Buffer.hasRemaining()) {
							// flip exposes the bytes collected so far, which are copied into a
							// buffer of twice the capacity before the new byte is added.
							this.utf8Buffer = ByteBuffer.allocate(this.utf8Buffer.capacity() * 2).put(this.utf8Buffer.flip());
						}
						this.utf8Buffer.put(inputChar);
						continue;
					}
					// Pending high-bit bytes are flushed before this ASCII byte is handled, so
					// output order matches input order, including when this byte is the closing
					// quote.
					if(this.utf8Buffer.position() != 0) {
						byte[] buff = new byte[this.utf8Buffer.position()];
						System.arraycopy(this.utf8Buffer.array(), 0, buff, 0, buff.length);
						
						sb.append(new String(buff));
						this.utf8Buffer.clear();
					}
					if (inputChar == '\\') {
						state = 2;
						continue outer;
					}
					if (inputChar == '"') {
						state = 3;
						continue outer;
					}
					sb.append((char)inputChar.byteValue());
					continue outer;
				// The byte after a backslash picks the replacement; each handled escape returns to
				// state 1.
				case 2: // escape -> 1
					if (inputChar == '\\') {
						sb.append("\\");
						state = 1;
						continue outer;
					} else if (inputChar == '"') {
						sb.append("\"");
						state = 1;
						continue outer;
					} else if (inputChar == '/') {
						sb.append("/");
						state = 1;
						continue outer;
					} else if (inputChar == 'b') {
						sb.append("\b");
						state = 1;
						continue outer;
					} else if (inputChar == 'f') {
						sb.append("\f");
						state = 1;
						continue outer;
					} else if (inputChar == 'n') {
						sb.append("\n");
						state = 1;
						continue outer;
					} else if (inputChar == 'r') {
						sb.append("\r");
						state = 1;
						continue outer;
					} else if (inputChar == 't') {
						sb.append("\t");
						state = 1;
						continue outer;
					} else if (inputChar == 'u') {
						int code = 0;
						for (int i = 0; i < 4; i++) {
							Byte hexChar;
							if ((hexChar = this.readByte()) == null) {
								if(AppFlags.debugEnabled) {
									Log.error("JSONStreamReader", "Error while reading hex value within string constant.");
								}
								throw new ProxyException("Error while reading hex value within string constant.");
							}
							code = (code << 4) + Character.digit((char)hexChar.byteValue(), 16);
						}
						sb.append((char)code);
						state = 1;
						continue outer;
					}
					continue outer;
				}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the number's text, not a parsed value, using states 1 (single leading zero), 3
	 * (integer digits), 4 (fraction), 5 (after 'e'), 6 (after the exponent sign), 7 (exponent
	 * digits) and -1 (error). A comma, ')', ']', '}', space, tab, CR or LF ends the number; ','
	 * ']' and '}' are pushed back, whitespace is consumed. End of stream inside the number throws,
	 * so at least one byte must follow it.
	 */
	private String readNumber() throws ProxyException {
		StringBuilder sb = new StringBuilder();
		Byte currentChar;
		if( ((currentChar = this.nextNonWhitespace()).byteValue() != '-') && 
				currentChar != '0' && currentChar < '1'|| currentChar > '9') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading JSON string number. Expecting  '0' or '-', found: "+currentChar);
			}
			throw new ProxyException("Error while reading JSON string number. Expecting  '0' or '-', found: "+currentChar);
		}
		int state;
		// '0' starts the leading-zero state; '-' or 1-9 start the integer state.
		if (currentChar == '0') {
			state = 1;
		} else if (currentChar == '0') {
			state = 2;
		} else {
			state = 3;
		}
		
		sb.append((char)currentChar.byteValue());
		
		Byte inputChar;
		outer: while (true) {
			if((inputChar = this.readByte()) == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Error while reading JSON number value.");
				}
				throw new ProxyException("Error while reading JSON number value.");
			}
			// This check runs before the state switch, so every terminator leaves the loop here
			// and is then judged by the acceptance test after the loop.
			if ((inputChar == ',')  ||
				(inputChar == ')')  ||
				(inputChar == ']')  ||
				(inputChar == 44) ||
				(inputChar == '\t') ||
				(inputChar == '\r') ||
				(inputChar == '\n') ||
				(inputChar == ' ')  ||
				(inputChar == '}')  ||
				(inputChar == ']')) {
				break; // end of number data
			}
			switch (state) {
			// An invalid byte only sets state -1; the exception comes on the next byte, or from
			// the acceptance test if that next byte is a terminator. For "0x" the 'x' sets -1 and
			// the following byte throws.
			case -1:
				// error
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Error while reading JSON number value.");
				}
				throw new ProxyException("Error while reading JSON number value.");
			// Only '.', 'e' or 'E' may follow a leading zero, so "01" ends in the error state.
			case 1: // leading zero
				if (inputChar == '.') {
					state = 4;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if (inputChar == 'e' || inputChar == 'E') {
					state = 5;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if ((inputChar == ',') ||
						(inputChar == ']') ||
						(inputChar == '}')) {
					this.pushBack(inputChar.byteValue());
					return sb.toString();
				}
				state = -1;
				continue outer;
			case 2: // int -> 3
				if (inputChar >= '1' && inputChar <= '9') {
					state = 3;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				state = -1;
				continue outer;
			case 3: // int -> 3
				if (inputChar >= '0' && inputChar <= '9') {
					state = 3;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if (inputChar == '.') {
					state = 4;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if (inputChar == 'e' || inputChar == 'E') {
					state = 5;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if ((inputChar == ',') ||
						(inputChar == ']') ||
						(inputChar == '}')) {
					pushBack(inputChar);
					return sb.toString();
				}
				state = -1;
				continue outer;
			case 4: // frac -> 4
				if (inputChar >= '0' && inputChar <= '9') {
					state = 4;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if (inputChar == 'e' || inputChar == 'E') {
					state = 5;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if ((inputChar == ',') ||
						(inputChar == ']') ||
						(inputChar == '}')) {
					pushBack(inputChar);
					return sb.toString();
				}
				state = -1;
				continue outer;
			// The exponent needs a digit or one sign first, so "1e," ends in state 5 and is
			// rejected after the loop.
			case 5: // exp -> 7
				if (inputChar >= '0' && inputChar <= '9') {
					state = 7;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if (inputChar == '-' || inputChar == '+') {
					state = 6;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				state = -1;
				continue outer;
			case 6: // exp -> 7
				if (inputChar >= '0' && inputChar <= '9') {
					state = 7;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				state = -1;
				continue outer;
			case 7: // exp -> 7
				if (inputChar >= '0' && inputChar <= '9') {
					state = 7;
					sb.append((char)inputChar.byteValue());
					continue outer;
				}
				if ((inputChar == ',') ||
						(inputChar == ']') ||
						(inputChar == '}')) {
					pushBack(inputChar);
					return sb.toString();
				}
				state = -1;
				continue outer;
			}
		}

		// Only states after a complete digit are accepted; for "-12.5e3," the states run 3, 3, 3,
		// 4, 4, 5, 7, the ',' ends the loop, state 7 passes, and "-12.5e3" is returned with ','
		// pushed back.
		if (state == 1 || state == 3 || state == 4 || state == 7) {
			// accept
			if (inputChar == '}' || inputChar == ']' || inputChar == ',') {
				pushBack(inputChar);
			}
			return sb.toString();
		}
		if(AppFlags.debugEnabled) {
			Log.error("JSONStreamReader", "Error while reading JSON number value.");
		}
		throw new ProxyException("Error while reading JSON number value.");
	}
	
	/**
	 * Matches the literal true or false letter by letter and returns it as text; leading
	 * whitespace is skipped only before the first letter, and any other byte or end of stream
	 * throws. Nothing after the literal is consumed.
	 */
	private String readBoolean() throws ProxyException {
		Byte t;
		Byte t2;
		Byte t3;
		Byte t4;
		
		if((t = this.nextNonWhitespace()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 't' or 'f'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 't' or 'f'.");
		}
		if(t != 't' && t != 'f') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 't' or 'f'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 't' or 'f'.");
		}
		if(t.byteValue() == 't') {
			if((t2 = this.readByte()) == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'r'.");
				}
				throw new ProxyException("Reached end of stream source. Expecting 'r'.");
			}
			if(t2 != 'r') {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'r', but recevied: "+(char)t2.byteValue());
				}
				throw new ProxyException("Reached end of stream source. Expecting 'r', but recevied: "+(char)t2.byteValue());
			}
			if((t3 = this.readByte()) == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'u'.");
				}
				throw new ProxyException("Reached end of stream source. Expecting 'u'.");
			}
			if(t3 != 'u') {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'u', but recevied: "+(char)t3.byteValue());
				}
				throw new ProxyException("Reached end of stream source. Expecting 'u', but recevied: "+(char)t3.byteValue());
			}
			if((t4 = this.readByte()) == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'e'.");
				}
				throw new ProxyException("Reached end of stream source. Expecting 'e'.");
			}
			if(t4 != 'e') {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'e', but recevied: "+(char)t4.byteValue());
				}
				throw new ProxyException("Reached end of stream source. Expecting 'e', but recevied: "+(char)t4.byteValue());
			}
			return "true";
			
		} 
		// this is the false case.
		if((t2 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'a'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'a'.");
		}
		if(t2 != 'a') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'a', but recevied: "+(char)t2.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 'a', but recevied: "+(char)t2.byteValue());
		}
		if((t3 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l'.");
		}
		if(t3 != 'l') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l', but recevied: "+(char)t3.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l', but recevied: "+(char)t3.byteValue());
		}
		if((t4 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 's'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 's'.");
		}
		if(t4 != 's') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 's', but recevied: "+(char)t4.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 's', but recevied: "+(char)t4.byteValue());
		}
		if((t4 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'e'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'e'.");
		}
		if(t4 != 'e') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'e', but recevied: "+(char)t4.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 'e', but recevied: "+(char)t4.byteValue());
		}
		return "false";
	}
	
	/**
	 * Peeks for the literal null without consuming it: on a mismatch the bytes read so far are
	 * pushed back in order, and on a match all four are pushed back for readNull. Only the leading
	 * whitespace is consumed. For input "nope" it reads 'n' and 'o', pushes {'n','o'} back and
	 * returns false. End of stream during the check throws.
	 */
	public final Boolean isNull() throws ProxyException {
		Byte t;
		Byte t2;
		Byte t3;
		Byte t4;
		
		if((t = this.nextNonWhitespace()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'n'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'n'.");
		}
		if(t != 'n') {
			this.pushBack(t.byteValue());
			return false;
		}
		if((t2 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'u'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'u'.");
		}
		if(t2 != 'u') {
			this.pushBackBytes(new byte[] {'n', t2});
			return false;
		}
		if((t3 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l'.");
		}
		if(t3 != 'l') {
			this.pushBackBytes(new byte[] {'n', 'u', t3});
			return false;
		}
		if((t4 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l'.");
		}
		if(t4 != 'l') {
			this.pushBackBytes(new byte[] {'n', 'u', 'l', t4});
			return false;
		}
		// The literal goes back in full so readValue's following readNull call finds it.
		this.pushBackBytes("null".getBytes());
		return true;
	}
	
	/**
	 * Consumes the literal null, throwing on any other byte or end of stream; used after isNull
	 * has confirmed it.
	 */
	private String readNull() throws ProxyException {
		Byte t;
		Byte t2;
		Byte t3;
		Byte t4;
		
		if((t = this.nextNonWhitespace()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'n'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'n'.");
		}
		if(t != 'n') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'n'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'n'.");
		}
		if((t2 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'u'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'u'.");
		}
		if(t2 != 'u') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'u', but recevied: "+(char)t2.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 'u', but recevied: "+(char)t2.byteValue());
		}
		if((t3 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l'.");
		}
		if(t3 != 'l') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l', but recevied: "+(char)t3.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l', but recevied: "+(char)t3.byteValue());
		}
		if((t4 = this.readByte()) == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l'.");
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l'.");
		}
		if(t4 != 'l') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Reached end of stream source. Expecting 'l', but recevied: "+(char)t4.byteValue());
			}
			throw new ProxyException("Reached end of stream source. Expecting 'l', but recevied: "+(char)t4.byteValue());
		}
		return "null";
	}
	
	/**
	 * Reads a quoted key and the ':' after it, leaving the reader at the start of the value.
	 */
	public final String readName() throws ProxyException {
		String s = this.readString();
		byte c;
		if((c = this.nextNonWhitespace()) != ':') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected ':' character, but found: '"+c+"'");
			}
			throw new ProxyException("Expected ':' character, but found: '"+c+"'");
		}
		return s;
	}

	/**
	 * Peeks whether the next key matches without consuming it: the key and colon are read, then
	 * written back as "key": so readName or readExpectedKey can read them again. The comparison
	 * uses only the text before the first '-' in the key. An expected key of the form "*X..."
	 * means the key must contain the marker X, and the text after its first X is compared with the
	 * rest of the expected key; for "*_id" and key "user_id" both sides give "id", so the result
	 * is true.
	 */
	public final Boolean matchesKey(String expectedKey) throws ProxyException {
		Byte passByte;
		boolean probeString = false;
		// A non-string next token, or end of stream, means no key is present, and the method
		// returns false with the stream untouched apart from whitespace.
		if((passByte = this.nextNonWhitespace()) != null) {
			this.pushBack(passByte.byteValue());
			probeString = passByte == '"';	
		}
		if(!probeString) {
			return false;
		}
		String key = this.readName();
		if(key == null) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Error while reading next rexpected key: '"+expectedKey+"'");
			}
			throw new ProxyException("Error while reading next rexpected key: '"+expectedKey+"'");
		}
		// The pushed-back text must fit in the pushback space left, or a ProxyException is thrown.
		this.pushBackBytes(new StringBuilder("\"").append(key).append("\":").toString().getBytes());
		// compare only the part of the key before the first '-'
		if(key.indexOf('-') != -1 ) {
			key = key.substring(0, key.indexOf('-'));
		}
		if(expectedKey.startsWith("*")) {
			if(expectedKey.length() > 1) {
				char c = expectedKey.charAt(1);
				if(key.indexOf(c) == -1) {
					return false;
				}
				key = key.substring(key.indexOf(c) + 1);
				expectedKey = expectedKey.substring(2);
			} else {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid expected key: A marking character must follow wildcard.");
				}
				throw new ProxyException("Invalid expected key: A marking character must follow wildcard.");
			}
		} 
		return key.equals(expectedKey);
	}
	
	/**
	 * Consumes a key and its colon and checks it against the expected key: an exact match, or with
	 * "*X..." the text after the first X in the key. Unlike matchesKey, no '-' suffix is cut off.
	 * A wildcard whose marker is absent from the key returns null after the key has been consumed;
	 * any other mismatch throws.
	 */
	public final String readExpectedKey(String expectedKey) throws ProxyException {
		String key = this.readString();
		byte c;
		if((c = this.nextNonWhitespace()) != ':') {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected ':' character, but found: '"+c+"'");
			}
			throw new ProxyException("Expected ':' character, but found: '"+c+"'");
		}
		if(expectedKey.startsWith("*")) { 
			if(expectedKey.length() > 1) {
				final char c2 = expectedKey.charAt(1);
				if(key.indexOf(c2) == -1 ) {
					return null;
				}
				if(!expectedKey.substring(2).equals(key.substring(key.indexOf(c2) + 1))) {
					if(AppFlags.debugEnabled) {
						Log.error("JSONStreamReader", "Expected key '"+expectedKey.substring(2)+"', but found key: '"+key.substring(key.indexOf(c2) + 1)+"'");
					}
					throw new ProxyException("Expected key '"+expectedKey.substring(2)+"', but found key: '"+key.substring(key.indexOf(c2) + 1)+"'");
				}
			} else {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid expected key: A marking character must follow wildcard.");
				}
				throw new ProxyException("Invalid expected key: A marking character must follow wildcard.");
			}
		} else if(!expectedKey.equals(key)) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected key '"+expectedKey+"', but found key: '"+key+"'");
			}
			throw new ProxyException("Expected key '"+expectedKey+"', but found key: '"+key+"'");
		}
		
		return key;
	}
	
	/**
	 * Reads a whole array of one element type into an ArrayList, with null entries for JSON nulls.
	 * For [1,2] read as Integer: '[' is consumed, readValue reads 1 and swallows the ',',
	 * readValue reads 2 and pushes the ']' back, isArrayEnd then sees it, and endArray consumes it
	 * and the separator after the array.
	 */
	public final Object readArray(Class type) throws ProxyException {
		ArrayList<Object> list = new ArrayList<Object>();
		this.beginArray();
		while(!this.isArrayEnd()) {
			list.add(this.readValue(type));
		}
		this.endArray();
		
		return list;
	}
	
	/**
	 * Checks for null first, then reads the value by the requested class and consumes the
	 * separator after it. Long and Integer are read as unquoted numbers; String, BigDecimal,
	 * Double, Float, Byte, Calendar and Character are read from quoted strings; Boolean from a
	 * bare literal. A JSON null gives a null result for any class.
	 */
	public final Object readValue(Class type) throws ProxyException {
		Object retVal = null;
		// isNull leaves "null" pushed back on a match, so readNull must consume it here before the
		// separator check.
		if(this.isNull()) {
			this.readNull();
		}
		else if (type.equals(String.class))
		{
			retVal = this.readString();
		}
		else if (type.equals(BigDecimal.class)) {
			retVal = new BigDecimal(this.readString());
		} 
		else if(type.equals(Long.class)) {
			retVal = Long.valueOf(this.readNumber());	
		} else if (type.equals(Integer.class)) {
			retVal = Integer.valueOf(this.readNumber());
		} else if (type.equals(Double.class)) {
			retVal = Double.valueOf(this.readString());
		} else if (type.equals(Float.class)) {
			retVal = Float.valueOf(this.readString());
		} else if (type.equals(Byte.class)) {
			// The string is parsed as base-16 and narrowed to a byte; "ff" gives 255, which
			// becomes -1.
			retVal = new Byte((byte)Integer.parseInt(this.readString(),16));
		} else if (type.equals(Calendar.class)) {
			// The string's third space-separated token is the zone offset, for example "+0100",
			// which becomes the zone "GMT+0100" used both for parsing and for the returned
			// Calendar.
			retVal = Calendar.getInstance();
			try {
				String dateStr = this.readString();
				String[] dateTokens = dateStr.split(" ");
			
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+dateTokens[2]));
				Date date = dateFormat.parse(dateStr);
				((Calendar)retVal).setTimeInMillis(date.getTime());
				((Calendar)retVal).setTimeZone(TimeZone.getTimeZone("GMT"+dateTokens[2]));
			} catch(ParseException ex) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Error while parsing date value. Error: "+ex.getMessage(), ex);
				}
				throw new ProxyException("Error while parsing date value. Error: "+ex.getMessage());
			}
		} else if (type.equals(Character.class)) {
			String str = this.readString();
			if (str == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid content received for the char type");
				}
				throw new ProxyException("Invalid content received for the char type");
			}
			if (str.length() != 1) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid content size received for the char type");
				}
				throw new ProxyException("Invalid content size received for the char type");
			}
			// Exactly one char is required, so an empty string or a two-char string throws.
			retVal = Character.valueOf(str.charAt(0));
		} else if (type.equals(Byte.class)) {
			String str = this.readString();
			if (str == null) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid content received for the byte type");
				}
				throw new ProxyException("Invalid content received for the byte type");
			}
			if (str.length() != 1) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid content size received for the byte type");
				}
				throw new ProxyException("Invalid content size received for the byte type");
			}
			retVal = Byte.parseByte(new StringBuilder().append(str.charAt(0)).toString());
		} else if(type.equals(Boolean.class)) {
			String bool = this.readBoolean();
			if(!bool.equals("false") && !bool.equals("true")) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Invalid content received for the bool type");
				}
				throw new ProxyException("Invalid content received for the bool type");
			}
			// readBoolean only ever returns "true" or "false", which parseBoolean maps directly.
			retVal = Boolean.parseBoolean(bool);
		} else {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Unsupported type: "+type);
			}
			throw new ProxyException("Unsupported type: "+type);
		}
		// The separator after a value is required: ',' is consumed, while '}' and ']' are pushed
		// back for the container checks.
		Byte t = this.nextNonWhitespace();
		if (t != ',' && t != '}'  && t != ']'){
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected ',', ']' or '}' character, but found: '"+t+"'");
			}
			throw new ProxyException("Expected ',', ']' or '}' character, but found: '"+t+"'");
		}
		if(t == '}' || t == ']') {
			this.pushBack(t);
		}
		return retVal;
	}

	/**
	 * Reads a quoted string and the separator after it, with the same push-back rule as readValue.
	 */
	public final String readStringValue() throws ProxyException {
		String ret = this.readString();		
		Byte t = this.nextNonWhitespace();
		if (t != ',' && t != '}'  && t != ']'){
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected ',', ']' or '}' character, but found: '"+t+"'");
			}
			throw new ProxyException("Expected ',', ']' or '}' character, but found: '"+t+"'");
		} 
		if(t == '}' || t == ']') {
			this.pushBack(t);
		}
		return ret;
	}
		
	/**
	 * Reads a string value and throws unless it equals the expected text exactly; the separator is
	 * consumed even when the check fails.
	 */
	public final String readExpectedString(String expectedValue) throws ProxyException {
		String value = this.readStringValue();
		
		if(!value.equals(expectedValue)) {
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Unexpected JSON key value read.");
			}
			throw new ProxyException("Unexpected JSON key value read.");
		}
		return value;
	}
	
	/**
	 * Any ',' ']' or '}' that ended the number was pushed back by readNumber, so it is read again
	 * here; if whitespace ended it, the separator is found after that whitespace.
	 */
	public final String readNumberValue() throws ProxyException {
		String num = this.readNumber();		
		Byte t = this.nextNonWhitespace();
		if (t != ',' && t != '}'  && t != ']'){
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected ',', ']' or '}' character, but found: '"+t+"'");
			}
			throw new ProxyException("Expected ',', ']' or '}' character, but found: '"+t+"'");
		}
		if(t == '}' || t == ']') {
			this.pushBack(t.byteValue());
		}
		return num;
	}
	
	/**
	 * Reads a strict null literal followed by the separator, returning the text "null" rather than
	 * a Java null.
	 */
	public final String readNullValue() throws ProxyException {
		String val = this.readNull();		
		Byte t = this.nextNonWhitespace();
		if (t != ',' && t != '}'  && t != ']'){
			if(AppFlags.debugEnabled) {
				Log.error("JSONStreamReader", "Expected ',', ']' or '}' character, but found: '"+t+"'");
			}
			throw new ProxyException("Expected ',', ']' or '}' character, but found: '"+t+"'");
		}
		if(t == '}' || t == ']') {
			this.pushBack(t.byteValue());
		}
		return val;
	}

	/**
	 * Closes the input of a failed call. An error while closing is dropped, so the caller keeps
	 * the error that stopped the call.
	 */
	public final void closeQuietly() {
		try {
			close();
		} catch (ProxyException ignored) {
		}
	}

	/**
	 * Logs the remaining debug bytes, the time since construction and the size in whole kilobytes
	 * (integer division, so 3000 bytes shows as 2 kB), then closes the stream. input becomes null
	 * only after a successful close, so a second call does nothing, while a failed close leaves it
	 * set.
	 */
	public final void close() throws ProxyException {
		if (this.input != null) {
			try {
				if(AppFlags.debugEnabled) {
					Log.debug("JSONStreamReader", "read\n"+this.debugLog.toString());
					Log.debug("JSONStreamReader", "response read time: "+(System.currentTimeMillis() - this.startTime)+" ms");
					Log.debug("JSONStreamReader", "response size: "+(this.totalBytes/1024)+" kB");
				}
				this.input.close();
				this.input = null;
			} catch (IOException ex) {
				if(AppFlags.debugEnabled) {
					Log.error("JSONStreamReader", "Error while closing output stream.", ex);
				}
				throw new ProxyException("Error while closing output stream.", ex);
			} 
		}
	}

}
