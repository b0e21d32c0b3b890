package hr.telleza.android.utils;

import hr.telleza.android.AppFlags;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * util class Char sequence
 * 
 */
public class CharArray implements CharSequence {

	/**
	 * Empty char sequence
	 */
	public static CharArray EMPTY = new EmptyCharArray();

	/**
	 * utility method that creates new empty CharArray
	 * 
	 * @return CharArray result;
	 */
	public static CharArray createEmptyMutableCharArray() {
		// A new mutable instance; the shared EMPTY reports itself recycled, so mutators leave it
		// unchanged.
		return valueOf(new char[0]);
	}
	
	/**
	 * utility method that creates a copy of input CharArray
	 * 
	 * @return CharArray result;
	 */
	public static CharArray copyOf(CharArray chars) {
		// EMPTY is returned as itself. Any other instance gets a new buffer with its recycled flag
		// carried over. Null input throws NullPointerException.
		CharArray retValue = EMPTY;
		if(chars == EMPTY) {
	      retValue = EMPTY;
	    } 
		else
		{
			char buf[] = null;
			if(chars.buffer != null) {
		        buf = new char[chars.buffer.length];
	            System.arraycopy(chars.buffer, 0, buf, 0, buf.length);
		    }
			retValue = new CharArray(buf);
			retValue.recycled = chars.recycled;
		}
		return retValue;
	}
	
	/**
	 * utility method that converts CharArray to byte[].
	 * Value is encoded in UTF-8
	 * 
	 * @return byte[] buffer;
	 */
	public static byte[] toByteArray(CharArray chars) {
		byte byteArray[] = null;
		// Null gives null; a recycled instance, EMPTY included, gives an empty array.
		if(chars == null) {
			byteArray = null;
		}
		else if(chars.isRecycled()) {
			byteArray = new byte[0];
		}
		else
		{
			byte buf[];
			try {
				final CharBuffer charBuf = CharBuffer.wrap(chars.getBuffer());
				final Charset charset = Charset.forName("UTF-8");
				final CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE);
			
				// The scratch buffer is sized as chars times the encoder's maximum bytes per char.
				// Only the bytes up to the position are kept, and the scratch buffer is zeroed
				// afterwards. A lone surrogate becomes '?', as in String.getBytes.
				final float l = chars.length()*encoder.maxBytesPerChar();
			
				buf = new byte[(int)l];
			
				final ByteBuffer byteBuf = ByteBuffer.wrap(buf);
			
				byteBuf.rewind();
				encoder.encode(charBuf, byteBuf, true);

				byte outBuf[] = new byte[byteBuf.position()];
				System.arraycopy(buf, 0, outBuf, 0, outBuf.length);
				
				Arrays.fill(buf, (byte)0);
				buf = outBuf;
			}
			catch(Exception ex) {
				// The fallback keeps only the low 8 bits of each char.
				buf = new byte[chars.length()];
				
				for(int i = 0;i < buf.length;i++) {
					buf[i] = (byte)chars.charAt(i);
				}
			}

			byteArray = buf;
		}
		
