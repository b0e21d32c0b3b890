/*
 * Asks the server to put its time in each response and, when it does, replaces
 * ServerClock.instance from it in the GMT zone.
 */
package hr.telleza.android.remoting.support.handler;

import hr.telleza.android.remoting.ServerClock;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.handler.Handler;
import hr.telleza.android.remoting.protocol.OpenResponse;

import java.util.TimeZone;

public final class PreTokenHandler implements Handler {

	@Override
	public OpenRequest decorateRequest(OpenRequest request) {
		request.requireServerTime = true;
		
		return request;
	}

	@Override
	public OpenResponse decorateResponse(OpenResponse response) {
		if (response.serverTime != null) {
			// ServerClock.init keeps the old clock if the time is null or not positive; null
			// offsets count as 0.
			ServerClock.init(
					response.serverTime.currentTimeMillis, 
					response.serverTime.offset, 
					response.serverTime.rawOffset, 
					TimeZone.getTimeZone("GMT"));
		}
		return response;
	}
    
}
