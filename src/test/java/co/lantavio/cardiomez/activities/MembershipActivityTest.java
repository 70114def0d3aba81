/*
 * Drives the membership screen the way a user reaches it. A new anonymous user is stored with a
 * given membership, Settings is opened and its membership row clicked, and the intent that click
 * starts launches MembershipActivity. BillingService is reset around each test and loaded with
 * products, existing purchases and queued purchase answers, which decide what the screen offers
 * and how a purchase ends. Each check reads the visible upgrade groups, button prices, alert
 * dialogs and the membership that UserDataManager reports. This class does not extend ScreenTest,
 * so it signs in and idles on its own.
 */
package co.lantavio.cardiomez.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.UserData;
import co.lantavio.cardiomez.userdata.UserDataManager;

import com.android.vending.billing.BillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The membership screen, opened from Settings, against the Play Store billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest {

    /**
     * These product ids register products with BillingService and also name the product in
     * purchase records.
     */
    private static final String MONTHLY = "co.example.cardiomez.membership.monthly";
    private static final String YEARLY = "co.example.cardiomez.membership.yearly";
    private static final String LIFETIME = "co.example.cardiomez.membership.lifetime";

    /**
     * Taken from the application, so it reflects any membership change the screen makes.
     */
    private UserDataManager user;

    @Before
    public void setUp() {
        user = ((CardioMezApplication) RuntimeEnvironment.getApplication()).getUserDataManager();
        // Resetting here and in tearDown keeps products, purchases and queued answers from one
        // test out of the next.
        BillingService.reset();
    }

    @After
    public void tearDown() {
        BillingService.reset();
    }

    private static void giveProducts() {
        // Monthly and yearly are registered as "subs" and lifetime as "inapp"; the price strings
        // are what the upgrade buttons must show.
        BillingService.addProduct("subs", "{\"productId\":\"" + MONTHLY + "\",\"price\":\"€4.99\"}");
        BillingService.addProduct("subs", "{\"productId\":\"" + YEARLY + "\",\"price\":\"€39.99\"}");
        BillingService.addProduct("inapp", "{\"productId\":\"" + LIFETIME + "\",\"price\":\"€79.99\"}");
    }

    private static String purchaseJson(String sku) {
        // A minimal purchase record that names only the product, with a fixed order id and token.
        return "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token\"}";
    }

    /** A new user stored with this membership opens Settings, then the membership screen from it. */
    private MembershipActivity open(MembershipType type) throws InterruptedException {
        // The membership below is stored under whichever user is current after this sign-in.
        FirebaseAuth.getInstance().signInAnonymously();
        UserData data = new UserData();
        data.setMembershipType(type);
        FirebaseFirestore.getInstance().collection("Users")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).set(data);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets Settings finish its posted work before its membership row is clicked.
        idle();
        settings.findViewById(R.id.txtMembership).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MembershipActivity activity = Robolectric.buildActivity(MembershipActivity.class, intent).setup().get();
        // The inventory is queried off the main thread.
        for (int i = 0; i < 500 && shown(activity, R.id.layoutMembershipGroupChecking); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(shown(activity, R.id.layoutMembershipGroupChecking));
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(MembershipActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MembershipActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Which upgrade groups show, as "M", "Y" and "P" for monthly, yearly and lifetime. */
    private static String upgrades(MembershipActivity activity) {
        // For example, a FREE user with all three products registered yields "MYP".
        return (shown(activity, R.id.layoutMembershipGroupUpgradeToMonthly) ? "M" : "")
                + (shown(activity, R.id.layoutMembershipGroupUpgradeToYearly) ? "Y" : "")
                + (shown(activity, R.id.layoutMembershipGroupUpgradeToProOneTimePurchase) ? "P" : "");
    }

    @Test
    public void showsEachMembershipAndOffersNothingWithTheShippedStore() throws Exception {
        // Both arrays are indexed by ordinal, in the order TRIAL, FREE, PRO, MONTHLY, YEARLY.
        int[] texts = {R.string.membership_screen_info_trial, R.string.membership_screen_info_free,
                R.string.membership_screen_info_pro, R.string.membership_screen_info_monthly,
                R.string.membership_screen_info_yearly};
        // A subscription the store doesn't know of is dropped to FREE; the others stay.
        MembershipType[] after = {MembershipType.TRIAL, MembershipType.FREE, MembershipType.PRO,
                MembershipType.FREE, MembershipType.FREE};
        for (MembershipType type : MembershipType.values()) {
            MembershipActivity activity = open(type);
            assertEquals(activity.getString(texts[type.ordinal()]), text(activity, R.id.txtMembershipCurrent));
            assertTrue(shown(activity, R.id.layoutMembershipGroupCurrent));
            assertFalse(shown(activity, R.id.layoutMembershipGroupNoPlayStoreConnection));
            // With no products registered, no membership is offered any upgrade; the type name
            // labels the failure message.
            assertEquals(type.name(), "", upgrades(activity));
            assertEquals(after[type.ordinal()], user.getMembershipType());
        }
    }

    @Test
    public void offersTheUpgradesEachTierMayBuyWithTheirPrices() throws Exception {
        giveProducts();
        // PRO is offered nothing, MONTHLY is offered yearly and lifetime, and YEARLY is offered
        // only lifetime.
        String[] offered = {"MYP", "MYP", "", "YP", "P"}; // in MembershipType order
        for (MembershipType type : MembershipType.values()) {
            MembershipActivity activity = open(type);
            assertEquals(type.name(), offered[type.ordinal()], upgrades(activity));
        }
        MembershipActivity activity = open(MembershipType.MONTHLY);
        assertEquals("€39.99", text(activity, R.id.btnMembershipUpgradeYearly));
        assertEquals("€79.99", text(activity, R.id.btnMembershipUpgradePro));
        // A monthly subscriber upgrading sees the note about cancelling the current subscription
        // by hand.
        assertTrue(shown(activity, R.id.txtMembershipMustManuallyCancel));
        assertEquals("€4.99", text(open(MembershipType.FREE), R.id.btnMembershipUpgradeMonthly));
    }

    @Test
    public void anUnverifiablePurchaseChangesNothing() throws Exception {
        giveProducts();
        // A lifetime purchase is listed with a signature that must not verify, so the membership
        // stays FREE and all three upgrades are still offered.
        BillingService.addPurchase("inapp", purchaseJson(LIFETIME), "c2lnbmF0dXJl");
        MembershipActivity activity = open(MembershipType.FREE);
        assertEquals(MembershipType.FREE, user.getMembershipType());
        assertEquals("MYP", upgrades(activity));

        // The next purchase request answers with code 0 and a yearly purchase carrying the same
        // signature; neither the stored membership nor the shown text may change.
        BillingService.answerNextPurchase(0, purchaseJson(YEARLY), "c2lnbmF0dXJl");
        activity.findViewById(R.id.btnMembershipUpgradeYearly).performClick();
        idle();
        assertEquals(MembershipType.FREE, user.getMembershipType());
        assertEquals(activity.getString(R.string.membership_screen_info_free), text(activity, R.id.txtMembershipCurrent));
    }

    @Test
    public void aFailedPurchaseShowsTheErrorDialogAndACancelledOneDoesNot() throws Exception {
        giveProducts();
        MembershipActivity activity = open(MembershipType.FREE);
        Button monthly = activity.findViewById(R.id.btnMembershipUpgradeMonthly);

        // The first click has no queued answer and must leave no alert dialog.
        monthly.performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Result code 6 is queued with no purchase data; this must end in the purchase-failed
        // dialog while the membership stays FREE.
        BillingService.answerNextPurchase(6, null, null);
        monthly.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_pro_upgrade_purchase_failed),
                shadowOf(dialog).getMessage().toString());
        assertEquals(MembershipType.FREE, user.getMembershipType());
    }
}
