/*
 * Static helpers for a secure remoting layer, plus a few instance methods that provide file and
 * context access on plain java.io paths. Request and response bodies are encrypted or decrypted in
 * place with the session key, using AES or DES. The session-init data is DER-encoded and wrapped
 * with RSA. The rest covers PBKDF2, a tagged binary format over DataOutput/DataInput, SHA-1-based
 * decimal MAC strings, an ObjectOutputStream packing of value arrays, and hex and date formatting.
 * The only shared state read here is AppFlags.debugEnabled, which gates logging and the element
 * listing in toString.
 */
package app.remoting.util;

import app.codec.Log;

import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.remoting.secure.CryptoTiming;
import hr.telleza.android.remoting.secure.SecureRequest;
import hr.telleza.android.remoting.secure.SecureRequestHeader;
import hr.telleza.android.remoting.secure.SecureResponse;
import hr.telleza.android.remoting.secure.SessionData;
import hr.telleza.android.remoting.secure.SessionInitData;
import hr.telleza.android.utils.ByteArray;
import hr.telleza.android.utils.CharArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instance methods work on a RemotingUtils object, while most helpers are static and independent
 * of any instance; getProvider ties the two together through getApplicationContext.
 */
public class RemotingUtils {

	/**
	 * Passed as the mode argument of openFileOutput, which does not read it.
	 */
	public static final int MODE_PRIVATE=0;
	
	public OutputStream openFileOutput (String filename, int mode) throws FileNotFoundException
	{
		// The mode is ignored, and FileOutputStream creates or truncates the file at this path,
		// resolving relative paths against the working directory; the caller owns the stream and
		// must close it.
		return new FileOutputStream (filename);
	}
	
	public InputStream openFileInput (String filename) throws FileNotFoundException
	{
		return new FileInputStream (filename);
	}
	
	public void deleteFile (String filename)
	{
		// The boolean result of delete is dropped, so a missing file or a failed delete passes
		// without notice.
		new File (filename).delete();
	}
	
	public RemotingUtils getApplicationContext ()
	{
		// Returns the same instance, so the two checks in getProvider test one and the same
		// object.
		return this;
	}
	
	public File getCacheDir ()
	{
		// Resolves to the JVM temporary directory from the java.io.tmpdir property; the directory
		// is neither created nor checked.
		return new File (System.getProperty("java.io.tmpdir"));
	}
	
	/**
	 * Method that returns the input string.
	 */
	public synchronized static String identity ( String text )
	{
		// Returns its argument unchanged, null included; being static synchronized, calls lock on
		// the class object.
		return text;
	}
	
