package hr.telleza.android;

import app.codec.Log;
import app.remoting.util.PrefsStore;
import app.remoting.util.RemotingUtils;

import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.a.a.a.jsonrpc.JsonRpcClient;
import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.crypto.PinKeyDeriver;
import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.ClientProvider;
import hr.telleza.android.security.RequestInterceptor;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.TokenHolder;
import hr.telleza.android.token.TokenType;
import hr.telleza.android.token.client.JsonTokenClient;
import hr.telleza.android.token.client.handshake.HandshakeResult;
import hr.telleza.android.token.client.handshake.HandshakeSession;
import hr.telleza.android.token.client.TokenClient;
import hr.telleza.android.token.protocol.ClientInfoProvider;
import hr.telleza.android.token.protocol.HmacKeyHandler;
import hr.telleza.android.token.protocol.HmacKeyHandlerProvider;
import hr.telleza.android.token.protocol.StoredHmacKeyHandler;
import hr.telleza.android.token.storage.FileTokenStorage;
import hr.telleza.android.token.storage.TokenStorage;
import hr.telleza.android.utils.CharArray;

import java.io.File;

/**
 * Application context of the JSON front end (JSONRemoter). The JSON handshake and
 * TokenAuthProtocolHandler look up on it, through RemotingUtils.getProvider, the clients, the
 * client information, the token, the HMAC key and the PIN key derivation.
 * <p>
 * url is the JSON-RPC 2.1 endpoint; the JSON-RPC 2.0 services (Download, Session, MTS) are under
 * it. keyCodeStr is the server's RSA public key as hex "modulus-exponent" and appId the id of
 * that key; appSecret is the hex HMAC key. uniqueUidOfProcess names the files of this instance
 * in the cache dir: its preferences and the two token files.
 */
public class ApplicationBase extends RemotingUtils implements ClientProvider, ClientInfoProvider,
		TokenHolder, HmacKeyHandlerProvider, KeyGenerator {
	private static final String TAG = "ApplicationBase";

	/** Record id the token is stored under. */
	private static final int TOKEN_SLOT = 0;

	/** Type of the token the JSON handshake activates. */
	private static final int TOKEN_TYPE = TokenType.OATH_DFE7;

	private static final String DOWNLOAD_ID = "downloadId";

	private String url;
	private String appId;
	private String deviceName;
	private String osVersion;
	private String deviceId;
	private int connectionTimeout;
	private String lang;
	private String appVersion;
	private String[] serverKey;
	private String filePrefix;

	private PrefsStore prefs;
	private TokenStorage storage;
	private KeyGenerator keyGenerator = new PinKeyDeriver(this);
	private RequestInterceptor protocolHandler;
	private Token token;

	public ApplicationBase(String url, String appId, String appSecret, String deviceName,
			String osVersion, String deviceId, int connectionTimeout, String lang, String appVersion,
			String keyCodeStr, String uniqueUidOfProcess) {
		this.url = url;
		this.appId = appId;
		this.deviceName = deviceName;
		this.osVersion = osVersion;
		this.deviceId = deviceId;
		this.connectionTimeout = connectionTimeout;
		this.lang = lang;
		this.appVersion = appVersion;
		this.serverKey = keyCodeStr.split("-");
		this.filePrefix = new File(getCacheDir(), uniqueUidOfProcess).getPath();
		this.prefs = new PrefsStore(filePrefix + ".prefs");
		// StoredHmacKeyHandler reads the HMAC key from the preferences.
		prefs.edit().put("hk_1", appSecret).commit();
		this.storage = new FileTokenStorage(this, filePrefix + "_card", filePrefix + "_state",
				TOKEN_TYPE);
	}

	public void setProtocolHandler(RequestInterceptor protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

	/**
	 * TokenClient gives the JSON token client; any other class a JSON-RPC 2.1 client for the
	 * method, using the protocol handler set at the time.
	 */
	@Override
	public AttributeStore getClient(Class klass, String method) {
		if (TokenClient.class.equals(klass)) {
			return new JsonTokenClient(url, "", appVersion, serverKey[0], serverKey[1], appId,
					this, filePrefix + "_card", filePrefix + "_state", TOKEN_TYPE);
		}
		HttpStreamProxy proxy = new HttpStreamProxy(this, url);
		proxy.connectTimeout = connectionTimeout;
		return new JsonRpcClient(method, proxy, protocolHandler);
	}

	/**
	 * Runs the JSON handshake; the token it stores becomes the current one, unlocked.
	 */
	public boolean activate(String activationCode, String pin, String tokenName) {
		try {
			HandshakeResult result = new HandshakeSession().authenticate(this, TOKEN_SLOT,
					activationCode, CharArray.valueOf(pin), TOKEN_TYPE, null, null);
			prefs.edit().put(DOWNLOAD_ID, result.downloadId).commit();
			token = result.token;
			return true;
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error(TAG, "activation failed", e);
			return false;
		}
	}

	/**
	 * Loads the stored token and unlocks it with the PIN; a wrong PIN leaves it locked.
	 */
	public boolean unlockToken(String pin) {
		try {
			token = storage.load(TOKEN_SLOT, new TokenFactoryImpl());
			token.unlockWithPin(CharArray.valueOf(pin), this);
			return token.unlocked;
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error(TAG, "unlock failed", e);
			return false;
		}
	}

	public void changeLanguage(String lang) {
		this.lang = lang;
	}

	@Override
	public String getLanguage() {
		return lang;
	}

	@Override
	public String getVersion() {
		return appVersion;
	}

	@Override
	public String getPlatformInfo() {
		return deviceName + "/" + osVersion + "/" + deviceId;
	}

	@Override
	public String getBranchInfo() {
		return appId;
	}

	@Override
	public String getPlatform() {
		return osVersion;
	}

	@Override
	public Token getToken() {
		return token;
	}

	/** Keeps the token's changing data after each use. */
	@Override
	public void onTokenEventUpdate() {
		try {
			storage.save(token, TOKEN_SLOT, false);
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error(TAG, "saving token failed", e);
		}
	}

	@Override
	public String getDownloadId() {
		return prefs.getString(DOWNLOAD_ID, null);
	}

	@Override
	public HmacKeyHandler getHMACKeyHandler() {
		return new StoredHmacKeyHandler(prefs, appId, null, null);
	}

	@Override
	public byte[] generateKey(int mode, CharArray pin, String userId, int length) {
		return keyGenerator.generateKey(mode, pin, userId, length);
	}
}
