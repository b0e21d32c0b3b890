/*
 * Computes the check1 answer to the server nonce. It decrypts the nonce with a key derived from
 * the device ID, using AES in crypto mode 1 and DES in any other mode, and splits the result into
 * two chunks. It appends the second chunk to a PIN-derived key and encrypts that with the first
 * chunk as the key. Each intermediate key and buffer is zero-filled as soon as it has been used.
 */
package hr.telleza.android.token.client.handshake;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.crypto.ModeConstants;
import hr.telleza.android.token.client.TokenException;
import hr.telleza.android.utils.ByteArray;
import hr.telleza.android.utils.CharArray;

import java.util.Arrays;

final class Check1Handler {
    private CharArray pinChars;
    private RemotingUtils context;
    private String deviceId;
    private String sessionId;
    private int mode;

    Check1Handler(CharArray pinChars, RemotingUtils context, String deviceId, String sessionId, int mode) {
        this.pinChars = pinChars;
        this.context = context;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        // The mode is normalised by AppFlags.getCryptoMode, and computeCheck1 tests the result
        // only against 1.
        this.mode = AppFlags.getCryptoMode(mode);
    }

    final byte[] computeCheck1(byte[] nonce) throws TokenException {
        byte[] output = null;
        KeyGenerator provider = (KeyGenerator)RemotingUtils.getProvider(this.context, KeyGenerator.class);

        // This check sits outside the try, so a missing provider fails with code -1 instead of
        // being turned into 1005.
        if(provider == null)
            throw new TokenException(-1, "calling context or application must implement hr.telleza.android.crypto.TokenKeyGenerator");

        try {
            byte[] key;
            // Mode 1 uses a truncated SHA-1 key with AES. Every other mode value takes the DES
            // branch with sha1Key.
            if (this.mode == 1) {
                key = CryptoUtils.sha1Truncated(this.deviceId);
                byte[] dec = CryptoUtils.aesDecrypt(key, nonce);
                // Zeroed right away because the variable is reassigned below to hold the
                // PIN-derived key.
                Arrays.fill(key, (byte) 0);

                // The decrypted nonce yields a chunk at offset 0 and a chunk at offset 16. The
                // first later serves as the encryption key and the second as the trailing
                // plaintext.
                byte[][] chunks = new byte[][] {ByteArray.subarray(dec, 0, 16), ByteArray.subarray(dec, 16, 16)};
                Arrays.fill(dec, (byte) 0);

                // The PIN key is derived in MODE_TWO from the handshake's own session ID.
                // Check2Handler derives its key in MODE_THREE from the same ID, so both steps must
                // be given the same value.
                key = provider.generateKey(ModeConstants.MODE_TWO, this.pinChars, this.sessionId, 16);
                byte[] tmp = ByteArray.concat(key, chunks[1]);
                Arrays.fill(key, (byte) 0);
                Arrays.fill(chunks[1], (byte) 0);
                output = CryptoUtils.aesEncrypt(chunks[0], tmp);
                Arrays.fill(tmp, (byte) 0);
                Arrays.fill(chunks[0], (byte) 0);
            } else {
                key = CryptoUtils.sha1Key(this.deviceId);
                byte[] dec = CryptoUtils.desDecrypt(key, nonce);
                Arrays.fill(key, (byte) 0);

                byte[][] chunks = new byte[][] {ByteArray.subarray(dec, 0, 16), ByteArray.subarray(dec, 16, 16)};
                Arrays.fill(dec, (byte) 0);

                key = provider.generateKey(ModeConstants.MODE_TWO, this.pinChars, this.sessionId, 16);
                byte[] tmp = ByteArray.concat(key, chunks[1]);
                Arrays.fill(key, (byte) 0);
                Arrays.fill(chunks[1], (byte) 0);
                output = CryptoUtils.desEncrypt(chunks[0], tmp);

                Arrays.fill(tmp, (byte) 0);
                Arrays.fill(chunks[0], (byte) 0);
            }
        } catch (Exception e) {
            if (AppFlags.debugEnabled) {
                Log.error("Check1Handle", "check1 error", e);
            }
            // Any failure inside the try, including errors from the provider or a nonce of the
            // wrong length, becomes code 1005 with a null message. Details go only to the debug
            // log.
            throw new TokenException(1005, null);
        }
        return output;
    }
}
