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
    private TokenFactory storage;
    private int slot;
    private TokenStorage keyHandle;
    String sessionId;
    private int flags;

    Check2Handler(CharArray pinChars, RemotingUtils context, TokenFactory storage,
                         int slot, TokenStorage keyHandle, String sessionId, int flags) {
        this.pinChars = pinChars;
        this.context = context;
        this.storage = storage == null?  new TokenFactoryImpl():  storage;
        this.slot = slot;
        this.keyHandle = keyHandle;
        this.sessionId = sessionId;
        this.flags = flags;
    }

    final Token runCheck2(Object[] data) throws TokenException {
        KeyGenerator provider = (KeyGenerator)RemotingUtils.getProvider(this.context, KeyGenerator.class);
        Token token = null;

        try {
            token = this.storage.createTokenFromArray(data, this.flags);
            if (AppFlags.debugEnabled)
                Log.debug("Check2Handle", token.toString());
            token.unlockWithPin(this.pinChars, new ProviderWrapper(this, provider));
        } catch (Exception e) {
            if (AppFlags.debugEnabled)
                Log.error("Check2Handle", e.getMessage(), e);
            throw new TokenException(1005, e.getMessage());
        }


        try {
            token.lockWithPin(this.pinChars, provider);
            this.keyHandle.save(token, this.slot, true);
            this.keyHandle.save(token, this.slot, false);
            token.unlockWithPin(this.pinChars, provider);
            return token;
        } catch (Exception e) {
            if (AppFlags.debugEnabled)
                Log.error("Check2Handle", e.getMessage(), e);
            throw new TokenException(1011, e.getMessage());
        }
    }
}
