package chat.obrolan.app;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Menampilkan notifikasi chat lokal (dipanggil antara lain dari PushService).
 */
public final class Notifier {
    private static final String TAG = "conv";
    /** Judul pengganti bila template judul habis terpangkas. */
    static final String FALLBACK_TITLE = "Chat belum dibalas";

    /** Boleh notifikasi? (izin OS + switch app di Settings SISTEM) */
    public static boolean permitted(Context c) {
        // On API 33+ the runtime permission is also needed. Below that, only the user's app-level
        // toggle counts.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /**
     * data: conv, ws, ws_name, name, msg, seq.
     * Template pesan dirender lokal lalu dipakai. forceShow = untuk tes (abaikan toggle app).
     */
    public static void showChat(Context c, Map<String, String> d, boolean forceShow) {
        NotifPrefs prefs = NotifPrefs.get(c);
        // forceShow skips only the in-app toggles. The OS permission is still checked below.
        if (!forceShow && !prefs.enabled()) return;
        if (!forceShow && prefs.hideWhenOpen() && App.isForeground()) return; // app sedang dibuka
        if (!permitted(c)) return;

        // A missing or non-numeric conv gives 0. All such notifications share id 0 and replace one
        // another.
        int convId = parseInt(d.get("conv"));
        String ws = d.get("ws") == null ? "" : d.get("ws");

        Map<String, String> vars = vars(d);
        String title = NotifPrefs.render(prefs.titleTpl(), vars);
        String body = NotifPrefs.render(prefs.bodyTpl(), vars);
        // Rendering can strip the title to nothing, e.g. a template of only "{workspace}" with no
        // workspace name.
        if (title.isEmpty()) title = FALLBACK_TITLE;

        // Di lockscreen hanya label generik (setPublicVersion); detail tampil setelah layar terbuka.

        String url = "https://talkhub.example/app/conversations"
            + (ws.isEmpty() ? "" : "?ws=" + Uri.encode(ws))
            + (convId > 0 ? (ws.isEmpty() ? "?" : "&") + "open=" + convId : "");
        // convId goes into both the action and the request code, so each chat gets its own
        // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite another chat's open_url.
        // The query is ws then open, and each part is dropped when ws is empty or conv is 0.
        Intent intent = new Intent(c, MainActivity.class).setAction("chat.obrolan.app.OPEN_" + convId)
            .putExtra("open_url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(c, convId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Versi "aman" untuk ditampilkan di layar terkunci (versi privat di bawah tetap tersembunyi).
        Notification publicVer = new NotificationCompat.Builder(c, prefs.channelId())
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Ada chat belum dibalas")
            .build();

        // ensureChannel() creates the channel if it is missing before posting. setOnlyAlertOnce
        // keeps updates to the same chat quiet, while tests always alert.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(c, prefs.ensureChannel())
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(0xFF26BFF0)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!forceShow)
            .setShowWhen(true).setWhen(System.currentTimeMillis())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // PRIVATE: versi detail baru muncul setelah layar terbuka (konten tak terlihat di kunci)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVer);

        // Pre-Oreo: suara/getar per-notifikasi (Oreo+ pakai channel di atas)
        if (Build.VERSION.SDK_INT < 26) {
            // Only reached below 26. On newer versions the channel's sound and vibration apply.
            Uri s = prefs.soundUri();
            if (s != null) nb.setSound(s, prefs.legacyStream());
            long[] vp = NotifPrefs.vibePattern(prefs.vibe());
            if (vp != null) nb.setVibrate(vp);
        }

        Notification n = nb.build();
        // FLAG_INSISTENT repeats the sound until the notification is opened or dismissed.
        if (prefs.insistent()) n.flags |= Notification.FLAG_INSISTENT;

        // Tag konstan + id = notification id → notif per chat menimpa yang lama.
        try { NotificationManagerCompat.from(c).notify(TAG, convId, n); }
        catch (SecurityException ignored) { /* belum di-grant di Android 13+ */ }
    }

    public static void cancel(Context c, int convId) {
        // Must use the same TAG as notify(), otherwise nothing is cancelled.
        NotificationManagerCompat.from(c).cancel(TAG, convId);
    }

    public static void test(Context c) {
        // forceShow bypasses the enabled and hide-when-open toggles. conv "0" maps to id 0.
        showChat(c, sample(), true);
    }

    /** Data contoh untuk tes notifikasi dan pratinjau template di Settings. */
    static Map<String, String> sample() {
        Map<String, String> d = new HashMap<>();
        d.put("conv", "0"); d.put("ws_name", "Workspace Contoh"); d.put("name", "Budi");
        d.put("msg", "Halo kak, deposit saya belum masuk"); d.put("seq", "123");
        return d;
    }

    public static Map<String, String> vars(Map<String, String> d) {
        Map<String, String> v = new HashMap<>();
        // Only the name gets a fallback. Empty vars are left for render() to trim their
        // separators.
        v.put("nama", nz(d.get("name"), "Pengunjung"));
        v.put("pesan", nz(d.get("msg"), ""));
        v.put("workspace", nz(d.get("ws_name"), ""));
        v.put("no", nz(d.get("seq"), ""));
        return v;
    }
    private static String nz(String s, String def) { return (s == null || s.isEmpty()) ? def : s; }
    /**
     * Null or non-numeric input gives 0.
     */
    private static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }
}
