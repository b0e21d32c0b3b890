/*
 * Marker interface extending AttributeStore without declaring any members of its own.
 */
package hr.welvavan.core.remoting.jsonrpc.service.setup.api.client;

import hr.telleza.android.security.AttributeStore;

public interface KeyValueStore extends AttributeStore {

}