	/**
	 * <p>Calculate the PBKDF2 algorithm as defined in RFC 2898,
	 * using the given HMAC algorithm.</p>
	 */
	public static byte[] pbkdf2 ( String algorithm, byte[] password, byte[] salt, int iterations, int keyLength )
			throws GeneralSecurityException
	{
		// The password bytes become the HMAC key, so the same Mac serves every block and iteration
		// below with only its input changing.
		Mac hmac = Mac.getInstance (algorithm);
		
		hmac.init (new SecretKeySpec (password, algorithm));
		
		byte[] derivedKeyBytes = new byte [keyLength];
		
		pbkdf2 (hmac, salt, iterations, derivedKeyBytes, keyLength);
		
		return derivedKeyBytes;
	}
	
	
	/**
	 * <p>Calculate the PBKDF2 algorithm as defined in RFC 2898 with an
	 * already initialized HMAC, writing keyLength bytes into derivedKeyBytes.</p>
	 */
	public static void pbkdf2 ( Mac hmac, byte[] salt, int iterations, byte[] derivedKeyBytes, int keyLength )
			throws GeneralSecurityException
	{	
		// hLen; the output is assembled from ceil(keyLength / hLen) blocks of this size.
		int hmacSize = hmac.getMacLength ();

		if ( keyLength > ( ( Math.pow (2, 32) - 1 ) * hmacSize ) )
		{
			throw new GeneralSecurityException ("Requested key length too long");
		}

		// u holds the latest U_i value and t accumulates the XOR of all U values for the current
		// block.
		byte[] u = new byte [hmacSize];
		byte[] t = new byte [hmacSize];

		// l0 is the salt followed by a 4-byte block index; it is reused for every block with only
		// its last four bytes rewritten.
		byte[] l0 = new byte [salt.length + 4];

		int numBlocks = (int) Math.ceil ( ((double) keyLength) / hmacSize );

		// Example: keyLength 40 with HMAC-SHA256 (32-byte MAC) gives numBlocks 2 and lastIndex 8,
		// so block 1 fills bytes 0..31 and only the first 8 bytes of block 2 are copied. keyLength
		// 0 gives numBlocks 0 and leaves the output untouched.
		int lastIndex = keyLength -  ( numBlocks - 1 ) * hmacSize;

		System.arraycopy (salt, 0, l0, 0, salt.length);

		for ( int currentBlock = 1; currentBlock <= numBlocks; currentBlock++ )
		{
			// The block index is appended big-endian and counts from 1; for example, block 2
			// appends 00 00 00 02.
			l0 [salt.length] = (byte) ( ( ( currentBlock >>> 24 ) & 0xff ) );

			l0 [salt.length + 1] = (byte) ( ( ( currentBlock >>> 16 ) & 0xff ) );

			l0 [salt.length + 2] = (byte) ( ( ( currentBlock >>> 8 ) & 0xff ) );

			l0 [salt.length + 3] = (byte) ( ( ( currentBlock ) & 0xff ) );

			hmac.update (l0);
			// doFinal writes U1 into u and resets the Mac to its key, ready for the next update; t
			// then starts as a copy of U1.
			hmac.doFinal (u, 0);
			System.arraycopy (u, 0, t, 0, hmacSize);

			// Each further round MACs the previous U and XORs it into t; an iterations value of 1
			// or less leaves t equal to U1.
			for ( int remainingIters = 1; remainingIters < iterations; remainingIters++ )
			{
				hmac.update (u);
				hmac.doFinal (u, 0);

				for ( int cnt = 0; cnt < hmacSize; cnt++ )
				{
					t [cnt] ^= u [cnt];
				}
			}
			
			// The final block is cut to lastIndex bytes so derivedKeyBytes is not overrun; all
			// earlier blocks are copied whole.
			System.arraycopy (t, 0, derivedKeyBytes, (currentBlock - 1) * hmacSize, (currentBlock == numBlocks)? lastIndex : hmacSize);
		}
		
		
	}
	
	
	/**
	 * Replaces request.body in place with ciphertext under session.sessionKey, using AES when
	 * envelopSecurityType is 1 and DES for any other value. Returns timing only when encryption
	 * took place. Returns null when the body is null or its runtime class is not exactly
	 * ByteArray; a subclass fails the class equality test and is sent as is.
	 */
	public static CryptoTiming encryptRequestBody (SecureRequest request, SessionData session, int envelopSecurityType)
	{

		if (AppFlags.debugEnabled)
		{
			Log.d ("REMOTING-SECURE", "encryptRequestBody start [request=" + request + ", session=" + session + "]");
		}
		
		CryptoTiming encryptionRetval = null;
		
		if (request.body != null && ByteArray.class.equals (request.body.getClass()))
		{
			encryptionRetval = new CryptoTiming ();
			
			long encryptTmsp = System.currentTimeMillis ();
			
			//encrypt (type 1 is the AES envelope)
			if (envelopSecurityType == 1)
			{
			    request.body = new ByteArray(CryptoUtils.aesEncrypt (session.sessionKey.getBytes(), request.body.getBytes(),true));
			}
			else
			{
				request.body = new ByteArray(CryptoUtils.desEncrypt (session.sessionKey.getBytes(), request.body.getBytes()));
			
			}
			
			// The duration covers only the cipher call, in milliseconds.
			encryptionRetval.durationMillis = new Long (System.currentTimeMillis () - encryptTmsp);
			
			if (AppFlags.debugEnabled) {
				Log.d ("REMOTING-SECURE", "encryptRequestBody end [request=" + request + ", session=" + session + "] - duration = " + encryptionRetval.durationMillis);
			}
		}
		return encryptionRetval;		
		
	}
	
