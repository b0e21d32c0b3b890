/*
 * Unchecked exception that carries an integer code with its message. readToken throws it for
 * unknown token types.
 */
package hr.telleza.android.token;

/**
 * Token exceptions.
 */
public final class TokenException extends RuntimeException {
    private final int code;

    public TokenException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
