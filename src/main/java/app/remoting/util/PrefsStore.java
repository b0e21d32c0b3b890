/*
 * Keeps string key/value preferences in memory, loaded from and saved to a properties file.
 * Readers take the read lock. save takes the write lock, swaps in a new map and rewrites the whole
 * file. Edits go through PrefsEditor, which works on a copy and calls save on commit. The class
 * also acts as a TokenFactory whose methods return a new MockToken whatever the stream, array or
 * version.
 */
package app.remoting.util;

import app.codec.Log;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;
import hr.telleza.android.token.client.mock.MockToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PrefsStore implements TokenFactory {

	HashMap values;

	private String fileName;
	ReentrantReadWriteLock lock;

	
	public PrefsStore(){
	}

	public PrefsStore(String fileName) {
		values = new HashMap();
		// A fair lock grants access roughly in arrival order, so a waiting save is not starved by
		// a run of readers.
		lock = new ReentrantReadWriteLock(true);
		this.fileName = fileName;
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			props.load(fis);
		} catch (IOException e) {
			// an unreadable file leaves the store empty
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}

			}
		}

		// Only entries whose key and value are both strings are copied.
		Set<String> keys = props.stringPropertyNames();

		for (String string : keys) {
			values.put(string, props.getProperty(string));
		}
	}

	public final Map getAll() {
		lock.readLock().lock();
		try {
			// The map object itself is returned, not a copy, and the lock covers only fetching the
			// reference. After a later save swaps maps, the returned map no longer reflects the
			// store.
			return values;
		} finally {
			lock.readLock().unlock();
		}
	}

	public final String getString(String key, String defValue) {
		lock.readLock().lock();
		try {
			String v = (String) values.get(key);
			// A missing key and a key mapped to null both give defValue.
			return v == null ? defValue : v;
		} finally {
			lock.readLock().unlock();
		}
	}

	public final PrefsEditor edit() {
		return new PrefsEditor(this);
	}

	boolean save(HashMap newValues) {
		lock.writeLock().lock();
		try {
			// The map is replaced before writing, so it holds the new values even when the file
			// write fails and false is returned.
			values = newValues;
			FileOutputStream fos = null;
			Properties p = new Properties();
			p.putAll(values);
			try {
				fos = new FileOutputStream(fileName);
				// The file is overwritten in full, with no comment text of its own.
				p.store(fos, null);
				return true;
			} catch (Throwable t) {
				Log.error("SAHRED_PREFS", "Error saving to file " + fileName, t);
				return false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public Token createToken(ObjectInputStream ois, int version) {
		return new MockToken();
	}

	@Override
	public Token createTokenFromArray(Object[] array, int version) {
		return new MockToken();
	}

}
