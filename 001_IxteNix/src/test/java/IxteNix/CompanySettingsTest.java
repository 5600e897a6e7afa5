package IxteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduling job: Company computes the next download dates from its CompanySettings, whose
 * intervals come from the server's company record and whose rules persist per company.
 */
public class CompanySettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String home = System.getProperty("user.home");

    @Before
    public void setUp() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        new Settings();
        Main.messages = ResourceBundle.getBundle("Language/Language");
        Field logger = Main.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Main.CreateLogger("CompanySettingsTest", tmp.getRoot().getPath() + File.separator));
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    private static Company company(int id, String name, int tachoInterval, int cardInterval) throws Exception {
        // The company record as MainConnection reads it (0x15).
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(id);
        out.writeInt(0);
        out.writeInt(tachoInterval);
        out.writeInt(cardInterval);
        out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        return new Company(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
    }

    @Test
    public void nextDownloadDatesFollowTheCompanySettings() throws Exception {
        Calendar last = Calendar.getInstance();
        last.set(2024, Calendar.JANUARY, 10, 14, 30, 0);
        last.set(Calendar.MILLISECOND, 0);
        long lastdownload = last.getTimeInMillis();

        // Fixed intervals from the server record: 80 days (tachograph), 18 days (cards).
        Company c = company(41, "Test Company", 80, 18);
        assertEquals(lastdownload + 80L * 86400000L, c.getNextTachographDownloadDate(lastdownload));
        assertEquals(lastdownload + 18L * 86400000L, c.getNextCardDownloadDate(lastdownload));

        // Calendar rule saved for the company: cards on the 5th of each month (period 4, day 4).
        c.getSettings().setCardDownloadType(1);
        c.getSettings().setCardDownloadPeriod(4);
        c.getSettings().setCardDownloadPeriodDay(4);
        c.getSettings().setDisableDriverCardDownload(false);
        c.getSettings().Save();
        c.getSettings().setCardDownloadType(0);
        c.getSettings().Load();

        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2024, Calendar.FEBRUARY, 5, 0, 0, 0);
        assertEquals(expected.getTimeInMillis(), c.getNextCardDownloadDate(lastdownload));

        c.getSettings().setDisableDriverCardDownload(true);
        assertEquals(Long.MAX_VALUE, c.getNextCardDownloadDate(lastdownload));
    }

    @Test
    public void theNextLoginsCompanyWritesTheLogFileAnEarlierLoginOpened() throws Exception {
        // the same company at a login as another user, under the name that user sees
        company(51, "Demo North", 80, 18);
        Company again = company(51, "North", 80, 18);
        again.logger.info("written at the next login");
        assertTrue(new String(Files.readAllBytes(Paths.get(again.getSettings().getTempDirectory(), "Logfile.log"))).contains("written at the next login"));
    }
}
