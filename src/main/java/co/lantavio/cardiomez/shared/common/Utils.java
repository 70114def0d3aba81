/*
 * Static helpers shared by the app and its background service: zlib compression of byte arrays,
 * the heart-rate formulas for calories and maximum rate, age and unit conversions, number parsing,
 * date formatting that turns null into an empty string, CSV and log files in the cache directory,
 * an emulator check and the store's product ids. None of the methods keeps state between calls,
 * and formatDate is the only helper the others share, so they can be called in any order.
 */
package co.lantavio.cardiomez.shared.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import timber.log.Timber;

/**
 * Never instantiated: the private constructor leaves only the static methods.
 */
public class Utils {

    /**
     * The exact pound-to-kilogram factor; both conversions use it, so kgToLbs(lbsToKg(x)) gives
     * back x up to floating-point rounding.
     */
    private static final double KG_PER_LB = 0.45359237;
    /**
     * A mean year of 365.25 days, 31,557,600,000 ms, so leap days average out over a lifetime.
     */
    private static final double MILLIS_PER_YEAR = 365.25 * 24 * 60 * 60 * 1000;

    private Utils() {
    }

    public static byte[] compress(byte[] data) {
        // Best compression trades speed for the smallest output.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        // finish() before the loop marks the input complete, so deflate drains everything and
        // finished() eventually turns true; without it the loop would never end.
        deflater.finish();
        // The input size only sets the first allocation; the stream grows past it as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            // deflate returns how many bytes it placed in the 1 KB buffer, 0 to 1024, and only
            // those are copied.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the native zlib memory at once instead of leaving it to garbage collection.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Data that does not decompress gives an empty array.
     */
    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // Four times the input is only a first guess at the ratio; the stream grows beyond it.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // An inflater that yields nothing while it wants more input or a preset dictionary
                // will never reach finished(), so without this check a truncated stream would spin
                // forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    Timber.w("decompress - truncated data");
                    return new byte[0];
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            Timber.w("decompress - bad data: %s", e.getMessage());
            return new byte[0];
        } finally {
            // Runs on every path, the two early returns included, so the native memory is always
            // freed.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Energy spent over durationSeconds at the given heart rate, in kcal, from the heart-rate
     * regression of Keytel et al. (2005), scaled by the user's correction. Weight is in kg, age in
     * years. A rate too low for the regression gives 0 rather than a negative amount.
     */
    public static double calcCaloriesBurned(double age, double weightKg, int heartRate, double durationSeconds, boolean isMale, double correction) {
        // Worked example: a 30-year-old man of 80 kg at 140 bpm gives -55.0969 + 88.326 + 15.904 +
        // 6.051 = 55.18 kJ per minute; dividing by 4.184 gives 13.19 kcal per minute, and 30
        // minutes with correction 1 gives about 395.7 kcal. The female formula weighs body weight
        // negatively.
        double kJPerMinute = isMale
                ? -55.0969 + 0.6309 * heartRate + 0.1988 * weightKg + 0.2017 * age
                : -20.4022 + 0.4472 * heartRate - 0.1263 * weightKg + 0.074 * age;
        double kcal = kJPerMinute / 4.184 * (durationSeconds / 60.0) * correction;
        // A low enough rate makes kJPerMinute negative; the clamp keeps such a stretch from
        // subtracting calories. A correction of 0 always gives 0.
        return Math.max(0, kcal);
    }

    /**
     * Formula A is 220 - age; formula B is 208 - 0.7 * age (Tanaka). MANUAL has no formula of its
     * own and gets A's value, the starting point UserDataManager seeds a manual rate with.
     */
    public static int calcMaxHeartRate(double ageInYears, MaxHeartRateFormula formula) {
        // Age 35.5: B gives 208 - 24.85 = 183.15, rounded to 183, while A gives 184.5, which
        // Math.round takes up to 185. Any formula other than B, null included, falls through to A.
        if (formula == MaxHeartRateFormula.B) {
            return (int) Math.round(208 - 0.7 * ageInYears);
        }
        return (int) Math.round(220 - ageInYears);
    }

    /**
     * Years since the date of birth, with fractions. No date gives 0.
     */
    public static double getAgeInYears(Date dateOfBirth) {
        if (dateOfBirth == null) {
            return 0;
        }
        // A date in the future gives a negative age; nothing clamps it.
        return (System.currentTimeMillis() - dateOfBirth.getTime()) / MILLIS_PER_YEAR;
    }

    public static double lbsToKg(double lbs) {
        return lbs * KG_PER_LB;
    }

    public static double kgToLbs(double kg) {
        return kg / KG_PER_LB;
    }

    public static double stringToDouble(String value, double defaultValue) {
        try {
            // Trimming and the comma swap accept " 72,5 " as 72.5. Null throws inside the try and
            // gives the default, as do "abc" and "1,234.5", which becomes "1.234.5".
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static float pixelsToDp(Resources resources, int pixels) {
        // 300 pixels on a screen of density 2.0 gives 150 dp.
        return pixels / resources.getDisplayMetrics().density;
    }

    /**
     * H:MM:SS, e.g. 3725 gives "1:02:05".
     */
    public static String secondsToHHMMSS(int seconds) {
        // Hours do not wrap at 24, so 90000 gives "25:00:00"; the US locale keeps the digits ASCII
        // whatever the device language.
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String toStorageDateFormat(Date date) {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads; the
        // US locale fixes the digits of stored and file-name values.
        return formatDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US), date);
    }

    public static String toFilenameDateFormat(Date date) {
        return formatDate(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US), date);
    }

    public static String toFullDateAndTimeFormat(Date date) {
        // The three display formats follow the device's default locale, unlike the two fixed
        // formats above.
        return formatDate(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT), date);
    }

