package hr.telleza.android.remoting;

import app.codec.Log;

import hr.telleza.android.AppFlags;

import java.util.TimeZone;

/**
 * Utility za resolving server timea.
 */
public final class ServerTime
{
	/** Offset of server in milliseconds UTC */
	public long	offset;
	/** Preciznost vremena na serveru */
	public long	serverOffset;
	/** Server Timezone */
	public TimeZone timeZone;
	/** Istanca klase */
	public static ServerTime instance;
	
	/**
	 * Metoda za registraciju vremena
	 * @param srvNow - trenutno vrijeme na serveru
	 * @param srvPrec - preciznost vremena na serveru
	 * @param srvOffset - Server's Offset in milliseconds
	 */
	public static void init(Long srvNow, Long srvPrec, Long srvOffset, TimeZone timeZone)
	{
		if(AppFlags.debugEnabled) Log.debug("COMMON_UTILS", "ServerTime.init(" + srvNow + ", " + srvPrec + ", " + srvOffset + ");");
		if(srvNow != null && srvNow.longValue() > 0)
		{
			ServerTime.instance = new ServerTime(srvNow.longValue(), ((srvPrec == null) ? 0 : srvPrec.longValue()), ((srvOffset == null) ? 0 : srvOffset.longValue()),timeZone);
		}
	}
	
	/**
	 * Konstruktor
	 * @param srvNow - trenutno vrijeme na serveru
	 * @param srvPrec - preciznost vremena na serveru
	 * @param srvOffsetArg - Server's Offset in milliseconds
	 */
	private ServerTime(long srvNow, long srvPrec, long srvOffsetArg, TimeZone timeZone)
	{
		super();
		this.offset = srvNow - System.currentTimeMillis();
		this.serverOffset = srvPrec;
		this.timeZone = timeZone;
	}
}
