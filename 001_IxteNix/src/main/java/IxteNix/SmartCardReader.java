/*
 * Wraps one PC/SC card terminal as a Swing tree node that connects to the inserted card, reads its
 * serial number and type byte with fixed APDUs, and links it to a CompanyCard entry looked up in
 * CompanyCard.map by the serial's hex string. Commands from a locked Terminal go through
 * getCommandResponseBytes. It infers whether each command is framed for T=0 or T=1 and rewrites it
 * when that framing differs from the card's protocol, keeping state between calls in DtcoProtocol
 * and T0T1Buffer. Transmission failures reconnect and retry, bounded by errorcount. Lock,
 * insertion, removal and error changes refresh the GUI trees and notify Main.Mainconnection.
 */
package IxteNix;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.slf4j.Logger;

/**
 * The node's user object is refreshed with toString() on insertion and removal, so the tree label
 * follows the card state.
 */
public final class SmartCardReader  extends DefaultMutableTreeNode
{
	/**
	 * Stays null only for the placeholder constructor, and toString uses that to choose the short
	 * label.
	 */
	private CardTerminal terminal = null;
	private Card card;
	private CardChannel cardchannel;
	/**
	 * working and LockedTerminal form the lock: setWorking sets both, and clearWorking and
	 * CardRemoved clear both.
	 */
	private boolean working = false;
	private Terminal LockedTerminal;
	private Component parent = null;
	/**
	 * 0 for T=0, 1 for T=1, 2 for DIRECT, set in ConnectToCard; an unrecognised protocol string
	 * leaves the previous value.
	 */
	private int CardProtocol = 0;
	/**
	 * Inferred from the shape of each incoming command and kept between calls, so a command whose
	 * length matches no known case reuses the last inferred value unless the card runs T=1.
	 */
	private int DtcoProtocol;
	/**
	 * Holds the last command rewritten with a trailing Le byte, so a later GET RESPONSE (INS 0xC0)
	 * can send that full command to a T=1 card.
	 */
	private byte[] T0T1Buffer;
	private byte[] cardnumber;
	private final String name;
	private final int index;
	private String errorString = null;
	/**
	 * Counts reconnect retries across calls and is not reset on success; only ClearErrorCount sets
	 * it back to 0, and once it reaches ERROR_COUNT no more reconnects are attempted.
	 */
	private int errorcount = 0;	
	private final int ERROR_COUNT = 5;	
	private CardType cardtype;
	private CompanyCard companycard;
	private enum CardType {NoCard, DriverCard, WorkshopCard, ControlCard, CompanyCard, UnknownCard};	
	/**
	 * Static and shared by every reader, keyed by terminal name; only the CardTerminal constructor
	 * adds entries, and getCompanyIdFromCompanyCardNumber scans it.
	 */
	public static HashMap map = new HashMap();
	
	
	/**
	 * Placeholder reader with no terminal; its label is the localized name and index 0.
	 */
	SmartCardReader()		
	{
		name = Main.messages.getString("NoSmartCardReaders");
		index = 0;
	}
	
	// This constructor is for real smartcard readers..
	SmartCardReader(CardTerminal t, int i)		
	{
		// The card is connected before the serial read, because ReadCompanyCardSerialNumber
		// returns at once while card is null; the reader is registered in map only after both
		// steps have run.
		terminal = t;
		index = i;
		name = terminal.getName();
		ConnectToCard();
		ReadCompanyCardSerialNumber();
		map.put(terminal.getName(), this);
	}
	
	/**
	 * While a Terminal holds the lock, log lines go to that terminal's logger; otherwise they go
	 * to the main logger.
	 */
	public Logger getLogger()
	{
		if (LockedTerminal == null)
			return Main.getLogger();
		else
			return LockedTerminal.getLogger();
	}
		
	public int getCardProtocol()
	{
		return CardProtocol;
	}
	
	public boolean ConnectToCard()
	{
		return ConnectToCard("*");
	}
	

