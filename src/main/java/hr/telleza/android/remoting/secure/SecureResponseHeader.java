/*
 * Parsed header of a server response, built from the decoded array in the order status, session
 * id, then an optional error message.
 */
package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;

public final class SecureResponseHeader {
    
    /** status of the request, 0 on success */
    Integer status;
    
    /** error message of failed request */
    String errorMsg;
    
    /** session id */
    String sessionId;
    
    public SecureResponseHeader() {
    }
    
    /**
     * A two-element array leaves errorMsg null. Fewer than two elements throws
     * ArrayIndexOutOfBoundsException, and a wrong element type throws ClassCastException.
     */
    SecureResponseHeader(final Object[] params) {
        status = (Integer) params[0];
        sessionId = (String) params[1];
        if (params.length >= 3) {
            errorMsg = (String) params[2];
        }
    }
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "SecureResponseHeader[status " + status + ",errorMsg " + errorMsg + ",sessionId = " + sessionId + "]";
        } else {
            return super.toString();
        }
    }
}
