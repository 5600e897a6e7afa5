/*
 * Shows a modal settings dialog for one terminal device, filled from a settings record held in a
 * byte array, and rebuilds a record of the same layout from what the user leaves in the controls.
 * The constructor maps the type byte to a Device_Type, decodes the record from the given offset
 * into fields and controls, and enables only the controls that type supports. It then shows
 * itself; because the dialog is modal, that call blocks until OK, Cancel or the window's close box
 * ends it. The caller then reads getReturnStatus() and, usually after RET_OK, getReturnData(). The
 * first three types use a 4-byte record of list indices and one flag byte; the other two use a
 * 21-byte record of 4-byte words and a packed flag word.
 */
package IxteNix;

import javax.swing.border.SoftBevelBorder;

/**
 * The dialog object also carries the result: its controls keep their values after doClose()
 * disposes the window, which is why getReturnData() can still read them after the constructor has
 * returned.
 */
public class TerminalSettings extends javax.swing.JDialog {
	/**
	 * Values of returnStatus; only the OK button produces RET_OK.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Stays RET_CANCEL unless a button calls doClose(), so closing the window from its frame
	 * counts as a cancel.
	 */
	private int returnStatus = RET_CANCEL;

	/**
	 * The number each constant carries is the code found in the type byte, not its ordinal. Both
	 * the constructor and getReturnData() choose the record layout from it: the first three
	 * constants use the 4-byte layout, DEVICE_GPRS_V2 and DEVICE_MALUX_VALID_START the 21-byte
	 * one.
	 */
	public enum Device_Type {
		DEVICE_LONG_RANGE(1),
		DEVICE_SHORT_RANGE(2),
		DEVICE_NO_RANGE(3),
		DEVICE_GPRS_V2(4),
		DEVICE_MALUX_VALID_START(5);
	    private final int value;
	    private Device_Type(int value) {
	        this.value = value;
	    }   
	    public int getValue() {
	        return value;
	    }
	    public static Device_Type fromId(byte b) {
	    	// Masking reads the byte as unsigned, so (byte) 0x85 is looked up as 133 rather than
	    	// -123.
	    	int id = b & 0xFF;
	    	// Linear search over the five constants; an id with no constant, such as 0 or 6, falls
	    	// through to null.
	    	for (Device_Type type : Device_Type.values()) {
	    		if (type.getValue() == id) {
	    			return type;
	    		}
	    	}
	    	return null;
	    }
	}
	
	/**
	 * Bit fields of the UART line-control word, the second 4-byte word of the 21-byte record: bits
	 * 0-1 word length, bit 2 stop bits, bit 3 parity enable, bits 4-5 parity kind. Example: 8 data
	 * bits, 1 stop bit and even parity give 0x03 | 0x00 | 0x08 | 0x10 = 0x1B.
	 */
	private final byte UART_LCR_WLEN_MASK = (byte) 0x03;
	private final byte UART_LCR_WLEN5 = (byte) 0x00;		/* 0b00000000 */
	private final byte UART_LCR_WLEN6 = (byte) 0x01;		/* 0b00000001 */
	private final byte UART_LCR_WLEN7 = (byte) 0x02;		/* 0b00000010 */
	private final byte UART_LCR_WLEN8 = (byte) 0x03;		/* 0b00000011 */
	private final byte UART_LCR_SBS_MASK = (byte) 0x04;
	private final byte UART_LCR_SBS_1BIT = (byte) 0x00;		/* 0b00000000 */
	private final byte UART_LCR_SBS_2BIT = (byte) 0x04;		/* 0b00000100 */
	private final byte UART_LCR_PARITY_EN = (byte) 0x08;	/* 0b00001000 */
	private final byte UART_LCR_PARITY_DIS = (byte) 0x00;	/* 0b00000000 */
	/**
	 * Odd parity has kind bits 00, the same value as "disabled"; only the enable bit set alongside
	 * it tells the two apart.
	 */
	private final byte UART_LCR_PARITY_ODD = (byte) 0x00;	/* 0b00000000 */
	private final byte UART_LCR_PARITY_EVEN = (byte) 0x10;	/* 0b00010000 */
	private final byte UART_LCR_PARITY_F_1 = (byte) 0x20;	/* 0b00100000 */
	private final byte UART_LCR_PARITY_F_0 = (byte) 0x30;	/* 0b00110000 */
	private final byte UART_LCR_BREAK_EN = (byte) 0x40;	/* 0b01000000 */
	private final byte UART_LCR_DLAB_EN = (byte) 0x80;		/* 0b10000000 */
	private final byte UART_LCR_BITMASK = (byte) 0xFF;
	/**
	 * Picks out the parity-kind bits 4-5; the constructor reads them only after checking the
	 * enable bit.
	 */
	private final byte UART_PARITY_BITMASK = (byte) 0x30;
	
	/**
	 * Null when fromId() found no matching code; getReturnData() then returns null.
	 */
	private final Device_Type type;
	
