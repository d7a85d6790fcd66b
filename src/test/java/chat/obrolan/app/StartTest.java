/*
 * Robolectric tests of MainActivity's start path. A cold start must create the chat_v1
 * notification channel, load the chat dashboard and mark the app as foreground. A notification URL
 * is loaded only when its host is the chat host, both at launch and through onNewIntent on a
 * running activity. The notification permission is requested on the first start and not on a later
 * one.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J1 app start and notification URL, J18 notification permission. */
public class StartTest extends AppCase {

    @Test
    public void coldStartMakesChannelAndLoadsDashboard() {
        MainActivity a = main();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("chat_v1"));
        assertEquals("https://talkhub.example/dashboard", loaded(web(a)));
        assertTrue(App.isForeground());
    }

    @Test
    public void notificationUrlOpensOnlyOnChatHost() {
        String conv = "https://talkhub.example/app/conversations?open=7";
        assertEquals(conv, loaded(web(launch(conv).get())));
        // A URL on any other host is not loaded, and the start falls back to the dashboard.
        assertEquals("https://talkhub.example/dashboard", loaded(web(launch("https://evil.example/x").get())));

        // A running app gets the tap through onNewIntent and switches back to the chat tab.
        ActivityController<MainActivity> c = launch(null);
        set(c.get(), "view", MainActivity.V_NGX);
        // Starting from the account tab shows that the tap also brings the chat tab back to the
        // front, not just that the URL loads.
        c.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_URL, conv));
        assertEquals(conv, loaded(web(c.get())));
        assertEquals(MainActivity.V_CHAT, (int) get(c.get(), "view"));
        // A host that only begins with the chat host's name is refused, so the conversation URL
        // stays loaded.
        c.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_URL, "https://talkhub.example.evil/x"));
        assertEquals(conv, loaded(web(c.get())));
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        ShadowActivity first = shadowOf(main());
        ShadowActivity.PermissionsRequest r = first.getLastRequestedPermission();
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
        // A second activity in the same run finds the permission already asked for and requests
        // nothing.
        assertNull(shadowOf(main()).getLastRequestedPermission());
    }
}
