package dev.belvario.workspace;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: shows the web view that runs the page, with the Ipc bridge that carries the
 * page's messages to the host.
 */
public abstract class TauriActivity extends Activity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      RustWebView webView = new RustWebView(this, "main");
      RustWebViewClient client = new RustWebViewClient();
      webView.setWebViewClient(client);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
      setContentView(webView);
   }
}
