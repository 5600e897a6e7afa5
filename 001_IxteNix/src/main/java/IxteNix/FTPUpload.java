/*
 * Keeps one queued upload of a downloaded file to a company's FTP, FTPS or SFTP server, along with
 * the retry data that is saved as one CSV row. An entry is built new or read back from a CSV
 * record in the FTP_FILE_HEADER column order that getArray also writes. run calls UploadFTPFile,
 * which picks the logger and settings from the terminal or the main company, finds the file, and
 * uploads it through the overload for the configured protocol. On success it may move the file and
 * removes this entry from Main.uploader.FTPUploads. Each outcome then rewrites the CSV through
 * WriteFTPCsv, and Error records every failure in lasterror, retrycount and lastuploadtime.
 */
package IxteNix;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.slf4j.Logger;

public class FTPUpload implements Runnable {

    private final String filename;
    private final String rduid;
    private final long companyid;
    private final String directory;
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;

    private FTPClient ftp;

    public static final String[] FTP_FILE_HEADER = new String[]{"FileName", "RDUid", "companyid", "directory", "lastuploadtime", "retrycount", "lasterror"};
    public final static String FTP_FILE_NAME = "FTP.csv";

    /**
     * Worked example for lastuploadtime: with an FTPRetryTimeout of 600000 ms, it starts 580000 ms
     * in the past, so it is 20 s short of a full timeout.
     */
    public FTPUpload(String filename, long companyid) {
        this.filename = filename;
        this.companyid = companyid;
        rduid = "";
        directory = "";
        lastuploadtime = System.currentTimeMillis() - Globals.FTPRetryTimeout + 20000; // backdated so the first attempt is due shortly
        retrycount = 0;
        lasterror = "";
    }

    public FTPUpload(String filename, String rduid, long companyid, String directory) {
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
        this.directory = directory;
        lastuploadtime = System.currentTimeMillis() - Globals.FTPRetryTimeout + 20000; // backdated so the first attempt is due shortly
        retrycount = 0;
        lasterror = "";
    }

    /**
     * Fields are read by position, so the record's columns must be in getArray's order. A
     * non-numeric companyid, lastuploadtime or retrycount throws NumberFormatException, and a
     * record with fewer than seven values fails in get.
     */
    public FTPUpload(CSVRecord record) {
        int i = 0;
        filename = record.get(i++);
        rduid = record.get(i++);
        companyid = Long.parseLong(record.get(i++));
        directory = record.get(i++);
        lastuploadtime = Long.parseLong(record.get(i++));
        retrycount = Integer.parseInt(record.get(i++));
        lasterror = record.get(i++);
    }

