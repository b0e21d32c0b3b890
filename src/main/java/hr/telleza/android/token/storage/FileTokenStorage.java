package hr.telleza.android.token.storage;


import app.remoting.util.RemotingUtils;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * File based token storage implementation
 * 
 * 
 */

public final class FileTokenStorage implements TokenStorage {
	/**
	 * Each prefix is joined with "_" and the record id to form a file name. For example, prefix
	 * "card" and id 3 give "card_3".
	 */
	private String stateFilePrefix; // settings object storage, id prefix for
									// android token storage
	private String cardFilePrefix; // card object storage, id prefix for android
									// token storage
	private int formatVersion; // version id
	private RemotingUtils appContext; // android app context

	/**
	 * Token data is kept in two files per record, named
	 * prefix_recordIdentifier.
	 * 
	 * @param applicationContext
	 *            Context used to open and delete the files.
	 * @param keyHandleCardFilePrefix
	 *            File name prefix for the card data.
	 * @param keyHandleStateFilePrefix
	 *            File name prefix for the settings data.
	 * @param version
	 *            Format version passed to the token factory on load.
	 */
	public FileTokenStorage(RemotingUtils applicationContext,
			String keyHandleCardFilePrefix, String keyHandleStateFilePrefix,
			int version) {
		appContext = applicationContext;
		cardFilePrefix = keyHandleCardFilePrefix;
		stateFilePrefix = keyHandleStateFilePrefix;
		formatVersion = version;
	}

	/**
	 * Persist token data to file.
	 * 
	 * @param token
	 *            Token to persist.
	 * @param aID
	 *            Record identifier.
	 * @param stateData
	 *            <code>true</code> to write the state data,
	 *            <code>false</code> to write the settings data.
	 * 
	 * @throws IOException
	 *             IOException occurred.
	 */
	@Override
	public final void save(Token token, int aID, boolean stateData)
			throws IOException {
		// With stateData true, the state data goes to the card-prefixed file; with false, the
		// settings data goes to the state-prefixed file. load reads the same two files back.
		// MODE_PRIVATE replaces any earlier file of that name.
		final ObjectOutputStream objectStream = new ObjectOutputStream(appContext
				.openFileOutput((stateData ? cardFilePrefix : stateFilePrefix)
						+ "_" + aID, RemotingUtils.MODE_PRIVATE));
		try {
			if (stateData)
				token.getStateData().writeExternal(objectStream);
			else
				token.getSettingsData().writeExternal(objectStream);

			objectStream.flush();
		} finally {
			objectStream.close();
		}
	}

	/**
	 * Load persisted token from file.
	 * 
	 * @param aID
	 *            Record identifier.
	 * @param tokenFactory
	 *            Factory creating the token from the card data.
	 * 
	 * @return New instance of token.
	 * @throws IOException
	 *             IOException occurred.
	 * @throws ClassNotFoundException
	 *             Marshalling to object failed. Check class path.
	 */
	@Override
	public final Token load(int aID, TokenFactory tokenFactory)
			throws IOException, ClassNotFoundException {
		// The card-prefixed file is read first so the factory can create the token. The settings
		// are then read into that token, so these two steps cannot be swapped.
		ObjectInputStream objectStream = new ObjectInputStream(appContext
				.openFileInput(cardFilePrefix + "_" + aID));

		final Token token;
		try {
			token = tokenFactory.createToken(objectStream,
					formatVersion);
		} finally {
			objectStream.close();
		}

		objectStream = new ObjectInputStream(appContext
				.openFileInput(stateFilePrefix + "_" + aID));

		try {
			token.getSettingsData().readExternal(objectStream);
		} finally {
			objectStream.close();
		}
		
		return token;
	}

	/**
	 * Delete both files of the record.
	 * 
	 */
	@Override
	public final void delete(int aID) {
		// Both files of the record are removed, and nothing is reported back to the caller.
		appContext.deleteFile(cardFilePrefix + "_" + aID);
		appContext.deleteFile(stateFilePrefix + "_" + aID);
	}
}