	/**
	 * For the three 4-byte types this and CanBaudrate hold list indices; for the two 21-byte types
	 * they hold actual rates.
	 */
	private int UartBaudrate;
	private int CanBaudrate;
	/**
	 * Only the 21-byte record has this second CAN rate; no control shows it, so it is kept here
	 * for getReturnData() to write back.
	 */
	private int Can2Baudrate;
	/**
	 * The boolean is* flags record which settings the current type supports. They start false,
	 * only the constructor's type switch sets them, and they then decide which controls are
	 * enabled, both in the constructor and in FrontDownloadjCheckBoxActionPerformed().
	 */
	private boolean isCan2Baudrate = false;
	private boolean FrontDownload;
	private boolean DownloadButton;
	private int CANAddress;
	private boolean FrontDownloadDetailedSpeed;
	private boolean isFrontDownloadDetailedSpeed = false;
	private int UartSettings;
	private boolean isUartSettings = false;
	private byte D8Type;
	private boolean isD8Type = false;
	private byte D8Send;
	private boolean isD8Send = false;
	private boolean DisplayStartup;
	private boolean isDisplayStartup = false;
	private byte FrontDownloadDaysOption;
	private boolean isFrontDownloadDaysOption = false;
	/**
	 * Decoded from a 9-bit field, so it ranges 0..511; the spinner accepts 1..511.
	 */
	private int FrontDownloadDays;
	private boolean isFrontDownloadDays = false;
	private boolean Roaming;
	private boolean isRoaming = false;
	private boolean KeepAlive;
	private boolean isKeepAlive = false;
	/**
	 * Decoded from a 6-bit field, so it ranges 0..63; the spinner accepts 1..63.
	 */
	private byte KeepAliveTime;
	private boolean isKeepAliveTime = false;
	private boolean RemoteDownloadOnFront;
	private boolean isRemoteDownloadOnFront = false;
	/**
	 * True only for the two 21-byte types; it makes both baud-rate combos editable so a typed rate
	 * can be sent back as a number.
	 */
	private boolean isUartCANEditable = false;
	private int bulk;

