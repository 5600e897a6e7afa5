/*
 * Builds the output file name for a tachograph or driver card download from a format string, and
 * computes the MD5 hex hash of the file. A caller creates it with the download time and a logger,
 * then calls setTachoFile or setDriverFile to attach or parse the data and hash the file, may call
 * setFormatFlags, and finally calls getResult. The card format is used when the parsed card number
 * is non-empty, otherwise the vehicle format. Time fields come from a UTC calendar.
 */
package IxteNix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;

public class FileNameExpander {

    /**
     * Indexed directly by the parser's country value. Index 0 maps to an empty string, and codes
     * are padded with spaces to three characters.
     */
    String[] countryCodes = {"", "A  ", "AL ", "AND", "ARM", "AZ ", "B  ", "BG ", "BIH", "BY ", "CH ", "CY ", "CZ ", "D  ", "DK ", "E  ", "EST", "F  ", "FIN", "FL ",
        "FR ", "UK ", "GE ", "GR ", "HU ", "HR ", "I  ", "IRL", "IS ", "KZ ", "L  ", "LT ", "LV ", "M  ", "MC ", "MD ", "MK ", "N  ", "NL ", "P  ", "PL ",
        "RO ", "RSM", "RUS", "S  ", "SK ", "SLO", "TM ", "TR ", "UA ", "V  ", "YU "};
    TachoParser tachoParser;
    String FilenameResult = "";
    /**
     * All time and date format letters are read in UTC, not local time.
     */
    Calendar cdate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    String CardNameFormat = "";
    String VehicleNameFormat = "";
    private String hash = "";
    Logger logger;

    FileNameExpander(long downloadTime, Logger log) {

        cdate.setTimeInMillis(downloadTime);
        FilenameResult = "";
        logger = log;

    }

    public byte[] getCardNumber() {
        // getBytes uses the platform's default charset.
        return tachoParser.getDriverCardCardNumber().getBytes();
    }

    public String getCardNumberString() {
        return tachoParser.getDriverCardCardNumber();
    }

    public long getDownloadDate() {
        return cdate.getTimeInMillis();
    }

    public long getCardexpirydate() {
        return tachoParser.getCardExpiryDate();
    }

    public String getLastname() {
        return tachoParser.getLastName();
    }

    public String getFirstname() {
        return tachoParser.getFirstName();
    }

    public String getCardHolderPreferredLanguage() {
        return tachoParser.getCardHolderPreferredLanguage();
    }

    public String getVIN() {
        return tachoParser.getVIN();
    }

    public String getVRN() {
        return tachoParser.getVRN();
    }

    public String getCountryString() {
        // Country values at or beyond the end of the table give an empty string instead of
        // throwing.
        if (tachoParser.getCountry() < countryCodes.length) {
            return countryCodes[tachoParser.getCountry() & 0xff];
        } else {
            return "";
        }

    }

    public byte getCountry() {
        return (byte) (tachoParser.getCountry() & 0xff);
    }

