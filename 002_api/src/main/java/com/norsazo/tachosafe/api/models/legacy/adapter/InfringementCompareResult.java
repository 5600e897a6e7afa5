/*
 * Pairs a driver and a timestamp, plus an optional offence code, with a list of
 * InfringementEngineData results. toJson sends only the engine list through Gson, so the
 * timestamp, driver and offence code are left out of that JSON.
 */
package com.norsazo.tachosafe.api.models.legacy.adapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

public class InfringementCompareResult {
    private long timestamp;
    private int driverId;
    private String offenceCode; //Infringement code
    private ArrayList<InfringementEngineData> engines;

    /**
     * Leaves offenceCode null; the four-argument constructor is the one that sets it.
     */
    public InfringementCompareResult(long timestamp, int driverId, ArrayList<InfringementEngineData> engines) {
        this.timestamp = timestamp;
        this.driverId = driverId;
        this.engines = engines;
    }

    public InfringementCompareResult(long timestamp, int driverId, String offenceCode, ArrayList<InfringementEngineData> engines) {
        this.timestamp = timestamp;
        this.driverId = driverId;
        this.offenceCode = offenceCode;
        this.engines = engines;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public ArrayList<InfringementEngineData> getEngines() {
        return engines;
    }

    public void setEngines(ArrayList<InfringementEngineData> engines) {
        this.engines = engines;
    }

    /**
     * A new Gson instance is created on each call; the output is the JSON of the engines list
     * alone, and a null list would be serialized as the JSON null.
     */
    public String toJson() {
        String json = "";
        Gson gson = new Gson();
        json = gson.toJson(getEngines());
        return json;
    }

    @Override
    public String toString() {
        // Multiplies by 1000 because Date takes milliseconds, which means timestamp is read as
        // seconds: a value of 60 becomes 60000 ms, one minute after the epoch. offenceCode is not
        // printed.
        Date d = new Date(timestamp * 1000);
        return "InfringementCompareResult{" +
                "timestamp=" + d +
                ", driverId=" + driverId +
                ", engines=" + engines +
                '}';
    }

    public String getOffenceCode() {
        return offenceCode;
    }

    public void setOffenceCode(String offenceCode) {
        this.offenceCode = offenceCode;
    }
}
