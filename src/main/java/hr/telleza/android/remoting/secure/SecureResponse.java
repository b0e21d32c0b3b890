package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.utils.ByteArray;

public final class SecureResponse {
    
    /** used protocol version */
    String protocolVersion;
    
    /** header in the response */
    SecureResponseHeader header;
    
    /** The body of the server response - raw binary data */
    public ByteArray body;
    
    /**
     * Creates a new instance.
     */
    
    public SecureResponse() {
    }
    
    /**
     * Creates a new instance from the encoded response
     */
    
    public SecureResponse(byte[] data) {
        Object[] ret = DerCodec.decode(data, true);
        protocolVersion = (String) ret[0];
        if (ret[1] != null) {
            header = new SecureResponseHeader((Object[]) ret[1]);
        }
        if (ret[2] != null) {
            body = (ByteArray) ret[2];
        }
    }
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "SecureResponse[protocolVersion " + protocolVersion + ",header " + header + ",body " + body + "]";
        } else {
            return super.toString();
        }
    }
    
}
