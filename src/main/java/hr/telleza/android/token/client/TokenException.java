/*
 * Checked exception that carries a numeric error code next to its text. The one-argument
 * constructor uses code 1000. getMessage returns only the detail, which can be null; Check1Handler
 * throws code 1005 with a null message.
 */
package hr.telleza.android.token.client;

public final class TokenException extends Exception {
    public int errorCode;
    private String detail;

    public TokenException(String message) {
        this(1000, message);
    }

    public TokenException(int code, String message) {
        errorCode = code;
        detail = message;
    }

    @Override
    public final String getMessage() {
        return detail;
    }

    @Override
    public final String toString() {
        return (super.toString() + " (" + errorCode + ") " + detail);
    }
}
