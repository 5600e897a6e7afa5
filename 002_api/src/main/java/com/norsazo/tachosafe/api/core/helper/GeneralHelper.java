/*
 * Static helpers that turn raw bytes and codes from downloaded card and unit data into readable
 * text, plus a few unrelated utilities. Most methods are independent lookups: a byte or int is
 * sometimes masked to 0..255, matched in a switch and mapped to a fixed label, with a fallback
 * label for anything unmatched. byteArrayToInt feeds getVuActivityDailyRecord, which unpacks a
 * two-byte bit field into an ActivityChangeInfo. getFileType classifies a file on disk from its
 * leading header bytes. getMonthlyUsageBasedOnCharacterCache uses getMonth to cut a
 * one-character-per-day string into twelve month strings.
 */
package com.norsazo.tachosafe.api.core.helper;

import com.norsazo.tachosafe.api.models.legacy.ActivityChangeInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class GeneralHelper {
	
	/**
	 * The byte is switched on without masking, so any value from 0x80 up arrives negative and
	 * falls to "RFU", as do 5..127.
	 */
	public static String getCalibrationPurpose(byte purpose) {
		String purposeName = "";
		
		switch(purpose) {
			case 0:
				purposeName = "reserved value";
				break;
			case 1:
				purposeName = "activation: recording of calibration parameters known, at the moment of the VU activation";
				break;
			case 2:
				purposeName = "first installation: first calibration of the VU after its activation";
				break;
			case 3:
				purposeName = "installation: first calibration of the VU in the current vehicle";
				break;
			case 4:
				purposeName = "periodic inspection";
				break;
			default:
				purposeName = "RFU";
				break;
		}
		
		return purposeName;
	}
	
	public static String getEventFaultRecordPurpose(byte purpose) {
		String purposeName = "";
		
		// Masking to the unsigned value lets the default branch split the remaining codes: 8..0x7F
		// give "RFU" and 0x80..0xFF give "manufacturer specific", where a raw signed byte would
		// always be below 0x80.
		int intpurpose = purpose & 0x000000ff;
		
		switch(intpurpose) {
			case 0:
				purposeName = "one of the 10 most recent (or last) events or faults";
				break;
			case 1:
				purposeName = "the longest event for one of the last 10 days of occurrence";
				break;
			case 2:
				purposeName = "one of the 5 longest events over the last 365 days";
				break;
			case 3:
				purposeName = "the last event for one of the last 10 days of occurrence";
				break;
			case 4:
				purposeName = "the most serious event for one of the last 10 days of occurrence";
				break;
			case 5:
				purposeName = "one of the 5 most serious events over the last 365 days";
				break;
			case 6:
				purposeName = "the first event or fault having occurred after the last calibration";
				break;
			case 7:
				purposeName = "an active/on-going event or fault";
				break;
			default:
				if(intpurpose < 0x80) {
					purposeName = "RFU";
				} else {
					purposeName = "manufacturer specific";
				}
				break;
		}
		return purposeName;
	}
	
	public static String getEventFaultType(byte type) {
		String typeName = "";
		
		// Codes are grouped by their high nibble (0x0_, 0x1_, 0x2_, 0x3_, 0x40), each group
		// starting with a "No further details" entry; gaps such as 0x0A or 0x19 fall to the
		// default, e.g. 0x0A gives "RFU" and 0x90 gives "Manufacturer specific".
		int intfaulttype = type & 0x000000ff;
		
		switch(intfaulttype) {
			case 0:
				typeName = "No further details";
				break;
			case 1:
				typeName = "Insertion of a non-valid card";
				break;
			case 2:
				typeName = "Card conflict";
				break;
			case 3:
				typeName = "Time overlap";
				break;
			case 4:
				typeName = "Driving without an appropriate card";
				break;
			case 5:
				typeName = "Card insertion while driving";
				break;
			case 6:
				typeName = "Last card session not correctly closed";
				break;
			case 7:
				typeName = "Over speeding";
				break;
			case 8:
				typeName = "Power supply interruption";
				break;
			case 9:
				typeName = "Motion data error";
				break;
			case 0x10:
				typeName = "No further details";
				break;
			case 0x11:
				typeName = "Motion sensor authentication failure";
				break;
			case 0x12:
				typeName = "Tachograph card authentication failure";
				break;
			case 0x13:
				typeName = "Unauthorised change of motion sensor";
				break;
			case 0x14:
				typeName = "Card data input integrity error";
				break;
			case 0x15:
				typeName = "Stored user data integrity error";
				break;
			case 0x16:
				typeName = "Internal data transfer error";
				break;
			case 0x17:
				typeName = "Unauthorised case opening";
				break;
			case 0x18:
				typeName = "Hardware sabotage";
				break;
			case 0x20:
				typeName = "No further details";
				break;
			case 0x21:
				typeName = "Authentication failure";
				break;
			case 0x22:
				typeName = "Stored data integrity error";
				break;
			case 0x23:
				typeName = "Internal data transfer error";
				break;
			case 0x24:
				typeName = "Unauthorised case opening";
				break;
			case 0x25:
				typeName = "Hardware sabotage";
				break;
			case 0x30:
				typeName = "No further details";
				break;
			case 0x31:
				typeName = "VU internal fault";
				break;
			case 0x32:
				typeName = "Printer fault";
				break;
			case 0x33:
				typeName = "Display fault";
				break;
			case 0x34:
				typeName = "Downloading fault";
				break;
			case 0x35:
				typeName = "Sensor fault";
				break;
			case 0x40:
				typeName = "No further details";
				break;
			default:
				if(intfaulttype < 0x80) {
					typeName = "RFU";
				} else {
					typeName = "Manufacturer specific";
				}
				break;
		}
		return typeName;
	}
	
	public static String getRegion(byte regionId) {
		// Ids 0x01..0x11 are mapped below; any other byte, including 0 and negative values, keeps
		// this default text.
		String region = "No information aviable"; 
		switch(regionId) {
		case 0x01: region = "Andaluc\ufffd\ufffda"; break;
		case 0x02: region = "Arag\ufffd\ufffdn"; break;
		case 0x03: region = "Asturias"; break;
		case 0x04: region = "Cantabria"; break;
		case 0x05: region = "Catalu\ufffd\ufffda"; break;
		case 0x06: region = "Castilla-Le\ufffd\ufffdn"; break;
		case 0x07: region = "Castilla-La-Mancha"; break;
		case 0x08: region = "Valencia"; break;
		case 0x09: region = "Extremadura"; break;
		case 0x0a: region = "Galicia"; break;
		case 0x0b: region = "Baleares"; break;
		case 0x0c: region = "Canarias"; break;
		case 0x0d: region = "La Rioja"; break;
		case 0x0e: region = "Madrid"; break;
		case 0x0f: region = "Murcia"; break;
		case 0x10: region = "Navarra"; break;
		case 0x11: region = "Pa\ufffd\ufffds Vasco"; break;
		}
		return region;
	}
	

	
	public static String getCountry(int countryId) {
		String country = "";
		
		// Only the low eight bits are used, so an int such as 0x10F is treated as 0x0F and gives
		// "Spain"; codes 52..0xFC give "RFU".
		int intcountryId = countryId & 0x000000ff;
		
		switch(intcountryId) {
			case 0:
				country = "No information aviable";
				break;
			case 1:
				country = "Austria";
				break;
			case 2:
				country = "Albania";
				break;
			case 3:
				country = "Andorra";
				break;
			case 4:
				country = "Armenia";
				break;
			case 5:
				country = "Azerbaijan";
				break;
			case 6:
				country = "Belgium";
				break;
			case 7:
				country = "Bulgaria";
				break;
			case 8:
				country = "Bosnia and Herzegovina";
				break;
			case 9:
				country = "Belarus";
				break;
			case 10:
				country = "Switzerland";
				break;
			case 11:
				country = "Cyprus";
				break;
			case 12:
				country = "Czech Republic";
				break;
			case 13:
				country = "Germany";
				break;
			case 14:
				country = "Denmark";
				break;
			case 15:
				country = "Spain";
				break;
			case 16:
				country = "Estonia";
				break;
			case 17:
				country = "France";
				break;
			case 18:
				country = "Finland";
				break;
			case 19:
				country = "Liechtenstein";
				break;
			case 20:
				country = "Faeroe Islands";
				break;
			case 21:
				country = "United Kingdom";
				break;
			case 22:
				country = "Georgia";
				break;
			case 23:
				country = "Greece";
				break;
			case 24:
				country = "Hungary";
				break;
			case 25:
				country = "Croatia";
				break;
			case 26:
				country = "Italy";
				break;
			case 27:
				country = "Ireland";
				break;
			case 28:
				country = "Iceland";
				break;
			case 29:
				country = "Kazakhstan";
				break;
			case 30:
				country = "Luxembourg";
				break;
			case 31:
				country = "Lithuania";
				break;
			case 32:
				country = "Latvia";
				break;
			case 33:
				country = "Malta";
				break;
			case 34:
				country = "Monaco";
				break;
			case 35:
				country = "Republic of Moldova";
				break;
			case 36:
				country = "Macedonia";
				break;
			case 37:
				country = "Norway";
				break;
			case 38:
				country = "Netherlands";
				break;
			case 39:
				country = "Portugal";
				break;
			case 40:
				country = "Poland";
				break;
			case 41:
				country = "Romania";
				break;
			case 42:
				country = "San Marino";
				break;
			case 43:
				country = "Russian Federation";
				break;
			case 44:
				country = "Sweden";
				break;
			case 45:
				country = "Slovakia";
				break;
			case 46:
				country = "Slovenia";
				break;
			case 47:
				country = "Turkmenistan";
				break;
			case 48:
				country = "Turkey";
				break;
			case 49:
				country = "Ukraine";
				break;
			case 50:
				country = "Vatican City";
				break;
			case 51:
				country = "Yugoslavia";
				break;
			case 0xfd:
				country = "European Community";
				break;
			case 0xfe:
				country = "Rest of Europe";
				break;
			case 0xff:
				country = "Rest of the world";
				break;
			default:
				country = "RFU";
				break;
		}
		return country;
	}
	/**
	 * Each label is padded to three characters. The id is not masked, so callers must pass the
	 * unsigned value 0..255: a sign-extended byte such as -3 (0xFD) matches nothing and yields an
	 * empty string.
	 */
	public static String getCountryShort(int countryId) {
		String country = "";
		
		switch(countryId) {
			case 0x01:
				country = "A  ";
				break;
			case 0x02:
				country = "AL ";
				break;
			case 0x03:
				country = "AND";
				break;
			case 0x04:
				country = "ARM";
				break;
			case 0x05:
				country = "AZ ";
				break;
			case 0x06:
				country = "B  ";
				break;
			case 0x07:
				country = "BG ";
				break;
			case 0x08:
				country = "BIH";
				break;
			case 0x09:
				country = "BY ";
				break;
			case 0x0a:
				country = "CH ";
				break;
			case 0x0b:
				country = "CY ";
				break;
			case 0x0c:
				country = "CZ ";
				break;
			case 0x0d:
				country = "D  ";
				break;
			case 0x0e:
				country = "DK ";
				break;
			case 0x0f:
				country = "E  ";
				break;
			case 0x10:
				country = "EST";
				break;
			case 0x11:
				country = "F  ";
				break;
			case 0x12:
				country = "FIN";
				break;
			case 0x13:
				country = "FL ";
				break;
			case 0x14:
				country = "FO ";
				break;
			case 0x15:
				country = "UK ";
				break;
			case 0x16:
				country = "GE ";
				break;
			case 0x17:
				country = "GR ";
				break;
			case 0x18:
				country = "HU ";
				break;
			case 0x19:
				country = "HR ";
				break;
			case 0x1a:
				country = "I  ";
				break;
			case 0x1b:
				country = "IRL";
				break;
			case 0x1c:
				country = "IS ";
				break;
			case 0x1d:
				country = "KZ ";
				break;
			case 0x1e:
				country = "L  ";
				break;
			case 0x1f:
				country = "LT ";
				break;
			case 0x20:
				country = "LV ";
				break;
			case 0x21:
				country = "M  ";
				break;
			case 0x22:
				country = "MC ";
				break;
			case 0x23:
				country = "MD ";
				break;
			case 0x24:
				country = "MK ";
				break;
			case 0x25:
				country = "N  ";
				break;
			case 0x26:
				country = "NL ";
				break;
			case 0x27:
				country = "P  ";
				break;
			case 0x28:
				country = "PL ";
				break;
			case 0x29:
				country = "RO ";
				break;
			case 0x2a:
				country = "RSM";
				break;
			case 0x2b:
				country = "RUS";
				break;
			case 0x2c:
				country = "S  ";
				break;
			case 0x2d:
				country = "SK ";
				break;
			case 0x2e:
				country = "SLO";
				break;
			case 0x2f:
				country = "TM ";
				break;
			case 0x30:
				country = "TR ";
				break;
			case 0x31:
				country = "UA ";
				break;
			case 0x32:
				country = "V  ";
				break;
			case 0x33:
				country = "YU ";
				break;
			case 0xfd:
				country = "EC ";
				break;
			case 0xfe:
				country = "ROE";
				break;
			case 0xff:
				country = "ROW";
				break;
			default:
				country = "";
				break;
		}
		return country;
	}
	
	public static String getCardType(int cardType) {
		String cardTypeName = "";

		// Codes 0..7 are listed; any other int, including negatives, gives "RFU".
		switch(cardType) {
			case 0:
				cardTypeName = "Reserved";
				break;
			case 1:
				cardTypeName = "Driver Card";
				break;
			case 2:
				cardTypeName = "Workshop Card";
				break;
			case 3:
				cardTypeName = "Control Card";
				break;
			case 4:
				cardTypeName = "Company Card";
				break;
			case 5:
				cardTypeName = "Manifacturing Card";
				break;
			case 6:
				cardTypeName = "Vehicle Unit";
				break;
			case 7:
				cardTypeName = "Motion Sensor";
				break;
			default:
				cardTypeName = "RFU";
				break;
		}

		return cardTypeName;
	}
	
	/**
	 * Reads the first four bytes big-endian as an unsigned value, e.g. {0x00, 0x01, 0x02, 0x03}
	 * gives 66051. The array needs at least four elements; any beyond the fourth are ignored.
	 */
	public static long byteArrayToLong(byte[] bytes) {
		long value = 0;
				
		for(int i=0; i < 4; i++) {			
			value = value << 8;
			value = value | (bytes[i] & 0xff);
		}

		return value;
	}
	
	/**
	 * Builds a big-endian value from the first length bytes, each masked so sign bits do not leak
	 * in. Example: {0x12, 0x34} with length 2 gives 0x1234 = 4660. With length 4 and the top bit
	 * set the result is negative, and lengths over 4 shift the earliest bytes out.
	 */
	public static int byteArrayToInt(byte[] bytes, int length) {
		int value = 0;
				
		for(int i=0; i < length; i++) {			
			value = value << 8;
			value = value | (bytes[i] & 0xff);
		}

		return value;
	}
	
	public static byte getCorrectCodePage(byte codepage) {
	    // Any code page outside 1, 2, 4, 5, 7, 9, 13 and 15 is replaced by 1; e.g. 3 returns 1
	    // while 9 is returned unchanged.
	    byte correctCodepage = 1;
	    switch(codepage){
            case 1:
                correctCodepage = codepage;
                break;
            case 2:
                correctCodepage = codepage;
                break;
            case 4:
                correctCodepage = codepage;
                break;
            case 5:
                correctCodepage = codepage;
                break;
            case 7:
                correctCodepage = codepage;
                break;
            case 9:
                correctCodepage = codepage;
                break;
            case 13:
                correctCodepage = codepage;
                break;
            case 15:
                correctCodepage = codepage;
                break;
        }
	    return correctCodepage;
	}
	
	public static String getCardSlotsStatus(byte status) {
		String slotsstatus = "Driver: ";
		// The low nibble describes the driver slot and the high nibble the co-driver slot. The
		// mask is applied after the byte is widened, so the shifted value stays in 0..15 even when
		// the top bit is set.
		int driver = status & 0x0000000f;
		int codriver = (status & 0x000000f0) >> 4;

		// Only nibble values 0..4 add text, and the " | Co-Driver: " separator is appended inside
		// these cases, so a driver nibble of 5..15 leaves it out. Example: 0x21 gives "Driver: a
		// driver card is inserted | Co-Driver: a workshop card is inserted".
		switch(driver) {
			case 0:
				slotsstatus = slotsstatus + "no card inserted | Co-Driver: ";
				break;
			case 1:
				slotsstatus = slotsstatus + "a driver card is inserted | Co-Driver: ";
				break;
			case 2:
				slotsstatus = slotsstatus + "a workshop card is inserted | Co-Driver: ";
				break;
			case 3:
				slotsstatus = slotsstatus + "a control card is inserted | Co-Driver: ";
				break;
			case 4:
				slotsstatus = slotsstatus + "a company card is inserted | Co-Driver: ";
				break;
		}

		switch(codriver) {
			case 0:
				slotsstatus = slotsstatus + "no card inserted";
				break;
			case 1:
				slotsstatus = slotsstatus + "a driver card is inserted";
				break;
			case 2:
				slotsstatus = slotsstatus + "a workshop card is inserted";
				break;
			case 3:
				slotsstatus = slotsstatus + "a control card is inserted";
				break;
			case 4:
				slotsstatus = slotsstatus + "a company card is inserted";
				break;
		}
		return slotsstatus;
	}
	
	/**
	 * Decodes a two-byte big-endian field and needs at least two bytes. In the first byte, bit 7
	 * picks the slot, bit 6 the driving status, bit 5 the card status and bits 4..3 the activity.
	 * Bits 2..0 of the first byte and all of the second form an 11-bit time of change in 0..2047.
	 * Example: 0x18 0x3C gives DRIVER, INSERTED, SINGLE, DRIVING and time 60.
	 */
	public static ActivityChangeInfo getVuActivityDailyRecord(byte[] activityStatus) {
		
		ActivityChangeInfo activityChangeInfo = new ActivityChangeInfo();
				
		//raw activity change info
		int timeOfChange = byteArrayToInt(activityStatus, 2);
		// The whole 16-bit value is kept as the raw field before it is split into parts.
		activityChangeInfo.setActivityChangeInfo(timeOfChange);
		
		//slot
		boolean bit = (activityStatus[0] & 0x80) == 0;
		activityChangeInfo.setSlot(bit ? "DRIVER" : "CO-DRIVER");
		
		//card status
		boolean cardInserted = (activityStatus[0] & 0x20) == 0;
		activityChangeInfo.setCardStatus(cardInserted ? "INSERTED" : "NOT INSERTED");
		
		//driving status
		bit = (activityStatus[0] & 0x40) == 0;
		// The same bit 6 is read differently depending on bit 5: with a card inserted it selects
		// SINGLE or CREW, without one it selects UNKNOWN or KNOWN.
		if(cardInserted) {
			activityChangeInfo.setDrivingStatus(bit ? "SINGLE" : "CREW");
		} else {
			activityChangeInfo.setDrivingStatus(bit ? "UNKNOWN" : "KNOWN");
		}
		
		//activity
		int status = (activityStatus[0] & 0x18) >> 3;
		
		// Two bits give exactly four values, so every case is covered and an activity is always
		// set.
		switch(status) {
		case 0:
			activityChangeInfo.setActivity("BREAK/REST");
			break;
		case 1:
			activityChangeInfo.setActivity("AVAILABILITY");
			break;
		case 2:
			activityChangeInfo.setActivity("WORK");
			break;
		case 3:
			activityChangeInfo.setActivity("DRIVING");
			break;
		}
				
		//time of change
		timeOfChange = ((activityStatus[0] & 0x07) << 8);
		timeOfChange |= activityStatus[1] & 0xff;
		
		activityChangeInfo.setTimeOfChange(timeOfChange);
		
		return activityChangeInfo;
	}
	
	public static String getManufacturer(byte ic) {
		
		String manufacturer = "";
		// The byte is masked so codes from 0x80 up can match their cases; any unlisted code gives
		// "Reserved value".
		int intic = ic & 0x000000ff;
		switch(intic) {
			case 0x00:
				manufacturer = "No information available";
				break;
			case 0x10:
				manufacturer = "ACTIA";
				break;
			case 0x40:
				manufacturer = "Giesecke & Devrient GmbH";
				break;
			case 0x41:
				manufacturer = "GEM plus";
				break;
			case 0x80:
				manufacturer = "OSCARD";
				break;
			case 0xa0:
				manufacturer = "SETEC";
				break;
			case 0xa1:
				manufacturer = "SIEMENS VDO";
				break;
			case 0xa2:
				manufacturer = "STONERIDGE";
				break;
			case 0xaa:
				manufacturer = "TACHOCONTROL";
				break;
			default:
				manufacturer = "Reserved value";
				break;
				
		}	
		
		return manufacturer;
	}
	
	public static String getManualInputFlag(byte inputFlag) {
		
		// Only zero means no entry; any other value, including negative bytes, gives
		// "manualEntries".
		return (inputFlag == 0) ? "noEntry" : "manualEntries";
		
	}
	
	public static String getCardSlotNumber(byte slot) {
		
		// Zero is the driver slot and any other value the co-driver slot.
		return (slot == 0) ? "driverSlot" : "co-driverSlot";
		
	}
	
	public static String getWorkPeriod(byte period) {
		
		String workPeriod;
		
		// Values 0..5 are listed; anything else, including negative bytes, gives "RFU".
		switch(period) {
			case 0:
				workPeriod = "Begin, related time card insertion time or time of entry";
				break;
			case 1:
				workPeriod = "End, related time card withdrawal time or time of entry";
				break;
			case 2:
				workPeriod = "Begin, related time manually entered (start time)";
				break;
			case 3:
				workPeriod = "End, related time manually entered (end of work period)";
				break;
			case 4:
				workPeriod = "Begin, related time assumed by VU";
				break;
			case 5:
				workPeriod = "End, related time assumed by VU";
				break;
			default:
				workPeriod =  "RFU";
				break;
		}
		return workPeriod;
		
	}
	
	public static String getConditionType(byte type) {
		
		String conditionType;
		
		// Only 0x01..0x03 are named; every other byte gives "RFU".
		switch (type) {
			case 0x01: conditionType = "Out of scope - Begin"; break;
			case 0x02: conditionType = "Out of scope - End"; break;
			case 0x03: conditionType = "Ferry/Train crossing"; break;
			default: conditionType = "RFU"; break;			
		}
		
		return conditionType;
		
	}
	
	/**
	 * Formats a UTC time with the given pattern, or "yyyy-MM-dd HH:mm" when pattern is null.
	 * Example: 86400 with inSeconds true becomes 86400000 ms and formats as "1970-01-02 00:00".
	 */
	public static String epochToString(long epochTime, String pattern, boolean inSeconds) {
		
		if(pattern == null) {
			pattern = "yyyy-MM-dd HH:mm";
		}
		
		if(inSeconds) {
			epochTime = epochTime * 1000;
		}
		
		Calendar calendar = Calendar.getInstance();
		// The calendar and the formatter are both set to UTC, so the output does not depend on the
		// server's default zone.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(epochTime);
		
		String date = "-";
		
		// A time of exactly zero is treated as no value and returns "-"; the test is made after
		// the seconds-to-milliseconds conversion, which leaves zero unchanged.
		if(epochTime != 0) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = formatter.format(calendar.getTime());
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		return date;
	}
	
/**
 * Returns 1 when the first two bytes are 76 01 or 76 21, and 0 for 76 followed by anything other
 * than 06. Otherwise the header must be 00 02, either at the start or right after 76 06, before
 * the block search starts. Any other start returns 0.
 */
public static byte getFileType(String path, String filename) throws IOException {
		
		try (FileInputStream in = new FileInputStream(path)) {
		
			byte[] tlvInf = new byte[2];
			byte[] tlvVal = new byte[5];
			byte[] bt = new byte[1];

			in.read(tlvInf);
			if (tlvInf[0] == 0x76) { //Check if SM
				if(tlvInf[1] == 0x01 ){
					in.close();
					return 1;
				} else if (tlvInf[1] == 0x21) {
					in.close();
					return 1;
				} else if (tlvInf[1] != 0x06) {
					return 0;
				}
				
				in.read(tlvInf); // the card file follows the 76 06 header: read its first file identifier
			}
			
			
			if (tlvInf[1] == 0x02 && tlvInf[0] == 0x00) { //Else read a File
				// After the 00 02 header, 28 bytes are skipped to reach the sequence of 5-byte
				// block headers scanned below.
				in.skip(28);
				// The loop ends and 0 is returned when no more bytes are available before a 05 01
				// block is found.
				while (in.available() > 0) {
					in.read(tlvVal);
					if (tlvVal[0] == 0x05 && tlvVal[1] == 0x01) { // this block tells whether it is a driver or company file
						in.read(bt);
						
						if (bt[0] == 0x01) {
							in.close();
							return 2;
			/* DRIVER FILE */

						} else if (bt[0] == 0x02){
							in.close();
							return 3;
			/* COMPANY FILE */
						} else {
							in.close();
							return 0;
			/* UNKNOWN FILE */
						}

					} else {
						// Bytes 3 and 4 of a block header give the body length big-endian, e.g.
						// 0x01 0x2C skips 300 bytes, which lands on the next block header.
						in.skip(
								((int) tlvVal[3] & 0xff ) * 256 + 
								((int) tlvVal[4] & 0xff)
								);
					}

				}
				
			}
			
			return 0;
		}
	}

	/**
	 * Each infraction code has a fixed long value; unknown codes return 0, e.g. "15/4a" is
	 * described by getShortDesc but gets 0 here. A null code throws NullPointerException because a
	 * String switch calls hashCode.
	 */
	public static long getNorm(String infractionCode) {
		
		long norm = 0;
		
		switch(infractionCode) {
		case "561/6.1a":
			norm = 36000;; break;
		case "561/6.1b":
			norm = 32400;; break;
		case "561/6.2":
			norm = 201600;; break;
		case "561/6.3":
			norm = 324000;; break;
		case "561/7.0":
			norm = 16200;; break;
		case "561/8.2":
			norm = 32400;; break;
		case "561/8.2a":
			norm = 39600;; break;
		case "561/8.2b":
			norm = 32400; break;
		case "561/8.2c":
			norm = 32400; break;
		case "561/8.4":
			norm = 39600; break;
		case "561/8.6b":
			norm = 162000; break;
		case "561/8.6a":
			norm = 162000; break;
		}
		return norm;
	}
	
	public static String getShortDesc(String infractionCode) {
		
		String shortDesc = "";
		
		// The codes only partly overlap with getNorm: "561/8.2a", "561/8.2b" and "561/8.2c" have
		// norms but give "notImplemented" here. A null code throws NullPointerException.
		switch(infractionCode) {
			case "561/6.1a":
				shortDesc = "driving>10h"; break;
			case "561/6.1b":
				shortDesc = "extendedDriveInWeek>2"; break;
			case "561/6.2":
				shortDesc = "weekDrive>56h"; break;
			case "561/6.3":
				shortDesc = "2weekDrive>90h"; break;
			case "561/7.0":
				shortDesc = "continuousDrive>4h30m"; break;
			case "561/8.2":
				shortDesc = "dailyRest<9h"; break;
			case "561/8.4":
				shortDesc = "reducedRestInWeek>3"; break;
			case "561/8.6b":
				shortDesc = "weeklyRestLateBegin"; break;
			case "561/8.6a":
				shortDesc = "<Regular+reducedRest"; break;
			case "561/8.6c":
				shortDesc = "failedToCompensate"; break;
			case "15/4a":
				shortDesc = "weeklyWorkAverage>48h"; break;
			case "15/4b":
				shortDesc = "weeklyWork>60h"; break;
			case "15/5":
				shortDesc = "workWithoutBreak>6h"; break;
			case "15/7":
				shortDesc = "dailyWorkIfNight>10h"; break;
			default:
				shortDesc = "notImplemented"; break;			
		}
		
		return shortDesc;
	}
	
/**
 * Each pair of characters becomes one byte, high nibble first, e.g. "1aFF" gives {0x1A, (byte)
 * 0xFF}. The string must have an even length, because the loop reads charAt(i + 1) for each pair.
 */
public static byte[] hexStringToByteArray(String s) {
		
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
		    data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                         + Character.digit(s.charAt(i+1), 16));
		}
		return data;

	}

