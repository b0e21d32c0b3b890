/*
 * Prints leveled log lines to standard output, each prefixed with the level name and a feature
 * tag. Each method returns at once when the static level is above its own rank, which runs from
 * VERBOSE 2 up to ERROR 6. With the starting level INFO, debug, d and verbose calls print nothing.
 * A given Throwable prints its stack trace through printStackTrace, which writes to standard
 * error.
 */
package app.codec;

public final class Log {

	/**
	 * Threshold rank: a call prints only when its own rank is at least this value.
	 */
	private static int level = Log.INFO;

    public static void error(final String feature, final String message, final Throwable tr) {
        // With the level at 4, the test 4 > 6 is false, so errors always print at the starting
        // level.
        if (level > ERROR) return;

        System.out.println("ERROR (" + feature + "): " + message);
        if (tr != null) {
            tr.printStackTrace();
        }
    }
    
    public static void error(final String feature, final String message) {
        error(feature, message, null);
    }

    public static void warn(final String feature, final String message) {
        if (level > WARN) return;

        System.out.println("WARN (" + feature + "): " + message);
    }

    public static void warn(final String feature, final String message, final Throwable tr) {
        if (level > WARN) return;

        System.out.println("WARN (" + feature + "): " + message);
        if (tr != null) {
            tr.printStackTrace();
        }
    }

    /**
     * Gives the same output as error, with the Exception printed as its throwable.
     */
    public static void exception(final String feature, final String message, final Exception e) {
        error(feature, message, e);
    }

    public static void info(final String feature, final String message) {
        if (level > INFO) return;

        System.out.println("INFO (" + feature + "): " + message);
    }

    public static void debug(final String feature, final String message, final Throwable tr) {
        if (level > DEBUG) return;

        System.out.println("DEBUG (" + feature + "): " + message);
        if (tr != null) {
            tr.printStackTrace();
        }
    }
    
    public static void debug(final String feature, final String message) {
        debug(feature, message, null);
    }

    /**
     * Short alias of the two-argument debug.
     */
    public static void d(final String feature, final String message) {
        debug(feature, message, null);
    }

    public static void verbose(final String feature, final String message, final Throwable tr) {
        if (level > VERBOSE) return;

        System.out.println("VERBOSE (" + feature + "): " + message);
        if (tr != null) {
            tr.printStackTrace();
        }
    }
    
    public static void verbose(final String feature, final String message) {
        verbose(feature, message, null);
    }
    

    /**
     * Ranks rise with severity, so a higher level silences more methods.
     */
    private static final int VERBOSE = 2;
	private static final int DEBUG = 3;
	private static final int INFO = 4;
	private static final int WARN = 5;
	private static final int ERROR = 6;
}
