/*
 * Cache value carrying a type string and a raw item list that is created on first access.
 */
package hr.brisarex.api.model.jsonrpc.list.data.value.holder;

import app.cache.CacheValue;

import java.util.ArrayList;

public final class ListHolder implements CacheValue {

	public String type;
	
	private ArrayList items;

	static {
		new Placeholder();
	}

	public final ArrayList getItems () {
		if (null==this.items) this.items = new ArrayList();
		return this.items;
	}
}
