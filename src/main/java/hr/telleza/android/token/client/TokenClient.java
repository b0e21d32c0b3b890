/*
 * Client side of token provisioning, extending AttributeStore. HandshakeSession calls it in this
 * order: requestDownloadId and setDownloadId, then requestSessionId if getSessionId is null, then
 * requestCheck1 and requestCheck2, then getTokenStorage and getTokenFactory, and finally
 * putResponse with getChallenge followed by activate.
 */
package hr.telleza.android.token.client;

import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;
import hr.telleza.android.token.storage.TokenStorage;

public interface TokenClient extends AttributeStore {

    void setRequestParam(String key, String value);

    void setDownloadId(String value);

    String getChallenge();

    void setSessionId(String value);

    String getSessionId();

    void putResponse(String value, Token token);

    TokenFactory getTokenFactory();

    TokenStorage getTokenStorage();

    String requestDownloadId(String value) throws TokenException;

    byte[] requestCheck1(int value) throws TokenException;

    Object[] requestCheck2(byte[] value) throws TokenException;

    void activate() throws TokenException;

    String requestChallenge() throws TokenException;

    String requestSessionId(byte[] value) throws TokenException;
}
