/*
 * Walks the application's UserDataManager through date-of-birth and formula changes, checking the
 * maximum heart rate and the start of default zone 3 after each. The steps share one manager, so
 * each depends on the ones before it.
 */
package co.lantavio.cardiomez.userdata;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.shared.common.MaxHeartRateFormula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserMaxHeartRateTest {

    private static Date yearsAgo(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        return calendar.getTime();
    }

    @Test
    public void maxHeartRateFollowsDateOfBirthAndFormula() {
        UserDataManager user = ((CardioMezApplication) RuntimeEnvironment.getApplication()).getUserDataManager();
        // No date of birth yet: the fixed rate.
        assertEquals(170, user.getMaxHeartRate());

        // A date of birth picks formula A, giving 190 at age 30.
        user.setDateOfBirth(yearsAgo(30));
        assertEquals(MaxHeartRateFormula.A, user.getMaxHrFormula());
        assertEquals(190, user.getMaxHeartRate());

        user.setMaxHrFormula(MaxHeartRateFormula.B);
        assertEquals(187, user.getMaxHeartRate());
        // The default zones follow: zone 3 starts at 70 % of 187.
        assertEquals(130, user.getActiveZoneStartHr(3));

        user.setManualMaxHeartRate(200);
        // After a manual rate is set, a new date of birth leaves the formula MANUAL and the rate
        // 200; zone 3 then starts at 70 % of 200, 140.
        user.setDateOfBirth(yearsAgo(60));
        assertEquals(MaxHeartRateFormula.MANUAL, user.getMaxHrFormula());
        assertEquals(200, user.getMaxHeartRate());
        assertEquals(140, user.getActiveZoneStartHr(3));
    }
}