		return byteArray;
	}
	
	/**
	 * util method that checks if objects are equal
	 * 
	 * @param CharArray obj1;
	 * @param CharArray obj2;
	 * @return boolean ret;
	 */
	public static boolean equals(CharArray obj1,CharArray obj2) {
		if(obj1 == null && obj2 == null) {
			return true;
		}

		if(obj1 == obj2) {
			return true;
		}
		
		if(obj1 == null) {
			return false;
		}

		if(obj2 == null) {
			return false;
		}

		// Any two recycled instances are equal, so EMPTY equals every recycled instance.
		if(obj1.isRecycled() && obj2.isRecycled()) {
			return true;
		}

		if(obj1.getBuffer() == null && obj2.getBuffer() == null) {
			return true;
		}

		if(obj1.getBuffer() == null) {
			return false;
		}

		if(obj2.getBuffer() == null) {
			return false;
		}

		if(obj1.getBuffer() == obj2.getBuffer()) {
			return true;
		}

		return Arrays.equals(obj1.buffer, obj2.buffer);
	}
	
	/**
	 * internal char buffer
	 */
	private char buffer[];

	/**
	 * Flag that indicates if buffer is erased.
	 */
	private boolean recycled = false;

	/**
	 * Wraps the given char buffer
	 */
	private CharArray(char buffer[]) {
		super();
		this.buffer = buffer;
	}
	
	/**
	 * Package-private so EmptyCharArray can build on an empty buffer.
	 */
	CharArray() {
		this(new char[0]);
	}
	
	/**
	 * Erases internal CharArray content with 0x00 chars and releases the buffer
	 */
	public void recycle() {
		// Once set, recycled never clears: mutators then return this unchanged and length() gives
		// -1.
		if(buffer != null) {
			Arrays.fill(buffer, (char)0);
			buffer = null;
		}
		recycled = true;
	}
	
	/**
	 * Checks if CharArray content is erased
	 */
	public boolean isRecycled() {
		return recycled;
	}
	
	/**
	 * Concatenates specified char to the begining of CharArray
	 */
	public CharArray padLeft(char value,int count) {
		if(isRecycled()) {
			return this;
		}

		// Every mutator copies into a new array and zeroes the old one, so the content lives in
		// one buffer only. Example: "42" padded left with '0' and count 3 becomes "00042".
		char buf[] = new char[length()+count];
		Arrays.fill(buf,value);
		System.arraycopy(buffer, 0, buf, count, length());
		
		Arrays.fill(buffer,(char)0);
		buffer = buf;
		return this;
	}
	
	/**
	 * Exclude last char from CharArray
	 */
	public CharArray deleteLast() {
		if(isRecycled()) {
			return this;
		}
	  
		if(length() > 0) {
			char buf[] = new char[length()-1];
			System.arraycopy(buffer, 0, buf, 0, buf.length);
		  
			Arrays.fill(buffer,(char)0);
			buffer = buf;
		}

		return this;
	}
	
	/**
	 * concatenates specified char to the end of CharArray
	 */
	public CharArray padRight(char value,int count) {
		if(isRecycled()) {
			return this;
		}

		char buf[] = new char[length()+count];
		Arrays.fill(buf,value);
		System.arraycopy(buffer, 0, buf, 0, length());

		Arrays.fill(buffer,(char)0);
		buffer = buf;
		return this;
	}

	/**
	 * concatenates specified CharArray to the end of current one
	 */
	public CharArray append(CharArray arr) {
		if(isRecycled()) {
			return this;
		}

		if(arr == null) {
			return this;
		}
		
		// A recycled argument leaves this unchanged; arr itself is only read.
		if(arr.isRecycled()) {
			return this;
		}
		
		char buf[] = new char[length()+arr.length()];
		System.arraycopy(buffer, 0, buf, 0, length());
		System.arraycopy(arr.buffer, 0, buf, length(), arr.length());

		Arrays.fill(buffer,(char)0);
		buffer = buf;
		return this;
	}
	
	/**
	 * Inserts given char at specified index.
	 */
	public CharArray insert(int i,char c) {
		if(isRecycled()) {
			return this;
		}

		// i equal to length() is allowed and appends at the end.
		if(i < 0 || i > length()) {
	    	throw new IndexOutOfBoundsException("Index: "+i+", Buffer length: "+length());
		}
		
	    char buf[] = new char[length()+1];
	    System.arraycopy(buffer, 0, buf, 0, i);
	    System.arraycopy(buffer, i, buf, i+1, (length()-i));
	    buf[i] = c;

	    Arrays.fill(buffer,(char)0);
	    buffer = buf;
	    return this;
	}
	
	/**
	 * Returns value of char at specified index.
	 * 
	 * @param i;
	 * @return char value;
	 */
	public char charAt(int i) {
		// A recycled instance has length -1, so every index throws.
		if(i < 0 || i >= length()) {
	    	throw new IndexOutOfBoundsException("Index: "+i+", Buffer length: "+length());
		}
		return buffer[i];
	}
	
	/**
	 * Returns internal buffer
	 * 
	 * @return char[] buffer;
	 */
	public char[] getBuffer() {
	  // The internal array, not a copy; null after recycle(). For valueOf(char[]) it is the
	  // caller's array.
	  return buffer;
	}
	
	/**
	 * Returns length of char buffer, -1 if recycled
	 * 
	 * @return int length;
	 */
	public int length() {
		if(isRecycled()) {
			return -1;
		}

		return buffer.length;
	}

	/**
	 * Returns CharArray which is substring of internal char buffer.
	 * 
	 * @param start;
	 * @param end;
	 * @return CharArray subString;
	 */
	public CharSequence subSequence(int start, int end) {
		// end is exclusive: (1,3) on "abcde" gives "bc". end must not pass length() nor fall
		// below start. A recycled instance gives null.
		if(isRecycled()) {
			return null;
		}

		if(start < 0) {
	    	throw new IndexOutOfBoundsException("Start: "+start+", End: "+end+" Buffer length: "+length());
		}

		if(end > length()) {
	    	throw new IndexOutOfBoundsException("Start: "+start+", End: "+end+" Buffer length: "+length());
		}

		if(start > end) {
	    	throw new IndexOutOfBoundsException("Start: "+start+", End: "+end+" Buffer length: "+length());
		}
		
		char buf[] = new char[end-start];
		System.arraycopy(buffer, start, buf, 0, buf.length);

		return new CharArray(buf);
	}

	/**
	 * Returns a string representation of the internal char buffer
	 * 
	 * @return String string;
	 */
	public String toString() {
		// The text and the recycled flag are printed only when the debug flag is set.
		if(AppFlags.debugEnabled) {
			StringBuffer sb = new StringBuffer((buffer != null)?buffer.length+9:20);
			if(buffer == null) {
				sb.append("(null)");
			}
			else
			{
				sb.append(buffer);
			}
			sb.append(" (");
			sb.append(recycled);
			sb.append(')');

			return sb.toString();
		}
		return super.toString();
	}
	
	/**
	 * Replaces substring in internal buffer with specified char array.
	 * 
	 * @param sub;
	 * @param replacement;
	 */
	public CharArray replace(final String sub, final CharArray replacement) {
		
		if(isRecycled()) {
			return this;
		}

		// Replaces every match from left to right. Scanning continues after the inserted
		// replacement, so the replacement text is never matched again.
		final char find[] = sub.toCharArray();
		for(int i = 0;i < buffer.length;i++) {
			boolean found = true;
			for(int j = 0;j < find.length && found && (i+j) < buffer.length;j++) {
				found = found && buffer[i+j] == find[j];
			}
			// Rejects a partial match cut off by the end of the buffer.
			if(found && i + find.length <= buffer.length) {
				
				char newBuffer[] = new char[(buffer.length+replacement.buffer.length)-sub.length()];
				if(i > 0) {
					System.arraycopy(buffer, 0, newBuffer, 0, i);
				}
				System.arraycopy(replacement.buffer, 0,newBuffer, i, replacement.buffer.length);
				System.arraycopy(buffer, i+sub.length(), newBuffer, i+replacement.buffer.length, buffer.length-i-sub.length());
				
				Arrays.fill(buffer,(char)0);
				buffer = newBuffer;
				
				// The loop's i++ adds one, so the next scan starts right after the replacement
				// (one char further for an empty sub, which would match there again).
				i += replacement.buffer.length - Math.min(find.length, 1);
			}
		}
		
		return this;
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the byte buffer specified.
	 * 
	 * @param buffer;
	 * @param offset;
	 * @param length;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(byte buffer[],int offset,int length) {
		// Each byte maps to a char 0..255 with no UTF-8 decoding, so this does not reverse
		// toByteArray for chars above 0x7F.
		if (buffer == null) {
            throw new java.lang.NullPointerException();
		}
		
        if (offset < 0 || length < 0 || (offset+length) > buffer.length) {
            throw new java.lang.IndexOutOfBoundsException();
        }
        
		char buf[] = new char[length];
		for(int i = 0;i < length;i++) {
			buf[i] = (char)(buffer[offset+i]&0xFF);
		}
		
		return new CharArray(buf);
	}
	
	/**
	 * Returns the CharArray representation of the boolean argument.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(boolean val) {
		if(val) {
			return new CharArray(new char[]{'t','r','u','e'});
		}
		return new CharArray(new char[]{'f','a','l','s','e'});
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the char sequence specified.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(CharSequence val) {
		char buf[];
		if(val == null) {
			// Null becomes the four chars "null".
			buf = new char[]{'n','u','l','l'};
		}
		else
		{
			buf = new char[val.length()];
	        for(int i = 0;i < buf.length;++i) {
	            buf[i] = val.charAt(i);
	        }
		}
        
		return new CharArray(buf);
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the string specified.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(String val) {
		char buf[];
		
		if(val == null) {
			buf = new char[]{'n','u','l','l'};
		}
		else
		{
			buf = val.toCharArray();
		}
		
		return new CharArray(buf);
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the char specified.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(char val) {
		try {
			return new CharArray(new char[]{val});
		}
		finally {
			val = (char)0;
		}
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the char array specified.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(char val[]) {
		// The array is wrapped without a copy and is zeroed by recycle() or by the next mutation.
		if(val == null) {
			throw new java.lang.NullPointerException();
		}

		return new CharArray(val);
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the long argument.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(long val) {
		// Handled apart because -Long.MIN_VALUE overflows back to itself.
		if(val == Long.MIN_VALUE) {
		    return new CharArray(new char[]{'-','9','2','2','3','3','7','2','0','3','6','8','5','4','7','7','5','8','0','8'});
		}
		
		// Digit count plus one for the sign, e.g. -123 gives 3+1 = 4.
		char buf[] = new char[(val < 0)?stringSize(-val)+1:stringSize(val)];
		getChars(val,buf.length, buf);
		return new CharArray(buf);
	}
	
	/**
	 * Returns the CharArray that contains a sequence of chars currently contained in the int argument.
	 * 
	 * @param val;
	 * @return CharArray result;
	 */
	public static CharArray valueOf(int val) {
		return valueOf((long)val);
	}

    static final char[] digits = {
        '0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9'
    };
	
    /**
     * Writes digits backwards ending before index, so index must be the full length including the
     * sign.
     */
    static void getChars(long i, int index, char[] buf) {
        long q;
        int r;
        int charPos = index;
        char sign = 0;

        if (i < 0) {
            sign = '-';
            i = -i;
        }

        // Get 2 digits/iteration using longs until quotient fits into an int
        while (i > Integer.MAX_VALUE) {
            q = i / 100;
            // really: r = i - (q * 100);
            r = (int)(i - (((q << 6) + (q << 5) + (q << 2))));
            i = q;
            buf[--charPos] = digits[(r % 10)];
            buf[--charPos] = digits[(r / 10)];
        }

        // Get 2 digits/iteration using ints
        int q2;
        int i2 = (int)i;
        while (i2 >= 65536) {
            q2 = i2 / 100;
            // really: r = i2 - (q * 100);
            r = i2 - (((q2 << 6) + (q2 << 5) + (q2 << 2)));
            i2 = q2;
            buf[--charPos] = digits[(r % 10)];
            buf[--charPos] = digits[(r / 10)];
        }

        // Fall thru to fast mode for smaller numbers
        for (;;) {
            // Multiplying by 52429 and shifting by 19 divides by 10 for values below 65536.
            // Example: 123*52429 = 6448767, shifted by 19 gives 12.
            q2 = (i2 * 52429) >>> (16+3);
            r = i2 - ((q2 << 3) + (q2 << 1));  // r = i2-(q2*10) ...
            buf[--charPos] = digits[r];
            i2 = q2;
            if (i2 == 0) break;
        }
        if (sign != 0) {
            buf[--charPos] = sign;
        }
    }

    // Requires positive x
    static int stringSize(long x) {
        // Digit count of a non-negative value; 0 gives 1, and the result is capped at 19.
        long p = 10;
        for (int i=1; i<19; i++) {
            if (x < p)
                return i;
            p = 10*p;
        }
        return 19;
    }
}
