/*
 * Holds the program's enumerations as static nested types of one class, so callers reach each as
 * Enums.Name. Most of them pair every constant with a fixed int, byte or string code, read back
 * through a getter or a public field. Five carry no number or string: NotificationBodyParam,
 * NotificationSeverity, NotificationBroadcastType, NotificationType and ProgressState.
 * NotificationType builds on two of the others, tying each notification kind to a severity and a
 * broadcast scope. A few enums add methods that turn a code back into a constant or a label, and
 * TerminalType derives a name from a handler number plus an address prefix.
 */
package com.norsazo.tachosafe.api;

public class Enums {


	public enum NotificationBodyParam {
		VIN,
		NUMBER_OF_ELEMENTS;
	}



	public enum NotificationSeverity {
		INFO,
		WARNING,
		ERROR;
	}



	public enum NotificationBroadcastType {
		USER_AND_CLIENT_ADMINS,
		ONLY_CLIENT_ADMINS,
		ALL_USER;
	}



	/**
	 * Each kind's severity and broadcast scope are fixed in its constant declaration and held in
	 * final fields, so they never change at runtime; for example DRIVER_CARD_EXPIRED yields ERROR
	 * and USER_AND_CLIENT_ADMINS.
	 */
	public enum NotificationType {
		
		GENERAL(NotificationSeverity.INFO, NotificationBroadcastType.ALL_USER),
		RELEASE(NotificationSeverity.INFO, NotificationBroadcastType.ALL_USER),
		DRIVER_CARD_EXPIRATION(NotificationSeverity.WARNING, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		TACHOGRAPH_EXPIRATION(NotificationSeverity.WARNING, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		DRIVER_CARD_EXPIRED(NotificationSeverity.ERROR, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		TACHOGRAPH_EXPIRED(NotificationSeverity.ERROR, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		DRIVER_CARD_UPLOAD(NotificationSeverity.INFO, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		TACHOGRAPH_UPLOAD(NotificationSeverity.INFO, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		DRIVER_CARD_UPLOAD_FAILED(NotificationSeverity.ERROR, NotificationBroadcastType.USER_AND_CLIENT_ADMINS),
		TACHOGRAPH_UPLOAD_FAILED(NotificationSeverity.ERROR, NotificationBroadcastType.USER_AND_CLIENT_ADMINS);
		
		private final NotificationSeverity severity;
		public NotificationSeverity getSeverity() { return severity; }

		private final NotificationBroadcastType notificationBroadcastType;
		public NotificationBroadcastType getNotificationBroadcastType() { return notificationBroadcastType; }

		NotificationType(NotificationSeverity severity, NotificationBroadcastType notificationBroadcastType){
			this.severity = severity;
			this.notificationBroadcastType = notificationBroadcastType;
		}
		
	}

	/**
	 * Carries the same byte values as Constants.TACHO_DOWNLOAD, DRIVER_CARD and WORKSHOP_CARD
	 * (0x01 to 0x03); no constant here matches Constants.OTHER's 0x00.
	 */
	public enum UploadedFilesFileTypeEnum {

		VEHICLE((byte) 0x01),
		DRIVER((byte) 0x02),
		WORKSHOP((byte) 0x03);

		private final byte code;

		UploadedFilesFileTypeEnum(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}
	}

	public enum DriverStatement {
		SICK(0),
		ANNUAL_LEAVE(1),
		REST(2),
		DRIVE(3),
		WORK(4),
		AVAILABLE(5);
		
	    /**
	     * Read directly as a public field; this enum has no getter.
	     */
	    public int value;

		/**
		 * The Integer parameter receives the int literals by autoboxing and is unboxed on
		 * assignment to the int field.
		 */
		DriverStatement(Integer VALUE) {
	    	this.value = VALUE;
	    }
	}
	
	public enum TypeOfActivity {
		AVAILABLE(0x00),
		DRIVING(0x01),
		WORK(0x02),
		REST(0x03),
		/**
		 * Code 0x04 has no constant in this enum.
		 */
		NONE(0x05);

		private final int value;

		TypeOfActivity(int value) { this.value = value; }
		
		public int getValue() { return value; }
		
		/**
		 * Maps through the numeric code rather than the constant, and some labels differ from the
		 * names: AVAILABLE (0) gives "AVAILABILITY". NONE's code 5 matches no case and falls
		 * through to the final return.
		 */
		public String getStringValue() {
			switch(this.value) {
			case 0: return "AVAILABILITY";
			case 1: return "DRIVING";
			case 2: return "WORK";
			case 3: return "BREK/REST";
			}
			return "NONE";
		}

		
	}
	
	public enum VerificationStatus {
		NEVER_VERIFIED(0),
		OUT_OF_VERIFICATION_INTERVAL(1),
		IS_IN_VERIFICATION_INTERVAL(2),
		IS_IN_7_DAY(3),
		HAVE_TO_VERIFY(4);
		
	    private final int value;
	    VerificationStatus(int value) { this.value = value; }
	    public int getValue() { return value; }
	    /**
	     * Every declared code has a case returning the constant's own name, so the empty-string
	     * return is not reached by any constant of this enum.
	     */
	    public String getStringValue() {
			switch(this.value) {
			case 0: return "NEVER_VERIFIED";
			case 1: return "OUT_OF_VERIFICATION_INTERVAL";
			case 2: return "IS_IN_VERIFICATION_INTERVAL";
			case 3: return "IS_IN_7_DAY";
			case 4: return "HAVE_TO_VERIFY";
			}
			return "";
		}
	}

	public enum TypeOfDay {
		NOT_DOWNLOADED("ND"),
		NO_ACTIVITY("X"),
		REST("B"),
		WORK("W"),
		DRIVE("D");

	    private final String value;
	    TypeOfDay(String value) { this.value = value; }
	    public String getValue() { return value; }
	}
	
	public enum DriverSlot {
		DRIVER(0), 
		CODRIVER(1),
		NONE(2);
		
		private final int value;  
		DriverSlot(int value) { this.value = value; }
		public int getValue() { return value; }
	}
	
	public enum InfringementType{
		MINOR("MI"),
		SERIOUS("SI"),
		VERY_SERIOUS("VSI"),
		NONE("NONE");
		
		private final String value;		
		InfringementType(String v){this.value=v;}  
		public String getValue(){return value;}
	}
	
	public enum CardStatus {
		INSERTED(0x00),
		NOT_INSERTED(0x01),
		NONE(0x02);

		private final int value;
		CardStatus(int value) { this.value = value; }
		public int getValue() { return value; }
		/**
		 * Each code from 0x00 to 0x02 has its own case, so the trailing "NONE" return is not
		 * reached by a declared constant. NOT_INSERTED yields "NOT INSERTED", with a space.
		 */
		public String getStringValue() {
			switch(this.value) {
			case 0x00 : return "INSERTED";
			case 0x01 : return "NOT INSERTED";
			case 0x02 : return "NONE";
			}
			return "NONE";
		}
	}

	public enum Colour {
		YELLOW(0x00),
		BLUE(0x01),
		NONE(0x02);

		private final int value;
		Colour(int value) { this.value = value; }
		public int getValue() { return value; }
		/**
		 * Turns a code back into a constant. Any input outside 0x00 to 0x02, such as 7 or -1,
		 * falls to default and gives NONE, the same result as 0x02.
		 */
		public static Colour getColour(int input) {
			switch(input) {
			case 0x00 : return Colour.YELLOW;
			case 0x01 : return Colour.BLUE;
			case 0x02 : return Colour.NONE;
			default : return Colour.NONE;
			}
		}
	}
	
	/**
	 * Shares codes 0x00 to 0x02 and 0x04 with FinalActivityIndex, where 0x03 is CARD_EXTRACTION
	 * instead of CARD_INSERTION. The numbering differs from the other activity enums: DRIVING is
	 * 0x00 here, 0x01 in TypeOfActivity and 0x03 in CalcIntoWorkIndex. A code therefore can't be
	 * passed between these enums unchanged.
	 */
	public enum InitialActivityIndex{
		DRIVING(0x00),
		WORK(0x01),
		AVAILABLE(0x02),
		CARD_INSERTION(0x03),
		REST(0x04);
		
		private final int value;		
		InitialActivityIndex(int v){this.value=v;}  
		public int getValue(){return value;}
	}
	
	public enum FinalActivityIndex{
		DRIVING(0x00),
		WORK(0x01),
		AVAILABLE(0x02),
		CARD_EXTRACTION(0x03),
		REST(0x04);
		
		private final int value;		
		FinalActivityIndex(int v){this.value=v;}  
		public int getValue(){return value;}
	}
	
	public enum CalcIntoWorkIndex{
		WORK(0x00),
		AVAILABLE(0x01),
		REST(0x02),
		DRIVING(0x03);
		
		private final int value;		
		CalcIntoWorkIndex(int v){this.value=v;}  
		public int getValue(){return value;}
	}
	
	public enum FlatRateIndex{
		NONE(0x00),
		ADDITION(0x01),
		SUBTRACTION(0x02);
		
		private final int value;		
		FlatRateIndex(int v){this.value=v;}  
		public int getValue(){return value;}
	}
	
	public enum EntityStatus{
		INACTIVE(0x00),
		ACTIVE(0x01),
		SUSPENDED(0x02),
		WAITING_FOR_3RD_PARTY_SERVICE(0x03),
		RETIRED(0x04);
		

		 private final int value;  

		  EntityStatus(int v) { value = v; }  

		  public int getValue() { return value; }  

		  /**
		   * Unknown codes return null rather than a fallback constant; for example
		   * getEntityStatus(5) is null, so callers must check before dereferencing. getEntityType
		   * below falls back to NONE instead.
		   */
		  public static EntityStatus getEntityStatus(int v) {
		       switch(v) {  
		       case 0x00 : return EntityStatus.INACTIVE;  
		       case 0x01 : return EntityStatus.ACTIVE;  
		       case 0x02 : return EntityStatus.SUSPENDED;  
		       case 0x03 : return EntityStatus.WAITING_FOR_3RD_PARTY_SERVICE;  
		       case 0x04 : return EntityStatus.RETIRED;  
		       }  
		       return null;
			
		}
	}
	
	public enum EntityType{
		CLIENT(0x00),
		USER(0x01),
		DRIVER(0x02),
		VEHICLE(0x03),
		DEVICE(0x04),
		TERMINAL(0x05),
		NONE(0x06);
		
		

		 private final int value;  

		  EntityType(int v) { value = v; }  

		  public int getValue() { return value; }  

		  /**
		   * Code 0x06 has no case, yet it still yields NONE through the fallback, as does any
		   * unknown code such as 9.
		   */
		  public static EntityType getEntityType(int v) {
		       switch(v) {  
		       case 0x00 : return EntityType.CLIENT;  
		       case 0x01 : return EntityType.USER;  
		       case 0x02 : return EntityType.DRIVER;  
		       case 0x03 : return EntityType.VEHICLE;  
		       case 0x04 : return EntityType.DEVICE;  
		       case 0x05 : return EntityType.TERMINAL;  
		       }  
		       return EntityType.NONE;
			
		}

	}

	/**
	 * Codes start at 1, not 0, and are exposed only through the public field.
	 */
	public enum DriverStatus {
		FOCUS(1),
		LIVE(2),
		ACTIVE(3),
		INACTIVE(4),
		OUTDATED(5),
		ANCIENT(6),
		RETIRED(7);

		public int value;

		DriverStatus(int Value) {
			this.value = Value;
		}
	}

	public enum ProgressState {
		IN_PROGRESS,
		UPLOADED,
		NEW;
	}

	/**
	 * Codes run without gaps from 0x01 to 0x0e.
	 */
	public enum ReportType {
		EXPENSE(0x01),
		DRIVER_INFORMATION(0x02),
		VEHICLE_INFORMATION(0x03),
		VIOLATIONS(0x04),
		INFRINGEMENTS(0x05),
		VEHICLE_DATAMATCH(0x06),
		DRIVER_DATAMATCH(0x07),
		VEHICLE_DAILYCHART(0x08),
		VEHICLE_WEEKLYOVERVIEW(0x09),
		DRIVER_DETAILS(0x0a),
		DRIVER_DAILYCHART(0x0b),
		DRIVER_CHECKLIST(0x0c),
		DRIVER_WEEKLYOVERVIEW(0x0d),
		NFC(0x0e);

		public int value;

		ReportType(int Value) {
			this.value = Value;
		}
	}
	
	public enum VehicleStatusEnum {
		ACTIVE(0x01),
		INACTIVE(0x02),
		DELETED(0x03);

		public int value;

		VehicleStatusEnum(int Value) {
			this.value = Value;
		}
	}
	
	/**
	 * Codes 0x08 and 0x09 are skipped; 0x0a and 0x0b follow 0x07.
	 */
	public enum TerminalType {
		T_GPRS1				(0x01),
		T_WIFI				(0x02),
		T_MRDD				(0x03),
		T_GPRS2				(0x04),
		T_MALUX				(0x05),
		T_ECOMOTIVE			(0x06),
		T_4G				(0x07),
		T_URDD2				(0x0a),
		T_GPRS3				(0x0b);
		
		private final int value;  
		TerminalType(int value) { this.value = value; } 
		
		public int getValue()   { return value; }  
		
		/**
		 * Returns a display name without the T_ prefix. Handler types with a fixed name return at
		 * once and ignore macAddress. Type 3 and any unlisted type read the address prefix, so a
		 * null macAddress there throws NullPointerException. Type 3 with no matching prefix and
		 * type 4 both break out to the final "GPRS2".
		 */
		public static String getTerminalType(int handlerType, String macAddress) {
			switch(handlerType) {
			case 1: 	return "GPRS1"; 
			case 2: 	return "WIFI";
			// TSDM is tested before TF. "URDD" has no TerminalType constant of its own.
			case 3:		if(macAddress.startsWith("TSDM")) return "URDD";
						else if(macAddress.startsWith("TF")) return "MRDD";
						else break;
			case 4: 	break;
			case 5: 	return "MALUX";
			case 6: 	return "ECOMOTIVE";
			case 7: 	return "4G";
			case 10: 	return "URDD2";
			case 11: 	return "GPRS3";
			// The order matters: "TSDM" is tested before "TS", because a TSDM address also starts
			// with TS and would otherwise come out as GPRS1. For example, handler 0 with "TSDM12"
			// gives URDD, and with "TS12" gives GPRS1.
			default: 	if(macAddress.startsWith("TG8")) return "GPRS2";
						else if(macAddress.startsWith("TSDM")) return "URDD";
						else if(macAddress.startsWith("TF")) return "MRDD";
						else if(macAddress.startsWith("TS")) return "GPRS1";
						else if(macAddress.startsWith("TU")) return "URDD2";
						else return "UNKNOWN TYPE";
			}
			return "GPRS2";
		}
		
	}



}
