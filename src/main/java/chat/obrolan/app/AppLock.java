/*
 * Keeps the app-lock state: a salted PBKDF2 PIN hash, a failure counter with a lockout deadline,
 * and the auto-lock, biometric and screenshot settings live in the "applock" preferences, while
 * static fields hold the process-wide locked latch and the background and suppression timestamps.
 * App's lifecycle callbacks feed onAppBackground and onAppForeground, which decide whether the
 * latch is set when the app returns. showIfLocked is the point where an activity's full-screen
 * overlay is added or removed. The overlay's keypad checks the PIN once the last digit is typed
 * and turns misses into an escalating lockout. A correct PIN, a biometric match or the forgot-PIN
 * reset ends in unlock, which clears the latch and counters and removes the overlay.
 */
package chat.obrolan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * App-level lock: PIN (PBKDF2), biometric prompt, auto-lock delay and
 * screenshot blocking.
 *
 * The lock screen is an overlay view added to the activity's content view.
 * It is a ScrollView, so shorter devices scroll instead of clipping.
 */
public final class AppLock {

    private AppLock() {}

    /**
     * Auto-lock delays in seconds, in the same order as DELAY_LABELS. onAppForeground clamps the
     * stored index to 0..3 before reading it, so index 2 means a return within 60 seconds of going
     * to background stays unlocked.
     */
    public static final int[] DELAY_SEC = {0, 30, 60, 300};
    public static final String[] DELAY_LABELS =
            {"Langsung", "Setelah 30 detik", "Setelah 1 menit", "Setelah 5 menit"};

    /** Process-wide lock latch: true = must show lock screen on next resume. */
    private static boolean locked = true;
    /** When the last background transition happened (0 = never / unknown). */
    private static long backgroundAt = 0L;
    /** Until this time, the next foreground transition does not lock. */
    private static long suppressUntil = 0L;
    /** Prevents re-firing the biometric prompt within the same presentation. */
    private static boolean bioPrompted = false;

    /**
     * Every setting lives in one private preferences file opened through the application context,
     * so any Context passed in reaches the same store.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("applock", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------
    // Settings / PIN
    // ---------------------------------------------------------------------

    public static boolean enabled(Context ctx) { return !sp(ctx).getString("hash", "").isEmpty(); }
    /**
     * Defaults to 4 when no PIN has been stored; the lock screen uses it both for the number of
     * dots and for when to run the check.
     */
    public static int pinLength(Context ctx) { return sp(ctx).getInt("len", 4); }
    public static int delayIndex(Context ctx) { return sp(ctx).getInt("delay", 0); }
    /**
     * Stored unchecked; out-of-range values are clamped only where onAppForeground reads them.
     */
    public static void setDelayIndex(Context ctx, int i) { sp(ctx).edit().putInt("delay", i).apply(); }
    public static boolean biometric(Context ctx) { return sp(ctx).getBoolean("bio", false); }
    public static void setBiometric(Context ctx, boolean on) { sp(ctx).edit().putBoolean("bio", on).apply(); }
    public static boolean secure(Context ctx) { return sp(ctx).getBoolean("secure", false); }
    public static void setSecure(Context ctx, boolean on) { sp(ctx).edit().putBoolean("secure", on).apply(); }

    /**
     * Each call draws a fresh 16-byte random salt. Salt, hash and length are written in one edit,
     * and the failure count and lockout deadline are reset, so a new PIN never inherits a running
     * lockout.
     */
    public static void setPin(Context ctx, String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        sp(ctx).edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", hash(pin, salt))
                .putInt("len", pin.length())
                .putInt("fails", 0)
                .putLong("lock_until", 0L)
                .apply();
        locked = false; // user is actively using the app right now
    }

    /**
     * Re-derives the hash with the stored salt and compares the two Base64 strings with
     * MessageDigest.isEqual. Without a stored salt, as after disable, the result is false.
     */
    public static boolean checkPin(Context ctx, String pin) {
        String saltB64 = sp(ctx).getString("salt", "");
        if (saltB64.isEmpty()) return false;
        byte[] salt = Base64.decode(saltB64, Base64.NO_WRAP);
        return MessageDigest.isEqual(
                hash(pin, salt).getBytes(),
                sp(ctx).getString("hash", "").getBytes());
    }

