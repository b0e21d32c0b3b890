package hr.telleza.android.token.protocol;

/**
 * Interface used for getting HMAC key.
 */
public interface HmacKeyHandler {
	/**
	 * @return key in binary form
	 */
	public byte[] getKey();
}
