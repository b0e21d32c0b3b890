package hr.telleza.android.token.crypto;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.token.oath.OathToken;
import hr.telleza.android.utils.ByteArray;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Arrays;

/**
 * Extension of OathToken whose slots also hold an initialization vector.
 * Secret keys and initialization vectors are encrypted with the given key.
 */
public class OathDfe7Token extends OathToken {

	
//---------------------------------------------------------------------------
//
// CONSTRUCTORS
//
//---------------------------------------------------------------------------
	
	protected OathDfe7Token() {
	}
	
	public OathDfe7Token(ObjectInput s) throws IOException, ClassNotFoundException
	{
		getStateData().readExternal(s);
	}

	
//---------------------------------------------------------------------------
//
// PROTECTED METHODS
//
//---------------------------------------------------------------------------

	/**
	 * Encrypts secret keys and initialization vectors.
	 * @param key encryption key
	 */
	@Override
	public boolean applyKey(byte[] key)
	{
		for (int i=0; i < slots.size(); i++) {
			TokenSlot slot = (TokenSlot)slots.elementAt(i);
			if (AppFlags.debugEnabled) {
				Log.debug("OATHTOKEN_DFE7", "secret "+i+" before encrypt");
			}
			if (slot.secretLength <= 0)
				slot.secretLength = slot.secret.length;

			byte[] temp = CryptoUtils.padWithRandom(slot.secret);
			Arrays.fill(slot.secret, (byte)0);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7", "secret "+i+" before encrypt after padding");
			}
			slot.secret = CryptoUtils.desEncrypt(key, temp, false);
			Arrays.fill(temp, (byte)0);

			temp = CryptoUtils.desEncrypt(key, slot.iv, false);
			Arrays.fill(slot.iv, (byte)0);
			slot.iv = temp;
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7", "secret "+i+" after encrypt "+RemotingUtils.byteArrayToHexString(slot.secret));
			}
		}
		Arrays.fill(key, (byte)0);
		return true;
	}
	
	/**
	 * Decrypts secret keys and initialization vectors.
	 * @param key encryption key
	 */
	@Override
	public boolean verifyKey(byte[] key)
	{
		for (int i=0; i < slots.size(); i++) {
			TokenSlot slot = (TokenSlot)slots.elementAt(i);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7", "secret "+i+" before decrypt "+RemotingUtils.byteArrayToHexString(slot.secret));
			}
			byte[] temp = CryptoUtils.desDecrypt(key, slot.secret, false);
			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7", "secret "+i+" after decrypt before trim");
			}
			if (slot.secretLength > 0) {
				byte[] secret = ByteArray.subarray(temp, 0, slot.secretLength);
				Arrays.fill(temp, (byte)0);
				temp = secret;
			}
			Arrays.fill(slot.secret, (byte)0);
			slot.secret = temp;

			temp = CryptoUtils.desDecrypt(key, slot.iv, false);
			Arrays.fill(slot.iv, (byte)0);
			slot.iv = temp;

			if (AppFlags.debugEnabled){
				Log.debug("OATHTOKEN_DFE7", "secret "+i+" after decrypt");
			}
		}
		Arrays.fill(key, (byte)0);
		return true;
	}

	
//---------------------------------------------------------------------------
//
// PUBLIC METHODS
//
//---------------------------------------------------------------------------

	/**
	 * Returns instance that can deserialize static part of this token's
	 * state data (initialization vector and secrets).
	 * @return static data serializator
	 */
	@Override
	public final Externalizable getStateData()
	{
		return new FixedDataSerializer(this);
	}

	/** 
	 * Returns instance that can deserialize volatile part of this token's
	 * state data (event counters and checksums).
	 * @return volatile data serializator
	 */
	@Override
	public final Externalizable getSettingsData()
	{
		return new VolatileDataSerializer(this);
	}


}
