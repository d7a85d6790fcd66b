package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** J7 page bridge, J8 push token, J13 clipboard bridge, J14 downloads, J15 file upload. */
public class BridgeTest extends AppCase {

    /** WebView's part for the clipboard: both features present; listeners kept per WebView. */
    @Implements(WebViewFeature.class)
    public static class WebViewWithListeners {
        static final Map<WebView, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();
        @Implementation public static boolean isFeatureSupported(String feature) { return true; }
    }

    @Implements(WebViewCompat.class)
    public static class WebViewCompatListeners {
        @Implementation
        public static void addWebMessageListener(WebView w, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener l) {
            WebViewWithListeners.LISTENERS.put(w, l);
        }
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView w, String script, Set<String> origins) {
            return null;
        }
    }

    private static String post(WebView w, String origin, String json) {
        String[] reply = new String[1];
        WebViewWithListeners.LISTENERS.get(w).onPostMessage(w, new WebMessageCompat(json), Uri.parse(origin), true,
                new JavaScriptReplyProxy() {
                    @Override public void postMessage(String m) { reply[0] = m; }
                    @Override public void postMessage(byte[] m) { }
                });
        return reply[0];
    }

    @Test
    public void pageBridgeAnswersAndOpensSettingsOnlyForChatHost() {
        MainActivity a = main();
        shadowOf(a).getNextStartedActivityForResult();   // the notification permission request
        WebView w = web(a);
        Object bridge = shadowOf(w).getJavascriptInterface("ObrolanApp");
        pageStarted(w, "https://talkhub.example/dashboard");
        assertEquals(true, call(bridge, "isApp"));
        assertEquals("1.0.19", call(bridge, "appVersion"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, call(bridge, "deviceName"));
        assertEquals("denied", call(bridge, "pushStatus"));
        assertEquals(false, call(bridge, "notifEnabled"));
        grantNotifications();
        assertEquals("pending", call(bridge, "pushStatus"));
        NotifPrefs.get(app).setPushToken("tok-1");
        assertEquals("ok", call(bridge, "pushStatus"));
        assertEquals(true, call(bridge, "notifEnabled"));
        assertEquals("tok-1", call(bridge, "pushToken"));

        call(bridge, "openNotifSettings");
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        pageStarted(w, "https://evil.example/");
        assertEquals("", call(bridge, "pushToken"));
        call(bridge, "openNotifSettings");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void pushTokenIsStoredAndHandedToReadyChatPage() {
        MainActivity a = main();
        WebView w = web(a);
        pageStarted(w, "https://talkhub.example/dashboard");
        pageFinished(w, "https://talkhub.example/dashboard");
        Robolectric.setupService(PushService.class).onNewToken("tok\"2");
        idle();
        assertEquals("tok\"2", NotifPrefs.get(app).pushToken());
        assertEquals("window.__obrolanSetPushToken&&window.__obrolanSetPushToken(\"tok\\\"2\")",
                shadowOf(w).getLastEvaluatedJavascript());
        // A page of another host never gets it.
        pageStarted(w, "https://evil.example/");
        pageFinished(w, "https://evil.example/");
        w.evaluateJavascript("marker", null);
        call(a, "injectPushToken");
        assertEquals("marker", shadowOf(w).getLastEvaluatedJavascript());
    }

    @Test
    @Config(shadows = {WebViewWithListeners.class, WebViewCompatListeners.class})
    public void clipboardBridgeServesOwnOriginsWhileVisibleAndUnlocked() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> c = launch(null);
        c.windowFocusChanged(true);
        WebView w = web(c.get());
        String wrote = post(w, "https://talkhub.example", "{\"id\":1,\"op\":\"write\",\"text\":\"halo\"}");
        assertEquals(true, new JSONObject(wrote).get("ok"));
        JSONObject read = new JSONObject(post(w, "https://www.paneltwo.example", "{\"id\":2,\"op\":\"read\"}"));
        assertEquals(2, read.getInt("id"));
        assertEquals("halo", read.getString("text"));

        JSONObject foreign = new JSONObject(post(w, "https://evil.example", "{\"id\":3,\"op\":\"read\"}"));
        assertEquals(3, foreign.getInt("id"));
        assertFalse(foreign.getBoolean("ok"));
        assertFalse(new JSONObject(post(w, "https://talkhub.example", "{\"id\":4,\"op\":\"paste\"}")).getBoolean("ok"));
        assertFalse(new JSONObject(post(w, "https://talkhub.example", "not json")).getBoolean("ok"));

        // The account tab is not the visible one; a lock overlay closes the bridge too.
        call(c.get(), "ensureNgx");
        WebView ngx = get(c.get(), "ngx");
        assertFalse(new JSONObject(post(ngx, "https://accounthub.example", "{\"id\":5,\"op\":\"read\"}")).getBoolean("ok"));
        AppLock.setPin(app, "1234");
        set(AppLock.class, "locked", true);
        AppLock.showIfLocked(c.get());
        assertFalse(new JSONObject(post(w, "https://talkhub.example", "{\"id\":6,\"op\":\"read\"}")).getBoolean("ok"));
    }

    @Test
    public void downloadsQueueHttpWithCookieAndAgent() {
        MainActivity a = main();
        WebView w = web(a);
        CookieManager.getInstance().setCookie("https://talkhub.example/", "sid=abc");
        shadowOf(w).getDownloadListener().onDownloadStart("https://talkhub.example/files/laporan.pdf", "UA/1",
                "attachment; filename=laporan.pdf", "application/pdf", 10);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r =
                shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("[Pair{Cookie sid=abc}, Pair{User-Agent UA/1}]", r.getRequestHeaders().toString());
        assertEquals("Mengunduh laporan.pdf…", ShadowToast.getTextOfLatestToast());

        shadowOf(w).getDownloadListener().onDownloadStart("blob:https://talkhub.example/1", "UA/1", "", "text/plain", 1);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("Unduhan ini tidak didukung di aplikasi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsPickedFilesOrNullBack() {
        MainActivity a = main();
        WebView w = web(a);
        WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome.onShowFileChooser(w, cb, params));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://x/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://x/2")));
        result.setClipData(clip);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(2, got[0].length);
        assertEquals("content://x/2", got[0][1].toString());

        chrome.onShowFileChooser(w, cb, params);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
