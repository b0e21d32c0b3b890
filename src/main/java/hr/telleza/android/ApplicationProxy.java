/*
 * Ties activation, PIN unlock, token storage and signed remoting together for one appId. Within
 * this class the token changes only through setCrypto, which updates both the token field and the
 * TokenSession that TokenHandler signs with, and registers this object as the token's listener so
 * that eventCountUpdated can persist each counter move. getRemotingClient builds the handler chain
 * once and reuses it until recycle or logout drops it. The preferences file holds the language,
 * the activation flag and the skipped update, and external config can be merged into it.
 */
package hr.telleza.android;

import app.codec.Log;
import app.remoting.util.PrefsEditor;
import app.remoting.util.PrefsStore;
import app.remoting.util.RemotingUtils;
import app.remoting.util.ValueBag;

import hr.telleza.android.activation.TokenActivationTask;
import hr.telleza.android.crypto.PinKeyDeriver;
import hr.telleza.android.remoting.HttpTransport;
import hr.telleza.android.remoting.RemotingClient;
import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.TransportClient;
import hr.telleza.android.remoting.protocol.TokenSession;
import hr.telleza.android.remoting.protocol.handler.Handler;
import hr.telleza.android.remoting.protocol.handler.ResponseMessageHandler;
import hr.telleza.android.remoting.protocol.handler.ServiceNameHandler;
import hr.telleza.android.remoting.secure.SecureRemotingClient;
import hr.telleza.android.remoting.support.client.ChainedRemotingClient;
import hr.telleza.android.remoting.support.handler.ApplicationHandler;
import hr.telleza.android.remoting.support.handler.PostTokenHandler;
import hr.telleza.android.remoting.support.handler.PreTokenHandler;
import hr.telleza.android.remoting.support.handler.TokenHandler;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenEventListener;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.TokenType;
import hr.telleza.android.token.storage.FileTokenStorage;
import hr.telleza.android.utils.CharArray;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The application's side of the DER remoting: activates the token through TokenActivationTask,
 * keeps it in files (FileTokenStorage) under the PIN, and signs the calls with it over the secure
 * transport. Its files and preferences lie in the context's cache dir, named by the appId.
 */
public class ApplicationProxy implements AppContract, TokenEventListener
{
	private static final String TAG = "ApplicationProxy";

	/** Token type this client asks for at activation */
	public static final int TOKEN_TYPE = TokenType.OATH_DFE7;

	protected Token token;
	protected TokenSession tokenProvider;
	protected String platformInfo;
	protected RemotingClient remotingClient;
	protected String serverKey;
	protected String serverKeyId;
	protected String proxyURL;
	protected PrefsStore prefs;

	private String appId;
	private String appSecret;
	private int serverTimeOffset;
	private String paTokenId;
	private String applicationVersion;
	private String keyCodeHash;
	/**
	 * Supplies the cache dir for file names and is shared by FileTokenStorage and PinKeyDeriver.
	 */
	private RemotingUtils context = new RemotingUtils();
	private FileTokenStorage storage;

	public ApplicationProxy(String _appId, String _appSecret, String serverKey, String _serverKeyId, int _serverTimeOffset, String proxyURL, String pi, String _paTokenId, String _applicationVersion)
	{
		this.appId = _appId;
		this.appSecret = _appSecret;
		this.serverKey = serverKey;
		this.serverKeyId = _serverKeyId;
		this.serverTimeOffset = _serverTimeOffset;
		this.proxyURL = proxyURL;
		this.platformInfo = pi;
		this.paTokenId = _paTokenId;
		this.applicationVersion = _applicationVersion;
		// With appId "abc" the files are abc_card, abc_state and abc_ plus the runtime class's
		// simple name plus ".properties", so a subclass gets its own preferences file.
		String prefix = new File(context.getCacheDir(), _appId + "_").getPath();
		this.prefs = new PrefsStore(prefix + getClass().getSimpleName() + ".properties");
		this.storage = new FileTokenStorage(context, prefix + "card", prefix + "state", TOKEN_TYPE);
		// The token is still null here, so the session starts empty until setCrypto fills in
		// tokenProvider.token.
		this.tokenProvider = new TokenSession(token);
	}

