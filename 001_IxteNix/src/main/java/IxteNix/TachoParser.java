/*
 * Wraps a tachograph parsing library to read either a driver card file or a vehicle unit download,
 * and keeps what it finds in fields that callers read through getters after parsing.
 * ParseTachoDownload checks signatures and works out which company authenticated, preferring the
 * SmartCardReader's company card over the one recorded in the download. It then compares that card
 * with the company lock records, finds the first and last days that hold activity changes, and
 * lists the day gaps between them. ParseDriverCard and GetLastActivityDate fill driverCard
 * instead, and the card getters return "" or -1 until one of them has set it.
 */
package IxteNix;

import com.norsazo.tachosafe.api.core.helper.ParseDriverCard;
import com.norsazo.tachosafe.api.core.helper.ParseTachoDownload;
import com.norsazo.tachosafe.api.models.legacy.TachoDownload;
import com.norsazo.tachosafe.api.models.legacy.activity.Activity;
import com.norsazo.tachosafe.api.models.legacy.card.ActivityDailyRecord;
import com.norsazo.tachosafe.api.models.legacy.overview.VuCompanyLocksRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class TachoParser {

    /**
     * Only one error is kept per parse, and a later assignment replaces an earlier one: a download
     * missing activity on both its first and last days reports only NoActivityOnTheLastDate.
     */
    public enum Error {NoError, Signature, NoActivityRecord, NoActivityChangeInfo, NoActivityOnTheFirstDate, NoActivityOnTheLastDate};
    private final Logger logger;
    private Error error;
    private boolean companyCardLockedIn;
    private boolean companyCardLockedOut;
    private boolean otherCompanyCardLockedIn;
    private boolean sameCompanyCompanyCard;
    private boolean noCompanyCardLockedIn;
    private boolean TestTachograph;
    private boolean noEventAndFaults;
    private boolean noTechnicalData;
    private String  companyName;
    private String  cardNumber;
    private String  lockinCompanyName;
    private String  lockinCardNumber;
    /**
     * Held in milliseconds: the lock record's lock-in time in seconds is multiplied by 1000 before
     * storing, as are lastLockInDate and lastLockOutDate.
     */
    private long lockinDate;
    private String  lastLockInCompanyName;
    private String  lastLockInCardNumber;
    private long lastLockInDate;
    private long lastLockOutDate;
    /**
     * Milliseconds, derived from the first day with activity changes; see the calculation in
     * ParseTachoDownload.
     */
    private long firstActivity;
    private long lastActivity;
    /**
     * Holds formatted day strings produced by Globals.getFormatedDay, one per single missing day;
     * noActivityStart and noActivityEnd hold paired range bounds at matching indexes.
     */
    private final ArrayList noActivityDay;
    private final ArrayList noActivityStart;
    private final ArrayList noActivityEnd;
    /**
     * Replaced by the library's list on each download parse, not cleared, so a list obtained
     * earlier keeps its old content.
     */
    private ArrayList SignError;
    private ArrayList ActivitySignError;
    private final SmartCardReader screader;
    private ParseDriverCard parseDriverCard;
    private com.norsazo.tachosafe.api.models.legacy.card.DriverCard driverCard;
    private ParseTachoDownload parseTachoDownload ;
    private TachoDownload tachoDownload ;
    
    
    /**
     * screader may be null; ParseTachoDownload then relies only on the company and card recorded
     * in the download.
     */
    public TachoParser(Logger logger, SmartCardReader screader)
    {
        this.logger = logger;
        error = Error.NoError;
        companyCardLockedIn = false;
        otherCompanyCardLockedIn = false;
        sameCompanyCompanyCard = false;
        noCompanyCardLockedIn = false;
        companyCardLockedOut = false;
        TestTachograph = false;
        noEventAndFaults = false;
        noTechnicalData = false;
        noActivityDay = new ArrayList<>();
        noActivityStart = new ArrayList<>();
        noActivityEnd = new ArrayList<>();
        SignError = new ArrayList<>();
        ActivitySignError = new ArrayList<>();
        this.screader  = screader;
    }
    
    public TachoDownload getTachoDownload(){return tachoDownload;}
    
    public Error getError(){return error;}
    public boolean isCompanyCardLockedIn(){return companyCardLockedIn;}
    public boolean isCompanyCardLockedOut(){return companyCardLockedOut;}
    public boolean isOtherCompanyCardLockedIn(){return otherCompanyCardLockedIn;}
    public boolean isSameCompanyCompanyCard(){return sameCompanyCompanyCard;}
    public boolean isNoCompanyCardLockedIn(){return noCompanyCardLockedIn;}
    public boolean isTestTachograph(){return TestTachograph ;}
    public boolean isNoEventAndFaults(){return noEventAndFaults;}
    public boolean isNoTechnicalData(){return noTechnicalData;}
    /**
     * True when the latest download parse found at least one gap between activity days; an empty
     * activity list sets Error.NoActivityRecord instead and leaves this false.
     */
    public boolean isNoActivityRecord(){return  noActivityDay.size()> 0 ||
                                                noActivityStart.size() > 0 ||
                                                noActivityEnd.size() > 0;}
    public long  getLockinDate(){return lockinDate;}
    public String getLastLockInCompanyName(){return lastLockInCompanyName;}
    public String getLastLockInCardNumber(){return lastLockInCardNumber;}
    public long getLastLockInDate(){return lastLockInDate;}
    public String getCompanyName(){return companyName;}
    public String getCardNumber(){return cardNumber;}
    public String getLockinCompanyName(){return lockinCompanyName;}
    public String getLockinCardNumber(){return lockinCardNumber;}
    public long getLastLockOutDate(){return lastLockOutDate;}
    public long getFirstActivity(){return firstActivity;}
    public long getLastActivity(){return lastActivity;}
    /**
     * These three return the live lists, which the next ParseTachoDownload call clears in place,
     * so a caller holding one sees it emptied.
     */
    public ArrayList<String> getNoActivityDay(){return noActivityDay;}
    public ArrayList<String> getNoActivityStart(){return noActivityStart;}
    public ArrayList<String> getNoActivityEnd(){return noActivityEnd;}
    public ArrayList<ParseTachoDownload.SignatureErrors> getSignError(){return SignError;}
    public ArrayList<Long> getActivitySignError(){return ActivitySignError;}
    
    public String getDriverCardCardNumber()
    {
        // Returns "" until a driver card parse has assigned driverCard; a parse that throws leaves
        // the previously parsed card in place.
        if (driverCard == null) return "";
        return driverCard.getIdentification()
                         .getCardIdentification()
                         .getCardNumber().
                         getCardNumber();
    }

    public long getCardExpiryDate()
    {
        // -1 signals that no driver card has been parsed; otherwise the library's expiry value is
        // returned unchanged.
        if (driverCard == null) return -1;
        return driverCard.getIdentification()
                         .getCardIdentification()
                         .getCardExpiryDate();
    }
    
    
    public String getLastName()
    {
        if (driverCard == null) return "";
        return driverCard.getIdentification()
                         .getDriverCardHolderIdentification()
                         .getCardHolderName()
                         .getHolderSurname()
                         .getName();
    }
    
    public String getFirstName()
    {
        if (driverCard == null) return "";
        return driverCard.getIdentification()
                         .getDriverCardHolderIdentification()
                         .getCardHolderName()
                         .getHolderFirstNames()
                         .getName();
    }
    
    public String getCardHolderPreferredLanguage()
    {
        if (driverCard == null) return "";
        return driverCard.getIdentification()
                         .getDriverCardHolderIdentification()
                         .getCardHolderPreferredLanguage();
    }
    
    public String getVIN()
    {
        // Each link of the chain is checked, so a download lacking an overview or a VIN yields ""
        // rather than an exception.
        if ((tachoDownload != null) && 
            (tachoDownload.getOverview() != null) &&
            (tachoDownload.getOverview().getVehicleIdentificationNumber() != null))
                return tachoDownload.getOverview().getVehicleIdentificationNumber();
        return "";
    }
    
    public String getVRN()
    {
        if ((tachoDownload != null) && 
            (tachoDownload.getOverview() != null) &&
            (tachoDownload.getOverview().getVehicleRegistrationIdentification() != null) &&
            (tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber() != null) &&
            (tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber() != null))
                return tachoDownload.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber();
        return "";
    }
    
    /**
     * A parsed download takes precedence over a parsed card, so after both kinds of parse this
     * reports the vehicle registration nation; 0 means neither has been parsed.
     */
    public short getCountry()
    {
        if (tachoDownload != null) return tachoDownload.getOverview()
                                                       .getVehicleRegistrationIdentification()
                                                       .get_vehicleRegistrationNation();
        if (driverCard != null)    return driverCard.getIdentification()
                                                  .getCardIdentification()
                                                  .get_cardIssuingMemberState();
        return 0;
    }
    
    
    
    public void ParseDriverCard(String filename)
    {
        // Both an unsigned card and any exception while parsing map to Error.Signature, so callers
        // cannot tell a bad signature from an unreadable file.
        error = Error.NoError;
        try
        {
            parseDriverCard = new ParseDriverCard();
            driverCard = parseDriverCard.parseFile(filename);
            if (driverCard.isSigned() == false) error = Error.Signature;
        }
        catch(Exception  ex)
        {
            error = Error.Signature;
            logger.error(null, ex);
        }
    }
    
    /**
     * Re-parses the file and replaces driverCard, then adds the last change time of the last daily
     * record, in minutes times 60, to that record's date. For a record date of 1000000 and a last
     * change at minute 90 the result is 1000000 + 5400 = 1005400. The error field is not reset
     * first, and an empty record list makes get(-1) throw, which returns 0 with Error.Signature.
     */
    public long GetLastActivityDate(String filename)
    {
        try
        {
            parseDriverCard = new ParseDriverCard();
            driverCard = parseDriverCard.parseFile(filename);
            ActivityDailyRecord lastactivity  = driverCard.getCardDriverActivity()
                                                                                .getActivityDailyRecords()
                                                                                .get(driverCard.getCardDriverActivity().getActivityDailyRecords().size() - 1);
            return lastactivity.getActivityRecordDate() +
                                    (lastactivity.getActivityChangeInfos()
                                                 .get(lastactivity.getActivityChangeInfos().size()- 1).getTimeOfChange() * 60);
        }
        catch(Exception  ex)
        {
            error = Error.Signature;
            logger.error(null, ex);
            return 0;
        }        
    }    
    
    public void ParseTachoDownload(String filename)
    {
        // Error, the no-activity lists, the activity signature errors and the test flag are reset
        // per call. The lock and section flags keep their old values until reassigned.
        error = Error.NoError;
        noActivityDay.clear();
        noActivityStart.clear();
        noActivityEnd.clear();
        ActivitySignError = new ArrayList<>();
        TestTachograph = false;
        logger.info("Filename : " + filename);
        try {
            parseTachoDownload  = new ParseTachoDownload();
            tachoDownload = parseTachoDownload.parseFile(filename);
            // The library reports per-check signature problems here even when the download as a
            // whole is signed.
            SignError = parseTachoDownload.getSignError();
            //Test tgachograph with "sessions / authentication errors
            if (tachoDownload.isSigned() == false || SignError.isEmpty() == false)
            {
                // Filled only on a signature problem; otherwise the list stays empty.
                ActivitySignError = parseTachoDownload.getActivitySignError();
                // Logs every reported problem and raises TestTachograph if any of them is the
                // TestTachograph value.
                Iterator it = SignError.iterator();
                while(it.hasNext())
                {
                    ParseTachoDownload.SignatureErrors e = (ParseTachoDownload.SignatureErrors) it.next();
                    logger.error("Signature error : " + e.name());
                    if (e == ParseTachoDownload.SignatureErrors.TestTachograph) TestTachograph = true;
                }
                if (ActivitySignError.isEmpty() == false)
                    logger.error("Activity signature error(s) : " +
                                 ActivitySignError.stream()
                                 .map((date) -> Globals.getFormatedDate((Long)date, false, false, true))
                                 .collect(Collectors.joining(", ")));
                // Only an unsigned download stops here; a signed download with listed problems
                // carries on, so its lock and activity results are still computed.
                if (tachoDownload.isSigned() == false)
                {
                    error = Error.Signature;
                    return;
                }
            }    

            //local authentication OR previous local authentication
            companyName = tachoDownload.getOverview()
                                       .getVuDownloadActivityData()
                                       .getCompanyOrWorkshopName()
                                       .getName();
            
            // The card number recorded in the download's activity data is used unless a company
            // card is present in the reader.
            cardNumber = tachoDownload.getOverview()
                                      .getVuDownloadActivityData()
                                      .getFullCardNumber()
                                      .getCardNumber()
                                      .toString();
            logger.info("Previous authentication company Name : " + companyName + " card number : " + cardNumber );
            // The reader's company card overrides the recorded authentication when one is present.
            if ((screader != null) && (screader.getCompanycard() != null)) 
            {
                companyName = screader.getCompanycard().getCompanyName();
                cardNumber  = screader.getCompanycard().getCardNumber();
                logger.info("Authentication company Name : " + companyName + " card number : " + cardNumber );
            }

            //VU locked In OR last company locked in
            ArrayList<VuCompanyLocksRecord> companylocksarray = tachoDownload.getOverview().getVuCompanyLocksData().getVuCompanyLocksRecords();

            //check if there is a card locked in : last locked out 
            VuCompanyLocksRecord companylockedin = null;
            for (VuCompanyLocksRecord companylock : companylocksarray)
            {
                // getLockOutTime is in seconds, so the current time is divided by 1000 to compare
                // like units; the first record whose lock-out lies in the future is taken as the
                // current lock.
                if (companylock.getLockOutTime() > System.currentTimeMillis()/1000)
                {
                    companylockedin = companylock;
                    break;
                }
            }
            
            // With no lock records, every last-lock field is reset so values from a previous parse
            // are not reported.
            if (companylocksarray.isEmpty())
            {
                noCompanyCardLockedIn = true;
                lastLockInCompanyName = "";
                lastLockInCardNumber = "";
                lastLockInDate = 0;
                lastLockOutDate = 0;
            }
            else
            {
                noCompanyCardLockedIn = false;
                // The final record in the list is treated as the most recent lock, and its times
                // are converted to milliseconds.
                VuCompanyLocksRecord lastcompanylock = companylocksarray.get(companylocksarray.size() - 1);
                lastLockInCompanyName = lastcompanylock.getComapnyName().getName();
                lastLockInCardNumber = lastcompanylock.getCompanyCardNumber().getCardNumber().toString();
                lastLockInDate = lastcompanylock.getLockInTime() * 1000 ;
                lastLockOutDate = lastcompanylock.getLockOutTime() * 1000;
            }
            if (companylockedin == null)
            {
                // With no current lock, the company counts as locked out only when the last lock's
                // company name equals the authenticating company name exactly.
                if ((noCompanyCardLockedIn == false) && (lastLockInCompanyName.equals(companyName)))
                {
                    logger.info("Company Card Locked Out : " + Globals.getFormatedDayHour(lastLockOutDate, false));
                    companyCardLockedOut = true;
                }
                else
                {
                    companyCardLockedOut = false;
                }
                
                lockinCompanyName = "" ;
                lockinCardNumber = "";
                lockinDate = 0;
                companyCardLockedIn = false;
                otherCompanyCardLockedIn = false;
                sameCompanyCompanyCard = false ;
            }
            else
            {
                lockinCompanyName = companylockedin.getComapnyName().getName();
                lockinCardNumber  = companylockedin.getCompanyCardNumber().getCardNumber().toString();
                lockinDate = companylockedin.getLockInTime() * 1000 ;
                logger.info("Lockedin company Name : " + lockinCompanyName + " card number : " + lockinCardNumber );
                logger.info("LockinDate: " + Globals.getFormatedDayHour(lockinDate, false));
                // Only the first 13 characters of each card number are compared. A card number
                // shorter than 13 characters makes substring throw, which the outer catch reports
                // as Error.Signature.
                if (lockinCardNumber.substring(0, 13).equals(cardNumber.substring(0, 13)))
                {
                    companyCardLockedIn = true;
                    otherCompanyCardLockedIn = false;
                    sameCompanyCompanyCard = false ;
                }
                else
                {
                    companyCardLockedIn = false;
                    otherCompanyCardLockedIn = true;
                    // A different card counts as the same company only by exact equality of
                    // company names.
                    if (lockinCompanyName.equals(companyName))
                        sameCompanyCompanyCard = true ;
                    else
                        sameCompanyCompanyCard = false ;
                }
                companyCardLockedOut = false;
            }
  
            //first activity date et last activity date
            ArrayList<Activity> activityarray = tachoDownload.getActivities();
            int activitiesSize = activityarray.size();
            logger.info("Activity Record Count : " + activitiesSize);
            // An empty activity list ends parsing with firstActivity and lastActivity still
            // holding values from any previous parse, and the events and technical data flags are
            // not updated.
            if (activitiesSize == 0) { error = Error.NoActivityRecord;return;}
            // Scans forward for the first record with a non-empty change list, stopping at the
            // last index. For records 0 and 1 empty and record 2 filled, i ends at 2.
            int i = 0;
            //search first good record
            while((activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null ||
                   activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) && i < (activitiesSize -1)) i++; 
            // Reaching the last index with that record also empty means no record has change data
            // at all.
            if (i == (activitiesSize -1) &&
                (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null ||
                 activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty())){ error = Error.NoActivityChangeInfo ; return;}
            // Skipping leading empty records is reported but not fatal; the later last-date check
            // may overwrite this error.
            if (i > 0) error = Error.NoActivityOnTheFirstDate;
            // The record's time in seconds, plus 1, plus the first change time in minutes times
            // 60, is converted to milliseconds and one day is then subtracted. With a first change
            // at minute 30 this is (timeReal + 1 + 1800) * 1000 - ONEDAYmS.
            firstActivity = (activityarray.get(i).getTimeReal() + 1 + (activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().get(0).getTimeOfChange() * 60)) * 1000 - Globals.ONEDAYmS ;
            int firstActivityIndex = i;
            
            //search last good record
            i = activitiesSize -1;
            // Scans backward for the last record with changes; since record firstActivityIndex has
            // changes, the scan stops at or after it.
            while((activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos() == null ||
                   activityarray.get(i).getVuActivityDailyData().getActivityChangeInfos().isEmpty()) && i > 0) i--;  
            if (i != (activitiesSize -1)) error = Error.NoActivityOnTheLastDate;
            int lastActivityIndex = i ;
            // Unlike firstActivity, no change time or offset is added; this is the day record's
            // own time in milliseconds.
            lastActivity = (activityarray.get(lastActivityIndex).getTimeReal() * 1000) ;
            logger.info("First activity : " + Globals.getFormatedDayHour(firstActivity, false) +
                        " last activity : " + Globals.getFormatedDayHour(lastActivity, false));

            //NoActivity days
            long previoustimestamp = activityarray.get(firstActivityIndex).getTimeReal();
            for (i = firstActivityIndex + 1; i <= lastActivityIndex; i++)
            {
                long currenttimestamp = activityarray.get(i).getTimeReal();
                // A gap of more than two days is stored as a range. Records at day D and D + 3
                // days give a range from D + 1 day to D + 2 days.
                if ((currenttimestamp - previoustimestamp) > (2*Globals.ONEDAY))
                {
                    noActivityStart.add(Globals.getFormatedDay((previoustimestamp + Globals.ONEDAY) * 1000, false));
                    noActivityEnd.add(Globals.getFormatedDay((currenttimestamp - Globals.ONEDAY) * 1000, false));
                    logger.info("No activity record between " +
                                Globals.getFormatedDay((previoustimestamp  + Globals.ONEDAY) *1000, false) +
                                " and : " + Globals.getFormatedDay((currenttimestamp - Globals.ONEDAY) *1000, false));
                }
                else if ((currenttimestamp - previoustimestamp) > (Globals.ONEDAY))
                {
                    noActivityDay.add(Globals.getFormatedDay((previoustimestamp  + Globals.ONEDAY) *1000, false));
                    logger.info("No activity recor on day " + Globals.getFormatedDay((previoustimestamp + Globals.ONEDAY) *1000, false));    
                }
                previoustimestamp = currenttimestamp;
            }
            
            //Events and faults
            noEventAndFaults = (tachoDownload.getEventsFaults() == null);
            noTechnicalData = (tachoDownload.getTechnicalData() == null);
       }
        catch (Exception ex)
        {
            // Any exception, such as a missing overview section, is reported as Error.Signature,
            // and the fields already assigned earlier in this call keep their new values.
            logger.error(null, ex);
            error = Error.Signature;
            return;
        }
    }
}
