/*
 * Wraps a BillingService in a callback API. startSetup creates the service and records whether
 * subscriptions are supported, queryInventoryAsync reads verified purchases and product details on
 * a worker thread and hands them back on the main thread, and the two purchase flows pass the
 * store's answer through handleActivityResult. Setup must succeed first; until then every query
 * and flow reports ERROR_NOT_READY. Only one purchase flow is pending at a time, held in
 * purchaseRequestCode and purchaseListener. dispose() is final: afterwards setup, queries and
 * flows all report not ready, and queued inventory callbacks are dropped.
 */
package co.lantavio.cardiomez.utils.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Talks to the store's billing service: setup, inventory query and the purchase flows. A
 * purchase counts only when its signature verifies against the app's public key (base64), so with
 * no key no purchase counts.
 */
public class BillingHelper {

    /**
     * Package-private so BillingResult.isSuccess can compare against it; the only code that counts
     * as success.
     */
    static final int RESPONSE_OK = 0;
    // The store's codes pass through as they are (1 cancelled, 7 already owned...).
    // The helper's own codes.
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_USER_CANCELLED = -1005;
    private static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int ERROR_NOT_READY = -1008;
    private static final int ERROR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * The item types handed to the service; subscription queries and flows also need
     * subscriptionsSupported.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * The application context, so the helper never holds on to an activity that may be destroyed.
     */
    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper; inventory results are posted here so their listeners run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before setup, after a failed setup and after dispose; every entry point checks it.
     */
    private BillingService service;
    /**
     * Set only by a successful setup; false before it, so subscription work is refused until then.
     */
    private boolean subscriptionsSupported;
    /**
     * Once set it is never cleared, so the helper cannot be reused.
     */
    private boolean disposed;

