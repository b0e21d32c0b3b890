/*
 * Implements TokenFactory with no state of its own: createToken delegates to Token.readToken and
 * createTokenFromArray to Token.readTokenFromArray.
 */
package hr.telleza.android.token;

import java.io.IOException;
import java.io.ObjectInputStream;

public final class TokenFactoryImpl implements TokenFactory {
    @Override
    public final Token createToken(ObjectInputStream oin, int tokenType) throws IOException, ClassNotFoundException {
        return Token.readToken(oin, tokenType);
    }

    @Override
    public final Token createTokenFromArray(Object[] array, int tokenType) throws IOException, ClassNotFoundException {
        return Token.readTokenFromArray(array, tokenType);
    }
}
