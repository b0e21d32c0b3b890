package hr.telleza.android.token.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenArrays;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.TokenType;
import hr.telleza.android.utils.CharArray;

import org.junit.jupiter.api.Test;

class SxsTokenTest {
    /** Each code: 8 decimal digits and one check digit (mode 2, decimal) over them. */
    @Test
    void codesCarryOneCheckDigitAndFollowTheKey() throws Exception {
        Token token = token("12345678", 26624L, 1);
        String first = checked(token.getPin());
        assertNotEquals(first, checked(token.getPin()));
        String challenge = "10000000" + ResponseCalculator.computeCheckDigit(1, CharArray.valueOf("10000000"));
        String response = checked(token.getChallenge(challenge));
        String mac = checked(token.getResponse("1234"));

        Token other = token("87654321", 26624L, 1);
        assertNotEquals(first, checked(other.getPin()));
        assertNotEquals(response, checked(other.getChallenge(challenge)));
        assertNotEquals(mac, checked(other.getResponse("1234")));
    }

    /** The challenge's own check digit is checked in the slot's mode (1, decimal), not in hex. */
    @Test
    void challengeWithHexCheckDigitIsRefused() throws Exception {
        String challenge = "10000000" + ResponseCalculator.computeCheckDigit(0, CharArray.valueOf("10000000"));
        assertThrows(RuntimeException.class, () -> token("12345678", 26624L, 1).getChallenge(challenge));
    }

    /** A date based OTP slot (flags without 26624) seeds its input with the slot's serial number. */
    @Test
    void dateOtpFollowsTheSerialNumber() throws Exception {
        assertNotEquals(checked(token("12345678", 0xC000L, 1).getPin()), checked(token("12345678", 0xC000L, 2).getPin()));
    }

    /** A long token id puts the first key across the stream's 1024-byte block boundary. */
    @Test
    void keyAcrossABlockBoundaryIsReadWhole() throws Exception {
        Token longId = new TokenFactoryImpl().createTokenFromArray(TokenArrays.sxs("S".repeat(994), "12345678".getBytes(), 26624L, 1), TokenType.SXS);
        assertEquals(checked(token("12345678", 26624L, 1).getPin()), checked(longId.getPin()));
    }

    private static Token token(String key, long otpFlags, long serial) throws Exception {
        return new TokenFactoryImpl().createTokenFromArray(TokenArrays.sxs("SX", key.getBytes(), otpFlags, serial), TokenType.SXS);
    }

    private static String checked(CharArray code) {
        String s = new StringBuilder(code).toString();
        assertEquals(9, s.length(), s);
        assertEquals(ResponseCalculator.computeCheckDigit(2, CharArray.valueOf(s.substring(0, 8))), s.charAt(8), s);
        return s;
    }
}