    // The purchase flow waiting for its activity result.
    private int purchaseRequestCode;
    /**
     * Non-null only while a flow awaits its result; handleActivityResult clears it before calling
     * it.
     */
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // Only the key string is kept; it is decoded at every verification, so a malformed key
        // shows up as a failed verification rather than here.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(SetupListener listener) {
        if (disposed) {
            listener.onSetupFinished(new BillingResult(ERROR_NOT_READY, "Helper was disposed"));
            return;
        }
        // Setup runs on the calling thread, and the listener is called before startSetup returns.
        service = new BillingService(context);
        int response = service.isBillingSupported(ITEM_TYPE_INAPP);
        if (response != RESPONSE_OK) {
            // Dropped on failure so later queries and flows find no service and answer
            // ERROR_NOT_READY.
            service = null;
            listener.onSetupFinished(new BillingResult(response, "Billing not supported"));
            return;
        }
        // An unsupported subscription type is not an error: setup still succeeds, and subscription
        // queries are skipped and subscription flows refused.
        subscriptionsSupported = service.isBillingSupported(ITEM_TYPE_SUBS) == RESPONSE_OK;
        listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful"));
    }

    /**
     * Queries the owned purchases, and with querySkuDetails also the details of the owned SKUs
     * and of the given ones, off the main thread. The listener is called on the main thread,
     * unless the helper has been disposed by then.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final InventoryListener listener) {
        // A new thread per call; concurrent calls run in parallel and each posts its own callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays OK unless queryInventory throws, in which case inv stays null and the
                // listener gets the exception's result.
                BillingResult result = new BillingResult(RESPONSE_OK, "Inventory refresh successful");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final BillingResult finalResult = result;
                final Inventory finalInv = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the callback runs, not when the query ends, so a dispose()
                        // in between always suppresses it.
                        if (!disposed) {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }, "billing-inventory").start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus) throws IabException {
        // Read once into a local, so dispose() nulling the field on another thread cannot cause a
        // NullPointerException in the calls below.
        BillingService billing = service;
        if (disposed || billing == null) {
            throw new IabException(ERROR_NOT_READY, "Billing is not set up");
        }
        Inventory inv = new Inventory();
        try {
            // In-app items first, then subscriptions; both fill one inventory, so an SKU present
            // in both keeps its subscription entry.
            queryType(billing, inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
            if (subscriptionsSupported) {
                queryType(billing, inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
            }
        } catch (JSONException e) {
            // A JSONException from any purchase or details JSON abandons the whole inventory, not
            // only the bad entry.
            throw new IabException(ERROR_BAD_RESPONSE, "Bad response from the store", e);
        }
        return inv;
    }

    private void queryType(BillingService billing, Inventory inv, String itemType,
                           boolean querySkuDetails, List<String> moreSkus) throws JSONException {
        // Starts with the SKUs of verified purchases, so their details are queried even when the
        // caller does not list them.
        List<String> skus = new ArrayList<>();
        for (String[] owned : billing.getPurchases(itemType)) {
            // owned[0] is the purchase JSON and owned[1] its signature; an unverified purchase is
            // left out of the inventory and of the details query.
            if (verify(owned[0], owned[1])) {
                Purchase purchase = new Purchase(owned[0]);
                inv.addPurchase(purchase);
                skus.add(purchase.getSku());
            } else {
                Timber.w("IAB - purchase signature does not verify, skipped");
            }
        }
        // Without details the extra SKUs are ignored.
        if (!querySkuDetails) {
            return;
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                // Skips duplicates, so an owned SKU that the caller also lists is requested once.
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // No request at all when there is nothing to ask about, e.g. no verified purchases and no
        // extra SKUs.
        if (!skus.isEmpty()) {
            for (String json : billing.getSkuDetails(itemType, skus)) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseListener listener, String payload) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               PurchaseListener listener, String payload) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, payload);
    }

    /**
     * The store has no screen of its own here: it answers the flow at once, and the answer goes
     * through handleActivityResult as the activity result would.
     */
    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
                            PurchaseListener listener, String payload) {
        // Both refusals call the listener at once and leave any pending flow untouched.
        if (disposed || service == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_NOT_READY, "Billing is not set up"), null);
            return;
        }
        // Refused before anything is stored, so subscriptionsSupported must be true from setup.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onPurchaseFinished(new BillingResult(ERROR_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available"), null);
            return;
        }
        // Stored before the store is asked, since handleActivityResult accepts an answer only for
        // this code and listener. A flow started while another is pending replaces it, and the
        // earlier listener is never called.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // The answer is handled on the spot, so the listener has its outcome before launchFlow
        // returns.
        Instrumentation.ActivityResult answer = service.purchase(itemType, sku, payload);
        handleActivityResult(requestCode, answer.getResultCode(), answer.getResultData());
    }

    /**
     * Returns whether the result belonged to the pending purchase flow; if so, its listener gets
     * the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving with no flow pending, is left for the
        // caller to handle.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener runs, so one result is never delivered twice and a listener
        // may start a new flow from its callback.
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Null data in result"), null);
            return true;
        }
        // A missing response code counts as success, so the result code alone decides then.
        int response = data.getIntExtra(BillingService.RESPONSE_CODE, RESPONSE_OK);
        // RESULT_OK with code 0 is a purchase to verify; RESULT_OK with another code passes the
        // store's code on, e.g. 7 gives "Purchase failed (response: 7)"; RESULT_CANCELED becomes
        // ERROR_USER_CANCELLED and any other result code ERROR_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            String json = data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(BillingService.INAPP_DATA_SIGNATURE);
            // Verification comes before parsing, so JSON without a valid signature is never
            // parsed.
            if (!verify(json, signature)) {
                Timber.w("IAB - purchase signature verification failed");
                listener.onPurchaseFinished(new BillingResult(ERROR_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), new Purchase(json));
            } catch (JSONException e) {
                // Reached by a verified payload that has no productId or is not a JSON object.
                listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE,
                        "Bad purchase data"), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase failed"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(ERROR_USER_CANCELLED, "Purchase cancelled"), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response"), null);
        }
        return true;
    }

    public void dispose() {
        // Only sets state: a running inventory query still finishes, but its callback is dropped,
        // and a pending flow's listener is never called.
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    /** True only when the signature over the JSON verifies with SHA1withRSA against the key. */
    private boolean verify(String json, String signature) {
        // Checked first, so a missing or empty key, JSON or signature fails without touching the
        // crypto classes.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded on each call as an X.509-encoded RSA public key in base64.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so any
            // reformatting before this check would break it.
            sig.update(json.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad base64, a malformed key and an unavailable algorithm all end here as a false
            // result rather than an exception to the caller.
            Timber.w(e, "IAB - signature check failed");
            return false;
        }
    }
}
