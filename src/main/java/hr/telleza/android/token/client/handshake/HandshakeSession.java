/*
 * Runs the whole provisioning handshake against a TokenClient. The QR text is split in two: its
 * first 8 characters request the download ID and the rest serve as the device ID for check1. A
 * fresh random UUID acts as the session ID that both handlers use for PIN key derivation.
 * Check1Handler answers the server nonce, and Check2Handler builds and stores the token from the
 * check2 reply. The client then receives the challenge response and is activated. If activation
 * fails, the slot is deleted so no half-provisioned token stays stored.
 */
package hr.telleza.android.token.client.handshake;

import app.remoting.util.RemotingUtils;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.security.ClientProvider;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.client.TokenClient;
import hr.telleza.android.token.client.TokenException;
import hr.telleza.android.token.protocol.ClientInfoKey;
import hr.telleza.android.token.protocol.ClientInfoProvider;
import hr.telleza.android.token.protocol.HmacKeyHandler;
import hr.telleza.android.token.storage.TokenStorage;
import hr.telleza.android.utils.CharArray;

import java.util.UUID;

public final class HandshakeSession {
    private int slot;
    private boolean inProgress;
    private TokenStorage keyStore;

    public HandshakeSession() {
        slot = 0;
        inProgress = false;
    }

    /**
     * Starts authentication with the provided parameters. If successful,
     * a new token object is constructed, stored and bound to the client.
     */
    public final HandshakeResult authenticate(RemotingUtils context, int slot, String qr, CharArray pinChars, int flags, String hash, HmacKeyHandler channel) throws TokenException {
        ClientProvider clientsProvider = (ClientProvider)RemotingUtils.getProvider(context, ClientProvider.class);
        // The client is looked up by TokenClient type with an empty name.
        TokenClient client = (TokenClient)clientsProvider.getClient(TokenClient.class, "");

        this.slot = slot;
        ClientInfoProvider infoProvider = (ClientInfoProvider)RemotingUtils.getProvider(context, ClientInfoProvider.class);
        if(infoProvider != null)
            ClientInfoKey.addClientInfo(client, infoProvider);

        sync();
        // qr needs at least 8 characters, or substring throws an unchecked exception that is not
        // wrapped. For example, "ABCDEFGH1234" sends "ABCDEFGH" here and passes "1234" as the
        // device ID below.
        String downloadId = client.requestDownloadId(qr.substring(0, 8));
        client.setDownloadId(downloadId);
        sync();
        // A server session is opened only when the client has none yet. The first generated random
        // key is sent for it.
        if (client.getSessionId() == null) {
            client.setSessionId(client.requestSessionId(CryptoUtils.generateRandomKeys()[0]));
        }
        sync();
        // This local UUID is separate from the client's server session ID. Check1Handler and
        // Check2Handler must share it so that their derived PIN keys agree.
        String sessionId = UUID.randomUUID().toString();
        byte[] nonce = client.requestCheck1(flags);
        Check1Handler step1 = new Check1Handler(pinChars, context, qr.substring(8), sessionId, flags);
        byte[] check1 = step1.computeCheck1(nonce);
        sync();
        Object[] tokenData = client.requestCheck2(check1);
        keyStore = client.getTokenStorage();
        Check2Handler step2 = new Check2Handler(pinChars, context, client.getTokenFactory(),
                slot, keyStore, sessionId, flags);

        Token result = step2.runCheck2(tokenData);
        sync();

        // runCheck2 has already saved the token at this point, so both catch paths delete the
        // slot. A TokenException is rethrown unchanged, and any other exception is wrapped as code
        // 1011.
        try {
            client.putResponse(client.getChallenge(), result);
            client.activate();
        } catch (TokenException e) {
            keyStore.delete(slot);
            throw e;
        } catch (Exception e) {
            keyStore.delete(slot);
            throw new TokenException(1011, e.toString());
        }

        try {
            // A failure in this final save is reported as 1011 without deleting the slot.
            keyStore.save(result, slot, false);
        } catch (Exception e) {
            throw new TokenException(1011, e.toString());
        }
        sync();
        return new HandshakeResult(downloadId, result);
    }

    // Empty synchronized block; only acquires and releases this object's monitor.
    private void sync() {
        synchronized(this) {

        }
    }
}