	/**
	 * data must hold the whole record from start: 4 bytes for the first three types, 21 for the
	 * other two; i walks through it. initComponents() has to run first because the type switch
	 * writes straight into the controls. The constructor returns only after the dialog has been
	 * closed.
	 */
	public TerminalSettings(java.awt.Frame parent, byte type, byte[] data, int start) {
		super(parent, true);
		initComponents();
		int i = start;
		this.type = Device_Type.fromId(type);
		switch (this.type) {
		// Layout: UART index, CAN index, flag byte, CAN address. Flag bits: 0 roaming, 1 front
		// download, 2-3 download button, 4 detailed speed. Example: flags 0x13 give roaming, front
		// download and detailed speed, with the download button off.
		case DEVICE_LONG_RANGE:
			isRoaming = true;
			isFrontDownloadDetailedSpeed = true;
			UartBaudrate = data[i++] & 0xFF;
			CanBaudrate = data[i++] & 0xFF;
			int temp = data[i++] & 0xFF;
			Roaming = ((temp & 0x01) == 0x01);
			FrontDownload = ((temp & 0x02) == 0x02);
			// The download button counts as on only when bits 2-3 read exactly 01; 0x08 and 0x0C
			// both mean off. getReturnData() writes back only 0x04, so bit 3 always leaves as 0.
			DownloadButton = ((temp & 0x0C) == 0x04);
			FrontDownloadDetailedSpeed = ((temp & 0x10) == 0x10);
			CANAddress = data[i++] & 0xFF;
			// The stored indices must fall within the lists built in initComponents(): 0..4 for
			// UART and 0..2 for CAN. JComboBox.setSelectedIndex throws IllegalArgumentException
			// for anything outside -1..size-1.
			UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
			CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
			RoamingjCheckBox.setSelected(Roaming);
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			DownloadButtonjCheckBox.setSelected(DownloadButton);
			FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
			CANAddressjSpinner.setValue(CANAddress);
			break;

		// Same four bytes as the long-range layout, but the flag byte has no roaming bit: bit 0
		// front download, bit 1 download button, bit 3 detailed speed. isRoaming stays false, so
		// the roaming checkbox stays disabled.
		case DEVICE_SHORT_RANGE:
			isFrontDownloadDetailedSpeed = true;
			UartBaudrate = data[i++] & 0xFF;
			CanBaudrate = data[i++] & 0xFF;
			temp = data[i++] & 0xFF;
			FrontDownload = ((temp & 0x01) == 0x01);
			DownloadButton = ((temp & 0x02) == 0x02);
			FrontDownloadDetailedSpeed = ((temp & 0x08) == 0x08);
			CANAddress = data[i++] & 0xFF;
			UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
			CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			DownloadButtonjCheckBox.setSelected(DownloadButton);
			FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
			CANAddressjSpinner.setValue(CANAddress);
			break;

		// This type has no detailed-speed bit. Front download and download button are shown but
		// locked, so getReturnData() writes them back exactly as decoded.
		case DEVICE_NO_RANGE:
			UartBaudrate = data[i++] & 0xFF;
			CanBaudrate = data[i++] & 0xFF;
			temp = data[i++] & 0xFF;
			FrontDownload = ((temp & 0x01) == 0x01);
			DownloadButton = ((temp & 0x02) == 0x02);
			CANAddress = data[i++] & 0xFF;
			UARTBaudratejComboBox.setSelectedIndex(UartBaudrate);
			CANBaudratejComboBox.setSelectedIndex(CanBaudrate);
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			DownloadButtonjCheckBox.setSelected(DownloadButton);
			CANAddressjSpinner.setValue(CANAddress);
			FrontDownloadjCheckBox.setEnabled(false);
			DownloadButtonjCheckBox.setEnabled(false);
			break;

		// Both 21-byte types share the record layout and nearly all enable flags;
		// DEVICE_MALUX_VALID_START also unlocks the UART line settings and the startup-text
		// option.
		case DEVICE_GPRS_V2:
		case DEVICE_MALUX_VALID_START:
			isCan2Baudrate = true;
			isFrontDownloadDetailedSpeed = true;
			isD8Type = true;
			isD8Send = true;
			isFrontDownloadDaysOption = true;
			isFrontDownloadDays = true;
			isRoaming = true;
			isKeepAlive = true;
			isKeepAliveTime = true;
			isUartCANEditable = true;

			if (this.type == Device_Type.DEVICE_MALUX_VALID_START) {
				isUartSettings = true;
				isDisplayStartup = true;
			}

			// Newer layout is four 4-byte words (UART baud, UART line-control settings, CAN baud,
			// second CAN baud), then a 4-byte flag word, then one CAN address byte, 21 bytes in
			// all. Here the baud rates are actual rates, not list indices. Every word is most
			// significant byte first, as getReturnData() writes it.
			UartBaudrate = (int) Globals.ReadLongFromArrayLE(data, i);
			i += 4;
			UartSettings = (int) Globals.ReadLongFromArrayLE(data, i);
			i += 4;
			CanBaudrate = (int) Globals.ReadLongFromArrayLE(data, i);
			i += 4;
			Can2Baudrate = (int) Globals.ReadLongFromArrayLE(data, i);
			i += 4;
			// Flag word bits: 0 front download, 1 download button, 2-4 D8 index, 5-7 D8 send
			// index, 8 startup text, 9 detailed speed, 10-11 days option, 13-21 days, 22 roaming,
			// 23 keep alive, 24-29 keep-alive time, 30 remote download on front. Example
			// 0x0A83C005: front download on, D8 index 1, days (0x83C005 >> 13) & 0x1FF = 30, keep
			// alive on, time 0x0A = 10, roaming off.
			temp = (int) Globals.ReadLongFromArrayLE(data, i);
			i += 4;
			FrontDownload = ((temp & 0x01) == 0x01);
			DownloadButton = ((temp & 0x02) == 0x02);
			D8Type = (byte) ((temp >> 2) & 0x07);
			D8Send = (byte) ((temp >> 5) & 0x07);
			DisplayStartup = ((temp & 0x100) == 0x100);
			FrontDownloadDetailedSpeed = ((temp & 0x200) == 0x200);
			// Two bits can hold 0..3, but the days-option list has three entries, so only 0..2 can
			// be selected.
			FrontDownloadDaysOption = (byte) ((temp >> 10) & 0x03);
			FrontDownloadDays = (temp >> 13) & 0x01FF;
			Roaming = ((temp & 0x400000) == 0x400000);
			KeepAlive = ((temp & 0x800000) == 0x800000);
			KeepAliveTime = (byte) ((temp >> 24) & 0x3F);
			RemoteDownloadOnFront = ((temp & 0x40000000) == 0x40000000);
			// The CAN address is the single byte after the five words, at offset start + 20.
			CANAddress = data[i++] & 0xFF;
			// Word length comes from bits 0-1: 0 means 5 bits, 1 means 6, 2 means 7 and 3 means 8.
			switch (UartSettings & UART_LCR_WLEN_MASK) {
			case UART_LCR_WLEN5:
				UARTDatajSpinner.setValue(5);
				break;

			case UART_LCR_WLEN6:
				UARTDatajSpinner.setValue(6);
				break;

			case UART_LCR_WLEN7:
				UARTDatajSpinner.setValue(7);
				break;

			case UART_LCR_WLEN8:
			default:
				UARTDatajSpinner.setValue(8);
				break;
			}

			// Bit 2 set means two stop bits; clear means one.
			switch (UartSettings & UART_LCR_SBS_MASK) {
			case UART_LCR_SBS_2BIT:
				UARTStopBitsjSpinner.setValue(2);
				break;

			case UART_LCR_SBS_1BIT:
			default:
				UARTStopBitsjSpinner.setValue(1);
				break;
			}

			// The kind bits count only when the enable bit is set; otherwise the parity is None.
			// Kinds map onto the list order None, Even, Odd, Mark, Space: 0x00 gives Odd (2), 0x10
			// Even (1), 0x20 Mark (3), 0x30 Space (4). Example 0x1B: the enable bit is set and
			// 0x1B & 0x30 = 0x10, so Even is selected.
			if ((UartSettings & UART_LCR_PARITY_EN) == UART_LCR_PARITY_EN) {
				switch (UartSettings & UART_PARITY_BITMASK) {
				case UART_LCR_PARITY_ODD:
					UARTParityjComboBox.setSelectedIndex(2);
					break;

				case UART_LCR_PARITY_EVEN:
					UARTParityjComboBox.setSelectedIndex(1);
					break;

				case UART_LCR_PARITY_F_1:
					UARTParityjComboBox.setSelectedIndex(3);
					break;

				case UART_LCR_PARITY_F_0:
					UARTParityjComboBox.setSelectedIndex(4);
					break;

				default:
					UARTParityjComboBox.setSelectedIndex(0);
					break;
				}
			} else {
				UARTParityjComboBox.setSelectedIndex(0);
			}

			// The combos hold the rates as text. Their models take a rate outside the list too, which
			// the combos, not yet editable here, would refuse.
			CANBaudratejComboBox.getModel().setSelectedItem(String.valueOf(CanBaudrate));
			CANAddressjSpinner.setValue(CANAddress);
			UARTBaudratejComboBox.getModel().setSelectedItem(String.valueOf(UartBaudrate));
			FrontDownloadjCheckBox.setSelected(FrontDownload);
			// The index must be 0..2 to match the three entries in the days-option list.
			FrontDownloadDaysOptionjComboBox.setSelectedIndex(FrontDownloadDaysOption);
			FrontDownloadDaysjSpinner.setValue(FrontDownloadDays);
			FrontDownloadDetailedSpeedjCheckBox.setSelected(FrontDownloadDetailedSpeed);
			RoamingjCheckBox.setSelected(Roaming);
			DownloadButtonjCheckBox.setSelected(DownloadButton);
			DisplayStartupTextjCheckBox.setSelected(DisplayStartup);
			KeepAlivejCheckBox.setSelected(KeepAlive);
			// Converted to int so the spinner holds an Integer, the type getReturnData() casts its
			// value to.
			KeepAliveTimejSpinner.setValue((int) KeepAliveTime);
			// The D8 index must lie in 0..3 for the four-entry list, and the send index in 0..2
			// for the three-entry list. Selecting a D8 index also fires
			// D8jComboBoxActionPerformed().
			D8jComboBox.setSelectedIndex(D8Type);
			D8SendDatajComboBox.setSelectedIndex(D8Send);
			// The checkbox is hidden below for every type, but it is still set so that its bit
			// goes back unchanged in getReturnData().
			RemoteDownloadOnFrontjCheckBox.setSelected(RemoteDownloadOnFront);
			break;

		default:
			break;
		}

		// On DEVICE_GPRS_V2 the UART rate combo is editable but locked, so the decoded rate is
		// written back unchanged.
		if (this.type == Device_Type.DEVICE_GPRS_V2)
			UARTBaudratejComboBox.setEnabled(false);
		// For the 4-byte types this is false, so only list entries can be chosen and
		// getSelectedIndex() keeps returning a valid code.
		UARTBaudratejComboBox.setEditable(isUartCANEditable);
		CANBaudratejComboBox.setEditable(isUartCANEditable);
		// The UART line controls are active only for DEVICE_MALUX_VALID_START. On the other types
		// they are disabled but keep their decoded or default values, which getReturnData() still
		// encodes.
		UARTDatajLabel.setEnabled(isUartSettings);
		UARTDatajSpinner.setEnabled(isUartSettings);
		UARTStopBitsjLabel.setEnabled(isUartSettings);
		UARTStopBitsjSpinner.setEnabled(isUartSettings);
		UARTParityjLabel.setEnabled(isUartSettings);
		UARTParityjComboBox.setEnabled(isUartSettings);
		FrontDownloadDaysOptionjComboBox.setEnabled(isFrontDownloadDaysOption);
		FrontDownloadDaysjSpinner.setEnabled(isFrontDownloadDaysOption);
		DaysjLabel.setEnabled(isFrontDownloadDaysOption);
		// The handler calls below narrow this and the days controls further, by the front-download
		// checkbox.
		FrontDownloadDetailedSpeedjCheckBox.setEnabled(isFrontDownloadDetailedSpeed);
		RemoteDownloadOnFrontjCheckBox.setVisible(false);
		RoamingjCheckBox.setEnabled(isRoaming);
		DisplayStartupTextjCheckBox.setEnabled(isDisplayStartup);
		KeepAlivejCheckBox.setEnabled(isKeepAlive);
		KeepAliveTimejSpinner.setEnabled(isKeepAliveTime);
		D8jLabel.setEnabled(isD8Type);
		D8jComboBox.setEnabled(isD8Type);
		D8SendDatajLabel.setEnabled(isD8Send);
		D8SendDatajComboBox.setEnabled(isD8Send);

		// Called directly with a null event, which none of the handlers read, because
		// JCheckBox.setSelected does not fire ActionListeners. They must run after the enable
		// block above, since they override parts of it with the dependency on the loaded values.
		FrontDownloadjCheckBoxActionPerformed(null);
		D8jComboBoxActionPerformed(null);
		KeepAlivejCheckBoxActionPerformed(null);
		// For a modal dialog this blocks until doClose() or the frame's close box hides it.
		this.setVisible(true);
	}

