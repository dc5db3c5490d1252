/*
 * Sets up edge-to-edge system bars before the Tauri activity is created, and records in
 * preferences when the app opens with the OPEN_BELVARIO_NOTIFICATIONS action. The status bar uses
 * zero scrims, while the navigation bar uses the default light and dark scrims; both follow the
 * dark-mode detector. Intents are handled both on creation and in onNewIntent, so a fresh launch
 * and reuse of the running activity are treated alike.
 */
package dev.belvario.workspace;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import unnamed.DarkModeDetector;
import unnamed.DefaultScrims;
import unnamed.EdgeToEdge;
import unnamed.EdgeToEdgeApi26;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeBase;
import unnamed.Equality;
import unnamed.SystemBarStyle;

public final class MainActivity extends TauriActivity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      DarkModeDetector darkMode = DarkModeDetector.INSTANCE;
      SystemBarStyle statusBarStyle = new SystemBarStyle(0, 0, darkMode);
      SystemBarStyle navigationBarStyle = new SystemBarStyle(DefaultScrims.LIGHT, DefaultScrims.DARK, darkMode);
      View decorView = getWindow().getDecorView();
      boolean statusBarDark = darkMode.isDarkMode(decorView.getResources());
      boolean navigationBarDark = darkMode.isDarkMode(decorView.getResources());
      int sdk = Build.VERSION.SDK_INT;
      EdgeToEdge impl;
      // Picks the newest EdgeToEdge implementation the running API level supports: API 29 gets
      // EdgeToEdgeApi29, API 27 falls to EdgeToEdgeApi26, and anything below 26 uses
      // EdgeToEdgeBase.
      if (sdk >= 30) {
         impl = new EdgeToEdgeApi30();
      } else if (sdk >= 29) {
         impl = new EdgeToEdgeApi29();
      } else if (sdk >= 28) {
         impl = new EdgeToEdgeApi28();
      } else if (sdk >= 26) {
         impl = new EdgeToEdgeApi26();
      } else {
         impl = new EdgeToEdgeBase();
      }

      impl.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, statusBarDark, navigationBarDark);
      impl.adjustLayoutInDisplayCutoutMode(getWindow());
      super.onCreate(savedInstanceState);
      this.handleIntent(this.getIntent());
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.handleIntent(intent);
   }

   public final void handleIntent(Intent intent) {
      if (Equality.areEqual(intent != null ? intent.getAction() : null, "OPEN_BELVARIO_NOTIFICATIONS")) {
         // Other actions and a null intent leave the stored flag unchanged; apply writes
         // asynchronously.
         NativePushStore.getPreferences(this).edit().putBoolean("clicked", true).apply();
      }

   }
}
