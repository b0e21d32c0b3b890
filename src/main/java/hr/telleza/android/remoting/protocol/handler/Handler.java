/*
 * Contract for hooks that take an OpenRequest or OpenResponse and return it, possibly modified.
 */
package hr.telleza.android.remoting.protocol.handler;

import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;

public interface Handler {
	public OpenRequest decorateRequest(OpenRequest request);
	
	public OpenResponse decorateResponse(OpenResponse response);
}
