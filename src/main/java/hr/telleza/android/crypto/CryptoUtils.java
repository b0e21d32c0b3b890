package hr.telleza.android.crypto;

import app.codec.Log;
import app.remoting.util.RemotingUtils;

import hr.telleza.android.AppFlags;
import hr.telleza.android.utils.ByteArray;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils
{
    private static Random random;

    static {
    	try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			random = new SecureRandom();
		}
    }
    /**
     * @param toEncrypt cleartext
     * @return the original array with some random data padded at the end
     *         so result length is a multiple of 16
     */
    public static byte[] padWithRandom(byte[] toEncrypt)
    {
        int size = toEncrypt.length + 16 - toEncrypt.length % 16;

        byte[] res = new byte[size];
        random.nextBytes(res);
        System.arraycopy(toEncrypt, 0, res, 0, toEncrypt.length);
        return res;
    }

    /**
     * Generates two random keys, each built from two random longs.
     */
    public static byte[][] generateRandomKeys() 
    {
        long    number    = random.nextLong();
        long    addNum    = random.nextLong();
        long    number2   = random.nextLong();
        long    addNum2   = random.nextLong();
  
        byte[] seedBa = RemotingUtils.hexStringToByteArray(RemotingUtils.longToHexString(number));
        byte[] addToSeedBa = RemotingUtils.hexStringToByteArray(RemotingUtils.longToHexString(addNum));
        
        byte[] serverKey = ByteArray.concat(seedBa, addToSeedBa);
        
        byte[] seedBa2 = RemotingUtils.hexStringToByteArray(RemotingUtils.longToHexString(number2));
        byte[] addToSeedBa2 = RemotingUtils.hexStringToByteArray(RemotingUtils.longToHexString(addNum2));
        byte[] clientKey = ByteArray.concat(seedBa2, addToSeedBa2);
       
		return new byte[][] {serverKey, clientKey};
	}

    /**
     * SHA-1 of the ISO Latin-1 bytes of the value, returned as the first
     * 8 bytes followed by the next 8 bytes of the hash.
     */
    public static byte[] sha1Key(String value) {
        try {
            MessageDigest dig = MessageDigest.getInstance("SHA-1");
            dig.update(RemotingUtils.treatStringAsISOLatin1(value));
            byte[] hash = dig.digest();

            return ByteArray.concat ( ByteArray.subarray(hash,0,8), 
                                      ByteArray.subarray(hash,8,8) 
                                    );
        }
        catch (NoSuchAlgorithmException e) {
            Log.error("CRYPTO_UTILS",e.getMessage(),e);
        }
        return null;
    }

    public static byte[] sha1Truncated(String value) 
    {
        try {
            MessageDigest dig = MessageDigest.getInstance("SHA-1");
            dig.update(RemotingUtils.treatStringAsISOLatin1(value));
            byte[] hash = dig.digest();

            return ByteArray.subarray(hash,0,16);
        }
        catch (NoSuchAlgorithmException e) {
            Log.error("CRYPTO_UTILS",e.getMessage(),e);
        }
        return null;
    }

    /**
     * Encrypt data using AES (ECB).
     *
     * @param key spec
     * @param data spec
     * @return encrypted data buffer
     */
    public static byte[] aesEncrypt(byte[] key, byte[] data) {
    	return aesEncrypt(key, data, false);
    }

    public static byte[] aesEncrypt(byte[] key, byte[] data, boolean pad) {
        try {
        	Cipher cipher = null;
        	if (pad) {
    	        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        	}
        	else {
    	        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        	}
	        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
	        return cipher.doFinal(data);
        }
        catch ( Exception e ) {
        	throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt data using AES (ECB).
     *
     * @param key spec
     * @param enc encrypted data
     * @return decrypted data buffer
     */
    public static byte[] aesDecrypt(byte[] key, byte[] enc) {
    	return aesDecrypt(key, enc, false);
    }
    public static byte[] aesDecrypt(byte[] key, byte[] enc, boolean pad) {
        try {
        	Cipher cipher = null;
        	if (pad) {
    	        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        	}
        	else {
    	        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        	}
	        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
	        return cipher.doFinal(enc);
        }
        catch ( Exception e ) {
        	throw new RuntimeException(e);
        }
    }

    /**
     * Expands DES 128 bit key to 192 bit key. Source key remains unchanged.
     * @param key
     * @return array of 192 bits
     */
    private static byte[] expandDesKey(byte[] key) 
    {
    	if(key.length != 16)
    		throw new RuntimeException("3DES key must be 128 bits length");
    	
    	byte[] res = new byte[24];
    	System.arraycopy(key, 0, res, 0, key.length);
    	System.arraycopy(key, 0, res, 16, 8);
    	
    	return res;
    }
    
    /**
     * Encrypt data using 3DES (ECB, no padding).
     *
     * @param key spec
     * @param data spec
     * @return encrypted data buffer with same size
     */
   public static byte[] desEncrypt(byte[] key, byte[] data) {
    	return desEncrypt(key, data, false);
    }
    public static byte[] desEncrypt(byte[] ekey, byte[] data, boolean pad) {
    	byte[] key = expandDesKey(ekey);
        try {
        	Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
	        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
	        return cipher.doFinal(data);
        }
        catch ( Exception e ) {
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * Decrypt data using 3DES (ECB, no padding).
     *
     * @param key spec
     * @param data encrypted data buffer
     * @return decrypted data buffer 
     */
   public static byte[] desDecrypt(byte[] key, byte[] data) {
    	return desDecrypt(key, data, false);
    }
    public static byte[] desDecrypt(byte[] ekey, byte[] data, boolean pad) {
    	byte[] key = expandDesKey(ekey);
        try {
        	Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
	        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
	        return cipher.doFinal(data);
        }
        catch ( Exception e ) {
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * Fills the given buffer with random bytes.
     *
     * @param seed buffer to fill
     */
    public static void fillRandom(byte[] seed) {
    	random.nextBytes(seed);
    }

    
    public static byte[] rsaEncrypt ( byte[] enc, String m, String pExp ) {
    	try {		
            RSAPublicKeySpec rsaPub = new RSAPublicKeySpec(new BigInteger(m,16), new BigInteger(pExp, 16));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(rsaPub));
            return cipher.doFinal(enc);
    	} catch ( Exception e ) {
    		if (AppFlags.debugEnabled) { 
    			e.printStackTrace();
    		}
    	}
    	return null;
    }

}
