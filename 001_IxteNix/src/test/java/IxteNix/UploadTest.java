/*
 * Runs each upload kind end to end against a server on this machine: a test starts an HTTP, FTP,
 * FTPS, SFTP or S3-compatible server, writes its address into the company settings, queues the
 * stored download through one of Uploader's Add methods, runs a single tick of Main's upload task
 * and then checks the bytes that reached the server and that the queue CSVs are empty. setUp
 * points user.home at a temporary folder, builds the company from a binary record and writes the
 * download file. tearDown stops every server collected in servers and undoes the global state the
 * tests change. The last test checks that a failed upload keeps its row with a retry count, an
 * error and a fresh last upload time.
 */
package IxteNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.S3StandIn;
import standin.StandInServer;

/**
 * The upload job: a stored download is queued through Uploader, Main's upload task starts its
 * upload thread, the file reaches the server that the settings name (all on this machine) and
 * the queue row is removed; a failed upload keeps its row.
 */
public class UploadTest {

    /**
     * Company id written into the record and passed to every Add call; tearDown removes it from
     * Company's static maps so this company does not stay registered for other tests.
     */
    private static final int COMPANY = 4711;

    /**
     * JUnit makes a new folder for each test and deletes it afterwards; it serves as home
     * directory, log folder, key folder and the root under which the servers store what they
     * receive.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read once when the instance is created, before setUp overwrites the JVM-wide property, so
     * tearDown can put it back.
     */
    private final String home = System.getProperty("user.home");
    private final List<AutoCloseable> servers = new ArrayList<>();
    /**
     * Tests write the server's host, port, credentials and protocol into this object before they
     * queue a file.
     */
    private CompanySettings settings;
    /**
     * Set only by startFtp(true), so that ftpsUpload can count the server's TLS sessions after the
     * upload.
     */
    private SslConfiguration ftpsConfiguration;
    private File download;
    /**
     * The exact bytes written to the download file; assertUploaded compares every received copy
     * with them.
     */
    private byte[] content;
    private File received;

    @Before
    public void setUp() throws Exception {
        // Set first so that Settings and the logger, created next, see the temporary folder as the
        // home directory.
        System.setProperty("user.home", tmp.getRoot().getPath());
        new Settings();
        Main.messages = ResourceBundle.getBundle("Language/Language");
        // Main's logger is a private static field, so reflection replaces it with one created for
        // the temporary folder.
        Field logger = Main.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Main.CreateLogger("UploadTest", tmp.getRoot().getPath() + File.separator));
        Main.Mainconnection = new MainConnection();
        // Company record as its stream constructor reads it: four big-endian ints (the id, parent
        // 0 and two further values), then the name ended by a newline.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(COMPANY);
        out.writeInt(0);
        out.writeInt(90);
        out.writeInt(28);
        out.write("Upload Company\n".getBytes(StandardCharsets.UTF_8));
        Main.MainCompany = new Company(new DataInputStream(new ByteArrayInputStream(record.toByteArray())));
        settings = Main.MainCompany.getSettings();
        // runUploadTask and assertUploaded use this instance's thread fields and queue lists.
        Main.uploader = new Uploader();

