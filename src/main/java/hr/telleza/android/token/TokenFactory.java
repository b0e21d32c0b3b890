/*
 * Creates tokens from an open object stream or from an object array, given a TokenType code.
 */
package hr.telleza.android.token;

import java.io.IOException;
import java.io.ObjectInputStream;

public interface TokenFactory {
    Token createToken(final ObjectInputStream oin, int tokenType) throws IOException, ClassNotFoundException;
    Token createTokenFromArray(Object[] array, int tokenType) throws IOException, ClassNotFoundException;
}
