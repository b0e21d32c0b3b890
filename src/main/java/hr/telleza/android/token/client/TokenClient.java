package hr.telleza.android.token.client;

import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;
import hr.telleza.android.token.storage.TokenStorage;

public interface TokenClient extends AttributeStore {

    void storeCredentials(String value, String value2);

    void setDeviceId(String value);

    String getDeviceId();

    void setSeed(String value);

    String getSeed();

    void bindKey(String value, Token token);

    TokenFactory getTokenStore();

    TokenStorage getKeyHandle();

    String computeResponse(String value) throws TokenException;

    byte[] generateNonce(int value) throws TokenException;

    Object[] exchange(byte[] value) throws TokenException;

    void activate() throws TokenException;

    String requestChallenge() throws TokenException;

    String encodeResponse(byte[] value) throws TokenException;
}
