package hr.welvavan.core.remoting.jsonrpc.service.setup.api.client;

import app.remoting.util.RemotingUtils;
import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * An attribute store held only in memory; unlike JsonRpcClient, nothing put here is sent with a
 * request.
 */
public final class MapStore implements StorageItem {
    private Map entries;

    public MapStore(RemotingUtils fatClient, HttpStreamProxy httpProxy) {
        this.entries = new HashMap();
    }

    /**
     * Get attribute at {@code key} in this context.
     * Note that invocation of this method has no effect on the interoperation.
     *
     * @param key key in the attribute store.
     * @return attribute of interest, or null if there is no attribute at {@code key}.
     */
    @Override
    public final Object get(String key) {
        return this.entries.get(key);
    }

    /**
     * Set attribute at {@code key} to a new value.
     *
     * @param key   key in the attribute store.
     * @param value value to be inserted in the attribute store.
     */
    @Override
    public final void put(String key, Object value) {
        // HashMap accepts null keys and values, so a stored null looks the same as a missing key
        // to get.
        this.entries.put(key, value);
    }

}
