/*
 * Marker interface over AttributeStore with no members of its own; MapStore implements it.
 */
package hr.welvavan.core.remoting.jsonrpc.service.setup.api.client;

import hr.telleza.android.security.AttributeStore;

public interface StorageItem extends AttributeStore {

}