    // Format letters: t = time HHmmss (t4 = HHmm), d = date yyyyMMdd (d2 = yyMMdd), c = country,
    // v = VIN, r = VRN, f = first name, s = surname, n = card number; any other character is copied as is.
    // Default: cn_f_s_dt.DDD for cards, cr_dt.DDD for vehicles
    String GetFormattedFileName() {

        String result = "";

        // If no format has been set, setFormatFlags is called with type 99 and empty custom
        // formats to fill both formats.
        if (CardNameFormat.equals("")) {
            setFormatFlags((byte) 99, "", "");
        }

        String formatSTR;
        // A null or empty card number means vehicle data, so the vehicle format is chosen.
        if (getCardNumberString() != null && !getCardNumberString().isEmpty()) {
            formatSTR = CardNameFormat;

        } else {

            formatSTR = VehicleNameFormat;

        }

        String tmpstr;
        String next;
        String curr;

        for (int i = 0; i < formatSTR.length(); i++) {

            next = "";

            // One character of lookahead lets t and d take a modifier digit, which i++ then skips.
            // Only "4" after t and "2" after d count: the "1" in "f1" is copied as is. At
            // 14:05:09, "t" gives "140509" and "t4" gives "1405".
            if ((i + 1) < formatSTR.length()) {
                next = formatSTR.substring(i + 1, i + 2);
            }

            curr = formatSTR.substring(i, i + 1);

            switch (curr) {

                case ("t"):

                    if (next.equals("4")) {
                        tmpstr = String.format("%02d%02d", cdate.get(Calendar.HOUR_OF_DAY), cdate.get(Calendar.MINUTE));
                        i++;
                    } else {
                        tmpstr = String.format("%02d%02d%02d", cdate.get(Calendar.HOUR_OF_DAY), cdate.get(Calendar.MINUTE), cdate.get(Calendar.SECOND));
                    }

                    result += tmpstr;
                    break;

                case ("d"):

                    int year = cdate.get(Calendar.YEAR);
                    int month = (cdate.get(Calendar.MONTH) + 1);
                    int day = cdate.get(Calendar.DAY_OF_MONTH);

                    if (next.equals("2")) {
                        // year % 100 with %02d always gives two digits, so years ending in 00 to
                        // 09 get a leading zero.
                        tmpstr = String.format("%02d%02d%02d", year % 100, month, day);
                        i++;
                    } else {
                        tmpstr = String.format("%04d%02d%02d", year, month, day);
                    }

                    result += tmpstr;
                    break;

                case ("c"):

                    if (tachoParser.getCountry() < countryCodes.length) {
                        result += countryCodes[tachoParser.getCountry() & 0xff];
                    } else {
                        result += "";
                    }

                    break;

                case ("v"):
                    // VIN and VRN are right-padded with spaces to fixed widths of 17 and 13.
                    result += String.format("%-17s", getVIN());
                    break;

                case ("r"):
                    result += String.format("%-13s", getVRN());
                    break;

                case ("f"):
                    result += getFirstname();
                    break;

                case ("s"):
                    result += getLastname();
                    break;

                case ("n"):
                    try {
                        // The card number is padded to 14 characters and then cut to exactly 14,
                        // so longer numbers are truncated.
                        result += String.format("%-14s", getCardNumberString()).substring(0, 14);
                    } catch (StringIndexOutOfBoundsException ex) {

                        logger.error("getCardNumberString", ex);

                    }

                    break;

                // Letters are case-sensitive, so "D", "C", "M", "V" and "_" are copied literally.
                default:
                    result += curr;
                    break;
            }

        }

        return result;

    }

    /**
     * Always returns 0. Only Globals.CUSTOM uses fnc and fnv. Any type that isn't named gets the
     * same formats as EUROPE.
     */
    char setFormatFlags(byte type, String fnc, String fnv) {

        switch (type) {

            case Globals.EUROPE:
                CardNameFormat = "cn_f_s_dt.DDD";
                VehicleNameFormat = "cr_dt.DDD";
                break;

            case Globals.FRANCE:
                CardNameFormat = "cnd2t4.C1B";
                VehicleNameFormat = "crd2t4.V1B";
                break;

            case Globals.ITALY:
                CardNameFormat = "C_d_t_f1_s_n.DDD";
                VehicleNameFormat = "M_d_t_r_v.DDD";
                break;

            case Globals.SPAIN:
                CardNameFormat = "C_n_c_d_t4.TGD";
                VehicleNameFormat = "V_r_c_d_t4.TGD";
                break;

            case Globals.CUSTOM:
                CardNameFormat = fnc;
                VehicleNameFormat = fnv;
                break;

            default:
                CardNameFormat = "cn_f_s_dt.DDD";
                VehicleNameFormat = "cr_dt.DDD";
                break;
        }

        return 0;
    }

    /**
     * Returns 1 once the hash is set. It returns 0 if the file can't be opened or read, leaving
     * hash as it was, which starts as "".
     */
    private char CalculateHash(String filename) {

        try (FileInputStream in = new FileInputStream(filename)) {
            hash = DigestUtils.md5Hex(in);
        } catch (FileNotFoundException e) {
            logger.error("FileNotFoundException", e);
            return 0;
        } catch (IOException ex) {
            logger.error("IOException", ex);
            return 0;
        }

        return 1;

    }

    /**
     * When no parser is passed, the file is parsed here as a vehicle unit download. Either way,
     * the return value is the hash result.
     */
    char setTachoFile(String filename, TachoParser tp) {

        tachoParser = tp;

        if (tachoParser == null) {
            tachoParser = new TachoParser(logger, null);
            tachoParser.ParseTachoDownload(filename);
        }

        return CalculateHash(filename);

    }

    /**
     * Same as setTachoFile, except that a file without a parser is parsed as a driver card.
     */
    char setDriverFile(String filename, TachoParser tp) {

        tachoParser = tp;

        if (tachoParser == null) {
            tachoParser = new TachoParser(logger, null);
            tachoParser.ParseDriverCard(filename);
        }

        return CalculateHash(filename);

    }

    /**
     * The name is rebuilt on every call, then passed through Globals.ReplaceSpecialChars.
     */
    String getResult() {

        FilenameResult = GetFormattedFileName();

        FilenameResult = Globals.ReplaceSpecialChars(FilenameResult);

        return FilenameResult;

    }

    public String getHash() {
        return hash;
    }

}