	/**
	 * Reverses encryptRequestBody on a response, so envelopSecurityType must match what the peer
	 * used. A null result means the body was absent or not exactly a ByteArray, and the body was
	 * left untouched.
	 */
	public static CryptoTiming decryptResponseBody (SecureResponse response, SessionData session, int envelopSecurityType)
	{
		if (AppFlags.debugEnabled) {
			Log.d ("REMOTING-SECURE", "decryptResponseBody start [response=" + response + ", session=" + session + "]");
		}
		
		CryptoTiming encryptionRetval = null;
		
		
		if (response.body != null && ByteArray.class.equals (response.body.getClass()))
		{
			encryptionRetval = new CryptoTiming ();
			
			long decryptTmsp = System.currentTimeMillis ();
			
			//decrypt (type 1 is the AES envelope)
			ByteArray decryptedBody;
			if (envelopSecurityType == 1)
			{
				decryptedBody = new ByteArray(CryptoUtils.aesDecrypt (session.sessionKey.getBytes(), response.body.getBytes(),true));
			}
			else
			{
				
				decryptedBody = new ByteArray(
						CryptoUtils.desDecrypt (session.sessionKey.getBytes(), response.body.getBytes()));
			}
			
			// recycle is called only after decryptedBody has been built, because the decrypt call
			// reads response.body's bytes; the field is then pointed at the plaintext.
			response.body.recycle ();
			response.body = decryptedBody;
			
			encryptionRetval.durationMillis = new Long (System.currentTimeMillis () - decryptTmsp);

			
			if (AppFlags.debugEnabled) {
				Log.d ("REMOTING-SECURE", "decryptResponseBody end [response=" + response + ", session=" + session + "] - duration = " + encryptionRetval.durationMillis);
			}
		}
		return encryptionRetval;	
		
	}
	
	
	/**
	 * Encrypts header.sessionInitData with the RSA public key and stores the ciphertext in
	 * header.sessionInitDataEncrypted. It returns the RSA duration, or null when there is no
	 * sessionInitData; the plaintext object stays on the header.
	 */
	public static CryptoTiming encryptSessionInitDataNew (SecureRequestHeader header, RSAPublicKey key)
	{
			CryptoTiming encryptionRetval = null;
			
			if (header.sessionInitData != null)
			{
				try{
					if (AppFlags.debugEnabled)
						Log.d("1-encryptSessionInitDataNew-decrypted",header.sessionInitData.toString());
					byte []inDER;
					SessionInitData decryptedBody;
					decryptedBody =  header.sessionInitData;
					// The DER sequence holds downloadId then sessionKey, in that order, which the
					// receiver's decoding must follow.
					Object []p = new Object []
					{
						 decryptedBody.downloadId,
		        			decryptedBody.sessionKey
					};
					
					inDER = DerCodec.encode(p, true);
					byte []Enc512ByteStream = null;
					if (AppFlags.debugEnabled)
					{
						// only the length is logged, the DER data holds the session key
						Log.d("1-encryptSessionInitDataNew-decrypted-DER","length=" + inDER.length);
						Log.d("1-encryptSessionInitDataNew-key",ByteArray.toHex(key.getEncoded()));
					}
						
					long encryptTmsp = System.currentTimeMillis ();
					// PKCS#1 v1.5 padding limits the plaintext to the modulus size minus 11 bytes
					// (245 for a 2048-bit key), so the DER data must fit; otherwise doFinal throws
					// into the catch below.
					Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"); 
					rsa.init(Cipher.ENCRYPT_MODE, key); 
					Enc512ByteStream = rsa.doFinal(inDER); 
					if (AppFlags.debugEnabled)
						Log.d("1-encryptSessionInitDataNew-ENcrypted",ByteArray.toHex(Enc512ByteStream));
					encryptionRetval = new CryptoTiming ();
					// Timing starts after DER encoding, so it measures only cipher setup and RSA
					// encryption.
					encryptionRetval.durationMillis = new Long (System.currentTimeMillis () - encryptTmsp);
					
		
					header.sessionInitDataEncrypted = new ByteArray (Enc512ByteStream);
				}
				catch (Exception P) {
					if (AppFlags.debugEnabled)
					{
						Log.exception("REMOTING-SECURE", P.getMessage(),P);
				
					}
					// Any failure, such as an unavailable algorithm, a bad key or oversized input,
					// is rethrown unchecked, so a normal return means either success or no
					// sessionInitData.
					throw new RuntimeException(P);
				}

			}

			return encryptionRetval;	
		
	}
	
