/*
 * Wraps the plain HTTP exchange in an encrypted session. On the first call, exchange takes a new
 * session key and sends it with the download id in a session-init request, prepared by
 * RemotingUtils with the RSA public key. It then keeps the session id the server returns. Later
 * payloads are padded, encrypted with the session key and sent as data requests, and their
 * responses are decrypted with the same key. Any response with a nonzero status clears the
 * session, so the next exchange sets it up again. exchange is synchronized, so one thread at a
 * time touches session and lastTiming.
 */
package hr.telleza.android.remoting.secure;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.remoting.HttpTransport;
import hr.telleza.android.utils.ByteArray;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Sets up an encrypted session with the server and encrypts request and response bodies with the session key.
 */

public final class SecureRemotingClient extends HttpTransport {
    
    /** Security mode for requests sent without a session */
    public static final Integer handshakeMode = new Integer(1);
    
    /** Security mode for session initialization requests */
    private static Integer sessionInitMode = new Integer(2);
    
    /** Security mode for encrypted data requests */
    private static Integer dataMode = new Integer(3);
    
    /** Download identifier sent at session setup */
    private String downloadId;
    
    /** Current protocol version */
    private String protocolVersion = null;
    
    /** Identifier of the RSA public key */
    private String rsaKeyId;
    
    /** The public key for encrypting the initial session request */
    private RSAPublicKey publicKey;
    
    /** application's session data */
    private SessionData session;
    
    /** timing data of the last response decryption */
    private CryptoTiming lastTiming;
    
    /** Encryption variant type */
    private int variant;
    
    /**
     * Creates a new instance.
     * 
     * @param url
     *            URL where to send data
     * @param rsaKeyId
     *            The active RSA key identifier
     * @param downloadId
     *            The download Id
     * @param rsaPublicKeyModulus
     *            The RSA key modulus in hex
     * @param rsaPublicKeyExponent
     *            The RSA key exponent in hex
     * @param variant
     *            Encryption variant, 1 selects protocol version 1.0.3
     */
    
