/*
 * Immutable outcome handed to every BillingHelper listener. The message is built once in the
 * constructor with the code appended, so a code of -1005 with "Purchase cancelled" reads "Purchase
 * cancelled (response: -1005)". Only code 0 is a success.
 */
package co.lantavio.cardiomez.utils.billing;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * BillingHelper's own negative codes, and a message for the log.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
