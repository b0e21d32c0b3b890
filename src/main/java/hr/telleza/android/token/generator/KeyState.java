/*
 * Mutable key material, IV, enabled flag and serial. DateOtpGenerator reads the serial.
 */
package hr.telleza.android.token.generator;

public final class KeyState {
	public byte[] key;
	public byte[] iv;
	public boolean enabled;
	public long serial;

	public KeyState() {
	}
}
