// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A group of Android permissions that a plugin asks for under one alias.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
   String alias();

   String[] strings();
}
