/*
 * Checks the program against the StandIn server, which starts once for the whole class: the data
 * Main holds after login (user, companies, terminals, cards), logging in again after a logout
 * while the server port is closed, the growth of overdue driver card messages in
 * CheckTaskRunnable, refusal of a wrong password, and the TLS path of CommProt. The tests share
 * static state in Main and Settings, so each test that changes it puts it back in a finally block.
 */
package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's start against the stand-in server: login and the lists it builds its data from. */
public class MainConnectionTest {

    /**
     * The first test asserts on the login that StandIn.start completes, so this must run before
     * any test.
     */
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
        // The ids, names and card numbers below must match the records StandIn sends; company 11
        // links back to the main company as its mother.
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

    /**
     * Reads a private field by reflection; pass null as owner for a static field, as done for
     * loginDialog.
     */
    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test(timeout = 60000)
    public void loginAfterLogoutRetriesAFailedConnection() throws Exception {
        // The test drives the Login dialog through Swing, so it is skipped without a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        int retry = Globals.LoginErrorConnectionRetry, port = Settings.getServerPort(), closed;
        // Binding to port 0 and closing at once leaves a port number with no listener, so
        // connecting to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Company before = Main.MainCompany;
        Method close = Main.class.getDeclaredMethod("Close");
        close.setAccessible(true);
        try {
            // Lowered so the retry timer can fire inside the polling loop below, which waits at
            // most 20 seconds (200 × 100 ms).
            Globals.LoginErrorConnectionRetry = 300;
            Main.logout();
            // The user logs in again while the server cannot be reached.
            Settings.setServerPort(closed);
            // loginDialog is static in Main, hence the null owner.
            Login login = (Login) field(Main.class, null, "loginDialog");
            // invokeAndWait fills the fields and clicks on the event thread, and returns only
            // after the click handler has run.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) field(Login.class, login, "UsernamejTextField")).setText("driver@example.com");
                    ((JTextField) field(Login.class, login, "PasswordjPasswordField")).setText("secret");
                    ((JButton) field(Login.class, login, "ButtonOK")).doClick();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Waits up to 10 seconds for the list thread that the failing login started.
            Main.ListThread.join(10000);
            // The server is back: the retry timer logs in and loads the lists again. (A failed
            // attempt switches to the secure mode, which the stand-in does not serve.)
            Settings.setServerPort(port);
            // Stops as soon as a new MainCompany exists, list loading has finished and the
            // connection is Waiting.
            for (int i = 0; i < 200 && (Main.MainCompany == before || Main.LoadingList || Main.Mainconnection.state != MainConnection.State.Waiting); i++) {
                // Set again on every round, because any attempt that fails in between may switch
                // it on once more.
                Settings.setSecure(false);
                Thread.sleep(100);
            }
            // A MainCompany different from the saved one shows that the retried login built its
            // data anew.
            assertTrue(Main.MainCompany != before && Main.Mainconnection.state == MainConnection.State.Waiting);
        } finally {
            // Restores the retry value, port, secure flag and credentials, then calls Main's
            // private Close by reflection.
            Globals.LoginErrorConnectionRetry = retry;
            Settings.setServerPort(port);
            Settings.setSecure(false);
            Settings.setUsername("driver@example.com");
            Settings.setPassword("secret");
            close.invoke(null);
        }
    }

