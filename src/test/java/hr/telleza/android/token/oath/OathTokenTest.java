package hr.telleza.android.token.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenArrays;
import hr.telleza.android.token.TokenFactoryImpl;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

    /** Challenge (slot 2) and MAC (slot 3): HMAC-SHA1 over suite, 0 and the question's characters. */
    @Test
    void challengeAndResponseAreOcraOverTheSecret() throws Exception {
        Token token = new TokenFactoryImpl().createTokenFromArray(TokenArrays.oath("SN", TokenArrays.RFC_SECRET), 2);
        assertEquals(ocra("12345678"), new StringBuilder(token.getChallenge("12345678")).toString());
        assertEquals(ocra("87654321"), new StringBuilder(token.getResponse("87654321")).toString());
    }

    private static String ocra(String question) throws Exception {
        byte[] suite = TokenArrays.SUITE.getBytes();
        byte[] message = Arrays.copyOf(suite, suite.length + 1 + 128);
        System.arraycopy(question.getBytes(), 0, message, suite.length + 1, question.length());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(TokenArrays.RFC_SECRET, "RAW"));
        byte[] h = mac.doFinal(message);
        int o = h[19] & 0xF;
        int x = (h[o] & 0x7F) << 24 | (h[o + 1] & 0xFF) << 16 | (h[o + 2] & 0xFF) << 8 | h[o + 3] & 0xFF;
        return String.format("%06d", x % 1000000);
    }
}
