/*
 * Application services that a client implementation must supply: version and platform info,
 * preferences, the remoting client, language, external config and the token lifecycle of setting,
 * saving and destroying it. Because it extends KeyGenerator, every implementation must also derive
 * keys.
 */
package hr.telleza.android;

import app.remoting.util.PrefsStore;

import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.remoting.RemotingClient;
import hr.telleza.android.token.Token;

import java.util.Properties;

public interface AppContract extends KeyGenerator
{

    public String getApplicationVersion();

    public PrefsStore getAppPreferences();
    
    public RemotingClient getRemotingClient();

    public void setCrypto(final Token crypto);
    
    public void saveTokenFixedData();
    public void saveTokenVolatileData();
    
    public void destroyToken();
    
    /**
     * Get info about client device
     *
     * @return extended info, implementation specific
     */
    public String getPlatformInfo ();


    public String getPlatformTokenId();


    /**
     * Set external config
     *
     * @param props external config
     */
    public void setExternalConfig(Properties props);

    public String getLanguage ();

}
