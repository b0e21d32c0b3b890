package hr.telleza.android.security;

import java.security.MessageDigest;

import javax.crypto.Mac;

public interface RequestInterceptor {

	public void preRequest(AttributeStore requestStore, String service, int attempt);
	public void postResponse(AttributeStore content, String service, Exception exception, int attempt) throws StatusException;
	public void processSession(AttributeStore requestStore, String sessionID) throws StatusException;
	public void sessionExpired(AttributeStore requestStore, String sessionID);
	public MessageDigest prepareMACInput(AttributeStore requestStore) throws StatusException;
	public Mac prepareHMACInput(AttributeStore requestStore) throws StatusException;
	public Mac prepareSHMACInput(AttributeStore requestStore) throws StatusException;
	public String calculateMAC(MessageDigest startedMac) throws StatusException;
	public String calculateHMAC(Mac startedMac);
}
