/*
 * Exposes a held token and its download id, plus a callback for token event updates.
 */
package hr.telleza.android.token;

public interface TokenHolder {
    public Token getToken();

    void onTokenEventUpdate();

    public String getDownloadId();
}
