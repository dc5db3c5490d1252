package dev.belvario.workspace;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import unnamed.Equality;
import unnamed.ap;
import unnamed.bp;
import unnamed.dt0;
import unnamed.gs;
import unnamed.id0;
import unnamed.wo;
import unnamed.xo;
import unnamed.yo;
import unnamed.zo;

public final class MainActivity extends TauriActivity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      int defaultScrim = wo.a;
      gs darkMode = gs.i;
      // A scrim of 0 is a fully transparent ARGB colour in both modes.
      dt0 statusBarStyle = new dt0(0, 0, darkMode);
      int lightScrim = wo.a;
      int darkScrim = wo.b;
      dt0 navigationBarStyle = new dt0(lightScrim, darkScrim, darkMode);
      View decorView = getWindow().getDecorView();
      Resources resources = decorView.getResources();
      boolean statusBarDark = (Boolean) darkMode.h(resources);
      Resources navigationResources = decorView.getResources();
      boolean navigationBarDark = (Boolean) darkMode.h(navigationResources);
      int sdk = Build.VERSION.SDK_INT;
      id0 impl;
      // Checked from the highest SDK level down, so each device gets the most specific
      // implementation.
      if (sdk >= 30) {
         impl = new bp();
      } else if (sdk >= 29) {
         impl = new ap();
      } else if (sdk >= 28) {
         impl = new zo();
      } else if (sdk >= 26) {
         impl = new yo();
      } else {
         impl = new xo();
      }

      Window window = getWindow();
      impl.w(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
      Window layoutWindow = getWindow();
      impl.b(layoutWindow);
      super.onCreate(savedInstanceState);
      // Handles the launch intent here; onNewIntent covers intents that reach an already running
      // activity.
      this.handleIntent(this.getIntent());
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.handleIntent(intent);
   }

   public final void handleIntent(Intent intent) {
      if (Equality.areEqual(intent != null ? intent.getAction() : null, "OPEN_BELVARIO_NOTIFICATIONS")) {
         // apply writes asynchronously; a repeated tap simply sets the same flag again.
         getSharedPreferences("belvario_native_push", 0).edit().putBoolean("clicked", true).apply();
      }

   }
}
