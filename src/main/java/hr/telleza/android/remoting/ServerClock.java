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
	/** Server's time zone offset in milliseconds */
	public long	zoneOffset;
	/** Server Timezone */
	public TimeZone timeZone;
	/** Istanca klase */
	public static ServerClock instance = new ServerClock(System.currentTimeMillis(), 0, 0, TimeZone.getTimeZone("GMT"));
	
	/**
	 * Metoda za registraciju vremena
	 * @param srvNow - trenutno vrijeme na serveru
	 * @param srvZoneOffset - Server's time zone offset in milliseconds
	 * @param srvRawOffset - Server's raw time zone offset in milliseconds
	 */
	public static void init(Long srvNow, Long srvZoneOffset, Long srvRawOffset, TimeZone timeZone)
	{
		if(AppFlags.debugEnabled) Log.debug("COMMON_UTILS", "ServerClock.init(" + srvNow + ", " + srvZoneOffset + ", " + srvRawOffset + ");");
		if(srvNow != null && srvNow.longValue() > 0)
		{
			ServerClock.instance = new ServerClock(srvNow.longValue(), ((srvZoneOffset == null) ? 0 : srvZoneOffset.longValue()), ((srvRawOffset == null) ? 0 : srvRawOffset.longValue()),timeZone);
		}
	}
	
	/**
	 * Konstruktor
	 * @param srvNow - trenutno vrijeme na serveru
	 * @param srvZoneOffset - Server's time zone offset in milliseconds
	 * @param srvRawOffset - Server's raw time zone offset in milliseconds
	 */
	private ServerClock(long srvNow, long srvZoneOffset, long srvRawOffset, TimeZone timeZone)
	{
		super();
		this.timeOffset = srvNow - System.currentTimeMillis();
		this.zoneOffset = srvZoneOffset;
		this.timeZone = timeZone;
	}
}