	/**
	 * The status is stored before hiding, because hiding releases the constructor's blocked
	 * setVisible(true) call and the caller reads the status next.
	 */
	private void doClose(int retStatus) {
		this.returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Builds a fresh record in the layout the constructor read for this type, from the controls'
	 * current values rather than the decoded fields; Can2Baudrate is the one exception. Returns
	 * null when the type byte matched no Device_Type.
	 */
	public byte[] getReturnData() {
		int n = 0, i = 0;
		if (null == type) {
			return null;
		}

		// Record size comes first: 4 bytes for the three older types, 21 bytes for the two newer
		// ones.
		switch (type) {
		case DEVICE_LONG_RANGE:
		case DEVICE_SHORT_RANGE:
		case DEVICE_NO_RANGE:
			n = 4;
			break;

		case DEVICE_GPRS_V2:
		case DEVICE_MALUX_VALID_START:
			n = 21;
			break;

		default:
			break;
		}

		byte[] ret = new byte[n];

		switch (type) {
		case DEVICE_LONG_RANGE:
			// The selected list position becomes the byte; for example "57600" is index 1 and is
			// written as 1.
			ret[i++] = (byte) UARTBaudratejComboBox.getSelectedIndex();
			ret[i++] = (byte) CANBaudratejComboBox.getSelectedIndex();
			// The flag byte is built in place at ret[i], and i moves past it only once, after all
			// the bits are set.
			ret[i] = 0;
			if (RoamingjCheckBox.isSelected())
				ret[i] |= 0x01;
			if (FrontDownloadjCheckBox.isSelected())
				ret[i] |= 0x02;
			if (DownloadButtonjCheckBox.isSelected())
				ret[i] |= 0x04;
			if (FrontDownloadDetailedSpeedjCheckBox.isSelected())
				ret[i] |=  0x10;
			i++;
			break;

		case DEVICE_SHORT_RANGE:
		case DEVICE_NO_RANGE:
			ret[i++] = (byte) UARTBaudratejComboBox.getSelectedIndex();
			ret[i++] = (byte) CANBaudratejComboBox.getSelectedIndex();
			ret[i] = 0;
			if (FrontDownloadjCheckBox.isSelected())
				ret[i] |= 0x01;
			if (DownloadButtonjCheckBox.isSelected())
				ret[i] |= 0x02;
			// The detailed-speed bit is written only for short range, matching the constructor,
			// which reads no such bit for DEVICE_NO_RANGE.
			if (type == Device_Type.DEVICE_SHORT_RANGE
					&& FrontDownloadDetailedSpeedjCheckBox.isSelected())
				ret[i] |= 0x08;
			i++;
			break;

		case DEVICE_GPRS_V2:
		case DEVICE_MALUX_VALID_START:
			// The selected or typed rate text is parsed as a decimal number and written as the
			// first 4-byte word. Text that does not parse throws NumberFormatException from
			// Long.valueOf.
			Globals.WriteLongToArray(Long.valueOf(UARTBaudratejComboBox.getSelectedItem().toString()), ret, i);
			i += 4;
			long t = 0;
			// The spinner's model, bounded 5..8, yields Integer values; 8 and any other value both
			// give word length 8.
			switch ((Integer) UARTDatajSpinner.getValue()) {
			case 5:
				t |= UART_LCR_WLEN5;
				break;

			case 6:
				t |= UART_LCR_WLEN6;
				break;

			case 7:
				t |= UART_LCR_WLEN7;
				break;

			case 8:
			default:
				t |= UART_LCR_WLEN8;
				break;
			}

			switch ((Integer) UARTStopBitsjSpinner.getValue()) {
			case 2:
				t |= UART_LCR_SBS_2BIT;
				break;

			case 1:
			default:
				t |= UART_LCR_SBS_1BIT;
				break;
			}
			// Each parity name sets its kind bits together with the enable bit; None leaves bits
			// 3-5 clear. Example: Even gives 0x10 | 0x08 = 0x18.
			if (UARTParityjComboBox.getSelectedItem() == "Odd")
				t |= UART_LCR_PARITY_ODD | UART_LCR_PARITY_EN;
			else if (UARTParityjComboBox.getSelectedItem() == "Even")
				t |= UART_LCR_PARITY_EVEN | UART_LCR_PARITY_EN;
			else if (UARTParityjComboBox.getSelectedItem() == "Mark")
				t |= UART_LCR_PARITY_F_1 | UART_LCR_PARITY_EN;
			else if (UARTParityjComboBox.getSelectedItem() == "Space")
				t |= UART_LCR_PARITY_F_0 | UART_LCR_PARITY_EN;
			else
				t |= UART_LCR_PARITY_DIS | UART_LCR_PARITY_DIS;
			Globals.WriteLongToArray(t, ret, i);
			i += 4;

			// The CAN rate text is parsed the same way as the UART rate and becomes the third
			// word.
			Globals.WriteLongToArray(Long.valueOf(CANBaudratejComboBox.getSelectedItem().toString()), ret, i);
			i += 4;
			// No control shows the second CAN rate, so the decoded one goes back unchanged.
			Globals.WriteLongToArray(Can2Baudrate, ret, i);
			i += 4;

			// The flag word is rebuilt with the same bit positions the constructor decodes.
			// Example: front download checked, D8 index 2, 100 days and keep alive checked with 20
			// give 0x01 | 0x08 | 0xC8000 | 0x800000 | 0x14000000 = 0x148C8009.
			t = 0;
			t |= FrontDownloadjCheckBox.isSelected() ? 0x01 : 0x00;
			t |= DownloadButtonjCheckBox.isSelected() ? 0x02 : 0x00;
			t |= ((D8jComboBox.getSelectedIndex() & 0x07) << 2);
			t |= ((D8SendDatajComboBox.getSelectedIndex() & 0x07) << 5);
			t |= DisplayStartupTextjCheckBox.isSelected() ? 0x100 : 0x00;
			t |= FrontDownloadDetailedSpeedjCheckBox.isSelected() ? 0x200
					: 0x00;
			// The days-option index is 0..2 from a three-entry list, so only bits 10-11 are ever
			// touched.
			t |= (FrontDownloadDaysOptionjComboBox.getSelectedIndex() & 0x07) << 10;
			// Nine bits hold the spinner's maximum of 511, so no day count is cut off.
			t |= ((((Integer) FrontDownloadDaysjSpinner.getValue()) & 0x01FF) << 13);
			t |= RoamingjCheckBox.isSelected() ? 0x00400000 : 0x00;
			t |= KeepAlivejCheckBox.isSelected() ? 0x00800000 : 0x00;
			// Six bits hold the spinner's maximum of 63.
			t |= ((((Integer) KeepAliveTimejSpinner.getValue()) & 0x3F) << 24);
			t |= RemoteDownloadOnFrontjCheckBox.isSelected() ? 0x40000000 : 0x00;
			Globals.WriteLongToArray(t, ret, i);
			i += 4;
			break;

		default:
			break;
		}

		// The CAN address is always the last byte, at offset 3 or 20. Example: 254 becomes (byte)
		// -2, which the constructor reads back as 254 by masking with 0xFF.
		ret[i++] = ((Integer) CANAddressjSpinner.getValue()).byteValue();
		return ret;
	}

	/**
	 * Creates every control and lays them out in three bordered panels above the buttons. The
	 * order of entries in each list model fixes the index codes that the constructor selects and
	 * getReturnData() writes, so reordering entries changes the encoded bytes.
	 */
	private void initComponents() {
		CanceljButton = new javax.swing.JButton();
		OKjButton = new javax.swing.JButton();
		jPanel = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		CANBaudratejComboBox = new javax.swing.JComboBox<String>();
		jLabel2 = new javax.swing.JLabel();
		CANAddressjSpinner = new javax.swing.JSpinner();
		jLabel3 = new javax.swing.JLabel();
		UARTBaudratejComboBox = new javax.swing.JComboBox<String>();
		UARTDatajLabel = new javax.swing.JLabel();
		UARTDatajSpinner = new javax.swing.JSpinner();
		UARTStopBitsjLabel = new javax.swing.JLabel();
		UARTStopBitsjSpinner = new javax.swing.JSpinner();
		UARTParityjLabel = new javax.swing.JLabel();
		UARTParityjComboBox = new javax.swing.JComboBox<String>();
		jPanel1 = new javax.swing.JPanel();
		FrontDownloadjCheckBox = new javax.swing.JCheckBox();
		FrontDownloadDaysOptionjComboBox = new javax.swing.JComboBox<String>();
		FrontDownloadDaysjSpinner = new javax.swing.JSpinner();
		DaysjLabel = new javax.swing.JLabel();
		FrontDownloadDetailedSpeedjCheckBox = new javax.swing.JCheckBox();
		RemoteDownloadOnFrontjCheckBox = new javax.swing.JCheckBox();
		jPanel2 = new javax.swing.JPanel();
		RoamingjCheckBox = new javax.swing.JCheckBox();
		DownloadButtonjCheckBox = new javax.swing.JCheckBox();
		DisplayStartupTextjCheckBox = new javax.swing.JCheckBox();
		KeepAlivejCheckBox = new javax.swing.JCheckBox();
		KeepAliveTimejSpinner = new javax.swing.JSpinner();
		D8jLabel = new javax.swing.JLabel();
		D8jComboBox = new javax.swing.JComboBox<String>();
		D8SendDatajLabel = new javax.swing.JLabel();
		D8SendDatajComboBox = new javax.swing.JComboBox<String>();
		
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// The dialog opens at the current mouse pointer position.
		setLocation(java.awt.MouseInfo.getPointerInfo().getLocation());
        setModal(true);
        setName("TerminalSettings"); // NOI18N
        setResizable(false);

        CanceljButton.setText(Main.messages.getString("Cancel")); // NOI18N
        CanceljButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CanceljButtonActionPerformed(evt);
            }
        });

        OKjButton.setText(Main.messages.getString("Ok")); // NOI18N
        OKjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKjButtonActionPerformed(evt);
            }
        });
        
        jPanel.setBorder(new SoftBevelBorder(0));
        
        jLabel1.setText(Main.messages.getString("CANCRemoteBaudrate")); // NOI18N

		// For the 4-byte types, the position in this list is the stored CAN code: 0 means 250000,
		// 1 means 500000, 2 means 1000000.
		CANBaudratejComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "250000", "500000", "1000000" }));

		jLabel2.setText(Main.messages.getString("CANaddress")); // NOI18N

		// Starts at 251 and allows 1..254, all of which fit the single unsigned address byte.
		CANAddressjSpinner.setModel(new javax.swing.SpinnerNumberModel(251, 1, 254, 1));

		jLabel3.setText(Main.messages.getString("UARTBaudrate")); // NOI18N

		// For the 4-byte types, the position in this list is the stored UART code, from 0 for
		// 115200 to 4 for 9600.
		UARTBaudratejComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "115200", "57600", "38400", "19200", "9600" }));

		UARTDatajLabel.setText(Main.messages.getString("Data")); // NOI18N

		// Bounds 5..8 match the word lengths the two-bit field can express.
		UARTDatajSpinner.setModel(new javax.swing.SpinnerNumberModel(8, 5, 8, 1));

		UARTStopBitsjLabel.setText(Main.messages.getString("StopBits")); // NOI18N

		UARTStopBitsjSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 2, 1));

		UARTParityjLabel.setText(Main.messages.getString("Parity")); // NOI18N

		// This order fixes the indices the constructor selects: 0 None, 1 Even, 2 Odd, 3 Mark, 4
		// Space.
		UARTParityjComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "None", "Even", "Odd", "Mark", "Space" }));

		// First panel: the CAN rate and address row sits above the UART rate, data, stop-bit and
		// parity row.
		javax.swing.GroupLayout jPanelLayout = new javax.swing.GroupLayout(jPanel);
		jPanel.setLayout(jPanelLayout);
		jPanelLayout.setHorizontalGroup(jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanelLayout
				.createSequentialGroup()
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(
						jPanelLayout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(
										jPanelLayout
												.createSequentialGroup()
												.addComponent(jLabel1)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(CANBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jLabel2)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(CANAddressjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGroup(
										jPanelLayout
												.createSequentialGroup()
												.addComponent(jLabel3)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(UARTBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(UARTDatajLabel)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(UARTDatajSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(UARTStopBitsjLabel)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(UARTStopBitsjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(UARTParityjLabel)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(UARTParityjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanelLayout.setVerticalGroup(jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jLabel1)
										.addComponent(CANBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel2)
										.addComponent(CANAddressjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								jPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(UARTBaudratejComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(jLabel3).addComponent(UARTDatajLabel)
										.addComponent(UARTDatajSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(UARTStopBitsjLabel)
										.addComponent(UARTStopBitsjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(UARTParityjLabel)
										.addComponent(UARTParityjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// Second panel: front download with its days option and count, then detailed speed and the
		// hidden remote-download checkbox.
		jPanel1.setBorder(new SoftBevelBorder(0));
		FrontDownloadjCheckBox.setText(Main.messages.getString("FrontDownload"));
		FrontDownloadjCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				FrontDownloadjCheckBoxActionPerformed(evt);
			}
		});
		// The chosen index is stored in flag-word bits 10-11.
		FrontDownloadDaysOptionjComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Always:", "From last download:",
				"From last download or at least:" }));
		// Bounds 1..511 fit the 9-bit days field.
		FrontDownloadDaysjSpinner.setModel(new javax.swing.SpinnerNumberModel(511, 1, 511, 1));
		DaysjLabel.setText(Main.messages.getString("SettingsWindow.Days"));
		FrontDownloadDetailedSpeedjCheckBox.setText(Main.messages.getString("DownloadDetailedSpeed"));
		RemoteDownloadOnFrontjCheckBox.setText(Main.messages.getString("RemoteDownloadOverFrontConnector"));

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout
				.createSequentialGroup()
				.addContainerGap()
				.addGroup(
						jPanel1Layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(
										jPanel1Layout.createSequentialGroup().addComponent(FrontDownloadjCheckBox)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(FrontDownloadDaysOptionjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(FrontDownloadDaysjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(DaysjLabel))
								.addGroup(
										jPanel1Layout.createSequentialGroup().addComponent(FrontDownloadDetailedSpeedjCheckBox)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(RemoteDownloadOnFrontjCheckBox)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout
						.createSequentialGroup()
						.addContainerGap(11, Short.MAX_VALUE)
						.addGroup(
								jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(FrontDownloadjCheckBox)
										.addComponent(FrontDownloadDaysOptionjComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(FrontDownloadDaysjSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(DaysjLabel))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(FrontDownloadDetailedSpeedjCheckBox)
										.addComponent(RemoteDownloadOnFrontjCheckBox))));

		// Third panel: roaming, download button and startup text, then keep alive, then the D8
		// choices.
		jPanel2.setBorder(new SoftBevelBorder(0));

		RoamingjCheckBox.setText(Main.messages.getString("EnableInRoaming"));

		DownloadButtonjCheckBox.setText(Main.messages.getString("DownloadButton"));

		DisplayStartupTextjCheckBox.setText(Main.messages.getString("DisplayStartupText"));

		KeepAlivejCheckBox.setText(Main.messages.getString("SendConnectionKeepAliverEvery"));
		KeepAlivejCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				KeepAlivejCheckBoxActionPerformed(evt);
			}
		});

		// Bounds 1..63 fit the 6-bit keep-alive time field.
		KeepAliveTimejSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 1, 63, 1));

		D8jLabel.setText(Main.messages.getString("D8"));

		// The index is stored in flag-word bits 2-4; index 0 disables the send-data combo through
		// D8jComboBoxActionPerformed().
		D8jComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "None", "Siemens VDO", "Stoneridge", "Intelic EFAS" }));
		D8jComboBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				D8jComboBoxActionPerformed(evt);
			}
		});

		D8SendDatajLabel.setText(Main.messages.getString("D8SendData"));

		// The index is stored in flag-word bits 5-7.
		D8SendDatajComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Don't send any data", "Send driver card changed", "Send all event change" }));

		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel2Layout
				.createSequentialGroup()
				.addContainerGap()
				.addGroup(
						jPanel2Layout
								.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(
										jPanel2Layout.createSequentialGroup().addComponent(RoamingjCheckBox)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(DownloadButtonjCheckBox)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(DisplayStartupTextjCheckBox))
								.addGroup(
										jPanel2Layout.createSequentialGroup().addComponent(KeepAlivejCheckBox)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(KeepAliveTimejSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGroup(
										jPanel2Layout.createSequentialGroup().addComponent(D8jLabel)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(D8jComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(D8SendDatajLabel)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(D8SendDatajComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(RoamingjCheckBox)
										.addComponent(DownloadButtonjCheckBox).addComponent(DisplayStartupTextjCheckBox))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(KeepAlivejCheckBox)
										.addComponent(KeepAliveTimejSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(D8jLabel)
										.addComponent(D8jComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(D8SendDatajLabel)
										.addComponent(D8SendDatajComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// The three panels are stacked at a shared width, with Cancel at the left and OK at the
		// right beneath them.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(
										layout.createSequentialGroup().addGap(10, 10, 10)
												.addGroup(
														layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
																.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.addComponent(jPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(0, 0, Short.MAX_VALUE))
								.addGroup(
										layout.createSequentialGroup().addContainerGap().addComponent(CanceljButton)
												.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.addComponent(OKjButton)))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(OKjButton).addComponent(CanceljButton))
						.addGap(15, 15, 15)));

		// Sizes the dialog to its preferred layout; it cannot be resized afterwards.
		pack();
	}

	private void CanceljButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	private void OKjButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_OK);
	}

	/**
	 * Runs on user clicks and once from the constructor with a null event. Each dependent control
	 * is enabled only when the device type supports it and front download is checked.
	 */
	private void FrontDownloadjCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		boolean c = FrontDownloadjCheckBox.isSelected();
		FrontDownloadDaysOptionjComboBox.setEnabled(isFrontDownloadDaysOption && c);
		DaysjLabel.setEnabled(isFrontDownloadDaysOption && c);
		FrontDownloadDaysjSpinner.setEnabled(isFrontDownloadDays && c);
		FrontDownloadDetailedSpeedjCheckBox.setEnabled(isFrontDownloadDetailedSpeed && c);
	}

	/**
	 * Enabled whenever keep alive is checked. For the 4-byte types the checkbox is disabled and
	 * unchecked, so the spinner stays off.
	 */
	private void KeepAlivejCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
		KeepAliveTimejSpinner.setEnabled(KeepAlivejCheckBox.isSelected());
	}

	/**
	 * The send-data choice is enabled only when a D8 entry other than index 0 is chosen; the
	 * 4-byte types never change the default index 0.
	 */
	private void D8jComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
		D8SendDatajComboBox.setEnabled(D8jComboBox.getSelectedIndex() != 0);
	}

	/**
	 * Created in initComponents(); read by the constructor for decoding and by getReturnData() for
	 * encoding.
	 */
	private javax.swing.JSpinner CANAddressjSpinner;
	private javax.swing.JComboBox<String> CANBaudratejComboBox;
	private javax.swing.JButton CanceljButton;
	private javax.swing.JComboBox<String> D8SendDatajComboBox;
	private javax.swing.JLabel D8SendDatajLabel;
	private javax.swing.JComboBox<String> D8jComboBox;
	private javax.swing.JLabel D8jLabel;
	private javax.swing.JLabel DaysjLabel;
	private javax.swing.JCheckBox DisplayStartupTextjCheckBox;
	private javax.swing.JCheckBox DownloadButtonjCheckBox;
	private javax.swing.JComboBox<String> FrontDownloadDaysOptionjComboBox;
	private javax.swing.JSpinner FrontDownloadDaysjSpinner;
	private javax.swing.JCheckBox FrontDownloadDetailedSpeedjCheckBox;
	private javax.swing.JCheckBox FrontDownloadjCheckBox;
	private javax.swing.JSpinner KeepAliveTimejSpinner;
	private javax.swing.JCheckBox KeepAlivejCheckBox;
	private javax.swing.JButton OKjButton;
	private javax.swing.JCheckBox RemoteDownloadOnFrontjCheckBox;
	private javax.swing.JCheckBox RoamingjCheckBox;
	private javax.swing.JComboBox<String> UARTBaudratejComboBox;
	private javax.swing.JLabel UARTDatajLabel;
	private javax.swing.JSpinner UARTDatajSpinner;
	private javax.swing.JComboBox<String> UARTParityjComboBox;
	private javax.swing.JLabel UARTParityjLabel;
	private javax.swing.JLabel UARTStopBitsjLabel;
	private javax.swing.JSpinner UARTStopBitsjSpinner;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JPanel jPanel;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
}
