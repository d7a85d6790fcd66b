/*
 * Drives the app-lock overlay of MainActivity from start to unlock. Each test first sets a PIN and
 * forces AppLock's static fields ("locked", "backgroundAt") through AppCase's set helper, then
 * starts the activity and types keys into the overlay. Results are read from AppLock.isShowing,
 * from the overlay's views, and from the "applock" preferences, where "fails" counts misses and
 * "lock_until" holds the lockout end in epoch milliseconds.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** J11 app lock: cold start, auto-lock delay, wrong PINs and lockout, "Lupa PIN?". */
public class LockTest extends AppCase {

    /**
     * The name must match the file that AppLock writes, or every read here returns its default.
     */
    private SharedPreferences lockPrefs() { return app.getSharedPreferences("applock", 0); }

    @Test
    public void coldStartLocksAndWrongPinsLeadToLockout() {
        AppLock.setPin(app, "1357");
        set(AppLock.class, "locked", true);   // a new process
        MainActivity a = main();
        View overlay = lockOverlay(a);
        assertTrue(AppLock.isShowing(a));
        for (int i = 1; i <= 4; i++) typePin(overlay, "0000");
        // After four misses the text shows the running count against a limit of five, and the
        // keypad still accepts input.
        assertEquals("PIN salah (4/5)", ((TextView) withText(overlay, "PIN salah")).getText().toString());
        typePin(overlay, "0000");
        // The range leaves a second of slack. lock_until was computed when the fifth PIN went in,
        // a moment before this read, so 30 000 ms minus the elapsed time falls in (29 000, 30
        // 000].
        long wait = lockPrefs().getLong("lock_until", 0) - System.currentTimeMillis();
        assertTrue(wait > 29_000 && wait <= 30_000);
        assertTrue(withText(overlay, "Terlalu banyak salah. Coba lagi dalam 30 detik.") != null);
        // Keys are found by their labels; a disabled "1" key shows the keypad is frozen for the
        // lockout.
        assertFalse(withText(overlay, "1").isEnabled());

        // The lockout runs out; the next miss doubles it.
        lockPrefs().edit().putLong("lock_until", 0).apply();
        // Zeroing lock_until ends the lockout at once; idling lets posted main-looper work run so
        // the overlay can re-enable its keys.
        idleFor(1000);
        assertTrue(withText(overlay, "1").isEnabled());
        typePin(overlay, "0000");
        wait = lockPrefs().getLong("lock_until", 0) - System.currentTimeMillis();
        // The sixth miss doubles the wait from 30 000 to 60 000 ms, checked with the same
        // one-second slack.
        assertTrue(wait > 59_000 && wait <= 60_000);

        lockPrefs().edit().putLong("lock_until", 0).apply();
        idleFor(1000);
        typePin(overlay, "1357");
        assertFalse(AppLock.isShowing(a));
        // A correct PIN resets the counter to 0; the default of -1 makes a missing key fail the
        // check.
        assertEquals(0, lockPrefs().getInt("fails", -1));
    }

    @Test
    public void autoLockFollowsTheDelay() {
        AppLock.setPin(app, "1357");
        AppLock.setDelayIndex(app, 1);   // 30 s
        ActivityController<MainActivity> c = launch(null);
        typePin(lockOverlay(c.get()), "1357");
        assertFalse(AppLock.isShowing(c.get()));
        c.pause().stop();
        set(AppLock.class, "backgroundAt", System.currentTimeMillis() - 20_000);
        c.restart().resume();
        // Twenty seconds in the background is under the 30 s delay, so the app stays unlocked; 45
        // s is over it, so the next return locks.
        assertFalse(AppLock.isShowing(c.get()));
        c.pause().stop();
        set(AppLock.class, "backgroundAt", System.currentTimeMillis() - 45_000);
        c.restart().resume();
        assertTrue(AppLock.isShowing(c.get()));

        // A picker or a system screen opened by the app does not lock on return.
        typePin(lockOverlay(c.get()), "1357");
        // This is called while the activity is still in front, before it pauses.
        AppLock.suppressNextLock();
        c.pause().stop();
        set(AppLock.class, "backgroundAt", System.currentTimeMillis() - 45_000);
        c.restart().resume();
        assertFalse(AppLock.isShowing(c.get()));
    }

    @Test
    public void forgotPinRemovesPinAndLogsOut() {
        AppLock.setPin(app, "1357");
        set(AppLock.class, "locked", true);
        MainActivity a = main();
        // Earlier starts are cleared so the next started activity is the one the reset triggers.
        shadowOf(a).clearNextStartedActivities();
        withText(lockOverlay(a), "Lupa PIN?").performClick();
        AlertDialog d = dialog();
        assertTrue(dialogText(d).contains("accounthub.example"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppLock.enabled(app));
        // Removing the PIN also takes the overlay off the screen, and MainActivity is started
        // again with the relogin action.
        assertNull(lockOverlay(a));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("relogin", next.getStringExtra(MainActivity.EXTRA_SETTINGS_ACTION));
    }
}
