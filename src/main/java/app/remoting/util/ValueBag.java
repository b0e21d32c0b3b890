/*
 * Holds mixed values by string key in one untyped map, with put methods that return the bag for
 * chaining. The getters cast whatever is stored. They give null both for a missing key and for a
 * value of another type, because the cast failure is caught.
 */
package app.remoting.util;

import app.cache.CacheValue;

import java.io.Serializable;
import java.util.HashMap;

public final class ValueBag {
	
	private HashMap values;
	
	public ValueBag() {
		values = new HashMap();
	}

    public final CacheValue getEntry(String key) {
        try {
            return ((CacheValue) values.get(key));
        } catch (Throwable e) {
            return null;
        }
    }

    public final Serializable getSerializable(String key) {
        try {
            return ((Serializable) values.get(key));
        } catch (Throwable e) {
            return null;
        }
    }

    public final ValueBag putInt(String key, int value) {
        // The int is boxed to an Integer, which getEntry returns as null and getSerializable
        // returns unchanged.
        values.put(key, value);
        return this;
    }

    public final ValueBag putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public final ValueBag putEntry(String key, CacheValue entry) {
        values.put(key, entry);
        return this;
    }

    public final ValueBag putSerializable(String key, Serializable value) {
        values.put(key, value);
        return this;
    }

    public final void remove(String key) {
        values.remove(key);
    }
}
