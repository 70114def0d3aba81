/*
 * Lists three max-heart-rate formula choices, each with an integer id.
 */
package co.lantavio.cardiomez.shared.common;

public enum MaxHeartRateFormula {
    A(0),
    B(1),
    MANUAL(2);

    private int id;

    MaxHeartRateFormula(int id) {
        this.id = id;
    }

    /**
     * Ids 0 and 1 give A and B; any other id gives MANUAL.
     */
    public static MaxHeartRateFormula fromId(int id) {

        if (id == 0) {
            return A;
        } else if (id == 1) {
            return B;
        } else {
            return MANUAL;
        }

    }

    public int getId() {
        return id;
    }


}
