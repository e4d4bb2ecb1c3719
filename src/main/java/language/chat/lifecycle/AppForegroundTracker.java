/*
 * Tracks whether the app's UI is in the foreground by listening to activity lifecycle callbacks. A
 * resume marks it foreground at once. A pause schedules a check 500 ms later, which marks it
 * background only if no activity has resumed in between, so moving from one activity to the next
 * does not flip the state. register must be called with the Application before any callbacks
 * arrive, and getInstance then exposes isForeground. All state sits on one eagerly built instance,
 * whose Handler uses the looper of the thread that first loads the class.
 */
package language.chat.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static String TAG = "AppForegroundTracker";
    /**
     * Built when the class loads, so the Handler below needs that thread to have a Looper.
     */
    private static AppForegroundTracker INSTANCE = new AppForegroundTracker();
    private Handler handler;
    private Runnable pendingHide;
    /**
     * Until the first resume, isForeground reports false and the tracker counts as paused.
     */
    private boolean foreground = false, paused = true;

    private AppForegroundTracker() {
        handler = new Handler();
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static AppForegroundTracker getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        foreground = true;

        // Cancels a background check left by an earlier pause, so a quick pause and resume pair
        // never runs it.
        if (pendingHide != null) {
            handler.removeCallbacks(pendingHide);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        // Only the latest pause keeps a scheduled check; an earlier one is dropped before a new
        // one is posted.
        if (pendingHide != null) {
            handler.removeCallbacks(pendingHide);
        }

        // Only report background if no activity resumes within the delay
        handler.postDelayed(pendingHide = new Runnable() {
            @Override
            public void run() {
                // Both flags must still hold after the delay: the app was foreground and no resume
                // has cleared paused since.
                if (foreground && paused) {
                    foreground = false;
                    Log.i(TAG, "went background");
                } else {
                    Log.i(TAG, "still foreground");
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isForeground() {
        return foreground;
    }
}
