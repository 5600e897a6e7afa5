package IxteNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's start against the stand-in server: login and the lists it builds its data from. */
public class MainConnectionTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void loginBuildsCompaniesTerminalsAndCardsFromTheServer() {
        assertEquals(42, Main.UserId);
        assertEquals(1, Main.UserMode);
        Company parent = Main.MainCompany;
        Company child = Company.getCompanybyId(11);
        assertEquals("Parent Haulage", parent.getName());
        assertSame(parent, child.getMotherCompany());
        Terminal front = Terminal.getTerminalbyId(StandIn.FRONT);
        assertSame(parent, front.getCompany());
        assertTrue(front.isFrontdownload());
        assertEquals(4, front.getType());
        assertEquals(1, front.getTerminalState());
        assertEquals(0, Terminal.getTerminalbyId(StandIn.OFFLINE).getTerminalState());
        assertSame(child, Terminal.getTerminalbyId(StandIn.CARDS).getCompany());
        assertEquals("DF00000012340000", child.getCompanyCards().get(0).getCardNumber());
        DriverCard driver = DriverCard.getDriverCardbyCardNumber("DF00000012345600");
        assertEquals("Sample", driver.getLastName());
        assertSame(child, driver.getCompany());
    }

    @Test
    public void wrongPasswordIsRefused() {
        Settings.setPassword("wrong");
        try {
            Terminal t = StandIn.run(StandIn.SERVICE, MainConnection.State.CheckOnlineStatus);
            assertTrue(StandIn.hasMessage(t, "LoginErrorDescripton"));
            assertFalse(StandIn.hasMessage(t, "TerminalOnline"));
        } finally {
            Settings.setPassword("secret");
        }
    }
}
