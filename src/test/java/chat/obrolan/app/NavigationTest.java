/*
 * Exercises MainActivity's URL routing across its WebView tabs: the chat tab, the account tab in
 * the "ngx" field, and partner tabs in the "ext" array at V_OTO and V_LINK. Tests drive
 * WebViewClient callbacks through AppCase helpers (navigate, pageStarted, client). They then check
 * which URL a tab loaded, which Intent the activity started, and private fields such as "view" and
 * "ssoAt". A false result from navigate means the tab loads the URL itself; true means the app
 * took it elsewhere or dropped it. Login mode lives in NotifPrefs and cookies in the shared
 * CookieManager.
 */
package chat.obrolan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** J2 link routing, J5 partner SSO, J6 account wipe after logout, J17 load errors and crashes. */
public class NavigationTest extends AppCase {

    private static final String CHAT = "https://talkhub.example/dashboard";

    /**
     * The array is indexed by the V_OTO and V_LINK constants; a slot can be null, as it is after
     * logout.
     */
    private static WebView[] ext(MainActivity a) { return get(a, "ext"); }

    @Test
    public void chatHostStaysAndEverythingElseGoesOut() {
        MainActivity a = main();
        WebView w = web(a);
        shadowOf(a).clearNextStartedActivities();
        assertFalse(navigate(w, "https://talkhub.example/app/conversations"));
        assertFalse(navigate(w, "https://sub.talkhub.example/x"));
        assertFalse(navigate(w, "data:text/html,x"));
        // A lookalike host that merely ends with the chat domain's letters leaves the app, and so
        // do tel: and mailto:. Each goes out as ACTION_VIEW carrying the URL unchanged.
        for (String out : new String[]{"https://faketalkhub.example/", "tel:0812", "mailto:cs@talkhub.example"}) {
            assertTrue(out, navigate(w, out));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(out, i.getDataString());
        }
        // intent: stays BROWSABLE with no component; with no app for it, only an http(s) fallback opens.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, f);
        // The zxing scheme has no handler and the component=x.y/.Z part is not honoured. The
        // percent-decoded https fallback is therefore what opens, in the browser registered above.
        assertTrue(navigate(w, "intent://scan#Intent;scheme=zxing;component=x.y/.Z;"
                + "S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fscan;end"));
        assertEquals("https://shop.example/scan", shadowOf(a).getNextStartedActivity().getDataString());
        // A javascript: fallback is still handled by the tab, yet nothing is started.
        assertTrue(navigate(w, "intent://scan#Intent;scheme=zxing;S.browser_fallback_url=javascript%3Aalert(1);end"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginModesFollowTheLoginPath() {
        MainActivity a = main();
        WebView w = web(a);
        NotifPrefs p = NotifPrefs.get(app);
        // A login on the chat form itself, then the dashboard: plain chat login.
        pageStarted(w, "https://talkhub.example/login");
        // A login page followed by the dashboard stores the plain chat login mode "obrolan".
        assertFalse(navigate(w, CHAT));
        assertEquals("obrolan", p.loginMode());
        // /sso: account login; the chat login page now sends to the account chat-app.
        assertFalse(navigate(w, "https://talkhub.example/sso"));
        // The /sso path switches the stored mode to "idngx"; from then on the chat login URL is
        // intercepted and replaced with the account chat-app page.
        assertEquals("idngx", p.loginMode());
        assertTrue(navigate(w, "https://talkhub.example/login"));
        assertEquals("https://accounthub.example/chat-app", loaded(w));
        // After a logout the chat login page is left alone, and account and partner tabs are gone.
        call(a, "showView", MainActivity.V_NGX);
        // With the account tab shown, a link to the first partner site opens in its own V_OTO tab,
        // and that tab becomes the visible view.
        assertTrue(navigate(w, "https://panelone.example/home"));
        assertEquals("https://panelone.example/home", loaded(ext(a)[MainActivity.V_OTO]));
        assertEquals(MainActivity.V_OTO, (int) get(a, "view"));
        pageStarted(w, "https://talkhub.example/logout");
        assertNull(get(a, "ngx"));
        assertNull(ext(a)[MainActivity.V_OTO]);
        assertEquals(MainActivity.V_CHAT, (int) get(a, "view"));
        assertFalse(navigate(w, "https://talkhub.example/login"));
    }

    @Test
    public void logoutWipesAccountSessionOnceBeforeChatApp() {
        MainActivity a = main();
        WebView w = web(a);
        // Visiting the logout page arms a wipe that the next chat-app navigation sets off.
        pageStarted(w, "https://talkhub.example/logout");
        CookieManager.getInstance().setCookie("https://accounthub.example/", "sid=old");
        String chatApp = "https://accounthub.example/chat-app";
        // The first chat-app link is held back, and account cookies are cleared at once, before
        // the storage sweep below.
        assertTrue(navigate(w, chatApp));
        assertNull(CookieManager.getInstance().getCookie("https://accounthub.example/"));
        // The storage sweep runs in a hidden page of the account origin; here it never answers,
        // so the 6 s limit ends it.
        ShadowWebView.LoadDataWithBaseURL hidden = null;
        for (int i = 0; i < ((android.view.ViewGroup) get(a, "root")).getChildCount(); i++) {
            View v = ((android.view.ViewGroup) get(a, "root")).getChildAt(i);
            // The sweep page is found as a child of root whose visibility is GONE.
            if (v instanceof WebView && v.getVisibility() == View.GONE) hidden = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
        }
        assertEquals("https://accounthub.example/", hidden.baseUrl);
        // Until the sweep answers or its limit runs out, the chat tab has not loaded chat-app.
        assertFalse(chatApp.equals(loaded(w)));
        idleFor(6000);
        assertEquals(chatApp, loaded(w));
        // The wipe runs once: a second chat-app link loads in the chat tab as usual.
        assertFalse(navigate(w, chatApp));
    }

    @Test
    public void partnerLoginPagesSignInOnceAndNotAfterManualLogin() {
        MainActivity a = main();
        // The workspace id stored under "oto_ws" in the "ui" preferences is what the auto-login
        // URL carries.
        app.getSharedPreferences("ui", 0).edit().putString("oto_ws", "team_7").apply();
        navigate(web(a), "https://panelone.example/login");
        WebView oto = ext(a)[MainActivity.V_OTO];
        pageStarted(oto, "https://panelone.example/login");
        idle();
        // Reaching the partner login page sends the tab to the account auto-process URL with
        // workspace=team_7.
        assertEquals("https://accounthub.example/auto-process?workspace=team_7", loaded(oto));
        // Within 90 s a login page that comes back is left as it is.
        oto.loadUrl("https://panelone.example/login");
        pageStarted(oto, "https://panelone.example/login");
        idle();
        assertEquals("https://panelone.example/login", loaded(oto));

        navigate(web(a), "https://paneltwo.example/auth/login/");
        WebView link = ext(a)[MainActivity.V_LINK];
        pageStarted(link, "https://paneltwo.example/auth/login/");
        idle();
        // The second partner signs in through a helper page loaded with the account origin as its
        // base URL. That page embeds "linkseed" and the partner login URL with manual=1.
        ShadowWebView.LoadDataWithBaseURL helper = shadowOf(link).getLastLoadDataWithBaseURL();
        assertEquals("https://accounthub.example/", helper.baseUrl);
        assertTrue(helper.data.contains("linkseed"));
        assertTrue(helper.data.contains("https://paneltwo.example/auth/login/?manual=1"));

        // Manual login (manual=1) turns automatic SSO off, even once the 90 s have passed.
        ((long[]) get(a, "ssoAt"))[MainActivity.V_LINK] = 0;
        link.loadUrl("https://paneltwo.example/auth/login/?manual=1");
        pageStarted(link, "https://paneltwo.example/auth/login/?manual=1");
        idle();
        assertEquals("https://paneltwo.example/auth/login/?manual=1", loaded(link));
    }

    @Test
    public void loadErrorShowsRetryAndCrashedTabIsRebuilt() {
        MainActivity a = main();
        WebView w = web(a);
        View box = get(a, "errorBox");
        // The description given here must show up in the error text checked below.
        client(w).onReceivedError(w, request("https://talkhub.example/app/x"), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(((TextView) get(a, "errorText")).getText().toString().contains("ERR_NAME_NOT_RESOLVED"));
        Button retry = withText(box, "Coba lagi");
        // Retry hides the box and loads the URL of the failed request in the chat tab.
        retry.performClick();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("https://talkhub.example/app/x", loaded(w));

        call(a, "showView", MainActivity.V_NGX);
        WebView ngx = get(a, "ngx");
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells WebView the app has handled the renderer's death. The activity then
        // builds a new account WebView in the same field, keeps V_NGX visible and loads the
        // account root.
        assertTrue(client(ngx).onRenderProcessGone(ngx, crash));
        WebView rebuilt = get(a, "ngx");
        assertNotNull(rebuilt);
        assertNotSame(ngx, rebuilt);
        assertEquals(MainActivity.V_NGX, (int) get(a, "view"));
        assertEquals("https://accounthub.example/", loaded(rebuilt));
    }
}
