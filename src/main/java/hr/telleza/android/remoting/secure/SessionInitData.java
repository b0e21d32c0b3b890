/*
 * Carries the new session key and the download id that SecureRemotingClient hands to RemotingUtils
 * at session setup. The key is the same ByteArray held in SessionData.
 */
package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;
import hr.telleza.android.utils.ByteArray;

public final class SessionInitData {
    
    /** The session key. */
    public ByteArray sessionKey;
    
    /** The download id */
    public String downloadId;
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "SessionInitData[downloadId " + downloadId + ",sessionKey = " + sessionKey + "]";
        } else {
            return super.toString();
        }
        
    }
    
}
