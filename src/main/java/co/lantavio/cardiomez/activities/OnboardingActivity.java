/*
 * Builds a five-slide fullscreen introduction in which the back button goes to the previous slide.
 * Slides are added in order, each with its title, text, image and colours; only the second asks
 * for permissions, and which permissions and explanation text it uses depends on the Android
 * version.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import co.lantavio.cardiomez.R;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class OnboardingActivity extends IntroActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);
        setButtonBackFunction(BUTTON_BACK_FUNCTION_BACK);

        // Step 1 (welcome)
        SimpleSlide.Builder step1
                = new SimpleSlide.Builder();

        step1.title(R.string.onboarding_slide1_title);
        step1.description(R.string.onboarding_slide1_text);
        step1.image(R.mipmap.cardiomez_icon_128);
        step1.background(R.color.defaultWindowBackgroundColor);
        step1.backgroundDark(R.color.defaultWindowBackgroundColorDark);

        addSlide(step1.build());

        // Step 2 (permissions)
        String[] permissions;
        int explanationText;

        // From Android 10 (Q) background location is a separate permission, so it is requested as
        // well and a text explaining the extra permission is shown; older versions ask only for
        // fine location and body sensors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions =
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.BODY_SENSORS
                    };
            explanationText = R.string.onboarding_slide2_extra_permission_text;
        } else {
            permissions
                    = new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BODY_SENSORS
                    };
            explanationText = R.string.onboarding_slide2_text;
        }

        SimpleSlide.Builder step2
                = new SimpleSlide.Builder();

        step2.title(R.string.onboarding_slide2_title);
        step2.description(explanationText);
        step2.image(R.mipmap.ic_onboarding_cycling);
        step2.background(R.color.zone2Color);
        step2.backgroundDark(R.color.zone2ColorDark);
        // Attaching the permission list makes this slide request those permissions from the user.
        step2.permissions(permissions);

        addSlide(step2.build());

        // Step 3
        SimpleSlide.Builder step3
                = new SimpleSlide.Builder();

        step3.title(R.string.onboarding_slide3_title);
        step3.description(R.string.onboarding_slide3_text);
        step3.image(R.mipmap.ic_onboarding_running);
        step3.background(R.color.zone4Color);
        step3.backgroundDark(R.color.zone4ColorDark);

        addSlide(step3.build());

        // Step 4
        SimpleSlide.Builder step4
                = new SimpleSlide.Builder();

        step4.title(R.string.onboarding_slide4_title);
        step4.description(R.string.onboarding_slide4_text);
        step4.image(R.mipmap.ic_onboarding_snowboarding);
        step4.background(R.color.primary);
        step4.backgroundDark(R.color.primary_dark);

        addSlide(step4.build());

        // Step 5, the finish.
        SimpleSlide.Builder step5
                = new SimpleSlide.Builder();

        step5.title(R.string.onboarding_slide5_title);
        step5.description(R.string.onboarding_slide5_text);
        step5.image(R.mipmap.cardiomez_icon_128);
        step5.background(R.color.defaultWindowBackgroundColor);
        step5.backgroundDark(R.color.defaultWindowBackgroundColorDark);

        // The closing slide reuses the first slide's icon and background colours.
        addSlide(step5.build());
    }
}
