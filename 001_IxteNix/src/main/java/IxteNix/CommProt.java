/*
 * Holds one TCP connection to a server, plain or TLS, and frames, sends and receives the byte
 * messages exchanged over it. A constructor opens the link through InitComProt, which sets the
 * secure flag, the socket and the shared inputStream and outputStream that the read and write
 * methods use; Close tears it down. SendCommand builds a frame of four header bytes, payload and
 * an XOR checksum and hands it to Write. ReadResponse polls available() and reads a frame back by
 * the length byte in its header, or reads a text line up to CR LF. Read is a simpler variant that
 * takes whatever is waiting and appends a zero byte, and the constants give the numbers used in a
 * frame's address nibbles and parameter byte.
 */
package IxteNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * An instance is bound to the one connection its constructor opens; InitComProt is private and
 * called only from the constructors, so a lost link needs a new instance.
 */
public class CommProt {
	/**
	 * Plain socket, set only in plain mode.
	 */
	private Socket requestSocket;
	/**
	 * TLS socket, set only in secure mode; isConnected and setSoTimeout pick between the two
	 * sockets by the secure flag.
	 */
	private SSLSocket sslsocket;
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * Byte count of the last Read call, which is also its return value except at end of stream.
	 */
	private int readlength;
	private boolean secure;
        
        /**
         * Default logger; the four-argument constructor replaces it before connecting, so even the
         * connect message goes to the given logger.
         */
        private Logger logger=Main.getLogger();
        
        
	/**
	 * Source codes end up in the high nibble of a frame's first byte, so they must stay within
	 * 0..15.
	 */
	public static final byte PROTOCOL_SOURCE_SERVER=1;
	public static final byte PROTOCOL_SOURCE_CLIENT=2;
	public static final byte PROTOCOL_SOURCE_SMARTCARD=3;
	public static final byte PROTOCOL_SOURCE_TERMINAL=4;
	public static final byte PROTOCOL_SOURCE_CAN=5;
        public static final byte PROTOCOL_SOURCE_DOWNLOAD=7;
	public static final byte PROTOCOL_SOURCE_CARD1=8;
	public static final byte PROTOCOL_SOURCE_CARD2=9;
        public static final byte PROTOCOL_SOURCE_FW=10;
        
	/**
	 * Destination codes fill the low nibble of the same first byte, so they too must stay within
	 * 0..15.
	 */
	public static final byte PROTOCOL_DEST_IDENT=0;
	public static final byte PROTOCOL_DEST_SERVER=1;
	public static final byte PROTOCOL_DEST_CLIENT=2;
	public static final byte PROTOCOL_DEST_TERMINAL=4;
	public static final byte PROTOCOL_DEST_CAN=5;
        public static final byte PROTOCOL_DEST_DOWNLOAD=7;
	public static final byte PROTOCOL_DEST_CARD1=8;
	public static final byte PROTOCOL_DEST_CARD2=9;
        public static final byte PROTOCOL_DEST_FW=10;

