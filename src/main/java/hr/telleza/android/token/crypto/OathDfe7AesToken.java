/*
 * Encrypts and decrypts, in place, the secret and IV of every slot with AES through CryptoUtils,
 * in place of the DES calls of OathDfe7Token. applyKey records each secret's unpadded length, pads
 * it with random bytes and encrypts it and the IV, while verifyKey decrypts both and cuts the
 * secret back to that recorded length. Each replaced plaintext or ciphertext buffer is
 * zero-filled, and so is the key array at the end, so a caller cannot use that array again after
 * either call.
 */
package hr.telleza.android.token.crypto;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.utils.ByteArray;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Arrays;

/**
 * Extension of OathDfe7Token that encrypts secret keys and initialization
 * vectors using AES algorithm.
 */
public final class OathDfe7AesToken extends OathDfe7Token {


//---------------------------------------------------------------------------
//
// CONSTRUCTORS
//
//---------------------------------------------------------------------------

	public OathDfe7AesToken(ObjectInput s) throws IOException, ClassNotFoundException
	{
		// The implicit super() runs the no-argument OathDfe7Token constructor, so the slots are
		// read from the stream only once, here.
		getStateData().readExternal(s);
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
			TokenSlot slot = (TokenSlot)slots.elementAt(i);
		    if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7_AES", "secret "+i+" before encrypt");
			}
		    // The length must be recorded before padding so that verifyKey can later drop the
		    // random tail; a length already set is kept as it is.
		    if (slot.secretLength <= 0)
		    	slot.secretLength = slot.secret.length;
	    	byte[] temp = CryptoUtils.padWithRandom(slot.secret);
			// The plaintext secret is zeroed as soon as the padded copy exists.
			Arrays.fill(slot.secret, (byte)0);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7_AES", "secret "+i+" before encrypt after padding");
			}
			slot.secret = CryptoUtils.aesEncrypt(key, temp, false);
			Arrays.fill(temp, (byte)0);

			// The IV is encrypted with the same key, but without random padding.
			temp = CryptoUtils.aesEncrypt(key, slot.iv, false);
			Arrays.fill(slot.iv, (byte)0);
			slot.iv = temp;

			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7_AES", "secret "+i+" after encrypt "+RemotingUtils.byteArrayToHexString(slot.secret));
			}
		}
		// Every slot is processed before the key is wiped, so the same bytes serve all slots.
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
			TokenSlot slot = (TokenSlot)slots.elementAt(i);
		    if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7_AES", "secret "+i+" before decrypt "+RemotingUtils.byteArrayToHexString(slot.secret));
			}
			// Unlike the IV decryption below, this call passes no third argument.
			byte[] temp = CryptoUtils.aesDecrypt(key, slot.secret);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7_AES", "secret "+i+" after decrypt before trim");
			}
			// For a 20-byte secret, secretLength is 20 and only the first 20 decrypted bytes are
			// kept. A length of zero or less keeps the whole padded plaintext.
			if (slot.secretLength > 0) {
				byte[] secret = ByteArray.subarray(temp, 0, slot.secretLength);
				Arrays.fill(temp, (byte)0);
				temp = secret;
			}
		    // The old ciphertext is zeroed before it is replaced.
		    Arrays.fill(slot.secret, (byte)0);
			slot.secret = temp;

			temp = CryptoUtils.aesDecrypt(key, slot.iv, false);
			Arrays.fill(slot.iv, (byte)0);
			slot.iv = temp;

			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7_AES", "secret "+i+" after decrypt");
			}
		}
		Arrays.fill(key, (byte)0);
		return true;
	}

	@Override
	public final int getKeyLength()
	{
		// 16 bytes is the AES-128 key size, and it is fixed whatever the slots hold.
		return 16;
	}




}
