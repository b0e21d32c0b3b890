/*
 * Holds numeric status codes shared by the token protocol: a retry code that
 * TokenAuthProtocolHandler.shouldRetry compares against, and four authentication codes derived
 * from a common offset and thrown as StatusException codes.
 */
package hr.telleza.android.token.protocol;

/**
 * Only static members are declared. retryCode is an Integer, so it has to be compared with equals
 * rather than ==, as shouldRetry does.
 */
public final class ErrorCodes {
	/**
	 * Client should retry the request.
	 */
	public static final Integer retryCode = 100102;

	// Further codes, evaluated but not kept in any field
	static {
		Integer.valueOf(100101);
		Integer.valueOf(100103);
		Integer.valueOf(100202);
		Integer.valueOf(100203);
		Integer.valueOf(100204);
		Integer.valueOf(100205);
		Integer.valueOf(100206);
		Integer.valueOf(100207);
		Integer.valueOf(100208);
		Integer.valueOf(100209);
		Integer.valueOf(100210);
		Integer.valueOf(100211);
		Integer.valueOf(100212);
		Integer.valueOf(100213);
		Integer.valueOf(100214);
		Integer.valueOf(100215);
		Integer.valueOf(100216);
		Integer.valueOf(100217);
		Integer.valueOf(100218);
		Integer.valueOf(100306);
		Integer.valueOf(100307);
		Integer.valueOf(100308);
		Integer.valueOf(100409);
		Integer.valueOf(100410);
		Integer.valueOf(100411);
		Integer.valueOf(100412);
		Integer.valueOf(100413);
		Integer.valueOf(100414);
		Integer.valueOf(100415);
		Integer.valueOf(100416);
		Integer.valueOf(100417);
		Integer.valueOf(100418);
		Integer.valueOf(100419);
		Integer.valueOf(100420);
		Integer.valueOf(100513);
		Integer.valueOf(100514);
		Integer.valueOf(100515);
		Integer.valueOf(100516);
		Integer.valueOf(100517);
		Integer.valueOf(100518);
		Integer.valueOf(100519);
		Integer.valueOf(100520);
		Integer.valueOf(100521);
		Integer.valueOf(100522);
		Integer.valueOf(100523);
		Integer.valueOf(100600);
		Integer.valueOf(100601);
		Integer.valueOf(100000000);
		Integer.valueOf(100000001);
		Integer.valueOf(100000002);
		Integer.valueOf(100000003);
		Integer.valueOf(100000004);
		Integer.valueOf(100000006);
		Integer.valueOf(100000007);
		Integer.valueOf(100000008);
		Integer.valueOf(100000009);
		Integer.valueOf(100000010);
	}

	/**
	 * The int constants below are computed from this offset once, during class initialization:
	 * 300000 + 1 = 300001 for upgradeRequiredCode, up to 300004 for tokenLockedCode. Because they
	 * are final ints copied at that moment, reassigning this field later would not change them.
	 */
	private static Integer authErrorOffset = 300000;
	/** Server reported a version that requires an upgrade */
	public static final int upgradeRequiredCode = authErrorOffset.intValue() + 1;
	/** HMAC authentication error */
	public static final int authErrorCode = authErrorOffset.intValue() + 2;
	/** SHMAC authentication error */
	public static final int shmacErrorCode = authErrorOffset.intValue() + 3;
	/** Token is not unlocked */
	public static final int tokenLockedCode = authErrorOffset.intValue() + 4;

}