        /**
         * Parameter codes travel as the second frame byte; codes of 128 and above, such as 128 or
         * 241, are negative as Java bytes, so compare received bytes against these constants or
         * mask with 0xff rather than against plain int literals.
         */
        public static final byte PROTOCOL_PARAM_IDENTIFICATION=(byte)1;
        public static final byte PROTOCOL_PARAM_CONNECTING=(byte)2;
        public static final byte PROTOCOL_PARAM_CONNECTED_TO_SERVER=(byte)3;
        public static final byte PROTOCOL_PARAM_LOGIN_ERROR=(byte)4;
        public static final byte PROTOCOL_PARAM_NOT_CONNECTED_TO_TERMINAL=(byte)5;
        public static final byte PROTOCOL_PARAM_CONNECTED_TO_WRONG_SERVER=(byte)6;
        public static final byte PROTOCOL_PARAM_USER_NOT_ACTIVE=(byte)7;
        public static final byte PROTOCOL_PARAM_SEND_TERMINAL_IDS=(byte)16;
        public static final byte PROTOCOL_PARAM_SENDING_TERMINAL_IDS=(byte)17;
        public static final byte PROTOCOL_PARAM_TERMINAL_CONNECTED=(byte)18;
        public static final byte PROTOCOL_PARAM_TERMINAL_DISCONNECTED=(byte)19;
        public static final byte PROTOCOL_PARAM_SEND_COMPANY_LIST=(byte)20;
        public static final byte PROTOCOL_PARAM_SENDING_COMPANY_LIST=(byte)21;
        public static final byte PROTOCOL_PARAM_SEND_ALL_TERMINAL_IDS=(byte)22;
        public static final byte PROTOCOL_PARAM_SENDING_ALL_TERMINAL_IDS=(byte)23;
        public static final byte PROTOCOL_PARAM_CONNECT_TO_TERMINAL=(byte)32;
        public static final byte PROTOCOL_PARAM_CONNECTED_TO_TERMINAL=(byte)33;
        public static final byte PROTOCOL_PARAM_TERMINAL_NOT_CONNECTED=(byte)34;
        public static final byte PROTOCOL_PARAM_ACCESS_DENEID=(byte)35;
        public static final byte PROTOCOL_PARAM_TERMINAL_NOT_IN_DATABASE=(byte)36;
        public static final byte PROTOCOL_PARAM_TERMINAL_BUSY=(byte)37;
        public static final byte PROTOCOL_PARAM_AUTHENTIFICATED=(byte)48;
        public static final byte PROTOCOL_PARAM_DOWNLOADED=(byte)49;
        public static final byte PROTOCOL_PARAM_DOWNLOAD_FAILED=(byte)50;
        public static final byte PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA=(byte)51;
        public static final byte PROTOCOL_PARAM_SENDING_TACHOGRAPH_DATA=(byte)52;
        public static final byte PROTOCOL_PARAM_SEND_CARD1_DATA=(byte)53;
        public static final byte PROTOCOL_PARAM_SENDING_CARD1_DATA=(byte)54;
        public static final byte PROTOCOL_PARAM_SEND_CARD2_DATA=(byte)55;
        public static final byte PROTOCOL_PARAM_SENDING_CARD2_DATA=(byte)56;
        public static final byte PROTOCOL_PARAM_SENDING_COMPLETE=(byte)57;
        public static final byte PROTOCOL_PARAM_NO_LAST_DOWNLOAD=(byte)58;
        public static final byte PROTOCOL_PARAM_UPDATE_TACHOGRAPH_DOWNLOAD=(byte)59;
        public static final byte PROTOCOL_PARAM_RESPONSE_TACHOGRAPH_DOWNLOAD=(byte)60;
        public static final byte PROTOCOL_PARAM_DOWNLOAD_COMPLETE=(byte)61;
        public static final byte PROTOCOL_PARAM_ABORT_SEND_DOWNLOAD=(byte)62;
        public static final byte PROTOCOL_PARAM_SEND_DOWNLOAD_ABORTED=(byte)63;
        public static final byte PROTOCOL_PARAM_SEND_FW=(byte)64;
        public static final byte PROTOCOL_PARAM_SENDING_FW=(byte)65;
        public static final byte PROTOCOL_PARAM_FW_SENT=(byte)66;
        public static final byte PROTOCOL_PARAM_FW_WRITTEN=(byte)67;
        public static final byte PROTOCOL_PARAM_FW_TO_BIG=(byte)68;
        public static final byte PROTOCOL_PARAM_FW_ERROR=(byte)69;
        public static final byte PROTOCOL_PARAM_ERASE_TACHOGRAPH_DOWNLOAD=(byte)70;
        public static final byte PROTOCOL_PARAM_TACHOGRAPH_DOWNLOAD_ERASED=(byte)71;
        public static final byte PROTOCOL_PARAM_ERASE_CARD_1_DOWNLOAD=(byte)72;
        public static final byte PROTOCOL_PARAM_CARD_1_DOWNLOAD_ERASED=(byte)73;
        public static final byte PROTOCOL_PARAM_ERASE_CARD_2_DOWNLOAD=(byte)74;
        public static final byte PROTOCOL_PARAM_CARD_2_DOWNLOAD_ERASED=(byte)75;
        public static final byte PROTOCOL_PARAM_FORMAT_FILES_SYSTEM=(byte)76;
        public static final byte PROTOCOL_PARAM_FILES_SYSTEM_FORMATED=(byte)77;
        public static final byte PROTOCOL_PARAM_RESTART_TERMINAL=(byte)80;
        public static final byte PROTOCOL_PARAM_TERMINAL_RESTARTING=(byte)81;
        public static final byte PROTOCOL_PARAM_AT_COMMAND_SEND=(byte)82;
        public static final byte PROTOCOL_PARAM_AT_COMMAND_RESPONSE=(byte)83;
	public static final byte PROTOCOL_PARAM_CELL_LOCATION=(byte)85;
        public static final byte PROTOCOL_PARAM_CONFIG_READ=(byte)86;
        public static final byte PROTOCOL_PARAM_CONFIG_READ_RESPONSE=(byte)87;
        public static final byte PROTOCOL_PARAM_CONFIG_WRITE=(byte)88;
        public static final byte PROTOCOL_PARAM_CONFIG_WRITE_RESPONSE=(byte)89;
        public static final byte PROTOCOL_PARAM_DOWNLOAD_LOGFILE=(byte)90;
        public static final byte PROTOCOL_PARAM_DOWNLOAD_LOGFILE_RESPONSE=(byte)91;
        public static final byte PROTOCOL_PARAM_DOWNLOADING_LOGFILE=(byte)92;
	public static final byte PROTOCOL_PARAM_CHECK_ONLINE_STATUS=(byte)96;
	public static final byte PROTOCOL_PARAM_ONLINE=(byte)97;
        public static final byte PROTOCOL_PARAM_CHECK_CONNECTION_STATUS=(byte)100;
        public static final byte PROTOCOL_PARAM_CONNECTION_OK=(byte)101;
        public static final byte PROTOCOL_PARAM_CHECK_DOWNLOAD_STATUS=(byte)102;
        public static final byte PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS=(byte)103;
	public static final byte PROTOCOL_PARAM_SEND_RDI=(byte)104;
	public static final byte PROTOCOL_PARAM_SENDING_RDI=(byte)105;
        public static final byte PROTOCOL_PARAM_SEND_COMPANY_CARDS=(byte)112;
        public static final byte PROTOCOL_PARAM_SENDING_COMPANY_CARDS=(byte)113;
        public static final byte PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND=(byte)114;
        public static final byte PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND=(byte)115;
        public static final byte PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS=(byte)116;
        public static final byte PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS=(byte)117;
        public static final byte PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS_V2=(byte)118;
        public static final byte PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2=(byte)119;
        public static final byte PROTOCOL_PARAM_UPDATE_COMPANY_CARD_DATA=(byte)120;
	public static final byte PROTOCOL_PARAM_RESPONSE_UPDATE_COMPANY_CARD_DATA=(byte)121;
	public static final byte PROTOCOL_PARAM_COMPANY_CARD_CHANGE=(byte)122;
        public static final byte PROTOCOL_PARAM_SEND_DRIVER_CARDS=(byte)128;
        public static final byte PROTOCOL_PARAM_SENDING_DRIVER_CARDS=(byte)129;
        public static final byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_COMMAND=(byte)130;
        public static final byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE=(byte)131;
        public static final byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION=(byte)132;
        public static final byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION_RESPONSE=(byte)133;
        public static final byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR=(byte)134;
        public static final byte PROTOCOL_PARAM_SEND_ALL_DRIVER_CARDS=(byte)135;
        public static final byte PROTOCOL_PARAM_SENDING_ALL_DRIVER_CARDS=(byte)136;
	public static final byte PROTOCOL_PARAM_DRIVER_CARD_INSERTED=(byte)137;
	public static final byte PROTOCOL_PARAM_DRIVER_CARD_REMOVED=(byte)138;
	public static final byte PROTOCOL_PARAM_GET_WIFI_AP_LIST=(byte)160;
	public static final byte PROTOCOL_PARAM_SENDING_WIFI_AP_LIST=(byte)161;
	public static final byte PROTOCOL_PARAM_SET_WIFI_AP_LIST=(byte)162;
	public static final byte PROTOCOL_PARAM_RECEIVE_WIFI_AP_LIST=(byte)163;
	public static final byte PROTOCOL_PARAM_WIFI_AP_LIST_SENT=(byte)164;
	public static final byte PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT=(byte)176;
        /**
         * These share the values 1 to 3 with other code sets in this class, so a value alone does
         * not tell which set it belongs to.
         */
        public static final byte PROTOCOL_INITIALIZE_DRIVER_CARD_DOWNLOAD=1;
        public static final byte PROTOCOL_INITIALIZE_TACHOGRAPH_DOWNLOAD=2;
        public static final byte PROTOCOL_WEB_INITIALIZED_DOWNLOAD=3;
        public static final byte PROTOCOL_PARAM_SEQUENCE_ERROR=(byte)241;
        public static final byte PROTOCOL_PARAM_DISCONNECTED=(byte)242;
        public static final byte PROTOCOL_PARAM_TO_MANY_CONNECTIONS=(byte)243;
        public static final byte PROTOCOL_PARAM_SEND_ERROR_MESSAGE=(byte)244;
        public static final byte PROTOCOL_PARAM_SEND_LOG_MESSAGE=(byte)245;
        public static final byte PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN=(byte)246;
        public static final byte PROTOCOL_COMPANY_CARD_COMMAND_INSERT=1;
        public static final byte PROTOCOL_COMPANY_CARD_COMMAND_UPDATE=2;
        public static final byte PROTOCOL_COMPANY_CARD_COMMAND_DELETE=3;

