/*
 * Derives a key of the requested byte length from a PIN and a user id. It runs
 * RemotingUtils.pbkdf2 with an HMAC-SHA256 keyed by the PIN bytes and a salt built from the user
 * id. Instances use 1000 iterations unless they are made by create, which sets 10.
 */
package hr.telleza.android.crypto;

import app.codec.Log;
import app.remoting.util.RemotingUtils;

import hr.telleza.android.AppFlags;
import hr.telleza.android.utils.CharArray;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PinKeyDeriver implements KeyGenerator {

	private static String tag = "PIN_UTILS";
	
	private int iterations = 1000;

	private RemotingUtils storage;
	
	public PinKeyDeriver (RemotingUtils storage) {
		this.storage = storage;
	}

	/** The mode is not used: the key depends on the pin, the user id and the length only. */
	@Override
	public final byte[] generateKey(int mode, CharArray pin, String userId, int length) {
		return deriveKey(pin, userId, length);
	}

	public final byte[] deriveKey(CharArray pin, String userId, int length) { 
		if (AppFlags.debugEnabled)
			Log.warn(tag, "keySize: " + length);
		
		String currentUser = RemotingUtils.identity(userId);
		// The salt is the literal prefix "123" followed by the identity form of the user id,
		// encoded with the platform default charset.
		byte[] userBa = ("123" + currentUser).getBytes();
		byte[] pinBytes = CharArray.toByteArray(pin);
		
		byte[] derivedKey;
		try {
			// PBKDF2 with HMAC-SHA256 keyed by the PIN bytes
			Mac hmacsha256 = Mac.getInstance("HmacSHA256");
			hmacsha256.init(new SecretKeySpec(pinBytes, "HmacSHA256"));

			derivedKey = new byte[length];
			RemotingUtils.pbkdf2(hmacsha256, userBa, iterations, derivedKey, length);
		} catch (GeneralSecurityException gse) {
			// The PIN bytes are zeroed on both the failure and the success path, before throwing
			// or returning.
			Arrays.fill(pinBytes,(byte)0);
			throw new IllegalStateException("Device dos not support 'HmacSHA256' !!!", gse);
		}
		Arrays.fill(pinBytes,(byte)0);
		return derivedKey;
	}
	
	public static  PinKeyDeriver create(RemotingUtils storage, int tag) {
		PinKeyDeriver instance = new PinKeyDeriver(storage);
		instance.iterations = 10;

		return instance;
	}
}