    /** Removes the PIN and turns off biometric unlock. */
    public static void disable(Context ctx) {
        // Removing "hash" is what makes enabled() return false. Biometric unlock is switched off
        // at the same time.
        sp(ctx).edit().remove("hash").remove("salt").remove("len")
                .putInt("fails", 0).putLong("lock_until", 0L).putBoolean("bio", false)
                .apply();
        locked = false;
    }

    /**
     * PBKDF2 with HMAC-SHA256, 20,000 iterations and a 256-bit key, so 32 bytes become a
     * 44-character Base64 string. Any provider failure is rethrown unchecked, so setPin and
     * checkPin propagate it rather than return a value.
     */
    private static String hash(String pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 20_000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            return Base64.encodeToString(h, Base64.NO_WRAP);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Below API 29 this is always false, which also hides the fingerprint key on the lock screen.
     */
    public static boolean biometricAvailable(Context ctx) {
        if (Build.VERSION.SDK_INT < 29) return false;
        android.hardware.biometrics.BiometricManager bm =
                ctx.getSystemService(android.hardware.biometrics.BiometricManager.class);
        return bm != null
                && bm.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }

    // ---------------------------------------------------------------------
    // Auto-lock
    // ---------------------------------------------------------------------

    static void onAppBackground() {
        // Wall-clock time, compared against the delay setting on the next onAppForeground.
        backgroundAt = System.currentTimeMillis();
    }

    /**
     * Runs on each background-to-foreground transition. It reads and consumes the background
     * timestamp, then either leaves the latch as it is or sets it.
     */
    static void onAppForeground(Context ctx) {
        long bgAt = backgroundAt;
        backgroundAt = Long.MAX_VALUE; // sentinel: exactly one foreground handling per background
        // With no PIN stored the latch is cleared and the timing checks are skipped.
        if (!enabled(ctx)) { locked = false; return; }
        long now = System.currentTimeMillis();
        // Skip one lock after suppressNextLock().
        if (now < suppressUntil) { suppressUntil = 0L; return; }
        // Clamps the stored index, so an index of 7 reads DELAY_SEC[3] = 300 and a negative one
        // reads DELAY_SEC[0] = 0.
        int idx = Math.max(0, Math.min(DELAY_SEC.length - 1, delayIndex(ctx)));
        // With the 30-second delay, a return after 20 s gives 20000 < 30000 and stays unlocked,
        // while a return after 45 s locks. A zero delay always locks. A stamp of 0 (no background
        // seen since process start) never returns early. The Long.MAX_VALUE sentinel makes the
        // difference negative, so a second foreground without a background in between does not
        // relock.
        if (bgAt != 0L && (now - bgAt) < DELAY_SEC[idx] * 1000L) return;
        locked = true;
    }

    /** Call right before launching an external activity/sheet and expecting return. */
    public static void suppressNextLock() {
        // Opens a two-minute window. Only the first foreground transition inside it is skipped,
        // because onAppForeground resets suppressUntil to 0 when it uses the window.
        suppressUntil = System.currentTimeMillis() + 2 * 60_000L;
    }

    /**
     * The latch starts true at process start, but without a stored PIN this is still false.
     */
    public static boolean isLocked(Context ctx) { return enabled(ctx) && locked; }

    // ---------------------------------------------------------------------
    // Overlay management
    // ---------------------------------------------------------------------

    /** Screenshot blocker: FLAG_SECURE + exclusion from the recents snapshot. */
    public static void applyWindowFlags(Activity a) {
        // The flag is both added and cleared, so turning the setting off takes effect on the live
        // window as well.
        if (secure(a)) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // On API 33 and above the recents snapshot is disabled whenever a PIN is set, regardless
        // of the screenshot setting.
        if (Build.VERSION.SDK_INT >= 33) {
            a.setRecentsScreenshotEnabled(!enabled(a));
        }
    }

    /** True while the lock overlay view is attached to the content view. */
    public static boolean isShowing(Activity a) {
        // The overlay is found only by its tag, the same tag showIfLocked sets and unlock searches
        // for.
        View content = a.findViewById(android.R.id.content);
        return content != null && content.findViewWithTag("applock_overlay") != null;
    }

    /**
     * Single idempotent decision point:
     * - not locked (any cause) -> remove overlay if present
     * - locked -> add overlay if absent (dismisses the IME first)
     */
    public static void showIfLocked(Activity a) {
        // Window flags are applied on every call, even when no overlay is shown.
        applyWindowFlags(a);
        FrameLayout root = a.findViewById(android.R.id.content);
        View existing = root.findViewWithTag("applock_overlay");

        // When unlocked, a leftover overlay is removed; when locked and one is already attached,
        // nothing is built again, so repeated calls are harmless.
        if (!isLocked(a)) {
            if (existing != null) root.removeView(existing);
            return;
        }
        if (existing != null) return;

        // Hide the keyboard before the overlay goes up.
        View current = a.getCurrentFocus();
        if (current != null) {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
        // A new overlay starts with its own empty PIN buffer and countdown handler.
        View overlay = build(a);
        overlay.setTag("applock_overlay");
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each new presentation may prompt once. The prompt is posted so it runs after the overlay
        // is attached and the isShowing check in promptBiometric passes.
        bioPrompted = false;
        if (biometric(a) && biometricAvailable(a)) overlay.post(() -> promptBiometric(a));
    }

    /**
     * Resets the failure counter and lockout along with the latch, and removes this activity's
     * overlay directly without going through showIfLocked.
     */
    private static void unlock(Activity a) {
        locked = false;
        sp(a).edit().putInt("fails", 0).putLong("lock_until", 0L).apply();
        FrameLayout root = a.findViewById(android.R.id.content);
        View ov = root.findViewWithTag("applock_overlay");
        if (ov != null) root.removeView(ov);
    }

    private static void promptBiometric(Activity a) {
        // Skips the prompt below API 29, when it was already shown for this overlay, or once the
        // overlay is gone.
        if (Build.VERSION.SDK_INT < 29 || bioPrompted || !isShowing(a)) return;
        bioPrompted = true;
        try {
            // Only a successful match is handled. The negative button has an empty handler, and
            // errors or failed matches leave the overlay and PIN pad in place.
            new android.hardware.biometrics.BiometricPrompt.Builder(a)
                    .setTitle("Buka " + a.getString(R.string.app_name))
                    .setSubtitle("Gunakan sidik jari / wajah")
                    .setNegativeButton("Pakai PIN", a.getMainExecutor(), (d, w) -> { })
                    .build()
                    .authenticate(new android.os.CancellationSignal(), a.getMainExecutor(),
                            new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                                @Override public void onAuthenticationSucceeded(
                                        android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                                    unlock(a);
                                }
                            });
        } catch (Exception ignored) { /* no-op: user can type the PIN */ }
    }

    // ---------------------------------------------------------------------
    // Lock screen UI (programmatic, no XML)
    // ---------------------------------------------------------------------

    private static int dp(Context ctx, int v) {
        // Rounds dp to pixels; at density 2.75, 76 dp becomes 209 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Lock screen: a ScrollView root (opaque, clickable — eats clicks & touches
     * to the screen below; elevated; no scrollbars). Inner padding comes from
     * window insets. The per-second lockout countdown re-renders via self-posting.
     */
    private static View build(Activity a) {
        // The PIN length is read once, so the overlay keeps the length it was built with.
        int len = pinLength(a);
        // Digits typed so far, shared by the key handlers and refresh; it belongs to this overlay
        // only.
        StringBuilder pin = new StringBuilder();
        Handler handler = new Handler(Looper.getMainLooper());

        ScrollView root = new ScrollView(a);
        root.setFillViewport(true);
        root.setBackgroundColor(Color.WHITE);
        // A clickable, focusable root takes touches so they do not reach the views under the
        // overlay.
        root.setClickable(true);
        root.setFocusable(true);
        // High elevation keeps the overlay drawn above its siblings in the content frame.
        root.setElevation(dp(a, 50));
        root.setVerticalScrollBarEnabled(false);
        // Pads by the system-bar and cutout insets so the keypad is not hidden under them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(a, 16), dp(a, 24), dp(a, 16), dp(a, 24));
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(a);
        title.setText("Masukkan PIN");
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF111827);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(a, 4));
        col.addView(title, centered(a));

