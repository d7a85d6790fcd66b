/*
 * Hosts a chat web app in a full-screen WebView and adds, on demand, an account-host tab (ngx) and
 * two partner-site tabs, all stacked in one FrameLayout where showView brings the chosen one to
 * the front. Each tab's WebViewClient keeps main-frame loads on its own hosts and passes the rest
 * to route, which opens another tab or an external app. Flags set in routing and page callbacks
 * carry the login state, so a logout drops the extra tabs and later wipes account-host cookies and
 * storage. A draggable floating button switches tabs, and a long press opens a four-site picker
 * ring.
 */
package chat.obrolan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Aktivitas utama: WebView chat plus tab akun dan tab situs teman. */
public class MainActivity extends Activity {

    /**
     * Request codes. onActivityResult matches REQ_FILE for the file chooser and REQ_SETTINGS for
     * the settings screen; REQ_PERM and REQ_STORAGE tag the notification and storage permission
     * requests.
     */
    private static final int REQ_FILE = 10;
    private static final int REQ_SETTINGS = 11;
    private static final int REQ_PERM = 12;
    private static final int REQ_STORAGE = 13;
    /**
     * Intent extra naming a settings action ("server_test" or "relogin") that handleSettingsAction
     * runs. The URL extra below is accepted by urlFromIntent only when it starts with the chat
     * host's https prefix.
     */
    public static final String EXTRA_SETTINGS_ACTION = "settings_action";
    public static final String EXTRA_URL = "open_url";

    // Ukuran lingkaran pemilih situs (dp).
    private static final int MENU_CIRCLE = 52;
    /**
     * All sizes are in dp. MENU_ITEM is the square size of each picker button, which holds a
     * MENU_CIRCLE bubble. MENU_R is the arc radius from the floating button's centre to each
     * picker button's centre.
     */
    private static final int MENU_ITEM = 60;
    private static final int MENU_R = 74;

    /**
     * Parent of every WebView, the progress bar, the error box, the floating button and, while it
     * is open, the picker layer. Its padding carries the system-bar and keyboard insets, so the
     * position maths below adds or subtracts that padding.
     */
    private FrameLayout root;
    private WebView web;             // tab chat (pertama)
    private WebView ngx;             // tab akun (kedua), dibuat saat dibutuhkan
    /**
     * Indexed by tab constant so that any tab index from 0 to 3 can address these arrays directly.
     * Only indices V_OTO and V_LINK are ever filled, because ensureExt is reached only with 2 or
     * 3.
     */
    private WebView[] ext = new WebView[4]; // situs teman (indeks 2 dan 3)
    /**
     * Per-tab main-frame failure flag and the URL that failed. ExtClient.onReceivedError sets
     * them, and showView and the retry button read them.
     */
    private boolean[] extFailed = new boolean[4];
    private String[] extFailedUrl = new String[4];
    /**
     * Parallel arrays indexed by V_CHAT..V_LINK. The picker builds each button's label from
     * SITE_MONO and SITE_NAME, so the entries must stay in the same order as the tab constants.
     */
    private static final String[] SITE_NAME = {"obrolan", "idngx", "otobonk", "linkseed"};
    // Monogram situs untuk lingkaran menu.
    private static final String[] SITE_MONO = {"OC", "ID", "OB", "LS"};
    private static final int[] SITE_COLOR = {0xFF26BFF0, 0xFF6366F1, 0xFF10B981, 0xFFEC4899};
    /**
     * Picker buttons by site. They are non-null only while the picker is open: closeMenu nulls
     * them, and hoverMenu skips null slots. A menuHover of -1 means no button is highlighted.
     */
    private View[] menuBtn = new View[4];
    private int menuHover = -1;
    /**
     * Start URLs used by ensureExt when no URL is given. The null chat and ngx entries are never
     * read, because ensureExt is only called for indices 2 and 3.
     */
    private static final String[] EXT_HOME = {
        null, null, "https://panelone.example/", "https://paneltwo.example/auth/login/",
    };
    /**
     * Its manual=1 query makes ExtClient.onPageStarted set ssoOff for that tab. Following the
     * helper page's "manual login" link therefore stops automatic SSO from sending the user
     * straight back.
     */
    private static final String LINK_MANUAL_URL = "https://paneltwo.example/auth/login/?manual=1";

    // Tab aktif: 0 = chat, 1 = akun, 2 dan 3 = situs teman.
    static final int V_CHAT = 0, V_NGX = 1, V_OTO = 2, V_LINK = 3;
    /**
     * Index of the visible tab. showView is the normal way to change it, because it keeps the
     * z-order, progress bar, error box and badge in step. The render-crash handlers write it
     * directly first so that showView will not return early.
     */
    private int view = V_CHAT;
    private ImageView swIcon;
    /**
     * Failure bookkeeping for the ngx tab, matching extFailed and extFailedUrl for the partner
     * tabs.
     */
    private boolean ngxFailed = false;
    private String ngxFailedUrl = null;
    /**
     * Non-null exactly while the picker is open. The touch listener, back handling and openMenu
     * all use it as the "open" flag.
     */
    private FrameLayout menuLayer;  // overlay transparan aktif saat lingkaran situs terbuka
    /**
     * Shared by the touch listener and the root layout listener, so that a relayout during a drag
     * does not snap the button away from the finger.
     */
    private boolean swDragging = false;
    private TextView swBadge;        // lencana tampil di tombol mengambang
    /**
     * Which of unread and pending the floating badge shows depends on the visible tab; see
     * updateSwitch.
     */
    private int unread = 0;          // hitungan obrolan belum dibaca
    private int pending = 0;         // approval pay4d yang menunggu

