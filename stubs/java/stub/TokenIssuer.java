// Part of the stand-in for the bank's server: issues the token a check2 reply carries.
package stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues an OATH_DFE7 token (TokenType 3) in the element order the client's
 * TokenFactoryImpl.createTokenFromArray(array, 3) reads: version, serial, slot count, then per
 * slot 12 fields (slot type, check digit, algorithm, index, digits, counter, OCRA suite, secret,
 * secret length, truncation offset, IV, checksum). Three slots share the secret: type 1 HOTP
 * (6 digits, counter 0, the client's getPin), type 2 and type 3 OCRA {@link #SUITE} (the
 * client's getChallenge and getResponse). Byte values are byte[] (the JSON reply sends them
 * as "ba"), numbers Integer ("i") or Long ("l"), flags Boolean ("b"), text String.
 */
public final class TokenIssuer {
    public static final int OATH_DFE7 = 3;
    public static final String SUITE = "OCRA-1:HOTP-SHA1-6:QN08";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenIssuer() {
    }

    /** A token whose secret the client uses as it is. */
    public static Object[] issue(int tokenType, String serial, byte[] secret) throws GeneralSecurityException {
        return issue(tokenType, serial, secret, null);
    }

    /**
     * With a 16-byte key (the key the client's unlockWithPin derives, see {@link #pinKey}) the
     * secret, padded to 16-byte blocks, and the IV go out 3DES (K1 K2 K1, ECB) encrypted.
     */
    public static Object[] issue(int tokenType, String serial, byte[] secret, byte[] key) throws GeneralSecurityException {
        if (tokenType != OATH_DFE7)
            throw new IllegalArgumentException("Only OATH_DFE7 (3) is issued, not " + tokenType);
        List<Object> a = new ArrayList<>(Arrays.asList(1, serial, 3));
        for (int type = 1; type <= 3; type++) {
            byte[] data = secret.clone();
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            if (key != null) {
                data = Arrays.copyOf(data, data.length + 16 - data.length % 16);
                data = des3(key, data);
                iv = des3(key, iv);
            }
            a.addAll(Arrays.asList(12, type, false, type == 1 ? "HOTP" : "OCRA", type, 6, 0L, SUITE,
                    data, secret.length, -1, iv, new byte[0]));
        }
        return a.toArray();
    }

    /** The code the issued token's getPin gives at this counter (RFC 4226, 6 digits). */
    public static String hotp(byte[] secret, long counter) throws GeneralSecurityException {
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--, counter >>>= 8)
            message[i] = (byte) counter;
        return truncate(hmac(secret, message));
    }

    /**
     * What the issued token's getResponse(challenge) gives, the MAC a mac_ call is checked
     * with: HMAC-SHA1 over the suite, a zero byte and the challenge's value in hex bytes padded
     * with zeros to 128 bytes (RFC 6287), truncated as HOTP. The challenge is 4 to 64 decimal digits.
     */
    public static String mac(byte[] secret, String challenge) throws GeneralSecurityException {
        byte[] suite = SUITE.getBytes(StandardCharsets.US_ASCII);
        byte[] message = Arrays.copyOf(suite, suite.length + 1 + 128);
        String hex = new BigInteger(challenge).toString(16);
        byte[] q = HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : hex + "0");
        System.arraycopy(q, 0, message, suite.length + 1, Math.min(q.length, 128));
        return truncate(hmac(secret, message));
    }

    /**
     * The key the client derives from the PIN and user id (its KeyGenerator): PBKDF2 with
     * HMAC-SHA256, the PIN as password, "123" + userId as salt, 16 bytes. The iteration count
     * is the client's (1000, or 10 when built through PinKeyDeriver.create).
     */
    public static byte[] pinKey(String pin, String userId, int iterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), ("123" + userId).getBytes(StandardCharsets.UTF_8), iterations, 128);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static byte[] hmac(byte[] secret, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "RAW"));
        return mac.doFinal(message);
    }

    private static String truncate(byte[] hash) {
        int o = hash[hash.length - 1] & 0xF;
        int x = (hash[o] & 0x7F) << 24 | (hash[o + 1] & 0xFF) << 16 | (hash[o + 2] & 0xFF) << 8 | hash[o + 3] & 0xFF;
        return String.format("%06d", x % 1000000);
    }

    private static byte[] des3(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }
}
