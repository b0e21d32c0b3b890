/*
 * Intercepts outgoing requests and incoming responses to attach client info, the download ID, a
 * session ID, challenge responses, OTPs and MAC, HMAC or SHMAC material. The constructor looks up
 * four providers once from the context, and any of them may be null. State is shared across calls:
 * downloadId is cached on the first preRequest, processSession sets sessionKey and sessionID and
 * sessionExpired clears them, and nextChallenge is written by postResponse or processCR and read
 * by processCR. The prepare methods return an initialised MessageDigest or Mac that calculateMAC
 * or calculateHMAC later finishes.
 */
package hr.telleza.android.token.protocol;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.remoting.protocol.handler.HandlerEntry;
import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.ClientProvider;
import hr.telleza.android.security.RequestInterceptor;
import hr.telleza.android.security.StatusException;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenHolder;
import hr.telleza.android.token.client.TokenClient;
import hr.telleza.android.token.client.TokenException;
import hr.telleza.android.utils.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenAuthProtocolHandler implements RequestInterceptor {
    private static final String TAG = "TokenAuthProtocolHandle";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * The digest that prepareMACInput creates and calculateMAC finalizes uses this algorithm.
     */
    private static final String MESSAGE_DIGEST_ALGORITHM = "SHA1";

    /**
     * Provider of information for client to add to the request.
     */
    protected ClientInfoProvider protocolInfoProvider;

    /**
     * Provider of HMAC keys for client to perform HMAC authentication.
     */
    protected HmacKeyHandlerProvider keyProvider;

    /**
     * Download ID of the token.
     */
    protected String downloadId;

    /**
     * Provider for getting valid clients
     */
    public ClientProvider clientProvider;

    /**
     * Session key for SHMAC.
     */
    public byte[] sessionKey;

    /**
     * Session ID for SHMAC.
     */
    public String sessionID;

    /**
     * Provider for getting valid tokens.
     */
    public TokenHolder tokenProvider;

    /**
     * Next challenge that was received with previous response.
     */
    protected String nextChallenge;

    protected RemotingUtils context;

    /**
     * A provider missing from the context stays null. Later methods check for null before use and
     * then skip their work or throw an authentication error.
     */
    public TokenAuthProtocolHandler(final RemotingUtils cntxt) {
        this.context = cntxt;

        this.protocolInfoProvider = (ClientInfoProvider) RemotingUtils.getProvider(this.context,
                ClientInfoProvider.class);
        this.clientProvider = (ClientProvider) RemotingUtils.getProvider(this.context,
                ClientProvider.class);
        this.tokenProvider = (TokenHolder) RemotingUtils.getProvider(this.context,
                TokenHolder.class);
        this.keyProvider = (HmacKeyHandlerProvider) RemotingUtils.getProvider(
                this.context, HmacKeyHandlerProvider.class);
    }

    /**
     * Once a non-null download ID has been cached, it is reused for the lifetime of this handler
     * and the token holder is not asked again.
     */
    public void preRequest(final AttributeStore writer, final String uri) {
        if (protocolInfoProvider != null) {
            ClientInfoKey.addClientInfo(writer,
                    protocolInfoProvider);
        }

        if (downloadId == null && tokenProvider != null) {
            downloadId = tokenProvider.getDownloadId();
        }
        if (downloadId != null) {
            writer.put(RequestParam.downloadID.name(), downloadId);
        }


    }

    /**
     * The type argument is ignored, and this overload and the one below just delegate.
     */
    @Override
    public void preRequest(final AttributeStore writer, final String uri, final int type) {
        preRequest(writer, uri);
    }

    @Override
    public void postResponse(final AttributeStore reader, final String uri,
                               final Exception exception, final int type) throws StatusException {
        postResponse(reader, uri, exception);
    }

    public void postResponse(final AttributeStore reader, final String uri,
                             final Exception exception) throws StatusException {
        // Every response overwrites nextChallenge, with null when no challenge is present. A
        // response without one therefore makes the next processCR fetch a fresh challenge.
        Object tmpReader = reader.get(RequestParam.challenge.name());
        nextChallenge = tmpReader != null ? String.valueOf(tmpReader) : null;

        // Only a String value is parsed, and a value of 2 throws upgradeRequiredCode (300001).
        // Other numbers are ignored, and non-numeric text is only logged. The StatusException is
        // not a NumberFormatException, so it escapes the catch.
        tmpReader = reader.get("versionInfo");
        if (tmpReader instanceof String) {
            try {
                final int version = Integer.parseInt((String) tmpReader);
                if (version == 2)
                    throw new StatusException(ErrorCodes.upgradeRequiredCode,
                            null);
            } catch (final NumberFormatException e) {
                if (AppFlags.debugEnabled)
                    Log.error(TAG, "error parsing version info", e);
            }
        }
    }

    @Override
    public void sessionExpired(final AttributeStore writer, final String uri) {
        // Clearing both fields makes the next processSession request a new session.
        sessionKey = null;
        sessionID = null;
    }

    /**
     * Returns true only when the payload is non-null and its code equals retryCode (100102).
     */
    public boolean shouldRetry(HandlerEntry resp) {
        boolean retry = false;
        StatusException res = resp.getPayload();
        if (res != null) {
            retry = ErrorCodes.retryCode.equals(res.getCode());
        }
        return retry;
    }

    @Override
    public MessageDigest prepareMACInput(final AttributeStore writer)
            throws StatusException {

        Token token;
        // maclen and macts are written only when a token exists, but the digest is returned either
        // way.
        if (tokenProvider != null && (token = tokenProvider.getToken()) != null) {
            // macts
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US);
            String macts = sdf.format(new Date());

            int maclen = token.getTokenType();

            writer.put(RequestParam.maclen.name(), String.valueOf(maclen));
            writer.put(RequestParam.macts.name(), macts);
            if (AppFlags.debugEnabled)
                Log.debug(TAG, "added to header: macts:" + macts + ", maclen:"
                        + maclen);
        }

        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance(MESSAGE_DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            // A missing digest algorithm is reported as a StatusException that wraps the original
            // exception.
            throw new StatusException(ex.getMessage(), ex);
        }
        return hash;
    }

    @Override
    public Mac prepareHMACInput(final AttributeStore writer)
            throws StatusException {

        // An absent provider or key handler becomes authErrorCode (300002) before any header is
        // written.
        if (keyProvider == null || keyProvider.getHMACKeyHandler() == null) {

            if (AppFlags.debugEnabled)
                Log.debug(TAG, "HMACKeyHandler not provided.");

            throw new StatusException(ErrorCodes.authErrorCode,
                    "Authentication error.");
        }
        // macts
        SimpleDateFormat sdf = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US);
        String macts = sdf.format(new Date());

        writer.put(RequestParam.macts.name(), macts);
        if (AppFlags.debugEnabled)
            Log.debug(TAG, "added to header: macts:" + macts);

        Mac hmac = null;
        try {
            hmac = Mac.getInstance(HMAC_ALGORITHM);
            // Any failure here, including an unusable key, is reported as the same authErrorCode,
            // so callers see a single authentication error.
            hmac.init(new SecretKeySpec(keyProvider.getHMACKeyHandler().getKey(), HMAC_ALGORITHM));
        } catch (Exception ex) {
            if (AppFlags.debugEnabled) {
                Log.debug(TAG, "Error during HMAC init.");
                ex.printStackTrace();
            }
            throw new StatusException(ErrorCodes.authErrorCode,
                    "Authentication error.");
        }
        return hmac;
    }

    @Override
    public Mac prepareSHMACInput(final AttributeStore writer)
            throws StatusException {

        // processSession must have set the key beforehand. After sessionExpired this throws
        // shmacErrorCode (300003).
        if (sessionKey == null) {
            if (AppFlags.debugEnabled)
                Log.debug(TAG, "SHMAC key not provided.");

            throw new StatusException(ErrorCodes.shmacErrorCode,
                    "Authentication error.");
        }

        // macts
        SimpleDateFormat sdf = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US);
        String macts = sdf.format(new Date());

        writer.put(RequestParam.macts.name(), macts);
        if (AppFlags.debugEnabled)
            Log.debug(TAG, "added to header: macts:" + macts);

        Mac hmac = null;
        try {
            hmac = Mac.getInstance(HMAC_ALGORITHM);
            hmac.init(new SecretKeySpec(sessionKey, HMAC_ALGORITHM));
        } catch (Exception ex) {
            if (AppFlags.debugEnabled) {
                Log.debug(TAG, "Error during SHMAC init.");
                ex.printStackTrace();
            }
            throw new StatusException(ErrorCodes.shmacErrorCode,
                    "Authentication error.");
        }
        return hmac;
    }

    @Override
    public void processSession(final AttributeStore writer, final String uri)
            throws StatusException {
        Token token;
        // A session is set up only when none exists and a client, a token holder and a token are
        // all available.
        if (sessionID == null && clientProvider != null && tokenProvider != null
                && (token = tokenProvider.getToken()) != null) {

            // Proceeds only when token.unlocked is true and otherwise throws tokenLockedCode
            // (300004). The same rule guards the other token operations below.
            if (!token.unlocked)
                throw new StatusException(ErrorCodes.tokenLockedCode,
                        "Token is not unlocked!");

            try {
                TokenClient client = (TokenClient) clientProvider.getClient(
                        TokenClient.class, ClientOperation.setup.name());

                client.setRequestParam(RequestParam.otp.name(), new String(
                        token.getPin().getBuffer()));

                client.setRequestParam(RequestParam.downloadID.name(),
                        downloadId);

                if (protocolInfoProvider != null) {
                    ClientInfoKey.addClientInfo(client, protocolInfoProvider);
                }

                // The holder is notified before the session request, so the notification happens
                // even if that request then fails.
                tokenProvider.onTokenEventUpdate();

                // The key is assigned before requestSessionId. If that call throws, sessionID
                // stays null, so the next call generates a new key and tries again.
                sessionKey = CryptoUtils.generateRandomKeys()[0];
                sessionID = client.requestSessionId(sessionKey);
            } catch (TokenException ex) {
                // TokenException is rethrown as a StatusException with the same error code.
                throw new StatusException(ex.errorCode, ex.getMessage());
            }

        }
        // The session ID header is written whenever one exists, even when no token is available.
        if (sessionID != null)
            writer.put(RequestParam.sessionID.name(), sessionID);
    }

    public void processCR(final AttributeStore writer, final String uri)
            throws StatusException {
        Token token;
        if (tokenProvider != null
                && (token = tokenProvider.getToken()) != null) {
            if (!token.unlocked)
                throw new StatusException(ErrorCodes.tokenLockedCode,
                        "Token is not unlocked!");
            // A challenge is requested from the server only when the previous response carried
            // none.
            if (nextChallenge == null && clientProvider != null) {

                try {
                    TokenClient client = (TokenClient) clientProvider.getClient(
                            TokenClient.class,
                            ClientOperation.getChallenge.name());

                    client.setRequestParam(RequestParam.downloadID.name(),
                            downloadId);

                    if (protocolInfoProvider != null) {
                        ClientInfoKey
                                .addClientInfo(client, protocolInfoProvider);
                    }
                    nextChallenge = client.requestChallenge();
                } catch (TokenException ex) {
                    throw new StatusException(ex.errorCode, ex.getMessage());
                }
            }

            // nextChallenge is not cleared here, so it stays in use until the next postResponse
            // replaces it.
            if (nextChallenge != null) {
                writer.put(RequestParam.response.name(), new String(token
                        .getChallenge(nextChallenge).getBuffer()));
                tokenProvider.onTokenEventUpdate();
            }
        }
    }

    @Override
    public String calculateMAC(MessageDigest hash) throws StatusException {
        Token token;
        if (tokenProvider != null
                && (token = tokenProvider.getToken()) != null) {
            if (!token.unlocked)
                throw new StatusException(ErrorCodes.tokenLockedCode,
                        "Token is not unlocked!");
            String result = null;

            int type = token.getTokenType();
            // A non-positive token type returns null without computing a MAC or notifying the
            // holder.
            if (type <= 0) {
                return result;
            }

            // digest() completes the hash and resets the MessageDigest, so the same instance can't
            // be finalized again for this input.
            String macInput = RemotingUtils.calculateMacInput(hash.digest(),
                    type);

            if (AppFlags.debugEnabled)
                Log.debug(TAG, "macInput:" + macInput);

            // calculate the value for MAC
            result = new String(token.getResponse(macInput).getBuffer());

            tokenProvider.onTokenEventUpdate();

            return result;

        } else {
            // No token means no MAC, and no lock check is made.
            return null;
        }
    }

    @Override
    public String calculateHMAC(Mac hmac) {
        // return calculated hash
        return Base64.encode(hmac.doFinal());
    }

    /**
     * The same timestamp is used in the MAC input and sent as macts along with maclen, so the
     * receiver can rebuild the input from the URI.
     */
    public void processMAC(final AttributeStore writer, final String uri)
            throws StatusException {
        Token token;
        if (tokenProvider != null
                && (token = tokenProvider.getToken()) != null) {
            if (!token.unlocked)
                throw new StatusException(ErrorCodes.tokenLockedCode,
                        "Token is not unlocked!");

            // macts
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm:ss.SSS Z", Locale.US);
            String macts = sdf.format(new Date());

            int maclen = token.getTokenType();
            String macInput = RemotingUtils.calculateMacInput(maclen, macts, new Object[] {
                    uri });

            if (AppFlags.debugEnabled)
                Log.debug(TAG, "macInput: " + macInput);

            String sMac = new String(token.getResponse(macInput).getBuffer());

            writer.put(RequestParam.mac.name(), sMac);
            writer.put(RequestParam.maclen.name(), String.valueOf(maclen));
            writer.put(RequestParam.macts.name(), macts);

            tokenProvider.onTokenEventUpdate();
        }

    }

    /**
     * Sends the value from the token's getPin as the otp parameter, then notifies the holder of
     * the token event.
     */
    public void processOTP(final AttributeStore writer, final String uri)
            throws StatusException {
        Token token;
        if (tokenProvider != null
                && (token = tokenProvider.getToken()) != null) {
            if (!token.unlocked)
                throw new StatusException(ErrorCodes.tokenLockedCode,
                        "Token is not unlocked");

            writer.put(RequestParam.otp.name(),
                    new String(token.getPin().getBuffer()));
            tokenProvider.onTokenEventUpdate();
        }
    }
}
