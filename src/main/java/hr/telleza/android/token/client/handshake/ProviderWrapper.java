/*
 * KeyGenerator adapter that Check2Handler hands to Token.unlockWithPin. It ignores the caller's
 * mode and session ID and always delegates with MODE_THREE and the owner's sessionId, passing the
 * PIN and length through unchanged. The session ID is read from the owner on each call.
 */
package hr.telleza.android.token.client.handshake;

import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.crypto.ModeConstants;
import hr.telleza.android.utils.CharArray;

final class ProviderWrapper implements KeyGenerator {
    private KeyGenerator delegate;
    private Check2Handler owner;

    ProviderWrapper(Check2Handler owner, KeyGenerator delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final byte[] generateKey(int mode, CharArray pinChars, String sessionId, int length) {
        return this.delegate.generateKey(ModeConstants.MODE_THREE, pinChars, this.owner.sessionId, length);
    }
}
