/*
 * Robolectric tests of MainActivity's tabs, driven through synthetic touches on the floating
 * switch view. A tap moves between the chat and account tabs. A hold opens a circle of site
 * buttons, and sliding onto one opens that site. A drag snaps the switch to an edge, and the
 * chosen side is kept in the "ui" preferences. The tests also cover the back button, the delayed
 * reload of an account tab used before, and the switch badge. The badge shows the other tab's
 * count: unread chats from the chat page title, or pending items reported through the account
 * tab's NgxApp JavaScript interface.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** J3 tabs and the floating switch, J4 badges. */
public class TabsTest extends AppCase {

    /**
     * Sends one event whose down time and event time are both now, with x and y passed as given;
     * recycle returns the event to MotionEvent's pool after dispatch.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Walks root's children from last to first, because a later child is drawn above earlier ones,
     * so the first WebView found is the visible tab; returns null when root holds none.
     */
    private static WebView front(MainActivity a) {
        FrameLayout root = get(a, "root");
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void switchTogglesHoldsPicksDragsAndBackSteps() {
        MainActivity a = main();
        pageStarted(web(a), "https://talkhub.example/dashboard");
        View sw = get(a, "sw");
        assertEquals(View.VISIBLE, sw.getVisibility());

        // Tap: chat -> account -> chat.
        touch(sw, MotionEvent.ACTION_DOWN, 10, 10);
        touch(sw, MotionEvent.ACTION_UP, 10, 10);
        WebView ngx = get(a, "ngx");
        assertEquals(ngx, front(a));
        assertEquals("https://accounthub.example/", loaded(ngx));
        touch(sw, MotionEvent.ACTION_DOWN, 10, 10);
        touch(sw, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(web(a), front(a));

        // Hold opens the site circle; sliding to a site and letting go opens it.
        touch(sw, MotionEvent.ACTION_DOWN, 10, 10);
        // Keeping the finger down for 600 ms of idle time counts as a hold, after which menuBtn
        // has a button for each site, indexed by the view constants.
        idleFor(600);
        View[] menu = get(a, "menuBtn");
        assertNotNull(menu[MainActivity.V_LINK]);
        FrameLayout root = get(a, "root");
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        float half = menu[MainActivity.V_LINK].getWidth() / 2f;
        // Moves to the centre of the V_LINK button on screen: root's screen origin plus its
        // padding plus the button's translation plus half its width. For example, origin (0, 0),
        // padding 16, translation (200, 300) and a 100-wide button give (266, 366). Half the width
        // is used on the y axis too.
        touch(sw, MotionEvent.ACTION_MOVE, loc[0] + root.getPaddingLeft() + menu[MainActivity.V_LINK].getTranslationX() + half,
                loc[1] + root.getPaddingTop() + menu[MainActivity.V_LINK].getTranslationY() + half);
        // The release point is (0, 0), so the site that opens must come from the last move, not
        // from the up event.
        touch(sw, MotionEvent.ACTION_UP, 0, 0);
        WebView link = ((WebView[]) get(a, "ext"))[MainActivity.V_LINK];
        assertEquals(link, front(a));
        assertEquals("https://paneltwo.example/auth/login/", loaded(link));

        // Back: a tab with no history returns to chat; chat steps back in its own history.
        a.onBackPressed();
        assertEquals(web(a), front(a));
        // Once the chat WebView reports history, back must call goBack on it exactly once.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());

        // Drag to the left half: it snaps to the left edge and the place is kept.
        touch(sw, MotionEvent.ACTION_DOWN, 300, 200);
        touch(sw, MotionEvent.ACTION_MOVE, 20, 120);
        touch(sw, MotionEvent.ACTION_UP, 20, 120);
        assertTrue(app.getSharedPreferences("ui", 0).getBoolean("sw_left", false));
        // A fresh activity restores the saved side: after its page start and idle, the switch's x
        // equals root's left padding to within half a pixel.
        MainActivity again = main();
        pageStarted(web(again), "https://talkhub.example/dashboard");
        idle();
        View sw2 = get(again, "sw");
        assertEquals((float) ((FrameLayout) get(again, "root")).getPaddingLeft(), sw2.getX(), 0.5f);
    }

    @Test
    public void usedAccountTabComesBackAfterFourSecondsOnlyWhileOpen() {
        // ngx_used marks the account tab as used before; with it set, an open activity loads the
        // account page by itself after 4 s.
        app.getSharedPreferences("ui", 0).edit().putBoolean("ngx_used", true).apply();
        MainActivity a = main();
        pageStarted(web(a), "https://talkhub.example/dashboard");
        ActivityController<MainActivity> closed = launch(null);
        pageStarted(web(closed.get()), "https://talkhub.example/dashboard");
        // This activity is destroyed before the 4 s run out, so its account WebView must stay null
        // while the live activity's one loads.
        closed.pause().stop().destroy();
        idleFor(4000);
        assertEquals("https://accounthub.example/", loaded(get(a, "ngx")));
        assertNull(get(closed.get(), "ngx"));
    }

    @Test
    public void badgesCountUnreadAndPendingUntilStale() {
        MainActivity a = main();
        pageStarted(web(a), "https://talkhub.example/dashboard");
        TextView badge = get(a, "swBadge");
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        // A leading count in parentheses in the title is the unread number. While chat is in front
        // the badge stays hidden, because on that tab it shows pending items instead.
        chrome.onReceivedTitle(web(a), "(3) Obrolan");
        assertEquals(View.GONE, badge.getVisibility());   // the chat tab shows pending approvals
        call(a, "showView", MainActivity.V_NGX);
        // On the account tab the unread count appears on a background of colour 0xFFEF4444.
        assertEquals("3", badge.getText().toString());
        assertEquals(0xFFEF4444, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        // 120 is above 99, so the text is capped at 99+.
        chrome.onReceivedTitle(web(a), "(120) Obrolan");
        assertEquals("99+", badge.getText().toString());
        // A count that does not lead the title is not read, which leaves no unread number and
        // hides the badge.
        chrome.onReceivedTitle(web(a), "Obrolan (4)");
        assertEquals(View.GONE, badge.getVisibility());

        Object ngxApp = shadowOf((WebView) get(a, "ngx")).getJavascriptInterface("NgxApp");
        // A pending count reported through NgxApp shows while chat is in front, on a background of
        // colour 0xFFF59E0B.
        call(ngxApp, "setPending", 5);
        call(a, "showView", MainActivity.V_CHAT);
        assertEquals("5", badge.getText().toString());
        assertEquals(0xFFF59E0B, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        // No report for more than 30 s: the next watch round drops the badge.
        set(a, "pendingAt", System.currentTimeMillis() - 31_000);
        // 15 s of idle time covers at least one watch round.
        idleFor(15_000);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
