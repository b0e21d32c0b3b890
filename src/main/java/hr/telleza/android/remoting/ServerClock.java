package hr.telleza.android.remoting;

import app.codec.Log;

import hr.telleza.android.AppFlags;

import java.util.TimeZone;

/**
 * Utility za resolving server timea.
 */
public final class ServerClock
{
	/** Offset of server in milliseconds UTC */
	public long	timeOffset;
	/** Preciznost vremena na serveru */
	public long	zoneOffset;
	/** Server Timezone */
	public TimeZone timeZone;
	/** Istanca klase */
	public static ServerClock instance = new ServerClock(System.currentTimeMillis(), 0, 0, TimeZone.getTimeZone("GMT"));
	
	/**
	 * Metoda za registraciju vremena
	 * @param srvNow - trenutno vrijeme na serveru
	 * @param srvPrec - preciznost vremena na serveru
	 * @param srvOffset - Server's Offset in milliseconds
	 */
	public static void init(Long srvNow, Long srvPrec, Long srvOffset, TimeZone timeZone)
	{
		if(AppFlags.debugEnabled) Log.debug("COMMON_UTILS", "ServerClock.init(" + srvNow + ", " + srvPrec + ", " + srvOffset + ");");
		if(srvNow != null && srvNow.longValue() > 0)
		{
			ServerClock.instance = new ServerClock(srvNow.longValue(), ((srvPrec == null) ? 0 : srvPrec.longValue()), ((srvOffset == null) ? 0 : srvOffset.longValue()),timeZone);
		}
	}
	
	/**
	 * Konstruktor
	 * @param srvNow - trenutno vrijeme na serveru
	 * @param srvPrec - preciznost vremena na serveru
	 * @param srvOffsetArg - Server's Offset in milliseconds
	 */
	private ServerClock(long srvNow, long srvPrec, long srvOffsetArg, TimeZone timeZone)
	{
		super();
		this.timeOffset = srvNow - System.currentTimeMillis();
		this.zoneOffset = srvPrec;
		this.timeZone = timeZone;
	}
}
