/*
 * Stateless, package-private cache value that LazyList's static initializer instantiates.
 */
package hr.welvavan.core.remoting.jsonrpc.data.types.collections.lazy;

import app.cache.CacheValue;

final class Placeholder implements CacheValue {

    Placeholder() {

    }
}
