/*
 * Contract for producing a key of a given length from a mode, a PIN and a user id.
 */
package hr.telleza.android.crypto;

import hr.telleza.android.utils.CharArray;

public interface KeyGenerator {

	byte[] generateKey(int mode, CharArray pin, String userId, int length);

}