	/**
	 * Each value becomes a 4-byte header from createTypeAndLength, with the type in the top byte
	 * and a length or inline value in the low 24 bits, followed by an optional payload.
	 * readFromDataInput reads this layout back.
	 */
	public static void writeToDataOutput (DataOutput out, Object value) throws IOException
	{
		//only the following data types can be sent over 
		//DataOutput/DataInput streams, whether single or part of an array:
		//null, byte[], ByteArray, array, String, Integer, Long, Double, Float,
		//Boolean, Byte, Character, Short, Date
		//everything else is not written at all
		
		if (value == null)
		{
			// A null value is just the header int 0, with no payload.
			out.writeInt (createTypeAndLength ((byte) 0x00, 0));
		}
		else if (value instanceof ByteArray || value instanceof byte[])
		{
			byte[] bytes;
			
			if (value instanceof ByteArray)
				bytes = ((ByteArray) value).getBytes ();
			else //byte[]
				bytes = (byte[]) value;
			
			// ByteArray and byte[] share tag 0x0C, so the reader always returns a plain byte[].
			// This branch must come before the isArray test, because a byte[] is an array but
			// cannot be cast to Object[].
			out.writeInt (createTypeAndLength ((byte) 0x0C, bytes.length));
			
			out.write (bytes);
		}
		else if (value.getClass ().isArray ())
		{
			// Any other array is cast to Object[], so primitive arrays such as int[] throw
			// ClassCastException. The element count goes in the header, and each element follows
			// recursively, nested arrays included.
			Object[] values = (Object[]) value;
			
			out.writeInt (createTypeAndLength ((byte) 0x01, values.length));
			
			for ( int i = 0; i < values.length; i++ )
			{
				writeToDataOutput (out, values [i]);
			}
		}
		else if (value instanceof String)
		{
			byte[] bytes = null;

			try
			{
				bytes = ((String) value).getBytes ("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				bytes = ((String) value).getBytes ();
			}

			// The length is the UTF-8 byte count, not the char count; "ča" is 3 bytes, giving
			// header 0x02000003.
			out.writeInt (createTypeAndLength ((byte) 0x02, bytes.length));

			out.write (bytes);
		}
		else if (value instanceof Integer)
		{
			out.writeInt (createTypeAndLength ((byte) 0x03, 4)); //length is not used in this context

			out.writeInt (((Integer) value).intValue ());
		}
		else if (value instanceof Long)
		{
			out.writeInt (createTypeAndLength ((byte) 0x04, 8)); //length is not used in this context

			out.writeLong (((Long) value).longValue ());
		}
		else if (value instanceof Double)
		{
			out.writeInt (createTypeAndLength ((byte) 0x05, 8)); //length is not used in this context

			out.writeDouble (((Double) value).doubleValue ());
		}
		else if (value instanceof Float)
		{
			out.writeInt (createTypeAndLength ((byte) 0x06, 4)); //length is not used in this context

			out.writeFloat (((Float) value).floatValue ());
		}
		else if (value instanceof Boolean)
		{
			// Boolean, Byte, Character and Short carry their value inside the length field and
			// write no payload. Boolean true gives 0x07000001, and Byte -1 masks to 0xFFFFFF,
			// which the reader's low-8-bit cast turns back into -1.
			out.writeInt (createTypeAndLength ((byte) 0x07, ((Boolean) value).booleanValue ()? 1 : 0));
		}
		else if (value instanceof Byte)
		{
			out.writeInt (createTypeAndLength ((byte) 0x08, ((Byte) value).byteValue ()));
		}
		else if (value instanceof Character)
		{
			out.writeInt (createTypeAndLength ((byte) 0x09, ((Character) value).charValue ()));
		}
		else if (value instanceof Short)
		{
			out.writeInt (createTypeAndLength ((byte) 0x0A, ((Short) value).shortValue ()));
		}
		else if (value instanceof Date)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMddd");

			// The length 8 in this header is not read back; the reader consumes the writeUTF
			// string instead.
			out.writeInt (createTypeAndLength ((byte) 0x0B, 8));

			out.writeUTF (dateFormat.format ((Date) value));
		}
	}
	
	public static Object readFromDataInput (DataInput in) throws IOException
	{
		int typeAndLength = in.readInt ();
		
		int length = typeAndLength & 0x00FFFFFF;
		// Shifting and then masking isolates the top byte whatever the sign of the int; 0x0C000010
		// yields type 0x0C and length 16.
		byte type = (byte) ((typeAndLength >> 24) & 0xFF);
		
		switch ( type )
		{
			case 0x00: //null
				return null;
			case 0x0C: //byte[]
			{
				// The allocation size comes straight from the header, so it is at most 16,777,215
				// bytes.
				byte[] retval = new byte [length];
				
				in.readFully (retval);
				
				return retval;
			}
			case 0x02: //String
			{
				byte[] bytes = new byte [length];
				
				in.readFully (bytes);
				
				String retval = null;
				
				try
				{
					retval = new String (bytes, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					retval = new String (bytes);
				}
				
				return retval;
			}
			case 0x03: //Integer
				return new Integer (in.readInt ());
			case 0x04: //Long
				return new Long (in.readLong ());
			case 0x05: //Double
				return new Double (in.readDouble ());
			case 0x06: //Float
				return new Float (in.readFloat ());
			case 0x07: //Boolean
				// Only a length of exactly 1 reads as true; any other value reads as false.
				return new Boolean (length == 1);
			case 0x08: //Byte
				return new Byte ((byte) (length & 0xFF));
			case 0x09: //Character
				return new Character ((char) (length & 0xFFFF));
			case 0x0A: //Short
				// The low 16 bits are cast back, which restores negatives: 0xFFFFFF becomes
				// 0xFFFF, which becomes -1.
				return new Short ((short) (length & 0xFFFF));
			case 0x0B: //Date
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyyMMdd");
				
				try
				{
					// readUTF has already consumed the string when parsing fails, so the null
					// result leaves the stream aligned on the next value.
					return dateFormat.parse (in.readUTF ());
				}
				catch (ParseException e)
				{
					//date parse error - return null
					return null;
				}
			}
			case 0x01: //array of objects
			{
				// The header length is the element count, and each element carries its own header.
				Object[] values = new Object [length];
				
				for ( int i = 0; i < values.length; i++ )
				{
					values [i] = readFromDataInput (in);
				}
				
				return values;
			}
		}
		
		
		//return null by default, as some unknown type
		//has been sent over the DataInput/DataOutput stream
		return null;
	}
	
	
	//returns int containing the type and length of the object
	//highest order byte is treated as type (0x00 to 0xFF), and
	//lowest 3 bytes as length (0x000000 to 0xFFFFFF)
	public static int createTypeAndLength (byte type, int length)
	{
		// The byte is promoted with sign extension, but the shift pushes the extended bits out, so
		// 0x0C gives 0x0C000000. The length keeps only its low 24 bits: 0x01000005 becomes 5 and
		// -1 becomes 0xFFFFFF.
		return (type << 24) | (0x00FFFFFF & length);
	}

	
	/**
	 * Sets every byte of keyBytes, in place, to odd parity as used for DES keys. The parity of
	 * bits 7..1 decides bit 0: 0x02 has one high bit set, so bit 0 is cleared and the byte stays
	 * 0x02, while 0x00 becomes 0x01.
	 */
	public static void setParity (byte[] keyBytes)
	{
		for (int i = 0; i < keyBytes.length; i++)
		{
			int value = (keyBytes[i] & 0xFF) >> 1;

			int count = 0;

			while ( value > 0 )
			{
				if ((value & 0x01) != 0)
				{
					// count flips on every set bit, so it ends as 1 when bits 7..1 contain an odd
					// number of ones.
					count = count != 0 ? 0 : 1;
				}

				value = value >> 1;
			}

			if (count != 0)
			{
				keyBytes[i] = (byte) (keyBytes[i] & 0xFE);
			}
			else
			{
				keyBytes[i] = (byte) (keyBytes[i] | 0x01);
			}
		}

	}
	
