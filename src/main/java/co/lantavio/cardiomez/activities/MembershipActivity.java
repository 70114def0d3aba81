/*
 * Shows the user's membership level and offers in-app purchase upgrades. onCreate inflates the
 * layout, reads the stored membership type and binds the views with only the checking group
 * visible. onUserReady then either starts billing or, in an emulator, goes straight to updateUi.
 * Billing setup queries the inventory, and its listener reconciles the stored membership with
 * owned purchases before saving the inventory and refreshing the screen. Button clicks launch
 * purchase flows whose result returns through onActivityResult to the billing helper and then to
 * purchaseListener, which records the new membership and refreshes the screen through updateUi,
 * which reads the membershipType and inventory fields.
 */
package co.lantavio.cardiomez.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.logging.SupportUtils;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.utils.billing.BillingHelper;
import co.lantavio.cardiomez.utils.billing.BillingResult;
import co.lantavio.cardiomez.utils.billing.Inventory;
import co.lantavio.cardiomez.utils.billing.Purchase;
import co.lantavio.cardiomez.utils.billing.SkuDetails;
import timber.log.Timber;

public class MembershipActivity extends BaseActivity {

    /**
     * Request code passed to both purchase flows; onActivityResult hands only this code to the
     * billing helper.
     */
    private static final int REQUEST_CODE_PURCHASE = 107;

    /**
     * Local copy of the membership, read from userManager in onCreate and again after a successful
     * purchase; getMembershipInfo, updateUpgradeOptions and the inventory listener all compare
     * against it.
     */
    private MembershipType membershipType;
    private BillingHelper.InventoryListener inventoryListener;
    private BillingHelper.PurchaseListener purchaseListener;
    private BillingHelper billingHelper;
    /**
     * Null until an inventory query succeeds, and set back to null when a query fails; updateUi
     * treats null as no store connection.
     */
    private Inventory inventory;

    private View checkingGroup, currentGroup, noPlayStoreGroup,
            upgradeToMonthlyGroup, upgradeToYearlyGroup, upgradeToProGroup;
    private Button upgradeMonthlyButton, upgradeYearlyButton, upgradeProButton;
    private TextView currentText, mustManuallyCancelText;

