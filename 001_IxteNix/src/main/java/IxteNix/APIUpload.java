/*
 * Holds one queued file upload to a remote upload service, together with its retry state, which is
 * saved as one CSV row and read back from it. run() calls UploadAPIFile(), which finds the
 * terminal, logger and settings, locates the file on disk, sends an HTTP OPTIONS probe and then a
 * multipart POST, and reads a JSON reply. A successful upload removes this entry from
 * Main.uploader.APIUploads. After each attempt WriteAPICsv() rewrites the saved queue so the
 * updated retry fields persist. Each failure goes through Error(), which records the message,
 * reports it over the main connection, increments retrycount and moves lastuploadtime.
 */
package IxteNix;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.slf4j.Logger;

/**
 * Each instance is one queued file and runs as a task; its six fields map one to one onto the
 * columns in API_FILE_HEADER.
 */
public class APIUpload implements Runnable{
    private final String filename;
    private final String rduid;
    private final long companyid;
    /**
     * Time of the last attempt in epoch milliseconds; like retrycount and lasterror it changes
     * after every failed attempt and is written back to the CSV.
     */
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;
    
    /**
     * Copies the username and password from Settings when an instance is created.
     */
    class login
    {
       String username = Settings.getUsername();
       String password = Settings.getPassword();
    }
   
    /**
     * Reads the columns by position in API_FILE_HEADER order, so the i++ sequence must match that
     * header; a non-numeric companyid, time or count column throws NumberFormatException.
     */
    public APIUpload(CSVRecord record){
        int i =0;
        this.filename = record.get(i++);
        this.rduid = record.get(i++);
        this.companyid = Long.parseLong(record.get(i++));
        this.lastuploadtime = Long.parseLong(record.get(i++));
        this.retrycount = Integer.parseInt(record.get(i++));
        this.lasterror = record.get(i++);
    }
    
    public APIUpload(String filename,String rduid,long companyid){
        this.filename = filename;
        this.rduid = rduid;
        this.companyid = companyid;
        // Backdates the last attempt by Globals.APIRetryTimeout less 20000 ms; with a timeout of
        // 600000 ms the stored time is 580000 ms before now.
        this.lastuploadtime = System.currentTimeMillis()-Globals.APIRetryTimeout+20000L;
        this.retrycount = 0;
        this.lasterror = "";
        
        
    }
    
     public APIUpload(String filename){
        this.filename = filename;
        // A companyid of -1 makes the POST send userId instead of clientId, because that branch
        // checks companyid > 0.
        this.companyid = -1;
        this.rduid = "";
        this.lastuploadtime = System.currentTimeMillis()-Globals.APIRetryTimeout+20000L;
        this.retrycount = 0;
        this.lasterror = "";
        
        
    }

    /**
     * Column order must stay in step with the CSVRecord constructor and getArray().
     */
    public static final String[] API_FILE_HEADER = {"FileName", "RDUid", "companyid", "lastuploadtime", "retrycount", "lasterror"};
    public static final String API_FILE_NAME = "API.csv";
    
    @Override
    public void run() {
        try{
           UploadAPIFile();
        } catch (Exception ex) {
            Main.getLogger().error("UploadAPIFile : ",ex);
            // Keeps the exception text plus its top stack frame so the saved row shows where the
            // failure happened.
            lasterror = ex.toString() + " : " + ex.getStackTrace()[0].toString();
            retrycount++;
            lastuploadtime = System.currentTimeMillis();
            // Saves the incremented retry count and new timestamp right away, so they are kept
            // even though the failure escaped UploadAPIFile().
            Main.uploader.WriteAPICsv();
        }
        // notify() must be called while holding this object's monitor; it wakes one thread waiting
        // on this instance once the attempt has finished.
        synchronized (this){
            notify();
        }
    }
    
