/*
 * Converts between heart rate and intensity percentage under two formulas, percent of maximum and
 * Karvonen (heart-rate reserve), and maps each formula to a stable integer id.
 */
package co.lantavio.cardiomez.shared.common;

public enum HeartRateIntensityFormula {
    PERCENT_OF_MHR(0),
    KARVONEN(1);

    private int id;

    HeartRateIntensityFormula(int id) {
        this.id = id;
    }

    /**
     * Example with max 190, rest 60 and intensity 50: Karvonen gives 130 × 0.5 + 60 + 0.5 = 125.5,
     * cast to 125. Percent of max at intensity 75 gives 142.5, truncated to 142.
     */
    public static int calculateHeartRate(HeartRateIntensityFormula formula, double intensity, int maxHr, int restHr) {
        double hr;
        if (formula == PERCENT_OF_MHR) {
            hr = ((double) maxHr) * (intensity / 100.0);
        } else {
            // Only the Karvonen result is rounded to the nearest beat
            hr = (((double) maxHr - (double) restHr) * (intensity / 100.0)) + (double) restHr + 0.5;
        }
        return (int) hr;
    }

    public static double calculateIntensity(HeartRateIntensityFormula formula, int hr, int maxHr, int restHr) {
        double intensity;
        switch (formula) {
            case PERCENT_OF_MHR:
                intensity = 100.0 * ((double) (hr) / (double) (maxHr));
                break;
            case KARVONEN:
                intensity = 100.0 * (((double) hr - (double) restHr) / ((double) maxHr - (double) restHr));
                break;

            default:
                intensity = 0.0;
                break;
        }
        // Clamps the result to 0–100: a 200 bpm reading against a max of 190 gives 105.3 and
        // returns 100.
        if (intensity > 100.0) {
            intensity = 100.0;
        }
        if (intensity < 0.0) {
            intensity = 0.0;
        }
        return intensity;
    }

    /**
     * Any id other than 0 maps to KARVONEN.
     */
    public static HeartRateIntensityFormula fromId(int id) {
        if (id == 0) {
            return PERCENT_OF_MHR;
        } else {
            return KARVONEN;
        }
    }

    public int getId() {
        return id;
    }
}
