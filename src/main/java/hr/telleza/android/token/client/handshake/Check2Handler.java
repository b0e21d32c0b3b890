/*
 * Turns check2 response data into a stored token. It builds the token through the factory and
 * unlocks it with the PIN through a ProviderWrapper that forces MODE_THREE key derivation. It then
 * re-locks the token with the plain provider, saves it to the slot twice and unlocks it again for
 * the caller. A failure while building or unlocking gives code 1005, and a failure while locking
 * or saving gives 1011.
 */
package hr.telleza.android.token.client.handshake;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.client.TokenException;
import hr.telleza.android.token.storage.TokenStorage;
import hr.telleza.android.utils.CharArray;

final class Check2Handler {
    private CharArray pinChars;
    private RemotingUtils context;
    private TokenFactory tokenFactory;
    private int slot;
    private TokenStorage tokenStorage;
    /**
     * Package-private because ProviderWrapper reads it on every key request.
     */
    String sessionId;
    private int flags;

    Check2Handler(CharArray pinChars, RemotingUtils context, TokenFactory tokenFactory,
                         int slot, TokenStorage tokenStorage, String sessionId, int flags) {
        this.pinChars = pinChars;
        this.context = context;
        // If no factory is given, a default TokenFactoryImpl is used.
        this.tokenFactory = tokenFactory == null?  new TokenFactoryImpl():  tokenFactory;
        this.slot = slot;
        this.tokenStorage = tokenStorage;
        this.sessionId = sessionId;
        this.flags = flags;
    }

    final Token runCheck2(Object[] data) throws TokenException {
        KeyGenerator provider = (KeyGenerator)RemotingUtils.getProvider(this.context, KeyGenerator.class);
        Token token = null;

        try {
            token = this.tokenFactory.createTokenFromArray(data, this.flags);
            if (AppFlags.debugEnabled)
                Log.debug("Check2Handle", token.toString());
            token.unlockWithPin(this.pinChars, new ProviderWrapper(this, provider));
        } catch (Exception e) {
            if (AppFlags.debugEnabled)
                Log.error("Check2Handle", e.getMessage(), e);
            throw new TokenException(1005, e.getMessage());
        }


        try {
            // The token is re-locked before saving so the stored copy is PIN-protected. It is
            // unlocked after the save so the returned object can be used at once.
            token.lockWithPin(this.pinChars, provider);
            this.tokenStorage.save(token, this.slot, true);
            this.tokenStorage.save(token, this.slot, false);
            token.unlockWithPin(this.pinChars, provider);
            return token;
        } catch (Exception e) {
            if (AppFlags.debugEnabled)
                Log.error("Check2Handle", e.getMessage(), e);
            throw new TokenException(1011, e.getMessage());
        }
    }
}
