/*
 * Callback that receives the token when its event count is updated.
 */
package hr.telleza.android.token;

public interface TokenEventListener {
    void eventCountUpdated(Token token);
}