    public static String toLongDateFormat(Date date) {
        return formatDate(DateFormat.getDateInstance(DateFormat.LONG), date);
    }

    public static String toMediumDateTimeFormat(Date date) {
        return formatDate(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT), date);
    }

    private static String formatDate(DateFormat format, Date date) {
        // A null date gives an empty string instead of an exception, in all five formats.
        return date != null ? format.format(date) : "";
    }

    /**
     * Writes the header, a column line and one "second,bpm" line per sample to a file in the
     * app's cache directory.
     */
    public static File createTempWorkoutCsvFile(String filename, String header, List<Integer> samples, Context context) throws IOException {
        // Any existing file of the same name is overwritten.
        File file = new File(context.getCacheDir(), filename);
        // try-with-resources closes the writer even when a write throws, and the exception still
        // reaches the caller.
        try (Writer writer = new FileWriter(file)) {
            writer.write(header + "\n");
            writer.write("Second,Heart rate\n");
            for (int i = 0; i < samples.size(); i++) {
                // The row index is written as the second, so the samples are taken as one per
                // second starting at second 0.
                writer.write(i + "," + samples.get(i) + "\n");
            }
        }
        return file;
    }

    /**
     * Writes one log entry per line to a file in the app's cache directory.
     */
    public static File createDebugLogFile(String filename, List<String> logEntries, Context context) throws IOException {
        File file = new File(context.getCacheDir(), filename);
        try (Writer writer = new FileWriter(file)) {
            for (String entry : logEntries) {
                writer.write(entry + "\n");
            }
        }
        return file;
    }

    /**
     * Judged from the build fields that emulator images set.
     */
    public static boolean isRunningInEmulator() {
        // Any single match counts. The checks read only static Build fields, so the answer cannot
        // change while the app runs.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || "sdk".equals(Build.PRODUCT);
    }

    /**
     * One-time products offered on the membership screen.
     */
    public static List<String> getProductSkus() {
        // Arrays.asList gives a fixed-size list that callers can read but not add to.
        return Arrays.asList("co.example.cardiomez.membership.lifetime");
    }

    public static List<String> getSubscriptionSkus() {
        return Arrays.asList("co.example.cardiomez.membership.monthly", "co.example.cardiomez.membership.yearly");
    }

    /**
     * The store's public key that purchases are verified against. None ships with the app, so no
     * purchase verifies.
     */
    public static String getIapKey() {
        return "";
    }
}