	public static Object getProvider (RemotingUtils context, Class A_Class)
	{
		// Returns the application context if it is an A_Class, otherwise context if it is,
		// otherwise null; a null context throws NullPointerException here.
		RemotingUtils context2 = context.getApplicationContext();

		if (A_Class.isInstance(context2))
		{
			return A_Class.cast(context2);
		}
		
		if (A_Class.isInstance(context))
		{
			return A_Class.cast(context);
		}

		return null;
	}
	
	/**
	 * Metoda vraca byte[] vrijednost za bilo koje primitne tipove podataka.
	 */
	static public byte[] arrayToByteArray (Object values[])
	{

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream (2048);
		ObjectOutputStream out = null;
		try
		{
			// ObjectOutputStream writes its stream header at construction, so even an empty array
			// yields those bytes. The result must be read with ObjectInputStream calls whose types
			// match the values, in the same order.
			out = new ObjectOutputStream (byteArrayOutputStream);

			for (Object value : values)
			{
				try
				{
					if (value instanceof Boolean)
					{
						Boolean b = (Boolean) value;
						out.writeBoolean (b.booleanValue ());
					}
					else if (value instanceof Character)
					{
						Character c = (Character) value;
						out.writeChar (c.charValue ());
					}
					else if (value instanceof Double)
					{
						Double d = (Double) value;
						out.writeDouble (d.doubleValue ());
					}
					else if (value instanceof Float)
					{
						Float f = (Float) value;
						out.writeFloat (f.floatValue ());
					}
					else if (value instanceof Integer)
					{
						Integer i = (Integer) value;
						out.writeInt (i.intValue ());
					}
					else if (value instanceof Long)
					{
						Long l = (Long) value;
						out.writeLong (l.longValue ());
					}
					else if (value instanceof Short)
					{
						Short s = (Short) value;
						out.writeShort (s.shortValue ());
					}
					else if (value instanceof ByteArray)
					{
						// A ByteArray is written as its int length followed by its raw bytes.
						ByteArray byteArray = (ByteArray) value;
						int intValue = byteArray.getLength ();
						out.writeInt (intValue);
						out.write (byteArray.getBytes ());
					}

					else if (value instanceof String)
					{
						String string;
						// A blank or whitespace-only string is written as the text <null>.
						if (value == null || ((String) value).trim ().length () == 0)
						{
							string = new String ("<null>");
						}
						else
						{
							string = value.toString ();
						}
						out.writeUTF (string);
					}
					else
					{
						String string;
						// Null elements are written as <null> and unlisted types as their toString
						// text. A reader therefore cannot tell a null from a blank string or the
						// literal text.
						if (value == null)
						{
							string = new String ("<null>");
						}
						else
						{
							string = value.toString ();
						}
						out.writeUTF (string);
					}
				}
				catch (IOException e)
				{
					if (AppFlags.debugEnabled)
					{
						Log.error ("UTILS_ARRAYS", e.getMessage (), e);
					}
					// The rethrow reaches the outer IOException handler, so any write failure,
					// including writeUTF's 65535-byte limit, makes the method return null.
					throw e;
				}
			}
			// Primitive writes sit in ObjectOutputStream's block-data buffer until flushed, so
			// this flush must come before toByteArray or the tail would be missing.
			out.flush ();
			byteArrayOutputStream.flush ();
			byte[] byteArray = byteArrayOutputStream.toByteArray ();
			if (AppFlags.debugEnabled)
			{
				Log.d ("UTILS_ARRAYS", "End of writing. byteArrayOutputStream.size=" + byteArrayOutputStream.size () + " buffer.length=" + byteArray.length);
			}
			return byteArray;
		}
		catch (StreamCorruptedException e)
		{
			if (AppFlags.debugEnabled)
			{
				Log.error ("UTILS_ARRAYS", e.getMessage (), e);
			}
			return null;
		}
		catch (IOException e)
		{
			if (AppFlags.debugEnabled)
			{
				Log.error ("UTILS_ARRAYS", e.getMessage (), e);
			}
			return null;
		}
		finally
		{
			// Both streams are closed with close errors ignored; the result array has already been
			// taken at this point.
			try
			{
				if (out != null)
				{
					out.close ();
				}

			}
			catch (IOException e)
			{
			}
			try
			{
				byteArrayOutputStream.close ();
			}
			catch (IOException e)
			{
			}
		}
	}

