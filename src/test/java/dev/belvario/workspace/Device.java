package dev.belvario.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.tauri.plugin.Invoke;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

/**
 * Does under Robolectric what Android does for the app: runs the main thread, and creates, starts
 * and destroys the services that the app starts and stops.
 */
final class Device {
   // What the plugins answered: a result's JSON, or "reject " and the message.
   final List<String> answers = new ArrayList<>();
   private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
   private int startId;

   Invoke invoke(String action, Map<String, Object> config) throws Exception {
      Map<String, Object> args = new LinkedHashMap<>();
      args.put("action", action);
      args.put("config", config);
      return new Invoke(new ObjectMapper().writeValueAsString(args), new ObjectMapper(), answers::add,
            message -> answers.add("reject " + message));
   }

   // Calls the plugin as the host does, lets the device settle and gives the last answer.
   String dispatch(Consumer<Invoke> plugin, String action, Map<String, Object> config) throws Exception {
      plugin.accept(invoke(action, config));
      settle();
      return answers.isEmpty() ? null : answers.remove(answers.size() - 1);
   }

   void settle() {
      ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
      boolean busy = true;
      while (busy) {
         shadowOf(Looper.getMainLooper()).idle();
         busy = false;
         for (Intent intent; (intent = application.getNextStartedService()) != null; busy = true) {
            start(intent);
         }
         for (Intent intent; (intent = application.getNextStoppedService()) != null; busy = true) {
            destroy(intent.getComponent().getClassName());
         }
         for (String name : new ArrayList<>(running.keySet())) {
            ShadowService service = shadowOf(running.get(name).get());
            if (service.isStoppedBySelf() || service.getStopSelfId() == startId) {
               destroy(name);
               busy = true;
            }
         }
      }
   }

   static void installPlayServices(long version) {
      PackageInfo services = new PackageInfo();
      services.packageName = "com.google.android.gms";
      services.setLongVersionCode(version);
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
   }

   <T extends Service> T service(Class<T> type) {
      ServiceController<? extends Service> controller = running.get(type.getName());
      return controller == null ? null : type.cast(controller.get());
   }

   @SuppressWarnings("unchecked")
   private void start(Intent intent) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> controller = running.get(name);
      if (controller == null) {
         try {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
         running.put(name, controller);
      }
      controller.withIntent(intent).startCommand(0, ++startId);
   }

   private void destroy(String name) {
      ServiceController<? extends Service> controller = running.remove(name);
      if (controller != null) {
         controller.destroy();
      }
   }
}
