/*
 * Holds the current session's id and key. SecureRemotingClient treats a null id as no session and
 * clears both when the server reports a failure.
 */
package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;
import hr.telleza.android.utils.ByteArray;

public final class SessionData {
    
    /** The session key. */
    public ByteArray sessionKey;
    
    /** The session id. */
    String sessionId;
    
    /**
     * Sets session key, recycling the previous one
     */
    
    public final void setSessionKey(final ByteArray sessionKey) {
        // The old key is recycled before being replaced, so any holder of the same instance, such
        // as a SessionInitData, must not use it afterwards.
        if (this.sessionKey != null) {
            this.sessionKey.recycle();
        }
        this.sessionKey = sessionKey;
    }
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "SessionData[sessionId " + sessionId + ",sessionKey " + sessionKey + "]";
        } else {
            return super.toString();
        }
    }
    
}
