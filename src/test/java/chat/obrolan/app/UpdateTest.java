/*
 * Runs the in-app update flow of SettingsActivity and Updater against a local HTTPS server process
 * that is started once for the whole class. startServer runs UpdateServer.java in its own JVM,
 * waits for its first output line, and makes HTTPS connections in this JVM trust the certificate
 * in the trust.p12 the server wrote. Each test calls serve to put the APK and the info JSON in
 * place; the server reads both anew on each request. The tests then drive dialogs and toasts,
 * polling with await, which sleeps and idles the main looper between checks.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J16 in-app update against the update server stand-in (stubs/UpdateServer.java). */
public class UpdateTest extends AppCase {

    /**
     * The server serves its files from this directory and also writes its keystores here.
     */
    private static final Path DIR = Path.of("target/update-server");
    private static final Path INFO = DIR.resolve("info.json"), APK = DIR.resolve("app.apk");
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        Files.createDirectories(DIR);
        // The server runs from source in its own JVM. Its stderr is merged into stdout so that the
        // readLine below also sees startup errors.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", INFO.toString(), APK.toString(), DIR.toString())
                .redirectErrorStream(true).start();
        // Blocks until the first line arrives. The server prints it only after start, so the port
        // is already listening by then.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("update server on https://updates.example:443"));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // trust.p12 exists once the server has created its keys, and "changeit" matches the
        // server's PASS.
        try (InputStream in = Files.newInputStream(DIR.resolve("trust.p12"))) { trust.load(in, "changeit".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // Becomes the default for every HttpsURLConnection created afterwards in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @AfterClass
    public static void stopServer() { server.destroy(); }

    /**
     * The size in the JSON is read from the copied file, so the copy must come before the write.
     */
    private static void serve(String apk, int code, int minCode) throws Exception {
        Files.copy(Path.of("target", apk), APK, StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(INFO, "{\"versionCode\":" + code + ",\"versionName\":\"1.0.20\",\"minVersionCode\":" + minCode
                + ",\"url\":\"https://updates.example/download/?get=1\",\"size\":" + Files.size(APK)
                + ",\"notes\":\"Perbaikan kecil.\"}");
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 s in all. On a timeout the failure message
     * is the showing dialog's text, or the latest toast when there is no dialog.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(dialog() == null ? ShadowToast.getTextOfLatestToast() : dialogText(dialog()), done.getAsBoolean());
    }

    private static void awaitDialog(String title) throws InterruptedException {
        await(() -> dialog() != null && dialog().isShowing() && dialogText(dialog()).contains(title));
    }

    @Test
    public void manualCheckDownloadsChecksAndInstalls() throws Exception {
        // versionCode 21 is newer than the app under test, and a minVersionCode of 0 leaves the
        // update optional.
        serve("update.apk", 21, 0);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        s.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Mengecek update…", ShadowToast.getTextOfLatestToast());
        awaitDialog("Update tersedia");
        String offer = dialogText(dialog());
        assertTrue(offer, offer.contains("Perbaikan kecil.") && offer.contains("versi baru: 1.0.20") && offer.contains(" MB)"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The app has no install permission yet, so a prompt comes first, and confirming it opens
        // the unknown-sources settings screen.
        awaitDialog("Izinkan pemasangan");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, pausing and resuming makes the activity go on to the
        // installer intent.
        c.pause().resume();
        Intent installer = shadowOf(s).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is passed through a content URI from the app's file provider, together with a
        // read grant.
        assertEquals("content://chat.obrolan.app.fileprovider/updates/update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Code 20 is not newer, so the check ends in the up-to-date toast, which names the
        // installed version.
        serve("update.apk", 20, 0);
        s.findViewById(R.id.btnUpdate).performClick();
        await(() -> "Sudah versi terbaru (1.0.19)".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void otherPackageIsRefusedAndSnoozeHoldsButNotForMandatory() throws Exception {
        // (A test of its own: Robolectric keeps the first archive it reads at a path.)
        serve("other.apk", 21, 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnUpdate).performClick();
        awaitDialog("Update tersedia");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        awaitDialog("Update belum berhasil");
        assertTrue(dialogText(dialog()).contains("file APK tidak valid"));

        // A repeat check with the same info offers the update again.
        Updater.check(s, false);
        awaitDialog("Update tersedia");
        clickDialog(AlertDialog.BUTTON_NEGATIVE);   // Nanti
        AlertDialog snoozed = dialog();
        Updater.check(s, false);
        Thread.sleep(1500);
        idle();
        // After Nanti a further check shows no new dialog within 1.5 s, so the same dialog object
        // is still the latest.
        assertEquals(snoozed, dialog());

        // minVersionCode 21 makes the update mandatory, and this overrides the snooze.
        serve("update.apk", 21, 21);
        Updater.check(s, false);
        await(() -> dialog() != snoozed && dialog().isShowing());
        assertTrue(dialogText(dialog()).contains("Update ini wajib"));
        // The mandatory offer cannot be cancelled and hides its negative button.
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
