/*
 * Fills each request with the platform token id as download id, the request id named by the
 * previous response, the session's challenge key, the client version, language and platform, and a
 * timestamped MAC for methods whose lowercased name starts with mac_. Each response sets the next
 * request id and the session's challenge and time offset, and destroys the token on a locked
 * status.
 */
package hr.telleza.android.remoting.support.handler;

import hr.telleza.android.AppContract;
import hr.telleza.android.AppFlags;
import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.remoting.ServerClock;
import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.protocol.DigitalSignature;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.handler.Handler;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.remoting.protocol.TokenSession;
import hr.telleza.android.utils.CharArray;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TokenHandler implements Handler {
	private AppContract appInfo;
	
	private TokenSession tokenSession;
	
	private String nextRequestId = null;
	
	public TokenHandler(AppContract appInfo, TokenSession tokenSession) {
		this.appInfo = appInfo;
		this.tokenSession = tokenSession;
	}
	
	@Override
	public OpenRequest decorateRequest(OpenRequest request) {
		request.downloadId = appInfo.getPlatformTokenId();
		
		// Null before the first response, and again after any response without a next request id.
		request.requestId = this.nextRequestId;
		
		CharArray challengeKey = this.tokenSession.getChallengeKey();
		// The key left in the request is recycled before the new one replaces it.
		if (request.nextResponse != null) {
			request.nextResponse.recycle();
		}
		request.nextResponse = challengeKey;
		
		request.clientVersion = appInfo.getApplicationVersion();
		
		if (tokenSession != null && request.methodName.toLowerCase().startsWith("mac_") ) {
	        String signInput;
	        CharArray signValue;

	        // server time: local clock shifted by the server offsets, minus the local zone offset
	        ServerClock clock = ServerClock.instance;
	        long now = System.currentTimeMillis();
	        // E.g. timeOffset 2000, with zoneOffset equal to a local offset of 3600000, gives a
	        // date 2 seconds after now.
	        Date serverDate = new Date(now + clock.timeOffset + clock.zoneOffset
	                - TimeZone.getDefault().getOffset(now));
	        TimeZone zone = ServerClock.instance.timeZone;

	        Calendar dateCalendar = Calendar.getInstance(zone);
	        dateCalendar.setTime(serverDate);
	        String datePart = RemotingUtils.prependZero(Integer.toString(dateCalendar.get(Calendar.DAY_OF_MONTH))) + "."
	                + RemotingUtils.prependZero(Integer.toString(dateCalendar.get(Calendar.MONTH) + 1)) + "."
	                + dateCalendar.get(Calendar.YEAR);

	        Calendar timeCalendar = Calendar.getInstance(zone);
	        timeCalendar.setTime(serverDate);
	        // Time fields are not zero-padded, unlike the date, so 9:05:07 becomes 9:5:7; the MAC
	        // input takes this exact string.
	        String timePart = timeCalendar.get(Calendar.HOUR_OF_DAY) + ":" + timeCalendar.get(Calendar.MINUTE)
	                + ":" + timeCalendar.get(Calendar.SECOND);

	        signInput = datePart + " " + timePart;
	        signValue = tokenSession.getResponse(RemotingUtils.calculateMacInput(tokenSession.getTokenType(), signInput, request.inputs));

	        DigitalSignature macSign = new DigitalSignature();
	        macSign.timestamp = signInput;
	        macSign.mac = signValue;
	        macSign.inputLength = tokenSession.getTokenType();
	        request.digitalSignature = macSign;
	    }
		
		request.requestVariables="language="+appInfo.getLanguage()+"\n"+
		                         "platform="+appInfo.getPlatformInfo();
		
		return request;
	}

	@Override
	public OpenResponse decorateResponse(OpenResponse response) {
		if (Status.isTokenLocked(response.status)) {
			// Statuses 32, 5, 39, 7 and 33 destroy the token.
			appInfo.destroyToken();
		}
		
		this.nextRequestId = response.nextRequestId;
		
		try {
			String newChallenge = response.nextChallenge;
			if (newChallenge != null) {
				this.tokenSession.challenge = newChallenge;
				// Re-applies the session's time offset once the challenge changes; failures here
				// are only logged in debug builds.
				tokenSession.setTimeOffset(tokenSession.timeOffset);
			}
		} catch (Exception e) {
			if (AppFlags.debugEnabled) {
				Log.error("HANDLER-JP7", e.getMessage(), e);
			}
		}
		if (response.serverTime != null) {
			// Runs after the challenge update, so this offset is the one left set; e.g. server
			// 5000 and local 4200 give 800.
			long offset = response.serverTime.currentTimeMillis - System.currentTimeMillis();
			tokenSession.setTimeOffset(offset);
		}
		
		return response;
	}
}
