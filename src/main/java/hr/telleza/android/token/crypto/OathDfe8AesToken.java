/*
 * Encrypts and decrypts each slot's secret and IV in place under a 16-byte key, after the
 * constructor restores the token state from an ObjectInput. applyKey pads each secret with random
 * bytes, records its real length, and replaces the secret and IV with their AES ciphertexts.
 * verifyKey reverses this and trims the secret back to the recorded length. Both methods zero the
 * key array they are given, so a caller must not reuse it afterwards.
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

public final class OathDfe8AesToken extends OathDfe8Token {
    public OathDfe8AesToken(ObjectInput input) throws IOException, ClassNotFoundException {
        getStateData().readExternal(input);
    }

    @Override
    public final boolean applyKey(byte[] key) {
        for (int i = 0; i < slots.size(); i++) {
            final TokenSlot slot = (TokenSlot) slots.elementAt(i);

            if (AppFlags.debugEnabled)
                Log.debug("OATHTOKEN_DFE8_AES", "secret " + i + " before encrypt");

            // The length is recorded once, before padding, so that verifyKey can cut the decrypted
            // buffer back. A slot that already holds a positive length keeps it.
            if (slot.secretLength <= 0)
                slot.secretLength = slot.secret.length;

            final byte[] padWithRandom = CryptoUtils.padWithRandom(slot.secret);
            Arrays.fill(slot.secret, (byte) 0);

            if (AppFlags.debugEnabled)
                Log.debug("OATHTOKEN_DFE8_AES", "secret " + i + " before encrypt after padding");

            slot.secret = CryptoUtils.aesEncrypt(key, padWithRandom, false);
            Arrays.fill(padWithRandom, (byte) 0);

            // The IV ciphertext is computed before the old IV is zeroed, because zeroing first
            // would encrypt zeros.
            final byte[] aesEncrypt2 = CryptoUtils.aesEncrypt(key, slot.iv, false);
            Arrays.fill(slot.iv, (byte) 0);
            slot.iv = aesEncrypt2;

            if (AppFlags.debugEnabled)
                Log.debug("OATHTOKEN_DFE8_AES", "secret " + i + " after encrypt " + RemotingUtils.byteArrayToHexString(slot.secret));
        }
        Arrays.fill(key, (byte) 0);
        return true;
    }

    @Override
    public final boolean verifyKey(byte[] key) {
        for (int i = 0; i < slots.size(); i++) {
            final TokenSlot slot = (TokenSlot) slots.elementAt(i);

            if (AppFlags.debugEnabled)
                Log.debug("OATHTOKEN_DFE8_AES", "secret " + i + " before decrypt " + RemotingUtils.byteArrayToHexString(slot.secret));

            byte[] aesDecrypt = CryptoUtils.aesDecrypt(key, slot.secret);

            if (AppFlags.debugEnabled)
                Log.debug("OATHTOKEN_DFE8_AES", "secret " + i + " after decrypt before trim");

            // With no recorded length, the whole decrypted buffer, padding included, becomes the
            // secret. For example, a recorded length of 20 keeps only bytes 0 to 19.
            if (slot.secretLength > 0) {
                final byte[] subarray = ByteArray.subarray(aesDecrypt, 0, slot.secretLength);
                Arrays.fill(aesDecrypt, (byte) 0);
                aesDecrypt = subarray;
            }
            Arrays.fill(slot.secret, (byte) 0);
            slot.secret = aesDecrypt;

            final byte[] aesDecrypt2 = CryptoUtils.aesDecrypt(key, slot.iv, false);
            Arrays.fill(slot.iv, (byte) 0);
            slot.iv = aesDecrypt2;

            if (AppFlags.debugEnabled)
                Log.debug("OATHTOKEN_DFE8_AES", "secret " + i + " after decrypt");
        }
        Arrays.fill(key, (byte) 0);
        return true;
    }

    @Override
    public final int getKeyLength() {
        return 16;
    }

}
