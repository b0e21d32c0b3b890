/*
 * Empty CacheValue class that VersionInfo's static initializer instantiates when VersionInfo
 * loads.
 */
package hr.telleza.android.remoting.protocol;

import app.cache.CacheValue;

final class VersionInfoLoader implements CacheValue
{
}
