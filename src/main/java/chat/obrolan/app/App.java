package chat.obrolan.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application class. Besides setting up the notification channel it tracks
 * a process-wide foreground latch (started-activity count) and tells
 * app-lock when the app crosses to background and back to foreground.
 */
public class App extends Application {

    /** How many activities are currently started — >0 means the app is foreground. */
    private static int started = 0;

    /** True iff any of this app's activities is currently started (foreground). */
    public static boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotifPrefs.get(this).ensureChannel();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The lock decision runs only on the 0→1 transition and before the count rises, so
                // moving between this app's own activities never re-locks.
                if (started == 0) AppLock.onAppForeground(activity);
                started++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at 0 so an unmatched stop cannot push the count negative and swallow the
                // next foreground transition.
                started = Math.max(0, started - 1);
                // A rotation stops and restarts the activity, so the background time is not
                // stamped for it.
                if (started == 0 && !activity.isChangingConfigurations()) {
                    AppLock.onAppBackground();
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
