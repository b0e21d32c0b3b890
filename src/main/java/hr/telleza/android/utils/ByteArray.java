/*
 * Holds a byte buffer that can be erased and released, and provides static helpers that build new
 * byte arrays. An instance either shares or copies the caller's array. recycle() zeroes it and
 * drops the reference, after which getLength reports -1. The static helpers (expand, clone,
 * concat, fill, subarray, toHex) allocate fresh arrays and signal bad arguments mostly by
 * returning null or a clamped result.
 */
package hr.telleza.android.utils;

import hr.telleza.android.AppFlags;
import java.util.Arrays;

/**
 * util class ByteArray
 * 
 */
public class ByteArray {

	/**
	 * Internal byte buffer
	 */
	private byte[] buffer;
	
	/**
	 * Hex digit lookup indexed by a 4-bit value.
	 */
	private static char[] letters = {'0', '1', '2', '3', '4', '5', '6', '7', '8' , '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    
	public ByteArray(byte[] buffer,boolean createCopy) {
		super();
		// Without a copy, the caller's array is shared, so setByte changes it too and getBytes
		// returns it.
		this.buffer = createCopy ? clone(buffer) : buffer;
	}
	
	public ByteArray(byte[] buffer) {
		this(buffer,false);
	}

	public ByteArray(int bufferLength) {
		// Starts zero-filled.
		this.buffer = new byte[bufferLength];
	}

	public void setByte(int index,byte value) {
		buffer[index] = value;
	}
	
	public byte getByte(int index) {
		return buffer[index];
	}

	public byte[] getBytes() {
		return buffer;
	}
	
	public void recycle() {
		if(buffer != null) {
			// Zeroes the contents before dropping the reference, so the old array no longer holds
			// the data. Afterwards getByte and setByte throw NullPointerException.
			Arrays.fill(buffer, (byte)0);
		}
		
		buffer = null;
	}
	
	public int getLength() {
		if(buffer == null) {
			return -1;
		}

		return buffer.length;
	}
	
	public String toString() {
		
		// The hex dump is only built when AppFlags.debugEnabled is set. Otherwise Object.toString
		// is used.
		if(AppFlags.debugEnabled) {
	        if(buffer == null) {
	        	return "<null-released>";
	        }
	        
	        if(buffer.length > 2000) {
	        	return "to large to display :)";
	        }
	        
	        char a,b;
	        final int newlineSize = buffer.length/200;
	        final StringBuffer sb = new StringBuffer((buffer.length << 1) + newlineSize);
	        
	        for(int i = 0;i < buffer.length;++i) {
	            a = letters[(buffer[i] & 0xF0) >> 4];
	            b = letters[buffer[i] & 0x0F];

	            sb.append(a);
	            sb.append(b);

	            // The newline follows byte indices 200, 400 and so on, so the first line holds 201
	            // bytes and later lines hold 200.
	            if(i > 0 && ((i % 200) == 0)) {
	            	sb.append('\n');
	            }
	        }
	        
	        return sb.toString();
		}
		return super.toString();
	}
	
    // buffer methods

    /************************************************************
     * expands input byte array with len zero bytes at the end<true> or at the beginning<false>
     * 
     **********************************************************/
    public static byte[] expand(byte data[],int len,boolean left)
    {
    	// A length of 0 or less returns the same array, not a copy. Null data gives len zero
    	// bytes.
    	if(len <= 0)
    	{
    		return data;
    	}
    	
    	byte result[];
    	
    	if(data == null)
    	{
    		result = new byte[len];
    	}
    	else
    	{
	    	result = new byte[data.length+len];
	
	    	// When left is true the data is copied to the start, so the zeros end up at the end.
	    	// For example, {1,2} with len 2 and left false gives {0,0,1,2}.
	    	if(left)
	    	{
	    		System.arraycopy(data,0,result,0,data.length);
	    	}
	    	else
	    	{
	    		System.arraycopy(data,0,result,len,data.length);
	    	}
    	}
    	return result;
    }

    /************************************************************
     * clones and returns copy of input data array
     * 
     **********************************************************/
    public static byte[] clone(byte data[])
    {
    	// Null data throws NullPointerException.
    	byte out[] = new byte[data.length];
    	System.arraycopy(data,0,out,0,data.length);
    	
    	return out;
    }
    
    /************************************************************
     * concats data1 and data2
     * 
     **********************************************************/
    public static byte[] concat(byte data1[],byte data2[])
    {
    	return concat(data1, (data1 != null) ? data1.length : 0, data2, (data2 != null) ? data2.length : 0);
    }
    /************************************************************
     * concats data1 and data2 with parameters length of data1 and data2<returns null in case of bad parameters>
     * 
     **********************************************************/
    public static byte[] concat(byte data1[],int l1,byte data2[],int l2)
    {
    	// Null inputs count as empty. l1 and l2 take prefixes, for example ({1,2,3},2,{9},1) gives
    	// {1,2,9}. A length beyond its array gives null.
    	if(data1 == null)
    	{
    		data1 = new byte[0];
    		l1 = 0;
    	}
    	if(data2 == null)
    	{
    		data2 = new byte[0];
    		l2 = 0;
    	}
    	
    	if((l1 <= data1.length) && (l2 <= data2.length))
    	{
	    	final byte out[] = new byte[l1+l2];
	    	System.arraycopy(data1,0,out,0,l1);
	    	System.arraycopy(data2,0,out,l1,l2);
	    	
	    	return out;
    	}
    	else
    	{
    		return null;
    	}
    }

    /************************************************************
     * fills buffer with one value
     * 
     **********************************************************/
    public static byte[] fill(int len,byte value)
    {
    	final byte out[] = new byte[len];
    	for(int i=0;i<len;i++)
    	{
    		out[i] = value;
    	}
    	return out;
    }
    /************************************************************
     * fills buffer with pattern
     * 
     **********************************************************/
    public static byte[] fill(int len,byte pattern[])
    {
    	final byte out[] = new byte[len];
    	for(int i=0;i<len;i++)
    	{
    		// The pattern repeats cyclically: len 5 with {1,2} gives {1,2,1,2,1}. An empty pattern
    		// with len above 0 throws ArithmeticException.
    		out[i] = pattern[i % pattern.length];
    	}
    	return out;
    }

    /************************************************************
     * returns a new buffer with length == @len < @offset + @len
     * 
     **********************************************************/
    public static byte[] subarray(byte data[],int offset,int len)
    {
    	if(offset<0) return null;
    	if(len<0) return null;
    	if(data == null) return null;
    	// The range must lie within data. For example, ({1,2,3,4},1,2) gives {2,3}.
    	if(data.length<(offset+len)) return null;
    	if(len==0) return new byte[0];
    	
    	byte out[] = new byte[len];
    	System.arraycopy(data,offset,out,0,len);
    	
    	return out;
    }
    
    /*******************************************
     * Converts byte array to hex string
     * 
     *******************************************/
    public static String toHex(byte buf[]) {
    	if(buf == null) {
    		buf = new byte[0];
    	}
    	
    	return toHex(buf,0,buf.length);
    }

    /*******************************************
     * Converts byte array to hex string
     * 
     *******************************************/
    public static String toHex(byte buf[],int offset,int len) {
    	String str = "";
    	if(buf==null)
    	{
    		return str;
    	}

    	// Offset is clamped into [0, buf.length] and len is trimmed to the end, so out-of-range
    	// arguments give a shorter or empty string rather than an exception.
    	if(offset < 0)
    	{
    		offset = 0;
    	}
    	else if(offset>buf.length)
    	{
    		offset = buf.length;
    	}

    	if((len+offset)>buf.length)
    	{
    		len = buf.length - offset;
    	}
    	
    	for(int i=offset;i<(len+offset);i++)
    	{
    		// Masking after the shift removes sign extension. For example, (byte)0xFF gives 15 and
    		// 15, so "FF", and {0x0A} gives "0A".
    		str = str +Integer.toHexString((buf[i]>>4)&0xf).toUpperCase()+ Integer.toHexString(buf[i]&0xf).toUpperCase();
    	}
    	
    	return str;
    }


}
