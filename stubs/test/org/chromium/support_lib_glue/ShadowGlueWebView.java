/*
 * Stand-in for the WebView provider's class loader: a Robolectric shadow of WebView (named in
 * robolectric.properties) whose loader holds the SupportLibReflectionUtil glue stand-in beside it.
 * Everything else stays Robolectric's ShadowWebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
