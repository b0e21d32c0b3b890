/*
 * Binds a Token to the current server challenge and clock offset. The getters delegate to the
 * token and return null when an input is missing or the token throws, logging the exception under
 * "REMOTING". setTimeOffset records the offset and forwards it to tokens that implement
 * TimeListener.
 */
package hr.telleza.android.remoting.protocol;

import app.codec.Log;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TimeListener;
import hr.telleza.android.utils.CharArray;

public final class TokenSession {
	public Token token = null;
	public String challenge = null;
	public long timeOffset = 0;
	
    public TokenSession(Token token){
    	this.token = token;
    }
    

	/**
	 * challenge must be set first; until then this returns null without calling the token.
	 */
	public final CharArray getChallengeKey() {
        try {
            if (challenge == null || token == null) {
                return null;
            }
            return token.getChallenge(challenge);
        } catch (Exception _ex) {
            Log.error("REMOTING", _ex.getMessage(), _ex);
        }
        return null;
    }

    public final CharArray getResponse(final String dataBuf) {
        try {
            if (dataBuf == null || token == null) {
                return null;
            }
            return token.getResponse(dataBuf);
        } catch (Exception _ex) {
            Log.error("REMOTING", _ex.getMessage(), _ex);
        }
        return null;
    }

	/**
	 * Token type, or -1 without a token. TokenHandler also sends it as the signature's
	 * inputLength.
	 */
	public final int getTokenType() {		
		if (token != null) {
			return token.getTokenType();
		}
		return -1;
	}

	public void setTimeOffset(long offset) {
		this.timeOffset = offset;
		if (token instanceof TimeListener) {
			((TimeListener)token).onTimeChanged(offset);
		}
	}
}
