package chat.obrolan.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM: notifikasi chat masuk (data message, berisi type, conv, ws, ws_name, name, msg, seq).
 * Pesan template/suara dirender LOKAL dari data di atas (lihat Notifier + NotifPrefs).
 * type "clear" = hapus notif untuk percakapan tersebut.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * Stored so it can be read later through NotifPrefs.pushToken(), then passed on.
     */
    @Override
    public void onNewToken(String token) {
        // Simpan lokal, lalu teruskan ke MainActivity.
        NotifPrefs.get(this).setPushToken(token);
        MainActivity.onPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String type = d.get("type");
        if ("clear".equals(type)) {
            // A missing or non-numeric conv throws, and the exception is swallowed, so nothing is
            // cancelled.
            try { Notifier.cancel(this, Integer.parseInt(d.get("conv"))); } catch (Exception ignored) {}
        } else if ("test".equals(type)) {
            Notifier.showChat(this, d, true);
        } else {
            // Any other or missing type is shown as a chat, subject to the user's toggles.
            Notifier.showChat(this, d, false);
        }
    }
}
