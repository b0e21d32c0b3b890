/*
 * Carries two timings that SecureRequest.serialize places in the request header: how long the
 * previous response took to decrypt and how long this request took to encrypt. toString shows the
 * timings only in debug builds.
 */
package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;

public final class RequestStatistics {
    
    /** Decryption time in millis */
    Long decryptionTime;
    
    /** Encryption time in millis */
    Long encryptionTime;
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "RequestStatistics[lastRequestId " + null + ",lastDecryptionProcessingTime = " + decryptionTime + ",currentEncryptionProcessingTime = " + encryptionTime + "]";
        } else {
            return super.toString();
        }
    }
    
}
