package hr.telleza.android.activation;

import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.crypto.ModeConstants;
import hr.telleza.android.utils.CharArray;

/** Derives keys from the token store, always in the third mode and with the task's label. */
final class KeyProvider implements KeyGenerator {

	private TokenCheckTask task;

	KeyProvider(TokenCheckTask task) {
		this.task = task;
	}

	@Override
	public byte[] generateKey(int mode, CharArray pin, String nonce, int keyLength) {
		return task.tokenStore.generateKey(ModeConstants.MODE_THREE, pin, task.label, keyLength);
	}
}
