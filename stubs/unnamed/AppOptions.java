// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

/**
 * The settings of a Firebase app.
 */
public final class AppOptions {
   public final String applicationId;
   public final String apiKey;
   public final String databaseUrl;
   public final String trackingId;
   public final String senderId;
   public final String storageBucket;
   public final String measurementId;
   public final String projectId;

   public AppOptions(String applicationId, String apiKey, String databaseUrl, String trackingId, String senderId,
         String storageBucket, String measurementId, String projectId) {
      // Nothing is checked here, while FirebaseOptions rejects an empty application id.
      this.applicationId = applicationId;
      this.apiKey = apiKey;
      this.databaseUrl = databaseUrl;
      this.trackingId = trackingId;
      this.senderId = senderId;
      this.storageBucket = storageBucket;
      this.measurementId = measurementId;
      this.projectId = projectId;
   }
}