    @Test
    public void overdueDriverCardWarningGrowsToErrorAndCritical() throws Exception {
        DriverCard driver = DriverCard.getDriverCardbyCardNumber("DF00000012345600");
        // The card's real last download date is saved so the finally block can restore it.
        long last = driver.getLastDownloadDate(), day = 86400000L, now = System.currentTimeMillis();
        Company main = Main.MainCompany;
        // A company with only this card, so that the check starts no terminal thread.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(99);
        out.writeInt(0);
        out.writeInt(90);
        out.writeInt(28);
        out.write("Card check\n".getBytes(StandardCharsets.UTF_8));
        // The record has the same layout as in CompanySettingsTest: id, 0, tachograph interval 90,
        // card interval 28, then the name line.
        Company alone = new Company(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
        alone.addDriverCard(driver);
        // CheckTaskRunnable is a private nested class; its no-argument constructor is opened so
        // the check can be run directly.
        Constructor<?> task = Class.forName("IxteNix.Main$CheckTaskRunnable").getDeclaredConstructor();
        task.setAccessible(true);
        Runnable check = (Runnable) task.newInstance();
        try {
            Main.MainCompany = alone;
            // Due 28 days after the last download: overdue by 2, 10 and 32 days.
            for (Object[] c : new Object[][]{{30L, Messages.MessageType.Warning}, {38L, Messages.MessageType.Error}, {60L, Messages.MessageType.Critical}}) {
                // For example, 38 days ago with a 28-day interval leaves the card 10 days overdue,
                // which must give Error.
                driver.setLastDownloadDate(now - (Long) c[0] * day);
                // Cleared before each run so every round starts from the same displayed-message
                // date.
                driver.setLastDisplayMessageDate(0);
                check.run();
                // Only the type of the first message in the card's list is checked.
                assertEquals(c[1], driver.getMessages().get(0).gettype());
            }
        } finally {
            Main.MainCompany = main;
            driver.setLastDownloadDate(last);
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Changed in Settings so the login that StandIn.run makes for the SERVICE terminal uses
        // the wrong password.
        Settings.setPassword("wrong");
        try {
            Terminal t = StandIn.run(StandIn.SERVICE, MainConnection.State.CheckOnlineStatus);
            assertTrue(StandIn.hasMessage(t, "LoginErrorDescripton"));
            assertFalse(StandIn.hasMessage(t, "TerminalOnline"));
        } finally {
            Settings.setPassword("secret");
        }
    }

    /** A PKCS12 key store with a self-signed certificate for the given subject alternative name, made by the JDK's keytool. */
    private static KeyStore keystore(String san) throws Exception {
        // Each call creates its own temporary directory, so the two key stores never share a file.
        File file = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "server", "-dname", "CN=" + san.substring(san.indexOf(':') + 1), "-ext", "SAN=" + san, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        // Draining keytool's output keeps it from blocking on a full pipe before waitFor returns.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return KeyStore.getInstance(file, "secret".toCharArray());
    }

    /** A TLS server on this machine that sends one frame in two TLS records, then closes. */
    private static int tlsServer(KeyStore keys, byte[] frame) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Naming server in the try closes the listening socket after this single connection.
            try (server; Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                // The first 6 bytes go out and are flushed, then after 200 ms the rest, so the
                // reader has to join a frame that arrives in two TLS records.
                out.write(frame, 0, 6);
                out.flush();
                Thread.sleep(200);
                out.write(frame, 6, frame.length - 6);
                out.flush();
            } catch (Exception e) {
                // the client refused the handshake
            }
        }).start();
        // The port is returned at once; the thread accepts the connection in the background.
        return server.getLocalPort();
    }

    /** The Secure setting: TLS to a server whose certificate the program's Java trusts and that names the host. */
    @Test
    public void secureConnectionNeedsTlsAndTheHostsCertificate() throws Exception {
        byte[] frame = {0x10, 0x21, 0x05, 0x03, 0x07, 0x08, 0x09, 0x31};
        // Both certificates are put in the trust store, but only named carries the address the
        // client connects to.
        KeyStore named = keystore("ip:127.0.0.1"), other = keystore("dns:other.example");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("named", named.getCertificate("server"));
        trusted.setCertificateEntry("other", other.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        // CommProt's TLS uses the default SSLContext, so swapping it makes these two certificates
        // the trusted ones; the finally block puts the old one back.
        SSLContext old = SSLContext.getDefault();
        SSLContext.setDefault(context);
        try {
            CommProt com = new CommProt("127.0.0.1", tlsServer(named, frame));
            byte[] resp = new byte[300];
            // ReadResponse must return all 8 bytes as one frame, even though they arrived in two
            // parts.
            assertEquals(frame.length, com.ReadResponse(resp, 5000));
            assertArrayEquals(frame, Arrays.copyOf(resp, frame.length));
            // the server has closed the connection
            assertEquals(-1, com.Read(resp));
            com.Close();

            try {
                // The certificate is trusted but names other.example, so the host name check must
                // reject it.
                new CommProt("127.0.0.1", tlsServer(other, frame), Main.getLogger(), true);
                fail("certificate for another host accepted");
            } catch (CommException expected) {
            }
            // the stand-in server speaks plain TCP only: no connection, and no plain one instead
            try {
                // Secure mode against the plain TCP port must fail with CommException rather than
                // fall back to a plain connection.
                new CommProt("127.0.0.1", StandIn.server.port(), Main.getLogger(), true);
                fail("plain server accepted as secure");
            } catch (CommException expected) {
            }
        } finally {
            SSLContext.setDefault(old);
        }
    }
}