	protected RemotingClient getClientSimulator()
	{
		return null;
	}

	public void setExternalConfig(Properties props)
	{
		// A null Properties leaves the preferences untouched.
		if (props == null)
			return;
		PrefsEditor editor = getAppPreferences().edit();
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Both keys and values are trimmed, and each value is cast to String, so a non-String
			// value throws.
			editor.put(key.trim(), ((String) props.get(key)).trim());
		}
		editor.commit();
	}

	public void logout()
	{
		recycle();
	}

	public String getPlatformInfo()
	{
		return platformInfo;
	}

	public String getPlatformTokenId()
	{
		return paTokenId;
	}

	public void recycle()
	{
		// Drops the token from memory only; the stored files stay, and the next getRemotingClient
		// call builds a fresh client.
		setCrypto(null);
		if (remotingClient != null)
			remotingClient.release();
		remotingClient = null;
	}

	public void setLanguage(String lang)
	{
		getAppPreferences().edit().put("Custom.Language", lang).commit();
	}

	public String getLanguage()
	{
		return getAppPreferences().getString("Custom.Language", AppFlags.defaultLanguage);
	}

	public void setApplicationVersion(String appVer)
	{
		applicationVersion = appVer;
	}

	public String getApplicationVersion()
	{
		return applicationVersion;
	}

	public void setKeyCodeHash(String keyCodeStr)
	{
		keyCodeHash = keyCodeStr;
	}

	public String getKeyCodeHash()
	{
		return keyCodeHash;
	}

	/** The challenge that the next signed request answers, or null when none is pending. */
	public String getNextChallenge()
	{
		return tokenProvider.challenge;
	}

	public void saveTokenVolatileData()
	{
		saveToken(false);
	}

	public void saveTokenFixedData()
	{
		saveToken(true);
	}

	private void saveToken(boolean fixedData)
	{
		try {
			// Slot 0 is the only record used; fixedData picks which part of the token is written.
			storage.save(token, 0, fixedData);
		} catch (Exception e) {
			// A save failure reaches the caller as an unchecked exception, unlike a load failure,
			// which is only logged.
			throw new IllegalStateException(e);
		}
	}

	public void loadTokenVolatileData()
	{
		// There is no separate volatile load; the whole token is read again.
		loadTokenFixedData();
	}

	/** Both parts of the token are read together; the token comes back locked. */
	public void loadTokenFixedData()
	{
		try {
			// Going through setCrypto re-registers the listener and points the session at the
			// loaded token.
			setCrypto(storage.load(0, new TokenFactoryImpl()));
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error(TAG, e.getMessage(), e);
			// After a failed load the token is null, which unlock reports as false.
			setCrypto(null);
		}
	}

	public ServiceNameHandler getServiceNameInsertingHandler()
	{
		return new ServiceNameHandler(appId, appId, new String[0]);
	}

	public Handler getStatusMsgAdaptingHandler()
	{
		return new ResponseMessageHandler(this, null);
	}

	/** Secure transport to proxyURL (serverKey is "modulus-exponent" in hex) under the handlers. */
	public RemotingClient getRemotingClient()
	{
		if (remotingClient == null) {
			// serverKey must contain a "-"; without one, modExp[1] throws.
			String[] modExp = serverKey.split("-");
			HttpTransport transport = new SecureRemotingClient(proxyURL, serverKeyId, getPlatformTokenId(), modExp[0], modExp[1], 1);
			// The version is copied once when the client is built; TokenHandler still reads
			// getApplicationVersion on every request for clientVersion.
			transport.appVersion = getApplicationVersion();
			RemotingClient client = new TransportClient(transport);
			client.addHandler(getServiceNameInsertingHandler());
			client.addHandler(new PreTokenHandler());
			// Shares tokenProvider with this class, so a later setCrypto changes which token signs
			// without rebuilding the chain.
			client.addHandler(new TokenHandler(this, tokenProvider));
			client.addHandler(new PostTokenHandler());
			// The outer client fetches a new challenge before the next request after certain
			// failure statuses.
			RemotingClient outer = new ChainedRemotingClient(client);
			outer.addHandler(getStatusMsgAdaptingHandler());
			outer.addHandler(new ApplicationHandler(this));
			remotingClient = outer;
		}
		return remotingClient;
	}

	public String getUniqueDeviceID()
	{
		return paTokenId;
	}

	public boolean isActivated()
	{
		return "true".equals(getAppPreferences().getString("hr.telleza.android.TOKEN_ACTIVATED", null));
	}

	/**
	 * Downloads the config named by the appId (encrypted under serverKey), runs check1, check2 and
	 * activateToken, and keeps the token locked under the new PIN.
	 */
	public boolean activate(final String activationCode, final String newAppPassword, String deviceName)
	{
		CharArray pin = CharArray.valueOf(newAppPassword);
		// The current time in milliseconds is passed as a string.
		TokenActivationTask task = new TokenActivationTask(this, activationCode, pin, null,
				String.valueOf(System.currentTimeMillis()), appId, true, proxyURL, serverKey, TOKEN_TYPE);
		task.execute(new ValueBag());
		// The PIN characters are recycled as soon as execute returns.
		pin.recycle();
		if (AppFlags.debugEnabled)
			Log.debug(TAG, "activation status " + task.status + " " + task.message);
		// Only status 0 counts as success.
		return Status.isReturnOk(task.status);
	}

	/** Loads the stored token and unlocks it with the PIN; false when the PIN does not fit. */
	public boolean unlock(String pin)
	{
		loadTokenFixedData();
		// Null when nothing is stored or the load failed.
		if (token == null)
			return false;
		CharArray chars = CharArray.valueOf(pin);
		token.unlockWithPin(chars, this);
		chars.recycle();
		// A wrong PIN leaves unlocked false instead of throwing.
		return token.unlocked;
	}

	public byte[] generateKey(int mode, CharArray pin, String label, int keyLength)
	{
		// A new deriver over the shared context is made on each call.
		return new PinKeyDeriver(context).generateKey(mode, pin, label, keyLength);
	}

	public Token getCrypto()
	{
		return token;
	}

	public void setCrypto(final Token crypto)
	{
		setCrypto(crypto, false);
	}

	public void setCrypto(Token crypto, boolean saveVolatileData)
	{
		token = crypto;
		// Both references are kept in step so that signing always uses the current token.
		tokenProvider.token = crypto;
		if (crypto != null) {
			crypto.addEventListener(this);
			// With saveVolatileData true the new token's changing data is written at once; a null
			// token writes nothing.
			if (saveVolatileData)
				saveTokenVolatileData();
		}
	}

	public void updateTimer()
	{
	}

	public void taskStarted()
	{
	}

	public void taskFinished()
	{
	}

	/** A token that moved its counter is saved at once. */
	public void eventCountUpdated(Token crypto)
	{
		// Events from a token that has since been replaced are ignored.
		if (crypto == token)
			saveTokenVolatileData();
	}

	public void destroyToken()
	{
		setCrypto(null);
		storage.delete(0);
		// Removing the flag makes isActivated return false after the token and its files are gone.
		getAppPreferences().edit().remove("hr.telleza.android.TOKEN_ACTIVATED").commit();
	}

	public PrefsStore getAppPreferences()
	{
		return prefs;
	}

	public long getLogoutTime()
	{
		return 0L;
	}

	public String getSkippedUpdate()
	{
		return getAppPreferences().getString("hr.telleza.android.SKIP_UPDATE", null);
	}

	public void setSkippedUpdate(String value)
	{
		getAppPreferences().edit().put("hr.telleza.android.SKIP_UPDATE", value).commit();
	}
}
