/*
 * Exposes postMessage to page JavaScript through @JavascriptInterface and forwards each non-null
 * message to Rust.ipc with the web view's ID and the client's current URL.
 */
package dev.belvario.workspace;

import android.webkit.JavascriptInterface;

public final class Ipc {
   public final RustWebView webView;
   public final RustWebViewClient webViewClient;

   public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
      this.webView = webView;
      this.webViewClient = webViewClient;
   }

   @JavascriptInterface
   public final void postMessage(String message) {
      if (message != null) {
         Rust.ipc(this.webView.getId_2(), this.webViewClient.currentUrl, message);
      }

   }
}
