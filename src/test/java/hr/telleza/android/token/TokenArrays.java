package hr.telleza.android.token;

import hr.telleza.android.utils.ByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the Object[] a check2 reply delivers to TokenFactoryImpl.createTokenFromArray, in the
 * order each token's readExternal reads it. Bytes travel as ByteArray, as the JSON client
 * delivers them. Every OATH-family token gets three slots sharing one secret: type 1 HOTP
 * (6 digits, counter 0, dynamic truncation), type 2 and type 3 with OCRA suite {@link #SUITE}.
 */
public final class TokenArrays {
    public static final String SUITE = "OCRA-1:HOTP-SHA1-6:QN08";
    /** The RFC 4226 test secret. */
    public static final byte[] RFC_SECRET = "12345678901234567890".getBytes();

    private TokenArrays() {
    }

    public static Object[] forType(int type, String serial, byte[] secret) {
        switch (type) {
            case TokenType.SXS: return sxs(serial, Arrays.copyOf(secret, 8), 26624L, 123456L);
            case TokenType.CAP: return cap(Arrays.copyOf(secret, 16), bitmap(2, 9, 10), 8);
            case TokenType.OATH: case TokenType.OATH_AES: return oath(serial, secret);
            default: return dfe(serial, secret);
        }
    }

    /**
     * OATH and OATH_AES: version, serial, slot count, per slot (type, check digit, algorithm,
     * index, digits, counter, OCRA suite, secret, truncation offset), then each slot's secret
     * length.
     */
    public static Object[] oath(String serial, byte[] secret) {
        List<Object> a = new ArrayList<>(Arrays.asList(1, serial, 3));
        for (int type = 1; type <= 3; type++) {
            a.addAll(Arrays.asList(type, false, type == 1 ? "HOTP" : "OCRA", type, 6, 0L,
                    type == 1 ? "<null>" : SUITE, new ByteArray(secret.clone()), -1));
        }
        a.addAll(Arrays.asList(secret.length, secret.length, secret.length));
        return a.toArray();
    }

    /**
     * OATH_DFE7(_AES) and OATH_DFE8(_AES): version, serial, slot count, per slot (field count
     * 12, type, check digit, algorithm, index, digits, counter, OCRA suite, secret, secret
     * length, truncation offset, 16-byte IV, checksum).
     */
    public static Object[] dfe(String serial, byte[] secret) {
        List<Object> a = new ArrayList<>(Arrays.asList(1, serial, 3));
        for (int type = 1; type <= 3; type++) {
            a.addAll(Arrays.asList(12, type, false, type == 1 ? "HOTP" : "OCRA", type, 6, 0L,
                    type == 1 ? null : SUITE, new ByteArray(secret.clone()), secret.length, -1,
                    new ByteArray(fill(16, type)), new ByteArray(new byte[0])));
        }
        return a.toArray();
    }

    /**
     * SXS: version, token id, slot count, per slot (mode 1 OTP / 2 challenge / 3 MAC, generator
     * flags, 8-byte DES key, IV or "&lt;null&gt;", serial, field count, per field (min length,
     * max length, check digit), check digit mode, response length, append check digit, output
     * mode 2 = decimal). otpFlags 26624 makes the OTP slot event based, other flags date based.
     */
    public static Object[] sxs(String id, byte[] key, long otpFlags, long serial) {
        List<Object> a = new ArrayList<>(Arrays.asList(0, id, 3));
        for (int mode = 1; mode <= 3; mode++) {
            a.addAll(Arrays.asList(mode, mode == 1 ? otpFlags : 0x30000L, new ByteArray(key.clone()),
                    "<null>", serial));
            if (mode == 1) {
                a.add(0);
            } else {
                a.addAll(Arrays.asList(1, 4, 16, mode == 2));
            }
            a.addAll(Arrays.asList(1, 8, true, 2));
        }
        return a.toArray();
    }

    /**
     * CAP: data type 1, version, 16-byte card master key, PAN, PAN sequence number and TVR as
     * hex, AIP, issuer authentication flag, 8-byte issuer application data, proprietary bitmap
     * (20 bytes: 0x80, ATC, cryptogram, IAD), minimal IAD length.
     */
    public static Object[] cap(byte[] masterKey, byte[] bitmap, int minIadLength) {
        return new Object[] {1, new ByteArray(new byte[] {1}), new ByteArray(masterKey.clone()),
                "5413339000001513", "01", "0000000000", new ByteArray(new byte[] {0x10, 0}),
                new ByteArray(new byte[] {0}), new ByteArray(fill(8, 0xFF)), new ByteArray(bitmap),
                minIadLength};
    }

    /** The next two one-time codes, then a challenge response and a MAC, as the token gives them. */
    public static String codes(Token token, int type) {
        return new StringBuilder().append(token.getPin()).append(' ').append(token.getPin()).append(' ')
                .append(token.getChallenge(type == TokenType.SXS ? "100000008" : "12345678")).append(' ')
                .append(token.getResponse(type == TokenType.SXS ? "1234" : "12345678")).toString();
    }

    /** A 20-byte proprietary bitmap that takes all bits of the given bytes. */
    public static byte[] bitmap(int... fullBytes) {
        byte[] b = new byte[20];
        for (int i : fullBytes) {
            b[i] = (byte) 0xFF;
        }
        return b;
    }

    public static byte[] fill(int length, int value) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }
}
