/*
 * Empty package-private cache value with no state or behaviour of its own.
 */
package hr.brisarex.api.model.jsonrpc.record.data.value.holder.core;

import app.cache.CacheValue;

final class Placeholder implements CacheValue {
}