    @Override
    public void run() {
        try {
            UploadFTPFile();
        } catch (Exception ex) {
            Main.getLogger().error("UploadFTPFile : ", ex);
            // Only the top stack frame is added to the exception text, so lasterror stays on a
            // single line in the CSV.
            Error(Main.getLogger(), ex.toString() + " : " + ex.getStackTrace()[0].toString());
            Main.uploader.WriteFTPCsv();
        }

        // Wakes one thread waiting on this object once the attempt is over, whatever its result.
        // notify must be called while holding the monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Values come in FTP_FILE_HEADER order, which is the order the CSVRecord constructor reads
     * them back.
     */
    public List getArray() {
        List datarecord = new ArrayList();
        datarecord.add(filename);
        datarecord.add(rduid);
        datarecord.add(companyid);
        datarecord.add(directory);
        datarecord.add(lastuploadtime);
        datarecord.add(retrycount);
        datarecord.add(lasterror);
        return datarecord;
    }

    public void UploadFTPFile() {

        File file = new File(filename);
        String FileName = file.getName();
        Logger logger;
        MainConnection socket;
        CompanySettings settings;

        // When no terminal matches rduid, the main logger and main company settings are used. The
        // upload and move below always use the settings of the company found by companyid.
        Terminal term = Terminal.getTerminalbyId(rduid);
        Company comp = Company.getCompanybyId((int) companyid);

        if (term == null) {
            logger = Main.getLogger();
            socket = Main.Mainconnection;
            settings = Main.MainCompany.getSettings();

        } else {
            logger = term.getLogger();
            socket = Main.Mainconnection;
            settings = term.getCompany().getSettings();
        }

        socket.SendNotification(Globals.Stringformat(Main.messages.getString("TryingToUploadToFTP"), filename), term);

        // FindFile may return a different path for the file, or null when it can't be found.
        file = new FindFile(file, settings).locatefile();

        if (file == null) {
            Error(logger, Main.messages.getString("FileNotFound") + ":" + filename);
            Main.uploader.WriteFTPCsv();
            return;
        }

        if (UploadFTPFile(file, logger, comp.getSettings())) {

            socket.SendSuccess(Main.messages.getString("DownloadedFileUploadedToFTP") + " : " + FileName, term);

            // The move target is the move directory, then the cleaned directory plus a separator
            // when separate folders are on, then the bare file name. For example, move directory
            // "/up/" and file "a.ddd" give "/up/a.ddd" without separate folders.
            if (comp.getSettings().isFTPMoveFiles()) {
                String ftpname = comp.getSettings().getFTPMoveDirectory();
                if (comp.getSettings().getSeparateDir()) {
                    ftpname += Globals.ReplaceSpecialChars(directory) + File.separator;
                }
                ftpname += FileName;
                if (socket.move(file.getPath(), ftpname) != null) {
                    socket.SendSuccess(Main.messages.getString("DownloadedFileMovedToUploadedFolder"), term);
                } else {
                    socket.SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntMoveToUploadedFolder"), FileName), term);
                }
            }

            // The entry is removed only here, so a failed upload stays queued for another try. The
            // CSV is rewritten right after so the removal is saved.
            Main.uploader.FTPUploads.remove(this);
            Main.uploader.WriteFTPCsv();

        } else {
            socket.SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntUploadeToFTP"), FileName), term);
            Main.uploader.WriteFTPCsv();
        }

    }

    /**
     * Every failure goes through here: it keeps the message for the CSV, adds one to the retry
     * count and resets the retry clock to now.
     */
    private void Error(Logger logger, String error) {
        lasterror = error;
        logger.error(lasterror);
        retrycount++;
        lastuploadtime = System.currentTimeMillis();
    }

    // Protocol: 0 = FTP, 1 = FTPS, 2 = SFTP with password, 3 = SFTP with private key
    public boolean UploadFTPFile(File file, Logger logger, CompanySettings settings) {

        // Protocols 0 and 1 share the commons-net path. FTPS differs only in its client subclass,
        // its trust and endpoint setup, and the PBSZ/PROT commands after login.
        if (settings.getFTPProtocol() == 1 || settings.getFTPProtocol() == 0) {

            if (settings.getFTPProtocol() == 0) {
                ftp = new FTPClient();
            } else {
                FTPSClient ftps = new FTPSClient() {
                    // servers such as vsftpd take a data connection only when it resumes the control connection's TLS session
                    @Override
                    protected void _prepareDataSocket_(Socket socket) throws IOException {
                        // _socket_ is the control connection. The TLS session cached under its
                        // peer host:port is copied to the key of the data socket's numeric address
                        // and port, so the data handshake finds and resumes it.
                        SSLSession session = ((SSLSocket) _socket_).getSession();
                        try {
                            Field field = session.getSessionContext().getClass().getDeclaredField("sessionHostPortCache");
                            field.setAccessible(true);
                            Object cache = field.get(session.getSessionContext());
                            Method get = cache.getClass().getDeclaredMethod("get", Object.class);
                            Method put = cache.getClass().getDeclaredMethod("put", Object.class, Object.class);
                            get.setAccessible(true);
                            put.setAccessible(true);
                            put.invoke(cache, socket.getInetAddress().getHostAddress() + ":" + socket.getPort(),
                                    get.invoke(cache, (session.getPeerHost() + ":" + session.getPeerPort()).toLowerCase(Locale.ENGLISH)));
                        } catch (ReflectiveOperationException e) {
                            // A reflection failure becomes an IOException during the transfer and
                            // ends up in the general catch below.
                            throw new IOException(e);
                        }
                    }
                };
                ftp = ftps;
                // Endpoint checking makes the TLS handshake check the server's certificate against
                // the host name.
                ftps.setEndpointCheckingEnabled(true);
            }
            try {

                // Passing null to getDefaultTrustManager uses the JVM's default set of trusted
                // certificates.
                if (ftp instanceof FTPSClient) {
                    ((FTPSClient) ftp).setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
                }

                // The data timeout is set before connecting. setSoTimeout works only on an open
                // socket, so it comes after connect. Both are 300000 ms, five minutes.
                ftp.setDataTimeout(300000);
                ftp.connect(settings.getFTPHostName(), settings.getFTPPort());
                ftp.setSoTimeout(300000);
                // The connect reply is only logged. The login reply below decides whether the
                // upload goes on.
                int reply = ftp.getReplyCode();
                logger.info("Received Reply from FTP Connection:{}", reply);

                // Passive mode is a local flag that applies to the data connections made later, so
                // setting it before login is enough.
                if (settings.isFTPUsePassive()) {
                    ftp.enterLocalPassiveMode();
                    logger.info("Enter Local Passive Mode");

                }

                ftp.login(settings.getFTPUserName(), settings.getFTPPassword());
                reply = ftp.getReplyCode();
                logger.info("Received Reply from FTP Login:{}", reply);

                if (FTPReply.isPositiveCompletion(reply)) {
                    if (ftp instanceof FTPSClient) {
                        // the file data goes over a protected data channel too
                        ((FTPSClient) ftp).execPBSZ(0);
                        ((FTPSClient) ftp).execPROT("P");
                    }
                    // Binary type sends the file byte for byte, with no line-ending conversion.
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    ftp.changeWorkingDirectory(settings.getFTPPpath());
                    reply = ftp.getReplyCode();
                    logger.info("Received Reply from FTP changeWorkingDirectory:{}", reply);
                    if (!FTPReply.isPositiveCompletion(reply)) {
                        String replystring = ftp.getReplyString();
                        ftp.logout();
                        ftp.disconnect();
                        Error(logger, Globals.Stringformat("Could not connect to FTP server response code : {0} : {1}", Integer.toString(reply), replystring));
                        return false;
                    }

                    // The stream is closed in the finally block even if storeFile throws. The file
                    // is stored under its bare name in the working directory just set.
                    InputStream in = new FileInputStream(file);
                    logger.info("Starting storeFile.");
                    try {
                        ftp.storeFile(file.getName(), in);
                    } finally {
                        in.close();
                    }
                    reply = ftp.getReplyCode();
                    logger.info("Received Reply from FTP storeFile:{}", reply);
                    if (!FTPReply.isPositiveCompletion(reply)) {
                        String replystring = ftp.getReplyString();
                        ftp.logout();
                        ftp.disconnect();
                        Error(logger, Globals.Stringformat("Could not uploade file to FTP server response code : {0} : {1}", Integer.toString(reply), replystring));
                        return false;
                    }
                    ftp.logout();
                    ftp.disconnect();
                    return true;
                } else {
                    String replystring = ftp.getReplyString();
                    ftp.logout();
                    ftp.disconnect();
                    Error(logger, Globals.Stringformat("Could not login to FTP server response code : {0} : {1}", Integer.toString(reply), replystring));
                    return false;
                }

            } catch (SSLException e) {

                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException f) {
                        logger.error("Could not disconnect from FTP server.", f);
                    }
                }

                // A 530 (not logged in) reply during a TLS failure is reported as FTPS not being
                // supported on the host. Any other TLS failure reports the exception message.
                if (ftp.getReplyCode() == FTPReply.NOT_LOGGED_IN) {
                    logger.error("FTPS not supported on the provided host.");
                    Error(logger, Main.messages.getString("FTPSNotSupported"));
                } else {
                    logger.error("Could not connect to FTP server.", e);
                    Error(logger, e.getMessage());
                }

                return false;

            } catch (Exception e) {

                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException f) {
                        logger.error("Could not disconnect from FTP server.", f);
                    }
                }
                logger.error("Could not connect to FTP server.", e);
                Error(logger, e.getMessage());

