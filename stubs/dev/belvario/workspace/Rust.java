// Stand-in for the framework's native core, which the web view's messages reach; it records them.
package dev.belvario.workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Rust {
   // Each message as [web view id, page URL, message].
   public static final List<List<String>> received = Collections.synchronizedList(new ArrayList<>());

   public static void ipc(String webViewId, String url, String message) {
      received.add(Arrays.asList(webViewId, url, message));
   }
}
