/*
 * Callback interface that receives a time change as a long value.
 */
package hr.telleza.android.token;

public interface TimeListener {
    void onTimeChanged(long timeChange);
}
