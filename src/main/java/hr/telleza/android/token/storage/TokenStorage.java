/*
 * Persists a token under an integer record id: save writes one data part, load rebuilds it via a
 * factory, and delete removes it.
 */
package hr.telleza.android.token.storage;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;

import java.io.IOException;

public interface TokenStorage {
	public void save(Token token, int recordId, boolean stateData)
			throws IOException;

	public Token load(int recordId, TokenFactory tokenFactory)
			throws IOException, ClassNotFoundException;

	public void delete(int recordId);
}
