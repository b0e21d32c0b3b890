/*
 * Hooks around a remote service call. One runs before each request step, one after each response
 * with any exception, and others handle the session and its expiry. The prepare methods return a
 * started MessageDigest or Mac, which calculateMAC or calculateHMAC finishes into a string.
 */
package hr.telleza.android.security;

import java.security.MessageDigest;

import javax.crypto.Mac;

public interface RequestInterceptor {

	public void preRequest(AttributeStore requestStore, String service, int step);
	public void postResponse(AttributeStore content, String service, Exception exception, int step) throws StatusException;
	public void processSession(AttributeStore requestStore, String service) throws StatusException;
	public void sessionExpired(AttributeStore requestStore, String service);
	public MessageDigest prepareMACInput(AttributeStore requestStore) throws StatusException;
	public Mac prepareHMACInput(AttributeStore requestStore) throws StatusException;
	public Mac prepareSHMACInput(AttributeStore requestStore) throws StatusException;
	public String calculateMAC(MessageDigest startedMac) throws StatusException;
	public String calculateHMAC(Mac startedMac);
}
