package dev.belvario.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
   @Test
   public void launchShowsTheWebViewWithTheBridgeAndRecordsANotificationTap() {
      Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setAction("OPEN_BELVARIO_NOTIFICATIONS");
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

      assertTrue(RuntimeEnvironment.getApplication() instanceof PrevoziApplication);
      RustWebView webView = (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      assertTrue(shadowOf(webView).getJavascriptInterface("ipc") instanceof Ipc);
      assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
      assertTrue(activity.getSharedPreferences("belvario_native_push", 0).getBoolean("clicked", false));
   }
}