    /**
     * Runs its body on the UI thread through runOnUiThread, so any callback can call it. It
     * replaces the checking group with the membership text, then shows either the no-store group
     * or prices and upgrade options; updatePrices and updateUpgradeOptions read inventory, so they
     * run only in the non-null branch.
     */
    private void updateUi() {
        MembershipActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkingGroup.setVisibility(View.GONE);
                currentText.setText(getMembershipInfo());
                currentGroup.setVisibility(View.VISIBLE);

                if (inventory == null) {
                    noPlayStoreGroup.setVisibility(View.VISIBLE);
                } else {
                    updatePrices();
                    updateUpgradeOptions();
                }
            }
        });
    }

    /**
     * Maps membershipType to a string resource; any value not listed, TRIAL included, falls to the
     * default trial text.
     */
    private String getMembershipInfo() {
        String description;
        switch (membershipType) {
            case FREE:
                description = getString(R.string.membership_screen_info_free);
                break;

            case MONTHLY:
                description = getString(R.string.membership_screen_info_monthly);
                break;

            case YEARLY:
                description = getString(R.string.membership_screen_info_yearly);
                break;

            case PRO:
                description = getString(R.string.membership_screen_info_pro);
                break;

            default:
                description = getString(R.string.membership_screen_info_trial);
                break;
        }

        return description;
    }

    /**
     * Starts the one-time purchase flow for the lifetime SKU, passing the account id from
     * userManager along; the outcome reaches purchaseListener.
     */
    private void startProPurchase(String skuName) {
        Timber.i("MSHP - IAP - user clicked: %s", skuName);
        billingHelper.launchPurchaseFlow(this, skuName, REQUEST_CODE_PURCHASE,
                purchaseListener, userManager.getAccountId());
    }

    /**
     * Same as startProPurchase but through the subscription flow, used by the monthly and yearly
     * buttons.
     */
    private void startSubscriptionPurchase(final String skuName) {
        Timber.i("MSHP - IAP - user clicked: %s", skuName);
        billingHelper.launchSubscriptionPurchaseFlow(this, skuName, REQUEST_CODE_PURCHASE,
                purchaseListener, userManager.getAccountId());
    }

    /**
     * Returns early once billingHelper exists, so the listeners and helper are built at most once
     * until onDestroy clears the helper.
     */
    private void initBilling() {
        Timber.i("MSHP - init IAB");
        if (billingHelper != null) {
            Timber.i("MSHP - already initialized.");
            return;
        }

        // Failures other than the owned or cancelled codes show an error dialog; on success the
        // SKU picks the membership to record together with the purchase token. Every path ends in
        // updateUi.
        purchaseListener = new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                if (result.isFailure()) {
                    // 7: item already owned; 1 and -1005: cancelled by the user
                    if (result.getResponse() == 7) {
                        Timber.i("MSHP - IAP - previously purchased");
                    } else if (result.getResponse() != 1
                            && result.getResponse() != -1005) {
                        Timber.i("MSHP - IAP - failed: %s",
                                result.getMessage());
                        SupportUtils.showDialog(
                                getString(R.string.app_name),
                                getString(R.string.error_pro_upgrade_purchase_failed),
                                MembershipActivity.this);
                    } else {
                        Timber.i("MSHP - IAP - user cancelled");
                    }
                } else {
                    Timber.i("MSHP - IAP - successful: %s",
                            purchase.getSku());

                    switch (purchase.getSku()) {
                        case "co.example.cardiomez.membership.monthly":
                            userManager.updateMembership(MembershipType.MONTHLY, purchase.getToken());
                            break;

                        case "co.example.cardiomez.membership.yearly":
                            userManager.updateMembership(MembershipType.YEARLY, purchase.getToken());
                            break;

                        case "co.example.cardiomez.membership.lifetime":
                            userManager.updateMembership(MembershipType.PRO, purchase.getToken());
                            break;

                        default:
                            Timber.i("MSHP - IAP - unknown SKU: %s", purchase.getSku());
                            break;
                    }

                    // Re-read from userManager rather than set directly, so an unknown SKU leaves
                    // the field at whatever userManager already stores.
                    membershipType = userManager.getMembershipType();
                    // trackUpgrade reads the refreshed field, so it must follow the line above.
                    trackUpgrade();
                    SupportUtils.showDialog(getString(R.string.app_name),
                            getString(R.string.pro_upgrade_purchase_succeeded),
                            MembershipActivity.this);
                }

                updateUi();
            }
        };

        // Checks lifetime, then yearly, then monthly, so the highest owned tier decides; for
        // example, owning both monthly and yearly gives YEARLY. Each branch saves that purchase's
        // token as the order id only when none is stored yet.
        inventoryListener = new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                // A failed query or a null inventory clears inventory, so updateUi shows the
                // no-store group instead of prices.
                if (!result.isSuccess() || inv == null) {
                    inventory = null;
                    Timber.i("MSHP - failed to get inventory: %s",
                            result.getMessage());
                } else {
                    if (inv.getPurchase("co.example.cardiomez.membership.lifetime") != null) {
                        Timber.i("MSHP - IAP - check membership: PRO");
                        if (membershipType != MembershipType.PRO) {
                            userManager.setMembershipType(MembershipType.PRO);
                        }
                        if (TextUtils.isEmpty(userManager.getPlayStoreOrderId())) {
                            userManager.setPlayStoreOrderIdValue(
                                    inv.getPurchase("co.example.cardiomez.membership.lifetime").getToken());
                        }
                    } else if (inv.getPurchase("co.example.cardiomez.membership.yearly") != null) {
                        Timber.i("MSHP - IAP - check membership: YEARLY");

                        // Do not change down from pro.
                        if (membershipType != MembershipType.PRO
                                && membershipType != MembershipType.YEARLY) {
                            userManager.setMembershipType(MembershipType.YEARLY);
                        }

                        if (TextUtils.isEmpty(userManager.getPlayStoreOrderId())) {
                            userManager.setPlayStoreOrderIdValue(
                                    inv.getPurchase("co.example.cardiomez.membership.yearly").getToken());
                        }
                    } else if (inv.getPurchase("co.example.cardiomez.membership.monthly") != null) {
                        Timber.i("MSHP - IAP - check membership: MONTHLY");

                        // Do not change down from pro.
                        if (membershipType != MembershipType.PRO
                                && membershipType != MembershipType.MONTHLY) {
                            userManager.setMembershipType(MembershipType.MONTHLY);
                        }

                        if (TextUtils.isEmpty(userManager.getPlayStoreOrderId())) {
                            userManager.setPlayStoreOrderIdValue(
                                    inv.getPurchase("co.example.cardiomez.membership.monthly").getToken());
                        }
                    } else {
                        Timber.i("MSHP - IAP - check membership: none");
                        // Do not change down from pro or trial.
                        if (membershipType != MembershipType.PRO
                                && membershipType != MembershipType.TRIAL) {
                            // With nothing owned, a stored MONTHLY or YEARLY drops to FREE here.
                            userManager.setMembershipType(MembershipType.FREE);
                        }
                    }

                    // Saved only after reconciliation succeeds, so updateUi then shows prices and
                    // upgrade options.
                    inventory = inv;
                }

                updateUi();
            }
        };

        // Built with the key from Utils; startSetup reports through its listener, which on failure
        // refreshes the screen and otherwise queries product and subscription SKUs, sending the
        // result to inventoryListener.
        billingHelper = new BillingHelper(this, Utils.getIapKey());

        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Timber.i("MSHP - IAP setup failed: %s",
                            result.getMessage());
                    // Without this call the checking group would stay on screen; inventory is
                    // still null, so the no-store group appears.
                    updateUi();
                    return;
                }
                Timber.i("MSHP - IAP setup succeeded.");
                billingHelper.queryInventoryAsync(true, Utils.getProductSkus(),
                        Utils.getSubscriptionSkus(), inventoryListener);
            }
        });
    }

    /**
     * Leaves only the checking group visible until updateUi replaces it, and wires each button to
     * the purchase flow for its SKU.
     */
    private void bindViews() {
        checkingGroup = findViewById(R.id.layoutMembershipGroupChecking);
        checkingGroup.setVisibility(View.VISIBLE);

        currentGroup = findViewById(R.id.layoutMembershipGroupCurrent);
        currentGroup.setVisibility(View.GONE);

        noPlayStoreGroup = findViewById(R.id.layoutMembershipGroupNoPlayStoreConnection);
        noPlayStoreGroup.setVisibility(View.GONE);

        upgradeToMonthlyGroup = findViewById(R.id.layoutMembershipGroupUpgradeToMonthly);
        upgradeToMonthlyGroup.setVisibility(View.GONE);

        upgradeToYearlyGroup = findViewById(R.id.layoutMembershipGroupUpgradeToYearly);
        upgradeToYearlyGroup.setVisibility(View.GONE);

        upgradeToProGroup = findViewById(R.id.layoutMembershipGroupUpgradeToProOneTimePurchase);
        upgradeToProGroup.setVisibility(View.GONE);

        currentText = findViewById(R.id.txtMembershipCurrent);
        mustManuallyCancelText
                = findViewById(R.id.txtMembershipMustManuallyCancel);

        upgradeMonthlyButton = findViewById(R.id.btnMembershipUpgradeMonthly);
        upgradeMonthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSubscriptionPurchase("co.example.cardiomez.membership.monthly");
            }
        });

        upgradeYearlyButton = findViewById(R.id.btnMembershipUpgradeYearly);
        upgradeYearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSubscriptionPurchase("co.example.cardiomez.membership.yearly");
            }
        });

        upgradeProButton = findViewById(R.id.btnMembershipUpgradePro);
        upgradeProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProPurchase("co.example.cardiomez.membership.lifetime");
            }
        });
    }

    /**
     * Logs one analytics event per paid tier; FREE and TRIAL log nothing.
     */
    private void trackUpgrade() {
        if (membershipType == MembershipType.MONTHLY) {
            logAnalyticsEvent("UpgradedAccountMonthly");
        } else if (membershipType == MembershipType.YEARLY) {
            logAnalyticsEvent("UpgradedAccountYearly");
        } else if (membershipType == MembershipType.PRO) {
            logAnalyticsEvent("UpgradedAccountPro");
        }
    }

    /**
     * Hides all three upgrade groups first, then shows only tiers above the current one whose SKU
     * details exist in inventory: FREE and TRIAL may see all three, MONTHLY yearly and lifetime,
     * YEARLY lifetime, PRO none. Needs a non-null inventory.
     */
    private void updateUpgradeOptions() {
        upgradeToMonthlyGroup.setVisibility(View.GONE);
        upgradeToYearlyGroup.setVisibility(View.GONE);
        upgradeToProGroup.setVisibility(View.GONE);

        switch (membershipType) {
            case FREE:
            case TRIAL:
                if (inventory.getSkuDetails("co.example.cardiomez.membership.monthly") != null) {
                    upgradeToMonthlyGroup.setVisibility(View.VISIBLE);
                }

                if (inventory.getSkuDetails("co.example.cardiomez.membership.yearly") != null) {
                    upgradeToYearlyGroup.setVisibility(View.VISIBLE);
                }

                if (inventory.getSkuDetails("co.example.cardiomez.membership.lifetime") != null) {
                    upgradeToProGroup.setVisibility(View.VISIBLE);
                    // From FREE or TRIAL the manual-cancel note is hidden next to the lifetime
                    // offer.
                    mustManuallyCancelText.setVisibility(View.GONE);
                }
                break;

            case MONTHLY:
                if (inventory.getSkuDetails("co.example.cardiomez.membership.yearly") != null) {
                    upgradeToYearlyGroup.setVisibility(View.VISIBLE);
                }

                if (inventory.getSkuDetails("co.example.cardiomez.membership.lifetime") != null) {
                    upgradeToProGroup.setVisibility(View.VISIBLE);
                    // For MONTHLY and YEARLY the manual-cancel note is shown together with the
                    // lifetime offer.
                    mustManuallyCancelText.setVisibility(View.VISIBLE);
                }
                break;

            case YEARLY:
                if (inventory.getSkuDetails("co.example.cardiomez.membership.lifetime") != null) {
                    upgradeToProGroup.setVisibility(View.VISIBLE);
                    mustManuallyCancelText.setVisibility(View.VISIBLE);
                }
                break;

            case PRO:
                break;
        }
    }

    /**
     * Each button gets its store price and is enabled when its SKU details exist, otherwise it is
     * disabled with empty text; with a null inventory nothing changes.
     */
    private void updatePrices() {
        if (inventory != null) {
            SkuDetails monthly = inventory.getSkuDetails("co.example.cardiomez.membership.monthly");
            if (monthly != null) {
                upgradeMonthlyButton.setEnabled(true);
                upgradeMonthlyButton.setText(monthly.getPrice());
            } else {
                upgradeMonthlyButton.setEnabled(false);
                upgradeMonthlyButton.setText("");
            }

            SkuDetails yearly = inventory.getSkuDetails("co.example.cardiomez.membership.yearly");
            if (yearly != null) {
                upgradeYearlyButton.setEnabled(true);
                upgradeYearlyButton.setText(yearly.getPrice());
            } else {
                upgradeYearlyButton.setEnabled(false);
                upgradeYearlyButton.setText("");
            }

            SkuDetails pro = inventory.getSkuDetails("co.example.cardiomez.membership.lifetime");
            if (pro != null) {
                upgradeProButton.setEnabled(true);
                upgradeProButton.setText(pro.getPrice());
            } else {
                upgradeProButton.setEnabled(false);
                upgradeProButton.setText("");
            }
        }
    }

    /**
     * In an emulator billing is skipped and updateUi runs with inventory null, so the no-store
     * group is shown.
     */
    @Override
    protected void onUserReady() {
        if (!Utils.isRunningInEmulator()) {
            initBilling();
        } else {
            Timber.d("Running in emulator. Can't init in app billing. User membership: %s",
                    userManager.getMembershipType());
            updateUi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Purchase results go to the billing helper first; if the helper is gone or reports the
        // result unhandled, super gets it. Other codes go straight to super.
        switch (requestCode) {
            case REQUEST_CODE_PURCHASE:
                if (billingHelper == null
                        || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Timber.i("MSHP - IAP - no handler for request %s with result %s", requestCode,
                            resultCode);
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.content_membership, contentFrame);
        // Read before bindViews and before any billing callback, since updateUi and both listeners
        // depend on it.
        membershipType = userManager.getMembershipType();

        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulled after dispose so a later initBilling would build a new helper instead of
        // returning early.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.i("MSHP - enter");
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.i("MSHP - exit");
    }
}
