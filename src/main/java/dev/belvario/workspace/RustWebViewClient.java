package dev.belvario.workspace;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the URL of the page that is loading or loaded, which Ipc passes with each message.
 */
public final class RustWebViewClient extends WebViewClient {
   public String currentUrl;

   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      currentUrl = url;
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      currentUrl = url;
   }
}
