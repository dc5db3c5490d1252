package dev.belvario.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.tauri.plugin.Invoke;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

import locationapi.LocationApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PlayServicesAvailability;

/**
 * Does the host's part: starts the app and calls its plugins with the lines of the file that
 * -Dinvocations names. Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
   @Test
   public void run() throws Exception {
      LocationApiServer server = LocationApiServer.start(System.getProperty("javax.net.ssl.trustStore"), "changeit");
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
      Device.installPlayServices(PlayServicesAvailability.MIN_VERSION_CODE);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
      LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
      shadowOf(locations).setProviderEnabled("gps", true);
      shadowOf(locations).setProviderEnabled("network", true);
      Map<String, Consumer<Invoke>> plugins = Map.of("NativeLocationPlugin", new NativeLocationPlugin(activity)::dispatch,
            "NativePushPlugin", new NativePushPlugin(activity)::dispatch);
      Device device = new Device();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("invocations")))) {
         String[] words = line.trim().split("\\s+", 2);
         if (words[0].isEmpty()) {
            continue;
         }
         System.out.println("> " + line);
         if (words[0].equals("fix")) {
            String[] values = words[1].split("\\s+");
            Location fix = new Location("gps");
            fix.setLatitude(Double.parseDouble(values[0]));
            fix.setLongitude(Double.parseDouble(values[1]));
            fix.setAccuracy(Float.parseFloat(values[2]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
         } else if (words[0].equals("wait")) {
            Duration time = Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000));
            Thread.sleep(time.toMillis());
            shadowOf(Looper.getMainLooper()).idleFor(time);
         } else {
            try {
               plugins.get(words[0]).accept(new Invoke(words[1], new ObjectMapper(), result -> System.out.println("< " + result),
                     message -> System.out.println("< reject " + message)));
            } catch (RuntimeException e) {
               System.out.println("< error " + e);
            }
         }
         device.settle();
      }
      // The last stop reaches the location API from the service's scheduler.
      DrivingLocationService.scheduler.submit(() -> { }).get();
      server.stop();
      System.out.println("location API stand-in received:");
      server.log.forEach(System.out::println);
   }
}
