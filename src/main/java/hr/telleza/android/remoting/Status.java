package hr.telleza.android.remoting;

/**
 * Status codes of remote responses and tasks: 0 is success; 32, 5, 39, 7 and 33 report a locked
 * token (the codes whose server message ResponseMessageHandler keeps for a locked token).
 */
public final class Status
{
	public static boolean isReturnOk(int status)
	{
		return status == 0;
	}

	public static boolean isTokenLocked(int status)
	{
		return status == 32 || status == 5 || status == 39 || status == 7 || status == 33;
	}
}
