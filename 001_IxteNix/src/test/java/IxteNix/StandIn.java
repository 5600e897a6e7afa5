package IxteNix;

import dorkbox.systemTray.SystemTray;
import dorkbox.systemTray.Tray;
import dorkbox.systemTray.util.ImageResizeUtil;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import standin.StandInServer;

/**
 * Test setup: the stand-in server (stubs/server) with a small configuration and download files
 * built here, and the static state Main's constructor gives the program (data folder in a temp
 * home, settings pointing at the stand-in, messages, version, logger), with a tray menu that has
 * no desktop icon (test double). The program's own MainConnection then loads the lists once.
 */
final class StandIn {

    static final String FRONT = "TSW00000000000001", CARDS = "TSW00000000000002", OFFLINE = "TSW00000000000003", SERVICE = "TSW00000000000004";
    static StandInServer server;
    static Path dir;
    static byte[] vuFile, cardFile;

    private StandIn() {
    }

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        dir = Files.createTempDirectory("standin");
        System.setProperty("user.home", dir.resolve("home").toString());
        Random random = new Random(7);
        vuFile = new byte[700];
        random.nextBytes(vuFile);
        vuFile[0] = 0x76;
        cardFile = new byte[300];
        random.nextBytes(cardFile);
        Files.write(dir.resolve("vu.ddd"), vuFile);
        Files.write(dir.resolve("card.ddd"), cardFile);
        Properties c = new Properties();
        c.setProperty("tcp.port", "0");
        c.setProperty("http.port", "0");
        c.setProperty("user.u.name", "driver@example.com");
        c.setProperty("user.u.password", "secret");
        c.setProperty("user.u.mode", "1");
        c.setProperty("user.u.id", "42");
        c.setProperty("user.u.company", "10");
        c.setProperty("company.10.name", "Parent Haulage");
        c.setProperty("company.10.tachoDays", "90");
        c.setProperty("company.10.cardDays", "28");
        c.setProperty("company.11.name", "Child Haulage");
        c.setProperty("company.11.parent", "10");
        c.setProperty("companycard.1.company", "11");
        c.setProperty("companycard.1.serial", "0102030405060708");
        c.setProperty("companycard.1.number", "DF00000012340000");
        c.setProperty("companycard.1.companyName", "Child Haulage");
        c.setProperty("driver.1.number", "DF00000012345600");
        c.setProperty("driver.1.company", "11");
        c.setProperty("driver.1.surname", "Sample");
        c.setProperty("driver.1.firstName", "Anna");
        c.setProperty("driver.1.lastDownload", "-20d");
        c.setProperty("driver.1.file", "card.ddd");
        terminal(c, 1, FRONT, 10, "1", "true", "tacho");
        terminal(c, 2, CARDS, 11, "1", "true", "card1");
        terminal(c, 3, OFFLINE, 10, "0", "false", "");
        terminal(c, 4, SERVICE, 11, "1", "false", "");
        c.setProperty("terminal.1.vu.file", "vu.ddd");
        c.setProperty("terminal.1.vrn", "B-PH 1");
        c.setProperty("terminal.2.slot1", "DF00000012345600");
        c.setProperty("terminal.4.ap.1", "Depot,secret1");
        c.setProperty("terminal.4.ap.2", "Yard,secret2");
        server = StandInServer.start(c, dir);

        Main.messages = ResourceBundle.getBundle("Language/Language");
        new Settings();
        Settings.setServerName("127.0.0.1");
        Settings.setServerPort(server.port());
        Settings.setSecure(false);
        Settings.setUsername("driver@example.com");
        Settings.setPassword("secret");
        setStatic("logger", Main.CreateLogger("com.norsazo.Tachosafe.Main", Settings.getTempDirectory()));
        setStatic("properties", Main.LoadProperties(Main.class.getClassLoader().getResourceAsStream("IxteNix/version.properties")));
        Constructor<SystemTray> tray = SystemTray.class.getDeclaredConstructor(Tray.class, ImageResizeUtil.class);
        tray.setAccessible(true);
        Main.systemTray = tray.newInstance(new Tray(null), null);
        for (int i = 0; i < 11; i++) {
            // the entries CreateAndShowTray adds (Login first, Logout at index 6 as DataLoaded expects)
            Main.systemTray.getMenu().add(new dorkbox.systemTray.MenuItem(""));
        }
        Main.loginError(Main.messages.getString("Login"));

        // the program's start: login and the lists, then (as at exit) everything it started is closed
        Main.LoadingList = true;
        Main.Mainconnection = new MainConnection();
        Main.StartMainConnection();
        // until the lists are loaded and DataLoaded has returned
        for (int i = 0; i < 300 && (Main.LoadingList || Main.Mainconnection.state != MainConnection.State.Waiting); i++) {
            Thread.sleep(100);
        }
        Method close = Main.class.getDeclaredMethod("Close");
        close.setAccessible(true);
        close.invoke(null);
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void terminal(Properties c, int n, String id, int company, String state, String front, String stored) {
        String p = "terminal." + n + ".";
        c.setProperty(p + "id", id);
        c.setProperty(p + "company", String.valueOf(company));
        c.setProperty(p + "state", state);
        c.setProperty(p + "type", "4");
        c.setProperty(p + "fw", "31");
        c.setProperty(p + "front", front);
        c.setProperty(p + "stored", stored);
        c.setProperty(p + "lastOnline", "-1h");
    }

    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs one terminal action of the program to its end, as Main.StartTerminalThread would on its own thread. */
    static Terminal run(String id, MainConnection.State action) {
        return run(Terminal.getTerminalbyId(id), action);
    }

    static Terminal run(Terminal t, MainConnection.State action) {
        t.Socket = new TachographRemote(t);
        t.Socket.tstate = action;
        t.Socket.run();
        return t;
    }

    /** Whether the terminal shows the message of the bundle key (its text up to the first placeholder). */
    static boolean hasMessage(Terminal t, String key) {
        String text = Main.messages.getString(key).split("\\{")[0];
        for (Messages m : t.getMessages()) {
            if (m.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
