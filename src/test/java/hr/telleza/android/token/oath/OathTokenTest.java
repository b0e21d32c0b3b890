package hr.telleza.android.token.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenArrays;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.TokenType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class OathTokenTest {
    private static final String[] RFC4226 = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};

    /** Every OATH token type, DFE7 and DFE8 slots included, counts its HOTP slot up from 0. */
    @ParameterizedTest
    @ValueSource(ints = {2, 3, 4, 5, 6, 7})
    void hotpSlotGivesRfc4226Codes(int type) throws Exception {
        Token token = new TokenFactoryImpl().createTokenFromArray(TokenArrays.forType(type, "SN", TokenArrays.RFC_SECRET), type);
        for (String code : RFC4226)
            assertEquals(code, new StringBuilder(token.getPin()).toString());
    }

    /** Challenge (slot 2) and MAC (slot 3): RFC 6287's QN08 vectors, the question taken as a number. */
    @Test
    void challengeAndResponseAreOcraOverTheSecret() throws Exception {
        Token token = new TokenFactoryImpl().createTokenFromArray(TokenArrays.oath("SN", TokenArrays.RFC_SECRET), TokenType.OATH);
        assertEquals("237653", new StringBuilder(token.getChallenge("00000000")).toString());
        assertEquals("243178", new StringBuilder(token.getResponse("11111111")).toString());
    }

    /** A counter suite takes the slot's counter (10) as an 8-byte number, as RFC 6287 does. */
    @Test
    void counterSuiteTakesTheCounterAsANumber() throws Exception {
        Object[] array = TokenArrays.oath("SN", TokenArrays.RFC_SECRET);
        array[17] = 10L;
        array[18] = "OCRA-1:HOTP-SHA1-6:C-QN08";
        Token token = new TokenFactoryImpl().createTokenFromArray(array, TokenType.OATH);
        assertEquals("241631", new StringBuilder(token.getChallenge("12345678")).toString());
    }

    /** A long serial puts the secret across the stream's 1024-byte block boundary. */
    @Test
    void secretAcrossABlockBoundaryIsReadWhole() throws Exception {
        Token token = new TokenFactoryImpl().createTokenFromArray(TokenArrays.oath("S".repeat(965), TokenArrays.RFC_SECRET), TokenType.OATH);
        assertEquals(RFC4226[0], new StringBuilder(token.getPin()).toString());
    }
}