public static int id = 0;

	public GeneralHelper() { }

	/**
	 * Uses the current time in the default zone. add clamps a late day to the end of a shorter
	 * month before it is set to day 1, so the result is always the first of next month, keeping
	 * the current time of day.
	 */
	public static Date firstOfNextMonth() {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, 1);

		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

		return calendar.getTime();

	}

	public static Date daysAddedDate(Date date, int days) {

		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		// Adding to DAY_OF_YEAR carries across year boundaries, and a negative count moves
		// backwards; the input Date is not changed.
		calendar.add(Calendar.DAY_OF_YEAR, days);

		return calendar.getTime();

	}

	/**
	 * Removes later elements equal to an earlier one in place and keeps the first occurrence, e.g.
	 * [a, b, a, a] becomes [a, b]. The list must support remove, and a null at position i throws
	 * NullPointerException when equals is called on it.
	 */
	public static void removeDuplicates(List<?> list) {
		int i, j, n;

		n = list.size();

		for (i = 0; i < n; i++) {
			for (j = i + 1; j < n; j++) {
				if (list.get(i).equals(list.get(j))) {
					// Removing shifts later elements left, so j is stepped back and n reduced to
					// check the element that moved into slot j.
					list.remove(j--);
					n--;
				}
			}
		}
	}

	public static String makeRand(int minlength, int maxlength, boolean uppercase, boolean special, boolean other) {

		String key = "";
		// The character set always has lowercase letters; the flags append uppercase letters,
		// digits and symbols, each only when it is set.
		String set = "abcdefghijklmnopqrstuvwxyz";
		Random rand = new SecureRandom();
		int len;

		if(uppercase) {set += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";}
		if(other) {set += "0123456789";}
		if(special) {set += "~@#$%^*()_+-={}|][";}

		// nextInt excludes its bound, so the length is at least the smaller limit and below the
		// larger one, e.g. 8 and 12 give 8..11. Equal limits give that exact length, and the order
		// of the two limits does not matter.
		if(minlength < maxlength) {
			len = rand.nextInt(maxlength-minlength)+minlength;
		} else if(minlength == maxlength) {
			len = minlength;
		} else {
			len = rand.nextInt(minlength-maxlength)+maxlength;
		}

		for(int i=0; i < len; i++) {
			int pos = rand.nextInt(set.length());
			key += set.charAt(pos);
		}
		return key;
	}
	
	 
	 /**
	  * Hashes salt + text + salt using the platform default charset and returns 32 lowercase hex
	  * characters; any exception yields an empty string.
	  */
	 public static String md5(String text, String salt) {
		 MessageDigest messageDigest = null;
		 
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			byte[] messageDigestMD5 = messageDigest.digest((salt+text+salt).getBytes());
		    // The signum of 1 makes the digest a positive number, so the hex string never starts
		    // with a minus sign, but leading zero bytes are dropped and are added back by the
		    // padding below.
		    BigInteger number = new BigInteger(1, messageDigestMD5);
		    String hashtext = number.toString(16);
		    // zero pad to the full 32 chars
		    while (hashtext.length() < 32 ){
		      hashtext = "0"+hashtext;
		    }
		    return hashtext;
		} catch (Exception e) {
			return "";
		}	    
	   }

	/**
	 * Builds a 365-character string of 'X', one character per day, matching the day-per-character
	 * layout read by getMonthlyUsageBasedOnCharacterCache.
	 */
	public static String gimme365Xes() {
		String s = "";

		for (int i = 0; i < 365; i++) {
			s += "X";
		}

		return s;
	}

	/**
	 * Reads lastYear as one character per day, newest first. The current month takes one character
	 * for each day before today, then each of the 11 previous months takes as many as it has days.
	 * Each slice is stored reversed under "month1".."month12". A string shorter than the total
	 * throws StringIndexOutOfBoundsException.
	 */
	public static HashMap<String, Object> getMonthlyUsageBasedOnCharacterCache(String lastYear){
		HashMap<String, Object> payload = new HashMap<String, Object>();
		Calendar cal = Calendar.getInstance();
		String cumulative = "";

		// On day 5, the four leading characters "abcd" are moved into month1 as "dcba", because
		// each one is put in front of the previous ones.
		for(int  day = 1; day < cal.get(Calendar.DAY_OF_MONTH); day++) {
			cumulative = lastYear.charAt(0) + cumulative;
			lastYear = lastYear.substring(1); 
		}
		payload.put("month1", cumulative);
		for (int i = 2; i <= 12; i++) {

			// Stepping the calendar back one month before getActualMaximum gives the length of the
			// month being filled, e.g. 29 for a leap February.
			cal.add(Calendar.MONTH, -1);
			int daysInMo = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			payload.put("month"+i, getMonth(daysInMo, lastYear));			
			// getMonth does not consume its input, so the same number of characters is cut off
			// here before the next month is read.
			lastYear = lastYear.substring(daysInMo);
		}

		return payload;
	}

	/**
	 * Returns the first daysInMo characters in reverse order; it needs at least that many
	 * characters and leaves the caller's string unchanged.
	 */
	private static String getMonth(int daysInMo,String lastYear) {
		String monthResult = "";
		for(int  day = 0; day < daysInMo; day++) {
			monthResult = lastYear.charAt(0) + monthResult;
			lastYear = lastYear.substring(1); 
		}

		return monthResult;
	}

}
