/*
 * Walks the onboarding flow from a first start. HomeActivity is launched, and the onboarding
 * intent it starts is taken and launched in turn. Each of the five slides is then checked for its
 * title and advanced with its button. The helper looks for a visible TextView whose whole text
 * equals a string, so slides that are not shown do not match. Permission requests are read from
 * the activity's shadow after each click.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.lantavio.cardiomez.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest extends ScreenTest {

    /**
     * findViewsWithText matches case-insensitively on contained text, so the visibility and
     * exact-text checks narrow the matches; it returns null when none qualifies, and every match
     * is assumed to be a TextView.
     */
    private static View shown(OnboardingActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        }
        return null;
    }

    @Test
    public void firstStartPagesThroughFiveSlidesAskingSensorPermissionsOnTheSecond() {
        launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        Intent intent = nextStarted(OnboardingActivity.class);
        assertNotNull(intent);
        OnboardingActivity activity = launch(OnboardingActivity.class, intent);
        ShadowActivity shadow = shadowOf(activity);

        int[] titles = {R.string.onboarding_slide1_title, R.string.onboarding_slide2_title,
                R.string.onboarding_slide3_title, R.string.onboarding_slide4_title, R.string.onboarding_slide5_title};
        for (int slide = 0; slide < titles.length; slide++) {
            assertNotNull("slide " + (slide + 1), shown(activity, activity.getString(titles[slide])));
            if (slide == 1) {
                assertNotNull(shown(activity, activity.getString(R.string.onboarding_slide2_extra_permission_text)));
            }
            // Every slide but the last advances with "Next", and the last with "Done"; if the
            // button is not shown, the null result throws here.
            shown(activity, slide == titles.length - 1 ? "Done" : "Next").performClick();

            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // The request made when leaving slide two must name fine location, background location
            // and body sensors in that order; leaving slide one must request nothing.
            if (slide == 1) {
                assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BODY_SENSORS},
                        request.requestedPermissions);
            } else if (slide == 0) {
                assertNull(request);
            }
            // Only the click on the last slide may finish the activity.
            assertEquals(slide == titles.length - 1, activity.isFinishing());
        }
        assertTrue(activity.isFinishing());
    }
}
