/*
 * Application proxy that runs on a MockToken with a fixed device id and fixed platform info.
 * Activation always succeeds, and the token save, destroy and timer hooks do nothing. Language and
 * skipped-update values live in the inherited preferences store. The first getRemotingClient call
 * builds the remoting client lazily. It is a transport client carrying service-name, pre-token,
 * token and post-token handlers, wrapped by a chained client that adds status-message and
 * application handlers. recycle drops the token and the client, so the next getRemotingClient
 * builds a fresh client around whatever token is current at that point.
 */
package hr.telleza.android;

import app.codec.Log;
import app.remoting.util.PrefsEditor;
import app.remoting.util.PrefsStore;

import hr.telleza.android.remoting.RemotingClient;
import hr.telleza.android.remoting.TransportClient;
import hr.telleza.android.remoting.protocol.TokenSession;
import hr.telleza.android.remoting.support.client.ChainedRemotingClient;
import hr.telleza.android.remoting.support.handler.ApplicationHandler;
import hr.telleza.android.remoting.support.handler.PostTokenHandler;
import hr.telleza.android.remoting.support.handler.PreTokenHandler;
import hr.telleza.android.remoting.support.handler.TokenHandler;
import hr.telleza.android.remoting.transport.UrlTransport;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.client.mock.MockToken;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ApplicationProxyDummy extends ApplicationProxy
{

	private static final String TAG = "ApplicationProxyDummy";

	/**
	 * The inherited token provider is pointed at the same MockToken, so both share one token until
	 * initRemoteClient replaces the provider.
	 */
	public ApplicationProxyDummy(String _appId, String _appSecret, String serverKey, String _serverKeyId, int _serverTimeOffset, String proxyURL, String pi, String _paTokenId, String _applicationVersion)
	{	
		super ( _appId, _appSecret, serverKey, _serverKeyId, _serverTimeOffset, proxyURL, pi, _paTokenId, _applicationVersion );
		token = new MockToken();
		tokenProvider.token = token;
	}

	@Override
	protected RemotingClient getClientSimulator()
	{
		return null;
	}

	@Override
	public void setExternalConfig(Properties props) {
		// A null config is ignored, and nothing is committed.
		if (props == null)
			return;

		PrefsEditor editor = getAppPreferences().edit();
		try {
			// Keys and values are trimmed. A non-String key or value throws ClassCastException,
			// but the finally block still commits the entries put before it.
			for (Enumeration e = props.keys() ; e.hasMoreElements() ;) {
				String key = (String) e.nextElement();
				Object value = props.get(key);
				editor.put(key.trim(),((String) value).trim());
			}	
		} finally {	
			editor.commit();

			// With debugging on, every stored preference is logged, not only the ones just loaded.
			if (AppFlags.debugEnabled) {
				Map<String, ?> keys = getAppPreferences().getAll();
				Iterator iter = keys.keySet().iterator();
				Log.verbose(TAG, "Loaded properties");
				while(iter.hasNext()){
					String key = (String)iter.next();
					Log.verbose(TAG, key + "=" + keys.get(key));
				}
			}
		}
	}

	@Override
	public void logout() {
		//do nothing
	}


	/**
	 * Get info about client device
	 *
	 * @return fixed platform info of the dummy device
	 */
	@Override
	public String getPlatformInfo() {
		// The value is filled once and cached in the inherited field; a value set earlier is kept.
		if (platformInfo == null)
			platformInfo = "Android/Sony/D5803/D5803/Sony/Android 22/Release 5.1.1/0";

		return this.platformInfo;
	}


	@Override
	public void recycle() {
		// Clearing the client makes the next getRemotingClient call rebuild it.
		setCrypto(null);
		remotingClient = null;
	}

	@Override
	public void setLanguage(String lang) {
		getAppPreferences().edit().put("Custom.Language",lang).commit();
	}

	@Override
	public String getLanguage() {
		// Falls back to AppFlags.defaultLanguage when no custom language has been saved.
		return getAppPreferences().getString("Custom.Language",AppFlags.defaultLanguage);
	}

	@Override
	public void saveTokenVolatileData() {
		//not implemented
	}

	@Override
	public void saveTokenFixedData() {
		//not implemented
	}

	private String getPublishedAppVersion()
	{
		return "99.0.0";
	}

	@Override
	public RemotingClient getRemotingClient() {
		if (remotingClient == null) {
			initRemoteClient();
		}
		return remotingClient;
	}

	private void initRemoteClient() {
		// A new TokenSession is built from the token current at this moment; a later loadToken
		// only replaces the proxy's own token field.
		tokenProvider = new TokenSession(token);
		serverKey.split("-");
		String platformTokenId = getPlatformTokenId();
		if (AppFlags.debugEnabled) {
			Log.debug(TAG, "serverKeyId=" + (serverKeyId == null ? "<null>" : serverKeyId));
			Log.debug(TAG, "platformTokenId=" + (platformTokenId == null ? "<null>" : platformTokenId));
		}
		UrlTransport transport = new UrlTransport(proxyURL);
		transport.appVersion = getPublishedAppVersion();

		// inner client: transport with the request handlers
		RemotingClient client = new TransportClient(transport);
		client.addHandler(getServiceNameInsertingHandler());
		client.addHandler(new PreTokenHandler());
		client.addHandler(new TokenHandler(this, tokenProvider));
		client.addHandler(new PostTokenHandler());

		// outer client wrapping the inner one
		RemotingClient outer = new ChainedRemotingClient(client);
		outer.addHandler(getStatusMsgAdaptingHandler());
		outer.addHandler(new ApplicationHandler(this));
		// Releases a client left over from an earlier build before replacing it.
		if (remotingClient != null) {
			remotingClient.release();
		}
		remotingClient = outer;
	}

	@Override
	public String getUniqueDeviceID() {
		// Returns the same fixed device id on every call.
		return "XX";
	}


	@Override
	public void loadTokenVolatileData() {
		// Volatile loading does nothing; only a fixed-data load replaces the token.
		loadToken(false);
	}

	@Override
	public void loadTokenFixedData() {
		loadToken(true);
	}

	@Override
	public boolean isActivated() {
		return true;
	}

	@Override
	public boolean activate(final String activationCode, final String newAppPassword, String deviceName) {
		// Reports success without using any of its arguments.
		return true;
	}

	@Override
	public Token getCrypto() {
		return token;
	}

	@Override
	public void setCrypto(Token crypto, boolean saveVolatileData) {
		//not implemented
	}

	@Override
	public void updateTimer() {
		//not implemented
	}

	@Override
	public void taskStarted() {

	}

	@Override
	public void taskFinished() {

	}

	@Override
	public void eventCountUpdated(Token crypto) {
		//not implemented
	}

	@Override
	public void destroyToken() {
		//not implemented
	}
	
	@Override
	public PrefsStore getAppPreferences() {
		return prefs;
	}

	@Override
	public long getLogoutTime() {
		return 0L;
	}

	/**
	 * A fixed-data load swaps in a fresh MockToken and discards the state of the current one. The
	 * token provider and the remoting client are not updated here.
	 */
	private void loadToken (boolean fixedData) {
		if (fixedData) {
			token = new MockToken();
		}
	}

	@Override
	public String getSkippedUpdate() {
		// Returns null when no skipped update has been stored.
		return getAppPreferences().getString("hr.telleza.android.SKIP_UPDATE",null);
	}
	
	@Override
	public void setSkippedUpdate(String value) {
		getAppPreferences().edit().put("hr.telleza.android.SKIP_UPDATE", value).commit();
	}

}
