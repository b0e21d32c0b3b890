/*
 * Represents a server reply to an OpenRequest, built either directly from a status code or by
 * decoding DER bytes. The byte constructor expects a top-level array of protocol version, a header
 * array and the outputs. It maps the header slots by position into the public fields and into the
 * nested VersionInfo and ServerTime.
 */
package hr.telleza.android.remoting.protocol;

import app.cache.CacheValue;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.der.DerCodec;

public final class OpenResponse implements CacheValue {
    private String protocolVersion = "005";
    public String nextRequestId;
    public int status;
    public String statusMessage;
    public String nextChallenge;
    public VersionInfo version;
    public ServerTime serverTime;
    private String keyCodes;
    private String additionalMessage;
    private String responseVariables;
    public Object[] outputs;
    
    /**
     * Used where nothing was decoded; nextRequestId, outputs and the other fields stay null.
     */
    public OpenResponse(int status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public OpenResponse(int status) {
        this.status = status;
    }

    /**
     * A slot holding another type makes the cast throw ClassCastException. A header with fewer
     * than eight elements throws ArrayIndexOutOfBoundsException. Slots 8 and 9 are optional and
     * stay null when absent.
     */
    public OpenResponse(byte[] encodedOpenResponse) {
        
        
        Object[] decoded = DerCodec.decode(encodedOpenResponse, true);
        this.protocolVersion = (String) decoded[0];
        Object[] outerInputs = (Object[]) decoded[1];
        this.outputs = (Object[]) decoded[2];
        
        this.nextRequestId = (String) outerInputs[0];
        this.status = ((Integer) outerInputs[1]).intValue();
        this.statusMessage = (String) outerInputs[2];
        ((Integer) outerInputs[3]).intValue();
        this.nextChallenge = (String) outerInputs[4];
        this.keyCodes = (String) outerInputs[5];
        
        // A null slot leaves version or serverTime null. TokenHandler and
        // PreTokenHandler test serverTime for null before using it.
        if (outerInputs[6] != null) {
            this.version = new VersionInfo((Object[]) outerInputs[6]);
        }
        if (outerInputs[7] != null) {
            this.serverTime = new ServerTime((Object[]) outerInputs[7]);
        }

        if (outerInputs.length > 8) {
            this.additionalMessage = (String) outerInputs[8];
        }
        
        if (outerInputs.length > 9) {
            this.responseVariables = (String) outerInputs[9];
        }
    }

    @Override
    public String toString() {
        if (hr.telleza.android.AppFlags.debugEnabled) {
            // With a null methodName, logArguments writes only the outputs tree, without the
            // header and closing rule.
            OpenRequest.logArguments("OpenResponse:", null, outputs, "");
            return new StringBuilder().append("OpenResponse[")
                    .append("protocolVersion ").append(protocolVersion)
                    .append(",nextRequestId ").append(nextRequestId)
                    .append(",status ").append(status)
                    .append(",statusMessage ").append(statusMessage)
                    .append(",nextChallenge ").append(nextChallenge)
                    .append(",version ").append(version)
                    .append(",serverTime ").append(serverTime)
                    .append(",keyCodes ").append(keyCodes)
                    .append(",additionalMessage ").append(additionalMessage)
                    .append(",responseVariables ").append(responseVariables)
                    .append(",outputs ").append(RemotingUtils.toString(outputs))
                    .append("]").toString();
        } else {
            return super.toString();
        }
    }
    static {
        new OpenResponseLoader();
    }
}