    /**
     * Returns the values in API_FILE_HEADER order, so the list can be written as one CSV row and
     * read back by the CSVRecord constructor.
     */
    public List getArray()
    {
        List datarecord = new ArrayList();
        datarecord.add(filename);
        datarecord.add(rduid);
        datarecord.add(companyid);
        datarecord.add(lastuploadtime);
        datarecord.add(retrycount);
        datarecord.add(lasterror);
        return datarecord;
    }
    
    
    public void UploadAPIFile() {
        File file = new File(filename);
        // With no terminal matching rduid, logging and settings fall back to the main logger and
        // the main company's settings.
        Terminal term = Terminal.getTerminalbyId(rduid);
        Logger logger;
        CompanySettings settings;
        if (term == null){
            logger = Main.getLogger();
            settings = Main.MainCompany.getSettings();
        } else {
            logger = term.getLogger();
            settings = term.getCompany().getSettings();
        }
        MainConnection socket = Main.Mainconnection;
        socket.SendNotification(Globals.Stringformat(Main.messages.getString("TryingToUploadToTachosafe"),filename),term);
        
        
        // FindFile may return a different path from the stored filename; null means the file was
        // not found anywhere it searched.
        file = (new FindFile(file,settings)).locatefile();
        if (file == null){
            Error(socket, term, Main.messages.getString("FileNotFound") + ":" + filename);
            Main.uploader.WriteAPICsv();
            return;
        }
            
        // Only a true result removes the entry; the CSV is rewritten either way, so a failure's
        // new retry state is persisted.
        if (UploadAPIFile(file, logger, term, rduid, socket)) {
                Main.uploader.APIUploads.remove(this);
        }
        Main.uploader.WriteAPICsv();
    }
    
    /**
     * The first failure backdates lastuploadtime by APIFirstRetryTimeout, while later failures use
     * the current time. For example, with a first-retry timeout of 60000 ms, a failure at time T
     * stores T-60000 when retrycount is 0, but stores T on later failures.
     */
    private void Error(MainConnection socket,Terminal term, String error) {
        lasterror = error;
        socket.SendError(lasterror,term);
        if (retrycount == 0){
            lastuploadtime = System.currentTimeMillis() - Globals.APIFirstRetryTimeout;
        } else {
            lastuploadtime = System.currentTimeMillis();
        }
        retrycount++;
    }
    
    
    private boolean UploadAPIFile(File file,Logger logger, Terminal term, String terminalid, MainConnection socket) {
        
        String url = Settings.getUploadeToTachosafeURL() + "/TachoSafe/fileUpload";
        String FileName = file.getName();
        // LaxRedirectStrategy also follows redirects for POST requests, which the default strategy
        // does not.
        HttpClient httpclient = HttpClientBuilder.create().setRedirectStrategy((new LaxRedirectStrategy())).build();
        HttpPost httpPost = null;
        try {
            if (!(file.exists() && file.canRead()))
            {
                Error(socket,term, Main.messages.getString("FileNotFound") + ":" + FileName);
                return false;
            }

            HttpClientContext context = HttpClientContext.create();
            // The OPTIONS probe checks reachability and authorisation, and finds any redirect
            // target, before the file body is sent.
            HttpOptions httpOptions = new HttpOptions(url);
            HttpResponse response = httpclient.execute(httpOptions, context);
            int code = response.getStatusLine().getStatusCode();

            if (code == 401) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntAuthentificateToTachosafe"), Settings.getUploadeToTachosafeURL()));
                return false;
            } else if (code != 200 && code != 301 && code != 302) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                try {
                    logger.error(new BasicResponseHandler().handleResponse(response));
                } catch (IOException ex) {
                    logger.error("", ex);
                }

                return false;
            }

            // A Location header from the probe replaces the upload URL, so the POST goes straight
            // to the redirect target.
            if (response.getLastHeader("Location") != null) {
                url = response.getLastHeader("Location").getValue();
            }

            httpPost = new HttpPost(url);

            MultipartEntityBuilder MultiEntity = MultipartEntityBuilder.create();
            MultiEntity.setCharset(StandardCharsets.UTF_8);
            MultiEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            MultiEntity.addBinaryBody("tacho", file, ContentType.APPLICATION_OCTET_STREAM, FileName);

            // The uploader is identified either by company or, when no positive companyid is set,
            // by the global Main.UserId.
            if (companyid>0) {
                MultiEntity.addTextBody("clientId", Long.toString(companyid));
            } else {
                MultiEntity.addTextBody("userId", Long.toString(Main.UserId));
            }
            
            MultiEntity.addTextBody("terminalMac", terminalid);
            MultiEntity.addTextBody("source", String.valueOf(Globals.UploadSource));
            HttpEntity reqEntity = MultiEntity.build();
            httpPost.setEntity(reqEntity);
            
            // Allows 30 s to connect and up to 5 minutes of socket inactivity while the file body
            // is sent and the reply is awaited.
            RequestConfig params = RequestConfig.custom()
                .setConnectTimeout(30000)
                .setSocketTimeout(300000)
                .build();
            httpPost.setConfig(params);
            
