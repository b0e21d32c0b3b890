/*
 * Pairs a method-name key with text that ResponseMessageHandler appends to matching error
 * messages.
 */
package hr.telleza.android.remoting.protocol.handler;

import hr.telleza.android.security.StatusException;

public class HandlerEntry {
	public String key;
	
	public String value;
	
	public StatusException payload;

	public StatusException getPayload()
	{
	    return this.payload;
	}
}
