package co.lantavio.cardiomez.shared.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// single workout gets added to a month/week statistic using the workout data
public class WorkoutStats {
	private PeriodWorkoutStats weekStats = new PeriodWorkoutStats();// stats for the current week of the year
	private PeriodWorkoutStats monthStats = new PeriodWorkoutStats();// stats for the current month of the year
	private PeriodWorkoutStats yearStats = new PeriodWorkoutStats(); // stats for the current year
	/**
	 * Current week, month and year are fixed when the object is built. An instance kept past a
	 * boundary keeps counting the old period.
	 */
	private final int weekNumber = getCurrentWeekNumber(), monthNumber = getCurrentMonthNumber(), yearNumber = getCurrentYearNumber();
	private final int weekYearNumber = getWeekYearNumber(new Date());

	private static int getCurrentMonthNumber() {
		// Date.getMonth is 0-based, so +1 gives 1 to 12.
		return new Date().getMonth()+1;
	}
	private static int getCurrentWeekNumber() {
		try {
			// "w" is week of year in the default locale. A parse failure counts as week 1.
			return Integer.parseInt(new SimpleDateFormat("w").format(new Date()));
		} catch (Exception e) {
			return 1;
		}
	}
	private static int getCurrentYearNumber() {
		Calendar today = Calendar.getInstance();
		today.get(Calendar.YEAR);
		// Date.getYear counts from 1900.
		return new Date().getYear()+1900;
	}

	private static int getMonthNumber(Date date) {
		return date.getMonth()+1;
	}
	private static int getWeekNumber(Date date) {
		try {
			return Integer.parseInt(new SimpleDateFormat("w").format(date));
		} catch (Exception e) {
			return 1;
		}
	}
	private static int getYearNumber(Date date) {
		return date.getYear()+1900;
	}
	private static int getWeekYearNumber(Date date) {
		// "Y" is the year that the "w" week belongs to, so the last days of December can be in
		// week 1 of the next year.
		return Integer.parseInt(new SimpleDateFormat("Y").format(date));
	}


	public void addWorkout(FirebaseWorkoutData fwd) {
		Date startTime = fwd.getStart();

		// The three checks are independent, so one workout can count toward week, month and year.
		if (getWeekNumber(startTime) == weekNumber && getWeekYearNumber(startTime) == weekYearNumber) {
			// The cast drops the fraction of the calories.
			weekStats.addWorkout(fwd.getActiveSec(),(int) fwd.getCalsBurned(), fwd.getAvgHr());
		}
		if (getMonthNumber(startTime) == monthNumber && getYearNumber(startTime) == yearNumber) {
			monthStats.addWorkout(fwd.getActiveSec(),(int) fwd.getCalsBurned(), fwd.getAvgHr());
		}
		if (getYearNumber(startTime) == yearNumber) {
			yearStats.addWorkout(fwd.getActiveSec(),(int) fwd.getCalsBurned(), fwd.getAvgHr());
		}

	}

	public PeriodWorkoutStats getMonthStats() {
		return monthStats;
	}
	public PeriodWorkoutStats getWeekStats() {
		return weekStats;
	}
	public PeriodWorkoutStats getYearStats() {
		return yearStats;
	}
	public void setMonthStats(PeriodWorkoutStats monthStats) {
		this.monthStats = monthStats;
	}
	public void setWeekStats(PeriodWorkoutStats weekStats) {
		this.weekStats = weekStats;
	}
	public void setYearStats(PeriodWorkoutStats yearStats) {
		this.yearStats = yearStats;
	}
}