            response = httpclient.execute(httpPost);
            code = response.getStatusLine().getStatusCode();
            if (code == 401) {
                Error(socket, term,Globals.Stringformat(Main.messages.getString("CouldntAuthentificateToTachosafe"), Settings.getUploadeToTachosafeURL()));
                return false;
            } else if (code != 200) {
                Error(socket, term,Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                try {
                    logger.error(new BasicResponseHandler().handleResponse(response));
                } catch (IOException ex) {
                    return false;
                }

                return false;
            }
            
            // BasicResponseHandler returns the body as a string; its error on statuses of 300 and
            // above cannot occur here because only 200 reaches this point.
            String responseJSON = new BasicResponseHandler().handleResponse(response);

            if (responseJSON == null) {
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                logger.error(response.toString());
                return false;
            }

            httpPost.completed();
            String result = null;
            String filetype;
            try {
                Gson gson = new Gson();
                JsonObject json;
                json = gson.fromJson(responseJSON, JsonObject.class);
                
                if (json.get("result") == null) {
                    Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"), "", FileName));
                    logger.error(responseJSON);
                    Main.getLogger().error(responseJSON);
                    return false;
                }
                result = json.get("result").getAsString();
                
                
                // Maps fileType 1 and 2 to localised labels and any other value to an empty label;
                // a missing fileType or newFile field throws inside this try and ends in the
                // generic failure below.
                switch (json.get("fileType").getAsInt()) {
                    case 1:
                        filetype = Main.messages.getString("Tachograph");
                        break;
                    case 2:
                        filetype = Main.messages.getString("DriverCard");
                        break;
                    default:
                        filetype = "";
                        break;
                }
                
                // The match is exact and case sensitive; any other result, including a lowercase
                // "ok", is treated as a failure.
                if (result.equals("OK")) {
                    if(json.get("newFile").getAsBoolean()){
                           socket.SendSuccess(Globals.Stringformat(Main.messages.getString("UploadedToTachosafe"),filetype, FileName),term);
                    } else {
                           socket.SendWarning(Globals.Stringformat(Main.messages.getString("NoNewFile"),filetype, FileName),term);
                    }
                    
                    return true;
                } else {
                    
                    Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"),filetype, FileName));
                    logger.error("Result : " + result + " responseJSON : " + responseJSON);
                    Main.getLogger().error("Result : " + result + " responseJSON : " + responseJSON);
                    
                    // skip upload if signature is wrong
                    if (result.equalsIgnoreCase("Signature Error"))
                        Main.uploader.APIUploads.remove(this);
                   
                    return false;
                }

                
            } catch (Exception ex) {
                // result is still null here if parsing failed before the "result" field was read,
                // so null is what gets logged.
                Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntUploadeToTachosafe"),"", FileName));
                logger.error(result);
                logger.error(httpPost.toString());
                Main.getLogger().error(result);
                Main.getLogger().error(httpPost.toString());
                
                return false;
            }

        } catch (FileNotFoundException ex) {
            if (httpPost != null) {
                httpPost.abort();
            }
            Error(socket,term, Main.messages.getString("FileNotFound") + ":" + FileName);
            return false;
        } catch (ConnectTimeoutException ex) {
            Error(socket,term, Globals.Stringformat(Main.messages.getString("ConnectionTimeoutTachosafe"),Settings.getUploadeToTachosafeURL()));
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } catch (SocketTimeoutException ex) {
            Error(socket,term, Globals.Stringformat(Main.messages.getString("FileUploadTimeoutTachosafe"), Settings.getUploadeToTachosafeURL()));
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } catch (IOException | UnsupportedOperationException ex) {
            Error(socket,term, Globals.Stringformat(Main.messages.getString("CouldntConnectToTachosafe"),Settings.getUploadeToTachosafeURL()));
            logger.error(null, ex);
            if (httpPost != null) {
                httpPost.abort();
            }
            return false;
        } finally {
            // The client is built fresh for each attempt and closed on every path, including early
            // returns.
            HttpClientUtils.closeQuietly(httpclient);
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
    
    /**
     * Setting the count back to 0 makes the next Error() call use the first-retry backdating
     * again.
     */
    public void setRetryCount(int retrycount) {
        this.retrycount = retrycount;
    }
   
    
}
