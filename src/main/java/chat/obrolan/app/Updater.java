/*
 * Checks a remote JSON description for a newer build, offers it in a dialog, downloads the APK
 * into the cache, validates it and hands it to the system installer. Control runs from maybeCheck
 * or check to a background fetch, then onInfo on the UI thread, then download on a worker thread,
 * then install, with failed offering a browser fallback. The static busy flag is shared by these
 * steps so only one update dialog or download is active at a time. The "updater" preferences hold
 * last_check, snooze_code and snooze_at, which throttle silent checks. When the unknown-sources
 * permission is missing, install parks the file in pendingInstall, and resumePendingInstall must
 * be called later to finish.
 */
package chat.obrolan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pengecek & pengunduh update bawaan aplikasi.
 * - Dicek diam-diam paling sering sekali per 3 jam, selama tidak sedang ada dialog/unduhan lain.
 * - APK diunduh ke cache, divalidasi (ukuran, nama paket, versi), lalu diserahkan ke installer sistem.
 */
public final class Updater {

    /**
     * The response is parsed as a JSON object whose optional fields versionCode, versionName,
     * minVersionCode, url, size and notes are read in onInfo.
     */
    private static final String INFO_URL = "https://updates.example/download/?info=1";
    private static final String DEFAULT_APK_URL = "https://updates.example/download/?get=1";
    private static final long CHECK_EVERY = 3L * 3600L * 1000L;   // maks. 1× per 3 jam
    private static final long SNOOZE = 12L * 3600L * 1000L;        // hormati "Nanti" selama 12 jam
    /**
     * Every write happens on the UI thread: in onInfo, in the dialog listeners, in download, and
     * in the worker's runOnUiThread block.
     */
    private static boolean busy = false;     // ada dialog/unduhan aktif
    /**
     * This is kept only in process memory, so if the process is killed while the user is in
     * settings, resumePendingInstall finds nothing to do.
     */
    @Nullable private static File pendingInstall; // menunggu izin "sumber tak dikenal"

    private Updater() {}

    /**
     * All throttle and snooze state shares this single private preference file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /** Cek diam-diam kalau sudah lewat 3 jam sejak cek terakhir. */
    public static void maybeCheck(final Activity a) {
        // With no stored value the default 0 makes the elapsed time huge, so the very first call
        // always checks.
        if (System.currentTimeMillis() - prefs(a).getLong("last_check", 0) < CHECK_EVERY) return;
        check(a, false);
    }

    public static void check(final Activity a, final boolean manual) {
        if (busy) return;                                // ada dialog/unduhan aktif
        // The timestamp is written before the request, so a failed fetch still delays the next
        // silent check by three hours.
        prefs(a).edit().putLong("last_check", System.currentTimeMillis()).apply();
        if (manual) Toast.makeText(a, "Mengecek update…", Toast.LENGTH_SHORT).show();
        // The request runs off the UI thread. Any exception, including malformed JSON, ends as
        // info == null carrying its message.
        new Thread(() -> {
            JSONObject info = null; String err = null;
            try { info = new JSONObject(httpGetString(INFO_URL)); }
            catch (Exception e) { err = e.getMessage(); }
            final JSONObject finalInfo = info; final String finalErr = err;
            a.runOnUiThread(() -> {
                // The activity may have closed during the fetch, so no dialog is shown on a dead
                // window.
                if (a.isFinishing() || a.isDestroyed()) return;
                onInfo(a, finalInfo, manual, finalErr);
            });
        }).start();
    }