        // a vehicle unit download (0x76 answer) as the storage folder holds it
        content = new byte[]{0x76, 0x01, 0x00, 0x10, 0x42, 0x43, 0x44, 0x45};
        // The file name is what each assertion looks for on the receiving side.
        download = new File(settings.getStorageDirectory(), "VU_20240110_1430_B-AB123.ddd");
        // The storage directory may not exist yet in the fresh home; if mkdirs fails, Files.write
        // throws and the test stops here.
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), content);
        received = tmp.newFolder("received");
    }

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
        // Company keeps static maps by id and by name; both entries are removed.
        Company.idmap.remove(COMPANY);
        Company.namemap.remove("Upload Company");
        // Only startFtp(true) sets these; clearing them when they are unset does nothing.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.setProperty("user.home", home);
    }

    /**
     * One tick of Main's upload task, after making the queued row due (a row waits two hours
     * after its last try), then waits for the upload thread it started.
     */
    private void runUploadTask(String csv) throws Exception {
        // The queue CSV for one upload kind lives in the data directory under that kind's
        // file-name constant.
        Path file = new File(Settings.getDataDirectory(), csv).toPath();
        List<String> header;
        List<CSVRecord> rows;
        // The first row is taken as the header, and the header names are kept so the file can be
        // written back with the same columns in the same order.
        try (Reader in = Files.newBufferedReader(file); CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(in)) {
            header = parser.getHeaderNames();
            rows = parser.getRecords();
        }
        // Opening the writer truncates the file, and every row is written back unchanged except
        // its last upload time: for example, 1704890000000 becomes 0, so the two-hour wait counts
        // as long past and the task treats the row as due.
        try (Writer w = Files.newBufferedWriter(file); CSVPrinter printer = new CSVPrinter(w, CSVFormat.DEFAULT.builder().setHeader(header.toArray(new String[0])).get())) {
            for (CSVRecord row : rows) {
                List<String> values = row.toList();
                // If the column is missing, indexOf returns -1, set throws, and the test fails
                // before the task runs.
                values.set(header.indexOf("lastuploadtime"), "0");
                printer.printRecord(values);
            }
        }
        // Main's task class is private, so reflection gets its no-argument constructor; calling
        // run once on this thread stands for one timer tick.
        Constructor<?> task = Class.forName("IxteNix.Main$UploaderTaskRunnable").getDeclaredConstructor();
        task.setAccessible(true);
        ((Runnable) task.newInstance()).run();
        // The task only starts the upload threads; each one that was started is joined for up to
        // 30 s before anything is asserted, and a thread that has already finished joins at once.
        for (Thread t : new Thread[]{Main.uploader.APIUploaderThread, Main.uploader.FTPUploaderThread, Main.uploader.AWSUploaderThread}) {
            if (t != null) {
                t.join(30000);
            }
        }
    }

    /**
     * Rereads all three queue CSVs from disk, so an empty list means the successful upload removed
     * its row and no queue picked up another.
     */
    private void assertUploaded(File file) throws Exception {
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        Main.uploader.ReadAPICsv();
        Main.uploader.ReadFTPCsv();
        Main.uploader.ReadAWSCsv();
        assertTrue(Main.uploader.APIUploads.isEmpty() && Main.uploader.FTPUploads.isEmpty() && Main.uploader.AWSUploads.isEmpty());
    }

    @Test
    public void webApiUploadFindsTheFileMovedAfterQueueing() throws Exception {
        // Port 0 lets the server choose free ports; httpPort() reports the one it bound.
        Properties config = new Properties();
        config.setProperty("tcp.port", "0");
        config.setProperty("http.port", "0");
        config.setProperty("upload.dir", received.getPath());
        StandInServer server = StandInServer.start(config, tmp.getRoot().toPath());
        // A method reference turns stop into an AutoCloseable for tearDown.
        servers.add(server::stop);
        Settings.setUploadeToTachosafeURL("http://127.0.0.1:" + server.httpPort());

        // Queued at its original path; the file is moved afterwards, so the upload only succeeds
        // if the API job finds it in the move directory under the plate folder "B AB123".
        Main.uploader.AddNewAPIFile(download.getAbsolutePath(), "", COMPANY);
        // an FTP upload moved it to the uploaded folder in the meantime
        File moved = new File(settings.getFTPMoveDirectory() + "B AB123", download.getName());
        moved.getParentFile().mkdirs();
        // renameTo returns false instead of throwing, so the assertion makes sure the move really
        // happened.
        assertTrue(download.renameTo(moved));
        runUploadTask(APIUpload.API_FILE_NAME);

        assertUploaded(new File(received, download.getName()));
        // the upload left no connection to the server open
        assertEquals(0, establishedConnectionsTo(server.httpPort()));
    }

    /** This machine's TCP connections to the port that are still established (Linux's /proc/net tables). */
    private static long establishedConnectionsTo(int port) throws Exception {
        // /proc/net lists ports as four uppercase hex digits after a colon; for example, port 8080
        // becomes ":1F90".
        String remote = String.format(":%04X", port);
        long n = 0;
        // Columns after trimming and splitting are slot, local address, remote address and state,
        // where "01" means established; the header row never matches. Only client-side connections
        // count, because the server's own end has the port in its local address.
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Path.of(table))) {
                String[] f = line.trim().split("\\s+");
                n += f[2].endsWith(remote) && f[3].equals("01") ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The listener is bound to loopback on port 0; the real port is known only after start and is
     * read back through the listener name "default".
     */
    private FtpServer startFtp(boolean ftps) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        if (ftps) {
            // The key store password must match the -storepass that keytool was given.
            File keystore = keystore();
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            ssl.setKeystoreType("PKCS12");
            ftpsConfiguration = ssl.createSslConfiguration();
            listener.setSslConfiguration(ftpsConfiguration);
            // the client trusts the JVM's trust store only
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // as vsftpd's FTPS setup: file data only over a protected data channel
            factory.setFtplets(new HashMap<>(Collections.singletonMap("prot", new DefaultFtplet() {
                @Override
                public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException {
                    if (session.getDataConnection().isSecure()) {
                        return FtpletResult.DEFAULT;
                    }
                    session.write(new DefaultFtpReply(522, "Data connections must be encrypted."));
                    return FtpletResult.SKIP;
                }
            })));
        }
        factory.addListener("default", listener.createListener());
        // The one account the server knows: "uploader"/"pw", home in the received folder, with
        // write permission so uploads are allowed.
        BaseUser user = new BaseUser();
        user.setName("uploader");
        user.setPassword("pw");
        user.setHomeDirectory(received.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        // Must start before the port is read at the next lines, because port 0 is resolved only
        // when the listener binds.
        server.start();
        servers.add(server::stop);
        settings.setFTPHostName("127.0.0.1");
        settings.setFTPPort(factory.getListener("default").getPort());
        settings.setFTPUserName("uploader");
        settings.setFTPPassword("pw");
        settings.setFTPUsePassive(true);
        // "/" is the FTP user's home, the received folder, so uploads land directly in it.
        settings.setFTPPpath("/");
        return server;
    }

    /** A PKCS12 key store with a self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private File keystore() throws Exception {
        File keystore = new File(tmp.getRoot(), "ftps.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-alias", "ftps", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so keytool cannot stall on a full
        // pipe; an exit code other than 0 fails the test.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return keystore;
    }

    @Test
    public void ftpUploadMovesTheFileFoundElsewhereToTheUploadedFolder() throws Exception {
        // Plain FTP (protocol 0), with moving enabled and a separate directory per plate.
        startFtp(false);
        settings.setFTPProtocol(0);
        settings.setFTPMoveFiles(true);
        settings.setSeparateDir(true);
        // queued where it no longer is; FindFile finds it in the storage folder
        Main.uploader.AddNewFTPFile(new File(tmp.getRoot(), download.getName()).getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(FTPUpload.FTP_FILE_NAME);
        assertUploaded(new File(received, download.getName()));
        // The space in "B AB123" appears as an underscore in the move folder name, while the
        // server copy lands directly in the received folder.
        assertFalse(download.exists());
        assertUploaded(new File(settings.getFTPMoveDirectory() + "B_AB123", download.getName()));
    }

    @Test
    public void ftpsUpload() throws Exception {
        startFtp(true);
        settings.setFTPProtocol(1);
        Main.uploader.AddNewFTPFile(download.getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(FTPUpload.FTP_FILE_NAME);
        assertUploaded(new File(received, download.getName()));
        // as vsftpd requires: the data connection resumed the control connection's TLS session
        assertEquals(1, Collections.list(ftpsConfiguration.getSSLContext().getServerSessionContext().getIds()).size());
    }

    /**
     * An SFTP server that takes user "uploader" with password "pw" or with the given key; the user's
     * known_hosts file holds its host key when it is known.
     */
    private void startSftp(PublicKey key, boolean known) throws Exception {
        // SSH server on loopback with a free port; its host key is generated into hostkey.ser on
        // first use and kept there for the run.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), "hostkey.ser").toPath()));
        // Password login succeeds only for "uploader"/"pw"; key login only when a key was given
        // and it equals the offered one.
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("uploader") && password.equals("pw"));
        sshd.setPublickeyAuthenticator((user, k, session) -> user.equals("uploader") && key != null && KeyUtils.compareKeys(key, k));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The SFTP root "/" maps to the received folder.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(received.toPath()));
        sshd.start();
        servers.add(sshd::stop);
        if (known) {
            // user.home is the temporary folder, so this is the current user's ~/.ssh/known_hosts;
            // a non-default port requires the "[host]:port" form, followed by the first host key
            // the provider loads.
            File knownHosts = new File(tmp.getRoot(), ".ssh/known_hosts");
            knownHosts.getParentFile().mkdirs();
            Files.writeString(knownHosts.toPath(), "[127.0.0.1]:" + sshd.getPort() + " "
                    + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        }
        settings.setFTPHostName("127.0.0.1");
        settings.setFTPPort(sshd.getPort());
        settings.setFTPUserName("uploader");
        settings.setFTPPpath("/");
    }

    @Test
    public void sftpUploadWithPassword() throws Exception {
        startSftp(null, true);
        settings.setFTPProtocol(2);
        settings.setFTPPassword("pw");
        Main.uploader.AddNewFTPFile(download.getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(FTPUpload.FTP_FILE_NAME);
        assertUploaded(new File(received, download.getName()));
    }

    @Test
    public void sftpUploadNeedsTheServersHostKeyInKnownHosts() throws Exception {
        // No known_hosts entry is written, so the upload must be refused: nothing arrives, and the
        // row stays with one retry.
        startSftp(null, false);
        settings.setFTPProtocol(2);
        settings.setFTPPassword("pw");
        Main.uploader.AddNewFTPFile(download.getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(FTPUpload.FTP_FILE_NAME);
        assertFalse(new File(received, download.getName()).exists());
        Main.uploader.ReadFTPCsv();
        assertEquals(1, Main.uploader.FTPUploads.get(0).getRetryCount());
    }

    @Test
    public void sftpUploadWithPrivateKey() throws Exception {
        // JSch generates an ECDSA P-256 pair and writes the private key to a file for the
        // settings. The SSH library then turns the public key blob into a Java PublicKey that the
        // server compares against.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        File keyfile = new File(tmp.getRoot(), "id_ecdsa");
        pair.writePrivateKey(keyfile.getPath());
        startSftp(new ByteArrayBuffer(pair.getPublicKeyBlob()).getRawPublicKey(), true);
        settings.setFTPProtocol(3);
        settings.setFTPPrivatekey(keyfile.getPath());
        Main.uploader.AddNewFTPFile(download.getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(FTPUpload.FTP_FILE_NAME);
        assertUploaded(new File(received, download.getName()));
    }

    @Test
    public void s3UploadToTheEndpointBucket() throws Exception {
        // An S3-compatible server that stores buckets as folders under received, so the bucket
        // folder "tachofiles" is created first.
        S3StandIn s3 = new S3StandIn(received);
        int port = s3.start(0);
        servers.add(s3::stop);
        new File(received, "tachofiles").mkdirs();
        // Endpoint, region and credentials all point at the local server; the expected path shows
        // the object key as the plate folder, with its space kept, followed by the file name.
        settings.setS3Endpoint("http://127.0.0.1:" + port);
        settings.setS3Region("eu-central-1");
        settings.setS3Bucket("tachofiles");
        settings.setS3AccessKey("access");
        settings.setS3SecretKey("secret");
        settings.setSeparateDir(true);
        Main.uploader.AddNewAWSFile(download.getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(AWSUpload.AWS_FILE_NAME);
        assertUploaded(new File(received, "tachofiles/B AB123/" + download.getName()));
    }

    @Test
    public void failedUploadKeepsItsRowWithRetryCountAndError() throws Exception {
        int closed;
        // Binding port 0 and closing it at once yields a port with no listener, so the FTP
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        settings.setFTPProtocol(0);
        settings.setFTPHostName("127.0.0.1");
        settings.setFTPPort(closed);
        Main.uploader.AddNewFTPFile(download.getAbsolutePath(), "", COMPANY, "B AB123");
        runUploadTask(FTPUpload.FTP_FILE_NAME);

        // Rereads the CSV the failed run wrote back, instead of relying on the in-memory list.
        Main.uploader.ReadFTPCsv();
        assertEquals(1, Main.uploader.FTPUploads.size());
        FTPUpload row = Main.uploader.FTPUploads.get(0);
        assertEquals(download.getAbsolutePath(), row.getFilename());
        assertEquals(1, row.getRetryCount());
        assertFalse(row.getlasterror().isEmpty());
        // not due again before two hours
        assertTrue(row.getLastuploadtime() > System.currentTimeMillis() - 60000);
    }
}
