package chat.obrolan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start of the app under Robolectric, its host here (not a test: surefire does not pick it up).
 * Creates the real App and MainActivity, as a launcher or a notification tap would, then prints
 * the URL that the chat tab loaded and any dialog that the app showed within a few seconds.
 * Usage: Start [open_url]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("open_url", args.length > 0 ? args[0] : "");
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String url = System.getProperty("open_url", "");
        if (!url.isEmpty()) i.putExtra(MainActivity.EXTRA_URL, url);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        System.out.println(shadowOf(chatTab(a.findViewById(android.R.id.content))).getLastLoadedUrl());
        // The silent update check runs on its own thread; let its answer reach the screen.
        for (int n = 0; n < 30; n++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println(shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage());
        }
    }

    private static WebView chatTab(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        // The chat tab is the last WebView in the tree (account and partner tabs go below it).
        for (int k = g.getChildCount() - 1; k >= 0; k--) {
            WebView w = chatTab(g.getChildAt(k));
            if (w != null) return w;
        }
        return null;
    }
}
