/*
 * Stores per-device notification settings in a private SharedPreferences file named "notif" and
 * turns them into notification channels, sound URIs, vibration patterns and rendered message text.
 * Callers reach the single instance through get. save writes every setting at once and raises a
 * channel sequence number, then calls ensureChannel. ensureChannel builds a channel whose id
 * carries that number and deletes the older chat_v channels, because a channel's sound and
 * vibration cannot be changed once it exists. The push token, login mode and permission-asked flag
 * live in the same preference file.
 */
package chat.obrolan.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;

/**
 * Preferensi notifikasi LOKAL (per-HP): suara & jenis getar dipilih tiap HP sendiri lewat Settings.
 *
 * Channel Android (Oreo+) immutable, jadi tiap kali pengaturan berubah kita buat channel
 * baru (chat_v2, chat_v3, ...) lalu hapus yang lama. Token FCM & mode login juga disimpan
 * di sini.
 */
public final class NotifPrefs {
    /**
     * This is used when no title template is stored, and by orDefault when a saved title is blank.
     */
    public static final String DEFAULT_TITLE = "Chat belum dibalas · {workspace}";
    public static final String DEFAULT_BODY = "{nama}: {pesan}";

    /** sound key + label pilihan. "custom" = file dari HP, "default" = nada notifikasi sistem, "silent" = mati. */
    public static final String[] SOUND_KEYS = {"default", "ding", "bell", "chime", "alert", "bubble", "pop", "custom", "silent"};
    /**
     * Labels match SOUND_KEYS by index, so both arrays must keep the same order and length.
     */
    public static final String[] SOUND_LABELS = {"Bawaan HP", "Ding", "Lonceng", "Chime", "Alarm (keras)", "Bubble", "Pop", "Pilih dari HP…", "Tanpa suara"};

    /** jenis getar + label. Nilai disimpan di prefs. */
    public static final String[] VIBE_KEYS = {"off", "short", "normal", "long", "strong"};
    /**
     * Labels match VIBE_KEYS by index.
     */
    public static final String[] VIBE_LABELS = {"Mati", "Pendek", "Normal", "Panjang", "Kuat (berulang)"};

    /**
     * Created lazily by the synchronized get.
     */
    private static NotifPrefs inst;

    private final Context ctx;
    private final SharedPreferences sp;

