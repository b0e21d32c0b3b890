/*
 * Round-trips a token of each type 0 to 7 through FileTokenStorage. Two identical tokens are built
 * from the RFC secret. One is locked with a PIN, saved under index 5, loaded back and unlocked,
 * and then checked against the untouched reference by serial and codes. The test also checks the
 * names of the files written to the temp dir and that delete leaves the dir empty.
 */
package hr.telleza.android.token.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.remoting.util.RemotingUtils;
import hr.telleza.android.crypto.PinKeyDeriver;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenArrays;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.utils.CharArray;

import java.io.File;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FileTokenStorageTest {
    @TempDir
    File dir;

    /** The application's order: lock, save state and settings, later load and unlock. */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4, 5, 6, 7})
    void savedTokenLoadsWithSameSerialAndCodesAndDeleteRemovesBothFiles(int type) throws Exception {
        TokenFactoryImpl factory = new TokenFactoryImpl();
        PinKeyDeriver keys = PinKeyDeriver.create(new RemotingUtils(), 0);
        Token reference = factory.createTokenFromArray(TokenArrays.forType(type, "SN", TokenArrays.RFC_SECRET), type);
        Token token = factory.createTokenFromArray(TokenArrays.forType(type, "SN", TokenArrays.RFC_SECRET), type);
        // Each token draws one code first, so the saved state is past its start and the reference
        // stands at the same point when codes are compared.
        reference.getPin();
        token.getPin();
        // The card and state paths act as prefixes: the storage adds an underscore and the index,
        // as the name check below shows with card_5 and state_5.
        FileTokenStorage storage = new FileTokenStorage(new RemotingUtils(), dir + "/card", dir + "/state", type);

        token.lockWithPin(CharArray.valueOf("1234"), keys);
        // The two saves differ only in the boolean flag, and together they leave both files on
        // disk before load(5) reads the token back.
        storage.save(token, 5, true);
        storage.save(token, 5, false);
        Token loaded = storage.load(5, factory);
        // The loaded token comes back locked, so it needs the same PIN and key deriver before its
        // codes can match the reference.
        loaded.unlockWithPin(CharArray.valueOf("1234"), keys);

        assertEquals(reference.getSerialNumber(), loaded.getSerialNumber());
        assertEquals(TokenArrays.codes(reference, type), TokenArrays.codes(loaded, type));
        // dir.list() has no fixed order, so the names are sorted through a TreeSet before the
        // comparison.
        assertArrayEquals(new String[] {"card_5", "state_5"}, new java.util.TreeSet<>(java.util.Arrays.asList(dir.list())).toArray());
        storage.delete(5);
        assertEquals(0, dir.list().length);
    }
}