    /**
     * Weak reference to the newest instance, so the static onPushToken can reach a live activity
     * without keeping a destroyed one in memory.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    /**
     * One to 64 letters, digits, underscores or hyphens. It checks workspace ids both when the
     * bridge stores them and before autoSso appends them to the SSO URL.
     */
    private static final Pattern WS_ID = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /**
     * One progress bar shared by all tabs. Chrome.onProgressChanged ignores WebViews that are not
     * visible, and showView resyncs the bar when the tab changes.
     */
    private ProgressBar bar;
    private FrameLayout sw;          // tombol mengambang pindah situs
    private View errorBox;
    private TextView errorText;
    private NotifPrefs prefs;
    /**
     * Pending file-chooser callback. WebView expects exactly one answer per request, so a new
     * request first answers the old callback with null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Volatile because Bridge methods read it on the JavaScript interface thread, while the
     * WebView callbacks write it on the UI thread.
     */
    private volatile String pageUrl = "";
    private String failedUrl = null; // URL yang gagal dimuat (untuk Coba lagi)
    private boolean loadFailed = false;
    private boolean justLoggedOut = false;     // hindari loop auto-login saat /login
    private boolean wipeIdngxOnLogin = false;  // /login baru: sesi lama dibuang dulu
    private boolean clearHistoryOnLoad = false; // bersihkan riwayat saat tiba di dasbor
    private boolean reloadNgxAfterLogin = false; // setelah masuk: muat ulang tab akun
    private boolean pageReady = false;         // halaman chat sudah siap (bisa jalankan JS)
    private String pendingAction = null;       // aksi setting yang ditunda sampai halaman siap

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any WebView is built, because the clients, the bridge and the push code
        // all read these preferences.
        prefs = NotifPrefs.get(this);
        // Registers this instance for onPushToken. onDestroy clears the reference only if it still
        // points here, so destroying an older instance after a newer one was created leaves the
        // newer one reachable.
        current = new WeakReference<>(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        // The chat WebView is added first. The ngx and partner WebViews are later inserted at
        // index 0 beneath it and raised by showView.
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A 3dp horizontal bar at the top edge. It is added after the WebView, so it draws above
        // it.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFF26BFF0));
        root.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // A full-screen box shared by every tab and hidden until a main-frame load fails. Each
        // failure rewrites errorText with that error's description.
        errorBox = buildErrorBox();
        errorBox.setVisibility(View.GONE);
        root.addView(errorBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The switch is placed with setX and setY from placeSwitch; the TOP|START gravity only
        // fixes the origin those positions are measured from.
        sw = buildSwitch();
        root.addView(sw, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        // Penempatan awal tombol mengambang + koreksi saat ukuran layar berubah.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orx, ob) -> {
            // placeSwitch returns early until both root and the switch have been measured, so
            // layout passes before measurement do nothing. The dragging check stops an inset
            // change during a drag from pulling the button back to its saved spot.
            if (!swDragging) placeSwitch();
        });

        setContentView(root);
        // Turns window insets into padding on root, so every child, including the position limits
        // of the floating button, stays clear of the system bars.
        applyInsets(this, root);

        // Installs the chat client and bridge before any loadUrl, so the first navigation already
        // runs through the page callbacks.
        setupWebView();
        registerBack();

        // Buka URL dari intent bila ada; kalau tidak muat URL tersimpan atau dasbor.
        String start = urlFromIntent(getIntent());
        // The restore happens before the start URL is chosen. A restored page is kept unless an
        // intent URL replaces it. With no saved state, or a saved state that held no URL, the
        // dashboard loads.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        if (start != null) {
            web.loadUrl(start);
        } else if (savedInstanceState == null || web.getUrl() == null) {
            // Trace: a fresh launch without the URL extra loads the dashboard; a rotation restores
            // the saved history and loads nothing; a launch with an accepted URL extra loads that
            // URL in either case.
            web.loadUrl("https://talkhub.example/dashboard");
        }
        // Only a fresh launch runs the handed action; a recreated or restored activity keeps the
        // same intent, and running it again would repeat a relogin.
        if (savedInstanceState == null) handleSettingsAction(getIntent().getStringExtra(EXTRA_SETTINGS_ACTION));
        // Tab akun dibuat tertunda, hanya bila pernah dipakai dan pengguna sudah masuk.
        if (ui().getBoolean("ngx_used", false)) {
            // Waits 4 s so that the chat page has a URL. loggedInPage is evaluated then, not at
            // create time. An activity destroyed meanwhile gets no account tab.
            root.postDelayed(() -> {
                if (!isDestroyed() && loggedInPage()) ensureNgx();
            }, 4000);
        }
        askNotifPermission();
        initPush();
        Updater.check(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it rather than the launch
        // intent.
        setIntent(intent);
        String url = urlFromIntent(intent);
        // Switches to the chat tab first so the requested page is visible. urlFromIntent has
        // already limited it to the chat host.
        if (url != null) { showView(V_CHAT); web.loadUrl(url); }
        // Unlike onCreate, this runs on every new intent, because each delivery is a separate
        // request.
        handleSettingsAction(intent.getStringExtra(EXTRA_SETTINGS_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every existing WebView is resumed here, mirroring onPause, so timers and media in
        // background tabs restart as well.
        web.onResume();
        if (ngx != null) ngx.onResume();
        for (WebView w : ext) if (w != null) w.onResume();
        AppLock.showIfLocked(this);
        // Status notifikasi bisa berubah saat di latar -- sinkronkan.
        if (pageReady) js("window.updateNotifBtn&&window.updateNotifBtn()");
        Updater.resumePendingInstall(this);
        Updater.maybeCheck(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
        if (ngx != null) ngx.onPause();
        for (WebView w : ext) if (w != null) w.onPause();
        // Closes the picker so it is not left open over the app when the user returns.
        closeMenu();
        // Writes cookies to storage so that sessions survive if the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the chat tab's state is saved. The ngx and partner tabs are rebuilt from scratch
        // after recreation, ngx through the delayed ensureNgx in onCreate.
        web.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points to this instance, then destroys
        // every WebView this activity built.
        if (current.get() == this) current = new WeakReference<>(null);
        web.destroy();
        if (ngx != null) ngx.destroy();
        for (WebView w : ext) if (w != null) w.destroy();
        super.onDestroy();
    }

    /** Pasang dukungan edge-to-edge: tepi aman konten = bilah sistem + potongan layar + keyboard. */
    static void applyInsets(Activity a, View target) {
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(true);
        ic.setAppearanceLightNavigationBars(true);
        // Below API 30 the window is not drawn edge to edge. The bars get white backgrounds with
        // dark icons, no inset listener is set, and the target keeps zero padding.
        if (Build.VERSION.SDK_INT < 30) {
            a.getWindow().setStatusBarColor(Color.WHITE);
            a.getWindow().setNavigationBarColor(Color.WHITE);
            return;
        }
        // From API 30 content draws behind the bars, and the listener below turns insets into
        // padding on the target.
        WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(target, (v, ins) -> {
            Insets bars = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = ins.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the navigation bar and the keyboard. With a 48px
            // bar and an 800px keyboard it is 800, so the content sits above the keyboard without
            // adding both.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            // Consuming the insets stops child views from applying the same padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // ---------- Kotak galat ----------

    private View buildErrorBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView t = new TextView(this);
        t.setText("Tidak bisa terhubung");
        t.setTextSize(20);
        t.setTextColor(0xFF111827);
        t.setGravity(Gravity.CENTER);

        errorText = new TextView(this);
        errorText.setTextColor(0xFF6B7280);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dp(8), 0, dp(20));

        Button retry = new Button(this);
        retry.setText("Coba lagi");
        // Retries the visible tab. A recorded failing URL is loaded again directly; if none was
        // recorded, the WebView reloads its current page.
        retry.setOnClickListener(v -> {
            errorBox.setVisibility(View.GONE);
            if (view == V_NGX && ngx != null) {
                if (ngxFailedUrl != null) ngx.loadUrl(ngxFailedUrl); else ngx.reload();
            } else if (view >= V_OTO && ext[view] != null) {
                if (extFailedUrl[view] != null) ext[view].loadUrl(extFailedUrl[view]);
                else ext[view].reload();
            } else {
                if (failedUrl != null) web.loadUrl(failedUrl); else web.reload();
            }
        });

        box.addView(t);
        box.addView(errorText);
        box.addView(retry);
        return box;
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(3) is Math.round(8.25), which is 8px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // ---------- WebView ----------

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        configure(web);
        // The ObrolanApp bridge is attached to the chat WebView only, and it sees every page that
        // view loads. Bridge.trusted checks the host of pageUrl before its token and settings
        // methods act.
        web.addJavascriptInterface(new Bridge(), "ObrolanApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations stay where they are. Only top-level loads are routed.
                if (!request.isForMainFrame()) return false;
                return route(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // A new page invalidates pageReady, so injected calls such as the push token and
                // queued settings actions wait for this page's onPageFinished.
                pageUrl = url;
                pageReady = false;
                loadFailed = false;
                if (MainActivity.this.view == V_CHAT) bar.setVisibility(View.VISIBLE);
                Uri u = Uri.parse(url);
                if (isObrolanHost(u.getHost())) {
                    // route is not consulted for loads started with loadUrl, so a logout page
                    // reached that way is also detected here.
                    if ("/logout".equals(u.getPath()) || "/sso-logout".equals(u.getPath())) onLogout();
                }
                // Mode idngx dan sesi chat habis sendiri: masuk lagi lewat jalur SSO
                if (isObrolanHost(u.getHost()) && "/login".equals(u.getPath())
                        && "idngx".equals(prefs.loginMode()) && !justLoggedOut) {
                    // justLoggedOut stops a loop. After a logout, /login must stay on screen;
                    // otherwise every /login load in idngx mode would bounce back to the account
                    // host.
                    goIdngxLogin();
                }
                // Updates the floating button at once, so it disappears as soon as the chat tab
                // starts loading a login, SSO, register or download page.
                updateSwitch();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageUrl = url;
                if (MainActivity.this.view == V_CHAT) bar.setVisibility(View.GONE);
                CookieManager.getInstance().flush();
                // loadFailed, set by onReceivedError during this load, keeps the error box up. It
                // is touched only while the chat tab is visible.
                if (!loadFailed && MainActivity.this.view == V_CHAT) errorBox.setVisibility(View.GONE);

                // Tombol mengambang hanya tampil setelah pengguna benar-benar masuk
                updateSwitch();

                // Di halaman chat-app akun, isi form login dari data prefill yang disimpan.
                Uri u = Uri.parse(url);
                // The chat-app page is loaded inside the chat WebView by goIdngxLogin. PREFILL_JS
                // waits up to 60 tries 100ms apart for the email and password inputs, fills them
                // only when both are empty, and deletes the stored prefill when the form is
                // submitted.
                if (isIdngxHost(u.getHost()) && u.getPath() != null
                        && u.getPath().startsWith("/chat-app")) view.evaluateJavascript(PREFILL_JS, null);

                if (isObrolanHost(u.getHost())) {
                    String p = u.getPath() == null ? "" : u.getPath();
                    // Baru keluar: buang juga sesi akun
                    if (wipeIdngxOnLogin && p.equals("/login")) clearIdngxSession(null);
                    // Setelah masuk: muat ulang tab akun yang sudah terbuka.
                    if (reloadNgxAfterLogin && !p.equals("/sso") && !p.equals("/login")) {
                        reloadNgxAfterLogin = false;
                        if (ngx != null) ngx.loadUrl("https://accounthub.example/");
                        else if (ui().getBoolean("ngx_used", false)) ensureNgx();
                    }
                    // Uses the same guard: history is cleared on arriving at a signed-in page, so
                    // Back cannot return to the login or SSO pages.
                    if (clearHistoryOnLoad && !p.equals("/sso") && !p.equals("/login")) {
                        view.clearHistory();
                        clearHistoryOnLoad = false;
                    }
                    // pageReady is set only for chat-host pages. A finished account-host page in
                    // this WebView leaves it false, so queued actions and the push token wait.
                    pageReady = true;
                    injectPushToken();
                    // The queued action is cleared before it runs, so it runs exactly once, even
                    // if running it leads to another page finish.
                    if (pendingAction != null) {
                        String action = pendingAction;
                        pendingAction = null;
                        runSettingsAction(action);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources are ignored. Only a failed top-level page marks the tab
                // as failed.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    failedUrl = request.getUrl().toString();
                    errorText.setText("Periksa koneksi internet, lalu coba lagi.\n(" + error.getDescription() + ")");
                    if (MainActivity.this.view == V_CHAT) errorBox.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Proses render mati (crash/OOM): pulihkan dengan membuat ulang aktivitas
                // agar aplikasi tidak ikut ditutup.
                recreate();
                return true;
            }
        });

        web.setWebChromeClient(new Chrome());
    }

    /** Konfigurasi WebView yang dipakai bersama (chat, akun, dan situs teman). */
    @SuppressLint("SetJavaScriptEnabled")
    private void configure(WebView w) {
        WebSettings s = w.getSettings();
        // JavaScript and DOM storage are needed by the injected hooks, which wrap fetch, and by
        // the prefill and wipe scripts, which use localStorage.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are blocked, and no http subresources are allowed inside https
        // pages.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        // The suffix carries the same version as appVersion() in Bridge.
        s.setUserAgentString(s.getUserAgentString() + " ObrolanApp/" + BuildConfig.VERSION_NAME);

        // CookieManager is one store for the whole app, so every tab shares the same cookies. This
        // is how the account session carries across tabs.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(w, true);

        // Downloads from every tab go through download().
        w.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) ->
                download(url, userAgent, contentDisposition, mimetype));

        // Jembatan clipboard hanya aktif untuk WebView yang terlihat, berfokus, dan tidak terkunci.
        ClipBridge.install(this, w, fg -> fg == visibleView() && hasWindowFocus()
                && !AppLock.isShowing(this));
    }

    // ---------- Routing URL ----------

    private static boolean isObrolanHost(String h) {
        // The match is exact or on a dot-prefixed suffix, so a host like "xtalkhub.example" does
        // not match. It is case-sensitive; siteOf and route lowercase the host first.
        return h != null && (h.equals("talkhub.example") || h.endsWith(".talkhub.example"));
    }

    private static boolean isIdngxHost(String h) {
        return h != null && (h.equals("accounthub.example") || h.endsWith(".accounthub.example"));
    }

    /** Indeks tab untuk host ini; -1 bila bukan situs yang dikenal. */
    private static int siteOf(String h) {
        if (h == null) return -1;
        h = h.toLowerCase(Locale.ROOT);
        if (isObrolanHost(h)) return V_CHAT;
        if (isIdngxHost(h)) return V_NGX;
        if (h.equals("panelone.example") || h.endsWith(".panelone.example")) return V_OTO;
        if (h.equals("paneltwo.example") || h.endsWith(".paneltwo.example")) return V_LINK;
        return -1;
    }

    private WebView viewOf(int site) {
        if (site == V_CHAT) return web;
        if (site == V_NGX) return ngx;
        // For 2 and 3 this returns the ext slot, which is null until that tab is built. Callers
        // pass only 0 to 3.
        return ext[site];
    }

    private WebView visibleView() {
        WebView v = viewOf(view);
        // Falls back to the chat WebView when the current tab's WebView is gone, for example after
        // a renderer crash cleared it.
        return v != null ? v : web;
    }

    /** true bila halaman aktif tab chat adalah path ini di host chat. */
    private boolean pageIs(String path) {
        // pageUrl is the chat WebView's last started or finished URL, not the URL a pending
        // navigation is heading to.
        Uri u = Uri.parse(pageUrl);
        return isObrolanHost(u.getHost()) && path.equals(u.getPath());
    }

    /** Mulai login lewat halaman chat-app akun. */
    private void goIdngxLogin() {
        // Stops the /login load that is under way before replacing it with the chat-app login.
        web.stopLoading();
        web.loadUrl("https://accounthub.example/chat-app");
    }

    /**
     * Layar masuk situs teman: coba masuk otomatis lewat SSO akun, paling sering
     * sekali per 90 detik per situs dan tidak saat dimatikan (logout / login manual).
     */
    private boolean autoSso(WebView view, int site) {
        long now = System.currentTimeMillis();
        // Example: a call at t=100000ms passes and stores 100000; a login page at 150000 is
        // refused (50000 < 90000); one at 190000 passes. ssoOff is checked first.
        if (ssoOff[site] || now - ssoAt[site] < 90000) return false; // rem anti-loop
        // The time is stored before loading, so a quick redirect back to the login page within the
        // window does not start another attempt.
        ssoAt[site] = now;
        // Asks ExtClient.onPageFinished to clear this tab's back stack once a signed-in page
        // loads.
        ssoClearHistory[site] = true;
        if (site == V_OTO) {
            // Reads the workspace saved by OtoWsBridge. Only a value matching WS_ID is appended,
            // so "ab-12" gives "?workspace=ab-12" and anything else gives the bare SSO URL.
            String ws = ui().getString("oto_ws", "");
            String sso = OTO_SSO_URL + (WS_ID.matcher(ws).matches()
                    ? "?workspace=" + Uri.encode(ws) : "");
            // Posted so the stop and the new load run after the current page callback has
            // returned.
            view.post(() -> {
                view.stopLoading();
                view.loadUrl(sso);
            });
        } else {
            // Halaman bantu SSO lokal, dijalankan dengan asal akun.
            String html = SSO_HELPER.replace("__SVC__", "linkseed").replace("__MANUAL__", LINK_MANUAL_URL);
            // Loading with the account-host base URL makes the helper's fetch('/api…') calls,
            // document.cookie and localStorage use that origin.
            view.post(() -> { view.stopLoading(); view.loadDataWithBaseURL("https://accounthub.example/", html, "text/html", "utf-8", null); });
        }
        return true;
    }

    /** Tentukan ke mana navigasi utama diarahkan; true = ditangani di sini. */
    private boolean route(Uri u) {
        // A missing scheme becomes "" and so falls through to the external-app branch.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("intent")) {
            // Buka intent: hanya sebagai BROWSABLE, tanpa komponen/selector tertentu;
            // bila tak ada aplikasi, pakai browser_fallback_url http(s).
            try {
                // parseUri can throw on a malformed URI. The outer catch swallows that, and true
                // is still returned, so the WebView never tries to load an intent: URL itself.
                Intent i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                // The intent is limited to BROWSABLE activities, with any explicit component or
                // selector removed, so the link can open only apps that accept links from a
                // browser.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException ex) {
                    String fb = i.getStringExtra("browser_fallback_url");
                    // The fallback is used only when it is http or https; any other fallback is
                    // dropped.
                    if (fb != null && (fb.startsWith("https://") || fb.startsWith("http://"))) openExternal(Uri.parse(fb));
                }
            } catch (Exception ignored) {}
            return true;
        }
        // These schemes stay inside the WebView.
        if (scheme.equals("about") || scheme.equals("blob") || scheme.equals("data") || scheme.equals("javascript")) return false;
        if (!scheme.equals("http") && !scheme.equals("https")) {
            // tel:, mailto:, market:, dll: buka dengan aplikasi bersangkutan
            openExternal(u);
            return true;
        }
        // The host is lowercased here, so isObrolanHost and isIdngxHost compare in lower case.
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        if (isObrolanHost(h)) {
            String p = u.getPath() == null ? "" : u.getPath();
            if (p.equals("/logout") || p.equals("/sso-logout")) {
                onLogout();
            } else if (p.equals("/sso")) {
                // Masuk lewat SSO akun: ingat mode login dan muat ulang tab akun sesudahnya.
                prefs.setLoginMode("idngx");
                reloadNgxAfterLogin = true;
                justLoggedOut = false;
                clearHistoryOnLoad = true;
            }
            else if (p.equals("/login")) {
                // In idngx mode, a /login page is replaced by the account host's chat-app login
                // unless the user has just logged out.
                if ("idngx".equals(prefs.loginMode()) && !justLoggedOut) {
                    goIdngxLogin();
                    return true;  // mode idngx: login chat = login akun
                }
            }
            else if (pageIs("/login") && (p.startsWith("/dashboard") || p.startsWith("/app/")
                    || p.startsWith("/admin"))) {
                prefs.setLoginMode("obrolan");
                justLoggedOut = false;
                clearHistoryOnLoad = true;
            }
            // Chat-host loads stay in the calling WebView. The ngx and partner clients handle
            // chat-host links themselves before reaching route, so in practice this is the chat
            // WebView.
            return false;
        }
        if (isIdngxHost(h)) {
            String p = u.getPath() == null ? "" : u.getPath();
            // Setelah logout: buang sesi akun lama sebelum membuka chat-app.
            if (wipeIdngxOnLogin && p.startsWith("/chat-app")) {
                String target = u.toString();
                clearIdngxSession(() -> web.loadUrl(target));
                return true;
            }
            return false;
        }
        int site = siteOf(h);
        // Partner hosts open in their own tab, which is built on first use.
        if (site >= V_OTO) {
            // Situs teman: buka di tabnya sendiri
            openSite(site, u.toString());
            return true;
        }
        openExternal(u);  // situs lain: buka di luar aplikasi
        return true;
    }

    /** Buka tautan dengan aplikasi lain di perangkat. */
    private void openExternal(Uri u) {
        // The BROWSABLE category limits the target to activities that accept links from a browser.
        // When no app matches, a toast is shown.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (Exception ex) { Toast.makeText(this, "Tidak ada aplikasi untuk membuka tautan ini", Toast.LENGTH_SHORT).show(); }
    }

    // ---------- Tab akun (sesi dipakai bersama) ----------

    /** WebView tab akun dibuat saat pertama dibutuhkan, lalu tetap tersedia. */
    @SuppressLint("SetJavaScriptEnabled")
    private void ensureNgx() {
        // Building is idempotent: later calls keep the existing tab and its history.
        if (ngx != null) return;
        ngx = new WebView(this);
        configure(ngx);
        ngx.setWebViewClient(new NgxClient());
        ngx.setWebChromeClient(new Chrome());
        // Two bridges: NgxApp receives the pending count from NGX_HOOK, and ObrolanWs receives the
        // chosen workspace from OTO_WS_HOOK.
        ngx.addJavascriptInterface(new NgxBridge(), "NgxApp");
        ngx.addJavascriptInterface(new OtoWsBridge(), "ObrolanWs");
        // Ditaruh paling bawah; dibawa ke depan saat tabnya dipilih
        root.addView(ngx, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ngx.loadUrl("https://accounthub.example/");
        // Remembered so that onCreate, and the chat client after a login, rebuild the tab in later
        // sessions.
        ui().edit().putBoolean("ngx_used", true).apply();
        // Starts the 15-second stale-badge check. dropNgx removes it, and it stops on its own once
        // ngx is null.
        root.postDelayed(pendingWatch, 15000);
    }

    private void showView(int v) {
        closeMenu();
        // Returns early only when this tab is already shown and its WebView exists. After a
        // renderer crash nulls the view, the call goes on and rebuilds it.
        if (v == view && viewOf(v) != null) return;
        if (v == V_NGX) {
            // A newly built ngx already loads the home page. An existing one is sent home only
            // when stuck: a path of ".../chat-app/x", for example, starts with /chat-app and is
            // reset, while "/" is kept.
            boolean firstLoad = ngx == null;
            ensureNgx();
            if (!firstLoad) {
                // Tab akun yang tertinggal di halaman kosong, login, atau chat-app
                // dikembalikan ke beranda.
                String cur = ngx.getUrl();
                String cp = cur == null ? "" : Uri.parse(cur).getPath();
                if (cp == null || cp.isEmpty() || cp.equals("/login") || cp.startsWith("/chat-app"))
                    ngx.loadUrl("https://accounthub.example/");
            }
        } else if (v >= V_OTO) {
            ensureExt(v, null);
        }
        // view is set only after the target WebView exists, so visibleView below returns it.
        view = v;
        // Tutup keyboard agar tidak tertinggal di atas tab yang baru.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // Order matters: each bringToFront puts that view on top, so the stack ends as WebView,
        // bar, error box, then the switch on top.
        WebView vis = visibleView();
        vis.bringToFront();
        bar.bringToFront();
        errorBox.bringToFront();
        sw.bringToFront();
        vis.requestFocus();
        // Syncs the shared bar with this tab's own progress. A tab whose page has finished shows
        // no bar.
        int p = vis.getProgress();
        bar.setProgress(p);
        bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
        // Shows the error box only when the newly visible tab has a recorded failure.
        boolean f = v == V_CHAT ? loadFailed : (v == V_NGX ? ngxFailed : extFailed[v]);
        errorBox.setVisibility(f ? View.VISIBLE : View.GONE);
        updateSwitch();
    }

    /** WebView situs teman: dibuat sekali lalu disimpan. */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView ensureExt(int site, String url) {
        if (ext[site] != null) return ext[site];
        WebView w = new WebView(this);
        // Stored in ext before any page loads, so callbacks that look the tab up through ext find
        // it.
        ext[site] = w;
        configure(w);
        w.setWebViewClient(new ExtClient(site));
        // Only tab 2 gets ObrolanWs, because its SSO runs through account-host pages where
        // OTO_WS_HOOK reports the chosen workspace.
        if (site == V_OTO) w.addJavascriptInterface(new OtoWsBridge(), "ObrolanWs");
        w.setWebChromeClient(new Chrome());
        root.addView(w, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A new tab loads the requested URL, or the home entry from EXT_HOME when none is given.
        w.loadUrl(url != null ? url : EXT_HOME[site]);
        return w;
    }

    private void openSite(int site, String url) {
        if (site == V_CHAT) { showView(V_CHAT); web.loadUrl(url); return; }
        // showView(V_NGX) builds ngx when it is missing, so the loadUrl that follows has a
        // WebView.
        if (site == V_NGX) { showView(V_NGX); ngx.loadUrl(url); return; }
        // WebView baru langsung memuat URL ini; yang sudah ada diarahkan ke URL ini.
        boolean fresh = ext[site] == null;
        ensureExt(site, url);
        if (!fresh) ext[site].loadUrl(url);
        showView(site);
    }

    /** Layar masuk tiap situs teman. */
    private static boolean isLoginPage(int site, Uri u) {
        // A null path counts as "", which is no login page for either site.
        String p = u.getPath() == null ? "" : u.getPath();
        if (site == V_OTO) return p.equals("/login");
        if (site == V_LINK) return p.startsWith("/auth/login");
        return false;
    }

    private boolean[] ssoOff = new boolean[4];  // matikan sementara bila pengguna keluar / login manual
    private long[] ssoAt = new long[4];         // rem anti-loop: SSO otomatis sekali per 90 dtk
    private boolean[] ssoClearHistory = new boolean[4]; // bersihkan riwayat setelah sesi terbentuk

    private void dropExt() {
        for (int i = V_OTO; i <= V_LINK; i++) {
            WebView w = ext[i];
            if (w == null) continue;
            // Switches to chat before removal, so the screen never shows a WebView that is about
            // to be destroyed.
            if (view == i) showView(V_CHAT);
            // Failure state is reset with the slot. ssoAt and ssoOff are left as they are, so the
            // 90-second brake still applies to a rebuilt tab.
            ext[i] = null;
            extFailed[i] = false;
            extFailedUrl[i] = null;
            root.removeView(w);
            w.stopLoading();
            w.destroy();
        }
    }

    private boolean loggedInPage() {
        // Examples: "/dashboard" on the chat host gives true; "/download/x" or "/login" gives
        // false; an empty pageUrl has no host and gives false.
        Uri u = Uri.parse(pageUrl == null ? "" : pageUrl);
        String p = u.getPath() == null ? "" : u.getPath();
        return isObrolanHost(u.getHost()) && !p.equals("/login") && !p.equals("/sso")
                && !p.equals("/register") && !p.startsWith("/download");
    }

    /** Sesi chat berakhir: tandai sesi akun untuk dibuang dan tutup tab akun serta situs teman. */
    private void onLogout() {
        // Marks the logout for route and the chat client. The account session itself is wiped
        // later, when /login finishes or a chat-app link is followed.
        justLoggedOut = true;
        wipeIdngxOnLogin = true;
        dropNgx();
        dropExt();
    }

    private void dropNgx() {
        if (ngx == null) return;
        // Leaves the ngx tab before destroying it, so visibleView never returns a destroyed
        // WebView.
        if (view == V_NGX) showView(V_CHAT);
        root.removeCallbacks(pendingWatch);
        WebView gone = ngx;
        ngx = null;
        root.removeView(gone);
        gone.stopLoading();
        gone.destroy();
        // Resets the pending count and its timestamp so the badge clears and a later ngx tab
        // starts from zero.
        pending = 0;
        pendingAt = 0;
        updateSwitch();
    }

    // Hook fetch tab akun: laporkan jumlah approval pay4d yang menunggu lewat NgxApp.setPending.
    private static final String NGX_HOOK = "(function(){if(window.__obrNgxHook||!window.fetch||!window.NgxApp)return;window.__obrNgxHook=1;var f=window.fetch;window.fetch=function(i){var p=f.apply(this,arguments);try{var u=typeof i==='string'?i:(i&&i.url)||'';if(u.indexOf('/api/pay4d/approvals?')>=0&&u.indexOf('status=waiting')>=0){p.then(function(r){if(!r.ok)return;r.clone().json().then(function(d){var n=d&&typeof d.total==='number'?d.total:(d&&Array.isArray(d.items)?d.items.length:0);NgxApp.setPending(n|0);}).catch(function(){});}).catch(function(){});}}catch(e){}return p;};})();";

    /** Alamat SSO otomatis untuk situs teman pertama. */
    private static final String OTO_SSO_URL = "https://accounthub.example/auto-process";

    /** Hook fetch: catat workspace yang dipilih saat SSO ke situs teman pertama lewat ObrolanWs.set. */
    private static final String OTO_WS_HOOK = "(function(){if(window.__obrWs||!window.fetch||!window.ObrolanWs)return;window.__obrWs=1;var f=window.fetch;window.fetch=function(i,o){try{var u=typeof i==='string'?i:(i&&i.url)||'';if(u.indexOf('/auth/sso/otobonk')>=0&&u.indexOf('/pin')<0&&o&&o.body&&String(o.method||'').toUpperCase()==='POST'){var b=JSON.parse(o.body);if(b&&b.workspaceId!=null)ObrolanWs.set(String(b.workspaceId));}}catch(e){}return f.apply(this,arguments);};})();";

    /** Isi form login chat-app dari data prefill di localStorage, lalu hapus data itu saat form dikirim. */
    private static final String PREFILL_JS = "(function(){try{var c=localStorage.getItem('obrolanApp:prefill');if(!c)return;var d=JSON.parse(c);if(!d||!d.email)return;var n=0;(function t(){var e=document.querySelector('input[type=email]'),p=document.querySelector('input[type=password]');if(!e||!p){if(++n<60)setTimeout(t,100);return;}if(e.value||p.value)return;var s=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set;s.call(e,d.email);e.dispatchEvent(new Event('input',{bubbles:true}));if(d.password){s.call(p,d.password);p.dispatchEvent(new Event('input',{bubbles:true}));}if(e.form)e.form.addEventListener('submit',function(){try{localStorage.removeItem('obrolanApp:prefill')}catch(x){}},{once:true});})();}catch(x){}})();";

    /**
     * Buang sesi akun: semua cookie, lalu kunci localStorage yang berbau kredensial/token
     * dan sessionStorage. Kredensial chat-app disalin dulu ke obrolanApp:prefill.
     * Pemanggilan saat pembersihan berjalan tidak memulai pembersihan kedua; callback
     * terakhir dijalankan setelah selesai.
     */
    private boolean wiping = false;
    private Runnable afterWipe = null;

    /**
     * A null callback does not overwrite a queued one; a non-null callback replaces it even while
     * a wipe is running.
     */
    private void clearIdngxSession(Runnable after) {
        if (after != null) afterWipe = after;
        if (wiping) return;
        wiping = true;
        // removeAllCookies clears every cookie in the app's shared store, the chat session
        // included, not just the account host's.
        CookieManager.getInstance().removeAllCookies(ok -> {
            CookieManager.getInstance().flush();
            // Storage is cleared only after cookie removal has been reported, so the callback
            // below runs with both done.
            clearIdngxStorage(() -> {
                wiping = false;
                // wipeIdngxOnLogin is cleared only here, so chat-app navigations keep waiting on a
                // wipe until one has completed.
                wipeIdngxOnLogin = false;
                Runnable next = afterWipe;   // baca sesudah selesai: ambil callback terbaru
                afterWipe = null;
                if (next != null) next.run();
            });
        });
    }

    private void clearIdngxStorage(Runnable done) {
        // Bersihkan localStorage lewat JS di WebView tersembunyi sementara dengan asal akun.
        final WebView w = new WebView(this);
        w.getSettings().setJavaScriptEnabled(true);
        w.getSettings().setDomStorageEnabled(true);
        // The flag lets purge run once, whichever comes first: the script's result or the 6-second
        // timeout.
        final boolean[] fired = {false};
        final Runnable purge = () -> {
            if (fired[0]) return;
            fired[0] = true;
            root.removeView(w);
            w.destroy();
            done.run();
        };
        w.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                if (fired[0]) return;
                // The script copies the saved chat-app credentials into the prefill key, removes
                // every key matching the pattern ("authUser" goes, "theme" stays), and clears
                // sessionStorage. Its result string is ignored; any result triggers purge.
                v.evaluateJavascript(
                        "(function(){try{var c=localStorage.getItem('idngx:chat-app-credentials');"
                        + "if(c)localStorage.setItem('obrolanApp:prefill',c);"
                        + "var k=[],i;for(i=0;i<localStorage.length;i++)k.push(localStorage.key(i));"
                        + "k.forEach(function(x){if(/credential|password|sandi|token|auth|session/i.test(x))localStorage.removeItem(x);});"
                        + "sessionStorage.clear();return 'ok:'+k.length}catch(e){return 'err:'+e}})()",
                        r -> purge.run());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        w.setVisibility(View.GONE);
        // Attached as an invisible 1x1 child at the bottom of root; purge removes and destroys it.
        root.addView(w, 0, new FrameLayout.LayoutParams(1, 1));
        w.loadDataWithBaseURL("https://accounthub.example/", "<!doctype html><title>.</title>", "text/html", "utf-8", null);
        // Batas waktu bila halaman tak pernah selesai dimuat
        root.postDelayed(purge, 6000);
    }

    private SharedPreferences ui() {
        // Private preferences file for UI state: ngx_used, the floating button's side and height,
        // and oto_ws.
        return getSharedPreferences("ui", MODE_PRIVATE);
    }

    /** Lencana approval dianggap basi bila tidak diperbarui lebih dari 30 detik. */
    private final Runnable pendingWatch = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once ngx is gone; ensureNgx starts a new cycle.
            if (ngx == null) return;
            // Example: the last report was at t and the check runs at t+45000ms, so the count is
            // older than 30000ms, drops to 0 and the badge hides.
            if (pending > 0 && System.currentTimeMillis() - pendingAt > 30000) {
                pending = 0;
                updateSwitch();
            }
            root.postDelayed(this, 15000);
        }
    };
    /**
     * Set by NgxBridge on every report, including reports that do not change the count.
     */
    private long pendingAt = 0;

    /** Halaman bantu SSO lokal: pilih workspace, minta PIN bila perlu, lalu buka tautan masuk. */
    private static final String SSO_HELPER = "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>Masuk lewat idngx</title><style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#f3f4f6;font:15px/1.45 system-ui,-apple-system,sans-serif;color:#1f2937}.c{width:100%;max-width:340px;margin:16px;padding:22px;background:#fff;border-radius:14px;box-shadow:0 2px 12px #0001}h1{font-size:17px;margin:0 0 6px}p{margin:6px 0;color:#4b5563}.e{color:#b91c1c}input{width:100%;box-sizing:border-box;padding:11px;border:1px solid #d1d5db;border-radius:9px;font-size:18px;letter-spacing:4px;text-align:center;margin:8px 0}button,a.b{display:block;width:100%;box-sizing:border-box;margin-top:8px;padding:11px;border:0;border-radius:9px;background:#4f46e5;color:#fff;font-size:15px;text-align:center;text-decoration:none}button.s{background:#fff;color:#1f2937;border:1px solid #d1d5db}a.m{display:block;margin-top:14px;text-align:center;color:#6b7280;font-size:13px}</style></head><body><div class=c><h1>Masuk ke __SVC__</h1><div id=b><p>Memakai akun accounthub.example…</p></div><a class=m href='__MANUAL__'>Login manual</a></div><script>var S='__SVC__',K='obrolanApp:sso-ws:'+S,T=null,B=document.getElementById('b');function h(s){B.innerHTML=s}function esc(s){return String(s).replace(/[&<>\"']/g,function(c){return'&#'+c.charCodeAt(0)+';'})}function ck(n){var m=document.cookie.match(new RegExp('(?:^|; )'+n+'=([^;]*)'));return m?decodeURIComponent(m[1]):null}function api(p,b){var o={method:b?'POST':'GET',credentials:'include',headers:{}};if(T)o.headers.Authorization='Bearer '+T;if(b){o.headers['Content-Type']='application/json';o.body=JSON.stringify(b);var c=ck('csrf_token');if(c)o.headers['x-csrf-token']=c}return fetch('/api'+p,o).then(function(r){return r.json().catch(function(){return{}}).then(function(d){if(!r.ok){var e=new Error(d&&d.error||('Gagal ('+r.status+')'));e.status=r.status;throw e}return d})})}function fail(m){h('<p class=e>'+esc(m)+'</p><button onclick=\"location.reload()\">Coba lagi</button>')}function start(){h('<p>Memakai akun accounthub.example…</p>');var c=ck('csrf_token');fetch('/api/auth/refresh',{method:'POST',credentials:'include',headers:c?{'x-csrf-token':c}:{}}).then(function(r){if(!r.ok)throw{status:401};return r.json()}).then(function(d){T=d.accessToken;return api('/auth/sso/workspaces?service='+S)}).then(function(d){var w=(d&&d.workspaces)||[],s=localStorage.getItem(K),p=null,i;if(!w.length)return fail('Akun idngx ini belum punya panel '+S+'.');for(i=0;i<w.length;i++)if(String(w[i].id)===s)p=w[i];if(!p&&w.length===1)p=w[0];if(p)return go(p.id);h('<p>Pilih panel:</p>'+w.map(function(x){return'<button class=s data-id=\"'+esc(x.id)+'\">'+esc(x.name||x.id)+'</button>'}).join(''));B.querySelectorAll('button[data-id]').forEach(function(b){b.onclick=function(){go(b.getAttribute('data-id'))}})}).catch(function(e){if(e&&e.status===401)h('<p>Sesi accounthub.example habis. Masuk idngx dulu, lalu buka '+S+' lagi.</p><a class=b href=\"https://accounthub.example/\">Buka accounthub.example</a>');else fail(e&&e.message||'Gagal terhubung ke accounthub.example')})}function go(id){h('<p>Membuka '+S+'…</p>');api('/auth/sso/'+S,{workspaceId:id}).then(function(d){if(!d||!d.url)throw new Error('Jawaban idngx tidak berisi tautan masuk');localStorage.setItem(K,String(id));location.replace(d.url)}).catch(function(e){if(e.status===428||e.status===403&&/pin/i.test(e.message))pin(id);else fail(e.message)})}function pin(id,err){h('<p>Masukkan PIN workspace idngx.</p>'+(err?'<p class=e>'+esc(err)+'</p>':'')+'<form id=f><input id=p type=password inputmode=numeric autocomplete=off><button>Lanjut</button></form>');document.getElementById('f').onsubmit=function(ev){ev.preventDefault();var v=document.getElementById('p').value;if(!v)return;h('<p>Memeriksa PIN…</p>');api('/tickets/verify-pin',{pin:v}).then(function(d){if(d&&d.target&&d.target!=='workspace')return pin(id,'PIN ini bukan PIN workspace.');go(id)}).catch(function(e){pin(id,e.message||'PIN salah')})}}start();</script></body></html>";


    /**
     * Anchored at the start: "(12) Chat" yields 12, while "Chat (3)" yields nothing.
     */
    private static final Pattern TITLE_COUNT = Pattern.compile("^\\((\\d+)\\)");

    private FrameLayout buildSwitch() {
        FrameLayout box = new FrameLayout(this);
        // Clipping is off so the badge and the scale-up animation can draw outside the icon's
        // bounds.
        box.setClipToPadding(false);
        box.setClipChildren(false);

        // Ikon pindah situs di papan kaca bulat, dengan lencana angka di sudut kanan atas.
        swIcon = new ImageView(this);
        swIcon.setImageResource(R.drawable.ic_switch);
        swIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        swIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Papan tombol: ring tipis gelap di luar, badan kaca bergradasi putih di dalam.
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        base.setColor(Color.TRANSPARENT);
        base.setStroke(dp(1), 0x22000000);
        android.graphics.drawable.GradientDrawable glass = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x99FFFFFF, 0x40FFFFFF, 0x66FFFFFF });
        glass.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        glass.setStroke(dp(1), 0xB3FFFFFF);
        android.graphics.drawable.LayerDrawable button = new android.graphics.drawable.LayerDrawable(
                new Drawable[]{ base, glass });
        button.setLayerInset(1, dp(1), dp(1), dp(1), dp(1));
        swIcon.setBackground(button);
        swIcon.setImageTintList(android.content.res.ColorStateList.valueOf(0xCC1F2937));
        swIcon.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        swIcon.setElevation(dp(3));
        // Margin menyisakan ruang untuk lencana di kanan atas.
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(44), dp(44));
        // The wider top and right margins leave room for the badge, which is pinned to the box's
        // top-end corner.
        ip.setMargins(dp(4), dp(7), dp(7), dp(4));
        box.addView(swIcon, ip);

        swBadge = new TextView(this);
        swBadge.setTextColor(Color.WHITE);
        swBadge.setTextSize(10);
        swBadge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        swBadge.setGravity(Gravity.CENTER);
        swBadge.setMinWidth(dp(18));
        swBadge.setPadding(dp(4), 0, dp(4), 0);
        android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
        badgeBg.setCornerRadius(dp(9));
        badgeBg.setColor(0xFFEF4444);
        swBadge.setBackground(badgeBg);
        swBadge.setElevation(dp(4));
        swBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.END);
        box.addView(swBadge, bp);

        // The drag threshold is at least 14dp, even on devices with a smaller system touch slop.
        int touch = Math.max(android.view.ViewConfiguration.get(this).getScaledTouchSlop(), dp(14));
        box.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy, ox, oy;
            boolean held; // tahan lama -> lingkaran pemilih situs terbuka
            boolean wasOpen; // lingkaran sudah terbuka saat jari turun (toggle)

            // Fires 300ms after the finger goes down unless a drag has started; it sets held and
            // opens the picker.
            private final Runnable hold = () -> {
                if (swDragging) return;
                held = true;
                openMenu();
            };

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY();
                        ox = v.getX(); oy = v.getY();
                        swDragging = false; held = false;
                        // Records whether the picker was open when the finger went down; such a
                        // touch only closes the picker on release.
                        wasOpen = menuLayer != null;
                        v.animate().cancel(); v.setAlpha(1f);
                        // Lingkaran sudah terbuka: sentuhan ini hanya untuk menutupnya.
                        if (!wasOpen) {
                            v.postDelayed(hold, 300);
                            v.animate().scaleX(1.12f).scaleY(1.12f).setDuration(300).start();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // While the picker is open from this press, moving the finger only changes
                        // which button is highlighted.
                        if (held) { hoverMenu(e.getRawX(), e.getRawY()); return true; }
                        if (wasOpen) return true; // lingkaran terbuka: tombol tidak diseret
                        // Dragging starts once the finger moves past the threshold from its start
                        // point; it cancels the pending long press.
                        if (!swDragging && Math.hypot(e.getRawX() - sx, e.getRawY() - sy) > touch) {
                            swDragging = true;
                            v.removeCallbacks(hold);
                            v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        }
                        if (swDragging) {
                            // The new position is the start position plus the finger's travel,
                            // clamped to the limits below.
                            v.setX(clamp(ox + e.getRawX() - sx, minX(), maxX()));
                            v.setY(clamp(oy + e.getRawY() - sy, minY(), maxY()));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.removeCallbacks(hold);
                        v.animate().cancel();
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        v.setAlpha(0.9f);
                        if (held) {
                            // Lifting after a long press picks the highlighted button; with none
                            // highlighted the picker stays open for taps.
                            if (menuHover >= 0) pickMenu(menuHover); else setMenuHover(-1);
                        } else if (wasOpen) {
                            closeMenu();
                        } else if (swDragging) {
                            snapSwitch();
                        } else {
                            // Tanpa gerak = klik
                            v.performClick();
                            // chat <-> akun; situs lain dipilih dari lingkaran
                            showView(view == V_CHAT ? V_NGX : V_CHAT);
                        }
                        // Both flags reset, so the root layout listener may place the button
                        // again.
                        swDragging = false; held = false;
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.removeCallbacks(hold);
                        // Gestur diambil sistem: kembalikan skala dan transparansi.
                        v.animate().cancel();
                        v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                        v.setAlpha(0.9f);
                        if (swDragging) snapSwitch();  // lepas di tengah layar -> tempel ke tepi
                        if (held) setMenuHover(-1);    // lingkaran terbuka: batalkan pilihan
                        swDragging = false; held = false;
                        return true;
                }
                return false;
            }
        });

        // The resting alpha is 0.9, which the touch handler restores after each press.
        box.setAlpha(0.9f);
        updateSwitch();
        return box;
    }

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    private float minX() { return root.getPaddingLeft(); }
    /**
     * Math.max keeps the range non-empty: on a zero-width root, maxX equals minX.
     */
    private float maxX() { return Math.max(minX(), root.getWidth() - root.getPaddingRight() - sw.getWidth()); }
    /**
     * 56dp is kept free at the top and 72dp at the bottom, so the button never rests on the page's
     * top or bottom edge areas.
     */
    private float minY() { return root.getPaddingTop() + dp(56); }
    private float maxY() { return Math.max(minY(), root.getHeight() - root.getPaddingBottom() - sw.getHeight() - dp(72)); }

    private void placeSwitch() {
        // Returns until both views have a width, because the limits depend on measured sizes.
        if (sw == null || root.getWidth() == 0 || sw.getWidth() == 0) return;
        boolean left = ui().getBoolean("sw_left", false);
        float fy = ui().getFloat("sw_y", 0.55f);
        sw.setX(left ? minX() : maxX());
        // The height is stored as a fraction of the range. With minY 100, maxY 900 and the default
        // 0.55, y is 540, and it scales after a rotation.
        sw.setY(minY() + (maxY() - minY()) * clamp(fy, 0f, 1f));
    }

    private void snapSwitch() {
        // The side is chosen by comparing the button's centre with the screen's middle.
        boolean left = (sw.getX() + sw.getWidth() / 2f) < (root.getWidth() / 2f);
        float span = maxY() - minY();
        // Example: minY 100, maxY 900, button at y 300 gives 0.25. A zero span stores 0.5.
        float fy = span <= 0 ? 0.5f : (sw.getY() - minY()) / span;
        ui().edit().putBoolean("sw_left", left).putFloat("sw_y", clamp(fy, 0f, 1f)).apply();
        // Only X is animated, to the chosen edge; Y stays where the finger left it.
        sw.animate().x(left ? minX() : maxX()).setDuration(160).start();
    }

    private void updateSwitch() {
        if (sw == null) return;
        sw.setContentDescription(view == V_CHAT ? "Buka idngx (tahan untuk pilihan situs)"
                : "Kembali ke chat (tahan untuk pilihan situs)");
        // Di tab chat lencana menunjukkan approval yang menunggu; di tab lain, chat belum dibaca.
        boolean atChat = (view == V_CHAT);
        // On the chat tab the badge shows pending; on any other tab it shows unread chat messages.
        // Counts above 99 read "99+".
        int n = atChat ? pending : unread;
        swBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        if (n > 0) {
            swBadge.setText(n > 99 ? "99+" : String.valueOf(n));
            ((android.graphics.drawable.GradientDrawable) swBadge.getBackground())
                    .setColor(atChat ? 0xFFF59E0B : 0xFFEF4444);
        }
        // Di tab chat, tombol mengambang hanya muncul bila pengguna sudah masuk
        boolean show = view != V_CHAT || loggedInPage();
        if (!show) closeMenu();
        sw.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Latar kaca bulat untuk tombol lingkaran; yang aktif diberi ring lebih tebal. */
    private Drawable glassBg(boolean ink, boolean active) {
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        base.setColor(Color.TRANSPARENT);
        base.setStroke(dp(active ? 2 : 1), active ? 0x991F2937 : 0x22000000);
        android.graphics.drawable.GradientDrawable glass = ink
                ? new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{ 0xD9FFFFFF, 0x99FFFFFF, 0xB3FFFFFF })
                : new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{ 0x99FFFFFF, 0x40FFFFFF, 0x66FFFFFF });
        glass.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        glass.setStroke(dp(1), 0xB3FFFFFF);
        android.graphics.drawable.LayerDrawable l = new android.graphics.drawable.LayerDrawable(
                new Drawable[]{ base, glass });
        // The glass layer is inset by the ring's stroke width, so the active ring's thicker stroke
        // stays visible around it.
        int in = dp(active ? 2 : 1);
        l.setLayerInset(1, in, in, in, in);
        return l;
    }

    // ---------- Lingkaran pemilih situs (tahan tombol) ----------

    private void openMenu() {
        // Does nothing when the picker is already open, the button is hidden, or root has not been
        // measured yet.
        if (menuLayer != null || sw.getVisibility() != View.VISIBLE || root.getWidth() == 0) return;

        sw.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // The dim layer is clickable so that taps between the buttons close the picker rather than
        // reaching the WebView.
        menuLayer = new FrameLayout(this);
        menuLayer.setBackgroundColor(0x26000000);
        menuLayer.setClipChildren(false);
        menuLayer.setClickable(true);
        menuLayer.setOnClickListener(v -> closeMenu());  // ketuk di luar lingkaran = tutup
        menuHover = -1;
        root.addView(menuLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the floating button above the layer, so a press on it can still close the picker.
        sw.bringToFront();   // tombol induk tetap di atas lapisan menu

        // Pusat lingkaran di tengah tombol; busur terbuka menghadap ke tengah layar
        float cx = sw.getX() + swIcon.getLeft() + swIcon.getWidth() / 2f;
        float cy = sw.getY() + swIcon.getTop() + swIcon.getHeight() / 2f;
        boolean left = cx < root.getWidth() / 2f;
        float radius = dp(MENU_R);
        float half = dp(MENU_ITEM) / 2f;

        // Titik tiap sudut pada busur; seluruh busur digeser bila keluar tepi atas/bawah.
        double[] angles = {-75, -25, 25, 75};
        float[] px = new float[4], py = new float[4];
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(angles[i]);
            px[i] = cx + (float) (Math.cos(a) * radius) * (left ? 1 : -1);
            py[i] = cy + (float) (Math.sin(a) * radius);
            minY = Math.min(minY, py[i] - half);
            maxY = Math.max(maxY, py[i] + half);
        }
        float topLimit = root.getPaddingTop() + dp(4);
        float bottomLimit = root.getHeight() - root.getPaddingBottom() - dp(4);
        // The whole arc moves together. If the top button's edge is at 20 and topLimit is 40,
        // every button moves down by 20.
        float shift = minY < topLimit ? topLimit - minY
                : maxY > bottomLimit ? bottomLimit - maxY : 0;

        // Horizontal clamping is per button, keeping each one inside the padded width.
        float leftLimit = root.getPaddingLeft() + half, rightLimit = root.getWidth() - root.getPaddingRight() - half;
        float rl = root.getPaddingLeft(), rt = root.getPaddingTop();
        for (int i = 0; i < 4; i++) {
            final int site = i;
            View b = buildMenuBtn(site);
            menuBtn[site] = b;
            b.setOnClickListener(v -> pickMenu(site));
            // Tombol muncul dari pusat tombol induk lalu bergerak ke titiknya (diklem ke tepi layar).
            float mx = clamp(px[i], leftLimit, rightLimit) - half - rl;
            float my = py[i] + shift - half - rt;
            float fromX = cx - half - rl, fromY = cy - half - rt;
            menuLayer.addView(b, new FrameLayout.LayoutParams(dp(MENU_ITEM), dp(MENU_ITEM)));
            // Each button starts at the centre of the floating button, small and transparent, then
            // moves out.
            b.setTranslationX(fromX); b.setTranslationY(fromY);
            b.setScaleX(0.3f); b.setScaleY(0.3f); b.setAlpha(0f);
            // Buttons start 20ms apart, so they fan out one after another.
            b.animate().translationX(mx).translationY(my)
                    .scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(i * 20L).setDuration(180)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f)).start();
        }

        // The dim layer fades in alongside the buttons.
        menuLayer.setAlpha(0f);
        menuLayer.animate().alpha(1f).setDuration(140).start();
    }

    // ---- Tombol lingkaran situs ----

    /** Tombol situs: monogram + nama di papan kaca, dengan lencana angka bila ada. */
    private View buildMenuBtn(int site) {
        FrameLayout b = new FrameLayout(this);
        b.setClipChildren(false);
        b.setClipToPadding(false);
        b.setContentDescription("Buka " + SITE_NAME[site]);
        // The current tab's button gets a bolder ring and a bold name.
        boolean active = site == view;
        android.text.SpannableStringBuilder rich = new android.text.SpannableStringBuilder(SITE_MONO[site]);
        int n = rich.length();
        // The monogram is 15dp bold, and the site name on its second line is 9dp.
        rich.setSpan(new android.text.style.AbsoluteSizeSpan(15, true), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rich.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rich.setSpan(new android.text.style.ForegroundColorSpan(0xE61F2937), 0, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rich.append('\n');
        int s = rich.length();
        rich.append(SITE_NAME[site]);
        rich.setSpan(new android.text.style.AbsoluteSizeSpan(9, true), s, rich.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rich.setSpan(new android.text.style.ForegroundColorSpan(0xB31F2937), s, rich.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (active) rich.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s, rich.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView bubble = new TextView(this);
        bubble.setText(rich);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        bubble.setIncludeFontPadding(false);
        bubble.setLineSpacing(dp(1), 1f);
        bubble.setPadding(0, 0, 0, 0);
        bubble.setMaxLines(2);
        bubble.setBackground(glassBg(true, active));
        bubble.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        bubble.setElevation(dp(3));
        // Lingkaran di tengah kapsul tombol
        b.addView(bubble, new FrameLayout.LayoutParams(dp(MENU_CIRCLE), dp(MENU_CIRCLE), Gravity.CENTER));
        // Chat shows unread in red and ngx shows pending in amber, the same colours the floating
        // badge uses for each count. Partner sites show no count.
        int count = site == V_CHAT ? unread : (site == V_NGX ? pending : 0);
        if (count > 0) {
            TextView badge = new TextView(this);
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(10);
            badge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(18));
            badge.setPadding(dp(4), 0, dp(4), 0);
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setCornerRadius(dp(9));
            d.setColor(site == V_CHAT ? 0xFFEF4444 : 0xFFF59E0B);
            badge.setBackground(d);
            badge.setElevation(dp(4));
            b.addView(badge, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.END));
        }
        return b;
    }

    /** Tombol terdekat dari titik jari (dalam 40dp dari pusatnya) menjadi pilihan. */
    private void hoverMenu(float rawX, float rawY) {
        if (menuLayer == null) return;
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        // Converts screen coordinates into menuLayer coordinates, the space the button
        // translations are stored in.
        float x = rawX - loc[0] - root.getPaddingLeft(), y = rawY - loc[1] - root.getPaddingTop();
        float half = dp(MENU_ITEM) / 2f, bestD = dp(40);
        int best = -1;
        for (int i = 0; i < menuBtn.length; i++) {
            if (menuBtn[i] == null) continue;
            // posisi tombol tersimpan di translation-nya
            float cx = menuBtn[i].getTranslationX() + half, cy = menuBtn[i].getTranslationY() + half;
            float d = (float) Math.hypot(x - cx, y - cy);
            // The nearest button centre within 40dp wins. If none is that close, best stays -1 and
            // no button is highlighted.
            if (d < bestD) { bestD = d; best = i; }
        }
        setMenuHover(best);
    }

    /** Perbesar tombol yang dituju; yang lain kembali normal. */
    private void setMenuHover(int site) {
        // Returns when nothing changed, so the haptic tick fires only when the highlight moves to
        // another button.
        if (site == menuHover) return;
        if (menuHover >= 0 && menuBtn[menuHover] != null) menuBtn[menuHover].animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        menuHover = site;
        if (site >= 0 && menuBtn[site] != null) {
            menuBtn[site].animate().scaleX(1.18f).scaleY(1.18f).setDuration(100).start();
            sw.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    private void pickMenu(int site) {
        // Closing first leaves showView's own closeMenu call with nothing to do.
        closeMenu();
        showView(site);
    }

    private void closeMenu() {
        FrameLayout lay = menuLayer;
        if (lay == null) return;
        // The state reads as closed at once, while the fade-out runs; the layer is removed in the
        // animation's end action.
        menuLayer = null;
        menuHover = -1;
        for (int i = 0; i < menuBtn.length; i++) {
            View b = menuBtn[i];
            menuBtn[i] = null;
            if (b == null) continue;
            // Listeners are removed so a fading button cannot be picked during its exit animation.
            b.setOnClickListener(null);
            b.animate().cancel();
            b.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(110).start();
        }
        lay.setOnClickListener(null);
        lay.setClickable(false);
        lay.animate().alpha(0f).setDuration(130).withEndAction(() -> root.removeView(lay)).start();
    }

    // ---------- Unduhan ----------

    private void download(String url, String userAgent, String contentDisposition, String mimetype) {
        // The "http" prefix covers https too. Other schemes, such as blob or data, exist only
        // inside the WebView, so DownloadManager cannot fetch them.
        if (!url.startsWith("http")) {
            // blob: hanya valid di dalam WebView yang membuatnya
            Toast.makeText(this, "Unduhan ini tidak didukung di aplikasi", Toast.LENGTH_SHORT).show();
            return;
        }
        // Izin tulis hanya diperlukan di Android 9 ke bawah
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Asks for permission and stops; the user must start the download again after
            // granting.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            Toast.makeText(this, "Izinkan penyimpanan, lalu ketuk unduh lagi", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Builds the file name from the URL, Content-Disposition and MIME type.
            String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setMimeType(mimetype)
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Mengunduh " + name + "…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure while building or queueing the request is shown as a toast with the
            // exception message.
            Toast.makeText(this, "Gagal mengunduh: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void js(String code) {
        // Always runs in the chat WebView, whichever tab is visible.
        web.evaluateJavascript(code, null);
    }

    // ---------- Back ----------

    private void registerBack() {
        // From API 33 the back callback is registered with the dispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    private void handleBack() {
        // Kunci aktif: tekan Kembali = pindahkan aplikasi ke latar.
        if (AppLock.isShowing(this)) { moveTaskToBack(true); return; }
        // The priority is lock screen, then open picker, then the visible tab's history.
        if (menuLayer != null) { closeMenu(); return; }
        WebView cur = viewOf(view);
        // A non-chat tab steps back through its own history, then returns to chat when that
        // history is exhausted.
        if (view != V_CHAT && cur != null) {
            if (cur.canGoBack()) cur.goBack();
            else showView(V_CHAT);  // sudah di awal: kembali ke tab chat
            return;
        }
        // Backing out of chat's history moves the task to the background instead of finishing the
        // activity.
        if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true);  // tetap hidup di latar
    }

    @Override
    public void onBackPressed() { handleBack(); }

    // ---------- Intent ----------

    private static String urlFromIntent(Intent intent) {
        if (intent == null) return null;
        String u = intent.getStringExtra(EXTRA_URL);
        if (u != null && u.startsWith("https://talkhub.example/")) return u;
        return null;
    }

    // ---------- Upload file ----------

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Multi-select results come through ClipData, a single pick through getData, and a cancel
        // as null. The callback is always answered and then cleared, so the page can open the
        // chooser again.
        if (req == REQ_FILE && fileCb != null) {
            Uri[] results = null;
            if (res == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    results = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) results[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            fileCb.onReceiveValue(results);
            fileCb = null;
        } else if (req == REQ_SETTINGS) {
            // The settings screen can return an "action" extra. The page also refreshes its
            // notification button, since the status may have changed.
            if (data != null) handleSettingsAction(data.getStringExtra("action"));
            if (pageReady) js("window.updateNotifBtn&&window.updateNotifBtn()");
        }
    }

    /** Jalankan aksi setelan sekarang bila halaman siap; kalau belum, tunda sampai siap. */
    private void handleSettingsAction(String action) {
        if (action == null) return;
        // Only one action is queued; a second action that arrives before the page is ready
        // replaces the first.
        if (pageReady) runSettingsAction(action);
        else pendingAction = action;
    }

    private void runSettingsAction(String action) {
        if ("server_test".equals(action)) {
            // The push test needs a chat-host page that is not /login, because the page's test
            // function exists only after signing in.
            if (!isObrolanHost(Uri.parse(pageUrl).getHost()) || pageIs("/login")) {
                // Tes push hanya bisa dari halaman chat yang sudah masuk.
                Toast.makeText(this, "Login dulu, lalu ulangi tes dari Pengaturan Notifikasi", Toast.LENGTH_LONG).show();
                return;
            }
            js("window.__obrolanPushTest?window.__obrolanPushTest():alert('Muat ulang halaman lalu coba lagi')");
            return;
        }
        // Relogin asks the page to unregister push, waits 900ms, then clears the login mode, all
        // WebStorage data and all cookies. After the cookie callback it returns to chat, drops the
        // partner tabs, sends ngx home and loads the login page with empty history.
        if ("relogin".equals(action)) {
            js("window.__obrolanPushUnregister&&window.__obrolanPushUnregister()");
            // Beri waktu unregister push sebelum sesi dibersihkan.
            web.postDelayed(() -> {
                prefs.setLoginMode("");
                justLoggedOut = true;
                android.webkit.WebStorage.getInstance().deleteAllData();
                CookieManager.getInstance().removeAllCookies(ok -> {
                    CookieManager.getInstance().flush();
                    showView(V_CHAT);
                    dropExt();
                    if (ngx != null) {
                        ngx.clearHistory();
                        ngx.loadUrl("https://accounthub.example/");
                    }
                    web.clearHistory();
                    web.loadUrl("https://talkhub.example/login");
                });
            }, 900);
        }
    }

    // ---------- Izin notifikasi ----------

    private void askNotifPermission() {
        // Below API 33 there is no runtime notification permission. The request is made at most
        // once; the flag is stored before asking.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        if (prefs.askedPermission()) return;
        prefs.setAskedPermission();
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_PERM);
    }

    // ---------- Push (FCM) ----------

    private void initPush() {
        // The catch covers getInstance failing when Firebase is unavailable. A token that arrives
        // later reaches the page through onPushToken.
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // The token is saved and then injected; injectPushToken does nothing until
                        // a chat page is ready.
                        if (task.isSuccessful() && task.getResult() != null) {
                            prefs.setPushToken(task.getResult());
                            injectPushToken();
                        }
                    });
        } catch (Exception ex) {
            // Play Services belum siap -- lain kali saja
        }
    }

    /** Token baru datang dari layanan FCM (instance aktif). */
    static void onPushToken(String token) {
        MainActivity a = current.get();
        // Hops to the UI thread, because evaluateJavascript must run there.
        if (a != null) a.runOnUiThread(a::injectPushToken);
    }

    private void injectPushToken() {
        String t = prefs.pushToken();
        // The token is sent only to a ready chat-host page. JSONObject.quote turns it into a
        // quoted, escaped JavaScript string literal, so a"b becomes "a\"b".
        if (!pageReady || t.isEmpty() || !isObrolanHost(Uri.parse(pageUrl).getHost())) return;
        js("window.__obrolanSetPushToken&&window.__obrolanSetPushToken(" + JSONObject.quote(t) + ")");
    }

    /** Jembatan dari tab akun: jumlah approval pay4d yang menunggu. */
    private class NgxBridge {
        @JavascriptInterface
        public void setPending(int n) {
            // Called on the JavaScript thread, so the update hops to the UI thread. pendingAt is
            // refreshed on every report to keep pendingWatch from expiring the count; a negative
            // value becomes 0.
            runOnUiThread(() -> {
                pendingAt = System.currentTimeMillis();
                int c = Math.max(0, n);
                if (c != pending) {
                    pending = c;
                    updateSwitch();
                }
            });
        }
    }

    /** Jembatan penyimpan workspace SSO terakhir; hanya diterima saat tab akun atau situs teman pertama berada di host akun. */
    private class OtoWsBridge {
        @JavascriptInterface
        public void set(String workspaceId) {
            // The id is checked against WS_ID before the UI hop.
            if (workspaceId == null || !WS_ID.matcher(workspaceId).matches()) return;
            runOnUiThread(() -> {
                boolean inIdngx = false;
                WebView oto = ext[V_OTO];
                // The id is stored only when ngx or tab 2 currently shows an account-host page,
                // where OTO_WS_HOOK installs ObrolanWs.set calls.
                if (ngx != null && ngx.getUrl() != null) {
                    String h = Uri.parse(ngx.getUrl()).getHost();
                    if (isIdngxHost(h)) inIdngx = true;
                }
                if (oto != null && oto.getUrl() != null) {
                    String h = Uri.parse(oto.getUrl()).getHost();
                    if (isIdngxHost(h)) inIdngx = true;
                }
                if (inIdngx) ui().edit().putString("oto_ws", workspaceId).apply();
            });
        }
    }

    /** WebViewClient untuk tab akun: pasang hook fetch dan tangani galat/proses render. */
    private class NgxClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframes stay in this tab.
            if (!request.isForMainFrame()) return false;
            Uri u = request.getUrl();
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("http") || scheme.equals("https")) {
                // Host akun tetap di tab ini.
                if (isIdngxHost(h)) return false;
                // Tautan ke host chat dibuka di tab chat.
                if (isObrolanHost(h)) {
                    // Chat-host links go to the chat tab, so this tab never loads chat pages.
                    showView(V_CHAT);
                    web.loadUrl(u.toString());
                    return true;
                }
            }
            // Partner hosts open their tab, other http hosts and other schemes go external, and
            // intent: URIs are handled as in route.
            return route(u);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            ngxFailed = false;
            if (MainActivity.this.view == V_NGX) bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            CookieManager.getInstance().flush();
            // NGX_HOOK wraps fetch and, for waiting-approvals API responses, sends total (or
            // items.length, else 0) to NgxApp.setPending. Each hook sets a window flag, so
            // re-running it on every page finish does not wrap fetch twice.
            if (isIdngxHost(Uri.parse(url).getHost())) {
                // Hitung approval yang menunggu dari respons API.
                view.evaluateJavascript(NGX_HOOK, null);
                // Catat workspace SSO situs teman pertama.
                view.evaluateJavascript(OTO_WS_HOOK, null);
            }
            // The bar and error box are shared, so they are changed only while ngx is the visible
            // tab.
            if (MainActivity.this.view == V_NGX) {
                bar.setVisibility(View.GONE);
                if (!ngxFailed) errorBox.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only top-level failures count; the URL is kept for the retry button.
            if (!request.isForMainFrame()) return;
            ngxFailed = true;
            ngxFailedUrl = request.getUrl().toString();
            if (MainActivity.this.view == V_NGX) {
                errorText.setText("Periksa koneksi internet, lalu coba lagi.\n(" + error.getDescription() + ")");
                errorBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Tab akun mati: buang dari tampilan agar tab chat tetap hidup
            root.removeView(view);
            view.destroy();
            // The field is cleared only if the dead view is still the current ngx.
            if (view == ngx) ngx = null;
            if (MainActivity.this.view == V_NGX) {
                // Setting view to chat first stops showView's early return, so showView(V_NGX)
                // builds a fresh ngx tab and shows it.
                MainActivity.this.view = V_CHAT;
                showView(V_NGX);  // bangun ulang tab tanpa mematikan app
            }
            return true;
        }
    }

    // ---------- Situs teman ----------

    /** WebViewClient untuk tab situs teman: SSO otomatis di layar masuk. */
    private class ExtClient extends WebViewClient {
        final int idx;
        ExtClient(int idx) { this.idx = idx; }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) return false;
            Uri u = request.getUrl();
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("http") || scheme.equals("https")) {
                // siteOf returns -1 for unknown hosts, which are sent on to route.
                int to = siteOf(u.getHost());
                // Situs ini sendiri dan host akun (untuk SSO) tetap di tab ini;
                // situs lain yang dikenal dibuka di tabnya.
                if (to == idx || to == V_NGX) return false;
                // Other known sites, chat included, open in their own tab.
                if (to >= 0) { openSite(to, u.toString()); return true; }
                return route(u);
            }
            return route(u);
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Clears this tab's failure mark as a new page starts.
            extFailed[idx] = false;
            if (MainActivity.this.view == idx) bar.setVisibility(View.VISIBLE);
            Uri u = Uri.parse(url);
            // Pages on other hosts, such as the account host during SSO, skip the login checks
            // below.
            if (siteOf(u.getHost()) != idx) return;
            String path = u.getPath() == null ? "" : u.getPath();
            // A logout path or manual=1, as in LINK_MANUAL_URL, turns automatic SSO off until a
            // signed-in page of this site finishes loading.
            if (path.contains("logout") || "1".equals(u.getQueryParameter("manual"))) ssoOff[idx] = true;
            // Reaching this site's login page tries SSO through the account host, subject to
            // ssoOff and the 90-second brake.
            if (isLoginPage(idx, u)) autoSso(view, idx);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            CookieManager.getInstance().flush();
            if (MainActivity.this.view == idx) {
                bar.setVisibility(View.GONE);
                if (!extFailed[idx]) errorBox.setVisibility(View.GONE);
            }
            Uri u = Uri.parse(url);
            // Situs teman pertama sedang di host akun (SSO): pasang hook workspace
            if (idx == V_OTO && siteOf(u.getHost()) == V_NGX)
                view.evaluateJavascript(OTO_WS_HOOK, null);
            if (siteOf(u.getHost()) != idx) return;
            // Login and logout pages leave the SSO state alone.
            if (isLoginPage(idx, u) || (u.getPath() == null ? "" : u.getPath()).contains("logout")) return;
            // A signed-in page of this site turns automatic SSO back on, ready for the next time
            // the session ends.
            ssoOff[idx] = false;
            if (ssoClearHistory[idx]) {          // riwayat layar masuk dibuang: tombol Kembali
                ssoClearHistory[idx] = false;    // tidak mendarat lagi di halaman SSO
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only top-level failures mark the tab and record the URL for the retry button.
            if (!request.isForMainFrame()) return;
            extFailed[idx] = true;
            extFailedUrl[idx] = request.getUrl().toString();
            if (MainActivity.this.view == idx) {
                errorText.setText("Periksa koneksi internet, lalu coba lagi.\n(" + error.getDescription() + ")");
                errorBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            root.removeView(view);
            view.destroy();
            // The slot is cleared only if it still holds the dead view.
            if (ext[idx] == view) ext[idx] = null;
            // As in NgxClient, view is set to chat first so that showView(idx) rebuilds the tab
            // and shows it again.
            if (MainActivity.this.view == idx) { MainActivity.this.view = V_CHAT; showView(idx); }
            return true;
        }
    }

    // ---------- JavaScript Interface ----------

    private class Bridge {
        /** Hanya halaman di host chat yang dianggap terpercaya. */
        private boolean trusted() {
            // Decided by the chat WebView's current page host, not by the caller's origin.
            return isObrolanHost(Uri.parse(pageUrl).getHost());
        }
        @JavascriptInterface public boolean isApp() { return true; }
        @JavascriptInterface public String appVersion() { return BuildConfig.VERSION_NAME; }
        @JavascriptInterface public String deviceName() { return Build.MANUFACTURER + " " + Build.MODEL; }
        /**
         * True only when the app's notification setting is on and Notifier reports permission.
         */
        @JavascriptInterface public boolean notifEnabled() { return prefs.enabled() && Notifier.permitted(MainActivity.this); }
        /**
         * Pages on other hosts get an empty string.
         */
        @JavascriptInterface public String pushToken() { return trusted() ? prefs.pushToken() : ""; }
        @JavascriptInterface public String pushStatus() {
            // The checks run in order, so a missing permission shows as "denied" even when the
            // setting is off or no token exists.
            if (!Notifier.permitted(MainActivity.this)) return "denied";
            if (!prefs.enabled()) return "off";
            if (prefs.pushToken().isEmpty()) return "pending";
            return "ok";
        }

        @JavascriptInterface
        public void openNotifSettings() {
            // Only a chat-host page can open the settings screen; the result comes back through
            // onActivityResult with REQ_SETTINGS.
            if (!trusted()) return;
            runOnUiThread(() -> startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), REQ_SETTINGS));
        }
    }

    // ---------- WebChromeClient ----------

    private class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int p) {
            // Background tabs' progress is ignored, so the shared bar follows only the visible
            // tab.
            if (view != visibleView()) return;
            bar.setProgress(p);
            bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Answers an unanswered earlier request with null before taking the new callback.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = callback;
            try {
                Intent intent = params.createIntent();
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                // Pemilih berkas menutupi layar: jangan kunci aplikasi saat kembali.
                AppLock.suppressNextLock();
                startActivityForResult(Intent.createChooser(intent, "Pilih file"), REQ_FILE);
            } catch (Exception e) {
                // If the chooser cannot be started, the callback is dropped and false is returned.
                fileCb = null;
                return false;
            }
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Jumlah belum dibaca diambil dari awalan "(n)" di judul tab chat.
            if (view != web) return;
            int n = 0;
            java.util.regex.Matcher m = TITLE_COUNT.matcher(title == null ? "" : title);
            if (m.find()) {
                // A title like "(3) Chat" gives 3. A count too large for int, such as
                // "(99999999999)", leaves n at 0.
                try { n = Integer.parseInt(m.group(1)); } catch (NumberFormatException ignore) {}
            }
            if (n != unread) {
                unread = n;
                updateSwitch();
            }
        }
    }
}
