/*
 * Checks the rules behind notifications and routing: NotifPrefs.render and its edge trimming, how
 * a saved choice maps to a channel's sound, usage and vibration, AppLock's lockout cap, and which
 * tab MainActivity gives each host. Activity tests reach private fields through AppCase's get and
 * call helpers.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules under the jobs: templates, sounds and channels, lockout cap, tab routing. */
public class RulesTest extends AppCase {

    @Test
    public void templatesRenderLiterallyAndTrimOnlyTheEdges() {
        Map<String, String> v = new HashMap<>();
        // The value holds $1 and a backslash, which a regex-based replaceAll would treat as a
        // group and an escape. It also holds a placeholder that must not be expanded a second
        // time.
        v.put("nama", "Rp $1 \\ {pesan}");
        v.put("pesan", "");
        v.put("workspace", null);
        // The null workspace renders as empty, and the " · " and ": " left at the edges by empty
        // values are trimmed.
        assertEquals("Rp $1 \\ {pesan}", NotifPrefs.render("{workspace} · {nama}: {pesan}", v));
        // Only the ends lose separator characters; the inner " - " stays.
        assertEquals("a - b", NotifPrefs.render("- a - b -", v));
        // A template of nothing but separators and empty values renders as the empty string.
        assertEquals("", NotifPrefs.render(" {workspace} ·: ", v));
    }

    @Test
    public void soundsVibrationAndTemplatesFollowTheSavedChoice() {
        NotifPrefs p = NotifPrefs.get(app);
        // The blank title and body templates fall back to the defaults; the vibration name
        // "sideways" yields the pattern checked below.
        p.save(true, "bell", "", "", "sideways", false, true, false, "  ", "");
        assertEquals(NotifPrefs.DEFAULT_TITLE, p.titleTpl());
        assertEquals(NotifPrefs.DEFAULT_BODY, p.bodyTpl());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        android.app.NotificationChannel ch = nm.getNotificationChannel("chat_v2");
        // A built-in sound is addressed as an android.resource URI to the raw resource of the same
        // name.
        assertEquals("android.resource://chat.obrolan.app/raw/snd_bell", ch.getSound().toString());
        assertEquals(android.media.AudioAttributes.USAGE_ALARM, ch.getAudioAttributes().getUsage());
        assertArrayEquals(new long[]{0, 350, 180, 350}, ch.getVibrationPattern());
        assertTrue(app.getResources().getIdentifier("snd_bell", "raw", app.getPackageName()) == R.raw.snd_bell);
        // "default" maps to the system notification URI; "custom" with no file falls back to
        // RingtoneManager's default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, p.soundUriFor("default", ""));
        assertEquals(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                p.soundUriFor("custom", ""));
        assertNull(NotifPrefs.vibePattern("off"));
        // After the save exactly one channel remains, so older ids are deleted rather than kept.
        assertEquals(1, nm.getNotificationChannels().size());
    }

    @Test
    public void tenthMissCapsTheLockoutAtTenMinutes() {
        AppLock.setPin(app, "1357");
        // Nine earlier misses plus the one typed below make ten. Doubling from 30 s at the fifth
        // would reach 960 s here, so 600 s shows the cap.
        app.getSharedPreferences("applock", 0).edit().putInt("fails", 9).apply();
        set(AppLock.class, "locked", true);
        MainActivity a = main();
        typePin(lockOverlay(a), "0000");
        long wait = app.getSharedPreferences("applock", 0).getLong("lock_until", 0) - System.currentTimeMillis();
        assertTrue(wait > 599_000 && wait <= 600_000);
    }

    @Test
    public void partnerAndAccountTabsKeepTheirOwnLinks() {
        MainActivity a = main();
        call(a, "showView", MainActivity.V_OTO);
        WebView oto = ((WebView[]) get(a, "ext"))[MainActivity.V_OTO];
        assertFalse(navigate(oto, "https://panelone.example/x"));
        // The V_OTO tab keeps its own host and the account auto-process page it uses for sign-in.
        assertFalse(navigate(oto, "https://accounthub.example/auto-process"));
        assertTrue(navigate(oto, "https://paneltwo.example/y"));
        assertEquals("https://paneltwo.example/y", loaded(((WebView[]) get(a, "ext"))[MainActivity.V_LINK]));
        // A chat URL leaves the partner tab for the chat tab and switches the visible view.
        assertTrue(navigate(oto, "https://talkhub.example/app/1"));
        assertEquals(MainActivity.V_CHAT, (int) get(a, "view"));
        assertEquals("https://talkhub.example/app/1", loaded(web(a)));

        // The SSO workspace is kept only from an account page, and only as a plain id.
        call(a, "showView", MainActivity.V_NGX);
        WebView ngx = get(a, "ngx");
        Object ws = shadowOf(ngx).getJavascriptInterface("ObrolanWs");
        // A value with a quote and a space is refused, while a plain id like team_7 is stored.
        call(ws, "set", "x'; drop");
        call(ws, "set", "team_7");
        assertEquals("team_7", app.getSharedPreferences("ui", 0).getString("oto_ws", ""));
        ngx.loadUrl("https://talkhub.example/");   // neither tab on an account page now
        call(ws, "set", "team_8");
        assertEquals("team_7", app.getSharedPreferences("ui", 0).getString("oto_ws", ""));
        assertTrue(navigate(ngx, "https://talkhub.example/app/2"));
        assertEquals("https://talkhub.example/app/2", loaded(web(a)));
        assertEquals(MainActivity.V_CHAT, (int) get(a, "view"));
    }
}
