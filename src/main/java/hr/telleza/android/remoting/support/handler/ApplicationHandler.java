/*
 * Copies the hash held by ApplicationProxy onto outgoing requests.
 */
package hr.telleza.android.remoting.support.handler;

import hr.telleza.android.ApplicationProxy;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.handler.Handler;
import hr.telleza.android.remoting.protocol.OpenResponse;

/**
 * Adds the application's key-code hash to every request. Responses pass through unchanged.
 */
public final class ApplicationHandler implements Handler {
	private ApplicationProxy applicationProxy;

	public ApplicationHandler(ApplicationProxy applicationProxy) {
		this.applicationProxy = applicationProxy;
	}
	
	@Override
	public OpenRequest decorateRequest(OpenRequest request) {
        // Read on every request, so a later setKeyCodeHash applies to the next call; it is null
        // until set.
        request.keyCodeHash = this.applicationProxy.getKeyCodeHash();
		return request;
	}

	@Override
	public OpenResponse decorateResponse(OpenResponse response) {
		return response;
	}
    
}
