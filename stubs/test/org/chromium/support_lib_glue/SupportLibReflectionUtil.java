/*
 * Stand-in for the WebView APK's support-library glue, which Robolectric's WebView lacks. The
 * WebView shadow's class loader hands it to androidx.webkit, which then sees the features below.
 * It records each WebView's message listeners (with their allowed origins) and document-start
 * scripts, and post() lets a test play the page's part.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    /**
     * Only three features are reported, far fewer than a real WebView provider lists.
     */
    private static final String[] FEATURES = {
        "WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_ARRAY_BUFFER"};
    private static final Map<WebView, Page> PAGES = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        // Only getSupportedFeatures and createWebView are answered here, while Chromium's glue
        // also serves the factory's other methods, which throw here.
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> FEATURES.clone();
            case "createWebView" -> PAGES.computeIfAbsent((WebView) args[0], web -> new Page());
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /** The document-start scripts added to the WebView. */
    public static List<String> scripts(WebView web) {
        return PAGES.computeIfAbsent(web, key -> new Page()).scripts;
    }

    /**
     * The page posts a String or a byte[] (an ArrayBuffer) from a frame of the origin to the
     * listener of that name. False when there is no such listener or the origin isn't allowed.
     */
    public static boolean post(WebView web, String name, String origin, boolean mainFrame,
            Object message) {
        Page page = PAGES.get(web);
        Listener listener = page == null ? null : page.listeners.get(name);
        // Origins match here only as exact strings, unlike Chromium, which also honours "*" and
        // subdomain wildcard rules.
        if (listener == null || !Arrays.asList(listener.origins).contains(origin)) {
            return false;
        }
        InvocationHandler payload = (proxy, method, args) -> switch (method.getName()) {
            case "getType" -> message instanceof byte[] ? 1 : 0;
            case "getAsString" -> (String) message;
            case "getAsArrayBuffer" -> (byte[]) message;
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler webMessage = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> message instanceof String ? message : null;
            case "getMessagePayload" -> payload;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = (proxy, method, args) -> switch (method.getName()) {
            case "getOrCreatePeer" -> ((java.util.concurrent.Callable<?>) args[0]).call();
            default -> throw new UnsupportedOperationException(method.getName());
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
                listener.handler).onPostMessage(web, webMessage, Uri.parse(origin),
                mainFrame, reply);
        return true;
    }

    /** A message listener with the origins that may post to it. */
    private record Listener(String[] origins, InvocationHandler handler) {
    }

    /** One WebView's provider: its listeners and scripts. */
    private static final class Page implements InvocationHandler {
        final Map<String, Listener> listeners = new HashMap<>();
        final List<String> scripts = new ArrayList<>();

        @Override public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
            switch (method.getName()) {
                case "addWebMessageListener":
                    listeners.put((String) args[0],
                            new Listener((String[]) args[1], (InvocationHandler) args[2]));
                    return null;
                case "removeWebMessageListener":
                    listeners.remove(args[0]);
                    return null;
                case "addDocumentStartJavaScript":
                    String script = (String) args[0];
                    scripts.add(script);
                    // The returned handler removes the script whatever method is called on it, and
                    // the allowed origins in args[1] are ignored here.
                    return (InvocationHandler) (handler, remove, none) -> scripts.remove(script);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }
}
