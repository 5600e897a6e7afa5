/*
 * Checks Version.compareTo on dotted strings: parts compare as numbers, so 1.9.99 is less than
 * 1.10.0, equal strings give 0, 2.1.45 against 2.1.4 gives 1, and 0.0 against 1.0.1 gives -1.
 */
package IxteNix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The update job offers an update only when Version.compareTo returns exactly -1
 * (Main.CheckUpdate).
 */
public class VersionTest {

    @Test
    public void olderVersionComparesAsMinusOne() {
        assertEquals(-1, new Version("1.9.99").compareTo(new Version("1.10.0")));
        assertEquals(-1, new Version("1.0.9").compareTo(new Version("1.0.10")));
        assertEquals(0, new Version("2.1.45").compareTo(new Version("2.1.45")));
        assertEquals(1, new Version("2.1.45").compareTo(new Version("2.1.4")));
        assertEquals(-1, new Version("0.0").compareTo(new Version("1.0.1")));
    }
}
