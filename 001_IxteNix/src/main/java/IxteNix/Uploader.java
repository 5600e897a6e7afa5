package IxteNix;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    private static List<CSVRecord> Read(String name, String[] header) throws IOException {
        File file = getFile(name);
        if (!file.exists()) {
            return new CopyOnWriteArrayList<>();
        }
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            return CSVFormat.DEFAULT.builder().setHeader(header).setSkipHeaderRecord(true).get().parse(in).getRecords();
        }
    }

    private static void Write(String name, String[] header, List<List> rows) {
        File file = getFile(name);
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8);
                CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT.builder().setHeader(header).get())) {
            for (List row : rows) {
                printer.printRecord(row);
            }
        } catch (IOException ex) {
            Main.getLogger().error("Couldn't write " + file.getAbsolutePath(), ex);
        }
    }

    public synchronized void ReadAPICsv() {
        List<APIUpload> list = new CopyOnWriteArrayList<>();
        try {
            for (CSVRecord record : Read(APIUpload.API_FILE_NAME, APIUpload.API_FILE_HEADER)) {
                list.add(new APIUpload(record));
            }
        } catch (IOException | RuntimeException ex) {
            Main.getLogger().error("ReadAPICsv", ex);
        }
        APIUploads = list;
    }

    public synchronized void ReadFTPCsv() {
        List<FTPUpload> list = new CopyOnWriteArrayList<>();
        try {
            for (CSVRecord record : Read(FTPUpload.FTP_FILE_NAME, FTPUpload.FTP_FILE_HEADER)) {
                list.add(new FTPUpload(record));
            }
        } catch (IOException | RuntimeException ex) {
            Main.getLogger().error("ReadFTPCsv", ex);
        }
        FTPUploads = list;
    }

    public synchronized void ReadAWSCsv() {
        List<AWSUpload> list = new CopyOnWriteArrayList<>();
        try {
            for (CSVRecord record : Read(AWSUpload.AWS_FILE_NAME, AWSUpload.AWS_FILE_HEADER)) {
                list.add(new AWSUpload(record));
            }
        } catch (IOException | RuntimeException ex) {
            Main.getLogger().error("ReadAWSCsv", ex);
        }
        AWSUploads = list;
    }

    public synchronized void WriteAPICsv() {
        if (APIUploads != null) {
            List<List> rows = new ArrayList<>();
            for (APIUpload row : APIUploads) {
                rows.add(row.getArray());
            }
            Write(APIUpload.API_FILE_NAME, APIUpload.API_FILE_HEADER, rows);
        }
    }

    public synchronized void WriteFTPCsv() {
        if (FTPUploads != null) {
            List<List> rows = new ArrayList<>();
            for (FTPUpload row : FTPUploads) {
                rows.add(row.getArray());
            }
            Write(FTPUpload.FTP_FILE_NAME, FTPUpload.FTP_FILE_HEADER, rows);
        }
    }

    public synchronized void WriteAWSCsv() {
        if (AWSUploads != null) {
            List<List> rows = new ArrayList<>();
            for (AWSUpload row : AWSUploads) {
                rows.add(row.getArray());
            }
            Write(AWSUpload.AWS_FILE_NAME, AWSUpload.AWS_FILE_HEADER, rows);
        }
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
