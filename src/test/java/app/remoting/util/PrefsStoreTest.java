/*
 * Tests that PrefsStore values committed through PrefsEditor persist to a file and are seen by a
 * new store on that file. It also tests two RemotingUtils helpers. Each store test writes to its
 * own JUnit temporary directory.
 */
package app.remoting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrefsStoreTest {

    /** Committed edits reach the file, and a new store on it reads them back. */
    @Test
    void committedValuesAreReadByANewStore(@TempDir Path dir) {
        String file = new File(dir.toFile(), "prefs").getPath();
        PrefsStore store = new PrefsStore(file);
        assertTrue(store.edit().put("lang", "hr").put("gone", "x").putBoolean("flag", true).commit());
        // The removal and the value containing '=' and a space must both survive the round trip.
        assertTrue(store.edit().remove("gone").put("url", "http://127.0.0.1:1/a=b c").commit());

        PrefsStore again = new PrefsStore(file);
        assertEquals("hr", again.getString("lang", null));
        // putBoolean is read back as the string "true".
        assertEquals("true", again.getString("flag", null));
        assertEquals("http://127.0.0.1:1/a=b c", again.getString("url", null));
        assertEquals("none", again.getString("gone", "none"));
        // Only lang, flag and url remain, because "gone" was removed.
        assertEquals(3, again.getAll().size());
    }

    @Test
    void putBooleanKeepsFalse(@TempDir Path dir) {
        PrefsStore store = new PrefsStore(new File(dir.toFile(), "prefs").getPath());
        assertTrue(store.edit().putBoolean("flag", false).commit());
        assertEquals("false", store.getString("flag", null));
    }

    /** An editor used again after commit changes only its own copy. */
    @Test
    void editsAfterCommitDoNotReachTheStore(@TempDir Path dir) {
        PrefsStore store = new PrefsStore(new File(dir.toFile(), "prefs").getPath());
        PrefsEditor editor = store.edit().put("lang", "hr");
        assertTrue(editor.commit());
        // This put comes after commit, so the store must still return "hr".
        editor.put("lang", "de");
        assertEquals("hr", store.getString("lang", null));
    }

    @Test
    void emptyStringToNullTrimsOnlyWhenAsked() {
        assertEquals(" a ", RemotingUtils.emptyStringToNull(" a ", false));
        assertEquals("a", RemotingUtils.emptyStringToNull(" a ", true));
    }

    /** A string too long for writeUTF fails the whole array instead of being left out. */
    @Test
    void arrayToByteArrayFailsOnAnElementItCannotWrite() {
        // 70000 characters exceed writeUTF's limit of 65535 encoded bytes, so the whole result is
        // null.
        assertNull(RemotingUtils.arrayToByteArray(new Object[] {"x".repeat(70000), 1}));
    }
}
