package IxteNix;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.slf4j.LoggerFactory;

/**
 * Every field, method and nested class below is static, so the constructor only fills shared
 * static state and starts the threads and GUI work that use it.
 */
public class Main {

    /**
     * Set by the constructor to a logger that writes into the temp directory; getLogger builds a
     * fallback with an empty directory if it is asked for one before that.
     */
    private static Logger logger = null;
    /**
     * Kept between calls so repeated login() calls reuse one dialog; it is disposed and set back
     * to null only after it returns status 1.
     */
    private static Login loginDialog = null;
    /**
     * Filled by CreateAndShowTray; logout and DataLoaded reach menu entries by position, so the
     * order in which CreateAndShowTray adds entries must be kept.
     */
    public static SystemTray systemTray;
    /**
     * Version data read from the bundled version.properties; GetVersionStr() and CheckUpdate
     * compare against it, so it must be loaded before either runs.
     */
    private static Properties properties;
    /**
     * Icon URLs are resolved once, at class initialisation, and passed to
     * Globals.setTrayIconToolTip to switch the tray icon by state.
     */
    public static final URL ClientOnline = Globals.getURLResource("images/client_online_32x32.png");
    public static final URL ClientOffline = Globals.getURLResource("images/client_offline_32x32.png");
    public static final URL ClientCompanyList = Globals.getURLResource("images/company_32x32.png");
    public static final URL ClientCompanyCardList = Globals.getURLResource("images/company_withreader_32x32.png");
    public static final URL ClientDriverCardList = Globals.getURLResource("images/driver_32x32.png");
    public static final URL ClientSmartCardList = Globals.getURLResource("images/smartcard_reader_32x32.png");
    public static final URL ClientTerminalList = Globals.getURLResource("images/client_icon_32x32.png");
    /**
     * Daemon timer that drives login retries; it is replaced, not reused, because a cancelled
     * java.util.Timer cannot take new tasks.
     */
    public static Timer Timer;
    /**
     * Non-null while a login retry is scheduled; ConnectionError creates a new timer only while
     * this is null, which keeps one retry loop at a time.
     */
    private static TimerTask loadTimerTask;
    /**
     * Check and upload executors are created in DataLoaded and shut down in Close or before being
     * replaced in DataLoaded.
     */
    private static ScheduledExecutorService CheckScheduledExecutorService;
    private static ScheduledFuture CheckscheduledFuture;
    private static ScheduledExecutorService UploadScheduledExecutorService;
    private static ScheduledFuture UploadscheduledFuture;

    public static byte UserMode  = 0;
    public static Thread ListThread;
    public static MainConnection Mainconnection;
    /**
     * Stays true until DataLoaded runs; the splash loop keeps the splash screen open while it is
     * true.
     */
    public static boolean LoadingList = true;
    public static Mainwindow MainWindow;
    /**
     * False when "totray" is the first or second argument; it sets the first visibility of the
     * main window and the text of the first tray entry.
     */
    public static boolean Visible = true;
    public static boolean ShowSubTerminals = true;
    public static boolean ShowOnlyProblems = false;
    /**
     * The current and previous selections; DataLoaded looks the previous ones up again by id or
     * card number so the window gets the objects from the reloaded lists.
     */
    public static Company selectedCompany = null;
    public static Terminal selectedTerminal = null;
    public static Company prevselectedCompany  = null;
    public static Terminal prevselectedTerminal = null;
    public static DriverCard selectedDriver = null;
    public static DriverCard prevselectedDriver = null;
    /**
     * Newest message first; setMessage creates the list on first use, so it is null until the
     * first message.
     */
    public static ArrayList<Messages> Statusmessages;
    public static Company MainCompany;
    public static Uploader uploader = new Uploader();
    public static Settings settings;
    public static SmartCardReaders CardReaders;
    public static Locale currentLocale;
    public static ResourceBundle messages;
    public static int ServerVersion = 0;
    public static long UserId = 0;
    public static boolean displayconnectionerror = true;
    /**
     * Set by Close and cleared by DataLoaded or a dialog login; while set, ConnectionError
     * schedules no retry.
     */
    private static boolean closing = false;
    
