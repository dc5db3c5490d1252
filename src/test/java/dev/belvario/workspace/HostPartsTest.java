/*
 * Checks three host pieces under Robolectric. A Channel turns values into JSON strings for its
 * callback. The page's "ipc" JavaScript bridge forwards each message to Rust together with the
 * WebView label and the URL of the page last started. PermissionHelper answers from the
 * application's permission grants. Each test stands alone, and the bridge test clears
 * Rust.received before posting so that earlier traffic cannot reach its assertion.
 */
package dev.belvario.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.ViewGroup;

import app.tauri.plugin.Channel;
import app.tauri.plugin.JSObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostPartsTest {
   @Test
   public void aChannelSendsResultsAndSerialisedValuesAndNothingThatFails() {
      List<String> sent = new ArrayList<>();
      // The callback only appends, so sent keeps every string in the order it was sent; 7 is just
      // the channel id.
      Channel channel = new Channel(7, sent::add, new ObjectMapper());
      channel.send(new JSObject().put("active", true));
      channel.sendObject(Map.of("session", "s-1"));
      assertEquals(List.of("{\"active\":true}", "{\"session\":\"s-1\"}"), sent);
      // A plain Object gives Jackson nothing to serialise, so sendObject throws before the
      // callback runs; the size check after it shows that nothing was appended.
      assertThrows(JsonProcessingException.class, () -> channel.sendObject(new Object()));
      assertEquals(2, sent.size());
   }

   @Test
   public void thePagesMessagesReachTheCoreWithTheWebViewAndItsUrl() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      RustWebView webView = (RustWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      // The bridge reports the URL of the page last started, so a page is started before any
      // message is posted.
      shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://tauri.localhost/", null);
      Ipc ipc = (Ipc) shadowOf(webView).getJavascriptInterface("ipc");
      Rust.received.clear();
      // A null message is dropped. Only the second post appears in Rust.received, as a list of the
      // label, the URL and the raw message.
      ipc.postMessage(null);
      ipc.postMessage("{\"cmd\":\"plugin:nativeLocation|dispatch\"}");
      assertEquals(List.of(Arrays.asList("main", "http://tauri.localhost/", "{\"cmd\":\"plugin:nativeLocation|dispatch\"}")),
            Rust.received);
   }

   @Test
   public void permissionsAreReadFromTheManifestAndTheGrants() {
      Context context = RuntimeEnvironment.getApplication();
      assertTrue(PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
      assertFalse(PermissionHelper.hasPermission(context, Manifest.permission.CAMERA));
      String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
      // An empty array has no missing grant, so it counts as all granted.
      assertTrue(PermissionHelper.hasAllPermissions(context, new String[0]));
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location[0]);
      // One of the two granted is still false, so every listed permission must be granted.
      assertFalse(PermissionHelper.hasAllPermissions(context, location));
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location[1]);
      assertTrue(PermissionHelper.hasAllPermissions(context, location));
   }
}
