/*
 * Holds the live state of one heart-rate monitor: its name, connection flags, latest heart rate,
 * battery level and the link it comes through. Most accessors are synchronized, so one thread can
 * update readings while another reads them. The source getter and setter are the exception and run
 * without the lock.
 */
package co.lantavio.cardiomez.shared.common;

import java.io.Serializable;

/**
 * Heart rate monitor sensor
 */
public class HrmSensor implements Serializable {

    public enum Source {
        BLE, ANT_PLUS, WATCH
    }

    private String name;
    private boolean connected;
    private boolean connecting;
    private int heartRate;
    private int batteryLevel;
    private Source source;

    /**
     * Defaults to an unnamed, disconnected BLE sensor; heart rate and battery level start at 0 and
     * connecting starts at false.
     */
    public HrmSensor() {
        this("", false, Source.BLE);
    }

    public HrmSensor(String name, boolean connected) {
        this(name, connected, Source.BLE);
    }

    public HrmSensor(String name, boolean connected, Source src) {
        this.name = name;
        this.connected = connected;
        source = src;
    }

    /**
     * Overwrites all six fields with those of copy while holding this object's lock.
     */
    public synchronized void copyFrom(HrmSensor copy) {
        this.source = copy.source;
        this.name = copy.name;
        this.connected = copy.connected;
        this.connecting = copy.connecting;
        this.heartRate = copy.heartRate;
        this.batteryLevel = copy.batteryLevel;
    }

    public synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    public synchronized int getHeartRate() {
        return heartRate;
    }

    public synchronized String getName() {
        return name;
    }

    public Source getSource() {
        return source;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public synchronized void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * Gives every reading in one string, whereas toString returns only the name.
     */
    public synchronized String toLongString() {
        return String.format("%s (%s): heart rate = %d, battery level = %d", name, source, heartRate, batteryLevel);
    }

    @Override
    public String toString() {
        return name;
    }

}
