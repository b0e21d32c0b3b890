/*
 * Carries the signature block of an OpenRequest: a timestamp, an input length and the MAC as a
 * CharArray. Its toString prints these fields only when AppFlags.debugEnabled is set.
 */
package hr.telleza.android.remoting.protocol;

import hr.telleza.android.utils.CharArray;

public final class DigitalSignature extends Object {
    public String timestamp;
    public Integer inputLength;
    public CharArray mac;

    @Override
    public String toString() {
    	if (hr.telleza.android.AppFlags.debugEnabled) {
          return new StringBuilder().append("DigitalSignature[")
              .append("timestamp ").append(timestamp)
              .append(",inputLength ").append(inputLength)
              .append(",mac ").append((Object) mac)
              .append("]").toString();
    	} else {
    		return super.toString(); 
    	}
    }
}
