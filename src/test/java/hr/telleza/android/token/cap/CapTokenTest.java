package hr.telleza.android.token.cap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenArrays;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.TokenType;

import org.junit.jupiter.api.Test;

class CapTokenTest {
    /** Bitmap over the ATC's low byte and the cryptogram's last two bytes: up to 24 bits. */
    @Test
    void codesFollowTheAtcAndTheMasterKey() throws Exception {
        Token token = token(TokenArrays.RFC_SECRET, TokenArrays.bitmap(2, 9, 10));
        Token other = token("09876543210987654321".getBytes(), TokenArrays.bitmap(2, 9, 10));
        String first = decimal(token.getPin());
        assertNotEquals(first, decimal(token.getPin()));
        assertNotEquals(first, decimal(other.getPin()));
        assertNotEquals(decimal(token.getChallenge("12345678")), decimal(other.getChallenge("12345678")));
        assertNotEquals(decimal(token.getResponse("1234")), decimal(other.getResponse("1234")));
    }

    /** 32 bits may be taken; the highest of them set must not turn the code negative. */
    @Test
    void thirtyTwoSetBitsGiveTheUnsignedValue() throws Exception {
        assertEquals("4294967295", decimal(token(TokenArrays.RFC_SECRET, TokenArrays.bitmap(15, 16, 17, 18)).getPin()));
    }

    /** The card data's version byte (1) is kept when the card data is read, locked and unlocked. */
    @Test
    void readCardDataKeepsItsVersion() throws Exception {
        CapToken token = (CapToken) token(TokenArrays.RFC_SECRET, TokenArrays.bitmap(2));
        assertArrayEquals(new byte[] {1}, token.state.version);
        token.applyKey(new byte[16]);
        token.verifyKey(new byte[16]);
        assertArrayEquals(new byte[] {1}, token.state.version);
    }

    private static Token token(byte[] masterKey, byte[] bitmap) throws Exception {
        return new TokenFactoryImpl().createTokenFromArray(TokenArrays.cap(java.util.Arrays.copyOf(masterKey, 16), bitmap, 8), TokenType.CAP);
    }

    private static String decimal(CharSequence code) {
        String s = new StringBuilder(code).toString();
        assertTrue(s.matches("[0-9]{1,10}"), s);
        return s;
    }
}
