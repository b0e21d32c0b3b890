/*
 * Pairs the download ID with the provisioned token. Only this package can build one.
 */
package hr.telleza.android.token.client.handshake;

import hr.telleza.android.token.Token;

public final class HandshakeResult {
    public final String downloadId;
    public final Token token;

    HandshakeResult(String downloadId, Token token) {
        this.downloadId = downloadId;
        this.token = token;
    }
}