        public static final byte CONFIGURATION_SECTION_TIME = 1;
        public static final byte CONFIGURATION_SECTION_VERSION = 2;
        public static final byte CONFIGURATION_SECTION_SIM_CARD = 3;
        public static final byte CONFIGURATION_SECTION_SERVER = 4;
        public static final byte CONFIGURATION_SECTION_SERIAL_NUMBER = 5;
        public static final byte CONFIGURATION_SECTION_SETTINGS = 6;
	public static final byte CONFIGURATION_SECTION_ERRORS = 7;
	public static final byte CONFIGURATION_SECTION_DEBUG = 8;

	/**
	 * Connects to a fixed host on Globals.SecureServerPort; like the next two constructors it
	 * always uses TLS.
	 */
	CommProt() throws CommException
	{
		InitComProt("terminal-server.example",Globals.SecureServerPort,true); 
	}
	CommProt(String hostname) throws CommException
	{   
		InitComProt(hostname,Globals.SecureServerPort,true); 
	}
	CommProt(String hostname,int port) throws CommException
	{   
		InitComProt(hostname,port,true); 
	}
        /**
         * The only constructor that can open a plain connection: secure=false sends it through the
         * Settings-driven socket setup in InitComProt.
         */
        CommProt(String hostname,int port,Logger log,boolean secure) throws CommException
	{   
            this.logger=log;
            InitComProt(hostname,port,secure); 
	}