	/**
	 * "*" lets the terminal pick any protocol. Returns false without touching the card when none
	 * is present, and returns true only after a channel is opened.
	 */
	public boolean ConnectToCard(String Protocol)
	{
		try 
		{			
			// An empty reader is not an error, so errorString is cleared and hasError() reports
			// false.
			if (!terminal.isCardPresent())
			{
				errorString = null;
				return false;
			}

			card = terminal.connect(Protocol);
			getLogger().info ("Connected to card with protocol: " + Protocol);			
		} 
		catch (CardException ex) 
		{
			// Failures are classified by the text of the cause's message, which carries the PC/SC
			// error name.
			switch (ex.getCause().getMessage()) 
			{
				case "SCARD_W_REMOVED_CARD":			
					getLogger().info ("No card in the card reader.");
					// A removed card resets lock, type, company card and serial through
					// CardRemoved.
					CardRemoved();
					break;
				case "SCARD_W_UNRESPONSIVE_CARD":
					setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"),terminal.getName()));
					getLogger().error (errorString);
					break;
				case "SCARD_W_UNPOWERED_CARD":
					setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardUnpowered"),terminal.getName()));
					getLogger().error (errorString);
					break;
				case "SCARD_E_SHARING_VIOLATION":
					setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"),terminal.getName()));
					getLogger().error("Sharing violation", ex);
					break;
				case "SCARD_E_PROTO_MISMATCH":
					setErrorString(Main.messages.getString("SCARD_E_PROTO_MISMATCH"));
					break;
				case "SCARD_E_NO_SMARTCARD":
					CardRemoved();
					break;
				default:
					setErrorString("Smart card reader unknown error" + ex.getMessage());
					getLogger().error ("Smart card reader unknown error", ex);
					break;
			}
			// Releases any card handle still held from an earlier successful connect, since the
			// failed connect did not replace card.
			Close();
			return false; 
		}		

		// Replaced on every successful connect; sendCardData transmits on this channel.
		cardchannel = card.getBasicChannel();

		String protocol = card.getProtocol();		

		switch (protocol) 
		{
			case "T=0":
				CardProtocol = 0;
				getLogger().info ("Smart card protocol 0.");
				break;
			case "T=1":
				CardProtocol = 1;
				getLogger().info ("Smart card protocol 1.");
				break;
			case "DIRECT":
				CardProtocol = 2;
				getLogger().info ("Direct smart card protocol.");
				break;
			default:
				getLogger().error ("Unknown smart card protocol: {}", protocol);
				break;
		}

		// A successful connect clears any earlier error, so hasError() turns false.
		errorString = null;		
		return true;
	}

	public boolean RecconnectCard()
	{
		return RecconnectCard("*");
	}
	
	/**
	 * Resets the card with disconnect(true) when it is still present, then runs a full
	 * ConnectToCard; if no card is present, only the connect step runs.
	 */
	public boolean RecconnectCard(String Protocol)
	{
		try 
		{
			if (card != null && terminal.isCardPresent())	
				card.disconnect(true);
		} 
		catch (CardException ex) 
		{				
			setErrorString("Smart card reader unknown error" + ex.getMessage());
			getLogger().error ("Smart card reader unknown error", ex);
			Close();

			return false;
		}

		return ConnectToCard(Protocol);
	}
		

	/**
	 * disconnect(true) resets the card; a failure is only logged and never reaches the caller.
	 */
	public void Close()
	{		
		try 
		{
			if (card != null)	
				card.disconnect(true);
		} 
		catch (CardException ex)
		{				
			switch (ex.getCause().getMessage()) 
			{
				case "WINDOWS_ERROR_INVALID_HANDLE":			
					getLogger().error ("WINDOWS_ERROR_INVALID_HANDLE");
					break;
				default:
					getLogger().error(null, ex);
					break;
			}					
		}		
	}
	

