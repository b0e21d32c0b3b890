package hr.telleza.android.crypto;

public final class ModeConstants {
	
	private static int defaultMode = 1;
	
	public static final int MODE_TWO;
	public static final int MODE_THREE;
	/** Lock and unlock derive the same key from the same PIN. */
	public static final int LOCK = 1;
	public static final int UNLOCK = LOCK;
	
	static {
		MODE_TWO = 2;
		MODE_THREE = 3;
	}

}
