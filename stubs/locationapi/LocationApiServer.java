// Stand-in for the location API server (https://location-api.example/rest/v1/rpc/pv_job_location),
// which is on the internet. Run it alone with: java -cp <classpath> locationapi.LocationApiServer
package locationapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Takes the driving location service's POSTs over HTTPS on port 443 of this machine, keeps each
 * session's last fix and whether it stopped, and logs each request.
 */
public final class LocationApiServer {
   public static final String PATH = "/rest/v1/rpc/pv_job_location";
   // A session's location writes closer together than this are throttled.
   private static final long WRITE_INTERVAL_NANOS = 2_000_000_000L;
   private static final ObjectMapper JSON = new ObjectMapper();

   public final Map<String, Session> sessions = new ConcurrentHashMap<>();
   public final List<String> log = Collections.synchronizedList(new ArrayList<>());
   private final HttpsServer server;
   private volatile boolean echo;

   public static final class Session {
      public double[] lastFix;
      public boolean stopped;
      public int updates;
      private long lastWriteNanos;
   }

   private LocationApiServer(HttpsServer server) {
      this.server = server;
   }

   /**
    * Starts on port 443 of the loopback address with the key and certificate of the PKCS12 file.
    */
   public static LocationApiServer start(String keystore, String password) throws Exception {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
         keys.load(in, password.toCharArray());
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, password.toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keyManagers.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      LocationApiServer api = new LocationApiServer(https);
      https.createContext(PATH, api::handle);
      https.start();
      return api;
   }

   public void stop() {
      server.stop(0);
   }

   public static void main(String[] args) throws Exception {
      LocationApiServer api = start(args.length > 0 ? args[0] : "target/location-api.p12", "changeit");
      api.echo = true;
      System.out.println("location API stand-in on https://location-api.example" + PATH);
   }

   private void handle(HttpExchange exchange) throws IOException {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int status;
      String answer;
      try {
         String[] reply = answer(exchange, body);
         status = Integer.parseInt(reply[0]);
         answer = reply[1];
      } catch (IOException e) {
         status = 400;
         answer = "{\"ok\":false,\"error\":\"malformed\"}";
      }
      String line = exchange.getRequestMethod() + " " + body + " -> " + status + " " + answer;
      log.add(line);
      if (echo) {
         System.out.println(line);
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   // The status and the JSON answer.
   private String[] answer(HttpExchange exchange, String body) throws IOException {
      if (!"POST".equals(exchange.getRequestMethod())) {
         return new String[]{"405", "{\"ok\":false,\"error\":\"method\"}"};
      }
      String key = exchange.getRequestHeaders().getFirst("apikey");
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (key == null || !key.startsWith("sb_publishable_") || authorization == null
            || !authorization.matches("Bearer [^.\\s]+\\.[^.\\s]+\\.[^.\\s]+")) {
         return new String[]{"401", "{\"ok\":false,\"error\":\"unauthorized\"}"};
      }
      JsonNode request = JSON.readTree(body);
      String job = text(request, "p_job");
      String action = text(request, "p_action");
      String session = text(request, "p_session");
      if (job == null || session == null || !("update".equals(action) || "stop".equals(action))) {
         return new String[]{"400", "{\"ok\":false,\"error\":\"malformed\"}"};
      }
      Session state = sessions.computeIfAbsent(session, id -> new Session());
      synchronized (state) {
         if (action.equals("stop")) {
            state.stopped = true;
            return new String[]{"200", "{\"ok\":true}"};
         }
         JsonNode lat = request.get("p_lat");
         JsonNode lon = request.get("p_lon");
         JsonNode accuracy = request.get("p_accuracy");
         if (lat == null || !lat.isNumber() || lon == null || !lon.isNumber() || accuracy == null || !accuracy.isNumber()) {
            return new String[]{"400", "{\"ok\":false,\"error\":\"malformed\"}"};
         }
         long now = System.nanoTime();
         if (state.updates > 0 && now - state.lastWriteNanos < WRITE_INTERVAL_NANOS) {
            return new String[]{"200", "{\"ok\":false,\"throttled\":true}"};
         }
         state.lastWriteNanos = now;
         state.updates++;
         state.lastFix = new double[]{lat.asDouble(), lon.asDouble(), accuracy.asDouble()};
         return new String[]{"200", "{\"ok\":true}"};
      }
   }

   private static String text(JsonNode request, String field) {
      JsonNode value = request == null ? null : request.get(field);
      return value != null && value.isTextual() && !value.asText().isEmpty() ? value.asText() : null;
   }
}
