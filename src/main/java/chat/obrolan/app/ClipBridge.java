/*
 * Gives pages from a fixed origin set access to Android's system clipboard. install registers a
 * message listener named ObrolanClip and injects SHIM at document start for those origins. SHIM
 * replaces the navigator.clipboard methods with promise-based calls that post JSON requests over
 * that channel. handle decodes each request, re-checks the origin and the caller's Gate, writes or
 * reads plain text, and replies with JSON carrying the same id so the page settles the matching
 * promise.
 */
package chat.obrolan.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Native clipboard for the hosted origins.
 *
 * Re-seats navigator.clipboard on top of Android's ClipboardManager through
 * AndroidX WebKit's JavaScript-listener seam.
 *
 * The shim is a no-op when ObrolanClip is absent, so other pages never
 * change. Every request is re-checked against the origin set before the
 * clipboard is touched, and writes are text-only.
 */
final class ClipBridge {

    private ClipBridge() {}

    /** Decides whether the given WebView may use the clipboard right now. */
    interface Gate {
        /**
         * Called on every request with the WebView that sent it; false turns the request into an
         * error reply.
         */
        boolean allowed(WebView view);
    }

    /**
     * Upper bound on a written text, counted in Java chars.
     */
    private static final int MAX_CHARS = 1_000_000;
    /**
     * Exact scheme-and-host strings without a trailing slash. They serve as the rules for both the
     * listener and the injected script, and as the per-request check against the origin's string
     * form.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "https://talkhub.example", "https://accounthub.example",
            "https://panelone.example", "https://www.panelone.example",
            "https://paneltwo.example", "https://www.paneltwo.example"));

    static void install(Context context, WebView webView, Gate gate) {
        // Both features are required. Without either, nothing is installed and pages keep
        // WebView's own clipboard behavior.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        // The listener keeps the application context, not the context passed in.
        Context app = context.getApplicationContext();
        WebViewCompat.addWebMessageListener(webView, "ObrolanClip", ALLOWED,
                (view, message, origin, isMainFrame, reply) -> {
                    String out = handle(app, view, message.getData(), origin, gate);
                    // The only null result is when fail cannot build its JSON; then no reply is
                    // sent and the page's promise stays pending.
                    if (out != null) reply.postMessage(out);
                });
        WebViewCompat.addDocumentStartJavaScript(webView, SHIM, ALLOWED);
    }

    /**
     * The id is parsed first so later errors echo it back. If the JSON itself fails to parse, id
     * stays 0, which matches no waiter because the page's sequence starts at 1.
     */
    private static String handle(Context app, WebView view, String raw, Uri origin, Gate gate) {
        long id = 0;
        try {
            JSONObject req = new JSONObject(raw == null ? "{}" : raw);
            id = req.optLong("id");
            // Check the sender's origin on every request.
            if (!ALLOWED.contains(String.valueOf(origin))) return fail(id, "Origin tidak diizinkan");
            if (!gate.allowed(view)) return fail(id, "Aplikasi sedang tidak aktif");
            ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return fail(id, "Clipboard tidak tersedia");
            String op = req.optString("op");
            if ("write".equals(op)) {
                String text = req.optString("text");
                // Oversized text is rejected before the clipboard is touched.
                if (text.length() > MAX_CHARS) return fail(id, "Teks terlalu panjang");
                cm.setPrimaryClip(ClipData.newPlainText("text", text));
                return ok(id, "");
            }
            if ("read".equals(op)) {
                ClipData clip = cm.getPrimaryClip();
                CharSequence text = "";
                // Only the first clip item is read; coerceToText turns non-text items into a text
                // form.
                if (clip != null && clip.getItemCount() > 0) {
                    text = clip.getItemAt(0).coerceToText(app);
                }
                return ok(id, text == null ? "" : text.toString());
            }
            return fail(id, "Perintah tidak dikenal");
        } catch (Exception e) {
            return fail(id, "Clipboard tidak tersedia");
        }
    }

    private static String ok(long id, String text) throws Exception {
        return new JSONObject().put("id", id).put("ok", true).put("text", text).toString();
    }

    /**
     * Returns null instead of throwing, so handle's catch block can always call it.
     */
    private static String fail(long id, String err) {
        try {
            return new JSONObject().put("id", id).put("ok", false).put("err", err).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Injected at document start: replaces navigator.clipboard with calls
     * through ObrolanClip. Idempotent: a second injection bails on __obrClip.
     */
    private static final String SHIM =
            "(function(){"
            + "var b=window.ObrolanClip;"
            + "if(!b||window.__obrClip)return;"
            + "window.__obrClip=1;"
            + "var seq=0,wait={};"
            + "b.onmessage=function(e){"
            + "var d;try{d=JSON.parse(e.data)}catch(x){return}"
            + "var p=wait[d.id];"
            + "if(!p)return;"
            + "delete wait[d.id];"
            + "if(d.ok)p[0](d.text);"
            + "else p[1](new DOMException(d.err||'Clipboard tidak tersedia','NotAllowedError'))"
            + "};"
            + "function call(op,text){"
            + "return new Promise(function(res,rej){"
            + "var id=++seq;"
            + "wait[id]=[res,rej];"
            + "b.postMessage(JSON.stringify({id:id,op:op,text:text}))"
            + "})}"
            // Define navigator.clipboard if the page has none.
            + "var c=navigator.clipboard;"
            + "if(!c){c={};Object.defineProperty(navigator,'clipboard',{configurable:true,value:c})}"
            + "c.writeText=function(t){return call('write',String(t)).then(function(){})};"
            + "c.readText=function(){return call('read').then(function(t){return t||''})};"
            // clipboard.write()/read() carry plain text only.
            + "c.write=function(items){"
            + "var it=items&&items[0];"
            + "if(!it||it.types.indexOf('text/plain')<0)"
            + "return Promise.reject(new DOMException('Hanya teks yang didukung','NotAllowedError'));"
            + "return it.getType('text/plain').then(function(x){return x.text()}).then(function(t){return c.writeText(t)})"
            + "};"
            + "c.read=function(){"
            + "return c.readText().then(function(t){return[new ClipboardItem({'text/plain':new Blob([t],{type:'text/plain'})})]})"
            + "};"
            // Report clipboard permissions as granted.
            + "var q=navigator.permissions&&navigator.permissions.query;"
            + "if(q)navigator.permissions.query=function(d){"
            + "var n=d&&d.name;"
            + "if(n==='clipboard-read'||n==='clipboard-write')"
            + "return Promise.resolve({name:n,state:'granted',onchange:null,"
            + "addEventListener:function(){},removeEventListener:function(){}});"
            + "return q.call(navigator.permissions,d)"
            + "};"
            + "})();";
}
