/*
 * Integer codes that choose the token subclass in Token.readToken. Codes 3, 5, 6 and 7 take
 * readTokenFromArray's local stream path.
 */
package hr.telleza.android.token;

public class TokenType {
    public static final int SXS = 0;
    public static final int CAP = 1;
    public static final int OATH = 2;
    public static final int OATH_DFE7 = 3;
    public static final int OATH_AES = 4;
    public static final int OATH_DFE7_AES = 5;
    public static final int OATH_DFE8 = 6;
    public static final int OATH_DFE8_AES = 7;
}