	/**
	 * Runs five APDUs in order, each checked by AnalyzeCardResponse: select elementary file
	 * 0x0002, read 8 bytes from offset 1 as the serial, select an application by name (P1 0x04),
	 * select file 0x0501, and read its first byte as the card type. Any failure stops the
	 * sequence, but the finally block still links the serial, new or previously stored, to a
	 * company card.
	 */
	public void ReadCompanyCardSerialNumber()
	{
		if (card == null) return;

		byte[] ret = null;	
		
		try 
		{					
			byte[] selectEfIcc = { 0,(byte)0xA4,0x02,0x0C,0x02,0x00,0x02};
			byte[] resp = getCommandResponseBytes(selectEfIcc, getLogger());
				
			if (!AnalyzeCardResponse(resp))
			{
				// On a 6A82 reply, AnalyzeCardResponse has already reconnected and rerun this
				// whole method, so this call returns quietly instead of repeating the rest; only
				// after ERROR_COUNT retries is the failure logged.
				if (errorcount < ERROR_COUNT)
				{
					return;
				}
				throw new Exception("Select Select EF ICC : " + Globals.getHexString(resp));					
			}		
			
			byte[] readSerialNumber = { 0,(byte)0xB0,0x00,0x01,0x08};
			resp = getCommandResponseBytes(readSerialNumber, getLogger());
			
			if (!AnalyzeCardResponse(resp))				
				throw new Exception("Read cardExtendedSerialNumber : " + Globals.getHexString(resp));					
				
			// Drops the two status bytes: a 10-byte reply of 8 serial bytes plus 90 00 gives an
			// 8-byte serial.
			ret = new byte[resp.length-2];
			System.arraycopy(resp,0,ret,0,resp.length-2);

			byte[] selectTacho = {0,(byte)0xA4,0x04,0x0C,0x06,(byte)0xFF ,0x54 ,0x41 ,0x43 ,0x48 ,0x4F};
			resp = getCommandResponseBytes(selectTacho, getLogger());
				
			if (!AnalyzeCardResponse(resp))
				throw new Exception("Select Tacho : " + Globals.getHexString(resp));					

			byte[] selectApplicationInformation = {0,(byte)0xA4,0x02,0x0C,0x02,0x05,0x01};
			resp = getCommandResponseBytes(selectApplicationInformation, getLogger());

			if (!AnalyzeCardResponse(resp))
				throw new Exception("Select Application Information : " + Globals.getHexString(resp));

			byte[] readCardType = {0,(byte)0xB0,0x00,0x00,0x01};
			resp = getCommandResponseBytes(readCardType, getLogger());

			if (!AnalyzeCardResponse(resp))				
				throw new Exception("Read typeofCardId : " + Globals.getHexString(resp));					
			
			// Save card type..
			switch (resp[0])
			{
				case 0x00:
					cardtype = CardType.NoCard;
					break;
				case 0x01:
					cardtype = CardType.DriverCard;
					break;
				case 0x02:
					cardtype = CardType.WorkshopCard;
					break;
				case 0x03:
					cardtype = CardType.ControlCard;
					break;
				case 0x04:
					cardtype = CardType.CompanyCard;	
					break;
				default:
					break;
			}
				
			// A non-company card is only logged through the catch; its serial is still stored in
			// finally, so toString and getSmartCardChange can show it.
			if (resp[0] != 0x04)
				throw new Exception("No Company Card : " + Globals.getHexString(resp));	
		}				
		catch (Exception ex) 
		{		
			// Every failure in the sequence ends here and is logged at info level only; callers
			// cannot tell whether the read succeeded.
			getLogger().info (ex.getMessage(), ex);			
		}
		finally
		{
			if (cardtype == null)
				cardtype = CardType.NoCard;

			// The serial is replaced only when the read succeeded; otherwise the lookup below uses
			// the serial stored from an earlier read.
			if (ret != null)
			{
				// Update company Serialnumber if found..
				cardnumber = new byte[ret.length];
				System.arraycopy(ret,0, cardnumber,0, ret.length);
			}

			String serialstring = Globals.getHexString(cardnumber);
				
			// A match links the card and reader in both directions and adds the card to its
			// company. The company tree node is refreshed only when the type byte also marked a
			// company card.
			if (CompanyCard.map.containsKey(serialstring))
			{
				companycard = (CompanyCard) CompanyCard.map.get(serialstring);

				if (companycard != null)
				{
					companycard.setReader(this);

					Company company = Company.getCompanybyId(companycard.getCompanyid());

					if (company != null)
					{
						company.addCompanyCard(companycard);
						if (isKnownCompanyCard() && Main.MainWindow != null)
						{
							((DefaultTreeModel)Main.MainWindow.getCompanyTreeJtree().getModel()).nodeChanged(company);									
						}
					}
				}
			}
			else
				companycard = null;
		}
	}	


