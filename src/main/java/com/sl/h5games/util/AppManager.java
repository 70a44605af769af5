/*
 * Keeps one lazily created, process-wide list of activities so that exit can finish every
 * registered one at once. The methods are synchronized, so registering and exiting cannot
 * interleave on the list.
 */
package com.sl.h5games.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Holds the app's open activities so that exit can finish them all. */
public class AppManager {
    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // A second registration of the same activity is ignored, so each activity is finished at
        // most once by exit.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void exit() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
