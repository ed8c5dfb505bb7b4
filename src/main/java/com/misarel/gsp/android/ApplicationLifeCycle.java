/*
 * The constructor registers one ActivityLifecycleCallbacks on the environment's Application and
 * forwards every callback through notifyState to the activity listeners. The start and stop
 * callbacks also keep a count of started activities to report app-level background and return
 * events. Activity listeners hear Start before any app-level onResume, and Stop before any
 * onBackground.
 */
package com.misarel.gsp.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the activities of the environment's Application and tells listeners about activity
 * states and about the app going to the background and coming back.
 */
public class ApplicationLifeCycle {

    public enum ActivityState {
        Create, Start, Resume, Pause, Stop, SaveInstanceState, Destroy
    }

    public interface ActivityEventListener {
        void onStateChanged(Activity activity, ActivityState state, Bundle extra);
    }

    public interface ApplicationEventListener {
        /** The last started activity has stopped. */
        void onBackground();

        /** An activity started again after the app went to the background. */
        void onResume();
    }

    /**
     * Copy-on-write lists let listeners be added while a callback is iterating, since each loop
     * walks a snapshot.
     */
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private final List<ApplicationEventListener> applicationListeners = new CopyOnWriteArrayList<>();
    // Lifecycle callbacks come on the main thread, so these need no lock.
    private int startedCount = 0;
    /**
     * Starts false, so the first activity start after registration reports Start but never an
     * app-level onResume.
     */
    private boolean inBackground = false;

    public ApplicationLifeCycle(BasicEnvironment environment) {
        environment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                notifyState(activity, ActivityState.Create, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                notifyState(activity, ActivityState.Start, null);
                // Example: A starts (count 1), B starts (2), A stops (1), B stops (0, background).
                // When B starts again the count is 1 and inBackground is true, so onResume fires
                // once.
                if (startedCount == 1 && inBackground) {
                    inBackground = false;
                    for (ApplicationEventListener listener : applicationListeners) {
                        listener.onResume();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                notifyState(activity, ActivityState.Resume, null);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                notifyState(activity, ActivityState.Pause, null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                notifyState(activity, ActivityState.Stop, null);
                // The count > 0 guard keeps the count from going negative when a stop arrives for
                // an activity that started before these callbacks were registered.
                if (startedCount > 0 && --startedCount == 0) {
                    inBackground = true;
                    for (ApplicationEventListener listener : applicationListeners) {
                        listener.onBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                notifyState(activity, ActivityState.SaveInstanceState, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                notifyState(activity, ActivityState.Destroy, null);
            }
        });
    }

    private void notifyState(Activity activity, ActivityState state, Bundle extra) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onStateChanged(activity, state, extra);
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void addApplicationEventListener(ApplicationEventListener listener) {
        applicationListeners.add(listener);
    }

    /**
     * True when the activity is the one the package's launcher intent opens.
     */
    public static boolean isLaunchActivity(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // There is no launcher intent, or no component in it, when the package has no launcher
        // entry; the method then returns false.
        ComponentName component = launch == null ? null : launch.getComponent();
        // The runtime class name must equal the launcher component's class name exactly, so a
        // subclass of the launcher activity does not match.
        return component != null && component.getClassName().equals(activity.getClass().getName());
    }
}
