/*
 * Offers a varargs log call that returns at once for no arguments and otherwise joins them with
 * "/".
 */
package dev.belvario.workspace;

import android.text.TextUtils;

public final class Logger {
   public static final class Companion {
      public static void log(String... args) {
         if (args.length == 0) {
            return;
         }

         // The joined message is not emitted.
         TextUtils.join("/", args);
      }
   }
}
