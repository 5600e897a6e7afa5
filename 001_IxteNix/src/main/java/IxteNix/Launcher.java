/*
 * Entry point that checks that each required library class can be loaded before the main
 * application object is built. The first missing class ends startup: a Downloader.jar beside the
 * running jar is started and the JVM exits with 0, otherwise an error dialog with a help address
 * is shown and the JVM exits with 1. The launch and copyStream helpers start the child process and
 * pipe its merged output to stderr.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Launcher {

    static Logger logger;
    static Main main;
    /**
     * Fully qualified class names, one from each required library; loading each one proves its jar
     * is on the classpath.
     */
    private static final String[] libraries = {
        "org.netbeans.lib.awtextra.AbsoluteLayout",
        "ro.svt.comsmartcardio.SmartCardReader",
        "dorkbox.systemTray.SystemTray",
        "com.norsazo.tachosafe.api.core.helper.ParseDriverCard",
        "com.amazonaws.services.identitymanagement.model.User",
        "com.amazonaws.services.s3.AmazonS3",
        "com.amazonaws.auth.AWS3Signer",
        "org.jdesktop.application.AbstractBean",
        "org.apache.commons.csv.CSVParser",
        "org.apache.commons.net.SocketClient",
        "com.google.gson.Gson",
        "org.apache.http.client.HttpClient",
        "org.apache.http.HttpEntity",
        "org.apache.http.entity.mime.HttpMultipart",
        "com.jcraft.jsch.JSch",
        "ch.qos.logback.classic.Logger",
        "ch.qos.logback.core.Layout",
        "org.slf4j.Logger",
        "org.jdesktop.swingx.JXTable",
        "dorkbox.executor.JvmExecutor",
        "com.amazonaws.AmazonWebServiceClient",
        "com.amazonaws.services.kms.AWSKMS",
        "org.bouncycastle.asn1.ASN1Encoding",
        "org.apache.commons.codec.Decoder",
        "org.apache.commons.logging.Log",
        "com.jhlabs.composite.AddComposite",
        "org.hamcrest.BaseDescription",
        "software.amazon.ion.IonException",
        "com.fazecast.jSerialComm.SerialPort",
        "com.fasterxml.jackson.annotation.JacksonAnnotation",
        "com.fasterxml.jackson.core.JsonEncoding",
        "com.fasterxml.jackson.databind.JsonNode",
        "com.fasterxml.jackson.dataformat.cbor.CBORParser",
        "javassist.Loader",
        "com.amazonaws.jmespath.Comparator",
        "com.sun.jna.Callback",
        "com.sun.jna.platform.DesktopWindow",
        "org.joda.time.DateTime",
        "org.junit.Assert",
        "org.jdesktop.swingworker.SwingWorker"
    };

    public static void main(String[] args) {
        // The logger must exist before CheckLibraries, which logs through it.
        logger = Logger.getLogger(Main.class.getName());
        CheckLibraries(libraries);

        // Built only after every library class loaded, so Main's constructor can rely on them.
        main = new Main(args);
    }

    private static void CheckLibraries(String[] libraries) {

        for (String library : libraries) {

            try {
                // Class.forName also initializes the class, so a failure in a static initializer
                // surfaces here as an Error, which this catch does not handle.
                Class.forName(library);

            } catch (ClassNotFoundException ex) {
                logger.log(Level.SEVERE, null, ex);
                // Turns the code-source URL of the running jar into a file and looks for
                // Downloader.jar in the same directory.
                String downloader = new java.io.File(java.net.URI.create(Main.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParentFile().getPath() + File.separator + "Downloader.jar";
                if (new File(downloader).exists()) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Trying to run downloader:");
                    launch(Arrays.asList("java", "-jar", downloader));
                    System.exit(0);
                } else {
                    String contact = "https://helpdesk.example/support";
                    ResourceBundle messages = java.util.ResourceBundle.getBundle("Language/Language");
                    try {
                        // A Settings failure thrown as an Error leaves the preset contact address
                        // in place, so the dialog can still be shown.
                        new Settings();
                        contact = Settings.getHelpUrl();
                    } catch (java.lang.Error e) {
                    }

                    Globals.showMessageDialog(null, Globals.Stringformat(messages.getString("MissingLibrary"), library, contact), messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
                break;
            }
        }
    }

    /**
     * Launch the process.
     *
     * @param cmd the command list to execute
     */
    private static void launch(final List<String> cmd) {

        try {

            if (logger != null) {
                logger.log(Level.INFO, "Launching {0}", cmd.toString());
            }

            ProcessBuilder builder = new ProcessBuilder(cmd);

            // Merging stderr into stdout means one reader drains all the child's output.
            builder.redirectErrorStream(true);

            Process proc = builder.start();

            proc.getErrorStream().close();
            proc.getOutputStream().close();

            // full gobble blocks on i/o. A lesser solution is to monitor the streams
            final InputStream output = proc.getInputStream();

            // On Windows 98 and ME the output is copied on this thread and the launcher waits for
            // the child to exit; elsewhere a daemon thread copies it, so the caller's System.exit
            // is not held back.
            if (mustMonitorChildren()) {
                copyStream(output, System.err);
                if (logger != null) {
                    logger.log(Level.INFO, "Process exited: {0}", proc.waitFor());
                }
            } else {
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        copyStream(output, System.err);
                    }
                };
                t.setDaemon(true);
                t.start();
            }

        } catch (InterruptedException | IOException ex) {
            if (logger != null) {
                logger.log(Level.SEVERE, null, ex);
            } else {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * On MS Windows 98, and ME, streams must be monitored
     */
    public static boolean mustMonitorChildren() {

        String osname = System.getProperty("os.name").toLowerCase();

        return (osname.contains("windows 98") || osname.contains("windows me"));
    }

    /**
     * Copies line by line with the default charset, flushing after each line, until the stream
     * ends; an IOException ends the copy and is logged as a warning.
     */
    protected static void copyStream(InputStream in, PrintStream out) {

        try {
            // cheap and dirty pump
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                out.println(line);
                out.flush();
            }
        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Failure copying in :{0}out : {1}error : {2}", new Object[]{in.toString(), out.toString(), ioe.toString()});
        }
    }
}
