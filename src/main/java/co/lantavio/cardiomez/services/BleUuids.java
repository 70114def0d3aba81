/*
 * Holds the standard Bluetooth LE UUID strings used for the heart rate and battery services, plus
 * a fixed table that maps UUID strings to readable names. The table is filled once when the class
 * initializes and is only read after that. Reads go through nameForUuid, which returns a
 * caller-supplied name for anything not listed.
 */
package co.lantavio.cardiomez.services;

import java.util.HashMap;
import java.util.Map;

/**
 * BLE UUIDs
 */
public class BleUuids {
    /**
     * Full 128-bit forms built on the Bluetooth base UUID, written in lowercase.
     * java.util.UUID.toString also produces lowercase, so a UUID's string form matches these keys
     * exactly.
     */
    public static String heartRateServiceUuid = "0000180d-0000-1000-8000-00805f9b34fb";
    public static String batteryServiceUuid = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * Has no entry in uuidNames, so nameForUuid(clientConfigUuid, d) returns d.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Keyed by the exact lowercase string. It is written only inside the static block below. Class
     * initialization finishes before any caller can reach nameForUuid, so every lookup sees the
     * whole table.
     */
    private static Map<String, String> uuidNames = new HashMap<String, String>();

    static {
        // Service names. The public constants are reused as keys here, so their names stay in step
        // with the values declared above.
        uuidNames.put(batteryServiceUuid, "Battery Service");
        uuidNames.put(heartRateServiceUuid, "Heart Rate Service");
        // Services without a public constant are keyed by literal strings. They share the 000018xx
        // first group with the two services above.
        uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "Generic access");
        uuidNames.put("00001801-0000-1000-8000-00805f9b34fb", "Generic attribute");
        uuidNames.put("00001802-0000-1000-8000-00805f9b34fb", "Immediate alert");
        uuidNames.put("00001803-0000-1000-8000-00805f9b34fb", "Link loss");
        uuidNames.put("00001804-0000-1000-8000-00805f9b34fb", "Tx Power");
        uuidNames.put("00001805-0000-1000-8000-00805f9b34fb", "Current Time Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        uuidNames.put("00001816-0000-1000-8000-00805f9b34fb", "Cycling Speed and Cadence");
        uuidNames.put("00001818-0000-1000-8000-00805f9b34fb", "Cycling Power");

        // Characteristic names, all with first groups in the 00002axx range. The order of the puts
        // does not matter in a hash map, so 2a5b coming before 2a51 is harmless. If a key were
        // repeated, only the last name would be kept.
        uuidNames.put(batteryLevelUuid, "Battery Level");
        uuidNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        uuidNames.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        uuidNames.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        uuidNames.put("00002a02-0000-1000-8000-00805f9b34fb", "Peripheral Privacy Flag");
        uuidNames.put("00002a03-0000-1000-8000-00805f9b34fb", "Reconnection Address");
        uuidNames.put("00002a04-0000-1000-8000-00805f9b34fb", "Peripheral Preferred Connection Parameters");
        uuidNames.put("00002a05-0000-1000-8000-00805f9b34fb", "Service Changed");
        uuidNames.put("00002a06-0000-1000-8000-00805f9b34fb", "Alert level");
        uuidNames.put("00002a08-0000-1000-8000-00805f9b34fb", "Date Time");
        uuidNames.put("00002a0a-0000-1000-8000-00805f9b34fb", "Day Date Time");
        uuidNames.put("00002a0c-0000-1000-8000-00805f9b34fb", "Exact Time 256");
        uuidNames.put("00002a0d-0000-1000-8000-00805f9b34fb", "DST Offset");
        uuidNames.put("00002a14-0000-1000-8000-00805f9b34fb", "Reference Time Information");
        uuidNames.put("00002a18-0000-1000-8000-00805f9b34fb", "Glucose Measurement");
        uuidNames.put("00002a1b-0000-1000-8000-00805f9b34fb", "Battery Level State");
        uuidNames.put("00002a1e-0000-1000-8000-00805f9b34fb", "Intermediate Temperature");
        uuidNames.put("00002a22-0000-1000-8000-00805f9b34fb", "Boot Keyboard Input Report");
        uuidNames.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
        uuidNames.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
        uuidNames.put("00002a27-0000-1000-8000-00805f9b34fb", "Hardware Revision String");
        uuidNames.put("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision String");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        uuidNames.put("00002a2a-0000-1000-8000-00805f9b34fb", "IEEE 11073-20601 Regulatory");
        uuidNames.put("00002a2b-0000-1000-8000-00805f9b34fb", "Current Time");
        uuidNames.put("00002a31-0000-1000-8000-00805f9b34fb", "Scan Refresh");
        uuidNames.put("00002a32-0000-1000-8000-00805f9b34fb", "Boot Keyboard Output Report");
        uuidNames.put("00002a33-0000-1000-8000-00805f9b34fb", "Boot Mouse Input Report");
        uuidNames.put("00002a34-0000-1000-8000-00805f9b34fb", "Glucose Measurement Context");
        uuidNames.put("00002a35-0000-1000-8000-00805f9b34fb", "Blood Pressure Measurement");
        uuidNames.put("00002a36-0000-1000-8000-00805f9b34fb", "Intermediate Cuff Pressure");
        uuidNames.put("00002a38-0000-1000-8000-00805f9b34fb", "Body Sensor Location");
        uuidNames.put("00002a39-0000-1000-8000-00805f9b34fb", "Heart Rate Control Point");
        uuidNames.put("00002a3f-0000-1000-8000-00805f9b34fb", "Alert Status");
        uuidNames.put("00002a40-0000-1000-8000-00805f9b34fb", "Ringer Control Point");
        uuidNames.put("00002a41-0000-1000-8000-00805f9b34fb", "Ringer Setting");
        uuidNames.put("00002a44-0000-1000-8000-00805f9b34fb", "Alert Notification Control Point");
        uuidNames.put("00002a46-0000-1000-8000-00805f9b34fb", "New Alert");
        uuidNames.put("00002a49-0000-1000-8000-00805f9b34fb", "Blood Pressure Feature");
        uuidNames.put("00002a4a-0000-1000-8000-00805f9b34fb", "HID Information");
        uuidNames.put("00002a4b-0000-1000-8000-00805f9b34fb", "Report Map");
        uuidNames.put("00002a4c-0000-1000-8000-00805f9b34fb", "HID Control Point");
        uuidNames.put("00002a4d-0000-1000-8000-00805f9b34fb", "Report");
        uuidNames.put("00002a4e-0000-1000-8000-00805f9b34fb", "Protocol Mode");
        uuidNames.put("00002a4f-0000-1000-8000-00805f9b34fb", "Scan Interval Window");
        uuidNames.put("00002a5b-0000-1000-8000-00805f9b34fb", "CSC Measurement");
        uuidNames.put("00002a5c-0000-1000-8000-00805f9b34fb", "CSC Feature");
        uuidNames.put("00002a51-0000-1000-8000-00805f9b34fb", "Glucose Feature");
        uuidNames.put("00002a50-0000-1000-8000-00805f9b34fb", "PnP ID");
        uuidNames.put("00002a52-0000-1000-8000-00805f9b34fb", "Record Access Control Point");
        uuidNames.put("00002a53-0000-1000-8000-00805f9b34fb", "RSC Measurement");
        uuidNames.put("00002a54-0000-1000-8000-00805f9b34fb", "RSC Feature");
        uuidNames.put("00002a55-0000-1000-8000-00805f9b34fb", "SC Control Point");
        uuidNames.put("00002a5d-0000-1000-8000-00805f9b34fb", "Sensor Location");
    }

    /**
     * Exact, case-sensitive lookup with no parsing or normalizing. For example,
     * nameForUuid(heartRateMeasurementUuid, "Unknown") gives "Heart Rate Measurement", while the
     * same UUID in uppercase gives "Unknown". A null uuid is an allowed HashMap key with no entry,
     * so it also returns defaultName, which may itself be null.
     */
    public static String nameForUuid(String uuid, String defaultName) {
        String retVal = uuidNames.get(uuid);
        return retVal != null ? retVal : defaultName;
    }
}
