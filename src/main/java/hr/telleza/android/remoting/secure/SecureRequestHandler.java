package hr.telleza.android.remoting.secure;

import app.codec.Log;
import hr.telleza.android.remoting.HttpTransport;
import hr.telleza.android.utils.ByteArray;

/**
 * Sends payloads wrapped in a secure request envelope without a session.
 */
 
public final class SecureRequestHandler extends HttpTransport {
    
    /**
     * Creates a new instance.
     * 
     * @param url
     *            URL where to send data
     */
    
    public SecureRequestHandler(String url) {
        super(url);
    }
    
    /**
     * Wraps the payload in a secure request and returns the response body
     */
    @Override
    public final synchronized byte[] exchange(final ByteArray payload) {
        byte[] ret = null;
        
        try {
            SecureRequest requestObj = new SecureRequest();
            requestObj.protocolVersion = "1.0.2";
            requestObj.securityMode = SecureRemotingClient.handshakeMode;
            requestObj.setBody(payload);

            final ByteArray data = requestObj.serialize();
            payload.recycle();
            
            byte[] derResponse = super.exchange(data);
            if (derResponse == null) {
                return null;
            }
            
            final SecureResponse responseObj = new SecureResponse(derResponse);
            if (responseObj.body == null) {
                return null;
            }
            ret = responseObj.body.getBytes();
        } catch (Exception e) {
            Log.warn("REMOTING-SECURE", e.getMessage(), e);
            resultCode = 1004;
        }
        
        return ret;
    }
    
}
