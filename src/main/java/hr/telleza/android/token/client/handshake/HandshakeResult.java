package hr.telleza.android.token.client.handshake;

import hr.telleza.android.token.Token;

public final class HandshakeResult {
    public final String serial;
    public final Token tokenSession;

    HandshakeResult(String serial, Token tokenSession) {
        this.serial = serial;
        this.tokenSession = tokenSession;
    }
}
