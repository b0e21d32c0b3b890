/*
 * Batches changes to a PrefsStore. The package-private constructor copies the store's map under
 * its read lock. put, putBoolean and remove change only that copy, and commit hands a fresh copy
 * to the store, which swaps it in and rewrites its file. The store sees no change until commit.
 */
package app.remoting.util;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;
import hr.telleza.android.token.client.mock.MockToken;
import hr.telleza.android.token.storage.TokenStorage;

import java.util.HashMap;

public class PrefsEditor implements TokenStorage {

	private HashMap values;
	private PrefsStore store;

	PrefsEditor(PrefsStore store) {
		values = new HashMap();
		store.lock.readLock().lock();
		try {
			values.putAll(store.values);
		} finally {
			store.lock.readLock().unlock();
		}

		this.store = store;
	}

	public PrefsEditor(){

	}

	public final synchronized PrefsEditor put(String key, String value) {
		values.put(key, value);
		return this;
	}

	public final synchronized PrefsEditor putBoolean(String key, boolean b) {
		// Booleans are kept as the strings "true" or "false", matching the string values loaded
		// from the file.
		values.put(key, String.valueOf(b));
		return this;
	}

	public final synchronized PrefsEditor remove(String key) {
		values.remove(key);
		return this;
	}

	public final boolean commit() {
		// A new map is passed, so later edits on this editor cannot change the map the store now
		// holds.
		return store.save(new HashMap(values));
	}

	@Override
	public Token load(int index, TokenFactory factory) {
		// Returns a new MockToken for any index and factory, without reading values or store.
		return new MockToken();
	}
	
	@Override
	public void save(Token token, int index, boolean flag) {

	}

	@Override
	public void delete(int index) {
		
	}

}
