/*
 * Holds one activity entry as a mutable bean: three scalars, a parentId, and four container
 * objects that each pair a count with a list. Callers fill it through the eight-argument
 * constructor, or start from the no-argument one and use the setters. No method derives one field
 * from another, so keeping the fields consistent is up to the caller.
 */
package com.norsazo.tachosafe.api.models.legacy.activity;

// These legacy types deliberately shadow the same-named classes of this package.
import com.norsazo.tachosafe.api.models.legacy.VuCardIWData;
import com.norsazo.tachosafe.api.models.legacy.VuPlaceDailyWorkPeriodData;
import com.norsazo.tachosafe.api.models.legacy.VuSpecificConditionData;

public class Activity {
    private int id;
    private long timeReal;
    private int odometerValueMidnight;

    /**
     * Because of the imports above, this field and the VuPlaceDailyWorkPeriodData and
     * VuSpecificConditionData fields hold the legacy-package classes. VuActivityDailyData is not
     * imported, so it resolves to this package's class. Changing or removing an import changes
     * which type these fields hold.
     */
    private VuCardIWData vuCardIWData;
    private VuActivityDailyData vuActivityDailyData;
    private VuPlaceDailyWorkPeriodData vuPlaceDailyWorkPeriodData;
    private VuSpecificConditionData vuSpecificConditionData;
    /**
     * id and parentId are only stored and returned here; no code in this class checks them.
     */
    private int parentId;

    public Activity(
            int id,
            long timeReal,
            int odometerValueMidnight,
            VuCardIWData vuCardIWData,
            VuActivityDailyData vuActivityDailyData,
            VuPlaceDailyWorkPeriodData vuPlaceDailyWorkPeriodData,
            VuSpecificConditionData vuSpecificConditionData,
            int parentId
    ) {
        // Stores every argument as given, with no null checks or copies. The caller's container
        // objects are therefore shared with this Activity, and later changes to them show here.
        this.id = id;
        this.timeReal = timeReal;
        this.odometerValueMidnight = odometerValueMidnight;
        this.vuCardIWData = vuCardIWData;
        this.vuActivityDailyData = vuActivityDailyData;
        this.vuPlaceDailyWorkPeriodData = vuPlaceDailyWorkPeriodData;
        this.vuSpecificConditionData = vuSpecificConditionData;
        this.parentId = parentId;
    }

    /**
     * Gives zeros and fresh, unshared containers. The new VuActivityDailyData has a null change
     * list rather than an empty one, so getVuActivityDailyData().getActivityChangeInfos() returns
     * null until it is set.
     */
    public Activity() {
        this.id = 0;
        this.timeReal = 0;
        this.odometerValueMidnight = 0;

        this.vuCardIWData = new VuCardIWData();
        this.vuActivityDailyData = new VuActivityDailyData();
        this.vuPlaceDailyWorkPeriodData = new VuPlaceDailyWorkPeriodData();
        this.vuSpecificConditionData = new VuSpecificConditionData();
        this.parentId = 0;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTimeReal() {
        return timeReal;
    }

    public void setTimeReal(long timeReal) {
        this.timeReal = timeReal;
    }

    public int getOdometerValueMidnight() {
        return odometerValueMidnight;
    }

    public void setOdometerValueMidnight(int odometerValueMidnight) {
        this.odometerValueMidnight = odometerValueMidnight;
    }

    public VuCardIWData getVuCardIWData() {
        return vuCardIWData;
    }

    public void setVuCardIWData(VuCardIWData vuCardIWData) {
        this.vuCardIWData = vuCardIWData;
    }

    public VuActivityDailyData getVuActivityDailyData() {
        return vuActivityDailyData;
    }

    public void setVuActivityDailyData(VuActivityDailyData vuActivityDailyData) {
        this.vuActivityDailyData = vuActivityDailyData;
    }

    public VuPlaceDailyWorkPeriodData getVuPlaceDailyWorkPeriodData() {
        return vuPlaceDailyWorkPeriodData;
    }

    public void setVuPlaceDailyWorkPeriodData(VuPlaceDailyWorkPeriodData vuPlaceDailyWorkPeriodData) {
        this.vuPlaceDailyWorkPeriodData = vuPlaceDailyWorkPeriodData;
    }

    public VuSpecificConditionData getVuSpecificConditionData() {
        return vuSpecificConditionData;
    }

    public void setVuSpecificConditionData(VuSpecificConditionData vuSpecificConditionData) {
        this.vuSpecificConditionData = vuSpecificConditionData;
    }
}
