/*
 * Checks that PinKeyDeriver.deriveKey gives the same key for the same PIN and user, a different
 * key when either changes, and exactly the bytes the JDK's PBKDF2WithHmacSHA256 produces for the
 * same inputs.
 */
package hr.telleza.android.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import hr.telleza.android.utils.CharArray;

import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class PinKeyDeriverTest {

    /** Same PIN and user give the same key, another PIN another key; the key is PBKDF2-HMAC-SHA256. */
    @Test
    void keyDependsOnPinAndUser() throws Exception {
        PinKeyDeriver deriver = new PinKeyDeriver(null);
        // 40 bytes take two PBKDF2 blocks.
        byte[] key = deriver.deriveKey(CharArray.valueOf("1234"), "user", 40);
        assertEquals(40, key.length);
        assertArrayEquals(key, deriver.deriveKey(CharArray.valueOf("1234"), "user", 40));
        assertFalse(Arrays.equals(key, deriver.deriveKey(CharArray.valueOf("1235"), "user", 40)));
        assertFalse(Arrays.equals(key, deriver.deriveKey(CharArray.valueOf("1234"), "other", 40)));

        // The reference uses salt "123" followed by the user name, 1000 iterations and 320 bits
        // (40 bytes times 8); matching it fixes all of these parameters.
        byte[] reference = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("1234".toCharArray(), "123user".getBytes(), 1000, 320))
                .getEncoded();
        assertArrayEquals(reference, key);
    }
}
