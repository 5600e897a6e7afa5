package IxteNix;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;

/**
 * One queued upload of a downloaded file to the company's S3 bucket, stored as one row of AWS.csv
 * together with its retry state, like FTPUpload.
 */
public class AWSUpload implements Runnable {

    private final String filename;
    private final String rduid;
    private final long companyid;
    private final String directory;
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;

    public static final String[] AWS_FILE_HEADER = new String[]{"FileName", "RDUid", "companyid", "directory", "lastuploadtime", "retrycount", "lasterror"};
    public final static String AWS_FILE_NAME = "AWS.csv";

    public AWSUpload(String filename, String rduid, long companyid, String directory) {
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
        this.directory = directory;
        lastuploadtime = System.currentTimeMillis() - Globals.AWSRetryTimeout + 20000; // backdated so the first attempt is due shortly
        retrycount = 0;
        lasterror = "";
    }

    public AWSUpload(CSVRecord record) {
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
            UploadAWSFile();
        } catch (Exception ex) {
            Main.getLogger().error("UploadAWSFile : ", ex);
            Error(Main.getLogger(), ex.toString() + " : " + ex.getStackTrace()[0].toString());
            Main.uploader.WriteAWSCsv();
        }

        synchronized (this) {
            notify();
        }
    }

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

    public void UploadAWSFile() {

        File file = new File(filename);
        String FileName = file.getName();
        Logger logger;
        MainConnection socket = Main.Mainconnection;
        CompanySettings settings;

        Terminal term = Terminal.getTerminalbyId(rduid);
        Company comp = Company.getCompanybyId((int) companyid);

        if (term == null) {
            logger = Main.getLogger();
            settings = Main.MainCompany.getSettings();
        } else {
            logger = term.getLogger();
            settings = term.getCompany().getSettings();
        }

        socket.SendNotification(Globals.Stringformat(Main.messages.getString("TryingToUploadToS3"), filename), term);

        file = new FindFile(file, settings).locatefile();

        if (file == null) {
            Error(logger, Main.messages.getString("FileNotFound") + ":" + filename);
            Main.uploader.WriteAWSCsv();
            return;
        }

        if (UploadAWSFile(file, logger, comp.getSettings())) {
            socket.SendSuccess(Main.messages.getString("DownloadedFileUploadedToS3") + " : " + FileName, term);
            Main.uploader.AWSUploads.remove(this);
        } else {
            socket.SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntUploadeToS3"), FileName), term);
        }
        Main.uploader.WriteAWSCsv();
    }

    private void Error(Logger logger, String error) {
        lasterror = error;
        logger.error(lasterror);
        retrycount++;
        lastuploadtime = System.currentTimeMillis();
    }

    /**
     * Puts the file into the bucket, under the vehicle/driver folder when the company keeps
     * separate folders. With an endpoint set, the client talks to that address with path-style
     * access (an S3-compatible server); without one, to AWS in the given region.
     */
    public boolean UploadAWSFile(File file, Logger logger, CompanySettings settings) {
        AmazonS3 s3 = null;
        try {
            AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(settings.getS3AccessKey(), settings.getS3SecretKey())));
            if (settings.getS3Endpoint() != null && !settings.getS3Endpoint().isEmpty()) {
                builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(settings.getS3Endpoint(), settings.getS3Region()))
                        .withPathStyleAccessEnabled(true);
            } else {
                builder.withRegion(settings.getS3Region());
            }
            s3 = builder.build();
            String key = file.getName();
            if (settings.getSeparateDir() && !directory.isEmpty()) {
                key = directory + "/" + key;
            }
            logger.info("Uploading {} to S3 bucket {} as {}", file.getAbsolutePath(), settings.getS3Bucket(), key);
            s3.putObject(settings.getS3Bucket(), key, file);
            logger.info("File uploaded");
            return true;
        } catch (AmazonClientException | IllegalArgumentException ex) {
            logger.error("Could not upload to S3.", ex);
            Error(logger, ex.getMessage());
            return false;
        } finally {
            if (s3 != null) {
                s3.shutdown();
            }
        }
    }

    public long getLastuploadtime() {
        return lastuploadtime;
    }

    public void setLastuploadtime(long time) {
        lastuploadtime = time;
    }

    public String getFilename() {
        return filename;
    }

    public int getRetryCount() {
        return retrycount;
    }
}
