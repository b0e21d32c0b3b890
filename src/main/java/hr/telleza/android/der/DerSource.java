/*
 * Declares one getter, getDer, through which implementors supply a CacheValue.
 */
package hr.telleza.android.der;

import app.cache.CacheValue;

public interface DerSource {
    CacheValue getDer();
}
