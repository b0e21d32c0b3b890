/*
 * Returns an AttributeStore for a given class and method name.
 */
package hr.telleza.android.security;

public interface ClientProvider {

	public AttributeStore getClient(Class klass, String method);
}
