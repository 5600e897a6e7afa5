/*
 * Checks that Settings keeps the login data across a restart. A Settings built over an empty home
 * falls back to the unsecure port. Values that are set and saved go to a file under that home, and
 * a second Settings reads them back, ignoring changes made after the save.
 */
package IxteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The login job stores the credentials and the server in the settings and reads them again at the
 * next start (Main.login, MainConnection.SendUsernamePassword).
 */
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when the test object is built, before the test points user.home at the temporary
     * folder, so restoreHome can put the real home back for later tests.
     */
    private final String home = System.getProperty("user.home");

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    public void savedSettingsAreLoadedAgainAtTheNextStart() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        new Settings();
        assertEquals(Globals.UnsecureServerPort, Settings.getServerPort());

        Settings.setUsername("driver@example.com");
        Settings.setPassword("secret");
        Settings.setServerName("127.0.0.1");
        Settings.setSecure(true);
        Settings.Save();
        Settings.setServerName("changed");
        Settings.setPassword("");

        new Settings();
        assertEquals("127.0.0.1", Settings.getServerName());
        // setSecure(true) was saved, so after the reload the port follows it to the secure value.
        assertEquals(Globals.SecureServerPort, Settings.getServerPort());
        assertEquals("secret", Settings.getPassword());
        assertEquals("driver@example.com", Settings.getEmail());
        assertTrue(new File(tmp.getRoot(), ".IxteNix/settings.properties").isFile());
        assertTrue(Settings.getTempDirectory().startsWith(tmp.getRoot().getPath()));
    }
}
