/*
 * Holds one request envelope and encodes it with DerCodec as a four-element array: protocol
 * version, security mode, header fields and body. SecureRemotingClient calls setBody before
 * encrypting, so the data sent is padded to whole 8-byte blocks.
 */
package hr.telleza.android.remoting.secure;

import hr.telleza.android.AppFlags;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.utils.ByteArray;

import java.io.UnsupportedEncodingException;

public final class SecureRequest {
    
    /** Protocol version */
    String protocolVersion;
    
    /** Security mode of request */
    Integer securityMode;
    
    /** Request header */
    SecureRequestHeader header;
    
    /** Raw request binary data */
    public ByteArray body;
    
    /**
     * Serializes instance to byte array for sending
     */
    
    public final ByteArray serialize() throws UnsupportedEncodingException {
        // Without a header, the header slot is encoded as null.
        Object[] headerParams = null;
        SecureRequestHeader h = header;
        if (h != null) {
            
            // In debug builds both timings are replaced by 1 before encoding.
            if (AppFlags.debugEnabled && h.requestStatistics != null) {
                h.requestStatistics.decryptionTime = new Long(1);
                h.requestStatistics.encryptionTime = new Long(1);
            }
            
            // Header order is session id, encrypted init data, a statistics triple whose first
            // slot is null, then the RSA key id. Absent statistics encode as null.
            headerParams = new Object[] {h.sessionId, h.sessionInitDataEncrypted, h.requestStatistics != null ? new Object[] {null, h.requestStatistics.decryptionTime, h.requestStatistics.encryptionTime} : null, h.rsaKeyId};
        }
        Object[] requestArray = new Object[] {protocolVersion, securityMode, headerParams, body};
        return new ByteArray(DerCodec.encode(requestArray, true));
    }
    
    /**
     * Sets the body, pads to multiple of 8 if not an 8-multiple number of bytes
     * 
     * @param data
     *            data to set
     */
    
    public final void setBody(ByteArray data) {
        // For example, 13 bytes gets 8 - 13 % 8 = 3 zero bytes, for 16 in all. A length already
        // divisible by 8, including 0, is kept as is. A padded copy replaces data, and data is
        // recycled, so callers must not reuse it.
        if (data.getLength() % 8 != 0) {
            byte[] buff = new byte[8 - data.getLength() % 8];
            body = new ByteArray(ByteArray.concat(data.getBytes(), buff));
            data.recycle();
        } else {
            this.body = data;
        }
    }
    
    @Override
    public final String toString() {
        if (AppFlags.debugEnabled) {
            return "SecureRequest[protocolVersion " + protocolVersion + ",securityMode " + securityMode + ",header " + header + ",body " + body + "]";
        } else {
            return super.toString();
        }
    }
    
}
