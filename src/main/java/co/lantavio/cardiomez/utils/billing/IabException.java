package co.lantavio.cardiomez.utils.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingResult object that contains more information
 * about the error.
 */
public class IabException extends Exception {
    /**
     * Never null when set by the constructors, because every constructor routes through the
     * BillingResult one.
     */
    BillingResult mResult;

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public IabException(BillingResult r) {
        this(r, null);
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
    public IabException(BillingResult r, Exception cause) {
        // The exception message is taken from the result, so both report the same text.
        super(r.getMessage(), cause);
        mResult = r;
    }

    /** Returns the BillingResult object associated with this exception. */
    public BillingResult getResult() { return mResult; }
}
