package app.remoting.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        assertTrue(store.edit().remove("gone").put("url", "http://127.0.0.1:1/a=b c").commit());

        PrefsStore again = new PrefsStore(file);
        assertEquals("hr", again.getString("lang", null));
        assertEquals("true", again.getString("flag", null));
        assertEquals("http://127.0.0.1:1/a=b c", again.getString("url", null));
        assertEquals("none", again.getString("gone", "none"));
        assertEquals(3, again.getAll().size());
    }
}
