/*
 * Feeds data-only FCM messages into a fresh PushService and inspects what NotificationManager
 * received, keyed by tag "conv" and the conversation number as id. Whether a message shows depends
 * on the notification permission, the toggles saved in NotifPrefs, App's "started" field and the
 * message type.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J9 push messages: chat, tap, clear, test, and the user's toggles. */
public class PushTest extends AppCase {

    /**
     * Arguments are read as key, value pairs, so an odd count throws on the last key. Each call
     * sets up a new service instance.
     */
    private void push(String... kv) {
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage.Builder("x@fcm").setData(d).build());
    }

    private NotificationManager nm() { return app.getSystemService(NotificationManager.class); }

    @Test
    public void chatPushShowsTemplatedNotificationAndTapOpensConversation() {
        grantNotifications();
        push("type", "chat", "conv", "7", "ws", "team_1", "ws_name", "Tim A", "name", "Sari", "msg", "halo", "seq", "9");
        Notification n = shadowOf(nm()).getNotification("conv", 7);
        // The default title adds the workspace name after a middle dot; the body joins sender and
        // message with a colon.
        assertEquals("Chat belum dibalas · Tim A", shadowOf(n).getContentTitle());
        assertEquals("Sari: halo", shadowOf(n).getContentText());
        assertEquals("chat_v1", n.getChannelId());

        ActivityController<MainActivity> c = launch(null);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The Intent saved in the PendingIntent is replayed through onNewIntent, as a tap on a
        // running app would deliver it.
        c.newIntent(tap);
        assertEquals("https://talkhub.example/app/conversations?ws=team_1&open=7", loaded(web(c.get())));

        // A clear message for the same conv removes that notification.
        push("type", "clear", "conv", "7");
        assertEquals(0, shadowOf(nm()).size());
    }

    @Test
    public void togglesDecideWhatShows() {
        NotifPrefs p = NotifPrefs.get(app);
        push("conv", "1", "name", "A", "msg", "x");
        assertEquals("no OS permission", 0, shadowOf(nm()).size());
        grantNotifications();
        p.save(false, "bell", "", "", "normal", false, false, false, "", "");
        push("conv", "2", "name", "A", "msg", "x");
        assertEquals("notifications off", 0, shadowOf(nm()).size());
        push("type", "test", "conv", "3", "name", "A", "msg", "x");
        assertEquals("a test shows anyway", 1, shadowOf(nm()).size());

        p.save(true, "bell", "", "", "normal", true, false, true, "", "");
        main();
        push("conv", "4", "name", "A", "msg", "x");
        // The count stays at 1, the earlier test push: with an activity started, an ordinary chat
        // push is dropped under these toggles.
        assertEquals("hidden while the app is open", 1, shadowOf(nm()).size());
        set(App.class, "started", 0);
        // Zeroing App.started leaves no open activity. The empty name and message give the title
        // without a workspace and the visitor fallback as body.
        push("conv", "5", "name", "", "msg", "");
        Notification n = shadowOf(nm()).getNotification("conv", 5);
        assertEquals("Chat belum dibalas", shadowOf(n).getContentTitle());
        assertEquals("Pengunjung", shadowOf(n).getContentText());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // Each save replaces the channel with the next numbered id, so two saves lead from chat_v1
        // to chat_v3.
        assertEquals("chat_v3", n.getChannelId());
    }
}