                return false;
            }
        } else if (settings.getFTPProtocol() == 2 || settings.getFTPProtocol() == 3) {

            // Protocols 2 and 3 go through JSch. They differ only in whether a password or a
            // private key file authenticates the session.
            JSch jsch = new JSch();
            Session session = null;
            ChannelSftp channelSftp = null;
            try {
                // the server's host key must be in the user's known_hosts file
                jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");

                // addIdentity takes the setting as the path of a private key file.
                if (settings.getFTPProtocol() == 3) {
                    jsch.addIdentity(settings.getFTPPrivatekey());
                    logger.info("Private key added.");
                }

                session = jsch.getSession(settings.getFTPUserName(), settings.getFTPHostName(), settings.getFTPPort());
                logger.info("Session created.");
                if (settings.getFTPProtocol() == 2) {
                    session.setPassword(settings.getFTPPassword());
                }
                Properties config = new Properties();
                // With strict checking, a host missing from known_hosts, or one whose key has
                // changed, makes connect throw JSchException.
                config.put("StrictHostKeyChecking", "yes");
                session.setConfig(config);
                session.connect();
                channelSftp = (ChannelSftp) session.openChannel("sftp");
                channelSftp.connect();
                logger.info("Shell channel connected.");

                // The remote path is the configured path directly followed by the name, so the
                // path needs its trailing separator. "/in/" with "a.ddd" gives "/in/a.ddd", while
                // "/in" would give "/ina.ddd".
                channelSftp.put(file.getAbsolutePath(), settings.getFTPPpath() + file.getName());
                logger.info("File uploaded");
            } catch (JSchException | SftpException ex) {
                logger.error("Could not connect to SFTP server.", ex);
                Error(logger, ex.getMessage());
                return false;
            } finally {
                if (channelSftp != null) {
                    channelSftp.disconnect();
                    channelSftp.exit();
                }
                if (session != null) {
                    session.disconnect();
                }
            }

            return true;
        }

        // Any other protocol value returns false without calling Error, so lasterror and
        // retrycount stay unchanged.
        return false;
    }

    public long getLastuploadtime() {
        return lastuploadtime;
    }

    public String getFilename() {
        return filename;
    }

    public int getRetryCount() {
        return retrycount;
    }

    public void setRetryCount(int retrycount) {
        this.retrycount = retrycount;
    }

    public String getlasterror() {
        return lasterror;
    }

}
