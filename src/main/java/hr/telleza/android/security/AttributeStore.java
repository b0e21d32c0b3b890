/*
 * Name-to-object store, handed to RequestInterceptor hooks as request state.
 */
package hr.telleza.android.security;

public interface AttributeStore {

	public void put(String name, Object value);
	public Object get(String name);
}
