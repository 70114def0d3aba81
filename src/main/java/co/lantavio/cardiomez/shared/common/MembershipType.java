/*
 * Lists the membership levels, parses them from text and picks the higher of two.
 */
package co.lantavio.cardiomez.shared.common;

import android.text.TextUtils;

public enum MembershipType {

    TRIAL("TRIAL"), FREE("FREE"), PRO("PRO"), MONTHLY("MONTHLY"), YEARLY("YEARLY");

    private final String name;

    private MembershipType(String s) {
        name = s;
    }

    /**
     * Case-insensitive, so "pro" gives PRO. Null or empty text (checked with Android's TextUtils)
     * and unknown text such as "gold" fall back to TRIAL.
     */
    public static MembershipType fromString(String membershipTypeStr) {
        MembershipType type = TRIAL;
        if (!TextUtils.isEmpty(membershipTypeStr)) {
            try {
                type = MembershipType.valueOf(membershipTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                // invalid string
            }
        }
        return type;
    }

    /**
     * Ranks PRO over YEARLY over MONTHLY over TRIAL over FREE. A null side yields the other value,
     * and two nulls yield FREE.
     */
    public static MembershipType getBest(MembershipType m1, MembershipType m2) {
        MembershipType best;
        if (m1 == null) {
            if (m2 == null) {
                best = FREE;
            } else {
                best = m2;
            }
        } else {
            if (m2 == null) {
                best = m1;
            } else {
                if (m1 == PRO || m2 == PRO) {
                    best = PRO;
                } else if (m1 == YEARLY || m2 == YEARLY) {
                    best = YEARLY;
                } else if (m1 == MONTHLY || m2 == MONTHLY) {
                    best = MONTHLY;
                } else if (m1 == TRIAL || m2 == TRIAL) {
                    best = TRIAL;
                } else {
                    best = FREE;
                }
            }
        }
        return best;
    }

    /**
     * Returns the stored label, which matches the constant name, so fromString can read it back.
     */
    @Override
    public String toString() {
        return this.name;
    }

}
