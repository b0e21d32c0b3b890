/*
 * Keeps nothing: the constructor takes an Object array and stores none of it.
 */
package hr.telleza.android.der;

public final class DerSequence {
    public DerSequence(Object[] value) {
    }
}
