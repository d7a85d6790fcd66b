package chat.obrolan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared ground for the app's tests: a fresh process each test, and WebView's part played by hand.
 * Conscrypt stays out: as a JVM-wide provider it breaks the JDK's TLS that Updater's requests use here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppCase {

    protected Application app;

    /** Static state lives per process; each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set(NotifPrefs.class, "inst", null);
        set(AppLock.class, "locked", true);
        set(AppLock.class, "backgroundAt", 0L);
        set(AppLock.class, "suppressUntil", 0L);
        set(App.class, "started", 0);
        set(Updater.class, "busy", false);
        set(Updater.class, "pendingInstall", null);
    }

    protected void grantNotifications() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    protected ActivityController<MainActivity> launch(String openUrl) {
        Intent i = new Intent(app, MainActivity.class);
        if (openUrl != null) i.putExtra(MainActivity.EXTRA_URL, openUrl);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    protected MainActivity main() { return launch(null).get(); }

    protected static WebView web(MainActivity a) { return get(a, "web"); }

    protected static String loaded(WebView w) { return shadowOf(w).getLastLoadedUrl(); }

    protected static WebViewClient client(WebView w) { return shadowOf(w).getWebViewClient(); }

    /** WebView asks the app where a main-frame navigation goes; true = the app took it. */
    protected static boolean navigate(WebView w, String url) {
        return client(w).shouldOverrideUrlLoading(w, request(url));
    }

    protected static void pageStarted(WebView w, String url) { client(w).onPageStarted(w, url, null); }

    protected static void pageFinished(WebView w, String url) { client(w).onPageFinished(w, url); }

    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    protected static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    protected static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    protected static String dialogText(AlertDialog d) {
        return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
    }

    protected static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** The first view under v whose text starts with the given words. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    /** Types a PIN on the lock screen's keypad and waits for its check. */
    protected static void typePin(View overlay, String pin) {
        for (char ch : pin.toCharArray()) withText(overlay, String.valueOf(ch)).performClick();
        idleFor(200);
    }

    protected static View lockOverlay(android.app.Activity a) {
        return a.findViewById(android.R.id.content).findViewWithTag("applock_overlay");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T get(Object o, String name) {
        try {
            Field f = field(o, name);
            return (T) f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    protected static void set(Object o, String name, Object v) {
        try {
            field(o, name).set(o instanceof Class ? null : o, v);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Calls a method of a page-facing object (bridge, private helper) as its caller would. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Object o, String name, Object... args) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                m.setAccessible(true);
                return (T) m.invoke(o, args);
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
