/*
 * Empty CacheValue class that OpenResponse's static initializer instantiates when OpenResponse
 * loads.
 */
package hr.telleza.android.remoting.protocol;

import app.cache.CacheValue;

final class OpenResponseLoader implements CacheValue
{
}
