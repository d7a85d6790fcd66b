/*
 * Drives SettingsActivity through its buttons, spinners and dialogs and checks the effects outside
 * it. These are notification channels, NotifPrefs templates and sound, AppLock's PIN and delay,
 * window flags, and the Intents it starts or returns. When opened for a result from MainActivity,
 * it finishes with a result Intent that the tests hand back to MainActivity. When opened from the
 * app shortcut, it starts MainActivity itself with EXTRA_SETTINGS_ACTION. MainActivity waits for a
 * finished chat page before running that action.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J10 notification settings, J11 settings side, J12 relogin and server test, J19 app shortcut. */
public class SettingsTest extends AppCase {

    /**
     * setup() runs create, start and resume; idling afterwards lets posted work, such as spinner
     * callbacks, settle before the screen is read.
     */
    private static SettingsActivity open() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return s;
    }

    /**
     * Spinner selection callbacks arrive through the looper, so it is idled for the choice to take
     * effect.
     */
    private static void choose(Activity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        idle();
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * The latest dialog's view is used as the PIN field. Each call answers one prompt, so setting
     * a PIN takes two calls and changing it takes three.
     */
    private static void answerPin(String pin) {
        ((EditText) shadowOf(dialog()).getView()).setText(pin);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void savingSilentAndOffGivesQuietNewChannel() {
        SettingsActivity s = open();
        // With no notification permission and no push token, the status text uses the warning
        // colour.
        assertEquals(app.getColor(R.color.warn), ((TextView) s.findViewById(R.id.tvStatus)).getCurrentTextColor());
        // Before permission is granted this button requests POST_NOTIFICATIONS; afterwards the
        // same button opens the app's system notification settings.
        s.findViewById(R.id.btnPerm).performClick();
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        grantNotifications();
        NotifPrefs.get(app).setPushToken("tok");
        s.findViewById(R.id.btnPerm).performClick();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        s.findViewById(R.id.btnBattery).performClick();
        assertEquals("package:chat.obrolan.app", shadowOf(s).getNextStartedActivity().getDataString());
        choose(s, R.id.spSound, 8);   // Tanpa suara
        choose(s, R.id.spVibe, 0);    // Mati
        // Saving a silent, non-vibrating choice creates chat_v2 without sound or vibration and
        // deletes chat_v1, because a channel's sound cannot be changed after it is created.
        s.findViewById(R.id.btnSave).performClick();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm.getNotificationChannel("chat_v2");
        assertNull(ch.getSound());
        assertFalse(ch.shouldVibrate());
        assertNull(nm.getNotificationChannel("chat_v1"));
        // With permission granted and a token set, the status switches to the ok colour.
        assertEquals(app.getColor(R.color.ok), ((TextView) s.findViewById(R.id.tvStatus)).getCurrentTextColor());
        s.findViewById(R.id.btnSystem).performClick();
        // The system button opens settings for the current channel id.
        assertEquals("chat_v2", shadowOf(s).getNextStartedActivity().getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
        s.findViewById(R.id.btnVibe).performClick();
        // With vibration off the test button does not vibrate; the strong repeating choice plays
        // an eight-entry pattern.
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        choose(s, R.id.spVibe, 4);    // Kuat (berulang)
        s.findViewById(R.id.btnVibe).performClick();
        assertEquals(8, shadowOf(app.getSystemService(Vibrator.class)).getPattern().length);
    }

    @Test
    public void templatesPreviewLiveResetAndTest() {
        grantNotifications();
        SettingsActivity s = open();
        assertEquals("Chat belum dibalas · Workspace Contoh", text(s, R.id.tvPrevTitle));
        ((EditText) s.findViewById(R.id.etTitle)).setText("#{no} {nama}");
        ((EditText) s.findViewById(R.id.etBody)).setText("  {pesan}\n\n({workspace}) ");
        // Previews update on each text change using sample values, where {no} is 123 and {nama} is
        // Budi.
        assertEquals("#123 Budi", text(s, R.id.tvPrevTitle));
        // Edge spaces are trimmed, and the blank line between message and workspace becomes one
        // space.
        assertEquals("Halo kak, deposit saya belum masuk (Workspace Contoh)", text(s, R.id.tvPrevBody));
        ((EditText) s.findViewById(R.id.etTitle)).setText(" · - ");
        // A title that renders empty falls back to the default title in the preview.
        assertEquals("Chat belum dibalas", text(s, R.id.tvPrevTitle));
        ((EditText) s.findViewById(R.id.etTitle)).setText("{nama} menunggu");
        // The test button first saves the edited template, then posts a sample notification with
        // conversation id 0.
        s.findViewById(R.id.btnTest).performClick();
        assertEquals("{nama} menunggu", NotifPrefs.get(app).titleTpl());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Budi menunggu", shadowOf(shadowOf(nm).getNotification("conv", 0)).getContentTitle());
        s.findViewById(R.id.btnResetText).performClick();
        assertEquals(NotifPrefs.DEFAULT_TITLE, text(s, R.id.etTitle));
        assertEquals(NotifPrefs.DEFAULT_BODY, text(s, R.id.etBody));

        // A sound file from the phone: picker, then its name.
        choose(s, R.id.spSound, 7);
        // Position 7 starts a document picker for a result; the last segment of the returned
        // content URI is shown as the file name.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/nada.ogg")));
        assertEquals("nada.ogg", text(s, R.id.tvCustom));
        s.findViewById(R.id.btnSave).performClick();
        assertEquals("content://files/nada.ogg", NotifPrefs.get(app).soundUri().toString());
    }

    @Test
    public void pinSetHereLocksNextColdStart() {
        SettingsActivity s = open();
        View box = s.findViewById(R.id.boxLockOpts);
        // Lock options stay hidden while the lock is off.
        assertEquals(View.GONE, box.getVisibility());
        s.findViewById(R.id.swLock).performClick();
        answerPin("2468");
        // A second entry that differs from the first leaves the lock off, and the switch has to be
        // tapped again.
        answerPin("2460");   // not the same: nothing set
        assertFalse(AppLock.enabled(app));
        s.findViewById(R.id.swLock).performClick();
        answerPin("2468");
        answerPin("2468");
        assertTrue(AppLock.enabled(app));
        assertEquals(View.VISIBLE, box.getVisibility());
        s.findViewById(R.id.swSecure).performClick();
        // The secure switch sets FLAG_SECURE on this window right away.
        assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The delay spinner's position is stored as AppLock's delay index.
        choose(s, R.id.spLockDelay, 2);
        assertEquals(2, AppLock.delayIndex(app));
        // Changing the PIN asks for the current one, then the new one twice.
        s.findViewById(R.id.btnChangePin).performClick();
        answerPin("2468");
        answerPin("1111");
        answerPin("1111");
        assertTrue(AppLock.checkPin(app, "1111"));

        set(AppLock.class, "locked", true);   // next cold start
        set(App.class, "started", 0);
        // With the locked flag set and App.started zeroed, MainActivity behaves as on a cold start
        // and shows the overlay.
        MainActivity a = main();
        assertTrue(AppLock.isShowing(a));
        typePin(lockOverlay(a), "1111");
        assertFalse(AppLock.isShowing(a));

        s.findViewById(R.id.swLock).performClick();
        // Turning the lock off asks for the current PIN. A wrong one keeps the lock on; the right
        // one removes it and hides the options.
        answerPin("9999");
        assertTrue(AppLock.enabled(app));
        s.findViewById(R.id.swLock).performClick();
        answerPin("1111");
        assertFalse(AppLock.enabled(app));
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void serverTestAndReloginReachMainActivity() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        // Starting and finishing the dashboard makes the chat page ready before the bridge call.
        pageStarted(web(a), "https://talkhub.example/dashboard");
        pageFinished(web(a), "https://talkhub.example/dashboard");
        Object bridge = shadowOf(web(a)).getJavascriptInterface("ObrolanApp");
        call(bridge, "openNotifSettings");
        Intent forResult = shadowOf(a).getNextStartedActivityForResult().intent;

        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class, forResult);
        // With a calling activity set, settings returns its action as a result instead of starting
        // MainActivity.
        shadowOf(sc.get()).setCallingActivity(new ComponentName(a, MainActivity.class));
        SettingsActivity s = sc.setup().get();
        s.findViewById(R.id.btnServerTest).performClick();
        assertTrue(s.isFinishing());
        // The chat page is reloading: the action waits until it is ready.
        pageStarted(web(a), "https://talkhub.example/dashboard");
        shadowOf(a).receiveResult(forResult, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        pageFinished(web(a), "https://talkhub.example/dashboard");
        // The push test reaches the page as JavaScript only after pageFinished.
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().startsWith("window.__obrolanPushTest?"));

        call(bridge, "openNotifSettings");
        forResult = shadowOf(a).getNextStartedActivityForResult().intent;
        sc = Robolectric.buildActivity(SettingsActivity.class, forResult);
        shadowOf(sc.get()).setCallingActivity(new ComponentName(a, MainActivity.class));
        s = sc.setup().get();
        s.findViewById(R.id.btnRelogin).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        CookieManager.getInstance().setCookie("https://talkhub.example/", "sid=1");
        shadowOf(a).receiveResult(forResult, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        // Idling lets posted work finish before cookies are read. The chat tab then lands on the
        // login page, and the login mode is cleared.
        idleFor(1000);
        assertNull(CookieManager.getInstance().getCookie("https://talkhub.example/"));
        assertEquals("https://talkhub.example/login", loaded(web(a)));
        assertEquals("", NotifPrefs.get(app).loginMode());
    }

    @Test
    public void appShortcutOpensSettingsAndHandsActionsToMainActivity() throws Exception {
        XmlResourceParser x = app.getResources().getXml(R.xml.shortcuts);
        String target = null;
        // Every element of the shortcut XML is walked, and the targetClass of any intent element
        // is kept, so the test launches the class the shortcut really names.
        while (x.next() != XmlResourceParser.END_DOCUMENT) {
            for (int i = 0; "intent".equals(x.getName()) && i < x.getAttributeCount(); i++) {
                if ("targetClass".equals(x.getAttributeName(i))) target = x.getAttributeValue(i);
            }
        }
        Intent shortcut = new Intent(Intent.ACTION_VIEW).setClassName(app, target);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shortcut).setup().get();
        assertEquals("Versi 1.0.19", text(s, R.id.tvVersion));
        assertNotNull(s.findViewById(R.id.btnSave));
        s.findViewById(R.id.btnServerTest).performClick();
        Intent main = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("server_test", main.getStringExtra(MainActivity.EXTRA_SETTINGS_ACTION));
        // CLEAR_TOP with SINGLE_TOP delivers to a running MainActivity through onNewIntent rather
        // than stacking a second instance.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());

        // MainActivity not yet on a chat page: the test waits; on the login page it asks to log in.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
        pageStarted(web(c.get()), "https://talkhub.example/login");
        pageFinished(web(c.get()), "https://talkhub.example/login");
        // On the login page the server test does not run; a toast asks the user to log in first.
        assertEquals("Login dulu, lalu ulangi tes dari Pengaturan Notifikasi",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A recreated activity (renderer crash, restore) keeps the intent: the action does not run again.
        c.recreate();
        // The recreated activity still holds the same intent, yet a finished dashboard load
        // evaluates no JavaScript, so the action counts as done across recreation.
        pageFinished(web(c.get()), "https://talkhub.example/dashboard");
        assertNull(shadowOf(web(c.get())).getLastEvaluatedJavascript());
    }
}