    private NotifPrefs(Context c) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity passed in by a caller.
        this.ctx = c.getApplicationContext();
        this.sp = ctx.getSharedPreferences("notif", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's Context builds the instance; later calls return it whatever they pass.
     */
    public static synchronized NotifPrefs get(Context c) {
        if (inst == null) inst = new NotifPrefs(c);
        return inst;
    }

    // ---- baca/tulis ----
    public boolean enabled() { return sp.getBoolean("enabled", true); }
    /**
     * With no saved value this resolves through rawUri to the bundled snd_bell resource.
     */
    public String sound() { return sp.getString("sound", "bell"); }
    public String customSound() { return sp.getString("custom_sound", ""); }
    public String customSoundName() { return sp.getString("custom_sound_name", ""); }
    public String vibe() { return sp.getString("vibe", "normal"); }
    public boolean insistent() { return sp.getBoolean("insistent", false); }
    public boolean alarmStream() { return sp.getBoolean("alarm_stream", false); }
    public boolean hideWhenOpen() { return sp.getBoolean("hide_when_open", false); }
    public String titleTpl() { return sp.getString("title_tpl", DEFAULT_TITLE); }
    public String bodyTpl() { return sp.getString("body_tpl", DEFAULT_BODY); }
    public String pushToken() { return sp.getString("push_token", ""); }
    /**
     * A null token is stored as an empty string, the same value pushToken returns when nothing is
     * stored.
     */
    public void setPushToken(String t) { sp.edit().putString("push_token", t == null ? "" : t).apply(); }
    public String loginMode() { return sp.getString("login_mode", ""); }
    public void setLoginMode(String m) { sp.edit().putString("login_mode", m).apply(); }
    public boolean askedPermission() { return sp.getBoolean("asked_perm", false); }
    public void setAskedPermission() { sp.edit().putBoolean("asked_perm", true).apply(); }

    /** Simpan semua lalu buat channel baru + hapus yang lama. */
    public void save(boolean enabled, String sound, String customUri, String customName, String vibe,
                     boolean insistent, boolean alarm, boolean hideOpen, String title, String body) {
        // All settings go through one editor, so a single apply commits them together. apply
        // updates the in-memory values at once, so ensureChannel below already sees them. The
        // sequence number starts at a default of 1 and is raised on each save, so the first save
        // moves the channel id from chat_v1 to chat_v2.
        sp.edit()
            .putBoolean("enabled", enabled)
            .putString("sound", sound)
            .putString("custom_sound", customUri == null ? "" : customUri)
            .putString("custom_sound_name", customName == null ? "" : customName)
            .putString("vibe", vibe)
            .putBoolean("insistent", insistent)
            .putBoolean("alarm_stream", alarm)
            .putBoolean("hide_when_open", hideOpen)
            .putString("title_tpl", orDefault(title, DEFAULT_TITLE))
            .putString("body_tpl", orDefault(body, DEFAULT_BODY))
            .putInt("channel_seq", sp.getInt("channel_seq", 1) + 1)
            .apply();
        // This must run after the write, because channelId, soundUri and vibe read the newly saved
        // values.
        ensureChannel();
    }

    /** Template kosong (atau hanya spasi) diganti template bawaan. */
    static String orDefault(String tpl, String def) { return (tpl == null || tpl.trim().isEmpty()) ? def : tpl; }

    // ---- resolve suara/getar ----
    public static Uri rawUri(Context c, String key) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + c.getPackageName()
            + "/raw/snd_" + key);
    }

    /** Suara untuk channel sekarang. null = hening. */
    public Uri soundUri() { return soundUriFor(sound(), customSound()); }

    /**
     * "silent" returns null to mean no sound. "custom" with no stored URI falls back to the
     * system's default notification sound. Every other key is treated as a bundled raw sound.
     */
    public Uri soundUriFor(String key, String customUri) {
        switch (key) {
            case "silent": return null;
            case "default": return Settings.System.DEFAULT_NOTIFICATION_URI;
            case "custom":
                if (customUri == null || customUri.isEmpty()) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                return Uri.parse(customUri);
            default: return rawUri(ctx, key);
        }
    }

    public static AudioAttributes audioAttrs(boolean alarm) {
        return new AudioAttributes.Builder()
            .setUsage(alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * This is the pre-Oreo counterpart of audioAttrs, chosen by the same alarm_stream flag.
     */
    public int legacyStream() { return alarmStream() ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION; }

    /** Pola getar (delay, on, off, ...) untuk tingkat tertentu. */
    public static long[] vibePattern(String vibe) {
        // Entries alternate wait and vibrate times in milliseconds. For example, "long" starts at
        // once, vibrates 900 ms, pauses 300 ms, then vibrates 900 ms. null means no vibration, and
        // any unlisted key gets the normal pattern.
        switch (vibe) {
            case "off": return null;
            case "short": return new long[]{0, 150};
            case "long": return new long[]{0, 900, 300, 900};
            case "strong": return new long[]{0, 1000, 350, 1000, 350, 1000, 350, 1000};
            default: return new long[]{0, 350, 180, 350}; // normal
        }
    }

    /** Render template: ganti {nama} {pesan} {workspace} {no}, lalu rapikan separator. */
    public static String render(String tpl, Map<String, String> vars) {
        // Placeholders are replaced literally, and a null value becomes empty text. Then runs of
        // whitespace collapse and leading or trailing spaces, "·", ":" and "-" are stripped. For
        // example, the default title with an empty workspace becomes "Chat belum dibalas".
        String s = tpl;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            s = s.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        // rapikan: hilangkan separator berlebih di awal/akhir, rapatkan spasi
        s = s.replaceAll("\\s+", " ").replaceAll("^[\\s·:\\-]+|[\\s·:\\-]+$", "").trim();
        return s;
    }

    // ---- channel ----
    private static final String CHANNEL_PREFIX = "chat_v";

    /**
     * This reads chat_v1 before any save.
     */
    public String channelId() { return CHANNEL_PREFIX + sp.getInt("channel_seq", 1); }

    /** Buat channel untuk konfigurasi sekarang (idempoten) & hapus channel chat lama yang bukan ini. */
    public String ensureChannel() {
        // The id is read once, so the channel that is created and the one spared from deletion are
        // the same.
        String id = channelId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return id;
            // The channel is created only when missing, so repeated calls leave an existing
            // channel and any changes the user made to it in the system untouched.
            if (nm.getNotificationChannel(id) == null) {
                NotificationChannel ch = new NotificationChannel(id, "Chat perlu diproses", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Chat pengunjung yang belum dibalas agen");
                // Setting the sound explicitly to null keeps a "silent" channel from using the
                // system default sound.
                Uri s = soundUri();
                if (s != null) ch.setSound(s, audioAttrs(alarmStream()));
                else ch.setSound(null, null);
                long[] vp = vibePattern(vibe());
                ch.enableVibration(vp != null);
                if (vp != null) ch.setVibrationPattern(vp);
                ch.enableLights(true);
                ch.setLightColor(0xFF26BFF0);
                ch.setShowBadge(true);
                ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                nm.createNotificationChannel(ch);
            }
            // hapus semua channel chat_v* lain (yang lama)
            for (NotificationChannel existing : nm.getNotificationChannels()) {
                String cid = existing.getId();
                // Only ids with the chat_v prefix are removed, apart from the current one;
                // channels with any other id are kept.
                if (cid.startsWith(CHANNEL_PREFIX) && !cid.equals(id)) nm.deleteNotificationChannel(cid);
            }
        }
        // The id is returned on every API level so callers can pass it to a notification builder.
        // Below Oreo no channel is created.
        return id;
    }
}
