/*
 * Turns the check2 response into a stored token. It parses the token from the response outputs for
 * the given algorithm and unlocks it with the password, deriving keys through KeyProvider. It then
 * installs the token in the store, re-locks it with keys from the store itself, saves its fixed
 * and volatile data, and unlocks it again for use.
 */
package hr.telleza.android.activation;

import app.codec.Log;
import app.remoting.util.ValueBag;
import hr.telleza.android.AppContract;
import hr.telleza.android.AppFlags;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.task.Task;
import hr.telleza.android.token.Token;
import hr.telleza.android.utils.CharArray;

/**
 * Reads the token from the check2 response, unlocks it with the
 * password through {@link KeyProvider} and stores it.
 */
final class TokenCheckTask extends Task {

	private CharArray password;
	/**
	 * Package-visible so KeyProvider can call its generateKey.
	 */
	AppContract tokenStore;
	/**
	 * Package-visible because KeyProvider passes it in place of the nonce argument.
	 */
	String label;
	private int algorithm;

	TokenCheckTask(AppContract api, CharArray password, String label, int algorithm) {
		this.password = password;
		this.tokenStore = api;
		this.label = label;
		this.algorithm = algorithm;
	}

	@Override
	public final void execute(ValueBag params) {
		Token token = null;
		try {
			OpenResponse response = (OpenResponse) params.getEntry("hr.telleza.android.REMOTING_RESPONSE");
			token = Token.readTokenFromArray(response.outputs, this.algorithm);
			if (AppFlags.debugEnabled)
				Log.debug("TASK_CHECK2", token.toString());
			KeyProvider provider = new KeyProvider(this);
			token.unlockWithPin(this.password, provider);
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error("TASK_CHECK2", e.getMessage(), e);
			// Parse or unlock failures return 1005 before anything reaches the store.
			this.status = 1005;
			if(e.getMessage() != null) this.message = e.getMessage();
			return;
		}

		try {
			this.tokenStore.setCrypto(token);
			token.lockWithPin(password, tokenStore);
			this.tokenStore.saveTokenFixedData();
			this.tokenStore.saveTokenVolatileData();
			token.unlockWithPin(password, tokenStore);
			this.status = 0;
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error("TASK_CHECK2", e.getMessage(), e);
			// Storage failures give 1011, and the crypto is cleared so the store does not keep a
			// half-saved token.
			this.status = 1011;
			if(e.getMessage() !=null) this.message = e.getMessage();
			this.tokenStore.setCrypto(null);
		}
	}
}