	static public ObjectInputStream arrayToObjectInputStream (Object values[])
	{
		byte[] byteArray = arrayToByteArray (values);
		ObjectInputStream inputStream;
		try
		{
			// The ObjectInputStream constructor reads the stream header, so a returned stream is
			// positioned at the first value written by arrayToByteArray.
			inputStream = new ObjectInputStream (new ByteArrayInputStream (byteArray));
			return inputStream;
		}
		catch (StreamCorruptedException e)
		{
			if (AppFlags.debugEnabled)
			{
				Log.error ("UTILS_ARRAYS", e.getMessage (), e);
			}
			return null;
		}
		catch (IOException e)
		{
			if (AppFlags.debugEnabled)
			{
				Log.error ("UTILS_ARRAYS", e.getMessage (), e);
			}
			return null;
		}
	}

	/**
	 * Returns length of an array supplied as parameter or zero is <code>a</code>
	 * is <b>null</b> reference.
	 * 
	 * @param a Array
	 * @return Length of the array
	 */
	static public int nullSafeLength (Object[] a)
	{
		return (a == null? 0 : a.length);
	}
	
	/**
	 * Returns supplied array if argument is not <b>null</b> reference, otherwise
	 * returns empty array.
	 * 
	 * @param a Array
	 * @return The array or empty array if it was a <b>null</b> reference.
	 */
	static public Object[] nullToEmpty (Object[] a)
	{
		return (a == null? new Object[0] : a);
	}	
	
	/**
	 * Returns the array contents as text; the elements are only listed
	 * when debugging is enabled.
	 */
	static public String toString (Object[] a)
	{
		// When debugging is off, the result is always "[]". With it on, {1, {2,3}, null} gives
		// "[1,[2,3],null]", with nested Object[] elements expanded recursively.
		StringBuffer sb = new StringBuffer ();

		sb.append ('[');

		if (AppFlags.debugEnabled)
		{
			if (nullSafeLength (a) != 0)
			{
				for (int i = 0; i < a.length; i++)
				{
					Object o = a[i];
					if (o == null || !(o instanceof Object[]))
					{
						sb.append (o + ",");	
					}
					else
					{
						sb.append (toString ((Object[]) o) + ",");
					}
					
				}
				// Drops the trailing comma; this runs only after at least one element has been
				// appended.
				sb.deleteCharAt (sb.length () - 1);
			}
		}
		sb.append (']');

		return sb.toString ();
	}	
	
	public static String getCertificateFingerprint (Certificate cert) throws NoSuchAlgorithmException
	{
        if (cert != null)
        {        	
	    	MessageDigest md = MessageDigest.getInstance("SHA-256");
	        // Hashes the public key's encoded form rather than the whole certificate, giving 32
	        // bytes, or 64 uppercase hex chars.
	        byte[] digest = md.digest(cert.getPublicKey().getEncoded());
	
	        return byteArrayToHexString(digest);
        }
        
        return null;
	}

