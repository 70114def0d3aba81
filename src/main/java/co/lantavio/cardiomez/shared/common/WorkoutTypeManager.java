/*
 * Keeps the catalogue of workout types and links each one to an icon. The constructor fills a list
 * with predefined types, each built from a fixed string key and a string loaded from Resources. It
 * then sorts that list by getName() and fills a map from the same string keys to drawable resource
 * ids. Callers can then add or replace types by name, look a type up by name, and read the list
 * through a read-only view. They can also get an icon id or a Drawable, where the map is queried
 * with the type's getGoogleFitActivityName() and the running icon is the fallback.
 */
package co.lantavio.cardiomez.shared.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import co.lantavio.cardiomez.shared.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WorkoutTypeManager {

    /**
     * Types in the order callers see them. The constructor sorts them by getName() once. Types
     * added later through addCustomWorkoutType either replace an entry in its current slot or go
     * on the end, and the list is not sorted again.
     */
    private final List<WorkoutType> workoutTypes;
    /**
     * Keyed by activity-name string, with an R.drawable id as the value. It is filled once during
     * construction and never changed afterwards, so any type whose activity name has no key here
     * gets the running icon for as long as this instance lives.
     */
    private final Map<String, Integer> workoutTypeIconIds;
    /**
     * Needed after construction as well: getIconForWorkoutType loads a Drawable from it on every
     * call, not just while the defaults are built.
     */
    private final Resources resources;

    /**
     * The order of steps matters: the resources field and the list must exist before the defaults
     * are added, sorting runs on the full default list, and the icon map is filled before any
     * lookup method can be called.
     */
    public WorkoutTypeManager(final Resources resources) {
        // Must be set before initDefaultWorkoutTypes runs, because every entry there reads its
        // string through this field.
        this.resources = resources;
        // The constructor creates the list, so only this class can change it; outside code gets
        // the read-only view from getWorkoutTypes.
        workoutTypes = new LinkedList<>();
        initDefaultWorkoutTypes();

        // This is the only sort. Its order comes from getName() on each type, not from the order
        // of calls in initDefaultWorkoutTypes, so a new default line can go anywhere there and
        // still be sorted.
        Collections.sort(workoutTypes, new Comparator<WorkoutType>() {
            @Override
            public int compare(WorkoutType workoutType, WorkoutType t1) {
                // Equal names compare as 0. Collections.sort is stable, so two entries with the
                // same name keep the order in which they were added.
                return workoutType.getName().compareTo(t1.getName());
            }
        });

        // Built after the list because the list work does not use it. Both must exist before the
        // constructor returns, since every lookup method reads one of them.
        workoutTypeIconIds = new HashMap<>();
        initWorkoutTypeIconMap();
    }

    /**
     * Creates the predefined types. Each call pairs a fixed dotted key with a string resource, for
     * example "biking.road" as a variant of "biking". The same literal strings are the keys in
     * initWorkoutTypeIconMap, so a default added here needs a matching put there or it shows the
     * running icon.
     */
    private void initDefaultWorkoutTypes() {
        // the list of workout types come from the Google Fit SDK
        workoutTypes.add(new WorkoutType("aerobics", resources.getString(R.string.fitness_type_name_aerobics)));
        workoutTypes.add(new WorkoutType("badminton", resources.getString(R.string.fitness_type_name_badminton)));
        workoutTypes.add(new WorkoutType("baseball", resources.getString(R.string.fitness_type_name_baseball)));
        workoutTypes.add(new WorkoutType("basketball", resources.getString(R.string.fitness_type_name_basketball)));
        workoutTypes.add(new WorkoutType("biking", resources.getString(R.string.fitness_type_name_biking)));
        workoutTypes.add(new WorkoutType("biking.mountain", resources.getString(R.string.fitness_type_name_biking_mountain)));
        workoutTypes.add(new WorkoutType("biking.road", resources.getString(R.string.fitness_type_name_biking_road)));
        workoutTypes.add(new WorkoutType("biking.spinning", resources.getString(R.string.fitness_type_name_biking_spinning)));
        workoutTypes.add(new WorkoutType("biking.stationary", resources.getString(R.string.fitness_type_name_biking_stationary)));
        workoutTypes.add(new WorkoutType("boxing", resources.getString(R.string.fitness_type_name_boxing)));
        workoutTypes.add(new WorkoutType("calisthenics", resources.getString(R.string.fitness_type_name_calisthenics)));
        workoutTypes.add(new WorkoutType("circuit_training", resources.getString(R.string.fitness_type_name_circuit_training)));
        workoutTypes.add(new WorkoutType("cricket", resources.getString(R.string.fitness_type_name_cricket)));
        workoutTypes.add(new WorkoutType("crossfit", resources.getString(R.string.fitness_type_name_crossfit)));
        workoutTypes.add(new WorkoutType("dancing", resources.getString(R.string.fitness_type_name_dancing)));
        workoutTypes.add(new WorkoutType("diving", resources.getString(R.string.fitness_type_name_diving)));
        workoutTypes.add(new WorkoutType("elliptical", resources.getString(R.string.fitness_type_name_elliptical)));
        workoutTypes.add(new WorkoutType("fencing", resources.getString(R.string.fitness_type_name_fencing)));
        workoutTypes.add(new WorkoutType("football.american", resources.getString(R.string.fitness_type_name_football_american)));
        workoutTypes.add(new WorkoutType("football.australian", resources.getString(R.string.fitness_type_name_football_australian)));
        workoutTypes.add(new WorkoutType("football.soccer", resources.getString(R.string.fitness_type_name_football_soccer)));
        workoutTypes.add(new WorkoutType("frisbee_disc", resources.getString(R.string.fitness_type_name_frisbee_disc)));
        workoutTypes.add(new WorkoutType("gardening", resources.getString(R.string.fitness_type_name_gardening)));
        workoutTypes.add(new WorkoutType("golf", resources.getString(R.string.fitness_type_name_golf)));
        workoutTypes.add(new WorkoutType("gymnastics", resources.getString(R.string.fitness_type_name_gymnastics)));
        workoutTypes.add(new WorkoutType("handball", resources.getString(R.string.fitness_type_name_handball)));
        // The key and the resource name differ in word order here. The icon lookup only depends on
        // the key "interval_training.high_intensity", which matches its entry in the map.
        workoutTypes.add(new WorkoutType("interval_training.high_intensity", resources.getString(R.string.fitness_type_name_high_intensity_interval_training)));
        workoutTypes.add(new WorkoutType("hiking", resources.getString(R.string.fitness_type_name_hiking)));
        workoutTypes.add(new WorkoutType("hockey", resources.getString(R.string.fitness_type_name_hockey)));
        workoutTypes.add(new WorkoutType("horseback_riding", resources.getString(R.string.fitness_type_name_horseback_riding)));
        workoutTypes.add(new WorkoutType("ice_skating", resources.getString(R.string.fitness_type_name_ice_skating)));
        workoutTypes.add(new WorkoutType("interval_training", resources.getString(R.string.fitness_type_name_interval_training)));
        workoutTypes.add(new WorkoutType("jump_rope", resources.getString(R.string.fitness_type_name_jump_rope)));
        workoutTypes.add(new WorkoutType("kayaking", resources.getString(R.string.fitness_type_name_kayaking)));
        workoutTypes.add(new WorkoutType("kettlebell_training", resources.getString(R.string.fitness_type_name_kettlebell_training)));
        workoutTypes.add(new WorkoutType("kickboxing", resources.getString(R.string.fitness_type_name_kickboxing)));
        workoutTypes.add(new WorkoutType("kitesurfing", resources.getString(R.string.fitness_type_name_kitesurfing)));
        workoutTypes.add(new WorkoutType("martial_arts", resources.getString(R.string.fitness_type_name_martial_arts)));
        workoutTypes.add(new WorkoutType("meditation", resources.getString(R.string.fitness_type_name_meditation)));
        // Same case as above: the icon map matches the key "martial_arts.mixed", not the resource
        // name mixed_martial_arts.
        workoutTypes.add(new WorkoutType("martial_arts.mixed", resources.getString(R.string.fitness_type_name_mixed_martial_arts)));
        workoutTypes.add(new WorkoutType("other", resources.getString(R.string.fitness_type_name_other)));
        workoutTypes.add(new WorkoutType("p90x", resources.getString(R.string.fitness_type_name_p90x)));
        workoutTypes.add(new WorkoutType("paragliding", resources.getString(R.string.fitness_type_name_paragliding)));
        workoutTypes.add(new WorkoutType("pilates", resources.getString(R.string.fitness_type_name_pilates)));
        workoutTypes.add(new WorkoutType("racquetball", resources.getString(R.string.fitness_type_name_racquetball)));
        workoutTypes.add(new WorkoutType("rock_climbing", resources.getString(R.string.fitness_type_name_rock_climbing)));
        workoutTypes.add(new WorkoutType("rowing", resources.getString(R.string.fitness_type_name_rowing)));
        workoutTypes.add(new WorkoutType("rowing.machine", resources.getString(R.string.fitness_type_name_rowing_machine)));
        workoutTypes.add(new WorkoutType("rugby", resources.getString(R.string.fitness_type_name_rugby)));
        workoutTypes.add(new WorkoutType("running", resources.getString(R.string.fitness_type_name_running)));
        workoutTypes.add(new WorkoutType("running.jogging", resources.getString(R.string.fitness_type_name_running_jogging)));
        workoutTypes.add(new WorkoutType("running.sand", resources.getString(R.string.fitness_type_name_running_sand)));
        workoutTypes.add(new WorkoutType("running.treadmill", resources.getString(R.string.fitness_type_name_running_treadmill)));
        workoutTypes.add(new WorkoutType("scuba_diving", resources.getString(R.string.fitness_type_name_scuba_diving)));
        workoutTypes.add(new WorkoutType("skateboarding", resources.getString(R.string.fitness_type_name_skateboarding)));
        workoutTypes.add(new WorkoutType("skating", resources.getString(R.string.fitness_type_name_skating)));
        workoutTypes.add(new WorkoutType("skating.cross", resources.getString(R.string.fitness_type_name_skating_cross)));
        workoutTypes.add(new WorkoutType("skating.indoor", resources.getString(R.string.fitness_type_name_skating_indoor)));
        workoutTypes.add(new WorkoutType("skating.inline", resources.getString(R.string.fitness_type_name_skating_inline)));
        workoutTypes.add(new WorkoutType("skiing", resources.getString(R.string.fitness_type_name_skiing)));
        workoutTypes.add(new WorkoutType("skiing.cross_country", resources.getString(R.string.fitness_type_name_skiing_cross_country)));
        workoutTypes.add(new WorkoutType("skiing.downhill", resources.getString(R.string.fitness_type_name_skiing_downhill)));
        workoutTypes.add(new WorkoutType("snowboarding", resources.getString(R.string.fitness_type_name_snowboarding)));
        workoutTypes.add(new WorkoutType("snowshoeing", resources.getString(R.string.fitness_type_name_snowshoeing)));
        workoutTypes.add(new WorkoutType("softball", resources.getString(R.string.fitness_type_name_softball)));
        workoutTypes.add(new WorkoutType("squash", resources.getString(R.string.fitness_type_name_squash)));
        workoutTypes.add(new WorkoutType("stair_climbing", resources.getString(R.string.fitness_type_name_stair_climbing)));
        workoutTypes.add(new WorkoutType("stair_climbing.machine", resources.getString(R.string.fitness_type_name_stair_climbing_machine)));
        workoutTypes.add(new WorkoutType("standup_paddleboarding", resources.getString(R.string.fitness_type_name_standup_paddleboarding)));
        workoutTypes.add(new WorkoutType("strength_training", resources.getString(R.string.fitness_type_name_strength_training)));
        workoutTypes.add(new WorkoutType("surfing", resources.getString(R.string.fitness_type_name_surfing)));
        workoutTypes.add(new WorkoutType("swimming", resources.getString(R.string.fitness_type_name_swimming)));
        workoutTypes.add(new WorkoutType("swimming.open_water", resources.getString(R.string.fitness_type_name_swimming_open_water)));
        workoutTypes.add(new WorkoutType("swimming.pool", resources.getString(R.string.fitness_type_name_swimming_pool)));
        workoutTypes.add(new WorkoutType("table_tennis", resources.getString(R.string.fitness_type_name_table_tennis)));
        workoutTypes.add(new WorkoutType("tennis", resources.getString(R.string.fitness_type_name_tennis)));
        workoutTypes.add(new WorkoutType("volleyball", resources.getString(R.string.fitness_type_name_volleyball)));
        workoutTypes.add(new WorkoutType("volleyball.beach", resources.getString(R.string.fitness_type_name_volleyball_beach)));
        workoutTypes.add(new WorkoutType("volleyball.indoor", resources.getString(R.string.fitness_type_name_volleyball_indoor)));
        workoutTypes.add(new WorkoutType("wakeboarding", resources.getString(R.string.fitness_type_name_wakeboarding)));
        workoutTypes.add(new WorkoutType("walking", resources.getString(R.string.fitness_type_name_walking)));
        workoutTypes.add(new WorkoutType("walking.fitness", resources.getString(R.string.fitness_type_name_walking_fitness)));
        workoutTypes.add(new WorkoutType("walking.nordic", resources.getString(R.string.fitness_type_name_walking_nordic)));
        workoutTypes.add(new WorkoutType("walking.treadmill", resources.getString(R.string.fitness_type_name_walking_treadmill)));
        workoutTypes.add(new WorkoutType("weightlifting", resources.getString(R.string.fitness_type_name_weightlifting)));
        workoutTypes.add(new WorkoutType("wheelchair", resources.getString(R.string.fitness_type_name_wheelchair)));
        workoutTypes.add(new WorkoutType("windsurfing", resources.getString(R.string.fitness_type_name_windsurfing)));
        workoutTypes.add(new WorkoutType("yoga", resources.getString(R.string.fitness_type_name_yoga)));
        workoutTypes.add(new WorkoutType("zumba", resources.getString(R.string.fitness_type_name_zumba)));
    }

    /**
     * Lookup by exact string: a variant key such as "biking.road" needs its own entry and never
     * falls back to "biking". Many keys share one drawable. For example, biking, biking.road,
     * biking.spinning and biking.stationary all map to the cycling icon, while biking.mountain has
     * its own.
     */
    private void initWorkoutTypeIconMap() {
        workoutTypeIconIds.put("aerobics", R.drawable.ic_fitness_type_aerobics);
        workoutTypeIconIds.put("badminton", R.drawable.ic_fitness_type_badminton);
        workoutTypeIconIds.put("baseball", R.drawable.ic_fitness_type_baseball);
        workoutTypeIconIds.put("basketball", R.drawable.ic_fitness_type_basketball);
        workoutTypeIconIds.put("biking", R.drawable.ic_fitness_type_cycling);
        workoutTypeIconIds.put("biking.mountain", R.drawable.ic_fitness_type_mountain_biking);
        workoutTypeIconIds.put("biking.road", R.drawable.ic_fitness_type_cycling);
        workoutTypeIconIds.put("biking.spinning", R.drawable.ic_fitness_type_cycling);
        workoutTypeIconIds.put("biking.stationary", R.drawable.ic_fitness_type_cycling);
        workoutTypeIconIds.put("boxing", R.drawable.ic_fitness_type_boxing);
        workoutTypeIconIds.put("calisthenics", R.drawable.ic_fitness_type_aerobics);
        workoutTypeIconIds.put("circuit_training", R.drawable.ic_fitness_type_circuit);
        workoutTypeIconIds.put("cricket", R.drawable.ic_fitness_type_cricket);
        workoutTypeIconIds.put("crossfit", R.drawable.ic_fitness_type_crossfit);
        workoutTypeIconIds.put("dancing", R.drawable.ic_fitness_type_dancing);
        workoutTypeIconIds.put("diving", R.drawable.ic_fitness_type_swimming);
        workoutTypeIconIds.put("elliptical", R.drawable.ic_fitness_type_treadmill);
        workoutTypeIconIds.put("fencing", R.drawable.ic_fitness_type_fencing);
        workoutTypeIconIds.put("football.american", R.drawable.ic_fitness_type_football_american);
        workoutTypeIconIds.put("football.australian", R.drawable.ic_fitness_type_football_american);
        workoutTypeIconIds.put("football.soccer", R.drawable.ic_fitness_type_football);
        workoutTypeIconIds.put("frisbee_disc", R.drawable.ic_fitness_type_frisbee);
        workoutTypeIconIds.put("gardening", R.drawable.ic_fitness_type_gardening);
        workoutTypeIconIds.put("golf", R.drawable.ic_fitness_type_golf);
        workoutTypeIconIds.put("gymnastics", R.drawable.ic_fitness_type_aerobics);
        workoutTypeIconIds.put("handball", R.drawable.ic_fitness_type_handball);
        workoutTypeIconIds.put("interval_training.high_intensity", R.drawable.ic_fitness_type_circuit);
        workoutTypeIconIds.put("hiking", R.drawable.ic_fitness_type_hiking);
        workoutTypeIconIds.put("hockey", R.drawable.ic_fitness_type_hockey);
        workoutTypeIconIds.put("horseback_riding", R.drawable.ic_fitness_type_horse_riding);
        // ice_skating and every skating variant share the same skating drawable.
        workoutTypeIconIds.put("ice_skating", R.drawable.ic_fitness_type_skating);
        workoutTypeIconIds.put("interval_training", R.drawable.ic_fitness_type_circuit);
        workoutTypeIconIds.put("jump_rope", R.drawable.ic_fitness_type_skipping_rope);
        workoutTypeIconIds.put("kayaking", R.drawable.ic_fitness_type_kayaking);
        workoutTypeIconIds.put("kettlebell_training", R.drawable.ic_fitness_type_weightlifting);
        workoutTypeIconIds.put("kickboxing", R.drawable.ic_fitness_type_martial_arts);
        workoutTypeIconIds.put("kitesurfing", R.drawable.ic_fitness_type_kitesurfing);
        workoutTypeIconIds.put("martial_arts", R.drawable.ic_fitness_type_martial_arts);
        workoutTypeIconIds.put("meditation", R.drawable.ic_fitness_type_meditation);
        workoutTypeIconIds.put("martial_arts.mixed", R.drawable.ic_fitness_type_martial_arts);
        workoutTypeIconIds.put("other", R.drawable.ic_fitness_type_other);
        workoutTypeIconIds.put("p90x", R.drawable.ic_fitness_type_p90x);
        workoutTypeIconIds.put("paragliding", R.drawable.ic_fitness_type_paragliding);
        workoutTypeIconIds.put("pilates", R.drawable.ic_fitness_type_pilates);
        workoutTypeIconIds.put("racquetball", R.drawable.ic_fitness_type_racquetball);
        workoutTypeIconIds.put("rock_climbing", R.drawable.ic_fitness_type_rock_climbing);
        workoutTypeIconIds.put("rowing", R.drawable.ic_fitness_type_rowing);
        workoutTypeIconIds.put("rowing.machine", R.drawable.ic_fitness_type_rowing_machine);
        workoutTypeIconIds.put("rugby", R.drawable.ic_fitness_type_football_american);
        workoutTypeIconIds.put("running", R.drawable.ic_fitness_type_running);
        workoutTypeIconIds.put("running.jogging", R.drawable.ic_fitness_type_running);
        workoutTypeIconIds.put("running.sand", R.drawable.ic_fitness_type_running);
        workoutTypeIconIds.put("running.treadmill", R.drawable.ic_fitness_type_treadmill);
        // "sailing" has an icon here but no predefined workout type. Only a type whose activity
        // name is "sailing", such as one added with addCustomWorkoutType, reaches this entry.
        workoutTypeIconIds.put("sailing", R.drawable.ic_fitness_type_sailing);
        workoutTypeIconIds.put("scuba_diving", R.drawable.ic_fitness_type_scuba_diving);
        workoutTypeIconIds.put("skateboarding", R.drawable.ic_fitness_type_skateboarding);
        workoutTypeIconIds.put("skating", R.drawable.ic_fitness_type_skating);
        workoutTypeIconIds.put("skating.cross", R.drawable.ic_fitness_type_skating);
        workoutTypeIconIds.put("skating.indoor", R.drawable.ic_fitness_type_skating);
        workoutTypeIconIds.put("skating.inline", R.drawable.ic_fitness_type_skating);
        // The plain "skiing" key uses the downhill drawable, the same one as "skiing.downhill",
        // while "skiing.cross_country" has its own.
        workoutTypeIconIds.put("skiing", R.drawable.ic_fitness_type_skiing_downhill);
        workoutTypeIconIds.put("skiing.cross_country", R.drawable.ic_fitness_type_skiing_cross_country);
        workoutTypeIconIds.put("skiing.downhill", R.drawable.ic_fitness_type_skiing_downhill);
        workoutTypeIconIds.put("snowboarding", R.drawable.ic_fitness_type_snowboarding);
        workoutTypeIconIds.put("snowshoeing", R.drawable.ic_fitness_type_walking);
        workoutTypeIconIds.put("softball", R.drawable.ic_fitness_type_baseball);
        workoutTypeIconIds.put("squash", R.drawable.ic_fitness_type_racquetball);
        workoutTypeIconIds.put("stair_climbing", R.drawable.ic_fitness_type_stair_climbing);
        workoutTypeIconIds.put("stair_climbing.machine", R.drawable.ic_fitness_type_stair_climbing);
        workoutTypeIconIds.put("standup_paddleboarding", R.drawable.ic_fitness_type_stand_up_paddle);
        workoutTypeIconIds.put("strength_training", R.drawable.ic_fitness_type_weightlifting);
        workoutTypeIconIds.put("surfing", R.drawable.ic_fitness_type_surfing);
        workoutTypeIconIds.put("swimming", R.drawable.ic_fitness_type_swimming);
        workoutTypeIconIds.put("swimming.open_water", R.drawable.ic_fitness_type_swimming);
        workoutTypeIconIds.put("swimming.pool", R.drawable.ic_fitness_type_swimming);
        workoutTypeIconIds.put("table_tennis", R.drawable.ic_fitness_type_table_tennis);
        workoutTypeIconIds.put("tennis", R.drawable.ic_fitness_type_tennis);
        workoutTypeIconIds.put("volleyball", R.drawable.ic_fitness_type_volleyball);
        workoutTypeIconIds.put("volleyball.beach", R.drawable.ic_fitness_type_volleyball);
        workoutTypeIconIds.put("volleyball.indoor", R.drawable.ic_fitness_type_volleyball);
        workoutTypeIconIds.put("wakeboarding", R.drawable.ic_fitness_type_wakeboarding);
        workoutTypeIconIds.put("walking", R.drawable.ic_fitness_type_walking);
        workoutTypeIconIds.put("walking.fitness", R.drawable.ic_fitness_type_walking);
        workoutTypeIconIds.put("walking.nordic", R.drawable.ic_fitness_type_walking);
        workoutTypeIconIds.put("walking.treadmill", R.drawable.ic_fitness_type_treadmill);
        workoutTypeIconIds.put("weightlifting", R.drawable.ic_fitness_type_weightlifting);
        workoutTypeIconIds.put("wheelchair", R.drawable.ic_fitness_type_wheelchair);
        workoutTypeIconIds.put("windsurfing", R.drawable.ic_fitness_type_windsurfing);
        workoutTypeIconIds.put("yoga", R.drawable.ic_fitness_type_yoga);
        workoutTypeIconIds.put("zumba", R.drawable.ic_fitness_type_dancing);
    }

    /**
     * Matches on getName(), not on the activity name. A type with an existing name replaces it in
     * the same slot, so sorted order holds for that slot. A new name is appended after every
     * existing type, even one that would sort first. wt must not be null, since wt.getName() is
     * called against the always non-empty list.
     */
    public void addCustomWorkoutType(WorkoutType wt) {
        // first, check if there is already a workout type with that name. If yes, replace.
        for (int i = 0; i < workoutTypes.size(); i++) {
            // Names are compared with equals against each stored type in turn. Only the first
            // match is replaced, and the method returns there.
            if (workoutTypes.get(i).getName().equals(wt.getName())) {
                // set keeps the list's size and position. The old WorkoutType object is dropped
                // from the list, so lookups by that name now return wt.
                workoutTypes.set(i, wt);
                return;
            }
        }

        // not already there, add custom workout type to list
        workoutTypes.add(wt);
    }

    /**
     * Returns the mapped id for the type's activity name, or ic_fitness_type_running if there is
     * none. For example, "biking.road" yields ic_fitness_type_cycling, while an unmapped
     * "biking.bmx" yields the running id, not the biking one. wt must not be null.
     */
    public int getDrawableResourceIdForWorkoutType(WorkoutType wt) {
        // The containsKey guard is needed: get returns null for a missing key, and unboxing that
        // null into the int return value would throw NullPointerException.
        if (workoutTypeIconIds.containsKey(wt.getGoogleFitActivityName())) {
            return workoutTypeIconIds.get(wt.getGoogleFitActivityName());
        } else {
            // Default icon for any activity name not in the map, including a null name, since
            // HashMap accepts a null key and has none here.
            return R.drawable.ic_fitness_type_running;
        }
    }

    /**
     * Same lookup and fallback as getDrawableResourceIdForWorkoutType, but the id is turned into a
     * Drawable through resources on every call; nothing is cached in this class.
     */
    public Drawable getIconForWorkoutType(WorkoutType wt) {
        if (workoutTypeIconIds.containsKey(wt.getGoogleFitActivityName())) {
            // The same unboxing concern applies: the guard ensures the value passed to getDrawable
            // is a real id and not null.
            return resources.getDrawable(workoutTypeIconIds.get(wt.getGoogleFitActivityName()));
        } else {
            return resources.getDrawable(R.drawable.ic_fitness_type_running);
        }
    }

    /**
     * Linear search by getName() using equals, returning the first match. If no type has the given
     * name the method returns null, so callers must check the result before using it.
     */
    public WorkoutType getWorkoutType(String name) {
        for (WorkoutType wt : workoutTypes) {
            if (wt.getName().equals(name)) {
                return wt;
            }
        }

        // Reached when nothing matched, including after a replacement renamed nothing; only names
        // currently in the list can be found.
        return null;
    }

    /**
     * Read-only view over the live list, not a copy. Later addCustomWorkoutType calls show up in
     * it, and calling add, remove or set on it throws UnsupportedOperationException.
     */
    public List<WorkoutType> getWorkoutTypes() {
        return Collections.unmodifiableList(workoutTypes);
    }
}
