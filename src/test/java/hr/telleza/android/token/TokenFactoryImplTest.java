/*
 * Builds each of the eight token types from the check2-shaped arrays of TokenArrays and checks the
 * class chosen and the serial number read; type 8 has no class and must fail with 8 as the error
 * code.
 */
package hr.telleza.android.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TokenFactoryImplTest {
    /**
     * Indexed by type number 0 to 7, so CLASSES[type] is the class expected for that type.
     */
    private static final String[] CLASSES = {"SxsToken", "CapToken", "OathToken", "OathDfe7Token",
            "OathAesToken", "OathDfe7AesToken", "OathDfe8Token", "OathDfe8AesToken"};

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4, 5, 6, 7})
    void buildsEachTokenTypeFromCheck2Array(int type) throws Exception {
        Token token = new TokenFactoryImpl().createTokenFromArray(TokenArrays.forType(type, "SN" + type, TokenArrays.RFC_SECRET), type);
        assertEquals(CLASSES[type], token.getClass().getSimpleName());
        // CAP tokens take their serial from the PAN in the card data; all the other types take it
        // from the serial passed in.
        assertEquals(type == TokenType.CAP ? "5413339000001513" : "SN" + type, token.getSerialNumber());
    }

    @Test
    void unknownTypeThrowsTokenExceptionWithTheTypeReadAsCode() {
        // The array holds only the type itself.
        assertEquals(8, assertThrows(TokenException.class, () -> new TokenFactoryImpl().createTokenFromArray(new Object[] {8}, 8)).getCode());
    }
}
