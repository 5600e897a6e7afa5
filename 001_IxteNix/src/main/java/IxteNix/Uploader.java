package IxteNix;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * The upload queues. Each queue is kept in a CSV file with a header row in the data folder, one
 * row for each file still to upload (API.csv, FTP.csv and AWS.csv). A missing file is an empty
 * queue. Main reads a queue, starts one upload thread for it, and the thread removes its row on
 * success and writes the queue back.
 */
public class Uploader {

    public List<APIUpload> APIUploads;
    public List<FTPUpload> FTPUploads;
    public List<AWSUpload> AWSUploads;

    public Thread APIUploaderThread;
    public Thread FTPUploaderThread;
    public Thread AWSUploaderThread;

    public long APIUploaderStarted;
    public long FTPUploaderStarted;
    public long AWSUploaderStarted;

    /**
     * The data folder is looked up on each use, because this object is built before Settings is
     * loaded.
     */
    private static File getFile(String name) {
        return new File(Settings.getDataDirectory() + name);
    }

    /**
     * The rows of a queue file; a missing or unreadable file is an empty queue.
     */
    private static <T> List<T> Read(String name, String[] header, Function<CSVRecord, T> row) {
        List<T> list = new CopyOnWriteArrayList<>();
        File file = getFile(name);
        if (file.exists()) {
            try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
                for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader(header).setSkipHeaderRecord(true).get().parse(in)) {
                    list.add(row.apply(record));
                }
            } catch (IOException | RuntimeException ex) {
                Main.getLogger().error("Couldn't read " + file.getAbsolutePath(), ex);
            }
        }
        return list;
    }

    private static <T> void Write(String name, String[] header, List<T> rows, Function<T, List> array) {
        if (rows == null) {
            return;
        }
        File file = getFile(name);
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8);
                CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT.builder().setHeader(header).get())) {
            for (T row : rows) {
                printer.printRecord(array.apply(row));
            }
        } catch (IOException ex) {
            Main.getLogger().error("Couldn't write " + file.getAbsolutePath(), ex);
        }
    }

    public synchronized void ReadAPICsv() {
        APIUploads = Read(APIUpload.API_FILE_NAME, APIUpload.API_FILE_HEADER, APIUpload::new);
    }

    public synchronized void ReadFTPCsv() {
        FTPUploads = Read(FTPUpload.FTP_FILE_NAME, FTPUpload.FTP_FILE_HEADER, FTPUpload::new);
    }

    public synchronized void ReadAWSCsv() {
        AWSUploads = Read(AWSUpload.AWS_FILE_NAME, AWSUpload.AWS_FILE_HEADER, AWSUpload::new);
    }

    public synchronized void WriteAPICsv() {
        Write(APIUpload.API_FILE_NAME, APIUpload.API_FILE_HEADER, APIUploads, APIUpload::getArray);
    }

    public synchronized void WriteFTPCsv() {
        Write(FTPUpload.FTP_FILE_NAME, FTPUpload.FTP_FILE_HEADER, FTPUploads, FTPUpload::getArray);
    }

    public synchronized void WriteAWSCsv() {
        Write(AWSUpload.AWS_FILE_NAME, AWSUpload.AWS_FILE_HEADER, AWSUploads, AWSUpload::getArray);
    }

    public synchronized void AddNewAPIFile(String filename, String rduid, int companyid) {
        if (APIUploads == null) {
            ReadAPICsv();
        }
        APIUploads.add(new APIUpload(filename, rduid, companyid));
        WriteAPICsv();
    }

    public synchronized void AddNewFTPFile(String filename, String rduid, int companyid, String directory) {
        if (FTPUploads == null) {
            ReadFTPCsv();
        }
        FTPUploads.add(new FTPUpload(filename, rduid, companyid, directory));
        WriteFTPCsv();
    }

    public synchronized void AddNewAWSFile(String filename, String rduid, int companyid, String directory) {
        if (AWSUploads == null) {
            ReadAWSCsv();
        }
        AWSUploads.add(new AWSUpload(filename, rduid, companyid, directory));
        WriteAWSCsv();
    }

    /**
     * After an update each row gets one more try: its retry count goes down by one.
     */
    public synchronized void DecreasAPIRetryCount() {
        for (APIUpload row : APIUploads) {
            if (row.getRetryCount() > 0) {
                row.setRetryCount(row.getRetryCount() - 1);
            }
        }
    }

    public synchronized void DecreasFTPRetryCount() {
        for (FTPUpload row : FTPUploads) {
            if (row.getRetryCount() > 0) {
                row.setRetryCount(row.getRetryCount() - 1);
            }
        }
    }
}