	/**
	 * Only a connected plain socket takes the first branch, otherwise the TLS socket is tried, and
	 * if neither is connected only the log line runs.
	 */
	public void Close() throws CommException 
	{
		
		{
			if(requestSocket!=null && requestSocket.isConnected())
			{
				try 
				{
				
					// Shutting down input and output before closing the streams makes a read
					// blocked on this socket return end of stream; the checks avoid a second
					// shutdown of a side, which Socket rejects with an exception.
					if(!requestSocket.isInputShutdown()) requestSocket.shutdownInput();
					if(!requestSocket.isOutputShutdown()) requestSocket.shutdownOutput();
					inputStream.close();
					outputStream.close();
				} 
				catch (IOException ioException) 
				{
					throw new CommException(ioException.toString());
				} 
				finally 
				{
					// The socket is closed even when closing a stream failed; an exception here
					// replaces the one from the try block, and the log line after the branches is
					// then skipped.
					try 
					{
						requestSocket.close();
					} 
					catch (IOException ioException) 
					{
						throw new CommException(ioException.toString());
					}
				}
			}
			else
			{
				// The TLS socket gets no shutdownInput or shutdownOutput, since SSLSocket does not
				// support half-closing and throws on those calls.
				if(sslsocket!=null && sslsocket.isConnected())
				{
					try 
					{
						inputStream.close();
						outputStream.close();
					} 
					catch (IOException ioException) 
					{
						throw new CommException(ioException.toString());
					}
					finally 
					{
						try 
						{
							sslsocket.close();	
						} 
						catch (IOException ioException) 
						{
							throw new CommException(ioException.toString());
						}
					}
				}
			}
		}
                logger.info("Connection Closed");
	}
	