    /**
     * Argument patterns used here: "executable" or "totray" in the first slot, "totray", "success"
     * or "error" in the second, and a message in the third; each test uses String.matches, so the
     * whole argument must equal the word.
     */
    Main(String[] args) {
        // Enable Authority Information Access CA issuers lookup
        System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        
        // Loaded with the default locale first so CreateLogger's write-access warning has text; it
        // is loaded again once the stored language and country are known.
        messages = ResourceBundle.getBundle("Language/Language");
        
        // Printed before and after the switch so the console shows whether the default charset
        // changed.
        System.out.println(Charset.defaultCharset().toString());
        // Force UTF-8 as the default charset
        try {
            System.setProperty("file.encoding", "UTF-8");
            // Clearing Charset's cached private default makes the next defaultCharset call rebuild
            // it from file.encoding; when reflection is refused the error is logged and the old
            // charset stays in use.
            Field charset = Charset.class.getDeclaredField("defaultCharset");
            charset.setAccessible(true);
            charset.set(null, null);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException ex) {
            java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println(Charset.defaultCharset().toString());

        // Settings is built before any static Settings getter below is read, starting with the
        // temp directory for the log file.
        settings = new Settings();
        // From here on the log goes to Logfile.log in the temp directory, replacing any fallback
        // logger made earlier by getLogger.
        logger = Main.CreateLogger("com.norsazo.Tachosafe.Main", Settings.getTempDirectory());
        // Made before any login, since StartMainConnection wraps this same object in each new
        // ListThread.
        Mainconnection = new MainConnection();

        try {
            logger.info("File location : " + Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            switch (Main.getOperatingSystemType()) {
                case Windows:
                    // Start-up stays in this JVM when the first argument is "executable" or the
                    // executable file is missing; otherwise the executable is launched and the
                    // constructor returns. Example: no arguments and the executable present means
                    // hand-over.
                    if ((args.length >= 1 && !args[0].isEmpty() && args[0].matches("executable")) || !new File(Settings.getCurrentDir() + Settings.getExecutableFileName()).exists()) {
                        // Disable stateful FTP in the firewall and drain the command output
                        Process p = Runtime.getRuntime().exec("netsh advfirewall set global StatefulFTP disable");
                        // Waits for netsh to finish, then reads its output to the end and drops
                        // it.
                        p.waitFor();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        for (String line = reader.readLine(); line != null; line = reader.readLine());
                        // This break sits inside the if, so the hand-over branch never reaches it
                        // and returns instead.
                        break;
                    } else {
                        // launch exe and exit
                        launch(Arrays.asList(Settings.getCurrentDir() + Settings.getExecutableFileName()));
                        // Returning here skips the tray, login and splash, so this instance does
                        // no further start-up work after the launch.
                        return;
                    }
                case MacOS:
                case Linux:
                    Globals.setExecutable(new File(java.net.URI.create(Main.class.getProtectionDomain().getCodeSource().getLocation().toString())));
                    Globals.setExecutable(new File(Settings.getCurrentDir() + "Downloader.jar"));
                    break;
                case Other:
                    break;
                default:
                    getLogger().warn("Unknown operating system {}", Main.getOperatingSystemType().name());
                    break;
            }

            // Example: arguments {"executable", "totray"} give false through the second test,
            // while {"x"} or no arguments give true and the window is shown after loading.
            Visible = (args.length < 1 || args[0].isEmpty() || !args[0].matches("totray")) && (args.length < 2 || args[1].isEmpty() || !args[1].matches("totray"));
            currentLocale = new Locale(Settings.getLanguage(), Settings.getCountry());
            // The bundle now follows the stored language and country; every later getString call
            // uses this locale.
            messages = ResourceBundle.getBundle("Language/Language", currentLocale);

            // Must run before the GUI task below, since GetVersionStr and CheckUpdate read
            // properties.
            properties = LoadProperties(Main.class.getClassLoader().getResourceAsStream("IxteNix/version.properties"));
            //Schedule a job for the event-dispatching thread:
            //creating and showing this application's GUI.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // display system tray
                        CreateAndShowTray();
                        // updater message handler
                        if (args.length >= 3 && !args[1].isEmpty() && !args[2].isEmpty()) {
                            if (args[1].matches("success")) {
                                Main.setMessage(Messages.MessageType.Success, args[2]);
                                // Decrease upload retry count
                                DecreasUploadCount();
                            }
                            if (args[1].matches("error")) {
                                Main.setMessage(Messages.MessageType.Critical, args[2]);
                            }
                        }
                        Main.getLogger().info("This is build {}", Main.GetVersionStr(properties));
                        Main.getLogger().info("Using java version : {}",System.getProperty("java.version"));
                        // Delete temp files
                        Main.getLogger().info("Deleting temp files from: {}", Settings.getCompaniesDirectory());
                        // Only files ending in .tmp are removed, in all subfolders of the
                        // companies directory; folders and other files stay.
                        deleteTempFiles(new File(Settings.getCompaniesDirectory()));
                        Main.getLogger().info("Deleting complete.");
						// Find and move new downloader if exists
                        File f = new File(Settings.getUpdateDirectory() + "Downloader.jar");
                        if (f.exists()) {
                            Main.getLogger().info("File {} was found.",f.getAbsolutePath());
                            File nf = new File(Settings.getCurrentDir() + "Downloader.jar");
                            // The old jar is deleted first so the rename does not meet an existing
                            // target, which File.renameTo can refuse on some platforms.
                            nf.delete();
                            // The update folder is removed only after a successful move, so a
                            // failed move leaves the staged jar for the next start.
                            if (f.renameTo(nf)) {
                                Main.getLogger().info("File {} was moved to {}.", new Object[] {f.getAbsolutePath(), nf.getAbsolutePath()});
                                deleteFolder(new File(Settings.getUpdateDirectory()));
                            } else {
                                Main.getLogger().info("Couldn't move file {} to {} .", new Object[] {f.getAbsolutePath(), nf.getAbsolutePath()});
                            }
                        }
                        
                        // check updates on startup
                        if (System.currentTimeMillis() > Settings.getUpdateLastCheck() + Globals.ONEDAYmS * Settings.getUpdateInterval()) {
                            // With display false no "latest version" dialog appears; only a newer
                            // version brings up the confirm dialog.
                            CheckUpdate(null, false);
                        }
                        // Login now
                        Main.login();
                    } catch (Exception ex) {
                        // A failure in any step is only logged, so later steps in this task, such
                        // as login, are skipped.
                        Main.getLogger().error("Main invokeLater", ex);
                    }
                }
            });
            // Show the splash screen and wait
            splash();
        } catch (Exception ex) {
            // Any start-up failure ends up here, logged through getLogger, and the constructor
            // returns normally.
            getLogger().error("main", ex);
        }
    }

    /**
     * Attaches a size- and time-rolling file appender, built on every call, to the named logger
     * and returns it; the console appender is built and started alongside it.
     */
    public static Logger CreateLogger(String name, String tempdir) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        SizeAndTimeBasedRollingPolicy sizeandtimeBasedRollingPolicy = new SizeAndTimeBasedRollingPolicy();
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender();
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender();

        // Pads the thread name to 46 chars, prints the logger's short name and a 21-char file name
        // with line number, then the message and any exception.
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%-46thread] %-17logger{0} [%21.21file:%-4.4line] - %msg %ex%n");
        encoder.setContext(context);

        sizeandtimeBasedRollingPolicy.setContext(context);
        // Archives roll per month and, within a month, each time the file reaches 200MB; %i
        // numbers the parts, as in "<yyyy-MM> log 0.zip", then "<yyyy-MM> log 1.zip".
        sizeandtimeBasedRollingPolicy.setFileNamePattern(tempdir + "%d{yyyy-MM} log %i.zip");
        // With a monthly pattern, a history of 12 keeps about a year of archives, and the 10GB cap
        // removes the oldest archives beyond that total.
        sizeandtimeBasedRollingPolicy.setMaxHistory(12);
        sizeandtimeBasedRollingPolicy.setMaxFileSize(FileSize.valueOf("200MB"));
        sizeandtimeBasedRollingPolicy.setTotalSizeCap(FileSize.valueOf("10GB"));

        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(context);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.setFile(tempdir + "Logfile.log");
        rollingFileAppender.setName("FILE");
        rollingFileAppender.setPrudent(false);
        rollingFileAppender.setRollingPolicy(sizeandtimeBasedRollingPolicy);
        // The policy reads the active file name from its parent appender, so the parent is set
        // before either is started.
        sizeandtimeBasedRollingPolicy.setParent(rollingFileAppender);

        consoleAppender.setEncoder(encoder);
        consoleAppender.setContext(context);

        // A logger of an earlier login (a company under another name) may still hold this file,
        // and logback refuses a second appender on it, so that appender is stopped first.
        for (Logger other : context.getLoggerList()) {
            other.iteratorForAppenders().forEachRemaining(a -> {
                if (a instanceof FileAppender && rollingFileAppender.getFile().equals(((FileAppender) a).getFile())) {
                    other.detachAppender(a);
                    a.stop();
                }
            });
        }
        // Started in dependency order: the appender needs a started encoder and rolling policy to
        // open its file.
        encoder.start();
        sizeandtimeBasedRollingPolicy.start();
        rollingFileAppender.start();
        // An appender that failed to open its file stays stopped; the user is told only when the
        // message bundle exists, which the constructor ensures before its own call.
        if (!rollingFileAppender.isStarted() && messages != null) {
            Main.setMessage(Messages.MessageType.Critical, Globals.Stringformat(messages.getString("NoWriteAccessToDirectory"), rollingFileAppender.getFile()));
        }
        consoleAppender.start();
        Logger log = (Logger) LoggerFactory.getLogger(name);
        // Removing and stopping earlier appenders on this logger keeps repeated calls with the
        // same name from writing each line twice.
        log.detachAndStopAllAppenders();
        log.addAppender(rollingFileAppender);
        log.setLevel(ch.qos.logback.classic.Level.DEBUG);
        // Additive, so events also reach appenders on parent loggers, such as any set on the root.
        log.setAdditive(true);

        return log;
    }

    /**
     * Returns an empty Properties when reading fails, so getProperty then yields null for each
     * key.
     */
    public static Properties LoadProperties(InputStream stream) {
        Properties prop = new Properties();
        try {
            prop.load(stream);
        } catch (java.io.FileNotFoundException ex) {
            getLogger().error(null, ex);
        } catch (java.io.IOException ex) {
            getLogger().error(null, ex);
        }
        return prop;
    }

    public static String GetVersionStr(Properties prop) {
        // Example: VERSION 2, BUILD 15 and BUILD_DATE d give "2.15 (d)"; a missing key shows as
        // "null" in the text.
        return prop.getProperty("VERSION") + "." + prop.getProperty("BUILD") + " (" + prop.getProperty("BUILD_DATE") + ")";
    }

    public static String GetVersionStr() {
        // Needs the static properties loaded by the constructor; called before that it throws
        // NullPointerException.
        return properties.getProperty("VERSION") + "." + properties.getProperty("BUILD") + " (" + properties.getProperty("BUILD_DATE") + ")";
    }

    /**
     * With no stored username the title ends in " - "; example: program "P" and user "u" give "P -
     * u".
     */
    public static String GetTitle() {
        if (Settings.getUsername().isEmpty()) {
            return Settings.getProgramName() + " - ";
        } else {
            return Settings.getProgramName() + " - " + Settings.getUsername();
        }
    }

    /**
     * Like GetTitle but always ends in " - ", so callers can append text; example: "P - u - ".
     */
    public static String GetName() {
        if (Settings.getUsername().isEmpty()) {
            return Settings.getProgramName() + " - ";
        } else {
            return Settings.getProgramName() + " - " + Settings.getUsername() + " - ";
        }
    }

    /**
     * Not more than 64 chars
     */
    public static String GetStatus(String str) {
        String s;
        // One long program name is swapped for a short form so more of the user and status text
        // fits in 64 chars.
        if (Settings.getProgramName().equals("TachoSafe RDU Multi Company Manager")) {
            s = "TachoSafe RDU MCM";
        } else {
            s = Settings.getProgramName();
        }
        if (!Settings.getUsername().isEmpty()) {
            s += " - " + Settings.getUsername();
        }
        // The separator is added only before non-empty text; example: program "P", user "u" and
        // str "" give "P - u", while str "Busy" gives "P - u - Busy".
        if (str.length() > 0) {
            s += " - ";
        }
        s += str;
        // Cuts the result to at most 64 chars; shorter results are returned whole.
        return s.substring(0, Math.min(s.length(), 64));
    }

    /**
     * Keeps the splash screen on screen while data loads, then closes it.
     */
    private static void splash() {
        try {
            final SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash == null) {
                getLogger().error("SplashScreen.getSplashScreen() returned null");
            } else {
                // The graphics context is only tested for null and not drawn on; a null context
                // ends the method without closing the splash.
                Graphics2D g = splash.createGraphics();

                if (g == null) {
                    getLogger().error("g is null");
                    return;
                }

                // Runs while LoadingList is true or fewer than 1000 rounds have passed, so the
                // splash stays for at least about 30 s of 30 ms sleeps; example: data loaded after
                // 10 s still waits until round 1000, and data that never loads keeps it open.
                for (int i = 0; LoadingList || (i < 1000); i++) {
                    splash.update();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // An interrupt is logged and the loop goes on; it does not end the wait.
                        getLogger().error(null, e);
                    }
                }
                splash.close();
            }
        } catch (IllegalStateException ex) {
            // update and close throw IllegalStateException once the splash has been closed, which
            // ends the wait here.
            getLogger().info("no splash screen available");
        }
    }

    /**
     * Fallback for callers that need a logger before the constructor sets one; the empty directory
     * puts Logfile.log in the working directory, and the constructor's later CreateLogger call
     * with the same name replaces its appender.
     */
    public static Logger getLogger() {
        if (logger == null) {
            logger = Main.CreateLogger("com.norsazo.Tachosafe.Main", "");
            return logger;
        } else {
            return logger;
        }
    }

    /**
     * Reads, decrements and writes the API CSV, then does the same for FTP; both share one try, so
     * an exception in the API part skips the FTP part.
     */
    private static void DecreasUploadCount() {
        try {
            uploader.ReadAPICsv();
            uploader.DecreasAPIRetryCount();
            uploader.WriteAPICsv();
            uploader.ReadFTPCsv();
            uploader.DecreasFTPRetryCount();
            uploader.WriteFTPCsv();
        } catch (Exception e) {
            logger.error("DecreasUploadCount error", e);
        }
    }

    /**
     * With stored credentials this goes straight to StartMainConnection; without them it uses the
     * dialog, reading its return status right away and acting only when that status is 1.
     */
    public static void login() {
        // Ask for credentials when none are stored
        if ((Settings.getUsername() == null || Settings.getUsername().equals(""))
                || (Settings.getPassword() == null || Settings.getPassword().equals(""))) {
            if (loginDialog == null) {
                loginDialog = new Login(null, false);
            }
            // Any status other than 1 leaves the dialog alive and stored, and nothing else happens
            // in this call.
            if (loginDialog.getReturnStatus() == 1) {
                Settings.setUsername(loginDialog.getUsername());
                Settings.setPassword(loginDialog.getPassword());
                // Credentials are saved before the dialog is disposed, so a restart also logs in
                // without asking.
                Settings.Save();
                loginDialog.dispose();
                loginDialog = null;
                // A login after a logout lets a failed connection schedule its retry timer again.
                closing = false;
                loadTimerTask = null;
                //Start connect thread
                StartMainConnection();
            }
        } else {
            StartMainConnection();
        }
    }

    /**
     * Close runs first so threads, sockets and timers stop before the credentials are cleared;
     * with them cleared, login() takes the dialog path.
     */
    public static void logout() {
        Close();
        Settings.setUsername("");
        Settings.setPassword("");
        Settings.Save();

        // Puts the offline icon and "not logged in" status on the tray before the dialog appears.
        Main.loginError(messages.getString("Login"));
        //Set system tray menu item text
        ((MenuItem) systemTray.getMenu().getFirst()).setText(messages.getString("Login"));
        // Call login function
        login();

        // A new dialog shows itself; one kept from before is shown again here.
        if (loginDialog != null) {
            loginDialog.setVisible(true);
        }
    }

    /**
     * Shows the offline icon with the given tooltip and a status built by GetStatus, cut to 64
     * chars.
     */
    public static void loginError(String message) {
        Globals.setTrayIconToolTip(ClientOffline, message);
        systemTray.setStatus(Main.GetStatus(Main.messages.getString("NotLoggedIn")));
    }

    public static void Online() {
        // Shows the online icon with the title and a status holding only program and user name.
        Globals.setTrayIconToolTip(ClientOnline, Main.GetTitle());
        systemTray.setStatus(Main.GetStatus(""));
    }

    /**
     * Only one retry timer exists at a time, and none is created while closing. The daemon Timer
     * runs login at once and then every LoginErrorConnectionRetry ms. DataLoaded and a login from
     * the dialog clear the task so that a later error can schedule again.
     */
    public static void ConnectionError(boolean display) {
        if(display) {
            loginError(messages.getString("CantConnectToServerTitle"));
         }
        // Example: CheckTaskRunnable calls this every second while ListThread is dead; the first
        // call creates the timer and sets loadTimerTask, so later calls only update the tray, if
        // display is set.
        if (loadTimerTask == null && !closing) {
            // Any older timer is cancelled first, so its thread ends and only one retry timer
            // runs.
            if (Timer != null) {
                Timer.cancel();
            }
            Timer = new Timer(true);
            loadTimerTask = new LoadTimerTask();
            Timer.schedule(loadTimerTask, 0, Globals.LoginErrorConnectionRetry);
        }
    }

    /**
     * The executors are shut down first, so check and upload ticks stop starting threads before
     * sockets and threads are closed. closing stays set until the user logs in again.
     */
    private static void Close() {
        // Set first so that no ConnectionError call during the teardown below starts a new retry
        // timer.
        closing = true;
        if (CheckScheduledExecutorService != null) {
            CheckScheduledExecutorService.shutdown();
        }
        if (UploadScheduledExecutorService != null) {
            UploadScheduledExecutorService.shutdown();
        }
        CloseAllConnections();
        if (ListThread != null) {
            if (ListThread.isAlive()) {
                // The connection is closed before the interrupt so a thread blocked in network I/O
                // also gets released; ListThread is cleared even if it had already ended.
                Mainconnection.Close();
                ListThread.interrupt();
            }
            ListThread = null;
        }
        if (MainWindow != null) {
            MainWindow.dispose();
            MainWindow = null;
        }
        if (CardReaders != null) {
            // Closing readers here leaves CardReaders set, so the next DataLoaded calls
            // UpdateSmartCardReaders on it instead of creating it again.
            CardReaders.CloseAllCardReaders();
        }
        // loadTimerTask is cancelled but not cleared, so ConnectionError also stays blocked until
        // a dialog login clears it.
        if (loadTimerTask != null) {
            loadTimerTask.cancel();
        }
        if (Timer != null) {
            Timer.cancel();
        }
    }

    /**
     * Closes only the sockets of terminals whose worker thread is still running; those threads are
     * left to end on their own, and the Socket fields are not cleared here.
     */
    public static void CloseAllConnections() {
        if (MainCompany != null) {
            ArrayList<Terminal> terms = MainCompany.getAllChildTerminals();
            for (Terminal t : terms) {
                if (t != null && t.Socket != null && t.TerminalThread != null && t.TerminalThread.isAlive()) {
                    t.Socket.Close();
                }
            }
        }
    }

    /**
     * Needs MainCompany set; it and all its child companies are sorted together with
     * CompanyComparator, so MainCompany need not come first.
     */
    public static Vector<Company> getAllCompanies() {
        Vector<Company> comp = new Vector<>();
        comp.add(MainCompany);
        comp.addAll(MainCompany.getAllChildCompanies());
        Collections.sort(comp, Company.CompanyComparator());
        return comp;
    }

    /**
     * Runs on the retry Timer's thread; it calls login only while ListThread is missing or dead.
     */
    private static class LoadTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (ListThread == null || !ListThread.isAlive()) {
                    login();
                } else {
                    logger.info("ListThread up and running, no login needed.");
                }
            } catch (Exception e) {
                // Catching here keeps the Timer alive, since an exception leaving a TimerTask ends
                // the Timer's thread and all of its tasks.
                logger.error("LoadTimerTask error", e);
            }
        }
    }

    /**
     * Runs once a second; for each of the API, FTP and AWS queues it either times out the running
     * uploader thread or starts one new thread for an eligible row, so each queue has at most one
     * upload in flight.
     */
    private static class UploaderTaskRunnable implements Runnable {

        @Override
        public void run() {
            try {
                long time = System.currentTimeMillis();
                // A live thread is interrupted once it has run longer than APIWaitTimeout since
                // APIUploaderStarted.
                if (uploader.APIUploaderThread != null && uploader.APIUploaderThread.isAlive()) {
                    if (uploader.APIUploaderStarted > 0
                            && (uploader.APIUploaderThread != null || uploader.APIUploaderThread.isAlive())
                            && time > uploader.APIUploaderStarted + Globals.APIWaitTimeout) {
                        logger.error("API Uploader timeout error. Interrupting the uploader.");
                        uploader.APIUploaderThread.interrupt();
                    }
                } else {
                    // The CSV is read again on each idle tick, so rows added by other code since
                    // the last tick are seen.
                    uploader.ReadAPICsv();
                    if (uploader.APIUploads != null && uploader.APIUploads.size() > 0) {
                        // Scans from the last row down and starts the first eligible one; a row is
                        // eligible once its last try is more than APIRetryTimeout old and its
                        // retry count is below APIRetryCount.
                        for (int i = uploader.APIUploads.size() - 1; i >= 0; i--) {
                            APIUpload row = uploader.APIUploads.get(i);
                            if (row.getLastuploadtime() + Globals.APIRetryTimeout < time && row.getRetryCount() < Globals.APIRetryCount) {
                                uploader.APIUploaderThread = new Thread(row);
                                uploader.APIUploaderThread.setName("API Uploader thread " + new Date().toString());
                                uploader.APIUploaderStarted = time;
                                // The row is stamped and the CSV written before the thread starts,
                                // so a later reread sees the new time and does not pick the same
                                // row again before APIRetryTimeout passes.
                                row.setLastuploadtime(time);
                                uploader.WriteAPICsv();
                                uploader.APIUploaderThread.start();
                                logger.info("API Uploader started: " + uploader.APIUploaderThread.getName());
                                logger.info("Trying to upload row number :" + i + " file: " + row.getFilename());
                                uploader.APIUploads.set(i, row);
                                break;
                            }
                        }
                    }
                }
                if (uploader.FTPUploaderThread != null && uploader.FTPUploaderThread.isAlive()) {
                    if (uploader.FTPUploaderStarted > 0
                            && (uploader.FTPUploaderThread != null || uploader.FTPUploaderThread.isAlive())
                            && time > uploader.FTPUploaderStarted + Globals.FTPWaitTimeout) {
                        logger.error("FTP Uploader timeout error. Interrupting the uploader. Start time: " + uploader.FTPUploaderStarted + ", Current time: " + time);
                        uploader.FTPUploaderThread.interrupt();
                    }
                } else {
                    uploader.ReadFTPCsv();
                    if (uploader.FTPUploads != null && uploader.FTPUploads.size() > 0) {
                        for (int i = uploader.FTPUploads.size() - 1; i >= 0; i--) {
                            FTPUpload row = uploader.FTPUploads.get(i);
                            // Same eligibility test with the FTP limits; this branch starts the
                            // thread without stamping the row or writing the CSV here.
                            if (row.getLastuploadtime() + Globals.FTPRetryTimeout < time && row.getRetryCount() < Globals.FTPRetryCount) {
                                uploader.FTPUploaderThread = new Thread(row);
                                uploader.FTPUploaderThread.setName("FTP Uploader thread " + new Date().toString());
                                uploader.FTPUploaderStarted = time;
                                uploader.FTPUploaderThread.start();
                                logger.info("FTP Uploader started: " + uploader.FTPUploaderThread.getName());
                                break;
                            }
                        }
                    }
                }
                if (uploader.AWSUploaderThread != null && uploader.AWSUploaderThread.isAlive()) {
                    if (uploader.AWSUploaderStarted > 0
                            && (uploader.AWSUploaderThread != null || uploader.AWSUploaderThread.isAlive())
                            && time > uploader.AWSUploaderStarted + Globals.AWSWaitTimeout) {
                        logger.error("AWS Uploader timeout error. Interrupting the uploader.");
                        uploader.AWSUploaderThread.interrupt();
                    }
                } else {
                    uploader.ReadAWSCsv();
                    if (uploader.AWSUploads != null && uploader.AWSUploads.size() > 0) {
                        for (int i = uploader.AWSUploads.size() - 1; i >= 0; i--) {
                            AWSUpload row = uploader.AWSUploads.get(i);
                            // Same rule with the AWS limits, and as in the API branch the row is
                            // stamped and the CSV saved before the thread starts.
                            if (row.getLastuploadtime() + Globals.AWSRetryTimeout < time && row.getRetryCount() < Globals.AWSRetryCount) {
                                uploader.AWSUploaderThread = new Thread(row);
                                uploader.AWSUploaderThread.setName("AWS Uploader thread " + new Date().toString());
                                uploader.AWSUploaderStarted = time;
                                row.setLastuploadtime(time);
                                uploader.WriteAWSCsv();
                                uploader.AWSUploaderThread.start();
                                logger.info("AWS Uploader started: " + uploader.AWSUploaderThread.getName());
                                logger.info("Trying to upload row number :" + i + " file: " + row.getFilename());
                                uploader.AWSUploads.set(i, row);
                                break;
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // Catching here keeps the schedule running, since a scheduleAtFixedRate task that
                // throws gets no further runs.
                logger.error("CheckTask error", e);
            }
        }
    }

    /**
     * Runs once a second: it starts a login retry when the list thread is gone, moves each idle
     * terminal through its download states, and then raises overdue messages for driver cards.
     */
    private static class CheckTaskRunnable implements Runnable {

        @Override
        public void run() {
            try {
                long time = System.currentTimeMillis();
                if (ListThread == null || !ListThread.isAlive()) {
                    // display is false, so a missing list thread schedules a retry without
                    // changing the tray text each second.
                    Main.ConnectionError(false);
                }
                ArrayList<Terminal> Terminals;
                Terminals = MainCompany.getAllChildTerminals();
                if (Terminals != null) {
                    for (Terminal t : Terminals) {
                        if (t == null) {
                            continue;
                        }
                        byte s = t.getTerminalState();
                        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                            // Terminals whose worker thread is running are skipped, so at most one
                            // TachographRemote runs per terminal.
                            continue;
                        }
                        if (s == Terminal.StateOffline) {
                            // Offline terminals are checked again only after
                            // CheckTerminalsOfflineInterval since their last check.
                            if (t.getTerminalLastChecked() + Globals.CheckTerminalsOfflineInterval <= time) {
                                //Terminal state can become offline, needs to be checked
                                Main.CheckOnlineState(t);
                            }
                        } else if (s == Terminal.StateOnline) {
                            // Online state
                            if (t.isFrontdownload()) {
                                // Front download
                                if (t.getTachographNextDownloadDate() <= time && t.isDownloadTachograph()) {
                                    // Tachograph download over the remote link with the company's
                                    // day count and detailed-speed setting.
                                    t.Socket = new TachographRemote(t, t.getCompany().getSettings().getTachographDownloadDays(), t.getCompany().getSettings().isDownloadDetailedSpeed());
                                    t.Socket.tstate = MainConnection.State.ReadCurrentTachographDownload;
                                    Main.StartTerminalThread(t);
                                }
                                // The card branch also tests that the thread is not alive, since
                                // the tachograph branch just above may have started one in this
                                // same round.
                                if (t.getCardNextDownloadDate() <= time && !t.getCompany().getSettings().isDisableDriverCardDownload() && (t.isDownloadCard1() || t.isDownloadCard2()) && (t.TerminalThread == null || !t.TerminalThread.isAlive())) {
                                    t.Socket = new TachographRemote(t);
                                    t.Socket.tstate = MainConnection.State.DownloadCard1Data;
                                    t.setTerminalState(Terminal.StateSending);
                                    Main.StartTerminalThread(t);
                                }
                            } else if (t.getCompany().getFreeSmartCardReader(t) != null) {
                                // Routine scheduling applies when no company, web-initialised or
                                // manual download is pending, or when neither tachograph nor card
                                // is due yet.
                                if ((!t.isCompanydownload() && !t.isWebinitializeddownload() && !t.isManualdownload()) || (t.getTachographNextDownloadDate() > time && t.getCardNextDownloadDate() > time)) {
                                    if (t.getTachographNextDownloadDate() <= time) {
                                        //Terminal tachograph next download
                                        t.clearDownload();
                                        t.setDownloadTachograph();
                                        // Example: with the card's next date 20 hours away, next
                                        // minus ONEDAYmS is already past, so cards are downloaded
                                        // with the tachograph in one run.
                                        if (!t.isManualdownload() && t.getCardNextDownloadDate() - Globals.ONEDAYmS <= time) {
                                            //Terminal next tachograph download or card download need to be downloaded
                                            t.setDownloadAll();
                                        }
                                        t.Socket = new TachographRemote(t, t.getCompany().getSettings().getTachographDownloadDays(), t.getCompany().getSettings().isDownloadDetailedSpeed());
                                        t.Socket.tstate = MainConnection.State.ReadCurrentTachographDownload;
                                        Main.StartTerminalThread(t);
                                    } else if (t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time && !t.SendingDriverCardChange() && !t.getCompany().getSettings().isDisableDriverCardDownload()) {
                                        //Terminal card last download
                                        t.clearDownload();
                                        t.setDownloadCard1();
                                        t.setDownloadCard2();
                                        t.Socket = new TachographRemote(t);
                                        t.Socket.tstate = MainConnection.State.InitializeDownload;
                                        Main.StartTerminalThread(t);
                                    } else if (t.getCardNextDownloadDate() <= time && !t.getCompany().getSettings().isDisableDriverCardDownload()) {
                                        //Terminal next card download
                                        t.Socket = new TachographRemote(t);
                                        // A card already marked goes straight to its data step,
                                        // card 1 before card 2; with none marked, both are marked
                                        // and the download starts from the beginning.
                                        if (t.isDownloadCard1() || t.isDownloadCard2()) {
                                            if (t.isDownloadCard1()) {
                                                t.Socket.tstate = MainConnection.State.DownloadCard1Data;
                                                t.setTerminalState(Terminal.StateSending);
                                            } else {
                                                t.Socket.tstate = MainConnection.State.DownloadCard2Data;
                                                t.setTerminalState(Terminal.StateSending);
                                            }
                                        } else {
                                            t.Socket.tstate = MainConnection.State.InitializeDownload;
                                            t.clearDownload();
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                        }
                                        Main.StartTerminalThread(t);
                                    }
                                } else {
                                    // Pending company, web initialized or manual download
                                    if (t.getTachographNextDownloadDate() <= time && !t.isDownloadTachograph() && !t.isDontupdatedownloaddate()) {
                                        t.setDownloadTachograph();
                                    }
                                    if (t.getCardNextDownloadDate() <= time && !t.isDownloadCard1() && !t.isDownloadCard2() && !t.isDontupdatedownloaddate()) {
                                        t.setDownloadCard1();
                                        t.setDownloadCard2();
                                    }
                                    if (t.isDownloadTachograph()) {
                                        if (!t.isCompanydownload() && !t.isWebinitializeddownload() && !t.isManualdownload()) {
                                            t.Socket = new TachographRemote(t, t.getCompany().getSettings().getTachographDownloadDays(), t.getCompany().getSettings().isDownloadDetailedSpeed());
                                        } else {
                                            t.Socket = new TachographRemote(t);
                                        }
                                    } else {
                                        t.Socket = new TachographRemote(t);
                                    }
                                    t.Socket.tstate = MainConnection.State.InitializeDownload;
                                    Main.StartTerminalThread(t);
                                }
                            }
                        } else {
                            // Masking with 0xFE clears bit 0, so two state values that differ only
                            // in that bit reach the same case; example: 0x05 is handled as 0x04.
                            switch (s & 0xFE) {
                                case Terminal.StateDownloading:
                                case Terminal.StateDownloaded:
                                    if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                        //Terminal state can become offline, needs to be checked
                                        Main.CheckOnlineState(t);
                                    }
                                    break;
                                // Failed downloads and stalled authentication with no thread go
                                // back to Online, so the routine branches pick them up in a later
                                // round.
                                case Terminal.StateDownloadFailed:
                                    if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                        t.setTerminalState(Terminal.StateOnline);
                                    }
                                    break;
                                case Terminal.StateSending:
                                    // A Sending state left without a thread is set to Downloaded,
                                    // which a later round checks for online state.
                                    if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                        t.setTerminalState(Terminal.StateDownloaded);
                                    }
                                    break;
                                case Terminal.StateAutentificating:
                                    if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                                        t.setTerminalState(Terminal.StateOnline);
                                    }
                                    break;
                                case Terminal.StateCANError:
                                    //Terminal state can become offline, needs to be checked
                                    if (t.getTerminalLastChecked() + Globals.CheckTerminalsCANErrorInterval <= time && !t.SendCANErrorResolved()) {
                                        Main.CheckOnlineState(t);
                                    }
                                    break;
                                default:
                                    Main.getLogger().error("Terminal {} state : {}", t.getID(), s);
                                    break;
                            }
                        }
                        // Once a socket reports Close, the socket and thread are dropped so a
                        // later round can start fresh work for this terminal.
                        if (t.Socket != null && t.Socket.state != null && t.Socket.state == MainConnection.State.Close) {
                            t.Socket = null;
                            if (t.TerminalThread != null) {
                                if (!t.TerminalThread.isInterrupted()) {
                                    t.TerminalThread.interrupt();
                                }
                                t.TerminalThread = null;
                            }
                        }
                    }
                }

                ArrayList<DriverCard> DriverCards;
                DriverCards = MainCompany.getAllDriverCards();

                if (DriverCards != null) {
                    // A driver gets a message only when card downloads are on, the card is past
                    // its company's next download date, and the last message is older than
                    // CheckDriverCardInterval.
                    DriverCards.stream().filter((driver) -> (!driver.getCompany().getSettings().isDisableDriverCardDownload()
                            && time - driver.getLastDisplayMessageDate() > Globals.CheckDriverCardInterval
                            && time > driver.getCompany().getNextCardDownloadDate(driver.getLastDownloadDate()))).map((driver) -> {
                        String msg;
                        // The day count uses integer division; example: 7.5 days since the last
                        // download shows as 7.
                        msg = Globals.Stringformat(Main.messages.getString("DriverCardDownloadDaysAgo"),
                                driver.getFirstName(), driver.getLastName(), driver.getCardNumberString(),
                                Long.toString((time - driver.getLastDownloadDate()) / Globals.ONEDAYmS));
                        // Overdue by more than 15 days (1296000000 ms) is Critical, by more than
                        // 5 days (432000000 ms) an Error, and anything else a Warning.
                        if (time > driver.getCompany().getNextCardDownloadDate(driver.getLastDownloadDate()) + 1296000000L) {
                            driver.setMessage(Messages.MessageType.Critical, msg);
                        } else if (time > driver.getCompany().getNextCardDownloadDate(driver.getLastDownloadDate()) + 432000000L) {
                            driver.setMessage(Messages.MessageType.Error, msg);
                        } else {
                            driver.setMessage(Messages.MessageType.Warning, msg);
                        }
                        return driver;
                    }).forEachOrdered((driver) -> {
                        driver.setLastDisplayMessageDate(time);
                    });
                }
            } catch (Exception e) {
                logger.error("CheckTask error", e);
            }
        }
    }

    /**
     * Callers set t.Socket and its tstate first; the new thread runs that socket and is named with
     * the terminal id and start time.
     */
    public static void StartTerminalThread(Terminal t) {
        try {
            t.TerminalThread = new Thread(t.Socket);
            t.TerminalThread.setName(t.getID() + " " + new Date().toString());
            t.TerminalThread.start();
        } catch (IllegalThreadStateException ex) {
            Main.logger.error("StartTerminalThread", ex);
        }
    }

    /**
     * Starts an online-status check on a new thread and returns true, or returns false when the
     * terminal's thread is still alive.
     */
    public static boolean CheckOnlineState(Terminal t) {
        // Locking on the terminal keeps two callers from both seeing no live thread and starting
        // two checks for it.
        synchronized (t) {
            if (t.TerminalThread == null || !t.TerminalThread.isAlive()) {
                //Terminal state can become offline, needs to be checked
                t.Socket = new TachographRemote(t);
                t.Socket.tstate = MainConnection.State.CheckOnlineStatus;
                StartTerminalThread(t);
                return true;
            }
            return false;
        }
    }

    /**
     * Reuses the one MainConnection object: a new ListThread is started when none is running,
     * otherwise the running thread gets another company-list request in its queue.
     */
    public static void StartMainConnection() {
        if ((ListThread == null || !ListThread.isAlive())) {
            //Starting list thread
            Mainconnection.cstate = MainConnection.State.SendCompanyList;
            ListThread = new Thread(Mainconnection);
            ListThread.setName("Listening Thread " + (new Date()).toString());
            ListThread.start();
        } else {
            //Adding new data request into queue
            Mainconnection.wstate.add(MainConnection.State.SendCompanyList);
        }        
    }

    /**
     * Logs the message at a level matching its type, then stores it for the window; Success counts
     * as info and Critical as error.
     */
    public static void setMessage(Messages.MessageType type, String msg) {
        // Set logger message
        switch (type) {
            case Error:
            case Critical:
                Main.getLogger().error(msg);
                break;
            case Success:
            case Info:
                Main.getLogger().info(msg);
                break;
            case Warning:
                Main.getLogger().warn(msg);
                break;
            default:
                break;
        }        
        // Set window messages
        Messages messg = new Messages(type, msg, MainCompany);
        if (Statusmessages != null) {
            // Inserted at index 0 to keep the newest message first.
            Statusmessages.add(0, messg);
        } else {
            Statusmessages = new ArrayList<>();
            Statusmessages.add(messg);
        }
        if (MainWindow != null) {
            MainWindow.MessageTableDataInserted();
        }
    }

    /**
     * Finishes a list load: ends the splash wait, readies card readers and the window, sets the
     * tray online, cancels login retries and starts fresh check and upload schedules.
     */
    public static void DataLoaded() {
        LoadingList = false;
        Globals.setTrayIconToolTip(Main.ClientSmartCardList, messages.getString("ReadingSmartcards"));
        getLogger().info("CardReaders: " + CardReaders);
        //Smartcards
        if (CardReaders == null) {
            //create SmartCardReaders and start reading the smart card readers
            CardReaders = new SmartCardReaders();
        } else {
            //update SmartCardReaders conected with present smart card readers
            CardReaders.UpdateSmartCardReaders();
            if (MainWindow != null) {
                MainWindow.UpdateSmartCardReaders(SmartCardReaders.getRoot());
            }
        }

        Main.Online();
        //Refresh main window
        if (MainWindow == null) {
            //null main window - create
            MainWindow = new Mainwindow();
            MainWindow.setVisible(Main.Visible);
        } else {
            if (Main.prevselectedCompany != null) {
                // The earlier company, terminal and driver are found again by id or card number,
                // so the window gets the objects from the new lists.
                MainWindow.CompanySelected(Company.getCompanybyId(Main.prevselectedCompany.getId()));
            } else {
                MainWindow.CompanySelected(MainCompany);
            }
            if (Main.prevselectedTerminal != null) {
                MainWindow.TerminalSelected(Terminal.getTerminalbyId(Main.prevselectedTerminal.getID()));
            }
            if (Main.prevselectedDriver != null) {
                MainWindow.DriverCardSelected(DriverCard.getDriverCardbyCardNumber(Main.prevselectedDriver.getCardNumberString()));
            }
        }
        //Set system tray menu item text
        if (Visible) {
            ((MenuItem) systemTray.getMenu().getFirst()).setText(messages.getString("HideWindow"));
        } else {
            ((MenuItem) systemTray.getMenu().getFirst()).setText(messages.getString("ShowWindow"));
        }
        ((MenuItem) systemTray.getMenu().get(6)).setEnabled(true);

        //Cancel relogin
        if (loadTimerTask != null) {
            loadTimerTask.cancel();
            loadTimerTask = null;
        }
        // Cleared here so that a connection error after this load can schedule retries again.
        closing = false;
        if (Timer != null) {
            Timer.cancel();
        }
        if (CheckScheduledExecutorService != null && !CheckScheduledExecutorService.isShutdown()) {
            // The old executor is shut down before being replaced, so its running tick can finish
            // but no further ticks start, leaving one check schedule.
            CheckScheduledExecutorService.shutdown();
        }
        CheckScheduledExecutorService = Executors.newScheduledThreadPool(2);
        //Check Driver cards and terminals every 1 sec
        CheckscheduledFuture = CheckScheduledExecutorService.scheduleAtFixedRate(new CheckTaskRunnable(), 0, 1, TimeUnit.SECONDS);
        // Uploader
        if (UploadScheduledExecutorService != null && !UploadScheduledExecutorService.isShutdown()) {
            UploadScheduledExecutorService.shutdown();
        }
        UploadScheduledExecutorService = Executors.newScheduledThreadPool(2);
        UploadscheduledFuture = UploadScheduledExecutorService.scheduleAtFixedRate(new UploaderTaskRunnable(), 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Handler of the first tray entry: with no window it logs in or toggles the login dialog when
     * the list thread is not running, and with a window it toggles that window's visibility.
     */
    private static final ActionListener LoginShowHideClick = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            MenuItem entry = (MenuItem) e.getSource();
            if (MainWindow == null) {
                if ((ListThread == null || !ListThread.isAlive())) {
                    displayconnectionerror = true;
                    if (loginDialog == null) {
                        login();
                    } else {
                        if (loginDialog.isVisible()) {
                            loginDialog.setVisible(false);
                        } else {
                            // The dialog is shown again and login() reuses it, since loginDialog
                            // is not null.
                            loginDialog.setVisible(true);
                            login();
                        }
                    }
                    // The entry text is reset to the login text whenever this no-window branch
                    // runs.
                    entry.setText(messages.getString("Login"));
                }
            } else {
                if (MainWindow.isVisible()) {
                    MainWindow.setVisible(false);
                    entry.setText(messages.getString("ShowWindow"));
                } else {
                    MainWindow.setVisible(true);
                    // Setting NORMAL also restores the window when it was minimised.
                    MainWindow.setState(java.awt.Frame.NORMAL);
                    entry.setText(messages.getString("HideWindow"));
                }
            }
        }
    };

    /**
     * Builds the tray menu; with no tray support it shows an error dialog and returns without a
     * menu.
     */
    private static void CreateAndShowTray() {
        systemTray = SystemTray.get();
        if (systemTray == null) {
            Globals.showMessageDialog(null, messages.getString("TrayIconNotSupported"), messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The tray starts with the offline icon and the login tooltip until a list load calls
        // Online.
        Main.loginError(messages.getString("Login"));
        Menu mainMenu = systemTray.getMenu();
        MenuItem mainItem = new MenuItem(messages.getString("Login"), LoginShowHideClick);
        mainMenu.add(mainItem);

        MenuItem openItem = new MenuItem(messages.getString("ShowDownloads"), (ActionEvent e) -> {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop != null) {
                    try {
                        desktop.open(new File(Settings.getCompaniesDirectory()));
                    } catch (IOException ex) {
                        Main.getLogger().error(null, ex);
                    }
                }
            }
        });
        openItem.setImage(Globals.getURLResource("images/download_24x24.png"));
        openItem.setShortcut('D');

        MenuItem settingsItem = new MenuItem(messages.getString("Settings"), (ActionEvent e) -> {
            SettingsWindow settingsWindow = new SettingsWindow();
            settingsWindow.setVisible(true);
        });
        settingsItem.setImage(Globals.getURLResource("images/global_settings_24x24.png"));
        settingsItem.setShortcut('S');

        MenuItem updateItem = new MenuItem(messages.getString("SettingsWindow.CheckUpdateButton"), (ActionEvent e) -> {
            // Unlike the start-up check, display is true, so the user also gets a dialog when no
            // update is found.
            CheckUpdate(null, true);
        });
        updateItem.setImage(Globals.getURLResource("images/refresh_24x24.png"));
        updateItem.setShortcut('U');

        MenuItem helpItem = new MenuItem(messages.getString("Help"), (ActionEvent e) -> {
            Mainwindow.showHelp();
        });
        helpItem.setImage(Globals.getURLResource("images/help_24x24.png"));
        helpItem.setShortcut('H');


        MenuItem aboutItem = new MenuItem(messages.getString("About"), (ActionEvent e) -> {
            AboutWindow a = new AboutWindow();
            a.show();
        });
        aboutItem.setImage(Globals.getURLResource("images/about_24x24.png"));
        aboutItem.setShortcut('A');

        MenuItem logoutItem = new MenuItem(messages.getString("Logout"), (ActionEvent e) -> {
            logout();
        });
        logoutItem.setImage(Globals.getURLResource("images/logout_24x24.png"));
        logoutItem.setShortcut('L');

        MenuItem exitItem = new MenuItem(messages.getString("Exit"), (ActionEvent e) -> {
            Exit();
        });
        exitItem.setImage(Globals.getURLResource("images/exit_24x24.png"));
        exitItem.setShortcut('X');

        mainMenu.add(openItem);
        mainMenu.add(new Separator());
        mainMenu.add(settingsItem);
        mainMenu.add(updateItem);
        mainMenu.add(new Separator());
        mainMenu.add(helpItem);
        mainMenu.add(aboutItem);
        mainMenu.add(new Separator());
        // Logout stays disabled when the menu is built before any main window exists.
        if (MainWindow == null) {
            logoutItem.setEnabled(false);
        }
        mainMenu.add(logoutItem);
        mainMenu.add(exitItem);
    }

    /**
     * Downloads the server's version.properties into the update directory, compares VERSION.BUILD
     * with the running one, and on confirmation starts the downloader and exits; returns true once
     * the downloaded file has been read.
     */
    public static boolean CheckUpdate(Component parent, boolean display) {
        String url = Settings.getUpdateServer() + "version.properties";
        String Filename = Settings.getUpdateDirectory() + "version.properties";
        // LaxRedirectStrategy follows redirects for all methods, so a moved version file is still
        // fetched.
        CloseableHttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
        HttpGet httpget = new HttpGet(url);
        try {
            CloseableHttpResponse response;
            response = httpclient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 ends the check with false and no file written.
            if (code != 200) {
                if (display) {
                    Globals.showMessageDialog(parent,
                            messages.getString("YouHaveTheLatestVersion"),
                            messages.getString("NoUpdateAvailable"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            HttpEntity entity = response.getEntity();

            // With no entity nothing is written, and the read below uses whatever file is already
            // in the update directory.
            if (entity != null) {
                BufferedOutputStream outStream;
                // Copies in 1024-byte chunks; try-with-resources closes the input, and the output
                // is flushed and closed after the loop.
                try (InputStream inStream = entity.getContent()) {
                    outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)));
                    int length;
                    byte[] buffer = new byte[1024];
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }
                outStream.flush();
                outStream.close();
            }
        } catch (ClientProtocolException ex) {
            Main.getLogger().error(null, ex);
            return false;
        } catch (IOException ex) {
            Main.getLogger().error(null, ex);
            return false;
        } catch (IllegalStateException ex) {
            Main.getLogger().error(null, ex);
            // The request is aborted so its connection is released before returning false.
            httpget.abort();
            return false;
        }
        try {
            Properties update = LoadProperties(new FileInputStream(Settings.getUpdateDirectory() + "/version.properties"));
            Settings.setUpdateLastCheck(System.currentTimeMillis());
            Settings.Save();
            // Missing keys default to "0", so a file without VERSION and BUILD compares as "0.0".
            Version current = new Version(properties.getProperty("VERSION", "0") + "." + properties.getProperty("BUILD", "0"));
            Version web = new Version(update.getProperty("VERSION", "0") + "." + update.getProperty("BUILD", "0"));
            // Only a web version that compares below the running one's opposite, with compareTo
            // giving -1, counts as newer; equal or older versions go to the no-update branch.
            if (current.compareTo(web) == -1) {
                //update needed            
                int n = Globals.showConfirmDialogCountDown(parent, Globals.Stringformat(Main.messages.getString("UpdateAvailableDescription"), GetVersionStr(update), GetVersionStr(properties)), messages.getString("UpdateAvailable"), 60);
                // 0 is the first option of the 60-second countdown dialog.
                if (n == 0) {
                    // Downloader.jar found
                    if (new File(Settings.getCurrentDir() + "Downloader.jar").exists()) {
                        // launch Downloader
                        launch(Arrays.asList("java", "-jar", Settings.getCurrentDir() + "Downloader.jar"));
                        // exit program
                        System.exit(0);
                    } else {
                        // open file choose dialog
                        JFileChooser fc = new JFileChooser();
                        FileNameExtensionFilter filter = new FileNameExtensionFilter("Downloader.jar", "jar");
                        fc.setFileFilter(filter);
                        fc.setCurrentDirectory(new File(Settings.getCurrentDir()));
                        int returnVal = fc.showOpenDialog(parent);
                        // Without a chosen file nothing is launched and the program keeps running.
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            // launch Downloader and exit
                            String file = fc.getSelectedFile().getAbsolutePath();
                            launch(Arrays.asList("java", "-jar", file));
                            System.exit(0);
                        }
                    }
                }
            } else if (display) {
                Globals.showMessageDialog(parent,
                        messages.getString("YouHaveTheLatestVersion"),
                        messages.getString("NoUpdateAvailable"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            // True means the check itself succeeded, whether or not an update was found or
            // installed.
            return true;
        } catch (FileNotFoundException ex) {
            Main.getLogger().error(null, ex);
            return false;
        }
    }

    /**
     * Starts the command with merged error output, closes the child's output and input streams,
     * and copies its error stream either on this thread or on a daemon thread.
     */
    private static void launch(List<String> cmd) {
        try {
            logger.info("Launching {}", cmd.toString());
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            final Process proc = builder.start();

            // Close the streams that are not used
            proc.getInputStream().close();
            proc.getOutputStream().close();
            final InputStream stderr = proc.getErrorStream();

            // On Windows 98 or ME this thread blocks until the child exits and logs its exit code;
            // elsewhere it returns at once.
            if (mustMonitorChildren()) {
                copyStream(stderr, System.err);
                Main.getLogger().info("Process exited: {}", proc.waitFor());
            } else {
                // Copy the child's output on a daemon thread
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        copyStream(stderr, System.err);
                    }
                };
                // As a daemon, the copying thread does not keep the JVM running after System.exit
                // or the end of other threads.
                t.setDaemon(true);
                t.start();
            }
        } catch (InterruptedException | IOException ex) {
            // Failures are only logged, so the caller goes on as if the launch had worked.
            Main.getLogger().error(null, ex);
        }
    }

    /**
     * Whether the launcher must block the current thread until the child process ends.
     *
     * @return <code>true</code> on Windows 98 and Windows ME.
     */
    public static boolean mustMonitorChildren() {
        String osname = System.getProperty("os.name").toLowerCase();
        // Lower-cased os.name is tested for either name as a substring.
        return (osname.contains("windows 98") || osname.contains("windows me"));
    }

    /**
     * Copies the lines of the input stream to the print stream.
     */
    protected static void copyStream(InputStream in, PrintStream out) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            while ((line = reader.readLine()) != null) {
                // Each line is flushed right away, so copied output appears as it arrives.
                out.print(line);
                out.flush();
            }
        } catch (IOException ioe) {
            // A read error ends the copy and is logged as a warning with both streams named.
            Main.getLogger().warn("Failure copying in :{}out : {}error : {}", in.toString(), out.toString(), ioe.toString());
        }
    }

    public enum OSType {

        Windows, MacOS, Linux, Other
    };

    // cached result of OS detection
    protected static OSType detectedOS;

    /**
     * Find the OS type when the properties are first accessed.
     *
     * @return the OSType
     */
    public static OSType getOperatingSystemType() {
        if (detectedOS == null) {
            // A missing os.name falls back to "generic", which matches no test and gives Other;
            // the result is cached after the first call.
            String OS = System.getProperty("os.name", "generic").toLowerCase();
            // Substring tests in this order, first match wins; "nux" covers Linux names.
            if (OS.contains("win")) {
                detectedOS = OSType.Windows;
            } else if (OS.contains("mac") || OS.contains("darwin")) {
                detectedOS = OSType.MacOS;
            } else if (OS.contains("nux")) {
                detectedOS = OSType.Linux;
            } else {
                detectedOS = OSType.Other;
            }
        }
        return detectedOS;
    }

    /**
     * Deletes depth-first: files and subfolders first, then the folder itself; failures on folders
     * are not reported.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { // null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    if (f.delete()) {
                        Main.getLogger().info("File {} was deleted succesfully.", f.getName());
                    } else {
                        Main.getLogger().warn("Couldn''t delete file {} .", f.getName());
                    }
                }
            }
        }
        // File.delete removes only an empty folder, so any file that could not be deleted keeps
        // this folder in place.
        folder.delete();
    }

    /**
     * Recursively deletes only files ending in .tmp; every folder, and every other file, stays.
     */
    public static void deleteTempFiles(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { // null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteTempFiles(f);
                } else if (f.getName().endsWith(".tmp")) {
                    if (f.delete()) {
                        // Uses the logger field directly, so the constructor must have set it
                        // before this runs.
                        Main.logger.info("Temp file {} was deleted succesfully.", f.getName());
                    } else {
                        Main.logger.warn("Couldn''t delete temp file {} .", f.getName());
                    }
                }
            }
        }
    }

    /**
     * Tears down connections, timers and the window through Close, removes the tray icon and ends
     * the JVM with status 0.
     */
    public static void Exit() {
        Main.Close();
        systemTray.shutdown();
        System.exit(0);
    }
}
