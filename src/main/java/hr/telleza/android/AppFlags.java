package hr.telleza.android;

public final class AppFlags
{
    public static boolean debugEnabled = true;
    public static boolean verbose = false;
    public static String defaultLanguage = "en";
    
    public static int getCryptoMode(int tokenType) {
    	switch (tokenType) {    		
    	case 4:
    	case 5:
    	case 7:
    		return 1;
    	}    		
    	return 0;
    }

}
