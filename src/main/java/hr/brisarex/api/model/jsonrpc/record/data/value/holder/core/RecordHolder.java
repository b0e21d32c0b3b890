/*
 * Cache value holding a session id and a raw list stored as the session key.
 */
package hr.brisarex.api.model.jsonrpc.record.data.value.holder.core;

import app.cache.CacheValue;

import java.util.ArrayList;

public final class RecordHolder implements CacheValue {

    public String sessionId;
    public ArrayList sessionKey;

    static {
        new Placeholder();
    }
}