	/**
	 * Sends one command and returns the raw response with its status bytes, or null. A leading
	 * 0x20 moves the APDU start to index 1. Commands with INS 0x88, 0xB0 or 0xD6 are reframed when
	 * their T=0/T=1 framing differs from the card's protocol, and GET RESPONSE is handled to
	 * match. Example: 20 00 A4 02 0C 02 00 02 sets Dad to 1 and transmits the seven bytes from
	 * index 1.
	 */
	public byte[] getCommandResponseBytes(byte[] Comand, Logger log)
	{
		// Dad is passed as the CommandAPDU offset. With 0x20 in front, the APDU starts at index 1
		// and is one byte shorter than the array.
		byte Dad = 0;
		// Check for AuthDAD 0x20
		if (Comand[0] == 0x20)
			Dad = 1;			
			
		// If the return data is fetched and the length byte is missing add it..
		if (Comand[1] == (byte)0x86 && Comand[Comand.length-1] != 0)
		{										
			T0T1Buffer = new byte[Comand.length + 1];
			System.arraycopy(Comand,0, T0T1Buffer,0,Comand.length);
			T0T1Buffer[Comand.length] = 0;
			byte[] Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
				
			log.info("Missing 00 from end of general authenticate.");
			log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
			log.info("Received from card :{}", Globals.getHexString(Answer));
														
			return Answer;
		}

		// If the return data is fetched and the length byte is missing add it..
		if (CardProtocol != 2 && Comand[0] == 0xC && Comand[1] == (byte)0xA4 && (Comand[2] == 0x4 || Comand[2] == 0x2) && Comand[3] == 0xC && Comand[Comand.length-1] != 0)
		{										
			T0T1Buffer = new byte[Comand.length + 1];
			System.arraycopy(Comand,0, T0T1Buffer,0,Comand.length);
			T0T1Buffer[Comand.length] = 0;
			byte[] Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);
				
			log.info("Missing 00 from end of secure messaging select");
			log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
			log.info("Received from card :{}", Globals.getHexString(Answer));
														
			return Answer;
		}

		
		// Anything that is not 0x88, 0xC0 or 0xD6 and not CLA 0x0C passes through unchanged, minus
		// the optional 0x20 prefix.
		if ((Comand[1] != (byte)0x88) && (Comand[1] != (byte)0xC0) && (Comand[1] != (byte)0xD6) && (Comand[0] != 0xC))
		{
			byte[] Answer = sendCardData(Comand, Dad, Comand.length - Dad);
			log.info("Send to card :{}", Globals.getHexString(Comand));
			log.info("Received from card :{}", Globals.getHexString(Answer));
							
			return Answer;
		}
		else
		{								
			// We have a DTCO message we need to check up on the protocol...

			// Check if the protocol needs to change!!
			if (Comand[0] == 0x00 && Comand[1] == (byte)0x88)
			{
				// The T=1 form of this command carries one more byte, the trailing Le: 21 bytes
				// means T=0 framing and 22 means T=1.
				switch (Comand.length)
				{
					case 21 :
						// T = 0 DTCO...
						DtcoProtocol = 0;					
						break;
					case 22 :
						// T = 1 DTCO...
						DtcoProtocol = 1;
						break;
					default :
						if (CardProtocol == 1)
						{
							log.info("Set DTCO prtocol (" + DtcoProtocol + ") to same protocol as card protocol :" + CardProtocol);				
							
							// This has to be set to the same as the card protocol...
							DtcoProtocol = CardProtocol;
						}
						else
							log.info("DTCO prtocol: " + DtcoProtocol + " Card protocol :" + CardProtocol);
						
						break;												
				}
			}
			else if (Comand[0] == 0xC && Comand[1] == (byte)0xB0)
			{
				// Each T=1 length is the matching T=0 length plus one Le byte, for example 14
				// against 15 or 26 against 27.
				switch (Comand.length)
				{
					case 14:		
					case 18:		
					case 22:		
					case 26:								
						// T = 0 DTCO...
						DtcoProtocol = 0;					
						break;
					case 15:		
					case 19:		
					case 23:		
					case 27:
						// T = 1 DTCO...
						DtcoProtocol = 1;
						break;
					default :
						if (CardProtocol == 1)
						{
							log.info("Set DTCO protocol (" + DtcoProtocol + ") to same protocol as card protocol :" + CardProtocol);				
							
							// This has to be set to the same as the card protocol...
							DtcoProtocol = CardProtocol;
						}
						else
							log.info("DTCO protocol: " + DtcoProtocol + " Card protocol :" + CardProtocol);
						
						break;	
				}
			}
			else if (Comand[0] == 0xC && Comand[1] == (byte)0xD6)
			{
				// Comand[6] is taken as the data length. With Comand[6] = 4, a 17-byte command
				// means T=0 and an 18-byte command means T=1.
				if (13 + Comand[6] == Comand.length)
				{
					DtcoProtocol = 0;
				}
				else
				{
					DtcoProtocol = 1;
				}
			}

			
			// Matching framing needs no translation, so the whole array is sent from the Dad
			// offset.
			if (CardProtocol == DtcoProtocol)
			{
				// Protocol is the same send the command as it came in...
				byte[] Answer = sendCardData(Comand, Dad, Comand.length);
							
				log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
				log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
							
				return Answer;
				
			}
			else if (DtcoProtocol == 0 && CardProtocol == 1)
			{
				// T=0 from DTCO and T=1 on smart card...
				byte[] Answer;
				
				// Change the command to T=1 protocol adding the Le byte if it is not a secure messaging command..	
				if (Comand[1] == (byte)0xC0)
				{
					// No Le needed for get response command...
					if (T0T1Buffer == null)
					{
						Answer = sendCardData(Comand, Dad, Comand.length);
						
						log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
					}	
					else
					{
						Answer = sendCardData(T0T1Buffer, Dad, T0T1Buffer.length);	
						log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(T0T1Buffer));
					}	
						
													
					log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
														
					return Answer;
				}

				// Nothing is sent yet. The command is stored with an Le byte, and a T=0-style 61
				// xx reply is made up so the caller follows with GET RESPONSE. Example: a 21-byte
				// 00 88 command is stored as 22 bytes ending 0x80, and the caller gets 61 80.
				T0T1Buffer = new byte[Comand.length + 1];
				System.arraycopy(Comand,0, T0T1Buffer,0,Comand.length);

				Answer = new byte[2];
				Answer[0] = 0x61;						
				
				if (Comand[1] == (byte)0x88)
				{
					T0T1Buffer[Comand.length] = (byte)0x80;
					Answer[1] = (byte)0x80;
				}
				else if (Comand[1] == (byte)0xB0)
				{
					T0T1Buffer[Comand.length] = 0;
					// For READ BINARY, the 61 xx length byte is copied from Comand[7].
					Answer[1] = Comand[7];
				}
				else if (Comand[1] == (byte)0xD6)
				{
					T0T1Buffer[Comand.length] = 0;
					Answer[1] = 0x0A;
				}

				log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
				log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
																	
				return Answer;
			}
			else if (DtcoProtocol == 1 && CardProtocol == 0)
			{	
				// T=1 from DTCO and T=0 on smart card...
				byte[] Answer;
				
				if (Comand[1] == (byte)0x88 || Comand[1] == (byte)0xB0 || Comand[1] == (byte)0xD6)
				{							
					// The trailing Le byte is dropped so the T=0 card receives the command without
					// it.
					Answer = sendCardData(Comand, Dad, Comand.length-1);					
					log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand, Dad, Comand.length-1));

