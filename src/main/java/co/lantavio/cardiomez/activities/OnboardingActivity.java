package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import b.c.a.k.a_2;
import b.c.a.l.c_2;
import co.lantavio.cardiomez.R;

/**
 * Builds five onboarding steps in sequence. Only the second step carries a permission list.
 */
public class OnboardingActivity extends a_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        M0(true);
        L0(1);

        // Step 1 (welcome)
        c_2.b_2 step1
                = new c_2.b_2();

        step1.v(R.string.onboarding_slide1_title);
        step1.s(R.string.onboarding_slide1_text);
        step1.t(R.mipmap.cardiomez_icon_128);
        step1.p(R.color.defaultWindowBackgroundColor);
        step1.q(R.color.defaultWindowBackgroundColor);

        s0(step1.r());

        // Step 2 (permissions)
        String[] permissions;
        int explanationText;

        // ACCESS_BACKGROUND_LOCATION exists only from API 29. Before that, fine location also
        // covers background use, so older devices get the shorter list.
        if (Build.VERSION.SDK_INT >= 29) {
            permissions =
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.BODY_SENSORS
                    };
            // The explanation text is chosen together with the list, so it matches the permissions
            // requested.
            explanationText = R.string.onboarding_slide2_extra_permission_text;
        } else {
            permissions
                    = new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BODY_SENSORS
                    };
            explanationText = R.string.onboarding_slide2_text;
        }

        c_2.b_2 step2
                = new c_2.b_2();

        step2.v(R.string.onboarding_slide2_title);
        step2.s(explanationText);
        step2.t(R.mipmap.ic_onboarding_cycling);
        step2.p(R.color.zone2Color);
        step2.q(R.color.zone2ColorDark);
        step2.u(permissions);

        s0(step2.r());

        // Step 3
        c_2.b_2 step3
                = new c_2.b_2();

        step3.v(R.string.onboarding_slide3_title);
        step3.s(R.string.onboarding_slide3_text);
        step3.t(R.mipmap.ic_onboarding_running);
        step3.p(R.color.zone4Color);
        step3.q(R.color.zone4ColorDark);

        s0(step3.r());

        // Step 4
        c_2.b_2 step4
                = new c_2.b_2();

        step4.v(R.string.onboarding_slide4_title);
        step4.s(R.string.onboarding_slide4_text);
        step4.t(R.mipmap.ic_onboarding_snowboarding);
        step4.p(R.color.primary);
        step4.q(R.color.primary_dark);

        s0(step4.r());

        // Step 5, the finish.
        c_2.b_2 step5
                = new c_2.b_2();

        step5.v(R.string.onboarding_slide5_title);
        step5.s(R.string.onboarding_slide5_text);
        step5.t(R.mipmap.cardiomez_icon_128);
        step5.p(R.color.defaultWindowBackgroundColor);
        step5.q(R.color.defaultWindowBackgroundColorDark);

        s0(step5.r());
    }
}
