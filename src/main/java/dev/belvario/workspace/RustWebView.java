package dev.belvario.workspace;

import android.content.Context;
import android.webkit.WebView;

/**
 * The page's web view, known to the host by the id it was made with.
 */
public final class RustWebView extends WebView {
   private final String id;

   public RustWebView(Context context, String id) {
      super(context);
      this.id = id;
   }

   public String getId_2() {
      return id;
   }
}
