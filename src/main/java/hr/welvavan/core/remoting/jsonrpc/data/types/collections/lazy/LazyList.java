/*
 * Cache value holding an untyped ArrayList that is allocated only on the first getItems call, then
 * reused.
 */
package hr.welvavan.core.remoting.jsonrpc.data.types.collections.lazy;

import app.cache.CacheValue;

import java.util.ArrayList;

public final class LazyList implements CacheValue {
    private ArrayList items;

    static {
        // Creating an instance here forces Placeholder to load whenever LazyList's static
        // initializer runs.
        new Placeholder();
    }

    public LazyList() {

    }

    /**
     * Returns the list, creating it on first access.
     */
    public final ArrayList getItems() {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        return this.items;
    }

}