					if (Answer != null)
						log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
				}
				else					
				{
					// A GET RESPONSE in this mode is not sent, and the caller gets 00 00.
					log.error ("No answer.");

					Answer = new byte[2];
				}

				// When the card answers 61 xx, a GET RESPONSE 00 C0 00 00 xx is built in place
				// over the first five bytes of the caller's array, so the caller's command bytes
				// are changed.
				if (Answer != null && Answer.length >= 2 && Answer[Answer.length-2] == 0x61)
				{
					Comand[0] = 0;
					Comand[1] = (byte)0xC0;
					Comand[2] = 0;
					Comand[3] = 0;
					Comand[4] = Answer[1];
					Dad = 0;

					Answer = sendCardData(Comand, Dad, 5);

					log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand, Dad, 5));

					if (Answer != null)
						log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
				}
											
				return Answer;
			}
			else if (CardProtocol == 2)
			{		
				byte[] Answer = sendCardData(Comand, Dad, Comand.length);
				log.info("Send on protocol : {} to card : {}", Integer.toString(CardProtocol), Globals.getHexString(Comand));
				log.info("Received on protocol : {} from card : {}", Integer.toString(DtcoProtocol), Globals.getHexString(Answer));
				
				return Answer;
			}
		} 

		return null;
	}

	/**
	 * Transmits on cardchannel and returns the full response, or null on failure. Removal,
	 * unresponsive-card, sharing-violation and no-reader errors return null without retrying.
	 * Other errors reconnect and retry recursively while errorcount is below ERROR_COUNT. For
	 * example, starting at 0, repeated data-loss errors cause five retries, then null.
	 */
	private byte[] sendCardData(byte[] apdu,int offset, int len)
	{
		boolean error = false;

		try 
		{
			ResponseAPDU r = cardchannel.transmit(new CommandAPDU(apdu, offset, len));	
			return r.getBytes();
		} 
		catch (CardException | IllegalStateException ex) 
		{		
			String messagecause;
		
			// An IllegalStateException may have no cause, so its own message is used for the
			// switch.
			if (ex.getCause() == null)
				messagecause = ex.getMessage();
			else
				messagecause = ex.getCause().getMessage();

			switch (messagecause) 
			{
				case "SCARD_W_REMOVED_CARD":
					getLogger().info ("No card in the card reader.");
					break;
				case "SCARD_W_UNRESPONSIVE_CARD":				
					setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"),terminal.getName()));
					getLogger().error (errorString);					
					Globals.showMessageDialog(parent, Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"),terminal.getName()), Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);				
					break;
				case "SCARD_E_SHARING_VIOLATION":
					getLogger().error("Sharing violation", ex);					
					setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));

					Globals.showMessageDialog(parent, Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()), Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);				
					break;
				case "SCARD_E_NO_READERS_AVAILABLE":
					// Uses an empty card number in the message when no company card is linked.
					Main.setMessage(Messages.MessageType.Warning,Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), companycard == null ? "" : companycard.getCompanyCard()));
					break;
				
				case "WINDOWS_ERROR_INVALID_HANDLE":			
				case "SCARD_E_INVALID_HANDLE":							
				case "SCARD_F_COMM_ERROR":
					setErrorString(messagecause);
					getLogger().error(messagecause);

					// Handle and communication failures set errorcount to the limit, so the retry
					// check below fails and null is returned at once.
					error = true;
					// Stop further reconnect attempts..
					errorcount = ERROR_COUNT;
					break;
				
				case "Unknown error 0x8010002f":
				case "SCARD_E_COMM_DATA_LOST":
				case "SCARD_E_COMM_DATA_LOST ":
					setErrorString(messagecause);
					getLogger().error ("SCARD_E_COMM_DATA_LOST");

					error = true;
					break;
				default:
					setErrorString(messagecause);
					error = true;
					getLogger().error ("Smart card reader unknown error", ex);
					break;
			}


			// Max 5 recconects before giveing up..
			if (error && errorcount < ERROR_COUNT)
			{
				errorcount++;
				RecconnectCard();
					
				return sendCardData(apdu, offset, len);
			}
		}
					
		return null;
	}	

	/**
	 * Returns true only when the last two bytes are 90 00; any other status returns false. 6A82
	 * first reconnects and rereads the card while retries remain. 6A82 after the retry limit, 6A86
	 * and 6A88 mark the card UnknownCard.
	 */
	public boolean AnalyzeCardResponse(byte[] resp)
	{
		if (resp == null) return false;
		
		int swstart = resp.length-2;
		// Check if we got 90 00
		switch (resp[swstart])
		{
			case (byte)0x90 :
				if (resp[swstart+1] == 0x00)
					return true;
			break;
			case (byte)0x6A :
				switch (resp[swstart+1])
				{
				case (byte)0x82 :
					// File not found..
					getLogger().error ("File not found.");

					// This reruns ReadCompanyCardSerialNumber from inside its own check, so the
					// recursion is bounded only by errorcount.
					if (errorcount < ERROR_COUNT)
					{
						errorcount++;
						RecconnectCard();
						ReadCompanyCardSerialNumber();						
						return false;
					}
					setErrorString(Main.messages.getString("FileNotFound"));
					cardtype = CardType.UnknownCard;
					return false;
				case (byte)0x86 :
					// Wrong P1-P2 parameters..
					getLogger().error ("Wrong parameters P1-P2");
					setErrorString(Main.messages.getString("WrongParameters"));
					cardtype = CardType.UnknownCard;
					return false;
				case (byte)0x88 :
					// Referenced data not found..
					getLogger().error ("Referenced data not found");
					setErrorString(Main.messages.getString("ReferencedDataNotFound"));
					cardtype = CardType.UnknownCard;
					
					return false;
				}
		}
		return false;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Label formats: placeholder "name - index"; no linked company card, with the card type and
	 * hex serial in angle brackets; or company name, index and company card number.
	 */
	@Override
	public String toString()
	{		
		if (terminal == null)
			return name + " - " + index;
		else if (companycard == null) 
		{
			String ret = name;
			
			if (cardtype != null && cardtype != CardType.NoCard)
			{
				ret = name + " - " + index + " - ";			
			
				switch (cardtype)
				{
					case DriverCard :
						ret = ret + "<" + Main.messages.getString("DriverCard");
						break;
					case WorkshopCard :
						ret = ret + "<" + Main.messages.getString("WorkshopCard");
						break;
					case ControlCard :
						ret = ret + "<" + Main.messages.getString("ControlCard");
						break;
					case CompanyCard :
						ret = ret + "<" + Main.messages.getString("UnknownCompanyCard");
						break;
					case UnknownCard :
						ret = ret + "<" + name + " " + Main.messages.getString("UnknownCard");
						break;
				}
				
				if (getCardnumberString().length() > 0)
					ret = ret + " - " + getCardnumberString();

				ret = ret + ">";
			}
			else
				ret = name + " - " + index + " - " + Main.messages.getString("NoCard");

			return ret;
		}

		// A card linked to a company that is not loaded shows the reader name instead.
		Company comp = Company.getCompanybyId(companycard.getCompanyid());
		return (comp == null ? name : comp.getName()) + " - " + index + " - " + companycard.getCompanyCard();

	}
	
	public byte[] getCardnumber()
	{
		return cardnumber;
	}
	
	public String getCardnumberString()
	{
		return Globals.getHexString(cardnumber);
	}
			
	public CardType getCardtype()
	{
		return cardtype;
	}

	public CompanyCard getCompanycard() 
	{
		return companycard;
	}
	
	public void setCompanycard(CompanyCard companycard) 
	{
		this.companycard = companycard;
	}
	
	/**
	 * Requires a linked company card; an expiry at or below the fixed lower bound never counts as
	 * expired.
	 */
	public boolean isExpiredCompanyCard()
	{
		// We know that there is a card in the reader that is a company card and it is expired..	
		
		if (isKnownCompanyCard() && companycard.getCardExpiryDate() > 315532800000L && companycard.getCardExpiryDate() < System.currentTimeMillis())
			return true;
		
		return false;
	}
	
	/**
	 * An already expired card also satisfies this test, since only the upper bound moves with the
	 * clock.
	 */
	public boolean isExpiringCompanyCard()
	{
		// Known company card that expires within the next 30 days..
		if (isKnownCompanyCard() && companycard.getCardExpiryDate() > 315532800000L && companycard.getCardExpiryDate() < System.currentTimeMillis() + 2592000000L)
			return true;
		
		return false;
	}
	
	public boolean isUnknownCompanyCard()
	{		
		// We know that there is a card in the reader is a company card..	
		if (companycard == null && cardtype == CardType.CompanyCard)
			return true;
		
		return false;
	}
	
	public boolean isKnownCompanyCard()
	{		
		// We know that there is a card in the reader that is a company card..	
		if (companycard != null && cardtype == CardType.CompanyCard)
			return true;
		
		return false;
	}
	
	/**
	 * UnknownCard also counts as not a company card, while NoCard and null do not.
	 */
	public boolean isNotCompanyCard()
	{		
		// We know that there is a card in the reader that is NOT a company card..	
		if (cardtype != null && cardtype != CardType.CompanyCard && cardtype != CardType.NoCard)
			return true;
		
		return false;
	}
    
	public boolean hasError()
	{
		if (errorString != null)
			return true;
		
		 return false;
	}
	
	/**
	 * Requires a connected card; card is null before the first successful connect.
	 */
	public byte[] getATRBytes()
	{
		return card.getATR().getBytes();
	}
	
	
	/**
	 * Besides answering, a failing presence check can clear the card state and ask
	 * Main.CardReaders to rescan the readers.
	 */
	public boolean isCardConnected()
	{	
		try 
		{		
			return terminal.isCardPresent();
        }
		catch (CardException ex) 
		{
			switch (ex.getCause().getMessage()) 
			{
				case "SCARD_W_UNRESPONSIVE_CARD":				
					setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"),terminal.getName()));
					getLogger().error (errorString);
					break;
					
				case "SCARD_E_NO_READERS_AVAILABLE":
					getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
					Main.CardReaders.UpdateSmartCardReaders(true);
					
					try 
					{
						if (card != null)	
							card.disconnect(true);

						CardRemoved();
						
					} 
					catch (CardException ex1)
					{				
						getLogger().error(null, ex1);
					}	
					break;	
					
				case "SCARD_E_NO_SERVICE":
					getLogger().warn("SCARD_E_NO_SERVICE");					
					CardRemoved();	
					Main.CardReaders.UpdateSmartCardReaders(true);
					break;
				case "SCARD_E_SERVICE_STOPPED":
					getLogger().warn("SCARD_E_SERVICE_STOPPED");					
					Main.setMessage(Messages.MessageType.Critical,Main.messages.getString("SmartCardReaderServiceStopped"));
					Main.CardReaders.UpdateSmartCardReaders(true);
					CardRemoved();
					
					break;
				default:
					getLogger().error(null, ex);
					break;
			}
			return false;
		}						
	}
	
	/**
	 * Acts as a re-entrant lock: the first caller takes it, the same Terminal may take it again,
	 * and any other Terminal is refused. The error count is reset on every call, including refused
	 * ones.
	 */
	public boolean setWorking(Terminal t)
	{
		// clear error count..
		ClearErrorCount();
		
		if (!working)
		{
			LockedTerminal = t;		
			working = true;		
			
			// Send smartcardchange to server.
			if (Main.Mainconnection != null)
				Main.Mainconnection.AddCompanyCardChange(this);						
			
			if (Main.MainWindow != null)		
				Main.MainWindow.updateSmartCardReaderJtree();
			
			getLogger().info("Locked Company Card: " + getCardnumberString());
			return true;
		}
		else if (t == LockedTerminal)
		{
			return true;
		}
		else
		{					
			getLogger().error ("Smart Card locked to another terminal: {}. We tried to access it from: {}", LockedTerminal.getID(), t.getID());
			return false;
		}
	}
	
	public Terminal getWroking()
	{	
		return LockedTerminal;
	}
	
	public void clearWorking(Terminal t)
	{
		if (LockedTerminal == t)
		{
			getLogger().info("Unlocked Company Card: " + getCardnumberString());
				
			working = false;
			LockedTerminal = null;
			
			// Send smartcardchange to server.
			if (Main.Mainconnection != null)
				Main.Mainconnection.AddCompanyCardChange(this);						
			
			if (Main.MainWindow != null)		
				Main.MainWindow.updateSmartCardReaderJtree();
		}
	}
	
	/**
	 * Requires a linked company card that is still present. An unlocked reader is free for any
	 * Terminal, and a lock with no owner is released here.
	 */
	public boolean isFree(Terminal t) 
	{
		if (companycard == null || !isCardConnected())
			return false;
		
		if (working)		
			if (LockedTerminal == null)
			{
				working = false;
				return true;
			}
			else
				return LockedTerminal.equals(t);
		
		return true;
	}
	
	public String getErrorString()
	{
		return errorString;
	}
	
	/**
	 * Every error change, including null, is reported to the server connection when one exists.
	 */
	private void setErrorString(String error)
	{
		errorString = error;

		// Send smartcardchange to server.
		if (Main.Mainconnection != null)
			Main.Mainconnection.AddCompanyCardChange(this);						
	}

	/**
	 * Connect must come before the serial read, and the label refresh comes after it, so the tree
	 * shows the card type that was just read.
	 */
	public void CardInserted()
	{
		// Connect and read the serial number..
		ConnectToCard();
		ReadCompanyCardSerialNumber();

		// We need parents to know this card was inserted because, card type has changed..
		setUserObject(toString());

		// Update this smartcardreader...
		if (Main.MainWindow != null)
			Main.MainWindow.UpdateSmartCardReaders(this);
	}

	public void CardRemoved()
	{
		// The company is looked up before the reset below, because isKnownCompanyCard needs
		// companycard and cardtype still set.
		Company company = null;
		// We need parents to know this card was removed because, card type has changed..
		if (isKnownCompanyCard())
		{
			company = Company.getCompanybyId(companycard.getCompanyid());

			// Remove company card; a card of a company that is not loaded was never added.
			if (company != null)
				company.removeCompanyCard(companycard);
		}
		

		working = false;
		LockedTerminal = null;
		cardtype = CardType.NoCard;
		companycard = null;
		cardnumber = null;
		errorString = null;

		// We need parents to know this card was removed because, card type has changed..
		setUserObject(toString());

		if (Main.MainWindow != null)
		{
			Main.MainWindow.UpdateSmartCardReaders(this);			
		}
		// Check if we need to update...
		if (company != null && Main.MainWindow != null)
		{
			((DefaultTreeModel)Main.MainWindow.getCompanyTreeJtree().getModel()).nodeChanged(company);
		}
	}
	
	public void ClearErrorCount()
	{
		errorcount = 0;
	}	
	
	/**
	 * Builds a 29-byte record: byte 0 is the status, bytes 1-4 the company id, bytes 5-12 an
	 * 8-byte serial, and bytes 13-28 the 16-byte company card number (1+4+8+16 = 29). The status
	 * checks run in priority order: error or unknown company card 4, other card 5, locked 3, card
	 * present 1, else 0.
	 */
	public byte[] getSmartCardChange()
	{
		byte[] ret = new byte[29];
		int i = 0;
		
		// Add info 		
		if (hasError())
		{
			ret[i] = 0x04;
		}
		else if (isUnknownCompanyCard())
		{
			ret[i] = 0x04;
		}
		else if (isNotCompanyCard())
		{
			ret[i] = 0x05;
		}
		else if (working)
		{
			ret[i] = 0x03;
		}
		else if (isCardConnected())
		{
			ret[i] = 0x01;
		}
		else
		{
			ret[i] = 0x00;
		}
			
		i++;

		if (companycard != null)
		{		
			// Set company id...
			Globals.WriteLongToArray(companycard.getCompanyid(),ret,i);
			i += 4;
		
			// Write company serialnumber....
			System.arraycopy(companycard.getCompanySerialNumber(),0,ret,i,8);
			i += 8;
		
			// Write company cardnumber....
			System.arraycopy(companycard.getCompanyCard().getBytes(),0,ret,i,16);
		
		}
		// Add Cardnumber..
		// If a this is a workshop/driver/controlcard....
		else if (cardnumber != null)
		{
			// Other card types leave the company id bytes as zeros and put their own serial at
			// bytes 5-12.
			i += 4;
			
			System.arraycopy(cardnumber,0,ret,i,8);
		}
	
		return ret;
	}
	
	/**
	 * Matches on the first 13 characters of the card number, so both strings need at least 13
	 * characters. Returns -1 when no reader holds a present, known company card with that prefix.
	 * Each check calls isCardConnected, which can change reader state on a failure.
	 */
	public static int getCompanyIdFromCompanyCardNumber(String cardNumber)
	{
		Main.getLogger().info("cardNumber: " + cardNumber + " substring(0, 13): " + cardNumber.substring(0, 13));
		Iterator it = map.entrySet().iterator();

		while (it.hasNext()) 
		{
			Map.Entry thisEntry = (Map.Entry) it.next();   
			
			SmartCardReader screader = (SmartCardReader) thisEntry.getValue();
			
			if (screader != null && screader.getCompanycard() != null)
			{
				Main.getLogger().info("getCardnumberString:" + screader.getCompanycard().getCardNumber() + " substring(0, 13): " + screader.getCompanycard().getCardNumber().substring(0, 13) + " isCardConnected: " + screader.isCardConnected() + " isKnownCompanyCard: " + screader.isKnownCompanyCard());

				if (screader.isCardConnected() && screader.isKnownCompanyCard() && screader.getCompanycard().getCardNumber().substring(0, 13).equals(cardNumber.substring(0, 13)))			    
				{	
					return screader.getCompanycard().getCompanyid();
				}
			}	
        }
		return -1;	
	}
	
	public int getIndex()
	{
		return index;
	}
	
}