	/**
	 * Formats the date as day.month.year in the given time zone.
	 * 
	 * @param date Date to convert into string.
	 * @param timeZone Time zone for the result date.
	 * @return String representation of the date in form dd.mm.yyyy.
	 * Example: date 01.01.2011 would be returned as string 01.01.2011.
	 */
	static public String dateToDateString (Date date, TimeZone timeZone)
	{
		if (date == null) return null;
		
		// Calendar months count from zero, hence the +1 below.
		Calendar calendarInstance = Calendar.getInstance (timeZone);
		calendarInstance.setTime (date);
		
		// 5 March 2011 gives "05.03.2011". The year is not padded, so year 999 gives "999".
		return (RemotingUtils.prependZero (Integer.toString (calendarInstance.get (Calendar.DAY_OF_MONTH))) + "."
				+ RemotingUtils.prependZero (Integer.toString (calendarInstance.get (Calendar.MONTH) + 1)) + "."
				+ calendarInstance.get (Calendar.YEAR));
	}
	
	/**
	 * Formats the time as hour:minute:second (without zero padding)
	 * in the given time zone.
	 */
	static public String dateToTimeString (Date date, TimeZone timeZone)
	{
		if (date == null) return null;
		
		Calendar calendarInstance = Calendar.getInstance (timeZone);
		calendarInstance.setTime (date);
		
		// No zero padding is applied, so 09:05:03 gives "9:5:3".
		return (calendarInstance.get (Calendar.HOUR_OF_DAY) + ":"
				+ calendarInstance.get (Calendar.MINUTE) + ":"
				+ calendarInstance.get (Calendar.SECOND));
	}
	
	static public String dateToString (Date date, TimeZone timeZone)
	{
		// A null date makes both halves null, which StringBuilder appends as "null null".
		return 	new StringBuilder ().append (dateToDateString (date, timeZone)).append (" ").append (dateToTimeString (date, timeZone)).toString ();
	}
	
	public static String prependZero (String x)
	{
		// Only single-character strings are padded; "" is returned unchanged.
		if (x.length () == 1)
			return "0" + x;
		return x;
	}	
	
	public static String calculateMacInput (int mac_size, String timestamp, Object[] parameters) {
		// Returns mac_size decimal digits taken from a SHA-1 digest of the timestamp and then the
		// parameters. Since the digest has 20 bytes, mac_size must be 0..40; a negative size, or
		// SHA-1 being unavailable, returns null.
		if (mac_size < 0)
			return null;

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		// The timestamp is wrapped in an array so it follows the same rules as the parameters
		// (null hashes as "null"), and it is always hashed first.
		calculateMacInput(new Object[] { timestamp }, md, 1);
		
		calculateMacInput(parameters, md, 1);
		
		byte[] shaBa = md.digest();

		return calculateMacInput(shaBa, mac_size);
		
	}

	public static void calculateMacInput (Object[] parameters_for_mac,MessageDigest md, int callLevel)
	{

		// Values are fed in with no separators or type markers, so {"ab","c"} and {"abc"} produce
		// the same digest.
		for (int i = 0; i < RemotingUtils.nullSafeLength (parameters_for_mac); i++) {
			if (parameters_for_mac[i] == null) {
				md.update("null".getBytes());
				if (AppFlags.debugEnabled) {
					Log.d("UTILS_HASH",
							fillString("", callLevel, '-', true) + " null");
				}
			} else {
				if (parameters_for_mac[i].getClass().isArray() == true) {
					// Nested arrays must be Object[] and are flattened into the same digest;
					// callLevel only sets the indentation of the log lines.
					calculateMacInput(
							(Object[]) (parameters_for_mac[i]),
							md, callLevel + 1);
				} else if (parameters_for_mac[i] instanceof ByteArray) {
					md.update(((ByteArray) parameters_for_mac[i]).getBytes());
				} else if (parameters_for_mac[i] instanceof CharArray) {
					md.update(CharArray
							.toByteArray((CharArray) parameters_for_mac[i]));
				} else {
					// Other values hash the low 8 bits of each char of their toString text.
					md.update(RemotingUtils.treatStringAsISOLatin1(parameters_for_mac[i].toString()));
					if (AppFlags.debugEnabled) {
						Log.d("UTILS_HASH",
								fillString("", callLevel, '-', true)
										+ " "
										+ parameters_for_mac[i].toString());
					}
				}
			}
		}
	}
	public static String calculateMacInput(byte[] shaBa, int mac_size) {
		byte[] buf = new byte[mac_size];

		int indBuf = 0;
		// The number of groups is ceil(mac_size / 10): 6 gives 1, 11 gives 2, and 0 gives 1 group
		// that writes nothing, so the result is "".
		for (int i = 0; i < (1 + ((mac_size - 1) / 10)); i++) {

			// 5 bytes of the digest give up to 10 decimal digits
			long value = 0;
			for (int j = 0; j < 5; j++) {
				value <<= 8;
				// Five digest bytes read big-endian give a value below 2^40, which has up to 13
				// digits; only its 10 lowest digits are used.
				value |= (shaBa[i * 5 + j] & 0xff);
			}

			for (int j = 0; j < 10 && indBuf < mac_size; j++) {
				// Digits are emitted least significant first; value 1234567 with mac_size 6 gives
				// "765432".
				buf[indBuf++] = (byte) ('0' + value % 10);
				value /= 10;
			}
		}

		String retVal = null;
		try {
			// buf contains only ASCII digits, so decoding it as UTF-8 yields exactly those digits.
			retVal = new String(buf, "UTF-8");
		} catch (Exception e) {
		}
		if (AppFlags.debugEnabled) {
			Log.d("UTILS_HASH", "calculateMacInput retval = : " + retVal);
		}
		return retVal;
	}	
	