	/**
	 * Opens the connection and sets secure, the socket and both streams; every failure is turned
	 * into a CommException, with the texts for security and unknown-host failures taken from
	 * Main.messages.
	 */
	private void InitComProt(String ipAddress,int port,boolean securemode) throws CommException
	{
		secure=securemode;
		try 
		{

			if(secure)
                        {
                            // Uses the default JVM TLS configuration, so which server certificates
                            // are accepted is decided there.
                            SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                            sslsocket = (SSLSocket)sslsocketfactory.createSocket(ipAddress,port);
                            // the server's certificate must name the host
                            SSLParameters sslparameters = sslsocket.getSSLParameters();
                            sslparameters.setEndpointIdentificationAlgorithm("HTTPS");
                            sslsocket.setSSLParameters(sslparameters);
                            sslsocket.setKeepAlive(true);
                            // Forcing the handshake here makes certificate and host-name failures
                            // surface as SSLException inside the constructor instead of on the
                            // first read or write.
                            sslsocket.startHandshake();
                            outputStream = sslsocket.getOutputStream();
                            inputStream= sslsocket.getInputStream();
                        }
                        else
                        {
                            // Connection types 0 and 2 both connect directly, 1 goes through the
                            // SOCKS proxy, and any other value creates no socket.
                            switch(Settings.getConnectionType())
                            {
                                case 0:
					requestSocket = new Socket(ipAddress,port);
					requestSocket.setKeepAlive(true);
                                        break;
                                case 1:
                                        // connection through a SOCKS proxy with credentials from the settings
					Authenticator.setDefault (new Authenticator() {
                                                
                                            @Override
                                            protected PasswordAuthentication getPasswordAuthentication() {
                                             return new PasswordAuthentication(Settings.getProxySOCKSUsername(), Settings.getProxySOCKSPassword().toCharArray());
                                            }    
                                        });
                                        // The Authenticator installed above is JVM-wide, so these
                                        // SOCKS credentials also answer any other password request
                                        // in the process; the socket is created unconnected so
                                        // keep-alive is set before connect goes through the proxy
                                        // to the target.
                                        requestSocket =new Socket(new Proxy(Proxy.Type.SOCKS,new InetSocketAddress(Settings.getProxySOCKSServername() , Settings.getProxySOCKSPort())));
                                        requestSocket.setKeepAlive(true);
                                        SocketAddress sa=new InetSocketAddress(ipAddress, port);
                                        requestSocket.connect(sa);
                                        break;
                                case 2:
					requestSocket = new Socket(ipAddress,port);
					requestSocket.setKeepAlive(true);
                                    break;
                                default:
                                    break;
                            }
                            outputStream = requestSocket.getOutputStream();
                            inputStream= requestSocket.getInputStream();
                        }

                        // Logged only after both streams exist, so this line marks a usable
                        // connection.
                        logger.info("Connected to {}:{} {}",new Object[]{ipAddress,Integer.toString(port),secure?"Secure":"Unsecure"});
		}
		catch(SecurityException ex)
		{
			throw new CommException(Main.messages.getString("SecurityException"));
		}
		catch(UnknownHostException ex)
		{
			throw new CommException(Main.messages.getString("UnknownHost"));
		}
		catch (SSLException ex)
		{
			// server does not speak SSL: no fall back to a plain connection
			if(ex.getMessage().equals("Unrecognized SSL message, plaintext connection?") && secure) 
			{
                            // Both branches throw the same exception text; the only difference
                            // between them is this log line.
                            logger.info("Can't connec to {}:{} in secure mod.",new Object[]{ipAddress,Integer.toString(port)});
                            throw new CommException(ex.toString());
			}
			else throw new CommException(ex.toString());
		}
		catch (IOException ioException) 
		{
			throw new CommException(ioException.toString());
		} 
		
	}
	/**
	 * Reports the socket chosen by secure; Socket.isConnected stays true after the socket is
	 * closed, so this does not detect a link shut by Close.
	 */
	public boolean isConnected()
	{
		if(secure)
			return sslsocket.isConnected();
		else
			return requestSocket.isConnected();
	}
	/**
	 * Sets the blocking-read limit in milliseconds on the active socket, where 0 means reads wait
	 * without limit; ReadResponse sets it before each of its reads.
	 */
	public void setSoTimeout(int timeout) throws SocketException
	{
		if(secure)
		{
			sslsocket.setSoTimeout(timeout);
		}
		else
		{
			requestSocket.setSoTimeout(timeout);
		}
	}
	/**
	 * In secure mode this does not ask the stream and always reports 260, so the wait loops in
	 * Read and ReadResponse end at once and the following read blocks up to the socket timeout
	 * instead; in plain mode it returns the stream's count, and 0 on an I/O error.
	 */
	public int available()
	{
		int length = 0;
		try {
                        if(secure)
                        length=260;
                        else
                        length=inputStream.available();
		} catch (IOException e) {
                    logger.warn("Available Error : {}",e);
		}
		return length;
	}
	/**
	 * Reads with a limit of 1000 polling rounds and no minimum length.
	 */
	public int Read(byte resp[])
	{
		return Read(resp,1000,0);
	}
	public int Read(byte resp[],int timeout)
	{
		return Read(resp,timeout,0);
	}
	/**
	 * Waits in 1 ms sleeps until minimum_length bytes are reported or timeout rounds pass, then
	 * reads what is reported into resp and writes a zero after it; returns the count, 0 on timeout
	 * or I/O error, -1 at end of stream.
	 */
	public int Read(byte resp[],int timeout,int minimum_length) 
	{
		int length=minimum_length;
		int wait=timeout;
		int t=0;
		try
		{
			while(this.available()<length && t<wait) 
			{   
				try{Thread.sleep(1);}catch(Exception e){logger.warn("Read Error : {}",e);} 
				t++;
			}
			// With the default minimum of 0 the loop never runs, so any positive timeout reads at
			// once, possibly 0 bytes; a timeout of 0 or less always returns 0 without reading.
			if(t<wait) 
			{ 
				length=this.available();
				// keep one byte free for the terminating zero
				if(resp.length<=length) length=resp.length-1;
				// Example: resp of 100 bytes with 150 available reads at most 99, so
				// resp[readlength] is at most resp[99] and still inside the array.
				readlength=inputStream.read(resp,0,length);
				if(readlength==-1) return -1;
				resp[readlength]=0;

			}
			else readlength=0;
		}
		catch(IOException e){logger.warn("Read Error : {}",e); readlength=0;}
		return readlength; 
	}
	/**
	 * Waits up to 1000 ms for a frame.
	 */
	public int ReadResponse(byte resp[])
	{
		return ReadResponse(resp,1000);
	}
	/**
	 * Reads one frame into resp and returns its byte count: 5 for a header-only frame, header plus
	 * payload and checksum otherwise, 0 on timeout or most I/O errors, -1 on end of stream, socket
	 * errors or an interrupted first wait. A binary frame needs room for 5 + 255 = 260 bytes, and
	 * a text line grows until CR LF.
	 */
	public int ReadResponse(byte resp[],int timeout) 
	{
		int length=5;
		int wait=timeout;
		int t=0;
		int readed;
		boolean text=false;
                // A negative timeout becomes 1; t counts in 100 ms steps, so the poll runs one
                // step and 1 ms is also used as the socket timeout.
                if(wait<0)wait=1;
		try
		{ 
			while(this.available()<length && t<wait) 
			{   
				try
				{
					Thread.sleep(100);
				// the interrupt from Main.Close (logout, exit) ends the wait like a closed link
				}catch(Exception e){ if(e.getMessage().equals("sleep interrupted")) {logger.warn("Sleep interrupted."); return -1;} else logger.warn("ReadResponse Error : {}",e);}
				t=t+100;
			}
                        // The socket timeout equals the full wait, so a blocking read below can
                        // take that long again even after polling used up part of it; a timeout
                        // there returns 0.
                        setSoTimeout(wait);
			if(t<wait) 
			{ 
				// header: 5 bytes, payload length in the fourth byte; a leading zero byte is skipped,
				// a header starting with CR LF is text read until the next CR LF
				readed=inputStream.read(resp,0,length);
                                if(readed==-1) return -1;
                                // Example for a zero-led header: bytes 00 21 60 00 03 shift to 21
                                // 60 00 03 with readed 4 and length 3 + 1 = 4, so the checksum
                                // byte is read too and the total is 8.
                                if(resp[0]==(byte)0x00) {resp[0]=resp[1];resp[1]=resp[2];resp[2]=resp[3];resp[3]=resp[4];readed--;length=((int)resp[3]&0xff)+1;}
                                else if(resp[0]==(byte)'\r' && resp[1]==(byte)'\n')
                                {
                                    text=true;length=1;
                                }
                                else length=((int)resp[3]&0xff);
                                if(length>0) 
                                {
                                     // One wait budget covers every text chunk, since t is reset
                                     // only here; when it runs out the method returns 5 whatever
                                     // text was already read.
                                     t=0;
                                     do {
                                         if(t<wait)
                                         {
                                            setSoTimeout(wait);
                                            while(this.available()<length && t<wait) 
                                            {   
                                                    try
                                                    {
                                                            Thread.sleep(100);
                                                    }catch(InterruptedException e){ logger.warn("ReadResponse Error : {}",e);}
                                                    t=t+100;
                                            }
                                            // Binary frames use readNBytes, which blocks until all
                                            // length bytes arrive, the stream ends or the socket
                                            // times out, and return right after; text is read one
                                            // byte per pass until resp ends with CR LF.
                                            int count=text?inputStream.read(resp,readed,length):inputStream.readNBytes(resp,readed,length);
                                            // A short count means the stream ended, or for text
                                            // that the read returned 0 or -1; both are reported as
                                            // -1.
                                            if(count<length) return -1;
                                            
                                            else
                                            {
                                                if(text) 
                                                {
                                                    readed=readed+count;
                                                }
                                                else 
                                                {
                                                    return readed+count;
                                                }
                                            }
                                         }
                                         else
                                         {
                                            return 5;
                                         }
                                     } while(resp[readed-2]!=(byte)13 || resp[readed-1]!=(byte)10);
                                     return readed;
                                }
                                else return 5;
			}
			else return 0;
		}
		catch(SocketException e){return -1;} catch( SocketTimeoutException e ) {return 0;}catch(IOException e){ if(!e.getMessage().equals("Stream closed.")) logger.warn("ReadResponse Error : {}",e); return 0;}
	}
	/**
	 * Sends the bytes unchanged on the active stream; a link reported as disconnected or any write
	 * failure becomes a CommException, with two common closing messages kept out of the warning
	 * log.
	 */
	public void Write(byte[] message) throws CommException
	{
		try {
			if(isConnected()) outputStream.write(message);
			else throw new CommException("Write Error : Connection Closed");
		} catch (IOException e) {
			if(!e.getMessage().equals("Socket closed") && !e.getMessage().equals("Software caused connection abort: socket write error")) logger.warn("Write Error : ",e);
			throw new CommException("Write Error : Connection Closed");
		}
	}
	/**
	 * Builds and writes one frame and returns its checksum. Example: source 2, dest 1, message 96,
	 * ID 0 and payload {5} give 21 60 00 01 05 and checksum 0x21^0x60^0x00^0x01^0x05 = 0x45, six
	 * bytes in all.
	 */
	public byte SendCommand(byte[] send,byte source, byte dest, byte message,byte ID) throws CommException
	{
                // frame: source/destination nibbles, parameter, sequence, length, payload, XOR checksum
                byte crc=0;
                // Four header bytes plus one checksum byte give the extra 5.
                byte[] com=new byte[send.length+5];
		int i=0;
                // Only the low 4 bits of source and dest survive, so source 2 and dest 1 pack into
                // 0x21.
                com[i++]=(byte)(((source<<4)&0xf0)|(dest&0xf));
                com[i++]=message;
                com[i++]=ID;
                // Only the low 8 bits of the payload length are sent, so a payload of 256 bytes or
                // more is still copied whole but announced as its length mod 256.
                com[i++]=(byte)(send.length&0xff);
                System.arraycopy(send, 0, com, i, send.length);
                // The checksum covers every byte before it, payload included, so XORing the whole
                // frame, checksum too, gives 0.
                for(int j=0;j<com.length-1;j++) crc^=com[j];
                com[com.length-1]=crc;
                Write(com);
                return crc;
	}

}
