/*
 * Supplies the HMAC key by reading a hex string from a preferences store and converting it to
 * bytes on every getKey call.
 */
package hr.telleza.android.token.protocol;

import app.codec.Log;
import app.remoting.util.PrefsStore;
import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppFlags;

public final class StoredHmacKeyHandler implements HmacKeyHandler {
    private PrefsStore storage;

    private String hexKey;

    private String label;

    private String note;

    public StoredHmacKeyHandler(final PrefsStore storage, final String label, final String hexKey, final String note) {
        this.storage = storage;
        this.label = label;
        this.hexKey = hexKey;
        this.note = note;
    }

    @Override
    public final byte[] getKey() {

        // Always reads id 1, so the entry read is "hk_1". When that entry is absent, the stated
        // default string is converted instead.
        String value = this.storage.getString(keyName(1), "");
        if (AppFlags.debugEnabled)
            Log.debug("HMACKeyHandler", "Read key for ID " + 1);

        return RemotingUtils.hexStringToByteArray(value);
    }

    private static String keyName(int id) {
        return "hk_" + id;
    }

}
