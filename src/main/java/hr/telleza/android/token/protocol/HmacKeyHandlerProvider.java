package hr.telleza.android.token.protocol;

/**
 * Interface that provides HMAC key handler from some source.
 */
public interface HmacKeyHandlerProvider {
	/**
	 * @return <code>HMACKeyHandler</code> for getting key, or <code>null</code>
	 *         if none is available.
	 */
	public HmacKeyHandler getHMACKeyHandler();
}
