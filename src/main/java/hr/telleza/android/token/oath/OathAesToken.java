/*
 * Encrypts and decrypts each slot's secret in place with AES through CryptoUtils. These slots hold
 * no IV. applyKey records each secret's unpadded length, pads the secret with random bytes and
 * encrypts it, while verifyKey decrypts it and trims it back to that length. Each replaced buffer
 * is zeroed, and the key array is zeroed once all slots are done, so the caller's array holds only
 * zeros afterwards.
 */
package hr.telleza.android.token.oath;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.utils.ByteArray;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Arrays;

/**
 * Extension of OathToken that stores secret keys using AES algorithm.
 */
public final class OathAesToken extends OathToken {

	
//---------------------------------------------------------------------------
//
// CONSTRUCTORS
//
//---------------------------------------------------------------------------	
	
	public OathAesToken(ObjectInput s) throws IOException, ClassNotFoundException
	{
		// Building the token from the stream is left entirely to OathToken.
		super(s);
	}
		
	

//---------------------------------------------------------------------------
//
// PUBLIC METHODS
//
//---------------------------------------------------------------------------

	/**
	 * Encrypts secret keys using AES algorithm.
	 * @param key AES encryption key
	 * @return true
	 */
	@Override
	public final boolean applyKey(byte[] key)
	{
		for (int i=0; i < slots.size(); i++) {
		    SlotData slot = (SlotData)slots.elementAt(i);
		    if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_AES", "secret "+i+" before encrypt");
			}
		    // A positive length is kept; otherwise the current, unpadded length is stored so that
		    // verifyKey can remove the random padding.
		    if (slot.secretLength <= 0)
		    	slot.secretLength = slot.secret.length;
	    	byte[] temp = CryptoUtils.padWithRandom(slot.secret);
			Arrays.fill(slot.secret, (byte)0);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_AES", "secret "+i+" before encrypt after padding");
			}
			// The padded copy is encrypted, and the line after it wipes that copy.
			slot.secret = CryptoUtils.aesEncrypt(key, temp, false);
			Arrays.fill(temp, (byte)0);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_AES", "secret "+i+" after encrypt "+RemotingUtils.byteArrayToHexString(slot.secret));
			}
		}
		// The key is wiped only after the loop, because every slot needs it.
		Arrays.fill(key, (byte)0);
		return true;
	}
	
	/**
	 * Decrypts secret keys using AES algorithm.
	 * @param key AES encryption key
	 */
	@Override
	public final boolean verifyKey(byte[] key)
	{
		for (int i=0; i < slots.size(); i++) {
		    SlotData slot = (SlotData)slots.elementAt(i);
		    if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_AES", "secret "+i+" before decrypt "+RemotingUtils.byteArrayToHexString(slot.secret));
			}
			// The result still carries the random padding added by applyKey.
			byte[] temp = CryptoUtils.aesDecrypt(key, slot.secret);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_AES", "secret "+i+" after decrypt before trim");
			}
			// With a secretLength of 16, only bytes 0 to 15 survive and the padded buffer is
			// zeroed. A length of zero or less leaves the buffer untrimmed.
			if (slot.secretLength > 0) {
				byte[] secret = ByteArray.subarray(temp, 0, slot.secretLength);
				Arrays.fill(temp, (byte)0);
				temp = secret;
			}
		    // The ciphertext array is zeroed before the field points at the plaintext.
		    Arrays.fill(slot.secret, (byte)0);
			slot.secret = temp;
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_AES", "secret "+i+" after decrypt");
			}
		}
		Arrays.fill(key, (byte)0);
		return true;
	}

	@Override
	public final int getKeyLength()
	{
		// 16 bytes is the AES-128 key size.
		return 16;
	}

	
	

}