    private static void onInfo(Activity a, @Nullable JSONObject info, boolean manual, @Nullable String err) {
        if (info == null) {
            if (manual) Toast.makeText(a, "Gagal cek update: " + err, Toast.LENGTH_LONG).show();
            return;
        }
        // A missing versionCode defaults to 0, which is never above the installed code, so the
        // result is treated as "already current".
        int remoteCode = info.optInt("versionCode", 0);
        String remoteName = info.optString("versionName", "");
        if (remoteCode <= BuildConfig.VERSION_CODE) {
            if (manual) Toast.makeText(a, "Sudah versi terbaru (" + BuildConfig.VERSION_NAME + ")",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, installed code 40 and minVersionCode 42 make the update mandatory. A
        // missing minVersionCode (0) never does.
        boolean mandatory = BuildConfig.VERSION_CODE < info.optInt("minVersionCode", 0);
        SharedPreferences p = prefs(a);
        // Snooze only suppresses silent, optional prompts for the exact snoozed code. If "Nanti"
        // was pressed for code 50 and the server now reports 51, the dialog shows at once.
        if (!manual && !mandatory
                && p.getInt("snooze_code", 0) == remoteCode
                && System.currentTimeMillis() - p.getLong("snooze_at", 0) < SNOOZE) return;

        // A missing url falls back to the default download address before the prefix check below.
        String rawApkUrl = info.optString("url", DEFAULT_APK_URL);
        final String apkUrl = rawApkUrl.startsWith("https://updates.example/")
                ? rawApkUrl : DEFAULT_APK_URL;   // hanya terima URL APK dari situs resmi
        long size = info.optLong("size", 0);
        String notes = info.optString("notes", "").trim();
        StringBuilder msg = new StringBuilder();
        if (!notes.isEmpty()) msg.append(notes).append("\n\n");
        msg.append("Versi Anda: ").append(BuildConfig.VERSION_NAME).append(" → versi baru: ").append(remoteName);
        // size is in bytes: 15728640 / 1048576 gives " (15.0 MB)". Locale.ROOT keeps the decimal
        // separator a dot.
        if (size > 0) msg.append(String.format(Locale.ROOT, " (%.1f MB)", size / 1048576.0));
        if (mandatory) msg.append("\n\nUpdate ini wajib agar aplikasi tetap berfungsi dengan baik.");

        // Set before showing; the dismiss listener clears it however the dialog closes (Nanti,
        // back or outside tap).
        busy = true;
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("🎉 Update tersedia")
                .setMessage(msg.toString())
                .setCancelable(!mandatory)
                .setPositiveButton("Update sekarang", (d, w) -> {
                    // The dismiss that follows this click must not clear the download's busy flag.
                    ((AlertDialog) d).setOnDismissListener(null);
                    // Cleared here because download refuses to start while busy is true, and it
                    // sets the flag again itself.
                    busy = false;
                    download(a, apkUrl, remoteCode);
                });
        // A mandatory dialog is also non-cancelable, so its only exit is the positive button.
        if (!mandatory) b.setNegativeButton("Nanti", (d, w) -> p.edit()
                .putInt("snooze_code", remoteCode).putLong("snooze_at", System.currentTimeMillis()).apply());
        b.setOnDismissListener(d -> busy = false);
        b.show();
    }

    private static void download(final Activity a, final String apkUrl, final int code) {
        if (busy) return;
        busy = true;
        // A one-element array lets the lambdas share a mutable flag. It is set on the UI thread
        // and read by the worker only after each read returns, so cancelling during a stalled read
        // waits for the read timeout.
        final boolean[] cancelled = {false};
        android.widget.LinearLayout box = new android.widget.LinearLayout(a);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.0 this is 40 px on the sides and 20 px at the
        // top.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        final ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar stays indeterminate unless the server reports a Content-Length; then the UI
        // callback switches it to percent.
        bar.setIndeterminate(true);
        final TextView pct = new TextView(a);
        pct.setGravity(Gravity.END);
        pct.setText("Menyiapkan…");
        box.addView(bar);
        box.addView(pct);
        final AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("Mengunduh update")
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Batal", (d, w) -> cancelled[0] = true)
                .show();

        new Thread(() -> {
            File dir = new File(a.getCacheDir(), "updates");
            File out = new File(dir, "update.apk");
            String err = null;
            HttpURLConnection c = null;
            try {
                dir.mkdirs();
                // Removing the old file means validation below never sees an APK left over from an
                // earlier run.
                if (out.exists()) out.delete();
                c = (HttpURLConnection) new URL(apkUrl).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Exception("HTTP " + c.getResponseCode());
                // This is -1 when the length is unknown. Then the completeness check is skipped
                // and the label shows only the received megabytes.
                long total = c.getContentLengthLong();
                long got = 0;
                byte[] buf = new byte[65536];
                long lastUi = 0;
                try (java.io.InputStream is = c.getInputStream();
                     java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        if (cancelled[0]) throw new Exception("dibatalkan");
                        os.write(buf, 0, n);
                        got += n;
                        long now = System.currentTimeMillis();
                        // Progress is posted at most about every 120 ms so the UI queue is not
                        // flooded with one message per 64 KB chunk.
                        if (now - lastUi > 120) {
                            lastUi = now;
                            final long gotF = got;
                            a.runOnUiThread(() -> {
                                if (total > 0) {
                                    bar.setIndeterminate(false);
                                    // Long arithmetic keeps got * 100 from overflowing on large
                                    // files. For example, 5242880 of 20971520 bytes gives 25.
                                    int percent = (int) (gotF * 100 / total);
                                    bar.setProgress(percent);
                                    pct.setText(String.format(Locale.ROOT, "%.1f / %.1f MB",
                                            gotF / 1048576.0, total / 1048576.0));
                                } else {
                                    pct.setText(String.format(Locale.ROOT, "%.1f MB", gotF / 1048576.0));
                                }
                            });
                        }
                    }
                }
                // Validasi: kalau panjang diketahui, ukuran file harus cocok (cegah APK terpotong).
                if (total > 0 && got != total) throw new Exception("unduhan tidak lengkap");
                // The archive must parse, carry this app's own package name, and have a
                // versionCode above this app's own. Otherwise it is rejected before any installer
                // sees it.
                PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(out.getAbsolutePath(), 0);
                if (pi == null || !a.getPackageName().equals(pi.packageName))
                    throw new Exception("file APK tidak valid");
                // getLongVersionCode exists from API 28; older devices use the int field.
                long vc = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
                if (vc <= BuildConfig.VERSION_CODE) throw new Exception("file bukan versi yang lebih baru");
            } catch (Exception e) {
                err = e.getMessage();
                // Every failure, including user cancellation, removes the partial or rejected
                // file.
                out.delete();
            } finally {
                if (c != null) c.disconnect();
            }
            final String finalErr = err;
            a.runOnUiThread(() -> {
                // Cleared before the activity check, so a finished activity does not leave later
                // checks blocked.
                busy = false;
                // Dismiss can throw when the activity window is already gone, so any exception
                // there is ignored.
                try { dlg.dismiss(); } catch (Exception ignored) { }
                if (a.isFinishing() || a.isDestroyed()) return;
                if (finalErr == null) {
                    install(a, out);
                } else if (!cancelled[0]) {
                    failed(a, "Gagal mengunduh update (" + finalErr + ").");
                }
            });
        }).start();
    }

    private static void install(final Activity a, File apk) {
        // Android 8+ butuh izin khusus memasang APK dari sumber tak dikenal (per-aplikasi).
        if (Build.VERSION.SDK_INT >= 26
                && !a.getPackageManager().canRequestPackageInstalls()) {
            // Remembered so resumePendingInstall can retry after the user returns from settings.
            pendingInstall = apk;
            new AlertDialog.Builder(a)
                    .setTitle("Izinkan pemasangan")
                    .setMessage("Sekali ini saja: aktifkan \"Izinkan dari sumber ini\" untuk aplikasi ini, "
                            + "lalu tekan tombol kembali. Pemasangan akan langsung dilanjutkan.")
                    .setPositiveButton("Buka setelan", (d, w) -> {
                        try {
                            // Layar setelan ini akan bikin kita jeda → jangan kunci layar saat kembali.
                            AppLock.suppressNextLock();
                            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (Exception e) {
                            // If the per-app settings screen cannot be opened, the browser
                            // download page is offered instead.
                            openBrowser(a);
                        }
                    })
                    .setNegativeButton("Batal", (d, w) -> pendingInstall = null)
                    .show();
            return;
        }
        pendingInstall = null;
        try {
            // The authority must match a FileProvider declared for this package, and the file path
            // must be covered by its configuration; otherwise this throws and the catch below
            // shows the failure dialog.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Installer terpisah mengambil alih layar → tandai agar tidak dikunci saat kembali.
            AppLock.suppressNextLock();
            a.startActivity(i);
        } catch (Exception e) {
            failed(a, "Installer tidak bisa dibuka (" + e.getMessage() + ").");
        }
    }

    /** Lanjutkan pemasangan setelah izin sumber tak dikenal diaktifkan. */
    public static void resumePendingInstall(Activity a) {
        // Returns silently if nothing was parked or the cache file has since been cleared.
        if (pendingInstall == null || !pendingInstall.exists()) return;
        // Permission still missing: pendingInstall stays set and no dialog is shown again, so a
        // later resume can still succeed.
        if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) return;
        install(a, pendingInstall);
    }

    /**
     * Shown for download and installer errors, and offers the browser page as a manual route.
     */
    private static void failed(Activity a, String msg) {
        new AlertDialog.Builder(a)
                .setTitle("Update belum berhasil")
                .setMessage(msg + "\n\nAnda bisa mengunduhnya lewat browser.")
                .setPositiveButton("Buka di browser", (d, w) -> openBrowser(a))
                .setNegativeButton("Tutup", null)
                .show();
    }

    private static void openBrowser(Activity a) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/download/")));
        } catch (Exception ignored) { }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. Caching is disabled so each check
     * sees fresh data, and any non-200 status throws with its code.
     */
    private static String httpGetString(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + c.getResponseCode());
            try (java.io.InputStream is = c.getInputStream();
                 java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0) os.write(b, 0, n);
                return os.toString("UTF-8");
            }
        } finally {
            // Runs whether the body was read or an exception was thrown, so the connection is
            // always released.
            c.disconnect();
        }
    }
}
