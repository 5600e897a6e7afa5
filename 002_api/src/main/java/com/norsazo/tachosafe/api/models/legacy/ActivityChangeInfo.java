/*
 * Mutable holder for one activity change. It keeps slot, driving status, card status and activity
 * as strings, along with the int values id, activityChangeInfo, timeOfChange and parentId.
 * endsOnNextDay and endIndex are further fields. The getters and setters expose all of these
 * without checks or derived logic.
 */
package com.norsazo.tachosafe.api.models.legacy;

/** Class for activity change info. An activity change info contain information for one activity, such as time, slot and card-status. */
public class ActivityChangeInfo {
   private int id;
   private int activityChangeInfo;
   private String slot;
   private String drivingStatus;
   private String cardStatus;
   private String activity;
   private int timeOfChange;
   private int parentId;
   /**
    * The empty constructor starts these at false and 0.
    */
   private boolean endsOnNextDay;
   private int endIndex;

   /**
    * Stores each argument as given, in field order. Nothing is validated, so null strings are
    * accepted.
    */
   public ActivityChangeInfo(int id, int activityChangeInfo, String slot, String drivingStatus, String cardStatus, String activity, int timeOfChange, int parentId, boolean endsOnNextDay, int endIndex) {
      this.id = id;
      this.activityChangeInfo = activityChangeInfo;
      this.slot = slot;
      this.drivingStatus = drivingStatus;
      this.cardStatus = cardStatus;
      this.activity = activity;
      this.timeOfChange = timeOfChange;
      this.parentId = parentId;
      this.endsOnNextDay = endsOnNextDay;
      this.endIndex = endIndex;
   }

   /**
    * Sets every field to its Java default explicitly, so getSlot, getDrivingStatus, getCardStatus
    * and getActivity return null until they are set.
    */
   public ActivityChangeInfo() {
      this.id = 0;
      this.activityChangeInfo = 0;
      this.slot = null;
      this.drivingStatus = null;
      this.cardStatus = null;
      this.activity = null;
      this.timeOfChange = 0;
      this.parentId = 0;
      this.endsOnNextDay = false;
      this.endIndex = 0;
   }

   /**
    * Named with "is" rather than "get", following the bean convention for boolean properties.
    */
   public boolean isEndsOnNextDay() {
      return this.endsOnNextDay;
   }

   public void setEndsOnNextDay(boolean endsOnNextDay) {
      this.endsOnNextDay = endsOnNextDay;
   }

   public int getEndIndex() {
      return endIndex;
   }

   public void setEndIndex(int endIndex) {
      this.endIndex = endIndex;
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public int getParentId() {
      return parentId;
   }

   public void setParentId(int parentId) {
      this.parentId = parentId;
   }

   public String getSlot() {
      return slot;
   }

   public void setSlot(String slot) {
      this.slot = slot;
   }

   public String getDrivingStatus() {
      return drivingStatus;
   }

   public void setDrivingStatus(String drivingStatus) {
      this.drivingStatus = drivingStatus;
   }

   public String getCardStatus() {
      return cardStatus;
   }

   public void setCardStatus(String cardStatus) {
      this.cardStatus = cardStatus;
   }

   public String getActivity() {
      return activity;
   }

   public void setActivity(String activity) {
      this.activity = activity;
   }

   public int getTimeOfChange() {
      return timeOfChange;
   }

   public void setTimeOfChange(int timeOfChange) {
      this.timeOfChange = timeOfChange;
   }

   public int getActivityChangeInfo() {
      return activityChangeInfo;
   }

   public void setActivityChangeInfo(int activityChangeInfo) {
      this.activityChangeInfo = activityChangeInfo;
   }
}
