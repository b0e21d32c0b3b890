/*
 * For each of the eight token types, locking with a PIN and unlocking with the same PIN must leave
 * the codes unchanged, while unlocking with a wrong PIN must change them. Each scenario builds a
 * fresh token, because codes calls getPin twice and so moves the token on.
 */
package hr.telleza.android.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.remoting.util.RemotingUtils;
import hr.telleza.android.crypto.PinKeyDeriver;
import hr.telleza.android.utils.CharArray;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TokenTest {
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4, 5, 6, 7})
    void unlockWithPinGivesTheCodesOfBeforeLocking(int type) throws Exception {
        // One deriver serves both lock and unlock, so the PIN is the only thing that differs.
        PinKeyDeriver keys = PinKeyDeriver.create(new RemotingUtils(), 0);
        String plain = TokenArrays.codes(token(type), type);

        Token token = token(type);
        token.lockWithPin(CharArray.valueOf("1234"), keys);
        token.unlockWithPin(CharArray.valueOf("1234"), keys);
        assertEquals(plain, TokenArrays.codes(token, type));

        Token wrongPin = token(type);
        wrongPin.lockWithPin(CharArray.valueOf("1234"), keys);
        wrongPin.unlockWithPin(CharArray.valueOf("4321"), keys);
        // A wrong PIN does not throw; the token just produces different codes.
        assertNotEquals(plain, TokenArrays.codes(wrongPin, type));
    }

    private static Token token(int type) throws Exception {
        return new TokenFactoryImpl().createTokenFromArray(TokenArrays.forType(type, "SN", TokenArrays.RFC_SECRET), type);
    }
}
