/*
 * Empty CacheValue with no members, usable only inside its package.
 */
package hr.brisarex.api.model.jsonrpc.list.data.value.holder;

import app.cache.CacheValue;

final class Placeholder implements CacheValue {
}
