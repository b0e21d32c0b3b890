/*
 * Holds the request header fields that SecureRequest.serialize encodes: the session id for data
 * requests, and the RSA key id and encrypted init data for session setup, plus timing statistics.
 */
package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;
import hr.telleza.android.utils.ByteArray;

public final class SecureRequestHeader {
    
    /** The encrypted session container */
    public ByteArray sessionInitDataEncrypted;
    
    /**
     * serialize does not encode this field; only sessionInitDataEncrypted is sent.
     */
    public SessionInitData sessionInitData;
    
    RequestStatistics requestStatistics;
    
    /** The rsa key id */
    String rsaKeyId;
    
    /** The session id */
    String sessionId;
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "SecureRequestHeader[sessionId " + sessionId + ",rsaKeyId " + rsaKeyId + ",sessionInitDataEncrypted = " + sessionInitDataEncrypted + ",sessionInitData = " + sessionInitData + ",requestStatistics = " + requestStatistics + "]";
        } else {
            return super.toString();
        }
    }
    
}