	public static byte hexCharToByte (char A_ch)
	{
		// The char is reduced to its low byte before the range checks; 'b' gives 11, 'F' gives 15,
		// and a non-hex char gives -1.
		int i = 0xFF & A_ch;
		if (48 <= i && i <= 57)
		    return (byte)(i - 48);
		if (97 <= i && i <= 102)
		    return (byte)(i + 10 - 97);
		if (65 <= i && i <= 70)
		    return (byte)(i + 10 - 65);
		else
		    return (byte)-1;		
	}	
	
	public static char nibbleToHexChar (int nibble) {
		
		char val;
		// Output is uppercase and expects a nibble from 0 to 15; 10 gives 'A'.
		if (nibble > 9)
			val = (char)(65 + (nibble - 10));
		else
			val = (char)(48 + nibble);
		
		return val;
	}
	
	public static String byteArrayToHexString (byte[] value) {
		// A null input gives ""; {0x0F, 0xA0} gives "0FA0".
		StringBuffer res = new StringBuffer(value != null ? value.length << 1 : 0);
		for (int i = 0; value != null && i < value.length; i++) {
			int bi = 0xFF & value[i];
			res.append(RemotingUtils.nibbleToHexChar((0xF0 & bi) >> 4));
			res.append(RemotingUtils.nibbleToHexChar(0x0F & bi));
		}
		return res.toString();
	}	
	
    public static byte[] hexStringToByteArray (String A_Value)
    {
        // An odd-length input gets a leading "0", so "ABC" becomes "0ABC" and then {0x0A, 0xBC}.
        if (A_Value.length () % 2 == 1)
            A_Value = "0" + A_Value;
        int l = A_Value.length ();
        byte bRet[] = new byte [(l + 1) / 2];
        for (int i = 0; i < l; i++)
            bRet[i / 2] = (byte)(RemotingUtils.hexCharToByte(A_Value.charAt(i++)) << 4 | RemotingUtils.hexCharToByte(A_Value.charAt(i)));

        return bRet;
    }
    
	public static String longToHexString (long value) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			// Bytes are taken from the most significant end, so the result is always 16 chars; 255
			// gives "00000000000000FF".
			int bi = (int) (0xFFl & (value >>> ((7 - i) << 3))); // >>> - pomak bez predznaka
			res.append(RemotingUtils.nibbleToHexChar((0xF0 & bi) >> 4));
			res.append(RemotingUtils.nibbleToHexChar(0x0F & bi));
		}
		return res.toString();
	}

	public static byte[] treatStringAsISOLatin1 (CharSequence A_String)
	{
		int l = A_String.length ();
		byte bRet[] = new byte [l];
		for (int i = 0; i < l; i++)
			bRet[i] = (byte)A_String.charAt(i);

		return bRet;
	}    	
	
	public static String emptyStringToNull (String stringInput, boolean doTrim)
	{
		// A null or whitespace-only input gives null; with doTrim false, surrounding whitespace is
		// kept.
		if (stringInput == null || stringInput.trim ().length () == 0)
			return null;
		else
			return doTrim ? stringInput.trim () : stringInput;
	}	
	
	/**
	 * Pomocna metoda za punjenje string-a s lijeve strane znakom '-'
	 *
	 * @param A_s : inicijalni string
	 * @param totalLength : duljina stringa kojeg zelimo dobiti
	 * @return string popunjen s lijeve strane do zadane duljine
	 */
	public static String fillString (String A_s, int totalLength,
			char padding, boolean countFromRight)
	{
		// A_s is returned unchanged when it already reaches totalLength. With "" the result is
		// totalLength dashes, which calculateMacInput's logging uses to show nesting depth.
		int l = totalLength - A_s.length ();

		if (l <= 0)
			return A_s;

		StringBuffer b = new StringBuffer(l);

		for (int i = 0; i < l; i++)
			b.append ('-');

		return b.toString() + A_s;
	} // fillString

}