        TextView dotsView = new TextView(a);
        dotsView.setTextSize(24);
        dotsView.setTextColor(0xFF0B8FBF);
        dotsView.setGravity(Gravity.CENTER);
        dotsView.setPadding(0, dp(a, 8), 0, 0);
        col.addView(dotsView, centered(a));

        TextView errView = new TextView(a);
        errView.setTextColor(0xFFDC2626);
        errView.setTextSize(14);
        errView.setGravity(Gravity.CENTER);
        errView.setMinHeight(dp(a, 40));
        errView.setPadding(dp(a, 8), dp(a, 6), dp(a, 8), 0);
        col.addView(errView, centered(a));

        GridLayout grid = new GridLayout(a);
        grid.setColumnCount(3);
        col.addView(grid, centered(a));

        // Self-posting refresh: dots + keypad enable state,
        // running once per second while a lockout countdown is active.
        Runnable[] refresh = new Runnable[1];
        // One symbol per PIN digit, filled for typed ones; with length 4 and two digits typed the
        // text is "●  ●  ○  ○".
        refresh[0] = () -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                if (i > 0) sb.append("  ");
                sb.append(i < pin.length() ? '●' : '○');
            }
            dotsView.setText(sb.toString());

            // The lockout deadline is read from preferences on every pass, so it also covers a
            // lockout set before this overlay was built.
            long wait = sp(a).getLong("lock_until", 0) - System.currentTimeMillis();
            boolean waiting = wait > 0;
            grid.setAlpha(waiting ? 0.35f : 1f);
            for (int i = 0; i < grid.getChildCount(); i++) {
                grid.getChildAt(i).setEnabled(!waiting);
            }
            if (waiting) {
                // Seconds are rounded up: 29,001 ms left shows 30. The self-post stops on the
                // first pass where the deadline has passed.
                errView.setText("Terlalu banyak salah. Coba lagi dalam "
                        + ((wait + 999) / 1000) + " detik.");
                handler.postDelayed(refresh[0], 1000);
            } else if (errView.getText().toString().startsWith("Terlalu")) {
                errView.setText("");
            }
        };

        // Keys are disabled during a lockout, and digits beyond the PIN length are ignored.
        View.OnClickListener keyListener = k -> {
            if (pin.length() >= len) return;
            pin.append(((Button) k).getText());
            refresh[0].run();
            // The check runs 120 ms later, after refresh has drawn the last filled dot; the
            // entered string is copied because the buffer may change meanwhile.
            if (pin.length() == len) {
                String entered = pin.toString();
                handler.postDelayed(() -> {
                    if (checkPin(a, entered)) {
                        unlock(a);
                    } else {
                        pin.setLength(0);
                        // Failures are counted across overlays and restarts; only unlock, setPin
                        // and disable reset them.
                        int f = sp(a).getInt("fails", 0) + 1;
                        SharedPreferences.Editor ed = sp(a).edit().putInt("fails", f);
                        if (f >= 5) {
                            // The penalty doubles from 30 s at the fifth miss: 5→30 s, 6→60 s,
                            // 7→120 s, 8→240 s, 9→480 s, and from the tenth on 960 s is capped to
                            // 600 s.
                            long pen = Math.min(600_000L, (30_000L << Math.min(5, f - 5)));
                            ed.putLong("lock_until", System.currentTimeMillis() + pen);
                        }
                        ed.apply();
                        // From the fifth miss the countdown text from refresh replaces the miss
                        // counter.
                        errView.setText(f >= 5 ? "" : "PIN salah (" + f + "/5)");
                        // Shake: 12 dp right, then left, then back to center, 60 ms each.
                        dotsView.animate().translationX(dp(a, 12)).setDuration(60).withEndAction(
                                () -> dotsView.animate().translationX(-dp(a, 12)).setDuration(60).withEndAction(
                                        () -> dotsView.animate().translationX(0).setDuration(60))).start();
                        // Redraws empty dots and, if a lockout was just set, starts the countdown.
                        refresh[0].run();
                    }
                }, 120);
            }
        };

        // Four rows of three. The "bio" cell is a fingerprint key or an empty spacer, so 0 stays
        // in the middle column.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "bio", "0", "del"};
        int kb = dp(a, 76);
        for (String k : keys) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = kb;
            lp.height = kb;
            lp.setMargins(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8));
            if (k.equals("bio")) {
                if (biometric(a) && biometricAvailable(a)) {
                    Button fp = keyButton(a, "👆", false);
                    // Clearing the flag lets a tap show the prompt again after it was dismissed.
                    fp.setOnClickListener(v -> { bioPrompted = false; promptBiometric(a); });
                    grid.addView(fp, lp);
                } else {
                    grid.addView(new View(a), lp);
                }
            } else if (k.equals("del")) {
                Button del = keyButton(a, "⌫", false);
                del.setOnClickListener(v -> {
                    if (pin.length() > 0) pin.setLength(pin.length() - 1);
                    refresh[0].run();
                });
                grid.addView(del, lp);
            } else {
                Button b = keyButton(a, k, true);
                b.setOnClickListener(keyListener);
                grid.addView(b, lp);
            }
        }

        TextView forgot = new TextView(a);
        forgot.setText("Lupa PIN?");
        forgot.setTextColor(0xFF0B8FBF);
        forgot.setTextSize(15);
        forgot.setGravity(Gravity.CENTER);
        forgot.setPadding(dp(a, 16), dp(a, 18), dp(a, 16), dp(a, 12));
        forgot.setOnClickListener(v -> new AlertDialog.Builder(a)
                .setTitle("Lupa PIN?")
                .setMessage("Demi keamanan, PIN akan dihapus dan akun dikeluarkan dari aplikasi ini. Anda perlu login ulang (via accounthub.example atau email), lalu bisa membuat PIN baru di Pengaturan Notifikasi.")
                .setPositiveButton("Keluar & reset PIN", (d, w) -> {
                    // disable removes the PIN and biometric setting; unlock then removes this
                    // overlay and resets the counters.
                    disable(a);
                    unlock(a);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking a new one, and passes the relogin action.
                    a.startActivity(new Intent(a, MainActivity.class)
                            .putExtra("settings_action", "relogin")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    // Any other activity is finished so it is not left behind the restarted
                    // MainActivity.
                    if (!(a instanceof MainActivity)) a.finish();
                })
                .setNegativeButton("Batal", null)
                .show());
        col.addView(forgot, centered(a));

        // The first render sets the dots and, if a lockout is still running, starts its countdown
        // before the overlay is attached.
        refresh[0].run();
        return root;
    }

    /**
     * Wrap-content item centered horizontally in the vertical column.
     */
    private static LinearLayout.LayoutParams centered(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    /**
     * Digit keys get a filled light circle and larger text; the fingerprint and delete keys get a
     * transparent circle. Clearing the tint list keeps the theme from recoloring that circle.
     */
    private static Button keyButton(Context ctx, String text, boolean big) {
        Button b = new Button(ctx, null, 0, android.R.style.Widget_Material_Button_Borderless);
        b.setText(text);
        b.setTextSize(big ? 26 : 22);
        b.setTextColor(0xFF111827);
        b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0);
        android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(big ? 0xFFF1F5F9 : Color.TRANSPARENT);
        b.setBackground(circle);
        b.setBackgroundTintList(null);
        return b;
    }
}
