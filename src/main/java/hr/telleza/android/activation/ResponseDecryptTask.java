/*
 * Builds the answer to the server's check1 challenge. The constructor keeps the seed without its
 * first eight characters and throws if the seed is shorter. execute takes the encrypted block from
 * the previous response and decrypts it with a key hashed from the seed. It then splits the
 * plaintext into two halves and appends the second half to a 16-byte key derived from the password
 * and nonce. It encrypts that answer under the first half and Base64-encodes the result into
 * REMOTING_ARGUMENTS, where the following check2 NetworkTask reads it.
 */
package hr.telleza.android.activation;

import app.remoting.util.ValueBag;
import hr.telleza.android.AppContract;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.crypto.ModeConstants;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.task.Task;
import hr.telleza.android.utils.Base64;
import hr.telleza.android.utils.ByteArray;
import hr.telleza.android.utils.CharArray;

import java.util.Arrays;

/**
 * Decrypts the check1 response with the seed and puts the re-encrypted
 * result as the arguments of the next request.
 */
final class ResponseDecryptTask extends Task {

	// private fields
	private CharArray password;
	private String seed;
	private String nonce;
	private AppContract context;
	private int mode;

	ResponseDecryptTask(AppContract api, String seed, CharArray password, String nonce, int mode) {
		this.password = password;
		this.seed = seed.substring(8);
		this.context = api;
		this.nonce = nonce;
		this.mode = mode;

	}

	@Override
	public final void execute(ValueBag params) {
		try {
			// Retrieve response
			OpenResponse response = (OpenResponse) params.getEntry("hr.telleza.android.REMOTING_RESPONSE");
			// The first response output must be a ByteArray. Otherwise the cast throws and the
			// task ends with status 1005.
			byte[] bsKey = ((ByteArray) response.outputs[0]).getBytes();
			byte[] encrypted = null;
			// Mode 1 uses AES with a truncated SHA-1 of the seed as its key; every other mode uses
			// DES keyed by sha1Key.
			if (this.mode != 1) {
				byte[] seedHash = CryptoUtils.sha1Key(seed);
				byte[] deciphered = CryptoUtils.desDecrypt(seedHash, bsKey);
				Arrays.fill(seedHash, (byte) 0);
				// If 32 bytes are decrypted, bytes 0-15 become the key that encrypts the answer,
				// and bytes 16-31 follow the 16-byte PIN key, giving a 32-byte answer.
				byte[][] keyParts = new byte[][]{ ByteArray.subarray(deciphered, 0, 16), ByteArray.subarray(deciphered, 16, 16) };
				Arrays.fill(deciphered, (byte) 0);
				// The same nonce is later handed to TokenCheckTask as its label, so both steps
				// derive keys from one value.
				byte[] pinKey = this.context.generateKey(ModeConstants.MODE_TWO, this.password, this.nonce, 16);
				byte[] answer = ByteArray.concat(pinKey, keyParts[1]);
				Arrays.fill(pinKey, (byte) 0);
				Arrays.fill(keyParts[1], (byte) 0);
				encrypted = CryptoUtils.desEncrypt(keyParts[0], answer);
				Arrays.fill(answer, (byte) 0);
				Arrays.fill(keyParts[0], (byte) 0);
			} else {
				byte[] sha1 = CryptoUtils.sha1Truncated(seed);
				byte[] deciphered = CryptoUtils.aesDecrypt(sha1, bsKey);
				Arrays.fill(sha1, (byte) 0);
				byte[][] keyParts = new byte[][]{ ByteArray.subarray(deciphered, 0, 16), ByteArray.subarray(deciphered, 16, 16) };
				Arrays.fill(deciphered, (byte) 0);
				byte[] pinKey = this.context.generateKey(ModeConstants.MODE_TWO, this.password, this.nonce, 16);
				byte[] answer = ByteArray.concat(pinKey, keyParts[1]);
				Arrays.fill(pinKey, (byte) 0);
				Arrays.fill(keyParts[1], (byte) 0);
				encrypted = CryptoUtils.aesEncrypt(keyParts[0], answer);
				Arrays.fill(answer, (byte) 0);
				Arrays.fill(keyParts[0], (byte) 0);
			}

			// Now merge to return OK
			params.putSerializable("hr.telleza.android.REMOTING_ARGUMENTS", new Object[]{Base64.encode(encrypted)});
			// Intermediate buffers are zero-filled once consumed; the Base64 string stored in the
			// bag is not.
			Arrays.fill(encrypted, (byte) 0);
			this.status = 0;
		} catch (Exception e) {
			// On any failure, REMOTING_ARGUMENTS is left unchanged.
			this.status = 1005;
		}
	}
}