    public SecureRemotingClient(String url, String rsaKeyId, String downloadId, String rsaPublicKeyModulus, String rsaPublicKeyExponent, int variant) {
        super(url);
        this.downloadId = downloadId;
        this.rsaKeyId = rsaKeyId;
        
        // The session starts without an id, which makes the first exchange run the session setup.
        this.session = new SessionData();
        
        // Modulus and exponent arrive as hex strings. A non-hex string makes the BigInteger
        // constructor throw NumberFormatException out of this constructor, before the try below is
        // reached.
        BigInteger mod = new BigInteger(rsaPublicKeyModulus, 16);
        BigInteger exp = new BigInteger(rsaPublicKeyExponent, 16);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
        
        // If the key spec is rejected, the error is only logged in debug builds and publicKey
        // stays null, so construction still succeeds.
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) fact.generatePublic(keySpec);
        } catch (final Exception e) {
            if (AppFlags.debugEnabled) {
                Log.error("REMOTING-SECURE", e.getMessage(), e);
            }
        }
        
        // Variant 1 pairs protocol version 1.0.3 with the aesEncrypt and aesDecrypt calls. Any
        // other value, such as 0 or 2, gives 1.0.2 with the desEncrypt and desDecrypt calls.
        this.protocolVersion = variant == 1 ? "1.0.3" : "1.0.2";
        this.variant = variant;
    }
    
    /**
     * Sets up a session if none exists, then sends the encrypted payload
     */
    
    @Override
    public final synchronized byte[] exchange(final ByteArray payload) {
        
        // A null session id means either no session yet or one cleared by a failed response in
        // sendRequest, so setup runs again.
        if (session.sessionId == null) {
            try {
                // setSessionKey recycles any previous key before storing this first element of the
                // generated keys.
                final byte[] sessionKey = CryptoUtils.generateRandomKeys()[0];
                session.setSessionKey(new ByteArray(sessionKey));
                
                // Send the new session key along with the download id
                final SessionInitData sessionInitData = new SessionInitData();
                sessionInitData.downloadId = downloadId;
                // This is the same ByteArray instance held by the session, not a copy.
                sessionInitData.sessionKey = session.sessionKey;
                
                SecureRequestHeader requestHeader = new SecureRequestHeader();
                requestHeader.rsaKeyId = rsaKeyId;
                requestHeader.sessionInitData = sessionInitData;
                final CryptoTiming initTiming = RemotingUtils.encryptSessionInitDataNew(requestHeader, publicKey);
                
                // The last response decryption time, if any, is reported with this init encryption
                // time. Clearing lastTiming makes each decryption time go out once.
                final RequestStatistics stats = new RequestStatistics();
                if (lastTiming != null) {
                    stats.decryptionTime = lastTiming.durationMillis;
                }
                stats.encryptionTime = initTiming.durationMillis;
                requestHeader.requestStatistics = stats;
                lastTiming = null;
                
                SecureRequest request = new SecureRequest();
                request.protocolVersion = protocolVersion;
                request.securityMode = sessionInitMode;
                request.header = requestHeader;
                
                // With sessionSetup true, sendRequest stores the server's session id and returns
                // null, so its return value is ignored here.
                sendRequest(request, true);
            } catch (final Exception e) {
                if (AppFlags.debugEnabled) {
                    Log.error("REMOTING-SECURE", e.getMessage(), e);
                }
            }
            
            // Setup threw, or the server gave a nonzero status, or the body could not be decoded,
            // so no data is sent and the caller gets null.
            if (session.sessionId == null) {
                return null;
            }
        }
        
        // The payload is sent only once a session id exists.
        return encryptRequestBody(payload);
    }
    
    /**
     * Sets the body on a data request, encrypts it with the session key and sends it
     */
    private byte[] encryptRequestBody(ByteArray requestBody) {
        try {
            final SecureRequest request = new SecureRequest();
            request.protocolVersion = protocolVersion;
            request.securityMode = dataMode;
            
            final SecureRequestHeader header = new SecureRequestHeader();
            header.sessionId = session.sessionId;
            request.header = header;
            
            // setBody zero-pads the payload to a multiple of 8 bytes before encryption. A null
            // payload throws here and is caught below, giving null with resultCode 1004.
            request.setBody(requestBody);
            
            if (AppFlags.debugEnabled) {
                Log.debug("SecureRequest_Body*DECRYPTED", requestBody != null ? requestBody.toString() : "<null>");
            }
            
            CryptoTiming timing = null;
            if (AppFlags.debugEnabled) {
                Log.debug("REMOTING-SECURE", "encryptRequestBody start [request=" + request + ", session=" + session + "]");
            }
            // Only a body whose runtime class is exactly ByteArray, not a subclass, is encrypted
            // and timed.
            if (request.body != null && ByteArray.class.equals(request.body.getClass())) {
                timing = new CryptoTiming();
                long start = System.currentTimeMillis();
                
                // The variant chooses the cipher call. Both branches use the current session key's
                // bytes, and the result replaces request.body.
                if (variant == 1) {
                    request.body = new ByteArray(CryptoUtils.aesEncrypt(session.sessionKey.getBytes(), request.body.getBytes(), true));
                } else {
                    request.body = new ByteArray(CryptoUtils.desEncrypt(session.sessionKey.getBytes(), request.body.getBytes()));
                }
                
                // The elapsed wall-clock time in millis; for example, a start of 1000 and an end
                // of 1012 gives 12.
                timing.durationMillis = new Long(System.currentTimeMillis() - start);
                if (AppFlags.debugEnabled) {
                    Log.debug("REMOTING-SECURE", "encryptRequestBody end [request=" + request + ", session=" + session + "] - duration = " + timing.durationMillis);
                }
            }
            
            if (AppFlags.debugEnabled) {
                Log.debug("SecureRequest_BodyENCRYPTED", requestBody != null ? requestBody.toString() : "<null>");
            }
            
            // The previous response's decryption time and this encryption time go into the header.
            // Clearing lastTiming keeps a decryption time from being reported twice.
            RequestStatistics stats = new RequestStatistics();
            if (lastTiming != null) {
                stats.decryptionTime = lastTiming.durationMillis;
            }
            stats.encryptionTime = timing.durationMillis;
            request.header.requestStatistics = stats;
            lastTiming = null;
            
            // sessionSetup false makes sendRequest decrypt the response and return its body bytes.
            return sendRequest(request, false);
            
        } catch (final Exception e) {
            // Any exception from padding, encryption or sending is logged even outside debug
            // builds, and the caller gets null.
            Log.error("REMOTING-SECURE", e.getMessage(), e);
            resultCode = 1004;
            return null;
        }
    }
    
    /**
     * Sends requests and handles remoting errors
     */
    
    private byte[] sendRequest(SecureRequest request, boolean sessionSetup) throws UnsupportedEncodingException {
        
        if (AppFlags.debugEnabled) {
            Log.debug("REMOTING-SECURE", request.toString());
        }
        
        // The serialized request goes through the superclass's plain exchange. A null result is
        // passed straight back, leaving the session untouched.
        final byte[] derResponse = super.exchange(request.serialize());
        if (derResponse == null) {
            return null;
        }
        
        try {
            // DerCodec decodes the bytes into the protocol version, header and body.
            final SecureResponse response = new SecureResponse(derResponse);
            
            if (AppFlags.debugEnabled) {
                Log.debug("REMOTING-SECURE", response.toString());
                Log.debug("SecureResponse_BodyENCRYPTED", response.body != null ? response.body.toString() : "<null>");
            }
            
            // A nonzero status copies the server's code and message into resultCode and
            // resultMessage, then drops the session id and key so the next exchange starts a new
            // session.
            if (response.header.status.intValue() != 0) {
                if (AppFlags.debugEnabled) {
                    Log.debug("SecureResponse_Body*DECRYPTED", "<null> - response.getHeader().getStatus().intValue() != 0");
                }
                
                resultCode = response.header.status;
                resultMessage = response.header.errorMsg;
                session.sessionId = null;
                session.setSessionKey(null);
                return null;
            }
            
            // For session setup only the session id is kept, and control falls through to return
            // null. The caller checks session.sessionId instead of the return value.
            if (sessionSetup) {
                session.sessionId = response.header.sessionId;
            } else {
                // Bodies are decrypted only when the trimmed protocol version is something other
                // than 1.0.0. For 1.0.0 or a null version, the body is returned as received.
                if (response.protocolVersion != null && !response.protocolVersion.trim().equals("1.0.0")) {
                    
                    CryptoTiming timing = null;
                    if (AppFlags.debugEnabled) {
                        Log.debug("REMOTING-SECURE", "decryptResponseBody start [response=" + response + ", session=" + session + "]");
                    }
                    if (response.body != null && ByteArray.class.equals(response.body.getClass())) {
                        timing = new CryptoTiming();
                        long start = System.currentTimeMillis();
                        
                        // The same variant and session key used for encryption decrypt the body.
                        // The decrypted content replaces the body, and the encrypted buffer is
                        // recycled.
                        ByteArray decodedContent = variant == 1 ? new ByteArray(CryptoUtils.aesDecrypt(session.sessionKey.getBytes(), response.body.getBytes(), true)) : new ByteArray(CryptoUtils.desDecrypt(session.sessionKey.getBytes(), response.body.getBytes()));
                        response.body.recycle();
                        response.body = decodedContent;
                        
                        timing.durationMillis = new Long(System.currentTimeMillis() - start);
                        if (AppFlags.debugEnabled) {
                            Log.debug("REMOTING-SECURE", "decryptResponseBody end [response=" + response + ", session=" + session + "] - duration = " + timing.durationMillis);
                        }
                    }
                    
                    // This is stored even when null, so a response with no decryptable body
                    // reports no decryption time in the next request.
                    lastTiming = timing;
                    
                    if (AppFlags.debugEnabled) {
                        Log.debug("SecureResponse_Body*DECRYPTED", response.body != null ? response.body.toString() : "<null>");
                    }
                }
                
                return response.body.getBytes();
            }
            
        } catch (Exception e) {
            
            if (AppFlags.debugEnabled) {
                Log.warn("REMOTING-SECURE", e.getMessage(), e);
            }
            
            // A decoding or decryption failure, or a response with no header, ends in null with
            // resultCode 1004. The session is left as it is.
            resultCode = 1004;
        }
        
        if (AppFlags.debugEnabled) {
            Log.debug("SecureResponse_Body*DECRYPTED", "<null>");
        }
        
        return null;
    }
}
