/*
 * Process-wide mutable flags, plus a mapping from token type to crypto mode.
 */
package hr.telleza.android;

import hr.telleza.android.token.TokenType;

public final class AppFlags
{
    public static boolean debugEnabled = true;
    public static boolean verbose = false;
    public static String defaultLanguage = "en";
    
    /**
     * Returns 1 for the three OATH AES token types and 0 for any other type.
     */
    public static int getCryptoMode(int tokenType) {
    	switch (tokenType) {    		
    	case TokenType.OATH_AES:
    	case TokenType.OATH_DFE7_AES:
    	case TokenType.OATH_DFE8_AES:
    		return 1;
    	}    		
    	return 0;
    }

}
