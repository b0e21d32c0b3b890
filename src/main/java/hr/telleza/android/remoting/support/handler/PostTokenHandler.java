/*
 * Adds statistics to each request and updates them from each response: the id the previous
 * response named for the next request, the number of successful responses, the milliseconds since
 * the first success and the last exchange's duration. Every request gets the same
 * RequestStatistics object.
 */
package hr.telleza.android.remoting.support.handler;

import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.handler.Handler;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.remoting.protocol.RequestStatistics;

public final class PostTokenHandler implements Handler {
	private RequestStatistics statistics;
	private String lastRequestId;
	private long firstSuccessTime = -1;
	private int successCount = 0;
	private long startTime;

	
	public PostTokenHandler() {
		statistics = new RequestStatistics();
	}
	
	@Override
	public OpenRequest decorateRequest(OpenRequest request) {
		this.startTime = System.currentTimeMillis();
		
		statistics.lastRequestId = lastRequestId;
		statistics.cummulativeFCN = new Integer(successCount);
		if (firstSuccessTime == -1) {
			// Stays null until a response has succeeded.
			statistics.totalLoginTime = null;
		} else {
			statistics.totalLoginTime = new Long(System.currentTimeMillis() - firstSuccessTime);
		}
		request.requestStatistics = statistics;
		
		return request;
	}

	@Override
	public OpenResponse decorateResponse(OpenResponse response) {
		// startTime is reused to hold the elapsed time: a request at 1000 and a response at 1250
		// give 250.
		this.startTime = System.currentTimeMillis() - this.startTime;

		if (Status.isReturnOk(response.status)) {
			successCount++;
			
			if (firstSuccessTime == -1) {
				firstSuccessTime = System.currentTimeMillis();
			}
		}
		
		lastRequestId = response.nextRequestId;
		statistics.lastRequestDuration = new Long(this.startTime);
		
		return response;
	}
    
}
